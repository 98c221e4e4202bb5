/*
 * Keeps empty, error, recommended-title and load-more views in step with the adapter's item count
 * and an error flag; no layout manager is set here. Adapter swaps, observer callbacks, the view
 * setters, showErrorView/hideErrorView and setVisibility each rerun the update methods. Those
 * methods set the companions' visibility and, through super.setVisibility, the list's own.
 * mVisibility holds the caller's requested visibility so the updates never reveal what the caller
 * hid.
 */
package feed.reader.app.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A recyclerview extension that can support an empty and error view.
 * 
 */
public class RecyclerEmptyErrorView extends RecyclerView {
    private View mEmptyView;
    private View mErrorView;
    private View mRecommendedTitle;
    private View mLoadMoreView;
    private boolean isError;
    /**
     * Caller-requested visibility; the update methods change the real one through
     * super.setVisibility and leave this field alone.
     */
    private int mVisibility;

    public RecyclerEmptyErrorView(Context context) {
        super(context);
        // Seeds the requested visibility from the state the base constructor left.
        mVisibility = getVisibility();
    }

    public RecyclerEmptyErrorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mVisibility = getVisibility();
    }

    public RecyclerEmptyErrorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mVisibility = getVisibility();
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // Moves the observer to the new adapter; with a null adapter every update method does
        // nothing.
        final Adapter oldAdapter = getAdapter();
        if (oldAdapter != null) {
            oldAdapter.unregisterAdapterDataObserver(mObserver);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(mObserver);
        }

        // Attaching an adapter fires no observer callback, so the companions are evaluated here
        // for the existing items.
        updateEmptyView();
        updateRecommendedTitle();
        updateLoadMoreButton();
    }

    /**
     * Only count-changing callbacks are handled; range-changed and moved events trigger nothing.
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
        // Stored before the updates, which may then hide the list again, for instance on zero
        // items with an empty view set.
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
            // The empty view needs zero items, no active error and a VISIBLE request; an error
            // takes precedence.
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
            mRecommendedTitle.setVisibility(isShowRelatedTitleView && mVisibility == VISIBLE ? View.VISIBLE
                    : View.GONE);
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
     * An error counts only once an error view exists, so an earlier showErrorView takes effect
     * when setErrorView is called.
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
     * Reruns every update because a newly set error view can activate a pending error, which also
     * affects the empty view and the list.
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
