/*
 * Draws a filled yellow circle of radius 10 at each point it is handed. setPoints replaces the
 * whole set and asks for a redraw.
 */
package elvavo.tagxter.com.siteguideportal;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Marks the points where the scanner found a QR code.
 */
public class PointsOverlayView extends View {

	/**
	 * The field is null until the first setPoints, and while it is null onDraw draws nothing. The
	 * array is kept by reference, so later changes to it show only after the next redraw.
	 */
	private PointF[] points;
	private final Paint paint = new Paint();

	public PointsOverlayView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.YELLOW);
		paint.setStyle(Paint.Style.FILL);
	}

	public void setPoints(PointF[] points) {
		this.points = points;
		// Without invalidate, new points would appear only when something else causes a redraw.
		invalidate();
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (points != null) {
			for (PointF point : points) {
				// The points are drawn in this view's own pixel coordinates.
				canvas.drawCircle(point.x, point.y, 10, paint);
			}
		}
	}
}
