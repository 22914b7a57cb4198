/*
 * Checks a raw form string and returns a ValidationResult, exposing message text, key and type
 * plus short-circuit and no-value flags.
 */
package name.mitalin.strutscommons.policy;

import java.lang.annotation.Annotation;

import name.mitalin.strutscommons.annotation.Required;

public interface NonConversionValidator<A extends Annotation> extends Policy<A> {
    Required.MessageType getMessageType();
    String getMessage();
    String getMessageKey();
    boolean getShortCircuit();
    boolean getProcessNoValue();
    ValidationResult validate(String formValue) throws Exception;
}
