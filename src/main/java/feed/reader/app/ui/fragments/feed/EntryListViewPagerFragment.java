/*
 * Shows feed entries in a swipeable pager with one tab per category, and rebuilds the pages
 * whenever categories are reloaded. onViewCreated sets up the tab bar and calls loadCategories.
 * That reads the categories from the repository on a disk executor and posts them to the UI
 * thread, where onPostExecute installs a new ListPagerAdapter and a new TabLayoutMediator. The
 * layout-type preference decides which entry fragment class each page uses. The menu toggle cycles
 * that preference, and the preference listener reloads the pages and refreshes the menu when it
 * changes.
 */
package feed.reader.app.ui.fragments.feed;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import feed.reader.app.BuildConfig;
import feed.reader.app.MyApplication;
import feed.reader.app.R;
import feed.reader.app.db.DataRepository;
import feed.reader.app.db.entity.feed.CategoryEntity;
import feed.reader.app.ui.activities.MainActivity;
import feed.reader.app.ui.activities.feed.EntrySearchActivity;
import feed.reader.app.ui.enums.Theme;
import feed.reader.app.ui.fragments.DummyFragment;
import feed.reader.app.util.AppExecutors;
import feed.reader.app.util.AppUtils;
import feed.reader.app.util.PrefUtils;
import feed.reader.app.util.RemoteConfig;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import timber.log.Timber;

public class EntryListViewPagerFragment extends Fragment implements MenuProvider {
    /**
     * Reacts only to the refresh key and the layout-type key. It rebuilds every page and
     * invalidates the menu so onPrepareMenu picks the icon for the new layout.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener mPrefListener = (sharedPreferences, key) -> {
        String[] filter = {"global_refresh", "entry_layout_type"};
        if (Arrays.asList(filter).contains(key)) {
            if ("global_refresh".equals(key) || "entry_layout_type".equals(key)) {
                loadCategories();
                requireActivity().invalidateOptionsMenu();
            }
        }
    };

    /**
     * Selecting and unselecting a tab need no work here; only tapping the already selected tab
     * calls PrefUtils.toolbarClick.
     */
    private final TabLayout.OnTabSelectedListener onTabSelectedListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {

        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
            PrefUtils.toolbarClick(requireContext());
        }
    };
    private ViewPager2 mViewPager2;
    private TabLayout mTabLayout;
    /**
     * Kept between loads so the previous mediator can be detached before a new one is attached to
     * the same tab bar and pager.
     */
    private TabLayoutMediator mTabLayoutMediator;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mRootView = inflater.inflate(R.layout.fragment_tab_viewpager, container, false);
        mViewPager2 = mRootView.findViewById(R.id.viewPager2);
        mTabLayout = mRootView.findViewById(R.id.tabs);
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The shadow under the tabs is visible only for the light theme; every other theme hides
        // it.
        boolean isLightTheme = PrefUtils.getAppTheme(requireContext()).equals(Theme.LIGHT.name());
        view.findViewById(R.id.tabShadow).setVisibility(isLightTheme ? View.VISIBLE : View.GONE);

        // Needs mViewPager2, which onCreateView has already assigned by this point.
        if(RemoteConfig.isReduceVpDragSensitivity()) {
            reduceDragSensitivity();
        }

        mTabLayout.addOnTabSelectedListener(onTabSelectedListener);

        loadCategories();
        // Tying the provider to the view lifecycle removes it from the host when the view is
        // destroyed.
        requireActivity().addMenuProvider(this, getViewLifecycleOwner());
    }

    /**
     * Inflates nothing; onPrepareMenu looks up items by id and skips any that are absent from the
     * menu.
     */
    @Override
    public void onCreateMenu(Menu menu, MenuInflater menuInflater) {

    }

    @Override
    public void onPrepareMenu(Menu menu) {

        MenuItem searchItem = menu.findItem(R.id.action_search);
        if (searchItem != null) {
            searchItem.setVisible(RemoteConfig.isShowFeedSearchButton());
        }

        MenuItem toggle = menu.findItem(R.id.action_toggle_layout);
        if (toggle != null) {
            // The icon previews the next layout in the cycle used by onMenuItemSelected, e.g.
            // compact shows the staggered-grid icon. An unrecognised value leaves the icon as it
            // is.
            String layoutType = PrefUtils.getLayoutType(requireContext());
            if ("layout_type_compact".equals(layoutType)) {
                toggle.setIcon(R.drawable.ic_layout_stag_grid);
            } else if ("layout_type_staggered_grid".equals(layoutType)) {
                toggle.setIcon(R.drawable.ic_layout_grid);
            } else if ("layout_type_grid".equals(layoutType)) {
                toggle.setIcon(R.drawable.ic_layout_large);
            } else if ("layout_type_large".equals(layoutType)) {
                toggle.setIcon(R.drawable.ic_layout_list);
            }

            AppUtils.tintMenuItemIcon(requireContext(), toggle);
            toggle.setVisible(RemoteConfig.isEnableLayoutToggle());
        }
        MenuProvider.super.onPrepareMenu(menu);
    }

    /**
     * Returns true for the two ids handled here and false for any other, so other menu providers
     * can handle those.
     */
    @Override
    public boolean onMenuItemSelected(MenuItem menuItem) {

        if (menuItem.getItemId() == R.id.action_search) {
            Intent i = new Intent();
            i.setClass(requireContext(), EntrySearchActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(i);
            return true;
        } else if (menuItem.getItemId() == R.id.action_toggle_layout) {
            // Cycle compact -> staggered grid -> grid -> large -> compact
            String layoutType = PrefUtils.getLayoutType(requireContext());
            if ("layout_type_compact".equals(layoutType)) {
                PrefUtils.setLayoutType(requireContext(), "layout_type_staggered_grid");
            } else if ("layout_type_staggered_grid".equals(layoutType)) {
                PrefUtils.setLayoutType(requireContext(), "layout_type_grid");
            } else if ("layout_type_grid".equals(layoutType)) {
                PrefUtils.setLayoutType(requireContext(), "layout_type_large");
            } else if ("layout_type_large".equals(layoutType)) {
                PrefUtils.setLayoutType(requireContext(), "layout_type_compact");
            }
            return true;
        }
        return false;
    }

    @Override
    public void onStart() {
        // The cast requires the host activity to be MainActivity; any other host throws
        // ClassCastException here.
        super.onStart();
        ((MainActivity) requireActivity()).resetAppBarLayoutScroll();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered on each resume and removed only in onDestroyView, so changes made while the
        // fragment is paused still trigger a reload.
        PrefUtils.registerOnSharedPreferenceChangeListener(requireContext(), mPrefListener);
    }

    @Override
    public void onDestroyView() {
        // The tab listener is removed before the reference is dropped.
        if (mTabLayout != null) {
            mTabLayout.removeOnTabSelectedListener(onTabSelectedListener);
            mTabLayout = null;
        }
        PrefUtils.unregisterOnSharedPreferenceChangeListener(requireContext(), mPrefListener);
        super.onDestroyView();
    }


    // Raises the ViewPager2's internal RecyclerView touch slop via reflection
    private void reduceDragSensitivity() {
        // Reaches private framework fields by name, so any lookup or access failure ends in the
        // catch and the default slop stays. On success the slop is multiplied by four, e.g. 8 px
        // becomes 32 px, so a horizontal drag must travel farther before the pager claims it.
        try {
            Field recyclerViewField = ViewPager2.class.getDeclaredField("mRecyclerView");
            recyclerViewField.setAccessible(true);
            RecyclerView recyclerView = (RecyclerView) recyclerViewField.get(mViewPager2);
            Field touchSlopField = RecyclerView.class.getDeclaredField("mTouchSlop");
            touchSlopField.setAccessible(true);
            int touchSlop = (int) touchSlopField.get(recyclerView);
            touchSlopField.set(recyclerView, touchSlop * 4);
        } catch (Exception e) {
            if (BuildConfig.DEBUG) {
                e.printStackTrace();
            }
        }
    }

    private void loadCategories() {
        // doInBackground runs on the calling thread and only queues the work; the pages change
        // later, when onPostExecute runs on the UI thread.
        new LoadCategoriesAsyncTask(this).doInBackground();
    }

    /**
     * Holds the fragment weakly so that queued work does not keep it reachable. Every step
     * re-checks that it is still added and not being removed.
     */
    private static class LoadCategoriesAsyncTask {

        private final WeakReference<EntryListViewPagerFragment> mFragment;

        LoadCategoriesAsyncTask(EntryListViewPagerFragment fragment) {
            mFragment = new WeakReference<>(fragment);
        }

        public void doInBackground() {
            try {
                EntryListViewPagerFragment frag = mFragment.get();
                if (frag == null || !frag.isAdded() || frag.isRemoving()) {
                    return;
                }
                AppExecutors executors = new AppExecutors();
                // The read and the activity checks run on the disk executor; only the page rebuild
                // is posted to the UI thread.
                executors.diskIO().execute(() -> {
                    try {
                        List<CategoryEntity> categoryList = getCategoryList();
                        // requireActivity throws if the fragment has been detached by now; that
                        // goes to the catch below, and nothing is posted.
                        if (!frag.requireActivity().isDestroyed() && frag.isAdded()) {
                            frag.requireActivity().runOnUiThread(() -> onPostExecute(categoryList));
                        }
                    } catch (Exception e) {
                        if (BuildConfig.DEBUG) {
                            e.printStackTrace();
                        }
                    }
                });

            } catch (Exception e) {
                if (BuildConfig.DEBUG) {
                    e.printStackTrace();
                    Timber.e("doInBackground() error= %s", e.getMessage());
                }
            }
        }

        /**
         * The attachment is checked again because time has passed on the disk thread. A null list,
         * from a failed or skipped read, ends the method without touching the pager.
         */
        private void onPostExecute(List<CategoryEntity> categories) {
            try {
                EntryListViewPagerFragment frag = mFragment.get();
                if (frag == null || !frag.isAdded() || frag.isRemoving()) {
                    return;
                }
                if (categories == null) return;

                Context context = frag.requireContext();
                final List<String> mFragmentTitles = new ArrayList<>();

                ListPagerAdapter mFragmentAdapter = new ListPagerAdapter(frag);
                // An empty list still gives the pager one placeholder page with an empty title.
                // With a single tab, the tab bar is hidden below.
                if (categories.isEmpty()) {
                    mFragmentAdapter.addFragment(new DummyFragment());
                    mFragmentTitles.add("");

                } else {
                    // Index 0 acts as the combined page: is_category is false, is_refresh_category
                    // is true, and its title becomes the localized "All" string. Each later index
                    // keeps its own title with is_category true, e.g. categories [X, B, C] give
                    // the tabs All, B, C.
                    if (RemoteConfig.isShowFeedCategoriesTabLayout()) {
                        for (int i = 0; i < categories.size(); i++) {
                            CategoryEntity c = categories.get(i);
                            boolean isCategory = i > 0;
                            String title = c.title;
                            Bundle bundle = new Bundle();
                            bundle.putInt("cat_id", c.id);
                            bundle.putBoolean("is_category", isCategory);
                            if (i == 0) {
                                title = context.getString(R.string.title_all);
                                bundle.putBoolean("is_refresh_category", true);
                            }
                            bundle.putString("cat_title", title);
                            // Large and grid both use EntryGridFragment, and staggered grid uses
                            // EntryStagGridFragment. Compact and any other value fall back to
                            // EntryListFragment.
                            String layoutType = PrefUtils.getLayoutType(context);
                            if (Objects.equals("layout_type_large", layoutType) ||
                                    Objects.equals("layout_type_grid", layoutType)) {
                                mFragmentAdapter.addFragment(EntryGridFragment.newInstance(bundle));
                            } else if (Objects.equals("layout_type_staggered_grid", layoutType)) {
                                mFragmentAdapter.addFragment(EntryStagGridFragment.newInstance(bundle));
                            } else {
                                //Do list view layout_type_compact
                                mFragmentAdapter.addFragment(EntryListFragment.newInstance(bundle));
                            }
                            mFragmentTitles.add(title);
                        }
                    } else {
                        // With category tabs turned off, only the first category becomes a page.
                        // Its bundle title is "All", but its tab text is the category's own title.
                        // The single tab is hidden anyway.
                        CategoryEntity c = categories.get(0);
                        Bundle bundle = new Bundle();
                        bundle.putInt("cat_id", c.id);
                        bundle.putBoolean("is_category", false);
                        bundle.putBoolean("is_refresh_category", true);
                        bundle.putString("cat_title", context.getString(R.string.title_all));
                        String layoutType = PrefUtils.getLayoutType(context);
                        if (Objects.equals("layout_type_large", layoutType) ||
                                Objects.equals("layout_type_grid", layoutType)) {
                            mFragmentAdapter.addFragment(EntryGridFragment.newInstance(bundle));
                        } else if (Objects.equals("layout_type_staggered_grid", layoutType)) {
                            mFragmentAdapter.addFragment(EntryStagGridFragment.newInstance(bundle));
                        } else {
                            //Do list view layout_type_compact
                            mFragmentAdapter.addFragment(EntryListFragment.newInstance(bundle));
                        }
                        mFragmentTitles.add(c.title);
                    }
                }
                // A new adapter each time replaces all existing pages, so the pager reflects the
                // latest category list and layout type.
                frag.mViewPager2.setAdapter(mFragmentAdapter);
                if (!mFragmentTitles.isEmpty()) {
                    // Detaching first leaves a single mediator filling the tabs from the new title
                    // list. Positions match because titles were added in the same order as the
                    // pages.
                    if (frag.mTabLayoutMediator != null) frag.mTabLayoutMediator.detach();
                    frag.mTabLayoutMediator = new TabLayoutMediator(frag.mTabLayout, frag.mViewPager2,
                            (tab, position) -> tab.setText(mFragmentTitles.get(position))
                    );
                    frag.mTabLayoutMediator.attach();
                }


                // The tab count comes from the mediator that was just attached; the tab bar is
                // shown only when there are at least two pages.
                if (frag.mTabLayout.getTabCount() > 1) {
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

        /**
         * Runs on the disk executor. It returns null when the fragment is gone or the repository
         * throws, and onPostExecute treats null as nothing to show. The application context must
         * be MyApplication for the repository lookup.
         */
        private List<CategoryEntity> getCategoryList() {
            try {
                EntryListViewPagerFragment frag = mFragment.get();
                if (frag == null || !frag.isAdded() || frag.isRemoving()) {
                    return null;
                }
                Context context = frag.requireContext().getApplicationContext();
                DataRepository repo = ((MyApplication) context).getRepository();
                return repo.getAllCategories();
            } catch (Exception e) {
                if (BuildConfig.DEBUG) {
                    e.printStackTrace();
                    Timber.e("onPostExecute() error= %s", e.getMessage());
                }
            }
            return null;
        }
    }

    /**
     * Serves fragment instances that were built in advance, in the order they were added. All
     * pages must be added before setAdapter, because getItemCount and createFragment read the same
     * list, and a position past its end throws.
     */
    private static class ListPagerAdapter extends FragmentStateAdapter {
        private final List<Fragment> mFragments = new ArrayList<>();

        ListPagerAdapter(Fragment fragment) {
            super(fragment);
        }

        void addFragment(Fragment fragment) {
            mFragments.add(fragment);
        }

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
