/*
 * A serializable callback handed the ListCache that fired; the composite caches register one for
 * each slave list.
 */
package name.mitalin.strutscommons.util;

import java.io.Serializable;

@FunctionalInterface
public interface ListCacheListener<T extends Serializable> extends Serializable {

	void notifyChanged(ListCache<?, ?, T> listCache);
}
