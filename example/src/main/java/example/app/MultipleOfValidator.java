/*
 * Checks that a converted whole number divides evenly by the MultipleOf annotation's value, and
 * fails with the annotation's message and message type otherwise.
 */
package example.app;

import name.mitalin.strutscommons.policy.AbstractPostConversionValidatorSupport;
import name.mitalin.strutscommons.policy.ValidationResult;

/**
 * The policy of MultipleOf, found by classpath scanning of the example's package.
 */
public class MultipleOfValidator extends AbstractPostConversionValidatorSupport<MultipleOf, Integer> {
	@Override
	public ValidationResult validate(Integer convertedValue) {
		// With value 6, 18 passes and 20 fails, since 20 % 6 is 2.
		if (convertedValue % getAnnotation().value() != 0) {
			return ValidationResult.makeFailureWithMessageResult(getMessage(), getMessageType());
		}
		return ValidationResult.makeSuccessResult();
	}

	@Override
	public Class<Integer> getRecipientClass() {
		return Integer.class;
	}
}
