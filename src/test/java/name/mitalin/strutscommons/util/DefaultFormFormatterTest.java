/*
 * Tests how stored forms are turned into text for redisplay. run() drives FormStoreInterceptor
 * over a mock invocation that uses proxies for the value stack and the servlet request. Within one
 * test the same session map is passed on every run. formatForms then formats what was stored, and
 * the tests read the results from the action context and from StrutsMiscellaneousLibrary. A
 * separate test covers updateDisplayWithPolicyLookup, which fills a display object from a record.
 */
package name.mitalin.strutscommons.util;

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
import com.opensymphony.xwork2.conversion.impl.ConversionData;
import com.opensymphony.xwork2.mock.MockActionInvocation;
import com.opensymphony.xwork2.util.ValueStack;

import name.mitalin.strutscommons.annotation.DateConversion;
import name.mitalin.strutscommons.annotation.DisableFormatting;
import name.mitalin.strutscommons.annotation.IntegerConversion;
import name.mitalin.strutscommons.form.AbstractFormattableForm;
import name.mitalin.strutscommons.form.FormatResult;
import name.mitalin.strutscommons.interceptor.FormStoreInterceptor;
import name.mitalin.strutscommons.util.StrutsMiscellaneousLibrary.FormattedFormsResult;

public class DefaultFormFormatterTest {
	@SuppressWarnings("unused")
	public static class FormatForm extends AbstractFormattableForm {
		private static final long serialVersionUID = 1L;
		private Integer count;
		/**
		 * Would format as "1", so its absence from the result can only come from the conversion
		 * error recorded for it.
		 */
		private Integer failed = 1;
		@IntegerConversion
		private String amount = "text";
		private Integer parsedAmount = 7;
		private String[] tags = { "a", "b" };
		private String[] noTags;

		@Override
		public FormatResult format() {
			// Adds a value that matches no field on top of the inherited result; the test checks
			// it as "extra".
			FormatResult result = super.format();
			result.getFormattedSingleFieldValues().put("extra", "x");
			return result;
		}
	}

	public static class FormatAction extends ActionSupport {
		private static final long serialVersionUID = 1L;
		/**
		 * The formatted result is keyed by this field's name, "form".
		 */
		private FormatForm form = new FormatForm();
	}

	/**
	 * Declares no fields, so only the value added in format() can appear in its result.
	 */
	public static class OwnValuesForm extends AbstractFormattableForm {
		private static final long serialVersionUID = 1L;

		@Override
		public FormatResult format() {
			FormatResult result = super.format();
			result.getFormattedSingleFieldValues().put("extra", "y");
			return result;
		}
	}

	public static class OwnValuesAction extends ActionSupport {
		private static final long serialVersionUID = 1L;
		private OwnValuesForm form = new OwnValuesForm();
	}

	@SuppressWarnings("unused")
	public static class Record {
		private String code = "c";
		private Date startsOn;
		/**
		 * startsOn is null and endsOn is new Date(0), so the display receives empty text and,
		 * under format yyyy, "1970".
		 */
		private Date endsOn = new Date(0);
	}

	@SuppressWarnings("unused")
	public static class Display {
		/**
		 * Keeps "kept" even though the record's code is "c".
		 */
		@DisableFormatting
		private String code = "kept";
		@DateConversion
		private String startsOn = "old";
		@DateConversion(format = "yyyy")
		private String endsOn;
	}

	private final Map<String, Object> session = new HashMap<>();

	private void run(Object action, Map<String, ConversionData> conversionErrors) throws Exception {
		MockActionInvocation invocation = new MockActionInvocation();
		invocation.setAction(action);
		// The stack answers null to every call, so the interceptor runs without a real value
		// stack.
		invocation.setStack((ValueStack) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { ValueStack.class },
				(proxy, method, args) -> null));
		// Every call on the request returns the same StringBuffer, which is what getRequestURL
		// needs.
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> new StringBuffer("http://localhost/form"));
		// The shared session map lets forms stored by earlier runs in the same test stay visible
		// to formatForms.
		invocation.setInvocationContext(ActionContext.of(new HashMap<>()).withSession(session).withServletRequest(request)
				.withConversionErrors(conversionErrors).withActionInvocation(invocation).bind());
		new FormStoreInterceptor().intercept(invocation);
	}

	@After
	public void unbind() {
		ActionContext.clear();
	}

	/**
	 * A null typed value gives empty text, a pair its parsed value through the converter, String[]
	 * the values as they are, format() its own values; a field that failed conversion in the
	 * request whose form was received is left out, so the page shows the text entered.
	 */
	@Test
	public void formatsTheFieldsOfAReceivedForm() throws Exception {
		FormatAction failedAction = new FormatAction();
		failedAction.addActionError("failed");
		// The first run records a conversion error for "failed" on an action that also has an
		// action error; the second run stores a fresh form without errors.
		run(failedAction, new HashMap<>(Map.of("failed", new ConversionData("abc", Integer.class))));
		run(new FormatAction(), new HashMap<>());
		new DefaultFormFormatter().formatForms(DefaultPolicyLookup.getInstance(new DefaultPolicyLookup.Configuration()));

		// Results are keyed by form name, then by field name. Single fields come out as strings
		// and arrays come out as lists.
		Map<String, Object> fakeForm = InterceptorCommonLibrary.getActionContextFormattedForms().get("form");
		assertEquals("", fakeForm.get("count"));
		assertEquals(false, fakeForm.containsKey("failed"));
		assertEquals("7", fakeForm.get("amount"));
		assertEquals(List.of("a", "b"), fakeForm.get("tags"));
		assertEquals("x", fakeForm.get("extra"));
		FormattedFormsResult formattedForms = StrutsMiscellaneousLibrary.getFormattedForms();
		assertEquals(List.of("a", "b"), formattedForms.getMultipleValueFormField("form", "tags"));
		// A null array reads back as an empty list, not null.
		assertEquals(List.of(), formattedForms.getMultipleValueFormField("form", "noTags"));
	}

	/**
	 * A form with no field to format still gives its format() values, also on a thread where no
	 * field was formatted before.
	 */
	@Test
	public void formatsAFormWithOnlyItsOwnValues() throws Exception {
		// Clears the thread's field context so the form is formatted as if no field had been
		// formatted on this thread before.
		DefaultFormFormatter.FieldContext.setInstance(null);
		run(new OwnValuesAction(), new HashMap<>());
		new DefaultFormFormatter().formatForms(DefaultPolicyLookup.getInstance(new DefaultPolicyLookup.Configuration()));
		assertEquals(Map.of("extra", "y"), InterceptorCommonLibrary.getActionContextFormattedForms().get("form"));
	}

	/**
	 * A display field is filled through its annotation, a null record value gives empty text, and
	 * a field with DisableFormatting keeps its value.
	 */
	@Test
	public void updateDisplayFormatsByTheDisplaysAnnotations() {
		Display display = new Display();
		StrutsMiscellaneousLibrary.updateDisplayWithPolicyLookup(Record.class, new Record(), display,
				DefaultPolicyLookup.getInstance(new DefaultPolicyLookup.Configuration()));
		// The three values are the kept field, empty text for the null date, and the epoch's year
		// under format yyyy.
		assertEquals(List.of("kept", "", "1970"), List.of(display.code, display.startsOn, display.endsOn));
	}
}
