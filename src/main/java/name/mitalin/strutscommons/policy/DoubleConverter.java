package name.mitalin.strutscommons.policy;

import name.mitalin.strutscommons.annotation.DoubleConversion;

/**
 * Converts trimmed form text to a Double and formats it back with toString. Blank text is
 * skipped and unparsable text is a failure whose message the caller supplies.
 */
public class DoubleConverter extends AbstractConverterSupport<DoubleConversion, Double> implements DefaultPolicy {
    @Override
    public ConversionResult<Double> convert(String formValue, Class<? extends Double> recipientClass) throws Exception {
        String text = formValue.trim();
        if (text.length() == 0) {
            return ConversionResult.makeSkippedResult();
        }
        try {
            return ConversionResult.makeSuccessResult(Double.valueOf(text));
        } catch (NumberFormatException e) {
            return ConversionResult.makeFailureResult();
        }
    }

    @Override
    public String format(Double value) throws Exception {
        return value.toString();
    }

    @Override
    public Class<Double> getRecipientClass() {
        return Double.class;
    }
}
