package name.mitalin.strutscommons.policy;

import java.lang.annotation.Annotation;

/**
 * Changes the form string before validation and conversion.
 */
public interface Adjuster<A extends Annotation> extends Policy<A> {
    String adjust(String formValue) throws Exception;

    /**
     * False means adjust is skipped when the form has no value.
     */
    boolean getProcessNoValue();
}
