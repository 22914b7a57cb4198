package example.app;

import javax.servlet.http.HttpSession;

import name.mitalin.strutscommons.action.AbstractFindIdListActionSupport;
import name.mitalin.strutscommons.action.BrowserTabAware2;
import name.mitalin.strutscommons.action.BrowserTabSession;
import name.mitalin.strutscommons.util.ListCache;
import name.mitalin.strutscommons.util.NA;

/**
 * PAGE_BY_IDS search: the finder gives the ids of the matching customers, and the cache's page by
 * ids finder loads the customers of each page shown. The caches live in the tab's session, not in
 * the HTTP session passed in.
 */
public class FindIdListAction extends AbstractFindIdListActionSupport<NA, Integer, SearchForm> implements BrowserTabAware2 {
	private static final long serialVersionUID = 1L;

	private final SearchForm form = new SearchForm();
	private BrowserTabSession browserTabSession;

	@Override
	protected FindIdListResponse<NA, Integer> getFindCommand(NA master) {
		String name = form.getName();
		return FindIdListResponse.makeSuccessResponse(noMaster -> Shop.findCustomerIds(name));
	}

	@Override
	protected FindIdListConfig getFindIdListConfig() {
		FindIdListConfig result = new FindIdListConfig();
		result.setRejectNoMatch(true);
		result.setRejectMessage("No customer matches");
		return result;
	}

	@Override
	protected ListCache<NA, Integer, ?> getListCache(HttpSession session) {
		return CustomerCache.of(browserTabSession).getMasterListCache();
	}

	@Override
	protected ListCache<?, ?, NA> getMasterListCache(HttpSession session) {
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
