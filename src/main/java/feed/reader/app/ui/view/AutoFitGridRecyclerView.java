/*
 * Keeps up to four companion views (empty, error, recommended title, load-more) in step with the
 * adapter's item count and an error flag, and lays items out in a vertical grid whose column count
 * follows the measured width. Adapter swaps, data-observer callbacks, the view setters,
 * showErrorView/hideErrorView and setVisibility each rerun the relevant update methods. Those
 * methods set each companion's visibility and, through super.setVisibility, the list's own.
 * mVisibility holds the visibility the caller asked for, so the updates never show a list or
 * companion the caller has hidden.
 */
package feed.reader.app.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import feed.reader.app.BuildConfig;

/**
 * A custom recyclerview that will dynamically change the number of spans based
 * on the specified column width at run time as desired. Note that the spans and
 * column width here are effective only for a vertical linear layout. For
 * horizontal view, the spans become rows and column width ends up the same as
 * height of a rv child.
 * 
 */
public class AutoFitGridRecyclerView extends RecyclerView {

    private GridLayoutManager manager;

    /**
     * Column width in pixels from android:columnWidth; the -1 default makes onMeasure skip
     * resizing, so the span count stays at the initial 1.
     */
    private int mColumnWidth = -1;
    private View mRecommendedTitle;
    private View mLoadMoreView;
    private View mEmptyView;
    private View mErrorView;
    /**
     * Raised by showErrorView and cleared by hideErrorView; it counts only once an error view is
     * set, see shouldShowErrorView.
     */
    private boolean isError;
    /**
     * Visibility the caller last requested. It is kept apart from the actual visibility, which the
     * update methods change through super.setVisibility without touching this field.
     */
    private int mVisibility;

    public AutoFitGridRecyclerView(Context context) {
        super(context);
        initialization(context, null);
        // Seeds the requested visibility from whatever the base constructor left, so the first
        // updates start from it.
        mVisibility = getVisibility();
    }

    public AutoFitGridRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialization(context, attrs);
        mVisibility = getVisibility();
    }

    public AutoFitGridRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialization(context, attrs);
        mVisibility = getVisibility();
    }

    /**
     * Reads the single columnWidth attribute (index 0 of the one-element array) and installs a
     * one-span GridLayoutManager that onMeasure later resizes. Any exception is swallowed and
     * printed only in debug builds.
     */
    private void initialization(Context context, AttributeSet attrs) {
        try {
            if (attrs != null) {
                int[] attrsArray = {
                        android.R.attr.columnWidth
                };
                TypedArray array = context.obtainStyledAttributes(attrs, attrsArray);
                mColumnWidth = array.getDimensionPixelSize(0, -1);
                array.recycle();
            }
            manager = new GridLayoutManager(context, 1);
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
        // The parent measure must run first so getMeasuredWidth holds this pass's width.
        super.onMeasure(widthSpec, heightSpec);

        try {
            if (mColumnWidth > 0) {
                // Example: a 1080 px width and a 300 px column give 1080 / 300 = 3 spans; a 200 px
                // width gives 0, which Math.max raises to 1.
                int spanCount = Math.max(1, getMeasuredWidth() / mColumnWidth);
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
        // Moves the observer from the old adapter to the new one so only the current adapter
        // drives the companion views; with a null adapter every update method does nothing.
        final Adapter oldAdapter = getAdapter();
        if (oldAdapter != null) {
            oldAdapter.unregisterAdapterDataObserver(mObserver);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(mObserver);
        }

        // Re-evaluates at once because attaching an adapter raises no observer callback for the
        // items it already holds.
        updateEmptyView();
        updateRecommendedTitle();
        updateLoadMoreButton();
    }

    /**
     * Handles only the callbacks that can change the item count; range-changed and moved
     * notifications leave the companion views as they are.
     */
    private final AdapterDataObserver mObserver = new AdapterDataObserver() {

        @Override
        public void onChanged() {
            updateEmptyView();
            updateRecommendedTitle();
            updateLoadMoreButton();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            updateEmptyView();
            updateRecommendedTitle();
            updateLoadMoreButton();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            updateEmptyView();
            updateRecommendedTitle();
            updateLoadMoreButton();
        }

    };

    @Override
    public void setVisibility(int visibility) {
        // The request is applied and remembered first, and the updates may then override the
        // list's actual visibility: a VISIBLE request with zero items and an empty view set ends
        // with the list GONE.
        super.setVisibility(visibility);
        mVisibility = visibility;
        updateErrorView();
        updateEmptyView();
        updateRecommendedTitle();
        updateLoadMoreButton();
    }

    private void updateEmptyView() {

        if (mEmptyView != null && getAdapter() != null) {
            final boolean isShowEmptyView = getAdapter().getItemCount() == 0;
            // The empty view shows only with zero items, no active error and a VISIBLE request, so
            // an error takes precedence over emptiness.
            mEmptyView.setVisibility(isShowEmptyView && !shouldShowErrorView()
                    && mVisibility == VISIBLE ? View.VISIBLE : View.GONE);
            // The list hides on zero items, an active error or a non-VISIBLE request, and shows
            // otherwise.
            super.setVisibility(isShowEmptyView
                    || shouldShowErrorView() || mVisibility != VISIBLE ? View.GONE : View.VISIBLE);
        }
    }

    private void updateRecommendedTitle() {

        if (mRecommendedTitle != null && getAdapter() != null) {
            final boolean isShowRelatedTitleView = getAdapter().getItemCount() > 0;
            mRecommendedTitle.setVisibility(isShowRelatedTitleView && mVisibility == VISIBLE ?
                    View.VISIBLE : View.GONE);
            // Hides the list on the same terms as updateEmptyView, so the two agree.
            super.setVisibility(getAdapter().getItemCount() == 0
                    || shouldShowErrorView() || mVisibility != VISIBLE ? View.GONE : View.VISIBLE);
        }
    }

    private void updateLoadMoreButton() {

        if (mLoadMoreView != null && getAdapter() != null) {
            // Example: 10 to 30 items inclusive show the load-more view; 9 or 31 items hide it.
            final boolean isShowLoadMoreView = getAdapter().getItemCount() >= 10
                    && getAdapter().getItemCount() <= 30;
            mLoadMoreView.setVisibility(isShowLoadMoreView && mVisibility == VISIBLE ? View.VISIBLE
                    : View.GONE);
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
     * An error counts only when an error view exists, so a showErrorView call made before
     * setErrorView shows nothing until the view is set.
     */
    private boolean shouldShowErrorView() {
        return mErrorView != null && isError;
    }

    public void setRecommendedTitleView(View recommendedTitleView) {
        this.mRecommendedTitle = recommendedTitleView;
        updateRecommendedTitle();
    }

    public void setLoadMoreButtonView(View loadMoreButtonView) {
        this.mLoadMoreView = loadMoreButtonView;
        updateLoadMoreButton();
    }

    public void setEmptyView(View emptyView) {
        this.mEmptyView = emptyView;
        updateEmptyView();
    }

    /**
     * Reruns every update because setting the view can activate an error raised earlier, which
     * also changes the empty view and the list.
     */
    public void setErrorView(View errorView) {
        this.mErrorView = errorView;
        updateErrorView();
        updateEmptyView();
        updateRecommendedTitle();
        updateLoadMoreButton();
    }

    public void showErrorView() {
        isError = true;
        updateErrorView();
        updateEmptyView();
        updateRecommendedTitle();
        updateLoadMoreButton();
    }

    public void hideErrorView() {
        isError = false;
        updateErrorView();
        updateEmptyView();
        updateRecommendedTitle();
        updateLoadMoreButton();
    }

}
