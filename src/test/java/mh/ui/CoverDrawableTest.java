/*
 * Checks that CoverDrawable's vertical focus chooses which part of a tall cover fills square
 * bounds.
 */
package mh.ui;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CoverDrawableTest {

    @Test
    public void focusPicksTopMiddleOrBottom() {
        // The cover has three 10-row bands, red, green and blue, chosen by y / 10.
        Bitmap cover = Bitmap.createBitmap(10, 30, Bitmap.Config.ARGB_8888);
        int[] bands = {Color.RED, Color.GREEN, Color.BLUE};
        for (int y = 0; y < 30; y++)
            for (int x = 0; x < 10; x++) cover.setPixel(x, y, bands[y / 10]);
        CoverDrawable drawable = new CoverDrawable(cover);
        drawable.setBounds(0, 0, 20, 20);

        float[] focus = {0f, 0.5f, 1f};
        for (int i = 0; i < 3; i++) {
            drawable.setFocusY(focus[i]);
            Bitmap shown = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
            drawable.draw(new Canvas(shown));
            // Testing both the centre and a pixel near the top-left corner requires the whole 20 ×
            // 20 output to show a single band: focus 0, 0.5 and 1 must give the top, middle and
            // bottom bands.
            assertEquals("focus " + focus[i], bands[i], shown.getPixel(10, 10));
            assertEquals("focus " + focus[i], bands[i], shown.getPixel(0, 2));
        }
    }
}
