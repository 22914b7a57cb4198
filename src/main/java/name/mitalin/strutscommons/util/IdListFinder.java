/*
 * A serializable functional interface that maps a model to a list of keys; getIds may throw any
 * exception.
 */
package name.mitalin.strutscommons.util;

import java.io.Serializable;
import java.util.List;

@FunctionalInterface
public interface IdListFinder<M extends Serializable, K extends Serializable> extends Serializable {

	List<K> getIds(M model) throws Exception;
}
