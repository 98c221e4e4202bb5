package feed.reader.app.parser;

import android.text.TextUtils;

import feed.reader.app.util.RemoteConfig;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;

import java.net.URL;

/**
 * HTML helpers for the feeds' content and the app's web pages.
 */
public class ParserHelper {

    /**
     * What is never shown from a post: scripts, styles, forms and other page furniture.
     */
    private static final String REMOVE_CSS_QUERY = "script, noscript, style, form, input, button, object, embed, link, meta";

    private ParserHelper() {
    }

    /**
     * Removes what is never shown from the element. With isRemoveSizes, images and iframes also
     * lose their fixed width, height and inline style, so they fit the screen.
     */
    public static Element parseDocHTML(Element body, boolean isRemoveSizes) {
        body.select(REMOVE_CSS_QUERY).remove();
        if (isRemoveSizes) {
            body.select("img, iframe").removeAttr("width").removeAttr("height").removeAttr("style");
        }
        return body;
    }

    /**
     * The same cleaning, with sizes removed, for every element.
     */
    public static Elements parseDocHTML(Elements elements) {
        for (Element element : elements) {
            parseDocHTML(element, true);
        }
        return elements;
    }

    /**
     * The cleaned body HTML of an HTML fragment.
     */
    public static String getParsedContent(String html, boolean isRemoveSizes) {
        Document doc = Jsoup.parse(html, "", Parser.htmlParser());
        return parseDocHTML(doc.body(), isRemoveSizes).html();
    }

    /**
     * The absolute URL of the first image with a usable source (src, else data-src), resolved
     * against the page's URL; "" when there is none. Data URIs are skipped.
     */
    public static String imageParser(Elements images, String pageUrl) {
        for (Element img : images) {
            String src = img.attr("src").trim();
            if (TextUtils.isEmpty(src) || src.startsWith("data:")) {
                src = img.attr("data-src").trim();
            }
            if (TextUtils.isEmpty(src) || src.startsWith("data:")) {
                continue;
            }
            try {
                return TextUtils.isEmpty(pageUrl) ? src : new URL(new URL(pageUrl), src).toString();
            } catch (Exception e) {
                if (src.startsWith("http")) return src;
            }
        }
        return "";
    }

    /**
     * An img tag showing the URL.
     */
    public static String imageTag(String url) {
        return "<img src=\"" + TextUtils.htmlEncode(url) + "\" />";
    }

    /**
     * The text of the element that carries a post's stream data (its JSON), found with the
     * configured stream-data selector; "" when the content has none.
     */
    public static String getStreamData(String html) {
        String cssQuery = RemoteConfig.getStreamDataCssQuery();
        if (TextUtils.isEmpty(html) || TextUtils.isEmpty(cssQuery)) return "";
        Element element = Jsoup.parse(html, "", Parser.htmlParser()).selectFirst(cssQuery);
        return element == null ? "" : element.data().isEmpty() ? element.text() : element.data();
    }

    /**
     * The page of an entry: a header with the title, a sub header (feed, author, date), the content
     * and the visit-website button, styled by css. The class and id names are those the detail
     * page's CSS addresses.
     */
    public static String createDocHtml(String title, String subHeaderHtml, String url, String contentHtml,
                                       String css, String visitWebLabel) {
        String href = TextUtils.isEmpty(url) ? "" : TextUtils.htmlEncode(url);
        return "<!DOCTYPE html><html><head>"
                + "<meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<style>img,iframe,video{max-width:100%;height:auto;}" + css + "</style>"
                + "</head><body><div class=\"bodywrap_x\">"
                + "<h1 class=\"header_x\"><a href=\"" + href + "\">" + (title == null ? "" : title) + "</a></h1>"
                + "<div class=\"subheader_x\">" + (subHeaderHtml == null ? "" : subHeaderHtml) + "</div>"
                + "<div class=\"content_x\">" + (contentHtml == null ? "" : contentHtml) + "</div>"
                + "<p id=\"visitWeb\"><a class=\"buttonVisitWeb\" href=\"" + href + "\">"
                + TextUtils.htmlEncode(visitWebLabel == null ? "" : visitWebLabel) + "</a></p>"
                + "</div></body></html>";
    }

    /**
     * A full-screen YouTube IFrame player for the embed URL (which has the JS API enabled). The
     * player's events reach the app through MyJsInterface.notifyUI: 1 playing, 0 ended, -100 an
     * error whose text carries the error code (101 and 150: embedding not allowed).
     */
    public static String createYoutubeIFrameVideoHtml(String embedUrl) {
        return "<!DOCTYPE html><html><head>"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<style>html,body{margin:0;padding:0;height:100%;background:#000;}"
                + "div,iframe{width:100%;height:100%;border:0;}</style>"
                + "</head><body>"
                + "<div><iframe id=\"player\" src=\"" + TextUtils.htmlEncode(embedUrl) + "\""
                + " frameborder=\"0\" allow=\"autoplay; encrypted-media; fullscreen\" allowfullscreen></iframe></div>"
                + "<script src=\"https://www.youtube.com/iframe_api\"></script>"
                + "<script>"
                + "var player;"
                + "function onYouTubeIframeAPIReady(){player=new YT.Player('player',{events:{"
                + "'onStateChange':function(e){if(e.data===1||e.data===0){MyJsInterface.notifyUI(e.data,'');}},"
                + "'onError':function(e){MyJsInterface.notifyUI(-100,'error '+e.data);}"
                + "}});}"
                + "</script>"
                + "</body></html>";
    }
}
