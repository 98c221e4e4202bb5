/*
 * Shows a swipeable pager of entry detail pages, one page for each entry id loaded from the
 * database for a category, a feed, or all entries, newest first. The starting selection comes from
 * saved state or from the activity intent's "i_bundle", and is saved back when state is saved.
 * Once the view exists, LoadData queries the ids on a disk executor. Back on the UI thread it
 * hands them to the adapter, picks the starting page and attaches the adapter. Every page
 * selection, from the first load or a swipe, goes through one listener: it notifies
 * EntryDetailsActivity, marks the entry read in the background and stores the list position per
 * feed or category.
 */
package feed.reader.app.ui.fragments.feed;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import feed.reader.app.BuildConfig;
import feed.reader.app.MyApplication;
import feed.reader.app.R;
import feed.reader.app.db.DataRepository;
import feed.reader.app.ui.activities.feed.EntryDetailsActivity;
import feed.reader.app.util.AppExecutors;
import feed.reader.app.util.PrefUtils;
import feed.reader.app.util.RemoteConfig;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;

import timber.log.Timber;

public class EntryDetailViewPagerFrag extends Fragment {
    /**
     * Entry to open first; 0 means none was requested, so the first loaded id is used instead.
     */
    private int mEntryId;
    private int mCatId;
    private int mFeedId;
    private boolean mIsCategory;

    private MyPagerAdapter mAdapter;
    private ViewPager2 mViewPager2;
    private EntryDetailPagerListener mEntryDetailPagerListener;

    public EntryDetailViewPagerFrag() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.viewpager, container, false);

        if (savedInstanceState != null) {
            // Restored ids default to -1; an entry id of -1 matches no loaded id, so the pager
            // then opens at position 0.
            mEntryId = savedInstanceState.getInt("entry_id", -1);
            mCatId = savedInstanceState.getInt("cat_id", -1);
            mFeedId = savedInstanceState.getInt("feed_id", -1);
            mIsCategory = savedInstanceState.getBoolean("is_category");

        } else {
            Intent intent = requireActivity().getIntent();
            if (intent != null && intent.getExtras() != null) {
                Bundle bundle = intent.getBundleExtra("i_bundle");
                if (bundle != null) {
                    // Missing keys read as 0 here, so a missing entry id takes the first-loaded-id
                    // branch in onPostExecute.
                    mEntryId = bundle.getInt("entry_id");
                    mCatId = bundle.getInt("cat_id");
                    mFeedId = bundle.getInt("feed_id");
                    mIsCategory = bundle.getBoolean("is_category");
                }
            }
        }

        // The adapter holds no ids until submitList, and it is attached to the pager only in
        // onPostExecute.
        mAdapter = new MyPagerAdapter(this);
        mViewPager2 = view.findViewById(R.id.viewPager2);
        // With the remote flag on, one page on each side is kept built; otherwise ViewPager2's
        // default applies.
        if (RemoteConfig.isAllowVpOffscreenPageLimit())
            mViewPager2.setOffscreenPageLimit(1);
        mViewPager2.registerOnPageChangeCallback(onPageChangeCallback);
        // Shared by the initial load and by swipes; position must index the adapter's current id
        // array.
        mEntryDetailPagerListener = (position, itemsCount) -> {
            ((EntryDetailsActivity) requireActivity()).onPageSelected(position, itemsCount);

            // add this viewed post to db, marking it as read
            if (mAdapter != null) {
                int[] entryIds = mAdapter.getEntryIds();
                final int entryId = entryIds[position];
                ((EntryDetailsActivity) requireActivity()).setCurrentEntry(entryId);
                Context context = requireActivity().getApplicationContext();
                AppExecutors exec = new AppExecutors();
                // The lookup and update run off the main thread; any failure is only printed in
                // debug builds, and the entry then stays unread.
                exec.diskIO().execute(() -> {
                    try {
                        DataRepository repository = ((MyApplication) context).getRepository();
                        String entryUrl = repository.getEntryUrlById(entryId);
                        // mark the entry as read
                        final List<String> urls = Collections.singletonList(entryUrl);
                        final int markValue = 0;
                        repository.updateEntriesUnreadByUrl(markValue, urls);
                        if (BuildConfig.DEBUG)
                            Timber.d("url: %s marked as read!", entryUrl);
                    } catch (Exception e) {
                        if (BuildConfig.DEBUG)
                            e.printStackTrace();
                    }
                });
            }

            // A positive feed id stores the position under that feed; otherwise it is stored under
            // the category id.
            if (mFeedId > 0) {
                PrefUtils.setCurrentListPositionFeed(requireActivity(), mFeedId, position);
            } else {
                PrefUtils.setCurrentListPositionCat(requireActivity(), mCatId, position);
            }
        };

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Loading starts only after onCreateView, so the adapter, pager and listener exist before
        // results arrive.
        refreshViewPager();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // mEntryId follows swipes, so a restore reopens the last viewed entry rather than the one
        // from the intent.
        outState.putInt("entry_id", mEntryId);
        outState.putInt("cat_id", mCatId);
        outState.putInt("feed_id", mFeedId);
        outState.putBoolean("is_category", mIsCategory);
    }

    /**
     * Loads the entry ids in the background and fills the pager with them.
     */
    private void refreshViewPager() {
        // The selection is copied now, so the query uses these values even if the fields change
        // while it runs.
        Bundle bundle = new Bundle();
        bundle.putInt("cat_id", mCatId);
        bundle.putInt("feed_id", mFeedId);
        bundle.putBoolean("is_category", mIsCategory);
        // Despite its name, doInBackground runs on the calling thread and itself posts the query
        // to the disk executor.
        new LoadData(EntryDetailViewPagerFrag.this, bundle).doInBackground();
    }

    private static class LoadData {
        /**
         * Held weakly so a pending load does not keep the fragment alive; each step re-checks for
         * null and isAdded.
         */
        private final WeakReference<EntryDetailViewPagerFrag> mFragment;
        private final Bundle mBundle;

        LoadData(EntryDetailViewPagerFrag instance, Bundle bundle) {
            mFragment = new WeakReference<>(instance);
            mBundle = bundle;
        }

        public void doInBackground() {
            try {
                EntryDetailViewPagerFrag f = mFragment.get();
                if (f != null && f.isAdded()) {
                    AppExecutors exec = new AppExecutors();
                    exec.diskIO().execute(() -> {
                        try {
                            int[] entryIds = getEntryIds();
                            // Results are delivered on the UI thread only if the activity is not
                            // destroyed and the fragment is still added; otherwise they are
                            // dropped.
                            if (!f.requireActivity().isDestroyed()) {
                                if (f.isAdded())
                                    f.requireActivity().runOnUiThread(() -> onPostExecute(entryIds));
                            }
                        } catch (Exception d) {
                            if (BuildConfig.DEBUG)
                                d.printStackTrace();
                        }
                    });
                }
            } catch (Exception e) {
                if (BuildConfig.DEBUG)
                    e.printStackTrace();
            }
        }

        private void onPostExecute(int[] entryIds) {
            try {
                EntryDetailViewPagerFrag f = mFragment.get();
                if (f != null && f.isAdded()) {
                    // A null or empty result leaves the pager with no adapter and reports no page.
                    if (entryIds == null || entryIds.length == 0 || f.mAdapter == null)
                        return;

                    f.mAdapter.submitList(entryIds);

                    int position = 0;
                    // Example: ids {42, 17, 9} with mEntryId 17 give pos 1, so the second page
                    // opens; with mEntryId 99, pos is -1 and position stays 0, while mEntryId
                    // keeps 99 until the next page change.
                    if (f.mEntryId != 0) {
                        int pos = f.getEntryIdPosition(f.mEntryId);
                        if (pos != -1) {
                            position = pos;
                        }
                        if (f.mEntryDetailPagerListener != null)
                            f.mEntryDetailPagerListener.onPageSelected(position, entryIds.length);
                        if (BuildConfig.DEBUG)
                            Timber.d("selectedEntry() \npos= %s, \nposition= %s, \nentryId= %s", pos, position, f.mEntryId);
                    } else {
                        // With no requested entry, the first, newest id becomes the current entry.
                        f.mEntryId = entryIds[position];
                        if (f.mEntryDetailPagerListener != null)
                            f.mEntryDetailPagerListener.onPageSelected(position, entryIds.length);
                    }

                    // The adapter is attached only after its list is set; passing false jumps to
                    // the page without a scroll animation.
                    f.mViewPager2.setAdapter(f.mAdapter);
                    f.mViewPager2.setCurrentItem(position, false);
                }
            } catch (Exception e) {
                if (BuildConfig.DEBUG)
                    e.printStackTrace();
            }
        }

        private int[] getEntryIds() {
            try {
                EntryDetailViewPagerFrag f = mFragment.get();
                if (f != null && f.isAdded()) {
                    Context context = f.requireActivity().getApplicationContext();
                    DataRepository repository = ((MyApplication) context).getRepository();

                    // A category query wins over the feed id, a positive feed id wins over the
                    // all-entries query.
                    int feedId = mBundle.getInt("feed_id", -1);
                    boolean isCategory = mBundle.getBoolean("is_category");

                    int[] entryIds;
                    if (isCategory) {
                        int catId = mBundle.getInt("cat_id", -1);
                        entryIds = repository.getDatabase().entryDao().getEntryIdsByCategoryNewestFirst(catId);
                    } else if (feedId > 0) {
                        entryIds = repository.getDatabase().entryDao().getEntryIdsByFeedNewestFirst(feedId);
                    } else {
                        entryIds = repository.getDatabase().entryDao().getEntryIdsNewestFirst();
                    }
                    return entryIds;
                }
            } catch (Exception e) {
                if (BuildConfig.DEBUG)
                    e.printStackTrace();
            }

            // Null is returned when the fragment is gone or any query fails, and onPostExecute
            // treats it as empty.
            return null;
        }
    }

    private final ViewPager2.OnPageChangeCallback onPageChangeCallback = new ViewPager2.OnPageChangeCallback() {
        @Override
        public void onPageSelected(int position) {
            super.onPageSelected(position);
            if (mAdapter == null)
                return;

            int[] entryIds = mAdapter.getEntryIds();
            if (entryIds != null && entryIds.length > 0) {
                // Keeps mEntryId in step with the visible page so onSaveInstanceState stores it.
                mEntryId = entryIds[position];
                mEntryDetailPagerListener.onPageSelected(position, entryIds.length);
            }
        }
    };

    @Override
    public void onDestroyView() {
        // The callback touches this fragment's fields, so it is removed before the view goes away.
        if (mViewPager2 != null)
            mViewPager2.unregisterOnPageChangeCallback(onPageChangeCallback);

        super.onDestroyView();
    }

    private interface EntryDetailPagerListener {
        void onPageSelected(int position, int itemsCount);
    }

    /**
     * Linear search giving the first index of entryId, or -1 when there is no adapter, no ids or
     * no match.
     */
    private int getEntryIdPosition(int entryId) {
        if (mAdapter == null)
            return -1;

        int[] entryIds = mAdapter.getEntryIds();
        if (entryIds != null && entryIds.length > 0) {
            for (int i = 0; i < entryIds.length; i++) {
                if (entryIds[i] == entryId)
                    return i;
            }
        }

        return -1;
    }

    private static class MyPagerAdapter extends FragmentStateAdapter {
        private int[] mEntryIds;

        MyPagerAdapter(Fragment frag) {
            super(frag);
        }

        private void submitList(int[] entryIds) {
            // Keeps the given array itself and sends no change notification, so it is set before
            // the adapter is attached.
            mEntryIds = entryIds;
        }

        @Override
        public Fragment createFragment(int position) {
            // With no ids it returns a blank detail fragment, though getItemCount is then 0.
            if (mEntryIds != null && mEntryIds.length > 0) {
                return EntryDetailFragment.newInstance(mEntryIds[position]);
            } else {
                return new EntryDetailFragment();
            }
        }

        @Override
        public int getItemCount() {
            // A null list counts as zero pages.
            return mEntryIds == null ? 0 : mEntryIds.length;
        }

        int[] getEntryIds() {
            return mEntryIds;
        }
    }
}
