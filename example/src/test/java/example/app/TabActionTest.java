/*
 * Tests TabAction, where the _TabId cookie names the tab and an _OldTabId cookie marks a tab
 * copied from another.
 */
package example.app;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import javax.servlet.http.Cookie;

import org.junit.Test;

public class TabActionTest extends ExampleTestSupport<TabAction> {
	private String visit(Cookie... cookies) throws Exception {
		return visit("/tab.action", Map.of(), cookies);
	}

	@Test
	public void tabsKeepPrivateValuesAndShareSharedOnes() throws Exception {
		// Visits from tabs A, A and B give tab counts of 2 and 1, a shared count of 3, and sorted
		// ids.
		visit(new Cookie("_TabId", "A"));
		String a = visit(new Cookie("_TabId", "A"));
		String b = visit(new Cookie("_TabId", "B"));
		assertEquals("2", text(a, "tabVisits"));
		assertEquals("1", text(b, "tabVisits"));
		assertEquals("3", text(b, "allVisits"));
		assertEquals("A, B", text(b, "allTabIds"));
	}

	@Test
	public void copiedTabStartsFromTheOldTabsValues() throws Exception {
		visit(new Cookie("_TabId", "A"));
		visit(new Cookie("_TabId", "A"));
		// Tab C copies A's count of 2, so its first visit shows 3.
		String copy = visit(new Cookie("_TabId", "C"), new Cookie("_OldTabId", "A"));
		assertEquals("C", text(copy, "tabId"));
		assertEquals("3", text(copy, "tabVisits"));
	}

	@Test
	public void deprecatedInterceptorHandsOverTheCookieOrEmpty() throws Exception {
		assertEquals("w1", text(visit(new Cookie("_TabId", "w1")), "deprecatedTabId"));
		// With no cookie, the deprecated tab id renders empty.
		assertEquals("", text(visit(), "deprecatedTabId"));
	}
}
