/*
 * Holds an image view and a title text view as two public fields.
 */
package com.lorsavo.grid;

import android.widget.ImageView;
import android.widget.TextView;

public class ViewHolder
{
	public ImageView image;
	public TextView title;
}
