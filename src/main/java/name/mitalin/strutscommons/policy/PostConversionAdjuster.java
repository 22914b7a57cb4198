/*
 * Maps a typed value T to another T and reports whether it runs with no value.
 */
package name.mitalin.strutscommons.policy;

import java.lang.annotation.Annotation;

public interface PostConversionAdjuster<A extends Annotation, T> extends Policy<A> {
    Class<T> getRecipientClass();
    boolean getProcessNoValue();
    T adjust(T convertedValue) throws Exception;
}
