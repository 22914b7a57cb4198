/*
 * Adds a third slave list cache, created after lists 1 and 2 by the chain of superclass
 * constructors and built with the same master list cache. Its config comes from
 * getSlaveListCache3Config, and its change events reach notifySlaveListCache3Changed, an empty
 * hook by default. A concrete subclass at this level must therefore supply three configs, one per
 * slave list.
 */
package name.mitalin.strutscommons.util;

import java.io.Serializable;

public abstract class AbstractCompositeCache_3S<KM extends Serializable, TM extends Serializable, K1 extends Serializable, T1 extends Serializable, K2 extends Serializable, T2 extends Serializable, K3 extends Serializable, T3 extends Serializable>
		extends AbstractCompositeCache_2S<KM, TM, K1, T1, K2, T2> {
	private static final long serialVersionUID = -1843533976240270745L;

	private ListCache<TM, K3, T3> slaveList3;

	protected AbstractCompositeCache_3S() {
		final ListCache.ListCacheConfig<TM, K3, T3> slaveListCacheConfig = getSlaveListCache3Config();
		this.slaveList3 = new ListCache<TM, K3, T3>(slaveListCacheConfig, getMasterListCache());
		// The listener passes the firing cache straight to the hook, so overriding that one method
		// is enough to react to changes in list 3.
		this.slaveList3.addListCacheListener((final ListCache<?, ?, T3> listCache) -> {
			notifySlaveListCache3Changed(listCache);
		});
	}

	public AbstractCompositeCache_3S(final AbstractCompositeCache_3S<KM, TM, K1, T1, K2, T2, K3, T3> abstractCompositeCache) throws Exception {
		super(abstractCompositeCache);

		this.slaveList3 = new ListCache<TM, K3, T3>(abstractCompositeCache.getSlaveListCache3(), getMasterListCache());
		this.slaveList3.addListCacheListener((final ListCache<?, ?, T3> listCache) -> {
			notifySlaveListCache3Changed(listCache);
		});
	}

	protected abstract ListCache.ListCacheConfig<TM, K3, T3> getSlaveListCache3Config();

	protected void notifySlaveListCache3Changed(final ListCache<?, ?, T3> listCache) {

	}

	public ListCache<TM, K3, T3> getSlaveListCache3() {
		return this.slaveList3;
	}

}
