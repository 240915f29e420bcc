/*
 * Shows a just-taken photo at full screen and lets the user share it. onCreate reads the file
 * path, a landscape flag and a camera-facing value from the intent extras, then calls
 * RotatedImage, which reads those same fields, so the extras must be stored first. After layout,
 * scaleImage stretches the bitmap to the parent's size. The share icon turns the same file into a
 * FileProvider content URI and opens an ACTION_SEND chooser.
 */
package com.obvetia.android.keycofinder.ui.camera3;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obvetia.android.keycofinder.R;

import java.io.File;
import java.io.IOException;

public class SelfiePreviewActivity extends AppCompatActivity {
    private static final String TAG = "SelfiePreviewActivity";
    private ImageView mPreviewExpand, mShareImage;
    /**
     * Path of the JPEG from the "FilePath" extra; both RotatedImage and shareImage read it.
     */
    private String filePath;
    private boolean wasLandscape;
    /**
     * From the "CameraFacing" extra; when it equals 1, RotatedImage adds a horizontal mirror on
     * top of the EXIF rotation.
     */
    private int cameraFacing;
    /**
     * getUriForFile finds the provider by this authority; any exception it throws is caught and
     * logged in shareImage.
     */
    private static final String SHARED_PROVIDER_AUTHORITY ="com.obvetia.android.keycofinder.myfileprovider";
    private Uri contentUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selfie_preview);
        mPreviewExpand = (ImageView) findViewById(R.id.expanded_image2);
        mShareImage=  (ImageView) findViewById(R.id.img_share_id);
        Bundle extras=getIntent().getExtras();
        if(extras!=null)
        {
            filePath=extras.getString("FilePath");
            wasLandscape=extras.getBoolean("LandScape");
            cameraFacing = extras.getInt("CameraFacing");
            Log.e(TAG, "file Path= "+filePath);
        }

        mPreviewExpand.setImageBitmap(RotatedImage(filePath));
        mPreviewExpand.setVisibility(View.VISIBLE);

        // Posting delays scaling until the view is laid out, so the parent's getWidth and
        // getHeight are real sizes. Called directly in onCreate they would be 0, giving zero scale
        // factors.
        mPreviewExpand.post(new Runnable() {
            @Override
            public void run() {
                try {
                    scaleImage(mPreviewExpand);

                } catch (Exception e) {
                    Log.e(TAG, "scale image Exception: " + e.getMessage());
                }
            }
        });

        mShareImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareImage();

            }
        });

    }

    /**
     * First decodes only the bounds, filling outWidth and outHeight without pixels, then decodes
     * the full bitmap. With no inSampleSize the two sizes match, so the crop in createBitmap
     * covers the whole image. The EXIF orientation tag picks the angle: ROTATE_90 gives 90,
     * ROTATE_180 gives 180 and ROTATE_270 gives 270, applied about the bitmap's centre.
     */
    private Bitmap RotatedImage(String path) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        BitmapFactory.Options options = new BitmapFactory.Options();
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        int rotationAngle = 0;
        ExifInterface exif = null;
        try {
            exif = new ExifInterface(path);
        } catch (IOException e) {
            Log.e(TAG, "Rotation not found properly");
        }
        String orientString = exif != null ? exif.getAttribute(ExifInterface.TAG_ORIENTATION) : null;
        // A missing orientation tag, or no readable EXIF, counts as normal, so the angle stays 0.
        int orientation = orientString != null ? Integer.parseInt(orientString) : ExifInterface.ORIENTATION_NORMAL;
        if (orientation == ExifInterface.ORIENTATION_ROTATE_270) rotationAngle = 270;
        if (orientation == ExifInterface.ORIENTATION_ROTATE_180) rotationAngle = 180;
        if (orientation == ExifInterface.ORIENTATION_ROTATE_90) rotationAngle = 90;

        // Create a matrix for the manipulation
        Matrix matrix = new Matrix();
        matrix.setRotate(rotationAngle, (float) bitmap.getWidth() / 2, (float) bitmap.getHeight() /2);
        // For landscape shots, preScale flips before the rotation and postRotate adds another 180
        // degrees after it; for portrait shots, postScale flips after the rotation.
        if(cameraFacing==Camera.CameraInfo.CAMERA_FACING_FRONT) {
            if (wasLandscape) {
                matrix.preScale(-1, 1);
                matrix.postRotate(180);
            } else {
                matrix.postScale(-1, 1);
            }
        }
        // createBitmap applies the matrix, so a 90-degree turn of a 4000x3000 source gives a
        // 3000x4000 result; filter=true smooths the resampled pixels.
        return Bitmap.createBitmap(bitmap, 0, 0, bounds.outWidth, bounds.outHeight, matrix, true);

    }


    /**
     * Scales each axis on its own so the bitmap exactly fills the parent, which can change the
     * aspect ratio. Example: a 1000x2000 bitmap in a 1080x1920 parent gets xScale 1.08 and yScale
     * 0.96, giving 1080x1920. The layout params are then set to that size.
     */
    private void scaleImage(final ImageView view) {

        Drawable drawing = view.getDrawable();
        if (drawing == null) {
            return; // Checking for null & return
        }
        // The cast holds because onCreate set the image through setImageBitmap, which wraps it in
        // a BitmapDrawable.
        Bitmap bitmap = ((BitmapDrawable) drawing).getBitmap();

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Log.e(TAG,"width ="+width+" height= "+height);


        int parentWidth = ((View) view.getParent()).getWidth();
        int parentHeight =  ((View) view.getParent()).getHeight();

        float xScale = ((float) parentWidth) / width;
        float yScale = ((float) parentHeight) / height;

        Matrix matrix = new Matrix();         matrix.postScale(xScale, yScale);
        Log.e(TAG,"width ="+width+" height= "+height+"xScale= "+xScale+"yScale= "+yScale);

        Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);

        width = scaledBitmap.getWidth();         height = scaledBitmap.getHeight();

        view.setImageDrawable(new BitmapDrawable(getResources(), scaledBitmap));
        // Adjust ImageView bounds to wrap scaled image:
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)view.getLayoutParams();
        // The cast to RelativeLayout.LayoutParams needs a RelativeLayout parent; otherwise the
        // exception is caught by the posted runnable.
        params.width  = width;
        params.height = height;
        view.setLayoutParams(params);
    }

    /**
     * FLAG_GRANT_READ_URI_PERMISSION lets the chosen app read the content URI without storage
     * permission; failures are only logged.
     */
    private void shareImage()
    {
        File file = new File(filePath);
        String path = Environment.getExternalStorageDirectory() + File.separator + "KEYCOFinder";
        File fixedPictureFile=new File(path+File.separator+"pic_2017_11_08_09_41_56.jpg");
        Log.e(TAG,"file = "+file+ " file2 = "+fixedPictureFile);
        try {
               contentUri = FileProvider.getUriForFile(this, SHARED_PROVIDER_AUTHORITY, file);
                Log.e(TAG, "contentUri= " + contentUri.toString());
                if (contentUri != null) {
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    shareIntent.setType("image/*");
                    shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                    startActivity(Intent.createChooser(shareIntent, "Choose an app"));
                }
            }
             catch (Exception ex)
             {
                 Log.e(TAG," Crash happen"+ex.getMessage());
             }
        }
    }
