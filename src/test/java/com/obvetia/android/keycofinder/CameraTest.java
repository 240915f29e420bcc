/*
 * Robolectric tests of the camera screen opened from a connected tracker's device screen, with a
 * shadowed Camera whose every photo is the same half red, half blue JPEG. Setup signs in,
 * registers one tracker on the server, connects it, taps the device screen's camera button and
 * builds the started CameraActivity through a controller so the tests drive its lifecycle. A
 * tracker press or the on-screen shutter takes the photo, and the tests read the
 * SelfiePreviewActivity that follows, checking the saved file, its mirrored display, sharing, and
 * that a press rings the phone once the camera screen is gone.
 */
package com.obvetia.android.keycofinder;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.obvetia.android.keycofinder.ui.CentralUI.CentralPageActivity;
import com.obvetia.android.keycofinder.ui.DeviceMapActivity;
import com.obvetia.android.keycofinder.ui.camera3.CameraActivity;
import com.obvetia.android.keycofinder.ui.camera3.SelfiePreviewActivity;
import com.obvetia.android.keycofinder.utility.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The camera screen of a connected tracker, its button as a remote shutter, the photo's preview and share. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraTest.PhoneCamera.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // as the host starts the app
public class CameraTest {

    /** The phone's camera: hands its JPEG callback a photo (left half red, right half blue), as a camera would. */
    @Implements(Camera.class)
    public static class PhoneCamera extends ShadowCamera {
        /**
         * The Camera this shadow stands for, passed back to the JPEG callback as its camera
         * argument.
         */
        @RealObject private Camera camera;

        /**
         * Stands in for the platform's takePicture: only the jpeg callback is ever called; shutter
         * and raw are ignored.
         */
        @Implementation
        @Override
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            Bitmap photo = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
            photo.eraseColor(Color.BLUE);
            // In the 80x60 photo, columns 0 to 39 turn red and 40 to 79 stay blue, so the left
            // half is red.
            for (int x = 0; x < 40; x++) for (int y = 0; y < 60; y++) photo.setPixel(x, y, Color.RED);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // JPEG blurs the colours a little at quality 95; nearest() tolerates that by comparing
            // channels instead of exact values.
            photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
            // Posted to the main looper instead of called at once, so the photo arrives only when
            // the test idles the looper, after takePicture has returned.
            new Handler(Looper.getMainLooper()).post(() -> jpeg.onPictureTaken(out.toByteArray(), camera));
        }
    }

    private Application app;
    private Tracker tracker;
    private ActivityController<CameraActivity> camera;
    private final List<MediaPlayer> players = new ArrayList<>();

    /** A signed-in account with one connected tracker, a phone with a back and a front camera. */
    @Before
    public void connectedTracker() throws Exception {
        app = Phone.boot();
        // Granted up front so the camera screen and the photo save don't stop on a permission
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Facing 0 is the back camera and 1 the front; each is registered under the id equal to
        // its facing, both with orientation 90.
        for (int facing = 0; facing < 2; facing++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            info.orientation = 90;
            ShadowCamera.addCameraInfo(facing, info);
        }
        // Every MediaPlayer the app creates is recorded, so ringing() can look at all of them.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // A random 40-bit value as ten hex digits after "C1", with a colon after each pair but the
        // last: for example C1 + 00A1B2C3D4 becomes C1:00:A1:B2:C3:D4.
        String mac = ("C1" + String.format("%010X", new Random().nextLong() & 0xFFFFFFFFFFL)).replaceAll("(..)(?!$)", "$1:");
        String email = "cam" + System.nanoTime() + "@example.com";
        String key = Phone.signIn(email);
        Phone.rest("register_keycofinderdevice?devname=Keys&devtype=CARD&latitude=1&longitude=2&userkey=" + key
                + "&deveui=" + Utils.createDeviceui(mac), null);
        tracker = new Tracker(mac, "KEYCO_CARD");
        CentralPageActivity main = Phone.signedInStart();
        // Connected before the device screen opens, so that screen starts with a connected
        // tracker.
        tracker.connect();
        DeviceMapActivity device = Phone.deviceScreen(main, 0);
        Phone.click(device, R.id.btn_camera_map_id);
        Intent open = shadowOf(device).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), open.getComponent().getClassName());
        // The camera button only starts an activity; building it from that intent gives the test a
        // controller to pause, stop and destroy it.
        camera = Robolectric.buildActivity(CameraActivity.class, open).setup();
        Phone.idle();
    }

    private boolean ringing() {
        for (MediaPlayer player : players) if (player.isPlaying()) return true;
        return false;
    }

    /** The photo the camera screen saved, shown by the preview the camera screen started. */
    private SelfiePreviewActivity preview() {
        // Taken from the camera screen's started activities, so the preview carries the FilePath
        // extra the camera screen chose.
        SelfiePreviewActivity preview = Phone.next(camera.get(), SelfiePreviewActivity.class);
        camera.pause().stop(); // the preview covers the camera screen
        return preview;
    }

    @Test
    public void trackerButtonTakesThePhotoWhileTheCameraIsOpenAndRingsThePhoneOnceItIsClosed() {
        tracker.press();
        assertFalse(ringing());
        SelfiePreviewActivity preview = preview();
        File photo = new File(preview.getIntent().getStringExtra("FilePath"));
        assertTrue(photo.isFile());
        assertEquals(new File(Environment.getExternalStorageDirectory(), "KEYCOFinder"), photo.getParentFile());
        Bitmap shown = ((BitmapDrawable) ((ImageView) preview.findViewById(R.id.expanded_image2)).getDrawable()).getBitmap();
        // the front camera's photo is mirrored: its red left half is shown on the right
        assertEquals(Color.BLUE, nearest(shown.getPixel(shown.getWidth() / 4, shown.getHeight() / 2)));
        // Sampled at a quarter and three quarters of the width, mid-height, well away from the
        // colour boundary.
        assertEquals(Color.RED, nearest(shown.getPixel(shown.getWidth() * 3 / 4, shown.getHeight() / 2)));

        // With the camera screen destroyed, the same press as before should no longer take a photo
        // but ring.
        camera.destroy(); // the user backs out of the preview and the camera screen
        tracker.press();
        assertTrue(ringing());
    }

    @Test
    public void shutterPhotoIsSharedThroughTheFileProvider() throws Exception {
        // The on-screen shutter, the path that doesn't go through the tracker.
        Phone.click(camera.get(), R.id.img_camera_shutter_id);
        SelfiePreviewActivity preview = preview();
        Phone.click(preview, R.id.img_share_id);
        Intent chooser = shadowOf(preview).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.obvetia.android.keycofinder.myfileprovider", uri.getScheme() + "://" + uri.getAuthority());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reading the shared URI through the content resolver must yield exactly the bytes of the
        // saved file.
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(Files.readAllBytes(Paths.get(preview.getIntent().getStringExtra("FilePath"))), in.readAllBytes());
        }
    }

    /**
     * Red when the red channel beats blue, otherwise blue; a tie counts as blue.
     */
    private static int nearest(int pixel) {
        return Color.red(pixel) > Color.blue(pixel) ? Color.RED : Color.BLUE;
    }
}
