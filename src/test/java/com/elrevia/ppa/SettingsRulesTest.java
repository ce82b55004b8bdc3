package com.elrevia.ppa;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Looper;

import com.elrevia.ppa.ui.activity.ClipActivity;
import com.elrevia.ppa.ui.widget.ClipImageLayout;
import com.elrevia.ppa.utils.AppUpdater;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static com.elrevia.ppa.AvatarJobTest.STRIPES;
import static com.elrevia.ppa.AvatarJobTest.pinch;
import static com.elrevia.ppa.AvatarJobTest.stripes;
import static com.elrevia.ppa.SettingsJobTest.drag;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the settings jobs rest on: AppUpdater's version rule, the clip square's bounds and a clip with no picture. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsRulesTest {

	@After
	public void tearDown() throws Exception {
		TestSupport.reset();
	}

	@Test
	public void updateOnlyForHigherCode() {
		Context app = RuntimeEnvironment.getApplication();
		AppUpdater updater = new AppUpdater();
		// The app is versionCode 1.
		assertTrue(updater.isUpdateRequired(app, 2));
		assertFalse(updater.isUpdateRequired(app, 1));
		assertFalse(updater.isUpdateRequired(app, 0));
		// Without the installed package's info there is no update.
		Context unknown = new ContextWrapper(app) {
			@Override
			public String getPackageName() {
				return "com.elrevia.unknown";
			}
		};
		assertFalse(updater.isUpdateRequired(unknown, 2));
	}

	/** Dragged as far as a finger goes, the picture stops at the square's edges. */
	@Test
	public void dragStopsAtSquareEdges() throws Exception {
		ClipImageLayout layout = clipLayout();
		// 400x300 stripes cover the 280 px square at 0.933: stripes of 93 px, red from x = -27.
		assertEquals(Color.GREEN, layout.getClippedBitmap().getPixel(90, 140));
		drag(layout, 500, 0);
		assertEquals(Color.RED, layout.getClippedBitmap().getPixel(90, 140));
		assertCovered(layout.getClippedBitmap());
		drag(layout, -1000, 0);
		assertEquals(Color.YELLOW, layout.getClippedBitmap().getPixel(190, 140));
		assertCovered(layout.getClippedBitmap());
		drag(layout, 0, 400);
		assertCovered(layout.getClippedBitmap());
		drag(layout, 0, -800);
		assertCovered(layout.getClippedBitmap());
	}

	/** Pinched, the picture zooms between covering the square and four times that. */
	@Test
	public void zoomStaysBetweenCoverAndFourTimes() throws Exception {
		ClipImageLayout layout = clipLayout();
		float cover = scale(layout);
		assertEquals(280f / 300, cover, 0.001);
		pinch(layout, 300, 200);
		assertEquals(cover, scale(layout), 0.001);
		for (int i = 0; i < 8; i++) {
			pinch(layout, 200, 300);
		}
		assertEquals(cover * 4, scale(layout), 0.001);
		drag(layout, 100, 100);
		for (int i = 0; i < 8; i++) {
			pinch(layout, 300, 200);
		}
		assertEquals(cover, scale(layout), 0.001);
		assertCovered(layout.getClippedBitmap());
	}

	@Test
	public void clipWithoutAPictureDoesNothing() throws Exception {
		ClipActivity clip = Robolectric.buildActivity(ClipActivity.class, new Intent().putExtra("path", "/missing.jpg")).setup().get();
		assertEquals("图片加载失败", ShadowToast.getTextOfLatestToast());
		List<Throwable> thrown = new ArrayList<>();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown.add(e));
		try {
			TestSupport.byText(clip.getWindow().getDecorView(), clip.getString(R.string.btn_done)).performClick();
			TestSupport.settle(300);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
		assertEquals("[]", thrown.toString());
		assertFalse(clip.isFinishing());
	}

	/** ClipActivity's crop view alone on a screen, showing a 400x300 picture of four stripes. */
	private static ClipImageLayout clipLayout() throws Exception {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		ClipImageLayout layout = new ClipImageLayout(host, null);
		host.setContentView(layout);
		layout.setBitmap(BitmapFactory.decodeFile(stripes(new File(host.getCacheDir(), "picked.png"), 400, 300, STRIPES).getPath()));
		shadowOf(Looper.getMainLooper()).idle();
		return layout;
	}

	private static float scale(ClipImageLayout layout) {
		float[] values = new float[9];
		layout.getZoomImageView().getImageMatrix().getValues(values);
		return values[Matrix.MSCALE_X];
	}

	/** The square's corners show the picture, not the empty screen around it. */
	private static void assertCovered(Bitmap clip) {
		assertEquals(280, clip.getWidth());
		for (int[] corner : new int[][]{{0, 0}, {279, 0}, {0, 279}, {279, 279}}) {
			assertEquals(255, Color.alpha(clip.getPixel(corner[0], corner[1])));
		}
	}
}
