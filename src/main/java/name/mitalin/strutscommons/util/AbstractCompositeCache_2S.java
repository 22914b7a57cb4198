/*
 * Adds a second slave list cache on top of the first, built from its own config and the same
 * master list cache. The superclass constructor runs first, so slave list 1 exists before list 2
 * is created. Changes to list 2 reach notifySlaveListCache2Changed, which is empty unless a
 * subclass overrides it.
 */
package name.mitalin.strutscommons.util;

import java.io.Serializable;

public abstract class AbstractCompositeCache_2S<KM extends Serializable, TM extends Serializable, K1 extends Serializable, T1 extends Serializable, K2 extends Serializable, T2 extends Serializable>
		extends AbstractCompositeCache_1S<KM, TM, K1, T1> {
	private static final long serialVersionUID = -1843533976240270745L;

	private ListCache<TM, K2, T2> slaveList2;

	protected AbstractCompositeCache_2S() {
		final ListCache.ListCacheConfig<TM, K2, T2> slaveListCacheConfig = getSlaveListCache2Config();
		this.slaveList2 = new ListCache<TM, K2, T2>(slaveListCacheConfig, getMasterListCache());
		this.slaveList2.addListCacheListener((final ListCache<?, ?, T2> listCache) -> {
			notifySlaveListCache2Changed(listCache);
		});
	}

	public AbstractCompositeCache_2S(final AbstractCompositeCache_2S<KM, TM, K1, T1, K2, T2> abstractCompositeCache) throws Exception {
		super(abstractCompositeCache);

		// The copy builds a new list from the source's second slave list, paired with this
		// instance's master list cache, not the source's.
		this.slaveList2 = new ListCache<TM, K2, T2>(abstractCompositeCache.getSlaveListCache2(), getMasterListCache());
		this.slaveList2.addListCacheListener((final ListCache<?, ?, T2> listCache) -> {
			notifySlaveListCache2Changed(listCache);
		});
	}

	protected abstract ListCache.ListCacheConfig<TM, K2, T2> getSlaveListCache2Config();

	protected void notifySlaveListCache2Changed(final ListCache<?, ?, T2> listCache) {

	}

	public ListCache<TM, K2, T2> getSlaveListCache2() {
		return this.slaveList2;
	}

}
