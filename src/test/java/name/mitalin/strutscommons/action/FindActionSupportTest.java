/*
 * Checks that each of four find-action base classes, when handed an accepted response whose finder
 * throws, makes execute return "input" and record exactly one action error built from the
 * exception message. Every action runs inside an ActionContext bound on the current thread with a
 * mock servlet request. That context is cleared after each test.
 */
package name.mitalin.strutscommons.action;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.List;

import javax.servlet.http.HttpSession;

import org.junit.After;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

import com.opensymphony.xwork2.ActionContext;

import name.mitalin.strutscommons.form.AbstractForm;
import name.mitalin.strutscommons.util.ListCache;
import name.mitalin.strutscommons.util.NA;

public class FindActionSupportTest {
	private static class NoForm extends AbstractForm {
		private static final long serialVersionUID = 1L;
	}

	/**
	 * Generic in T so it can stand as the body of any finder lambda, whatever record or list type
	 * the lambda must return; it always throws, so it never actually returns.
	 */
	private static <T> T fail() throws Exception {
		throw new Exception("database down");
	}

	/**
	 * ActionContext is held per thread, so clearing it keeps this test's context from leaking into
	 * later tests run on the same thread.
	 */
	@After
	public void unbind() {
		ActionContext.clear();
	}

	/**
	 * A finder that throws after an accepted response fails the action with the failure result
	 * and a message that is not the no-match one.
	 */
	@Test
	public void finderFailureFailsTheAction() throws Exception {
		// Gives execute a current context carrying a servlet request for the whole test; the map
		// starts empty.
		ActionContext.of(new HashMap<>()).withServletRequest(new MockHttpServletRequest()).bind();
		var list = new AbstractFindListActionSupport<NA, String, NoForm>() {
			private static final long serialVersionUID = 1L;
			// The response itself is a success, so the failure can only come from calling the
			// finder lambda and not from the response being rejected.
			protected FindListResponse<NA, String> getFindCommand(NA master) { return FindListResponse.makeSuccessResponse(m -> fail()); }
			protected FindListConfig getFindListConfig() { return new FindListConfig(); }
			protected ListCache<NA, ?, String> getListCache() { return null; }
			protected ListCache<?, ?, NA> getMasterListCache() { return null; }
			public NoForm getModel() { return null; }
		};
		var baseRecords = new AbstractFindBaseRecordListActionSupport<NA, String, NoForm>() {
			private static final long serialVersionUID = 1L;
			protected FindBaseRecordListResponse<NA, String> getBaseRecordListFinder(NA master) { return FindBaseRecordListResponse.makeSuccessResponse(m -> fail()); }
			protected FindBaseRecordListConfig getFindBaseRecordListConfig() { return new FindBaseRecordListConfig(); }
			protected ListCache<NA, ?, String> getListCache() { return null; }
			protected ListCache<?, ?, NA> getMasterListCache() { return null; }
			public NoForm getModel() { return null; }
		};
		// Unlike the other three, this variant uses Integer keys and its cache hooks take the
		// HttpSession.
		var ids = new AbstractFindIdListActionSupport<NA, Integer, NoForm>() {
			private static final long serialVersionUID = 1L;
			protected FindIdListResponse<NA, Integer> getFindCommand(NA master) { return FindIdListResponse.makeSuccessResponse(m -> fail()); }
			protected FindIdListConfig getFindIdListConfig() { return new FindIdListConfig(); }
			protected ListCache<NA, Integer, ?> getListCache(HttpSession session) { return null; }
			protected ListCache<?, ?, NA> getMasterListCache(HttpSession session) { return null; }
			public NoForm getModel() { return null; }
		};
		var size = new AbstractFindIndexListActionSupport<NA, String, NoForm>() {
			private static final long serialVersionUID = 1L;
			// The index variant takes two lambdas, one with the master only and one with a start
			// and end; both throw, so whichever one the action calls produces the same failure.
			protected FindIndexListResponse<NA, String> getFindCommand(NA master) { return FindIndexListResponse.makeSuccessResponse(m -> fail(), (m, start, end) -> fail()); }
			protected FindIndexListConfig getFindIndexListConfig() { return new FindIndexListConfig(); }
			protected ListCache<NA, ?, String> getListCache() { return null; }
			protected ListCache<?, ?, NA> getMasterListCache() { return null; }
			public NoForm getModel() { return null; }
		};
		// All four anonymous actions are used through their common AbstractViewActionSupport type,
		// so one loop body checks them all.
		for (AbstractViewActionSupport action : List.of(list, baseRecords, ids, size)) {
			assertEquals("input", action.execute());
			// List.copyOf turns the error collection into a list, so equality checks both the
			// single entry and its exact text: the prefix "System failure: " followed by the
			// thrown message.
			assertEquals(List.of("System failure: database down"), List.copyOf(action.getActionErrors()));
		}
	}
}
