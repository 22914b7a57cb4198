/*
 * Adds a ninth slave list cache; a concrete subclass supplies nine configs, which the superclass
 * constructors request in order 1 to 9. Each list is built with the master list cache from
 * getMasterListCache. Each list also gets a listener forwarding its changes to its own numbered
 * hook. For list 9 that hook is notifySlaveListCache9Changed, which does nothing unless
 * overridden.
 */
package name.mitalin.strutscommons.util;

import java.io.Serializable;

public abstract class AbstractCompositeCache_9S<KM extends Serializable, TM extends Serializable, K1 extends Serializable, T1 extends Serializable, K2 extends Serializable, T2 extends Serializable, K3 extends Serializable, T3 extends Serializable, K4 extends Serializable, T4 extends Serializable, K5 extends Serializable, T5 extends Serializable, K6 extends Serializable, T6 extends Serializable, K7 extends Serializable, T7 extends Serializable, K8 extends Serializable, T8 extends Serializable, K9 extends Serializable, T9 extends Serializable>
		extends AbstractCompositeCache_8S<KM, TM, K1, T1, K2, T2, K3, T3, K4, T4, K5, T5, K6, T6, K7, T7, K8, T8> {
	private static final long serialVersionUID = -1843533976240270745L;

	private ListCache<TM, K9, T9> slaveList9;

	protected AbstractCompositeCache_9S() {
		// This is reached only after lists 1 to 8 are built, and before subclass fields are
		// initialized, so the config must not depend on those fields.
		final ListCache.ListCacheConfig<TM, K9, T9> slaveListCacheConfig = getSlaveListCache9Config();
		this.slaveList9 = new ListCache<TM, K9, T9>(slaveListCacheConfig, getMasterListCache());
		this.slaveList9.addListCacheListener((final ListCache<?, ?, T9> listCache) -> {
			notifySlaveListCache9Changed(listCache);
		});
	}

	public AbstractCompositeCache_9S(
			final AbstractCompositeCache_9S<KM, TM, K1, T1, K2, T2, K3, T3, K4, T4, K5, T5, K6, T6, K7, T7, K8, T8, K9, T9> abstractCompositeCache)
			throws Exception {
		super(abstractCompositeCache);

		// A copy reads the source's ninth list through its getter and pairs it with this
		// instance's master list cache.
		this.slaveList9 = new ListCache<TM, K9, T9>(abstractCompositeCache.getSlaveListCache9(), getMasterListCache());
		this.slaveList9.addListCacheListener((final ListCache<?, ?, T9> listCache) -> {
			notifySlaveListCache9Changed(listCache);
		});
	}

	protected abstract ListCache.ListCacheConfig<TM, K9, T9> getSlaveListCache9Config();

	protected void notifySlaveListCache9Changed(final ListCache<?, ?, T9> listCache) {

	}

	public ListCache<TM, K9, T9> getSlaveListCache9() {
		return this.slaveList9;
	}

}
