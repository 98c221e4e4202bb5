/*
 * Shows a bottom sheet of share targets for one post and sends a link to the chosen target.
 * Arguments are read into fields in onCreate, and onCreateView wires one button per target. Each
 * share button calls shareDynamicLink with the fragment's arguments, then dismisses the sheet at
 * once while Firebase builds a short link in the background. When the task completes, mShareBody
 * is overwritten with the short link, or with the long link on failure, and the result goes to the
 * helper for that target. initShare runs the same flow without showing the sheet.
 */
package feed.reader.app.ui.fragments;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;

import feed.reader.app.BuildConfig;
import feed.reader.app.MyAnalytics;
import feed.reader.app.R;
import feed.reader.app.ui.enums.CustomSocial;
import feed.reader.app.util.AppUtils;
import feed.reader.app.util.RemoteConfig;

import timber.log.Timber;

public class ShareDialogFragment extends BottomSheetDialogFragment {

    private String mShareSubject;
    /**
     * Starts as the shareBody argument, but every completed link build overwrites it with the
     * short or long link, so analytics and any later share in this instance see link text rather
     * than the original body.
     */
    private String mShareBody;
    /**
     * An empty value, the default, hides the download row; see ytIsVisible.
     */
    private String mVideoId;
    private String mPostId;
    /**
     * Defaults to true when the key is absent, so the report row is shown unless the caller passes
     * false.
     */
    private boolean mIsShowReportBtn;

    /**
     * The same bundle is read field by field in onCreate and is also handed whole to
     * AppUtils.buildDeepLink on each share, so any extra keys in it reach the deep link.
     */
    public static ShareDialogFragment newInstance(Bundle bundle) {
        ShareDialogFragment fragment = new ShareDialogFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int theme = R.style.BottomSheetDialogTheme_Light;
        if (AppUtils.isDarkTheme(requireActivity())) {
            theme = R.style.BottomSheetDialogTheme_Dark;
        }
        setStyle(STYLE_NORMAL, theme);

        // post_id defaults to null while the text keys default to "", so the share bundle may
        // carry a null post id.
        mPostId = requireArguments().getString("post_id", null);
        mShareSubject = requireArguments().getString("shareSubject", "");
        mShareBody = requireArguments().getString("shareBody", "");
        mVideoId = requireArguments().getString("videoId", "");
        mIsShowReportBtn = requireArguments().getBoolean("show_report_button", true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_share_layout, container, false);

        FrameLayout shareWhatsApp = view.findViewById(R.id.share_whatsapp);
        FrameLayout shareFacebook = view.findViewById(R.id.share_facebook);
        LinearLayout telegramContainer = view.findViewById(R.id.telegramContainer);
        FrameLayout shareTelegram = view.findViewById(R.id.share_telegram);
        LinearLayout twitterContainer = view.findViewById(R.id.twitterContainer);
        FrameLayout shareTwitter = view.findViewById(R.id.share_twitter);
        FrameLayout shareMessage = view.findViewById(R.id.share_message);
        LinearLayout downloadContainer = view.findViewById(R.id.downloadContainer);
        FrameLayout downloadBtn = view.findViewById(R.id.download_btn);
        FrameLayout copyLink = view.findViewById(R.id.copy_link);
        LinearLayout reportContainer = view.findViewById(R.id.reportContainer);
        FrameLayout report = view.findViewById(R.id.report);
        FrameLayout socialMore = view.findViewById(R.id.social_more);

        // Download YouTube Pakua
        String ytPakuaUrl = RemoteConfig.getApiYoutubePakuaUrl();
        // The remote URL must contain %s because the download click fills it with String.format;
        // for example, a value of "prefix%s" and video id "abc" gives "prefixabc". Ids containing
        // "live_stream" hide the row.
        boolean ytIsVisible = (!TextUtils.isEmpty(ytPakuaUrl)) && (ytPakuaUrl.contains("%s")) && (!TextUtils.isEmpty(mVideoId)) && (!mVideoId.contains("live_stream"));
        downloadContainer.setVisibility(ytIsVisible ? View.VISIBLE : View.GONE);

        // Report email
        String email = RemoteConfig.getContactEmail();
        // The report row needs both the caller's flag and a non-empty contact email, because the
        // report action mails that address.
        boolean isVisible = (mIsShowReportBtn && (!TextUtils.isEmpty(email)));
        reportContainer.setVisibility(isVisible ? View.VISIBLE : View.GONE);

        // Every share listener follows this pattern: it passes getArguments() rather than the
        // fields, starts the asynchronous share, and dismisses right away. The Firebase callbacks
        // are bound to the activity rather than the dialog, so they can still run after dismissal.
        shareWhatsApp.setOnClickListener(view1 -> {
            // valueOf(name()) returns the same constant as CustomSocial.WHATSAPP itself.
            CustomSocial social = CustomSocial.valueOf(CustomSocial.WHATSAPP.name());
            shareDynamicLink(requireActivity(), getArguments(), social);

            if (getDialog() != null) {
                getDialog().dismiss();
            }
        });
        shareFacebook.setOnClickListener(view12 -> {
            CustomSocial social = CustomSocial.valueOf(CustomSocial.FACEBOOK.name());
            shareDynamicLink(requireActivity(), getArguments(), social);

            if (getDialog() != null) {
                getDialog().dismiss();
            }
        });
        shareTelegram.setOnClickListener(view13 -> {
            CustomSocial social = CustomSocial.valueOf(CustomSocial.TELEGRAM.name());
            shareDynamicLink(requireActivity(), getArguments(), social);

            if (getDialog() != null) {
                getDialog().dismiss();
            }
        });
        shareTwitter.setOnClickListener(view14 -> {
            CustomSocial social = CustomSocial.valueOf(CustomSocial.TWITTER.name());
            shareDynamicLink(requireActivity(), getArguments(), social);

            if (getDialog() != null) {
                getDialog().dismiss();
            }
        });
        // Twitter
        if (twitterContainer.getVisibility() == View.VISIBLE) {
            // The swap runs only when the layout shows the Twitter row. If the Twitter package is
            // missing but Telegram's is installed, the Twitter row is replaced by the Telegram
            // row. If neither is installed, the Twitter row stays.
            String packageName = CustomSocial.TWITTER.getPackageName();
            boolean isPackageInstalled = AppUtils.isPackageInstalled(requireActivity(), packageName);
            if (BuildConfig.DEBUG) {
                Timber.d("shareDialog packageName= %s, isPackageInstalled= %s", packageName, isPackageInstalled);
            }
            if (!isPackageInstalled) {
                packageName = CustomSocial.TELEGRAM.getPackageName();
                isPackageInstalled = AppUtils.isPackageInstalled(requireActivity(), packageName);

                if (BuildConfig.DEBUG) {
                    Timber.d("shareDialog packageName= %s, isPackageInstalled= %s", packageName, isPackageInstalled);
                }

                if (isPackageInstalled) {
                    twitterContainer.setVisibility(View.GONE);
                    telegramContainer.setVisibility(View.VISIBLE);
                }
            }
        }

        shareMessage.setOnClickListener(view15 -> {
            CustomSocial social = CustomSocial.valueOf(CustomSocial.MESSAGE.name());
            shareDynamicLink(requireActivity(), getArguments(), social);

            if (getDialog() != null) {
                getDialog().dismiss();
            }
        });
        // Download
        downloadBtn.setOnClickListener(view16 -> {
            // ytIsVisible is captured by the lambda, so a click on a row that should be hidden
            // formats nothing and opens nothing.
            if (ytIsVisible) {
                String downloadUrl = String.format(ytPakuaUrl, mVideoId);
                // A remote flag chooses between an external browser and a Chrome Custom Tab for
                // the same formatted URL.
                if (RemoteConfig.isDownloadWithExternalBrowserYt()) {
                    AppUtils.openExternalBrowser(requireActivity(), downloadUrl);
                } else {
                    AppUtils.chromeCustomTabs(requireActivity(), downloadUrl);
                }

                // Logs mShareBody as it stands at click time, which is the original body unless a
                // share in this instance has already replaced it with a link.
                MyAnalytics.fileDownload(requireContext(), mShareSubject, mShareBody);
                if (BuildConfig.DEBUG) {
                    Timber.d("downloadFile() downloadUrl = %s", downloadUrl);
                }
            }
        });
        copyLink.setOnClickListener(view17 -> {
            CustomSocial social = CustomSocial.valueOf(CustomSocial.COPY.name());
            shareDynamicLink(requireActivity(), getArguments(), social);

            if (getDialog() != null) {
                getDialog().dismiss();
            }
        });
        report.setOnClickListener(view18 -> {
            CustomSocial social = CustomSocial.valueOf(CustomSocial.REPORT.name());
            shareDynamicLink(requireActivity(), getArguments(), social);

            if (getDialog() != null) {
                getDialog().dismiss();
            }
        });
        socialMore.setOnClickListener(view19 -> {
            CustomSocial social = CustomSocial.valueOf(CustomSocial.ANDROID.name());
            shareDynamicLink(requireActivity(), getArguments(), social);

            if (getDialog() != null) {
                getDialog().dismiss();
            }
        });

        return view;
    }

    /**
     * Entry point for sharing without showing the sheet. Post id, subject and body are read here
     * because onCreate may never have run.
     */
    public void initShare(Activity activity, Bundle bundle, CustomSocial customSocial) {
        // Only the keys used when dispatching the share are read here; videoId and
        // show_report_button affect the sheet's views alone.
        mPostId = bundle.getString("post_id", null);
        mShareSubject = bundle.getString("shareSubject", "");
        mShareBody = bundle.getString("shareBody", "");

        shareDynamicLink(activity, bundle, customSocial);
    }

    private void shareDynamicLink(Activity activity, Bundle bundle, CustomSocial customSocial) {
        // The long link is kept in this local variable, so it stays available to the failure path
        // even when the short-link request fails.
        Uri longDeepLink = AppUtils.buildDeepLink(bundle);
        // Firebase builds the short link asynchronously. On failure both listeners fire: the
        // failure listener only prints the trace in debug builds, and the complete listener falls
        // back to the long link.
        FirebaseDynamicLinks.getInstance()
                .createDynamicLink()
                .setLongLink(longDeepLink)
                .buildShortDynamicLink(2)
                .addOnFailureListener(activity, e -> {
                    if (BuildConfig.DEBUG) {
                        e.printStackTrace();
                    }
                })
                .addOnCompleteListener(activity, task -> {
                    // Any exception thrown while dispatching or logging is caught and swallowed;
                    // only debug builds print it, so a failed share shows nothing to the user.
                    try {
                        if (task.isSuccessful()) {
                            String shortDeepLink = "";
                            // A null short link or preview link leaves the matching string empty
                            // instead of throwing.
                            if (task.getResult().getShortLink() != null) {
                                shortDeepLink = task.getResult().getShortLink().toString();
                            }
                            String flowchartLink = "";
                            if (task.getResult().getPreviewLink() != null) {
                                flowchartLink = task.getResult().getPreviewLink().toString();
                            }

                            // The body is replaced only by a non-empty short link; otherwise it
                            // keeps its previous value, which may be the original body text rather
                            // than a link.
                            if (!TextUtils.isEmpty(shortDeepLink)) {
                                mShareBody = shortDeepLink;
                            }

                            if (BuildConfig.DEBUG) {
                                Timber.d("\nlongDeepLink= %s \nshortDeepLink= %s \nflowchartLink= %s", longDeepLink.toString(), shortDeepLink, flowchartLink);
                            }

                            // share bundle
                            Bundle shareBundle = AppUtils.createShareBundle(mPostId, mShareSubject, mShareBody, "", "", "");

                            // Facebook
                            if (customSocial.name().equalsIgnoreCase(CustomSocial.FACEBOOK.name())) {
                                // Facebook gets the share bundle plus the enum's package name; the
                                // link-sharing step is left to AppUtils.facebookLinkContentShare.
                                AppUtils.facebookLinkContentShare(activity, shareBundle, customSocial.getPackageName());

                                // SMS
                            } else if (customSocial.name().equalsIgnoreCase(CustomSocial.MESSAGE.name())) {
                                AppUtils.smsShare(activity, shareBundle);

                                // More (Android)
                            } else if (customSocial.name().equalsIgnoreCase(CustomSocial.ANDROID.name())) {
                                AppUtils.share(activity, shareBundle);

                                // Copy
                            } else if (customSocial.name().equalsIgnoreCase(CustomSocial.COPY.name())) {
                                // Copy puts only the link text on the clipboard, without the
                                // subject.
                                AppUtils.copyToClipboard(activity, mShareBody);

                                // Report
                            } else if (customSocial.name().equalsIgnoreCase(CustomSocial.REPORT.name())) {
                                // The subject becomes the localized report label, an em dash, then
                                // the post subject. The body is the link followed by two newlines,
                                // leaving blank lines below it in the draft.
                                String subject = String.format("%s \u2014 %s", activity.getString(R.string.report), mShareSubject);
                                String body = String.format("%s\n\n", mShareBody);
                                String email = RemoteConfig.getContactEmail();
                                AppUtils.composeEmail(activity, subject, body, email);

                                // Others..
                            } else {
                                // Targets without a branch of their own, such as WhatsApp,
                                // Telegram and Twitter, are sent to the app named by the enum's
                                // package name.
                                AppUtils.specificPackageShare(activity, shareBundle, customSocial.getPackageName());
                            }

                        } else {
                            // In the failure branch the long deep link becomes the body, so the
                            // user still shares a working, if longer, link.
                            if (BuildConfig.DEBUG) {
                                Timber.w("onComplete() isSuccessful()= %s", task.isSuccessful());
                            }

                            // set the mShareBody
                            mShareBody = longDeepLink.toString();
                            // init bundle
                            Bundle shareBundle = AppUtils.createShareBundle(mPostId, mShareSubject, mShareBody, "", "", "");

                            // Facebook
                            if (customSocial.name().equalsIgnoreCase(CustomSocial.FACEBOOK.name())) {
                                // This dispatch chain repeats the success branch target for
                                // target, so a new target or a change to one must be made in both
                                // places.
                                AppUtils.facebookLinkContentShare(activity, shareBundle, customSocial.getPackageName());

                                // SMS
                            } else if (customSocial.name().equalsIgnoreCase(CustomSocial.MESSAGE.name())) {
                                AppUtils.smsShare(activity, shareBundle);

                                // More (Android)
                            } else if (customSocial.name().equalsIgnoreCase(CustomSocial.ANDROID.name())) {
                                AppUtils.share(activity, shareBundle);

                                // Copy
                            } else if (customSocial.name().equalsIgnoreCase(CustomSocial.COPY.name())) {
                                AppUtils.copyToClipboard(activity, mShareBody);

                                // Report
                            } else if (customSocial.name().equalsIgnoreCase(CustomSocial.REPORT.name())) {
                                String subject =  String.format("%s \u2014 %s", activity.getString(R.string.report), mShareSubject);
                                String body = String.format("%s\n\n", mShareBody);
                                String email = RemoteConfig.getContactEmail();
                                AppUtils.composeEmail(activity, subject, body, email);

                                // Others..
                            } else {
                                AppUtils.specificPackageShare(activity, shareBundle, customSocial.getPackageName());
                            }
                        }

                        // Analytics runs after either branch, but only if the dispatch above did
                        // not throw, since an exception skips straight to the catch.
                        MyAnalytics.shareContent(activity, mShareSubject, mShareBody, customSocial.name());
                    } catch (Exception e) {
                        if (BuildConfig.DEBUG) {
                            e.printStackTrace();
                        }
                    }
                });
    }

}
