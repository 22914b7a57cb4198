package name.mitalin.strutscommons.policy;

import java.util.Collection;

import name.mitalin.strutscommons.annotation.RequiredIntegerEntries;

/**
 * Rejects a converted collection with a missing (null) entry, as IntegerCSVConverter gives for
 * an empty entry.
 */
public class RequiredIntegerEntriesValidator extends AbstractCollectionPostConversionValidatorSupport<RequiredIntegerEntries, Integer> {
    @Override
    public ValidationResult validate(Collection<Integer> convertedValue) throws Exception {
        for (Integer entry : convertedValue) {
            if (entry == null) {
                return ValidationResult.makeFailureWithMessageResult(getMessage(), getMessageType());
            }
        }
        return ValidationResult.makeSuccessResult();
    }

    @Override
    public Class<Integer> getRecipientClass() {
        return Integer.class;
    }
}
