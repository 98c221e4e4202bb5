/*
 * Shows a paged grid of feed entries for the feed or category named in the fragment arguments,
 * optionally mixing native ads into it through a wrapper adapter. onViewCreated picks the adapter,
 * asks the view model for paged entries, observes them and two refresh work tags, then starts an
 * automatic refresh. Selecting an entry stores its bundle in mPendingBundle and either shows an
 * interstitial first, resuming when a shared-preference key reports it closed, or opens the entry
 * at once in a browser or a detail activity. Clicked and restored positions pass through the ad
 * calculator so grid positions and source indices stay matched.
 */
package feed.reader.app.ui.fragments.feed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.work.WorkInfo;

import com.clockbyte.admobadapter.AdmobAdapterCalculator;
import com.clockbyte.admobadapter.AdmobRecyclerAdapterWrapper;
import com.clockbyte.admobadapter.NativeAdLayoutContext;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import feed.reader.app.BuildConfig;
import feed.reader.app.MyAnalytics;
import feed.reader.app.MyApplication;
import feed.reader.app.R;
import feed.reader.app.db.DataRepository;
import feed.reader.app.db.entity.feed.EntryEntity;
import feed.reader.app.ui.activities.MainActivity;
import feed.reader.app.ui.activities.feed.EntryDetailActivity;
import feed.reader.app.ui.activities.feed.EntryDetailsActivity;
import feed.reader.app.ui.adapter.feed.EntryGridAdapter;
import feed.reader.app.ui.fragments.ShareDialogFragment;
import feed.reader.app.ui.view.AutoFitGridRecyclerView;
import feed.reader.app.ui.viewmodel.feed.EntryViewModel;
import feed.reader.app.util.AdUtils;
import feed.reader.app.util.AppExecutors;
import feed.reader.app.util.AppUtils;
import feed.reader.app.util.PrefUtils;
import feed.reader.app.util.RemoteConfig;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

/**
 * Acts as its own pull-to-refresh listener and as the adapter's event listener, so taps,
 * long-press actions and swipes all arrive in this fragment.
 */
public class EntryGridFragment extends Fragment implements
        SwipeRefreshLayout.OnRefreshListener,
        EntryGridAdapter.EntryEventListener {

    private static final String TAG = EntryGridFragment.class.getSimpleName();
    /**
     * Key under which the grid layout manager's scroll state is kept in the saved instance state.
     */
    private static final String BUNDLE_RECYCLER_LAYOUT = "parcelable.recycler.layout";

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private View mEmptyView;
    private AutoFitGridRecyclerView mRecyclerView;
    private EntryGridAdapter mAdapter;
    private EntryViewModel mViewModel;
    /**
     * Stays null when native ads are off, and getOriginalPosition and getAdjustedPosition then
     * return positions unchanged.
     */
    private AdmobRecyclerAdapterWrapper mAdmobNativeAdapterWrapper;
    /**
     * Entry bundle waiting to be opened while an interstitial is on screen; initIntent sets it
     * back to null after navigating.
     */
    private Bundle mPendingBundle = null;
    /**
     * Set by the preference key "on_interstitial_ad_opened" and consumed and reset by the next
     * initIntent call, so one shown interstitial is reported to one destination only.
     */
    private boolean mInterstitialAdJustShown;

    public static EntryGridFragment newInstance(Bundle bundle) {
        EntryGridFragment frag = new EntryGridFragment();
        frag.setArguments(bundle);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The fragment layout and the item layout are switched together, because the large
        // fragment layout is meant to host large items.
        int layout = R.layout.fragment_entry_grid;
        int listItemLayout = R.layout.list_item_entry_grid;

        String layoutType = PrefUtils.getLayoutType(requireContext());
        if (Objects.equals("layout_type_large", layoutType)) {
            layout = R.layout.fragment_entry_large;
            listItemLayout = R.layout.list_item_entry_large;
        }

        View view = inflater.inflate(layout, container, false);

        mSwipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        mRecyclerView = view.findViewById(R.id.entry_grid);
        mEmptyView = view.findViewById(R.id.empty_view);

        mSwipeRefreshLayout.setColorSchemeResources(AppUtils.getSwipeRefreshColor(requireActivity(), true));
        mSwipeRefreshLayout.setProgressBackgroundColorSchemeResource(AppUtils.getSwipeRefreshColor(requireActivity(), false));
        mSwipeRefreshLayout.setOnRefreshListener(this);

        mAdapter = new EntryGridAdapter(requireActivity(), listItemLayout, this);

        // Drawer position 2 turns off pull-to-refresh; initiateRefresh also skips every refresh
        // for that position.
        int position = requireArguments().getInt("position");
        mSwipeRefreshLayout.setEnabled(!Objects.equals(position, 2));

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The adapter is attached before subscribeUi runs, so the first submitted page reaches the
        // grid through whichever adapter was chosen.
        if (isShowAdMobNativeAds()) {
            setupAdMobNativeAds(requireActivity(), mAdapter);
        } else {
            setupRecyclerView(mAdapter);
        }

        mViewModel = new ViewModelProvider(this).get(EntryViewModel.class);
        mViewModel.loadPagedEntries(requireArguments());
        subscribeUi(mViewModel);

        // Automatic refresh only starts work for a feed or category not yet flagged as refreshed;
        // the work observers in subscribeUi set those flags when the work finishes.
        initiateRefresh(true /*auto*/);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves the layout manager's scroll position so onViewStateRestored can put it back after
        // recreation.
        if (mRecyclerView != null && mRecyclerView.getLayoutManager() != null) {
            outState.putParcelable(BUNDLE_RECYCLER_LAYOUT, mRecyclerView.getLayoutManager().onSaveInstanceState());
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Runs after onViewCreated has set the adapter; on first creation the bundle is null and
        // nothing is restored.
        if (savedInstanceState != null) {
            if (mRecyclerView != null && mRecyclerView.getLayoutManager() != null) {
                Parcelable savedRecyclerLayoutState = savedInstanceState.getParcelable(BUNDLE_RECYCLER_LAYOUT);
                mRecyclerView.getLayoutManager().onRestoreInstanceState(savedRecyclerLayoutState);
            }
        }
    }

    /**
     * Copies the list's context (drawer position, category, feed) from the fragment arguments plus
     * the chosen entry's fields. initIntent reads position, entry_id, title, b_url and
     * is_open_in_browser from it, and the whole bundle goes to the detail activity as "i_bundle".
     * isOpenInBrowser is stored as an int, and only the value 1 becomes true.
     */
    private Bundle getEntryBundle(EntryEntity entry) {
        Bundle bundle = new Bundle();

        bundle.putInt("position", requireArguments().getInt("position"));
        bundle.putBoolean("is_category", requireArguments().getBoolean("is_category"));
        bundle.putInt("cat_id", requireArguments().getInt("cat_id"));
        bundle.putString("cat_title", requireArguments().getString("cat_title", ""));
        bundle.putInt("feed_id", requireArguments().getInt("feed_id"));
        bundle.putString("feed_title", requireArguments().getString("feed_title", ""));

        bundle.putInt("entry_id", entry.id);
        bundle.putString("post_id", entry.postId);
        bundle.putString("title", entry.title);
        bundle.putString("thumb_url", entry.thumbUrl);
        bundle.putString("b_url", entry.url);
        bundle.putBoolean("is_open_in_browser", (entry.isOpenInBrowser==1));

        return bundle;
    }

    /**
     * The position comes from the grid, so with ads it counts ad cells; getEntry maps it back to
     * the source list and returns null for anything it cannot resolve, which is ignored here.
     */
    @Override
    public void onSelected(int position) {
        EntryEntity entry = getEntry(position);
        if (entry == null) return;

        mPendingBundle = getEntryBundle(entry);

        // With an interstitial ready, navigation is deferred: the bundle stays in mPendingBundle
        // until the preference listener sees "on_interstitial_ad_closed" and calls initIntent.
        if (isInterstitialLoaded(requireActivity()))
            showInterstitialAd(requireActivity());
        else
            initIntent(mPendingBundle);
    }

    /**
     * Opens the entry described by the bundle, either in a web view or custom tab when it is
     * marked for the browser, or in a detail activity, and then clears the pending bundle and logs
     * the selection.
     */
    private void initIntent(Bundle bundle) {
        Intent intent = new Intent();
        int navDrawerPosition = bundle.getInt("position");
        int entryId = bundle.getInt("entry_id");
        String entryTitle = bundle.getString("title");
        String entryUrl = bundle.getString("b_url");
        boolean isOpenInBrowser = bundle.getBoolean("is_open_in_browser");

        // Flag passed to the destination: true when remote config enables the just-shown check and
        // an interstitial opened since the last navigation, or when this fragment's own arguments
        // already carry it.
        boolean isInterstitialLoaded = ((RemoteConfig.isCheckInterstitialJustShown() && mInterstitialAdJustShown) ||
                requireArguments().getBoolean("is_interstitial_loaded"));

        // Reset before navigating so the next selection without an interstitial is not reported as
        // having shown one.
        mInterstitialAdJustShown = false;

        if (isOpenInBrowser) {
            if (RemoteConfig.isUseCustomWebView()) {
                Bundle b = new Bundle();
                b.putInt("entry_id", entryId);
                b.putString("b_url", entryUrl);
                b.putBoolean("is_interstitial_loaded", isInterstitialLoaded);

                AppUtils.customWebView(requireActivity(), b);
            } else {
                AppUtils.chromeCustomTabs(requireActivity(), entryUrl);
            }

            // An external browser reports nothing back, so the entry is marked read here on the
            // disk thread by looking up its url by id and setting unread to 0 in both the entry
            // and search tables. Any exception is caught and only printed in debug builds.
            new AppExecutors().diskIO().execute(()->{
                try {
                    // mark entry as read immediately
                    Context context = requireActivity().getApplicationContext();
                    DataRepository repo = ((MyApplication) context).getRepository();
                    String url = repo.getEntryUrlById(entryId);
                    List<String> urls = Collections.singletonList(url);
                    repo.updateEntriesUnreadByUrl(0, urls);
                    repo.updateSearchEntriesUnreadByUrl(0, urls);
                    if (BuildConfig.DEBUG) Timber.d("url: %s marked as read!", url);
                } catch (Exception e) {
                    if (BuildConfig.DEBUG) e.printStackTrace();
                }
            });
        } else {
            // Remote config or drawer position 2 selects the single-entry detail screen; otherwise
            // the multi-entry details screen is used. Request code 101 is matched in
            // onActivityResult.
            if (RemoteConfig.getIsSingleEntryDetailLayout() ||
                    Objects.equals(navDrawerPosition, 2)) {
                intent.setClass(requireContext(), EntryDetailActivity.class);
                intent.putExtra("is_single_layout", true);
            } else {
                intent.setClass(requireContext(), EntryDetailsActivity.class);
            }
            intent.putExtra("i_bundle", bundle);
            intent.putExtra("is_interstitial_loaded", isInterstitialLoaded);
            startActivityForResult(intent, 101);
        }
        // Cleared so a later "on_interstitial_ad_closed" event does not open this entry a second
        // time.
        mPendingBundle = null;

        MyAnalytics.selectContent(requireContext(), entryTitle, entryUrl, TAG);
        if (BuildConfig.DEBUG)
            Timber.d("selectedEntry() " +
                            "\nentryId= %s, \nentryTitle= %s, \nentryUrl= %s",
                    entryId, entryTitle, entryUrl);
    }

    /**
     * Only a MainActivity host can load interstitials; any other host gives false, so onSelected
     * navigates immediately.
     */
    private boolean isInterstitialLoaded(Activity activity) {
        if (activity != null && activity instanceof MainActivity)
            return ((MainActivity) activity).isInterstitialAdLoaded();
        else
            return false;
    }

    private void showInterstitialAd(Activity activity) {
        if (activity != null && activity instanceof MainActivity)
            ((MainActivity) activity).showInterstitialAd(activity);
    }

    /**
     * Long-press action: builds a share bundle from the entry, using its url for both url
     * arguments, and shows the share dialog as a child fragment.
     */
    @Override
    public void onContextMenuAction(int position) {
        EntryEntity entry = getEntry(position);
        if (entry == null) return;

        Bundle shareBundle = AppUtils.createShareBundle(
                entry.postId, entry.title, entry.url, entry.thumbUrl, entry.url, getString(R.string.scheme_my_app));
        ShareDialogFragment fragment = ShareDialogFragment.newInstance(shareBundle);
        fragment.show(getChildFragmentManager(), fragment.getTag());

        if (BuildConfig.DEBUG) {
            Timber.tag(TAG).d("onContextMenuAction() postId= %s \ntitle= %s \nurl= %s",
                    entry.postId, entry.title, entry.url);
        }
    }

    /**
     * Observers use the view lifecycle owner, so they stop with onDestroyView and are not doubled
     * when the view is recreated.
     */
    @SuppressWarnings("ConstantConditions")
    private void subscribeUi(EntryViewModel viewModel) {
        viewModel.getPagedEntries().observe(getViewLifecycleOwner(), pagedList -> {
            if (pagedList == null) return;

            if (mAdapter != null)
                mAdapter.submitList(pagedList);
        });

        // listen to work status
        // handle visibility of progress bar
        int catId = requireArguments().getInt("cat_id");
        // The work tag carries the category id, e.g. cat_id 7 gives "tag_cat_feeds_refresh_work7".
        // Only the first WorkInfo is read; when it finishes the category is flagged as refreshed,
        // so later automatic refreshes skip it.
        viewModel.getWorkInfo("tag_cat_feeds_refresh_work" + catId).observe(getViewLifecycleOwner(), workInfos -> {
            if (workInfos == null || workInfos.isEmpty()) return;
            WorkInfo workInfo = workInfos.get(0);
            boolean finished = workInfo.getState().isFinished();
            if (!finished) {
                onRefreshStarted();
            } else {
                PrefUtils.setIsCategoryRefreshed(requireActivity(), catId, true);
                onRefreshComplete();
            }
        });

        int feedId = requireArguments().getInt("feed_id");
        // Same handling for the feed's work; with no feed_id argument getInt returns 0 and the tag
        // ends in "0".
        viewModel.getWorkInfo("tag_feed_refresh_work" + feedId).observe(getViewLifecycleOwner(), workInfos -> {
            if (workInfos == null || workInfos.isEmpty()) return;
            WorkInfo workInfo = workInfos.get(0);
            boolean finished = workInfo.getState().isFinished();
            if (!finished) {
                onRefreshStarted();
            } else {
                PrefUtils.setIsFeedRefreshed(requireContext(), feedId, true);
                onRefreshComplete();
            }
        });
    }

    /**
     * After the multi-entry details screen returns, the grid scrolls to the last entry viewed
     * there. That index is read from preferences, translated to a grid position and then reset to
     * 0.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (Objects.equals(requestCode, 101)) {
            int navDrawerPosition = requireArguments().getInt("position");

            if (!RemoteConfig.getIsSingleEntryDetailLayout() &&
                    !Objects.equals(navDrawerPosition, 2)) {

                int feedId = requireArguments().getInt("feed_id", -1);
                int catId = requireArguments().getInt("cat_id", -1);
                int position;
                // A feed id takes priority over a category id; both default to -1 here, so with
                // neither present no scroll happens.
                if (feedId > 0) {
                    position = PrefUtils.getCurrentListPositionFeed(requireContext(), feedId);
                    setScrollToPosition(getAdjustedPosition(position));
                    PrefUtils.setCurrentListPositionFeed(requireContext(), feedId, 0);
                } else if (catId > 0) {
                    position = PrefUtils.getCurrentListPositionCat(requireContext(), catId);
                    setScrollToPosition(getAdjustedPosition(position));
                    PrefUtils.setCurrentListPositionCat(requireContext(), catId, 0);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Registered in onResume and unregistered in onDestroyView, so it keeps receiving keys while
     * the fragment is paused; the isAdded, isDetached and isRemoving check drops events once the
     * fragment is leaving.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener mPrefListener =
            (sharedPreferences, key) -> {

                final String[] filter = {
                        "pref_toolbar_clicked",
                        "scroll_entry_list_to_top",
                        "on_interstitial_ad_opened",
                        "on_interstitial_ad_closed"
                };

                if (!isAdded() || isDetached() || isRemoving()) return;

                // Checking the filter first keeps a null key out of the string switch, which would
                // throw; Arrays.asList(filter).contains(null) is false because the array has no
                // null element.
                if (Arrays.asList(filter).contains(key)) {
                    switch (key) {
                        case "pref_toolbar_clicked":
                        case "scroll_entry_list_to_top":
                            scrollToTop();
                            break;
                        case "on_interstitial_ad_opened":
                            mInterstitialAdJustShown = true;
                            break;
                        case "on_interstitial_ad_closed":
                            // Navigation resumes only when a selection is pending. The zero-delay
                            // post runs it on the main looper after this callback returns, and the
                            // runnable checks isAdded again because the fragment may have gone in
                            // between.
                            if (mPendingBundle != null && !mPendingBundle.isEmpty()) {
                                Handler handler = new Handler(Looper.getMainLooper());
                                handler.postDelayed(() -> {
                                    if (isAdded() && !isRemoving())
                                        initIntent(mPendingBundle);
                                }, TimeUnit.MILLISECONDS.toMillis(0));
                            }
                            break;
                    }
                }
            };

    /**
     * Manual pull-to-refresh destroys the loaded native ads and then refreshes regardless of the
     * refreshed flags.
     */
    @Override
    public void onRefresh() {
        destroyAds();
        initiateRefresh(false /*manual*/);
    }

    @Override
    public void onResume() {
        super.onResume();
        PrefUtils.registerOnSharedPreferenceChangeListener(requireContext(), mPrefListener);
    }

    /**
     * Hides the spinner when leaving the screen; the hide is posted with a delay by
     * onRefreshComplete.
     */
    @Override
    public void onPause() {
        super.onPause();
        onRefreshComplete();
    }

    @Override
    public void onDestroyView() {
        destroyAds();
        PrefUtils.unregisterOnSharedPreferenceChangeListener(requireContext(), mPrefListener);
        super.onDestroyView();
    }

    private void destroyAds() {
        if (mAdmobNativeAdapterWrapper != null)
            mAdmobNativeAdapterWrapper.destroyAds();
    }

    /**
     * Native ads need the entry-grid remote flag. Plain category lists (not drawer position 2, no
     * feed id, no is_refresh_category) also need the category-list ads flag.
     */
    private boolean isShowAdMobNativeAds() {
        int position = requireArguments().getInt("position");
        int feedId = requireArguments().getInt("feed_id", -1);
        boolean isRefreshCategory = requireArguments().getBoolean("is_refresh_category");

        if (Objects.equals(position, 2) || feedId > 0 || isRefreshCategory)
            return RemoteConfig.isShowNativeAdsEntryGrid(requireContext());
        else
            return (RemoteConfig.isShowNativeAdsEntryGrid(requireContext()) &&
                    RemoteConfig.isShowAdsInEntryListCategories());
    }

    /**
     * Builds the ad wrapper around the entry adapter: debug builds use test device ids, release
     * builds use the remote ad unit id or a fallback. First ad index, items between ads and ad
     * limit come from remote config. Any exception falls back to the plain adapter so the grid
     * still shows entries.
     */
    private void setupAdMobNativeAds(@NonNull Activity a, @NonNull RecyclerView.Adapter originalAdapter) {
        try {
            if (BuildConfig.DEBUG) {
                String[] testDevicesIds = {getString(R.string.device_id), "B3EEABB8EE11C2BE770B684D95219ECB"};
                mAdmobNativeAdapterWrapper = new AdmobRecyclerAdapterWrapper(a, testDevicesIds);
            } else {
                String adUnitId = RemoteConfig.getAdMobNativeIdEntryGrid();
                if (TextUtils.isEmpty(adUnitId))
                    adUnitId = "ca-app-pub-00xxxxx00xxxxx00/00xx00xx00";
                mAdmobNativeAdapterWrapper = new AdmobRecyclerAdapterWrapper(a, adUnitId);
            }

            mAdmobNativeAdapterWrapper.setFirstAdIndex(RemoteConfig.getFirstAdIndexEntryGrid());
            mAdmobNativeAdapterWrapper.setNoOfDataBetweenAds(RemoteConfig.getNumOfDataBetweenAdsEntryGrid());
            mAdmobNativeAdapterWrapper.setLimitOfAds(RemoteConfig.getAdsLimitEntryGrid());

            NativeAdLayoutContext layoutContext = new NativeAdLayoutContext() {
                @Override
                public void bind(NativeAdView nativeAdView, NativeAd nativeAd) {
                    try {
                        // Filling an ad view is wrapped so one failing ad does not break binding
                        // of the grid.
                        AdUtils.populateAdMobNativeAdView(nativeAd, nativeAdView);
                    } catch (Exception e) {
                        if (BuildConfig.DEBUG) e.printStackTrace();
                    }
                }
            };

            int adMobLayout = R.layout.native_ad_admob_card_small;

            // The ad card size follows the same layout type as onCreateView, so ads match the
            // entry cells around them.
            String layoutType = PrefUtils.getLayoutType(requireContext());
            if (Objects.equals("layout_type_large", layoutType))
                adMobLayout = R.layout.native_ad_admob_card_large;
            layoutContext.setAdLayoutId(adMobLayout);

            mAdmobNativeAdapterWrapper.setAdsLayoutContext(layoutContext);

            // Set the AdmobNativeWrapper as the content adapter but it behaves exactly the same
            // as a normal Adapter.
            mAdmobNativeAdapterWrapper.setAdapter(originalAdapter);

            setupRecyclerView(mAdmobNativeAdapterWrapper);

        } catch (Exception e) {
            if (BuildConfig.DEBUG) e.printStackTrace();
            setupRecyclerView(mAdapter);
        }
    }

    /**
     * Does nothing until mViewModel is set. Auto mode refreshes a feed (feedId > 0) or, with
     * is_refresh_category, a category, only when not yet flagged as refreshed, so plain category
     * lists never auto refresh. Manual mode refreshes the feed if there is one, otherwise the
     * category. Drawer position 2 never refreshes.
     */
    private void initiateRefresh(boolean isAutoRefresh) {
        if (mViewModel != null) {
            int position = requireArguments().getInt("position");
            int feedId = requireArguments().getInt("feed_id", -1);
            int catId = requireArguments().getInt("cat_id", -1);
            boolean isCategory = requireArguments().getBoolean("is_category");
            boolean isRefreshCategory = requireArguments().getBoolean("is_refresh_category");

            if (isAutoRefresh) {
                if (!Objects.equals(position, 2)) {
                    if (feedId > 0) {
                        if (!PrefUtils.isFeedRefreshed(requireContext(), feedId))
                            mViewModel.refreshFeed(feedId);

                    } else if (isRefreshCategory) {
                        if (!PrefUtils.isCategoryRefreshed(requireContext(), catId))
                            mViewModel.refreshCatFeeds(catId, isCategory);
                    }
                }
            } else {
                if (!Objects.equals(position, 2)) {
                    if (feedId > 0)
                        mViewModel.refreshFeed(feedId);
                    else
                        mViewModel.refreshCatFeeds(catId, isCategory);
                }
            }
        }
    }

    /**
     * The spinner appears 150 ms later and is skipped if already showing, so very short work that
     * completes first still ends hidden.
     */
    private void onRefreshStarted() {
        if (mSwipeRefreshLayout != null && !mSwipeRefreshLayout.isRefreshing()) {
            mSwipeRefreshLayout.postOnAnimationDelayed(() -> {
                if (mSwipeRefreshLayout != null)
                    mSwipeRefreshLayout.setRefreshing(true);
            }, 150);
        }
    }

    /**
     * The hide waits 250 ms, longer than the 150 ms show delay: if work starts and finishes at
     * once, the show runs at 150 ms and the hide at 250 ms, leaving the spinner off.
     */
    private void onRefreshComplete() {
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.postOnAnimationDelayed(() -> {
                if (mSwipeRefreshLayout != null)
                    mSwipeRefreshLayout.setRefreshing(false);
            }, 250);
        }
    }

    /**
     * Used for both the wrapper and the plain adapter, with the empty view attached either way.
     */
    private void setupRecyclerView(RecyclerView.Adapter adapter) {
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setAdapter(adapter);
        mRecyclerView.setEmptyView(mEmptyView);
    }

    /**
     * Any exception from the lookup gives null, which onSelected and onContextMenuAction treat as
     * nothing to act on.
     */
    private EntryEntity getEntry(int position) {
        EntryEntity entry = null;

        try {
            entry = mAdapter.getEntry(getOriginalPosition(position));

        } catch (Exception e) {
            if (BuildConfig.DEBUG) e.printStackTrace();
        }
        return entry;
    }

    /**
     * Maps a grid position to a source list index. No translation is needed without a wrapper or
     * before any ad has been fetched; otherwise the calculator uses the fetching-ads count and the
     * source item count. On an exception the position is returned unchanged.
     */
    private int getOriginalPosition(int position) {
        try {
            if (mAdmobNativeAdapterWrapper != null) {
                int fetchedAdsCnt = mAdmobNativeAdapterWrapper.getFetchedAdsCount();
                if (fetchedAdsCnt == 0) return position;

                AdmobAdapterCalculator adapterCalc = mAdmobNativeAdapterWrapper.getAdapterCalculator();

                int fetchingAdsCnt = mAdmobNativeAdapterWrapper.getFetchingAdsCount();
                int sourceCnt = mAdmobNativeAdapterWrapper.getAdapter().getItemCount();

                return adapterCalc.getOriginalContentPosition(position, fetchingAdsCnt, sourceCnt);
            }
        } catch (Exception e) {
            if (BuildConfig.DEBUG) e.printStackTrace();
        }
        return position;
    }

    /**
     * The reverse mapping, from a source index to a grid position. Unlike getOriginalPosition it
     * does not return early when no ads have been fetched and leaves that case to the calculator.
     */
    private int getAdjustedPosition(int position) {
        try {
            if (mAdmobNativeAdapterWrapper != null) {
                AdmobAdapterCalculator adapterCalc = mAdmobNativeAdapterWrapper.getAdapterCalculator();
                int fetchingAdsCnt = mAdmobNativeAdapterWrapper.getFetchingAdsCount();

                return adapterCalc.translateSourceIndexToWrapperPosition(position, fetchingAdsCnt);
            }
        } catch (Exception e) {
            if (BuildConfig.DEBUG) e.printStackTrace();
        }
        return position;
    }

    private void scrollToTop() {
        setScrollToPosition(0);
    }

    /**
     * Null check because it can run from the preference listener or an activity result when no
     * view exists.
     */
    private void setScrollToPosition(int position) {
        if (mRecyclerView != null)
            mRecyclerView.scrollToPosition(position);
    }

}
