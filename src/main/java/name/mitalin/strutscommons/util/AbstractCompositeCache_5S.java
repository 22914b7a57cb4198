/*
 * Adds a fifth slave list cache to the chain, so a concrete subclass supplies five configs,
 * requested in order 1 to 5 during construction. The fifth list is built with the master list
 * cache from getMasterListCache. It forwards its change events to notifySlaveListCache5Changed, an
 * empty hook by default.
 */
package name.mitalin.strutscommons.util;

import java.io.Serializable;

public abstract class AbstractCompositeCache_5S<KM extends Serializable, TM extends Serializable, K1 extends Serializable, T1 extends Serializable, K2 extends Serializable, T2 extends Serializable, K3 extends Serializable, T3 extends Serializable, K4 extends Serializable, T4 extends Serializable, K5 extends Serializable, T5 extends Serializable>
		extends AbstractCompositeCache_4S<KM, TM, K1, T1, K2, T2, K3, T3, K4, T4> {
	private static final long serialVersionUID = -1843533976240270745L;

	private ListCache<TM, K5, T5> slaveList5;

	protected AbstractCompositeCache_5S() {
		// This is called from the constructor before subclass fields are initialized, so the
		// config must not rely on them.
		final ListCache.ListCacheConfig<TM, K5, T5> slaveListCacheConfig = getSlaveListCache5Config();
		this.slaveList5 = new ListCache<TM, K5, T5>(slaveListCacheConfig, getMasterListCache());
		this.slaveList5.addListCacheListener((final ListCache<?, ?, T5> listCache) -> {
			notifySlaveListCache5Changed(listCache);
		});
	}

	public AbstractCompositeCache_5S(final AbstractCompositeCache_5S<KM, TM, K1, T1, K2, T2, K3, T3, K4, T4, K5, T5> abstractCompositeCache) throws Exception {
		super(abstractCompositeCache);

		// A copy never calls getSlaveListCache5Config; it starts from the source's fifth list
		// instead.
		this.slaveList5 = new ListCache<TM, K5, T5>(abstractCompositeCache.getSlaveListCache5(), getMasterListCache());
		this.slaveList5.addListCacheListener((final ListCache<?, ?, T5> listCache) -> {
			notifySlaveListCache5Changed(listCache);
		});
	}

	protected abstract ListCache.ListCacheConfig<TM, K5, T5> getSlaveListCache5Config();

	protected void notifySlaveListCache5Changed(final ListCache<?, ?, T5> listCache) {

	}

	public ListCache<TM, K5, T5> getSlaveListCache5() {
		return this.slaveList5;
	}

}
