/*
 * Checked exception that carries an ErrorDetail; every constructor ends in the two-argument one,
 * which takes the message from the detail and keeps the optional cause.
 */
package com.dalrolia.debug;

/*
 * Define basic structure for error thrown in the apks
 */
public class AppException extends Exception {
	ErrorDetail error;
	
	public AppException(ErrorDetail error) {
		this(error, null);
	}
	
	public AppException(int code, String message){
		this(new ErrorDetail(code, message));
	}
	
	public AppException(ErrorDetail error, Exception ex) {
		super(error.getMessage(), ex);
		this.error = error;
	}
	
	public AppException(int code, String message, Exception ex){
		this(new ErrorDetail(code, message), ex);
	}

	public ErrorDetail getError() {
		return error;
	}
}
