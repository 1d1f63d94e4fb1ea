package com.midenix.ahmed.music;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Layout manager for a grid with configurable number of columns that also
 * supports self optimization of the column number by resizing it depending on
 * the available width. The number of columns never drops below the minimum
 * number requested. Attaching means updating the number of columns according
 * to the available width of the layout, while detaching releases the
 * reference to the recycler view.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

	/**
	 * Weak reference to the recycler view to which this layout is attached.
	 * It is released upon detaching so the recycler view is not kept alive
	 * by this layout manager.
	 */
	protected WeakReference<RecyclerView> recyclerView;

	/**
	 * The minimum spans the layout should have by default without taking
	 * account of the width of the view.
	 */
	protected int spanCount;

	/**
	 * Constructor method the columns layout which receives also the initial
	 * minimum number of columns. When the view is attached, the number of
	 * columns will be dependent of the width of the RecyclerView to which
	 * it is attached.
	 * 
	 * @see android.support.v7.widget.GridLayoutManager#GridLayoutManager(Context, int)
	 */
	public ColumnGridLayoutManager(Context context, int columns) {
		super(context, columns);
		this.spanCount = columns;
		this.recyclerView = new WeakReference<RecyclerView>(null);
	}

	/**
	 * Compute the span counts depending on the available width specified by
	 * the recycler view to which this view is attached. The minimum span is
	 * always the given minimum column number, while the maximum is
	 * dependent on the optimal column width.
	 * 
	 * @param minColumnNr the minimum number of columns
	 * @return the number of columns computed depending on the available width
	 *         on the recycler view
	 */
	protected final int computeSpanCount(final int minColumnNr) {
		// The reference is empty before attaching and after detaching, so callers get the minimum
		// back.
		RecyclerView recyclerView = this.recyclerView.get();
		// avoid computing the span for a non existent view!
		if (recyclerView==null) {
			return minColumnNr;
		}
		// width is 0 means the view has not been laid out yet, so we
		// schedule the computation for when the layout is done
		else if (recyclerView.getWidth() == 0) {
			// Each call made before layout adds another listener. Each one removes itself after
			// firing once.
			recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
					new SpanUpdateListener(recyclerView));
			return minColumnNr;
		}
		Context context = recyclerView.getContext();
		// When adjustment is not allowed, the column count stays at the requested minimum.
		if (ScreenHelper.canAdjustColumns(context)) {
			// available space is the width of the recycler view to which
			// we are attached
			int availableWidth = recyclerView.getWidth();
			// recommended is the size 
			int idealColSize =
					ScreenHelper.getReferenceWidth(context)/minColumnNr;
			int prevDiff = Integer.MAX_VALUE;
			int spanCount = minColumnNr;
			int minDiff = Integer.MAX_VALUE;
			int colNr;
			int diff;
			// At most nine candidates are tried, from min to min+8 columns.
			for (int i=0; i<9; i++) {
				// we add initial column num to the iteration number so we
				// will obtain column of size more than initial
				colNr = minColumnNr + i;
				// Example: width 1440, ideal 360, min 3. With 3 columns the diff is 120, with 4 it
				// is 0, and with 5 it is 72, so the loop stops at 4.
				diff = Math.abs(availableWidth / colNr - idealColSize);
				// we want to find colNr that makes the difference between
				// the column width and idealColSize as small as possible
				if (diff < minDiff) {
					// we found a viable candidate!
					spanCount = colNr;
					minDiff = diff;
				}
				else if (diff > prevDiff) {
					// the difference grows again, no better candidate follows
					break;
				}
				// update the previous difference
				prevDiff = diff;
			}
			// columns with width as near as possible to the ideal one
			return spanCount;
		}
		// no adjustment! just return the number of columns
		return minColumnNr;
	}

	/* (non-Javadoc)
	 * @see GridLayoutManager#onAttachedToWindow(RecyclerView)
	 */
	@Override
	public void onAttachedToWindow(RecyclerView recyclerView) {
		super.onAttachedToWindow(recyclerView);
		this.recyclerView = new WeakReference<RecyclerView>(recyclerView);
		this.setSpanCount(computeSpanCount(this.spanCount));
	}

	/* (non-Javadoc)
	 * @see GridLayoutManager#onDetachedFromWindow(RecyclerView, RecyclerView.Recycler)
	 */
	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(view, recycler);
		this.recyclerView = new WeakReference<RecyclerView>(null);
	}

	/* (non-Javadoc)
	 * @see android.support.v7.widget.GridLayoutManager#setSpanCount(int)
	 */
	@Override
	public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);
	}

	/**
	 * Global layout listener used to update the span count of the grid
	 * layout manager once the recycler view has been laid out and its width
	 * is known.  See {@link ViewTreeObserver} for more detail about global
	 * layout listener.
	 */
	protected final class SpanUpdateListener
	implements ViewTreeObserver.OnGlobalLayoutListener {

		/**
		 * The recycler view whose layout is awaited. The listener removes
		 * itself from it when the layout event is dispatched.
		 */
		private RecyclerView recyclerView;

		/**
		 * Constructor method for this Global layout listener.
		 * @param recyclerView the view for which we measure and have the 
		 *                     verification of the width
		 */
		public SpanUpdateListener(RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
		}

		/**
		 * @see ViewTreeObserver.OnGlobalLayoutListener#onGlobalLayout()
		 */
		@SuppressWarnings("deprecation") // removeGlobalOnLayoutListener below API 16
		@Override
		public final void onGlobalLayout() {
			// the listener is needed only once, so uninstall it
			// removeOnGlobalLayoutListener exists only from API 16. Older versions need the
			// deprecated name.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				// something older than JellyBean
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
			else {
				// The listener is removed before the span count is set, so the relayout this
				// triggers does not call it again.
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
			// update the span count!
			((GridLayoutManager) (this.recyclerView.getLayoutManager()))
					.setSpanCount(computeSpanCount(spanCount));
		}
	}

}
