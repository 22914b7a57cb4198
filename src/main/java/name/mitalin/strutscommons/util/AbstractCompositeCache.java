/*
 * Root of the composite cache chain: it owns one master ListCache, built with null as its second
 * argument, and forwards that cache's change events to notifyMasterListCacheChanged, a no-op
 * unless a subclass overrides it. The constructor calls getMasterListCacheConfig before any
 * subclass field initializer has run.
 */
package name.mitalin.strutscommons.util;

import java.io.Serializable;

public abstract class AbstractCompositeCache<KM extends Serializable, TM extends Serializable>
        implements Serializable {
    private static final long serialVersionUID = -780289718998437697L;

    private ListCache<NA, KM, TM> masterList;

    protected AbstractCompositeCache() {
        ListCache.ListCacheConfig<NA, KM, TM> masterListCacheConfig = getMasterListCacheConfig();
        this.masterList = new ListCache<NA, KM, TM>(masterListCacheConfig, null);
        this.masterList.addListCacheListener((listCache) -> notifyMasterListCacheChanged(listCache));
    }

    /**
     * Builds the master from the source's master list cache rather than from a config.
     */
    public AbstractCompositeCache(AbstractCompositeCache<KM, TM> abstractCompositeCache) throws Exception {
        this.masterList = new ListCache<NA, KM, TM>(abstractCompositeCache.getMasterListCache(), null);
        this.masterList.addListCacheListener((listCache) -> notifyMasterListCacheChanged(listCache));
    }

    protected abstract ListCache.ListCacheConfig<NA, KM, TM> getMasterListCacheConfig();
    protected void notifyMasterListCacheChanged(ListCache<?, ?, TM> listCache) {}

    public ListCache<NA, KM, TM> getMasterListCache() {
        return masterList;
    }
}
