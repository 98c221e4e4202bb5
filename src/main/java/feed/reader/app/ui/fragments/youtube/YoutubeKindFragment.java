/*
 * Shows a paged list of videos for one kind, identified by a numeric id, a unique id and a channel
 * flag, optionally mixing banner or native ads into the rows, and opens or shares the video a user
 * picks. onCreateView reads the three identifiers and builds the adapter. onViewCreated picks the
 * ad wrapper, hooks the bottom-of-list load-more trigger, asks the view model for paged videos and
 * observes its list and its refresh and load-more work states. A tap stores the video in
 * mPendingBundle. If an interstitial is ready the video opens only after a preference change
 * reports the ad closed; otherwise it opens at once. The ad wrapper fields are shared with
 * getOriginalPosition, which turns list positions into adapter positions.
 */
package feed.reader.app.ui.fragments.youtube;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.view.MenuProvider;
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
import feed.reader.app.R;
import feed.reader.app.db.entity.modules.youtube.YoutubeVideoEntity;
import feed.reader.app.ui.activities.MainActivity;
import feed.reader.app.ui.adapter.youtube.YoutubeKindAdapter;
import feed.reader.app.ui.fragments.ShareDialogFragment;
import feed.reader.app.ui.view.RecyclerEmptyErrorView;
import feed.reader.app.ui.viewmodel.youtube.YoutubeViewModel;
import feed.reader.app.util.AdUtils;
import feed.reader.app.util.AppUtils;
import feed.reader.app.util.NetworkUtils;
import feed.reader.app.util.PrefUtils;
import feed.reader.app.util.RemoteConfig;

import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * Acts as the swipe-to-refresh listener, the adapter's tap and long-press callback, and a menu
 * provider registered against the view lifecycle.
 */
public class YoutubeKindFragment extends Fragment implements
        SwipeRefreshLayout.OnRefreshListener,
        YoutubeKindAdapter.YoutubeKindListener,
        MenuProvider {

    /**
     * Bundle key for the layout manager's state, written in onSaveInstanceState and read back in
     * onViewStateRestored.
     */
    private static final String BUNDLE_RECYCLER_LAYOUT = "parcelable.recycler.layout";
    /**
     * Passed to analytics in initIntent as the label for where the selection came from.
     */
    private static final String TAG = YoutubeKindFragment.class.getSimpleName();

    /**
     * Video bundle waiting for an interstitial to close; initIntent sets it back to null, and the
     * preference listener only acts while it is non-null and non-empty.
     */
    private Bundle mPendingBundle = null;

    /**
     * At most one of the two wrappers is built, in onViewCreated, and both are released and nulled
     * in onDestroyView.
     */
    private AdmobBannerRecyclerAdapterWrapper mAdmobBannerAdapterWrapper;
    private AdmobRecyclerAdapterWrapper mAdmobNativeAdapterWrapper;

    private View mEmptyView;
    private ProgressBar mLoadMoreBar;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerEmptyErrorView mRecyclerView;

    private YoutubeKindAdapter mAdapter;
    private YoutubeViewModel mViewModel;

    /**
     * The three identifiers are always read and written under the keys "kind_id", "unique_id" and
     * "is_channel"; mIsChannel is 1 for a channel and anything else otherwise.
     */
    private int mKindId;
    private String mKindUniqueId;
    private int mIsChannel;

    /**
     * Uses the same bundle keys as onSaveInstanceState, so onCreateView can read either source the
     * same way.
     */
    public static YoutubeKindFragment newInstance(
            int id, String uniqueId, int isChannel) {
        YoutubeKindFragment frag = new YoutubeKindFragment();
        Bundle b = new Bundle();
        b.putInt("kind_id", id);
        b.putString("unique_id", uniqueId);
        b.putInt("is_channel", isChannel);
        frag.setArguments(b);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(
                R.layout.fragment_mav_list, container, false);
        // Saved state takes priority over the arguments, with defaults 0, "" and 1 for missing
        // keys. If neither bundle exists the fields keep Java defaults, so mIsChannel becomes 0
        // rather than 1.
        if (savedInstanceState != null) {
            mKindId = savedInstanceState.getInt("kind_id",
                    0);
            mKindUniqueId = savedInstanceState.getString("unique_id",
                    "");
            mIsChannel = savedInstanceState.getInt("is_channel",
                    1);
        } else if (getArguments() != null) {
            mKindId = getArguments().getInt("kind_id",
                    0);
            mKindUniqueId = getArguments().getString("unique_id",
                    "");
            mIsChannel = getArguments().getInt("is_channel",
                    1);
        }
        mSwipeRefreshLayout = view
                .findViewById(R.id.swipe_refresh_layout_mav);
        mRecyclerView = view.findViewById(R.id.mav_list);
        mLoadMoreBar = view.findViewById(R.id.loadMoreBar);
        mEmptyView = view.findViewById(R.id.empty_view);
        ImageView emptyIcon = view.findViewById(
                R.id.empty_icon
        );
        // The layout may lack the icon view, so the drawable is only set when it is found.
        if (emptyIcon != null) {
            Drawable drawable = AppCompatResources
                    .getDrawable(requireActivity(),
                            R.drawable.ic_tv_play_24dp);
            emptyIcon.setImageDrawable(drawable);
        }
        if (mSwipeRefreshLayout != null) {
            // The two color lookups differ only in the boolean flag: one result colors the
            // spinner, the other its background.
            mSwipeRefreshLayout.setColorSchemeResources(
                    AppUtils.getSwipeRefreshColor(requireContext(),
                            true));
            mSwipeRefreshLayout
                    .setProgressBackgroundColorSchemeResource(
                            AppUtils.getSwipeRefreshColor(requireContext(),
                                    false));
            mSwipeRefreshLayout.setOnRefreshListener(this);
        }
        mAdapter = new YoutubeKindAdapter(
                requireContext(), this);
        // The adapter is told whether the list belongs to a channel, converting the int flag with
        // the same "== 1" test used for the view model calls.
        mAdapter.setIsChannel(mIsChannel == 1);
        // PREVENT keeps the RecyclerView from applying saved scroll state on its own; the position
        // is instead handed to the layout manager in onViewStateRestored.
        mAdapter.setStateRestorationPolicy(
                RecyclerView.Adapter.StateRestorationPolicy.PREVENT
        );
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view,
                              @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Both checks compare the same remote setting against different strings and both return
        // false for subscribers, so at most one ad branch runs; otherwise the plain adapter is
        // attached.
        if (isShowAdMobRectangleBannerAds()) {
            setupAdMobRectangleBannerAds(requireActivity(), mAdapter);
        } else if (isShowAdMobNativeAds()) {
            setupAdMobNativeAds(requireActivity(), mAdapter);
        } else {
            setupRecyclerView(mAdapter);
        }
        // Load more fires only when the list cannot scroll further down, scrolling has stopped,
        // neither a refresh nor a load-more is showing, and the attached adapter holds at least 20
        // rows. That count comes from the wrapper when ads are on, so 18 videos plus 2 ad rows
        // also passes.
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(
                    @NonNull RecyclerView recyclerView,
                    int newState) {
                super.onScrollStateChanged(recyclerView,
                        newState);
                if (!recyclerView.canScrollVertically(1) &&
                        newState == RecyclerView.SCROLL_STATE_IDLE &&
                        !isRefreshing() &&
                        !isLoadingMore() &&
                        recyclerView.getAdapter() != null &&
                        recyclerView.getAdapter().getItemCount()
                                >= 20
                ) {
                    if (mViewModel != null) {
                        // When offline the request is not queued; the user only sees a short toast
                        // and must scroll again later.
                        if (NetworkUtils.isConnected(requireContext())) {
                            mViewModel.loadMore(
                                    mKindId,
                                    mKindUniqueId,
                                    mIsChannel == 1
                            );
                        } else {
                            String message = getString(
                                    R.string.error_msg_not_network_connection
                            );
                            Toast.makeText(requireContext(),
                                    message,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        });
       // The view model is scoped to this fragment, so it outlives view recreation.
       // loadPagedVideos still runs on every onViewCreated, before the observers are attached.
       mViewModel = new ViewModelProvider(this)
                .get(YoutubeViewModel.class);
       mViewModel.loadPagedVideos(
               mKindId, mKindUniqueId, mIsChannel == 1);
       subscribeUi(mViewModel);
       // Tying the provider to the view lifecycle owner removes it from the activity menu when
       // this view is destroyed.
       requireActivity().addMenuProvider(
               this, getViewLifecycleOwner());
    }

    /**
     * The identifiers are saved with the scroll state so onCreateView can prefer them over the
     * arguments after recreation.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save list state
        outState.putInt("kind_id", mKindId);
        outState.putString("unique_id", mKindUniqueId);
        outState.putInt("is_channel", mIsChannel);
        if (mRecyclerView != null &&
                mRecyclerView.getLayoutManager() != null) {
            outState.putParcelable(BUNDLE_RECYCLER_LAYOUT,
                    mRecyclerView.getLayoutManager()
                            .onSaveInstanceState());
        }
    }

    @Override
    public void onViewStateRestored(
            @Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // After the view was restored, we can restore
        // the recycler view layout state.
        if (savedInstanceState != null) {
            if (mRecyclerView != null &&
                    mRecyclerView.getLayoutManager() != null) {
                Parcelable savedRecyclerLayoutState =
                        savedInstanceState.getParcelable(BUNDLE_RECYCLER_LAYOUT);
                mRecyclerView.getLayoutManager()
                        .onRestoreInstanceState(
                                savedRecyclerLayoutState
                        );
            }
        }
    }

    /**
     * Called exactly once per view, with either an ad wrapper or the bare adapter, and always uses
     * a vertical linear layout with the empty view attached.
     */
    private void setupRecyclerView(
            RecyclerView.Adapter adapter) {
        mRecyclerView.setLayoutManager(new LinearLayoutManager(
                requireContext()));
        mRecyclerView.setItemAnimator(
                new DefaultItemAnimator());
        mRecyclerView.setAdapter(adapter);
        mRecyclerView.setEmptyView(mEmptyView);
    }

    /**
     * Builds the bundle that initIntent reads, converting the entity's int isLive flag into a
     * boolean (1 becomes true).
     */
    private Bundle getYoutubeVideoBundle(
            YoutubeVideoEntity video) {
        Bundle bundle = new Bundle();
        bundle.putString("title", video.title);
        bundle.putString("videoId", video.videoId);
        bundle.putString("channelId", video.channelId);
        bundle.putBoolean("is_live", video.isLive == 1);
        return bundle;
    }

    /**
     * The position counts ad rows, so getVideo maps it back first. The host activity must be
     * MainActivity or the casts throw. When an interstitial is loaded the video is kept in
     * mPendingBundle and opened later by the preference listener once the ad reports it has
     * closed.
     */
    @Override
    public void onSelected(int position) {
        YoutubeVideoEntity video = getVideo(position);
        if (video == null) return;
        mPendingBundle = getYoutubeVideoBundle(video);
        boolean isInterstitialAdLoaded =
                ((MainActivity) requireActivity())
                        .isInterstitialAdLoaded();
        if (isInterstitialAdLoaded) {
            ((MainActivity) requireActivity())
                    .showInterstitialAd(requireActivity());
        } else {
            initIntent(mPendingBundle);
        }
    }

    /**
     * Opens a short video link by default. The live embed link is used only when the video is live
     * and has a non-empty channel id, so a live video with channel id "" still opens the short
     * link.
     */
    private void initIntent(Bundle bundle) {
        boolean isLive = bundle.getBoolean("is_live");
        String videoId = bundle.getString("videoId");
        String channelId = bundle.getString("channelId");
        String title = bundle.getString("title");
        String url = String.format("https://youtu.be/%s",
                videoId);
        if (isLive && !TextUtils.isEmpty(channelId)) {
            url = String.format("https://www.youtube-nocookie.com/embed/live_stream?channel=%s&modestbranding=1&autoplay=1&rel=0",
                    channelId);
        }
        // The interstitial state is read again at open time and passed on, because it may have
        // changed since the tap.
        boolean isInterstitialLoaded =
                ((MainActivity) requireActivity())
                        .isInterstitialAdLoaded();
        Bundle b = new Bundle();
        b.putString("b_url", url);
        b.putBoolean("is_interstitial_loaded", isInterstitialLoaded);
        AppUtils.openYouTube(requireActivity(), b);
        // Cleared so a later ad-closed event does not reopen the same video.
        mPendingBundle = null;
        MyAnalytics.selectContent(
                requireContext(),
                title,
                url,
                TAG
        );
    }

    /**
     * Long-press action that builds a share bundle with the short video link as both URL
     * arguments, hides the report button, and shows the dialog as a child of this fragment.
     */
    @Override
    public void onContextMenuAction(int position) {
        YoutubeVideoEntity video = getVideo(position);
        if (video == null) return;
        String url = String.format("https://youtu.be/%s",
                video.videoId);
        Bundle shareBundle = AppUtils.createShareBundle(
                null,
                video.title,
                url,
                video.thumbUrl,
                url,
                getString(R.string.scheme_youtube));
        shareBundle.putString("videoId", video.videoId);
        shareBundle.putBoolean("show_report_button", false);
        ShareDialogFragment fragment = ShareDialogFragment.newInstance(shareBundle);
        fragment.show(getChildFragmentManager(), fragment.getTag());
    }

    /**
     * Adds no items of its own; it only adjusts the YouTube terms item in the activity's menu.
     */
    @Override
    public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {}

    @Override
    public void onPrepareMenu(@NonNull Menu menu) {
        MenuItem youtubeTerms = menu.findItem(R.id.menu_youtube_terms);
        // The item may not be in the current menu, so it is only shown when found.
        if (youtubeTerms != null) {
            youtubeTerms.setVisible(true);
        }
        MenuProvider.super.onPrepareMenu(menu);
    }

    @Override
    public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
        return false;
    }

    /**
     * Every observer is bound to the view lifecycle. Work tags carry the kind id, so each list
     * follows only its own refresh and load-more jobs, and only the first WorkInfo in a list is
     * looked at.
     */
    private void subscribeUi(YoutubeViewModel viewModel) {
        viewModel.getPagedVideos().observe(getViewLifecycleOwner(), videoEntities -> {
            if (videoEntities == null) return;
            if (mAdapter != null) {
                mAdapter.submitList(videoEntities);
            }
        });
        viewModel.getSearchInfo(
                "tag_kind_video_refresh_work" + mKindId
        ).observe(getViewLifecycleOwner(), workInfo -> {
            // A null or empty list leaves the spinner as it is.
            if (!(workInfo == null || workInfo.isEmpty()) ) {
                WorkInfo info = workInfo.get(0);
                // WorkManager counts succeeded, failed and cancelled as finished, so a failed
                // refresh also hides the spinner.
                boolean finished = info.getState().isFinished();
                if (!finished) {
                    onRefreshStarted();
                } else {
                    onRefreshComplete();
                }
            }
        });
        viewModel.getLoadMoreInfo(
                "tag_kind_load_more_work" + mKindId
        ).observe(getViewLifecycleOwner(), workInfo -> {
            // Same pattern as the refresh observer, but it drives the load-more bar, whose
            // visibility isLoadingMore reads back.
            if (!(workInfo == null || workInfo.isEmpty()) ) {
                WorkInfo info = workInfo.get(0);
                boolean finished = info.getState().isFinished();
                if (!finished) {
                    onLoadMoreStarted();
                } else {
                    onLoadMoreComplete();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Banner ads are resumed and paused together with the fragment; native ads have no such
        // calls here.
        if (mAdmobBannerAdapterWrapper != null) {
            mAdmobBannerAdapterWrapper.resumeAll();
        }
        // The preference listener is registered on each resume and unregistered in onDestroyView.
        PrefUtils.registerOnSharedPreferenceChangeListener(
                requireContext(), mPrefListener
        );
    }

    @Override
    public void onPause() {
        if (mAdmobBannerAdapterWrapper != null) {
            mAdmobBannerAdapterWrapper.pauseAll();
        }
        super.onPause();
        // Hides the refresh spinner when leaving; a running refresh job's observer can show it
        // again on return.
        onRefreshComplete();
    }

    @Override
    public void onDestroyView() {
        // Ad wrappers are released and dropped before the view goes away so their ad views are
        // not kept past it.
        if (mAdmobBannerAdapterWrapper != null) {
            mAdmobBannerAdapterWrapper.release();
            mAdmobBannerAdapterWrapper = null;
        }

        if (mAdmobNativeAdapterWrapper != null) {
            mAdmobNativeAdapterWrapper.destroyAds();
            mAdmobNativeAdapterWrapper = null;
        }

        PrefUtils.unregisterOnSharedPreferenceChangeListener(
                requireContext(), mPrefListener
        );
        super.onDestroyView();
    }

    /**
     * True only for non-subscribers whose remote ad type is "rectangle".
     */
    private boolean isShowAdMobRectangleBannerAds() {
        return !PrefUtils.hasSubscription(
                requireContext()) &&
                Objects.equals("rectangle",
                        RemoteConfig
                                .getDefaultAdmobAdTypeModuleList());
    }

    /**
     * Builds a banner wrapper from remote settings for first ad index, spacing and limit. In debug
     * builds it uses test device ids. If building fails for any reason, the plain adapter is
     * attached so the list still shows.
     */
    private void setupAdMobRectangleBannerAds(
            Activity a, RecyclerView.Adapter originalAdapter) {
        try {
            String[] testDevicesIds = {""};
            if (BuildConfig.DEBUG) {
                testDevicesIds = new String[]{
                        getString(R.string.device_id),
                        "YOUR_TEST_DEVICE_ID"
                };
            }
            String adUnitId = RemoteConfig
                    .getAdMobRectangleBannerIdModuleList();
            // Falls back to a fixed ad unit id when the remote value is null or empty.
            if (TextUtils.isEmpty(adUnitId)) {
                adUnitId = "ca-app-pub-00xxxxx00xxxxx00/00xx00xx00";
            }
            mAdmobBannerAdapterWrapper =
                    AdmobBannerRecyclerAdapterWrapper.builder(a)
                            .setFirstAdIndex(RemoteConfig.getFirstAdIndexModuleList())
                            .setNoOfDataBetweenAds(RemoteConfig.getNumOfDataBetweenAdsModuleList())
                            .setLimitOfAds(RemoteConfig.getAdsLimitModuleList())
                            .setSingleAdUnitId(adUnitId)
                            .setTestDeviceIds(testDevicesIds)
                            .setSingleAdSize(AdSize.MEDIUM_RECTANGLE)
                            .setAdapter(originalAdapter)
                            .setAdViewWrappingStrategy(new BannerAdViewWrappingStrategyBase() {
                                @Override
                                protected ViewGroup getAdViewWrapper(ViewGroup parent) {
                                    return (ViewGroup)LayoutInflater
                                            .from(parent.getContext())
                                            .inflate(
                                                    R.layout.layout_rectangle_banner_list, parent, false);
                                }

                                @Override
                                protected void addAdViewToWrapper(ViewGroup wrapper, AdView ad) {
                                    ViewGroup container = (ViewGroup) wrapper
                                            .findViewById(R.id.ad_container);
                                    container.addView(ad);
                                }

                                @Override
                                protected void recycleAdViewWrapper(ViewGroup wrapper, AdView ad) {
                                    ViewGroup container = (ViewGroup) wrapper
                                            .findViewById(R.id.ad_container);

                                    // Only the first AdView found is removed. The loop stops right
                                    // after removal, so shifting indices do not matter.
                                    for (int i = 0;i < container.getChildCount();i++) {
                                        View v = container.getChildAt(i);
                                        if (v instanceof AdView) {
                                            container.removeViewAt(i);
                                            break;
                                        }
                                    }
                                };
                            })
                            .build();
            setupRecyclerView(mAdmobBannerAdapterWrapper);
        } catch (Exception e) {
            if (BuildConfig.DEBUG) e.printStackTrace();
            setupRecyclerView(mAdapter);
        }
    }

    /**
     * True only for non-subscribers whose remote ad type is "native".
     */
    private boolean isShowAdMobNativeAds() {
        return !PrefUtils.hasSubscription(
                requireContext()) &&
                Objects.equals("native",
                        RemoteConfig
                                .getDefaultAdmobAdTypeModuleList());
    }

    /**
     * Debug builds build the wrapper from test device ids alone, while release builds pass an ad
     * unit id. Index, spacing and limit settings are applied before the source adapter is
     * attached. If anything fails, the plain adapter is used instead.
     */
    private void setupAdMobNativeAds(
            Activity a, RecyclerView.Adapter originalAdapter) {
        try {
            if (BuildConfig.DEBUG) {
                String[] testDevicesIds = {
                        getString(R.string.device_id),
                        "YOUR_TEST_DEVICE_ID"
                };
                mAdmobNativeAdapterWrapper = new AdmobRecyclerAdapterWrapper(
                        a,
                        testDevicesIds
                );
            } else {
                String adUnitId = RemoteConfig
                        .getAdMobNativeIdModuleList();
                if (TextUtils.isEmpty(adUnitId)) {
                    adUnitId = "ca-app-pub-00xxxxx00xxxxx00/00xx00xx00";
                }
                mAdmobNativeAdapterWrapper = new AdmobRecyclerAdapterWrapper(
                        a,
                        adUnitId
                );
            }
            mAdmobNativeAdapterWrapper.setFirstAdIndex(
                    RemoteConfig.getFirstAdIndexModuleList());
            mAdmobNativeAdapterWrapper.setNoOfDataBetweenAds(
                    RemoteConfig.getNumOfDataBetweenAdsModuleList());
            mAdmobNativeAdapterWrapper.setLimitOfAds(
                    RemoteConfig.getAdsLimitModuleList());
            NativeAdLayoutContext layoutContext = new NativeAdLayoutContext() {
                @Override
                public void bind(final NativeAdView nativeAdView,
                                 final NativeAd nativeAd) {
                    // Errors while filling one native ad view are swallowed so a bad ad does not
                    // break binding of the list.
                    try {
                        AdUtils.populateAdMobNativeAdView(
                                nativeAd, nativeAdView);
                    } catch (Exception e) {
                        if (BuildConfig.DEBUG) e.printStackTrace();
                    }
                }
            };
            layoutContext.setAdLayoutId(
                    R.layout.native_ad_admob);
            mAdmobNativeAdapterWrapper.setAdsLayoutContext(layoutContext);
            mAdmobNativeAdapterWrapper.setAdapter(originalAdapter);
            setupRecyclerView(mAdmobNativeAdapterWrapper);
        } catch (Exception e) {
            if (BuildConfig.DEBUG) e.printStackTrace();
            setupRecyclerView(mAdapter);
        }
    }

    @Override
    public void onRefresh() {
        initiateRefresh();
    }

    /**
     * Order matters: the stored next-page token for this kind is reset to empty and the kind's
     * cached videos are deleted before refresh runs, so the list is rebuilt from the first page.
     * Nothing happens before the view model exists.
     */
    private void initiateRefresh() {
        if (mViewModel != null) {
            PrefUtils.setYoutubeNextPageToken(
                    requireContext(), mKindId, ""
            );
            mViewModel.deleteAllVideosByKindId(mKindId);
            mViewModel.refresh(mKindId, mKindUniqueId, mIsChannel == 1);
        }
    }

    private boolean isRefreshing() {
        return mSwipeRefreshLayout != null &&
                mSwipeRefreshLayout.isRefreshing();
    }

    /**
     * Showing is skipped when the spinner is already on, and delayed 150 ms on the animation
     * timeline. The field is checked again when the runnable fires.
     */
    private void onRefreshStarted() {
        if (mSwipeRefreshLayout != null &&
                !mSwipeRefreshLayout.isRefreshing()) {
            mSwipeRefreshLayout.postOnAnimationDelayed(() -> {
                if (mSwipeRefreshLayout != null) {
                    mSwipeRefreshLayout.setRefreshing(true);
                }
            }, 150);
        }
    }

    /**
     * Hiding uses a longer 250 ms delay, so a start at t=0 and a finish at t=10 set true at 150
     * and false at 260, and the spinner ends hidden.
     */
    private void onRefreshComplete() {
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.postOnAnimationDelayed(
                    () -> {
                        if (mSwipeRefreshLayout != null) {
                            mSwipeRefreshLayout.setRefreshing(false);
                        }
                    }, 250);
        }
    }

    /**
     * Load-more state has no separate flag; it is read from whether the bar is visible.
     */
    private boolean isLoadingMore() {
        return mLoadMoreBar != null &&
                mLoadMoreBar.getVisibility() == View.VISIBLE;
    }

    private void onLoadMoreStarted() {
        if (mLoadMoreBar != null) {
            mLoadMoreBar.setVisibility(View.VISIBLE);
        }
    }

    private void onLoadMoreComplete() {
        if (mLoadMoreBar != null) {
            mLoadMoreBar.setVisibility(View.GONE);
        }
    }

    /**
     * Position 0 is counted in the attached adapter, ad rows included.
     */
    private void scrollToTop() {
        if (mRecyclerView != null) {
            mRecyclerView.scrollToPosition(0);
        }
    }

    /**
     * Created with the fragment. It reacts only to the two listed keys, and only while the
     * fragment is added and not being removed.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener
            mPrefListener = (sharedPreferences, key) -> {
        final String[] filter = new String[]{
                "pref_toolbar_clicked",
                "on_interstitial_ad_closed"
        };
        if (isAdded() && !isRemoving() && Arrays.asList(filter)
                .contains(key)) {
            switch (key) {
                case "pref_toolbar_clicked":
                    // A toolbar click anywhere stored under this key scrolls this list back to the
                    // top.
                    scrollToTop();
                    break;
                case "on_interstitial_ad_closed":
                    // Opens the video stored by onSelected once the interstitial closes. The open
                    // is posted to the main looper and re-checks that the fragment is still
                    // attached before calling initIntent.
                    if (mPendingBundle != null && !mPendingBundle.isEmpty()) {
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.postDelayed(() -> {
                            if (isAdded() && !isRemoving()) {
                                initIntent(mPendingBundle);
                            }
                        }, TimeUnit.MILLISECONDS.toMillis(0)
                        );
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Returns null when mapping or lookup throws, so callers simply return.
     */
    private YoutubeVideoEntity getVideo(int position) {
        YoutubeVideoEntity video = null;
        try {
            video = mAdapter.getVideo(getOriginalPosition(position));
        } catch (Exception e) {
            if (BuildConfig.DEBUG) e.printStackTrace();
        }
        return video;
    }

    /**
     * Turns a row position in the attached adapter into the source adapter's position. Banner mode
     * always uses the calculator with the pending ad count and source size. Native mode skips it
     * while no ads have been fetched, so row 5 stays video 5. Without a wrapper, or on any error,
     * the position is returned unchanged.
     */
    private int getOriginalPosition(int position) {
        try {
            if (mAdmobBannerAdapterWrapper != null) {
                AdmobAdapterCalculator adapterCalc = mAdmobBannerAdapterWrapper
                        .getAdapterCalculator();
                int fetchingAdsCnt = mAdmobBannerAdapterWrapper
                        .getFetchingAdsCount();
                int sourceCnt = mAdmobBannerAdapterWrapper.getAdapter()
                        .getItemCount();
                return adapterCalc.getOriginalContentPosition(
                        position, fetchingAdsCnt, sourceCnt);
            } else if (mAdmobNativeAdapterWrapper != null) {
                int fetchedAdsCnt = mAdmobNativeAdapterWrapper.getFetchedAdsCount();
                if (fetchedAdsCnt == 0) return position;
                AdmobAdapterCalculator adapterCalc = mAdmobNativeAdapterWrapper
                        .getAdapterCalculator();
                int fetchingAdsCnt = mAdmobNativeAdapterWrapper
                        .getFetchingAdsCount();
                int sourceCnt = mAdmobNativeAdapterWrapper.getAdapter()
                        .getItemCount();
                return adapterCalc.getOriginalContentPosition(
                        position, fetchingAdsCnt, sourceCnt);
            }
        } catch (Exception e) {
            if (BuildConfig.DEBUG) e.printStackTrace();
        }
        return position;
    }
}
