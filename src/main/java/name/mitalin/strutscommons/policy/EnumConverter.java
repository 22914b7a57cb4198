package name.mitalin.strutscommons.policy;

import name.mitalin.strutscommons.annotation.EnumConversion;

/**
 * Converts trimmed form text to the constant of that name in the enum class passed to convert,
 * and formats a constant back with name(). Blank text is skipped and an unknown name is a failure
 * whose message the caller supplies. The recipient type is the raw Enum, so that policy lookup
 * can read it as a class.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class EnumConverter extends AbstractConverterSupport<EnumConversion, Enum> implements DefaultPolicy {
    @Override
    public ConversionResult<Enum> convert(String formValue, Class<? extends Enum> recipientClass) throws Exception {
        return parseTrimmed(formValue, text -> Enum.valueOf(recipientClass, text));
    }

    @Override
    public String format(Enum value) throws Exception {
        return value.name();
    }

    @Override
    public Class<Enum> getRecipientClass() {
        return Enum.class;
    }
}
