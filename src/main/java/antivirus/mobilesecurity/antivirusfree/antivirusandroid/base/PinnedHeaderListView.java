/*
 * Draws the header view by hand after the rows on every dispatchDraw, instead of adding it as a
 * child. The adapter must implement PinnedHeaderAdapter: it says which rows are headers and fills
 * the view for the top row's section. Each frame the header is configured, measured to the list's
 * inner width, laid out at the origin, then drawn shifted to the left padding and to a top that
 * the next header may push upward.
 */
package antivirus.mobilesecurity.antivirusfree.antivirusandroid.base;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView whose current section header stays pinned at the top while the section's rows
 * scroll under it; the next section's header pushes it up and out.
 */
public class PinnedHeaderListView extends ListView {

    /**
     * What the list's adapter tells it about its sections.
     */
    public interface PinnedHeaderAdapter {
        /**
         * True when the row at position is a section header.
         */
        boolean isSectionHeader(int position);

        /**
         * Fills the pinned header for the section holding the row at position.
         */
        void configurePinnedHeader(View header, int position);
    }

    /**
     * Never attached as a child; it is only measured, laid out and drawn here, so it receives no
     * touch events.
     */
    private View mHeaderView;

    public PinnedHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The view drawn as the pinned header.
     */
    public void setPinnedHeaderView(View view) {
        mHeaderView = view;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        ListAdapter adapter = getAdapter();
        // With no header view, an adapter without sections or an empty list, only the normal rows
        // are drawn.
        if (mHeaderView == null || !(adapter instanceof PinnedHeaderAdapter)
                || getChildCount() == 0) {
            return;
        }
        PinnedHeaderAdapter sections = (PinnedHeaderAdapter) adapter;
        int first = getFirstVisiblePosition();
        // While the section's own header row shows in full, it needs no pinned copy.
        if (sections.isSectionHeader(first) && getChildAt(0).getTop() >= getPaddingTop()) {
            return;
        }
        sections.configurePinnedHeader(mHeaderView, first);
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        // The width is fixed to the list's inner width; the height is left unspecified, so the
        // header takes its natural height.
        mHeaderView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int height = mHeaderView.getMeasuredHeight();
        mHeaderView.layout(0, 0, width, height);

        int top = getPaddingTop();
        // The next section's header, when it reaches the pinned one, pushes it up.
        if (getChildCount() > 1 && first + 1 < adapter.getCount()
                && sections.isSectionHeader(first + 1)) {
            int nextTop = getChildAt(1).getTop();
            // Example: top 0, header height 40 and the next header's top at 25 give a drawn top of
            // -15, so the pinned header's bottom meets the next header's top.
            if (nextTop < top + height) {
                top = nextTop - height;
            }
        }
        // save and restore keep the translation from affecting anything drawn on the canvas
        // afterwards.
        canvas.save();
        canvas.translate(getPaddingLeft(), top);
        mHeaderView.draw(canvas);
        canvas.restore();
    }
}
