/*
 * Grid layout manager that sets its column count from the attached RecyclerView's width. It holds
 * the view only weakly and drops it on detach. If the view has no width yet, a one-shot layout
 * listener recomputes the count after layout. On wide layouts it picks the count whose column
 * width is closest to the target width; otherwise it keeps the base count.
 */
package com.mivorio.dev842139.app993482;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
	/**
	 * Weak so the manager does not keep the view alive; when empty, computeSpanCount returns the
	 * base count.
	 */
	protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
	protected int spanCount;
	/** The count given at construction; each recompute starts from it, not from the last result. */
	private final int baseSpanCount;

	public ColumnGridLayoutManager(Context context, int spanCount) {
		super(context, spanCount);
		baseSpanCount = spanCount;
	}

	protected final int computeSpanCount(int baseSpanCount) {
		RecyclerView recyclerView = recyclerViewRef.get();
		if (recyclerView == null)
			return (baseSpanCount);
		// A width of zero means the view has not been laid out yet, so the base count is used
		// until the listener fires.
		if (recyclerView.getWidth() == 0) {
			recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountListener(recyclerView));
			return (baseSpanCount);
		}

		Context context = recyclerView.getContext();

		if (DisplayUtils.isWideLayout(context)) {
			// Pick the column count whose column width is closest to the target width
			int minIdx = 0;
			int minVal = Integer.MAX_VALUE;
			int prevMin = Integer.MAX_VALUE;
			// Tries base to base+8 columns. With width 1200, layout width 900 and base 3, the
			// target is 300: 3 columns give a difference of 100, 4 give 0, and 5 give 60, which is
			// above the previous 0, so the result is 4.
			for (int count = 0; count < 9; count++) {
				int numColumns = baseSpanCount + count;
				int value = Math.abs(recyclerView.getWidth() / numColumns - DisplayUtils.getLayoutWidth(context) / baseSpanCount);
				if (value < minVal) {
					minIdx = numColumns;
					minVal = value;
				} else if (value > prevMin)
					return (minIdx);
				prevMin = value;
			}
			return (minIdx);
		}

		recyclerView.getWidth();
		return (baseSpanCount);
	}

	@Override
	public void onAttachedToWindow(RecyclerView recyclerView) {
		super.onAttachedToWindow(recyclerView);

		recyclerViewRef = new WeakReference<>(recyclerView);
		// Always starts from the constructor's count, so repeated attaches do not compound.
		setSpanCount(computeSpanCount(baseSpanCount));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(recyclerView, recycler);
		recyclerViewRef = new WeakReference<>(null);
	}

	@Override
	public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);
		this.spanCount = spanCount;
	}

	protected final class SpanCountListener implements ViewTreeObserver.OnGlobalLayoutListener {
		private RecyclerView recyclerView;

		public SpanCountListener(RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
		}

		@Override
		public final void onGlobalLayout() {
			// The listener removes itself before recomputing so it runs once; below API 16 only
			// the older method name exists.
			if (Build.VERSION.SDK_INT < 16)
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			else
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

			// Uses whatever grid manager the view now has, with the count computed from this
			// manager's view reference.
			GridLayoutManager manager = (GridLayoutManager) recyclerView.getLayoutManager();
			manager.setSpanCount(computeSpanCount(baseSpanCount));
		}
	}
}
