/*
 * Tests the QRCodeScanner plugin from the bridge call to the answer the page receives. scan() asks
 * the plugin to start the capture activity for a result. answer() hands a result code and intent
 * back to MainActivity and returns the resulting JS. The decode test feeds the capture activity's
 * camera a synthetic preview frame holding a QR code and waits for the decoder to finish the
 * activity with that result. Other tests cover back-press cancel, result intents lacking fields,
 * and an unknown action.
 */
package com.neusoft.maf.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.neusoft.agiledroid.R;
import com.neusoft.agiledroid.ui.MainActivity;
import com.neusoft.testing.Bridge;

import java.util.ArrayList;

import org.apache.cordova.CordovaWebView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class QRCodeScannerTest {

	private MainActivity main;
	private CordovaWebView view;

	@Before
	public void setUp() {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		view = (CordovaWebView) main.findViewById(R.id.mainWebview);
	}

	/**
	 * Every scan must start the capture activity for a result with the scan action; the returned
	 * record is what a later result is matched against.
	 */
	private IntentForResult scan() {
		Bridge.exec(view, "QRCodeScanner", "scan", "[]");
		IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(CaptureActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals("com.google.zxing.qrcode.scan", started.intent.getAction());
		return started;
	}

	/** Hands the scanner's result back to the page through the activity that asked; the page's answer. */
	private String answer(IntentForResult started, int resultCode, Intent data) {
		// receiveResult delivers the result to MainActivity as onActivityResult for the intent it
		// started.
		shadowOf(main).receiveResult(started.intent, resultCode, data);
		shadowOf(Looper.getMainLooper()).idle();
		// JSON escapes "/" as "\/", so it is undone here to let tests match URLs literally.
		return Bridge.lastJs(view).replace("\\/", "/");
	}

	/** The camera's NV21 preview frame of a QR code (black modules on white). */
	private static byte[] nv21(String text, int width, int height) throws Exception {
		BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height);
		byte[] frame = new byte[width * height * 3 / 2];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				frame[y * width + x] = (byte) (code.get(x, y) ? 0 : 255);
			}
		}
		java.util.Arrays.fill(frame, width * height, frame.length, (byte) 128);
		return frame;
	}

	@Test
	public void scanDecodesQrCodeFromCameraFrame() throws Exception {
		IntentForResult started = scan();
		CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, started.intent).setup().get();
		SurfaceView surface = (SurfaceView) ((ViewGroup) capture.findViewById(android.R.id.content)).getChildAt(0);
		FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
		// The callback list is copied first, so a callback that changes the holder's list during
		// surfaceCreated does not disturb the loop.
		for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
			callback.surfaceCreated(holder); // the device's preview surface is ready
		}
		// The capture activity's camera is only reachable through its field named "camera".
		Camera camera = ReflectionHelpers.getField(capture, "camera");
		assertTrue(shadowOf(camera).isPreviewing());
		Camera.Size size = camera.getParameters().getPreviewSize();
		shadowOf(camera).invokePreviewCallback(nv21("http://127.0.0.1:8082/agiledroid/", size.width, size.height));
		// Polls up to 1000 rounds of 10 ms until the decoder thread's posted result has finished
		// the activity.
		for (int n = 0; n < 1000 && !capture.isFinishing(); n++) { // the decoder thread posts its result
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
		// Finishing with a result must also release the camera.
		assertTrue(shadowOf(camera).isReleased());
		String js = answer(started, Activity.RESULT_OK, shadowOf(capture).getResultIntent());
		assertTrue(js, js.contains("{\"type\":\"url\",\"data\":\"http://127.0.0.1:8082/agiledroid/\"}"));
	}

	@Test
	public void backCancelsTheScan() {
		IntentForResult started = scan();
		CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, started.intent).setup().get();
		capture.onBackPressed();
		assertTrue(capture.isFinishing());
		String js = answer(started, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
		// A back press finishes the capture activity, and the page then gets a failure callback
		// carrying "Scan Cancelled".
		assertTrue(js, js.contains(",false,") && js.contains("Scan Cancelled"));
	}

	@Test
	public void incompleteResultsAreErrors() {
		IntentForResult started = scan();
		// Three incomplete results each need a fresh scan(), because every result is matched to
		// its own started request. They are: no intent at all, an intent without SCAN_RESULT_TYPE,
		// and a type without its data.
		assertTrue(answer(started, Activity.RESULT_OK, null).contains("Invalid Intent"));
		assertTrue(answer(scan(), Activity.RESULT_OK, new Intent()).contains("Invalid Result Type"));
		Intent noData = new Intent().putExtra("SCAN_RESULT_TYPE", "text");
		assertTrue(answer(scan(), Activity.RESULT_OK, noData).contains("Invalid Result Data"));
	}

	@Test
	public void unknownActionIsInvalid() {
		// "decode" is not one of the plugin's actions, so the answer must report "Invalid Action".
		Bridge.exec(view, "QRCodeScanner", "decode", "[]");
		assertTrue(Bridge.lastJs(view).contains("Invalid Action"));
	}
}
