/*
 * Holds the icon, title and detail views of one list row.
 */
package com.cytatix.ringtones;

import android.widget.ImageView;
import android.widget.TextView;

final class RowViews {
   RowViews() {
   }

   ImageView iconView;
   TextView titleView;
   TextView detailView;
}
