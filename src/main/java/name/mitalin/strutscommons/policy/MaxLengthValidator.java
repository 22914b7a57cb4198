package name.mitalin.strutscommons.policy;

import name.mitalin.strutscommons.annotation.MaxLength;

/**
 * Rejects form text longer than the annotation's maxLength, counted after trimming unless the
 * annotation's trim is false.
 */
public class MaxLengthValidator extends AbstractNonConversionValidatorSupport<MaxLength> {
    @Override
    public ValidationResult validate(String formValue) throws Exception {
        String value = getAnnotation().trim() ? formValue.trim() : formValue;
        if (value.length() > getAnnotation().maxLength()) {
            return ValidationResult.makeFailureWithMessageResult(getMessage(), getMessageType());
        }
        return ValidationResult.makeSuccessResult();
    }
}
