/*
 * Splash screen that waits, resets per-session cached state, starts an IP lookup and then routes
 * to the next screen. onCreate posts a delayed task: 2 seconds on the first run, otherwise the
 * remotely configured number of seconds. LoadApp runs clearData and fetchIpAPI on the disk
 * executor, then returns to the UI thread to call startMainActivity. fetchIpAPI only queues its
 * request on the network executor, so the IP JSON can arrive after the next screen has opened.
 * startMainActivity opens a launchURL extra when one is present; otherwise it clears the task and
 * opens MainActivity or NoneActivity based on install, emulator, root and VPN checks.
 */
package feed.reader.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import feed.reader.app.db.DataRepository;
import feed.reader.app.db.entity.feed.CategoryEntity;
import feed.reader.app.db.entity.feed.FeedEntity;
import feed.reader.app.db.entity.modules.ModuleMavEntity;
import feed.reader.app.db.entity.modules.youtube.YoutubeVideoEntity;
import feed.reader.app.ui.activities.MainActivity;
import feed.reader.app.ui.activities.NoneActivity;
import feed.reader.app.util.AppExecutors;
import feed.reader.app.util.NetworkUtils;
import feed.reader.app.util.PrefUtils;
import feed.reader.app.util.RemoteConfig;
import feed.reader.app.util.SafetyUtils;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import timber.log.Timber;

public class StartActivity extends AppCompatActivity {

    private static final String TAG = StartActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_loading_appicon);
        // With readAgain false, defaults from root_preferences are written only if they have not
        // been applied before, so values the user changed are kept.
        PreferenceManager.setDefaultValues(this, R.xml.root_preferences, false);

        Window window = getWindow();
        // setStatusBarColor takes effect only when the window draws system bar backgrounds and the
        // status bar is not translucent.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.app_primary_material_dark));

        long delayTimeMillis;
        /*
         * Fixed 2 second splash on first run, otherwise the remotely configured delay
         * */
        boolean isSplashDelayFirstRun = PrefUtils.isSplashDelayFirstRun(this);
        // The flag is cleared only when the delayed task runs, so a launch closed before the delay
        // ends keeps the 2-second delay next time; later, a remote value of 3 gives 3000 ms.
        if (isSplashDelayFirstRun) {
            delayTimeMillis = TimeUnit.SECONDS.toMillis(2);
        } else {
            long splashDelaySeconds = RemoteConfig.getSplashDelaySeconds();
            delayTimeMillis = TimeUnit.SECONDS.toMillis(splashDelaySeconds);
        }

        /*
         * SHOW THE SPLASH */
        new Handler().postDelayed(() -> {
            // Skips all work if the user left during the delay, so no screen is started from an
            // activity that is going away.
            if (!isDestroyed() && !isFinishing()) {
                PrefUtils.setIsSplashDelayFirstRun(StartActivity.this,false);
                // Start app ...
                new LoadApp(StartActivity.this).doInBackground();
            }
        }, delayTimeMillis);
    }


    /**
     * Holds the activity through a WeakReference; doInBackground is called directly on the UI
     * thread and moves its own work onto the disk executor.
     */
    private static class LoadApp {

        private final WeakReference<StartActivity> mActivity;

        LoadApp(StartActivity activity) {
            mActivity = new WeakReference<>(activity);
        }


        public void doInBackground() {
            try {
                StartActivity activity = mActivity.get();
                if (activity == null || activity.isDestroyed() || activity.isFinishing())
                    return;

                AppExecutors appExecutors = new AppExecutors();
                // clearData makes repository queries and deletes, which is why this block runs on
                // the disk executor and not the main thread.
                appExecutors.diskIO().execute(()->{
                    try {
                        Context context = activity.getApplicationContext();

                        // ------------------------------------------------------------
                        // Reset cached state and get Ip information
                        // ------------------------------------------------------------
                        clearData(context);
                        // Returns as soon as the request is queued on the network executor; it
                        // does not wait for the response.
                        fetchIpAPI(context);


                        // Checked again after the slow work because the user may have left
                        // meanwhile; onPostExecute checks once more on the UI thread.
                        if (!activity.isDestroyed() && !activity.isFinishing()) {
                            activity.runOnUiThread(this::onPostExecute);
                        }
                    } catch (Exception e) {
                        if (BuildConfig.DEBUG)
                            e.printStackTrace();
                    }
                });
            } catch (Exception e1) {
                if (BuildConfig.DEBUG)
                    e1.printStackTrace();
            }
        }



        private void onPostExecute() {
            StartActivity activity = mActivity.get();
            if (activity == null || activity.isDestroyed() || activity.isFinishing())
                return;

            activity.startMainActivity(activity);
        }
    }


    /**
     * Resets per-session preferences and deletes transient rows. The cast requires the application
     * context, which LoadApp passes in. Any exception, including a failed cast, skips every
     * remaining step, silently outside debug builds.
     */
    public static void clearData(Context context){
        try {
            MyApplication appCtx = (MyApplication)context;
            DataRepository repository = appCtx.getRepository();

            //re-initialized buy subscription-------
            if (BuildConfig.DEBUG) {
                // Debug builds start each launch with the subscription flag set to false.
                PrefUtils.setHasSubscription(context, false);
            }
            PrefUtils.setNavigationSelectedItem(context, R.id.navigation_home);
            PrefUtils.setIsPopupAppRater(context, true);
            PrefUtils.setIsPopupAppNewUpdateDialog(context, true);

            PrefUtils.getLayoutType(context);

            PrefUtils.setTemporaryHideAd(context, false);

            PrefUtils.setYoutubeKindsUpdated(context,false);
            PrefUtils.setYoutubeNextPageToken(context, "");
            PrefUtils.setIsYoutubeSearching(context,false);

            // Each feed is marked as not refreshed and its list position is reset to 0; categories
            // get the same treatment below.
            List<FeedEntity> feedList = repository.getFeedsForFetch();
            if (feedList != null && !feedList.isEmpty()) {
                for (FeedEntity feed : feedList) {
                    final int feedId = feed.id;

                    PrefUtils.setIsFeedRefreshed(context, feedId, false);
                    PrefUtils.setCurrentListPositionFeed(context, feedId, 0);
                }
            }

            List<CategoryEntity> categories = repository.getAllCategories();
            if (categories != null && !categories.isEmpty()) {
                for (CategoryEntity category : categories) {
                    final int catId = category.id;
                    PrefUtils.setIsCategoryRefreshed(context, catId, false);
                    PrefUtils.setCurrentListPositionCat(context, catId, 0);
                }
            }


            // Entries belonging to the feed stored under this fixed URL are deleted; if no such
            // feed exists, nothing is removed.
            FeedEntity feed = repository.getFeedByUrl("https://deeplink.example/feed");
            if (feed != null) {
                repository.deleteEntriesByFeedId(feed.id);
            }

            repository.deleteAllEntrySearchResult();


            // YouTube paging and search state is reset for each module id, in addition to the
            // global token reset above.
            List<ModuleMavEntity> moduleMavList = repository.getAllMavModulesBySubModuleId("sub_module_youtube");
            if (moduleMavList != null && !moduleMavList.isEmpty()) {
                for (ModuleMavEntity entity : moduleMavList) {
                    final int subId = entity.id;
                    PrefUtils.setYoutubeNextPageToken(context,subId,"");
                    PrefUtils.setIsYoutubeSearching(context,subId,false);
                }
            }

            // The video list is loaded first because the delete call takes the entities to remove;
            // debug builds log the returned count.
            List<YoutubeVideoEntity> localYtVideos = repository.getYoutubeVideoList();
            if (localYtVideos != null && !localYtVideos.isEmpty()) {
                int deleted = repository.deleteAllYoutubeVideos(localYtVideos);
                if (BuildConfig.DEBUG) {
                    Timber.tag(TAG).i("repo.deleteAllYoutubeVideos() deletedCount = %s", deleted);
                }
            }

            repository.deleteYoutubeSearchedVideos();
        } catch (Exception e) {
            if (BuildConfig.DEBUG) {
                e.printStackTrace();
                Timber.tag(TAG).e("clearData() error = %s", e.getMessage());

            }
        }
    }



    private static void fetchIpAPI(Context context) {
        AppExecutors appExecutors = new AppExecutors();
        appExecutors.networkIO().execute(() -> {
            try {
                OkHttpClient httpClient = NetworkUtils.getOkHttpClient(true, 5L, 5L);
                httpClient.dispatcher().setMaxRequests(1);
                Request request = new Request.Builder()
                        .url(RemoteConfig.getIpApiJsonUrl())
                        .build();

                Response response = httpClient.newCall(request).execute();
                // Only a successful response with a non-empty body overwrites the stored JSON, so
                // a failed lookup leaves any earlier value in place.
                if (response.isSuccessful()) {
                    String jsonString = Objects.requireNonNull(response.body()).string();
                    if (!TextUtils.isEmpty(jsonString)) {
                        PrefUtils.setIpApiJson(context, jsonString);
                        if (BuildConfig.DEBUG) {
                            Gson gson = new GsonBuilder().setPrettyPrinting().create();
                            JsonElement je = JsonParser.parseString(jsonString);
                            String json = gson.toJson(je);
                            Timber.tag(TAG).i("fetchIpAPI()\njsonString = %s", json);
                        }
                    }
                }
                // Releases the response after the body has been read, on both successful and
                // unsuccessful replies.
                response.close();
            }  catch (Exception e) {
                if (BuildConfig.DEBUG) {
                    e.printStackTrace();
                    Timber.tag(TAG).e("fetchIpAPI() error = %s", e.getMessage());

                }
            }
        });
    }


    /**
     * Scans the extras for a launchURL key. A non-empty value is opened as a browsable VIEW intent
     * and this activity finishes, which skips the routing below.
     */
    private void startMainActivity(Activity activity) {
        /*
         * Open a launch URL passed in the intent extras, if any
         */
        try {
            if (activity.getIntent() != null && activity.getIntent().getExtras() != null) {

                Set<String> keySet = activity.getIntent().getExtras().keySet();
                for (String key : keySet) {
                    Object value = activity.getIntent().getExtras().get(key);
                    if (!TextUtils.isEmpty(key)) {
                        if (key.equals("launchURL")) {
                            if (value != null && !TextUtils.isEmpty(value.toString())) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse((value.toString())));
                                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                                // With component and selector cleared, the intent is resolved from
                                // its URI and category alone.
                                intent.setComponent(null);
                                intent.setSelector(null);
                                activity.startActivity(intent);
                                activity.finish();
                                return;
                            }
                        }
                    }
                }

            }
        } catch (Exception e) {
            // A failure while reading the extras falls through to the normal routing below.
            if (BuildConfig.DEBUG) {
                e.printStackTrace();
                Timber.e("startMainActivity() onPostExecute() error = %s", e.getMessage());
            }
        }

        Intent intent = new Intent();
        // These flags replace the whole task, so Back from the next screen does not return to the
        // splash.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        boolean isValidAPK = SafetyUtils.isValidInstall(this);
        // Failing any one of the four checks sends the user to NoneActivity instead of
        // MainActivity.
        if (!isValidAPK || SafetyUtils.isEmulator() || SafetyUtils.isRooted() || NetworkUtils.isVPN(this)) {
            intent.setClass(activity, NoneActivity.class);
        } else {
            intent.setClass(activity, MainActivity.class);
        }
        activity.startActivity(intent);
        activity.finish();
    }

}
