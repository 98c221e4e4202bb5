/*
 * Shows a single entry page in a ViewPager2 whose tab strip is always hidden. The page is a grid,
 * staggered grid or list fragment, chosen by the layout preference and built from this fragment's
 * own arguments. A title is chosen from those arguments and sent to the activity's action bar. The
 * fragment registers itself as a menu provider tied to the view lifecycle: it hides the layout
 * toggle and opens the search activity with the same arguments.
 */
package feed.reader.app.ui.fragments.feed;

import android.content.Intent;
import android.os.Bundle;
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
import feed.reader.app.R;
import feed.reader.app.ui.activities.MainActivity;
import feed.reader.app.ui.activities.feed.EntrySearchActivity;
import feed.reader.app.ui.enums.Theme;
import feed.reader.app.util.PrefUtils;
import feed.reader.app.util.RemoteConfig;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class NoTabViewPagerFrag extends Fragment implements MenuProvider {


    private ViewPager2 mViewPager2;
    private TabLayout mTabLayout;

    public static NoTabViewPagerFrag newInstance(Bundle bundle) {
        NoTabViewPagerFrag frag = new NoTabViewPagerFrag();
        frag.setArguments(bundle);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tab_viewpager, container, false);
        mViewPager2 = view.findViewById(R.id.viewPager2);
        mTabLayout = view.findViewById(R.id.tabs);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        boolean isLightTheme = PrefUtils.getAppTheme(requireContext()).equals(Theme.LIGHT.name());
        view.findViewById(R.id.tabShadow).setVisibility(isLightTheme ? View.VISIBLE : View.GONE);

        EntryListPagerAdapter adapter = new EntryListPagerAdapter(this);

        Bundle bundle = requireArguments();
        final var isCategory = bundle.getBoolean("is_category");
        // This writes into the arguments bundle itself before it is handed to the child page. The
        // search intent later reads the same bundle through requireArguments(), so both see the
        // flag.
        if (isCategory) bundle.putBoolean("is_refresh_category", true);

        final var layoutType = PrefUtils.getLayoutType(requireContext());
        // Objects.equals tolerates a null preference, which falls through to the list layout.
        // "layout_type_large" shares the grid fragment.
        if (Objects.equals("layout_type_large", layoutType) ||
                Objects.equals("layout_type_grid", layoutType)) {
            // Large or grid
            adapter.addFragment(EntryGridFragment.newInstance(bundle));
        } else if (Objects.equals("layout_type_staggered_grid", layoutType)) {
            // staggered grid
            adapter.addFragment(EntryStagGridFragment.newInstance(bundle));
        } else {
            // LIST
            adapter.addFragment(EntryListFragment.newInstance(bundle));
        }

        // Holds at most one entry, because the adapter only ever has one page.
        List<String> mFragmentTitles = new ArrayList<>();

        var navDrawerPosition = bundle.getInt("position");
        String title;

        // Drawer position 2 takes priority: it uses the bookmarks title even when is_category is
        // also set.
        if (Objects.equals(navDrawerPosition, 2)) {
            // Bookmarks
            title = getString(R.string.title_bookmarks);
        }
        else if (isCategory) {
            title = bundle.getString("cat_title", "");
        } else {
            title = bundle.getString("feed_title", "");
        }

        // An empty or missing title leaves the action bar title untouched, and no tab labels are
        // attached.
        if (!TextUtils.isEmpty(title)) {
            mFragmentTitles.add(title);

            ((MainActivity)requireActivity()).setActionBarTitles(title, "");
        }

        mViewPager2.setAdapter(adapter);
        // When a title exists, the single page at position 0 reads mFragmentTitles.get(0), so the
        // index always matches.
        if (!mFragmentTitles.isEmpty()) {
            TabLayoutMediator tabMediator = new TabLayoutMediator(mTabLayout, mViewPager2, (tab, position) ->
                    tab.setText(mFragmentTitles.get(position)));
            tabMediator.attach();
        }

        // The strip is hidden whether or not the mediator attached labels; only the pager stays
        // visible.
        mTabLayout.setVisibility(View.GONE);

        // Reduce ViewPager2's drag sensitivity
        if (RemoteConfig.isReduceVpDragSensitivity()) reduceDragSensitivity();

        // Passing the view lifecycle owner removes the provider automatically when the view is
        // destroyed.
        requireActivity().addMenuProvider(this, getViewLifecycleOwner());
    }

    @Override
    public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {

    }

    @Override
    public void onPrepareMenu(@NonNull Menu menu) {
        MenuItem toggleLayout = menu.findItem(R.id.action_toggle_layout);
        // findItem returns null when the activity's menu has no such item.
        if (toggleLayout != null) {
            toggleLayout.setVisible(false);
        }
        MenuProvider.super.onPrepareMenu(menu);
    }

    @Override
    public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.action_search) {
            final Intent intent = new Intent();
            intent.setClass(requireContext(), EntrySearchActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            // The whole arguments bundle, including is_refresh_category when set, travels under
            // the "i_bundle" extra.
            intent.putExtra("i_bundle", requireArguments());
            startActivity(intent);
            return true;
        }
        return false;
    }

    /**
     * Serves pre-built fragment instances in insertion order; the page count is the list size.
     */
    private static class EntryListPagerAdapter extends FragmentStateAdapter {
        private final List<Fragment> mFragments = new ArrayList<>();

        EntryListPagerAdapter(@NonNull Fragment fragment) {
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

    /**
     * Note: this code references undocumented fields of ViewPager2 and RecyclerView ("mRecyclerView", "mTouchSlop").
     * It can break in future, please check for later versions
     */
    private void reduceDragSensitivity() {
        // Any reflection failure is caught and only printed in debug builds, leaving the pager at
        // its default sensitivity.
        try {
            Field recyclerViewField = ViewPager2.class.getDeclaredField ("mRecyclerView");
            recyclerViewField.setAccessible( true );
            RecyclerView recyclerView = (RecyclerView) recyclerViewField.get( mViewPager2 );

            Field touchSlopField = RecyclerView.class.getDeclaredField ("mTouchSlop");
            touchSlopField.setAccessible( true );
            int touchSlop = (int) touchSlopField.get(recyclerView);
            // The slop is quadrupled, so a default of 8 becomes 32, and a drag must travel four
            // times as far before the pager claims it as a swipe.
            touchSlopField.set(recyclerView, touchSlop*4);
        } catch (Exception e) {
            if (BuildConfig.DEBUG) e.printStackTrace();
        }
    }
}
