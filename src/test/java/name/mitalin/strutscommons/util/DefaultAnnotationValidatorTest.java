/*
 * Runs DefaultAnnotationValidator end to end against a form-driven action. validate() builds a
 * mock invocation and binds a fresh ActionContext holding the request parameters. It then gives
 * the validator a default policy lookup and the chosen default message type, and calls validate().
 * The tests read field errors and action errors from the action, and conversion errors from the
 * context. The context is bound to the thread, so unbind clears it after each test.
 */
package name.mitalin.strutscommons.util;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.struts2.dispatcher.HttpParameters;
import org.junit.After;
import org.junit.Test;

import com.opensymphony.xwork2.ActionContext;
import com.opensymphony.xwork2.TextProvider;
import com.opensymphony.xwork2.mock.MockActionInvocation;

import name.mitalin.strutscommons.action.AbstractFormDrivenActionSupport;
import name.mitalin.strutscommons.action.ValidationAware2;
import name.mitalin.strutscommons.annotation.IntegerConversion;
import name.mitalin.strutscommons.annotation.MaxLength;
import name.mitalin.strutscommons.annotation.Regex;
import name.mitalin.strutscommons.annotation.Required;
import name.mitalin.strutscommons.annotation.Required.MessageType;
import name.mitalin.strutscommons.form.AbstractForm;
import name.mitalin.strutscommons.form.ManualParameterConversionResult;

public class DefaultAnnotationValidatorTest {
	@SuppressWarnings("unused")
	public static class RuleForm extends AbstractForm {
		private static final long serialVersionUID = 1L;
		@Required(message = "name missing")
		private String name;
		@Regex(regex = "[0-9]*", message = "short: digits", shortCircuit = true)
		@MaxLength(maxLength = 2, message = "short: long")
		private String shortCode;
		@Regex(regex = "[0-9]*", message = "code: digits")
		@MaxLength(maxLength = 2, message = "code: long")
		private String code;
		private Integer count;
		@IntegerConversion
		private String amount;
		private Integer parsedAmount;
		private Map<String, String> leftovers;

		@Override
		public ManualParameterConversionResult manualParameterConvert2(Map<String, String> unprocessedParameters, ValidationAware2 action,
				TextProvider textProvider) {
			// Keeps the map of parameters no field consumed so the test can inspect it, then falls
			// back to the inherited handling.
			leftovers = unprocessedParameters;
			return super.manualParameterConvert2(unprocessedParameters, action, textProvider);
		}
	}

	public static class RuleAction extends AbstractFormDrivenActionSupport<RuleForm> {
		private static final long serialVersionUID = 1L;
		/**
		 * getModel always returns this one instance, so the test reads errors from the same form
		 * the validator worked on.
		 */
		private final RuleForm form = new RuleForm();

		@Override
		public RuleForm getModel() {
			return form;
		}
	}

	/**
	 * JUnit creates a new test instance for each test method, so errors from one test never reach
	 * another.
	 */
	private final RuleAction action = new RuleAction();

	private ActionContext validate(MessageType defaultMessageType, Map<String, Object> parameters) {
		MockActionInvocation invocation = new MockActionInvocation();
		invocation.setAction(action);
		// bind() makes this the current thread's context, and the invocation is pointed back at
		// the same context so both views agree.
		ActionContext context = ActionContext.of(new HashMap<>()).withParameters(HttpParameters.create(parameters).build())
				.withActionInvocation(invocation).bind();
		invocation.setInvocationContext(context);
		DefaultAnnotationValidator validator = new DefaultAnnotationValidator();
		validator.setPolicyLookup(DefaultPolicyLookup.getInstance(new DefaultPolicyLookup.Configuration()));
		validator.setDefaultMessageType(defaultMessageType);
		validator.validate();
		return context;
	}

	@After
	public void unbind() {
		ActionContext.clear();
	}

	/**
	 * A message of type DEFAULT goes where the validator's default type sends it; a failing
	 * validator that short-circuits stops the field's later validators, one that does not lets
	 * them run.
	 */
	@Test
	public void defaultTypeRoutesAndShortCircuitStops() {
		// With FIELD as the default type, DEFAULT-typed messages become field errors and no action
		// error appears. "abc" fails both checks: shortCode gets only the Regex message because it
		// short-circuits, while code gets both in declaration order.
		validate(MessageType.FIELD, Map.of("name", "", "shortCode", "abc", "code", "abc"));
		assertEquals(List.of("name missing"), action.getFieldErrors().get("name"));
		assertEquals(List.of("short: digits"), action.getFieldErrors().get("shortCode"));
		assertEquals(List.of("code: digits", "code: long"), action.getFieldErrors().get("code"));
		assertEquals(0, action.getActionErrors().size());
	}

	/**
	 * A default-converted field that fails records its text as a conversion error, a pair's
	 * formatted field does not; only the parameters no field claimed reach manualParameterConvert2.
	 */
	@Test
	public void conversionErrorsAndLeftoverParameters() {
		// With ERROR as the default type, the two conversion messages become action errors. "x"
		// does not convert for count, and "y" fails amount's IntegerConversion.
		ActionContext context = validate(MessageType.ERROR, Map.of("name", "n", "count", "x", "amount", "y", "extra", "e"));
		// Only count is recorded, with its rejected text "x"; amount is the formatted side of a
		// pair and is left out.
		assertEquals(Set.of("count"), context.getConversionErrors().keySet());
		assertEquals("x", context.getConversionErrors().get("count").getValue());
		assertEquals(List.of("Value for count is invalid", "Value for amount is invalid"), List.copyOf(action.getActionErrors()));
		// "extra" matches no form field, so it is the only parameter that reaches
		// manualParameterConvert2.
		assertEquals(Map.of("extra", "e"), action.getModel().leftovers);
	}
}
