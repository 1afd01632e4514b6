/*
 * A live wallpaper whose engine draws one static bitmap at the surface's size. The bitmap is
 * decoded when a surface gets a size it does not fit, drawn each time the wallpaper becomes
 * visible, and dropped when the surface is destroyed. Decoding and drawing are serialized by one
 * lock object, and each load draws at once.
 */
package com.caltaro.santavoice;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

public class SantaWallpaperService extends WallpaperService {

	public Engine onCreateEngine() {
		return new SantaEngine();
	}

	private class SantaEngine extends Engine {

		private int surfaceWidth, surfaceHeight;
		private Bitmap background;
		private int frameIndex;
		private Paint paint = new Paint();
		private Object lock = new Object();

		public SantaEngine() {
			paint.setAntiAlias(true);
			paint.setColor(0xffffffff);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeJoin(Paint.Join.ROUND);
			paint.setStrokeWidth(10f);
		}

		//redraw the background when the wallpaper becomes visible
		public void onVisibilityChanged(boolean visible) {
			if (visible)
				drawFrame();
		}

		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			// With the bitmap dropped, the next onSurfaceChanged decodes it again.
			background = null;
			System.gc();
		}

		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			surfaceWidth = width;
			surfaceHeight = height;

			// Loads when no bitmap is held or the surface has a new size, so the bitmap always fits.
			if (background == null || background.getWidth() != width || background.getHeight() != height) {
				loadBackground(frameIndex);
			}
			super.onSurfaceChanged(holder, format, width, height);
		}

		private void drawFrame() {			
			final SurfaceHolder holder = getSurfaceHolder();
			Canvas canvas = null;
			try {
				// lockCanvas returns null when the surface is not ready; then nothing is drawn or
				// posted.
				canvas = holder.lockCanvas();
				synchronized (lock) {
					if (canvas != null) {	
						if (background!=null) {
							canvas.drawBitmap(background, 0, 0, paint);
						}
					}
				}
			} finally {
				if (canvas != null) {
					// Posting in finally releases the canvas even when drawing throws.
					holder.unlockCanvasAndPost(canvas);
				}
			}
		}

		private void loadBackground(int frameIndex) {
			synchronized (lock) {
				Logger.log("Loading bitmap w="+surfaceWidth+" h="+surfaceHeight);
				// Drawn at the origin with no further scaling, so its size sets how much of the
				// surface it covers.
				background = UriHelper.decodeScaledBitmap(getResources(), R.drawable.wall, surfaceWidth, surfaceHeight);
			}
			
			drawFrame();
		}
	}
}
