/*
 * Runs a customer search by name whose finder returns light records from Shop.findLightCustomers,
 * without order ids. Shop.addOrderIds, the cache's page extension assembler, then fills in the ids
 * for the pages shown. The form binds the name, and setBrowserTabSession injects the tab session
 * whose customer cache receives the result. A search with no match is rejected with a message.
 */
package example.app;

import name.mitalin.strutscommons.action.AbstractFindBaseRecordListActionSupport;
import name.mitalin.strutscommons.action.BrowserTabAware2;
import name.mitalin.strutscommons.action.BrowserTabSession;
import name.mitalin.strutscommons.util.ListCache;
import name.mitalin.strutscommons.util.NA;

/**
 * BASE_RECORD_LIST search: the finder loads light customer records, and the cache's page extension
 * assembler adds their order ids page by page.
 */
public class FindBaseRecordListAction extends AbstractFindBaseRecordListActionSupport<NA, Customer, SearchForm> implements BrowserTabAware2 {
	private static final long serialVersionUID = 1L;

	private final SearchForm form = new SearchForm();
	private BrowserTabSession browserTabSession;

	@Override
	protected FindBaseRecordListResponse<NA, Customer> getBaseRecordListFinder(NA master) {
		// The name is read when the response is built, so the finder captures this value. A null
		// name matches every customer, because Shop treats null as empty text.
		String name = form.getName();
		return FindBaseRecordListResponse.makeSuccessResponse(noMaster -> Shop.findLightCustomers(name));
	}

	@Override
	protected FindBaseRecordListConfig getFindBaseRecordListConfig() {
		FindBaseRecordListConfig result = new FindBaseRecordListConfig();
		result.setRejectNoMatch(true);
		result.setRejectMessage("No customer matches");
		return result;
	}

	@Override
	protected ListCache<NA, ?, Customer> getListCache() {
		return CustomerCache.of(browserTabSession).getMasterListCache();
	}

	@Override
	protected ListCache<?, ?, NA> getMasterListCache() {
		// The customer list has no master above it, hence the NA master type and null here.
		return null;
	}

	@Override
	public SearchForm getModel() {
		return form;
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
