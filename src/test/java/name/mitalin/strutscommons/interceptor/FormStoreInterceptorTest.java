/*
 * Checks how FormStoreInterceptor hands forms stored by one request to the fields of the next,
 * depending on each field's Form reception setting. Every run shares one session map and one fake
 * request, so what one run stores is seen by the next. Each action is stamped with a distinct
 * time, so the values it ends with show where every field came from.
 */
package name.mitalin.strutscommons.interceptor;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.After;
import org.junit.Test;

import com.opensymphony.xwork2.ActionContext;
import com.opensymphony.xwork2.ActionSupport;
import com.opensymphony.xwork2.mock.MockActionInvocation;

import name.mitalin.strutscommons.annotation.Form;
import name.mitalin.strutscommons.annotation.Form.Reception;

public class FormStoreInterceptorTest {
	public static class ReceptionAction extends ActionSupport {
		private static final long serialVersionUID = 1L;
		@Form(reception = Reception.NEVER)
		private Date never;
		/**
		 * Carries no Form annotation; the assertions below show it receiving only after a failed
		 * request.
		 */
		private Date error;
		@Form(reception = Reception.SUCCESS)
		private Date success;
		@Form(reception = Reception.ALWAYS)
		private Date always;

		ReceptionAction(long time) {
			never = new Date(time);
			error = new Date(time);
			success = new Date(time);
			always = new Date(time);
		}

		List<Long> forms() {
			return List.of(never.getTime(), error.getTime(), success.getTime(), always.getTime());
		}
	}

	/**
	 * One map per test instance, shared by every run in the test, so stored forms carry from one
	 * run to the next.
	 */
	private final Map<String, Object> session = new HashMap<>();
	/**
	 * Every method on this proxy returns a StringBuffer holding the same URL, which matches what
	 * getRequestURL returns, so each run presents one fixed address.
	 */
	private final HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> new StringBuffer("http://localhost/form"));

	private void run(ReceptionAction action) throws Exception {
		MockActionInvocation invocation = new MockActionInvocation();
		invocation.setAction(action);
		invocation.setInvocationContext(ActionContext.of(new HashMap<>()).withSession(session).withServletRequest(request)
				.withActionInvocation(invocation).bind());
		new FormStoreInterceptor().intercept(invocation);
	}

	@After
	public void unbind() {
		ActionContext.clear();
	}

	/**
	 * The request after a failed one gives the stored forms to fields receiving on ERROR or
	 * ALWAYS; the request after that receives nothing and stores a good outcome, which the next
	 * one gives to SUCCESS and ALWAYS.
	 */
	@Test
	public void fieldsReceiveByTheStoredOutcome() throws Exception {
		ReceptionAction failed = new ReceptionAction(1);
		failed.addActionError("failed");
		// The action error makes this run count as failed.
		run(failed);
		ReceptionAction next = new ReceptionAction(2);
		run(next);
		// After the failure, error and always receive the stored 1 while never and success keep
		// their own 2.
		assertEquals(List.of(2L, 1L, 2L, 1L), next.forms());
		next = new ReceptionAction(3);
		run(next);
		// This run receives nothing, so all four fields keep 3.
		assertEquals(List.of(3L, 3L, 3L, 3L), next.forms());
		next = new ReceptionAction(4);
		run(next);
		// After the good run, success and always receive the stored 3 while never and error keep
		// 4.
		assertEquals(List.of(4L, 4L, 3L, 3L), next.forms());
	}
}
