/*
 * Supplies one list row per device from a DeviceInfoModel list passed in by the activity. Each row
 * combines data keyed by the device's MAC address: the name and connection status come from
 * DBHelper, and the last-seen time and Base64 icon come from default shared preferences. The
 * status code chooses the row's label, colour and arrow icon, and whether the date line shows the
 * stored last-seen time or the current time. Two scale animations for an ImageView are also
 * defined here.
 */
package com.obvetia.android.keycofinder.ui.CentralUI;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obvetia.android.keycofinder.KeycoApplication;
import com.obvetia.android.keycofinder.R;
import com.obvetia.android.keycofinder.db.DBHelper;
import com.obvetia.android.keycofinder.model.DeviceInfoModel;
import com.obvetia.android.keycofinder.utility.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class CentralPageAdapter extends BaseAdapter {
    private final SharedPreferences sharedPref;
    /**
     * Holds only the holder of the row bound most recently. Each getView call reassigns it, so it
     * carries no per-row state between calls.
     */
    private ViewHolder holder;

    ArrayList<DeviceInfoModel> deviceListfromDB = new ArrayList<DeviceInfoModel>();
    private LayoutInflater inflater;
    private final Activity mActivity;
    private KeycoApplication KeycoApp;
    private DBHelper dbhelper;

    public CentralPageAdapter(Activity activity, ArrayList<DeviceInfoModel> list) {
        this.sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
        this.mActivity = activity;
        // The list is stored by reference, not copied, so changes the caller makes to it appear
        // once the adapter is refreshed.
        this.deviceListfromDB = list;
        KeycoApp = (KeycoApplication) activity.getApplicationContext();
        dbhelper = KeycoApp.getDbhelper();
    }

    @Override
    public int getCount() {
        return deviceListfromDB.size();
    }

    @Override
    public Object getItem(int position) {
        return deviceListfromDB.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids come from the model's hashCode rather than from the position.
        return deviceListfromDB.get(position).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // View recycling: a new row is inflated and its child views are cached in a ViewHolder
        // stored as the view's tag. A recycled row reuses that tag, so the findViewById lookups
        // run once per row view.
        if (convertView == null) {
            inflater = mActivity.getLayoutInflater();
            convertView = inflater.inflate(R.layout.adapter_activity_central_page, null, true);
            holder = new ViewHolder();
            holder.img_icon = (ImageView) convertView.findViewById(R.id.iv_dev_icon_main_page_adapter_id);
            holder.deviceName = (TextView) convertView.findViewById(R.id.txt_devicename_main_page_adapter_id);
            holder.date = (TextView) convertView.findViewById(R.id.txt_date_main_page_adapter_id);
            holder.conn_disconn_txt = (TextView) convertView.findViewById(R.id.txt_status_conn_disconn_main_page_adapter_id);
            holder.conn_disconn_icon = (ImageView) convertView.findViewById(R.id.iv_status_conn_disconn_arrow_main_page_adapter_id);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        DeviceInfoModel deviceInfoModel = deviceListfromDB.get(position);
        String mac = deviceInfoModel.getDeviceMacAddress();

        // Preference keys are the MAC followed by a fixed suffix. A device with nothing stored
        // gets an empty last-seen text and an empty Base64 string for its icon.
        String lastSeenTime = sharedPref.getString(mac + "LAST_SEEN_TIME", "");
        String strBase64 = sharedPref.getString(mac + "ICON_TYPE_COLOR_BASE64", "");
        holder.img_icon.setImageBitmap(Utils.base64ToBitmap(strBase64));

        String devicename = dbhelper.getDeviceNameByMacAddress(mac);
        holder.deviceName.setText(devicename);

       // Status 0 means disconnected (red text, last-seen time) and 1 means connected (green text,
       // current time). Status 2 is connection in progress and 3 is user-is-connected; both use
       // orange text and the last-seen time. The status is read from the database again for each
       // comparison.
       if(dbhelper.getConnectionStatus(mac) == 0) {
            holder.date.setText(mActivity.getString(R.string.txt_last_seen) + lastSeenTime);
            holder.conn_disconn_txt.setText(R.string.txt_disconnected);
            holder.conn_disconn_txt.setTextColor(Color.rgb(231, 20, 26));
            holder.conn_disconn_icon.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.list_deactv_btn_v));
       }else  if (dbhelper.getConnectionStatus(mac) == 1) {

            String DateTimeText;
            TimeZone timeZone = TimeZone.getDefault();
            String defaultTimeZone = timeZone.getID();
            // Zone IDs containing "Europe", such as Europe/Paris, get day.month.two-digit-year
            // with a 24-hour clock. All other zones, such as Asia/Seoul, get the short month name,
            // the day and a 12-hour clock with an AM/PM marker. The value is the current time, not
            // a stored one, because this branch is for a device reported as connected.
            if (defaultTimeZone.contains("Europe")) {
                SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yy, HH:mm");
                Date currentDate = new Date();
                DateTimeText = formatter.format(currentDate);
            }else {
                SimpleDateFormat formatter = new SimpleDateFormat("MMM dd, h:mm a");
                Date currentDate = new Date();
                DateTimeText = formatter.format(currentDate);
            }

            holder.date.setText(DateTimeText);
            holder.conn_disconn_txt.setText(R.string.txt_connected);
            holder.conn_disconn_txt.setTextColor(Color.rgb(53, 157, 56));
            holder.conn_disconn_icon.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.list_actv_btn_v));
       }else  if (dbhelper.getConnectionStatus(mac) == 2) {
            holder.date.setText(mActivity.getString(R.string.txt_last_seen) + lastSeenTime);
            holder.conn_disconn_txt.setText(R.string.connection_in_progress);
            holder.conn_disconn_txt.setTextColor(Color.rgb(255, 165, 0));
            holder.conn_disconn_icon.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.list_ntcnt_btn_v));
       }else if (dbhelper.getConnectionStatus(mac) == 3) {
            holder.date.setText(mActivity.getString(R.string.txt_last_seen) + lastSeenTime);
            holder.conn_disconn_txt.setText(mActivity.getString(R.string.user_is_connected));
            holder.conn_disconn_txt.setTextColor(Color.rgb(255, 165, 0));
            holder.conn_disconn_icon.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.list_ong_btn_v));
       }

        return convertView;
    }

    /**
     * Shrinks the view linearly from full size to zero on both axes over 1500 ms. The view stays
     * at scale 0 afterwards, and no handle to the animator is kept.
     */
    void startZoomOutAnimation(ImageView imageView) {
        final int duration = 1500;
        final PropertyValuesHolder hz = PropertyValuesHolder.ofFloat(View.SCALE_X, 1.0f, 0.0f), vr = PropertyValuesHolder
                .ofFloat(View.SCALE_Y, 1.0f, 0.0f);
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(imageView, hz, vr);
        animator.setDuration(duration);
        animator.setInterpolator(new LinearInterpolator());
        animator.start();
    }
    /**
     * The reverse of startZoomOutAnimation: grows the view linearly from scale 0 to 1 on both axes
     * over 1500 ms.
     */
    void startZoomInAnimation(ImageView imageView) {
        final int duration = 1500;
        final PropertyValuesHolder hz = PropertyValuesHolder.ofFloat(View.SCALE_X, 0.0f, 1.0f), vr = PropertyValuesHolder
                .ofFloat(View.SCALE_Y, 0.0f, 1.0f);
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(imageView, hz, vr);
        animator.setDuration(duration);
        animator.setInterpolator(new LinearInterpolator());
        animator.start();
    }

    /**
     * Caches a row's child views. getView never assigns progressBar, so it stays null here.
     */
    public static class ViewHolder{
        ImageView img_icon;
        ImageView conn_disconn_icon;
        TextView deviceName;
        TextView date;
        TextView conn_disconn_txt;
        ProgressBar progressBar;
    }
}
