/*
 * Adds one slave list cache to the composite cache, built from a subclass-supplied config and the
 * master list cache from getMasterListCache. A listener forwards each change event from that list
 * to an overridable hook, which does nothing by default. Both constructors register the same
 * forwarding listener, so copies and fresh instances pass changes on alike.
 */
package name.mitalin.strutscommons.util;

import java.io.Serializable;

public abstract class AbstractCompositeCache_1S<KM extends Serializable, TM extends Serializable, K1 extends Serializable, T1 extends Serializable> extends
		AbstractCompositeCache<KM, TM> {
	private static final long serialVersionUID = 1722427651490036480L;

	private ListCache<TM, K1, T1> slaveList1;

	protected AbstractCompositeCache_1S() {
		// This runs during construction, before any subclass field initializer has run, so an
		// implementation must not depend on subclass instance fields.
		final ListCache.ListCacheConfig<TM, K1, T1> slaveListCacheConfig1 = getSlaveListCache1Config();
		this.slaveList1 = new ListCache<TM, K1, T1>(slaveListCacheConfig1, getMasterListCache());
		this.slaveList1.addListCacheListener((final ListCache<?, ?, T1> listCache) -> {
			notifySlaveListCache1Changed(listCache);
		});
	}

	public AbstractCompositeCache_1S(final AbstractCompositeCache_1S<KM, TM, K1, T1> abstractCompositeCache) throws Exception {
		super(abstractCompositeCache);

		this.slaveList1 = new ListCache<TM, K1, T1>(abstractCompositeCache.getSlaveListCache1(), getMasterListCache());
		this.slaveList1.addListCacheListener((final ListCache<?, ?, T1> listCache) -> {
			notifySlaveListCache1Changed(listCache);
		});
	}

	protected abstract ListCache.ListCacheConfig<TM, K1, T1> getSlaveListCache1Config();

	protected void notifySlaveListCache1Changed(final ListCache<?, ?, T1> listCache) {

	}

	public ListCache<TM, K1, T1> getSlaveListCache1() {
		return this.slaveList1;
	}

}
