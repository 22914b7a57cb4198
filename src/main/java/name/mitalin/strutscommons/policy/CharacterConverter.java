package name.mitalin.strutscommons.policy;

import name.mitalin.strutscommons.annotation.CharacterConversion;

/**
 * Converts trimmed form text of exactly one character to a Character and formats it back with
 * toString. Blank text is skipped and longer text is a failure whose message the caller supplies.
 */
public class CharacterConverter extends AbstractConverterSupport<CharacterConversion, Character> implements DefaultPolicy {
    @Override
    public ConversionResult<Character> convert(String formValue, Class<? extends Character> recipientClass) throws Exception {
        String text = formValue.trim();
        if (text.length() == 0) {
            return ConversionResult.makeSkippedResult();
        }
        if (text.length() == 1) {
            return ConversionResult.makeSuccessResult(text.charAt(0));
        }
        return ConversionResult.makeFailureResult();
    }

    @Override
    public String format(Character value) throws Exception {
        return value.toString();
    }

    @Override
    public Class<Character> getRecipientClass() {
        return Character.class;
    }
}
