package name.mitalin.strutscommons.policy;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import name.mitalin.strutscommons.annotation.ToStartOfDay;

/**
 * Returns a new Date at 00:00:00.000 of the given date's day in UTC, the default time zone of
 * DateConversion.
 */
public class ToStartOfDayAdjuster extends AbstractPostConversionAdjusterSupport<ToStartOfDay, Date> {
    @Override
    public Date adjust(Date convertedValue) throws Exception {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTime(convertedValue);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    @Override
    public Class<Date> getRecipientClass() {
        return Date.class;
    }
}
