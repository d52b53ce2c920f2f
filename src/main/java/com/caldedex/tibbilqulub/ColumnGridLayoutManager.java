/*
 * Grid layout manager that, on tablets, picks the column count whose column width on the
 * RecyclerView best matches the width that the initial count would give across the whole screen.
 * The count is recomputed when the manager is attached to a window. If the view has no width yet,
 * the work is deferred to a one-shot global layout listener. Non-tablets keep the initial count.
 */
package com.caldedex.tibbilqulub;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

  /**
   * A weak reference keeps the manager from holding a detached view alive; it is cleared on
   * detach.
   */
  protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);
  protected int spanCount;
  protected final int initialSpanCount;

  public ColumnGridLayoutManager(Context context, int spanCount) {
    super(context, spanCount);
    initialSpanCount = spanCount;
  }

  protected final int computeSpanCount(int initialSpanCount) {
    RecyclerView recycler = recyclerRef.get();
    if (recycler != null) {
      if (recycler.getWidth() == 0) {
        // A new listener is registered each time this runs while the width is still 0, and the
        // initial count is returned meanwhile.
        recycler.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountLayoutListener(recycler));
      } else {
        Context context = recycler.getContext();
        if (DisplayUtils.isTablet(context)) {
          int recyclerWidth = recycler.getWidth();
          int screenWidth = DisplayUtils.getScreenWidth(context);
          // Example: screen 1200 and initial 3 give a target of 400. With a recycler width of 900,
          // 3 gives 300 (difference 100) and 4 gives 225 (175, rising), so the loop breaks and 3
          // is kept. With 1600, 3 gives 533 (133), 4 gives 400 (0) and 5 gives 320 (80, rising),
          // so 4 is chosen.
          int columnTargetWidth = screenWidth / initialSpanCount;
          int spanCountGuess= initialSpanCount;
          int smallestWidthDifference = Integer.MAX_VALUE;
          // At most 9 candidates are tried, from initialSpanCount through initialSpanCount + 8.
          int spanCountIncreasePoint = 9;
          int prevWidthDifference = smallestWidthDifference;
          // Pick the span count whose column width comes closest to the target width
          for (int spanCountIncrement = 0; spanCountIncrement < spanCountIncreasePoint; ++spanCountIncrement) {
            int spanCountCandidate = initialSpanCount + spanCountIncrement;
            int columnWidth = recyclerWidth / spanCountCandidate;
            int widthDifferenceAbs = Math.abs(columnWidth - columnTargetWidth);
            if (widthDifferenceAbs < smallestWidthDifference) {
              smallestWidthDifference = widthDifferenceAbs;
              spanCountGuess = spanCountCandidate;
            } else if (widthDifferenceAbs > prevWidthDifference) {
              break;
            }
            prevWidthDifference = widthDifferenceAbs;
          }
          return spanCountGuess;
        } else {
          return initialSpanCount;
        }
      }
    }
    return initialSpanCount;
  }

  @Override
  public void onAttachedToWindow(RecyclerView view) {
    super.onAttachedToWindow(view);
    recyclerRef = new WeakReference<>(view);
    // Each computation starts from the starting span count, so attaching again gives the same
    // columns.
    setSpanCount(computeSpanCount(initialSpanCount));
  }

  @Override
  public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
    super.onDetachedFromWindow(view, recycler);
    recyclerRef = new WeakReference<>(null);
  }

  @Override
  public void setSpanCount(int spanCount) {
    super.setSpanCount(spanCount);
    this.spanCount = spanCount;
  }

  protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

      private RecyclerView recyclerView;

      public SpanCountLayoutListener(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
      }

      @Override
      public final void onGlobalLayout() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
          // The listener removes itself first so it fires only once; older APIs only have the
          // deprecated removal method.
          recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        } else {
          recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        }
        GridLayoutManager gridLayoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
        gridLayoutManager.setSpanCount(computeSpanCount(initialSpanCount));
      }
  }
}
