/*
 * Checks that the start-of-day and end-of-day adjusters compute their bounds in UTC and return new
 * dates, with the JVM default time zone moved to Tokyo for the whole class and put back
 * afterwards.
 */
package name.mitalin.strutscommons.policy;

import static org.junit.Assert.assertEquals;

import java.time.Instant;
import java.util.Date;
import java.util.TimeZone;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class DayAdjusterTest {
    /**
     * Holds the default zone seen before the class ran, so the after-class hook can restore it for
     * later test classes.
     */
    private static TimeZone defaultTimeZone;

    /**
     * Off UTC, so that using the default time zone instead of UTC shows.
     */
    @BeforeClass
    public static void moveDefaultTimeZoneOffUtc() {
        defaultTimeZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
    }

    @AfterClass
    public static void restoreDefaultTimeZone() {
        TimeZone.setDefault(defaultTimeZone);
    }

    @Test
    public void adjustersMoveToStartAndEndOfTheDayInUtcWithoutChangingTheInput() throws Exception {
        Date input = Date.from(Instant.parse("2024-02-29T13:45:12.345Z"));
        // In Tokyo (UTC+9) the start of this day would be 15:00Z on the day before, so midnight
        // UTC here shows the adjuster does not use the default zone.
        assertEquals(Instant.parse("2024-02-29T00:00:00.000Z"), new ToStartOfDayAdjuster().adjust(input).toInstant());
        assertEquals(Instant.parse("2024-02-29T23:59:59.999Z"), new ToEndOfDayAdjuster().adjust(input).toInstant());
        // The input still holds its original instant, so neither adjuster may change the Date it
        // is given.
        assertEquals(Instant.parse("2024-02-29T13:45:12.345Z"), input.toInstant());
    }
}
