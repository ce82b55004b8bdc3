package com.elrevia.ppa;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.elrevia.ppa.ui.activity.ClipActivity;
import com.elrevia.ppa.ui.activity.HomeActivity;
import com.elrevia.ppa.ui.activity.SettingActivity;
import com.elrevia.ppa.ui.widget.ClipImageLayout;
import com.elrevia.ppa.ui.widget.ClipZoomImageView;
import com.elrevia.ppa.utils.PrefsUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Objects;

import static com.elrevia.ppa.SettingsJobTest.clickText;
import static com.elrevia.ppa.SettingsJobTest.drag;
import static com.elrevia.ppa.SettingsJobTest.logIn;
import static com.elrevia.ppa.SettingsJobTest.next;
import static com.elrevia.ppa.SettingsJobTest.openSettings;
import static com.elrevia.ppa.SettingsJobTest.returnTo;
import static com.elrevia.ppa.SettingsJobTest.send;
import static com.elrevia.ppa.SettingsJobTest.setUpCycle;
import static com.elrevia.ppa.SettingsJobTest.startApp;
import static com.elrevia.ppa.SettingsJobTest.tap;
import static com.elrevia.ppa.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The avatar picked, moved, zoomed, clipped, uploaded and shown on Home. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AvatarJobTest extends StubJobTest {
	static final int[] STRIPES = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW};

	@Before
	public void setUp() throws Exception {
		// A phone's own storage: the clip is saved only while it is mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@Test
	public void clipsUploadsAndShowsAvatar() throws Exception {
		HomeActivity home = startApp();
		logIn(home, openSettings(home));
		setUpCycle(home);
		SettingActivity settings = openSettings(home);
		File picked = stripes(new File(settings.getCacheDir(), "picked.png"), 400, 300, STRIPES);
		ClipActivity clip = pick(settings, Uri.fromFile(picked));
		ClipZoomImageView zoom = ((ClipImageLayout) clip.findViewById(R.id.cv_clip_img)).getZoomImageView();
		// Glide fits the picture to the 320x470 screen (320x240); the 280 px square under the
		// circle (20 px in from each side) starts covered, the picture's middle in its middle.
		drag(zoom, 100, 0);
		pinch(zoom, 200, 300);
		// The drag stopped at the square's left edge, the pinch zoomed 1.25 times about the middle:
		// red, green and blue stripes of 117 px from x = -15 on the screen.
		assertStripes(clipAndUpload(settings, clip), new int[]{60, 90, 190, 240},
				Color.RED, Color.GREEN, Color.GREEN, Color.BLUE);

		// A second picture, tall and in other colours, from a gallery in the same visit: Clip shows
		// and uploads it, not the first one. Fitted to 320x427, its stripes are 107 px wide.
		Uri gallery = Uri.parse("content://media/external/images/media/2");
		File tall = stripes(new File(settings.getCacheDir(), "tall.png"), 300, 400, Color.CYAN, Color.MAGENTA, Color.DKGRAY);
		shadowOf(settings.getContentResolver()).registerInputStream(gallery, new FileInputStream(tall));
		assertStripes(clipAndUpload(settings, pick(settings, gallery)), new int[]{40, 140, 240},
				Color.CYAN, Color.MAGENTA, Color.DKGRAY);

		// Back on Home, the round avatar comes from the last uploaded image.
		clickText(settings, "返回");
		returnTo(home, settings);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
		ImageView head = home.findViewById(R.id.iv_home_head);
		waitFor(() -> !(head.getDrawable() instanceof BitmapDrawable));
		Bitmap shown = Bitmap.createBitmap(head.getWidth(), head.getHeight(), Bitmap.Config.ARGB_8888);
		head.draw(new Canvas(shown));
		assertEquals(Color.MAGENTA, shown.getPixel(head.getWidth() / 2, head.getHeight() / 2));
		assertEquals(0, Color.alpha(shown.getPixel(1, 1)));
	}

	/** The avatar row, and the picture handed back from the picker as the given Uri. */
	private static ClipActivity pick(SettingActivity settings, Uri picture) throws Exception {
		clickText(settings, "头像");
		Intent pick = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/*", pick.getType());
		shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
		ClipActivity clip = next(settings, ClipActivity.class);
		waitFor(() -> ((ClipImageLayout) clip.findViewById(R.id.cv_clip_img)).getZoomImageView().getDrawable() != null);
		return clip;
	}

	/**
	 * Clip, and the upload that follows: the uploaded square is the one under the circle, and its
	 * URL is the user's new avatar, on the server too.
	 */
	private Bitmap clipAndUpload(SettingActivity settings, ClipActivity clip) throws Exception {
		View zoom = ((ClipImageLayout) clip.findViewById(R.id.cv_clip_img)).getZoomImageView();
		Bitmap screen = Bitmap.createBitmap(zoom.getWidth(), zoom.getHeight(), Bitmap.Config.ARGB_8888);
		zoom.draw(new Canvas(screen));
		String before = PrefsUtils.getValue(settings, String.class, "HeadPortrait");
		clickText(clip, "完成");
		waitFor(() -> clip.isFinishing());
		returnTo(settings, clip);
		waitFor(() -> !Objects.equals(PrefsUtils.getValue(settings, String.class, "HeadPortrait"), before));

		String url = PrefsUtils.getValue(settings, String.class, "HeadPortrait");
		assertEquals(url, stub.users.get(SettingsJobTest.PHONE).headPic);
		byte[] data = stub.files.get(url.substring(url.lastIndexOf('/') + 1));
		Bitmap uploaded = BitmapFactory.decodeByteArray(data, 0, data.length);
		assertLooksSame(Bitmap.createBitmap(screen, 20, 95, 280, 280), uploaded);
		return uploaded;
	}

	private static void assertStripes(Bitmap uploaded, int[] xs, int... colors) {
		for (int i = 0; i < xs.length; i++) {
			assertEquals("x " + xs[i], colors[i], uploaded.getPixel(xs[i], 140));
		}
	}

	/** Same size, and each pixel's channels within 2 of the other's (filtered edges may round apart). */
	static void assertLooksSame(Bitmap expected, Bitmap actual) {
		assertEquals(expected.getWidth() + "x" + expected.getHeight(), actual.getWidth() + "x" + actual.getHeight());
		for (int y = 0; y < expected.getHeight(); y++) {
			for (int x = 0; x < expected.getWidth(); x++) {
				int e = expected.getPixel(x, y), a = actual.getPixel(x, y);
				for (int shift = 0; shift < 32; shift += 8) {
					assertTrue(x + "," + y, Math.abs((e >>> shift & 0xff) - (a >>> shift & 0xff)) <= 2);
				}
			}
		}
	}

	/** A PNG of upright stripes of the given colours, from left to right. */
	static File stripes(File file, int width, int height, int... colors) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();
		for (int i = 0; i < colors.length; i++) {
			paint.setColor(colors[i]);
			canvas.drawRect(width * i / (float) colors.length, 0, width * (i + 1) / (float) colors.length, height, paint);
		}
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	/** Two fingers on the middle of the view, level, spread from one span to another. */
	static void pinch(View view, float fromSpan, float toSpan) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		send(view, fingers(down, down, MotionEvent.ACTION_DOWN, x, y, fromSpan, 1));
		send(view, fingers(down, down, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, x, y, fromSpan, 2));
		for (int i = 1; i <= 10; i++) {
			send(view, fingers(down, down + i * 100, MotionEvent.ACTION_MOVE, x, y, fromSpan + (toSpan - fromSpan) * i / 10, 2));
		}
		long up = down + 1500;
		send(view, fingers(down, up, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, x, y, toSpan, 2));
		send(view, fingers(down, up, MotionEvent.ACTION_UP, x, y, toSpan, 1));
	}

	private static MotionEvent fingers(long down, long time, int action, float x, float y, float span, int count) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = x + (i == 0 ? -span : span) / 2;
			coords[i].y = y;
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		return MotionEvent.obtain(down, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
	}
}
