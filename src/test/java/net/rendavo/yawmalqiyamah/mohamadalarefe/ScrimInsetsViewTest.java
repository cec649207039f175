/*
 * Checks that both scrim-inset layouts paint nothing until insets are known, then paint one strip
 * per inset edge. A 200 x 300 layout gets a child, is drawn into a recording canvas, and the
 * recorded rectangles are compared with the expected strips.
 */
package net.rendavo.yawmalqiyamah.mohamadalarefe;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScrimInsetsViewTest {

    /** Records the rectangles drawn into it. */
    static class RecordingCanvas extends Canvas {
        /**
         * Copies of the rectangles passed to drawRect, in drawing order. Other drawing calls are
         * not recorded.
         */
        final List<Rect> rects = new ArrayList<>();

        RecordingCanvas() {
            // The bitmap has the same 200 x 300 size that paint lays the view out at.
            super(Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void drawRect(Rect r, Paint paint) {
            // Copied so that later changes to the passed rectangle leave the record unchanged.
            rects.add(new Rect(r));
        }
    }

    private static AttributeSet scrimAttributes() {
        // Gives insetForeground a color, so each layout is built with a value for that attribute.
        return Robolectric.buildAttributeSet()
                .addAttribute(R.attr.insetForeground, "@android:color/black").build();
    }

    private static List<Rect> expectedStrips() {
        // insets left 10, top 20, right 30, bottom 40 on a 200 x 300 view
        return Arrays.asList(new Rect(0, 0, 200, 20), new Rect(0, 260, 200, 300),
                new Rect(0, 20, 10, 260), new Rect(170, 20, 200, 260));
    }

    private static List<Rect> paint(ViewGroup view, boolean withInsets) {
        view.addView(new View(view.getContext()));
        // The strips are measured against this 200 x 300 box.
        view.layout(0, 0, 200, 300);
        // Insets go only to these two types. With withInsets true, any other view group fails the
        // cast.
        if (view instanceof ScrimInsetsFrameLayout && withInsets) {
            ((ScrimInsetsFrameLayout) view).fitSystemWindows(new Rect(10, 20, 30, 40));
        } else if (withInsets) {
            ((ScrimInsetsLinearLayout) view).fitSystemWindows(new Rect(10, 20, 30, 40));
        }
        RecordingCanvas canvas = new RecordingCanvas();
        view.draw(canvas);
        return canvas.rects;
    }

    @Test
    public void framePaintsTheFourInsetStripsOnlyOnceInsetsAreKnown() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        assertEquals(0, paint(new ScrimInsetsFrameLayout(activity, scrimAttributes()), false).size());
        // A fresh layout per call, because paint adds a child and sets insets. Expected order is
        // top, bottom, left, right. The bottom strip starts at 300 - 40 = 260, and the right strip
        // at 200 - 30 = 170.
        assertEquals(expectedStrips(), paint(new ScrimInsetsFrameLayout(activity, scrimAttributes()), true));
    }

    @Test
    public void linearPaintsTheFourInsetStripsOnlyOnceInsetsAreKnown() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        assertEquals(0, paint(new ScrimInsetsLinearLayout(activity, scrimAttributes()), false).size());
        assertEquals(expectedStrips(), paint(new ScrimInsetsLinearLayout(activity, scrimAttributes()), true));
    }
}
