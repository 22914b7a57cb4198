/*
 * Checks that a detail display built over a ListCache takes the cache's selected item as its
 * record on init, and keeps formatRecord's result for that record.
 */
package name.mitalin.strutscommons.view;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import name.mitalin.strutscommons.util.ListCache;
import name.mitalin.strutscommons.util.NA;

public class AbstractDetailDisplayTest {
    @Test
    public void initFormatsSelectedRecord() throws Exception {
        ListCache.ListCacheConfig<NA, String, String> config = new ListCache.ListCacheConfig<>();
        config.setKeyExtractor(item -> item);
        config.setListFinder(master -> Arrays.asList("alpha", "beta"));
        ListCache<NA, String, String> listCache = new ListCache<>(config, null);
        // Loads the list before the selection is set on it.
        listCache.getList();
        listCache.setSelectedIndex(1);

        AbstractDetailDisplay<String, String> display = new AbstractDetailDisplay<String, String>(listCache) {
            @Override
            protected String formatRecord(String record) {
                // Upper-casing makes the formatted value differ from the record, so the two
                // getters can be told apart.
                return record.toUpperCase();
            }
        };
        display.init();

        assertEquals("beta", display.getRecord());
        assertEquals("BETA", display.getFormattedRecord());
    }
}
