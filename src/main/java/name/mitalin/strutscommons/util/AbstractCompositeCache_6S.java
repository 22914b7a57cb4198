/*
 * Adds a sixth slave list cache. Constructors run top-down through the superclass chain, so lists
 * 1 to 5 exist before the sixth is created, either from getSlaveListCache6Config or, when copying,
 * from the source's sixth list. Change events from list 6 reach notifySlaveListCache6Changed,
 * which stays empty unless overridden.
 */
package name.mitalin.strutscommons.util;

import java.io.Serializable;

public abstract class AbstractCompositeCache_6S<KM extends Serializable, TM extends Serializable, K1 extends Serializable, T1 extends Serializable, K2 extends Serializable, T2 extends Serializable, K3 extends Serializable, T3 extends Serializable, K4 extends Serializable, T4 extends Serializable, K5 extends Serializable, T5 extends Serializable, K6 extends Serializable, T6 extends Serializable>
		extends AbstractCompositeCache_5S<KM, TM, K1, T1, K2, T2, K3, T3, K4, T4, K5, T5> {
	private static final long serialVersionUID = -1843533976240270745L;

	private ListCache<TM, K6, T6> slaveList6;

	protected AbstractCompositeCache_6S() {
		final ListCache.ListCacheConfig<TM, K6, T6> slaveListCacheConfig = getSlaveListCache6Config();
		this.slaveList6 = new ListCache<TM, K6, T6>(slaveListCacheConfig, getMasterListCache());
		this.slaveList6.addListCacheListener((final ListCache<?, ?, T6> listCache) -> {
			notifySlaveListCache6Changed(listCache);
		});
	}

	public AbstractCompositeCache_6S(final AbstractCompositeCache_6S<KM, TM, K1, T1, K2, T2, K3, T3, K4, T4, K5, T5, K6, T6> abstractCompositeCache)
			throws Exception {
		super(abstractCompositeCache);

		// The second argument is this instance's master list cache, not the source's.
		this.slaveList6 = new ListCache<TM, K6, T6>(abstractCompositeCache.getSlaveListCache6(), getMasterListCache());
		this.slaveList6.addListCacheListener((final ListCache<?, ?, T6> listCache) -> {
			notifySlaveListCache6Changed(listCache);
		});
	}

	protected abstract ListCache.ListCacheConfig<TM, K6, T6> getSlaveListCache6Config();

	/**
	 * This is an empty default; both constructors register a listener that calls it with the list
	 * 6 cache that fired.
	 */
	protected void notifySlaveListCache6Changed(final ListCache<?, ?, T6> listCache) {

	}

	public ListCache<TM, K6, T6> getSlaveListCache6() {
		return this.slaveList6;
	}

}
