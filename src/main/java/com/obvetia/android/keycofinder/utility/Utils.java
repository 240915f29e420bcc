package com.obvetia.android.keycofinder.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvetia.android.keycofinder.KeycoApplication;
import com.obvetia.android.keycofinder.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

public class Utils {

    private static final String TAG = "KeycoUtils";
    private static final String SERVER_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final String EUROPE_DATE_FORMAT = "dd.MM.yy, HH:mm";
    private static final String OTHER_DATE_FORMAT = "MMM dd, h:mm a";
    // Ids start above the fixed notification ids the app uses (1000, 1111, 9999).
    private static final AtomicInteger lastId =
            new AtomicInteger(10000 + (int) (System.currentTimeMillis() / 1000 % 100000000));

    /**
     * Yes/No dialog, already shown. By default Yes leaves the app and No dismisses; callers may
     * replace either listener through R.id.btn_alert_yes / R.id.btn_alert_no.
     */
    public static Dialog keycoCustomDialog(final Context context, String message) {
        final Dialog dialog = buildDialog(context, message, R.layout.dialog_keyco_custom);
        dialog.findViewById(R.id.btn_alert_yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (context instanceof Activity) {
                    ((Activity) context).finishAffinity();
                }
            }
        });
        dialog.findViewById(R.id.btn_alert_no).setOnClickListener(dismissListener(dialog));
        return showDialog(context, dialog);
    }

    /**
     * OK-only dialog, already shown; the OK button is R.id.btn_alert_yes and dismisses by default.
     */
    public static Dialog keycoCustomDialogOk(Context context, String message) {
        Dialog dialog = buildDialog(context, message, R.layout.dialog_keyco_custom_ok);
        dialog.findViewById(R.id.btn_alert_yes).setOnClickListener(dismissListener(dialog));
        return showDialog(context, dialog);
    }

    public static void showOKAlertMsg(String title, String message, Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        builder.setMessage(message).setPositiveButton(android.R.string.ok, null).show();
    }

    private static Dialog buildDialog(Context context, String message, int layoutId) {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layoutId);
        ((TextView) dialog.findViewById(R.id.txt_alert_msg_id)).setText(message);
        return dialog;
    }

    private static View.OnClickListener dismissListener(final Dialog dialog) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        };
    }

    private static Dialog showDialog(Context context, Dialog dialog) {
        // Showing a dialog on a finishing activity would throw.
        if (!(context instanceof Activity) || !((Activity) context).isFinishing()) {
            dialog.show();
        }
        return dialog;
    }

    /**
     * Removes every preference kept for one tracker: their keys start with its MAC.
     */
    public static void removeDevicePreferences(SharedPreferences sharedPref, String macAddress) {
        SharedPreferences.Editor editor = sharedPref.edit();
        for (String key : sharedPref.getAll().keySet()) {
            if (key.startsWith(macAddress)) editor.remove(key);
        }
        editor.apply();
    }

    /**
     * "AA:BB:CC:DD:EE:FF" becomes the server device id "D025AABBCCDDEEFF".
     */
    public static String createDeviceui(String macAddress) {
        return ("D025" + macAddress.replace(":", "")).toUpperCase(Locale.US);
    }

    /**
     * Takes the last 12 hex digits of a server device id (or a MAC) and gives "AA:BB:CC:DD:EE:FF";
     * input with fewer digits comes back unchanged.
     */
    public static String convertToMacAddressFormat(String deviceEui) {
        if (deviceEui == null) {
            return null;
        }
        String hex = deviceEui.replaceAll("[^0-9A-Fa-f]", "").toUpperCase(Locale.US);
        if (hex.length() < 12) {
            return deviceEui;
        }
        hex = hex.substring(hex.length() - 12);
        StringBuilder mac = new StringBuilder();
        for (int i = 0; i < 12; i += 2) {
            if (i > 0) {
                mac.append(':');
            }
            mac.append(hex, i, i + 2);
        }
        return mac.toString();
    }

    public static Bitmap base64ToBitmap(String base64) {
        if (TextUtils.isEmpty(base64) || base64.equals("null")) {
            return null;
        }
        try {
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Encodes the image shown by the view as PNG (icons keep their alpha); null without a drawable.
     */
    public static String bitmapToBase64(ImageView imageView) {
        Drawable drawable = imageView.getDrawable();
        if (drawable == null) {
            return null;
        }
        Bitmap bitmap;
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } else {
            int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : Math.max(imageView.getWidth(), 1);
            int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : Math.max(imageView.getHeight(), 1);
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, width, height);
            drawable.draw(canvas);
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Last-seen display pattern: day first in European zones, month name elsewhere.
     */
    private static String displayDateFormat() {
        return TimeZone.getDefault().getID().contains("Europe") ? EUROPE_DATE_FORMAT : OTHER_DATE_FORMAT;
    }

    private static String serverToDisplay(String serverDate, TimeZone zone) {
        if (serverDate == null) {
            return null;
        }
        try {
            SimpleDateFormat serverFormat = new SimpleDateFormat(SERVER_DATE_FORMAT, Locale.US);
            serverFormat.setTimeZone(zone);
            Date date = serverFormat.parse(serverDate.replace('T', ' '));
            return new SimpleDateFormat(displayDateFormat()).format(date);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Server UTC "yyyy-MM-dd HH:mm:ss" to the local display form; null when unparsable.
     */
    public static String convertUTCtoLocalTime(String utcDate) {
        return serverToDisplay(utcDate, TimeZone.getTimeZone("UTC"));
    }

    /**
     * Server "yyyy-MM-dd HH:mm:ss" already in local time (as the app sent it) to the display form.
     */
    public static String changeDateFormat(String localDate) {
        return serverToDisplay(localDate, TimeZone.getDefault());
    }

    /**
     * Display form (either pattern) to epoch ms; 0 for "0", null or unparsable text. The month-name
     * pattern has no year, so the latest year that is not in the future is taken.
     */
    public static long convertDateToMilisecond(String displayDate) {
        if (displayDate == null) {
            return 0;
        }
        try {
            return new SimpleDateFormat(EUROPE_DATE_FORMAT).parse(displayDate).getTime();
        } catch (ParseException e) {
            // try the other pattern
        }
        try {
            Calendar now = Calendar.getInstance();
            Calendar date = Calendar.getInstance();
            date.setTime(new SimpleDateFormat(OTHER_DATE_FORMAT).parse(displayDate));
            date.set(Calendar.YEAR, now.get(Calendar.YEAR));
            if (date.after(now)) {
                date.add(Calendar.YEAR, -1);
            }
            return date.getTimeInMillis();
        } catch (ParseException e) {
            return 0;
        }
    }

    /**
     * "1.0.8" gives 8; 0 when the text has no numeric last part.
     */
    public static int getLastDigitFirmwareVersion(String version) {
        try {
            return Integer.parseInt(version.substring(version.lastIndexOf('.') + 1).trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /**
     * True only when the server version is newer, comparing dot-separated numbers left to right.
     */
    public static boolean isUpdateRequired(String currentVersion, String serverVersion) {
        try {
            String[] current = currentVersion.trim().split("\\.");
            String[] server = serverVersion.trim().split("\\.");
            for (int i = 0; i < Math.max(current.length, server.length); i++) {
                int c = i < current.length ? Integer.parseInt(current[i].trim()) : 0;
                int s = i < server.length ? Integer.parseInt(server[i].trim()) : 0;
                if (c != s) {
                    return s > c;
                }
            }
        } catch (RuntimeException e) {
            printError(TAG, "isUpdateRequired " + e);
        }
        return false;
    }

    /**
     * A fresh positive id for a notification and its PendingIntent, distinct on every call.
     */
    public static int createID() {
        return lastId.incrementAndGet();
    }

    public static boolean isScreenOn(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return powerManager.isInteractive();
    }

    /**
     * SSID of the connected Wi-Fi without its surrounding quotes; null when there is none. The
     * Wi-Fi zones screen stores SSIDs in this same form.
     */
    public static String getWifiSSIDName(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager == null ? null : wifiManager.getConnectionInfo();
        String ssid = wifiInfo == null ? null : wifiInfo.getSSID();
        if (ssid == null || ssid.equals(WifiManager.UNKNOWN_SSID)) {
            return null;
        }
        if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    public static boolean isEmailValid(String email) {
        return email != null && Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,}$",
                Pattern.CASE_INSENSITIVE).matcher(email).matches();
    }

    public static void printLog(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void printLog(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void printError(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }

    /**
     * Logs the text and appends it, time-stamped, to keyco_log.txt in the app's external files
     * folder. Never throws, as it is called from catch blocks and timer threads.
     */
    public static synchronized void appendLog(String text) {
        Log.d(TAG, String.valueOf(text));
        try {
            File dir = KeycoApplication.globalApplicationContext.getExternalFilesDir(null);
            if (dir == null) {
                return;
            }
            FileWriter writer = new FileWriter(new File(dir, "keyco_log.txt"), true);
            writer.append(new SimpleDateFormat(SERVER_DATE_FORMAT, Locale.US).format(new Date()))
                    .append(' ').append(String.valueOf(text)).append('\n');
            writer.close();
        } catch (Exception e) {
            Log.e(TAG, "appendLog " + e);
        }
    }
}
