/*
 * Builds its slave ListCache only after the twelfth level's constructor has returned, handing it
 * the already existing master list cache as second argument; the slave's first type argument TM
 * equals the master's third. Every change the slave reports is sent to
 * notifySlaveListCache13Changed, which does nothing until overridden. Both constructors attach
 * that listener to the new slave, so copies forward events to their own hook as well.
 */
package name.mitalin.strutscommons.util;

import java.io.Serializable;

/**
 * Adds a thirteenth slave list cache linked to the master list.
 */
public abstract class AbstractCompositeCache_13S<
        KM extends Serializable, TM extends Serializable, K1 extends Serializable, T1 extends Serializable,
        K2 extends Serializable, T2 extends Serializable, K3 extends Serializable, T3 extends Serializable,
        K4 extends Serializable, T4 extends Serializable, K5 extends Serializable, T5 extends Serializable,
        K6 extends Serializable, T6 extends Serializable, K7 extends Serializable, T7 extends Serializable,
        K8 extends Serializable, T8 extends Serializable, K9 extends Serializable, T9 extends Serializable,
        K10 extends Serializable, T10 extends Serializable, K11 extends Serializable, T11 extends Serializable,
        K12 extends Serializable, T12 extends Serializable, K13 extends Serializable, T13 extends Serializable>
        extends AbstractCompositeCache_12S<
            KM, TM, K1, T1, K2, T2, K3, T3, K4, T4, K5, T5, K6, T6, K7, T7, K8, T8, K9, T9, K10, T10, K11, T11, K12, T12> {
    private static final long serialVersionUID = -1843533976240270745L;

    private ListCache<TM, K13, T13> slaveList13;

    protected AbstractCompositeCache_13S() {
        super();
        // The config comes from an abstract method called during construction, before subclass
        // field initializers run, so it must not depend on instance fields.
        ListCache.ListCacheConfig<TM, K13, T13> slaveListCacheConfig = getSlaveListCache13Config();
        this.slaveList13 = new ListCache<TM, K13, T13>(slaveListCacheConfig, getMasterListCache());
        this.slaveList13.addListCacheListener((listCache) -> notifySlaveListCache13Changed(listCache));
    }

    public AbstractCompositeCache_13S(AbstractCompositeCache_13S<
            KM, TM, K1, T1, K2, T2, K3, T3, K4, T4, K5, T5, K6, T6, K7, T7, K8, T8, K9, T9, K10, T10, K11, T11, K12, T12, K13, T13>
            abstractCompositeCache) throws Exception {
        super(abstractCompositeCache);
        // Slave 13 is rebuilt from the source's slave 13 but bound to this copy's master, which
        // the superclass copy constructor created first.
        this.slaveList13 = new ListCache<TM, K13, T13>(abstractCompositeCache.getSlaveListCache13(), getMasterListCache());
        this.slaveList13.addListCacheListener((listCache) -> notifySlaveListCache13Changed(listCache));
    }

    protected abstract ListCache.ListCacheConfig<TM, K13, T13> getSlaveListCache13Config();
    /**
     * Called with the changed slave cache; override it to react, since the default is empty.
     */
    protected void notifySlaveListCache13Changed(ListCache<?, ?, T13> listCache) {}

    public ListCache<TM, K13, T13> getSlaveListCache13() {
        return slaveList13;
    }
}
