package name.mitalin.strutscommons.policy;

import java.util.regex.Pattern;

import name.mitalin.strutscommons.annotation.Regex;

/**
 * Rejects form text that the annotation's regular expression does not match as a whole.
 */
public class RegexValidator extends AbstractNonConversionValidatorSupport<Regex> {
    @Override
    public ValidationResult validate(String formValue) throws Exception {
        if (!Pattern.matches(getAnnotation().regex(), formValue)) {
            return ValidationResult.makeFailureWithMessageResult(getMessage(), getMessageType());
        }
        return ValidationResult.makeSuccessResult();
    }
}
