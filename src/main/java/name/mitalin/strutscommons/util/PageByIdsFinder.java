/*
 * Fetches items for a collection of keys. The result is a plain Collection, so its type promises
 * no order relative to the ids. getLoadsDetails defaults to false.
 */
package name.mitalin.strutscommons.util;

import java.io.Serializable;
import java.util.Collection;

@FunctionalInterface
public interface PageByIdsFinder<K extends Serializable, T extends Serializable> extends Serializable {

	Collection<T> getItems(Collection<K> ids) throws Exception;

	default boolean getLoadsDetails() {
		return false;
	}
}
