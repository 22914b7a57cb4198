/*
 * Extends the chain with a tenth slave ListCache whose first type argument is TM, the master's
 * third type argument, and which is constructed with the master list cache as its second argument.
 * Because the superclass constructor runs first, getMasterListCache() already returns the master
 * when this slave is built. Change events from the slave are forwarded to
 * notifySlaveListCache10Changed, which is empty unless overridden.
 */
package name.mitalin.strutscommons.util;

import java.io.Serializable;

public abstract class AbstractCompositeCache_10S<
        KM extends Serializable, TM extends Serializable, K1 extends Serializable, T1 extends Serializable,
        K2 extends Serializable, T2 extends Serializable, K3 extends Serializable, T3 extends Serializable,
        K4 extends Serializable, T4 extends Serializable, K5 extends Serializable, T5 extends Serializable,
        K6 extends Serializable, T6 extends Serializable, K7 extends Serializable, T7 extends Serializable,
        K8 extends Serializable, T8 extends Serializable, K9 extends Serializable, T9 extends Serializable,
        K10 extends Serializable, T10 extends Serializable>
        extends AbstractCompositeCache_9S<
            KM, TM, K1, T1, K2, T2, K3, T3, K4, T4, K5, T5, K6, T6, K7, T7, K8, T8, K9, T9> {
    private static final long serialVersionUID = -1843533976240270745L;

    private ListCache<TM, K10, T10> slaveList10;

    protected AbstractCompositeCache_10S() {
        super();
        // Called from inside the constructor, before subclass fields are initialized, so the
        // override must not read instance state.
        ListCache.ListCacheConfig<TM, K10, T10> slaveListCacheConfig = getSlaveListCache10Config();
        this.slaveList10 = new ListCache<TM, K10, T10>(slaveListCacheConfig, getMasterListCache());
        this.slaveList10.addListCacheListener((listCache) -> notifySlaveListCache10Changed(listCache));
    }

    public AbstractCompositeCache_10S(AbstractCompositeCache_10S<
            KM, TM, K1, T1, K2, T2, K3, T3, K4, T4, K5, T5, K6, T6, K7, T7, K8, T8, K9, T9, K10, T10>
                    abstractCompositeCache) throws Exception {
        super(abstractCompositeCache);
        // The copy pairs the source's tenth slave with this object's own master, not the source's
        // master.
        this.slaveList10 = new ListCache<TM, K10, T10>(abstractCompositeCache.getSlaveListCache10(), getMasterListCache());
        this.slaveList10.addListCacheListener((listCache) -> notifySlaveListCache10Changed(listCache));
    }

    protected abstract ListCache.ListCacheConfig<TM, K10, T10> getSlaveListCache10Config();
    protected void notifySlaveListCache10Changed(ListCache<?, ?, T10> listCache) {}

    public ListCache<TM, K10, T10> getSlaveListCache10() {
        return slaveList10;
    }
}
