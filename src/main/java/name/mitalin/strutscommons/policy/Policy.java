package name.mitalin.strutscommons.policy;

import java.lang.annotation.Annotation;

/**
 * Common base of policies configured by an annotation.
 */
public interface Policy<A extends Annotation> {
    /**
     * Policies get their settings from this annotation instance.
     */
    A getAnnotation();
    void setAnnotation(A annotation);
}
