/*
 * Runs a customer search by name that loads every match at once into the tab's customer cache, as
 * full records with their order ids. The form binds the name, and setBrowserTabSession injects the
 * tab session. A search with no match is rejected with a message.
 */
package example.app;

import name.mitalin.strutscommons.action.AbstractFindListActionSupport;
import name.mitalin.strutscommons.action.BrowserTabAware2;
import name.mitalin.strutscommons.action.BrowserTabSession;
import name.mitalin.strutscommons.util.ListCache;
import name.mitalin.strutscommons.util.NA;

/**
 * FULL_LIST search: the finder loads every matching customer into the tab's customer cache.
 */
public class FindListAction extends AbstractFindListActionSupport<NA, Customer, SearchForm> implements BrowserTabAware2 {
	private static final long serialVersionUID = 1L;

	private final SearchForm form = new SearchForm();
	private BrowserTabSession browserTabSession;

	@Override
	protected FindListResponse<NA, Customer> getFindCommand(NA master) {
		String name = form.getName();
		// Shop.findCustomers matches the name ignoring case and fills in the order ids. A null or
		// empty name matches all ten customers.
		return FindListResponse.makeSuccessResponse(noMaster -> Shop.findCustomers(name));
	}

	@Override
	protected FindListConfig getFindListConfig() {
		FindListConfig result = new FindListConfig();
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
