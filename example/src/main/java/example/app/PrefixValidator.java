/*
 * Accepts the form text only if it begins with the param1 of its CustomValidation annotation, and
 * otherwise fails with the annotation's message and message type.
 */
package example.app;

import name.mitalin.strutscommons.annotation.CustomValidation;
import name.mitalin.strutscommons.policy.AbstractNonConversionValidatorSupport;
import name.mitalin.strutscommons.policy.ValidationResult;

/**
 * Used through CustomValidation: the text must start with the annotation's param1.
 */
public class PrefixValidator extends AbstractNonConversionValidatorSupport<CustomValidation> {
	@Override
	public ValidationResult validate(String formValue) {
		// startsWith is case-sensitive, so with param1 REF-, REF-12 passes and ref-12 fails.
		if (!formValue.startsWith(getAnnotation().param1())) {
			return ValidationResult.makeFailureWithMessageResult(getMessage(), getMessageType());
		}
		return ValidationResult.makeSuccessResult();
	}
}
