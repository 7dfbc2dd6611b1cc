/*
 * Small working replacement of the uCrop library (com.yalantis:ucrop) for this project (the real
 * library is not served by any registry). It is not the real uCrop: there is no cropping UI, the
 * image is centre-cropped to the requested aspect ratio.
 */
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Shows nothing: it decodes the source image, writes its centre at the requested ratio to the
 * destination file Uri (PNG when it ends in ".png", JPEG otherwise) and finishes with RESULT_OK
 * and the destination Uri, or RESULT_CANCELED when the image can't be read or written.
 */
public class UCropActivity extends Activity {

    private static final String TAG = "UCropActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        Uri source = intent.getParcelableExtra(UCrop.EXTRA_INPUT_URI);
        Uri destination = intent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        float ratioX = intent.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_X, 0);
        float ratioY = intent.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_Y, 0);

        int resultCode = RESULT_CANCELED;
        Intent result = null;

        try {
            if (source != null && destination != null && crop(source, destination, ratioX, ratioY)) {
                resultCode = RESULT_OK;
                result = new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, destination);
            }
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "crop failed", e);
        }

        setResult(resultCode, result);
        finish();
    }

    /**
     * False when the source is not a decodable image.
     */
    private boolean crop(Uri source, Uri destination, float ratioX, float ratioY) throws IOException {
        Bitmap bitmap;
        try (InputStream in = openSource(source)) {
            bitmap = BitmapFactory.decodeStream(in);
        }
        if (bitmap == null) {
            return false;
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int cropWidth = width;
        int cropHeight = height;
        if (ratioX > 0 && ratioY > 0) {
            float ratio = ratioX / ratioY;
            if ((float) width / height > ratio) {
                cropWidth = Math.max(1, Math.round(height * ratio));
            } else {
                cropHeight = Math.max(1, Math.round(width / ratio));
            }
        }
        Bitmap cropped = Bitmap.createBitmap(bitmap, (width - cropWidth) / 2, (height - cropHeight) / 2, cropWidth, cropHeight);

        // As in the real library, the destination must be a file Uri.
        String path = destination.getPath();
        boolean png = path.toLowerCase().endsWith(".png");
        try (OutputStream out = new FileOutputStream(path)) {
            return cropped.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /**
     * A file Uri is read directly, anything else (a picker's content Uri) through the resolver.
     */
    private InputStream openSource(Uri source) throws IOException {
        if (ContentResolver.SCHEME_FILE.equals(source.getScheme())) {
            return new FileInputStream(source.getPath());
        }
        return getContentResolver().openInputStream(source);
    }
}
