package name.mitalin.strutscommons.action;

import java.util.Set;

/**
 * This interface defines the getter and setter methods for providing access to
 * the BrowserTabSession implementation of HttpSession for the request.
 * <p>
 * A class that is to support browser tab session isolation should provide
 * actual logic in the copyAttributesFromOldTabToNewTab and
 * handleAttributeFailures methods.
 */
public interface BrowserTabAware2 {
	/**
	 * Hook for copying attributes from an old browser tab session to a new one.
	 * The default does nothing.
	 * 
	 * @param oldBrowserTabSession
	 * @param newBrowserTabSession
	 * @param attributeIgnores
	 * @param attributeFailures
	 */
	public default void copyAttributesFromOldTabToNewTab(BrowserTabSession oldBrowserTabSession,
			BrowserTabSession newBrowserTabSession, Set<String> attributeIgnores, Set<String> attributeFailures) {
	}

	/**
	 * Hook for custom processing of attributes that failed to be processed.
	 * The default does nothing.
	 * 
	 * @param oldBrowserTabSession
	 * @param newBrowserTabSession
	 * @param attributeFailures
	 */
	public default void handleAttributeFailures(BrowserTabSession oldBrowserTabSession,
			BrowserTabSession newBrowserTabSession, Set<String> attributeFailures) {
	}

	/**
	 * Tab-scoped session for this request. Setting an attribute through it writes to the shared
	 * session only when a shared value of that name already exists. Otherwise the value stays
	 * private to the tab.
	 */
	public BrowserTabSession getBrowserTabSession();
	/**
	 * Supplies the session view whose private attributes belong to the request's tab.
	 */
	public void setBrowserTabSession(BrowserTabSession browserTabSession);
}
