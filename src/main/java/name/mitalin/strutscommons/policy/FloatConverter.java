package name.mitalin.strutscommons.policy;

import name.mitalin.strutscommons.annotation.FloatConversion;

/**
 * Converts trimmed form text to a Float and formats it back with toString. Blank text is
 * skipped and unparsable text is a failure whose message the caller supplies.
 */
public class FloatConverter extends AbstractConverterSupport<FloatConversion, Float> implements DefaultPolicy {
    @Override
    public ConversionResult<Float> convert(String formValue, Class<? extends Float> recipientClass) throws Exception {
        String text = formValue.trim();
        if (text.length() == 0) {
            return ConversionResult.makeSkippedResult();
        }
        try {
            return ConversionResult.makeSuccessResult(Float.valueOf(text));
        } catch (NumberFormatException e) {
            return ConversionResult.makeFailureResult();
        }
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
