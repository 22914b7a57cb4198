/*
 * Checks the single-value converters, the enum converter and the CSV collection converters on
 * good, bad and blank text. It also covers formatting back to text and getters read from an
 * annotation or its defaults. Annotations come from the fields of a private holder class and are
 * attached with setAnnotation. The JVM default time zone is moved off UTC for the whole class, so
 * dates only match when the converter uses its own zone.
 */
package name.mitalin.strutscommons.policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.annotation.Annotation;
import java.math.BigDecimal;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TimeZone;
import java.util.TreeSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import name.mitalin.strutscommons.annotation.BooleanConversion;
import name.mitalin.strutscommons.annotation.DateConversion;
import name.mitalin.strutscommons.annotation.IntegerCSVConversion;
import name.mitalin.strutscommons.annotation.IntegerConversion;
import name.mitalin.strutscommons.annotation.Required;
import name.mitalin.strutscommons.annotation.StringCSVConversion;

public class ConverterTest {
    /**
     * TimeZone.setDefault is JVM-wide, so the old zone is kept here and restored after the class.
     */
    private static TimeZone defaultTimeZone;

    /**
     * Off UTC, so that using the default time zone instead of UTC shows.
     */
    @BeforeClass
    public static void moveDefaultTimeZoneOffUtc() {
        defaultTimeZone = TimeZone.getDefault();
        // Tokyo is UTC+9 with no daylight saving: 29/02/2024 parsed at Tokyo midnight would be
        // 2024-02-28T15:00Z, not the expected midnight UTC.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
    }

    @AfterClass
    public static void restoreDefaultTimeZone() {
        TimeZone.setDefault(defaultTimeZone);
    }

    private enum Colour {
        RED, GREEN
    }

    /**
     * Never instantiated; only the annotations on its fields are read by reflection.
     */
    private static class Fields {
        @IntegerConversion(message = "not a number", messageKey = "error.number", messageType = Required.MessageType.WARNING, parsedFieldName = "parsedAge")
        String age;
        @BooleanConversion(parsedFieldName = "parsedActive")
        String active;
        /**
         * 13:45 in Paris in February is UTC+1, so the expected instant is 12:45Z.
         */
        @DateConversion(format = "yyyy-MM-dd HH:mm", timezone = "Europe/Paris")
        String meeting;
        /**
         * With an empty format, the test expects the SHORT en-US style to apply, so month-first
         * "2/29/24" parses and "29/02/2024" fails.
         */
        @DateConversion(format = "", style = DateConversion.Style.SHORT, localeLanguage = "en", localeCountry = "US")
        String birthday;
        @IntegerCSVConversion(separator = ";")
        String ids;
        @StringCSVConversion(trim = false)
        String names;
    }

    /**
     * Returns null when the field has no annotation of that class, as getAnnotation does.
     */
    private static <A extends Annotation> A annotation(String fieldName, Class<A> annotationClass) throws Exception {
        return Fields.class.getDeclaredField(fieldName).getAnnotation(annotationClass);
    }

    /**
     * Returns the same policy typed as P, so a configured converter can be assigned in one
     * expression.
     */
    private static <A extends Annotation, P extends Policy<A>> P configure(P policy, String fieldName, Class<A> annotationClass) throws Exception {
        policy.setAnnotation(annotation(fieldName, annotationClass));
        return policy;
    }

    /**
     * Good text converts, bad text is a failure without message, and blank text is skipped.
     */
    private static <T> void assertConverts(Converter<?, T> converter, String goodText, T expected, String badText) throws Exception {
        // Null is passed as the class argument; only the enum test gives a real class there.
        ConversionResult<T> good = converter.convert(goodText, null);
        assertTrue(converter.getClass().getSimpleName(), good.getSuccess());
        assertEquals(expected, good.getParsedValue());
        ConversionResult<T> bad = converter.convert(badText, null);
        assertFalse(converter.getClass().getSimpleName() + " " + badText, bad.getSuccess());
        assertNull(bad.getMessage());
        // Whitespace-only text, here a space and a tab, succeeds with a null value rather than
        // failing.
        ConversionResult<T> blank = converter.convert(" \t", null);
        assertTrue(blank.getSuccess());
        assertNull(blank.getParsedValue());
    }

    @Test
    public void eachConverterParsesTrimmedTextFailsOnBadTextAndSkipsBlank() throws Exception {
        // Each bad text is out of range or malformed: "128" is over the byte maximum 127, "40000"
        // over the short maximum 32767, "1,5" uses a comma, and "30/02/2024" names a day that does
        // not exist.
        assertConverts(new BigDecimalConverter(), " 12.30 ", new BigDecimal("12.30"), "12.3.0");
        assertConverts(new BooleanConverter(), "TRUE", true, "yes");
        assertConverts(new ByteConverter(), "127", (byte) 127, "128");
        assertConverts(new CharacterConverter(), " x ", 'x', "xy");
        assertConverts(new DoubleConverter(), "2.5", 2.5, "two");
        assertConverts(new FloatConverter(), "0.25", 0.25f, "1,5");
        assertConverts(new IntegerConverter(), " 42 ", 42, "4x2");
        // 9000000000 is over the int maximum, so this only passes if the value is parsed as a
        // long.
        assertConverts(new LongConverter(), "9000000000", 9000000000L, "1.5");
        assertConverts(new ShortConverter(), "-7", (short) -7, "40000");
        // Without an annotation the expected date is midnight UTC, not Tokyo midnight, despite the
        // default zone set above.
        assertConverts(new DateConverter(), "29/02/2024", Date.from(Instant.parse("2024-02-29T00:00:00Z")), "30/02/2024");
    }

    @Test
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public void enumConverterUsesTheClassPassedAndFormatsWithName() throws Exception {
        EnumConverter converter = new EnumConverter();
        // The surrounding spaces are trimmed before matching, but "green" fails, so the constant
        // name must match case exactly.
        assertEquals(Colour.GREEN, converter.convert(" GREEN ", Colour.class).getParsedValue());
        assertFalse(converter.convert("green", Colour.class).getSuccess());
        assertEquals("RED", converter.format(Colour.RED));
        // The recipient class is Enum itself; the concrete enum comes only from the class argument
        // to convert.
        assertEquals(Enum.class, converter.getRecipientClass());
    }

    @Test
    public void formatGivesBackTheCanonicalText() throws Exception {
        BigDecimalConverter bigDecimalConverter = new BigDecimalConverter();
        // "1E+3" parses to a BigDecimal and formats back as plain "1000", not in exponent form.
        assertEquals("1000", bigDecimalConverter.format(bigDecimalConverter.convert("1E+3", null).getParsedValue()));
        IntegerConverter integerConverter = new IntegerConverter();
        // " 007 " is trimmed and parsed to 7, so the leading zeros are lost on formatting.
        assertEquals("7", integerConverter.format(integerConverter.convert(" 007 ", null).getParsedValue()));
        DateConverter dateConverter = new DateConverter();
        assertEquals("29/02/2024", dateConverter.format(dateConverter.convert("29/02/2024", null).getParsedValue()));
    }

    @Test
    public void dateConverterUsesPatternTimeZoneOrStyleAndLocaleStrictly() throws Exception {
        DateConverter meeting = configure(new DateConverter(), "meeting", DateConversion.class);
        Date parsed = meeting.convert("2024-02-29 13:45", null).getParsedValue();
        assertEquals(Instant.parse("2024-02-29T12:45:00Z"), parsed.toInstant());
        assertEquals("2024-02-29 13:45", meeting.format(parsed));
        // Trailing text after a valid date fails, so the whole string must match the pattern.
        assertFalse(meeting.convert("2024-02-29 13:45 extra", null).getSuccess());
        DateConverter birthday = configure(new DateConverter(), "birthday", DateConversion.class);
        Date styled = birthday.convert("2/29/24", null).getParsedValue();
        assertEquals(Instant.parse("2024-02-29T00:00:00Z"), styled.toInstant());
        assertFalse(birthday.convert("29/02/2024", null).getSuccess());
    }

    @Test
    public void gettersAnswerFromTheAnnotationOrItsDefaults() throws Exception {
        IntegerConverter configured = configure(new IntegerConverter(), "age", IntegerConversion.class);
        assertEquals("not a number", configured.getMessage());
        assertEquals("error.number", configured.getMessageKey());
        assertEquals(Required.MessageType.WARNING, configured.getMessageType());
        assertEquals("parsedAge", configured.getRecipientFieldName());
        IntegerConverter unconfigured = new IntegerConverter();
        // Without an annotation, the string getters return empty text, the message type is DEFAULT
        // and processNoValue is false.
        assertEquals("", unconfigured.getMessage());
        assertEquals("", unconfigured.getMessageKey());
        assertEquals(Required.MessageType.DEFAULT, unconfigured.getMessageType());
        assertEquals("", unconfigured.getRecipientFieldName());
        assertFalse(unconfigured.getProcessNoValue());
        // BooleanConversion has no message attributes at all.
        BooleanConverter noMessageAttributes = configure(new BooleanConverter(), "active", BooleanConversion.class);
        assertEquals("", noMessageAttributes.getMessage());
        assertEquals(Required.MessageType.DEFAULT, noMessageAttributes.getMessageType());
        assertEquals("parsedActive", noMessageAttributes.getRecipientFieldName());
    }

    @Test
    public void integerCsvSplitsOnSeparatorIntoTheFieldsCollectionType() throws Exception {
        IntegerCSVConverter semicolons = configure(new IntegerCSVConverter(), "ids", IntegerCSVConversion.class);
        // " 1; ;3" splits on ";" into [1, null, 3]: each entry is trimmed and a blank entry
        // becomes null.
        ConversionResult<Integer> result = semicolons.convert(" 1; ;3", List.class, Integer.class);
        assertTrue(result.getSuccess());
        assertEquals(new ArrayList<>(Arrays.asList(1, null, 3)), result.getParsedCollectionValue());
        // Formatting joins with the same separator and writes the null as an empty entry, giving
        // "1;;3".
        assertEquals("1;;3", semicolons.format(result.getParsedCollectionValue()));
        assertFalse(semicolons.convert("1;x", List.class, Integer.class).getSuccess());
        IntegerCSVConverter commas = new IntegerCSVConverter();
        // Asking for a SortedSet yields a TreeSet, so "3,1" comes back ordered and formats as
        // "1,3".
        Collection<Integer> sorted = commas.convert("3,1", SortedSet.class, Integer.class).getParsedCollectionValue();
        assertEquals(TreeSet.class, sorted.getClass());
        assertEquals("1,3", commas.format(sorted));
        // Blank text succeeds with an empty collection of the requested Set type.
        ConversionResult<Integer> blank = commas.convert("  ", Set.class, Integer.class);
        assertTrue(blank.getSuccess());
        assertEquals(new HashSet<>(), blank.getParsedCollectionValue());
    }

    @Test
    public void stringCsvTrimsEntriesUnlessTheAnnotationSaysNot() throws Exception {
        StringCSVConverter trimming = new StringCSVConverter();
        // By default each entry is trimmed, so " a , b " gives ["a", "b"].
        assertEquals(Arrays.asList("a", "b"), trimming.convert(" a , b ", List.class, String.class).getParsedCollectionValue());
        StringCSVConverter untrimmed = configure(new StringCSVConverter(), "names", StringCSVConversion.class);
        Collection<String> names = untrimmed.convert(" a , b ", List.class, String.class).getParsedCollectionValue();
        assertEquals(Arrays.asList(" a ", " b "), names);
        // Untrimmed entries joined back with "," reproduce the input text exactly.
        assertEquals(" a , b ", untrimmed.format(names));
    }
}
