/*
 * Stands up galladorWallpaper under Robolectric and drives one engine as a wallpaper host would:
 * fake two-second media, a sized surface with drawing allowed, lifecycle calls up to visible,
 * looper time, and a read-back of everything drawn. The start test chains these and prints the
 * canvas log and track states.
 */
package com.gallador;

import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

/**
 * The start: Robolectric is the phone, and this class does the one part of the phone's wallpaper host that it lacks
 * (a surface for the engine, drawing allowed, the engine's lifecycle calls). Not in the default test run; start it with
 * mvn test -Dtest=WallpaperHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperHostExample {

	static galladorWallpaper startService() {
		// Every data source reports a 2000 ms duration and no preparation delay, so players
		// prepare and start without real media.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		return Robolectric.setupService(galladorWallpaper.class);
	}

	static galladorWallpaper.PenguinEngine show(galladorWallpaper service, int width, int height) {
		galladorWallpaper.PenguinEngine engine = (galladorWallpaper.PenguinEngine) service.onCreateEngine();
		SurfaceHolder holder = engine.getSurfaceHolder();
		// Gives the holder the surface size so its frame agrees with onSurfaceChanged.
		ReflectionHelpers.setField(holder, "mSurfaceFrame", new Rect(0, 0, width, height));
		// Sets the framework flag a host would set before the engine may draw.
		ReflectionHelpers.setField(WallpaperService.Engine.class, engine, "mDrawingAllowed", true);
		// Called in the order a host uses: create, surface created, surface changed, visible.
		engine.onCreate(holder);
		engine.onSurfaceCreated(holder);
		engine.onSurfaceChanged(holder, PixelFormat.RGBX_8888, width, height);
		engine.onVisibilityChanged(true);
		return engine;
	}

	static void runFrames(long ms) {
		// Advances the fake clock and runs every callback due within ms, so each frame scheduled
		// in that span draws.
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
	}

	static String drawn(WallpaperService.Engine engine) {
		Canvas c = engine.getSurfaceHolder().lockCanvas();
		engine.getSurfaceHolder().unlockCanvasAndPost(c);
		// The description holds every draw on the surface so far, so tests compare or slice it.
		return ((ShadowLegacyCanvas) Shadow.extract(c)).getDescription();
	}

	static MediaPlayer player(galladorWallpaper service, String name) {
		return ReflectionHelpers.getField(service, name);
	}

	static void tap(WallpaperService.Engine engine, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// Only a down event is sent; the engine sees no up.
		engine.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
	}

	@Test
	public void start() {
		galladorWallpaper service = startService();
		galladorWallpaper.PenguinEngine engine = show(service, 480, 800);
		runFrames(7000);
		tap(engine, 200, 355);
		runFrames(1000);
		System.out.println(drawn(engine));
		System.out.println("rest track playing: " + player(service, "mMediaPlayerRest").isPlaying()
				+ ", action track playing: " + player(service, "mMediaPlayerAction").isPlaying());
		engine.onVisibilityChanged(false);
	}
}
