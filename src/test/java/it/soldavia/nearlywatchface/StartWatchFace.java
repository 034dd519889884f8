/*
 * Renders one frame to an image file for viewing. It binds the engine to a BitmapSurface and
 * applies round insets before making the engine visible, so that first frame uses the round text
 * size. It then idles the main looper to draw the frame and writes the bitmap as a PNG. Native
 * graphics mode is what puts real pixels into the bitmap.
 */
package it.soldavia.nearlywatchface;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.view.WindowInsets;

import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Does the host's part: binds the watch face, shows it on a round screen, saves the frame. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartWatchFace {
    @Test
    public void start() throws IOException {
        NearlyWatchFaceService service = Robolectric.buildService(NearlyWatchFaceService.class).create().get();
        CanvasWatchFaceService.Engine engine = service.onCreateEngine();
        BitmapSurface surface = new BitmapSurface();
        engine.onCreate(surface);
        engine.onApplyWindowInsets(new WindowInsets.Builder().setRound(true).build());
        engine.onVisibilityChanged(true);
        shadowOf(Looper.getMainLooper()).idle();
        // The path is relative to the working directory, and opening the stream throws if the
        // target folder does not exist.
        try (FileOutputStream out = new FileOutputStream("target/face.png")) {
            surface.bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Watch face drawn to target/face.png");
    }
}
