package name.mitalin.strutscommons.policy;

import java.lang.annotation.Annotation;

import name.mitalin.strutscommons.annotation.Required;

/**
 * Base for non-conversion validators: holds the annotation and reads message, messageKey,
 * messageType, shortCircuit and processNoValue from it. An attribute the annotation lacks gives
 * "", DEFAULT or false, so the message getters never return null.
 */
public abstract class AbstractNonConversionValidatorSupport<A extends Annotation> implements NonConversionValidator<A> {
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
    public boolean getShortCircuit() {
        return AnnotationAttributes.get(this, "shortCircuit", false);
    }

    @Override
    public boolean getProcessNoValue() {
        return AnnotationAttributes.get(this, "processNoValue", false);
    }
}
