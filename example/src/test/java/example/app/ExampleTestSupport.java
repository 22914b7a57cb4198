package example.app;

import java.util.Map;

import javax.servlet.http.Cookie;

import org.apache.struts2.ServletActionContext;
import org.apache.struts2.junit.StrutsJUnit4TestCase;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

import com.opensymphony.xwork2.util.ValueStackFactory;

/**
 * Runs requests through the example's struts.xml, one user session across the requests of a test.
 */
public abstract class ExampleTestSupport<T> extends StrutsJUnit4TestCase<T> {
	protected final MockHttpSession session = new MockHttpSession();

	/**
	 * Runs one request with the given parameters (a String, or a String[] for several values) and
	 * cookies and returns the rendered page.
	 */
	protected String visit(String uri, Map<String, ?> parameters, Cookie... cookies) throws Exception {
		request = new MockHttpServletRequest();
		response = new MockHttpServletResponse();
		// a fresh value stack, so that no earlier request's action answers for this one
		request.setAttribute(ServletActionContext.STRUTS_VALUESTACK_KEY, container.getInstance(ValueStackFactory.class).createValueStack());
		request.setSession(session);
		request.setParameters(parameters);
		if (cookies.length > 0) {
			request.setCookies(cookies);
		}
		return executeAction(uri);
	}

	/**
	 * Returns the text of the element with the given id in the page.
	 */
	protected static String text(String html, String id) {
		int start = html.indexOf('>', html.indexOf(" id=\"" + id + "\"")) + 1;
		return html.substring(start, html.indexOf('<', start));
	}
}
