/*
 * Drag state lives in three fields set on ACTION_DOWN inside onInterceptTouchEvent. Once that
 * method returns true, the rest of the gesture goes to onTouchEvent, which moves the row by
 * translation only and reports the drop. dragFrom set to INVALID_POSITION means no drag is under
 * way. stopDrag restores the row's look and resets that marker; it runs on drop, on cancel and
 * when drag is switched off.
 */
package com.pelralia.silvercrestsws.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.pelralia.silvercrestsws.R;

/**
 * A ListView whose rows can be reordered while drag is enabled: a touch on a row's drag_handle
 * lifts the row, it follows the finger, and on release the ItemActionListener gets (from, to).
 * With drag disabled it is a plain ListView.
 */
public class DragSortListView extends ListView {

	private ItemActionListener dropListener;
	private boolean dragEnabled = false;
	private int dragFrom = INVALID_POSITION;
	private View dragView;
	/**
	 * Touch y at the handle press, in list coordinates; move events translate the row by the
	 * difference from it.
	 */
	private int startY;

	public DragSortListView(Context context) {
		super(context);
	}

	public DragSortListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDropListener(ItemActionListener listener) {
		this.dropListener = listener;
	}

	public void setDragEnabled(boolean enabled) {
		this.dragEnabled = enabled;
		if (!enabled) {
			stopDrag();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (dragEnabled && ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			int x = (int) ev.getX();
			int y = (int) ev.getY();
			int position = pointToPosition(x, y);
			if (position != INVALID_POSITION) {
				// Child indexes count from the first visible row, so position 12 with first
				// visible 10 is child 2.
				View row = getChildAt(position - getFirstVisiblePosition());
				if (row != null && isOnHandle(row, x, y)) {
					dragFrom = position;
					dragView = row;
					startY = y;
					dragView.setAlpha(0.7f);
					if (getParent() != null) {
						// Keeps a scrolling parent from taking over the gesture once the drag has
						// begun.
						getParent().requestDisallowInterceptTouchEvent(true);
					}
					// Claiming the down event sends the rest of the gesture to this list's
					// onTouchEvent instead of to the row.
					return true;
				}
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (dragFrom == INVALID_POSITION) {
			return super.onTouchEvent(ev);
		}
		int y = (int) ev.getY();
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			// Only the translation changes; the adapter and the row order stay as they are until
			// the listener acts on the drop.
			dragView.setTranslationY(y - startY);
			break;
		case MotionEvent.ACTION_UP:
			// from and to are captured before stopDrag resets dragFrom, and the listener runs
			// after the row is restored.
			int from = dragFrom;
			int to = targetPosition(y);
			stopDrag();
			if (dropListener != null) {
				dropListener.onItemAction(from, to);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			stopDrag();
			break;
		}
		// Consumes every event of a drag, so ListView does not also scroll or click.
		return true;
	}

	private void stopDrag() {
		if (dragView != null) {
			dragView.setTranslationY(0);
			dragView.setAlpha(1f);
		}
		dragView = null;
		dragFrom = INVALID_POSITION;
	}

	/**
	 * The row slot (by layout, not by the dragged row's offset) under y, kept within the shown rows.
	 */
	private int targetPosition(int y) {
		int first = getFirstVisiblePosition();
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			if (y < getChildAt(i).getBottom()) {
				return first + i;
			}
		}
		// Below the last row, the drop goes to the last visible position: with first visible 5 and
		// 4 rows shown, it is 8.
		return first + count - 1;
	}

	private boolean isOnHandle(View row, int x, int y) {
		View handle = row.findViewById(R.id.drag_handle);
		if (handle == null || handle.getVisibility() != VISIBLE) {
			return false;
		}
		int left = 0;
		int top = 0;
		// Sums each ancestor's offset up to this list, because getLeft and getTop are relative to
		// the direct parent; the handle's rectangle ends up in the list's coordinates, the same
		// space as the touch x and y.
		for (View v = handle; v != null && v != this; v = (View) v.getParent()) {
			left += v.getLeft();
			top += v.getTop();
		}
		return x >= left && x < left + handle.getWidth() && y >= top && y < top + handle.getHeight();
	}

}
