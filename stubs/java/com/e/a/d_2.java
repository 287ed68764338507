// Stand-in for the unserved, obfuscated item decoration com.e.a.d_2 of an outside RecyclerView
// library: a divider line under every row of the adapter but the last; a() lays the rows out again.
package com.e.a;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class d_2 extends RecyclerView.ItemDecoration {

    private final RecyclerView.Adapter adapter;
    private final Paint paint = new Paint();
    private RecyclerView parent;

    public d_2(RecyclerView.Adapter adapter) {
        this.adapter = adapter;
        paint.setColor(0x1F000000);
    }

    /**
     * After a removal the row that is now last must lose its divider.
     */
    public void a() {
        if (parent != null) {
            parent.invalidateItemDecorations();
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        this.parent = parent;
        int position = parent.getChildAdapterPosition(view);
        outRect.set(0, 0, 0, position >= 0 && position < adapter.getItemCount() - 1 ? 1 : 0);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position >= 0 && position < adapter.getItemCount() - 1) {
                c.drawRect(child.getLeft(), child.getBottom(), child.getRight(), child.getBottom() + 1, paint);
            }
        }
    }
}
