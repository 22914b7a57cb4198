package name.mitalin.strutscommons.policy;

import name.mitalin.strutscommons.annotation.IntegerConversion;

/**
 * Converts trimmed form text to an Integer and formats it back with toString. Blank text is
 * skipped and unparsable text is a failure whose message the caller supplies.
 */
public class IntegerConverter extends AbstractConverterSupport<IntegerConversion, Integer> implements DefaultPolicy {
    @Override
    public ConversionResult<Integer> convert(String formValue, Class<? extends Integer> recipientClass) throws Exception {
        return parseTrimmed(formValue, Integer::valueOf);
    }

    @Override
    public String format(Integer value) throws Exception {
        return value.toString();
    }

    @Override
    public Class<Integer> getRecipientClass() {
        return Integer.class;
    }
}
