/*
 * Shows feed-entry search results in a paged list, driven by the search item in the host
 * activity's menu. A submitted query clears old results and asks the view model to search with the
 * fragment arguments. Background work tagged for search drives the progress bar, and once it
 * finishes the view model runs an offline search with the current query. Tapping a result copies
 * the search entry into the regular entry table on a disk thread, keeping any stored read and
 * bookmark flags. It then opens the entry in a browser view, marking it read, or in the detail
 * activity. The query survives recreation through saved state, and results are cleared when the
 * fragment is destroyed.
 */
package feed.reader.app.ui.fragments.feed;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProvider;
import androidx.paging.PagedList;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkInfo;

import feed.reader.app.BuildConfig;
import feed.reader.app.MyAnalytics;
import feed.reader.app.MyApplication;
import feed.reader.app.R;
import feed.reader.app.db.DataRepository;
import feed.reader.app.db.entity.feed.EntryEntity;
import feed.reader.app.db.entity.feed.EntrySearchEntity;
import feed.reader.app.parser.JsonParser;
import feed.reader.app.ui.activities.feed.EntryDetailActivity;
import feed.reader.app.ui.adapter.feed.EntrySearchAdapter;
import feed.reader.app.ui.view.RecyclerEmptyErrorView;
import feed.reader.app.ui.viewmodel.feed.EntrySearchViewModel;
import feed.reader.app.util.AppExecutors;
import feed.reader.app.util.AppUtils;
import feed.reader.app.util.PrefUtils;
import feed.reader.app.util.RemoteConfig;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jsoup.parser.Parser;

import timber.log.Timber;

public class EntrySearchFragment extends Fragment implements EntrySearchAdapter.EntryEventListener, MenuProvider {
    private static final String TAG = EntrySearchFragment.class.getSimpleName();
    /**
     * Holds the fragment arguments only when they are present and non-empty; otherwise it stays
     * null and is passed to the search as null.
     */
    private Bundle mBundle;
    private RecyclerEmptyErrorView mRecyclerView;
    private EntrySearchAdapter mAdapter;
    private ProgressBar mProgressBar;
    private EntrySearchViewModel mViewModel;
    /**
     * Last query, set on submit, copied from the search field on every focus change and restored
     * from saved state; it feeds the offline search after the work finishes and is forwarded to
     * the detail screen.
     */
    private String mSearchQuery;
    private SearchView mSearchView;

    public static EntrySearchFragment newInstance(Bundle bundle) {
        EntrySearchFragment frag = new EntrySearchFragment();
        frag.setArguments(bundle);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // An empty argument bundle is treated like no arguments, so mBundle stays null.
        if (getArguments() != null && !getArguments().isEmpty()) {
            mBundle = getArguments();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_entry_search, container, false);

        if (savedInstanceState != null) {
            // Restored here, before the menu is prepared, so setSearchQuery() in onPrepareMenu can
            // put the text back into the field; a missing key gives an empty string.
            mSearchQuery = savedInstanceState.getString("search_query", "");
        }

        mRecyclerView = view.findViewById(R.id.recycler_view_list);
        mProgressBar = view.findViewById(R.id.progressBar);

        int layout = R.layout.list_item_entry_compact;
        mAdapter = new EntrySearchAdapter(requireContext(), layout, this);
        // PREVENT stops the RecyclerView from applying saved layout state to this adapter, so a
        // recreated list does not jump to an old scroll position.
        mAdapter.setStateRestorationPolicy(
                RecyclerView.Adapter.StateRestorationPolicy.PREVENT
        );
        setupRecyclerView(mAdapter);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The view model is scoped to this fragment, and loadSearchResult runs before subscribeUi
        // reads its result and work-info streams.
        mViewModel = new ViewModelProvider(this).get(EntrySearchViewModel.class);
        mViewModel.loadSearchResult();
        subscribeUi(mViewModel);
        // Binding the provider to the view lifecycle removes it from the activity when this view
        // is destroyed.
        requireActivity().addMenuProvider(this, getViewLifecycleOwner());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("search_query", mSearchQuery);
    }

    /**
     * Registered in onResume and unregistered in onDestroyView; it reacts only to the
     * scroll-to-top key.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener mPrefListener = (sharedPreferences, key) -> {
        final String[] filter = {
                "scroll_entry_list_to_top"
        };

        // Skips the change when the fragment is not attached or is leaving, since scrolling needs
        // a live view.
        if (isAdded() && !isDetached() && !isRemoving()) {
            if (Arrays.asList(filter).contains(key)) {
                if ("scroll_entry_list_to_top".equals(key)) {
                    scrollToTop();
                }
            }
        }
    };

    @Override
    public void onSelected(final int position) {
        // Null when the adapter lookup throws, in which case the tap is ignored.
        final EntrySearchEntity e = getEntry(position);
        if (e == null) {
            return;
        }

        // All repository reads and writes run on the disk executor, off the main thread.
        new AppExecutors().diskIO().execute(() -> {
            try {
                Context context = requireContext().getApplicationContext();
                DataRepository repository = ((MyApplication) context).getRepository();
                // The entry is re-read from the repository by URL instead of using the adapter's
                // copy.
                EntrySearchEntity currentEntry = repository.getSearchEntryByUrl(e.url);
                EntryEntity newEntry = new EntryEntity();
                newEntry.feedId = currentEntry.feedId;
                newEntry.feedTitle = currentEntry.feedTitle;
                newEntry.isShowInHome = currentEntry.isShowInHome;
                newEntry.isHidden = currentEntry.isHidden;
                newEntry.isVisitWebsite = currentEntry.isVisitWebsite;
                newEntry.isOpenInBrowser = currentEntry.isOpenInBrowser;
                newEntry.postId = currentEntry.postId;
                newEntry.title = currentEntry.title;
                newEntry.author = currentEntry.author;
                newEntry.date = currentEntry.date;
                newEntry.dateMillis = currentEntry.dateMillis;
                newEntry.url = currentEntry.url;
                newEntry.thumbUrl = currentEntry.thumbUrl;
                newEntry.content = currentEntry.content;
                // The stored excerpt is derived from the content rather than copied, so it follows
                // the length limits in extractExcerpt.
                newEntry.excerpt = extractExcerpt(currentEntry.content);
                // The copy starts unread and not bookmarked, unless the entry is already stored.
                newEntry.isUnread = 1;
                newEntry.isBookmarked = 0;
                // A stored entry keeps its read and bookmark state.
                EntryEntity storedEntry = repository.getEntryByUrl(currentEntry.url);
                if (storedEntry != null) {
                    newEntry.isUnread = storedEntry.isUnread;
                    newEntry.isBookmarked = storedEntry.isBookmarked;
                }

                // Deleting by URL first means the insert replaces any existing entry with that URL
                // instead of adding a duplicate.
                repository.deleteEntryByUrl(currentEntry.url);
                int rowId = repository.insertEntry(newEntry);

                // Only a positive row id counts as a successful insert; otherwise nothing is
                // opened.
                if (rowId > 0) {
                    EntryEntity entry = repository.getEntryByUrl(newEntry.url);
                    // Uses the id of the first category; with no categories this throws and the
                    // outer catch ends the tap silently.
                    int catId = repository.getAllCategories().get(0).id;

                    // Checked before posting to the UI thread so nothing is started on an activity
                    // that is closing.
                    if (requireActivity().isDestroyed() || requireActivity().isFinishing()) {
                        return;
                    }

                    requireActivity().runOnUiThread(() -> {
                        try {
                            Bundle bundle = new Bundle();
                            bundle.putInt("cat_id", catId);
                            bundle.putInt("entry_id", entry.id);
                            bundle.putString("post_id", entry.postId);
                            bundle.putString("title", entry.title);
                            bundle.putString("thumb_url", entry.thumbUrl);
                            bundle.putString("b_url", entry.url);

                            // The copied open-in-browser flag picks the path: browser view here,
                            // the detail activity otherwise.
                            boolean isOpenInBrowser = entry.isOpenInBrowser == 1;
                            if (isOpenInBrowser) {
                                if (RemoteConfig.isUseCustomWebView()) {
                                    Bundle b = new Bundle();
                                    b.putInt("entry_id", entry.id);
                                    b.putString("b_url", entry.url);
                                    AppUtils.customWebView(requireActivity(), b);
                                } else {
                                    AppUtils.chromeCustomTabs(requireActivity(), entry.url);
                                }  // end if

                                // Opening in a browser bypasses the detail screen, so the entry is
                                // marked read in both the entry and the search tables here, on
                                // another disk thread.
                                new AppExecutors().diskIO().execute(() -> {
                                    try {
                                        String url = repository.getEntryUrlById(entry.id);
                                        List<String> urls = Collections.singletonList(url);
                                        repository.updateEntriesUnreadByUrl(
                                                0, urls
                                        );
                                        repository.updateSearchEntriesUnreadByUrl(
                                                0, urls
                                        );
                                        if (BuildConfig.DEBUG) {
                                            Timber.d("url: %s marked as read!", url);
                                        }
                                    } catch (Exception e1) {
                                        if (BuildConfig.DEBUG) {
                                            e1.printStackTrace();
                                        }
                                    }
                                });
                            } else {
                                // The detail screen gets the entry bundle plus the query, in
                                // single-layout mode.
                                Intent intent = new Intent(requireContext(), EntryDetailActivity.class);
                                intent.putExtra("i_bundle", bundle);
                                intent.putExtra("is_single_layout", true);
                                intent.putExtra("search_query", mSearchQuery);
                                requireActivity().startActivity(intent);
                            }  // end if

                            // Analytics are recorded for both the browser and the detail path.
                            MyAnalytics.selectContent(requireContext(), entry.title, entry.url, TAG);
                        } catch (Exception e1) {
                            if (BuildConfig.DEBUG) {
                                Timber.e("onSelected() runOnUiThread() error= %s", e1.getMessage());
                                e1.printStackTrace();
                            }
                        }
                    });
                }
            } catch (Exception e1) {
                // Any failure in the copy, including a search entry no longer found by URL, is
                // logged only in debug builds and the tap has no effect.
                if (BuildConfig.DEBUG) {
                    Timber.e("onSelected() error= %s", e1.getMessage());
                    e1.printStackTrace();
                }
            }
        });
    }

    /**
     * Cuts raw content to EXCERPT_MAX_QUERY_LENGTH before parsing to bound the parse work, takes
     * the plain text, then cuts that to EXCERPT_MAX_LENGTH plus an ellipsis. With a limit of 5,
     * the text "Hello world" becomes "Hello…". Null or empty content, or a parse failure, yields
     * an empty string.
     */
    private String extractExcerpt(String content) {
        String excerpt = "";
        if (!TextUtils.isEmpty(content)) {
            try {
                if (content.length() > JsonParser.EXCERPT_MAX_QUERY_LENGTH) {
                    content = content.substring(0, JsonParser.EXCERPT_MAX_QUERY_LENGTH);
                }
                // The cut may end inside a tag; the jsoup HTML parser is lenient and still yields
                // text.
                org.jsoup.nodes.Document document = org.jsoup.Jsoup.parse(content, "", Parser.htmlParser());
                excerpt = document.text();
                if (excerpt.length() > JsonParser.EXCERPT_MAX_LENGTH) {
                    excerpt = excerpt.substring(0, JsonParser.EXCERPT_MAX_LENGTH) + "\u2026";
                }
            } catch (Exception ignore) {
            }
        }
        return excerpt;
    }

    /**
     * Adds no items; this provider only configures the existing search item in onPrepareMenu.
     */
    @Override
    public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {

    }

    @Override
    public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
        // Returning false leaves item handling to other menu handlers.
        return false;
    }

    @Override
    public void onPrepareMenu(@NonNull Menu menu) {
        MenuItem searchItem = menu.findItem(R.id.action_search_view);
        if (searchItem != null) {
            // The search field opens expanded each time the menu is prepared.
            searchItem.expandActionView();
            searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(final MenuItem item) {
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(final MenuItem item) {
                    // Collapsing the search field acts as back navigation; returning false keeps
                    // it from collapsing in place.
                    requireActivity().onBackPressed();
                    return false;
                }
            });

            mSearchView = (SearchView) searchItem.getActionView();
            if (mSearchView != null) {
                mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        try {
                            // setSearchQuery ignores queries shorter than two characters after
                            // trimming.
                            setSearchQuery(query.trim());
                        } catch (Exception e) {
                            if (BuildConfig.DEBUG) {
                                e.printStackTrace();
                            }
                        }
                        clearSearchFocus();
                        // Returning false lets the SearchView also run its default submit action
                        // after focus is cleared.
                        return false;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        // Returning true with no work means typing never triggers a search; only
                        // submit does.
                        return true;
                    }
                });
                mSearchView.setOnQueryTextFocusChangeListener((v, hasFocus) -> {
                    try {
                        // The field text is captured on focus loss as well as gain, so a typed but
                        // unsubmitted query is still saved.
                        mSearchQuery = mSearchView.getQuery().toString();
                    } catch (Exception e) {
                        if (BuildConfig.DEBUG) {
                            e.printStackTrace();
                        }
                    }
                    if (hasFocus) {
                        // Focusing the field clears the current results, so editing a query starts
                        // from an empty list.
                        mViewModel.deleteAllSearchResult();
                    }
                });
                // Puts a restored query back into the field without submitting it.
                setSearchQuery();
            }
        }
        MenuProvider.super.onPrepareMenu(menu);
    }

    private void subscribeUi(EntrySearchViewModel viewModel) {
        LiveData<PagedList<EntrySearchEntity>> liveData = viewModel.getSearchResult();
        // Update the list when the data changes
        liveData.observe(getViewLifecycleOwner(), postSearchResult -> {
            if (postSearchResult == null) {
                return;
            }

            if (mAdapter != null) {
                // The paged list is handed to the adapter, which diffs it against the current
                // list.
                mAdapter.submitList(postSearchResult);
            }
        });

        LiveData<List<WorkInfo>> workInfoLiveData = viewModel.getWorkInfo(
                "tag_x_feed_search_work"
        );
        workInfoLiveData.observe(getViewLifecycleOwner(), workInfos -> {
            if (workInfos != null && !workInfos.isEmpty()) {
                // Only the first work record under the tag decides the progress state.
                WorkInfo workInfo = workInfos.get(0);
                boolean finished = workInfo.getState().isFinished();
                if (!finished) {
                    onRefreshStarted();
                } else {
                    onRefreshComplete();
                    // After the search work ends, the view model runs an offline search with the
                    // current query.
                    mViewModel.searchOfflineEntries(mSearchQuery);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        PrefUtils.registerOnSharedPreferenceChangeListener(requireContext(), mPrefListener);
    }

    @Override
    public void onDestroyView() {
        PrefUtils.unregisterOnSharedPreferenceChangeListener(requireContext(), mPrefListener);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Results are cleared only when the fragment itself is destroyed, so they survive view
        // recreation.
        mViewModel.deleteAllSearchResult();
        super.onDestroy();
    }

    private void setSearchQuery() {
        if (!TextUtils.isEmpty(mSearchQuery) && mSearchView != null) {
            // Passing false restores the text without firing onQueryTextSubmit.
            mSearchView.setQuery(mSearchQuery, false);
        }
    }

    private void setSearchQuery(String query) {
        // A query must have at least two characters, so "a" is ignored while "ab" clears the old
        // results and starts a new search.
        if (!TextUtils.isEmpty(query) && query.length() > 1) {
            mSearchQuery = query;
            mViewModel.deleteAllSearchResult();
            mViewModel.search(query, mBundle);
            MyAnalytics.searchItem(requireContext(), query);
        }
    }

    private void clearSearchFocus() {
        if (mSearchView != null) {
            mSearchView.clearFocus();
        }
    }

    private void onRefreshStarted() {
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.VISIBLE);
        }
    }

    private void onRefreshComplete() {
        if (mProgressBar != null) {
            // INVISIBLE rather than GONE keeps the bar's layout space, so the list does not shift.
            mProgressBar.setVisibility(View.INVISIBLE);
        }
    }

    private void setupRecyclerView(final RecyclerView.Adapter mAdapter) {
        mRecyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        DefaultItemAnimator itemAnimator = new DefaultItemAnimator();
        mRecyclerView.setItemAnimator(itemAnimator);
        mRecyclerView.setAdapter(mAdapter);
    }

    private EntrySearchEntity getEntry(final int pos) {
        EntrySearchEntity entry = null;
        try {
            // Any exception from the adapter is swallowed and reported as a null entry.
            entry = mAdapter.getEntry(pos);
        } catch (Exception e) {
            if (BuildConfig.DEBUG) {
                e.printStackTrace();
            }
        }
        return entry;
    }

    private void scrollToTop() {
        if (mRecyclerView != null) {
            // Position 0 is the top of the linear list; a null view is skipped.
            mRecyclerView.scrollToPosition(0);
        }
    }
}
