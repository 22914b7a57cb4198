/*
 * Checks a converted Integer against the annotation's lower bound and returns a failure with the
 * annotation's message and type when it falls short.
 */
package name.mitalin.strutscommons.policy;

import name.mitalin.strutscommons.annotation.MinInteger;

/**
 * Rejects a converted Integer below the annotation's min.
 */
public class MinIntegerValidator extends AbstractPostConversionValidatorSupport<MinInteger, Integer> {
    @Override
    public ValidationResult validate(Integer convertedValue) throws Exception {
        // The bound itself passes: with min 5, 5 succeeds and 4 fails.
        if (convertedValue < getAnnotation().min()) {
            return ValidationResult.makeFailureWithMessageResult(getMessage(), getMessageType());
        }
        return ValidationResult.makeSuccessResult();
    }

    @Override
    public Class<Integer> getRecipientClass() {
        return Integer.class;
    }
}
