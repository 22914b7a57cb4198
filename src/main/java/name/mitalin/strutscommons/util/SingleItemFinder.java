package name.mitalin.strutscommons.util;

import java.io.Serializable;

/**
 * Fetch a single item by supplying its key.
 * 
 * @param <K> the type of key to lookup a single item.
 * @param <T> the return type of the item.
 */
@FunctionalInterface
public interface SingleItemFinder<K extends Serializable, T extends Serializable> extends Serializable {

	/**
	 * Retrieve the single item with the given key.
	 * @param key the identifier of the record.
	 * @return the retrieved record.
	 * @throws Exception if retrieval fails.
	 */
	T getItem(K key) throws Exception;
}
