package com.pelralia.silvercrestsws.widget;

/**
 * Told by DragSortListView when a dragged row is dropped.
 */
public interface ItemActionListener {

	/**
	 * @param position the row's index before the drag
	 * @param toPosition the index it is dropped at, counted in the list after its removal
	 */
	void onItemAction(int position, int toPosition);

}
