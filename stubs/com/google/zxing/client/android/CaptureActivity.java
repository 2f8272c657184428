// Stand-in for the customised zxing scanner's CaptureActivity (that zxing build is not served by any registry):
// shows the back camera's preview, decodes the preview frames (NV21) with com.google.zxing:core on a worker
// thread and finishes RESULT_OK with "SCAN_RESULT_TYPE" (text, url, email, tel) and "SCAN_RESULT" (the custom,
// Serializable ParsedResult). Back finishes RESULT_CANCELED (Activity's default result); a missing camera too.
package com.google.zxing.client.android;

import java.io.IOException;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import android.app.Activity;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.common.HybridBinarizer;

/**
 * Scans one QR code from the back camera's preview: each NV21 frame is copied and decoded on a
 * single worker thread while later frames are dropped, and the first decoded text is parsed and
 * returned with RESULT_OK. The camera opens only once onResume has run and the preview surface
 * exists, and onPause releases it and stops the worker; a camera that cannot be opened or set up
 * finishes the activity without a result.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final MultiFormatReader reader = new MultiFormatReader();
	private SurfaceView surfaceView;
	private boolean hasSurface;
	private Camera camera;
	private ExecutorService decodeThread;
	private volatile boolean decoding;
	private boolean done;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
		hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
		hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
		reader.setHints(hints);
		surfaceView = new SurfaceView(this);
		setContentView(surfaceView);
	}

	@Override
	protected void onResume() {
		super.onResume();
		decodeThread = Executors.newSingleThreadExecutor();
		SurfaceHolder holder = surfaceView.getHolder();
		if (hasSurface) {
			initCamera(holder);
		} else {
			holder.addCallback(this); // the camera starts once the preview surface exists
		}
	}

	@Override
	protected void onPause() {
		closeCamera();
		decodeThread.shutdownNow();
		if (!hasSurface) {
			surfaceView.getHolder().removeCallback(this);
		}
		super.onPause();
	}

	private void initCamera(SurfaceHolder holder) {
		if (camera != null || done) {
			return;
		}
		try {
			camera = Camera.open();
		} catch (RuntimeException e) {
			camera = null; // in use or refused
		}
		if (camera == null) {
			finish(); // no back camera: RESULT_CANCELED
			return;
		}
		try {
			Camera.Parameters parameters = camera.getParameters();
			parameters.setPreviewFormat(ImageFormat.NV21);
			camera.setParameters(parameters);
			camera.setPreviewDisplay(holder);
			camera.setPreviewCallback(this);
			camera.startPreview();
		} catch (IOException | RuntimeException e) {
			closeCamera();
			finish();
		}
	}

	private void closeCamera() {
		if (camera != null) {
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera cam) {
		if (done || decoding || data == null) {
			return; // one frame at a time; frames arriving meanwhile are dropped
		}
		Camera.Size size = cam.getParameters().getPreviewSize();
		final int width = size.width;
		final int height = size.height;
		final byte[] frame = data.clone();
		decoding = true;
		decodeThread.execute(new Runnable() {
			@Override
			public void run() {
				final String text = decode(frame, width, height);
				handler.post(new Runnable() {
					@Override
					public void run() {
						decoding = false;
						if (text != null && !done && !isFinishing()) {
							deliver(text);
						}
					}
				});
			}
		});
	}

	private String decode(byte[] frame, int width, int height) {
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(frame, width, height, 0, 0, width, height, false);
		try {
			Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
			return result.getText();
		} catch (ReaderException e) {
			return null; // no code in this frame
		} finally {
			reader.reset();
		}
	}

	private void deliver(String text) {
		done = true;
		closeCamera();
		ParsedResult parsed = ParsedResult.parse(text);
		Intent data = new Intent(getIntent().getAction());
		data.putExtra("SCAN_RESULT_TYPE", parsed.getType());
		data.putExtra("SCAN_RESULT", parsed);
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (!hasSurface) {
			hasSurface = true;
			initCamera(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}
}
