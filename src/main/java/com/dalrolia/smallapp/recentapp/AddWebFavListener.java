package com.dalrolia.smallapp.recentapp;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.dalrolia.debug.Logger;
import com.dalrolia.smallapp.recentapp.web.WebRetrieveActivity;

/**
 * Positive button of the add-web dialog. It hands the typed text to WebRetrieveActivity as
 * EXTRA_TEXT.
 */
class AddWebFavListener implements DialogInterface.OnClickListener {
    private final EditText urlText;
    final DialogActivity activity;

    AddWebFavListener(DialogActivity a, EditText view) {
        activity = a;
        urlText = view;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        String url = String.valueOf(urlText.getText());
        Logger.debug("INPUTWEB:Masuk " + url);
        if (!"http://".equals(url)) {
            Intent intent = new Intent(activity.getApplicationContext(),
                    WebRetrieveActivity.class);
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TEXT, url);
            // Starts the retrieval in its own task and keeps it out of the recents list.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            activity.startActivity(intent);
            dialogInterface.dismiss();
            activity.finish();
        }
    }
}
