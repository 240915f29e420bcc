/*
 * Shows the welcome screen and routes the user onward: the IS_SIGN_IN flag from the default shared
 * preferences decides whether the Next button, and onCreate itself, open SyncServerActivity or
 * SNSLoginActivity. The activity also implements the SendRequestTask completion callback. A POST
 * that registers a shared device from a share link is handled in asyncResponsePost, which maps the
 * server's status code to navigation, a dialog or a log line. A static helper hashes the app's
 * signing certificate so onCreate can log it, and the back key asks for confirmation before
 * closing.
 */
package com.obvetia.android.keycofinder.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.kakao.util.helper.Utility;
import com.obvetia.android.keycofinder.KeycoApplication;
import com.obvetia.android.keycofinder.R;
import com.obvetia.android.keycofinder.connector.DefaultConstants;
import com.obvetia.android.keycofinder.connector.SendRequestTask;
import com.obvetia.android.keycofinder.db.DBHelper;
import com.obvetia.android.keycofinder.login.SNSLoginActivity;
import com.obvetia.android.keycofinder.model.RegisterShareDeviceModel;
import com.obvetia.android.keycofinder.utility.PermissionUtility;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class WelcomeActivity1 extends AppCompatActivity implements SendRequestTask.OnAsyncRequestComplete{
    private static final String TAG ="WelcomeActivity1";
    private SharedPreferences sharedPref;
    Context context;
    SharedPreferences.Editor editor;
    /**
     * Read only once, in onCreate. The Next click handler, asyncResponsePost and showDialogShare
     * all test this copy, so a preference change made later is not seen here.
     */
    private boolean isUserSignedin;
    private ImageView img_anim_keyco_mini_card;
    TextView tvUserguide;
    private TextView tvVerId;

    //Firebase
    private FirebaseAuth mAuth;
    private FirebaseAuth.AuthStateListener mAuthListener;
    Button btnNext;

    private KeycoApplication KeycoApp;
    private DBHelper dbhelper;
    Button btnOrderMoreDev;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome1_1);
        sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        editor = sharedPref.edit();
        KeycoApp = (KeycoApplication) getApplicationContext();
        dbhelper = KeycoApp.getDbhelper();
        isUserSignedin = sharedPref.getBoolean("IS_SIGN_IN",false);

        btnNext = (Button)findViewById(R.id.btn_next_welcome_activity1_id);
        tvUserguide = (TextView)findViewById(R.id.textUserguide);
        tvVerId=(TextView)findViewById(R.id.txt_app_ver_id);
        tvUserguide.setPaintFlags(tvUserguide.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        context = this;
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isUserSignedin){
                    startActivity(new Intent(WelcomeActivity1.this, SyncServerActivity.class));
                }else {
                    startActivity(new Intent(WelcomeActivity1.this, SNSLoginActivity.class));
                }
            }
        });
        tvUserguide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The manual's URL comes from a string resource and is opened only when
                // clickWebLink finds a connection.
                clickWebLink(getString(R.string.txt_url_manual_device));
            }
        });

        // A signed-in user is sent straight on to SyncServerActivity without pressing Next. This
        // activity is not finished, so it stays on the back stack beneath.
        if (getIntent().getData() != null) {
            // Opened from a share link: SyncServerActivity follows the server's reply.
            requestShareDeviceRegister(getIntent().getDataString());
        } else if (isUserSignedin){
            startActivity(new Intent(this, SyncServerActivity.class));
        }
        // Runs on every creation and logs at error level. If package info cannot be read,
        // getKeyHash returns null and "null" is logged.
        Log.e(TAG, "getKeyHash:  "+getKeyHash(this));
    }


    /**
     * Builds a RegisterShareDeviceModel from the stored USER_KEY (null if none was saved) and the
     * given link, then sends its JSON as an asynchronous POST. This activity is passed to the task
     * and implements its completion interface, so the reply is handled in asyncResponsePost.
     */
    private void requestShareDeviceRegister(String shareLink){

        Log.e(TAG, "requestShareDeviceRegister");
        String UserKey = sharedPref.getString("USER_KEY", null);

        RegisterShareDeviceModel shareDeviceModel = new RegisterShareDeviceModel(UserKey, shareLink);
        String postUrl = DefaultConstants.DEVICE_SHARE_REGISTER_LINK_POST;
        SendRequestTask httpRequest = new SendRequestTask(WelcomeActivity1.this, getString(R.string.retrieve_device_info), false);
        httpRequest.setRequestType("POST");
        httpRequest.setJSONObject(shareDeviceModel.toJSON());
        httpRequest.execute(postUrl, "");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set on every resume rather than once in onCreate. The version shown is a fixed literal
        // appended to the localized label, not read from the package.
        tvVerId.setText(getString(R.string.txt_app_version)+": 1.4.35");
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


    /**
     * Replaces the action bar content with the custom actionbar layout, sets the app name as its
     * title and hides the arrow image. setCustomView must run before the two findViewById calls,
     * or those views would not exist yet.
     */
    private void supportActionBar() {
        getSupportActionBar().setDisplayOptions(android.support.v7.app.ActionBar.DISPLAY_SHOW_CUSTOM);

        getSupportActionBar().setElevation(0);
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setCustomView(R.layout.actionbar);
        TextView title = (TextView) findViewById(R.id.action_bar_title);
        title.setText(getString(R.string.app_name));
        ImageView arrow = (ImageView) findViewById(R.id.title_arrow_id);
        arrow.setVisibility(View.GONE);
    }
    /**
     * Opens the link in whatever app handles ACTION_VIEW for the parsed URI, but only after
     * PermissionUtility reports a connection. Otherwise it shows a short toast and opens nothing.
     */
    private void clickWebLink(String weblink) {
        if (PermissionUtility.checkInternetConnection(WelcomeActivity1.this)) {
            Uri webpage = Uri.parse(weblink);
            Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
            startActivity(intent);
        } else {
            Toast.makeText(WelcomeActivity1.this, R.string.txt_please_check_internet_connection, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onBackPressed() {
        // Replaces the default back behaviour: the activity closes only when the user confirms
        // with Yes. The No button has a null listener, so it just dismisses the dialog.
        new AlertDialog.Builder(this)
                .setIcon(R.drawable.key_icon_card_notification)
                .setTitle(R.string.txt_quit_keyco_ring)
                .setMessage(R.string.txt_quit)
                .setPositiveButton(R.string.popup_yes, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setNegativeButton(R.string.popup_no, null)
                .show();
    }

    @Override
    public void asyncResponsePost(String response) {
        if (response != null){
            try{
                JSONObject jsonResp = new JSONObject(response);
                if(jsonResp.length()>0) {
                    String status = jsonResp.getString("status");
                    int statuscode = jsonResp.getInt("statuscode");

                    Log.e(TAG, "asyncResponsePost: "+status+" statuscode "+statuscode);

                    if (statuscode == 200) {
                        if (isUserSignedin){
                            startActivity(new Intent(this, SyncServerActivity.class));
                        }
                    }else if (statuscode == 409) {
                        Log.e(TAG, "Show Owner cann't register");
                        showDialogShare(getString(R.string.add_share_device),getString(R.string.owner_cannot_share));
                    }else if (statuscode == 406 || statuscode == 408) {
                        showDialogShare(getString(R.string.add_share_device),getString(R.string.expired_link));
                    }else{
                        Log.e(TAG, "Error during getting shared Link: "+ status+" statuscode "+statuscode);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            Toast.makeText(this, R.string.txt_please_check_internet_connection,Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Used for the 406, 408 and 409 outcomes. The single OK button sends a signed-in user on to
     * SyncServerActivity and then finishes this activity in every case.
     */
    public void showDialogShare(String title, String message) {
        new AlertDialog.Builder(this)
                .setIcon(R.drawable.key_icon_card_notification)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.txt_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (isUserSignedin){
                            startActivity(new Intent(WelcomeActivity1.this, SyncServerActivity.class));
                        }
                        finish();
                    }
                })
                .show();
    }
    /**
     * Returns a Base64 (NO_WRAP, so no line breaks) SHA digest of the app's signing certificate.
     * Only the first signature is hashed: the loop returns on its first success and moves to the
     * next signature only if the digest algorithm is unavailable. Returns null when package info
     * cannot be obtained or no signature could be hashed.
     */
    public static String getKeyHash(final Context context) {
        PackageInfo packageInfo = Utility.getPackageInfo(context, PackageManager.GET_SIGNATURES);
        if (packageInfo == null || packageInfo.signatures == null)
            return null;

        for (Signature signature : packageInfo.signatures) {
            try {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                return android.util.Base64.encodeToString(md.digest(), android.util.Base64.NO_WRAP);
            } catch (NoSuchAlgorithmException e) {
                Log.w(TAG, "Unable to get MessageDigest. signature=" + signature, e);
            }
        }
        return null;
    }

    /**
     * GET, PUT and DELETE results are ignored; the only request this screen builds is a POST.
     */
    @Override
    public void asyncResponseGet(String response) {

    }

    @Override
    public void asyncResponsePut(String response) {

    }

    @Override
    public void asyncResponseDelete(String response) {

    }
}
