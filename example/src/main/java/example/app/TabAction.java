/*
 * Counts page visits per browser tab and across all tabs of one user session, reading and writing
 * both through the BrowserTabSession that the framework passes in through setBrowserTabSession.
 * That session must be set before execute or any getter runs, since each of them dereferences it.
 * The getters feed the rendered page.
 */
package example.app;

import java.util.Set;
import java.util.TreeSet;

import com.opensymphony.xwork2.ActionSupport;

import name.mitalin.strutscommons.action.BrowserTabAware;
import name.mitalin.strutscommons.action.BrowserTabAware2;
import name.mitalin.strutscommons.action.BrowserTabSession;

/**
 * Counts the visits of the browser tab in its private session space, and of all tabs of the
 * user session in a shared attribute.
 */
@SuppressWarnings("deprecation")
public class TabAction extends ActionSupport implements BrowserTabAware2, BrowserTabAware {
	private static final long serialVersionUID = 1L;

	public static final String TAB_VISITS = "tabVisits";
	public static final String ALL_VISITS = "allVisits";

	private BrowserTabSession browserTabSession;
	private String tabId;

	@Override
	public String execute() {
		Integer tabVisits = (Integer) browserTabSession.getAttribute(TAB_VISITS);
		// A null count means this tab's first visit, so counting starts at 1; a second visit in
		// tab A reads 1 and stores 2.
		browserTabSession.setAttribute(TAB_VISITS, tabVisits == null ? 1 : tabVisits + 1);
		Integer allVisits = (Integer) browserTabSession.getAttribute(ALL_VISITS);
		// The count is written with setSharedAttribute, so every tab of the session adds to the
		// same value, and it is read back with getAttribute, as getAllVisits does. Visits from
		// tabs A, A and B give 3.
		browserTabSession.setSharedAttribute(ALL_VISITS, allVisits == null ? 1 : allVisits + 1);
		return SUCCESS;
	}

	public Integer getTabVisits() {
		return (Integer) browserTabSession.getAttribute(TAB_VISITS);
	}

	public Integer getAllVisits() {
		return (Integer) browserTabSession.getAttribute(ALL_VISITS);
	}

	public Set<String> getAllTabIds() {
		// The TreeSet sorts the ids, so the page lists tabs in order, such as "A, B".
		return new TreeSet<>(browserTabSession.getAllTabIds());
	}

	@Override
	public BrowserTabSession getBrowserTabSession() {
		return browserTabSession;
	}

	@Override
	public void setBrowserTabSession(BrowserTabSession browserTabSession) {
		this.browserTabSession = browserTabSession;
	}

	@Override
	public String getTabId() {
		return tabId;
	}

	@Override
	public void setTabId(String tabId) {
		this.tabId = tabId;
	}
}
