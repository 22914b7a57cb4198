/*
 * Adds a seventh slave list cache to the chain of composite caches. The superclass constructors
 * first create lists 1 to 6, each passed the master list cache from getMasterListCache. A fresh
 * instance builds list 7 from getSlaveListCache7Config, while a copy builds it from the source's
 * seventh list. List 7's change events are forwarded to notifySlaveListCache7Changed.
 */
package name.mitalin.strutscommons.util;

import java.io.Serializable;

public abstract class AbstractCompositeCache_7S<KM extends Serializable, TM extends Serializable, K1 extends Serializable, T1 extends Serializable, K2 extends Serializable, T2 extends Serializable, K3 extends Serializable, T3 extends Serializable, K4 extends Serializable, T4 extends Serializable, K5 extends Serializable, T5 extends Serializable, K6 extends Serializable, T6 extends Serializable, K7 extends Serializable, T7 extends Serializable>
		extends AbstractCompositeCache_6S<KM, TM, K1, T1, K2, T2, K3, T3, K4, T4, K5, T5, K6, T6> {
	private static final long serialVersionUID = -1843533976240270745L;

	private ListCache<TM, K7, T7> slaveList7;

	protected AbstractCompositeCache_7S() {
		// This is invoked inside the constructor, before any subclass field initializer has run,
		// so the config cannot use subclass fields.
		final ListCache.ListCacheConfig<TM, K7, T7> slaveListCacheConfig = getSlaveListCache7Config();
		this.slaveList7 = new ListCache<TM, K7, T7>(slaveListCacheConfig, getMasterListCache());
		this.slaveList7.addListCacheListener((final ListCache<?, ?, T7> listCache) -> {
			notifySlaveListCache7Changed(listCache);
		});
	}

	public AbstractCompositeCache_7S(final AbstractCompositeCache_7S<KM, TM, K1, T1, K2, T2, K3, T3, K4, T4, K5, T5, K6, T6, K7, T7> abstractCompositeCache)
			throws Exception {
		super(abstractCompositeCache);

		this.slaveList7 = new ListCache<TM, K7, T7>(abstractCompositeCache.getSlaveListCache7(), getMasterListCache());
		this.slaveList7.addListCacheListener((final ListCache<?, ?, T7> listCache) -> {
			notifySlaveListCache7Changed(listCache);
		});
	}

	protected abstract ListCache.ListCacheConfig<TM, K7, T7> getSlaveListCache7Config();

	/**
	 * This does nothing unless overridden; it is called with the list 7 cache that fired.
	 */
	protected void notifySlaveListCache7Changed(final ListCache<?, ?, T7> listCache) {

	}

	public ListCache<TM, K7, T7> getSlaveListCache7() {
		return this.slaveList7;
	}

}
