package name.mitalin.strutscommons.policy;

import java.math.BigDecimal;

import name.mitalin.strutscommons.annotation.BigDecimalConversion;

/**
 * Converts trimmed form text to a BigDecimal and formats it back as a plain string, without
 * exponent. Blank text is skipped and unparsable text is a failure whose message the caller
 * supplies.
 */
public class BigDecimalConverter extends AbstractConverterSupport<BigDecimalConversion, BigDecimal> implements DefaultPolicy {
    @Override
    public ConversionResult<BigDecimal> convert(String formValue, Class<? extends BigDecimal> recipientClass) throws Exception {
        return parseTrimmed(formValue, BigDecimal::new);
    }

    @Override
    public String format(BigDecimal value) throws Exception {
        return value.toPlainString();
    }

    @Override
    public Class<BigDecimal> getRecipientClass() {
        return BigDecimal.class;
    }
}
