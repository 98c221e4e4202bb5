package feed.reader.app.ui;

import static feed.reader.app.TestApplication.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.paging.PagedList;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;


import feed.reader.app.LocalSites;
import feed.reader.app.R;
import feed.reader.app.TestApplication;
import feed.reader.app.db.DataRepository;
import feed.reader.app.db.entity.modules.ModuleMavEntity;
import feed.reader.app.db.entity.modules.youtube.YoutubeVideoEntity;
import feed.reader.app.service.modules.youtube.YoutubeKindVideoWorker;
import feed.reader.app.ui.activities.youtube.YoutubePlayerFsActivity;
import feed.reader.app.ui.activities.youtube.YoutubeSearchActivity;
import feed.reader.app.ui.adapter.youtube.YoutubeKindAdapter;
import feed.reader.app.ui.viewmodel.youtube.YoutubeViewModel;
import feed.reader.app.util.AppExecutors;
import feed.reader.app.util.PrefUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The YouTube module against the stand-in for YouTube's APIs and feeds. */
@RunWith(RobolectricTestRunner.class)
public class YoutubeTest {
    private static final String CHANNEL = "UCexampleChannel000000001";
    private static final String PLAYLIST = "PLexamplePlaylist00000000001";
    private TestApplication app;
    private DataRepository repo;

    @Before
    public void setUp() throws Exception {
        app = (TestApplication) RuntimeEnvironment.getApplication();
        TestApplication.awaitDiskIO();
        LocalSites.start(app, new AppExecutors().diskIO());
        repo = app.getRepository();
    }

    private ModuleMavEntity kind(String uniqueId) throws Exception {
        ModuleMavEntity[] kind = new ModuleMavEntity[1];
        TestApplication.onDisk(() -> kind[0] = repo.getYoutubeKindByUniqueId(uniqueId));
        return kind[0];
    }

    private List<YoutubeVideoEntity> videos(ModuleMavEntity kind) throws Exception {
        Object[] videos = new Object[1];
        TestApplication.onDisk(() -> videos[0] = ((androidx.room.paging.LimitOffsetDataSource<YoutubeVideoEntity>)
                repo.getDatabase().youtubeVideoDao().loadPagedYoutubeChannelVideos(kind.id).create()).loadRange(0, 100));
        @SuppressWarnings("unchecked") List<YoutubeVideoEntity> list = (List<YoutubeVideoEntity>) videos[0];
        return list;
    }

    @Test
    public void channelAndPlaylistListsFillFromTheApiAndLoadASecondPage() throws Exception {
        ModuleMavEntity channel = kind(CHANNEL);
        ModuleMavEntity playlist = kind(PLAYLIST);
        TestApplication.onDisk(() -> {
            YoutubeKindVideoWorker.refreshWork(app, channel.id, CHANNEL, true);
            YoutubeKindVideoWorker.refreshWork(app, playlist.id, PLAYLIST, false);
        });
        settle();
        List<YoutubeVideoEntity> first = videos(channel);
        assertEquals(20, first.size());
        YoutubeVideoEntity newest = first.get(0);
        assertEquals("ch000000023", newest.videoId);
        assertEquals("Example Channel Live", newest.channel);
        assertEquals("5:41", newest.duration); // PT5M41S, one leading zero dropped
        assertEquals("4.1K", newest.views);
        assertEquals(20, videos(playlist).size());
        // a second refresh updates the stored rows and keeps their channel id
        TestApplication.onDisk(() -> YoutubeKindVideoWorker.refreshWork(app, channel.id, CHANNEL, true));
        settle();
        assertEquals(CHANNEL, videos(channel).get(0).channelId);

        TestApplication.onDisk(() -> {
            YoutubeKindVideoWorker.loadMoreWork(app, channel.id, CHANNEL, true);
            YoutubeKindVideoWorker.loadMoreWork(app, playlist.id, PLAYLIST, false);
        });
        settle();
        assertEquals(24, videos(channel).size());
        assertEquals(22, videos(playlist).size());

        // a refresh, as the tab's pull to refresh does it, starts over from the first page
        YoutubeViewModel viewModel = new YoutubeViewModel(app);
        PrefUtils.setYoutubeNextPageToken(app, channel.id, "");
        viewModel.deleteAllVideosByKindId(channel.id);
        viewModel.refresh(channel.id, CHANNEL, true);
        settle();
        assertEquals(20, videos(channel).size());
    }

    @Test
    public void theRssFeedFillsAListWhenTheApiAnswersNothing() throws Exception {
        // a playlist the Data API lists nothing for, only its feed has videos
        String feedOnly = "PLfeedOnlyPlaylist000000001";
        TestApplication.onDisk(() -> {
            ModuleMavEntity kind = new ModuleMavEntity();
            kind.subModuleId = "sub_module_youtube";
            kind.uniqueId = feedOnly;
            kind.title = "Feed Only";
            repo.insertMavModules(java.util.Collections.singletonList(kind));
        });
        ModuleMavEntity playlist = kind(feedOnly);
        TestApplication.onDisk(() -> YoutubeKindVideoWorker.refreshWork(app, playlist.id, feedOnly, false));
        settle();
        List<YoutubeVideoEntity> fromFeed = videos(playlist);
        assertEquals(5, fromFeed.size());
        assertEquals("", fromFeed.get(0).duration);
        assertTrue(fromFeed.get(0).thumbUrl.endsWith("/hqdefault.jpg"));
    }

    private YoutubeSearchActivity search(String query) throws Exception {
        // as on a touch screen: a cleared search field does not take the focus back
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        YoutubeSearchActivity activity = Robolectric.buildActivity(YoutubeSearchActivity.class).setup().get();
        settle();
        SearchView searchView = (SearchView) shadowOf(activity).getOptionsMenu().findItem(R.id.action_search_view).getActionView();
        assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.action_search_view).getIcon());
        searchView.setQuery(query, true);
        for (int i = 0; i < 3; i++) settle();
        return activity;
    }

    private static int results(YoutubeSearchActivity activity) {
        RecyclerView list = activity.findViewById(R.id.recycler_view_list);
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        return list.getAdapter().getItemCount();
    }

    @Test
    public void aSearchListsMatchingVideosWithSuggestionsAndAMissShowsNothing() throws Exception {
        YoutubeSearchActivity activity = search("rye bread");
        assertEquals(3, results(activity));
        SearchView searchView = (SearchView) shadowOf(activity).getOptionsMenu().findItem(R.id.action_search_view).getActionView();
        searchView.setQuery("kayak", false);
        for (int i = 0; i < 5; i++) {
            settle();
            Thread.sleep(100);
        }
        assertEquals(2, searchView.getSuggestionsAdapter().getCount());

        assertEquals(0, results(search("no such video anywhere")));
        // an intent with extras but no bundle opens the screen too
        assertNotNull(Robolectric.buildActivity(YoutubeSearchActivity.class,
                new Intent(app, YoutubeSearchActivity.class).putExtra("search_query", "kayak")).setup().get());
    }

    @Test
    public void aRowOfAVideoNotLoadedYetIsEmptyAndARefreshedTitleRebindsItsRow() throws Exception {
        ModuleMavEntity channel = kind(CHANNEL);
        // more videos than the first load takes, so the last rows wait for their page
        TestApplication.onDisk(() -> {
            List<YoutubeVideoEntity> many = new ArrayList<>();
            for (int i = 0; i < 45; i++) {
                YoutubeVideoEntity video = new YoutubeVideoEntity();
                video.kindId = channel.id;
                video.videoId = "v" + i;
                video.title = "Video " + i;
                many.add(video);
            }
            repo.insertYoutubeVideos(many);
        });
        YoutubeViewModel viewModel = new YoutubeViewModel(app);
        viewModel.loadPagedVideos(channel.id, CHANNEL, true);
        List<PagedList<YoutubeVideoEntity>> lists = new ArrayList<>();
        viewModel.getPagedVideos().observeForever(list -> { if (list != null) lists.add(list); });
        settle();
        YoutubeKindAdapter adapter = new YoutubeKindAdapter(app, null);
        adapter.submitList(lists.get(lists.size() - 1));
        settle();
        assertEquals(45, adapter.getItemCount());
        RecyclerView.ViewHolder row = adapter.onCreateViewHolder(new FrameLayout(app), 0);
        TextView title = row.itemView.findViewById(R.id.youtubeVideoTitle);
        adapter.onBindViewHolder(row, 0);
        assertEquals("Video 0", title.getText().toString());
        adapter.onBindViewHolder(row, 44);
        assertEquals("", title.getText().toString());

        adapter.onBindViewHolder(row, 0);
        List<Integer> changed = new ArrayList<>();
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
                changed.add(positionStart);
            }
        });
        TestApplication.onDisk(() -> {
            YoutubeVideoEntity first = repo.getYoutubeVideoByKindIdAndVideoId(channel.id, "v0");
            first.title = "Renamed";
            repo.updateYoutubeVideos(Collections.singletonList(first));
        });
        settle();
        adapter.submitList(lists.get(lists.size() - 1));
        settle();
        assertTrue(changed.toString(), changed.contains(0));
    }

    @Test
    public void thePlayerPageEmbedsTheChosenVideo() throws Exception {
        Bundle bundle = new Bundle();
        bundle.putString("b_url", "https://www.youtube.com/watch?v=ch000000003");
        YoutubePlayerFsActivity activity = Robolectric.buildActivity(YoutubePlayerFsActivity.class,
                new Intent(app, YoutubePlayerFsActivity.class).putExtra("i_bundle", bundle)).setup().get();
        settle();
        WebView webView = null;
        android.view.ViewGroup container = activity.findViewById(R.id.webViewContainer);
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof WebView) webView = (WebView) container.getChildAt(i);
        }
        String page = shadowOf(webView).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("/embed/ch000000003?enablejsapi=1"));
        assertTrue(page.contains("MyJsInterface.notifyUI"));
    }
}
