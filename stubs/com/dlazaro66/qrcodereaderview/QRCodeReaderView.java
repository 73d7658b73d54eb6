// Stand-in for the camera QR code reader view: no camera device is driven, so the calls that set
// up and run the camera do nothing, and reads reach the listener only from whoever decodes them.
package com.dlazaro66.qrcodereaderview;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

public class QRCodeReaderView extends View {

	public interface OnQRCodeReadListener {
		void onQRCodeRead(String text, PointF[] points);
	}

	public QRCodeReaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The listener is dropped, unlike the library, which keeps it and calls it for each decoded
	 * frame.
	 */
	public void setOnQRCodeReadListener(OnQRCodeReadListener listener) {
	}

	public void setQRDecodingEnabled(boolean enabled) {
	}

	public void setAutofocusInterval(long intervalMs) {
	}

	public void setTorchEnabled(boolean enabled) {
	}

	/** Selects the front camera for the preview. */
	public void setFrontCamera() {
	}

	/** Selects the back camera for the preview. */
	public void setBackCamera() {
	}

	/** Opens the selected camera and starts the preview. */
	public void startCamera() {
	}

	/** Stops the preview and releases the camera. */
	public void stopCamera() {
	}
}
