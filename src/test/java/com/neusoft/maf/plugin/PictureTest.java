/*
 * Drives the Picture plugin through the Cordova bridge of a freshly set-up MainActivity and checks
 * the activity it starts. The browsing test starts the stub file server and asks to browse two
 * served pictures, opening at index 1. It checks the started intent, builds the image browser from
 * that same intent, and polls the browser's pager until both pictures have loaded. The empty-list
 * test expects a failure callback and no started activity. Each test gets its own activity and web
 * view from setUp.
 */
package com.neusoft.maf.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.neusoft.agiledroid.R;
import com.neusoft.agiledroid.ui.MainActivity;
import com.neusoft.imagebrowser.ImagePagerActivity;
import com.neusoft.testing.Bridge;

import java.util.HashSet;
import java.util.Set;

import org.apache.cordova.CordovaWebView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PictureTest {

	/**
	 * Base address the stub server is expected to serve picture1.png and picture2.png under; the
	 * size checks below expect those pictures to be 32x24 and 24x32.
	 */
	private static final String FILES = "http://127.0.0.1:8082/agiledroid/files/";

	private MainActivity main;
	private CordovaWebView view;

	@Before
	public void setUp() {
		// setup() runs the activity through create, start and resume, so the web view already
		// exists when it is looked up.
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		view = (CordovaWebView) main.findViewById(R.id.mainWebview);
	}

	/** Sizes ("WxH") of the pictures the pager's pages show once none is loading any more. */
	private static Set<String> shownPictures(ViewPager pager) throws InterruptedException {
		Set<String> shown = new HashSet<>();
		// Up to 500 rounds of 20 ms, about ten seconds: idling the main looper runs whatever the
		// loader threads have posted since the last round.
		for (int n = 0; n < 500; n++) { // the loader's threads post their results
			shadowOf(Looper.getMainLooper()).idle();
			// Rebuilt every round, so only the final round's pages are returned; on timeout the
			// last, possibly partial, state is returned and the caller's equality check fails.
			shown.clear();
			boolean loading = false;
			for (int i = 0; i < pager.getChildCount(); i++) {
				View page = pager.getChildAt(i);
				// A single page whose spinner is still visible keeps the loop going.
				loading |= page.findViewById(R.id.loading).getVisibility() == View.VISIBLE;
				Drawable d = ((ImageView) page.findViewById(R.id.image)).getDrawable();
				// An empty image or a non-bitmap drawable is recorded as "none", which can never
				// equal the expected sizes.
				Bitmap b = d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
				// Being a set, two pages showing the same picture collapse into one entry, so the
				// set equals both sizes only if each page shows a different one.
				shown.add(b == null ? "none" : b.getWidth() + "x" + b.getHeight());
			}
			// The child count must be above zero, so a pager that has not laid out any page yet
			// does not count as finished.
			if (!loading && pager.getChildCount() > 0) {
				break;
			}
			Thread.sleep(20);
		}
		return shown;
	}

	@Test
	public void browsePicPagesThroughServedPictures() throws Exception {
		StubServer.start();
		String[] urls = { FILES + "picture1.png", FILES + "picture2.png" };
		// The arguments are the URL array followed by the index of the picture to open first, here
		// 1.
		Bridge.exec(view, "Picture", "browsePic", "[[\"" + urls[0] + "\",\"" + urls[1] + "\"],1]");
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals("com.neusoft.imagebrowser.browser", started.getAction());
		assertArrayEquals(urls, started.getStringArrayExtra("com.neusoft.imagebrowser.IMAGES_URL"));

		// Building the browser from the intent the plugin started reproduces what the system would
		// have launched.
		ImagePagerActivity browser = Robolectric.buildActivity(ImagePagerActivity.class, started).setup().get();
		ViewPager pager = (ViewPager) browser.findViewById(R.id.pager);
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(1, pager.getCurrentItem());
		// With only two pictures both pages stay attached to the pager whichever is current, so
		// the same two sizes are expected before and after switching to page 0.
		Set<String> both = new HashSet<>(java.util.Arrays.asList("32x24", "24x32"));
		assertEquals(both, shownPictures(pager));
		pager.setCurrentItem(0);
		assertEquals(0, pager.getCurrentItem());
		assertEquals(both, shownPictures(pager));
	}

	@Test
	public void emptyListAnswersFalse() {
		String id = Bridge.exec(view, "Picture", "browsePic", "[[],0]");
		// The last JS is used as the failure message; the answer must be a callbackFromNative for
		// this call's id with false as its success flag.
		assertTrue(Bridge.lastJs(view), Bridge.lastJs(view).startsWith("cordova.callbackFromNative('" + id + "',false"));
		assertNull(shadowOf(main).getNextStartedActivity());
	}
}
