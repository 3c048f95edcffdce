/*
 * Checks the wallpaper through the WallpaperHostExample helpers: its manifest entry and settings
 * link, which soundtrack plays when, the assets the engine loads, the action clip followed by the
 * looping rest clip, the countdown digits, the tap target and the sound switch. Each test starts
 * its own service and engine, and the timings rely on the action clip finishing within 6500 ms.
 */
package com.gallador;

import static com.gallador.WallpaperHostExample.drawn;
import static com.gallador.WallpaperHostExample.player;
import static com.gallador.WallpaperHostExample.runFrames;
import static com.gallador.WallpaperHostExample.show;
import static com.gallador.WallpaperHostExample.startService;
import static com.gallador.WallpaperHostExample.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.WallpaperInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.preference.CheckBoxPreference;
import android.service.wallpaper.WallpaperService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class galladorWallpaperTest {

	@Test
	public void listedAsLiveWallpaperWithItsSettingsScreen() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		PackageManager pm = context.getPackageManager();
		// GET_META_DATA lets WallpaperInfo read the wallpaper's XML, which names the settings
		// activity.
		List<ResolveInfo> found = pm.queryIntentServices(new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA);
		assertEquals(1, found.size());
		assertEquals(galladorWallpaper.class.getName(), found.get(0).serviceInfo.name);
		assertEquals(android.Manifest.permission.BIND_WALLPAPER, found.get(0).serviceInfo.permission);
		WallpaperInfo info = new WallpaperInfo(context, found.get(0));
		assertEquals(galladorSettings.class.getName(), info.getSettingsActivity());
		// getActivityInfo throws when the activity is undeclared, so reaching the check proves it
		// exists.
		assertNotNull(pm.getActivityInfo(new ComponentName(context, info.getSettingsActivity()), 0));
	}

	@Test
	public void serviceStartPlaysRestTrackAndPausesActionTrack() {
		galladorWallpaper service = startService();
		// Sound starts with the service, before any engine exists.
		assertTrue(player(service, "mMediaPlayerRest").isPlaying());
		assertFalse(player(service, "mMediaPlayerAction").isPlaying());
	}

	@Test
	public void engineLoadsDigitsAndBothClips() {
		galladorWallpaper.PenguinEngine engine = (galladorWallpaper.PenguinEngine) startService().onCreateEngine();
		for (Bitmap digit : engine.bmpNumbers) {
			assertNotNull(digit);
		}
		assertEquals(64, engine.bmpWidth);
		assertEquals(48, engine.bmpHeight);
		// A non-null frame shows the action clip was read and has frames.
		assertNotNull(engine.actionClip.GetNextPic());
	}

	@Test
	public void shownEnginePlaysActionClipThenLoopsRestClipAndStopsWhenHidden() {
		galladorWallpaper service = startService();
		galladorWallpaper.PenguinEngine engine = show(service, 480, 800);
		// About ten frames at 40 ms each.
		runFrames(400);
		// Rotated a quarter turn: the 64x48 frame fills the 480x800 surface through an 800x480 rectangle.
		assertTrue(drawn(engine).contains("Bitmap (64 x 48) at (0,0) with height=480 and width=800 taken from Rect(0, 0 - 64, 48)"));
		// One clip frame a tick: every frame decoded is drawn.
		assertEquals(engine.actionClip.getFrameNumber(), drawn(engine).split("Bitmap \\(64 x 48\\)").length - 1);
		assertTrue(player(service, "mMediaPlayerAction").isPlaying());
		assertFalse(player(service, "mMediaPlayerRest").isPlaying());
		// Outlasts the action clip, so play passes to the rest clip, which keeps looping.
		runFrames(8000);
		// Exactly one: the action clip is not looped.
		assertEquals(1, engine.actionClip.getPlayed());
		assertTrue(engine.restClip.getPlayed() > 0);
		assertTrue(player(service, "mMediaPlayerRest").isPlaying());
		assertFalse(player(service, "mMediaPlayerAction").isPlaying());

		engine.onVisibilityChanged(false);
		// Once hidden, nothing more is drawn: the log is the same a second later.
		String before = drawn(engine);
		runFrames(1000);
		assertEquals(before, drawn(engine));
		assertFalse(player(service, "mMediaPlayerRest").isPlaying());
		assertFalse(player(service, "mMediaPlayerAction").isPlaying());
	}

	@Test
	public void countdownShowsZerosInActionFrames37To140OnceItsDateHasPassed() {
		galladorWallpaper.PenguinEngine engine = show(startService(), 480, 800);
		// Frames are drawn by hand, one drawFrame per pass, until the action clip first wraps.
		while (engine.actionClip.getPlayed() == 0) {
			int before = drawn(engine).length();
			engine.drawFrame();
			// Cutting off the earlier log leaves only this frame's draws.
			String frame = drawn(engine).substring(before);
			int frameNo = engine.actionClip.getFrameNumber();
			boolean digits = engine.actionClip.getPlayed() == 0 && frameNo >= 37 && frameNo <= 140;
			assertEquals(digits ? 3 : 0, frame.split("drawable/n0").length - 1);
			// Three digit images, and an n count equal to the n0 count shows every one is zero.
			assertEquals(digits ? 3 : 0, frame.split("drawable/n").length - 1);
		}
		// The rest clip then takes over.
		runFrames(500);
		assertTrue(engine.restClip.getFrameNumber() > 0);
	}

	@Test
	public void tapInCentreTargetReplaysActionClipOnlyWhileRestClipShows() {
		galladorWallpaper service = startService();
		galladorWallpaper.PenguinEngine engine = show(service, 480, 800);
		int frameNo = engine.actionClip.getFrameNumber();
		// A tap while the action clip plays changes nothing.
		tap(engine, 200, 355);
		assertEquals(frameNo, engine.actionClip.getFrameNumber());
		runFrames(6500);
		assertEquals(1, engine.actionClip.getPlayed());
		// Taps left of or below the target are ignored; 200,355 on a 480x800 surface is inside it.
		tap(engine, 100, 355);
		tap(engine, 200, 500);
		assertEquals(1, engine.actionClip.getPlayed());

		// A hit while the rest clip shows restarts the action clip and its track from the top.
		tap(engine, 200, 355);
		runFrames(100);
		assertEquals(0, engine.actionClip.getPlayed());
		assertTrue(engine.actionClip.getFrameNumber() < 10);
		assertTrue(player(service, "mMediaPlayerAction").isPlaying());
		assertTrue(player(service, "mMediaPlayerAction").getCurrentPosition() < 200);
		assertFalse(player(service, "mMediaPlayerRest").isPlaying());
	}

	@Test
	public void settingsScreenSwitchesSoundOffAndOn() {
		galladorWallpaper service = startService();
		galladorWallpaper.PenguinEngine engine = show(service, 480, 800);
		runFrames(200);
		galladorSettings settings = Robolectric.setupActivity(galladorSettings.class);
		CheckBoxPreference audio = (CheckBoxPreference) settings.findPreference("audioEnable");
		assertTrue(audio.isChecked());
		// Stores false in the wallpaper's preferences file, which the service acts on.
		audio.setChecked(false);
		int frameNo = engine.actionClip.getFrameNumber();
		runFrames(6500);
		// Frames still advance; only the sound is off.
		assertNotEquals(frameNo, engine.actionClip.getFrameNumber());
		assertFalse(player(service, "mMediaPlayerRest").isPlaying());
		assertFalse(player(service, "mMediaPlayerAction").isPlaying());
		audio.setChecked(true);
		// The rest track resumes at once, with no looper time needed.
		assertTrue(player(service, "mMediaPlayerRest").isPlaying());
	}
}
