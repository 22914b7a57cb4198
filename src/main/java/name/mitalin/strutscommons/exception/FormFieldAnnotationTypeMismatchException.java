package name.mitalin.strutscommons.exception;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;

/**
 * A form field carries a policy annotation whose recipient type does not fit the field's type.
 */
public class FormFieldAnnotationTypeMismatchException extends Exception {
    private static final long serialVersionUID = 6410948046395931420L;

    private final Annotation annotation;

    public FormFieldAnnotationTypeMismatchException(Annotation annotation, Field field) {
        super("Form field annotation does not fit the field's type  field=" + field + "  annotation=" + annotation);
        this.annotation = annotation;
    }

    public Annotation getAnnotation() {
        return annotation;
    }
}
