/*
 * Adds an eleventh slave ListCache, typed ListCache<TM, K11, T11> so that its first type argument
 * matches the master's third, and constructs it with the master list cache as the second argument.
 * The superclass constructor, which builds the tenth slave, has already returned at this point, so
 * the master exists. Change notifications from this slave reach notifySlaveListCache11Changed, an
 * empty hook for subclasses.
 */
package name.mitalin.strutscommons.util;

import java.io.Serializable;

public abstract class AbstractCompositeCache_11S<
        KM extends Serializable, TM extends Serializable, K1 extends Serializable, T1 extends Serializable,
        K2 extends Serializable, T2 extends Serializable, K3 extends Serializable, T3 extends Serializable,
        K4 extends Serializable, T4 extends Serializable, K5 extends Serializable, T5 extends Serializable,
        K6 extends Serializable, T6 extends Serializable, K7 extends Serializable, T7 extends Serializable,
        K8 extends Serializable, T8 extends Serializable, K9 extends Serializable, T9 extends Serializable,
        K10 extends Serializable, T10 extends Serializable, K11 extends Serializable, T11 extends Serializable>
        extends AbstractCompositeCache_10S<
            KM, TM, K1, T1, K2, T2, K3, T3, K4, T4, K5, T5, K6, T6, K7, T7, K8, T8, K9, T9, K10, T10> {
    private static final long serialVersionUID = -1843533976240270745L;

    private ListCache<TM, K11, T11> slaveList11;

    protected AbstractCompositeCache_11S() {
        super();
        // Invoked during construction, before any subclass field initializer runs, so
        // implementations must return a config without relying on instance fields.
        ListCache.ListCacheConfig<TM, K11, T11> slaveListCacheConfig = getSlaveListCache11Config();
        this.slaveList11 = new ListCache<TM, K11, T11>(slaveListCacheConfig, getMasterListCache());
        this.slaveList11.addListCacheListener((listCache) -> notifySlaveListCache11Changed(listCache));
    }

    public AbstractCompositeCache_11S(AbstractCompositeCache_11S<
            KM, TM, K1, T1, K2, T2, K3, T3, K4, T4, K5, T5, K6, T6, K7, T7, K8, T8, K9, T9, K10, T10, K11, T11>
            abstractCompositeCache) throws Exception {
        // Passing the source upward lets each level copy its own slave; this level then builds
        // slave 11 from the source's slave 11 and this copy's master.
        super(abstractCompositeCache);
        this.slaveList11 = new ListCache<TM, K11, T11>(abstractCompositeCache.getSlaveListCache11(), getMasterListCache());
        this.slaveList11.addListCacheListener((listCache) -> notifySlaveListCache11Changed(listCache));
    }

    protected abstract ListCache.ListCacheConfig<TM, K11, T11> getSlaveListCache11Config();
    protected void notifySlaveListCache11Changed(ListCache<?, ?, T11> listCache) {}

    public ListCache<TM, K11, T11> getSlaveListCache11() {
        return slaveList11;
    }
}
