/*
 * Shows one dialog described by its launch intent. The int extra "DITY" picks the kind, "AET" the
 * title and "AEC" the content, and both text extras fall back to R.string.app_name. Kind 1 is a
 * two-button dialog whose listeners depend on the content resource, and kind 2 is a custom-view
 * dialog for entering a web URL. Any other kind finishes at once.
 */
package com.dalrolia.smallapp.recentapp;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.dalrolia.debug.DialogUtils;
import com.dalrolia.debug.Logger;

public class DialogActivity extends AppCompatActivity {
    @Override
    @SuppressLint("NewApi")
    protected void onStart() {
        DialogInterface.OnClickListener yesListener = null;
        DialogInterface.OnClickListener noListener = null;
        View dialogView;

        super.onStart();

        setVisible(true);

        Intent intent = getIntent();
        if (intent != null) {
            int title = intent.getIntExtra("AET", R.string.app_name);
            int content = intent.getIntExtra("AEC", R.string.app_name);
            int dialogType = intent.getIntExtra("DITY", 0);
            Logger.debug("INPUTWEB: " + dialogType);

            switch (dialogType) {
                case 1:
                    // Content ids other than these two leave both listeners null when they are
                    // passed on.
                    switch (content) {
                        case R.string.restart_ask:
                            yesListener = new RestartConfirmListener(this);
                            noListener = new CancelListener(this);
                            break;

                        case R.string.lollipop_recent_stat_content:
                            yesListener = new UsageAccessListener(this);
                            noListener = new CloseListener(this);
                            break;

                        default:
                            break;
                    }

                    // The dismiss listener finishes the activity whichever way the dialog gets
                    // dismissed, not only through its buttons.
                    DialogUtils.showTwoButtonDialog(this,
                            title, content, R.drawable.ic_launcher,
                            yesListener, noListener)
                            .setOnDismissListener(new DismissFinishListener(this));
                    break;

                case 2:
                    switch (content) {
                        // For kind 2 the "AEC" extra carries a view id rather than a string
                        // resource, and only R.id.add_web_fav is handled.
                        case R.id.add_web_fav:
                            FrameLayout parentDialog = new FrameLayout(this);
                            // With a non-null root, inflate attaches the layout to parentDialog
                            // and returns parentDialog. So dialogView is the frame, and
                            // findViewById searches inside it.
                            dialogView = LayoutInflater.from(this).inflate(R.layout.web_app_dialog, parentDialog);
                            EditText urlText = (EditText) dialogView.findViewById(R.id.add_web_fav);
                            DialogUtils.showViewDialog(this,
                                    title, R.drawable.ic_launcher, dialogView,
                                    new AddWebFavListener(this, urlText));
                            // Runs after the dialog is shown and puts the cursor after any text
                            // already in the field.
                            urlText.setSelection(urlText.getText().length());
                            break;

                        default:
                            break;
                    }
                    break;

                default:
                    finish();
                    break;
            }
        }
    }
}
