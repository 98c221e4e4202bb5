package feed.reader.app;

import android.app.Application;
import android.text.TextUtils;

import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.room.Room;
import androidx.startup.InitializationProvider;

import com.facebook.FacebookSdk;
import com.google.firebase.FirebaseApp;
import com.google.gson.Gson;
import com.onesignal.OneSignal;

import feed.reader.app.db.AppDatabase;
import feed.reader.app.db.DataGenerator;
import feed.reader.app.db.DataRepository;
import feed.reader.app.model.feed.DefaultFeeds;
import feed.reader.app.model.modules.mav.ModuleMav;
import feed.reader.app.service.TemplateClients;
import feed.reader.app.util.AppExecutors;
import feed.reader.app.util.AppUtils;
import feed.reader.app.util.PrefUtils;
import feed.reader.app.util.RemoteConfig;

import timber.log.Timber;

/**
 * The application: the database and its repository, the SDKs, the process lifecycle observer, and
 * the default feeds and YouTube module, seeded from the JSON shipped in assets or, when Remote
 * Config delivers one, from that JSON.
 */
public class MyApplication extends Application {

    private static final String ASSET_FEEDS_JSON = "module_feeds.json";
    private static final String ASSET_MAV_JSON = "module_mav.json";

    private AppDatabase mAppDatabase;

    @Override
    public void onCreate() {
        super.onCreate();
        if (BuildConfig.DEBUG) {
            Timber.plant(new Timber.DebugTree());
        }
        // What the libraries' start-up provider does (WorkManager, the process lifecycle); a no-op
        // for what it already started.
        new InitializationProvider().attachInfo(this, null);
        FirebaseApp.initializeApp(this);
        FacebookSdk.sdkInitialize(this);
        OneSignal.initWithContext(this);
        OneSignal.setAppId(PrefUtils.getOneSignalAppId(this));

        mAppDatabase = Room.databaseBuilder(this, AppDatabase.class, AppDatabase.DATABASE_NAME).build();
        new AppExecutors().diskIO().execute(this::loadDefaultData);

        ProcessLifecycleOwner.get().getLifecycle().addObserver(new AppLifecycleObserver(this));
        TemplateClients.initTemplateClients(this);
    }

    public DataRepository getRepository() {
        return DataRepository.getInstance(mAppDatabase);
    }

    /**
     * Seeds the feeds and the YouTube module when their JSON (from Remote Config, else the asset)
     * has another version than the one stored. Runs on the disk executor.
     */
    public void loadDefaultData() {
        try {
            DataRepository repository = getRepository();
            String feedsJson = TextUtils.isEmpty(RemoteConfig.getModuleFeedsJson())
                    ? AppUtils.getAssetJsonData(this, ASSET_FEEDS_JSON) : RemoteConfig.getModuleFeedsJson();
            String feedsVersion = new Gson().fromJson(feedsJson, DefaultFeeds.class).version;
            if (!TextUtils.equals(feedsVersion, PrefUtils.getModuleFeedsJsonVersion(this))) {
                repository.deleteAllCategories();
                repository.deleteAllFeeds();
                repository.getDatabase().dummyDao().deleteAll();
                repository.insertFeeds(DataGenerator.populateFeedsByCategory(repository.getDatabase(), feedsJson));
                PrefUtils.setModuleFeedsJsonVersion(this, feedsVersion);
            }

            String mavJson = TextUtils.isEmpty(RemoteConfig.getModuleMavJson())
                    ? AppUtils.getAssetJsonData(this, ASSET_MAV_JSON) : RemoteConfig.getModuleMavJson();
            String mavVersion = new Gson().fromJson(mavJson, ModuleMav.class).version;
            if (!TextUtils.equals(mavVersion, PrefUtils.getModuleMavJsonVersion(this))) {
                repository.insertMavModules(DataGenerator.populateMavModules(repository.getDatabase(), mavJson));
                PrefUtils.setModuleMavJsonVersion(this, mavVersion);
            }
        } catch (Exception e) {
            if (BuildConfig.DEBUG) {
                Timber.e("loadDefaultData() error= %s", e.getMessage());
            }
        }
    }
}
