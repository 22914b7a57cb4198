/*
 * Tests ListAction in browser tab "A": each find action searches customers by name, caches the
 * result and redirects to list.action. List requests then pick a customer with masterSelect and
 * page, select or sort that customer's orders. The session is shared across a test's requests, so
 * each request builds on the state the earlier ones left.
 */
package example.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;

import org.junit.Test;

public class ListActionTest extends ExampleTestSupport<ListAction> {
	/**
	 * Every request but the copy test sends this cookie, so the cached search lives in tab A's
	 * space.
	 */
	private static final Cookie TAB = new Cookie("_TabId", "A");

	/**
	 * Runs a search, which answers with a redirect to the list page.
	 */
	private void find(String find, String name) {
		// The redirect to the list page surfaces as a ServletException, which is expected here.
		assertThrows(ServletException.class, () -> visit("/" + find + ".action", Map.of("name", name), TAB));
		assertEquals("/list.action", response.getRedirectedUrl());
	}

	private String list(String... nameValues) throws Exception {
		Map<String, String> parameters = new HashMap<>();
		// Arguments go in name, value pairs, so list("page", "2") sends {page=2}; an odd count
		// indexes past the end of the array.
		for (int i = 0; i < nameValues.length; i += 2) {
			parameters.put(nameValues[i], nameValues[i + 1]);
		}
		return visit("/list.action", parameters, TAB);
	}

	private static String orders(String page) {
		// Joins page number, order ids and selected order, for example "2: 503, 504 / 503".
		return text(page, "orderPage") + ": " + text(page, "orderIds") + " / " + text(page, "selectedOrder");
	}

	@Test
	public void eachFindKindFillsTheCacheAndMasterSelectReloadsTheOrders() throws Exception {
		// Each find kind must give identical pages, and the find name is passed as the assertion
		// message so that a failure names the kind.
		for (String find : new String[] { "findList", "findBaseRecordList", "findIdList", "findIndexList" }) {
			find(find, "ER");
			String first = list();
			assertEquals(find, "1, 2, 3, 4", text(first, "customerIds"));
			assertEquals(find, "101", text(first, "orderIds"));
			String second = list("masterSelect", "5");
			assertEquals(find, "6, 8, 10", text(second, "customerIds"));
			assertEquals(find, "Hal Hunter", text(second, "selectedCustomer"));
			assertEquals(find, "801, 802", text(second, "orderIds"));
		}
	}

	@Test
	public void noMatchKeepsTheListAndTellsWhy() throws Exception {
		for (String find : new String[] { "findList", "findBaseRecordList", "findIdList", "findIndexList" }) {
			find(find, "Evans");
			// A search with no match renders the page itself with the error rather than
			// redirecting, and the list from the "Evans" search stays, showing customer 5.
			String search = visit("/" + find + ".action", Map.of("name", "nobody"), TAB);
			assertTrue(find, search.contains("<p class=\"error\">No customer matches</p>"));
			assertEquals("5", text(list(), "customerIds"));
		}
	}

	@Test
	public void copiedTabsOrdersFollowItsOwnCustomer() throws Exception {
		// The empty name fills the list. Tab A then selects customer 2, and tab B, copied from A,
		// selects 1; each tab keeps its own customer and orders afterwards.
		find("findList", "");
		list("masterSelect", "2");
		String copy = visit("/list.action", Map.of("masterSelect", "1"), new Cookie("_TabId", "B"), new Cookie("_OldTabId", "A"));
		assertEquals("Bob Baker", text(copy, "selectedCustomer"));
		assertEquals("201, 202", text(copy, "orderIds"));
		String original = list();
		assertEquals("Carol Cooper", text(original, "selectedCustomer"));
		assertEquals("301, 302", text(original, "orderIds"));
	}

	@Test
	public void ordersArePagedClampedAndSorted() throws Exception {
		// Eve Evans has orders 501 to 505: three pages of two
		find("findList", "Evans");
		// Five orders at two per page: page 9 is clamped to the last page, 3, and page 0 to page
		// 1.
		assertEquals("2: 503, 504 / 503", orders(list("page", "2")));
		assertEquals("3: 505 / 505", orders(list("page", "9")));
		assertEquals("1: 501, 502 / 501", orders(list("page", "0")));
		// select counts from zero across all orders, so 3 is 504 and its page becomes 2. Select
		// wins over page, so select 0 with page 3 lands on page 1; 99 clamps to 505, and -5
		// selects nothing.
		assertEquals("2: 503, 504 / 504", orders(list("select", "3")));
		assertEquals("1: 501, 502 / 501", orders(list("select", "0", "page", "3")));
		assertEquals("3: 505 / 505", orders(list("select", "99")));
		assertEquals("1: 501, 502 / ", orders(list("select", "-5")));
		// amounts 53, 16, 29, 42, 5; items Chain, Easel, Bolt, Drill, Anvil
		assertEquals("1: 501, 504 / 501", orders(list("sort", "amount", "ascending", "false", "select", "0")));
		// Sorted ascending by item, the order is Anvil 505, Bolt 503, Chain 501, Drill 504, Easel
		// 502, so index 2 (501) sits on page 2.
		assertEquals("2: 501, 504 / 501", orders(list("sort", "item", "select", "2")));
	}

	@Test
	public void listShowsTheSelectedCustomersDetail() throws Exception {
		find("findBaseRecordList", "Hunter");
		String page = list();
		assertEquals("Hal Hunter", text(page, "detailName"));
		assertEquals("2023-08-08", text(page, "detailSince"));
		// The detail lists all three orders, unlike the list, which pages them in twos.
		assertEquals("801, 802, 803", text(page, "detailOrderIds"));
	}
}
