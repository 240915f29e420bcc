/*
 * Builds a plain dialog with a transparent window background that shows a message in one of two
 * layouts. Construct it with a context and message, then call createDialog; showing and dismissing
 * the dialog are up to the caller.
 */
package com.obvetia.android.keycofinder.utility;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.widget.TextView;

import com.obvetia.android.keycofinder.R;

public class ThemedAlertDialog{
    String message;
    Context context;

    public ThemedAlertDialog() {
    }

    public ThemedAlertDialog(Context context, String message) {
        this.message = message;
        this.context = context;
    }

    public Dialog createDialog(){
        final Dialog dialog = new Dialog(context);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        // A 151-character message picks the second layout, and a 150-character one picks the
        // first.
        if(message.length() > 150) {
            dialog.setContentView(R.layout.activity_themed_alert_dialog2);
        }else{
            dialog.setContentView(R.layout.activity_themed_alert_dialog);
        }

        // Both layouts need a view with this id, since the text is set on it without a null check.
        TextView alertMessage = dialog.findViewById(R.id.txt_alert_msg_id);
        alertMessage.setText(message);

        return dialog;
    }

}
