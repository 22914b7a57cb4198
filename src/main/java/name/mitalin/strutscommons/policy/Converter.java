package name.mitalin.strutscommons.policy;

import java.lang.annotation.Annotation;

import name.mitalin.strutscommons.annotation.Required;

/**
 * Turns a form string into a typed value and formats a typed value back to a string, configured by
 * annotation A.
 */
public interface Converter<A extends Annotation, T> extends Policy<A> {
    /**
     * recipientClass is the declared type of the field that receives the value.
     */
    ConversionResult<T> convert(String formValue, Class<? extends T> recipientClass) throws Exception;
    String format(T value) throws Exception;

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
