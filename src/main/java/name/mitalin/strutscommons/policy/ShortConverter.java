package name.mitalin.strutscommons.policy;

import name.mitalin.strutscommons.annotation.ShortConversion;

/**
 * Converts trimmed form text to a Short and formats it back with toString. Blank text is
 * skipped and unparsable text is a failure whose message the caller supplies.
 */
public class ShortConverter extends AbstractConverterSupport<ShortConversion, Short> implements DefaultPolicy {
    @Override
    public ConversionResult<Short> convert(String formValue, Class<? extends Short> recipientClass) throws Exception {
        return parseTrimmed(formValue, Short::valueOf);
    }

    @Override
    public String format(Short value) throws Exception {
        return value.toString();
    }

    @Override
    public Class<Short> getRecipientClass() {
        return Short.class;
    }
}
