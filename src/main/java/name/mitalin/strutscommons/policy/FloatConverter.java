package name.mitalin.strutscommons.policy;

import name.mitalin.strutscommons.annotation.FloatConversion;

/**
 * Converts trimmed form text to a Float and formats it back with toString. Blank text is
 * skipped and unparsable text is a failure whose message the caller supplies.
 */
public class FloatConverter extends AbstractConverterSupport<FloatConversion, Float> implements DefaultPolicy {
    @Override
    public ConversionResult<Float> convert(String formValue, Class<? extends Float> recipientClass) throws Exception {
        return parseTrimmed(formValue, Float::valueOf);
    }

    @Override
    public String format(Float value) throws Exception {
        return value.toString();
    }

    @Override
    public Class<Float> getRecipientClass() {
        return Float.class;
    }
}
