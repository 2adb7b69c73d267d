/*
 * The setters store their state and invalidate; a rotation also requests a layout because the
 * view's size changes. onMeasure swaps the specs and the result for a turned view. onDraw draws
 * the text layout itself on a turned canvas, works out the vertical gravity offset by hand, and
 * draws the layout once, or twice with an outline, using the TextView's shared paint.
 */
package wan.util.showtime;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.TextPaint;
import android.view.Gravity;
import android.widget.TextView;

/**
 * The overlay's text. With setTextStroke(true) each glyph is first drawn as an outline of the
 * stroke width and colour, then filled with the text colour on top. rotateLeft and rotateRight
 * turn the text a quarter turn counterclockwise or clockwise; width and height are then measured
 * swapped so the turned text fits.
 */
public class ShowTimeTextView extends TextView {
	private boolean textStroke = false;
	private int textStrokeWidth = 0;
	private int textStrokeColor = 0xFF000000;
	// 0 normal, -90 turned left, 90 turned right.
	private int rotationDegrees = 0;

	public ShowTimeTextView(Context context) {
		super(context);
	}

	public void setTextStroke(boolean on) {
		textStroke = on;
		invalidate();
	}

	public void setTextStrokeWidth(int width) {
		textStrokeWidth = width;
		invalidate();
	}

	public void setTextStrokeColor(int color) {
		textStrokeColor = color;
		invalidate();
	}

	public void rotateNormal() {
		setRotationDegrees(0);
	}

	public void rotateLeft() {
		setRotationDegrees(-90);
	}

	public void rotateRight() {
		setRotationDegrees(90);
	}

	private void setRotationDegrees(int degrees) {
		rotationDegrees = degrees;
		// A turn swaps the measured width and height, and invalidate alone would not measure
		// again.
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (rotationDegrees == 0) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else {
			// The text is laid out along the view's height, so the specs and the result swap.
			super.onMeasure(heightMeasureSpec, widthMeasureSpec);
			// For example, text measured as 200 wide and 40 high becomes a view 40 wide and 200
			// high.
			setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Layout layout = getLayout();
		// Before the first measure there is no layout, so the plain TextView drawing is used.
		if (layout == null) {
			super.onDraw(canvas);
			return;
		}
		// Width and height of the text box before turning.
		int boxWidth = rotationDegrees == 0 ? getWidth() : getHeight();
		int boxHeight = rotationDegrees == 0 ? getHeight() : getWidth();
		int verticalGravity = getGravity() & Gravity.VERTICAL_GRAVITY_MASK;
		// Example: a box 200 high, padding 10 and 10, and text 40 high give freeHeight 140;
		// CENTER_VERTICAL then offsets by 70 and BOTTOM by 140; top gravity, or no spare room,
		// leaves 0.
		int freeHeight = boxHeight - getExtendedPaddingTop() - getExtendedPaddingBottom() - layout.getHeight();
		int verticalOffset = 0;
		if (freeHeight > 0 && verticalGravity == Gravity.BOTTOM)
			verticalOffset = freeHeight;
		else if (freeHeight > 0 && verticalGravity == Gravity.CENTER_VERTICAL)
			verticalOffset = freeHeight / 2;

		canvas.save();
		if (rotationDegrees == -90) {
			// For -90 the origin moves to the bottom-left corner and the text runs upward; for 90
			// it moves right by the view's width and the text runs downward.
			canvas.translate(0, boxWidth);
			canvas.rotate(-90);
		} else if (rotationDegrees == 90) {
			canvas.translate(boxHeight, 0);
			canvas.rotate(90);
		}
		canvas.translate(getCompoundPaddingLeft(), getExtendedPaddingTop() + verticalOffset);
		TextPaint paint = getPaint();
		paint.drawableState = getDrawableState();
		if (textStroke) {
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeJoin(Paint.Join.ROUND);
			paint.setStrokeWidth(textStrokeWidth);
			paint.setColor(textStrokeColor);
			// The outline is drawn first with round joins, so thick strokes have no spiked
			// corners, and the fill is then drawn over its inner half.
			layout.draw(canvas);
			// The shadow is drawn once, under the outline.
			paint.setStyle(Paint.Style.FILL);
			paint.clearShadowLayer();
		}
		// The paint is the TextView's own, so the fill colour is set again on every draw after the
		// outline pass changed it.
		paint.setColor(getCurrentTextColor());
		layout.draw(canvas);
		if (textStroke)
			paint.setShadowLayer(getShadowRadius(), getShadowDx(), getShadowDy(), getShadowColor());
		canvas.restore();
	}
}
