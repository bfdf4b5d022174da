/*
 * Formats dates, derives short initials and fills ImageViews with contact avatars.
 * setIconOrLetters chooses between a photo loaded through the app's ImageLoader, a round letter
 * drawable built with TextDrawable, or a placeholder resource. Loaded photos use rounded, cached
 * display options, and a shared listener fades each image URI in only the first time it appears.
 */
package com.veldatia.forcemanager.callerid.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.veldatia.forcemanager.callerid.App;
import com.veldatia.forcemanager.callerid.R;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class Util {

    /*
    * Metodo para convertir un Date en String
    * */
    public static final String dateToString(Date date) {
        // The pattern gives day/month/two-digit year and 24-hour time in the default time zone. A
        // new formatter is built per call because SimpleDateFormat is not thread-safe to share.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yy HH:mm:ss");
        return simpleDateFormat.format(date);
    }

    /**
     * Builds avatar initials. A group alone gives its first character, and a group and name give
     * one character from each (group "sales" with name "team" gives "st"). Otherwise an account
     * name of two or more characters gives its first two; anything else leaves "-".
     */
    public static String setNameIcon(String namecompleteGroup, String namecompleteName, String accountName) {
        String textName = "-";
        try {
            if (!TextUtils.isEmpty(namecompleteGroup) && TextUtils.isEmpty(namecompleteName)) {
                // Only first leter name
                textName = namecompleteGroup.substring(0, 1);
            } else if (!TextUtils.isEmpty(namecompleteGroup) && !TextUtils.isEmpty(namecompleteName)) {
                // Name and last letter name
                textName = namecompleteGroup.substring(0, 1) + namecompleteName.substring(0, 1);
            } else if (!TextUtils.isEmpty(accountName) && accountName.length() >= 2) {
                textName = accountName.substring(0, 2);
            }
        } catch (Exception e) {
            e.getMessage();
        }

        return textName;
    }

    public static void setIconOrLetters(Context cntx, String pictureURL, ImageView imageView, int colorFont, String name, int font, int radius, int placeholderDrawable, boolean isGraphicsImage, boolean wantPhotoFromGraphics) {
        // Passes an empty URL, isGraphicsImage true and the medium text size, so the overload
        // below always takes its letters branch. The caller's pictureURL and isGraphicsImage go
        // unused.
        setIconOrLetters(cntx, "", imageView, colorFont, R.dimen.text_size_medium, name, font, radius, placeholderDrawable, true, wantPhotoFromGraphics);
    }

    /* Method to load icons into ImageView */
    private static void setIconOrLetters(Context cntx, String pictureURL, ImageView imageView, int colorFont, int fontSize, String name, int font, int radius, int placeholderDrawable, boolean isGraphicsImage, boolean wantPhotoFromGraphics) {
        // A URL of "-1" counts as no URL. A real URL with wantPhotoFromGraphics loads a user
        // photo, and no URL gives letters or the placeholder depending on isGraphicsImage. A real
        // URL without wantPhotoFromGraphics goes to getLogoPhoto.
        if (!TextUtils.isEmpty(pictureURL) && !pictureURL.equals("-1") && wantPhotoFromGraphics) {
            getUsersPhoto(cntx, imageView, pictureURL, R.drawable.placeholder_user);
        } else if (TextUtils.isEmpty(pictureURL) || pictureURL.equals("-1")) {
            if (isGraphicsImage) {
                try {
                    // A failure while building the letter drawable is only logged, and the view
                    // keeps its current image.
                    imageView.setImageDrawable(getContactDrawableLetters(cntx, colorFont, name, font, radius, fontSize));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                imageView.setImageResource(placeholderDrawable);
            }
        } else {
            getLogoPhoto(cntx, imageView, pictureURL, R.drawable.list_img_downloading, R.drawable.list_img_downloading, placeholderDrawable, null);
        }
    }

    public static int getImagesOptimSizes(Context context, boolean thumbnail){
        // Thumbnails are fixed at 90. Otherwise the screen size bucket decides: small gives 600,
        // normal gives 800, and large or any other bucket gives 1024.
        if (thumbnail){
            return 90;
        } else {
            int optimalsize = 1024;
            if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
                optimalsize = 1024;
            } else if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
                optimalsize = 800;
            } else if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) {
                // Small
                optimalsize = 600;
            } else {
                optimalsize = 1024;
            }

            return optimalsize;
        }
    }

    public static void getUsersPhoto(Context context, ImageView im, String idengidentity, int defPicture) {
        // Uses the shared animateFirstListener so photos fade in on first display.
        getUsersPhoto(context, im, idengidentity, defPicture, animateFirstListener);
    }

    public static void getUsersPhoto(Context context, ImageView im, String idengidentity, int defPicture, ImageLoadingListener imageListener) {
        ImageLoader imageLoader = App.getImageLoader(context);
        // The same drawable serves for loading, an empty URI and failure, so the view shows
        // defPicture until a bitmap arrives.
        imageLoader.displayImage(getImageUrl(context, idengidentity), im, getRoundedImageOptions(defPicture, defPicture, defPicture), imageListener);
    }

    public static void getLogoPhoto(Context context, ImageView im, String idfichero, int defLoadPic, int defEmptyPic, int defErrorPic, ImageLoadingListener imageListener) {
    }

    public static DisplayImageOptions getRoundedImageOptions(int placeholderDrawable, int forUriDr, int failReDr) {
        // Caches in memory and on disk, decodes at ARGB_8888 without downscaling
        // (ImageScaleType.NONE), and hands display to FadeInRoundedBitmapDisplayer.
        return new DisplayImageOptions.Builder()
                .showImageOnLoading(placeholderDrawable)
                .showImageForEmptyUri(forUriDr)
                .showImageOnFail(failReDr)
                .cacheInMemory(true)
                .bitmapConfig(Bitmap.Config.ARGB_8888).cacheOnDisk(true)
                .displayer(new FadeInRoundedBitmapDisplayer(360, 200))
                .imageScaleType(ImageScaleType.NONE)
                .build();
    }

    /* Method of obtaining drawable asking for letters */
    private static Drawable getContactDrawableLetters(Context cntx, int colorFont, String letters, int sizeBorder, int radius, int fontSize) {
        // The value setIconOrLetters passes as font arrives here as the border width. fontSize is
        // a dimension resource id resolved to pixels, and the letters are uppercased before
        // buildRound draws them.
        return TextDrawable.builder()
                .beginConfig()
                .textColor(colorFont)
                .fontSize(cntx.getResources().getDimensionPixelSize(fontSize))
                .toUpperCase()
                .withBorder(sizeBorder)
                .endConfig()
                .buildRound(letters, radius);
    }

    /*
    * Creamos esta clase para animar las imagenes de perfil cuando cargarlas.
    * */
    private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

        /**
         * Static, so every listener instance shares one record of URIs already shown;
         * synchronizedList serializes each individual contains and add.
         */
        static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            // A null bitmap skips the animation. The first completion for a URI fades the view in
            // over 500 ms and records the URI, so later loads of it appear without fading.
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                boolean firstDisplay = !displayedImages.contains(imageUri);
                if (firstDisplay) {
                    FadeInBitmapDisplayer.animate(imageView, 500);
                    displayedImages.add(imageUri);
                }
            }
        }
    }

    /**
     * Single shared instance that getUsersPhoto uses as its default listener.
     */
    public static ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

    public static String getImageUrl(Context context, String id) {
        return "";
    }

}
