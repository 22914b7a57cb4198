/*
 * Checks a converted Integer against the annotation's bounds and answers with a success result or
 * a failure carrying the annotation's message and message type.
 */
package name.mitalin.strutscommons.policy;

import name.mitalin.strutscommons.annotation.IntegerRange;

/**
 * Rejects a converted Integer outside the annotation's min and max, both inclusive.
 */
public class IntegerRangeValidator extends AbstractPostConversionValidatorSupport<IntegerRange, Integer> {
    @Override
    public ValidationResult validate(Integer convertedValue) throws Exception {
        // Comparing unboxes the value, so it must not be null; with min 1 and max 10, 10 passes
        // and 11 fails.
        if (convertedValue < getAnnotation().min() || convertedValue > getAnnotation().max()) {
            return ValidationResult.makeFailureWithMessageResult(getMessage(), getMessageType());
        }
        return ValidationResult.makeSuccessResult();
    }

    @Override
    public Class<Integer> getRecipientClass() {
        return Integer.class;
    }
}
