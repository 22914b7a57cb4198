/*
 * Contract for checking a converted collection against annotation A's settings.
 * AbstractCollectionPostConversionValidatorSupport fills in its getters, giving "", DEFAULT or
 * false when the annotation lacks an attribute.
 */
package name.mitalin.strutscommons.policy;

import java.lang.annotation.Annotation;
import java.util.Collection;

import name.mitalin.strutscommons.annotation.Required;

/**
 * Checks a converted collection of T rather than the raw string.
 */
public interface CollectionPostConversionValidator<A extends Annotation, T> extends Policy<A> {
    Required.MessageType getMessageType();
    String getMessage();
    String getMessageKey();

    /**
     * Class<T> names the entry type, since validate takes a Collection<T>.
     */
    Class<T> getRecipientClass();
    boolean getShortCircuit();
    boolean getProcessNoValue();

    ValidationResult validate(Collection<T> convertedValue) throws Exception;
}
