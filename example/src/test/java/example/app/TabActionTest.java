package example.app;

import static org.junit.Assert.assertEquals;

import javax.servlet.http.Cookie;

import com.opensymphony.xwork2.util.ValueStackFactory;

import org.apache.struts2.ServletActionContext;
import org.apache.struts2.junit.StrutsJUnit4TestCase;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

public class TabActionTest extends StrutsJUnit4TestCase<TabAction> {
	private final MockHttpSession session = new MockHttpSession();

	private String visit(Cookie... cookies) throws Exception {
		request = new MockHttpServletRequest();
		// a fresh value stack, so that no earlier request's action answers for this one
		request.setAttribute(ServletActionContext.STRUTS_VALUESTACK_KEY, container.getInstance(ValueStackFactory.class).createValueStack());
		response = new MockHttpServletResponse();
		request.setSession(session);
		if (cookies.length > 0) {
			request.setCookies(cookies);
		}
		return executeAction("/tab.action");
	}

	private static String span(String html, String id) {
		int start = html.indexOf("<span id=\"" + id + "\">") + id.length() + 12;
		return html.substring(start, html.indexOf("</span>", start));
	}

	@Test
	public void tabsKeepPrivateValuesAndShareSharedOnes() throws Exception {
		visit(new Cookie("_TabId", "A"));
		String a = visit(new Cookie("_TabId", "A"));
		String b = visit(new Cookie("_TabId", "B"));
		assertEquals("2", span(a, "tabVisits"));
		assertEquals("1", span(b, "tabVisits"));
		assertEquals("3", span(b, "allVisits"));
		assertEquals("A, B", span(b, "allTabIds"));
	}

	@Test
	public void copiedTabStartsFromTheOldTabsValues() throws Exception {
		visit(new Cookie("_TabId", "A"));
		visit(new Cookie("_TabId", "A"));
		String copy = visit(new Cookie("_TabId", "C"), new Cookie("_OldTabId", "A"));
		assertEquals("C", span(copy, "tabId"));
		assertEquals("3", span(copy, "tabVisits"));
	}

	@Test
	public void deprecatedInterceptorHandsOverTheCookieOrEmpty() throws Exception {
		assertEquals("w1", span(visit(new Cookie("_TabId", "w1")), "deprecatedTabId"));
		assertEquals("", span(visit(), "deprecatedTabId"));
	}
}
