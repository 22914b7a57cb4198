/*
 * A serializable Comparator whose default usesPageExtensionData answer is true; implementations
 * override it to return false.
 */
package name.mitalin.strutscommons.util;

import java.io.Serializable;
import java.util.Comparator;

@FunctionalInterface
public interface ListCacheRecordComparator<T> extends Comparator<T>, Serializable {

	default boolean usesPageExtensionData() {
		return true;
	}
}
