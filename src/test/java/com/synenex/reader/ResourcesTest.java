/*
 * Decodes three bundled wallpaper bitmaps and checks their brightness at one pixel. The one read
 * as night must be dark and the other two light. It also checks the quiz option label format.
 */
package com.synenex.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Runs with the plain Application class, not the app's own, so only resources are exercised.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourcesTest {
    @Test
    public void pinnedWallpapersDecodeAndNightIsTheDarkOne() {
        Context context = RuntimeEnvironment.getApplication();
        Bitmap mist = BitmapFactory.decodeResource(context.getResources(), 2131034132);
        Bitmap night = BitmapFactory.decodeResource(context.getResources(), 2131034133);
        Bitmap paper = BitmapFactory.decodeResource(context.getResources(), 2131034134);
        // Brightness is sampled at pixel (1, 1). Below 90 counts as dark and above 150 as light.
        assertTrue(luma(night.getPixel(1, 1)) < 90);
        assertTrue(luma(mist.getPixel(1, 1)) > 150 && luma(paper.getPixel(1, 1)) > 150);
        assertEquals("A. 选项", context.getString(R.string.quiz_option, 'A', "选项"));
    }

    private static int luma(int c) {
        // The weights add up to 1000, so the result stays within 0–255; pure white gives 255 ×
        // 1000 / 1000 = 255.
        return (((c >> 16) & 255) * 299 + ((c >> 8) & 255) * 587 + (c & 255) * 114) / 1000;
    }
}
