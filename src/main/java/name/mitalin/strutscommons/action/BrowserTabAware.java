package name.mitalin.strutscommons.action;

/**
 * This interface defines the getter and setter methods for the browser tab id
 * of the request.
 * 
 * @deprecated use BrowserTabAware2 instead
 */

@Deprecated
public interface BrowserTabAware {
	/**
	 * Tab id of the request. BrowserTabAware2 exposes the whole tab session instead.
	 */
	String getTabId();

	void setTabId(String tabId);

}
