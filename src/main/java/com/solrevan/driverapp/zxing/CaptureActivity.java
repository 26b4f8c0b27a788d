package com.solrevan.driverapp.zxing;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

/**
 * Scans a bar or QR code with the camera. Started for a result: RESULT_OK with the decoded text in
 * the "result" extra; back leaves RESULT_CANCELED.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	private Camera camera;
	private final MultiFormatReader reader = new MultiFormatReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SurfaceView preview = new SurfaceView(this);
		setContentView(preview);
		preview.getHolder().addCallback(this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// Camera.open returns null when there is no back camera. The NullPointerException that
			// follows is caught here and closes the screen.
			camera = Camera.open();
			camera.setPreviewDisplay(holder);
			camera.startPreview();
			// A one-shot callback delivers a single frame, so only one frame is decoded at a time.
			camera.setOneShotPreviewCallback(this);
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, "无法打开相机", Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (camera != null) {
			// Callbacks are cleared before release so no frame arrives on a released camera.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	/** Decodes one frame; asks for the next frame until a code is found. */
	@Override
	public void onPreviewFrame(byte[] data, Camera cam) {
		Camera.Size size = cam.getParameters().getPreviewSize();
		String text = decode(data, size.width, size.height);
		if (text == null) {
			// No code found: ask for exactly one more frame.
			cam.setOneShotPreviewCallback(this);
			return;
		}
		Intent result = new Intent();
		result.putExtra("result", text);
		setResult(RESULT_OK, result);
		finish();
	}

	/** Text of the code in a YUV (NV21) frame, or null when the frame holds none. */
	String decode(byte[] yuv, int width, int height) {
		// The whole frame is used, with no crop and no mirroring. Only the luminance plane of the
		// YUV data is read.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(yuv, width, height, 0, 0, width, height, false);
		try {
			// The callback runs on the thread that opened the camera, here the UI thread, so
			// decoding blocks it for each frame.
			return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source))).getText();
		} catch (ReaderException e) {
			return null;
		} finally {
			// The reader is reset after every frame so state kept by decodeWithState does not
			// carry into the next one.
			reader.reset();
		}
	}
}
