/*
 * Shows one paged list of feed entries with pull-to-refresh, optionally interleaved with rectangle
 * banner or native ads. Fragment arguments decide which entries the view model loads, which
 * refresh work is started and observed, and whether ads appear; position 2 turns off refresh and
 * always uses the single detail layout. A tap maps the wrapper position back to the source list,
 * keeps the entry bundle in mPendingBundle, and shows a loaded interstitial first or opens the
 * entry at once. A shared-preference listener reopens that pending bundle when the interstitial
 * closes and scrolls the list to the top on request.
 */
package feed.reader.app.ui.fragments.feed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.work.WorkInfo;

import com.clockbyte.admobadapter.AdmobAdapterCalculator;
import com.clockbyte.admobadapter.AdmobRecyclerAdapterWrapper;
import com.clockbyte.admobadapter.NativeAdLayoutContext;
import com.clockbyte.admobadapter.bannerads.AdmobBannerRecyclerAdapterWrapper;
import com.clockbyte.admobadapter.bannerads.BannerAdViewWrappingStrategyBase;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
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
import feed.reader.app.ui.adapter.feed.EntryListAdapter;
import feed.reader.app.ui.fragments.ShareDialogFragment;
import feed.reader.app.ui.view.RecyclerEmptyErrorView;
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

/*
* EntryListFragment to display list of entries, uses recycler view
* */
public class EntryListFragment extends Fragment implements
        SwipeRefreshLayout.OnRefreshListener,
        EntryListAdapter.EntryEventListener {

    /**
     * Holds whichever adapter setupRecyclerView installs: the plain entry adapter or one of the ad
     * wrappers around it, so its positions include ad rows when ads are on.
     */
    private RecyclerEmptyErrorView mRecyclerView;
    /**
     * Source adapter of entries, always created in onCreateView so onViewCreated can wrap it;
     * getEntry reads from it with source-list positions, never wrapper positions.
     */
    private EntryListAdapter mAdapter;
    /**
     * Created in onViewCreated; initiateRefresh returns early while it is still null.
     */
    private EntryViewModel mViewModel;

    /**
     * At most one of the two ad wrappers is assigned, because onViewCreated calls only one setup
     * method; the position mapping methods check the banner wrapper first, then the native one,
     * and fall back to the unchanged position when both are null.
     */
    private AdmobBannerRecyclerAdapterWrapper mAdmobBannerAdapterWrapper;
    /**
     * The native wrapper is treated by getOriginalPosition as adding no rows until at least one ad
     * has been fetched.
     */
    private AdmobRecyclerAdapterWrapper mAdmobNativeAdapterWrapper;

    private View mEmptyView;
    /**
     * Its indicator is driven by the refresh work state observed in subscribeUi, not only by the
     * user's swipe.
     */
    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Entry bundle waiting to be opened: set on each selection, read again when the
     * interstitial-closed event arrives, and set back to null at the end of initIntent.
     */
    private Bundle mPendingBundle = null;

    // set when an interstitial ad was opened, reset once the next entry is opened
    private boolean mInterstitialAdJustShown;

    /**
     * Used as the log tag and as the source name of the selection analytics event.
     */
    private static final String TAG = EntryListFragment.class.getSimpleName();

    @NonNull
    public static EntryListFragment newInstance(Bundle args) {
        // Every argument is read later with Bundle defaults, so a missing key reads as 0, false,
        // an empty title, or -1 where a default is given.
        EntryListFragment fragment = new EntryListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_entry_list, container, false);

        mSwipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        mRecyclerView = view.findViewById(R.id.entry_list);
        mEmptyView = view.findViewById(R.id.empty_view);

        // The same helper supplies both values; its boolean picks the foreground color set for the
        // spinner (true) or the spinner background (false).
        mSwipeRefreshLayout
                .setColorSchemeResources(AppUtils.getSwipeRefreshColor(requireActivity(), true));
        mSwipeRefreshLayout
                .setProgressBackgroundColorSchemeResource(
                        AppUtils.getSwipeRefreshColor(requireActivity(), false));

        mSwipeRefreshLayout.setOnRefreshListener(this);

        // Entries always use the compact item layout.
        int listItemLayout = R.layout.list_item_entry_compact;

        // The fragment passes itself as the listener, so taps and context-menu actions come back
        // to onSelected and onContextMenuAction.
        mAdapter = new EntryListAdapter(requireActivity(), listItemLayout, this);
        // With PREVENT, the recycler view does not restore saved layout state for this adapter
        // while that policy is in effect.
        mAdapter.setStateRestorationPolicy(RecyclerView.Adapter
                .StateRestorationPolicy.PREVENT);

        // The same position-2 check recurs in initiateRefresh, initIntent, onActivityResult and
        // both ad checks.
        int position = requireArguments().getInt("position");
        // no pull-to-refresh on position 2
        mSwipeRefreshLayout.setEnabled(!Objects.equals(position, 2));
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view,
                              @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Rectangle banners take precedence over native ads; if neither applies, or a setup method
        // throws, the plain adapter is installed directly.
        if (isShowAdMobRectangleBannerAds()) {
            setupAdMobRectangleBannerAds(requireActivity(), mAdapter);
        } else if (isShowAdMobNativeAds()) {
            setupAdMobNativeAds(requireActivity(), mAdapter);
        } else {
            setupRecyclerView(mAdapter);
        }

        // Scoped to this fragment through ViewModelProvider, so the same view model instance is
        // returned across configuration changes while the fragment lives.
        mViewModel = new ViewModelProvider(this).get(EntryViewModel.class);
        // Entries are selected from the fragment arguments before subscribeUi starts observing
        // them.
        mViewModel.loadPagedEntries(requireArguments());

        subscribeUi(mViewModel);

        // refresh the feed/category feeds if required
        initiateRefresh(true);
    }

    @NonNull
    private Bundle getEntryBundle(@NonNull EntryEntity e) {
        // Copies the list context from the fragment arguments and the tapped entry's fields into a
        // new bundle; initIntent reads position, entry_id, title, b_url and is_open_in_browser
        // back from it and forwards the whole bundle as i_bundle. isOpenInBrowser is stored as an
        // int, so only the value 1 yields true.
        Bundle bundle = new Bundle();
        bundle.putInt("position", requireArguments().getInt("position"));
        bundle.putBoolean("is_category", requireArguments().getBoolean("is_category"));
        bundle.putInt("cat_id", requireArguments().getInt("cat_id"));
        bundle.putString("cat_title", requireArguments().getString("cat_title", ""));
        bundle.putInt("feed_id", requireArguments().getInt("feed_id"));
        bundle.putString("feed_title", requireArguments().getString("feed_title", ""));
        bundle.putInt("entry_id", e.id);
        bundle.putString("post_id", e.postId);
        bundle.putString("title", e.title);
        bundle.putString("thumb_url", e.thumbUrl);
        bundle.putString("b_url", e.url);
        bundle.putBoolean("is_open_in_browser", e.isOpenInBrowser == 1);
        return bundle;
    }

    // callback from EntryListAdapter.onSelected(),
    // launches EntryDetailsActivity/EntryDetailActivity or opens the entry url in custom tabs/web view
    @Override
    public void onSelected(int position) {
        // The adapter position may include ad rows, so getEntry maps it first; a null result means
        // the position could not be read and the tap is ignored.
        final EntryEntity e = getEntry(position);
        if (null == e) return;

        // Kept in the field so the interstitial-closed preference event can open this entry after
        // the ad.
        mPendingBundle = getEntryBundle(e);

        // The entry opening is deferred only when the host is MainActivity and it reports a loaded
        // interstitial; otherwise it opens immediately.
        if (isInterstitialLoaded(requireActivity())) {
            showInterstitialAd(requireActivity());
        } else {
            initIntent(mPendingBundle);
        }
    }

    /**
     * Opens the entry described by the bundle: in-browser entries go to the custom web view or
     * custom tabs and are marked read on the disk executor, all others start a detail activity
     * with request code 101 so onActivityResult can restore the list position. Both paths clear
     * mPendingBundle and log the selection.
     */
    private void initIntent(@NonNull Bundle bundle) {
        Intent intent = new Intent();

        int navPos = bundle.getInt("position");
        int entryId = bundle.getInt("entry_id");
        String entryTitle = bundle.getString("title");
        String entryUrl = bundle.getString("b_url");
        boolean isOpenInCustomTab = bundle.getBoolean("is_open_in_browser");

        // checking if interstitial ad was just shown or loaded
        boolean isInterstitialLoaded = false;
        // Evaluates as (remote check && just-shown flag) || argument flag, because && binds
        // tighter than ||; for example, with the remote check off but is_interstitial_loaded true
        // in the arguments, the result is still true.
        if (RemoteConfig.isCheckInterstitialJustShown() && mInterstitialAdJustShown ||
                requireArguments().getBoolean("is_interstitial_loaded")
        ) {
            isInterstitialLoaded = true;
        }

        // reset
        mInterstitialAdJustShown = false;

        if (isOpenInCustomTab) {
            // The custom web view receives only the entry id, url and interstitial flag, not the
            // full entry bundle.
            if (RemoteConfig.isUseCustomWebView()) {
                Bundle b = new Bundle();
                b.putInt("entry_id", entryId);
                b.putString("b_url", entryUrl);
                b.putBoolean("is_interstitial_loaded", isInterstitialLoaded);
                AppUtils.customWebView(requireActivity(), b);
            } else {
                AppUtils.chromeCustomTabs(requireActivity(), entryUrl);
            }

            // mark the entry as read
            new AppExecutors().diskIO().execute(() -> {
                // The url is looked up again by entry id and marked read (unread value 0) in both
                // the entries and the search entries; failures are only printed in debug builds
                // and do not stop the entry from opening.
                try {
                    Context appContext = requireActivity().getApplicationContext();
                    DataRepository repo = ((MyApplication) appContext).getRepository();
                    String url = repo.getEntryUrlById(entryId);
                    List<String> list = Collections.singletonList(url);
                    repo.updateEntriesUnreadByUrl(0, list);
                    repo.updateSearchEntriesUnreadByUrl(0, list);
                    if (BuildConfig.DEBUG) Timber.d("url: %s marked as read!", url);
                } catch (Exception e) {
                    if (BuildConfig.DEBUG) e.printStackTrace();
                }
            });
        } else {
            Class<?> entryDetailActivity;
            // Position 2 always gets the single-entry detail screen regardless of the remote flag,
            // and only that branch adds is_single_layout.
            if (RemoteConfig.getIsSingleEntryDetailLayout() ||
                    Objects.equals(navPos, 2)) {
                entryDetailActivity = EntryDetailActivity.class;

                intent.setClass(requireContext(), entryDetailActivity);
                intent.putExtra("is_single_layout", true);
            } else {
                entryDetailActivity = EntryDetailsActivity.class;
                intent.setClass(requireContext(), entryDetailActivity);
            }

            // The detail activity receives the whole entry bundle under i_bundle.
            intent.putExtra("i_bundle", bundle);

            // whether an interstitial ad was just shown or loaded
            intent.putExtra("is_interstitial_loaded", isInterstitialLoaded);

            // Request code 101 is matched in onActivityResult to restore the scroll position after
            // returning.
            startActivityForResult(intent, 101);
        }

        // Cleared after every open, so a later interstitial-closed event does not reopen the same
        // entry.
        mPendingBundle = null;

        // logging overall entry selected event
        MyAnalytics.selectContent(requireContext(), entryTitle, entryUrl, TAG);

        if (BuildConfig.DEBUG) {
            Timber.d("selectedEntry() \nentryId= %s, \nentryTitle= %s, \nentryUrl= %s",
                    entryId, entryTitle, entryUrl);
        }
    }

    /**
     * Returns false for a null activity or any host other than MainActivity, and the tap then
     * opens the entry directly.
     */
    private boolean isInterstitialLoaded(@Nullable Activity a) {
        boolean result = false;

        if (null != a && a instanceof MainActivity) {
            result = ((MainActivity) a).isInterstitialAdLoaded();
        }

        return result;
    }

    private void showInterstitialAd(@Nullable Activity a) {
        // Reached only after isInterstitialLoaded returned true, so the host is already known to
        // be MainActivity; the check repeats that guard.
        if (null != a && a instanceof MainActivity) {
            ((MainActivity) a).showInterstitialAd(a);
        }
    }

    // callback from EntryListAdapter.onContextMenuAction(), for sharing an entry
    @Override
    public void onContextMenuAction(int position) {
        // The position comes from the possibly wrapped adapter, so it is mapped through getEntry
        // just like a tap.
        EntryEntity e = getEntry(position);
        if (null == e) return;

        Bundle b = AppUtils.createShareBundle(e.postId, e.title, e.url,
                e.thumbUrl, e.url, getString(R.string.scheme_my_app));

        ShareDialogFragment fragment = ShareDialogFragment.newInstance(b);
        // Shown on the child fragment manager so the dialog belongs to this fragment.
        fragment.show(getChildFragmentManager(), fragment.getTag());

        if (BuildConfig.DEBUG) {
            Timber.tag(TAG).d("onContextMenuAction() postId= %s \ntitle= %s \nurl= %s",
                    e.postId, e.title, e.url);
        }
    }

    // submits the paged list of entries to the adapter, and shows the refresh
    // indicator based on the refresh work's state
    private void subscribeUi(@NonNull EntryViewModel viewModel) {
        // Observed with the view lifecycle owner, so these observers stop with the view and are
        // added again on the next onViewCreated.
        viewModel.getPagedEntries().observe(getViewLifecycleOwner(), entries -> {
            if (null == entries) return;
            if (null != mAdapter) {
                mAdapter.submitList(entries);
            }
        });

        // Work tags are the fixed prefix plus the id, for example cat_id 7 gives
        // tag_cat_feeds_refresh_work7; only the first WorkInfo in the list is inspected.
        int catId = requireArguments().getInt("cat_id");
        viewModel.getWorkInfo("tag_cat_feeds_refresh_work" + catId).observe(
                    getViewLifecycleOwner(), workInfoList -> {
                if (null == workInfoList || workInfoList.isEmpty()) return;

                WorkInfo info = workInfoList.get(0);
                // Any unfinished state (enqueued, running, blocked) shows the indicator; a
                // finished one (succeeded, failed or cancelled) marks the category as refreshed,
                // so initiateRefresh skips its auto refresh afterwards.
                boolean finished = info.getState().isFinished();
                if (!finished) {
                    onRefreshStarted();
                } else {
                    PrefUtils.setIsCategoryRefreshed(requireActivity(), catId, true);
                    onRefreshComplete();
                }
            });

        // Same handling for the single-feed work; with no feed_id argument the tag ends in 0.
        int feedId = requireArguments().getInt("feed_id");
        viewModel.getWorkInfo("tag_feed_refresh_work" + feedId).observe(
                getViewLifecycleOwner(), workInfoList -> {
                    if (null == workInfoList || workInfoList.isEmpty()) return;

                    WorkInfo info = workInfoList.get(0);
                    boolean finished = info.getState().isFinished();
                    if (!finished) {
                        onRefreshStarted();
                    } else {
                        PrefUtils.setIsFeedRefreshed(requireContext(), feedId, true);
                        onRefreshComplete();
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode,
                                 int resultCode,
                                 @Nullable Intent data) {
        // Only results from the detail activity started with request code 101 are handled; other
        // codes go straight to the superclass.
        if (Objects.equals(requestCode, 101)) {
            int navPos = requireArguments().getInt("position");

            // Position restore runs only under the same condition in which initIntent started the
            // multi-entry EntryDetailsActivity.
            if (!RemoteConfig.getIsSingleEntryDetailLayout() &&
                    !Objects.equals(navPos, 2)) {
                // The feed id wins when both ids are positive; the stored value is read, turned
                // into a scroll target, then reset to 0 so it is used once.
                int feedId = requireArguments().getInt("feed_id", -1);
                int catId = requireArguments().getInt("cat_id", -1);

                // scroll to the stored list position, then reset it
                if (feedId > 0) {
                    int i = PrefUtils.getCurrentListPositionFeed(requireContext(), feedId);
                    // The stored index counts only entries, so it is translated to a wrapper
                    // position that also counts the ad rows placed before it.
                    i = getAdjustedPosition(i);
                    setScrollToPosition(i);
                    PrefUtils.setCurrentListPositionFeed(requireContext(), feedId, 0);
                } else if (catId > 0) {
                    int i = PrefUtils.getCurrentListPositionCat(requireContext(), catId);
                    i = getAdjustedPosition(i);
                    setScrollToPosition(i);
                    PrefUtils.setCurrentListPositionCat(requireContext(), catId, 0);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // callback from SwipeRefreshLayout.OnRefreshListener interface
    @Override
    public void onRefresh() {
        // Ads are released before the user-triggered refresh.
        destroyAds();
        // forcing the refresh here
        initiateRefresh(false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Resume Rectangle Banner Ads
        if (null != mAdmobBannerAdapterWrapper)
            mAdmobBannerAdapterWrapper.resumeAll();

        // Paired with the unregister call in onDestroyView rather than onPause.
        PrefUtils.registerOnSharedPreferenceChangeListener(requireContext(), mPrefListener);
    }

    @Override
    public void onPause() {
        // Pause Rectangle Banner Ads
        if (null != mAdmobBannerAdapterWrapper)
            mAdmobBannerAdapterWrapper.pauseAll();

        super.onPause();
        // Hides the refresh indicator on pause even if refresh work is still running.
        onRefreshComplete();
    }

    @Override
    public void onDestroyView() {
        // Ad views are released before the view hierarchy is destroyed.
        destroyAds();
        PrefUtils.unregisterOnSharedPreferenceChangeListener(requireContext(), mPrefListener);
        super.onDestroyView();
    }

    private void destroyAds() {
        // Each wrapper is released only if it was created, so with no ads set up this does
        // nothing.
        if (null != mAdmobBannerAdapterWrapper)
            mAdmobBannerAdapterWrapper.release();

        if (null != mAdmobNativeAdapterWrapper)
            mAdmobNativeAdapterWrapper.destroyAds();
    }

    //region // Rectangle Banner Ads
    // check if should show rectangle banner ads
    private boolean isShowAdMobRectangleBannerAds() {
        // Subscribers never see ads; for feed lists, position 2 and refresh-category lists the
        // remote ad type alone decides, while other category lists also need the category ads
        // flag.
        if (PrefUtils.hasSubscription(requireContext())) return false;

        int position = requireArguments().getInt("position");
        int feedId = requireArguments().getInt("feed_id", -1);
        boolean isRefreshCategory = requireArguments().getBoolean("is_refresh_category");
        if (Objects.equals(position, 2) || feedId > 0 || isRefreshCategory) {
            return Objects.equals("rectangle", RemoteConfig.getDefaultAdmobAdTypeEntryList());
        } else {
            // show on category entries only if enabled
            return Objects.equals("rectangle", RemoteConfig.getDefaultAdmobAdTypeEntryList()) &&
                    RemoteConfig.isShowAdsInEntryListCategories();
        }
    }

    private void setupAdMobRectangleBannerAds(@NonNull Activity a, @NonNull RecyclerView.Adapter originalAdapter) {
        try {
            // if using test device ids
            String[] testDevicesIds = {""};
            // Test device ids are registered only in debug builds.
            if (BuildConfig.DEBUG) {
                testDevicesIds = new String[] {
                        getString(R.string.device_id),
                        "B3EEABB8EE11C2BE770B684D95219ECB"
                };
            }

            // setting ad unit
            String rectangleBannerAdId = RemoteConfig.getAdMobRectangleBannerIdEntryList();
            // An empty remote value is replaced by the built-in ad unit id.
            if (TextUtils.isEmpty(rectangleBannerAdId)) {
                // fallback ad unit id
                rectangleBannerAdId = "ca-app-pub-00xxxxx00xxxxx00/00xx00xx00";
            }

            // First ad index, spacing between ads and ad limit come from the same remote settings
            // the native path uses.
            mAdmobBannerAdapterWrapper = AdmobBannerRecyclerAdapterWrapper.builder(a)
                    .setFirstAdIndex(RemoteConfig.getFirstAdIndexEntryList())
                    .setNoOfDataBetweenAds(RemoteConfig.getNumOfDataBetweenAdsEntryList())
                    .setLimitOfAds(RemoteConfig.getAdsLimitEntryList())
                    .setSingleAdUnitId(rectangleBannerAdId)
                    .setTestDeviceIds(testDevicesIds)
                    .setSingleAdSize(AdSize.MEDIUM_RECTANGLE)
                    .setAdapter(originalAdapter)
                    .setAdViewWrappingStrategy(new BannerAdViewWrappingStrategyBase() {
                        @Override
                        protected ViewGroup getAdViewWrapper(final ViewGroup parent) {
                            // Each ad gets its own inflated wrapper layout, and the ad view itself
                            // is added to the ad_container child.
                            return (ViewGroup) LayoutInflater.from(parent.getContext()).
                                    inflate(R.layout.layout_rectangle_banner_list, parent, false);
                        }

                        @Override
                        protected void addAdViewToWrapper(final ViewGroup wrapper, final AdView ad) {
                            ViewGroup adContainer = wrapper.findViewById(R.id.ad_container);
                            adContainer.addView(ad);
                        }

                        @Override
                        protected void recycleAdViewWrapper(final ViewGroup wrapper, final AdView ad) {
                            ViewGroup adContainer = wrapper.findViewById(R.id.ad_container);
                            // Removes only the first AdView child found so the wrapper can take
                            // another ad; the loop stops right after the removal, so shifted
                            // indexes are never visited.
                            for (int i = 0; i < adContainer.getChildCount(); i++) {
                                View v = adContainer.getChildAt(i);
                                if (v instanceof AdView) {
                                    adContainer.removeViewAt(i);
                                    break;
                                }
                            }
                        }
                    })
                    .build();

            // setting recycler view
            setupRecyclerView(mAdmobBannerAdapterWrapper);
        } catch (Exception e) {
            if (BuildConfig.DEBUG) e.printStackTrace();
            // Any setup failure falls back to the plain adapter, so the list still shows entries
            // without ads.
            setupRecyclerView(mAdapter);
        }
    }
    //endregion

    //region // AdMob Native Ads
    // check if should show native ads
    private boolean isShowAdMobNativeAds() {
        // Same eligibility rule as the rectangle check, but for the native ad type.
        if (PrefUtils.hasSubscription(requireContext())) return false;

        int position = requireArguments().getInt("position");
        int feedId = requireArguments().getInt("feed_id", -1);
        boolean isRefreshCategory = requireArguments().getBoolean("is_refresh_category");
        if (Objects.equals(position, 2) || feedId > 0 || isRefreshCategory) {
            return Objects.equals("native", RemoteConfig.getDefaultAdmobAdTypeEntryList());
        } else {
            // show on category entries only if enabled
            return Objects.equals("native", RemoteConfig.getDefaultAdmobAdTypeEntryList()) &&
                    RemoteConfig.isShowAdsInEntryListCategories();
        }
    }

    private void setupAdMobNativeAds(@NonNull Activity a, @NonNull RecyclerView.Adapter originalAdapter) {
        try {
            // The test device list is built in every build but used only in debug builds, where
            // the wrapper is created without the remote ad unit id.
            String[] testDevices = new String[] {
                    getString(R.string.device_id),
                    "B3EEABB8EE11C2BE770B684D95219ECB"
            };

            String adId = RemoteConfig.getAdMobNativeIdEntryList();
            if (BuildConfig.DEBUG) {
                mAdmobNativeAdapterWrapper = new AdmobRecyclerAdapterWrapper(a, testDevices);
            } else {
                mAdmobNativeAdapterWrapper = new AdmobRecyclerAdapterWrapper(a, adId);
            }

            // Same placement settings as the banner path.
            mAdmobNativeAdapterWrapper.setFirstAdIndex(RemoteConfig.getFirstAdIndexEntryList());
            mAdmobNativeAdapterWrapper.setNoOfDataBetweenAds(RemoteConfig.getNumOfDataBetweenAdsEntryList());
            mAdmobNativeAdapterWrapper.setLimitOfAds(RemoteConfig.getAdsLimitEntryList());

            NativeAdLayoutContext layoutContext = new NativeAdLayoutContext() {
                @Override
                public void bind(@NonNull NativeAdView adView, NativeAd nativeAd) {
                    // A binding error is caught per ad, so one bad native ad does not break list
                    // binding.
                    try {
                        AdUtils.populateAdMobNativeAdView(nativeAd, adView);
                    } catch (Exception e) {
                        if (BuildConfig.DEBUG) e.printStackTrace();
                    }
                }
            };

            // The ad layout and binder are configured first, then the source adapter is attached,
            // then the wrapper is installed on the list.
            layoutContext.setAdLayoutId(R.layout.native_ad_admob);
            mAdmobNativeAdapterWrapper.setAdsLayoutContext(layoutContext);
            mAdmobNativeAdapterWrapper.setAdapter(originalAdapter);
            setupRecyclerView(mAdmobNativeAdapterWrapper);
        } catch (Exception e) {
            if (BuildConfig.DEBUG) e.printStackTrace();
            setupRecyclerView(mAdapter);
        }
    }
    //endregion

    // decides what should be refreshed when the fragment first loads (autoRefresh)
    // or is refreshed by the user thereafter;
    // if the fragment corresponds to a single feed, only this feed is refreshed,
    // not the whole category
    private void initiateRefresh(boolean autoRefresh) {
        // Returns before onViewCreated has created the view model.
        if (null == mViewModel) return;

        int position = requireArguments().getInt("position");
        int feedId = requireArguments().getInt("feed_id", -1);
        int catId = requireArguments().getInt("cat_id", -1);
        boolean isCategory = requireArguments().getBoolean("is_category");
        boolean isRefreshCategory = requireArguments().getBoolean("is_refresh_category");

        // Auto refresh: a feed list refreshes until the work observer marks that feed refreshed; a
        // category list refreshes only when is_refresh_category is set and the category is not yet
        // marked. Position 2 never refreshes.
        if (autoRefresh) {
            if (!Objects.equals(position, 2)) {
                if (feedId > 0) {
                    // only if not refreshed already
                    if (!PrefUtils.isFeedRefreshed(requireContext(), feedId)) {
                        mViewModel.refreshFeed(feedId);
                    }
                } else if (isRefreshCategory) {
                    if (!PrefUtils.isCategoryRefreshed(requireContext(), catId)) {
                        mViewModel.refreshCatFeeds(catId, isCategory);
                    }
                }
            }
        } else {
            // A forced refresh ignores the refreshed flags; without a positive feed id it
            // refreshes the category even when is_refresh_category is false.
            if (!Objects.equals(position, 2)) {
                if (feedId > 0) {
                    // force refresh the feed
                    mViewModel.refreshFeed(feedId);
                } else {
                    // force refresh the category feeds
                    mViewModel.refreshCatFeeds(catId, isCategory);
                }
            }
        }
    }

    private void onRefreshStarted() {
        // wait a bit before setting refreshing to true, so that we don't see it
        // if it's only refreshing for a very short period.
        if (mSwipeRefreshLayout != null && !mSwipeRefreshLayout.isRefreshing()) {
            // The delayed action checks the field again before touching the view.
            mSwipeRefreshLayout.postOnAnimationDelayed(() -> {
                if (mSwipeRefreshLayout != null) mSwipeRefreshLayout.setRefreshing(true);
            }, 150);
        }
    }

    private void onRefreshComplete() {
        // post this too, so that the refresh indicator stays on the screen a bit longer
        if (null != mSwipeRefreshLayout) {
            // Both indicator changes are delayed, so for a refresh that finishes immediately, true
            // is applied at 150 ms and false at 250 ms, and the indicator ends hidden.
            mSwipeRefreshLayout.postOnAnimationDelayed(() -> {
                if (mSwipeRefreshLayout != null)
                    mSwipeRefreshLayout.setRefreshing(false);
            }, 250);
        }
    }

    private void setupRecyclerView(@NonNull RecyclerView.Adapter adapter) {
        // Each call installs a fresh vertical LinearLayoutManager, the given adapter and the empty
        // view.
        mRecyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setAdapter(adapter);
        mRecyclerView.setEmptyView(mEmptyView);
    }

    @Nullable
    private EntryEntity getEntry(int position) {
        EntryEntity e = null;
        // Any exception from mapping or lookup yields null, which both callers treat as no entry.
        try {
            e = mAdapter.getEntry(getOriginalPosition(position));
        } catch (Exception ex) {
            if (BuildConfig.DEBUG) ex.printStackTrace();
        }
        return e;
    }

    // maps an adapter position (including ads) to the position in the source list
    private int getOriginalPosition(int position) {
        // The banner path subtracts ad rows using the fetching-ads count; the native path returns
        // the position unchanged until an ad has been fetched. Any exception also returns the
        // position unchanged.
        try {
            if (null != mAdmobBannerAdapterWrapper) {
                AdmobAdapterCalculator adapterCalc = mAdmobBannerAdapterWrapper.getAdapterCalculator();
                int adsCount = mAdmobBannerAdapterWrapper.getFetchingAdsCount();
                int dataCount = mAdmobBannerAdapterWrapper.getAdapter().getItemCount();
                return adapterCalc.getOriginalContentPosition(position, adsCount, dataCount);
            } else if (null != mAdmobNativeAdapterWrapper) {
                int adsCount = mAdmobNativeAdapterWrapper.getFetchedAdsCount();
                if (adsCount == 0) return position;
                AdmobAdapterCalculator adapterCalc = mAdmobNativeAdapterWrapper.getAdapterCalculator();
                int fetchingAdsCount = mAdmobNativeAdapterWrapper.getFetchingAdsCount();
                int dataCount = mAdmobNativeAdapterWrapper.getAdapter().getItemCount();
                return adapterCalc.getOriginalContentPosition(position, fetchingAdsCount, dataCount);
            }
        } catch (Exception e) {
            if (BuildConfig.DEBUG) e.printStackTrace();
        }
        return position;
    }

    // maps a source list position to the adapter position (including ads)
    private int getAdjustedPosition(int position) {
        // Inverse of getOriginalPosition; with no ad wrapper, or on an exception, the index is
        // returned as it is.
        try {
            if (null != mAdmobBannerAdapterWrapper) {
                AdmobAdapterCalculator adapterCalc = mAdmobBannerAdapterWrapper.getAdapterCalculator();
                int adsCount = mAdmobBannerAdapterWrapper.getFetchingAdsCount();
                return adapterCalc.translateSourceIndexToWrapperPosition(position, adsCount);
            } else if (null != mAdmobNativeAdapterWrapper) {
                AdmobAdapterCalculator adapterCalc = mAdmobNativeAdapterWrapper.getAdapterCalculator();
                int fetchingAdsCount = mAdmobNativeAdapterWrapper.getFetchingAdsCount();
                return adapterCalc.translateSourceIndexToWrapperPosition(position, fetchingAdsCount);
            }
        } catch (Exception e) {
            if (BuildConfig.DEBUG) e.printStackTrace();
        }
        return position;
    }

    // scroll the item list to the top position
    private void scrollToTop() {
        setScrollToPosition(0);
    }

    // scroll the item list to the passed position
    private void setScrollToPosition(int position) {
        // Does nothing before the view has been created or after the field is left unset.
        if (null != mRecyclerView) {
            mRecyclerView.scrollToPosition(position);
        }
    }

    // pref change listener to scroll list to top when the toolbar is clicked or a scroll
    // is requested, and to track the interstitial ad being opened/closed
    private final SharedPreferences.OnSharedPreferenceChangeListener mPrefListener =
            (sharedPreferences, key) -> {
                // Only these four keys are handled; every other preference change returns
                // immediately.
                String[] filter = {
                        "pref_toolbar_clicked",
                        "scroll_entry_list_to_top",
                        "on_interstitial_ad_opened",
                        "on_interstitial_ad_closed",
                };

                // Events are ignored while the fragment is not attached or is being removed.
                if (!isAdded() || isDetached() || isRemoving() ||
                        // not checking for this pref key
                        !Arrays.asList(filter).contains(key)) return;

                switch (key) {
                    case "pref_toolbar_clicked":
                    case "scroll_entry_list_to_top":
                        // scroll list to top
                        scrollToTop();
                        break;
                    case "on_interstitial_ad_opened":
                        // Remembered so the next initIntent reports the interstitial as just shown
                        // when the remote check is enabled.
                        mInterstitialAdJustShown = true;
                        break;
                    case "on_interstitial_ad_closed":
                        // open the entry that was selected before the ad was shown
                        if (null != mPendingBundle && !mPendingBundle.isEmpty()) {
                            // Posted to the main looper with zero delay, so the entry opens after
                            // the current preference callback returns; the fragment state is
                            // checked again when the task runs, and mPendingBundle is read at that
                            // moment, not when posted.
                            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                if (isAdded() && !isRemoving()) {
                                    initIntent(mPendingBundle);
                                }
                            }, TimeUnit.MILLISECONDS.toMillis(0));
                        }
                        break;
                    default:
                        break;
                }
            };
}
