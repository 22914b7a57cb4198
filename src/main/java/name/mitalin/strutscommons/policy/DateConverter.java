package name.mitalin.strutscommons.policy;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import name.mitalin.strutscommons.annotation.DateConversion;

/**
 * Converts trimmed form text to a Date and formats a Date back, with the annotation's pattern, or
 * its date style and time style when the pattern is empty, in its time zone and locale. Parsing is
 * strict: the text must fit the format wholly. Blank text is skipped and unparsable text is a
 * failure whose message the caller supplies. Without an annotation the defaults apply: dd/MM/yyyy
 * in UTC and the default locale.
 */
public class DateConverter extends AbstractConverterSupport<DateConversion, Date> implements DefaultPolicy {
    @Override
    public ConversionResult<Date> convert(String formValue, Class<? extends Date> recipientClass) throws Exception {
        String text = formValue.trim();
        if (text.length() == 0) {
            return ConversionResult.makeSkippedResult();
        }
        ParsePosition position = new ParsePosition(0);
        Date parsedValue = makeDateFormat().parse(text, position);
        if (parsedValue == null || position.getIndex() != text.length()) {
            return ConversionResult.makeFailureResult();
        }
        return ConversionResult.makeSuccessResult(parsedValue);
    }

    @Override
    public String format(Date value) throws Exception {
        return makeDateFormat().format(value);
    }

    @Override
    public Class<Date> getRecipientClass() {
        return Date.class;
    }

    /**
     * A new instance each time, as DateFormat is not thread-safe.
     */
    private DateFormat makeDateFormat() {
        DateConversion annotation = getAnnotation();
        String pattern = annotation != null ? annotation.format() : "dd/MM/yyyy";
        String timezone = annotation != null ? annotation.timezone() : "UTC";
        String localeLanguage = annotation != null ? annotation.localeLanguage() : "";
        String localeCountry = annotation != null ? annotation.localeCountry() : "";
        Locale locale = localeLanguage.length() > 0 ? new Locale(localeLanguage, localeCountry) : Locale.getDefault();
        DateFormat result;
        if (pattern.length() > 0) {
            result = new SimpleDateFormat(pattern, locale);
        } else if (annotation.timeStyle() == DateConversion.TimeStyle.NONE) {
            result = DateFormat.getDateInstance(getDateFormatStyle(annotation.style().name()), locale);
        } else {
            result = DateFormat.getDateTimeInstance(getDateFormatStyle(annotation.style().name()), getDateFormatStyle(annotation.timeStyle().name()),
                    locale);
        }
        result.setTimeZone(TimeZone.getTimeZone(timezone));
        result.setLenient(false);
        return result;
    }

    /**
     * Style and TimeStyle constants are named after the DateFormat style constants.
     */
    private static int getDateFormatStyle(String styleName) {
        switch (styleName) {
        case "FULL":
            return DateFormat.FULL;
        case "LONG":
            return DateFormat.LONG;
        case "MEDIUM":
            return DateFormat.MEDIUM;
        default:
            return DateFormat.SHORT;
        }
    }
}
