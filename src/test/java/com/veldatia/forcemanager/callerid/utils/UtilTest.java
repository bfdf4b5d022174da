/*
 * Checks the app's image helpers under Robolectric. It covers the shared image loader, the rounded
 * fade-in display options, the circle of avatar letters, and the name, date and size helpers on
 * sample inputs.
 */
package com.veldatia.forcemanager.callerid.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.veldatia.forcemanager.callerid.App;
import com.veldatia.forcemanager.callerid.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void setsUpTheImageLoaderOnceAndShowsPicturesRoundedAndFadedIn() {
        ImageLoader loader = App.getImageLoader(app);
        assertTrue(loader.isInited());
        // A second call must return the same instance, so the loader is set up only once.
        assertSame(loader, App.getImageLoader(app));

        DisplayImageOptions options = Util.getRoundedImageOptions(R.drawable.placeholder_user, R.drawable.placeholder_user, R.drawable.placeholder_user);
        ImageView view = new ImageView(app);
        // The displayer is called directly with a blank 40x40 bitmap, so nothing is loaded; the
        // view's drawable and animation then show what the displayer did.
        options.getDisplayer().display(Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888), new ImageViewAware(view), LoadedFrom.NETWORK);
        assertTrue(view.getDrawable() instanceof RoundedBitmapDisplayer.RoundedDrawable);
        Animation fadeIn = view.getAnimation();
        assertEquals(200, fadeIn.getDuration());
    }

    @Test
    public void drawsTheAvatarLettersInACircle() {
        ImageView view = new ImageView(app);
        // The drawable set by this call is drawn by hand below; the letters "ar" are expected to
        // come back upper-cased.
        Util.setIconOrLetters(app, "", view, Color.WHITE, "ar", 1, Color.RED, R.drawable.placeholder_user_40px, true, false);
        Drawable letters = view.getDrawable();
        Canvas canvas = new Canvas(Bitmap.createBitmap(90, 90, Bitmap.Config.ARGB_8888));
        // Bounds must be set first because the drawable sizes its circle from them; with empty
        // bounds the radius would be zero.
        letters.setBounds(0, 0, 90, 90);
        letters.draw(canvas);
        // The shadow canvas records draw calls in order, so index 0 is the first circle drawn,
        // which is the fill.
        assertEquals(Color.RED, shadowOf(canvas).getDrawnCircle(0).paint.getColor());
        assertEquals("AR", shadowOf(canvas).getDrawnTextEvent(0).text);
    }

    @Test
    public void helpersFollowTheirRules() {
        // Initials come from the first letters of the first and last names. An empty last name
        // gives only "A", no names gives the first two letters of the company, and a one-letter
        // company with no names gives "-".
        assertEquals("AR", Util.setNameIcon("Ana", "Ruiz", null));
        assertEquals("A", Util.setNameIcon("Ana", "", "Acme"));
        assertEquals("Ac", Util.setNameIcon("", null, "Acme"));
        assertEquals("-", Util.setNameIcon(null, null, "A"));
        // GregorianCalendar counts months from zero, so month 0 prints as 01 in the
        // day/month/two-digit-year hour:minute:second pattern.
        assertEquals("02/01/26 03:04:05", Util.dateToString(new GregorianCalendar(2026, 0, 2, 3, 4, 5).getTime()));
        assertEquals(90, Util.getImagesOptimSizes(app, true));
        assertEquals(800, Util.getImagesOptimSizes(app, false));
    }
}
