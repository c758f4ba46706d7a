/*
 * Holds one row's icon and label plus the adapter that made it; the views stay null until code in
 * the package assigns them.
 */
package com.pelralia.silvercrestsws.adapter;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Caches a row's views in its tag, so lookups run only when the row is inflated.
 */
class RfDeviceViewHolder {
	final RfDeviceAdapter adapter;
    ImageView icon;
    TextView label;

    RfDeviceViewHolder(final RfDeviceAdapter adapter) {
        this.adapter = adapter;
    }
}
