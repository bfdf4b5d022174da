/*
 * An image-loader displayer that draws each loaded bitmap with rounded corners through its parent
 * class and then fades the target view in. The corner radius goes to the parent, and the fade
 * length is kept here for every display call.
 */
package com.veldatia.forcemanager.callerid.utils;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

/**
 * Shows the bitmap with rounded corners (radius in px) and fades it in (duration in ms).
 */
public class FadeInRoundedBitmapDisplayer extends RoundedBitmapDisplayer {

    private final int durationMillis;

    public FadeInRoundedBitmapDisplayer(int cornerRadiusPixels, int durationMillis) {
        super(cornerRadiusPixels);
        this.durationMillis = durationMillis;
    }

    @Override
    public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
        super.display(bitmap, imageAware, loadedFrom);
        // Runs after the parent call, so the fade animates a view that already shows the rounded
        // bitmap.
        FadeInBitmapDisplayer.animate(imageAware.getWrappedView(), durationMillis);
    }
}
