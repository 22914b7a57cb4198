package name.mitalin.strutscommons.policy;

import name.mitalin.strutscommons.annotation.ByteConversion;

/**
 * Converts trimmed form text to a Byte and formats it back with toString. Blank text is
 * skipped and unparsable text is a failure whose message the caller supplies.
 */
public class ByteConverter extends AbstractConverterSupport<ByteConversion, Byte> implements DefaultPolicy {
    @Override
    public ConversionResult<Byte> convert(String formValue, Class<? extends Byte> recipientClass) throws Exception {
        return parseTrimmed(formValue, Byte::valueOf);
    }

    @Override
    public String format(Byte value) throws Exception {
        return value.toString();
    }

    @Override
    public Class<Byte> getRecipientClass() {
        return Byte.class;
    }
}
