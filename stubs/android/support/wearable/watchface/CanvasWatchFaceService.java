// Stand-in for the Wearable Support Library's CanvasWatchFaceService, which no registry here
// serves: only the members NearlyWatchFaceService calls, with Wear OS's calls left to the host.
package android.support.wearable.watchface;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

public class CanvasWatchFaceService extends WallpaperService {

    public static final String PROPERTY_LOW_BIT_AMBIENT = "low_bit_ambient";
    public static final int TAP_TYPE_TOUCH = 0;
    public static final int TAP_TYPE_TOUCH_CANCEL = 1;
    public static final int TAP_TYPE_TAP = 2;

    @Override
    public Engine onCreateEngine() {
        return new Engine();
    }

    public class Engine extends WallpaperService.Engine {
        private final Handler mFrameHandler = new Handler(Looper.getMainLooper());
        private SurfaceHolder mHolder;
        private boolean mFramePending;
        private boolean mAmbient;
        private boolean mVisible;

        @Override
        public void onCreate(SurfaceHolder holder) {
            super.onCreate(holder);
            mHolder = holder;
        }

        /**
         * This stub discards the style, whereas the Wearable library's engine hands it to the
         * system.
         */
        public void setWatchFaceStyle(WatchFaceStyle style) {
        }

        /** Asks for one frame, drawn by the main looper once the current call has returned. */
        public void invalidate() {
            if (!mFramePending) {
                mFramePending = true;
                mFrameHandler.post(this::drawFrame);
            }
        }

        private void drawFrame() {
            mFramePending = false;
            Canvas canvas = mHolder.lockCanvas();
            try {
                onDraw(canvas, mHolder.getSurfaceFrame());
            } finally {
                mHolder.unlockCanvasAndPost(canvas);
            }
        }

        public void onDraw(Canvas canvas, Rect bounds) {
        }

        public void onPropertiesChanged(Bundle properties) {
        }

        public void onTimeTick() {
        }

        public void onAmbientModeChanged(boolean inAmbientMode) {
            // In this stub the mode is just the last value passed in, whereas in the library the
            // system reports it.
            mAmbient = inAmbientMode;
        }

        @Override
        public boolean isInAmbientMode() {
            return mAmbient;
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            // Likewise, isVisible here returns the last value passed in, not what the system
            // reports.
            mVisible = visible;
        }

        @Override
        public boolean isVisible() {
            return mVisible;
        }

        public void onTapCommand(int tapType, int x, int y, long eventTime) {
        }
    }
}
