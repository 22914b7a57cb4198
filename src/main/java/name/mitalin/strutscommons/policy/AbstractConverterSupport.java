package name.mitalin.strutscommons.policy;

import java.lang.annotation.Annotation;
import java.util.function.Function;

import name.mitalin.strutscommons.annotation.Required;

/**
 * Base for converters: holds the annotation and reads message, messageKey, messageType,
 * parsedFieldName (as the recipient field name) and processNoValue from it. An attribute the
 * annotation lacks gives "", DEFAULT or false, so the getters never return null.
 */
public abstract class AbstractConverterSupport<A extends Annotation, T> implements Converter<A, T> {
    private A annotation;

    @Override
    public A getAnnotation() {
        return annotation;
    }

    @Override
    public void setAnnotation(A annotation) {
        this.annotation = annotation;
    }

    @Override
    public Required.MessageType getMessageType() {
        return AnnotationAttributes.get(this, "messageType", Required.MessageType.DEFAULT);
    }

    @Override
    public String getMessage() {
        return AnnotationAttributes.get(this, "message", "");
    }

    @Override
    public String getMessageKey() {
        return AnnotationAttributes.get(this, "messageKey", "");
    }

    @Override
    public String getRecipientFieldName() {
        return AnnotationAttributes.get(this, "parsedFieldName", "");
    }

    @Override
    public boolean getProcessNoValue() {
        return AnnotationAttributes.get(this, "processNoValue", false);
    }

    /**
     * Converts trimmed form text with the parser. Blank text is skipped, and text the parser
     * rejects with an IllegalArgumentException (NumberFormatException among them) is a failure
     * whose message the caller supplies.
     */
    protected ConversionResult<T> parseTrimmed(String formValue, Function<String, T> parser) {
        String text = formValue.trim();
        if (text.length() == 0) {
            return ConversionResult.makeSkippedResult();
        }
        try {
            return ConversionResult.makeSuccessResult(parser.apply(text));
        } catch (IllegalArgumentException e) {
            return ConversionResult.makeFailureResult();
        }
    }
}
