package name.mitalin.strutscommons.policy;

import name.mitalin.strutscommons.annotation.Required;

/**
 * Rejects form text that is empty or only whitespace.
 */
public class RequiredValidator extends AbstractNonConversionValidatorSupport<Required> {
    @Override
    public ValidationResult validate(String formValue) throws Exception {
        if (formValue.trim().length() == 0) {
            return ValidationResult.makeFailureWithMessageResult(getMessage(), getMessageType());
        }
        return ValidationResult.makeSuccessResult();
    }

    /**
     * A missing value is what this validator reports, so it must always run.
     */
    @Override
    public boolean getProcessNoValue() {
        return true;
    }
}
