/*
 * Turns WordPress REST and Blogger JSON into feed entry rows (EntryEntity) and search result rows
 * (EntrySearchEntity), each stamped with the owning FeedEntity's id, title and display flags. Each
 * public overload reads JSON from a Jsoup Document's body text or from an InputStream,
 * deserializes it with Gson, and passes the model objects to a private worker of the same name.
 * The workers pass HTML through ParserHelper, pick a date with fallbacks, choose a thumbnail,
 * derive a plain-text excerpt with extractExcerpt, and apply a content filter based on PrefUtils
 * and RemoteConfig before adding each row. In the list workers, a failure inside one item skips
 * only that item, so the rest of the result is kept.
 */
package feed.reader.app.parser;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import feed.reader.app.BuildConfig;
import feed.reader.app.api.blogger.model.BloggerPost;
import feed.reader.app.api.blogger.model.Item;
import feed.reader.app.api.wordpress.model.Author;
import feed.reader.app.api.wordpress.model.Embedded;
import feed.reader.app.api.wordpress.model.MediumLarge;
import feed.reader.app.api.wordpress.model.Post;
import feed.reader.app.api.wordpress.model.Sizes;
import feed.reader.app.api.wordpress.model.WpFeaturedMedia;
import feed.reader.app.db.entity.feed.EntryEntity;
import feed.reader.app.db.entity.feed.EntrySearchEntity;
import feed.reader.app.db.entity.feed.FeedEntity;
import feed.reader.app.util.AppUtils;
import feed.reader.app.util.MyDateUtils;
import feed.reader.app.util.PrefUtils;
import feed.reader.app.util.RemoteConfig;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;

import timber.log.Timber;

/**
 * Has no fields beyond the two constants, so results depend only on the arguments and on the
 * PrefUtils and RemoteConfig lookups made during each call.
 */
public class JsonParser {

    /**
     * Maximum length, in characters of plain text, of a stored excerpt. Longer text is cut to this
     * many characters and an ellipsis is appended, so an excerpt is at most 157 characters.
     */
    public static final int EXCERPT_MAX_LENGTH = 156;

    /**
     * Cap, in characters of raw HTML, on how much content extractExcerpt hands to Jsoup. Only the
     * first 2048 characters are parsed, which bounds the parsing work for long posts.
     */
    public static final int EXCERPT_MAX_QUERY_LENGTH = 2048;

    /**
     * Reads the JSON array of posts from the body text of an already fetched Jsoup Document. Gson
     * errors here are not caught and reach the caller; only errors for a single post inside the
     * worker are swallowed.
     */
    public List<EntryEntity> getEntriesFromWordPressJson(
            Context mContext,
            FeedEntity feedEntity,
            Document response) {
        Gson gson = new Gson();
        // The anonymous TypeToken subclass keeps the generic List<Post> type at runtime, which
        // Gson needs to build Post objects instead of generic maps.
        Type listType = new TypeToken<List<Post>>() {}.getType();
        List<Post> itemList = gson.fromJson(response.body().text(), listType);
        return getEntriesFromWordPressJson(mContext, feedEntity, itemList);
    }

    /**
     * Same as the Document overload, except the JSON comes from a stream that is read fully into a
     * string first. An IOException from reading propagates, as do Gson errors.
     */
    public List<EntryEntity> getEntriesFromWordPressJson(
            Context mContext,
            FeedEntity feedEntity,
            InputStream inputStream) throws IOException {
        String jsonData = AppUtils.getStringFromInputStream(inputStream);
        Gson gson = new Gson();
        Type listType = new TypeToken<List<Post>>() {}.getType();
        List<Post> itemList = gson.fromJson(jsonData, listType);
        return getEntriesFromWordPressJson(mContext, feedEntity, itemList);
    }

    /**
     * Converts parsed posts into EntryEntity rows. For each post it resolves the title, date,
     * content, author and thumbnail, and may prepend the thumbnail to the content. A row is kept
     * only if it has a title or content and passes the content filter. Any exception within a post
     * skips just that post.
     */
    private List<EntryEntity> getEntriesFromWordPressJson(
            Context mContext,
            FeedEntity feedEntity,
            List<Post> itemList) {
        // Because of the reverse walk, the returned list holds posts in the opposite order of the
        // JSON array. For example, [A, B, C] becomes [C, B, A], minus any skipped posts.
        List<EntryEntity> entries = new ArrayList<>();
        // posts are walked from last to first
        for (int i = itemList.size() - 1; i >= 0; i--) {
            try {
                Post item = itemList.get(i);
                // item.id is stored as text in postId. The Blogger paths below never set postId.
                String postId = String.valueOf(item.id);

                String title = "";
                if (item.title != null && !TextUtils.isEmpty(item.title.rendered)) {
                    title = item.title.rendered;
                }

                // Date sources are tried in the order date, modified, timeString. Each later field
                // is consulted only when every earlier one is null or empty.
                String date = item.date;
                if (TextUtils.isEmpty(date)) {
                    date = item.modified;
                }
                if (TextUtils.isEmpty(date)) {
                    date = item.timeString;
                }

                long dateMillis = 0;
                if (!TextUtils.isEmpty(date)) {
                    dateMillis = MyDateUtils.parseTimestampToMillis(date, false);
                }
                // Zero means there was no usable date string, or the parse returned 0. The row
                // then gets MyDateUtils.getCurrentTimeMillisMinusNumMinutes(), so it still has a
                // sortable time.
                if (dateMillis == 0) {
                    dateMillis = MyDateUtils.getCurrentTimeMillisMinusNumMinutes();
                }

                String url = item.link;

                // for column + content
                String content = "";
                if (item.content != null && !TextUtils.isEmpty(item.content.rendered)) {
                    content = item.content.rendered;
                }
                // The body of this parse goes through ParserHelper.parseDocHTML. The resulting
                // element is used both for the stored content, which becomes its inner HTML, and
                // for the content image searches further down.
                Document contentDoc = Jsoup.parse(content, "", Parser.htmlParser());
                Element cleanBodyElement = ParserHelper.parseDocHTML(contentDoc.body(), true);
                content = cleanBodyElement.html();

                // for column + excerpt
                String excerpt = "";
                // The post's own excerpt HTML is parsed only so its images can serve as a
                // thumbnail source. It is never stored, because the saved excerpt is rebuilt from
                // the final content by extractExcerpt.
                if (item.excerpt != null && !TextUtils.isEmpty(item.excerpt.rendered)) {
                    excerpt = item.excerpt.rendered;
                }
                Document excerptDoc = Jsoup.parse(excerpt, "", Parser.htmlParser());
                Element cleanExcerptBodyElement = ParserHelper.parseDocHTML(excerptDoc.body(), true);

                // for column
                String author = "";
                // imageFile will hold the featured media file path without its extension. It is
                // used later to find a content image whose src contains that base path even when
                // the src does not contain thumbUrl.
                String imageFile = "";
                String thumbUrl = "";
                if (item.embedded != null) {
                    Embedded embedded = item.embedded;

                    // Only the first embedded author is used. If that author's name is null,
                    // author becomes null rather than empty.
                    if (embedded.author != null && !embedded.author.isEmpty()) {
                        Author _author = embedded.author.get(0);
                        author = _author.name;
                    }

                    if (embedded.wpFeaturedMedia != null && !embedded.wpFeaturedMedia.isEmpty()) {
                        WpFeaturedMedia wpFeaturedMedia = embedded.wpFeaturedMedia.get(0);

                        String mediaType = wpFeaturedMedia.mediaType;
                        // Featured media counts only when mediaType equals "image", ignoring case.
                        // Otherwise thumbUrl stays empty and the later fallbacks apply.
                        if (!TextUtils.isEmpty(mediaType) && mediaType.equalsIgnoreCase("image")) {
                            // The media's own sourceUrl is the first candidate. A non-empty
                            // mediumLarge URL replaces it, while the remaining sizes only fill
                            // thumbUrl if it is still empty at that point.
                            thumbUrl = wpFeaturedMedia.sourceUrl;

                            if (wpFeaturedMedia.mediaDetails != null) {
                                imageFile = wpFeaturedMedia.mediaDetails.file;
                                if (!TextUtils.isEmpty(imageFile)) {
                                    // Every occurrence of each listed extension is removed, but
                                    // only in all-lower or all-upper case. For example,
                                    // "uploads/photo.jpg" becomes "uploads/photo", while ".Jpg" is
                                    // left in place.
                                    imageFile = imageFile
                                            .replace(".jpg", "")
                                            .replace(".JPG", "")
                                            .replace(".png", "")
                                            .replace(".PNG", "")
                                            .replace(".gif", "")
                                            .replace(".GIF", "")
                                            .replace(".webp", "")
                                            .replace(".WEBP", "");
                                }

                                // After mediumLarge, the chain tries full, large, medium,
                                // mediumThumb and postThumbnail in that order. Each step first
                                // checks that thumbUrl is still empty, so the first non-empty URL
                                // found is the one kept.
                                if (wpFeaturedMedia.mediaDetails.sizes != null) {
                                    Sizes sizes = wpFeaturedMedia.mediaDetails.sizes;
                                    if (sizes.mediumLarge != null) {
                                        MediumLarge mediumLarge = sizes.mediumLarge;
                                        if (!TextUtils.isEmpty(mediumLarge.sourceUrl)) {
                                            thumbUrl = mediumLarge.sourceUrl;
                                        }
                                    }

                                    if (TextUtils.isEmpty(thumbUrl) && sizes.full != null) {
                                        thumbUrl = sizes.full.sourceUrl;
                                    }

                                    if (TextUtils.isEmpty(thumbUrl) && sizes.large != null) {
                                        thumbUrl = sizes.large.sourceUrl;
                                    }

                                    if (TextUtils.isEmpty(thumbUrl) && sizes.medium != null) {
                                        thumbUrl = sizes.medium.sourceUrl;
                                    }

                                    if (TextUtils.isEmpty(thumbUrl) && sizes.mediumThumb != null) {
                                        thumbUrl = sizes.mediumThumb.sourceUrl;
                                    }

                                    if (TextUtils.isEmpty(thumbUrl) && sizes.postThumbnail != null) {
                                        thumbUrl = sizes.postThumbnail.sourceUrl;
                                    }
                                }
                            }

                        }
                    }
                }
                // The second thumbnail source is the post's featuredMediaUrl. It is accepted only
                // when its lowercased form contains one of the four listed extensions. The
                // original casing is stored, so a URL ending in "PIC.PNG" matches and is kept
                // exactly as written.
                if (TextUtils.isEmpty(thumbUrl)) {
                    if (!TextUtils.isEmpty(item.featuredMediaUrl)) {
                        String tmpUrl = item.featuredMediaUrl.toLowerCase(Locale.US);
                        if (
                                tmpUrl.contains(".jpg") ||
                                tmpUrl.contains(".jpeg") ||
                                tmpUrl.contains(".png") ||
                                tmpUrl.contains(".gif")) {

                            thumbUrl = item.featuredMediaUrl;
                        }
                    }
                }

                // protocol-relative URL
                if (!TextUtils.isEmpty(thumbUrl)) {
                    // A URL that begins with "//" gets "http:" prepended. This gives it an
                    // explicit scheme before it is stored and used in the selectors below.
                    if (thumbUrl.startsWith("//")) {
                        thumbUrl = "http:" + thumbUrl;
                    }
                }

                // The third thumbnail source is ParserHelper.imageParser run over the images in
                // the post excerpt, with the post link passed alongside.
                if (TextUtils.isEmpty(thumbUrl)) {
                    Elements allExcerptImages = cleanExcerptBodyElement.select("img");
                    thumbUrl = ParserHelper.imageParser(allExcerptImages, url);
                }

                // The fourth thumbnail source is the images in the content, used only when every
                // earlier source gave nothing. The same allImages selection is also reused by the
                // else branch to tell whether the content has any image at all.
                Elements allImages = cleanBodyElement.select("img");
                if (TextUtils.isEmpty(thumbUrl)) {
                    thumbUrl = ParserHelper.imageParser(allImages, url);
                } else {
                    // With a thumbnail already chosen, this looks for a content image whose src
                    // contains thumbUrl. Failing that, it looks for one whose src contains
                    // imageFile; imageFile is tried only when it is non-empty.
                    Elements tagImages = cleanBodyElement.select("img[src*=" + thumbUrl + "]");

                    if (tagImages.isEmpty()) {
                        if (!TextUtils.isEmpty(imageFile)) {
                            tagImages = cleanBodyElement.select("img[src*=" + imageFile + "]");
                        }
                    }

                    // ===== add first image =====
                    if (allImages.isEmpty() || tagImages.isEmpty()) {
                        // The thumbnail is prepended as an image tag when the content has no
                        // images, or when none of its images match thumbUrl or imageFile. This
                        // puts the chosen picture at the top without adding a second copy of an
                        // image already in the body.
                        content = ParserHelper.imageTag(thumbUrl) + content;
                    }
                }

                // This check runs after the possible prepend. So a post with an empty title and
                // empty content but a known thumbnail is still kept, with content consisting only
                // of the image tag.
                if (!TextUtils.isEmpty(title) || !TextUtils.isEmpty(content)) {
                    // Feed-level fields are copied from feedEntity, so every row carries its
                    // feed's id, title and visibility flags. New rows always start unread and not
                    // bookmarked.
                    EntryEntity newEntry = new EntryEntity();
                    newEntry.feedId = feedEntity.id;
                    newEntry.feedTitle = feedEntity.title;
                    newEntry.isShowInHome = feedEntity.isShowInHome;
                    newEntry.isHidden = feedEntity.isHidden;
                    newEntry.isVisitWebsite = feedEntity.isVisitWebsite;
                    newEntry.isOpenInBrowser = feedEntity.isOpenInBrowser;

                    newEntry.postId = postId;
                    newEntry.title = title;
                    newEntry.author = author;
                    newEntry.date = date;
                    newEntry.dateMillis = dateMillis;
                    newEntry.url = url;
                    newEntry.thumbUrl = thumbUrl;
                    newEntry.content = content;
                    // The stored excerpt is derived from the final content, including any
                    // prepended image tag, not from the post's own excerpt field.
                    newEntry.excerpt = extractExcerpt(content);
                    newEntry.isUnread = 1;
                    newEntry.isBookmarked = 0;

                    // When PrefUtils.isSafeCountry is false, the row is kept only if
                    // AppUtils.stringContainsItemFromList returns false. It is called with the
                    // title followed by the content HTML, and with the JSON string from
                    // RemoteConfig.getAppUnsafeWordsJson(). The markup of the content is part of
                    // the text being checked.
                    if (PrefUtils.isSafeCountry(mContext)) {
                        entries.add(newEntry);
                    } else {
                        String textContent = "";
                        if (!TextUtils.isEmpty(title)) {
                            textContent = title;
                        }
                        if (!TextUtils.isEmpty(content)) {
                            textContent = textContent + content;
                        }
                        // The remote JSON is looked up once for each post that reaches this
                        // branch, not once per call.
                        String appUnsafeWordsJson = RemoteConfig.getAppUnsafeWordsJson();
                        if (!AppUtils.stringContainsItemFromList(textContent, appUnsafeWordsJson)) {
                            entries.add(newEntry);
                        }
                    }
                }

            } catch (Exception e) {
                // Errors are logged only in debug builds. In release builds the post is silently
                // skipped and the loop moves on to the next one.
                if (BuildConfig.DEBUG) {
                    e.printStackTrace();
                    Timber.e("getEntriesFromWordPressJson() error= %s class= %s",
                            e.getMessage(),
                            e.getClass().getSimpleName()
                    );
                }
            }
        }
        // The list may be empty, for instance when every post failed or was filtered out, but it
        // is never null.
        return entries;
    }

    /**
     * Package-private helper used by all four workers. Null or empty content yields "". For 3000
     * characters of content, only the first 2048 are parsed; if the parsed text is 200 characters,
     * the result is its first 156 characters plus "…", 157 in all. Any exception leaves the result
     * as "".
     */
    String extractExcerpt(String content) {
        String excerpt = "";
        if (!TextUtils.isEmpty(content)) {
            try {
                String excerptHtml;
                // Cutting at a fixed index may split a tag or an entity. Jsoup's HTML parser still
                // produces a document, and the excerpt text comes only from what lies before the
                // cut.
                if (content.length() > EXCERPT_MAX_QUERY_LENGTH) {
                    excerptHtml = content.substring(0, EXCERPT_MAX_QUERY_LENGTH);
                } else {
                    excerptHtml = content;
                }

                String baseUri = "";
                Document entryDoc = Jsoup.parse(excerptHtml, baseUri, Parser.htmlParser());
                // text() returns the document's text without tags, so the length check below
                // counts characters of text, not of markup.
                excerpt = entryDoc.text();
                if (excerpt.length() > EXCERPT_MAX_LENGTH) {
                    excerpt =
                            excerpt.substring(0, EXCERPT_MAX_LENGTH) + "\u2026";
                }
            } catch (Exception e) {
            }
        }
        return excerpt;
    }

    /**
     * Search counterpart of the WordPress Document overload, producing EntrySearchEntity rows.
     * Gson errors here propagate to the caller.
     */
    public List<EntrySearchEntity> getSearchEntriesFromWordPressJson(
            Context mContext,
            FeedEntity feedEntity,
            Document response) {
        Gson gson = new Gson();
        Type listType = new TypeToken<List<Post>>() {}.getType();
        List<Post> itemList = gson.fromJson(response.body().text(), listType);
        return getSearchEntriesFromWordPressJson(mContext, feedEntity, itemList);
    }

    /**
     * Stream form of the WordPress search overload. Read failures surface as IOException, and Gson
     * errors are not caught either.
     */
    public List<EntrySearchEntity> getSearchEntriesFromWordPressJson(
            Context mContext,
            FeedEntity feedEntity,
            InputStream inputStream) throws IOException {
        String jsonData = AppUtils.getStringFromInputStream(inputStream);
        Gson gson = new Gson();
        Type listType = new TypeToken<List<Post>>() {}.getType();
        List<Post> itemList = gson.fromJson(jsonData, listType);
        return getSearchEntriesFromWordPressJson(mContext, feedEntity, itemList);
    }

    /**
     * Builds search rows using the same selection rules as the feed worker, with two differences.
     * Posts are walked in JSON order, so the result keeps the server's order. Each row also gets a
     * timeStamp of the moment it was built.
     */
    private List<EntrySearchEntity> getSearchEntriesFromWordPressJson(
            Context mContext,
            FeedEntity feedEntity,
            List<Post> itemList) {
        List<EntrySearchEntity> entries = new ArrayList<>();
        for (Post item : itemList) {
            try {
                String postId = String.valueOf(item.id);

                String title = "";
                if (item.title != null && !TextUtils.isEmpty(item.title.rendered)) {
                    title = item.title.rendered;
                }

                String date = item.date;
                if (TextUtils.isEmpty(date)) {
                    date = item.modified;
                }
                if (TextUtils.isEmpty(date)) {
                    date = item.timeString;
                }

                long dateMillis = 0;
                if (!TextUtils.isEmpty(date)) {
                    dateMillis = MyDateUtils.parseTimestampToMillis(date, false);
                }
                if (dateMillis == 0) {
                    dateMillis = MyDateUtils.getCurrentTimeMillisMinusNumMinutes();
                }

                String url = item.link;

                // for column + content
                String content = "";
                if (item.content != null && !TextUtils.isEmpty(item.content.rendered)) {
                    content = item.content.rendered;
                }
                Document contentDoc = Jsoup.parse(content, "", Parser.htmlParser());
                Element cleanBodyElement = ParserHelper.parseDocHTML(contentDoc.body(), true);
                content = cleanBodyElement.html();

                // for column + excerpt
                String excerpt = "";
                if (item.excerpt != null && !TextUtils.isEmpty(item.excerpt.rendered)) {
                    excerpt = item.excerpt.rendered;
                }
                Document excerptDoc = Jsoup.parse(excerpt, "", Parser.htmlParser());
                Element cleanExcerptBodyElement = ParserHelper.parseDocHTML(excerptDoc.body(), true);

                // for column
                String author = "";
                // Thumbnail resolution below mirrors the feed worker step by step: embedded
                // featured media and its sizes, then featuredMediaUrl with an image extension,
                // then excerpt images, then content images. Keep both copies in step when changing
                // either one.
                String imageFile = "";
                String thumbUrl = "";
                if (item.embedded != null) {
                    Embedded embedded = item.embedded;

                    if (embedded.author != null && !embedded.author.isEmpty()) {
                        Author _author = embedded.author.get(0);
                        author = _author.name;
                    }

                    if (embedded.wpFeaturedMedia != null && !embedded.wpFeaturedMedia.isEmpty()) {
                        WpFeaturedMedia wpFeaturedMedia = embedded.wpFeaturedMedia.get(0);

                        String mediaType = wpFeaturedMedia.mediaType;
                        if (!TextUtils.isEmpty(mediaType) && mediaType.equalsIgnoreCase("image")) {
                            thumbUrl = wpFeaturedMedia.sourceUrl;

                            if (wpFeaturedMedia.mediaDetails != null) {
                                imageFile = wpFeaturedMedia.mediaDetails.file;
                                if (!TextUtils.isEmpty(imageFile)) {
                                    imageFile = imageFile
                                            .replace(".jpg", "")
                                            .replace(".JPG", "")
                                            .replace(".png", "")
                                            .replace(".PNG", "")
                                            .replace(".gif", "")
                                            .replace(".GIF", "")
                                            .replace(".webp", "")
                                            .replace(".WEBP", "");
                                }

                                if (wpFeaturedMedia.mediaDetails.sizes != null) {
                                    Sizes sizes = wpFeaturedMedia.mediaDetails.sizes;
                                    if (sizes.mediumLarge != null) {
                                        MediumLarge mediumLarge = sizes.mediumLarge;
                                        if (!TextUtils.isEmpty(mediumLarge.sourceUrl)) {
                                            thumbUrl = mediumLarge.sourceUrl;
                                        }
                                    }

                                    if (TextUtils.isEmpty(thumbUrl) && sizes.full != null) {
                                        thumbUrl = sizes.full.sourceUrl;
                                    }

                                    if (TextUtils.isEmpty(thumbUrl) && sizes.large != null) {
                                        thumbUrl = sizes.large.sourceUrl;
                                    }

                                    if (TextUtils.isEmpty(thumbUrl) && sizes.medium != null) {
                                        thumbUrl = sizes.medium.sourceUrl;
                                    }

                                    if (TextUtils.isEmpty(thumbUrl) && sizes.mediumThumb != null) {
                                        thumbUrl = sizes.mediumThumb.sourceUrl;
                                    }

                                    if (TextUtils.isEmpty(thumbUrl) && sizes.postThumbnail != null) {
                                        thumbUrl = sizes.postThumbnail.sourceUrl;
                                    }
                                }
                            }

                        }
                    }
                }
                if (TextUtils.isEmpty(thumbUrl)) {
                    if (!TextUtils.isEmpty(item.featuredMediaUrl)) {
                        String tmpUrl = item.featuredMediaUrl.toLowerCase(Locale.US);
                        if (
                                tmpUrl.contains(".jpg") ||
                                tmpUrl.contains(".jpeg") ||
                                tmpUrl.contains(".png") ||
                                tmpUrl.contains(".gif")) {

                            thumbUrl = item.featuredMediaUrl;
                        }
                    }
                }

                // protocol-relative URL
                if (!TextUtils.isEmpty(thumbUrl)) {
                    if (thumbUrl.startsWith("//")) {
                        thumbUrl = "http:" + thumbUrl;
                    }
                }

                if (TextUtils.isEmpty(thumbUrl)) {
                    Elements allExcerptImages = cleanExcerptBodyElement.select("img");
                    thumbUrl = ParserHelper.imageParser(allExcerptImages, url);
                }

                Elements allImages = cleanBodyElement.select("img");
                if (TextUtils.isEmpty(thumbUrl)) {
                    thumbUrl = ParserHelper.imageParser(allImages, url);
                } else {
                    Elements tagImages = cleanBodyElement.select("img[src*=" + thumbUrl + "]");

                    if (tagImages.isEmpty()) {
                        if (!TextUtils.isEmpty(imageFile)) {
                            tagImages = cleanBodyElement.select("img[src*=" + imageFile + "]");
                        }
                    }

                    // ===== add first image =====
                    if (allImages.isEmpty() || tagImages.isEmpty()) {
                        content = ParserHelper.imageTag(thumbUrl) + content;
                    }
                }

                if (!TextUtils.isEmpty(title) || !TextUtils.isEmpty(content)) {
                    EntrySearchEntity newEntry = new EntrySearchEntity();
                    newEntry.feedId = feedEntity.id;
                    newEntry.feedTitle = feedEntity.title;
                    newEntry.isShowInHome = feedEntity.isShowInHome;
                    newEntry.isHidden = feedEntity.isHidden;
                    newEntry.isVisitWebsite = feedEntity.isVisitWebsite;
                    newEntry.isOpenInBrowser = feedEntity.isOpenInBrowser;

                    newEntry.postId = postId;
                    newEntry.title = title;
                    newEntry.author = author;
                    newEntry.date = date;
                    newEntry.dateMillis = dateMillis;
                    // timeStamp records when this row was created. It is separate from dateMillis,
                    // which comes from the post's own date or its fallback.
                    newEntry.timeStamp = System.currentTimeMillis();
                    newEntry.url = url;
                    newEntry.thumbUrl = thumbUrl;
                    newEntry.content = content;
                    newEntry.excerpt = extractExcerpt(content);
                    newEntry.isUnread = 1;
                    newEntry.isBookmarked = 0;

                    if (PrefUtils.isSafeCountry(mContext)) {
                        entries.add(newEntry);
                    } else {
                        String textContent = "";
                        if (!TextUtils.isEmpty(title)) {
                            textContent = title;
                        }
                        if (!TextUtils.isEmpty(content)) {
                            textContent = textContent + content;
                        }
                        String appUnsafeWordsJson = RemoteConfig.getAppUnsafeWordsJson();
                        if (!AppUtils.stringContainsItemFromList(textContent, appUnsafeWordsJson)) {
                            entries.add(newEntry);
                        }
                    }
                }

            } catch (Exception e) {
                if (BuildConfig.DEBUG) {
                    e.printStackTrace();
                    Timber.e("getSearchEntriesFromWordPressJson() error= %s class= %s",
                            e.getMessage(),
                            e.getClass().getSimpleName()
                    );
                }
            }
        }
        return entries;
    }

    /**
     * Parses a single Blogger post object, not a list, from the stream. It returns a list of zero
     * or one entries, and only a read failure throws.
     */
    public List<EntryEntity> getEntryFromGoogleJson(
            Context mContext,
            FeedEntity feedEntity,
            InputStream inputStream) throws IOException {
        String jsonData = AppUtils.getStringFromInputStream(inputStream);
        return getEntryFromGoogleJson(mContext, feedEntity, jsonData);
    }

    /**
     * Unlike the list workers, the whole body sits in one try block. Any failure, including a Gson
     * parse error, therefore yields an empty list instead of an exception.
     */
    private List<EntryEntity> getEntryFromGoogleJson(
            Context mContext,
            FeedEntity feedEntity,
            String jsonString) {
        List<EntryEntity> entries = new ArrayList<>();
        try {
            Gson gson = new Gson();
            Item item = gson.fromJson(jsonString, Item.class);

            String title = item.title;

            // Blogger dates prefer updated over published. The dateMillis fallback then works
            // exactly as in the WordPress path.
            String date = item.updated;
            if (TextUtils.isEmpty(date)) {
                date = item.published;
            }

            long dateMillis = 0;
            if (!TextUtils.isEmpty(date)) {
                dateMillis = MyDateUtils.parseTimestampToMillis(date, false);
            }
            if (dateMillis == 0) {
                dateMillis = MyDateUtils.getCurrentTimeMillisMinusNumMinutes();
            }

            String author = "";
            if (item.author != null && !TextUtils.isEmpty(item.author.displayName)) {
                author = item.author.displayName;
            }

            String url = item.url;

            String content = item.content;
            Document contentDoc = Jsoup.parse(content, "", Parser.htmlParser());
            Element cleanBodyElement = ParserHelper.parseDocHTML(contentDoc.body(), true);
            content = cleanBodyElement.html();

            // Blogger items offer no featured media here. The thumbnail comes only from content
            // images via ParserHelper.imageParser, with the post url passed alongside, and nothing
            // is prepended to the content.
            Elements images = cleanBodyElement.select("img");
            String thumbUrl = ParserHelper.imageParser(images, url);

            if (!TextUtils.isEmpty(title) || !TextUtils.isEmpty(content)) {
                EntryEntity newEntry = new EntryEntity();
                newEntry.feedId = feedEntity.id;
                newEntry.feedTitle = feedEntity.title;
                newEntry.isShowInHome = feedEntity.isShowInHome;
                newEntry.isHidden = feedEntity.isHidden;
                newEntry.isVisitWebsite = feedEntity.isVisitWebsite;
                newEntry.isOpenInBrowser = feedEntity.isOpenInBrowser;

                // postId is not set for Blogger rows, so it keeps whatever default EntryEntity
                // gives it.
                newEntry.title = title;
                newEntry.author = author;
                newEntry.date = date;
                newEntry.dateMillis = dateMillis;
                newEntry.url = url;
                newEntry.thumbUrl = thumbUrl;
                newEntry.content = content;
                newEntry.excerpt = extractExcerpt(content);
                newEntry.isUnread = 1;
                newEntry.isBookmarked = 0;

                // Same filter as the WordPress workers: the row is kept outright when
                // isSafeCountry is true. Otherwise it is kept only when stringContainsItemFromList
                // returns false for the title plus the content.
                if (PrefUtils.isSafeCountry(mContext)) {
                    entries.add(newEntry);
                } else {
                    String textContent = "";
                    if (!TextUtils.isEmpty(title)) {
                        textContent = title;
                    }
                    if (!TextUtils.isEmpty(content)) {
                        textContent = textContent + content;
                    }
                    String appUnsafeWordsJson = RemoteConfig.getAppUnsafeWordsJson();
                    if (!AppUtils.stringContainsItemFromList(textContent, appUnsafeWordsJson)) {
                        entries.add(newEntry);
                    }
                }
            }

        } catch (Exception e) {
            if (BuildConfig.DEBUG) {
                e.printStackTrace();
                Timber.e("getEntryFromGoogleJson() error= %s class= %s",
                        e.getMessage(),
                        e.getClass().getSimpleName()
                );
            }
        }
        return entries;
    }

    /**
     * Reads a Blogger list response and passes on the posts held in its items field. Gson errors
     * here reach the caller.
     */
    public List<EntrySearchEntity> getSearchEntriesFromGoogleJson(
            Context mContext,
            FeedEntity feedEntity,
            Document response) {
        Gson gson = new Gson();
        BloggerPost itemList = gson.fromJson(response.body().text(), BloggerPost.class);
        // Only itemList.items is used; all other fields of the response object are ignored.
        return getSearchEntriesFromGoogleJson(mContext, feedEntity, itemList.items);
    }

    /**
     * Stream form of the Blogger search overload. Read and Gson failures both propagate to the
     * caller.
     */
    public List<EntrySearchEntity> getSearchEntriesFromGoogleJson(
            Context mContext,
            FeedEntity feedEntity,
            InputStream inputStream) throws IOException {
        String jsonData = AppUtils.getStringFromInputStream(inputStream);
        Gson gson = new Gson();
        BloggerPost itemList = gson.fromJson(jsonData, BloggerPost.class);
        return getSearchEntriesFromGoogleJson(mContext, feedEntity, itemList.items);
    }

    /**
     * Search counterpart of the Blogger single-post worker, applied to each item in order with
     * error handling per item. Each row is stamped with a creation timeStamp.
     */
    private List<EntrySearchEntity> getSearchEntriesFromGoogleJson(
            Context mContext,
            FeedEntity feedEntity,
            List<Item> items) {
        List<EntrySearchEntity> entries = new ArrayList<>();
        for (Item item : items) {
            try {
                String title = item.title;

                String date = item.updated;
                if (TextUtils.isEmpty(date)) {
                    date = item.published;
                }

                long dateMillis = 0;
                if (!TextUtils.isEmpty(date)) {
                    dateMillis = MyDateUtils.parseTimestampToMillis(date, false);
                }
                if (dateMillis == 0) {
                    dateMillis = MyDateUtils.getCurrentTimeMillisMinusNumMinutes();
                }

                String author = "";
                if (item.author != null && !TextUtils.isEmpty(item.author.displayName)) {
                    author = item.author.displayName;
                }

                String url = item.url;

                String content = item.content;
                Document contentDoc = Jsoup.parse(content, "", Parser.htmlParser());
                Element cleanBodyElement = ParserHelper.parseDocHTML(contentDoc.body(), true);
                content = cleanBodyElement.html();

                // As in the single-post path, the thumbnail is chosen only from content images,
                // and no image tag is prepended to the content.
                Elements images = cleanBodyElement.select("img");
                String thumbUrl = ParserHelper.imageParser(images, url);

                if (!TextUtils.isEmpty(title) || !TextUtils.isEmpty(content)) {
                    EntrySearchEntity newEntry = new EntrySearchEntity();
                    newEntry.feedId = feedEntity.id;
                    newEntry.feedTitle = feedEntity.title;
                    newEntry.isShowInHome = feedEntity.isShowInHome;
                    newEntry.isHidden = feedEntity.isHidden;
                    newEntry.isVisitWebsite = feedEntity.isVisitWebsite;
                    newEntry.isOpenInBrowser = feedEntity.isOpenInBrowser;

                    newEntry.title = title;
                    newEntry.author = author;
                    newEntry.date = date;
                    newEntry.dateMillis = dateMillis;
                    newEntry.timeStamp = System.currentTimeMillis();
                    newEntry.url = url;
                    newEntry.thumbUrl = thumbUrl;
                    newEntry.content = content;
                    newEntry.excerpt = extractExcerpt(content);
                    newEntry.isUnread = 1;
                    newEntry.isBookmarked = 0;

                    // Rows here are filtered exactly as in the other three workers, using the same
                    // remote JSON lookup made once per item.
                    if (PrefUtils.isSafeCountry(mContext)) {
                        entries.add(newEntry);
                    } else {
                        String textContent = "";
                        if (!TextUtils.isEmpty(title)) {
                            textContent = title;
                        }
                        if (!TextUtils.isEmpty(content)) {
                            textContent = textContent + content;
                        }
                        String appUnsafeWordsJson = RemoteConfig.getAppUnsafeWordsJson();
                        if (!AppUtils.stringContainsItemFromList(textContent, appUnsafeWordsJson)) {
                            entries.add(newEntry);
                        }
                    }
                }

            } catch (Exception e) {
                if (BuildConfig.DEBUG) {
                    e.printStackTrace();
                    Timber.e("getSearchEntriesFromGoogleJson() error= %s class= %s",
                            e.getMessage(),
                            e.getClass().getSimpleName()
                    );
                }
            }
        }
        // Rows appear in the same order as the items in the response, minus any that failed or
        // were filtered out.
        return entries;
    }

}
