package name.mitalin.strutscommons.policy;

import name.mitalin.strutscommons.annotation.DoubleConversion;

/**
 * Converts trimmed form text to a Double and formats it back with toString. Blank text is
 * skipped and unparsable text is a failure whose message the caller supplies.
 */
public class DoubleConverter extends AbstractConverterSupport<DoubleConversion, Double> implements DefaultPolicy {
    @Override
    public ConversionResult<Double> convert(String formValue, Class<? extends Double> recipientClass) throws Exception {
        return parseTrimmed(formValue, Double::valueOf);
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
