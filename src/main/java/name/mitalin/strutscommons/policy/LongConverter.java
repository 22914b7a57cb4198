package name.mitalin.strutscommons.policy;

import name.mitalin.strutscommons.annotation.LongConversion;

/**
 * Converts trimmed form text to a Long and formats it back with toString. Blank text is
 * skipped and unparsable text is a failure whose message the caller supplies.
 */
public class LongConverter extends AbstractConverterSupport<LongConversion, Long> implements DefaultPolicy {
    @Override
    public ConversionResult<Long> convert(String formValue, Class<? extends Long> recipientClass) throws Exception {
        return parseTrimmed(formValue, Long::valueOf);
    }

    @Override
    public String format(Long value) throws Exception {
        return value.toString();
    }

    @Override
    public Class<Long> getRecipientClass() {
        return Long.class;
    }
}
