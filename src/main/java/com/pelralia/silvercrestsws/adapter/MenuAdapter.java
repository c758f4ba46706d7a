/*
 * Shows a String array as left-menu rows, each a text item whose leading compound icon changes
 * with the row's position. Rows are inflated once and then reused, and the text comes from
 * ArrayAdapter's getItem.
 */
package com.pelralia.silvercrestsws.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pelralia.silvercrestsws.R;

public class MenuAdapter extends ArrayAdapter {
	
	private LayoutInflater inflater;

	public MenuAdapter(Context context, int resource, String[] objects) {
		super(context, resource, objects);
		inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null){
			convertView = inflater.inflate(R.layout.left_menu_item, parent, false);
		}
		// The layout must give this TextView a left drawable, because index 0 of
		// getCompoundDrawables is used without a check.
		TextView textview = (TextView)convertView.findViewById(R.id.tv_menu_item);
		// the icon's level picks the picture for this menu position
		textview.getCompoundDrawables()[0].setLevel(position);
		textview.setText((CharSequence)getItem(position));
		return convertView;
	}

}
