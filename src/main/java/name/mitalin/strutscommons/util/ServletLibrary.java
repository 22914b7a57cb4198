/*
 * Reads per-browser-tab identifiers from request cookies and, when a request has none, issues one
 * in a response cookie. getBrowserTabId scans for the tab id cookie and strips any popup marker
 * prefix. getGuaranteedBrowserTabId falls back to a cookie cached in the HTTP session, creating it
 * with makeSetTabIdCookie only the first time, so requests without the cookie reuse one value
 * within a session.
 */
package name.mitalin.strutscommons.util;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Standalone methods that can be used with Struts servlets.
 */
public class ServletLibrary {
	public static final String OLD_TAB_ID_COOKIE_NAME = "_OldTabId";
	public static final String TAB_ID_COOKIE_NAME = "_TabId";
	public static final String SET_TAB_ID_COOKIE_NAME = "_SetTabId";
	public static final String COOKIE_NAME_POPUP_MARKER = "_popup_";


	public static String getBrowserOldTabId(Cookie[] cookies) {
		String result = null;

		if(cookies != null) {
			for (final Cookie cookie : cookies) {
				if (cookie.getName().equals(OLD_TAB_ID_COOKIE_NAME)) {
					result = cookie.getValue();
					break;
				}
			}
		}

		return result;
	}


	public static String getBrowserTabId(Cookie[] cookies) {
		String result = null;

		if(cookies != null) {
			for (final Cookie cookie : cookies) {
				if (cookie.getName().equals(TAB_ID_COOKIE_NAME)) {
					result = cookie.getValue();
					break;
				}
			}
		}

		// Popup windows prefix their tab id with a marker; strip it
		if(result != null && result.contains(COOKIE_NAME_POPUP_MARKER)) {
			// Everything up to and including the first marker is dropped, so "123_popup_456"
			// becomes "456".
			result = result.substring(result.indexOf(COOKIE_NAME_POPUP_MARKER) + COOKIE_NAME_POPUP_MARKER.length());
		}

		return result;
	}


	public static String getGuaranteedBrowserTabId(HttpServletRequest request, HttpServletResponse response) {
		Cookie newCookie = null;
		Cookie[] cookies = request.getCookies();
		String result = ServletLibrary.getBrowserTabId(cookies);
		result = result != null ? result : "";

		if(result.length() == 0) {
			// The session holds the Cookie object itself under TAB_ID_COOKIE_NAME, and the value
			// returned below is that cookie's value.
			newCookie = (Cookie)request.getSession().getAttribute(TAB_ID_COOKIE_NAME);
			if(newCookie == null) {
				newCookie = makeSetTabIdCookie();
				request.getSession().setAttribute(TAB_ID_COOKIE_NAME, newCookie);
			}

			response.addCookie(newCookie);
			result = newCookie.getValue();
		}

		return result;
	}


	public static Cookie makeSetTabIdCookie()
	{
		// The value is the current time in milliseconds, and path "/" sends the cookie to every
		// path of the host.
		final Cookie result = new Cookie(SET_TAB_ID_COOKIE_NAME, Long.toString(System.currentTimeMillis()));
		result.setPath("/");
		return result;
	}

}
