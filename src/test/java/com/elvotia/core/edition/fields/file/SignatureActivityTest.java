/*
 * Opens SignatureActivity with a target path and draws a horizontal stroke with the helper shared
 * from DrawingActivityTest. It saves through the menu, then checks both the result intent and the
 * pixels of the file written. Native graphics mode is on so that drawing and JPEG decoding produce
 * real pixels.
 */
package com.elvotia.core.edition.fields.file;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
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

import static com.elvotia.core.edition.fields.image.DrawingActivityTest.stroke;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A signature drawn on the pad is saved at the given path and the path is handed back. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignatureActivityTest {

    @Test
    public void signatureIsSavedAtTheGivenPath() {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "signature.jpg");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SignatureActivity.class)
                .putExtra(SignatureActivity.SIGNATURE_FILENAME_KEY, file.getPath());
        SignatureActivity pad = Robolectric.buildActivity(SignatureActivity.class, intent).setup().visible().get();
        ShadowLooper.idleMainLooper();
        // The pad is the container's first child. The stroke runs from x 20 to x 200 along y 60.
        stroke(((ViewGroup) pad.findViewById(R.id.container)).getChildAt(0), 20, 200, 60);

        shadowOf(pad).clickMenuItem(R.id.save);
        assertTrue(pad.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pad).getResultCode());
        // The result hands back the same path it was given, not a new one.
        assertEquals(file.getPath(), shadowOf(pad).getResultIntent().getStringExtra(SignatureActivity.SIGNATURE_FILENAME_KEY));
        Bitmap saved = BitmapFactory.decodeFile(file.getPath());
        // Pixel (100, 60) lies on the stroke, so its red channel is dark. Pixel (100, 150) is 90
        // pixels below the stroke and must stay near white.
        assertTrue("stroke drawn", Color.red(saved.getPixel(100, 60)) < 100);
        assertTrue("white background", Color.red(saved.getPixel(100, 150)) > 200);
    }
}
