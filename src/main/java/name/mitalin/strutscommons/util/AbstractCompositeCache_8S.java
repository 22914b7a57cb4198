/*
 * Adds an eighth slave list cache, so a concrete subclass at this level supplies eight configs,
 * requested in order 1 to 8 while the superclass constructors run. Every list, including this one,
 * is given a master list cache from getMasterListCache. Changes to list 8 go through a listener to
 * notifySlaveListCache8Changed, an empty hook by default.
 */
package name.mitalin.strutscommons.util;

import java.io.Serializable;

public abstract class AbstractCompositeCache_8S<KM extends Serializable, TM extends Serializable, K1 extends Serializable, T1 extends Serializable, K2 extends Serializable, T2 extends Serializable, K3 extends Serializable, T3 extends Serializable, K4 extends Serializable, T4 extends Serializable, K5 extends Serializable, T5 extends Serializable, K6 extends Serializable, T6 extends Serializable, K7 extends Serializable, T7 extends Serializable, K8 extends Serializable, T8 extends Serializable>
		extends AbstractCompositeCache_7S<KM, TM, K1, T1, K2, T2, K3, T3, K4, T4, K5, T5, K6, T6, K7, T7> {
	private static final long serialVersionUID = -1843533976240270745L;

	private ListCache<TM, K8, T8> slaveList8;

	protected AbstractCompositeCache_8S() {
		final ListCache.ListCacheConfig<TM, K8, T8> slaveListCacheConfig = getSlaveListCache8Config();
		this.slaveList8 = new ListCache<TM, K8, T8>(slaveListCacheConfig, getMasterListCache());
		this.slaveList8.addListCacheListener((final ListCache<?, ?, T8> listCache) -> {
			notifySlaveListCache8Changed(listCache);
		});
	}

	public AbstractCompositeCache_8S(final AbstractCompositeCache_8S<KM, TM, K1, T1, K2, T2, K3, T3, K4, T4, K5, T5, K6, T6, K7, T7, K8, T8> abstractCompositeCache)
			throws Exception {
		super(abstractCompositeCache);

		// Copies never call getSlaveListCache8Config; the new list is built from the source's
		// eighth list and this instance's master list cache.
		this.slaveList8 = new ListCache<TM, K8, T8>(abstractCompositeCache.getSlaveListCache8(), getMasterListCache());
		this.slaveList8.addListCacheListener((final ListCache<?, ?, T8> listCache) -> {
			notifySlaveListCache8Changed(listCache);
		});
	}

	protected abstract ListCache.ListCacheConfig<TM, K8, T8> getSlaveListCache8Config();

	protected void notifySlaveListCache8Changed(final ListCache<?, ?, T8> listCache) {

	}

	/**
	 * This returns the field itself, so callers share the instance the listener is attached to.
	 */
	public ListCache<TM, K8, T8> getSlaveListCache8() {
		return this.slaveList8;
	}

}
