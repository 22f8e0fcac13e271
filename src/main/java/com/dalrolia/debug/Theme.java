/*
 * Dialog theme choice read by DialogUtils.setTheme.
 */
package com.dalrolia.debug;

public enum Theme {
	Dark, Light;
}
