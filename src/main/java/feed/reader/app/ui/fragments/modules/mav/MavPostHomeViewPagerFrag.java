/*
 * Builds a tabbed ViewPager2 of YouTube module pages from module records. They are read from the
 * repository on a disk I/O executor and applied on the UI thread. A reload runs on view creation,
 * whenever the module-version preference changes while the listener is registered, and on resume
 * if the stored version differs from the remembered one. Menu actions other than the terms item
 * may wait behind an interstitial ad. The item is parked in mPendingMenuItem until the ad-closed
 * preference key fires. Each load replaces the adapter and the tab mediator.
 */
package feed.reader.app.ui.fragments.modules.mav;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import feed.reader.app.BuildConfig;
import feed.reader.app.MyAnalytics;
import feed.reader.app.MyApplication;
import feed.reader.app.R;
import feed.reader.app.db.DataRepository;
import feed.reader.app.db.entity.modules.ModuleMavEntity;
import feed.reader.app.service.modules.youtube.YoutubeKindDetailWorker;
import feed.reader.app.ui.activities.MainActivity;
import feed.reader.app.ui.enums.Theme;
import feed.reader.app.ui.fragments.DummyFragment;
import feed.reader.app.ui.fragments.LegalDocsFragment;
import feed.reader.app.ui.fragments.youtube.YoutubeKindFragment;
import feed.reader.app.util.AppExecutors;
import feed.reader.app.util.AppUtils;
import feed.reader.app.util.PrefUtils;
import feed.reader.app.util.RemoteConfig;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

public class MavPostHomeViewPagerFrag extends Fragment implements MenuProvider {

    /**
     * Reported as the screen class name in the analytics screen view.
     */
    private static final String TAG = MavPostHomeViewPagerFrag.class.getSimpleName();
    private ViewPager2 mViewPager2;
    private TabLayout mTabLayout;
    private TabLayoutMediator mTabLayoutMediator;

    /**
     * Used both as the preference key watched by the listener and as the saved-state key.
     */
    private static final String MODULE_MAV_JSON_VERSION = "module_mav_json_version";
    /**
     * Last module version this fragment has loaded; onResume compares it with the current
     * preference.
     */
    private String mMavModuleJsonVersion;

    private MenuItem mPendingMenuItem = null;

    /**
     * Reacts only to the version key and the ad-closed key; every other preference change returns
     * early.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener mPrefListener = (sharedPreferences, key) -> {
        String[] filter = {MODULE_MAV_JSON_VERSION, "on_interstitial_ad_closed"};
        // Bails out once the fragment is no longer attached, so no load or menu action runs
        // against a dead view.
        if (!isAdded() || isDetached() || isRemoving() || !Arrays.asList(filter).contains(key)) return;

        switch (key) {
            case MODULE_MAV_JSON_VERSION:
                loadMavModules();
                break;

            case "on_interstitial_ad_closed":
                // run the menu action that was held back while the interstitial ad was shown
                if (mPendingMenuItem != null) {
                    // Posting to the main looper runs the action on the UI thread after the
                    // current callback returns. The runnable re-checks attachment when it actually
                    // runs.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        // state will be inconsistent if detached or recreated due to screen orientation etc.
                        if (!isAdded() || isRemoving()) return;
                        // mPendingMenuItem is read when the runnable executes, not when it is
                        // posted.
                        runMenuItemAction(mPendingMenuItem);
                    }, TimeUnit.MILLISECONDS.toMillis(0));
                }
                break;

            default:
                break;
        }
    };

    private final TabLayout.OnTabSelectedListener onTabSelectedListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {}

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {}

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
            // Reselecting the current tab reports a toolbar click, just as tapping the toolbar
            // would.
            PrefUtils.toolbarClick(requireContext());
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Seeds the remembered version; a saved state may later overwrite it in
        // onViewStateRestored.
        mMavModuleJsonVersion = PrefUtils.getModuleMavJsonVersion(requireContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tab_viewpager, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mViewPager2 = view.findViewById(R.id.viewPager2);
        mTabLayout = view.findViewById(R.id.tabs);

        boolean isLightTheme = PrefUtils.getAppTheme(requireContext()).equals(Theme.LIGHT.name());
        view.findViewById(R.id.tabShadow).setVisibility(isLightTheme ? View.VISIBLE : View.GONE);

        // Reduce ViewPager2's drag sensitivity
        if (RemoteConfig.isReduceVpDragSensitivity()) reduceDragSensitivity();

        // Removed again in onDestroyView, so the listener never outlives the view.
        mTabLayout.addOnTabSelectedListener(onTabSelectedListener);

        // update the YouTube kinds only once, guarded by a preference flag
        if (!PrefUtils.isYoutubeKindsUpdated(requireContext())) {
            // The flag is written before the work is scheduled, so later view creations skip this
            // block.
            PrefUtils.setYoutubeKindsUpdated(requireContext(), true);
            YoutubeKindDetailWorker.updateYoutubeKindWork(requireContext());
        }

        // Initial load; later reloads come from the preference listener or onResume.
        loadMavModules();

        requireActivity().addMenuProvider(this, getViewLifecycleOwner());
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(MODULE_MAV_JSON_VERSION, mMavModuleJsonVersion);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            // onViewStateRestored runs after onViewCreated but before onResume. If saved "v1"
            // differs from a current preference of "v2", onResume reloads a second time. getString
            // returns null when the key is absent, which disables that check.
            mMavModuleJsonVersion = savedInstanceState.getString(MODULE_MAV_JSON_VERSION);
        }
    }

    @Override
    public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {

    }

    @Override
    public void onPrepareMenu(@NonNull Menu menu) {
        MenuItem toggleLayout = menu.findItem(R.id.action_toggle_layout);
        if (toggleLayout != null) {
            toggleLayout.setVisible(false);
        }
        MenuProvider.super.onPrepareMenu(menu);
    }

    @Override
    public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
        // The terms dialog is shown at once and is never held behind an ad.
        if (menuItem.getItemId() == R.id.menu_youtube_terms) {
            final var legalDocsFragment = LegalDocsFragment.newInstance(false);
            legalDocsFragment.show(getChildFragmentManager(), "legalDocsFragment");
            return true;
        }

        // Kept so the action can run after the interstitial closes. runMenuItemAction clears
        // it.
        mPendingMenuItem = menuItem;
        // If an ad is loaded, it is shown, and the action waits for the
        // "on_interstitial_ad_closed" preference. Otherwise the action runs immediately.
        if (((MainActivity)requireActivity()).isInterstitialAdLoaded()) {
            ((MainActivity)requireActivity()).showInterstitialAd(requireActivity());
        } else {
            runMenuItemAction(mPendingMenuItem);
        }

        return false;
    }

    private void runMenuItemAction(MenuItem item) {
        // Only search has an action: an in-app YouTube search with an empty bundle. Any other item
        // just clears the pending slot.
        if (item.getItemId() == R.id.action_search) {
            Bundle bundle = new Bundle();
            AppUtils.inAppYouTubeSearch(requireActivity(), bundle);
        }
        mPendingMenuItem = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        ((MainActivity)requireActivity()).resetAppBarLayoutScroll();
    }

    @Override
    public void onResume() {
        super.onResume();
        // While the fragment is resumed, a version change triggers loadMavModules directly through
        // the listener.
        PrefUtils.registerOnSharedPreferenceChangeListener(requireContext(), mPrefListener);
        MyAnalytics.recordScreenView(requireContext(), "MAV_MODULE", TAG);

        // reload the modules if their version changed while this fragment was not resumed
        if (mMavModuleJsonVersion != null) {
            String newVersion = PrefUtils.getModuleMavJsonVersion(requireContext());
            if (!newVersion.equals(mMavModuleJsonVersion)) {
                mMavModuleJsonVersion = newVersion;
                loadMavModules();
            }
        }
    }


    @Override
    public void onDestroyView() {
        // Guarded because the tab layout may already have been cleared.
        if (mTabLayout != null) {
            mTabLayout.removeOnTabSelectedListener(onTabSelectedListener);
            mTabLayout = null;
        }
        // requireContext still succeeds here, since the fragment stays attached through
        // onDestroyView.
        PrefUtils.unregisterOnSharedPreferenceChangeListener(requireContext(), mPrefListener);
        super.onDestroyView();
    }

    /**
     * Note: this code references undocumented fields of ViewPager2 and RecyclerView ("mRecyclerView", "mTouchSlop").
     * It can break in future, please check for later versions
     */
    private void reduceDragSensitivity() {
        try {
            Field recyclerViewField = ViewPager2.class.getDeclaredField ("mRecyclerView");
            recyclerViewField.setAccessible( true );
            RecyclerView recyclerView = (RecyclerView) recyclerViewField.get( mViewPager2 );

            Field touchSlopField = RecyclerView.class.getDeclaredField ("mTouchSlop");
            touchSlopField.setAccessible( true );
            int touchSlop = (int) touchSlopField.get(recyclerView);
            // Quadruples the slop, for example 8 to 32, so horizontal swipes need a longer drag
            // before the pager takes over.
            touchSlopField.set(recyclerView, touchSlop*4);
        } catch (Exception e) {
            if (BuildConfig.DEBUG) e.printStackTrace();
        }
    }

    private void loadMavModules() {
        // Called on the UI thread; doInBackground only checks state and hands the query to the
        // disk I/O executor.
        new LoadMavModules(this).doInBackground();
    }

    /**
     * Holds the fragment through a WeakReference, so a fragment that is gone yields null and the
     * load stops.
     */
    private static class LoadMavModules {
        private final WeakReference<MavPostHomeViewPagerFrag> mFragment;

        LoadMavModules(MavPostHomeViewPagerFrag fragment) {
            mFragment = new WeakReference<>(fragment);
        }

        public void doInBackground() {
            try {
                final var frag = mFragment.get();
                // Nothing is queued for a fragment that is gone, detached or being removed.
                if (frag == null || !frag.isAdded() || frag.isRemoving()) return;

                AppExecutors executors = new AppExecutors();
                executors.diskIO().execute(() -> {
                    try {
                        // Runs on the disk I/O thread; a null result means the lookup failed or
                        // the fragment had left.
                        final var mavModules = getMavModuleList();

                        // Re-checked after the query, because the fragment or activity may have
                        // gone away while it ran.
                        if (frag.requireActivity().isDestroyed() || !frag.isAdded()) return;
                        // Adapter and tab changes must happen on the main thread.
                        frag.requireActivity().runOnUiThread(() -> onPostExecute(mavModules));
                    } catch (Exception e) {
                        if (BuildConfig.DEBUG) e.printStackTrace();
                    }
                });
            } catch (Exception e) {
                if (BuildConfig.DEBUG) e.printStackTrace();
            }
        }

        private void onPostExecute(List<ModuleMavEntity> mavModules) {
            try {
                final var frag = mFragment.get();
                if (frag == null || !frag.isAdded() || frag.isRemoving()) return;

                List<String> mFragmentTitles = new ArrayList<>();
                // A fresh adapter each load replaces the previous pages entirely.
                MavListPagerAdapter adapter = new MavListPagerAdapter(frag);
                // used later to decide whether the tabs are shown
                YoutubeKindFragment fragYoutube= null;

                if (mavModules != null && !mavModules.isEmpty()) {
                    for (ModuleMavEntity v : mavModules) {
                        String title = v.title;
                        // Untitled modules are skipped outright, even YouTube ones.
                        if (TextUtils.isEmpty(title)) continue;

                        // Only YouTube sub modules add a page and its tab label.
                        if (v.subModuleId.equalsIgnoreCase("sub_module_youtube")) {
                            // Ends as the last YouTube page created; only whether it is non-null
                            // matters below.
                            fragYoutube = YoutubeKindFragment.newInstance(v.id, v.uniqueId, v.isChannel);

                            adapter.addFragment(fragYoutube);
                            mFragmentTitles.add(title);
                        }
                    }
                }

                // the pager always gets at least one page
                if (adapter.getItemCount() == 0) {
                    // The placeholder gets an empty label, and because fragYoutube stays null the
                    // tab strip is hidden.
                    adapter.addFragment(new DummyFragment());
                    mFragmentTitles.add("");
                }

                frag.mViewPager2.setAdapter(adapter);

                // Always true after the placeholder step, so a mediator is attached on every load.
                if (!mFragmentTitles.isEmpty()) {
                    // Detaching the previous mediator stops it from driving the tab strip from the
                    // old adapter.
                    if (frag.mTabLayoutMediator != null) frag.mTabLayoutMediator.detach();
                    // The true flag is autoRefresh, so tabs are rebuilt if the adapter's data set
                    // changes.
                    frag.mTabLayoutMediator = new TabLayoutMediator(frag.mTabLayout, frag.mViewPager2, true, (tab, position) -> {
                        String title = mFragmentTitles.get(position);
                        tab.setText(title);
                    });
                    frag.mTabLayoutMediator.attach();
                }

                // Tabs appear only when at least one YouTube page exists.
                if (fragYoutube != null) {
                    frag.mTabLayout.setVisibility(View.VISIBLE);
                } else {
                    frag.mTabLayout.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                if (BuildConfig.DEBUG) {
                    e.printStackTrace();
                    Timber.e("onPostExecute() error= %s", e.getMessage());
                }
            }
        }

        private List<ModuleMavEntity> getMavModuleList() {
            try {
                final var frag = mFragment.get();
                if (frag == null || !frag.isAdded() || frag.isRemoving()) return null;

                Context context = frag.requireContext().getApplicationContext();
                // The repository is reached through the application object, which must be
                // MyApplication.
                DataRepository repo = ((MyApplication) context).getRepository();

                return repo.getAllMavModules();
            } catch (Exception e) {
                if (BuildConfig.DEBUG) {
                    e.printStackTrace();
                    Timber.e("onPostExecute() error= %s", e.getMessage());
                }
            }

            // A null result makes onPostExecute fall back to the single placeholder page.
            return null;
        }
    }

    /**
     * Serves pre-built fragment instances in insertion order, with the count equal to the list
     * size.
     */
    private static class MavListPagerAdapter extends FragmentStateAdapter {
        private final List<Fragment> mFragments = new ArrayList<>();

        MavListPagerAdapter(@NonNull Fragment fragment) {
            super(fragment);
        }

        void addFragment(Fragment fragment) {
            mFragments.add(fragment);
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            return mFragments.get(position);
        }

        @Override
        public int getItemCount() {
            return mFragments.size();
        }
    }
}
