/*
 * Makes a ListView reorderable by dragging. A press in the left quarter of the width starts a drag
 * that takes over the rest of the gesture. startDrag copies the touched row into a floating
 * ImageView in the window manager, and each later event moves that view to follow the finger. Any
 * action other than down or move ends the drag and passes the start and end adapter positions to
 * the drop listener.
 */
package wan.util.showtime;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;

public class ShowTimeDragListView extends ListView {
	int offsetY, dragFrom, dragTo;
	boolean dragging;
	ItemMoveListener dropListener;
	ShowTimeListener dragListener;
	ImageView floatView;

	public ShowTimeDragListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDropListener(ItemMoveListener l) {
		dropListener = l;
	}

	/**
	 * The argument is ignored; nothing is stored.
	 */
	public void setRemoveListener(OrderedItemsMarker l) {
	}

	public void setDragListener(ShowTimeListener l) {
		dragListener = l;
	}

	/**
	 * position is a child index among the visible rows, not an adapter position; the method
	 * returns at once when no floating view exists.
	 */
	private void removeFloatView(int position) {
		if (floatView == null) {
			return;
		}

		if (dragListener != null) {
			dragListener.onStopDrag(getChildAt(position));
		}

		floatView.setVisibility(View.GONE);
		WindowManager wm = (WindowManager) getContext().getSystemService(
				Context.WINDOW_SERVICE);
		wm.removeView(floatView);
		floatView.setImageDrawable(null);
		floatView = null;
	}

	private void moveFloatView(int x, int y) {
		if (floatView == null) {
			return;
		}

		WindowManager.LayoutParams params = (WindowManager.LayoutParams) floatView
				.getLayoutParams();
		params.x = x;
		params.y = y - offsetY;
		WindowManager wm = (WindowManager) getContext().getSystemService(
				Context.WINDOW_SERVICE);
		wm.updateViewLayout(floatView, params);

		if (dragListener != null) {
			dragListener.onDrag(x, y, null);
		}
	}

	/**
	 * Clears any earlier floating view first. The drawing cache is enabled before it is read, and
	 * onStartDrag runs before the cache is copied into the bitmap.
	 */
	private void startDrag(int position, int y) {
		removeFloatView(position);
		View item = getChildAt(position);
		if (item == null) {
			return;
		}

		item.setDrawingCacheEnabled(true);
		if (dragListener != null) {
			dragListener.onStartDrag(item);
		}
		Bitmap bmp = Bitmap.createBitmap(item.getDrawingCache());

		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		params.gravity = Gravity.TOP;
		params.x = 0;
		params.y = y - offsetY;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		params.width = WindowManager.LayoutParams.WRAP_CONTENT;
		// The floating window takes no focus or touches, so the gesture keeps reaching this list;
		// the layout flags let its y be given in screen coordinates.
		params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
				| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
		params.format = PixelFormat.TRANSLUCENT;
		params.windowAnimations = 0;

		Context context = getContext();
		ImageView v = new ImageView(context);
		v.setImageBitmap(bmp);

		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		wm.addView(v, params);
		floatView = v;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		final int action = ev.getAction();
		final int x = (int) ev.getX();
		final int y = (int) ev.getY();

		// The left-quarter test applies only to the press; once set, dragging stays true until an
		// action other than down or move clears it.
		if ((action == MotionEvent.ACTION_DOWN) && (x < this.getWidth() / 4)) {
			dragging = true;
		}

		if (!dragging) {
			return super.onTouchEvent(ev);
		}

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			dragFrom = pointToPosition(x, y);
			// pointToPosition gives -1 when no row is under the finger; the gesture is still
			// consumed and no floating view is made.
			if (dragFrom == -1) {
				return true;
			}

			int itemnum = dragFrom - getFirstVisiblePosition();
			View item = getChildAt(itemnum);
			// Makes y - offsetY equal the row's top in screen coordinates, so the finger keeps its
			// spot within the row. Example: list at screen y 100, touch at y 130 on a row whose
			// top is 120, so rawY is 230 and offsetY is 10 - 100 = -90; the copy goes to 220, and
			// at y 160 to 250.
			offsetY = (y - item.getTop()) - ((int) ev.getRawY() - y);
			startDrag(itemnum, y);
			break;

		case MotionEvent.ACTION_MOVE:
			break;

		// Up, cancel and every other action end the drag here; dragTo is -1 when the release is
		// off the rows, and the move is then skipped.
		default:
			dragging = false;
			dragTo = pointToPosition(x, y);
			removeFloatView(dragFrom - getFirstVisiblePosition());
			if (dropListener != null && dragFrom != -1 && dragTo != -1) {
				dropListener.moveItem(dragFrom, dragTo);
			}
			return true;
		}

		// Only down and move reach this; x is held at 0 so the copy moves vertically only.
		moveFloatView(0, y);

		return true;
	}
}
