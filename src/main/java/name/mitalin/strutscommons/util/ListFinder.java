/*
 * Loads a whole list for a model, and may throw any exception. getLoadsDetails returns false
 * unless overridden.
 */
package name.mitalin.strutscommons.util;

import java.io.Serializable;
import java.util.List;

@FunctionalInterface
public interface ListFinder<M extends Serializable, T extends Serializable> extends Serializable {

	List<T> getList(M model) throws Exception;

	default boolean getLoadsDetails() {
		return false;
	}

}
