package name.mitalin.strutscommons.policy;

import java.lang.annotation.Annotation;
import java.util.Collection;

/**
 * Changes a converted collection of T before it is stored.
 */
public interface CollectionPostConversionAdjuster<A extends Annotation, T> extends Policy<A> {
    Class<T> getRecipientClass();
    /**
     * False means adjust is skipped when there is no value.
     */
    boolean getProcessNoValue();
    Collection<T> adjust(Collection<T> convertedValue) throws Exception;
}
