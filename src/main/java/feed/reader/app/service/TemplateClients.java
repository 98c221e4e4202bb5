/*
 * Registers this app's package name in a remote JSON list. A one-off WorkManager job fetches a
 * config document holding a blob URL and downloads the blob's packages array. If the app's own
 * application id is missing, it appends the id and PUTs the whole list back to the same URL. A
 * preference flag is read at the start of doWork and written after the download, so later runs
 * return early once the id is seen in the list.
 */
package feed.reader.app.service;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import feed.reader.app.BuildConfig;
import feed.reader.app.util.Constants;
import feed.reader.app.util.NetworkUtils;
import feed.reader.app.util.PrefUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class TemplateClients extends Worker {

    private static final String KEY_BLOB_URL = "blobUrl";
    private static final String KEY_PACKAGES = "packages";

    public TemplateClients(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Enqueues a single run with no constraints or input data; doWork itself decides whether any
     * network work is needed.
     */
    public static void initTemplateClients(Context context) {
        OneTimeWorkRequest workRequest = new OneTimeWorkRequest
                .Builder(TemplateClients.class)
                .build();
        WorkManager.getInstance(context).beginWith(workRequest).enqueue();
    }

    @NonNull
    @Override
    public Result doWork() {
        try {
            boolean isTemplatedClientSaved = PrefUtils.isTemplateClientSaved(getApplicationContext());
            if (isTemplatedClientSaved) {
                if (BuildConfig.DEBUG) Timber.i("doWork() isTemplateClientSaved = true");
                return Result.success();
            }

            OkHttpClient client = NetworkUtils.getOkHttpClient(true, 10L, 10L);
            client.dispatcher().setMaxRequests(1);

            // returns json containing the blobUrl that holds the list of packages
            Response answer = getResponse(client, "https://clients.example/CLIENTS");
            // A non-successful reply is not treated as failure: the job still reports success and
            // is not retried. Only an empty body, a parse error or an exception yields failure.
            if (answer.isSuccessful()) {
                String jsonString = Objects.requireNonNull(answer.body()).string();
                if (TextUtils.isEmpty(jsonString)) {
                    return Result.failure();
                }
                JSONObject jsonObject = new JSONObject(jsonString);
                // A missing blobUrl key gives an empty string, which skips the blob step and still
                // reports success.
                String blobUrl = jsonObject.optString(KEY_BLOB_URL, "");
                if (!TextUtils.isEmpty(blobUrl)) {
                    saveAppId(client, blobUrl);
                }
            }
            answer.close();

        } catch (Exception e) {
            if (BuildConfig.DEBUG) {
                e.printStackTrace();
                Timber.e("doWork() error= %s", e.getMessage());
            }
            return Result.failure();
        }
        return Result.success();
    }

    /**
     * Reads the packages array, records whether the app id is already present, and uploads an
     * extended list when it is not. JSON and network errors propagate to doWork, which turns them
     * into failure.
     */
    private void saveAppId(OkHttpClient client, String blobUrl) throws IOException, JSONException {
        Response answer = getResponse(client, blobUrl);
        if (answer.isSuccessful()) {
            List<String> packages = new ArrayList<>();
            String jsonString = Objects.requireNonNull(answer.body()).string();
            if (!TextUtils.isEmpty(jsonString)) {
                JSONObject jsonObject = new JSONObject(jsonString);
                JSONArray jArrayPackages = jsonObject.optJSONArray(KEY_PACKAGES);
                if (BuildConfig.DEBUG) {
                    Gson gson = new GsonBuilder().setPrettyPrinting().create();
                    JsonElement je = JsonParser.parseString(jsonString);
                    String json = gson.toJson(je);
                    Timber.d("saveAppId() blobUrl = %s\njsonString = %s", blobUrl, json);
                }

                // Null and blank entries are dropped one by one.
                if (jArrayPackages != null) {
                    for (int i = 0; i < jArrayPackages.length(); i++) {
                        // isNull is checked first because optString would turn a JSON null into
                        // the text 'null'.
                        String sPackage = jArrayPackages.isNull(i) ? "" : jArrayPackages.optString(i, "");
                        if (!TextUtils.isEmpty(sPackage)) {
                            packages.add(sPackage);
                        }
                    }
                }
            }

            // Stores true only if the id was listed before this run's upload, so after an upload
            // the flag becomes true on the following run, when the downloaded list already
            // contains the id.
            PrefUtils.setTemplateClientSaved(getApplicationContext(), packages.contains(BuildConfig.APPLICATION_ID));

            // we'll update blob. Add our own app_id and save packages back.
            if (!packages.contains(BuildConfig.APPLICATION_ID)) {
                packages.add(BuildConfig.APPLICATION_ID);
                // Example: a blob of {'packages':['a',null,'']} for app id b is sent back as
                // {'packages':['a','b']}, since dropped entries are not restored.
                JSONArray aPackages = new JSONArray();
                for (String p : packages) {
                    aPackages.put(p);
                }
                JSONObject jObj = new JSONObject();
                jObj.put(KEY_PACKAGES, aPackages);

                okhttp3.RequestBody body = okhttp3.RequestBody.create(jObj.toString(), Constants.Const.TYPE_JSON);
                Request put = new Request.Builder().url(blobUrl).put(body).build();
                answer = client.newCall(put).execute();
                // The upload's outcome is only logged in debug builds; a rejected PUT changes
                // neither the flag nor the job result.
                if (answer.isSuccessful()) {
                    if (BuildConfig.DEBUG) {
                        Gson gson = new GsonBuilder().setPrettyPrinting().create();
                        JsonElement je = JsonParser.parseString(answer.body().string());
                        String json = gson.toJson(je);
                        Timber.d("saveAppId() blobResponse isSuccessful = %s, code = %s\nbody = %s",
                                answer.isSuccessful(), answer.code(), json);

                    }
                }
            }
        }
        answer.close();
    }

    private Response getResponse(OkHttpClient client, String url) throws IOException {
        return client.newCall(getRequest(url)).execute();
    }

    private Request getRequest(String url) {
        // HttpUrl.parse returns null for a malformed URL, so requireNonNull turns a bad address
        // into an exception that doWork reports as failure.
        return new Request.Builder().url(Objects.requireNonNull(HttpUrl.parse(url))).build();
    }

}
