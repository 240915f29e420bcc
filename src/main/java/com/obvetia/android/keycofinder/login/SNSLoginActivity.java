/*
 * Signs a user in through Facebook, Google or Kakao and registers that account with the app's
 * server. The Facebook and Google paths exchange a provider token for a Firebase credential, while
 * Kakao fetches the user profile directly. Each success builds a UserRegisterModel from the
 * provider profile plus the OneSignal subscription id and posts it through SendRequestTask. The
 * server's reply arrives in asyncResponsePost, which saves the user key, sign-in flag, email and
 * provider name in default shared preferences and opens SyncServerActivity. The provider field is
 * shared between the sign-in callbacks and that reply handler.
 */
package com.obvetia.android.keycofinder.login;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.auth.UserInfo;
import com.kakao.network.ErrorResult;
import com.kakao.usermgmt.UserManagement;
import com.kakao.usermgmt.callback.MeV2ResponseCallback;
import com.kakao.usermgmt.response.MeV2Response;
import com.kakao.usermgmt.response.model.UserProfile;
import com.kakao.util.OptionalBoolean;
import com.kakao.util.helper.log.Logger;
import com.onesignal.OneSignal;
import com.obvetia.android.keycofinder.KeycoApplication;
import com.obvetia.android.keycofinder.R;
import com.obvetia.android.keycofinder.connector.DefaultConstants;
import com.obvetia.android.keycofinder.connector.SendRequestTask;
import com.obvetia.android.keycofinder.db.DBHelper;
import com.obvetia.android.keycofinder.model.UserRegisterModel;
import com.obvetia.android.keycofinder.ui.SyncServerActivity;
import com.obvetia.android.keycofinder.utility.PermissionUtility;
import com.obvetia.android.keycofinder.utility.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements SendRequestTask.OnAsyncRequestComplete so the registration POST reply comes back
 * here; only the POST callback does work, and the GET, PUT and DELETE callbacks are empty.
 */
public class SNSLoginActivity extends AppCompatActivity  implements SendRequestTask.OnAsyncRequestComplete {

    private static String TAG = SNSLoginActivity.class.getSimpleName();

    private FirebaseAuth mAuth;

    private CallbackManager callbackManager;
    private ImageButton googleLoginButton;

    /**
     * Per-provider helpers created in onCreate; every activity result is forwarded to all three,
     * and only kakaoLogin is torn down in onDestroy.
     */
    private FirebaseFacebookLogin firebaseFacebookLogin;
    private FirebaseGoogleLogin firebaseGoogleLogin;
    private KakaoLogin kakaoLogin;

    private KeycoApplication KeycoApp;
    private DBHelper dbhelper;

    private TextView txtTermsAndConditions;
    private CheckBox mChkBoxAgreement;

    /**
     * Default shared preferences and a single editor kept for the activity's life;
     * asyncResponsePost writes the session values through this editor.
     */
    SharedPreferences sharedPref;
    SharedPreferences.Editor editor;

    /**
     * Name of the provider whose sign-in succeeded (FACEBOOK, GOOGLE or KAKAO); asyncResponsePost
     * stores it under PROVIDER.
     */
    String provider;

    /**
     * True when the launching intent carried FROM_SIGNOUT; it changes what Back does in
     * onBackPressed.
     */
    private boolean isfromsignout;

    private String email = "";
    private String password = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_snsloginactivity);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // getBoolean returns false when the key is absent, so a launch without this extra
            // keeps normal Back behaviour.
            isfromsignout = extras.getBoolean("FROM_SIGNOUT");
        }

        KeycoApp = (KeycoApplication) getApplicationContext();
        dbhelper = KeycoApp.getDbhelper();

        sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        editor = sharedPref.edit();

        // Initialize Firebase Auth
        mAuth = FirebaseAuth.getInstance();

        // Helpers are built with this activity as their context, and onActivityResult passes
        // results to them.
        firebaseFacebookLogin = new FirebaseFacebookLogin(this);
        firebaseGoogleLogin = new FirebaseGoogleLogin(this);

        kakaoLogin = new KakaoLogin(this);

        txtTermsAndConditions = (TextView) findViewById(R.id.txt_termsandconditions_id);
        mChkBoxAgreement = (CheckBox) findViewById(R.id.chkbox_agreement_id);

        // The span covers the terms phrase and opens the agreement URL from resources, after an
        // internet check in clickWebLink.
        ClickableSpan webLinkClick = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                clickWebLink(getString(R.string.txt_url_agreement_device));
            }
        };
        makeLinks(getString(R.string.txt_TermsAndConditions), webLinkClick);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are not filtered by requestCode here, so each helper is left to pick out its own
        // request code and ignore the others.
        super.onActivityResult(requestCode, resultCode, data);


        // Pass the activity result back to the Facebook SDK
        firebaseFacebookLogin.onActivityResult(requestCode, resultCode, data);

        // Result returned from launching the Intent from GoogleSignInApi.getSignInIntent(...);
        firebaseGoogleLogin.onActivityResult(requestCode, resultCode, data);

        // Pass the activity result to the Kakao login
        kakaoLogin.onActivityResult(requestCode, resultCode, data);

    }


    void handleFacebookAccessToken(AccessToken token) {
        Log.e(TAG, "handleFacebookAccessToken:" + token);

        // The Facebook token string becomes a Firebase credential. The listener is registered with
        // this activity, so it is dropped if the activity stops before sign-in completes.
        AuthCredential credential = FacebookAuthProvider.getCredential(token.getToken());
        mAuth.signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            Log.e(TAG, "signInWithCredential:success");
                            FirebaseUser firebaseUser = mAuth.getCurrentUser();
                            if (firebaseUser != null) {
                                // A Firebase user can have several linked providers, and only the
                                // facebook.com entry is registered. If there is no such entry, no
                                // request is sent, but provider is still set below.
                                for(UserInfo profile : firebaseUser.getProviderData()) {
                                    // Facebook specific
                                    if (profile.getProviderId().equals("facebook.com")) {
                                        createUserRegisterInfoJson(profile, firebaseUser);
                                    }
                                }
                            }

                            SNSLoginActivity.this.provider = "FACEBOOK";

                        } else {
                            // If sign in fails, display a message to the user.
                            Log.e(TAG, "signInWithCredential:failure", task.getException());
                            Toast.makeText(SNSLoginActivity.this, getString(R.string.crowd_login_failed), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    void firebaseAuthWithGoogle(GoogleSignInAccount acct) {
        Log.d(TAG, "firebaseAuthWithGoogle:" + acct.getId());

        // Only the Google ID token is passed; the access-token argument is null.
        AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);
        mAuth.signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            // Sign in success, register the signed-in user with the server
                            Log.d(TAG, "signInWithCredential:success");
                            FirebaseUser firebaseUser = mAuth.getCurrentUser();
                            if (firebaseUser != null) {
                                // As in the Facebook path, only the google.com provider entry
                                // triggers registration.
                                for(UserInfo profile : firebaseUser.getProviderData()) {
                                    // Google specific
                                    if (profile.getProviderId().equals("google.com")) {
                                        createUserRegisterInfoJson(profile, firebaseUser);
                                    }
                                }
                            }
                            SNSLoginActivity.this.provider = "GOOGLE";
                        } else {
                            // If sign in fails, display a message to the user.
                            Log.w(TAG, "signInWithCredential:failure", task.getException());
                            Toast.makeText(SNSLoginActivity.this, getString(R.string.crowd_login_failed), Toast.LENGTH_SHORT).show();
                            updateUI(null);
                        }
                    }
                });
    }

    void handleKakaoAccessToken() {

        List<String> scopes = new ArrayList<String>();
        scopes.add("kaccount_email");
        scopes.add("nickname");
        scopes.add("profile_image");
        scopes.add("thumbnail_image");

        requestMe();
    }

    /**
     * Asks Kakao's UserManagement for the current user's profile. On success it registers the
     * user; on error code -777 it closes this activity; on a closed session it only logs.
     */
    protected void requestMe() {


        UserManagement.getInstance().me(new MeV2ResponseCallback() {
            @Override
            public void onFailure(ErrorResult errorResult) {
                String message = "failed to get user info. msg=" + errorResult;
                Logger.d(message);

                int result = errorResult.getErrorCode();

                // client error
                if (result == -777) {
                    finish();
                }
            }

            @Override
            public void onSessionClosed(ErrorResult errorResult) {
                Logger.e("onSessionClosed");
            }

            @Override
            public void onSuccess(MeV2Response result) {
                // Any value other than an explicit FALSE, including an unknown sign-up state, goes
                // ahead with registration. FALSE skips registration and leaves provider unchanged.
                if (result.hasSignedUp() != OptionalBoolean.FALSE) {
                    createUserRegisterInfoJsonKakao(result);
                    SNSLoginActivity.this.provider = "KAKAO";
                    Logger.d("onSuccess");
                }
            }
        });
    }



    /**
     * Builds the registration model from a Kakao MeV2 response. The account email becomes the user
     * name, or the nickname when there is no email. Kakao's numeric id, turned into a string,
     * becomes the user UID.
     */
    private void createUserRegisterInfoJsonKakao(MeV2Response response) {

        String nickanme = null;
        String email = null;
        String userName;

        email = response.getKakaoAccount().getEmail();
        nickanme = response.getNickname();

        if (email != null) {
            userName = email;
        } else {
            userName = nickanme;
        }

        String userUID = String.valueOf(response.getId());

        OneSignal.PermissionSubscriptionState status = OneSignal.getPermissionSubscriptionState();
        // The OneSignal subscription id goes into the model. When it is null or empty, a toast is
        // shown, but registration still continues with that value.
        String userId = status.getSubscriptionStatus().getUserId();

        if (userId == null || userId.isEmpty() || userId.equals("")) {
            Toast.makeText(SNSLoginActivity.this, R.string.google_play_services_notification_ticker, Toast.LENGTH_SHORT).show();
        }

        String phoneNumber = "";


        String deviceUID = "12345";

        UserRegisterModel userRegisterModel =
                new UserRegisterModel(deviceUID, userUID, null, phoneNumber, "Android", userId, userName);

        // Registration is attempted only when there is a connection; otherwise a toast is shown
        // and nothing retries it later.
        if (PermissionUtility.checkInternetConnection(SNSLoginActivity.this)) {
            registerUserToServer(userRegisterModel);
        } else {
            Toast.makeText(SNSLoginActivity.this, getString(R.string.txt_please_check_internet_connection),
                    Toast.LENGTH_SHORT).show();
        }


    }


    /**
     * Overload reading the same fields from a Kakao UserProfile with identical steps; keep both
     * overloads in step when changing either.
     */
    private void createUserRegisterInfoJsonKakao(UserProfile userProfile) {
        String nickanme, email;
        String userName;

        email = userProfile.getEmail();
        nickanme = userProfile.getNickname();

        if (email != null) {
            userName = email;
        } else {
            userName = nickanme;
        }


        String userUID = String.valueOf(userProfile.getId());

        OneSignal.PermissionSubscriptionState status = OneSignal.getPermissionSubscriptionState();
        String userId = status.getSubscriptionStatus().getUserId();

        if (userId == null || userId.isEmpty() || userId.equals("")) {
            Toast.makeText(SNSLoginActivity.this, R.string.google_play_services_notification_ticker, Toast.LENGTH_SHORT).show();
        }

        String phoneNumber = "";


        String deviceUID = "12345";

        UserRegisterModel userRegisterModel =
                new UserRegisterModel(deviceUID, userUID, null, phoneNumber, "Android", userId, userName);

        if (PermissionUtility.checkInternetConnection(SNSLoginActivity.this)) {
            registerUserToServer(userRegisterModel);
        } else {
            Toast.makeText(SNSLoginActivity.this, getString(R.string.txt_please_check_internet_connection),
                    Toast.LENGTH_SHORT).show();
        }


    }


    /**
     * Builds the model for a Firebase provider entry, preferring email over display name as the
     * user name. UID example: Firebase uid abc with display name Jo gives abc_Jo, and a null name
     * gives abc_null through string concatenation. The entry's own uid fills the third slot, and
     * its phone number may be null.
     */
    private void createUserRegisterInfoJson(UserInfo user, FirebaseUser firebaseUser) {
        String name, email;
        String userName;

        email = user.getEmail();
        name = user.getDisplayName();

        if (email != null) {
            userName = email;
        } else {
            userName = name;
        }


        String userUID = firebaseUser.getUid() + "_" + name;
        String phoneNumber = user.getPhoneNumber();

        OneSignal.PermissionSubscriptionState status = OneSignal.getPermissionSubscriptionState();
        String userId = status.getSubscriptionStatus().getUserId();

        if (userId == null || userId.isEmpty() || userId.equals("")) {
            Toast.makeText(SNSLoginActivity.this, R.string.google_play_services_notification_ticker, Toast.LENGTH_SHORT).show();
        }


        String deviceUID = "12345";

        UserRegisterModel userRegisterModel =
                new UserRegisterModel(deviceUID, userUID, user.getUid(), phoneNumber, "Android", userId, userName);

        if (PermissionUtility.checkInternetConnection(SNSLoginActivity.this)) {
            registerUserToServer(userRegisterModel);
        } else {
            Toast.makeText(SNSLoginActivity.this, getString(R.string.txt_please_check_internet_connection),
                    Toast.LENGTH_SHORT).show();
        }


    }

    /**
     * Posts the model's JSON to the user-register URL while the task shows a progress message. The
     * reply is expected in asyncResponsePost, since this activity implements the task's callback.
     */
    private void registerUserToServer(UserRegisterModel userRegisterModel) {

        SendRequestTask mAsyncTask = new SendRequestTask(SNSLoginActivity.this,
                getString(R.string.txt_user_registeration_processing), true);
        mAsyncTask.setJSONObject(userRegisterModel.toJSON());
        String postUrl = DefaultConstants.USER_REGISTER_URL_POST;
        mAsyncTask.setRequestType("POST");
        mAsyncTask.execute(postUrl, "");
    }

    /**
     * Static so another activity can fetch the registered device list with its own preferences.
     * The USER_KEY saved by asyncResponsePost is appended as userkey=..., and when no key is
     * stored the query becomes userkey=null.
     */
    public static void requestDeviceList(Activity activity, SharedPreferences sharedPref) {

        final String url = DefaultConstants.USER_GET_REGISTERED_DEVICE_URL_GET;

        SendRequestTask mAsyncTask = new SendRequestTask(activity,
                activity.getString(R.string.retrieve_device_info), true);

        String loadUrl;

        String userkey = sharedPref.getString("USER_KEY", null);

        loadUrl = url + "userkey=" + userkey;

        mAsyncTask.setRequestType("GET");
        mAsyncTask.execute(loadUrl, "");

    }


    @Override
    public void asyncResponsePost(String response) {

        if (response != null) {

            try {
                JSONObject jsonObject = new JSONObject(response);

                if (jsonObject.length() > 0) {
                    JSONObject userInfoObject = null;
                    String status = jsonObject.getString("status");
                    int statusCode = jsonObject.getInt("statuscode");

                    if (statusCode == 200) {
                        if (jsonObject.has("keycofinderuserinfo")) {
                            userInfoObject =
                                    jsonObject.getJSONObject("keycofinderuserinfo");
                        }

                        if (userInfoObject != null && userInfoObject.length() > 0) {
                            String userKey = userInfoObject.getString("user_key");
                            Log.e(TAG, "user_key: " + userKey);
                            // Each apply writes in the background. The USER_KEY stored here is the
                            // value requestDeviceList later sends.
                            editor.putString("USER_KEY", userKey).apply();
                            editor.putBoolean("IS_SIGN_IN", true).apply();

                            String email = userInfoObject.getString("email");
                            editor.putString("CURRENT_USER_EMAIL", email).apply();

                            // Records which sign-in path led here, using the field set in the
                            // provider callbacks.
                            editor.putString("PROVIDER", provider).apply();

                            // This activity stays on the back stack under SyncServerActivity; the
                            // extra tells the next screen that it was reached from a login.
                            Intent intent = new Intent(this, SyncServerActivity.class);
                            intent.putExtra("FROM_SNS_LOCAL_LOGIN", "FROM_SNS_LOCAL_LOGIN");
                            startActivity(intent);

                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }



        } else {
            // A null response is treated as a connection problem.
            Toast.makeText(SNSLoginActivity.this, getString(R.string.txt_please_check_internet_connection),
                    Toast.LENGTH_SHORT).show();
        }


    }

    @Override
    public void asyncResponseGet(String response) {

    }

    @Override
    public void asyncResponsePut(String response) {

    }

    @Override
    public void asyncResponseDelete(String response) {

    }

    private void updateUI(FirebaseUser user) {
    }

    private void supportActionBar() {

        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setElevation(0);

        getSupportActionBar().setCustomView(R.layout.actionbar);
        TextView textViewTitle = (TextView) findViewById(R.id.action_bar_title);
        String title = getString(R.string.app_name) + " " + getString(R.string.txt_login);
        textViewTitle.setText(title);

        ImageView imgView = (ImageView) findViewById(R.id.title_arrow_id);
        imgView.setVisibility(View.GONE);

    }

    public void makeLinks(String linkTxt, ClickableSpan webLinkClick) {
        SpannableString ss = new SpannableString(txtTermsAndConditions.getText());
        int startIndex = txtTermsAndConditions.getText().toString().indexOf(linkTxt);
        int endIndex = startIndex + linkTxt.length();

        ss.setSpan(webLinkClick, startIndex,
                endIndex, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        txtTermsAndConditions.setMovementMethod(LinkMovementMethod.getInstance());
        txtTermsAndConditions.setText(ss, TextView.BufferType.SPANNABLE);
    }


    private void clickWebLink(String weblink) {

        if (PermissionUtility.checkInternetConnection(SNSLoginActivity.this)) {
            Intent viewIntent =
                    new Intent(Intent.ACTION_VIEW,
                            Uri.parse(weblink));
            startActivity(viewIntent);
        } else {
            Toast.makeText(SNSLoginActivity.this, getString(R.string.txt_please_check_internet_connection),
                    Toast.LENGTH_SHORT).show();
        }


    }

    /**
     * Within this file, only this action and actionLogin check the agreement box before moving on.
     */
    public void actionCreateAccount(View v) {

        if (mChkBoxAgreement.isChecked()) {
            startActivity(new Intent(this, CreateAccount.class));
        } else {
            Toast.makeText(SNSLoginActivity.this, getString(R.string.txt_please_check_agreement),
                    Toast.LENGTH_SHORT).show();
        }

    }

    public void actionLogin(View v) {


        if (mChkBoxAgreement.isChecked()) {
            startActivity(new Intent(this, LocalLoginActivity.class));
        } else {
            Toast.makeText(SNSLoginActivity.this, getString(R.string.txt_please_check_agreement),
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Only the Kakao helper gets an explicit teardown here.
        kakaoLogin.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // When the screen was opened after sign-out, Back shows a quit dialog instead of finishing
        // this activity.
        if (isfromsignout) {
            Utils.keycoCustomDialog(SNSLoginActivity.this, getString(R.string.txt_quit));
        } else {
            super.onBackPressed();
        }

    }
}
