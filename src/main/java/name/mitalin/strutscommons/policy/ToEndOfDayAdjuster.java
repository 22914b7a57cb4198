package name.mitalin.strutscommons.policy;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import name.mitalin.strutscommons.annotation.ToEndOfDay;

/**
 * Returns a new Date at 23:59:59.999 of the given date's day in UTC, the default time zone of
 * DateConversion.
 */
public class ToEndOfDayAdjuster extends AbstractPostConversionAdjusterSupport<ToEndOfDay, Date> {
    @Override
    public Date adjust(Date convertedValue) throws Exception {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTime(convertedValue);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar.getTime();
    }

    @Override
    public Class<Date> getRecipientClass() {
        return Date.class;
    }
}
