/*
 * Checks a value of the recipient type T and returns a ValidationResult, exposing failure message,
 * key and type plus short-circuit and no-value flags.
 */
package name.mitalin.strutscommons.policy;

import java.lang.annotation.Annotation;

import name.mitalin.strutscommons.annotation.Required;

public interface PostConversionValidator<A extends Annotation, T> extends Policy<A> {
    Required.MessageType getMessageType();
    String getMessage();
    String getMessageKey();

    Class<T> getRecipientClass();
    boolean getShortCircuit();
    boolean getProcessNoValue();

    ValidationResult validate(T convertedValue) throws Exception;
}
