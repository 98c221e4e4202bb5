package feed.reader.app.util;

import okhttp3.MediaType;

/**
 * App-wide constants.
 */
public class Constants {

    private Constants() {
    }

    public static class Const {
        /**
         * The default of the theme preference: the name of a Theme constant.
         */
        public static final String APP_THEME = "LIGHT";

        public static final MediaType TYPE_JSON = MediaType.parse("application/json; charset=utf-8");
    }
}
