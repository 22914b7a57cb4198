package name.mitalin.strutscommons.action;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

@SuppressWarnings({ "unchecked" })
public class BrowserTabSessionImpl implements BrowserTabSession {
	// The string comes from Class.toString, so it begins with "class ". It is itself a shared
	// attribute and appears among the shared names and maps.
	private static final String ATTR_NAME_PRIVATE_MAPS = BrowserTabSessionImpl.class + "_PRIVATE_MAPS";
	private String tabId;
	private HttpSession httpSession;
	/*
	 * Private attribute maps of all tabs, keyed by tabId and stored in the
	 * httpSession. Requests of several tabs use it at once, so the table and
	 * each tab's map are safe for concurrent use.
	 */
	private Map<String, Map<String, Object>> privateMaps;

	public BrowserTabSessionImpl(HttpSession httpSession, String tabId) {
		this.httpSession = httpSession;
		this.tabId = tabId;
		// Every instance built on the same HttpSession reuses this one map, so all tabs see each
		// other's entries under their own tabIds. The first requests of two tabs must not each
		// store a table of their own.
		synchronized (BrowserTabSessionImpl.class) {
			this.privateMaps = (Map<String, Map<String, Object>>) httpSession.getAttribute(ATTR_NAME_PRIVATE_MAPS);
			if (this.privateMaps == null) {
				this.privateMaps = new ConcurrentHashMap<>();
				httpSession.setAttribute(ATTR_NAME_PRIVATE_MAPS, this.privateMaps);
			}
		}
	}

	protected Object getAttributeInternal(String name) {
		/*
		 * A shared attribute is used if it exists, otherwise the tab level
		 * attribute is used.
		 */
		Object result;
		// shared object takes priority
		result = this.httpSession.getAttribute(name);
		// HttpSession returns null for absent names. A private value is visible only when no
		// shared value exists.
		if (result != null) {
			return result;
		}
		// if the shared object is null look for a tab level override
		Map<String, Object> privateMap = this.privateMaps.get(this.tabId);
		if (privateMap == null) {
			return null;
		}
		result = privateMap.get(name);
		return result;
	}

	// Created only on write, so reads don't add tabs. getAllTabIds therefore lists only tabs that
	// have stored a private attribute.
	protected Map<String, Object> getGuaranteedPrivateMap() {
		Map<String, Object> result = this.privateMaps.get(this.tabId);
		if (result == null) {
			result = Collections.synchronizedMap(new HashMap<>());
			this.privateMaps.put(this.tabId, result);
		}
		return result;
	}

	protected Set<String> getPrivateAttributeNamesInternal() {
		Map<String, Object> privateMap = this.privateMaps.get(this.tabId);
		if (privateMap == null) {
			return new HashSet<>();
		}
		// A copy, so changes by callers don't alter the tab's map.
		synchronized (privateMap) {
			return new HashSet<>(privateMap.keySet());
		}
	}

	protected Set<String> getSharedAttributeNamesInternal() {
		return new HashSet<>(Collections.list(this.httpSession.getAttributeNames()));
	}

	// Removes the name from every tab's private map, not just this tab's.
	protected void purgePrivateAttributes(String name) {
		Iterator<Map.Entry<String, Map<String, Object>>> privateMapsIterator = this.privateMaps.entrySet().iterator();
		while (privateMapsIterator.hasNext()) {
			Map.Entry<String, Map<String, Object>> privateMapEntry = privateMapsIterator.next();
			privateMapEntry.getValue().remove(name);
		}
	}

	protected void removeAttributeInternal(String name) {
		/*
		 * If non-null we are removing a shared attribute, otherwise we are
		 * removing a tab level attribute.
		 */
		Object sharedObject = this.httpSession.getAttribute(name);
		// Removes one layer only. Removing a shared value exposes this tab's private value of that
		// name if one exists.
		if (sharedObject == null) {
			Map<String, Object> privateMap = this.privateMaps.get(this.tabId);
			if (privateMap != null) {
				privateMap.remove(name);
			}
		}
		else {
			this.httpSession.removeAttribute(name);
		}
	}

	protected void setAttributeInternal(String name, Object value) {
		/*
		 * If the shared attribute value is null write the tab level value,
		 * otherwise overwrite the shared value.
		 */
		Object sharedObject = this.httpSession.getAttribute(name);
		// A null value with no shared counterpart is stored as a private null, which reads back as
		// null.
		if (sharedObject == null) {
			getGuaranteedPrivateMap().put(name, value);
		}
		else {
			this.httpSession.setAttribute(name, value);
		}
	}

	@Override
	public Set<String> getAllTabIds() {
		// A snapshot. Later tabs are not reflected.
		return new HashSet<>(this.privateMaps.keySet());
	}

	@Override
	public Object getAttribute(String name) {
		return getAttributeInternal(name);
	}

	@Override
	public Map<String, Object> getAttributeMap() {
		Map<String, Object> privateMap = this.privateMaps.get(this.tabId);
		Map<String, Object> result;
		if (privateMap != null) {
			synchronized (privateMap) {
				result = new HashMap<>(privateMap);
			}
		}
		else {
			result = new HashMap<>();
		}
		// Shared values are written last so they overwrite same-named private ones, matching
		// getAttribute's priority.
		Iterator<String> iterator = Collections.list(this.httpSession.getAttributeNames()).iterator();
		while (iterator.hasNext()) {
			String attributeName = iterator.next();
			result.put(attributeName, this.httpSession.getAttribute(attributeName));
		}
		return result;
	}

	@Override
	public Enumeration<String> getAttributeNames() {
		// get shared attribute names
		Set<String> combinedAttributeNames = getSharedAttributeNamesInternal();
		// add private attribute names
		combinedAttributeNames.addAll(getPrivateAttributeNamesInternal());
		// The set collapses names that exist in both layers into one.
		return Collections.enumeration(combinedAttributeNames);
	}

	@Override
	public long getCreationTime() {
		return this.httpSession.getCreationTime();
	}

	@Override
	public HttpSession getHttpSession() {
		return this.httpSession;
	}

	@Override
	public String getId() {
		return this.httpSession.getId();
	}

	@Override
	public long getLastAccessedTime() {
		return this.httpSession.getLastAccessedTime();
	}

	@Override
	public int getMaxInactiveInterval() {
		return this.httpSession.getMaxInactiveInterval();
	}

	@Override
	public Map<String, Object> getPrivateAttributeMap() {
		Map<String, Object> privateMap = this.privateMaps.get(this.tabId);
		Map<String, Object> result;
		if (privateMap != null) {
			synchronized (privateMap) {
				result = new HashMap<>(privateMap);
			}
		}
		else {
			result = new HashMap<>();
		}
		return result;
	}

	@Override
	public Set<String> getPrivateAttributeNames() {
		return getPrivateAttributeNamesInternal();
	}

	@Override
	public ServletContext getServletContext() {
		return this.httpSession.getServletContext();
	}

	@Override
	public HttpSessionContext getSessionContext() {
		return this.httpSession.getSessionContext();
	}

	@Override
	public Map<String, Object> getSharedAttributeMap() {
		// copy map by value (but not its values)
		Map<String, Object> result = new HashMap<>();
		Iterator<String> iterator = Collections.list(this.httpSession.getAttributeNames()).iterator();
		while (iterator.hasNext()) {
			String attributeName = iterator.next();
			result.put(attributeName, this.httpSession.getAttribute(attributeName));
		}
		return result;
	}

	@Override
	public Set<String> getSharedAttributeNames() {
		return getSharedAttributeNamesInternal();
	}

	@Override
	public String getTabId() {
		return this.tabId;
	}

	@Override
	public Object getValue(String name) {
		return getAttributeInternal(name);
	}

	@Override
	public String[] getValueNames() {
		// get shared attribute names
		Set<String> combinedAttributeNames = getSharedAttributeNamesInternal();
		// add private attribute names
		combinedAttributeNames.addAll(getPrivateAttributeNamesInternal());
		return combinedAttributeNames.toArray(new String[0]);
	}

	@Override
	public void invalidate() {
		// The private maps are held in the HttpSession, so all tabs lose them as well.
		this.httpSession.invalidate();
	}

	@Override
	public boolean isNew() {
		return this.httpSession.isNew();
	}

	@Override
	public void putValue(String name, Object value) {
		setAttributeInternal(name, value);
	}

	@Override
	public void removeAttribute(String name) {
		removeAttributeInternal(name);
	}

	@Override
	public void removeValue(String name) {
		removeAttributeInternal(name);
	}

	@Override
	public void setAttribute(String name, Object value) {
		setAttributeInternal(name, value);
	}

	@Override
	public void setMaxInactiveInterval(int interval) {
		this.httpSession.setMaxInactiveInterval(interval);
	}

	@Override
	public void setSharedAttribute(String name, Object value) {
		// Set first, then purge, so afterwards the name exists only in the shared layer.
		this.httpSession.setAttribute(name, value);
		/*
		 * Purge any instances of this name from the private sets since the shared
		 * attribute takes priority in this implementation.
		 */
		purgePrivateAttributes(name);
	}
}
