package example.app;

import java.util.ArrayList;

import name.mitalin.strutscommons.action.BrowserTabSession;
import name.mitalin.strutscommons.util.AbstractCompositeCache_1S;
import name.mitalin.strutscommons.util.ListCache.ListCacheConfig;
import name.mitalin.strutscommons.util.NA;

/**
 * The customers found by a search (master) and the orders of the selected customer (slave), kept
 * in the browser tab's session. A copied tab gets its own copy through the copy constructor.
 */
public class CustomerCache extends AbstractCompositeCache_1S<Integer, Customer, Integer, Order> {
	private static final long serialVersionUID = 1L;

	public static final String ATTRIBUTE = "customerCache";
	public static final int CUSTOMER_PAGE_SIZE = 4;

	public CustomerCache() {
	}

	public CustomerCache(CustomerCache other) throws Exception {
		super(other);
	}

	/**
	 * The tab's cache, made on first use.
	 */
	public static CustomerCache of(BrowserTabSession browserTabSession) {
		CustomerCache result = (CustomerCache) browserTabSession.getAttribute(ATTRIBUTE);
		if (result == null) {
			result = new CustomerCache();
			browserTabSession.setAttribute(ATTRIBUTE, result);
		}
		return result;
	}

	@Override
	protected ListCacheConfig<NA, Integer, Customer> getMasterListCacheConfig() {
		ListCacheConfig<NA, Integer, Customer> result = new ListCacheConfig<>();
		result.setName("customers");
		result.setKeyExtractor(Customer::getId);
		// empty until the first search
		result.setListFinder(master -> new ArrayList<>());
		// used by the PAGE_BY_IDS and BASE_RECORD_LIST searches
		result.setPageByIdsFinder(Shop::customersByIds);
		result.setPageExtensionAssembler(Shop::addOrderIds);
		result.setPageSize(CUSTOMER_PAGE_SIZE);
		return result;
	}

	@Override
	protected ListCacheConfig<Customer, Integer, Order> getSlaveListCache1Config() {
		ListCacheConfig<Customer, Integer, Order> result = new ListCacheConfig<>();
		result.setName("orders");
		result.setKeyExtractor(Order::getId);
		result.setListFinder(Shop::ordersOf);
		return result;
	}
}
