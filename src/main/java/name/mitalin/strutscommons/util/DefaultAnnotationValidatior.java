/*
 * Binds HTTP request parameters onto an action's form object field by field and validates them,
 * using annotation policies found through a PolicyLookup. validate publishes a thread-local
 * InterceptorContext, narrows the request parameters, sorts the form's fields into categories,
 * then handles each category in a fixed order, giving every field its own thread-local
 * FieldContext. For an ordinary field the raw string is adjusted and validated, then converted,
 * and the converted value is adjusted and validated in turn. Failures become action errors, field
 * errors, messages or warnings and, for some modes, Struts conversion errors. Parameters that no
 * field consumed are offered last to a Form's manual conversion.
 */
package name.mitalin.strutscommons.util;

import com.opensymphony.xwork2.ActionContext;
import com.opensymphony.xwork2.ActionInvocation;
import com.opensymphony.xwork2.ModelDriven;
import com.opensymphony.xwork2.TextProvider;
import com.opensymphony.xwork2.conversion.impl.ConversionData;
import com.opensymphony.xwork2.interceptor.ParameterNameAware;
import com.opensymphony.xwork2.interceptor.ValidationAware;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import name.mitalin.strutscommons.action.ValidationAware2;
import name.mitalin.strutscommons.annotation.Required.MessageType;
import name.mitalin.strutscommons.form.Form;
import name.mitalin.strutscommons.form.ManualParameterConversionResult;
import name.mitalin.strutscommons.interceptor.AnnotationValidationInterceptor2;
import name.mitalin.strutscommons.policy.Adjuster;
import name.mitalin.strutscommons.policy.CollectionConverter;
import name.mitalin.strutscommons.policy.CollectionPostConversionAdjuster;
import name.mitalin.strutscommons.policy.CollectionPostConversionValidator;
import name.mitalin.strutscommons.policy.ConversionResult;
import name.mitalin.strutscommons.policy.Converter;
import name.mitalin.strutscommons.policy.NonConversionValidator;
import name.mitalin.strutscommons.policy.PostConversionAdjuster;
import name.mitalin.strutscommons.policy.PostConversionValidator;
import name.mitalin.strutscommons.policy.ValidationResult;
import name.mitalin.strutscommons.util.DefaultAnnotationValidatior.FieldContext.ConversionMode;
import name.mitalin.strutscommons.util.DefaultAnnotationValidatior.FieldContext.FieldStep;
import name.mitalin.strutscommons.util.DefaultAnnotationValidatior.InterceptorContext.InterceptorStep;
import name.mitalin.strutscommons.util.InterceptorCommonLibrary.AnnotationEntries;
import name.mitalin.strutscommons.util.InterceptorCommonLibrary.CategoriseFieldResult;
import name.mitalin.strutscommons.util.InterceptorCommonLibrary.ConfiguredPolicy;
import name.mitalin.strutscommons.util.InterceptorCommonLibrary.FieldUsage;
import name.mitalin.strutscommons.util.InterceptorCommonLibrary.PairFieldUsage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.struts2.dispatcher.HttpParameters;
import org.apache.struts2.dispatcher.Parameter;
import org.apache.struts2.dispatcher.multipart.UploadedFile;

/**
 * Every protected step reads its inputs from the two thread-local contexts rather than from
 * arguments, so a step can only be called while validate has set both. Because each step is
 * protected, a subclass can override one stage without rewriting the loop in validate.
 */
public class DefaultAnnotationValidatior implements AnnotationValidatior {
	/**
	 * Pairs a recipient field with the conversion result produced for it. Both values are fixed at
	 * construction and are only exposed through getters.
	 */
	static public class ConversionFieldResult<T> {
		private ConversionResult<T> conversionResult;
		private Field recipeintField;

		public ConversionFieldResult(final Field recipeintField, final ConversionResult<T> conversionResult) {
			this.recipeintField = recipeintField;
			this.conversionResult = conversionResult;
		}

		public ConversionResult<T> getConversionResult() {
			return conversionResult;
		}

		public Field getRecipeintField() {
			return recipeintField;
		}
	}

	/**
	 * Per-field working state. validate creates a fresh one for each field and publishes it
	 * through the thread-local, so the process and check methods share the current value, policy
	 * and last result without passing them as arguments. T is the converted value type;
	 * getInstance casts without checking, so the caller's T is not verified.
	 */
	static public class FieldContext<T> {
		/**
		 * Tells the shared steps which fields to read and write. AUTO and DEFAULT convert into the
		 * field itself. FILE and SET_ONLY bypass the policy pipeline. NO_CONVERSION keeps only the
		 * string. PAIR keeps the string in a formatted field and the converted value in an
		 * unformatted one.
		 */
		static public enum ConversionMode {
			AUTO, DEFAULT, FILE, NO_CONVERSION, PAIR, SET_ONLY
		}

		/**
		 * Stage marker that processFormField sets before each stage; endFieldContext sets END once
		 * the field is finished.
		 */
		static public enum FieldStep {
			START, ADJUSTING, NON_CONVERSION_VALIDATING, CONVERTING, POST_CONVERSION_ADJUSTING,
			POST_CONVERSION_VALIDATING, END
		}

		/**
		 * One context per thread. validate replaces it for each field and removes it at the end,
		 * so requests running on different threads do not see each other's field state.
		 */
		private static ThreadLocal<FieldContext<?>> instance = new ThreadLocal<FieldContext<?>>();

		@SuppressWarnings("unchecked")
		public static <T> FieldContext<T> getInstance() {
			return (FieldContext<T>) instance.get();
		}

		public static <T> void setInstance(final FieldContext<T> value) {
			instance.set(value);
		}
		private FieldStep step;
		private ConversionMode conversionMode;

		private Parameter parameter;

		private FieldUsage<T> fieldUsage;

		/**
		 * Set only for PAIR, when fieldUsage is null; for every other mode fieldUsage is set and
		 * this is null.
		 */
		private PairFieldUsage<T> pairFieldUsage;

		/**
		 * The field's policies grouped by stage, copied from fieldUsage or pairFieldUsage in
		 * startFieldContext.
		 */
		private AnnotationEntries<T> annountationEntries;

		/**
		 * Used as the key for field errors and conversion errors. For PAIR it is the formatted
		 * field's name.
		 */
		private String annotatedFieldName;

		/**
		 * The request's string value, or an empty string when the parameter or its value is
		 * missing. Adjusters replace it, and the converter and the non-conversion validators read
		 * the latest version.
		 */
		private String formattedValue;

		/**
		 * The policy being applied at this moment. processFormField swaps it before each adjuster,
		 * validator or converter call. The check methods read from it the fallback message, key
		 * and type for that policy.
		 */
		private ConfiguredPolicy<T> configuredPolicy;

		/**
		 * Result of the most recent validator call. processFormField reads it right after each
		 * call to decide on rejection and short-circuiting.
		 */
		private ValidationResult validationResult;
		/**
		 * Result of the converter step. The post-conversion steps read it to decide whether there
		 * is a value to work on.
		 */
		private ConversionResult<T> conversionResult;

		/**
		 * Converted single value, replaced by each post-conversion adjuster that succeeds.
		 * parsedCollectionValue plays the same role when a collection converter ran.
		 */
		private T parsedValue;
		private Collection<T> parsedCollectionValue;

		/**
		 * Protected. validate obtains instances through makeFieldContext, which a subclass can
		 * override to return a subclass of this context.
		 */
		protected FieldContext() {
			reset();
		}

		public AnnotationEntries<T> getAnnountationEntries() {
			return annountationEntries;
		}

		public String getAnnotatedFieldName() {
			return annotatedFieldName;
		}

		public ConfiguredPolicy<T> getConfiguredPolicy() {
			return configuredPolicy;
		}

		public ConversionMode getConversionMode() {
			return conversionMode;
		}

		public ConversionResult<T> getConversionResult() {
			return conversionResult;
		}

		public FieldUsage<T> getFieldUsage() {
			return fieldUsage;
		}

		public String getFormattedValue() {
			return formattedValue;
		}

		public Parameter getParameter() {
			return parameter;
		}

		public Collection<T> getParsedCollectionValue() {
			return parsedCollectionValue;
		}

		public T getParsedValue() {
			return parsedValue;
		}

		public PairFieldUsage<T> getPairFieldUsage() {
			return pairFieldUsage;
		}

		public FieldStep getStep() {
			return step;
		}

		public ValidationResult getValidationResult() {
			return validationResult;
		}

		/**
		 * Sets every field back to null, so the context is as fresh as a new one. The step stays
		 * null until startFieldContext's caller or processFormField sets it.
		 */
		public void reset() {
			step = null;
			conversionMode = null;
			parameter = null;
			fieldUsage = null;
			pairFieldUsage = null;
			annountationEntries = null;
			annotatedFieldName = null;
			formattedValue = null;
			configuredPolicy = null;

			validationResult = null;
			conversionResult = null;

			parsedValue = null;
			parsedCollectionValue = null;
		}

		public void setAnnotatedFieldName(final String annotatedFieldName) {
			this.annotatedFieldName = annotatedFieldName;
		}

		public void setAnnountationEntries(final AnnotationEntries<T> annountationEntries) {
			this.annountationEntries = annountationEntries;
		}

		public void setConfiguredPolicy(final ConfiguredPolicy<T> configuredPolicy) {
			this.configuredPolicy = configuredPolicy;
		}

		public void setConversionMode(final ConversionMode conversionMode) {
			this.conversionMode = conversionMode;
		}

		public void setConversionResult(final ConversionResult<T> conversionResult) {
			this.conversionResult = conversionResult;
		}

		public void setFieldUsage(final FieldUsage<T> fieldUsage) {
			this.fieldUsage = fieldUsage;
		}

		public void setFormattedValue(final String formattedValue) {
			this.formattedValue = formattedValue;
		}

		public void setParameter(final Parameter parameter) {
			this.parameter = parameter;
		}

		public void setParsedCollectionValue(final Collection<T> parsedCollectionValue) {
			this.parsedCollectionValue = parsedCollectionValue;
		}

		public void setParsedValue(final T parsedValue) {
			this.parsedValue = parsedValue;
		}

		public void setPairFieldUsage(final PairFieldUsage<T> pairFieldUsage) {
			this.pairFieldUsage = pairFieldUsage;
		}

		public void setStep(final FieldStep step) {
			this.step = step;
		}

		public void setValidationResult(final ValidationResult validationResult) {
			this.validationResult = validationResult;
		}
	}

	/**
	 * Per-request state shared by all steps. It holds the invocation, the action and the form
	 * being filled, and the action's optional TextProvider and ValidationAware roles. It also
	 * holds the shrinking set of allowed parameters and the field lists produced by
	 * categorisation.
	 */
	public static class InterceptorContext {
		static public enum InterceptorStep {
			START, PARAMETER_FILTERING, ANNOTATION_PARSING, FIELD_PROCESSING, MANUAL_VALIDATION, END
		}

		/**
		 * Set at the start of validate and removed in its finally block, so the action and form
		 * are not kept on the thread afterwards.
		 */
		private static ThreadLocal<InterceptorContext> instance = new ThreadLocal<InterceptorContext>();

		public static InterceptorContext getInstance() {
			return instance.get();
		}

		public static void setInstance(final InterceptorContext value) {
			instance.set(value);
		}
		private InterceptorStep step;
		private ActionInvocation invocation;
		private Object action;
		/**
		 * The object whose fields are written. It is the model when the action is ModelDriven,
		 * otherwise the action itself.
		 */
		private Object form;
		private boolean modelDriven;
		/**
		 * Null when the action is not a TextProvider. getMessage then returns the literal message
		 * without any key lookup.
		 */
		private TextProvider textProvider;
		/**
		 * Null when the action is not ValidationAware. The write methods then drop every message
		 * without effect.
		 */
		private ValidationAware validationAware;
		/**
		 * Starts as the invocation's parameters minus the rejected names. Each field loop removes
		 * the parameter it takes, so manual conversion sees only the parameters no field consumed.
		 */
		private HttpParameters allowedRequestParameters;

		/**
		 * These lists are filled by categoriseFields. filterFormFieldsPostCategorise may replace
		 * four of them with filtered copies.
		 */
		private Collection<FieldUsage<?>> autoParameterConversionFields;

		private Collection<FieldUsage<?>> defaultParameterConversionFields;

		private Collection<FieldUsage<?>> fileFields;

		private Collection<FieldUsage<?>> manualParameterConversionFields;

		private Collection<FieldUsage<?>> noConversionFields;

		private Collection<PairFieldUsage<?>> pairConversionFields;

		private Collection<FieldUsage<?>> setOnlyFields;

		protected InterceptorContext() {
			reset();
		}

		public Object getAction() {
			return action;
		}

		public HttpParameters getAllowedRequestParameters() {
			return allowedRequestParameters;
		}

		public Collection<FieldUsage<?>> getAutoParameterConversionFields() {
			return autoParameterConversionFields;
		}

		public Collection<FieldUsage<?>> getDefaultParameterConversionFields() {
			return defaultParameterConversionFields;
		}

		public Collection<FieldUsage<?>> getFileFields() {
			return fileFields;
		}

		public Object getForm() {
			return form;
		}

		public ActionInvocation getInvocation() {
			return invocation;
		}

		public boolean getModelDriven() {
			return modelDriven;
		}

		public Collection<FieldUsage<?>> getManualParameterConversionFields() {
			return manualParameterConversionFields;
		}

		public Collection<FieldUsage<?>> getNoConversionFields() {
			return noConversionFields;
		}

		public Collection<PairFieldUsage<?>> getPairConversionFields() {
			return pairConversionFields;
		}

		public Collection<FieldUsage<?>> getSetOnlyFields() {
			return setOnlyFields;
		}

		public InterceptorStep getStep() {
			return step;
		}

		public TextProvider getTextProvider() {
			return textProvider;
		}

		public ValidationAware getValidationAware() {
			return validationAware;
		}

		/**
		 * The lists are reset to new empty ArrayLists rather than to null, so categoriseFields can
		 * addAll into them straight away.
		 */
		public void reset() {
			step = null;
			invocation = null;
			action = null;
			form = null;
			modelDriven = false;
			textProvider = null;
			validationAware = null;
			allowedRequestParameters = null;

			autoParameterConversionFields = new ArrayList<FieldUsage<?>>();
			defaultParameterConversionFields = new ArrayList<FieldUsage<?>>();
			fileFields = new ArrayList<FieldUsage<?>>();
			manualParameterConversionFields = new ArrayList<FieldUsage<?>>();
			noConversionFields = new ArrayList<FieldUsage<?>>();
			pairConversionFields = new ArrayList<PairFieldUsage<?>>();
			setOnlyFields = new ArrayList<FieldUsage<?>>();
		}

		public void setAction(final Object action) {
			this.action = action;
		}

		public void setAllowedRequestParameters(
				final HttpParameters allowedRequestParameters) {
			this.allowedRequestParameters = allowedRequestParameters;
		}

		public void setAutoParameterConversionFields(
				final Collection<FieldUsage<?>> autoParameterConversionFields) {
			this.autoParameterConversionFields = autoParameterConversionFields;
		}

		public void setDefaultParameterConversionFields(
				final Collection<FieldUsage<?>> defaultParameterConversionFields) {
			this.defaultParameterConversionFields = defaultParameterConversionFields;
		}

		public void setFileFields(final Collection<FieldUsage<?>> fileFields) {
			this.fileFields = fileFields;
		}

		public void setForm(final Object form) {
			this.form = form;
		}

		public void setInvocation(final ActionInvocation invocation) {
			this.invocation = invocation;
		}

		public void setModelDriven(final boolean modelDriven) {
			this.modelDriven = modelDriven;
		}

		public void setManualParameterConversionFields(
				final Collection<FieldUsage<?>> manualParameterConversionFields) {
			this.manualParameterConversionFields = manualParameterConversionFields;
		}

		public void setNoConversionFields(
				final Collection<FieldUsage<?>> noConversionFields) {
			this.noConversionFields = noConversionFields;
		}

		public void setPairConversionFields(
				final Collection<PairFieldUsage<?>> pairConversionFields) {
			this.pairConversionFields = pairConversionFields;
		}

		public void setSetOnlyFields(final Collection<FieldUsage<?>> setOnlyFields) {
			this.setOnlyFields = setOnlyFields;
		}

		public void setStep(final InterceptorStep step) {
			this.step = step;
		}

		public void setTextProvider(final TextProvider textProvider) {
			this.textProvider = textProvider;
		}

		public void setValidationAware(final ValidationAware validationAware) {
			this.validationAware = validationAware;
		}
	}

	private Logger LOG = LogManager.getLogger(DefaultAnnotationValidatior.class);
	/**
	 * Parameter names longer than this are dropped by filterRequestParameters. The default comes
	 * from the interceptor's constant.
	 */
	private int paramNameMaxLength = AnnotationValidationInterceptor2.PARAM_NAME_MAX_LENGTH;
	/**
	 * Stays null until validateInit fills in the default lookup, unless setPolicyLookup supplied
	 * one before validate runs.
	 */
	private PolicyLookup policyLookup = null;
	/**
	 * When false, an unannotated field is only kept if the request carries a parameter of the same
	 * name. See filterFormFieldsPostCategorise.
	 */
	private boolean processUnreferencedFields = false;

	/**
	 * Hands the sorting to InterceptorCommonLibrary with the configured policy lookup and appends
	 * each category to the matching context list. Appending rather than replacing keeps anything
	 * already in those lists.
	 */
	protected void categoriseFields(final Collection<Field> formFields) {
		final InterceptorContext interceptorContext = InterceptorContext
				.getInstance();
		final CategoriseFieldResult categoriseFieldResult = InterceptorCommonLibrary
				.categoriseFormFields(formFields, policyLookup, false);

		interceptorContext.getAutoParameterConversionFields().addAll(
				categoriseFieldResult.getAutoParameterConversionFields());
		interceptorContext.getDefaultParameterConversionFields().addAll(
				categoriseFieldResult.getDefaultParameterConversionFields());
		interceptorContext.getFileFields().addAll(
				categoriseFieldResult.getFileFields());
		interceptorContext.getManualParameterConversionFields().addAll(
				categoriseFieldResult.getManualParameterConversionFields());
		interceptorContext.getNoConversionFields().addAll(
				categoriseFieldResult.getNoConversionFields());
		interceptorContext.getPairConversionFields().addAll(
				categoriseFieldResult.getPairConversionFields());
		interceptorContext.getSetOnlyFields().addAll(
				categoriseFieldResult.getSetOnlyFields());
	}

	/**
	 * Reports a failed collection conversion and writes nothing on success. Message, key and type
	 * each come from the result when it set one, and otherwise from the collection converter's
	 * configured default. A key that the TextProvider knows takes priority over the literal
	 * message.
	 */
	protected <T> void checkCollectionConversionMessage() {
		final InterceptorContext interceptorContext = InterceptorContext
				.getInstance();
		final FieldContext<T> fieldContext = FieldContext.getInstance();

		final ConversionResult<T> conversionResult = fieldContext
				.getConversionResult();
		final CollectionConverter<?, T> collectionConverter = fieldContext
				.getConfiguredPolicy().getCollectionConverter();
		if (!conversionResult.getSuccess()) {
			String message;
			if (conversionResult.getMessage() != null) {
				message = conversionResult.getMessage();
			} else {
				message = collectionConverter.getMessage();
			}

			String messageKey;
			if (conversionResult.getMessageKey() != null) {
				messageKey = conversionResult.getMessageKey();
			} else {
				messageKey = collectionConverter.getMessageKey();
			}

			final String finalMessage = getMessage(
					interceptorContext.getTextProvider(), messageKey, message);

			MessageType messageType;
			if (conversionResult.getMessageType() != null) {
				messageType = conversionResult.getMessageType();
			} else {
				messageType = collectionConverter.getMessageType();
			}

			// The message type picks the channel. ERROR goes to action errors, FIELD to errors
			// filed under the annotated field name, and MESSAGE to action messages. WARNING goes
			// to warnings, or to action messages when the action has no warning support.
			switch (messageType) {
			case ERROR:
				writeGeneralError(interceptorContext.getValidationAware(),
						finalMessage);
				break;
			case FIELD:
				writeFieldError(interceptorContext.getValidationAware(),
						fieldContext.getAnnotatedFieldName(), finalMessage);
				break;
			case MESSAGE:
				writeInfoMessage(interceptorContext.getValidationAware(),
						finalMessage);
				break;
			case WARNING:
				writeWarningMessage(interceptorContext.getValidationAware(),
						finalMessage);
				break;
			}
		}
	}

	/**
	 * Uses the same fallback scheme as the conversion checks, applied to the latest collection
	 * post-conversion validator result.
	 */
	protected <T> void checkCollectionPostConversionMessage() {
		final InterceptorContext interceptorContext = InterceptorContext
				.getInstance();
		final FieldContext<T> fieldContext = FieldContext.getInstance();

		final ValidationResult validationResult = fieldContext
				.getValidationResult();
		if (!validationResult.getSuccess()) {
			final CollectionPostConversionValidator<?, T> validator = fieldContext
					.getConfiguredPolicy().getCollectionPostConversionValidator();
			String message;
			if (validationResult.getMessage() != null) {
				message = validationResult.getMessage();
			} else {
				message = validator.getMessage();
			}

			String messageKey;
			if (validationResult.getMessageKey() != null) {
				messageKey = validationResult.getMessageKey();
			} else {
				messageKey = validator.getMessageKey();
			}

			final String finalMessage = getMessage(
					interceptorContext.getTextProvider(), messageKey, message);

			MessageType messageType;
			if (validationResult.getMessageType() != null) {
				messageType = validationResult.getMessageType();
			} else {
				messageType = validator.getMessageType();
			}

			switch (messageType) {
			case ERROR:
				writeGeneralError(interceptorContext.getValidationAware(),
						finalMessage);
				break;
			case FIELD:
				writeFieldError(interceptorContext.getValidationAware(),
						fieldContext.getAnnotatedFieldName(), finalMessage);
				break;
			case MESSAGE:
				writeInfoMessage(interceptorContext.getValidationAware(),
						finalMessage);
				break;
			case WARNING:
				writeWarningMessage(interceptorContext.getValidationAware(),
						finalMessage);
				break;
			}
		}
	}

	/**
	 * Reports a failed single-value conversion, using the same result-then-policy fallback for
	 * message, key and type. Unlike the other checks, it substitutes a generic text when the
	 * resolved message is empty.
	 */
	protected <T> void checkConversionMessage() {
		final InterceptorContext interceptorContext = InterceptorContext
				.getInstance();
		final FieldContext<T> fieldContext = FieldContext.getInstance();

		final ConversionResult<T> conversionResult = fieldContext.getConversionResult();
		final Converter<?, T> converter = fieldContext.getConfiguredPolicy()
				.getConverter();
		if (!conversionResult.getSuccess()) {
			String message;
			if (conversionResult.getMessage() != null) {
				message = conversionResult.getMessage();
			} else {
				message = converter.getMessage();
			}

			String messageKey;
			if (conversionResult.getMessageKey() != null) {
				messageKey = conversionResult.getMessageKey();
			} else {
				messageKey = converter.getMessageKey();
			}

			String finalMessage = getMessage(interceptorContext.getTextProvider(),
					messageKey, message);

			// Example: a converter reports no message and no known key, and the resolved text for
			// a field named age is empty. The field is then reported as: Value for age is invalid.
			if (finalMessage.length() == 0) {
				finalMessage = getDefaultMessage(
						fieldContext.getAnnotatedFieldName(), converter
								.getRecipientClass());
			}

			MessageType messageType;
			if (conversionResult.getMessageType() != null) {
				messageType = conversionResult.getMessageType();
			} else {
				messageType = converter.getMessageType();
			}

			switch (messageType) {
			case ERROR:
				writeGeneralError(interceptorContext.getValidationAware(), finalMessage);
				break;
			case FIELD:
				writeFieldError(interceptorContext.getValidationAware(),
						fieldContext.getAnnotatedFieldName(), finalMessage);
				break;
			case MESSAGE:
				writeInfoMessage(interceptorContext.getValidationAware(), finalMessage);
				break;
			case WARNING:
				writeWarningMessage(interceptorContext.getValidationAware(), finalMessage);
				break;
			}
		}
	}

	/**
	 * Reports a failed check on the raw string. The non-conversion validator supplies message, key
	 * and type wherever the result leaves them null.
	 */
	protected <T> void checkNonConversionMessage() {
		final InterceptorContext interceptorContext = InterceptorContext
				.getInstance();
		final FieldContext<T> fieldContext = FieldContext.getInstance();

		final ValidationResult validationResult = fieldContext
				.getValidationResult();
		if (!validationResult.getSuccess()) {
			final NonConversionValidator<?> validator = fieldContext
					.getConfiguredPolicy().getNonConversionValidator();

			final TextProvider textProvider = interceptorContext.getTextProvider();
			final ValidationAware validationAware = interceptorContext.getValidationAware();

			String message;
			if (validationResult.getMessage() != null) {
				message = validationResult.getMessage();
			} else {
				message = validator.getMessage();
			}

			String messageKey;
			if (validationResult.getMessageKey() != null) {
				messageKey = validationResult.getMessageKey();
			} else {
				messageKey = validator.getMessageKey();
			}

			final String finalMessage = getMessage(textProvider, messageKey, message);

			MessageType messageType;
			if (validationResult.getMessageType() != null) {
				messageType = validationResult.getMessageType();
			} else {
				messageType = validator.getMessageType();
			}

			switch (messageType) {
			case ERROR:
				writeGeneralError(validationAware, finalMessage);
				break;
			case FIELD:
				writeFieldError(validationAware, fieldContext
						.getAnnotatedFieldName(), finalMessage);
				break;
			case MESSAGE:
				writeInfoMessage(validationAware, finalMessage);
				break;
			case WARNING:
				writeWarningMessage(validationAware, finalMessage);
				break;
			}
		}
	}

	/**
	 * Reports a failed check on the converted single value. The post-conversion validator supplies
	 * the defaults for anything the result leaves null.
	 */
	protected <T> void checkPostConversionMessage() {
		final InterceptorContext interceptorContext = InterceptorContext
				.getInstance();
		final FieldContext<T> fieldContext = FieldContext.getInstance();
		final ValidationResult validationResult = fieldContext
				.getValidationResult();
		if (!validationResult.getSuccess()) {
			final PostConversionValidator<?, T> validator = fieldContext
					.getConfiguredPolicy().getPostConversionValidator();
			String message;
			if (validationResult.getMessage() != null) {
				message = validationResult.getMessage();
			} else {
				message = validator.getMessage();
			}

			String messageKey;
			if (validationResult.getMessageKey() != null) {
				messageKey = validationResult.getMessageKey();
			} else {
				messageKey = validator.getMessageKey();
			}

			final String finalMessage = getMessage(interceptorContext
					.getTextProvider(), messageKey, message);

			MessageType messageType;
			if (validationResult.getMessageType() != null) {
				messageType = validationResult.getMessageType();
			} else {
				messageType = validator.getMessageType();
			}

			switch (messageType) {
			case ERROR:
				writeGeneralError(interceptorContext.getValidationAware(), finalMessage);
				break;
			case FIELD:
				writeFieldError(interceptorContext.getValidationAware(),
						fieldContext.getAnnotatedFieldName(), finalMessage);
				break;
			case MESSAGE:
				writeInfoMessage(interceptorContext.getValidationAware(), finalMessage);
				break;
			case WARNING:
				writeWarningMessage(interceptorContext.getValidationAware(), finalMessage);
				break;
			}
		}
	}

	/**
	 * Only the step is changed. The thread-local reference stays in place until validate sets the
	 * next field context or ends.
	 */
	protected <T> void endFieldContext() {
		final FieldContext<T> fieldContext = FieldContext.getInstance();
		fieldContext.setStep(FieldStep.END);
	}

	/**
	 * Hook called from validate's finally block before the thread-locals are removed. It does
	 * nothing in this class.
	 */
	protected void endInterceptorContext() {
	}

	/**
	 * Hook that runs between picking the plausible form fields and categorising them. This class
	 * returns the collection unchanged.
	 */
	protected Collection<Field> filterFormFieldsPreCategorise(
			final Collection<Field> formFields) {
		return formFields;
	}

	/**
	 * When unreferenced fields are not processed, drops unannotated fields whose name has no
	 * allowed request parameter. This applies to the default, file, no-conversion and set-only
	 * lists. Annotated fields stay even with no parameter and are then processed with an empty
	 * value. The auto, manual and pair lists are left as categorised.
	 */
	@SuppressWarnings("unchecked")
	protected void filterFormFieldsPostCategorise() {
		if (!processUnreferencedFields) {
			final InterceptorContext interceptorContext = InterceptorContext
					.getInstance();

			Collection<FieldUsage<?>> filteredFields = new ArrayList<FieldUsage<?>>();
			Collection<FieldUsage<?>> fields = interceptorContext
					.getDefaultParameterConversionFields();
			for (final FieldUsage<?> fieldUsage : fields) {
				// Example: an unannotated field nickname with no nickname parameter is dropped,
				// and the same field stays when that parameter is present. An annotated field
				// stays either way.
				if (fieldUsage.getAnnountationEntries().getHasNoAnnotations()) {
					final Parameter parameter = interceptorContext
							.getAllowedRequestParameters().get(
									fieldUsage.getName());
					if (parameter != null) {
						filteredFields.add(fieldUsage);
					}
				} else {
					filteredFields.add(fieldUsage);
				}
			}

			// The filtered copy replaces the list instead of editing the list being iterated.
			interceptorContext
					.setDefaultParameterConversionFields(filteredFields);

			filteredFields = new ArrayList<FieldUsage<?>>();
			fields = interceptorContext.getFileFields();
			for (final FieldUsage<?> fieldUsage : fields) {
				if (fieldUsage.getAnnountationEntries().getHasNoAnnotations()) {
					final Parameter parameter = interceptorContext
							.getAllowedRequestParameters().get(
									fieldUsage.getName());
					if (parameter != null) {
						filteredFields.add(fieldUsage);
					}
				} else {
					filteredFields.add(fieldUsage);
				}
			}

			interceptorContext.setFileFields(filteredFields);

			filteredFields = new ArrayList<FieldUsage<?>>();
			fields = interceptorContext.getNoConversionFields();
			for (final FieldUsage<?> fieldUsage : fields) {
				if (fieldUsage.getAnnountationEntries().getHasNoAnnotations()) {
					final Parameter parameter = interceptorContext
							.getAllowedRequestParameters().get(
									fieldUsage.getName());
					if (parameter != null) {
						filteredFields.add(fieldUsage);
					}
				} else {
					filteredFields.add(fieldUsage);
				}
			}

			interceptorContext.setNoConversionFields(filteredFields);

			filteredFields = new ArrayList<FieldUsage<?>>();
			fields = interceptorContext.getSetOnlyFields();
			for (final FieldUsage<?> fieldUsage : fields) {
				if (fieldUsage.getAnnountationEntries().getHasNoAnnotations()) {
					final Parameter parameter = interceptorContext
							.getAllowedRequestParameters().get(
									fieldUsage.getName());
					if (parameter != null) {
						filteredFields.add(fieldUsage);
					}
				} else {
					filteredFields.add(fieldUsage);
				}
			}

			interceptorContext.setSetOnlyFields(filteredFields);
		}
	}

	/**
	 * Rebuilds the allowed parameters from the names that pass two checks. A name must be at most
	 * paramNameMaxLength long and, when the action is ParameterNameAware, the action must accept
	 * it. Over-long names are logged and dropped; names the action refuses are dropped without a
	 * log.
	 */
	protected void filterRequestParameters() {
		final InterceptorContext interceptorContext = InterceptorContext.getInstance();
		final HttpParameters allowedRequestParameters = interceptorContext.getAllowedRequestParameters();
		final Map<String, Parameter> filteredParameters = new HashMap<String, Parameter>();
		final Set<String> parameterNames = allowedRequestParameters.keySet();

		final Object action = interceptorContext.getAction();
		ParameterNameAware parameterNameAware = null;
		if (action instanceof ParameterNameAware) {
			parameterNameAware = (ParameterNameAware) action;
		}

		for (final String parameterName : parameterNames) {
			// The test is strictly greater than: a name exactly at the limit passes, and a name
			// one character longer is rejected.
			if (parameterName.length() > paramNameMaxLength) {
				LOG.warn("Parameter name " + parameterName
						+ " exceeds maxium length of " + paramNameMaxLength);
			} else {
				if ((parameterNameAware == null)
						|| (parameterNameAware.acceptableParameterName(parameterName))) {
					filteredParameters.put(parameterName,
							allowedRequestParameters.get(parameterName));
				}
			}
		}

		// HttpParameters is rebuilt from the filtered map rather than changed in place.
		interceptorContext.setAllowedRequestParameters(HttpParameters.create(
				filteredParameters).build());
	}

	/**
	 * Builds the fallback text from the field name alone. The recipient class is accepted but
	 * plays no part in the text here.
	 */
	protected String getDefaultMessage(final String recipientFieldName,
			final Class<?> recipientClass) {
		return "Value for " + recipientFieldName + " is invalid";
	}

	/**
	 * Narrows all properties to those that InterceptorCommonLibrary treats as plausible form
	 * fields.
	 */
	protected Collection<Field> getFormFields(final Collection<Field> allFields) {
		return InterceptorCommonLibrary.filterPlausibleFormFields(allFields);
	}

	/**
	 * Resolves the text to show. A non-empty key that the TextProvider has is looked up.
	 * Otherwise, including when there is no TextProvider, the literal message is returned as
	 * given, even if it is null.
	 */
	protected String getMessage(final TextProvider textProvider,
			final String messageKey, final String message) {
		String result;
		if ((textProvider != null) && (messageKey != null)
				&& (messageKey.length() > 0) && textProvider.hasKey(messageKey)) {
			result = textProvider.getText(messageKey);
		} else {
			result = message;
		}

		return result;
	}

	/**
	 * Lists the fields of the form's class as InterceptorCommonLibrary collects them.
	 */
	protected Collection<Field> getProperties(final Class<?> type) {
		return InterceptorCommonLibrary.getProperties(type);
	}

	/**
	 * Picks the field that receives a converted value: the field itself for AUTO, DEFAULT and
	 * FILE, and the unformatted half of the pair for PAIR. NO_CONVERSION and SET_ONLY have no
	 * converted value. Asking for one is logged and thrown as IllegalArgumentException, which
	 * reaches the caller's catch block or validate's per-field catch.
	 */
	protected Field getRecipientFieldForConversionMode() {
		final InterceptorContext interceptorContext = InterceptorContext.getInstance();
		final FieldContext<?> fieldContext = FieldContext.getInstance();

		Field result = null;

		switch (fieldContext.getConversionMode()) {
		case AUTO:
		case DEFAULT:
		case FILE:
			result = fieldContext.getFieldUsage().getField();
			break;
		case NO_CONVERSION:
		case SET_ONLY:
			LOG
					.error("processConverter inexplicably called for no conversion or set only  Struts action="
							+ interceptorContext.getAction().getClass()
							+ "  form class="
							+ interceptorContext.getForm().getClass()
							+ "  field=" + fieldContext
									.getAnnotatedFieldName());
			throw new IllegalArgumentException(
					"processConverter inexplicably called for no conversion");
		case PAIR:
			result = fieldContext.getPairFieldUsage().getUnformattedField();
			break;
		}

		return result;
	}

	/**
	 * Creates an empty collection that fits the recipient field's declared type, through
	 * InterceptorCommonLibrary.
	 */
	protected <T> Collection<T> makeCollectionForRecipient(
			final Class<?> recipientFieldClass) {
		return InterceptorCommonLibrary
				.makeCollectionForRecipient(recipientFieldClass);
	}

	/**
	 * Overridable factory; validate calls it once per field.
	 */
	protected <T> FieldContext<T> makeFieldContext() {
		return new FieldContext<T>();
	}

	/**
	 * Overridable factory; validate calls it once per request.
	 */
	protected InterceptorContext makeInterceptorContext() {
		return new InterceptorContext();
	}

	/**
	 * Applies the current adjuster to the formatted string when that string is non-empty or the
	 * adjuster asks to see empty values. On success the new string becomes the context's formatted
	 * value. For NO_CONVERSION and PAIR it is also written to the string-holding field right away;
	 * other modes only carry it forward to the converter. If the adjuster throws, the error is
	 * logged and the value is left unchanged.
	 */
	protected <T> void processAdjuster() throws IllegalArgumentException,
			IllegalAccessException {
		final InterceptorContext interceptorContext = InterceptorContext
				.getInstance();
		final FieldContext<T> fieldContext = FieldContext.getInstance();

		final String formattedValue = fieldContext.getFormattedValue();
		final Adjuster<?> adjuster = fieldContext
				.getConfiguredPolicy().getAdjuster();

		// Example: a missing parameter arrives here as an empty string, so the adjuster runs only
		// if getProcessNoValue returns true.
		if ((formattedValue.length() > 0) || adjuster.getProcessNoValue()) {
			boolean failed = false;
			String newValue;
			try {
				newValue = adjuster.adjust(formattedValue);
			} catch (final Exception e) {
				LOG
						.error(
								"Adjuster failed  Struts action="
										+ interceptorContext.getAction()
												.getClass()
										+ "  form class="
										+ interceptorContext.getForm()
												.getClass()
										+ "  field="
										+ fieldContext.getAnnotatedFieldName()
										+ "  annotation="
										+ fieldContext.getConfiguredPolicy()
												.getAnnotation()
												.annotationType()
										+ "  formatted value=" + formattedValue,
								e);
				newValue = formattedValue;
				failed = true;
			}
			if (!failed) {
				fieldContext.setFormattedValue(newValue);

				Field recipientField = null;
				switch (fieldContext.getConversionMode()) {
				case NO_CONVERSION:
					recipientField = fieldContext.getFieldUsage().getField();
					fieldContext.getFieldUsage().getField().set(
							interceptorContext.getForm(),
							fieldContext.getFormattedValue());
					break;
				case PAIR:
					recipientField = fieldContext.getPairFieldUsage()
							.getFormattedField();
					fieldContext.getPairFieldUsage().getFormattedField().set(
							interceptorContext.getForm(),
							fieldContext.getFormattedValue());
					break;
				default:
				}

				if (recipientField != null) {
					try {
						recipientField.set(interceptorContext.getForm(), newValue);
					} catch (final Exception e) {
						LOG
								.error(
										"Setting recipient field failed  Struts action="
												+ interceptorContext.getAction()
														.getClass()
												+ "  form class="
												+ interceptorContext.getForm()
														.getClass()
												+ "  field="
												+ fieldContext
														.getAnnotatedFieldName()
												+ "  annotation="
												+ fieldContext.getConfiguredPolicy()
														.getAnnotation()
														.annotationType()
												+ "  formatted value="
												+ fieldContext
														.getFormattedValue()
												+ "  recipient field="
												+ recipientField.getName()
												+ "  value to set=" + newValue,
										e);
					}
				}
			}
		}
	}

	/**
	 * Converts the formatted string into a collection for AUTO, DEFAULT and PAIR fields. The
	 * converter receives both the recipient field's declared collection type and its own element
	 * class. A successful result is written to the form. A failure, whether reported or thrown,
	 * goes through checkCollectionConversionMessage and is then recorded as a rejection.
	 */
	protected <T> void processCollectionConverter() {
		final InterceptorContext interceptorContext = InterceptorContext.getInstance();
		final FieldContext<T> fieldContext = FieldContext.getInstance();

		final String formattedValue = fieldContext.getFormattedValue();
		final CollectionConverter<?, T> collectionConverter = fieldContext
				.getConfiguredPolicy().getCollectionConverter();

		Field recipientField = null;

		switch (fieldContext.getConversionMode()) {
		case AUTO:
		case DEFAULT:
			recipientField = fieldContext.getFieldUsage().getField();
			break;
		case FILE:
		case NO_CONVERSION:
		case SET_ONLY:
			LOG.error("processConverter inexplicably called for file, no conversion, or"
					+ " set only  Struts action="
					+ interceptorContext.getAction().getClass()
					+ "  form class="
					+ interceptorContext.getForm().getClass()
					+ "  field=" + fieldContext.getAnnotatedFieldName());
			throw new IllegalArgumentException(
					"processConverter inexplicably called for no conversion");
		case PAIR:
			recipientField = fieldContext.getPairFieldUsage()
					.getUnformattedField();
			break;
		}

		// Read before the value checks because the skipped paths also need the collection type to
		// build an empty collection.
		final Class<?> recipientFieldClass = recipientField.getType();

		if ((formattedValue.length() > 0) || collectionConverter.getProcessNoValue()) {
			Collection<T> parsedCollectionValue = null;
			ConversionResult<T> conversionResult;
			// Non-empty but blank input, such as three spaces, passes the outer check but is not
			// converted here. It is skipped with an empty collection of the recipient's type.
			if ((formattedValue != null) && (formattedValue.trim().length() > 0)) {
				try {
					conversionResult = collectionConverter.convert(
							formattedValue, recipientFieldClass,
							collectionConverter.getRecipientClass());
				} catch (final Exception e) {
					LOG
							.error(
									"Converter failed  Struts action="
											+ interceptorContext.getAction().getClass()
											+ "  form class="
											+ interceptorContext.getForm().getClass()
											+ "  field="
											+ fieldContext.getAnnotatedFieldName()
											+ "  annotation="
											+ fieldContext.getConfiguredPolicy()
													.getAnnotation().annotationType()
											+ "  formatted value=" + formattedValue,
									e);
					// A throwing converter becomes an ordinary failure with a fixed error text.
					// The field still gets a message and a rejection, and the loop over the other
					// fields is not broken.
					conversionResult = ConversionResult
							.makeFailureWithMessageResult(
									"System failure with converter",
									MessageType.ERROR);
				}
			} else {
				conversionResult = ConversionResult
						.makeSkippedCollectionResult(makeCollectionForRecipient(recipientFieldClass));
			}

			fieldContext.setConversionResult(conversionResult);
			parsedCollectionValue = conversionResult
					.getParsedCollectionValue();
			fieldContext.setParsedCollectionValue(parsedCollectionValue);
			if (conversionResult.getSuccess()) {
				try {
					recipientField.set(interceptorContext.getForm(),
							parsedCollectionValue);
				} catch (final Exception e) {
					LOG
							.error(
									"Setting recipient field failed  Struts action="
											+ interceptorContext.getAction()
													.getClass()
											+ "  form class="
											+ interceptorContext.getForm()
													.getClass()
											+ "  field="
											+ fieldContext.getAnnotatedFieldName()
											+ "  annotation="
											+ fieldContext
													.getConfiguredPolicy()
													.getAnnotation()
													.annotationType()
											+ "  formatted value="
											+ fieldContext.getFormattedValue()
											+ "  recipient field="
											+ recipientField.getName()
											+ "  value to set="
											+ parsedCollectionValue, e);
					// A failed write turns a successful conversion into a plain failure, so the
					// message and rejection steps below still run.
					conversionResult = ConversionResult.makeFailureResult();
				}
			}

			// Stored again because the write may have replaced the result with a failure.
			fieldContext.setConversionResult(conversionResult);

			checkCollectionConversionMessage();
			if (!conversionResult.getSuccess()) {
				processCollectionConversionRejection();
			}
		} else {
			// Empty input with a converter that skips empty values leaves the form field
			// untouched. A skipped result holding an empty collection is still stored for the
			// later steps.
			final ConversionResult<T> conversionResult = ConversionResult
					.makeSkippedCollectionResult(makeCollectionForRecipient(recipientFieldClass));
			fieldContext.setConversionResult(conversionResult);
		}
	}

	/**
	 * Records a Struts conversion error under the annotated field name, holding the formatted
	 * string and the converter's element class. This happens only for AUTO and DEFAULT fields;
	 * other modes record nothing here.
	 */
	protected <T> void processCollectionConversionRejection() {
		final InterceptorContext interceptorContext = InterceptorContext
				.getInstance();
		final FieldContext<T> fieldContext = FieldContext.getInstance();

		final String formattedValue = fieldContext.getFormattedValue();

		final Class<T> recipientClass = fieldContext
				.getConfiguredPolicy().getCollectionConverter()
				.getRecipientClass();

		switch (fieldContext.getConversionMode()) {
		case AUTO:
		case DEFAULT:
			final Map<String, ConversionData> conversionErrors = interceptorContext
					.getInvocation().getInvocationContext()
					.getConversionErrors();
			conversionErrors.put(fieldContext.getAnnotatedFieldName(),
					new ConversionData(formattedValue, recipientClass));
			break;
		default:
		}
	}

	/**
	 * Runs the current collection adjuster when conversion succeeded with a non-null collection,
	 * or when the adjuster asks to run regardless. The adjusted collection is then written to the
	 * recipient field. Any exception, including one from resolving or writing the field, is
	 * logged, and the remaining adjusters still run.
	 */
	protected <T> void processCollectionPostConversionAdjuster() {
		final InterceptorContext interceptorContext = InterceptorContext
				.getInstance();
		final FieldContext<T> fieldContext = FieldContext.getInstance();

		final ConversionResult<T> conversionResult = fieldContext
				.getConversionResult();

		final CollectionPostConversionAdjuster<?, T> collectionPostConversionAdjuster = fieldContext
				.getConfiguredPolicy().getCollectionPostConversionAdjuster();

		if ((conversionResult.getSuccess() && (conversionResult
				.getParsedCollectionValue() != null))
				|| collectionPostConversionAdjuster.getProcessNoValue()) {
			try {
				final Collection<T> newValue = collectionPostConversionAdjuster
						.adjust(fieldContext.getParsedCollectionValue());

				fieldContext.setParsedCollectionValue(newValue);

				final Field recipientField = getRecipientFieldForConversionMode();
				recipientField.set(interceptorContext.getForm(), newValue);
			} catch (final Exception e) {
				LOG
						.error(
								"Collection post-conversion adjuster failed  Struts action="
										+ interceptorContext.getAction()
												.getClass()
										+ "  form class="
										+ interceptorContext.getForm()
												.getClass()
										+ "  field="
										+ fieldContext.getAnnotatedFieldName()
										+ "  annotation="
										+ fieldContext.getConfiguredPolicy()
												.getAnnotation()
												.annotationType()
										+ "  unformatted value="
										+ fieldContext
												.getParsedCollectionValue(), e);
			}
		}
	}

	/**
	 * Validates the converted collection under the same run condition as the collection adjuster.
	 * A validator that does not run yields success, so it never rejects the field. A thrown
	 * exception becomes a failure with a fixed text.
	 */
	protected <T> void processCollectionPostConversionValidator() {
		final InterceptorContext interceptorContext = InterceptorContext
				.getInstance();
		final FieldContext<T> fieldContext = FieldContext.getInstance();

		final ConversionResult<T> conversionResult = fieldContext
				.getConversionResult();

		final CollectionPostConversionValidator<?, T> collectionPostConversionValidator = fieldContext
				.getConfiguredPolicy().getCollectionPostConversionValidator();

		if ((conversionResult.getSuccess() && (conversionResult
				.getParsedCollectionValue() != null))
				|| collectionPostConversionValidator.getProcessNoValue()) {
			ValidationResult validationResult;
			try {
				validationResult = collectionPostConversionValidator
						.validate(fieldContext.getParsedCollectionValue());
			} catch (final Exception e) {
				LOG
						.error(
								"Post-conversion validator failed  Struts action="
										+ interceptorContext.getAction()
												.getClass()
										+ "  form class="
										+ interceptorContext.getForm()
												.getClass()
										+ "  field="
										+ fieldContext.getAnnotatedFieldName()
										+ "  annotation="
										+ fieldContext.getConfiguredPolicy()
												.getAnnotation()
												.annotationType()
										+ "  unformatted value="
										+ fieldContext.getParsedValue(), e);
				validationResult = ValidationResult
						.makeFailureWithMessageResult(
								"System failure with validator", MessageType.ERROR);
			}

			fieldContext.setValidationResult(validationResult);
			// Set after the result is stored. The context holds the same object, so
			// processFormField sees the flag when it decides whether to stop.
			validationResult.setShortCircuit(collectionPostConversionValidator
					.getShortCircuit());

			checkCollectionPostConversionMessage();
		} else {
			fieldContext.setValidationResult(ValidationResult.makeSuccessResult());
		}
	}

	/**
	 * Hook for a field whose collection post-conversion validation failed. It does nothing in this
	 * class.
	 */
	protected <T> void processCollectionPostConversionRejection() {

	}

	/**
	 * Converts the formatted string into the recipient field's declared type with the current
	 * converter. The parsed value is stored in the context and, on success, written to the form. A
	 * failure from the converter, a thrown exception or a failed write is reported through
	 * checkConversionMessage and then passed to processConversionRejection.
	 */
	protected <T> void processConverter() {
		final InterceptorContext interceptorContext = InterceptorContext
				.getInstance();
		final FieldContext<T> fieldContext = FieldContext.getInstance();

		final String formattedValue = fieldContext.getFormattedValue();

		final Converter<?, T> converter = fieldContext
				.getConfiguredPolicy().getConverter();

		// Three cases. Empty input with a converter that skips empty values leaves the field
		// alone. Blank input such as two spaces with that converter is skipped but still written.
		// Any other input, or a converter that processes empty values, is converted.
		if ((formattedValue.length() > 0) || converter.getProcessNoValue()) {
			final Field recipientField = getRecipientFieldForConversionMode();
			// The recipient class passed to convert is the field's declared type, not the
			// converter's own recipient class.
			@SuppressWarnings("unchecked")
			final Class<T> recipientClass = (Class<T>) recipientField.getType();

			T parsedValue = null;

			ConversionResult<T> conversionResult;
			if ((formattedValue.trim().length() > 0) || converter.getProcessNoValue()) {
				try {
					conversionResult = converter.convert(formattedValue,
							recipientClass);
				} catch (final Exception e) {
					LOG
							.error(
									"Converter failed  Struts action="
											+ interceptorContext.getAction().getClass()
											+ "  form class="
											+ interceptorContext.getForm().getClass()
											+ "  field="
											+ fieldContext.getAnnotatedFieldName()
											+ "  annotation="
											+ fieldContext.getConfiguredPolicy()
													.getAnnotation().annotationType()
											+ "  formatted value=" + formattedValue,
									e);
					conversionResult = ConversionResult
							.makeFailureWithMessageResult(
									"System failure with converter",
									MessageType.ERROR);
				}
			} else {
				// makeSkippedResult reports success with a null value, so the write below sets the
				// recipient field to null.
				conversionResult = ConversionResult.makeSkippedResult();
			}

			fieldContext.setConversionResult(conversionResult);
			parsedValue = conversionResult.getParsedValue();
			fieldContext.setParsedValue(parsedValue);
			if (conversionResult.getSuccess()) {
				try {
					recipientField.set(interceptorContext.getForm(), parsedValue);
				} catch (final Exception e) {
					LOG
							.error(
									"Setting recipient field failed  Struts action="
											+ interceptorContext.getAction()
													.getClass()
											+ "  form class="
											+ interceptorContext.getForm()
													.getClass()
											+ "  field="
											+ fieldContext.getAnnotatedFieldName()
											+ "  annotation="
											+ fieldContext
													.getConfiguredPolicy()
													.getAnnotation()
													.annotationType()
											+ "  formatted value="
											+ fieldContext.getFormattedValue()
											+ "  recipient field="
											+ recipientField.getName()
											+ "  value to set=" + parsedValue, e);
					// A failed write turns a successful conversion into a plain failure, so the
					// rejection path below still runs.
					conversionResult = ConversionResult.makeFailureResult();
				}
			}

			fieldContext.setConversionResult(conversionResult);

			checkConversionMessage();
			if (!conversionResult.getSuccess()) {
				processConversionRejection();
			}
		} else {
			// The form field keeps its prior value. A skipped result is stored so that
			// processFormField and the post-conversion steps have a result to read.
			final ConversionResult<T> conversionResult = ConversionResult
					.makeSkippedResult();
			fieldContext.setConversionResult(conversionResult);
		}
	}

	/**
	 * Records a Struts conversion error for AUTO and DEFAULT fields, holding the formatted string
	 * and the converter's recipient class. Other modes record nothing here.
	 */
	protected <T> void processConversionRejection() {
		final InterceptorContext interceptorContext = InterceptorContext
				.getInstance();
		final FieldContext<T> fieldContext = FieldContext.getInstance();

		final String formattedValue = fieldContext.getFormattedValue();

		final Class<T> recipientClass = fieldContext
				.getConfiguredPolicy().getConverter().getRecipientClass();

		switch (fieldContext.getConversionMode()) {
		case AUTO:
		case DEFAULT:
			final Map<String, ConversionData> conversionErrors = interceptorContext
					.getInvocation().getInvocationContext()
					.getConversionErrors();
			conversionErrors.put(fieldContext.getAnnotatedFieldName(),
					new ConversionData(formattedValue, recipientClass));
			break;
		default:
		}
	}

	/**
	 * Fills a file field from an uploaded-file parameter without running any policy. An array
	 * field gets one File per upload, a collection field gets each upload's content added, and a
	 * single field gets the first upload's content. With no parameter, or a parameter not holding
	 * UploadedFile[], the result is an empty array, an empty collection or null.
	 */
	protected void processFileFormField() throws IllegalArgumentException,
			IllegalAccessException {
		final InterceptorContext interceptorContext = InterceptorContext
				.getInstance();
		final FieldContext<?> fieldContext = FieldContext.getInstance();

		final FieldUsage<?> fieldUsage = fieldContext.getFieldUsage();

		if (fieldUsage.getArray()) {
			File[] fileArrayValue;

			fileArrayValue = new File[0];
			if ((fieldContext.getParameter() != null)
					&& (fieldContext.getParameter().getObject() instanceof UploadedFile[])) {
				final UploadedFile[] uploadedFiles = (UploadedFile[]) fieldContext
						.getParameter().getObject();
				fileArrayValue = new File[uploadedFiles.length];
				int i = 0;
				for (final UploadedFile uploadedFile : uploadedFiles) {
					// Each upload's content is cast to File and stored at the same index, so the
					// array keeps upload order.
					fileArrayValue[i] = (File) uploadedFile.getContent();
					i++;
				}
			}

			fieldContext.getFieldUsage().getField().set(
					interceptorContext.getForm(), fileArrayValue);
		} else if (fieldUsage.getCollection()) {
			final Collection<File> fileCollectionValue = makeCollectionForRecipient(fieldUsage
					.getField().getType());

			if ((fieldContext.getParameter() != null)
					&& (fieldContext.getParameter().getObject() instanceof UploadedFile[])) {
				final UploadedFile[] uploadedFiles = (UploadedFile[]) fieldContext
						.getParameter().getObject();

				for (final UploadedFile uploadedFile : uploadedFiles) {
					fileCollectionValue.add((File) uploadedFile.getContent());
				}
			}

			fieldContext.getFieldUsage().getField().set(
					interceptorContext.getForm(), fileCollectionValue);
		} else {
			File fileValue = null;

			if ((fieldContext.getParameter() != null)
					&& (fieldContext.getParameter().getObject() instanceof UploadedFile[])) {
				final UploadedFile[] uploadedFiles = (UploadedFile[]) fieldContext
						.getParameter().getObject();
				// For a single field, any uploads after the first are ignored.
				if (uploadedFiles.length > 0) {
					fileValue = (File) uploadedFiles[0].getContent();
				}
			}

			fieldContext.getFieldUsage().getField().set(
					interceptorContext.getForm(), fileValue);
		}
	}

	/**
	 * Runs the policy pipeline for AUTO, DEFAULT, NO_CONVERSION and PAIR fields. The string passes
	 * through every adjuster, then every non-conversion validator; NO_CONVERSION stops there, and
	 * any validation failure stops conversion. Otherwise the single converter runs, or the
	 * collection converter if there is none. Only a successful conversion goes on to the matching
	 * post-conversion adjusters and validators.
	 */
	protected <T> void processFormField() throws IllegalArgumentException,
			IllegalAccessException {
		final InterceptorContext interceptorContext = InterceptorContext
				.getInstance();
		final FieldContext<T> fieldContext = FieldContext.getInstance();

		String formattedValue;

		if ((fieldContext.getParameter() != null)
				&& (fieldContext.getParameter().getValue() != null)) {
			formattedValue = fieldContext.getParameter().getValue();
		} else {
			// A missing parameter becomes an empty string, so every later length check treats
			// absence and an empty submission alike.
			formattedValue = "";
		}

		fieldContext.setFormattedValue(formattedValue);

		// NO_CONVERSION and PAIR store the raw string before any adjusting, so the form holds it
		// even if a later stage rejects the value.
		switch (fieldContext.getConversionMode()) {
		case NO_CONVERSION:
			fieldContext.getFieldUsage().getField().set(
					interceptorContext.getForm(), formattedValue);
			break;
		case PAIR:
			fieldContext.getPairFieldUsage().getFormattedField().set(
					interceptorContext.getForm(), formattedValue);
			break;
		default:
		}

		final AnnotationEntries<T> annotationEntries = fieldContext
				.getAnnountationEntries();

		fieldContext.setStep(FieldStep.ADJUSTING);
		for (final ConfiguredPolicy<T> adjuster : annotationEntries
				.getAdjusters()) {
			fieldContext.setConfiguredPolicy(adjuster);
			processAdjuster();
		}

		fieldContext.setStep(FieldStep.NON_CONVERSION_VALIDATING);
		boolean rejected = false;
		// All validators run unless one fails with short-circuit set. Example: if A fails without
		// short-circuit and B passes, both run and the field is rejected. If A fails with
		// short-circuit set, B never runs.
		for (final ConfiguredPolicy<T> annotationUsageResult : annotationEntries
				.getValidators()) {
			fieldContext.setConfiguredPolicy(annotationUsageResult);
			processNonConversionValidator();

			final ValidationResult validationResult = fieldContext
					.getValidationResult();

			if (!validationResult.getSuccess()) {
				rejected = true;
			}

			if (!validationResult.getSuccess() && validationResult.getShortCircuit()) {
				break;
			}
		}

		// A NO_CONVERSION field stops here whether or not it was rejected, so it never reaches
		// processNonConversionRejection.
		if (fieldContext.getConversionMode() == ConversionMode.NO_CONVERSION) {
			return;
		}

		if (rejected) {
			processNonConversionRejection();
			return;
		}

		// A single-value converter takes precedence. With neither converter, rejected stays false
		// and the post-conversion stages find nothing to run.
		if (annotationEntries.getConverter() != null) {
			fieldContext.setStep(FieldStep.CONVERTING);
			fieldContext.setConfiguredPolicy(annotationEntries.getConverter());
			processConverter();

			final ConversionResult<T> conversionResult = fieldContext
					.getConversionResult();
			rejected = !conversionResult.getSuccess();
		} else if (annotationEntries.getCollectionConverter() != null) {
			fieldContext.setStep(FieldStep.CONVERTING);
			fieldContext.setConfiguredPolicy(annotationEntries
					.getCollectionConverter());
			processCollectionConverter();

			final ConversionResult<T> conversionResult = fieldContext
					.getConversionResult();
			rejected = !conversionResult.getSuccess();
		}

		if (rejected) {
			return;
		}

		// Post-conversion policies follow the kind of converter that ran: single-value ones after
		// a Converter, collection ones after a CollectionConverter.
		fieldContext.setStep(FieldStep.POST_CONVERSION_ADJUSTING);
		if (annotationEntries.getConverter() != null) {
			for (final ConfiguredPolicy<T> adjuster : annotationEntries
					.getPostConversionAdjusters()) {
				fieldContext.setConfiguredPolicy(adjuster);
				processPostConversionAdjuster();
			}
		} else if (annotationEntries.getCollectionConverter() != null) {
			for (final ConfiguredPolicy<T> adjuster : annotationEntries
					.getCollectionPostConversionAdjusters()) {
				fieldContext.setConfiguredPolicy(adjuster);
				processCollectionPostConversionAdjuster();
			}
		}

		fieldContext.setStep(FieldStep.POST_CONVERSION_VALIDATING);
		if (annotationEntries.getConverter() != null) {
			for (final ConfiguredPolicy<T> annotationUsageResult : annotationEntries
					.getPostConversionValidators()) {
				fieldContext.setConfiguredPolicy(annotationUsageResult);
				processPostConversionValidator();

				final ValidationResult validationResult = fieldContext
						.getValidationResult();

				if (!validationResult.getSuccess()) {
					rejected = true;
				}

				if (!validationResult.getSuccess() && validationResult.getShortCircuit()) {
					break;
				}
			}

			if (rejected) {
				processPostConversionRejection();
			}
		} else if (annotationEntries.getCollectionConverter() != null) {
			for (final ConfiguredPolicy<T> annotationUsageResult : annotationEntries
					.getCollectionPostConversionValidators()) {
				fieldContext.setConfiguredPolicy(annotationUsageResult);
				processCollectionPostConversionValidator();

				final ValidationResult validationResult = fieldContext
						.getValidationResult();

				if (!validationResult.getSuccess()) {
					rejected = true;
				}

				if (!validationResult.getSuccess() && validationResult.getShortCircuit()) {
					break;
				}
			}

			if (rejected) {
				processCollectionPostConversionRejection();
			}
		}
	}

	/**
	 * Hands the allowed parameters left after all field loops to the form, if it implements Form,
	 * as a map of names to string values. Names the form reports as processed or failed are
	 * removed from the allowed parameters. Each failed name is also recorded as a Struts
	 * conversion error holding its original string, with String as the target type. A form that is
	 * not a Form only causes a debug log.
	 */
	protected void processManualConversionFormFields() {
		final InterceptorContext interceptorContext = InterceptorContext
				.getInstance();
		final HttpParameters httpParameters = interceptorContext
				.getAllowedRequestParameters();

		// Skipped entirely when the field loops consumed every parameter.
		if (!httpParameters.isEmpty()) {
			final Object form = interceptorContext.getForm();

			if (form instanceof Form) {
				final Map<String, String> unprocessedParameters = new HashMap<String, String>();

				for (final Map.Entry<String, Parameter> entry : httpParameters
						.entrySet()) {
					unprocessedParameters.put(entry.getKey(), entry.getValue()
							.getValue());
				}

				@SuppressWarnings("rawtypes")
				final Form manualFormFieldConverter = (Form) form;

				final ManualParameterConversionResult manualParameterConversionResults = manualFormFieldConverter
						.manualParameterConvert(unprocessedParameters,
								interceptorContext.getValidationAware(),
								interceptorContext.getTextProvider());

				for (final String parameterName : manualParameterConversionResults
						.getProcessedParameterNames()) {
					// Processed names leave the allowed set too, so the set ends up holding only
					// the names the form did not handle.
					httpParameters.remove(parameterName);
				}

				// Collected separately and merged with putAll. Conversion errors under other names
				// remain, while an earlier entry with the same name is replaced.
				final Map<String, ConversionData> conversionErrors = new HashMap<String, ConversionData>();

				for (final String parameterName : manualParameterConversionResults
						.getFailedParameterNames()) {
					httpParameters.remove(parameterName);
					conversionErrors.put(parameterName, new ConversionData(
							unprocessedParameters.get(parameterName), String.class));
				}

				interceptorContext.setAllowedRequestParameters(httpParameters);
				interceptorContext.getInvocation().getInvocationContext()
						.getConversionErrors().putAll(conversionErrors);
			} else {
				LOG
						.debug("Unprocessed request parameters found but form does not support Form  Struts action="
								+ interceptorContext.getAction().getClass()
								+ "  form class="
								+ interceptorContext.getForm().getClass()
								+ "  unprocessed parameters="
								+ httpParameters);
			}
		}
	}

	/**
	 * Records a Struts conversion error for AUTO and DEFAULT fields, holding the formatted string
	 * and the field's declared type. The declared type is used because no converter has run at
	 * this point.
	 */
	protected <T> void processNonConversionRejection() {
		final InterceptorContext interceptorContext = InterceptorContext
				.getInstance();
		final FieldContext<T> fieldContext = FieldContext.getInstance();

		switch (fieldContext.getConversionMode()) {
		case AUTO:
		case DEFAULT:
			final Map<String, ConversionData> conversionErrors = interceptorContext
					.getInvocation().getInvocationContext()
					.getConversionErrors();
			conversionErrors.put(fieldContext.getAnnotatedFieldName(),
					new ConversionData(fieldContext.getFormattedValue(),
							fieldContext.getFieldUsage().getField().getType()));
			break;
		default:
		}
	}

	/**
	 * Validates the formatted string with the current validator. An empty string passes without
	 * calling the validator unless the validator asks to see empty values. A thrown exception
	 * becomes a failure with a fixed text, and the validator's short-circuit flag is copied onto
	 * the result before the message is reported.
	 */
	protected <T> void processNonConversionValidator() {
		final InterceptorContext interceptorContext = InterceptorContext.getInstance();
		final FieldContext<T> fieldContext = FieldContext.getInstance();

		final ConfiguredPolicy<T> nonConversionConfiguredPolicy = fieldContext.getConfiguredPolicy();
		final NonConversionValidator<?> nonConversionValidator = nonConversionConfiguredPolicy
				.getNonConversionValidator();

		final String formattedValue = fieldContext.getFormattedValue();

		if ((formattedValue.length() <= 0)
				&& !nonConversionValidator.getProcessNoValue()) {
			fieldContext.setValidationResult(ValidationResult.makeSuccessResult());
		} else {
			ValidationResult validationResult;

			try {
				validationResult = nonConversionValidator.validate(formattedValue);
			} catch (final Exception e) {
				LOG
						.error(
								"Non-conversion validator failed  Struts action="
										+ interceptorContext.getAction().getClass()
										+ "  form class="
										+ interceptorContext.getForm().getClass()
										+ "  field="
										+ fieldContext.getAnnotatedFieldName()
										+ "  annotation="
										+ fieldContext.getConfiguredPolicy()
												.getAnnotation().annotationType()
										+ "  formatted value=" + formattedValue, e);
				validationResult = ValidationResult
						.makeFailureWithMessageResult(
								"System failure with validator", MessageType.ERROR);
			}

			fieldContext.setValidationResult(validationResult);
			validationResult.setShortCircuit(nonConversionValidator
					.getShortCircuit());

			checkNonConversionMessage();
		}
	}

	/**
	 * Hook for a field whose single-value post-conversion validation failed. It does nothing in
	 * this class.
	 */
	protected <T> void processPostConversionRejection() {

	}

	/**
	 * Replaces the parsed value with the adjuster's output and writes it to the recipient field.
	 * This runs when conversion succeeded with a non-null value, or when the adjuster asks to run
	 * on no value. If the adjuster throws, the parsed value and the field stay as they were and
	 * the error is logged. Each later adjuster still runs.
	 */
	protected <T> void processPostConversionAdjuster() {
		final InterceptorContext interceptorContext = InterceptorContext.getInstance();
		final FieldContext<T> fieldContext = FieldContext.getInstance();
		final ConversionResult<T> conversionResult = fieldContext
				.getConversionResult();

		final PostConversionAdjuster<?, T> postConversionAdjuster = fieldContext
				.getConfiguredPolicy().getPostConversionAdjuster();

		if ((conversionResult.getSuccess() && (conversionResult.getParsedValue() != null))
				|| postConversionAdjuster.getProcessNoValue()) {
			try {
				final T newValue = postConversionAdjuster.adjust(fieldContext
						.getParsedValue());

				fieldContext.setParsedValue(newValue);

				final Field recipientField = getRecipientFieldForConversionMode();
				recipientField.set(interceptorContext.getForm(), newValue);
			} catch (final Exception e) {
				LOG
						.error(
								"Post-conversion adjuster failed  Struts action="
										+ interceptorContext.getAction()
												.getClass()
										+ "  form class="
										+ interceptorContext.getForm()
												.getClass()
										+ "  field="
										+ fieldContext.getAnnotatedFieldName()
										+ "  annotation="
										+ fieldContext.getConfiguredPolicy()
												.getAnnotation()
												.annotationType()
										+ "  unformatted value="
										+ fieldContext.getParsedValue(), e);
			}
		}
	}

	/**
	 * Validates the parsed value under the same run condition as the post-conversion adjuster; a
	 * validator that does not run yields success. A thrown exception becomes a failure with a
	 * fixed text. The validator's short-circuit flag is copied onto the result before the message
	 * is checked.
	 */
	protected <T> void processPostConversionValidator() {
		final InterceptorContext interceptorContext = InterceptorContext
				.getInstance();
		final FieldContext<T> fieldContext = FieldContext.getInstance();
		final ConversionResult<T> conversionResult = fieldContext
				.getConversionResult();

		final PostConversionValidator<?, T> postConversionValidator = fieldContext
				.getConfiguredPolicy().getPostConversionValidator();

		if ((conversionResult.getSuccess() && (conversionResult.getParsedValue() != null))
				|| postConversionValidator.getProcessNoValue()) {
			ValidationResult validationResult;
			try {
				validationResult = postConversionValidator
						.validate(fieldContext.getParsedValue());
			} catch (final Exception e) {
				LOG
						.error(
								"Post-conversion validator failed  Struts action="
										+ interceptorContext.getAction()
												.getClass()
										+ "  form class="
										+ interceptorContext.getForm()
												.getClass()
										+ "  field="
										+ fieldContext.getAnnotatedFieldName()
										+ "  annotation="
										+ fieldContext.getConfiguredPolicy()
												.getAnnotation()
												.annotationType()
										+ "  unformatted value="
										+ fieldContext.getParsedValue(), e);
				validationResult = ValidationResult
						.makeFailureWithMessageResult(
								"System failure with validator", MessageType.ERROR);
			}

			fieldContext.setValidationResult(validationResult);
			validationResult.setShortCircuit(postConversionValidator
					.getShortCircuit());

			checkPostConversionMessage();
		} else {
			fieldContext.setValidationResult(ValidationResult.makeSuccessResult());
		}
	}

	/**
	 * Copies the raw parameter strings into the field without adjusting, validating or converting.
	 * An array or collection field gets all values, and any other field gets the single value.
	 * When the parameter is absent the field gets an empty array, an empty collection or an empty
	 * string.
	 */
	protected void processSetOnlyFormField() throws IllegalArgumentException,
			IllegalAccessException {
		final InterceptorContext interceptorContext = InterceptorContext.getInstance();
		final FieldContext<?> fieldContext = FieldContext.getInstance();
		final FieldUsage<?> fieldUsage = fieldContext.getFieldUsage();

		if (fieldUsage.getArray()) {
			String[] formattedArrayValue;

			if ((fieldContext.getParameter() != null)
					&& (fieldContext.getParameter().getMultipleValues() != null)) {
				formattedArrayValue = fieldContext.getParameter()
						.getMultipleValues();
			} else {
				formattedArrayValue = new String[0];
			}

			fieldContext.getFieldUsage().getField().set(
					interceptorContext.getForm(), formattedArrayValue);
		} else if (fieldUsage.getCollection()) {
			final Collection<String> formattedCollectionValue = makeCollectionForRecipient(fieldUsage
					.getField().getType());
			if ((fieldContext.getParameter() != null)
					&& (fieldContext.getParameter().getMultipleValues() != null)) {
				for (final String formattedValue : fieldContext.getParameter()
						.getMultipleValues()) {
					formattedCollectionValue.add(formattedValue);
				}
			}
			fieldContext.getFieldUsage().getField().set(
					interceptorContext.getForm(), formattedCollectionValue);
		} else {
			String formattedValue;

			if ((fieldContext.getParameter() != null)
					&& (fieldContext.getParameter().getValue() != null)) {
				formattedValue = fieldContext.getParameter().getValue();
			} else {
				formattedValue = "";
			}

			fieldContext.getFieldUsage().getField().set(
					interceptorContext.getForm(), formattedValue);
		}
	}

	/**
	 * Loads the field context for one field and calls setAccessible on the target fields, so later
	 * reflective writes can reach private fields. For PAIR both halves are opened, and the
	 * formatted name becomes the annotated name used for field errors.
	 */
	protected <T> void startFieldContext(
			final ConversionMode conversionMode,
			final Parameter parameter,
			final FieldUsage<T> fieldUsage,
			final PairFieldUsage<T> pairFieldUsage) {
		final FieldContext<T> fieldContext = FieldContext.getInstance();

		fieldContext.setConversionMode(conversionMode);
		fieldContext.setParameter(parameter);
		fieldContext.setFieldUsage(fieldUsage);
		fieldContext.setPairFieldUsage(pairFieldUsage);
		switch (conversionMode) {
		case AUTO:
		case DEFAULT:
		case FILE:
		case NO_CONVERSION:
		case SET_ONLY:
			fieldContext.setAnnountationEntries(fieldUsage
					.getAnnountationEntries());
			fieldContext.setAnnotatedFieldName(fieldUsage.getName());
			fieldUsage.getField().setAccessible(true);
			break;
		case PAIR:
			fieldContext.setAnnountationEntries(pairFieldUsage
					.getAnnountationEntries());
			fieldContext.setAnnotatedFieldName(pairFieldUsage
					.getFormattedName());
			pairFieldUsage.getUnformattedField().setAccessible(true);
			pairFieldUsage.getFormattedField().setAccessible(true);
			break;
		}
	}

	/**
	 * Derives the request-wide roles from the action. Its TextProvider and ValidationAware sides
	 * are each null when the action does not implement them. The form is read from getModel once,
	 * here.
	 */
	protected void startInterceptorContext(final ActionInvocation invocation) {
		final InterceptorContext interceptorContext = InterceptorContext.getInstance();

		interceptorContext.setInvocation(invocation);

		final Object action = invocation.getAction();
		interceptorContext.setAction(action);
		if (action instanceof TextProvider) {
			interceptorContext.setTextProvider((TextProvider) action);
		} else {
			interceptorContext.setTextProvider(null);
		}
		if (action instanceof ValidationAware) {
			interceptorContext.setValidationAware((ValidationAware) action);
		} else {
			interceptorContext.setValidationAware(null);
		}

		interceptorContext.setModelDriven(action instanceof ModelDriven);
		if (interceptorContext.getModelDriven()) {
			interceptorContext.setForm(((ModelDriven<?>) action).getModel());
		} else {
			interceptorContext.setForm(action);
		}
	}

	/**
	 * Seeds the allowed parameters from the invocation context's parameters, or with an empty set
	 * when there are none. filterRequestParameters then narrows this set.
	 */
	@SuppressWarnings("unchecked")
	protected void updateRequestParameters() {
		final InterceptorContext interceptorContext = InterceptorContext.getInstance();

		final ActionInvocation invocation = interceptorContext.getInvocation();

		if (invocation.getInvocationContext().getParameters() != null) {
			interceptorContext.setAllowedRequestParameters(HttpParameters.create(
							invocation.getInvocationContext().getParameters()).build());
		} else {
			interceptorContext.setAllowedRequestParameters( HttpParameters.create().build());
		}
	}

	/**
	 * Falls back to the shared DefaultPolicyLookup when no lookup was set; a lookup set beforehand
	 * is kept.
	 */
	protected void validateInit() {
		if (policyLookup == null) {
			policyLookup = DefaultPolicyLookup.getInstance();
		}
	}

	/**
	 * Does nothing when the action is not ValidationAware, like the other write methods below.
	 */
	protected void writeFieldError(final ValidationAware validationAware,
			final String fieldName, final String message) {
		if (validationAware != null) {
			validationAware.addFieldError(fieldName, message);
		}
	}

	protected void writeGeneralError(final ValidationAware validationAware,
			final String message) {
		if (validationAware != null) {
			validationAware.addActionError(message);
		}
	}

	protected void writeInfoMessage(final ValidationAware validationAware,
			final String message) {
		if (validationAware != null) {
			validationAware.addActionMessage(message);
		}
	}

	/**
	 * Warnings go to addActionWarning only for ValidationAware2 actions. Any other ValidationAware
	 * action receives them as ordinary action messages.
	 */
	protected void writeWarningMessage(final ValidationAware validationAware,
			final String message) {
		if (validationAware != null && validationAware instanceof ValidationAware2) {
			((ValidationAware2) validationAware).addActionWarning(message);
		} else if (validationAware != null) {
			validationAware.addActionMessage(message);
		}
	}

	public int getParamNameMaxLength() {
		return paramNameMaxLength;
	}

	/**
	 * Takes effect on the next filterRequestParameters call. The value is not range-checked, so
	 * zero or a negative number drops every parameter name.
	 */
	public void setParamNameMaxLength(final int paramNameMaxLength) {
		this.paramNameMaxLength = paramNameMaxLength;
	}

	public PolicyLookup getPolicyLookup() {
		return policyLookup;
	}

	/**
	 * Changes how fields are categorised on later validate calls. Setting null makes validateInit
	 * restore the default lookup.
	 */
	public void setPolicyLookup(final PolicyLookup policyLookup) {
		this.policyLookup = policyLookup;
	}

	public boolean getProcessUnreferencedFields() {
		return processUnreferencedFields;
	}

	public void setProcessUnreferencedFields(
			final boolean processUnreferencedFields) {
		this.processUnreferencedFields = processUnreferencedFields;
	}

	/**
	 * Entry point, run once per request on the current thread. The interceptor context must be
	 * published before any step runs. Parameters are filtered before categorising because the
	 * post-categorise filter looks names up in them. Categories are then processed in a fixed
	 * order, and an error in one field is logged without stopping the others.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void validate() {
		validateInit();

		final InterceptorContext interceptorContext = makeInterceptorContext();

		try {
			InterceptorContext.setInstance(interceptorContext);

			interceptorContext.setStep(InterceptorStep.START);

			startInterceptorContext(ActionContext.getContext()
					.getActionInvocation());

			final Object form = interceptorContext.getForm();

			interceptorContext.setStep(InterceptorStep.PARAMETER_FILTERING);

			updateRequestParameters();
			filterRequestParameters();

			final HttpParameters allowedRequestParameters = interceptorContext
					.getAllowedRequestParameters();

			interceptorContext.setStep(InterceptorStep.ANNOTATION_PARSING);

			// Annotation parsing runs in order: all properties, then plausible form fields, then
			// the pre-categorise hook, categorisation and the post-categorise filter.
			final Collection<Field> allFields = getProperties(form.getClass());
			Collection<Field> formFields = getFormFields(allFields);
			formFields = filterFormFieldsPreCategorise(formFields);
			categoriseFields(formFields);
			filterFormFieldsPostCategorise();

			interceptorContext.setStep(InterceptorStep.FIELD_PROCESSING);

			// Each loop takes the parameter matching the field name, removes it from the allowed
			// set and runs the field with a fresh context. The removal keeps that parameter away
			// from later categories and from manual conversion.
			for (final FieldUsage<?> fieldUsage : interceptorContext
					.getAutoParameterConversionFields()) {
				final Parameter parameter = allowedRequestParameters
						.get(fieldUsage.getName());
				allowedRequestParameters.remove(fieldUsage.getName());
				interceptorContext
						.setAllowedRequestParameters(allowedRequestParameters);

				FieldContext<?> fieldContext = null;
				try {
					fieldContext = makeFieldContext();
					FieldContext.setInstance(fieldContext);

					fieldContext.setStep(FieldStep.START);

					startFieldContext(ConversionMode.AUTO, parameter,
							fieldUsage, null);

					processFormField();
				} catch (final Exception e) {
					// A failure is logged with the action, form, field and parameter, and the loop
					// continues with the next field.
					LOG.error("Processing auto conversion field failed  Struts action="
							+ ActionContext.getContext().getActionName()
							+ "  form=" + form.getClass() + "  field="
							+ fieldUsage.getName() + "  parameter="
							+ parameter, e);
				} finally {
					if (fieldContext != null) {
						fieldContext.setStep(FieldStep.END);

						endFieldContext();
					}
				}
			}

			for (final FieldUsage<?> fieldUsage : interceptorContext
					.getDefaultParameterConversionFields()) {
				final Parameter parameter = allowedRequestParameters
						.get(fieldUsage.getName());
				allowedRequestParameters.remove(fieldUsage.getName());
				interceptorContext
						.setAllowedRequestParameters(allowedRequestParameters);

				try {
					final FieldContext<?> fieldContext = makeFieldContext();
					FieldContext.setInstance(fieldContext);

					startFieldContext(ConversionMode.DEFAULT, parameter,
							fieldUsage, null);

					processFormField();
				} catch (final Exception e) {
					LOG
							.error(
									"Processing no conversion field failed  Struts action="
											+ ActionContext.getContext()
													.getActionName() + "  form="
											+ form.getClass() + "  field="
											+ fieldUsage.getName()
											+ "  parameter=" + parameter, e);
				} finally {
					endFieldContext();
				}
			}

			for (final FieldUsage<?> fieldUsage : interceptorContext
					.getFileFields()) {
				final Parameter parameter = allowedRequestParameters
						.get(fieldUsage.getName());
				allowedRequestParameters.remove(fieldUsage.getName());
				interceptorContext
						.setAllowedRequestParameters(allowedRequestParameters);

				try {
					final FieldContext<?> fieldContext = makeFieldContext();
					FieldContext.setInstance(fieldContext);

					startFieldContext(ConversionMode.FILE, parameter,
							fieldUsage, null);

					processFileFormField();
				} catch (final Exception e) {
					LOG.error("Processing file field failed  Struts action="
							+ ActionContext.getContext().getActionName()
							+ "  form=" + form.getClass() + "  field="
							+ fieldUsage.getName() + "  parameter="
							+ parameter, e);
				} finally {
					endFieldContext();
				}
			}

			for (final FieldUsage<?> fieldUsage : interceptorContext
					.getNoConversionFields()) {
				final Parameter parameter = allowedRequestParameters
						.get(fieldUsage.getName());
				allowedRequestParameters.remove(fieldUsage.getName());
				interceptorContext
						.setAllowedRequestParameters(allowedRequestParameters);

				try {
					final FieldContext<?> fieldContext = makeFieldContext();
					FieldContext.setInstance(fieldContext);

					startFieldContext(ConversionMode.NO_CONVERSION, parameter,
							fieldUsage, null);

					processFormField();
				} catch (final Exception e) {
					LOG
							.error(
									"Processing no conversion field failed  Struts action="
											+ ActionContext.getContext()
													.getActionName() + "  form="
											+ form.getClass() + "  field="
											+ fieldUsage.getName()
											+ "  parameter=" + parameter, e);
				} finally {
					endFieldContext();
				}
			}

			for (final PairFieldUsage<?> pairFieldUsage : interceptorContext.getPairConversionFields()) {
				// A pair reads and removes its parameter under the formatted field's name.
				final Parameter parameter = allowedRequestParameters.get(pairFieldUsage.getFormattedName());
				allowedRequestParameters.remove(pairFieldUsage.getFormattedName());
				interceptorContext.setAllowedRequestParameters(allowedRequestParameters);

				try {
					final FieldContext<?> fieldContext = makeFieldContext();
					FieldContext.setInstance(fieldContext);

					startFieldContext(ConversionMode.PAIR, parameter, null, pairFieldUsage);
					processFormField();
				} catch (final Exception e) {
					LOG.error(
							"Processing pair conversion field failed  Struts action="
									+ ActionContext.getContext().getActionName()
									+ "  form=" + form.getClass()
									+ "  formatted field="
									+ pairFieldUsage.getFormattedName()
									+ "  unformatted field="
									+ pairFieldUsage.getUnformattedName()
									+ "  parameter=" + parameter, e);
				} finally {
					endFieldContext();
				}
			}

			for (final FieldUsage<?> fieldUsage : interceptorContext
					.getSetOnlyFields()) {
				final Parameter parameter = allowedRequestParameters
						.get(fieldUsage.getName());
				allowedRequestParameters.remove(fieldUsage.getName());
				interceptorContext
						.setAllowedRequestParameters(allowedRequestParameters);

				try {
					final FieldContext<?> fieldContext = makeFieldContext();
					FieldContext.setInstance(fieldContext);

					startFieldContext(ConversionMode.SET_ONLY, parameter,
							fieldUsage, null);

					processSetOnlyFormField();
				} catch (final Exception e) {
					LOG
							.error(
									"Processing set only field failed  Struts action="
											+ ActionContext.getContext()
													.getActionName() + "  form="
											+ form.getClass() + "  field="
											+ fieldUsage.getName()
											+ "  parameter=" + parameter, e);
				} finally {
					endFieldContext();
				}
			}

			// Manual conversion runs last, so it only sees parameters no field claimed. Its
			// exceptions are caught separately from the field loops.
			interceptorContext.setStep(InterceptorStep.MANUAL_VALIDATION);

			try {
				processManualConversionFormFields();
			} catch (final Exception e) {
				LOG.error(
						"Processing manual conversions failed  Struts action="
								+ ActionContext.getContext().getActionName()
								+ "  form=" + form.getClass() + "  parameters="
								+ allowedRequestParameters, e);
			}
		} finally {
			// Marks the END step even when field processing throws. The thread-local contexts are
			// then released, so the thread does not keep the action and form.
			interceptorContext.setStep(InterceptorStep.END);

			endInterceptorContext();
			InterceptorContext.instance.remove();
			FieldContext.instance.remove();
		}
	}

}
