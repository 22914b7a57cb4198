package name.mitalin.strutscommons.action;

import java.util.Enumeration;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpSession;

/*
 * This interface is to support private and shared session attributes. Shared attributes are held in the
 * underlying HttpSession and are visible to all browser tabs in the same session. Private attributes are
 * held per tab and are kept private from other concurrently opened tabs. A shared attribute takes priority
 * over a private attribute of the same name, and calling setSharedAttribute removes any private attributes
 * of that name.
 */

public interface BrowserTabSession extends HttpSession{
	/**
	 * Returns the tabId of this session.
	 * @return String
	 */
	public String getTabId();
	/**
	 * Returns a map of the private and shared attributes. The map is a copy, so its values are the same objects as
	 * in the session, but the set of attributes is a snapshot.
	 */
	public Map<String, Object> getAttributeMap();
	/**
	 * Returns the combined names of the shared and private attributes.
	 */
	@Override
	public Enumeration<String> getAttributeNames();
	/**
	 * Sets the passed attribute. If a shared attribute of the same name exists it is overwritten, otherwise the
	 * value is stored privately for this tab.
	 */
	@Override
	public void setAttribute(String name, Object valueObject);
	/**
	 * Sets the passed attribute into the shared map, visible to all tabs of the user session.
	 */
	public void setSharedAttribute(String name, Object valueObject);
	/**
	 * Returns a copy of the shared attribute map. Its values are the same objects as in the session, but the set
	 * of attributes is a snapshot.
	 */
	public Map<String, Object> getSharedAttributeMap();
	/**
	 * Returns a copy of the private attribute map of this tab. Its values are the same objects as in the session,
	 * but the set of attributes is a snapshot.
	 */
	public Map<String, Object> getPrivateAttributeMap();
	/**
	 * Returns a convinience name set of the private map. Name sets are in snapshot form.
	 */
	public Set<String> getPrivateAttributeNames();
	/**
	 * Returns a convenience name set of the shared map. Name sets are in snapshot form.
	 */
	public Set<String> getSharedAttributeNames();
	/**
	 * Returns a set of all tabIds that have a private map associated with the user session. The tab with this object's tabId may or may not be
	 * in the set.
	 */
	public Set<String> getAllTabIds();
	/**
	 * Returns the underlying HttpSession, which holds the shared attributes.
	 */
	public HttpSession getHttpSession();
	/**
	 * If the name exists as a shared attribute then the shared value is returned, otherwise the private value is returned.
	 */
	@Override
	public Object getAttribute(String name);
}
