/*
 * Runs a customer search by name that loads only the pages shown. The size finder counts the
 * matches, and the page finder loads the customers between two indexes, both ends included,
 * through Shop. The form binds the name, and the tab's customer cache holds the result. A search
 * with no match is rejected with a message.
 */
package example.app;

import name.mitalin.strutscommons.action.AbstractFindIndexListActionSupport;
import name.mitalin.strutscommons.action.BrowserTabAware2;
import name.mitalin.strutscommons.action.BrowserTabSession;
import name.mitalin.strutscommons.util.ListCache;
import name.mitalin.strutscommons.util.NA;

/**
 * PAGE_BY_INDEX_RANGE search: the size finder counts the matching customers, and the page finder
 * loads each page shown by its index range, end inclusive.
 */
public class FindIndexListAction extends AbstractFindIndexListActionSupport<NA, Customer, SearchForm> implements BrowserTabAware2 {
	private static final long serialVersionUID = 1L;

	private final SearchForm form = new SearchForm();
	private BrowserTabSession browserTabSession;

	@Override
	protected FindIndexListResponse<NA, Customer> getFindCommand(NA master) {
		String name = form.getName();
		// findCustomerRange passes endIndex + 1 to subList and caps it at the match count. For
		// example, start 4 and end 7 over 6 matches gives indexes 4 and 5.
		return FindIndexListResponse.makeSuccessResponse(noMaster -> Shop.countCustomers(name),
				(noMaster, startIndex, endIndex) -> Shop.findCustomerRange(name, startIndex, endIndex));
	}

	@Override
	protected FindIndexListConfig getFindIndexListConfig() {
		FindIndexListConfig result = new FindIndexListConfig();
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
