/*
 * Tests VView on the countdown_action resource, a 64x48 clip of 150 frames at 40 ms a frame. Also
 * tests streams that must give no picture: none loaded, empty, a short hand-made one, and one
 * whose read throws.
 */
package h264.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.gallador.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class VViewTest {

	@Test
	public void decodesFramesInOrderAndStartsOverAtTheEnd() {
		VView clip = new VView();
		clip.SetRawFile(RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.countdown_action));
		assertEquals(64, clip.getWidth());
		assertEquals(48, clip.getHeight());
		assertEquals(40, clip.getTimePerFrame());
		// Frame numbers run 1 to 150, one per decoded frame.
		for (int i = 1; i <= 150; i++) {
			Bitmap frame = clip.GetNextPic();
			assertEquals(64, frame.getWidth());
			assertEquals(48, frame.getHeight());
			assertEquals(i, clip.getFrameNumber());
		}
		assertEquals(0, clip.getPlayed());
		// The placeholder clip is dark green.
		int pixel = clip.GetNextPic().getPixel(32, 24);
		assertEquals(1, clip.getPlayed());
		assertEquals(1, clip.getFrameNumber());
		assertEquals(255, Color.alpha(pixel));
		assertTrue(Color.green(pixel) > 80 && Color.red(pixel) < 20 && Color.blue(pixel) < 20);

		clip.GetNextPic();
		// Rewinds mid-clip without touching played, so the next frame matches the first one.
		clip.reset();
		assertEquals(0, clip.getFrameNumber());
		assertEquals(1, clip.getPlayed());
		assertEquals(pixel, clip.GetNextPic().getPixel(32, 24));
		assertEquals(1, clip.getFrameNumber());
		clip.resetPlayed();
		assertEquals(0, clip.getPlayed());
	}

	@Test
	public void noEmptyOrUnreadableStreamGivesNoPicture() {
		VView clip = new VView();
		// Nothing loaded yet: null, not an exception.
		assertNull(clip.GetNextPic());
		clip.SetRawFile(new ByteArrayInputStream(new byte[0]));
		assertNull(clip.GetNextPic());
		clip.SetRawFile(new ByteArrayInputStream(new byte[] {0, 0, 0, 1, 0x67, (byte) 0xff, 0, 0, 1, 0x65, 1, 2}));
		assertNull(clip.GetNextPic());
		// Every read throws, taking SetRawFile's IOException path.
		clip.SetRawFile(new InputStream() {
			@Override
			public int read() throws IOException {
				throw new IOException("unreadable");
			}
		});
		assertNull(clip.GetNextPic());
	}
}
