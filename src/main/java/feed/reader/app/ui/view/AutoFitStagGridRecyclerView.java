/*
 * Keeps empty, error and recommended-title views in step with the adapter's item count and an
 * error flag, and lays items out in a vertical staggered grid whose column count follows the
 * measured width. Adapter swaps, data-observer callbacks, the view setters,
 * showErrorView/hideErrorView and setVisibility each rerun the update methods. Those methods set
 * the companions' visibility and, through super.setVisibility, the list's own. mVisibility keeps
 * the visibility the caller requested, so no update reveals anything the caller has hidden.
 */
package feed.reader.app.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import feed.reader.app.BuildConfig;

/**
 * A custom staggered recyclerview that will dynamically change the number of spans based
 * on the specified column width at run time as desired.
 * 
 */
public class AutoFitStagGridRecyclerView extends RecyclerView {

    private StaggeredGridLayoutManager manager;

    /**
     * Column width in pixels from android:columnWidth; the -1 default makes onMeasure leave the
     * span count at 1.
     */
    private int columnWidth = -1;
    private View mRecommendedTitle;
    private View mEmptyView;
    private View mErrorView;
    private boolean isError;
    /**
     * Caller-requested visibility. The update methods change the real visibility through
     * super.setVisibility and so never overwrite this field.
     */
    private int mVisibility;

    public AutoFitStagGridRecyclerView(Context context) {
        super(context);
        initialization(context, null);
        mVisibility = getVisibility();
    }

    public AutoFitStagGridRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialization(context, attrs);
        mVisibility = getVisibility();
    }

    public AutoFitStagGridRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialization(context, attrs);
        mVisibility = getVisibility();
    }

    /**
     * Reads the single columnWidth attribute (index 0 of the one-element array) and installs the
     * layout manager. Exceptions are swallowed and printed only in debug builds.
     */
    private void initialization(Context context, AttributeSet attrs) {
        try {
            if (attrs != null) {
                int[] attrsArray = {
                        android.R.attr.columnWidth
                };
                TypedArray array = context.obtainStyledAttributes(attrs, attrsArray);
                columnWidth = array.getDimensionPixelSize(0, -1);
                array.recycle();
            }
            // Starts with one vertical span; onMeasure replaces the count once the width is known.
            manager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
            setLayoutManager(manager);
        } catch (Exception e) {
            if (BuildConfig.DEBUG) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(final MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // Measuring first makes getMeasuredWidth reflect this pass.
        super.onMeasure(widthSpec, heightSpec);

        try {
            if (columnWidth > 0) {
                // Example: a 720 px width and a 240 px column give 3 spans; a 100 px width gives
                // 0, which Math.max raises to 1.
                int spanCount = Math.max(1, getMeasuredWidth() / columnWidth);
                manager.setSpanCount(spanCount);
            }
        } catch (Exception e) {
            if (BuildConfig.DEBUG) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // Moves the observer to the new adapter so a replaced adapter no longer drives the
        // companion views; with a null adapter every update does nothing.
        final Adapter oldAdapter = getAdapter();
        if (oldAdapter != null) {
            oldAdapter.unregisterAdapterDataObserver(mObserver);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(mObserver);
        }

        // Attaching an adapter fires no observer callback, so the state is evaluated here for the
        // items it already holds.
        updateEmptyView();
        updateRecommendedTitle();
    }

    /**
     * Covers only the callbacks that can change the item count; range-changed and moved events
     * trigger nothing.
     */
    private final AdapterDataObserver mObserver = new AdapterDataObserver() {

        @Override
        public void onChanged() {
            updateEmptyView();
            updateRecommendedTitle();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            updateEmptyView();
            updateRecommendedTitle();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            updateEmptyView();
            updateRecommendedTitle();
        }

    };

    @Override
    public void setVisibility(int visibility) {
        // The request is stored before the updates, which may then hide the list again, for
        // instance when it has zero items and an empty view is set.
        super.setVisibility(visibility);
        mVisibility = visibility;
        updateErrorView();
        updateEmptyView();
        updateRecommendedTitle();
    }

    private void updateEmptyView() {

        if (mEmptyView != null && getAdapter() != null) {
            final boolean isShowEmptyView = getAdapter().getItemCount() == 0;
            // The empty view needs zero items, no active error and a VISIBLE request; an active
            // error wins over emptiness.
            mEmptyView.setVisibility(isShowEmptyView && !shouldShowErrorView()
                    && mVisibility == VISIBLE ? View.VISIBLE : View.GONE);
            super.setVisibility(isShowEmptyView
                    || shouldShowErrorView() || mVisibility != VISIBLE ? View.GONE : View.VISIBLE);
        }
    }

    private void updateRecommendedTitle() {

        if (mRecommendedTitle != null && getAdapter() != null) {
            // The title shows once the adapter holds at least one item.
            final boolean isShowRelatedTitleView = getAdapter().getItemCount() > 0;
            mRecommendedTitle.setVisibility(isShowRelatedTitleView && mVisibility == VISIBLE ?
                    View.VISIBLE : View.GONE);
            // Hides the list on the same terms as updateEmptyView, so the two agree.
            super.setVisibility(getAdapter().getItemCount() == 0
                    || shouldShowErrorView() || mVisibility != VISIBLE ? View.GONE : View.VISIBLE);
        }
    }

    private void updateErrorView() {
        if (mErrorView != null) {
            mErrorView.setVisibility(shouldShowErrorView() && mVisibility == VISIBLE ? View.VISIBLE
                    : View.GONE);
        }
    }

    /**
     * isError has no effect until an error view is set; setErrorView then re-evaluates everything.
     */
    private boolean shouldShowErrorView() {
        return mErrorView != null && isError;
    }

    public void setRecommendedTitleView(View recommendedTitleView) {
        this.mRecommendedTitle = recommendedTitleView;
        updateRecommendedTitle();
    }

    public void setEmptyView(View emptyView) {
        this.mEmptyView = emptyView;
        updateEmptyView();
    }

    public void setErrorView(View errorView) {
        this.mErrorView = errorView;
        updateErrorView();
        updateEmptyView();
        updateRecommendedTitle();
    }

    public void showErrorView() {
        isError = true;
        updateErrorView();
        updateEmptyView();
        updateRecommendedTitle();
    }

    public void hideErrorView() {
        isError = false;
        updateErrorView();
        updateEmptyView();
        updateRecommendedTitle();
    }

}
