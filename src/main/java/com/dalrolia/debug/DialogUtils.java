/*
 * Shows alert dialogs in a given activity, or starts a configured dialog activity with the
 * dialog's texts packed as intent extras. Two static fields are shared by all calls: the theme
 * used by the builders, and the activity class, which must be set before the launch methods do
 * anything.
 */
package com.dalrolia.debug;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

public class DialogUtils {

	/**
	 * Defaults to the dark device theme; setTheme maps Dark to it and any other value, including
	 * null, to the light one.
	 */
	private static int dialogTheme = android.R.style.Theme_DeviceDefault_Dialog_Alert;

	public static void setTheme(Theme theme) {
		dialogTheme = theme==Theme.Dark?android.R.style.Theme_DeviceDefault_Dialog_Alert:android.R.style.Theme_DeviceDefault_Light_Dialog_Alert;
	}

    private static Class dialogActivity;

    public static void setDialogActivity(Class activeClass) {
        dialogActivity = activeClass;
    }

    public final static AlertDialog showTwoButtonDialog(Activity activity, int title, int content, int icon, DialogInterface.OnClickListener yes, DialogInterface.OnClickListener no) {
        // Passes -1 as the neutral label so only yes and no buttons appear.
        return showThreeButtonDialog(activity, title, content, icon, yes, no, null, android.R.string.yes, android.R.string.no, -1);
    }

    public final static AlertDialog showThreeButtonDialog(
            Activity activity,
            int title,
            int content,
            int icon,
            DialogInterface.OnClickListener yes,
            DialogInterface.OnClickListener no,
            DialogInterface.OnClickListener ask,
            int lbl_yes,
            int lbl_no,
            int lbl_ask) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, dialogTheme).setIcon(icon);
        // Not cancelable, so back presses and outside taps do not dismiss it.
        builder.setTitle(title).setMessage(content).setCancelable(false);
        // A label of -1 leaves that button out.
        if (lbl_yes != -1) builder.setPositiveButton(lbl_yes, yes);
        if (lbl_no!=-1) builder.setNegativeButton(lbl_no, no);
        if (lbl_ask!=-1) builder.setNeutralButton(lbl_ask, ask);

        // Create the AlertDialog object and return it
        return builder.show();
    }
    
    public final static void launchDialogActivity(
    		Context context,
    		int title,
    		int content,
    		int lbl_yes,
    		int lbl_no) {
    	launchDialogActivityWithCancel(context, title, content, lbl_yes, lbl_no, -1);
    }

    public final static void launchDialogActivityWithCancel(
            Context context,
            int title,
            int content,
            int lbl_positive,
            int lbl_negative,
            int lbl_neutral) {
        if ( dialogActivity!=null ) {
            Intent i = new Intent(context, dialogActivity);
            // NEW_TASK lets a context that is not an activity start the dialog activity.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // DITY 1 marks this form; launchInfoActivity sends 2 and no DNO label. DRP carries the
            // caller's class.
            i.putExtra("DITY", 1);
            i.putExtra("AET", title);
            i.putExtra("AEC", content) ;
            i.putExtra("DYO", lbl_positive);
            i.putExtra("DNO", lbl_negative) ;
            i.putExtra("D0O", lbl_neutral) ;
            i.putExtra("DRP", context.getClass());
            context.startActivity(i);
        }
    }
    
    public final static AlertDialog showViewDialog(
    		Activity activity,
    		int title,
    		int icon,
    		View view,
    		DialogInterface.OnClickListener ok) {
    	Logger.debug("INPUTWEB: Masuk2");
    	// Cancel finishes the whole activity through FinishOnClickListener, not just the dialog.
    	return new AlertDialog.Builder(activity, dialogTheme)
	    		.setView(view)
				.setTitle(title)
			    .setPositiveButton(android.R.string.ok, ok)
			    .setNegativeButton(android.R.string.cancel, new FinishOnClickListener(activity))
			    .setIcon(icon)
	    		.show();
    }

    public final static void launchInfoActivity(
            Context context,
            int title,
            int content,
            int lbl_positive,
            int lbl_neutral) {
        // Does nothing when no dialog activity class has been set.
        if ( dialogActivity!=null ) {
            Intent i = new Intent(context, dialogActivity);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra("DITY", 2);
            i.putExtra("AET", title);
            i.putExtra("AEC", content) ;
            i.putExtra("DRP", context.getClass());
            i.putExtra("DYO", lbl_positive);
            i.putExtra("D0O", lbl_neutral) ;
            context.startActivity(i);
        }
    }
}
