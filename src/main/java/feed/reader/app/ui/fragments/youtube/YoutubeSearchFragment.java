/*
 * Runs a YouTube search screen in which a search view in the host's menu drives YoutubeViewModel,
 * whose paged list of stored results feeds a RecyclerView, while each keystroke fetches
 * suggestions on its own thread and posts them back to the main thread. When the search work
 * finishes with its output flag "is_search_with_webview" set, a hidden WebView loads a search URL
 * built from remote JSON config. Its page and resource callbacks pull the page's HTML through
 * JavaScript, select entries with the configured selectors and insert them through the repository,
 * so they reach the list through the same observer. Shared-preference keys relay interstitial-ad
 * events and page-down requests, and a chosen video waits in mPendingBundle until any ad closes.
 * The visibility of the two progress bars doubles as the refreshing and loading-more state that
 * gates paging.
 */
package feed.reader.app.ui.fragments.youtube;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkInfo;

import com.google.gson.Gson;

import feed.reader.app.BuildConfig;
import feed.reader.app.MyAnalytics;
import feed.reader.app.MyApplication;
import feed.reader.app.R;
import feed.reader.app.db.DataRepository;
import feed.reader.app.db.entity.modules.youtube.YoutubeSearchEntity;
import feed.reader.app.model.youtube.YoutubeWebSearch;
import feed.reader.app.ui.activities.youtube.YoutubeSearchActivity;
import feed.reader.app.ui.adapter.youtube.YoutubeSearchAdapter;
import feed.reader.app.ui.adapter.youtube.YoutubeSearchSuggestionAdapter;
import feed.reader.app.ui.fragments.ShareDialogFragment;
import feed.reader.app.ui.viewmodel.youtube.YoutubeViewModel;
import feed.reader.app.util.AppExecutors;
import feed.reader.app.util.AppUtils;
import feed.reader.app.util.NetworkUtils;
import feed.reader.app.util.PrefUtils;
import feed.reader.app.util.RemoteConfig;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;

import timber.log.Timber;

public class YoutubeSearchFragment extends Fragment implements YoutubeSearchAdapter.YoutubeSearchListener, MenuProvider {
    /**
     * Used as the log tag and as the source label passed to analytics when a video is opened.
     */
    private static final String TAG = YoutubeSearchFragment.class.getSimpleName();

    private SearchView mSearchView;
    private YoutubeSearchSuggestionAdapter youtubeSearchSuggestionAdapter;
    private WebView mWebView;
    private FrameLayout mWebViewContainer;

    private YoutubeSearchAdapter mAdapter;
    private RecyclerView mRecyclerView;
    private ProgressBar mProgressBar;
    private ProgressBar mLoadMoreBar;

    /**
     * Posts the 5-second timeout that hides the load-more bar after a page-down; it is replaced on
     * each page-down and cleared in onDestroy.
     */
    private Handler mProgressHandler;
    /**
     * Set when the preferences report an interstitial opened, and reset by initIntent, so it
     * affects only the next video opened.
     */
    private boolean mInterstitialAdJustShown;
    /**
     * Read from the launch bundle; when true, every video opened from this screen is reported as
     * having an interstitial loaded.
     */
    private boolean mIsInterstitialLoaded;

    private YoutubeViewModel mViewModel;
    /**
     * The current query text: saved in instance state, written back into the search view by
     * onPrepareMenu, and used for load-more and for the WebView search.
     */
    private String mSearchQuery;
    /**
     * Written on the main thread and read by background suggestion threads to drop replies for
     * text that has since changed, hence volatile.
     */
    private volatile String mSuggestionQuery;
    /**
     * True only until the first onPrepareMenu, so a restored query is submitted once; later menu
     * preparations only refill the text.
     */
    private boolean mSubmit = true;
    /**
     * Holds the chosen video while an interstitial is showing; the ad-closed event opens it, and
     * initIntent clears it.
     */
    private Bundle mPendingBundle = null;

    /**
     * Registered in onResume and unregistered in onDestroy, so events that arrive while the
     * fragment is paused still reach it.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener mPrefListener =
            (sharedPreferences, key) -> {
                String[] filter = {"on_interstitial_ad_opened",
                        "on_interstitial_ad_closed",
                        "web_view_page_down"};
                // Only these three keys are acted on, and only while the fragment is attached and
                // not being removed; other keys are ignored.
                if (isAdded() && !isRemoving() && Arrays.asList(filter).contains(key)) {
                    switch (key) {
                        case "on_interstitial_ad_opened":
                            // Lets the next initIntent report the ad as shown when the remote
                            // check is enabled.
                            mInterstitialAdJustShown = true;
                            break;

                        case "on_interstitial_ad_closed":
                            if (mPendingBundle != null && !mPendingBundle.isEmpty()) {
                                // A zero delay still queues the open on the main looper, so it
                                // runs after this callback returns, and attachment is checked
                                // again before it runs.
                                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                    if (isAdded() && !isRemoving()) {
                                        initIntent(mPendingBundle);
                                    }
                                }, TimeUnit.MILLISECONDS.toMillis(0));
                            }
                            break;

                        case "web_view_page_down":
                            // Scrolls the hidden WebView down one step and shows the load-more
                            // bar.
                            webViewPageDown();
                            break;

                    }
                }
            };

    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_youtube_search, container, false);

        // Saved state wins over the launch intent's "i_bundle", which may be absent.
        if (savedInstanceState != null) {
            mSearchQuery = savedInstanceState.getString("search_query", "");
        } else {
            Intent intent = requireActivity().getIntent();
            if (intent != null && intent.getBundleExtra("i_bundle") != null) {
                Bundle bundle = intent.getBundleExtra("i_bundle");
                mSearchQuery = bundle.getString("search_query", "");
                mIsInterstitialLoaded = bundle.getBoolean("is_interstitial_loaded", false);
            }
        }

        mRecyclerView = view.findViewById(R.id.recycler_view_list);

        mProgressBar = view.findViewById(R.id.progress);
        mLoadMoreBar = view.findViewById(R.id.loadMoreBar);

        mAdapter = new YoutubeSearchAdapter(requireContext(), this);
        mAdapter.setIsChannel(false);
        // With PREVENT, the RecyclerView does not restore its saved scroll state for this adapter.
        mAdapter.setStateRestorationPolicy(RecyclerView.Adapter.StateRestorationPolicy.PREVENT);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setVerticalScrollBarEnabled(true);
        mRecyclerView.setAdapter(mAdapter);

        // Needs the inflated view to find the WebView container, so it runs after inflation and
        // before the view is returned.
        initWebView(view);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Load-more fires only when the list has settled at the bottom, neither progress
                // bar is showing, and at least PAGE_SIZE items are present. A first page shorter
                // than PAGE_SIZE therefore never asks for more.
                if (!recyclerView.canScrollVertically(1)
                        && newState == RecyclerView.SCROLL_STATE_IDLE
                        && !isRefreshing()
                        && !isLoadingMore()
                        && recyclerView.getAdapter() != null
                        && recyclerView.getAdapter().getItemCount() >= YoutubeViewModel.PAGE_SIZE && mViewModel != null) {
                    if (NetworkUtils.isConnected(requireContext())) {
                        mViewModel.loadMoreSearchResults(mSearchQuery);
                    } else {
                        String message = getString(R.string.error_msg_not_network_connection);
                        Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // The scroll listener above reads mViewModel, which is only assigned here, so the null
        // check in its condition covers any scroll event that arrives first.
        mViewModel = new ViewModelProvider(this).get(YoutubeViewModel.class);
        mViewModel.loadSearchedVideos();
        subscribeUi(mViewModel);

        // Tied to the view lifecycle, so the menu callbacks stop when the view is destroyed.
        requireActivity().addMenuProvider(this, getViewLifecycleOwner());
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreateView prefers this saved value over the launch intent's bundle.
        outState.putString("search_query", mSearchQuery);
    }

    /**
     * initIntent reads these keys back; the entity stores isLive as an int, and only 1 counts as
     * live.
     */
    private Bundle getYoutubeVideoBundle(YoutubeSearchEntity video) {
        Bundle bundle = new Bundle();
        bundle.putString("title", video.title);
        bundle.putString("videoId", video.videoId);
        bundle.putString("channelId", video.channelId);
        bundle.putBoolean("is_live", video.isLive == 1);
        return bundle;
    }

    @Override
    public void onSelected(YoutubeSearchEntity video) {
        // The bundle is stored before the ad check so the "on_interstitial_ad_closed" event can
        // open it once the ad is dismissed.
        mPendingBundle = getYoutubeVideoBundle(video);
        if (((YoutubeSearchActivity) requireActivity()).isInterstitialAdLoaded()) {
            ((YoutubeSearchActivity) requireActivity()).showInterstitialAd();
        } else {
            initIntent(mPendingBundle);
        }
    }

    private void initIntent(Bundle bundle) {
        boolean isLive = bundle.getBoolean("is_live");
        final String videoId = bundle.getString("videoId");
        final String channelId = bundle.getString("channelId");
        final String title = bundle.getString("title");

        String url = String.format("https://youtu.be/%s", videoId);
        if (isLive && !TextUtils.isEmpty(channelId)) {
            url = String.format("https://www.youtube-nocookie.com/embed/live_stream?channel=%s&modestbranding=1&autoplay=1&rel=0", channelId);
        }

        // True if the launch bundle said an ad was loaded, or if the remote check is on and an ad
        // was just shown; the just-shown flag is then reset so it counts for one open only.
        boolean isInterstitialLoaded = (RemoteConfig.isCheckInterstitialJustShown() && mInterstitialAdJustShown) || mIsInterstitialLoaded;
        mInterstitialAdJustShown = false;

        Bundle b = new Bundle();
        b.putString("b_url", url);
        b.putBoolean("is_interstitial_loaded", isInterstitialLoaded);
        AppUtils.openYouTube(requireActivity(), b);
        // Cleared so a later ad-closed event does not reopen the same video.
        mPendingBundle = null;

        MyAnalytics.selectContent(requireContext(), title, url, TAG);
    }

    @Override
    public void onContextMenuAction(YoutubeSearchEntity video) {
        // The share dialog gets the short youtu.be link and the entity's thumbnail, with its
        // report button hidden.
        String url = String.format("https://youtu.be/%s", video.videoId);
        Bundle bundle = AppUtils.createShareBundle(null, video.title, url, video.thumbUrl, url, getString(R.string.scheme_youtube));
        bundle.putString("videoId", video.videoId);
        bundle.putBoolean("show_report_button", false);

        ShareDialogFragment fragment = ShareDialogFragment.newInstance(bundle);
        fragment.show(getChildFragmentManager(), fragment.getTag());
    }

    /**
     * Menu items come from the host activity; this provider only configures them in onPrepareMenu.
     */
    @Override
    public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
    }

    @Override
    public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
        return false;
    }

    @Override
    public void onPrepareMenu(@NonNull Menu menu) {
        // Runs on each menu preparation: it expands the search item, replaces all the listeners
        // and the suggestion adapter, and writes mSearchQuery back into the view.
        MenuItem searchItem = menu.findItem(R.id.action_search_view);
        if (searchItem != null) {
            searchItem.expandActionView();

            searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    // Collapsing the search leaves the screen through a back press; returning
                    // false keeps the item from collapsing.
                    requireActivity().onBackPressed();
                    return false;
                }
            });

            mSearchView = (SearchView) searchItem.getActionView();

            if (mSearchView != null) {
                final String search = getString(R.string.search);
                final String youtube = getString(R.string.social_youtube);
                mSearchView.setQueryHint(String.format("%s \u2014 %s", search, youtube));

                mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        try {
                            // Text is trimmed, and setSearchQuery ignores anything shorter than
                            // two characters; returning false lets the SearchView also perform its
                            // default submit action.
                            setSearchQuery(query.trim());
                        } catch (Exception e) {
                            if (BuildConfig.DEBUG) {
                                e.printStackTrace();
                            }
                        }

                        clearSearchFocus();

                        return false;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        // Every text change, including one that clears the text, records the
                        // newest suggestion query; returning true marks the change as handled.
                        searchSuggestions(newText.trim());
                        return true;
                    }
                });

                mSearchView.setOnQueryTextFocusChangeListener((v, hasFocus) -> {
                    try {
                        // Keeps mSearchQuery in step with whatever is typed, even if it is never
                        // submitted.
                        mSearchQuery = mSearchView.getQuery().toString();
                    } catch (Exception e) {
                        if (BuildConfig.DEBUG) {
                            e.printStackTrace();
                        }
                    }

                    if (hasFocus) {
                        // Gaining focus stops the hidden page and clears the stored results, so
                        // the list empties while the user edits the query.
                        stopLoadingWebView();
                        mViewModel.deleteSearchedVideos();
                    }
                });

                youtubeSearchSuggestionAdapter = new YoutubeSearchSuggestionAdapter(requireContext());
                mSearchView.setSuggestionsAdapter(youtubeSearchSuggestionAdapter);
                // Picking or clicking a suggestion submits it, which goes through
                // onQueryTextSubmit.
                mSearchView.setOnSuggestionListener(new SearchSuggestionListener(mSearchView));

                // The first preparation submits the query. For example, a screen recreated with
                // "cats" saved calls setQuery("cats", true), which fires onQueryTextSubmit and
                // starts a new search; later preparations only set the text.
                setSearchQuery(mSubmit);
                mSubmit = false;
            }
        }

        MenuProvider.super.onPrepareMenu(menu);
    }

    private void subscribeUi(YoutubeViewModel viewModel) {
        // Passes each non-null paged list to the adapter; the main spinner is hidden only once the
        // list has items, so an empty list leaves it to the work observer.
        viewModel.getSearchedVideos().observe(getViewLifecycleOwner(), pagedList -> {
            if (pagedList == null) {
                return;
            }

            if (mAdapter != null) {
                mAdapter.submitList(pagedList);
            }

            if (!pagedList.isEmpty()) {
                onRefreshComplete();
            }
        });

        // Only the first WorkInfo for the tag is used. While it runs, the spinner shows. When it
        // finishes with the WebView flag set, the spinner stays up and the WebView search starts;
        // otherwise the spinner is hidden.
        viewModel.getSearchInfo("tag_video_search_work").observe(getViewLifecycleOwner(), workInfos -> {
            if (workInfos == null || workInfos.isEmpty()) return;
            WorkInfo workInfo = workInfos.get(0);
            boolean finished = workInfo.getState().isFinished();
            boolean isSearchWithWebView = workInfo.getOutputData().getBoolean("is_search_with_webview", false);
            if (!finished) {
                onRefreshStarted();
            } else {
                if (isSearchWithWebView) {
                    // Uses mSearchQuery as it is now, which the focus listener may have updated
                    // since the work was started.
                    searchWithWebView(mSearchQuery);
                } else {
                    onRefreshComplete();
                }
            }
        });

        // The load-more bar follows the load-more work: shown while it runs, hidden once it
        // reaches any finished state.
        viewModel.getLoadMoreInfo("tag_search_load_more_work").observe(getViewLifecycleOwner(), workInfos -> {
            if (workInfos == null || workInfos.isEmpty()) return;
            WorkInfo workInfo = workInfos.get(0);
            boolean finished = workInfo.getState().isFinished();
            if (!finished) {
                onLoadMoreStarted();
            } else {
                onLoadMoreComplete();
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        PrefUtils.registerOnSharedPreferenceChangeListener(requireContext(), mPrefListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the load-more bar so it does not stay visible while paused.
        onLoadMoreComplete();
    }

    @Override
    public void onDestroy() {
        // Clears the stored results and the searching flag and cancels any pending page-down
        // timeout before the fragment goes away.
        if (mViewModel != null) mViewModel.deleteSearchedVideos();
        PrefUtils.setIsYoutubeSearching(requireContext(), false);
        resetProgressHandler();
        PrefUtils.unregisterOnSharedPreferenceChangeListener(requireContext(), mPrefListener);
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        // The WebView is built on the application context, so it is torn down here rather than
        // with the view.
        destroyWebView();
        super.onDetach();
    }

    /**
     * Detaches the WebView from its container before clearing and destroying it, then nulls the
     * field so stopLoadingWebView and webViewPageDown do nothing afterwards; any failure is logged
     * only in debug builds.
     */
    public void destroyWebView() {
        try {
            if (mWebViewContainer != null && mWebView != null) {
                mWebViewContainer.removeAllViews();
                mWebView.clearHistory();
                mWebView.clearCache(true);
                mWebView.loadUrl("about:blank");
                mWebView.onPause();
                mWebView.removeAllViews();
                mWebView.destroyDrawingCache();
                mWebView.destroy();
                mWebView = null;
            }
        } catch (Exception e) {
            if (BuildConfig.DEBUG) e.printStackTrace();
        }
    }

    public void stopLoadingWebView() {
        try {
            if (mWebView != null) {
                // Loading a blank page replaces whatever search page is in progress.
                mWebView.loadUrl("about:blank");
            }
        } catch (Exception ignore) {
        }
    }

    private void resetProgressHandler() {
        if (mProgressHandler != null) {
            // Passing null removes every pending callback and message on this handler, including
            // the load-more timeout.
            mProgressHandler.removeCallbacksAndMessages(null);
            mProgressHandler = null;
        }
    }

    /**
     * Builds the hidden WebView used for the scraped search; any failure leaves mWebView as it was
     * and is logged only in debug builds.
     */
    private void initWebView(View view) {
        try {

            mWebViewContainer = view.findViewById(R.id.webViewContainer);
            mWebView = new WebView(requireContext().getApplicationContext());
            mWebView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            mWebViewContainer.removeAllViews();
            mWebViewContainer.addView(mWebView);
            // INVISIBLE rather than GONE keeps the WebView laid out at the container's size while
            // it stays hidden.
            mWebViewContainer.setVisibility(View.INVISIBLE);

            CookieManager.getInstance().setAcceptCookie(true);
            CookieManager.getInstance().setAcceptThirdPartyCookies(mWebView, true);

            // The user agent comes from remote config; an empty value falls back to the fixed
            // desktop browser string below.
            String ua = RemoteConfig.getRandomOrDefaultUserAgent(requireContext());
            if (TextUtils.isEmpty(ua)) {
                ua = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/107.0.0.0 Safari/537.36";
            }

            WebSettings s = mWebView.getSettings();
            s.setJavaScriptEnabled(true);
            s.setDomStorageEnabled(true);
            s.setUserAgentString(ua);
            s.setDisplayZoomControls(false);

            s.setUseWideViewPort(true);
            s.setJavaScriptCanOpenWindowsAutomatically(false);
            s.setSupportMultipleWindows(false);
            // Pages load without images; result thumbnails are built from the video ids instead.
            s.setLoadsImagesAutomatically(false);
            s.setMediaPlaybackRequiresUserGesture(true);

            mWebView.setHapticFeedbackEnabled(false);
            // Long presses are consumed so they start no selection or context menu on the hidden
            // page.
            mWebView.setOnLongClickListener(v -> true);

            WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG);
            // The client is picked by API level; both forward callbacks to this fragment through a
            // weak reference.
            mWebView.setWebViewClient(AppUtils.hasNougat() ? new MyWebViewClientNougatAndAbove(this) : new MyWebViewClientOLD(this));
        } catch (Exception e) {
            if (BuildConfig.DEBUG) Timber.tag(TAG).e("initWebView() error = %s", e.getMessage());
        }
    }

    private void webViewPageDown() {
        if (mWebView != null) {
            // Passing true scrolls the page to its bottom. The load-more bar is then shown, and
            // any earlier timeout is replaced with a new 5-second one that hides the bar if the
            // fragment is still attached.
            mWebView.pageDown(true);
            onLoadMoreStarted();
            resetProgressHandler();
            mProgressHandler = new Handler();
            mProgressHandler.postDelayed(() -> {
                if (isAdded() && !isRemoving()) {
                    onLoadMoreComplete();
                }
            }, 5000);
        }
    }

    /**
     * Writes mSearchQuery into the search view, submitting it when asked; it does nothing while
     * the query is empty or the view is not yet created.
     */
    private void setSearchQuery(boolean submit) {
        if (!TextUtils.isEmpty(mSearchQuery) && mSearchView != null) {
            mSearchView.setQuery(mSearchQuery, submit);
        }
    }

    private void setSearchQuery(String query) {
        // Requires at least two characters, so "a" is ignored and "ab" is searched. The paging
        // token, the stored results and the searching flag are reset before the new search starts.
        if (!TextUtils.isEmpty(query) && query.length() > 1) {
            mSearchQuery = query;
            PrefUtils.setYoutubeNextPageToken(requireContext(), "");
            mViewModel.deleteSearchedVideos();
            PrefUtils.setIsYoutubeSearching(requireContext(), false);

            // mQuery is set before searchVideos runs.
            mViewModel.mQuery = query;
            mViewModel.searchVideos(query);

            MyAnalytics.searchItem(requireContext(), query);
        }
    }

    private void clearSearchFocus() {
        if (mSearchView != null) {
            mSearchView.clearFocus();
        }
    }

    private boolean isRefreshing() {
        // The bar's visibility is the only record of a running refresh, and the scroll listener
        // checks it before loading more.
        return mProgressBar != null && mProgressBar.getVisibility() == View.VISIBLE;
    }

    private void onRefreshStarted() {
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.VISIBLE);
        }
    }

    private void onRefreshComplete() {
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.INVISIBLE);
        }
    }

    private boolean isLoadingMore() {
        return mLoadMoreBar != null && mLoadMoreBar.getVisibility() == View.VISIBLE;
    }

    private void onLoadMoreStarted() {
        if (mLoadMoreBar != null) {
            mLoadMoreBar.setVisibility(View.VISIBLE);
        }
    }

    private void onLoadMoreComplete() {
        if (mLoadMoreBar != null) {
            // GONE rather than INVISIBLE, so the hidden load-more bar takes up no space.
            mLoadMoreBar.setVisibility(View.GONE);
        }
    }

    private void searchSuggestions(String query) {
        // The newest text is recorded even when it is empty; then no request starts, and any reply
        // still in flight is dropped because it no longer matches.
        mSuggestionQuery = query;
        if (!TextUtils.isEmpty(query)) {
            SuggestionSearchRunnable suggestionSearchRunnable = new SuggestionSearchRunnable(query);
            // Each non-empty change starts a new thread; stale replies are discarded in the
            // runnable rather than by cancelling threads.
            Thread searchThread = new Thread(suggestionSearchRunnable);
            searchThread.start();
        }
    }

    /**
     * Both selecting and clicking a suggestion put it into the view and submit it; returning false
     * leaves the SearchView's own handling in place as well.
     */
    private class SearchSuggestionListener implements SearchView.OnSuggestionListener {
        private final SearchView searchView;

        private SearchSuggestionListener(SearchView searchView) {
            this.searchView = searchView;
        }

        @Override
        public boolean onSuggestionSelect(int position) {
            // An empty suggestion at the position is ignored, so the view keeps its current text.
            final String suggestion = youtubeSearchSuggestionAdapter.getSuggestion(position);
            if (!TextUtils.isEmpty(suggestion)) {
                searchView.setQuery(suggestion, true);
            }
            return false;
        }

        @Override
        public boolean onSuggestionClick(int position) {
            final String suggestion = youtubeSearchSuggestionAdapter.getSuggestion(position);
            if (!TextUtils.isEmpty(suggestion)) {
                searchView.setQuery(suggestion, true);
            }
            return false;
        }
    }

    private class SuggestionSearchRunnable implements Runnable {
        /**
         * Each instance builds its own client and a handler on the main looper, which is used to
         * post results back to the UI.
         */
        OkHttpClient client = NetworkUtils.getOkHttpClient(true, 2, 2);
        Handler h = new Handler(Looper.getMainLooper());
        private final String query;

        private SuggestionSearchRunnable(String query) {
            this.query = query;
        }

        @Override
        public void run() {

            try {
                ArrayList<String> suggestions = new ArrayList<>();

                Uri.Builder builder = new Uri.Builder();
                builder.scheme("https")
                        .authority("suggestqueries.google.com")
                        .appendPath("complete")
                        .appendPath("search")
                        .appendQueryParameter("ds", "yt")
                        .appendQueryParameter("client", "toolbar")
                        .appendQueryParameter("q", query);
                String url = builder.build().toString();
                Request request = new Request.Builder().url(HttpUrl.parse(url)).build();
                // A copy of the client with 2-second connect and read timeouts, so slow suggestion
                // replies are given up quickly.
                OkHttpClient copy = client.newBuilder()
                        .connectTimeout(2, TimeUnit.SECONDS)
                        .readTimeout(2, TimeUnit.SECONDS)
                        .build();
                Response response = copy.newCall(request).execute();

                // The reply is XML. Each CompleteSuggestion contributes its suggestion's data
                // attribute. A failed or unsuccessful reply, or one for text that has changed
                // since, leaves the current suggestions as they are.
                if (response.isSuccessful() && query.equals(mSuggestionQuery)) {

                    Elements elements = Jsoup.parse(response.body().string(), "", Parser.xmlParser()).
                            select("toplevel").
                            select("CompleteSuggestion");

                    for (Element element : elements) {
                        // An entry with no suggestion element or no data attribute adds an empty
                        // string, because Jsoup's attr returns "" when nothing matches.
                        suggestions.add(element.select("suggestion").attr("data"));
                    }

                    // Results are handed to the main thread, since the adapter may only be changed
                    // there.
                    h.post(new SuggestionResultRunnable(suggestions));
                }
                response.close();
            } catch (Exception e) {

                if (BuildConfig.DEBUG) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Runs on the main thread and replaces the suggestion adapter's contents with the list fetched
     * in the background.
     */
    private class SuggestionResultRunnable implements Runnable {
        private final ArrayList<String> suggestions;

        private SuggestionResultRunnable(ArrayList<String> suggestions) {
            this.suggestions = suggestions;
        }

        @Override
        public void run() {
            youtubeSearchSuggestionAdapter.updateAdapter(suggestions);
        }
    }

    /**
     * Reads the search config from remote JSON on each call. It removes the listed characters from
     * the query, replaces spaces when replaceSpace is set, and formats the result into searchUrl.
     * For example, "cat video" with replaceSpace "+" and a searchUrl ending in "q=%s" loads a URL
     * ending in "q=cat+video".
     */
    private void searchWithWebView(String query) {
        if (BuildConfig.DEBUG) {
            Timber.tag(TAG).d("searchWithWebView()");
        }
        try {
            String jString = RemoteConfig.getYoutubeSearchJson();
            YoutubeWebSearch s = new Gson().fromJson(jString, YoutubeWebSearch.class);

            String searchTerm = replaceChars(s.replaceChars, query);
            if (s.replaceSpace != null && !TextUtils.isEmpty(s.replaceSpace)) {
                searchTerm = searchTerm.replace(" ", s.replaceSpace);
            }

            String searchUrl = String.format(s.searchUrl, searchTerm);
            if (BuildConfig.DEBUG) {
                Timber.tag(TAG).i("searchWithWebView() query = %s searchUrl = %s", searchTerm, searchUrl);
            }
            // Headers come from the same config and may be null when none are valid; any failure
            // here is logged only in debug builds.
            mWebView.loadUrl(searchUrl, getWebViewHeadersMap(s.headers));

        } catch (Exception e) {
            if (BuildConfig.DEBUG) {
                e.printStackTrace();
                Timber.tag(TAG).e("searchWithWebView() error = %s", e.getMessage());
            }
        }
    }

    /**
     * Called on the main thread with the page's full HTML. The configured root must exist and the
     * configured list selector must match entries under it, or nothing is inserted.
     */
    private void parseHtml(String html) {
        if (BuildConfig.DEBUG) {
            Timber.tag(TAG).d("parseHtml()");
        }

        String jString = RemoteConfig.getYoutubeSearchJson();
        YoutubeWebSearch s = new Gson().fromJson(jString, YoutubeWebSearch.class);

        // The base URL from the config lets relative links in the entries resolve to absolute ones
        // later.
        Document doc = Jsoup.parse(html, s.baseUrl, Parser.htmlParser());
        Element root = doc.selectFirst(s.root);

        if (BuildConfig.DEBUG) {
            Timber.tag(TAG).i("parseHtml() rootIsNull = %s", root == null);
        }

        if (root == null) {
            return;
        }

        Elements list = root.select(s.list);
        if (BuildConfig.DEBUG) {
            Timber.tag(TAG).i("parseHtml() listIsEmpty = %s", list.isEmpty());
        }

        if (list.isEmpty()) {
            return;
        }

        AppExecutors executors = new AppExecutors();
        // The insert runs on the disk executor. requireContext throws if the fragment has been
        // detached by then, and the catch absorbs that.
        executors.diskIO().execute(() -> {
            try {
                insertWebViewSearchResults(requireContext(), s, list);
            } catch (Exception e) {
                if (BuildConfig.DEBUG) {
                    e.printStackTrace();
                    Timber.tag(TAG).e("parseHtml() error = %s", e.getMessage());
                }
            }

            // The load-more bar is hidden afterwards on the UI thread, but only while the activity
            // is still alive.
            final FragmentActivity activity = getActivity();
            if (activity != null && !activity.isDestroyed() && !activity.isFinishing()) {
                activity.runOnUiThread(this::onLoadMoreComplete);
            }
        });
    }

    /**
     * Turns each matched entry into a YoutubeSearchEntity. Each field takes the first non-empty
     * match of its configured selector, and a field whose selector is empty stays "". An exception
     * inside one entry skips only that entry.
     */
    private void insertWebViewSearchResults(final Context context, final YoutubeWebSearch s, final Elements list) {
        if (BuildConfig.DEBUG) {
            Timber.tag(TAG).d("insertWebViewSearchResults()");
        }

        List<YoutubeSearchEntity> videoEntityList = new ArrayList<>();
        for (Element e : list) {
            try {
                String title = "";
                if (!TextUtils.isEmpty(s.title)) {
                    Elements elsTitle = e.select(s.title);
                    if (!elsTitle.isEmpty()) {
                        for (Element t : elsTitle) {
                            if (t != null) {
                                // Falls back to the title attribute when the element has no text.
                                title = t.text();
                                if (TextUtils.isEmpty(title)) {
                                    title = t.attr("title");
                                }

                                if (!TextUtils.isEmpty(title)) {
                                    break;
                                }
                            }
                        }
                    }
                }

                String duration = "";
                if (!TextUtils.isEmpty(s.duration)) {
                    Elements elsDuration = e.select(s.duration);
                    if (!elsDuration.isEmpty()) {
                        for (Element d : elsDuration) {
                            if (d != null) {
                                duration = d.text();

                                if (!TextUtils.isEmpty(duration)) {
                                    break;
                                }
                            }
                        }
                    }
                }

                String url = "";
                if (!TextUtils.isEmpty(s.url)) {
                    Elements elsUrl = e.select(s.url);
                    if (!elsUrl.isEmpty()) {
                        for (Element u : elsUrl) {
                            if (u != null) {
                                // abs:href resolves the link against the configured base URL; a
                                // link that cannot be resolved gives "", and the entry is later
                                // skipped.
                                url = u.attr("abs:href").trim();
                                if (!TextUtils.isEmpty(url)) {
                                    break;
                                }
                            }
                        }
                    }
                }

                String channel = "";
                if (!TextUtils.isEmpty(s.channel)) {
                    Elements elsChannel = e.select(s.channel);
                    if (!elsChannel.isEmpty()) {
                        for (Element c : elsChannel) {
                            if (c != null) {
                                String tChannel = c.text().trim();
                                // Texts of a single character are passed over, so the first match
                                // at least two characters long is used.
                                if (!TextUtils.isEmpty(tChannel) && tChannel.length() > 1) {
                                    channel = tChannel;
                                    break;
                                }
                            }
                        }
                    }
                }

                String views = "";
                if (!TextUtils.isEmpty(s.views)) {
                    Elements elsViews = e.select(s.views);
                    if (!elsViews.isEmpty()) {
                        for (Element v : elsViews) {
                            if (v != null) {
                                String tViews = v.text().trim();
                                if (!TextUtils.isEmpty(tViews) && tViews.length() > 1) {
                                    views = tViews;
                                    break;
                                }
                            }
                        }
                    }
                }

                String date = "";
                if (!TextUtils.isEmpty(s.date)) {
                    Elements elsDate = e.select(s.date);
                    if (!elsDate.isEmpty()) {
                        for (Element d : elsDate) {
                            if (d != null) {
                                String tDate = d.text().trim();
                                if (!TextUtils.isEmpty(tDate) && tDate.length() > 1) {
                                    date = tDate;
                                    break;
                                }
                            }
                        }
                    }
                }

                // Metadata joins every qualifying part with " • ". For example, "Cats", "1M views"
                // and "2 days ago", with channel "Cats", give "1M views • 2 days ago".
                String metadata = "";
                if (!TextUtils.isEmpty(s.metadata)) {
                    Elements eMetadata = e.select(s.metadata);
                    List<String> metadataParts = new ArrayList<>();
                    if (!eMetadata.isEmpty()) {
                        // Metadata entries repeating the channel name are skipped
                        for (Element m : eMetadata) {
                            if (m != null) {
                                String metadataPart = m.text().trim();
                                if (!TextUtils.isEmpty(metadataPart) && !metadataPart.equalsIgnoreCase(channel) && metadataPart.length() > 1) {
                                    metadataParts.add(metadataPart);
                                }
                            }
                        }

                        if (!metadataParts.isEmpty()) {
                            metadata = TextUtils.join(" \u2022 ", metadataParts);
                        }
                    }
                }

                // Only entries with an absolute http or https link are kept.
                boolean isValidUrl = url.startsWith("https://") || url.startsWith("http://");
                String videoId = AppUtils.getYoutubeVideoId(url);
                // The thumbnail URL is built from the extracted video id rather than taken from
                // the page.
                final String thumb = String.format("http://img.youtube.com/vi/%s/0.jpg", videoId);
                if (BuildConfig.DEBUG) {
                    String msg = "insertWebViewSearchResults()";
                    msg += String.format(" isValidUrl = %s", isValidUrl);
                    msg += String.format("\nvideoId = %s", videoId);
                    msg += String.format("\ntitle = %s", title);
                    msg += String.format("\nduration = %s", duration);
                    msg += String.format("\nurl = %s", url);
                    msg += String.format("\nthumb = %s", thumb);
                    msg += String.format("\nchannel = %s", channel);
                    msg += String.format("\nviews = %s", views);
                    msg += String.format("\ndate = %s", date);
                    msg += String.format("\nmetadata = %s", metadata);
                    msg += "\n---------------------------------------------------------------------";
                    Timber.tag(TAG).i("%s", msg);
                }

                if (!isValidUrl) {
                    continue;
                }

                YoutubeSearchEntity videoEntity = new YoutubeSearchEntity();
                videoEntity.videoId = videoId;
                videoEntity.title = title;
                videoEntity.duration = duration;
                videoEntity.thumbUrl = thumb;
                videoEntity.channel = channel;
                videoEntity.date = date;
                videoEntity.views = views;
                videoEntity.metadata = metadata;
                videoEntityList.add(videoEntity);
            } catch (Exception ex) {
                if (BuildConfig.DEBUG) {
                    ex.printStackTrace();
                    Timber.tag(TAG).e("insertWebViewSearchResults() error = %s", ex.getMessage());
                }
            }
        }

        // The repository is called only when at least one entry was valid.
        if (!videoEntityList.isEmpty()) {
            DataRepository repo = ((MyApplication) context.getApplicationContext()).getRepository();
            repo.insertYoutubeSearchedVideos(videoEntityList);
        }
    }

    /**
     * Asks the page for the outer HTML of its root element. It is called on each loaded resource
     * and on page finish, so the same page can be parsed several times as it loads.
     */
    private void evaluateJavascript(WebView view) {
        if (BuildConfig.DEBUG) {
            Timber.tag(TAG).d("evaluateJavascript()");
        }

        String script = "(function() {" +
                "return document.getElementsByTagName('html')[0].outerHTML;" +
                "})();";

        // The result arrives as a JSON-encoded string
        view.evaluateJavascript(script, value -> {
            try {
                // JsonReader decodes the escaped JSON string; lenient mode accepts a bare
                // top-level value.
                JsonReader reader = new JsonReader(new StringReader(value));
                reader.setLenient(true);
                try {
                    if (reader.peek() == JsonToken.STRING) {
                        String html = reader.nextString();
                        // Only a snapshot that contains closing body and html tags is parsed; a
                        // non-string result such as null is skipped.
                        if (html.contains("</body>") && html.contains("</html>")) {
                            parseHtml(html);
                        }
                    }
                } catch (Exception e) {
                    if (BuildConfig.DEBUG) {
                        e.printStackTrace();
                    }
                } finally {
                    reader.close();
                }
            } catch (Exception ex) {
                if (BuildConfig.DEBUG) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Removes every non-empty listed string from the text. For example, ["#", "|"] turns "a#b|c"
     * into "abc"; a null or empty list returns the text unchanged.
     */
    private String replaceChars(List<String> replaceChars, String str) {
        try {
            if (replaceChars != null && !replaceChars.isEmpty()) {
                for (String c : replaceChars) {
                    if (!TextUtils.isEmpty(c) && str.contains(c)) {
                        str = str.replace(c, "");
                    }
                }
            }
        } catch (Exception e) {
            if (BuildConfig.DEBUG) {
                Timber.tag(TAG).e("replaceChars() error = %s", e.getMessage());
                e.printStackTrace();
            }
        }

        return str;
    }

    private HashMap<String, String> getWebViewHeadersMap(ArrayList<String> headers) {
        try {
            HashMap<String, String> headerMap = new HashMap<>();

            if (headers != null && !headers.isEmpty()) {
                for (String header : headers) {
                    if (!TextUtils.isEmpty(header) && header.contains(":")) {

                        String[] split = header.split(":", 2);
                        String headerName = split[0].trim();
                        String headerValue = split[1].trim();

                        headerMap.put(headerName, headerValue);

                        if (BuildConfig.DEBUG) {
                            Timber.tag(TAG).i("getWebViewHeadersMap %s: %s", headerName, headerValue);
                        }
                    }
                }

                if (!headerMap.isEmpty()) {
                    return headerMap;
                }
            }
        } catch (Exception e) {
            if (BuildConfig.DEBUG) {
                Timber.tag(TAG).e("getWebViewHeadersMap() error = %s", e.getMessage());
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Called by WebView off the main thread. A URL containing any item of the remote disallow list
     * gets an empty text/plain response; null lets WebView load the request normally.
     */
    private WebResourceResponse shouldInterceptRequest(WebResourceRequest request) {
        try {
            final ByteArrayInputStream EMPTY = new ByteArrayInputStream("".getBytes());
            String url = request.getUrl().toString();

            // Requests matching the remote disallow list get an empty response
            String remoteDisallowUrlsJson = RemoteConfig.getWebViewDisallowUrlsJson();
            if (!TextUtils.isEmpty(remoteDisallowUrlsJson) &&
                    AppUtils.stringContainsItemFromList(url, remoteDisallowUrlsJson)) {
                return new WebResourceResponse("text/plain", "UTF-8", EMPTY);
            }

        } catch (Exception ignore) {
        }

        return null;
    }

    /**
     * Returning false lets the WebView load every navigation itself.
     */
    private boolean shouldOverrideUrlLoading(String url) {
        if (BuildConfig.DEBUG) {
            Timber.tag(TAG).d("shouldOverrideUrlLoading() url = %s", url);
        }
        return false;
    }

    /**
     * Every http or https resource load triggers a new HTML snapshot of the page.
     */
    private void onLoadResource(WebView view, String url) {
        if (BuildConfig.DEBUG) {
            Timber.tag(TAG).d("onLoadResource() url = %s", url);
        }

        if (!TextUtils.isEmpty(url) && url.startsWith("http")) {
            evaluateJavascript(view);
        }
    }

    private void onPageStarted(String url) {
        if (BuildConfig.DEBUG) {
            Timber.tag(TAG).d("onPageStarted() url = %s", url);
        }
    }

    /**
     * Clears the searching flag first. An http or https page is then snapshotted, a non-http page
     * such as about:blank has its history cleared, and finally the page is scrolled to its bottom.
     */
    private void onPageFinished(WebView view, String url) {
        if (BuildConfig.DEBUG) {
            Timber.tag(TAG).d("onPageFinished() url = %s", url);
        }

        PrefUtils.setIsYoutubeSearching(requireContext(), false);

        if (!TextUtils.isEmpty(url)) {
            if (url.startsWith("http")) {
                evaluateJavascript(view);
            } else {
                view.clearHistory();
            }
        }

        view.pageDown(true);
    }

    /**
     * Holds the fragment weakly so the WebView's client does not keep it alive, and forwards each
     * callback only while the fragment is attached and not being removed; otherwise the default
     * WebViewClient behaviour applies.
     */
    private static class MyWebViewClientNougatAndAbove extends WebViewClient {
        private final WeakReference<YoutubeSearchFragment> mFragment;

        MyWebViewClientNougatAndAbove(YoutubeSearchFragment fragment) {
            mFragment = new WeakReference<>(fragment);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            YoutubeSearchFragment frag = mFragment.get();
            if (frag != null && frag.isAdded() && !frag.isRemoving()) {
                frag.onPageStarted(url);
            }
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            YoutubeSearchFragment frag = mFragment.get();
            if (frag != null && frag.isAdded() && !frag.isRemoving()) {
                return frag.shouldInterceptRequest(request);
            } else {
                return super.shouldInterceptRequest(view, request);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            YoutubeSearchFragment frag = mFragment.get();
            if (frag != null && frag.isAdded() && !frag.isRemoving()) {
                return frag.shouldOverrideUrlLoading(request.getUrl().toString());
            } else {
                return super.shouldOverrideUrlLoading(view, request);
            }
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            YoutubeSearchFragment frag = mFragment.get();
            if (frag != null && frag.isAdded() && !frag.isRemoving()) {
                frag.onLoadResource(view, url);
            }
            super.onLoadResource(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            YoutubeSearchFragment frag = mFragment.get();
            if (frag != null && frag.isAdded() && !frag.isRemoving()) {
                frag.onPageFinished(view, url);
            }
            super.onPageFinished(view, url);
        }
    }

    /**
     * Forwards the same callbacks as the client above, but uses the string-based
     * shouldOverrideUrlLoading, which is the form used on versions before Nougat.
     */
    private static class MyWebViewClientOLD extends WebViewClient {
        private final WeakReference<YoutubeSearchFragment> mFragment;

        MyWebViewClientOLD(YoutubeSearchFragment fragment) {
            mFragment = new WeakReference<>(fragment);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            YoutubeSearchFragment frag = mFragment.get();
            if (frag != null && frag.isAdded() && !frag.isRemoving()) {
                frag.onPageStarted(url);
            }
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            YoutubeSearchFragment frag = mFragment.get();
            if (frag != null && frag.isAdded() && !frag.isRemoving()) {
                return frag.shouldInterceptRequest(request);
            } else {
                return super.shouldInterceptRequest(view, request);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            YoutubeSearchFragment frag = mFragment.get();
            if (frag != null && frag.isAdded() && !frag.isRemoving()) {
                return frag.shouldOverrideUrlLoading(url);
            } else {
                return super.shouldOverrideUrlLoading(view, url);
            }
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            YoutubeSearchFragment frag = mFragment.get();
            if (frag != null && frag.isAdded() && !frag.isRemoving()) {
                frag.onLoadResource(view, url);
            }
            super.onLoadResource(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            YoutubeSearchFragment frag = mFragment.get();
            if (frag != null && frag.isAdded() && !frag.isRemoving()) {
                frag.onPageFinished(view, url);
            }
            super.onPageFinished(view, url);
        }
    }

}
