package feed.reader.app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyDateUtilsTest {
    private static final long MAY_1_2023_10_20_30_UTC = 1682936430000L;

    @Test
    public void parsesTheFeedsDateFormats() {
        // YouTube publishedAt, Atom and Blogger with a zone, RSS pubDate
        assertEquals(MAY_1_2023_10_20_30_UTC, MyDateUtils.parseTimestampToMillis("2023-05-01T10:20:30Z", true));
        assertEquals(MAY_1_2023_10_20_30_UTC, MyDateUtils.parseTimestampToMillis("2023-05-01T12:20:30.000+02:00", false));
        assertEquals(MAY_1_2023_10_20_30_UTC, MyDateUtils.parseTimestampToMillis("Mon, 01 May 2023 10:20:30 GMT", false));
        assertEquals(MAY_1_2023_10_20_30_UTC, MyDateUtils.parseTimestampToMillis("Mon, 01 May 2023 12:20:30 +0200", false));
        // a WordPress date has no zone: UTC only when asked for
        assertEquals(MAY_1_2023_10_20_30_UTC, MyDateUtils.parseTimestampToMillis("2023-05-01T10:20:30", true));
        // no date gives 0, which the parsers replace by the fallback time
        assertEquals(0, MyDateUtils.parseTimestampToMillis("yesterday", false));
        assertEquals(0, MyDateUtils.parseTimestampToMillis("2023-05-01T10:20:30Zjunk", false));
        assertEquals("", MyDateUtils.parseTimestampToString("not a date"));
        assertNotEquals("", MyDateUtils.parseTimestampToString("2023-05-01T10:20:30"));
    }

    @Test
    public void formatsDurationsAsClocks() {
        assertEquals("01:05", MyDateUtils.formatDuration("PT1M5S"));
        assertEquals("00:45", MyDateUtils.formatDuration("PT45S"));
        assertEquals("01:02:03", MyDateUtils.formatDuration("PT1H2M3S"));
        assertEquals("25:00:00", MyDateUtils.formatDuration("P1DT1H"));
        assertEquals("", MyDateUtils.formatDuration("P0D junk"));
    }
}
