package name.mitalin.strutscommons.policy;

import java.lang.annotation.Annotation;

/**
 * Base for post-conversion adjusters: holds the annotation and reads processNoValue from it (false
 * when the annotation has no such attribute).
 */
public abstract class AbstractPostConversionAdjusterSupport<A extends Annotation, T> implements PostConversionAdjuster<A, T> {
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
    public boolean getProcessNoValue() {
        return AnnotationAttributes.get(this, "processNoValue", false);
    }
}
