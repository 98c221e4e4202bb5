/*
 * Shows one feed entry in a detail fragment, with a backdrop image, share buttons and an
 * interstitial ad whose network is picked by remote config. The entry data arrives as a bundle in
 * the launching intent and is kept across recreation through the saved state. An interstitial is
 * loaded in onCreate and may be shown on restart or on back press. When the back-press ad is
 * shown, the activity does not finish right away; a shared-preferences listener, registered in
 * onResume and removed in onDestroy, finishes it once the ad-closed key changes.
 */
package feed.reader.app.ui.activities.feed;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.ironsource.mediationsdk.IronSource;

import feed.reader.app.AppLifecycleObserver;
import feed.reader.app.R;
import feed.reader.app.ui.activities.BaseDetailActivity;
import feed.reader.app.ui.enums.CustomSocial;
import feed.reader.app.ui.fragments.ShareDialogFragment;
import feed.reader.app.ui.fragments.feed.EntryDetailFragment;
import feed.reader.app.util.AdUtils;
import feed.reader.app.util.AppUtils;
import feed.reader.app.util.PrefUtils;
import feed.reader.app.util.RemoteConfig;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

public class EntryDetailActivity extends BaseDetailActivity {

    /**
     * Set true only in onBackPressed when the back press is meant to leave this screen; the
     * preference listener reads it through isFinish() to tell a back-press ad from an ad shown on
     * restart.
     */
    public boolean mIsFinish = false;

    private static final String FRAG_ENTRY_DETAIL = "frag_entry_detail";

    private Bundle mBundle;
    /**
     * Read only from the launching intent and not saved in state, so after recreation it is false;
     * loadInterstitialAd resets it to false after skipping.
     */
    private boolean mIsInterstitialLoaded;
    /**
     * When true, back press goes home instead of finishing, and no interstitial is loaded.
     */
    private boolean mIsGoHome;
    private InterstitialAd mAdMobInterstitialAd;
    private com.facebook.ads.InterstitialAd mFacebookInterstitialAd;

    // finishes the activity once the interstitial shown on back press has been closed
    private final SharedPreferences.OnSharedPreferenceChangeListener mPrefListener = (sharedPreferences, key) -> {
        // Only the ad-closed key is acted on; any other preference change is ignored.
        String[] filter = {"on_interstitial_ad_closed"};
        if (Arrays.asList(filter).contains(key)) {
            if ("on_interstitial_ad_closed".equals(key)) {
                if (isFinish()) {
                    // Finishing is posted 50 ms later on the main thread rather than done inside
                    // the callback, and is skipped if the activity is already finishing or
                    // destroyed, so finish() is not repeated.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        if (!isDestroyed() && !isFinishing()) {
                            finish();
                        }
                    }, TimeUnit.MILLISECONDS.toMillis(50));
                }
            }
        }
    };

    @Override
    protected Class<?> getExtendingClass() {
        return EntryDetailActivity.class;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_entry_detail;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so the views the base class inflates use it.
        AppUtils.setAppTheme(this, true);
        super.onCreate(savedInstanceState);

        if (AppUtils.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        }

        // On recreation only the fields are restored; the FragmentManager brings back the detail
        // fragment under its tag, so adding it again here would stack a second copy.
        if (savedInstanceState != null) {
            mBundle = savedInstanceState.getBundle("key_bundle");
            mIsGoHome = savedInstanceState.getBoolean("is_go_home", false);
        } else {
            Intent intent = getIntent();
            if (intent != null && intent.getExtras() != null) {
                mBundle = intent.getBundleExtra("i_bundle");
                mIsGoHome = intent.getBooleanExtra("is_go_home", false);
                mIsInterstitialLoaded = intent.getBooleanExtra("is_interstitial_loaded", false);
            }

            if (mBundle != null) {
                // getInt returns 0 when the bundle has no entry_id, so the fragment is then
                // created for id 0.
                int entryId = mBundle.getInt("entry_id");
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.setCustomAnimations(R.anim.fade_in_fragment, R.anim.fade_out_fragment);
                ft.replace(R.id.detail_fragment, EntryDetailFragment.newInstance(entryId), FRAG_ENTRY_DETAIL);
                ft.commit();
            }
        }

        ImageView backdrop = findViewById(R.id.backdrop);
        if (backdrop != null) {
            if (mBundle != null) {
                try {
                    String thumbUrl = mBundle.getString("thumb_url");
                    // An empty or missing thumb_url falls back to a fixed address; if Glide throws
                    // while starting the load, the backdrop is hidden instead.
                    Glide.with(this).load(!TextUtils.isEmpty(thumbUrl) ? thumbUrl : "https://app.example/feed").into(backdrop);
                } catch (Exception e) {
                    backdrop.setVisibility(View.GONE);
                }
            }
        }

        // Runs on every create, including recreation, where mIsInterstitialLoaded is false again.
        loadInterstitialAd();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBundle("key_bundle", mBundle);
        outState.putBoolean("is_go_home", mIsGoHome);
    }

    /**
     * Needs mBundle to be set. The share bundle is built from post_id, title, thumb_url and the
     * b_url value, which is passed twice, plus the app scheme string.
     */
    public void onClickButton(View view) {
        Bundle properties = AppUtils.createShareBundle(mBundle.getString("post_id", null), mBundle.getString("title"), mBundle.getString("b_url"), mBundle.getString("thumb_url"), mBundle.getString("b_url"), getString(R.string.scheme_my_app));

        if (view.getId() == R.id.share_whatsapp) {
            // valueOf on the constant's own name gives back the same constant, WHATSAPP here; the
            // three branches below work the same way for their network.
            CustomSocial customSocialWA = CustomSocial.valueOf(CustomSocial.WHATSAPP.name());

            ShareDialogFragment fragWhatsApp = new ShareDialogFragment();
            fragWhatsApp.initShare(this, properties, customSocialWA);

        } else if (view.getId() == R.id.share_facebook) {
            CustomSocial customSocialFB = CustomSocial.valueOf(CustomSocial.FACEBOOK.name());

            ShareDialogFragment fragFacebook = new ShareDialogFragment();
            fragFacebook.initShare(this, properties, customSocialFB);

        } else if (view.getId() == R.id.share_telegram) {
            CustomSocial customSocialTG = CustomSocial.valueOf(CustomSocial.TELEGRAM.name());

            ShareDialogFragment fragTelegram = new ShareDialogFragment();
            fragTelegram.initShare(this, properties, customSocialTG);

        } else if (view.getId() == R.id.share_twitter) {
            CustomSocial customSocialTW = CustomSocial.valueOf(CustomSocial.TWITTER.name());

            ShareDialogFragment fragTwitter = new ShareDialogFragment();
            fragTwitter.initShare(this, properties, customSocialTW);

        } else if (view.getId() == R.id.social_more) {
            // The last button opens the share dialog for all targets instead of one chosen
            // network.
            ShareDialogFragment fragment = ShareDialogFragment.newInstance(properties);
            fragment.show(getSupportFragmentManager(), fragment.getTag());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For these three request codes, the detail fragment, if it is still attached, reloads its
        // entry; every code is still passed to super afterwards.
        if (requestCode == 1000 || requestCode == 1500 || requestCode == 303) {
            EntryDetailFragment edf = (EntryDetailFragment) getSupportFragmentManager().findFragmentByTag(FRAG_ENTRY_DETAIL);
            if (edf != null && edf.isAdded()) {
                edf.reloadEntryDetail();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // An ad is shown on restart only while the app-wide foreground flag is set and remote
        // config allows it. mIsFinish is not set here, so closing this ad does not finish the
        // screen unless a back press set it earlier.
        if (AppLifecycleObserver.isAppOnForeground) {
            if (RemoteConfig.isShowInterstitialAdOnRestart()) {
                showInterstitialAd();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registration happens on each resume but removal only in onDestroy, so the listener stays
        // active while the activity is paused or stopped.
        PrefUtils.registerOnSharedPreferenceChangeListener(this, mPrefListener);
    }

    @Override
    protected void onDestroy() {
        PrefUtils.unregisterOnSharedPreferenceChangeListener(this, mPrefListener);

        // Releases the Facebook ad after the listener is removed, just before the activity goes
        // away.
        destroyInterstitialAd();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // handle on back pressed on fragment
        EntryDetailFragment edFrag = (EntryDetailFragment) getSupportFragmentManager().findFragmentByTag(FRAG_ENTRY_DETAIL);
        // The fragment gets the back press first; the activity acts only when there is no fragment
        // or it returns false.
        if ((edFrag == null) || (!edFrag.onBackPressed())) {
            // handle on back pressed on activity
            if (mIsGoHome) {
                goHome(this);
            } else {
                // Set before trying the ad, so it is true whether or not an ad appears.
                mIsFinish = true;
                // show interstitial ad
                if (RemoteConfig.isShowInterstitialAdOnBackPressed()) {
                    // If an ad was shown, the activity stays open and the preference listener
                    // finishes it after the ad is closed; otherwise the normal back handling and
                    // exit animation run.
                    if (showInterstitialAd())
                        return;
                }
                super.onBackPressed();
                AppUtils.onActivityEnterExit(this);
            }
        }
    }

    public boolean isFinish() {
        return mIsFinish;
    }

    /**
     * Readiness is checked per network. AdMob counts as loaded whenever its reference is held,
     * Facebook also asks the ad itself, and ironSource asks the SDK's shared state. Any other
     * config value gives false.
     */
    public boolean isInterstitialAdLoaded() {
        switch (RemoteConfig.getDefaultInterstitialAdsEntryDetail()) {
            case "admob":
                return mAdMobInterstitialAd != null;
            case "facebook":
                return mFacebookInterstitialAd != null && mFacebookInterstitialAd.isAdLoaded();
            case "ironSource":
                return IronSource.isInterstitialReady();
            default:
                return false;
        }
    }

    private void loadInterstitialAd() {
        // No ad is loaded for subscribers, when the caller already loaded one, or when back press
        // leads home. For example, with is_interstitial_loaded true in the intent, nothing loads
        // and the flag is cleared.
        if (PrefUtils.hasSubscription(this) || mIsInterstitialLoaded || mIsGoHome) {
            mIsInterstitialLoaded = false;
            return;
        }

        switch (RemoteConfig.getDefaultInterstitialAdsEntryDetail()) {
            case "admob": {
                String adUnitId = AdUtils.getAdMobInterstitialAdUnit(RemoteConfig.getAdMobInterstitialIdEntryDetail());

                AdRequest adRequest = new AdRequest.Builder().build();

                InterstitialAd.load(this, adUnitId, adRequest, new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        // The ad is kept only from this callback, so showInterstitialAd finds it
                        // null until loading succeeds.
                        mAdMobInterstitialAd = interstitialAd;
                        AdUtils.onAdMobInterstitialAdLoaded(EntryDetailActivity.this);
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        mAdMobInterstitialAd = null;
                        AdUtils.onAdMobInterstitialAdFailedToLoad(EntryDetailActivity.this, loadAdError);
                    }
                });
                break;
            }
            case "facebook": {
                // releasing interstitial ad, if it exists
                if (mFacebookInterstitialAd != null) {
                    // Any earlier Facebook ad is destroyed before the field is replaced, so only
                    // one instance is held.
                    mFacebookInterstitialAd.destroy();
                    mFacebookInterstitialAd = null;
                }

                // instantiating new interstitial ad
                mFacebookInterstitialAd = new com.facebook.ads.InterstitialAd(this, RemoteConfig.getFacebookInterstitialIdEntryDetail());
                AdUtils.loadFacebookInterstitialAd(this, mFacebookInterstitialAd);
                break;
            }
            case "ironSource": {
                AdUtils.loadIronSourceInterstitialAd(this);
                break;
            }
        }
    }

    /**
     * Returns true only when a show call was made, or for Facebook, when its show() reports
     * success. Back press relies on this to decide whether to wait for the ad-closed signal.
     */
    public boolean showInterstitialAd() {
        switch (RemoteConfig.getDefaultInterstitialAdsEntryDetail()) {
            case "admob": {
                if (mAdMobInterstitialAd != null) {
                    mAdMobInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                        @Override
                        public void onAdShowedFullScreenContent() {
                            // Clearing the reference once the ad is on screen makes each AdMob ad
                            // single-use; a later call returns false until a new one is stored.
                            mAdMobInterstitialAd = null;
                            AdUtils.onAdMobInterstitialAdShowed(EntryDetailActivity.this);
                        }
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            AdUtils.onAdMobInterstitialAdDismissed(EntryDetailActivity.this);
                        }
                        @Override
                        public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                            AdUtils.onAdMobInterstitialAdFailedToShow(EntryDetailActivity.this, adError);
                        }
                    });
                    mAdMobInterstitialAd.show(this);
                    return true;
                }
                break;
            }
            case "facebook": {
                if (mFacebookInterstitialAd != null && mFacebookInterstitialAd.isAdLoaded()) {
                    return mFacebookInterstitialAd.show();
                }
                break;
            }
            case "ironSource": {
                if (IronSource.isInterstitialReady()) {
                    String placement = RemoteConfig.getIronSourceInterstitialIdEntryDetail();
                    // An empty placement from remote config falls back to the SDK's default
                    // placement.
                    if (!TextUtils.isEmpty(placement)) {
                        IronSource.showInterstitial(placement);
                    } else {
                        IronSource.showInterstitial();
                    }
                    return true;
                }
                break;
            }
        }
        return false;
    }

    /**
     * Only the Facebook ad is destroyed here; the AdMob and ironSource paths keep no object that
     * is released in this method.
     */
    private void destroyInterstitialAd() {
        if (mFacebookInterstitialAd != null) {
            mFacebookInterstitialAd.destroy();
            mFacebookInterstitialAd = null;
        }
    }
}
