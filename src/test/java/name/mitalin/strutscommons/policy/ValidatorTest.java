/*
 * Tests single validator policies on their own, with no framework around them. Each policy gets an
 * annotation read by reflection from a field of the nested Fields holder. It is then fed plain
 * values. The tests check the success flag of each ValidationResult, and for some cases its
 * message and message type or the policy's processNoValue and shortCircuit getters.
 */
package name.mitalin.strutscommons.policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.annotation.Annotation;
import java.util.Arrays;

import org.junit.Test;

import name.mitalin.strutscommons.annotation.IntegerRange;
import name.mitalin.strutscommons.annotation.MaxLength;
import name.mitalin.strutscommons.annotation.MinInteger;
import name.mitalin.strutscommons.annotation.Regex;
import name.mitalin.strutscommons.annotation.Required;
import name.mitalin.strutscommons.annotation.RequiredIntegerEntries;

public class ValidatorTest {
    /**
     * The fields are never assigned; they exist only so each annotation instance comes from a real
     * declaration with its attribute values.
     */
    private static class Fields {
        @Required
        String name;
        @MaxLength(maxLength = 3)
        String code;
        @MaxLength(maxLength = 3, trim = false)
        String rawCode;
        @Regex(regex = "[A-Z]{2}\\d")
        String plate;
        @MinInteger(min = 18, message = "too young", messageType = Required.MessageType.FIELD)
        Integer age;
        @IntegerRange(min = 1, max = 12, shortCircuit = true)
        Integer month;
        @RequiredIntegerEntries
        String ids;
    }

    /**
     * Reads the annotation of the given class from the named Fields field and passes it to the
     * policy, then returns that same policy. A wrong field name throws NoSuchFieldException, and a
     * field without that annotation passes null to setAnnotation.
     */
    private static <A extends Annotation, P extends Policy<A>> P configure(P policy, String fieldName, Class<A> annotationClass) throws Exception {
        policy.setAnnotation(Fields.class.getDeclaredField(fieldName).getAnnotation(annotationClass));
        return policy;
    }

    @Test
    public void requiredRejectsBlankTextAndAlwaysRuns() throws Exception {
        RequiredValidator validator = configure(new RequiredValidator(), "name", Required.class);
        // A space and a tab are not empty text, yet Required fails them as blank.
        assertFalse(validator.validate(" \t").getSuccess());
        assertTrue(validator.validate("x").getSuccess());
        assertTrue(validator.getProcessNoValue());
        // The test expects Required to short-circuit here even though the name field's annotation
        // sets no shortCircuit.
        assertTrue(validator.getShortCircuit());
        // Without an annotation, Required's own default for shortCircuit (true) still applies.
        assertTrue(new RequiredValidator().getShortCircuit());
    }

    @Test
    public void maxLengthCountsTrimmedTextUnlessTrimIsOff() throws Exception {
        MaxLengthValidator trimmed = configure(new MaxLengthValidator(), "code", MaxLength.class);
        // With trim on, " abc " is measured as "abc", three characters and within maxLength 3;
        // "abcd" has four and fails.
        assertTrue(trimmed.validate(" abc ").getSuccess());
        assertFalse(trimmed.validate("abcd").getSuccess());
        MaxLengthValidator untrimmed = configure(new MaxLengthValidator(), "rawCode", MaxLength.class);
        assertTrue(untrimmed.validate("abc").getSuccess());
        // With trim = false the leading space counts, so " abc" has four characters, one over the
        // limit.
        assertFalse(untrimmed.validate(" abc").getSuccess());
    }

    @Test
    public void regexMustMatchTheWholeText() throws Exception {
        RegexValidator validator = configure(new RegexValidator(), "plate", Regex.class);
        assertTrue(validator.validate("AB1").getSuccess());
        // The first three characters of "AB12" match the pattern, so failing it shows the whole
        // text must match, not just a part.
        assertFalse(validator.validate("AB12").getSuccess());
        assertFalse(validator.getProcessNoValue());
    }

    @Test
    public void minIntegerBoundaryAndFailureMessage() throws Exception {
        MinIntegerValidator validator = configure(new MinIntegerValidator(), "age", MinInteger.class);
        // 18 equals min and passes, so the bound is inclusive. 17 fails and carries the
        // annotation's own message and message type.
        assertTrue(validator.validate(18).getSuccess());
        ValidationResult failure = validator.validate(17);
        assertFalse(failure.getSuccess());
        assertEquals("too young", failure.getMessage());
        assertEquals(Required.MessageType.FIELD, failure.getMessageType());
    }

    @Test
    public void integerRangeIncludesBothEnds() throws Exception {
        IntegerRangeValidator validator = configure(new IntegerRangeValidator(), "month", IntegerRange.class);
        assertTrue(validator.validate(1).getSuccess());
        assertTrue(validator.validate(12).getSuccess());
        assertFalse(validator.validate(0).getSuccess());
        assertFalse(validator.validate(13).getSuccess());
        // shortCircuit = true set on the annotation shows through the policy's getter.
        assertTrue(validator.getShortCircuit());
    }

    @Test
    public void requiredIntegerEntriesRejectsAMissingEntry() throws Exception {
        RequiredIntegerEntriesValidator validator = configure(new RequiredIntegerEntriesValidator(), "ids", RequiredIntegerEntries.class);
        assertTrue(validator.validate(Arrays.asList(1, 2)).getSuccess());
        // One null entry fails the whole list even though the other entry is an integer.
        assertFalse(validator.validate(Arrays.asList(1, null)).getSuccess());
    }
}
