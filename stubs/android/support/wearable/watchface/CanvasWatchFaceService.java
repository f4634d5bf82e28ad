/*
 * Stand-in for CanvasWatchFaceService of the Wearable Support Library, which no registry that this
 * project reaches serves. It holds only what the Word Clock face calls, so that the face runs on a
 * plain WallpaperService: the watch (here Robolectric and WatchFaceHost) hands the engine its
 * surface, properties, visibility, ambient mode and time ticks.
 */
package android.support.wearable.watchface;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

public abstract class CanvasWatchFaceService extends WallpaperService {
    /** Bundle key of onPropertiesChanged: the screen has few bits in ambient mode. */
    public static final String PROPERTY_LOW_BIT_AMBIENT = "low_bit_ambient";
    /** Bundle key of onPropertiesChanged: the screen needs burn-in protection. */
    public static final String PROPERTY_BURN_IN_PROTECTION = "burn_in_protection";
    /** Command action, and its Bundle key, by which the watch enters or leaves ambient mode. */
    public static final String COMMAND_AMBIENT_MODE = "ambient_mode";

    public class Engine extends WallpaperService.Engine {
        private SurfaceHolder mSurfaceHolder;
        private boolean mInAmbientMode;
        private boolean mVisible;
        private WatchFaceStyle mWatchFaceStyle;

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            mSurfaceHolder = surfaceHolder;
        }

        /** Draws one frame on the surface now. */
        public void invalidate() {
            // Draws at once on the calling thread, unlike the library, whose invalidate only
            // schedules a redraw.
            Canvas canvas = mSurfaceHolder.lockCanvas();
            try {
                onDraw(canvas, mSurfaceHolder.getSurfaceFrame());
            } finally {
                mSurfaceHolder.unlockCanvasAndPost(canvas);
            }
        }

        public void onDraw(Canvas canvas, Rect bounds) {
        }

        public void onPropertiesChanged(Bundle properties) {
        }

        /**
         * Nothing in this stub calls this, while the library calls it at least once a minute.
         */
        public void onTimeTick() {
        }

        public void onAmbientModeChanged(boolean inAmbientMode) {
        }

        /** The watch records a change of ambient mode before it tells the face of it. */
        @Override
        public Bundle onCommand(String action, int x, int y, int z, Bundle extras,
                boolean resultRequested) {
            if (COMMAND_AMBIENT_MODE.equals(action)
                    && extras.getBoolean(COMMAND_AMBIENT_MODE) != mInAmbientMode) {
                mInAmbientMode = !mInAmbientMode;
                onAmbientModeChanged(mInAmbientMode);
            }
            return super.onCommand(action, x, y, z, extras, resultRequested);
        }

        @Override
        public boolean isInAmbientMode() {
            return mInAmbientMode;
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            mVisible = visible;
        }

        @Override
        public boolean isVisible() {
            return mVisible;
        }

        public void setWatchFaceStyle(WatchFaceStyle watchFaceStyle) {
            mWatchFaceStyle = watchFaceStyle;
        }

        /** The style that the face last set, as the watch reads it. */
        public WatchFaceStyle getWatchFaceStyle() {
            return mWatchFaceStyle;
        }
    }
}
