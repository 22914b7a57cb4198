/*
 * Adds a fifteenth slave ListCache, the last shown level of the chain. Its constructor first calls
 * super(), which in turn builds slaves 14, 13, 12, 11 and 10 in that order on top of the master,
 * so when slave 15 is created the master and those slaves all already exist. The slave's first
 * type argument is TM, the master's third, and the master list cache is its second constructor
 * argument. Change events go to notifySlaveListCache15Changed, empty unless overridden.
 */
package name.mitalin.strutscommons.util;

import java.io.Serializable;

public abstract class AbstractCompositeCache_15S<
        KM extends Serializable, TM extends Serializable, K1 extends Serializable, T1 extends Serializable,
        K2 extends Serializable, T2 extends Serializable, K3 extends Serializable, T3 extends Serializable,
        K4 extends Serializable, T4 extends Serializable, K5 extends Serializable, T5 extends Serializable,
        K6 extends Serializable, T6 extends Serializable, K7 extends Serializable, T7 extends Serializable,
        K8 extends Serializable, T8 extends Serializable, K9 extends Serializable, T9 extends Serializable,
        K10 extends Serializable, T10 extends Serializable, K11 extends Serializable, T11 extends Serializable,
        K12 extends Serializable, T12 extends Serializable, K13 extends Serializable, T13 extends Serializable,
        K14 extends Serializable, T14 extends Serializable, K15 extends Serializable, T15 extends Serializable>
        extends AbstractCompositeCache_14S<
            KM, TM, K1, T1, K2, T2, K3, T3, K4, T4, K5, T5, K6, T6, K7, T7, K8, T8, K9, T9, K10, T10,
            K11, T11, K12, T12, K13, T13, K14, T14> {
    private static final long serialVersionUID = -1843533976240270745L;

    private ListCache<TM, K15, T15> slaveList15;

    protected AbstractCompositeCache_15S() {
        super();
        // An abstract config getter invoked during construction, before subclass field
        // initializers run, so its override must not read instance fields.
        ListCache.ListCacheConfig<TM, K15, T15> slaveListCacheConfig = getSlaveListCache15Config();
        this.slaveList15 = new ListCache<TM, K15, T15>(slaveListCacheConfig, getMasterListCache());
        this.slaveList15.addListCacheListener((listCache) -> notifySlaveListCache15Changed(listCache));
    }

    public AbstractCompositeCache_15S(AbstractCompositeCache_15S<
            KM, TM, K1, T1, K2, T2, K3, T3, K4, T4, K5, T5, K6, T6, K7, T7, K8, T8, K9, T9, K10, T10, K11, T11,
            K12, T12, K13, T13, K14, T14, K15, T15> abstractCompositeCache) throws Exception {
        super(abstractCompositeCache);
        // Slave 15 is rebuilt from the source's slave 15 and bound to the master this copy has
        // just created, not to the source's master.
        this.slaveList15 = new ListCache<TM, K15, T15>(abstractCompositeCache.getSlaveListCache15(), getMasterListCache());
        this.slaveList15.addListCacheListener((listCache) -> notifySlaveListCache15Changed(listCache));
    }

    protected abstract ListCache.ListCacheConfig<TM, K15, T15> getSlaveListCache15Config();
    /**
     * Receives the changed slave cache; the default body ignores it.
     */
    protected void notifySlaveListCache15Changed(ListCache<?, ?, T15> listCache) {}

    public ListCache<TM, K15, T15> getSlaveListCache15() {
        return slaveList15;
    }
}
