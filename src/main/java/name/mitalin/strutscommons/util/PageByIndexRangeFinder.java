/*
 * Fetches a model's items between startIndex and endIndex; the interface leaves whether endIndex
 * is inclusive to the implementation. getLoadsDetails defaults to false.
 */
package name.mitalin.strutscommons.util;

import java.io.Serializable;
import java.util.List;

@FunctionalInterface
public interface PageByIndexRangeFinder<M extends Serializable, T extends Serializable> extends Serializable {

	List<T> getItems(M model, int startIndex, int endIndex) throws Exception;

	default boolean getLoadsDetails() {
		return false;
	}

}
