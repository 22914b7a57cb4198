package name.mitalin.strutscommons.policy;

import java.lang.annotation.Annotation;
import java.util.Collection;

import name.mitalin.strutscommons.annotation.Required;

/**
 * Turns one form string into a collection of T and formats such a collection back to one string,
 * configured by annotation A.
 */
public interface CollectionConverter<A extends Annotation, T> extends Policy<A> {
    /**
     * collectionClass is the declared type of the recipient field, which the parsed collection
     * must fit; entryClass is the element type.
     */
    ConversionResult<T> convert(String formValue, Class<?> collectionClass, Class<? extends T> entryClass) throws Exception;
    String format(Collection<T> value) throws Exception;

    Required.MessageType getMessageType();
    String getMessage();
    String getMessageKey();

    Class<T> getRecipientClass();
    String getRecipientFieldName();

    /**
     * Whether convert is called when the form has no value.
     */
    boolean getProcessNoValue();
}
