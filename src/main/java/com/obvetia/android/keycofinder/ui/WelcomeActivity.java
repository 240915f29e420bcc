/*
 * Shows two welcome pages in a ViewPager. Each page shows the app version, an underlined link that
 * opens the user manual URL when online, and a Next button. Next goes to SyncServerActivity for a
 * signed-in user and to SNSLoginActivity otherwise. The signed-in flag is read once from the
 * default shared preferences in onCreate, and on Android O and later a low-importance notification
 * channel is created here. Back shows a quit dialog instead of finishing.
 */
package com.obvetia.android.keycofinder.ui;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatDelegate;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.obvetia.android.keycofinder.KeycoApplication;
import com.obvetia.android.keycofinder.R;
import com.obvetia.android.keycofinder.db.DBHelper;
import com.obvetia.android.keycofinder.login.SNSLoginActivity;
import com.obvetia.android.keycofinder.utility.PermissionUtility;
import com.obvetia.android.keycofinder.utility.Utils;

/**
 * This class extends the android activity which used to show the intro slides and app details
 */
public class WelcomeActivity extends Activity {

    /**
     * The page count and order come from this array. Each layout must contain the next button, the
     * user guide text and the version text, because instantiateItem looks up all three by id.
     */
    int [] listLayout = new int[]{R.layout.activity_welcome1_1, R.layout.activity_welcome1_2};
    private DBHelper dbhelper;
    private KeycoApplication KeycoApp;
    private static final long DELAY = 700;
    private ViewPager viewPager;
    boolean isUserSignedin;
    private SharedPreferences sharedPref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        KeycoApp = (KeycoApplication) getApplicationContext();
        dbhelper = KeycoApp.getDbhelper();
        sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // Read once here, so a sign-in completed while this activity stays alive is not seen by
        // its pages.
        isUserSignedin = sharedPref.getBoolean("IS_SIGN_IN", false);
        viewPager = (ViewPager) findViewById(R.id.viewPager_welcome_id);
        viewPager.setAdapter(new MyPageAdapter());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager mNotificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // IMPORTANCE_LOW shows notifications without sound. Creating a channel whose id
            // already exists only updates its name, so this can run on every onCreate.
            NotificationChannel mChannel = new NotificationChannel(getString(R.string.channel_id), getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_LOW);
            mChannel.setLightColor(Color.GREEN);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            mNotificationManager.createNotificationChannel(mChannel);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void clickWebLink(String url){
        if (PermissionUtility.checkInternetConnection(this)) {
            Uri webpage = Uri.parse(url);
            startActivity(new Intent(Intent.ACTION_VIEW, webpage));
        } else {
            Toast.makeText(this, R.string.txt_please_check_internet_connection, Toast.LENGTH_SHORT).show();
        }
    }

    class MyPageAdapter extends PagerAdapter {

        /**
         * Built from the activity so that inflated pages use its theme.
         */
        LayoutInflater inflater = LayoutInflater.from(WelcomeActivity.this);

        @Override
        public int getCount() {
            return listLayout.length;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // Inflated with attachToRoot false and then added explicitly, so the returned object
            // is the page view itself, which isViewFromObject matches by identity.
            ViewGroup layout = (ViewGroup)inflater.inflate(listLayout[position], container, false);
            container.addView(layout);

            Button nextButton = (Button) layout.findViewById(R.id.btn_next_welcome_activity1_id);
            TextView userGuideTxtView = (TextView) layout.findViewById(R.id.textUserguide);
            // Adds the underline flag to the existing paint flags with OR, keeping any flags
            // already set.
            userGuideTxtView.setPaintFlags(userGuideTxtView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            TextView mVersionView = (TextView) layout.findViewById(R.id.txt_app_ver_id);
            // The version text is fixed here and must be kept in step with ObvetiaDeviceList.
            mVersionView.setText(getString(R.string.txt_app_version) + ": 1.4.35");

            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isUserSignedin) {
                        startActivity(new Intent(WelcomeActivity.this, SyncServerActivity.class));
                    } else {
                        Intent intent = new Intent(WelcomeActivity.this, SNSLoginActivity.class);
                        startActivity(intent);
                    }
                }
            });

            userGuideTxtView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickWebLink(getString(R.string.txt_url_manual_device));
                }
            });

            // Only the first page sends a signed-in user to the sync screen without pressing Next.
            if (isUserSignedin && position == 0) {
                Intent intent = new Intent(WelcomeActivity.this, SyncServerActivity.class);
                startActivity(intent);
            }
            return layout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the page view that instantiateItem returned, since that view is the key
            // object the pager hands back.
            container.removeView((View)object);
        }

    }

    @Override
    public void onBackPressed() {
        // Back never finishes this activity itself; any decision to quit is left to the custom
        // dialog.
        Utils.keycoCustomDialog(this, getString(R.string.txt_quit));
    }
}
