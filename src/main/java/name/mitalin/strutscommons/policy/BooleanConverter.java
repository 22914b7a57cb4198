package name.mitalin.strutscommons.policy;

import name.mitalin.strutscommons.annotation.BooleanConversion;

/**
 * Converts trimmed form text "true" or "false", in any case, to a Boolean and formats it back with
 * toString. Blank text is skipped and any other text is a failure whose message the caller
 * supplies.
 */
public class BooleanConverter extends AbstractConverterSupport<BooleanConversion, Boolean> implements DefaultPolicy {
    @Override
    public ConversionResult<Boolean> convert(String formValue, Class<? extends Boolean> recipientClass) throws Exception {
        String text = formValue.trim();
        if (text.length() == 0) {
            return ConversionResult.makeSkippedResult();
        }
        if (text.equalsIgnoreCase("true") || text.equalsIgnoreCase("false")) {
            return ConversionResult.makeSuccessResult(Boolean.valueOf(text));
        }
        return ConversionResult.makeFailureResult();
    }

    @Override
    public String format(Boolean value) throws Exception {
        return value.toString();
    }

    @Override
    public Class<Boolean> getRecipientClass() {
        return Boolean.class;
    }
}
