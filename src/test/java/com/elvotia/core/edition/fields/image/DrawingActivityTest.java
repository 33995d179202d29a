/*
 * Checks that a stroke drawn on DrawingActivity is saved beside the given photo, in a file named
 * with _draw before the extension. It also exposes the stroke helper that SignatureActivityTest
 * reuses. Native graphics mode makes the saved JPEG hold real pixels for the colour checks.
 */
package com.elvotia.core.edition.fields.image;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.elvotia.air.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A stroke drawn on the drawing screen is saved beside the given picture path ("_draw"). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawingActivityTest {

    /** Drags a finger from (x1, y) to (x2, y) over the view. */
    public static void stroke(View view, float x1, float x2, float y) {
        // All events share the same down time and event time. Only the action and the coordinates
        // change between them.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y, 0));
        // Moves in 10-pixel steps, so a stroke from 20 to 200 sends 19 move events, the last one
        // at exactly 200, before the up.
        for (float x = x1; x <= x2; x += 10) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x2, y, 0));
    }

    @Test
    public void strokeIsSavedAsTheDrawing() {
        File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "photo.jpg");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DrawingActivity.class)
                .putExtra(DrawingActivity.FILENAME_KEY, photo.getPath());
        DrawingActivity drawing = Robolectric.buildActivity(DrawingActivity.class, intent).setup().visible().get();
        ShadowLooper.idleMainLooper();
        View canvas = ((ViewGroup) drawing.findViewById(R.id.container)).getChildAt(0);
        // Drawn on the container's first child, the canvas view, rather than on the container
        // itself.
        stroke(canvas, 20, 200, 60);

        shadowOf(drawing).clickMenuItem(R.id.save);
        assertTrue(drawing.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(drawing).getResultCode());
        // For photo.jpg the drawing is expected at photo_draw.jpg in the same directory.
        Bitmap saved = BitmapFactory.decodeFile(new File(photo.getParent(), "photo_draw.jpg").getPath());
        assertTrue("stroke drawn", Color.red(saved.getPixel(100, 60)) < 100);
        // Pixel (100, 60) is on the stroke's line. Pixel (100, 150) is away from it and must stay
        // light.
        assertTrue("background kept", Color.red(saved.getPixel(100, 150)) > 200);
    }
}
