/*
 * Turns a feed document into EntryEntity rows, and a YouTube feed into YoutubeVideoEntity rows.
 * For entries, the Document overload picks RSS or Atom by whether any item element exists and maps
 * each one with fromRss or fromAtom. It then copies the feed's settings, dates the entry and
 * passes it through setContent before the unsafe-word check. Field reading goes through three
 * static tag helpers: text reads a direct child, first prefers a direct child but falls back to
 * any descendant, and descendants collects matches at any depth. The class keeps no state between
 * calls.
 */
package feed.reader.app.parser;

import android.content.Context;
import android.text.TextUtils;

import feed.reader.app.BuildConfig;
import feed.reader.app.db.entity.feed.EntryEntity;
import feed.reader.app.db.entity.feed.FeedEntity;
import feed.reader.app.db.entity.modules.youtube.YoutubeVideoEntity;
import feed.reader.app.util.AppUtils;
import feed.reader.app.util.MyDateUtils;
import feed.reader.app.util.PrefUtils;
import feed.reader.app.util.RemoteConfig;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;

import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * RSS 2.0 and Atom feeds into entries, with the same contract as JsonParser: the feed's id, title
 * and flags are copied, the content is cleaned, the thumbnail found, the excerpt made from the
 * content, every entry unread, and outside safe countries the unsafe-words filter applies. Items
 * are walked from last to first, as JsonParser does. Also YouTube's channel and playlist feeds into
 * videos.
 */
public class XmlParser {

    public List<EntryEntity> getEntriesFromXml(Context context, FeedEntity feed, InputStream inputStream)
            throws IOException {
        // The XML parser keeps tag names as written, prefixes such as dc: or media: included; a
        // null charset lets jsoup detect it from the stream, and the empty base URI leaves
        // relative links unresolved.
        return getEntriesFromXml(context, feed, Jsoup.parse(inputStream, null, "", Parser.xmlParser()));
    }

    public List<EntryEntity> getEntriesFromXml(Context context, FeedEntity feed, Document document) {
        List<EntryEntity> entries = new ArrayList<>();
        Elements items = descendants(document, "item");
        // A document with no item is read as Atom; one with neither items nor entries yields an
        // empty list.
        boolean isAtom = items.isEmpty();
        if (isAtom) items = descendants(document, "entry");
        // E.g. items listed A, B, C come out as C, B, A.
        for (int i = items.size() - 1; i >= 0; i--) {
            try {
                EntryEntity entry = isAtom ? fromAtom(items.get(i)) : fromRss(items.get(i));
                // This check runs on the raw fields, before setContent cleans them.
                if (TextUtils.isEmpty(entry.title) && TextUtils.isEmpty(entry.content)) continue;
                entry.feedId = feed.id;
                entry.feedTitle = feed.title;
                entry.isShowInHome = feed.isShowInHome;
                entry.isHidden = feed.isHidden;
                entry.isVisitWebsite = feed.isVisitWebsite;
                entry.isOpenInBrowser = feed.isOpenInBrowser;
                entry.isUnread = 1;
                entry.isBookmarked = 0;
                // When the date text gives 0 millis, the entry falls back to the time from
                // getCurrentTimeMillisMinusNumMinutes.
                entry.dateMillis = MyDateUtils.parseTimestampToMillis(entry.date, false);
                if (entry.dateMillis == 0) {
                    entry.dateMillis = MyDateUtils.getCurrentTimeMillisMinusNumMinutes();
                }
                // setContent runs before the filter, so the unsafe-word check reads the cleaned
                // HTML, including any thumbnail tag put in front of it.
                setContent(entry);
                // isSafeCountry short-circuits, so in a safe country the word list is not read.
                if (PrefUtils.isSafeCountry(context)
                        || !AppUtils.stringContainsItemFromList(textOf(entry), RemoteConfig.getAppUnsafeWordsJson())) {
                    entries.add(entry);
                }
            } catch (Exception e) {
                if (BuildConfig.DEBUG) {
                    Timber.e("getEntriesFromXml() error= %s", e.getMessage());
                }
            }
        }
        return entries;
    }

    /**
     * Each field falls back to a second tag when the first is missing or empty: pubDate then
     * dc:date, dc:creator then author, content:encoded then description. text reads only the
     * item's direct children.
     */
    private EntryEntity fromRss(Element item) {
        EntryEntity entry = new EntryEntity();
        entry.title = text(item, "title");
        entry.url = text(item, "link");
        entry.postId = text(item, "guid");
        entry.date = text(item, "pubDate");
        if (TextUtils.isEmpty(entry.date)) entry.date = text(item, "dc:date");
        entry.author = text(item, "dc:creator");
        if (TextUtils.isEmpty(entry.author)) entry.author = text(item, "author");
        entry.content = text(item, "content:encoded");
        if (TextUtils.isEmpty(entry.content)) entry.content = text(item, "description");
        entry.thumbUrl = mediaImage(item);
        // An enclosure counts only when its type begins with image; a missing type reads as empty
        // and is passed over.
        if (TextUtils.isEmpty(entry.thumbUrl)) {
            Element enclosure = first(item, "enclosure");
            if (enclosure != null && enclosure.attr("type").startsWith("image")) entry.thumbUrl = enclosure.attr("url");
        }
        return entry;
    }

    private EntryEntity fromAtom(Element item) {
        EntryEntity entry = new EntryEntity();
        entry.title = text(item, "title");
        // The first link with no rel, or with rel alternate, gives the page URL from its href;
        // links such as self or enclosure are passed over, and with no such link the url stays
        // unset.
        for (Element link : descendants(item, "link")) {
            String rel = link.attr("rel");
            if (TextUtils.isEmpty(rel) || rel.equals("alternate")) {
                entry.url = link.attr("href");
                break;
            }
        }
        entry.postId = text(item, "id");
        entry.date = text(item, "published");
        if (TextUtils.isEmpty(entry.date)) entry.date = text(item, "updated");
        // author is found at any depth through first, and its name is read from its direct child.
        Element author = first(item, "author");
        entry.author = author == null ? "" : text(author, "name");
        entry.content = text(item, "content");
        if (TextUtils.isEmpty(entry.content)) entry.content = text(item, "summary");
        entry.thumbUrl = mediaImage(item);
        return entry;
    }

    /**
     * Cleans the content, finds the thumbnail in it when the feed gave none, and puts the
     * thumbnail in front of a content that does not show it.
     */
    private void setContent(EntryEntity entry) {
        // A null content is parsed as empty, so the entry ends up with empty content and gets no
        // thumbnail from it.
        Document contentDoc = Jsoup.parse(entry.content == null ? "" : entry.content, "", Parser.htmlParser());
        // Cleaning happens before images are collected, so an image inside a removed element such
        // as noscript is never picked as the thumbnail.
        Element body = ParserHelper.parseDocHTML(contentDoc.body(), true);
        String content = body.html();
        Elements images = body.select("img");
        if (TextUtils.isEmpty(entry.thumbUrl)) {
            entry.thumbUrl = ParserHelper.imageParser(images, entry.url);
        } else if (body.select("img[src=" + entry.thumbUrl + "]").isEmpty()) {
            content = ParserHelper.imageTag(entry.thumbUrl) + content;
        }
        entry.content = content;
        // The excerpt is taken from the final content, thumbnail tag included, using JsonParser's
        // rule so both parsers make excerpts the same way.
        entry.excerpt = new JsonParser().extractExcerpt(content);
    }

    private static String textOf(EntryEntity entry) {
        // Title and content are joined with no separator; a null on either side counts as empty.
        return (entry.title == null ? "" : entry.title) + (entry.content == null ? "" : entry.content);
    }

    /**
     * The videos of a YouTube channel or playlist feed, for the kind.
     */
    public List<YoutubeVideoEntity> getVideoListFromXml(int kindId, Document document) {
        // Unlike getEntriesFromXml, entries are kept in document order and no unsafe-word filter
        // applies.
        List<YoutubeVideoEntity> videos = new ArrayList<>();
        // One formatter serves every entry of the call; its pattern groups digits in threes and is
        // handed to formatViewCount with the views attribute.
        DecimalFormat formatter = new DecimalFormat("#,###,###,###,###");
        for (Element item : descendants(document, "entry")) {
            try {
                YoutubeVideoEntity video = new YoutubeVideoEntity();
                video.kindId = kindId;
                video.videoId = text(item, "yt:videoId");
                if (TextUtils.isEmpty(video.videoId)) continue;
                video.title = text(item, "title");
                Element author = first(item, "author");
                video.channel = author == null ? "" : text(author, "name");
                video.channelId = text(item, "yt:channelId");
                video.date = text(item, "published");
                // The second argument is true here, unlike the false used for feed entries, and
                // there is no fallback when the result is 0.
                video.dateMillis = MyDateUtils.parseTimestampToMillis(video.date, true);
                video.thumbUrl = mediaImage(item);
                video.duration = "";
                Element statistics = first(item, "media:statistics");
                // With no media:statistics the views text stays empty rather than 0.
                video.views = statistics == null ? "" : AppUtils.formatViewCount(formatter, statistics.attr("views"));
                videos.add(video);
            } catch (Exception e) {
                if (BuildConfig.DEBUG) {
                    Timber.e("getVideoListFromXml() error= %s", e.getMessage());
                }
            }
        }
        return videos;
    }

    /**
     * The media:thumbnail URL, else that of an image media:content; "" when there is none.
     */
    private static String mediaImage(Element item) {
        // first searches below the item too, so a thumbnail nested inside another element, such as
        // media:group, is still found.
        Element thumbnail = first(item, "media:thumbnail");
        if (thumbnail != null && !TextUtils.isEmpty(thumbnail.attr("url"))) return thumbnail.attr("url");
        for (Element content : descendants(item, "media:content")) {
            // A media:content counts as an image by medium image or by a type starting with image;
            // the first such element wins, even when its url is empty.
            if (content.attr("medium").equals("image") || content.attr("type").startsWith("image")) {
                return content.attr("url");
            }
        }
        return "";
    }

    // Tag names are compared without case, so documents from the HTML parser (lower case) and
    // from the XML parser (as written) read the same.
    private static Elements descendants(Element root, String tagName) {
        Elements found = new Elements();
        // getAllElements includes the root itself, hence the root check; matches come in document
        // order.
        for (Element element : root.getAllElements()) {
            // Prefixes are part of the name, so dc:date matches only that exact prefix.
            if (element != root && element.tagName().equalsIgnoreCase(tagName)) found.add(element);
        }
        return found;
    }

    private static Element first(Element root, String tagName) {
        // A direct child wins over a nested match that comes earlier in the document; only when
        // there is none is the whole subtree searched.
        for (Element child : root.children()) {
            if (child.tagName().equalsIgnoreCase(tagName)) return child;
        }
        Elements found = descendants(root, tagName);
        return found.isEmpty() ? null : found.get(0);
    }

    private static String text(Element root, String tagName) {
        Element element = null;
        // Only direct children are searched, so a nested tag of the same name is never read; the
        // first match wins.
        for (Element child : root.children()) {
            if (child.tagName().equalsIgnoreCase(tagName)) {
                element = child;
                break;
            }
        }
        if (element == null) return "";
        // CDATA and escaped HTML come as the element's text; inline XHTML as its child elements
        return element.children().isEmpty() ? element.wholeText().trim() : element.html().trim();
    }
}
