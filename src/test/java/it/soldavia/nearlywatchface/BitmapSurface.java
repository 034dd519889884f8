/*
 * Stands in for the surface a host gives the engine. Every lockCanvas wraps the same 320x320
 * bitmap in a new Canvas, which tests read back through the canvas field. Every
 * unlockCanvasAndPost counts one posted frame.
 */
package it.soldavia.nearlywatchface;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;

/** The host's surface: a 320x320 bitmap that each frame is drawn into. */
class BitmapSurface implements SurfaceHolder {
    final Bitmap bitmap = Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888);
    /**
     * Holds only the canvas of the latest lock, so it is null before the first frame and a test
     * sees just the last frame's draw history.
     */
    Canvas canvas;
    int frames;

    @Override public Canvas lockCanvas() {
        canvas = new Canvas(bitmap);
        return canvas;
    }

    /**
     * The dirty rectangle is ignored; every frame gets the whole bitmap.
     */
    @Override public Canvas lockCanvas(Rect dirty) {
        return lockCanvas();
    }

    @Override public void unlockCanvasAndPost(Canvas canvas) {
        // Counts posts and ignores the canvas passed in; tests compare counts around a call to
        // tell whether it redrew.
        frames++;
    }

    @Override public Rect getSurfaceFrame() {
        return new Rect(0, 0, 320, 320);
    }

    @Override public Surface getSurface() {
        return null;
    }

    @Override public void addCallback(Callback callback) {}
    @Override public void removeCallback(Callback callback) {}
    @Override public boolean isCreating() { return false; }
    @Override public void setType(int type) {}
    @Override public void setFixedSize(int width, int height) {}
    @Override public void setSizeFromLayout() {}
    @Override public void setFormat(int format) {}
    @Override public void setKeepScreenOn(boolean screenOn) {}
}
