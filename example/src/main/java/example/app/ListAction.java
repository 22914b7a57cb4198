package example.app;

import java.util.List;

import name.mitalin.strutscommons.action.AbstractViewListActionSupport;
import name.mitalin.strutscommons.action.BrowserTabAware2;
import name.mitalin.strutscommons.action.BrowserTabSession;
import name.mitalin.strutscommons.util.ListCache;
import name.mitalin.strutscommons.util.ListCacheRecordComparator;

/**
 * The list page: the customers found by the last search (the master, shown a page at a time and
 * chosen with masterSelect) and the orders of the selected customer (the slave, paged, sorted,
 * selected and reloaded through the view list parameters), with the detail of the selected customer.
 */
public class ListAction extends AbstractViewListActionSupport<Customer, Integer, Order, Order> implements BrowserTabAware2 {
	private static final long serialVersionUID = 1L;

	public static final int ORDER_PAGE_SIZE = 2;

	private BrowserTabSession browserTabSession;
	private CustomerDetail customerDetail;

	@Override
	protected ViewListConfig getViewListConfig() {
		return ViewListConfig.makePagedListConfig(ORDER_PAGE_SIZE);
	}

	@Override
	protected ListCache<Customer, Integer, Order> getListCache() {
		return CustomerCache.of(browserTabSession).getSlaveListCache1();
	}

	@Override
	protected ListCache<?, ?, Customer> getMasterListCache() {
		return CustomerCache.of(browserTabSession).getMasterListCache();
	}

	@Override
	protected Order formatRecord(Customer selectedMaster, Order record) {
		return record;
	}

	@Override
	protected String getViewResponse(Customer selectedMaster, Order selectedItem) throws Exception {
		customerDetail = new CustomerDetail(getMasterListCache());
		customerDetail.init();
		return SUCCESS;
	}

	/**
	 * Sorts the orders by item or amount; an unknown option removes the sorting.
	 */
	@Override
	protected ListCacheRecordComparator<Order> getItemSorter(String sortOption, Boolean sortAscending) {
		ListCacheRecordComparator<Order> result;
		if ("item".equals(sortOption)) {
			result = (a, b) -> a.getItem().compareTo(b.getItem());
		} else if ("amount".equals(sortOption)) {
			result = (a, b) -> Integer.compare(a.getAmount(), b.getAmount());
		} else {
			return null;
		}
		if (Boolean.FALSE.equals(sortAscending)) {
			ListCacheRecordComparator<Order> ascending = result;
			result = (a, b) -> ascending.compare(b, a);
		}
		return result;
	}

	/**
	 * The page of customers holding the selected customer.
	 */
	public List<Customer> getCustomers() throws Exception {
		return getMasterListCache().getPage();
	}

	public int getCustomerPage() throws Exception {
		return getMasterListCache().getPageNo();
	}

	public int getCustomerPages() {
		return getMasterListCache().getTotalPages();
	}

	public CustomerDetail getCustomerDetail() {
		return customerDetail;
	}

	public int getSelectedCustomerIndex() throws Exception {
		return getMasterListCache().getSelectedIndex();
	}

	@Override
	public BrowserTabSession getBrowserTabSession() {
		return browserTabSession;
	}

	@Override
	public void setBrowserTabSession(BrowserTabSession browserTabSession) {
		this.browserTabSession = browserTabSession;
	}
}
