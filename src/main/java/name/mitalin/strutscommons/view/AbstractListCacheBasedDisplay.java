package name.mitalin.strutscommons.view;

import java.io.Serializable;

import name.mitalin.strutscommons.util.ListCache;

/**
 * Display based on a list cache.
 * Inherit from this class and extend init to build the display from the list cache.
 *
 * @param T List record type.
 */
public abstract class AbstractListCacheBasedDisplay<T extends Serializable> {
	private ListCache<?, ?, T> listCache;


	public AbstractListCacheBasedDisplay(ListCache<?, ?, T> listCache) {
		this.listCache = listCache;
	}


	public ListCache<?, ?, T> getListCache() {
		return this.listCache;
	}


	/**
	 * Override to build the display, calling super.init first.
	 */
	public void init() throws Exception {
	}
}
