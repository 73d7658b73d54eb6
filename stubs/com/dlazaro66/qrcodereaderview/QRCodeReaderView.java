// Stand-in for the camera QR code reader view: no camera device is driven; the view keeps the
// preview state its callers set, and reads are handed to its listener by whoever decodes them.
package com.dlazaro66.qrcodereaderview;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

public class QRCodeReaderView extends View {

	public interface OnQRCodeReadListener {
		void onQRCodeRead(String text, PointF[] points);
	}

	private OnQRCodeReadListener listener;
	private boolean decodingEnabled;
	private long autofocusIntervalMs;
	private boolean torchEnabled;
	private boolean backCamera;
	private boolean cameraOpen;
	private boolean previewing;

	public QRCodeReaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnQRCodeReadListener(OnQRCodeReadListener listener) {
		this.listener = listener;
	}

	public void setQRDecodingEnabled(boolean enabled) {
		this.decodingEnabled = enabled;
	}

	public void setAutofocusInterval(long intervalMs) {
		this.autofocusIntervalMs = intervalMs;
	}

	public void setTorchEnabled(boolean enabled) {
		this.torchEnabled = enabled;
	}

	/** Selects the back camera. */
	public void j() {
		backCamera = true;
	}

	/** Opens the selected camera. */
	public void i() {
		cameraOpen = true;
	}

	/** Starts the preview. */
	public void k() {
		previewing = cameraOpen;
	}

	/** Stops the preview and releases the camera. */
	public void l() {
		previewing = false;
		cameraOpen = false;
	}
}
