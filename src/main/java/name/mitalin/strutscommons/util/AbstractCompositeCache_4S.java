/*
 * Adds a fourth slave list cache, built after lists 1 to 3 through the superclass constructors and
 * given the shared master list cache. Fresh instances take its config from
 * getSlaveListCache4Config, while copies build it from the source's fourth list. Either way, the
 * list's change events are forwarded to notifySlaveListCache4Changed.
 */
package name.mitalin.strutscommons.util;

import java.io.Serializable;

public abstract class AbstractCompositeCache_4S<KM extends Serializable, TM extends Serializable, K1 extends Serializable, T1 extends Serializable, K2 extends Serializable, T2 extends Serializable, K3 extends Serializable, T3 extends Serializable, K4 extends Serializable, T4 extends Serializable>
		extends AbstractCompositeCache_3S<KM, TM, K1, T1, K2, T2, K3, T3> {
	private static final long serialVersionUID = -1843533976240270745L;

	private ListCache<TM, K4, T4> slaveList4;

	protected AbstractCompositeCache_4S() {
		final ListCache.ListCacheConfig<TM, K4, T4> slaveListCacheConfig = getSlaveListCache4Config();
		this.slaveList4 = new ListCache<TM, K4, T4>(slaveListCacheConfig, getMasterListCache());
		this.slaveList4.addListCacheListener((final ListCache<?, ?, T4> listCache) -> {
			notifySlaveListCache4Changed(listCache);
		});
	}

	public AbstractCompositeCache_4S(final AbstractCompositeCache_4S<KM, TM, K1, T1, K2, T2, K3, T3, K4, T4> abstractCompositeCache) throws Exception {
		super(abstractCompositeCache);

		this.slaveList4 = new ListCache<TM, K4, T4>(abstractCompositeCache.getSlaveListCache4(), getMasterListCache());
		this.slaveList4.addListCacheListener((final ListCache<?, ?, T4> listCache) -> {
			notifySlaveListCache4Changed(listCache);
		});
	}

	protected abstract ListCache.ListCacheConfig<TM, K4, T4> getSlaveListCache4Config();

	/**
	 * This hook does nothing by default; the listener registered in both constructors calls it
	 * with the list 4 cache that changed.
	 */
	protected void notifySlaveListCache4Changed(final ListCache<?, ?, T4> listCache) {

	}

	public ListCache<TM, K4, T4> getSlaveListCache4() {
		return this.slaveList4;
	}

}
