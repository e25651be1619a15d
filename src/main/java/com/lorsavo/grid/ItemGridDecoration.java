/*
 * Reserves width pixels to the right of and below every item and paints those strips in the colour
 * from colorRes, which is resolved once. Neighbouring items therefore show a line between them.
 */
package com.lorsavo.grid;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Grid lines of the given width (px) and colour on the right and bottom of every item.
 */
public class ItemGridDecoration extends RecyclerView.ItemDecoration {
    private final int width;
    private final Paint paint = new Paint();

    public ItemGridDecoration(Context context, int width, int colorRes) {
        this.width = width;
        paint.setColor(ContextCompat.getColor(context, colorRes));
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                               @NonNull RecyclerView.State state) {
        // Only right and bottom gaps, so the first row and column get no top or left line.
        outRect.set(0, 0, width, width);
    }

    @Override
    public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        // Only attached children are drawn, which is enough because only they are on screen.
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int left = child.getLeft();
            int top = child.getTop();
            int right = child.getRight();
            int bottom = child.getBottom();
            // The right strip runs down to bottom + width so it also fills the corner. e.g. width
            // 2 and a child at (0,0,100,50) give a right strip (100,0,102,52) and a bottom strip
            // (0,50,100,52).
            c.drawRect(right, top, right + width, bottom + width, paint);
            c.drawRect(left, bottom, right, bottom + width, paint);
        }
    }
}
