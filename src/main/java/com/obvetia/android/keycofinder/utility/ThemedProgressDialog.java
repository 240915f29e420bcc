/*
 * A progress dialog with a custom theme that shows a caller's message in its own layout in place
 * of the default progress view. The message is kept at construction and applied only in onCreate,
 * once the content view exists.
 */
package com.obvetia.android.keycofinder.utility;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.obvetia.android.keycofinder.R;

public class ThemedProgressDialog extends ProgressDialog {
    private Context mContext;
    private TextView mContentTextView;
    private String mContentString;

    public ThemedProgressDialog(Context context, String message) {
        super(context, R.style.CustomDialog);

        mContext = context;
        mContentString = message;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_progress);

        // This lookup must follow setContentView, because before that the text view does not
        // exist.
        mContentTextView = (TextView) findViewById(R.id.textview_progressdialog);
        mContentTextView.setText(mContentString);

        // Back presses cannot close it, so the caller must dismiss it.
        setCancelable(false);
    }
}
