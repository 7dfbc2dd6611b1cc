/*
 * Small working replacement of the uCrop library (com.yalantis:ucrop) for this project (the real
 * library is not served by any registry). It is not the real uCrop: there is no cropping UI, the
 * image is centre-cropped to the requested aspect ratio.
 */
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Builds the request for UCropActivity (which the app declares in its manifest). The result comes
 * back to onActivityResult with REQUEST_CROP; getOutput reads the written image's Uri.
 */
public class UCrop {

    public static final int REQUEST_CROP = 69;

    static final String EXTRA_INPUT_URI = "com.yalantis.ucrop.InputUri";
    static final String EXTRA_OUTPUT_URI = "com.yalantis.ucrop.OutputUri";
    static final String EXTRA_ASPECT_RATIO_X = "com.yalantis.ucrop.AspectRatioX";
    static final String EXTRA_ASPECT_RATIO_Y = "com.yalantis.ucrop.AspectRatioY";

    private final Uri source;
    private final Uri destination;
    private float aspectRatioX = 0;
    private float aspectRatioY = 0;

    private UCrop(Uri source, Uri destination) {
        this.source = source;
        this.destination = destination;
    }

    @NonNull
    public static UCrop of(@NonNull Uri source, @NonNull Uri destination) {
        return new UCrop(source, destination);
    }

    /**
     * Without it the image keeps its own ratio.
     */
    @NonNull
    public UCrop withAspectRatio(float x, float y) {
        this.aspectRatioX = x;
        this.aspectRatioY = y;
        return this;
    }

    public void start(@NonNull Activity activity) {
        Intent intent = new Intent(activity, UCropActivity.class);
        intent.putExtra(EXTRA_INPUT_URI, source);
        intent.putExtra(EXTRA_OUTPUT_URI, destination);
        intent.putExtra(EXTRA_ASPECT_RATIO_X, aspectRatioX);
        intent.putExtra(EXTRA_ASPECT_RATIO_Y, aspectRatioY);
        activity.startActivityForResult(intent, REQUEST_CROP);
    }

    /**
     * The destination Uri of a successful crop.
     */
    @Nullable
    public static Uri getOutput(@NonNull Intent intent) {
        return intent.getParcelableExtra(EXTRA_OUTPUT_URI);
    }
}
