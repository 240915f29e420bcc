/*
 * Camera for one tracker (extra MAC_ADDRESS): while it is open, <mac>IS_CAMERA_OPEN makes
 * ProximityService send CAMERA_ACTION instead of ringing when the tracker's button is pressed, and that
 * takes a photo like the shutter button. The JPEG is saved under KEYCOFinder/ on the external storage
 * (the FileProvider's path) and shown by SelfiePreviewActivity.
 */
package com.obvetia.android.keycofinder.ui.camera3;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import com.obvetia.android.keycofinder.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The camera is opened in onResume and released in onPause. The preview starts only when both the
 * camera and the surface exist, whichever of the two comes first.
 */
public class CameraActivity extends AppCompatActivity implements SurfaceHolder.Callback {
    private static final String TAG = "CameraActivity";
    /**
     * Local broadcast action whose receiver is registered only while the camera is open.
     */
    public static final String CAMERA_ACTION = "com.obvetia.android.keycofinder.CAMERA_ACTION";
    private static final int REQUEST_CAMERA_PERMISSION = 201;
    /**
     * Both permissions are required: the camera for the preview and the shots, and external
     * storage for writing the JPEG.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private String macAddress;
    private SharedPreferences sharedPref;
    private Camera mCamera;
    /**
     * Facing of the camera that was opened, passed to SelfiePreviewActivity with each photo.
     */
    private int cameraFacing;
    /**
     * Non-null only while the preview surface exists; startPreview does nothing without it.
     */
    private SurfaceHolder mHolder;
    /**
     * Blocks a second takePicture call before the first one's callback arrives, for example when a
     * shutter tap and a tracker press come together.
     */
    private boolean isTakingPicture;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        macAddress = getIntent().getStringExtra("MAC_ADDRESS");
        sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        ((SurfaceView) findViewById(R.id.camera_preview_id)).getHolder().addCallback(this);
        // While a permission is missing the camera is not opened; the activity resumes after the
        // request result, and onResume tries again.
        if (!hasPermissions()) {
            ActivityCompat.requestPermissions(this, PERMISSIONS, REQUEST_CAMERA_PERMISSION);
        }
    }

    private boolean hasPermissions() {
        for (String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    // A granted request resumes the activity, which opens the camera.
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // If any permission is still missing the screen closes, because onResume would never open
        // the camera.
        if (requestCode == REQUEST_CAMERA_PERMISSION && !hasPermissions()) {
            Toast.makeText(this, R.string.txt_camera_permission_needed, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag and the receiver are set only when the camera actually opened, so tracker
        // presses keep ringing when it did not.
        if (hasPermissions() && openCamera()) {
            sharedPref.edit().putBoolean(macAddress + "IS_CAMERA_OPEN", true).apply();
            LocalBroadcastManager.getInstance(this).registerReceiver(mCameraKeyReceiver, new IntentFilter(CAMERA_ACTION));
        }
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mCameraKeyReceiver);
        // Presses taken as shutter presses still toggled PHONE_FINDER_ON: the next press must ring again.
        sharedPref.edit().remove(macAddress + "IS_CAMERA_OPEN").remove(macAddress + "PHONE_FINDER_ON").apply();
        // Releasing in onPause frees the camera for other apps; onResume opens it again.
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
        // A picture still in progress is dropped with the camera, so the guard is reset for the
        // next resume.
        isTakingPicture = false;
        super.onPause();
    }

    private boolean openCamera() {
        // The front camera for selfies, otherwise camera 0.
        Camera.CameraInfo info = new Camera.CameraInfo();
        int cameraId = 0;
        for (int i = Camera.getNumberOfCameras() - 1; i >= 0; i--) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT || i == 0) {
                cameraId = i;
                break;
            }
        }
        try {
            mCamera = Camera.open(cameraId);
        } catch (RuntimeException e) {
            Log.e(TAG, "camera not available: " + e.getMessage());
            Toast.makeText(this, R.string.txt_camera_not_available, Toast.LENGTH_SHORT).show();
            finish();
            return false;
        }
        cameraFacing = info.facing;
        boolean front = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        // getRotation returns 0 to 3 for 0, 90, 180 and 270 degrees, so multiplying by 90 gives
        // the display rotation in degrees.
        int degrees = getWindowManager().getDefaultDisplay().getRotation() * 90;
        // The front preview is mirrored, so its angle is the negated sum of sensor and display
        // rotation: sensor 270 with display 90 gives (270+90)%360 = 0, then 360-0 = 360, then %360
        // = 0. The back preview subtracts the display rotation: sensor 90 with display 0 gives 90.
        mCamera.setDisplayOrientation(front ? (360 - (info.orientation + degrees) % 360) % 360
                : (info.orientation - degrees + 360) % 360);
        Camera.Parameters parameters = mCamera.getParameters();
        // The saved JPEG is not mirrored, so the front camera uses sensor plus display (270+90
        // gives 0) and the back camera uses sensor minus display ((90-90+360)%360 gives 0).
        parameters.setRotation(front ? (info.orientation + degrees) % 360 : (info.orientation - degrees + 360) % 360);
        mCamera.setParameters(parameters);
        // If the surface does not exist yet this does nothing, and surfaceCreated starts the
        // preview later.
        startPreview();
        return true;
    }

    private void startPreview() {
        // Called from both openCamera and surfaceCreated because either one may happen first.
        if (mCamera != null && mHolder != null) {
            try {
                mCamera.setPreviewDisplay(mHolder);
                mCamera.startPreview();
            } catch (IOException e) {
                Log.e(TAG, "preview: " + e.getMessage());
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mHolder = holder;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Cleared so a later startPreview does not bind the camera to a destroyed surface.
        mHolder = null;
    }

    /**
     * Takes a View so it can serve as a click handler; it shares takePhoto's guard with the
     * tracker button.
     */
    public void actionTakePhoto(View view) {
        takePhoto();
    }

    private void takePhoto() {
        if (mCamera != null && !isTakingPicture) {
            isTakingPicture = true;
            // Only the JPEG callback is given; the shutter and raw callbacks are null.
            mCamera.takePicture(null, null, mPictureCallback);
        }
    }

    // The tracker's button, sent by ProximityService while IS_CAMERA_OPEN is set.
    private final BroadcastReceiver mCameraKeyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            takePhoto();
        }
    };

    private final Camera.PictureCallback mPictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            // The guard is cleared first so a failed save still allows another shot.
            isTakingPicture = false;
            File file = savePicture(data);
            if (file == null) {
                Toast.makeText(CameraActivity.this, R.string.txt_camera_photo_failed, Toast.LENGTH_SHORT).show();
                // takePicture stops the preview, so it is restarted to let the user try again.
                startPreview();
                return;
            }
            Intent intent = new Intent(CameraActivity.this, SelfiePreviewActivity.class);
            intent.putExtra("FilePath", file.getAbsolutePath());
            // The activity's orientation at capture time, sent along with the camera facing.
            intent.putExtra("LandScape", getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
            intent.putExtra("CameraFacing", cameraFacing);
            // On success the preview is not restarted here; leaving for the preview screen goes
            // through onPause, and coming back goes through onResume, which reopens the camera.
            startActivity(intent);
        }
    };

    private File savePicture(byte[] data) {
        // A null or empty capture counts as a failed photo.
        if (data == null || data.length == 0) {
            return null;
        }
        File dir = new File(Environment.getExternalStorageDirectory(), "KEYCOFinder");
        // If the folder cannot be created, opening the file below throws and null is returned.
        dir.mkdirs();
        // Locale.US keeps the digits of the timestamp ASCII whatever the phone's language.
        String name = "pic_" + new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.US).format(new Date()) + ".jpg";
        File file = new File(dir, name);
        // try-with-resources closes the stream both when the write succeeds and when it fails.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
            return file;
        } catch (IOException e) {
            Log.e(TAG, "save photo: " + e.getMessage());
            return null;
        }
    }
}
