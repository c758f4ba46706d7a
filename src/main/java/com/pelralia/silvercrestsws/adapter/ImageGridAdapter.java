/*
 * Supplies a grid of bitmaps to an Android adapter view, drawing each one with rounded corners and
 * giving one chosen cell a different border drawable. The caller owns the list. It moves the
 * highlight with setSelectedPosition and adds images with addImage, which keeps the current last
 * entry at the end.
 */
package com.pelralia.silvercrestsws.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.pelralia.silvercrestsws.R;
import com.pelralia.silvercrestsws.util.ImageUtils;

import java.util.List;

public class ImageGridAdapter extends BaseAdapter {
	
	private Context context;
	private List images;
	/**
	 * -1 matches no cell because positions start at 0, so nothing is highlighted until a position
	 * is set.
	 */
	private int selectedPosition = -1;
	
	public ImageGridAdapter(Context context, List images){
		this.context = context;
		this.images = images;
	}
	
	public int getSelectedPosition() {
		return selectedPosition;
	}
	
	public void setSelectedPosition(int selectedPosition) {
		this.selectedPosition = selectedPosition;
	}
	
	public void addImage(Bitmap bmp){
		if(images != null && bmp != null){
			// Inserting at size-1 needs at least one element already in the list. With three
			// entries the bitmap lands at index 2, and the old third entry becomes the fourth.
			images.add(images.size() - 1, bmp);
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		return images.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null){
			LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(R.layout.gv_image_item, parent, false);
		}
		ImageView image = (ImageView)convertView.findViewById(R.id.iv_image);
		Bitmap bmp = (Bitmap)images.get(position);
		if(bmp != null){
			// The corner radius is one eighth of the source width, e.g. 800 px gives 100.
			int width = bmp.getWidth()/8;
			bmp = ImageUtils.toRoundCorner(bmp, width);
		}
		if(bmp != null){
			image.setImageBitmap(bmp);
		}
		ImageView background = (ImageView)convertView.findViewById(R.id.iv_background);
		if(selectedPosition == position){
			background.setBackgroundResource(R.drawable.device_image_select_border);
		}
		else{
			background.setBackgroundResource(R.drawable.device_image_noselect_border);
		}
		return convertView;
	}

}
