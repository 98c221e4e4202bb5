/*
 * Turns bundled JSON into database rows for first-run setup. populateFeedsByCategory parses the
 * feed catalogue with Gson, inserts each category at once to get its generated id, and returns
 * FeedEntity objects tagged with those ids without inserting them, leaving that to the caller.
 * populateMavModules parses the module config, deletes the stored rows for the YouTube sub-module
 * and returns unsaved entities for its enabled kinds. Both methods reach the database only through
 * the AppDatabase passed in, and neither keeps state between calls.
 */
package feed.reader.app.db;

import com.google.gson.Gson;

import feed.reader.app.BuildConfig;
import feed.reader.app.db.entity.feed.CategoryEntity;
import feed.reader.app.db.entity.feed.FeedEntity;
import feed.reader.app.db.entity.modules.ModuleMavEntity;
import feed.reader.app.model.feed.Category;
import feed.reader.app.model.feed.DefaultFeeds;
import feed.reader.app.model.feed.DefaultsFeed;
import feed.reader.app.model.feed.Feed;
import feed.reader.app.model.modules.mav.Kind;
import feed.reader.app.model.modules.mav.ModuleMav;
import feed.reader.app.model.modules.mav.SubModuleYoutube;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Generates the data for pre-populating the database. Inserts some feeds.
 */
public class DataGenerator {

    /**
     * Nothing in this method catches exceptions, so malformed JSON or a missing list makes the
     * call throw to the caller rather than return a partial list.
     */
    public static List<FeedEntity> populateFeedsByCategory(final AppDatabase appDatabase,
                                                           String jsonFeeds) {

        List<FeedEntity> feedEntityList = new ArrayList<>();

        // Parsing JSON - DefaultFeeds
        DefaultFeeds defaultFeeds = new Gson().fromJson(jsonFeeds, DefaultFeeds.class);
        // Only the first DefaultsFeed is read; an empty defaultFeedList makes get(0) throw.
        DefaultsFeed defaultFeed = defaultFeeds.defaultFeedList.get(0);

        List<Category> categories = defaultFeed.categories;

        for (int i = 0; i < categories.size(); i++) {
            Category category = categories.get(i);

            CategoryEntity categoryEntity = new CategoryEntity();
            categoryEntity.title = category.title;
            // The insert returns the new row id as a long, which is narrowed to int and stamped on
            // every feed of this category, so each category must be inserted before its feeds are
            // built.
            int catId = (int) appDatabase.categoryDao().insertCategory(categoryEntity);

            // insert a hidden "DeepLink" feed into the first category for deep-linked feeds
            if (i == 0) {
                FeedEntity feedEntity = new FeedEntity();
                feedEntity.categoryId = catId;
                feedEntity.title = "DeepLink";
                feedEntity.feedUrl = "https://deeplink.example/feed";
                feedEntity.siteUrl = "https://deeplink.example/feed";
                feedEntity.googleBlogId = "";
                feedEntity.orderBy = "date";
                feedEntity.maxResults = 0;
                feedEntity.isJson = 0;
                feedEntity.isFetch = 0;
                feedEntity.isNotify = 0;
                feedEntity.isSearch = 0;
                feedEntity.isShowInHome = 0;
                // Of all the flags only isHidden is 1, and maxResults is 0, unlike the regular
                // feeds below, which always end up with at least 3.
                feedEntity.isHidden = 1;
                feedEntity.isVisitWebsite = 0;
                feedEntity.isOpenInBrowser = 0;
                feedEntityList.add(feedEntity);
            }

            List<Feed> feeds = category.feeds;
            for (int j = 0; j < feeds.size(); j++) {
                Feed feed = feeds.get(j);
                FeedEntity feedEntity = new FeedEntity();
                feedEntity.categoryId = catId;
                feedEntity.title = feed.name;
                feedEntity.feedUrl = feed.url;
                feedEntity.siteUrl = feed.web;
                feedEntity.googleBlogId = feed.googleBlogId;
                feedEntity.orderBy = feed.orderBy;
                // Values below 3 fall back to 5: a maxResults of 2 or 0 becomes 5, while 3 or 10
                // is kept as is.
                feedEntity.maxResults = feed.maxResults >= 3 ? feed.maxResults : 5;
                // JSON booleans are stored as 0 or 1 ints; note that isVisitWeb maps onto
                // isVisitWebsite.
                feedEntity.isJson = feed.isJson ? 1 : 0;
                feedEntity.isFetch = feed.isFetch ? 1 : 0;
                feedEntity.isNotify = feed.isNotify ? 1 : 0;
                feedEntity.isSearch = feed.isSearch ? 1 : 0;
                feedEntity.isShowInHome = feed.isShowInHome ? 1 : 0;
                feedEntity.isHidden = feed.isHidden ? 1 : 0;
                feedEntity.isVisitWebsite = feed.isVisitWeb ? 1 : 0;
                feedEntity.isOpenInBrowser = feed.isOpenInBrowser ? 1 : 0;
                feedEntityList.add(feedEntity);
            }
        }

        // When there is at least one category, the DeepLink feed comes first, followed by each
        // category's feeds in JSON order; none of them has been inserted yet.
        return feedEntityList;
    }

    /**
     * The outer try catches parse failures and the inner one anything thrown while reading the
     * YouTube sub-module, such as a null kinds list or kindId; either way the list built so far is
     * returned, possibly empty.
     */
    public static List<ModuleMavEntity> populateMavModules(final AppDatabase appDatabase,
                                                           String jsonModuleMAV) {

        List<ModuleMavEntity> mavModuleList = new ArrayList<>();

        try {
            // Parsing JSON - Modules
            ModuleMav moduleMav = new Gson().fromJson(jsonModuleMAV, ModuleMav.class);
            feed.reader.app.model.modules.mav.Module module = moduleMav.module;

            // Declared outside the inner try so its catch can log which sub-module failed; it is
            // still null if the failure comes before it is set.
            String moduleId = null;
            ModuleMavEntity moduleMavEntity = null;
            try {
                SubModuleYoutube subModuleYoutube = module.subModuleYoutube;
                if (subModuleYoutube != null) {
                    // The delete runs before any entity is built, so a later exception still
                    // leaves this sub-module's stored rows removed while the returned list is only
                    // partial.
                    moduleId = "sub_module_youtube";

                    // clean previous items
                    appDatabase.mavModuleDao()
                            .deleteAllMavModulesBySubModuleId(moduleId);

                    List<Kind> kindList = subModuleYoutube.kinds;
                    if (!kindList.isEmpty()) {
                        for (int i = 0; i < kindList.size(); i++) {
                            Kind kind = kindList.get(i);

                            // Disabled kinds are skipped, so they are neither returned nor
                            // restored after the delete above.
                            if (kind.isEnabled) {
                                // channel ids start with "UC", anything else is a playlist
                                boolean isChannel = kind.kindId.startsWith("UC");

                                moduleMavEntity = new ModuleMavEntity();
                                moduleMavEntity.subModuleId = moduleId;
                                moduleMavEntity.uniqueId = kind.kindId;
                                moduleMavEntity.title = kind.title;
                                // Order is copied unchanged and no deduplication happens here, so
                                // duplicate kindIds in the JSON give duplicate entities.
                                moduleMavEntity.orderNum = kind.order;
                                moduleMavEntity.isChannel = isChannel ? 1 : 0;
                                mavModuleList.add(moduleMavEntity);

                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Only debug builds print or log the error; release builds drop the exception and
                // fall through to the return.
                if (BuildConfig.DEBUG) {
                    e.printStackTrace();

                    Timber.e("populateMavModules(%s) error= %s", moduleId, e.getMessage());
                }
            }
        } catch (Exception e) {

            if (BuildConfig.DEBUG) {
                e.printStackTrace();

                Timber.e("populateMavModules() error= %s", e.getMessage());
            }
        }

        return mavModuleList;
    }
}
