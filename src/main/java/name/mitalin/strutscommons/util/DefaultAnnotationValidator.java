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

import name.mitalin.strutscommons.action.LoggingAware;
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
 * Default validator that processes request parameters into form fields
 * according to the annotations on those fields.
 *
 */
public class DefaultAnnotationValidator implements AnnotationValidatior {

	/**
	 * Result of processing a form data value.
	 * 
	 * @param <T>
	 *            type of values converted for field
	 */
	public static class ConversionFieldResult<T> {
		/**
		 * Has no setters; it pairs a conversion outcome with the field that received it.
		 */
		private ConversionResult<T> conversionResult;
		private Field recipeintField;

		/**
		 * Create result of processing a form data value.
		 * 
		 * @param recipeintField
		 *            {@link #getRecipeintField()}
		 * @param conversionResult
		 *            {@link #getConversionResult()}
		 */
		public ConversionFieldResult(final Field recipeintField, final ConversionResult<T> conversionResult) {
			super();
			this.recipeintField = recipeintField;
			this.conversionResult = conversionResult;
		}

		/**
		 * Get conversion result.
		 * 
		 * @return conversion result for processed field
		 */
		public ConversionResult<T> getConversionResult() {
			return this.conversionResult;
		}

		/**
		 * Get field value was placed in.
		 * 
		 * @return recpient field
		 */
		public Field getRecipeintField() {
			return this.recipeintField;
		}
	}

	/**
	 * Field bound context.
	 * 
	 * @param <T>
	 *            type of value
	 */
	public static class FieldContext<T> {
		/**
		 * Mirrors the category lists in InterceptorContext. AUTO and DEFAULT fields are converted
		 * and may record Struts conversion errors. NO_CONVERSION fields and the formatted half of
		 * PAIR hold raw text. FILE and SET_ONLY bypass the adjuster and validator chain.
		 */
		public static enum ConversionMode {
			AUTO, DEFAULT, FILE, NO_CONVERSION, PAIR, SET_ONLY
		}

		/**
		 * Only processFormField moves a field past START, so file and set-only fields never reach
		 * the intermediate steps.
		 */
		public static enum FieldStep {
			START, ADJUSTING, NON_CONVERSION_VALIDATING, CONVERTING, POST_CONVERSION_ADJUSTING, POST_CONVERSION_VALIDATING, END
		}

		/**
		 * One context per thread, shared by every validator instance. validate installs a new one
		 * here for each field, replacing the previous field's context.
		 */
		private static ThreadLocal<FieldContext<?>> instance = new ThreadLocal<FieldContext<?>>();

		/**
		 * Get thread instance of this context.
		 * 
		 * @return instance
		 * @param <T>
		 *            type of value
		 */
		@SuppressWarnings("unchecked")
		public static <T> FieldContext<T> getInstance() {
			return (FieldContext<T>) instance.get();
		}

		/**
		 * Set thread instance of this context.
		 * 
		 * @param <T>
		 *            type of value
		 * @param value
		 *            instance to set
		 */
		public static <T> void setInstance(FieldContext<T> value) {
			instance.set(value);
		}

		private FieldStep step;
		private ConversionMode conversionMode;
		private Parameter parameter;
		private FieldUsage<T> fieldUsage;
		private PairFieldUsage<T> pairFieldUsage;
		private AnnotationEntries<T> annountationEntries;
		private String annotatedFieldName;
		private String formattedValue;
		private ConfiguredPolicy<T> configuredPolicy;
		private ValidationResult validationResult;
		private ConversionResult<T> conversionResult;
		private T parsedValue;
		private Collection<T> parsedCollectionValue;

		/**
		 * Default constructor for overriding.
		 */
		protected FieldContext() {
			// Protected so subclasses can add state and return their own type from
			// makeFieldContext.
			reset();
		}

		/**
		 * Reset to start-of-form field context for a different field,
		 * discarding results from previous field usage.
		 */
		public void reset() {
			// Clears every member, so a reused instance carries no result from one field into the
			// next.
			this.step = null;
			this.conversionMode = null;
			this.parameter = null;
			this.fieldUsage = null;
			this.pairFieldUsage = null;
			this.annountationEntries = null;
			this.annotatedFieldName = null;
			this.formattedValue = null;
			this.configuredPolicy = null;
			this.validationResult = null;
			this.conversionResult = null;
			this.parsedValue = null;
			this.parsedCollectionValue = null;
		}

		/**
		 * Get conversion mode / field type.
		 * 
		 * @return mode
		 */
		public ConversionMode getConversionMode() {
			return this.conversionMode;
		}

		/**
		 * Get configured policy being processed.
		 * 
		 * @return policy
		 */
		public ConfiguredPolicy<T> getConfiguredPolicy() {
			return this.configuredPolicy;
		}

		/**
		 * Get entries found on field.
		 * 
		 * @return annotations entries
		 */
		public AnnotationEntries<T> getAnnountationEntries() {
			return this.annountationEntries;
		}

		/**
		 * Get result of conversion attempt.
		 * 
		 * @return conversion result
		 */
		public ConversionResult<T> getConversionResult() {
			return this.conversionResult;
		}

		/**
		 * Get name of field phrased in terms of annotations.
		 * 
		 * @return field name
		 */
		public String getAnnotatedFieldName() {
			return this.annotatedFieldName;
		}

		/**
		 * Get formatted value for text field.
		 * 
		 * @return formatted version of field text value, starting as exactly
		 *         what was on request
		 */
		public String getFormattedValue() {
			return this.formattedValue;
		}

		/**
		 * Get raw request parameters for field.
		 * 
		 * @return parameter object for this field
		 */
		public Parameter getParameter() {
			return this.parameter;
		}

		/**
		 * Get parsed value for non-pair field usage.
		 * 
		 * @return parsed value
		 */
		public T getParsedValue() {
			return this.parsedValue;
		}

		/**
		 * Get parsed value for collection field usage.
		 * 
		 * @return parsed value
		 */
		public Collection<T> getParsedCollectionValue() {
			return this.parsedCollectionValue;
		}

		/**
		 * Get processing step.
		 * 
		 * @return step
		 */
		public FieldStep getStep() {
			return this.step;
		}

		/**
		 * Get field-usage, which will be null for a pair conversion.
		 * 
		 * @return field-usage for this field
		 */
		public FieldUsage<T> getFieldUsage() {
			return this.fieldUsage;
		}

		/**
		 * Get pair field-usage, which will be null for a non-pair conversion.
		 * 
		 * @return pair field-usage for this field
		 */
		public PairFieldUsage<T> getPairFieldUsage() {
			return this.pairFieldUsage;
		}

		/**
		 * Get validation result for a field already validated, null on
		 * initialisation.
		 * 
		 * @return validation result
		 */
		public ValidationResult getValidationResult() {
			return this.validationResult;
		}

		/**
		 * Set conversion mode / field type.
		 * 
		 * @param value
		 *            value to set
		 */
		public void setConversionMode(final ConversionMode value) {
			this.conversionMode = value;
		}

		/**
		 * Set configured policy being processed.
		 * 
		 * @param value
		 *            value to set
		 */
		public void setConfiguredPolicy(final ConfiguredPolicy<T> value) {
			this.configuredPolicy = value;
		}

		/**
		 * Set entries found on field.
		 * 
		 * @param value
		 *            value to set
		 */
		public void setAnnountationEntries(final AnnotationEntries<T> value) {
			this.annountationEntries = value;
		}

		/**
		 * Set result of applying textual conversion.
		 * 
		 * @param value
		 *            value to set
		 */
		public void setConversionResult(final ConversionResult<T> value) {
			this.conversionResult = value;
		}

		/**
		 * Set field name phrased in terms of annotations.
		 * 
		 * @param value
		 *            value to set
		 */
		public void setAnnotatedFieldName(final String value) {
			this.annotatedFieldName = value;
		}

		/**
		 * Set formatted field value.
		 * 
		 * @param value
		 *            value to set
		 */
		public void setFormattedValue(final String value) {
			this.formattedValue = value;
		}

		/**
		 * Set raw request parameters for field.
		 * 
		 * @param value
		 *            value to set
		 */
		public void setParameter(final Parameter value) {
			this.parameter = value;
		}

		/**
		 * Set parsed value.
		 * 
		 * @param value
		 *            value to set
		 */
		public void setParsedValue(final T value) {
			this.parsedValue = value;
		}

		/**
		 * Set parsed value for collection field usage.
		 * 
		 * @param value
		 *            value to set
		 */
		public void setParsedCollectionValue(final Collection<T> value) {
			this.parsedCollectionValue = value;
		}

		/**
		 * Set processing step.
		 * 
		 * @param value
		 *            step
		 */
		public void setStep(final FieldStep value) {
			this.step = value;
		}

		/**
		 * Set field-usage, which will be null for a pair conversion.
		 * 
		 * @param value
		 *            field-usage for this field
		 */
		public void setFieldUsage(final FieldUsage<T> value) {
			this.fieldUsage = value;
		}

		/**
		 * Set pair field-usage, which will be null for a non-pair conversion.
		 * 
		 * @param value
		 *            pair field-usage for this field
		 */
		public void setPairFieldUsage(final PairFieldUsage<T> value) {
			this.pairFieldUsage = value;
		}

		/**
		 * Set validation result for a field already validated, null on
		 * initialisation.
		 * 
		 * @param value
		 *            validation result
		 */
		public void setValidationResult(final ValidationResult value) {
			this.validationResult = value;
		}
	}

	/**
	 * Bound context of processing a form of an action.
	 */
	public static class InterceptorContext {
		public static enum InterceptorStep {
			START, PARAMETER_FILTERING, ANNOTATION_PARSING, FIELD_PROCESSING, MANUAL_VALIDATION, END
		}

		/**
		 * Same per-thread pattern as FieldContext; validate installs a new instance at the start
		 * of every call.
		 */
		private static ThreadLocal<InterceptorContext> instance = new ThreadLocal<InterceptorContext>();

		/**
		 * Get thread instance of this context.
		 * 
		 * @return instance
		 */
		public static InterceptorContext getInstance() {
			return instance.get();
		}

		/**
		 * Set thread instance of this context.
		 * 
		 * @param value
		 *            instance to set
		 */
		public static void setInstance(final InterceptorContext value) {
			instance.set(value);
		}

		private InterceptorStep step;
		private ActionInvocation invocation;
		private Object action;
		private Object form;
		private boolean modelDriven;
		private TextProvider textProvider;
		private ValidationAware validationAware;
		private ValidationAware2 validationAware2;
		private Logger validationLogger;
		private HttpParameters allowedRequestParameters;
		private Collection<FieldUsage<?>> autoParameterConversionFields;
		private Collection<FieldUsage<?>> defaultParameterConversionFields;
		private Collection<FieldUsage<?>> fileFields;
		private Collection<FieldUsage<?>> manualParameterConversionFields;
		private Collection<FieldUsage<?>> noConversionFields;
		private Collection<PairFieldUsage<?>> pairConversionFields;
		private Collection<FieldUsage<?>> setOnlyFields;

		/**
		 * Default constructor for overriding.
		 */
		protected InterceptorContext() {
			// Protected so subclasses can add state and return their own type from
			// makeInterceptorContext.
			reset();
		}

		/**
		 * Reset to initial state, discarding results of previous processing.
		 */
		public void reset() {
			this.step = null;
			this.invocation = null;
			this.action = null;
			this.form = null;
			this.modelDriven = false;
			this.textProvider = null;
			this.validationAware = null;
			this.allowedRequestParameters = null;
			// Fresh mutable lists, because categoriseFields appends to them rather than replacing
			// them.
			this.autoParameterConversionFields = new ArrayList<FieldUsage<?>>();
			this.defaultParameterConversionFields = new ArrayList<FieldUsage<?>>();
			this.fileFields = new ArrayList<FieldUsage<?>>();
			this.manualParameterConversionFields = new ArrayList<FieldUsage<?>>();
			this.noConversionFields = new ArrayList<FieldUsage<?>>();
			this.pairConversionFields = new ArrayList<PairFieldUsage<?>>();
			this.setOnlyFields = new ArrayList<FieldUsage<?>>();
		}

		/**
		 * Get form fields to be automatically fully-converted.
		 * 
		 * @return auto conversion fields
		 */
		public Collection<FieldUsage<?>> getAutoParameterConversionFields() {
			return this.autoParameterConversionFields;
		}

		/**
		 * Get action object, only valid while processing within interceptors
		 * 
		 * @return action
		 */
		public Object getAction() {
			return this.action;
		}

		/**
		 * Get filtered list of request parameters to actually apply.
		 * 
		 * @return request parameters
		 */
		public HttpParameters getAllowedRequestParameters() {
			return this.allowedRequestParameters;
		}

		/**
		 * Get form fields to be automatically minimally-converted.
		 * 
		 * @return minimal conversion fields
		 */
		public Collection<FieldUsage<?>> getDefaultParameterConversionFields() {
			return this.defaultParameterConversionFields;
		}

		/**
		 * Get form fields that accept an uploaded file.
		 * 
		 * @return uploaded file form fields
		 */
		public Collection<FieldUsage<?>> getFileFields() {
			return this.fileFields;
		}

		/**
		 * Get form fields that support manual conversion.
		 * 
		 * @return manual-convert form fields
		 */
		public Collection<FieldUsage<?>> getManualParameterConversionFields() {
			return this.manualParameterConversionFields;
		}

		/**
		 * Get form fields that require no conversion.
		 * 
		 * @return form fields disregarded
		 */
		public Collection<FieldUsage<?>> getNoConversionFields() {
			return this.noConversionFields;
		}

		/**
		 * Get form parent object
		 * <p>
		 * Returns child object if modelDriven is true, returns action otherwise
		 * </p>
		 * 
		 * @return form
		 */
		public Object getForm() {
			return this.form;
		}

		/**
		 * Get list of fields that require use of classic pair formatting
		 * 
		 * @return pair controlled fields
		 */
		public Collection<PairFieldUsage<?>> getPairConversionFields() {
			return this.pairConversionFields;
		}

		/**
		 * Get list of fields that require adding to form but no use of formatter
		 * 
		 * @return set only controlled fields
		 */
		public Collection<FieldUsage<?>> getSetOnlyFields() {
			return this.setOnlyFields;
		}

		/**
		 * Get processing step.
		 * 
		 * @return step
		 */
		public InterceptorStep getStep() {
			return this.step;
		}

		/**
		 * Get Struts action text provider, only valid while processing within
		 * interceptors.
		 * 
		 * @return text provider
		 */
		public TextProvider getTextProvider() {
			return this.textProvider;
		}

		/**
		 * Get Struts action validation feedback.
		 * 
		 * @return validation aware
		 */
		public ValidationAware getValidationAware() {
			return this.validationAware;
		}

		/**
		 * Get logger for validation messages.
		 * 
		 * @return action validation logger
		 */
		public Logger getValidationLogger() {
			return this.validationLogger;
		}

		/**
		 * Get if form is model driven
		 * 
		 * @return modelDriven for form
		 */
		public boolean getModelDriven() {
			return this.modelDriven;
		}

		/**
		 * Get Struts action validation feedback, version 2.
		 * 
		 * @return validation aware version 2
		 */
		public ValidationAware2 getValidationAware2() {
			return this.validationAware2;
		}

		/**
		 * Get invocation to action.
		 * 
		 * @return invocation
		 */
		public ActionInvocation getInvocation() {
			return this.invocation;
		}

		/**
		 * Set action object.
		 * 
		 * @param value
		 *            value to set
		 */
		public void setAction(final Object value) {
			this.action = value;
		}

		/**
		 * Set filtered list of request parameters to actually apply.
		 * 
		 * @param value
		 *            value to set
		 */
		public void setAllowedRequestParameters(final HttpParameters value) {
			this.allowedRequestParameters = value;
		}

		/**
		 * Set form fields to be automatically fully-converted.
		 * 
		 * @param value
		 *            value to set
		 */
		public void setAutoParameterConversionFields(final Collection<FieldUsage<?>> value) {
			this.autoParameterConversionFields = value;
		}

		/**
		 * Set form fields to be automatically minimally-converted.
		 * 
		 * @param value
		 *            value to set
		 */
		public void setDefaultParameterConversionFields(final Collection<FieldUsage<?>> value) {
			this.defaultParameterConversionFields = value;
		}

		/**
		 * Set form fields that accept an uploaded file.
		 * 
		 * @param value
		 *            value to set
		 */
		public void setFileFields(final Collection<FieldUsage<?>> value) {
			this.fileFields = value;
		}

		/**
		 * Set form fields that support manual conversion.
		 * 
		 * @param value
		 *            value to set
		 */
		public void setManualParameterConversionFields(final Collection<FieldUsage<?>> value) {
			this.manualParameterConversionFields = value;
		}

		/**
		 * Set form fields that require no conversion.
		 * 
		 * @param value
		 *            value to set
		 */
		public void setNoConversionFields(final Collection<FieldUsage<?>> value) {
			this.noConversionFields = value;
		}

		/**
		 * Set form parent object.
		 * 
		 * @param value
		 *            instance to set
		 */
		public void setForm(final Object value) {
			this.form = value;
		}

		/**
		 * Set list of fields that require use of classic pair formatting
		 * 
		 * @param value
		 *            value to set
		 */
		public void setPairConversionFields(final Collection<PairFieldUsage<?>> value) {
			this.pairConversionFields = value;
		}

		/**
		 * Set list of fields that require adding to form but no use of formatter
		 * 
		 * @param value
		 *            value to set
		 */
		public void setSetOnlyFields(final Collection<FieldUsage<?>> value) {
			this.setOnlyFields = value;
		}

		/**
		 * Set processing step.
		 * 
		 * @param value
		 *            step
		 */
		public void setStep(final InterceptorStep value) {
			this.step = value;
		}

		/**
		 * Set Struts action text provider.
		 * 
		 * @param value
		 *            value to set
		 */
		public void setTextProvider(final TextProvider value) {
			this.textProvider = value;
		}

		/**
		 * Set Struts action validation feedback.
		 * 
		 * @param value
		 *            feedback
		 */
		public void setValidationAware(final ValidationAware value) {
			this.validationAware = value;
		}

		/**
		 * Set logger for validation messages.
		 * 
		 * @param value
		 *            logger
		 */
		public void setValidationLogger(final Logger value) {
			this.validationLogger = value;
		}

		/**
		 * Set if model driven
		 * 
		 * @param value
		 *            value to set
		 */
		public void setModelDriven(final boolean value) {
			this.modelDriven = value;
		}

		/**
		 * Set Struts action validation feedback, version 2.
		 * 
		 * @param value
		 *            value
		 */
		public void setValidationAware2(final ValidationAware2 value) {
			this.validationAware2 = value;
		}

		/**
		 * Set invocation to action.
		 * 
		 * @param value
		 *            value to set
		 */
		public void setInvocation(final ActionInvocation value) {
			this.invocation = value;
		}
	}

	private Logger ownLogger = LogManager.getLogger(DefaultAnnotationValidator.class);
	private MessageType defaultMessageType = MessageType.ERROR;
	private boolean ignoreNonAnnotatedFields = false;
	/**
	 * Names strictly longer than this are dropped: with 100, a 100-character name is kept and a
	 * 101-character one is not.
	 */
	private int paramNameMaxLength = AnnotationValidationInterceptor2.PARAM_NAME_MAX_LENGTH;

	/**
	 * Left null until validateInit falls back to the default lookup, so a lookup set before the
	 * first validate call is the one used.
	 */
	private PolicyLookup policyLookup = null;

	/**
	 * Accept candidate fields, that have passed filtering, add them into the
	 * appropriate lists.
	 */
	protected void categoriseFields(Collection<Field> formFields) {
		// Requires the context that validate installs before categorising.
		InterceptorContext interceptorContext = InterceptorContext.getInstance();

		// Categorisation depends on policyLookup, which validateInit has already filled in when
		// this is reached from validate.
		CategoriseFieldResult categoriseFieldResult = InterceptorCommonLibrary.categoriseFormFields(formFields,
				policyLookup, ignoreNonAnnotatedFields);
		// Appends to the context's lists rather than replacing them, so the results of
		// categorising several field sets accumulate.
		interceptorContext.getAutoParameterConversionFields()
				.addAll(categoriseFieldResult.getAutoParameterConversionFields());
		interceptorContext.getDefaultParameterConversionFields()
				.addAll(categoriseFieldResult.getDefaultParameterConversionFields());
		interceptorContext.getFileFields().addAll(categoriseFieldResult.getFileFields());
		interceptorContext.getManualParameterConversionFields()
				.addAll(categoriseFieldResult.getManualParameterConversionFields());
		interceptorContext.getNoConversionFields().addAll(categoriseFieldResult.getNoConversionFields());
		interceptorContext.getPairConversionFields().addAll(categoriseFieldResult.getPairConversionFields());
		interceptorContext.getSetOnlyFields().addAll(categoriseFieldResult.getSetOnlyFields());
	}

	/**
	 * Check if need to log / notify about a conversion by a multi-value
	 * converter.
	 */
	protected <T> void checkCollectionConversionMessage() {
		InterceptorContext interceptorContext = InterceptorContext.getInstance();
		FieldContext<T> fieldContext = FieldContext.getInstance();

		ConversionResult<T> conversionResult = fieldContext.getConversionResult();

		CollectionConverter<?, T> collectionConverter = fieldContext.getConfiguredPolicy().getCollectionConverter();

		// Message, key and type are each taken from the result when it sets them, and otherwise
		// from the converter's defaults.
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
			String finalMessage = getMessage(interceptorContext.getTextProvider(), messageKey, message);
			MessageType messageType;
			if (conversionResult.getMessageType() != null) {
				messageType = conversionResult.getMessageType();
			} else {
				messageType = collectionConverter.getMessageType();
			}
			// DEFAULT is turned into the configured type. Because setDefaultMessageType refuses
			// DEFAULT, it survives only if getMessageTypeForDefault is overridden to return it,
			// and then it is ignored below.
			if (messageType == MessageType.DEFAULT) {
				messageType = getMessageTypeForDefault();
			}

			// FIELD messages are keyed by the annotated field name, which for pair fields is the
			// formatted field's name.
			switch (messageType) {
			case ERROR:
				writeGeneralError(interceptorContext.getValidationAware(), finalMessage);
				break;

			case FIELD:
				writeFieldError(interceptorContext.getValidationAware(), fieldContext.getAnnotatedFieldName(),
						finalMessage);
				break;

			case DEFAULT: // DEFAULT should not occur
			case IGNORE:
				ignoreMessage(interceptorContext.getValidationLogger(), finalMessage);
				break;

			case LOG_DEBUG:
				logDebugMessage(interceptorContext.getValidationLogger(), finalMessage);
				break;

			case LOG_ERROR:
				logErrorMessage(interceptorContext.getValidationLogger(), finalMessage);
				break;

			case LOG_INFO:
				logInfoMessage(interceptorContext.getValidationLogger(), finalMessage);
				break;

			case LOG_TRACE:
				logTraceMessage(interceptorContext.getValidationLogger(), finalMessage);
				break;

			case LOG_WARN:
				logWarnMessage(interceptorContext.getValidationLogger(), finalMessage);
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
	 * Check if need to log / notify about a failed post-conversion validation.
	 */
	protected <T> void checkCollectionPostConversionMessage() {
		InterceptorContext interceptorContext = InterceptorContext.getInstance();
		FieldContext<T> fieldContext = FieldContext.getInstance();

		ValidationResult validationResult = fieldContext.getValidationResult();

		// Same resolution order as the conversion messages: result values first, then the
		// validator's defaults.
		if (!validationResult.getSuccess()) {
			CollectionPostConversionValidator<?, T> validator = fieldContext.getConfiguredPolicy()
					.getCollectionPostConversionValidator();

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
			String finalMessage = getMessage(interceptorContext.getTextProvider(), messageKey, message);
			MessageType messageType;
			if (validationResult.getMessageType() != null) {
				messageType = validationResult.getMessageType();
			} else {
				messageType = validator.getMessageType();
			}
			if (messageType == MessageType.DEFAULT) {
				messageType = getMessageTypeForDefault();
			}

			switch (messageType) {
			case ERROR:
				writeGeneralError(interceptorContext.getValidationAware(), finalMessage);
				break;

			case FIELD:
				writeFieldError(interceptorContext.getValidationAware(), fieldContext.getAnnotatedFieldName(),
						finalMessage);
				break;

			case DEFAULT: // DEFAULT should not occur
			case IGNORE:
				ignoreMessage(interceptorContext.getValidationLogger(), finalMessage);
				break;

			case LOG_DEBUG:
				logDebugMessage(interceptorContext.getValidationLogger(), finalMessage);
				break;

			case LOG_ERROR:
				logErrorMessage(interceptorContext.getValidationLogger(), finalMessage);
				break;

			case LOG_INFO:
				logInfoMessage(interceptorContext.getValidationLogger(), finalMessage);
				break;

			case LOG_TRACE:
				logTraceMessage(interceptorContext.getValidationLogger(), finalMessage);
				break;

			case LOG_WARN:
				logWarnMessage(interceptorContext.getValidationLogger(), finalMessage);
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
	 * Check if need to log / notify about a conversion by a general converter.
	 */
	protected <T> void checkConversionMessage() {
		InterceptorContext interceptorContext = InterceptorContext.getInstance();
		FieldContext<T> fieldContext = FieldContext.getInstance();

		ConversionResult<T> conversionResult = fieldContext.getConversionResult();

		Converter<?, T> converter = fieldContext.getConfiguredPolicy().getConverter();

		// Result values override the converter's message, key and type one by one.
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
			String finalMessage = getMessage(interceptorContext.getTextProvider(), messageKey, message);
			// An empty resolved message falls back to getDefaultMessage. For a field named age
			// this gives "Value for age is invalid".
			if (finalMessage.length() == 0) {
				finalMessage = getDefaultMessage(fieldContext.getAnnotatedFieldName(), converter.getRecipientClass());
			}
			MessageType messageType;
			if (conversionResult.getMessageType() != null) {
				messageType = conversionResult.getMessageType();
			} else {
				messageType = converter.getMessageType();
			}
			if (messageType == MessageType.DEFAULT) {
				messageType = getMessageTypeForDefault();
			}

			switch (messageType) {
			case ERROR:
				writeGeneralError(interceptorContext.getValidationAware(), finalMessage);
				break;

			case FIELD:
				writeFieldError(interceptorContext.getValidationAware(), fieldContext.getAnnotatedFieldName(),
						finalMessage);
				break;

			case DEFAULT: // DEFAULT should not occur
			case IGNORE:
				ignoreMessage(interceptorContext.getValidationLogger(), finalMessage);
				break;

			case LOG_DEBUG:
				logDebugMessage(interceptorContext.getValidationLogger(), finalMessage);
				break;

			case LOG_ERROR:
				logErrorMessage(interceptorContext.getValidationLogger(), finalMessage);
				break;

			case LOG_INFO:
				logInfoMessage(interceptorContext.getValidationLogger(), finalMessage);
				break;

			case LOG_TRACE:
				logTraceMessage(interceptorContext.getValidationLogger(), finalMessage);
				break;

			case LOG_WARN:
				logWarnMessage(interceptorContext.getValidationLogger(), finalMessage);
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
	 * Check if need to log / notify about a failed non-conversion validation.
	 */
	protected <T> void checkNonConversionMessage() {
		InterceptorContext interceptorContext = InterceptorContext.getInstance();
		FieldContext<T> fieldContext = FieldContext.getInstance();

		ValidationResult validationResult = fieldContext.getValidationResult();

		// Result values override the validator's message, key and type one by one.
		if (!validationResult.getSuccess()) {
			NonConversionValidator<?> validator = fieldContext.getConfiguredPolicy().getNonConversionValidator();
			TextProvider textProvider = interceptorContext.getTextProvider();
			ValidationAware validationAware = interceptorContext.getValidationAware();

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
			String finalMessage = getMessage(textProvider, messageKey, message);
			MessageType messageType;
			if (validationResult.getMessageType() != null) {
				messageType = validationResult.getMessageType();
			} else {
				messageType = validator.getMessageType();
			}
			if (messageType == MessageType.DEFAULT) {
				messageType = getMessageTypeForDefault();
			}

			switch (messageType) {
			case ERROR:
				writeGeneralError(validationAware, finalMessage);
				break;

			case FIELD:
				writeFieldError(validationAware, fieldContext.getAnnotatedFieldName(), finalMessage);
				break;

			case DEFAULT: // DEFAULT should not occur
			case IGNORE:
				ignoreMessage(interceptorContext.getValidationLogger(), finalMessage);
				break;

			case LOG_DEBUG:
				logDebugMessage(interceptorContext.getValidationLogger(), finalMessage);
				break;

			case LOG_ERROR:
				logErrorMessage(interceptorContext.getValidationLogger(), finalMessage);
				break;

			case LOG_INFO:
				logInfoMessage(interceptorContext.getValidationLogger(), finalMessage);
				break;

			case LOG_TRACE:
				logTraceMessage(interceptorContext.getValidationLogger(), finalMessage);
				break;

			case LOG_WARN:
				logWarnMessage(interceptorContext.getValidationLogger(), finalMessage);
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
	 * Check if need to log / notify about a failed post-conversion validation.
	 */
	protected <T> void checkPostConversionMessage() {
		InterceptorContext interceptorContext = InterceptorContext.getInstance();
		FieldContext<T> fieldContext = FieldContext.getInstance();

		ValidationResult validationResult = fieldContext.getValidationResult();

		// Result values override the validator's message, key and type one by one.
		if (!validationResult.getSuccess()) {
			PostConversionValidator<?, T> validator = fieldContext.getConfiguredPolicy()
					.getPostConversionValidator();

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
			String finalMessage = getMessage(interceptorContext.getTextProvider(), messageKey, message);
			MessageType messageType;
			if (validationResult.getMessageType() != null) {
				messageType = validationResult.getMessageType();
			} else {
				messageType = validator.getMessageType();
			}
			if (messageType == MessageType.DEFAULT) {
				messageType = getMessageTypeForDefault();
			}

			switch (messageType) {
			case ERROR:
				writeGeneralError(interceptorContext.getValidationAware(), finalMessage);
				break;

			case FIELD:
				writeFieldError(interceptorContext.getValidationAware(), fieldContext.getAnnotatedFieldName(),
						finalMessage);
				break;

			case DEFAULT: // DEFAULT should not occur
			case IGNORE:
				ignoreMessage(interceptorContext.getValidationLogger(), finalMessage);
				break;

			case LOG_DEBUG:
				logDebugMessage(interceptorContext.getValidationLogger(), finalMessage);
				break;

			case LOG_ERROR:
				logErrorMessage(interceptorContext.getValidationLogger(), finalMessage);
				break;

			case LOG_INFO:
				logInfoMessage(interceptorContext.getValidationLogger(), finalMessage);
				break;

			case LOG_TRACE:
				logTraceMessage(interceptorContext.getValidationLogger(), finalMessage);
				break;

			case LOG_WARN:
				logWarnMessage(interceptorContext.getValidationLogger(), finalMessage);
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
	 * Called after processing of each field, may be used to clean up.
	 */
	protected <T> void endFieldContext() {
		FieldContext<T> fieldContext = FieldContext.getInstance();
		fieldContext.setStep(FieldContext.FieldStep.END);
	}

	/**
	 * Called after processing all fields, may be used to clean up.
	 */
	protected void endInterceptorContext() {
		/*
		 * Override to add any clean up.
		 */
	}

	/**
	 * Filter candidate fields.
	 * 
	 * @param formFields
	 *            candidate form fields for filtering
	 * @return list of fields that have passed filtering
	 */
	protected Collection<Field> filterFormFieldsPreCategorise(Collection<Field> formFields) {
		/*
		 * Override to remove candidate fields before categorising.
		 */
		return formFields;
	}

	/**
	 * Filter categorised form fields lists.
	 *
	 */
	protected void filterFormFieldsPostCategorise() {
		/*
		 * Override to update lists of categorised fields.
		 */
	}

	/**
	 * Filter raw request parameters, removing those with overlong names or
	 * those rejected by the action.
	 *
	 */
	protected void filterRequestParameters() {
		InterceptorContext interceptorContext = InterceptorContext.getInstance();
		HttpParameters allowedRequestParameters = interceptorContext.getAllowedRequestParameters();
		Map<String, Parameter> filteredParameters = new HashMap<String, Parameter>();

		Set<String> parameterNames = allowedRequestParameters.keySet();
		ParameterNameAware parameterNameAware;
		Object action = interceptorContext.getAction();
		if (action instanceof ParameterNameAware) {
			parameterNameAware = (ParameterNameAware) action;
		} else {
			parameterNameAware = null;
		}

		for (String parameterName : parameterNames) {
			// Overlong names are logged and skipped before the action is consulted.
			if (parameterName.length() > paramNameMaxLength) {
				ownLogger.warn("Parameter name " + parameterName + " exceeds maxium length of " + paramNameMaxLength);
				continue;
			}
			// Actions that implement ParameterNameAware can veto any name; other actions accept
			// every name within the length limit.
			if (parameterNameAware != null && !parameterNameAware.acceptableParameterName(parameterName)) {
				continue;
			}

			filteredParameters.put(parameterName, allowedRequestParameters.get(parameterName));
		}

		// The context receives a new parameter set holding only the accepted names. The loop only
		// reads the set it held before.
		interceptorContext.setAllowedRequestParameters(HttpParameters.create(filteredParameters).build());
	}

	/**
	 * Get message to report if conversion fails and no message found on
	 * Converter.
	 * <p>
	 * This reports any fail converter that does not provide a message.
	 * </p>
	 * 
	 * @param recipientFieldName
	 *            name of field
	 * @param recipientClass
	 *            recipient field class
	 * @return message to log / notify
	 */
	protected String getDefaultMessage(String recipientFieldName, Class<?> recipientClass) {
		// recipientClass is unused here; an override can use it for type-specific wording.
		return "Value for " + recipientFieldName + " is invalid";
	}

	/**
	 * Get fields from parent class included, that can be sensibly converted to
	 * string.
	 * 
	 * @param allFields
	 *            all fields for a class
	 * @return candidates
	 */
	protected Collection<Field> getFormFields(Collection<Field> allFields) {
		/*
		 * Override to only process certain fields.
		 */
		return InterceptorCommonLibrary.filterPlausibleFormFields(allFields);
	}

	/**
	 * Get message to display to action
	 * <p>
	 * Where messageKey is specified the function will try to localise the value
	 * using textProvider. If no text can be found for the key then message is
	 * returned, which may be null.
	 * </p>
	 * 
	 * @param textProvider
	 *            text provider for converting action language specific messages
	 * @param messageKey
	 *            messageKey message key, may be null to apply message
	 * @param message
	 *            message fallback, may be null,
	 * @return message to log / notify
	 */
	protected String getMessage(TextProvider textProvider, String messageKey, String message) {
		String result;
		// The key is used only when a text provider exists and actually has it. An unknown key
		// falls back to the plain message, which may be null, instead of whatever getText returns
		// for a missing key.
		if (textProvider != null && messageKey != null && messageKey.length() > 0 && textProvider.hasKey(messageKey)) {
			result = textProvider.getText(messageKey);
		} else {
			result = message;
		}
		return result;
	}

	/**
	 * Get message type when a validator asks for default.
	 * <p>
	 * Usually a Converter, Validator or Adjuster will have a specific message
	 * type. DEFAULT resolves to the type returned here.
	 * </p>
	 * 
	 * @return type to use for DEFAULT
	 */
	protected MessageType getMessageTypeForDefault() {
		return defaultMessageType;
	}

	/**
	 * Get fields of form class.
	 * 
	 * @param type
	 *            form class
	 * @return fields
	 */
	protected Collection<Field> getProperties(Class<?> type) {
		return InterceptorCommonLibrary.getProperties(type);
	}

	/**
	 * Get recipient field based on conversion mode
	 * 
	 * @return recipient field
	 */
	protected Field getRecipientFieldForConversionMode() {
		InterceptorContext interceptorContext = InterceptorContext.getInstance();
		FieldContext<?> fieldContext = FieldContext.getInstance();

		Field result = null;
		// Pair fields convert into the unformatted field; the formatted field keeps text only.
		switch (fieldContext.getConversionMode()) {
		case AUTO:
		case DEFAULT:
		case FILE:
			result = fieldContext.getFieldUsage().getField();
			break;

		// Text-only and set-only fields have no converted field. The exception ends processing of
		// this field, and the caller's catch logs it.
		case NO_CONVERSION:
		case SET_ONLY:
			ownLogger.error(
					"processConverter inexplicably called for no conversion or set only  Struts action="
							+ interceptorContext.getAction().getClass() + "  form class="
							+ interceptorContext.getForm().getClass() + "  field="
							+ fieldContext.getAnnotatedFieldName());
			throw new IllegalArgumentException("processConverter inexplicably called for no conversion");

		case PAIR:
			result = fieldContext.getPairFieldUsage().getUnformattedField();
			break;

		}

		return result;
	}

	/**
	 * Get the logger for writing validation messages to.
	 * <p>
	 * Uses the action's logger if the action is LoggingAware and provides one,
	 * otherwise this class's own logger.
	 * </p>
	 * 
	 * @param invocation
	 *            invocation to action
	 * @param action
	 *            action being processed
	 * @return logger
	 */
	protected Logger getValidationLogger(ActionInvocation invocation, Object action) {
		Logger result = null;
		// The action's logger is used only when it returns one. Null falls back to this class's
		// logger, so validation logging always has a target.
		if (action instanceof LoggingAware) {
			result = ((LoggingAware) action).getLogger();
		}
		if (result == null) {
			result = ownLogger;
		}

		return result;
	}

	/**
	 * Called to ignore a message.
	 * 
	 * @param logger
	 *            logger
	 * @param message
	 *            feedback
	 */
	@SuppressWarnings("unused")
	protected void ignoreMessage(final Logger logger, final String message) {
	}

	/**
	 * Called for log a debug message.
	 * 
	 * @param validationLogger
	 *            logger
	 * @param message
	 *            feedback
	 */
	protected void logDebugMessage(final Logger validationLogger, final String message) {
		if (validationLogger.isDebugEnabled()) {
			validationLogger.debug(message);
		}
	}

	/**
	 * Called for log an error message.
	 * 
	 * @param validationLogger
	 *            logger
	 * @param message
	 *            feedback
	 */
	protected void logErrorMessage(final Logger validationLogger, final String message) {
		if (validationLogger.isErrorEnabled()) {
			validationLogger.error(message);
		}
	}

	/**
	 * Called for log an info message.
	 * 
	 * @param validationLogger
	 *            logger
	 * @param message
	 *            feedback
	 */
	protected void logInfoMessage(final Logger validationLogger, final String message) {
		if (validationLogger.isInfoEnabled()) {
			validationLogger.info(message);
		}
	}

	/**
	 * Called for log a trace message.
	 * 
	 * @param validationLogger
	 *            logger
	 * @param message
	 *            feedback
	 */
	protected void logTraceMessage(final Logger validationLogger, final String message) {
		if (validationLogger.isTraceEnabled()) {
			validationLogger.trace(message);
		}
	}

	/**
	 * Called for log a warn message.
	 * 
	 * @param validationLogger
	 *            logger
	 * @param message
	 *            feedback
	 */
	protected void logWarnMessage(final Logger validationLogger, final String message) {
		if (validationLogger.isWarnEnabled()) {
			validationLogger.warn(message);
		}
	}

	/**
	 * Make collection field from recipient field type.
	 * 
	 * @param recipientFieldClass
	 *            field to create collection for
	 * @param <T>
	 *            type of parts on field
	 * @return list to add (converted) parts to
	 */
	protected <T> Collection<T> makeCollectionForRecipient(Class<?> recipientFieldClass) {
		return InterceptorCommonLibrary.makeCollectionForRecipient(recipientFieldClass);
	}

	/**
	 * Make field context.
	 * 
	 * @param <T>
	 *            type of parsed values in form field
	 * @return object
	 */
	protected <T> FieldContext<T> makeFieldContext() {
		// Override to return a FieldContext subclass; validate installs whatever this returns as
		// the thread's context for one field.
		return new FieldContext<T>();
	}

	/**
	 * Make interceptor context.
	 * 
	 * @return object
	 */
	protected InterceptorContext makeInterceptorContext() {
		// Override to return an InterceptorContext subclass; validate installs it for the whole
		// call.
		return new InterceptorContext();
	}

	/**
	 * Process form field that requires only textual adjustments, by adjuster.
	 * <p>
	 * Attempt textual adjustments on formatted field.
	 * </p>
	 * 
	 * @throws IllegalAccessException
	 *             if field cannot be accessed
	 * @throws IllegalArgumentException
	 *             if field cannot be set
	 * @param <T>
	 *            type of parsed values in form field
	 */
	protected <T> void processAdjuster() throws IllegalArgumentException, IllegalAccessException {
		InterceptorContext interceptorContext = InterceptorContext.getInstance();
		FieldContext<T> fieldContext = FieldContext.getInstance();

		String formattedValue = fieldContext.getFormattedValue();

		Adjuster<?> adjuster = fieldContext.getConfiguredPolicy().getAdjuster();

		// Empty text skips the adjuster unless it opts in with getProcessNoValue. Missing
		// parameters arrive here as "" from processFormField.
		if (formattedValue.length() > 0 || adjuster.getProcessNoValue()) {
			boolean failed = false;
			String newValue;
			try {
				newValue = adjuster.adjust(formattedValue);
			} catch (Exception e) {
				ownLogger.error("Adjuster failed  Struts action=" + interceptorContext.getAction().getClass()
						+ "  form class=" + interceptorContext.getForm().getClass() + "  field="
						+ fieldContext.getAnnotatedFieldName() + "  annotation="
						+ fieldContext.getConfiguredPolicy().getAnnotation().annotationType() + "  formatted value="
						+ formattedValue, e);
				// fail-open
				newValue = formattedValue;
				failed = true;
			}
			// The adjusted text replaces the context's value, so later adjusters, validators and
			// the converter work on it. A failed adjuster leaves the previous text in place.
			if (!failed) {
				fieldContext.setFormattedValue(newValue);
				Field recipientField = null;
				/*
				 * Must modify text on formatted field
				 */
				switch (fieldContext.getConversionMode()) {
				// Only text-holding fields get the adjusted text written back. For AUTO and
				// DEFAULT the adjusted text lives only in the context and reaches the form through
				// conversion.
				case NO_CONVERSION:
					recipientField = fieldContext.getFieldUsage().getField();
					fieldContext.getFieldUsage().getField().set(interceptorContext.getForm(),
							fieldContext.getFormattedValue());
					break;

				case PAIR:
					recipientField = fieldContext.getPairFieldUsage().getFormattedField();
					fieldContext.getPairFieldUsage().getFormattedField().set(interceptorContext.getForm(),
							fieldContext.getFormattedValue());
					break;
				case AUTO:
				case DEFAULT:
				case FILE:
					break;

				}
				// A failed write is logged and not rethrown, so the context's text and the field
				// can differ afterwards.
				if (recipientField != null) {
					try {
						recipientField.set(interceptorContext.getForm(), newValue);
					} catch (Exception e) {
						ownLogger.error("Setting recipient field failed  Struts action="
								+ interceptorContext.getAction().getClass() + "  form class="
								+ interceptorContext.getForm().getClass() + "  field="
								+ fieldContext.getAnnotatedFieldName() + "  annotation="
								+ fieldContext.getConfiguredPolicy().getAnnotation().annotationType()
								+ "  formatted value=" + fieldContext.getFormattedValue() + "  recipient field="
								+ recipientField.getName() + "  value to set=" + newValue, e);
					}
				}
			}
		}
	}

	/**
	 * Process form field that requires conversion by collection converter.
	 * 
	 * @param <T>
	 *            type of parsed values in form field
	 */
	protected <T> void processCollectionConverter() {
		InterceptorContext interceptorContext = InterceptorContext.getInstance();
		FieldContext<T> fieldContext = FieldContext.getInstance();

		String formattedValue = fieldContext.getFormattedValue();

		CollectionConverter<?, T> collectionConverter = fieldContext.getConfiguredPolicy().getCollectionConverter();

		/*
		 * Get field and type according to conversion mode.
		 */
		Field recipientField = null;
		// For PAIR the collection goes into the unformatted field. FILE is refused here, along
		// with the text-only and set-only modes.
		switch (fieldContext.getConversionMode()) {
		case AUTO:
		case DEFAULT:
			recipientField = fieldContext.getFieldUsage().getField();
			break;

		case FILE:
		case NO_CONVERSION:
		case SET_ONLY:
			ownLogger.error(
					"processConverter inexplicably called for file, no conversion, or set only  Struts action="
							+ interceptorContext.getAction().getClass() + "  form class="
							+ interceptorContext.getForm().getClass() + "  field="
							+ fieldContext.getAnnotatedFieldName());
			throw new IllegalArgumentException("processConverter inexplicably called for no conversion");

		case PAIR:
			recipientField = fieldContext.getPairFieldUsage().getUnformattedField();
			break;

		}
		// The field's declared type picks the collection class to create, and the converter also
		// receives its own element class.
		Class<?> recipientFieldClass = recipientField.getType();

		if (formattedValue.length() > 0 || collectionConverter.getProcessNoValue()) {

			ConversionResult<T> conversionResult;
			Collection<T> parsedCollectionValue = null;

			// Unlike the single converter, text that is empty or only whitespace, such as "  ",
			// skips conversion and yields an empty collection instead of being passed to the
			// converter.
			if (formattedValue != null && formattedValue.trim().length() > 0) {
				/*
				 * Handle conversion.
				 */
				try {
					conversionResult = collectionConverter.convert(formattedValue, recipientFieldClass,
							collectionConverter.getRecipientClass());
				} catch (Exception e) {
					ownLogger.error("Converter failed  Struts action=" + interceptorContext.getAction().getClass()
							+ "  form class=" + interceptorContext.getForm().getClass() + "  field="
							+ fieldContext.getAnnotatedFieldName() + "  annotation="
							+ fieldContext.getConfiguredPolicy().getAnnotation().annotationType() + "  formatted value="
							+ formattedValue, e);
					// A converter that throws becomes an ordinary failure with ERROR type, so it
					// is reported and rejected like any other failure.
					conversionResult = ConversionResult.makeFailureWithMessageResult(
							"System failure with converter", MessageType.ERROR);
				}
			} else {
				/*
				 * Only whitespace received, so skip with an empty collection.
				 */
				conversionResult = ConversionResult.makeSkippedCollectionResult(makeCollectionForRecipient(recipientFieldClass));
			}

			fieldContext.setConversionResult(conversionResult);
			parsedCollectionValue = conversionResult.getParsedCollectionValue();
			fieldContext.setParsedCollectionValue(parsedCollectionValue);
			// Only a successful result is written to the field; on failure the field keeps its
			// earlier value.
			if (conversionResult.getSuccess()) {
				/*
				 * Put converted value in field.
				 */
				try {
					recipientField.set(interceptorContext.getForm(), parsedCollectionValue);
				} catch (Exception e) {
					ownLogger.error("Setting recipient field failed  Struts action="
							+ interceptorContext.getAction().getClass() + "  form class="
							+ interceptorContext.getForm().getClass() + "  field="
							+ fieldContext.getAnnotatedFieldName() + "  annotation="
							+ fieldContext.getConfiguredPolicy().getAnnotation().annotationType() + "  formatted value="
							+ fieldContext.getFormattedValue() + "  recipient field=" + recipientField.getName()
							+ "  value to set=" + parsedCollectionValue, e);
					// A failed field write turns the result into a failure. The field is then
					// rejected, and post-conversion steps do not run on a value the form does not
					// hold.
					conversionResult = ConversionResult.makeFailureResult();
				}
			}
			/*
			 * Provide feedback logs and messages.
			 */
			fieldContext.setConversionResult(conversionResult);
			checkCollectionConversionMessage();

			/*
			 * Notify of input message.
			 */
			if (!conversionResult.getSuccess()) {
				processCollectionConversionRejection();
			}
		} else {
			/*
			 * No value and converter doesn't process empty values, so treat as
			 * skipped.
			 */
			ConversionResult<T> conversionResult = ConversionResult.makeSkippedCollectionResult(makeCollectionForRecipient(recipientFieldClass));
			// A skipped empty value still stores a result, so processFormField never reads a null
			// or leftover conversion result for this field.
			fieldContext.setConversionResult(conversionResult);
			fieldContext.setParsedCollectionValue(conversionResult.getParsedCollectionValue());
		}

	}

	/**
	 * Process failed multi-value conversion.
	 * <p>
	 * For auto and default conversion modes, records the failure as a Struts
	 * conversion error.
	 * </p>
	 * 
	 * @param <T>
	 *            type of parsed values in form field
	 */
	protected <T> void processCollectionConversionRejection() {
		InterceptorContext interceptorContext = InterceptorContext.getInstance();
		FieldContext<T> fieldContext = FieldContext.getInstance();
		String formattedValue = fieldContext.getFormattedValue();

		CollectionConverter<?, T> collectionConverter = fieldContext.getConfiguredPolicy().getCollectionConverter();
		Class<T> recipientClass = collectionConverter.getRecipientClass();

		// Only AUTO and DEFAULT record a Struts conversion error. It is keyed by the annotated
		// name and holds the raw text and the converter's element class.
		switch (fieldContext.getConversionMode()) {
		case AUTO:
		case DEFAULT:
			Map<String, ConversionData> conversionErrors = interceptorContext.getInvocation().getInvocationContext()
					.getConversionErrors();
			conversionErrors.put(fieldContext.getAnnotatedFieldName(), new ConversionData(formattedValue,
					recipientClass));
			break;

		case FILE:
		case NO_CONVERSION:
		case PAIR:
		case SET_ONLY:
			break;

		}
	}

	/**
	 * Process form field that requires textual conversion by collection
	 * converter.
	 * <p>
	 * Apply on half-processed field if its a collection and needs another
	 * touch on final value.
	 * </p>
	 * 
	 * @param <T>
	 *            type of parsed values in form field
	 */
	protected <T> void processCollectionPostConversionAdjuster() {
		InterceptorContext interceptorContext = InterceptorContext.getInstance();
		FieldContext<T> fieldContext = FieldContext.getInstance();

		ConversionResult<T> conversionResult = fieldContext.getConversionResult();

		// Runs on a successful non-null collection, or always when the adjuster asks for no-value
		// processing; in that case it may receive a null collection.
		boolean processValue = conversionResult.getSuccess() && conversionResult.getParsedCollectionValue() != null;

		CollectionPostConversionAdjuster<?, T> collectionPostConversionAdjuster = fieldContext.getConfiguredPolicy().getCollectionPostConversionAdjuster();

		processValue = processValue || collectionPostConversionAdjuster.getProcessNoValue();

		if (processValue) {
			try {
				// If adjust throws, neither the context nor the field changes. If only the field
				// write throws, the context already holds the adjusted collection.
				Collection<T> newValue = collectionPostConversionAdjuster.adjust(fieldContext.getParsedCollectionValue());
				fieldContext.setParsedCollectionValue(newValue);
				Field recipientField = getRecipientFieldForConversionMode();
				recipientField.set(interceptorContext.getForm(), newValue);
			} catch (Exception e) {
				ownLogger.error("Collection post-conversion adjuster failed  Struts action="
						+ interceptorContext.getAction().getClass() + "  form class="
						+ interceptorContext.getForm().getClass() + "  field="
						+ fieldContext.getAnnotatedFieldName() + "  annotation="
						+ fieldContext.getConfiguredPolicy().getAnnotation().annotationType()
						+ "  unformatted value=" + fieldContext.getParsedCollectionValue(), e);
			}
		}
	}

	/**
	 * Process form field that requires textual conversion by collection
	 * converter.
	 * <p>
	 * Apply validation to half-processed field if its a collection and needs
	 * another touch on final value.
	 * </p>
	 * 
	 * @param <T>
	 *            type of parsed values in form field
	 */
	protected <T> void processCollectionPostConversionValidator() {
		InterceptorContext interceptorContext = InterceptorContext.getInstance();
		FieldContext<T> fieldContext = FieldContext.getInstance();

		ConversionResult<T> conversionResult = fieldContext.getConversionResult();

		boolean processValue = conversionResult.getSuccess() && conversionResult.getParsedCollectionValue() != null;

		CollectionPostConversionValidator<?, T> collectionPostConversionValidator = fieldContext.getConfiguredPolicy().getCollectionPostConversionValidator();

		processValue = processValue || collectionPostConversionValidator.getProcessNoValue();

		ValidationResult validationResult;
		if (processValue) {
			try {
				validationResult = collectionPostConversionValidator.validate(fieldContext.getParsedCollectionValue());
			} catch (Exception e) {
				ownLogger.error("Post-conversion validator failed  Struts action="
						+ interceptorContext.getAction().getClass() + "  form class="
						+ interceptorContext.getForm().getClass() + "  field="
						+ fieldContext.getAnnotatedFieldName() + "  annotation="
						+ fieldContext.getConfiguredPolicy().getAnnotation().annotationType()
						+ "  unformatted value=" + fieldContext.getParsedValue(), e);
				validationResult = ValidationResult.makeFailureWithMessageResult("System failure with validator",
						MessageType.ERROR);
			}

			fieldContext.setValidationResult(validationResult);
			// The short-circuit flag is copied from the validator onto the result after the result
			// is stored. processFormField's stop check therefore always follows the validator's
			// setting, not whatever the result carried.
			validationResult.setShortCircuit(collectionPostConversionValidator.getShortCircuit());

			/*
			 * Provide feedback logs and messages.
			 */
			checkCollectionPostConversionMessage();
		} else {
			// A validator skipped for no value counts as a pass.
			fieldContext.setValidationResult(ValidationResult.makeSuccessResult());
		}
	}

	/**
	 * Called when collection post-conversion validation fails. Does nothing by
	 * default.
	 * 
	 * @param <T>
	 *            type of parsed values in form field
	 */
	@SuppressWarnings("unused")
	protected <T> void processCollectionPostConversionRejection() {
	}

	/**
	 * Process form field that requires textual conversion by general converter.
	 * 
	 * @param <T>
	 *            type of parsed values in form field
	 */
	@SuppressWarnings("unchecked")
	protected <T> void processConverter() {
		InterceptorContext interceptorContext = InterceptorContext.getInstance();
		FieldContext<T> fieldContext = FieldContext.getInstance();

		String formattedValue = fieldContext.getFormattedValue();

		Converter<?, T> converter = fieldContext.getConfiguredPolicy().getConverter();

		// Same empty-text rule as the adjuster; when it skips, a skipped result is stored in the
		// else branch.
		if (formattedValue.length() > 0 || converter.getProcessNoValue()) {

			/*
			 * Get field and type according to conversion mode.
			 */
			Field recipientField = getRecipientFieldForConversionMode();
			// The converter is asked for the recipient field's declared type, which for a pair is
			// the unformatted field's type.
			Class<T> recipientClass = (Class<T>) recipientField.getType();

			ConversionResult<T> conversionResult;
			T parsedValue = null;

			if (formattedValue.length() > 0 || converter.getProcessNoValue()) {
				/*
				 * Handle conversion.
				 */
				try {
					conversionResult = converter.convert(formattedValue, recipientClass);
				} catch (Exception e) {
					ownLogger.error("Converter failed  Struts action=" + interceptorContext.getAction().getClass()
							+ "  form class=" + interceptorContext.getForm().getClass() + "  field="
							+ fieldContext.getAnnotatedFieldName() + "  annotation="
							+ fieldContext.getConfiguredPolicy().getAnnotation().annotationType() + "  formatted value="
							+ formattedValue, e);
					// A converter that throws becomes a failure with ERROR type and is reported
					// like any other failure.
					conversionResult = ConversionResult.makeFailureWithMessageResult(
							"System failure with converter", MessageType.ERROR);
				}
			} else {
				/*
				 * No value and converter doesn't process empty values.
				 */
				conversionResult = ConversionResult.makeSkippedResult();
			}

			fieldContext.setConversionResult(conversionResult);
			parsedValue = conversionResult.getParsedValue();
			fieldContext.setParsedValue(parsedValue);
			// Only successful results reach the field; failures leave its previous value.
			if (conversionResult.getSuccess()) {
				/*
				 * Put converted value in field.
				 */
				try {
					recipientField.set(interceptorContext.getForm(), parsedValue);
				} catch (Exception e) {
					ownLogger.error("Setting recipient field failed  Struts action="
							+ interceptorContext.getAction().getClass() + "  form class="
							+ interceptorContext.getForm().getClass() + "  field="
							+ fieldContext.getAnnotatedFieldName() + "  annotation="
							+ fieldContext.getConfiguredPolicy().getAnnotation().annotationType() + "  formatted value="
							+ fieldContext.getFormattedValue() + "  recipient field=" + recipientField.getName()
							+ "  value to set=" + parsedValue, e);
					// A failed write turns success into failure, so the field is rejected and
					// post-conversion steps are skipped.
					conversionResult = ConversionResult.makeFailureResult();
				}
			}
			/*
			 * Provide feedback logs and messages.
			 */
			fieldContext.setConversionResult(conversionResult);
			checkConversionMessage();

			/*
			 * Notify of input message.
			 */
			if (!conversionResult.getSuccess()) {
				// The message is written before the rejection is recorded, so AUTO and DEFAULT
				// fields end up with both.
				processConversionRejection();
			}
		} else {
			/*
			 * No value and converter doesn't process empty values, so skip.
			 */
			ConversionResult<T> conversionResult = ConversionResult.makeSkippedResult();
			fieldContext.setConversionResult(conversionResult);
		}

	}

	/**
	 * Process failed conversion.
	 * <p>
	 * For auto and default conversion modes, records the failure as a Struts
	 * conversion error.
	 * </p>
	 * 
	 * @param <T>
	 *            type of parsed values in form field
	 */
	protected <T> void processConversionRejection() {
		InterceptorContext interceptorContext = InterceptorContext.getInstance();
		FieldContext<T> fieldContext = FieldContext.getInstance();
		String formattedValue = fieldContext.getFormattedValue();

		Converter<?, T> converter = fieldContext.getConfiguredPolicy().getConverter();
		Class<T> recipientClass = converter.getRecipientClass();

		// AUTO and DEFAULT only. The error holds the formatted text and the converter's recipient
		// class under the annotated field name. PAIR failures are reported by message only.
		switch (fieldContext.getConversionMode()) {
		case AUTO:
		case DEFAULT:
			Map<String, ConversionData> conversionErrors = interceptorContext.getInvocation().getInvocationContext()
					.getConversionErrors();
			conversionErrors.put(fieldContext.getAnnotatedFieldName(), new ConversionData(formattedValue,
					recipientClass));
			break;

		case FILE:
		case NO_CONVERSION:
		case PAIR:
		case SET_ONLY:
			break;

		}
	}

	/**
	 * Process form field that deals with file upload, setting the uploaded
	 * files on the form field.
	 * 
	 * @throws IllegalArgumentException
	 *             if field cannot be set
	 * @throws IllegalAccessException
	 *             if field cannot be accessed
	 */
	protected void processFileFormField() throws IllegalArgumentException, IllegalAccessException {
		InterceptorContext interceptorContext = InterceptorContext.getInstance();
		FieldContext<?> fieldContext = FieldContext.getInstance();

		FieldUsage<?> fieldUsage = fieldContext.getFieldUsage();

		// Only an UploadedFile[] parameter object is read. A missing parameter or any other object
		// leaves an empty array, an empty collection or null.
		if (fieldUsage.getArray()) {
			File[] fileArrayValue = new File[0];
			if (fieldContext.getParameter() != null && fieldContext.getParameter().getObject() instanceof UploadedFile[]) {
				UploadedFile[] uploadedFiles = (UploadedFile[]) fieldContext.getParameter().getObject();
				fileArrayValue = new File[uploadedFiles.length];
				int i = 0;
				for (UploadedFile uploadedFile : uploadedFiles) {
					// Each upload's content is cast to File. Any other content throws
					// ClassCastException, which validate logs, and the field is not set.
					fileArrayValue[i] = (File) uploadedFile.getContent();
					i++;
				}
			}
			fieldContext.getFieldUsage().getField().set(interceptorContext.getForm(), fileArrayValue);
		} else if (fieldUsage.getCollection()) {
			Collection<File> fileCollectionValue = makeCollectionForRecipient(fieldUsage.getField().getType());

			if (fieldContext.getParameter() != null && fieldContext.getParameter().getObject() instanceof UploadedFile[]) {
				UploadedFile[] uploadedFiles = (UploadedFile[]) fieldContext.getParameter().getObject();
				for (UploadedFile uploadedFile : uploadedFiles) {
					fileCollectionValue.add((File) uploadedFile.getContent());
				}
			}
			fieldContext.getFieldUsage().getField().set(interceptorContext.getForm(), fileCollectionValue);
		} else {
			File fileValue = null;
			if (fieldContext.getParameter() != null && fieldContext.getParameter().getObject() instanceof UploadedFile[]) {
				UploadedFile[] uploadedFiles = (UploadedFile[]) fieldContext.getParameter().getObject();
				// A single-file field takes the first of several uploads and ignores the rest.
				if (uploadedFiles.length > 0) {
					fileValue = (File) uploadedFiles[0].getContent();
				}
			}
			fieldContext.getFieldUsage().getField().set(interceptorContext.getForm(), fileValue);
		}
	}

	/**
	 * Process a form field, making requested adjustments.
	 * 
	 * @throws IllegalArgumentException
	 *             if field cannot be set
	 * @throws IllegalAccessException
	 *             if field cannot be accessed
	 * @param <T>
	 *            type of parsed values in form field
	 */
	protected <T> void processFormField() throws IllegalArgumentException, IllegalAccessException {
		InterceptorContext interceptorContext = InterceptorContext.getInstance();
		FieldContext<T> fieldContext = FieldContext.getInstance();

		String formattedValue;

		// A missing parameter or a null value becomes "", so every later step can call length() on
		// the text.
		if (fieldContext.getParameter() != null && fieldContext.getParameter().getValue() != null) {
			formattedValue = fieldContext.getParameter().getValue();
		} else {
			formattedValue = "";
		}
		fieldContext.setFormattedValue(formattedValue);

		/*
		 * Put formatted value in text fields.
		 */
		switch (fieldContext.getConversionMode()) {
		// Raw request text goes into text fields before the adjusters run, so these fields hold
		// the submitted value even if a later step fails. Adjusters then overwrite it with their
		// result.
		case NO_CONVERSION:
			fieldContext.getFieldUsage().getField().set(interceptorContext.getForm(), formattedValue);
			break;

		case PAIR:
			fieldContext.getPairFieldUsage().getFormattedField().set(interceptorContext.getForm(), formattedValue);
			break;
		case AUTO:
		case DEFAULT:
		case FILE:
			break;

		}

		AnnotationEntries<T> annotationEntries = fieldContext.getAnnountationEntries();

		/*
		 * Do the actual conversion grunt work.
		 */
		fieldContext.setStep(FieldContext.FieldStep.ADJUSTING);
		// Adjusters run in declared order and each sees the previous one's output. An adjuster
		// failure is logged and does not stop the chain.
		for (ConfiguredPolicy<T> configuredPolicy : annotationEntries.getAdjusters()) {
			fieldContext.setConfiguredPolicy(configuredPolicy);
			processAdjuster();
		}
		fieldContext.setStep(FieldContext.FieldStep.NON_CONVERSION_VALIDATING);
		boolean rejected = false;
		// Non-conversion validators see the formatted text as left by the adjusters above, and
		// rejected stays true once any of them fails.
		for (ConfiguredPolicy<T> annotationUsageResult : annotationEntries.getValidators()) {
			fieldContext.setConfiguredPolicy(annotationUsageResult);
			processNonConversionValidator();
			ValidationResult validationResult = fieldContext.getValidationResult();
			if (!validationResult.getSuccess()) {
				rejected = true;
			}
			// A failing validator whose result carries short-circuit stops the loop. Otherwise every
			// validator runs and all messages are reported.
			if (!validationResult.getSuccess() && validationResult.getShortCircuit()) {
				break;
			}
		}
		// Text-only fields end here whether or not a validator failed, so they never get a
		// conversion error entry. Their text was already written to the field before the adjusters
		// ran.
		if (fieldContext.getConversionMode() == FieldContext.ConversionMode.NO_CONVERSION) {
			return;
		}
		// A failed text validation records the conversion error and stops before any converter, so
		// the recipient field keeps whatever value the form already held.
		if (rejected) {
			processNonConversionRejection();
			return;
		}
		// A single converter takes precedence over a collection converter; when both are
		// configured, only the single converter and its post-conversion policies run. With
		// neither, rejected stays false and the post-conversion stages below find nothing to run.
		if (annotationEntries.getConverter() != null) {
			fieldContext.setStep(FieldContext.FieldStep.CONVERTING);
			fieldContext.setConfiguredPolicy(annotationEntries.getConverter());
			processConverter();
			ConversionResult<T> conversionResult = fieldContext.getConversionResult();
			rejected = !conversionResult.getSuccess();
		} else if (annotationEntries.getCollectionConverter() != null) {
			fieldContext.setStep(FieldContext.FieldStep.CONVERTING);
			fieldContext.setConfiguredPolicy(annotationEntries.getCollectionConverter());
			processCollectionConverter();
			ConversionResult<T> conversionResult = fieldContext.getConversionResult();
			rejected = !conversionResult.getSuccess();
		}

		// A failed conversion has already been reported and recorded inside processConverter or
		// processCollectionConverter, so post-conversion adjusters and validators are skipped.
		if (rejected) {
			return;
		}
		fieldContext.setStep(FieldContext.FieldStep.POST_CONVERSION_ADJUSTING);
		// Post-conversion adjusters neither stop the chain nor mark rejection. Each one works on
		// the value left in the context by the previous one.
		if (annotationEntries.getConverter() != null) {
			for (ConfiguredPolicy<T> configuredPolicy : annotationEntries.getPostConversionAdjusters()) {
				fieldContext.setConfiguredPolicy(configuredPolicy);
				processPostConversionAdjuster();
			}
		} else if (annotationEntries.getCollectionConverter() != null) {
			for (ConfiguredPolicy<T> configuredPolicy : annotationEntries.getCollectionPostConversionAdjusters()) {
				fieldContext.setConfiguredPolicy(configuredPolicy);
				processCollectionPostConversionAdjuster();
			}
		}
		// Post-conversion validators follow the same short-circuit rule as the non-conversion
		// ones. rejected is false on entry here, because a conversion failure returned above.
		fieldContext.setStep(FieldContext.FieldStep.POST_CONVERSION_VALIDATING);
		if (annotationEntries.getConverter() != null) {
			for (ConfiguredPolicy<T> configuredPolicy : annotationEntries.getPostConversionValidators()) {
				fieldContext.setConfiguredPolicy(configuredPolicy);
				processPostConversionValidator();
				ValidationResult validationResult = fieldContext.getValidationResult();
				if (!validationResult.getSuccess()) {
					rejected = true;
				}
				if (!validationResult.getSuccess() && validationResult.getShortCircuit()) {
					break;
				}
			}
			// The rejection hook runs once per field after the loop, not once per failed
			// validator.
			if (rejected) {
				processPostConversionRejection();
			}
		} else if (annotationEntries.getCollectionConverter() != null) {
			for (ConfiguredPolicy<T> configuredPolicy : annotationEntries.getCollectionPostConversionValidators()) {
				fieldContext.setConfiguredPolicy(configuredPolicy);
				processCollectionPostConversionValidator();
				ValidationResult validationResult = fieldContext.getValidationResult();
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
	 * Process remaining request parameters by manual conversion.
	 * <p>
	 * If the form implements Form, remaining allowed request parameters are
	 * passed to it. Parameters it processed are removed from
	 * allowedRequestParameters and failed ones are also recorded as conversion
	 * errors.
	 * </p>
	 */
	protected void processManualConversionFormFields() {
		InterceptorContext interceptorContext = InterceptorContext.getInstance();
		HttpParameters httpParameters = interceptorContext.getAllowedRequestParameters();
		// Manual conversion is offered only the parameters no field claimed, and only when some
		// remain.
		if (!httpParameters.isEmpty()) {
			Object form = interceptorContext.getForm();
			if (form instanceof Form) {
				// Each parameter is passed on in its single getValue() form, not
				// getMultipleValues().
				Map<String, String> unprocessedParameters = new HashMap<String, String>();
				for (Map.Entry<String, Parameter> entry : httpParameters.entrySet()) {
					unprocessedParameters.put(entry.getKey(), entry.getValue().getValue());
				}

				Form manualFormFieldConverter = (Form) form;
				ManualParameterConversionResult manualParameterConversionResults = manualFormFieldConverter.manualParameterConvert(
						unprocessedParameters, interceptorContext.getValidationAware(), interceptorContext.getTextProvider());
				// A null result from the first method leads to the ValidationAware2 variant. If
				// both return null, nothing is removed or recorded.
				if (manualParameterConversionResults == null) {
					manualParameterConversionResults = manualFormFieldConverter.manualParameterConvert2(
							unprocessedParameters, interceptorContext.getValidationAware2(),
							interceptorContext.getTextProvider());
				}
				Map<String, ConversionData> conversionErrors = new HashMap<String, ConversionData>();
				if (manualParameterConversionResults != null) {
					/*
					 * Mark processed parameters as consumed.
					 */
					for (String parameterName : manualParameterConversionResults.getProcessedParameterNames()) {
						httpParameters.remove(parameterName);
					}

					// Failed names are also consumed, and their text is recorded as a String
					// conversion error.
					for (String parameterName : manualParameterConversionResults.getFailedParameterNames()) {
						httpParameters.remove(parameterName);
						conversionErrors.put(parameterName,
								new ConversionData(unprocessedParameters.get(parameterName), String.class));
					}
				}
				interceptorContext.setAllowedRequestParameters(httpParameters);
				// putAll lets manual errors replace any entry of the same name already in the
				// invocation's conversion errors.
				interceptorContext.getInvocation().getInvocationContext().getConversionErrors().putAll(conversionErrors);
			} else {
				ownLogger.debug("Unprocessed request parameters found but form does not support Form  Struts action="
						+ interceptorContext.getAction().getClass() + "  form class="
						+ interceptorContext.getForm().getClass() + "  unprocessed parameters=" + httpParameters);
			}
		}
	}

	/**
	 * Process failed non-conversion validation.
	 * <p>
	 * For auto and default conversion modes, records the failure as a Struts
	 * conversion error.
	 * </p>
	 * 
	 * @param <T>
	 *            type of parsed values in form field
	 */
	protected <T> void processNonConversionRejection() {
		InterceptorContext interceptorContext = InterceptorContext.getInstance();
		FieldContext<T> fieldContext = FieldContext.getInstance();
		switch (fieldContext.getConversionMode()) {
		case AUTO:
		case DEFAULT:
			Map<String, ConversionData> conversionErrors = interceptorContext.getInvocation().getInvocationContext()
					.getConversionErrors();
			// The recorded type is the field's declared type, unlike conversion failures, which
			// record the converter's recipient class.
			conversionErrors.put(fieldContext.getAnnotatedFieldName(), new ConversionData(fieldContext
					.getFormattedValue(), fieldContext.getFieldUsage().getField().getType()));
			break;

		case FILE:
		case NO_CONVERSION:
		case PAIR:
		case SET_ONLY:
			break;

		}
	}

	/**
	 * Process form field that requires non-conversion validation of its
	 * formatted value.
	 * 
	 * @param <T>
	 *            type of parsed values in form field
	 */
	protected <T> void processNonConversionValidator() {
		InterceptorContext interceptorContext = InterceptorContext.getInstance();
		FieldContext<T> fieldContext = FieldContext.getInstance();

		ConfiguredPolicy<T> nonConversionConfiguredPolicy = fieldContext.getConfiguredPolicy();
		NonConversionValidator<?> nonConversionValidator = nonConversionConfiguredPolicy.getNonConversionValidator();

		String formattedValue = fieldContext.getFormattedValue();

		// Empty text skips the validator and counts as a pass unless the validator opts in with
		// getProcessNoValue. A validator that must demand a value has to return true there.
		if (formattedValue.length() > 0 || nonConversionValidator.getProcessNoValue()) {

			ValidationResult validationResult;
			try {
				validationResult = nonConversionValidator.validate(formattedValue);
			} catch (Exception e) {
				ownLogger.error("Non-conversion validator failed  Struts action="
						+ interceptorContext.getAction().getClass() + "  form class="
						+ interceptorContext.getForm().getClass() + "  field="
						+ fieldContext.getAnnotatedFieldName() + "  annotation="
						+ fieldContext.getConfiguredPolicy().getAnnotation().annotationType() + "  formatted value="
						+ formattedValue, e);
				// A validator that throws becomes a failure with ERROR type, so the field is
				// rejected.
				validationResult = ValidationResult.makeFailureWithMessageResult("System failure with validator",
						MessageType.ERROR);
			}

			fieldContext.setValidationResult(validationResult);
			// As with the other validators, the short-circuit flag on the stored result is
			// overwritten with the validator's own setting.
			validationResult.setShortCircuit(nonConversionValidator.getShortCircuit());

			/*
			 * Provide feedback logs and messages.
			 */
			checkNonConversionMessage();
		} else {
			fieldContext.setValidationResult(ValidationResult.makeSuccessResult());
		}
	}

	/**
	 * Called when post-conversion validation fails. Does nothing by default.
	 * 
	 * @param <T>
	 *            type of parsed values in form field
	 */
	@SuppressWarnings("unused")
	protected <T> void processPostConversionRejection() {
	}

	/**
	 * Process form field that requires adjustment of its converted value.
	 * <p>
	 * The adjusted value is set on the recipient field.
	 * </p>
	 * 
	 * @param <T>
	 *            type of parsed values in form field
	 */
	protected <T> void processPostConversionAdjuster() {
		InterceptorContext interceptorContext = InterceptorContext.getInstance();
		FieldContext<T> fieldContext = FieldContext.getInstance();

		ConversionResult<T> conversionResult = fieldContext.getConversionResult();

		// Runs on a successful non-null value, or always when the adjuster asks for no-value
		// processing; in that case it may receive null.
		boolean processValue = conversionResult.getSuccess() && conversionResult.getParsedValue() != null;

		PostConversionAdjuster<?, T> postConversionAdjuster = fieldContext.getConfiguredPolicy().getPostConversionAdjuster();

		processValue = processValue || postConversionAdjuster.getProcessNoValue();

		if (processValue) {
			try {
				T newValue = postConversionAdjuster.adjust(fieldContext.getParsedValue());
				// If adjust throws, neither the context nor the field changes. If only the field
				// write throws, the context already holds the adjusted value.
				fieldContext.setParsedValue(newValue);
				Field recipientField = getRecipientFieldForConversionMode();
				recipientField.set(interceptorContext.getForm(), newValue);
			} catch (Exception e) {
				ownLogger.error("Post-conversion adjuster failed  Struts action="
						+ interceptorContext.getAction().getClass() + "  form class="
						+ interceptorContext.getForm().getClass() + "  field="
						+ fieldContext.getAnnotatedFieldName() + "  annotation="
						+ fieldContext.getConfiguredPolicy().getAnnotation().annotationType()
						+ "  unformatted value=" + fieldContext.getParsedValue(), e);
			}
		}
	}

	/**
	 * Process form field that requires validation of its converted value.
	 * 
	 * @param <T>
	 *            type of parsed values in form field
	 */
	protected <T> void processPostConversionValidator() {
		InterceptorContext interceptorContext = InterceptorContext.getInstance();
		FieldContext<T> fieldContext = FieldContext.getInstance();

		ConversionResult<T> conversionResult = fieldContext.getConversionResult();

		boolean processValue = conversionResult.getSuccess() && conversionResult.getParsedValue() != null;
		PostConversionValidator<?, T> postConversionValidator = fieldContext.getConfiguredPolicy().getPostConversionValidator();

		// A validator that opts into no-value processing also runs after a skipped or null
		// conversion and receives the context's parsed value, possibly null.
		processValue = processValue || postConversionValidator.getProcessNoValue();

		ValidationResult validationResult;
		if (processValue) {
			try {
				validationResult = postConversionValidator.validate(fieldContext.getParsedValue());
			} catch (Exception e) {
				ownLogger.error("Post-conversion validator failed  Struts action="
						+ interceptorContext.getAction().getClass() + "  form class="
						+ interceptorContext.getForm().getClass() + "  field="
						+ fieldContext.getAnnotatedFieldName() + "  annotation="
						+ fieldContext.getConfiguredPolicy().getAnnotation().annotationType()
						+ "  unformatted value=" + fieldContext.getParsedValue(), e);
				validationResult = ValidationResult.makeFailureWithMessageResult("System failure with validator",
						MessageType.ERROR);
			}

			fieldContext.setValidationResult(validationResult);
			// The validator's short-circuit setting replaces the result's, so processFormField's
			// stop check follows the validator.
			validationResult.setShortCircuit(postConversionValidator.getShortCircuit());

			/*
			 * Provide feedback logs and messages.
			 */
			checkPostConversionMessage();
		} else {
			fieldContext.setValidationResult(ValidationResult.makeSuccessResult());
		}
	}

	/**
	 * Process a set-only form field, setting the request values on it.
	 * 
	 * @throws IllegalArgumentException
	 *             if field cannot be set
	 * @throws IllegalAccessException
	 *             if field cannot be accessed
	 */
	protected void processSetOnlyFormField() throws IllegalArgumentException, IllegalAccessException {
		InterceptorContext interceptorContext = InterceptorContext.getInstance();
		FieldContext<?> fieldContext = FieldContext.getInstance();

		FieldUsage<?> fieldUsage = fieldContext.getFieldUsage();

		// Set-only fields bypass every policy. Arrays and collections get all submitted values,
		// and single fields get one value or "".
		if (fieldUsage.getArray()) {
			String[] formattedArrayValue;
			if (fieldContext.getParameter() != null && fieldContext.getParameter().getMultipleValues() != null) {
				formattedArrayValue = fieldContext.getParameter().getMultipleValues();
			} else {
				formattedArrayValue = new String[0];
			}
			fieldContext.getFieldUsage().getField().set(interceptorContext.getForm(), formattedArrayValue);
		} else if (fieldUsage.getCollection()) {

			Collection<String> formattedCollectionValue = makeCollectionForRecipient(fieldUsage.getField().getType());
			if (fieldContext.getParameter() != null && fieldContext.getParameter().getMultipleValues() != null) {
				for (String formattedValue : fieldContext.getParameter().getMultipleValues()) {
					formattedCollectionValue.add(formattedValue);
				}
			}
			fieldContext.getFieldUsage().getField().set(interceptorContext.getForm(), formattedCollectionValue);
		} else {
			String formattedValue;
			if (fieldContext.getParameter() != null && fieldContext.getParameter().getValue() != null) {
				formattedValue = fieldContext.getParameter().getValue();
			} else {
				formattedValue = "";
			}
			fieldContext.getFieldUsage().getField().set(interceptorContext.getForm(), formattedValue);
		}

	}

	/**
	 * Set up context for a field.
	 * 
	 * @param <T>
	 *            type of objects in field
	 * @param conversionMode
	 *            conversion mode of field
	 * @param parameter
	 *            request parameter for field, may be null
	 * @param fieldUsage
	 *            field-usage, null for pair conversion
	 * @param pairFieldUsage
	 *            pair field-usage, null for non-pair conversion
	 */
	protected <T> void startFieldContext(FieldContext.ConversionMode conversionMode, Parameter parameter,
			FieldUsage<T> fieldUsage, PairFieldUsage<T> pairFieldUsage) {
		FieldContext<T> fieldContext = FieldContext.getInstance();

		fieldContext.setConversionMode(conversionMode);
		fieldContext.setParameter(parameter);
		fieldContext.setFieldUsage(fieldUsage);
		fieldContext.setPairFieldUsage(pairFieldUsage);

		/*
		 * Cache commonly used pieces of field.
		 */
		switch (conversionMode) {
		// Every non-pair mode reads the field-usage, which must be non-null; pair mode reads only
		// the pair usage.
		case AUTO:
		case DEFAULT:
		case FILE:
		case NO_CONVERSION:
		case SET_ONLY:
			fieldContext.setAnnountationEntries(fieldUsage.getAnnountationEntries());
			fieldContext.setAnnotatedFieldName(fieldUsage.getName());
			// setAccessible lets the reflective set calls write private form fields.
			fieldUsage.getField().setAccessible(true);
			break;

		case PAIR:
			fieldContext.setAnnountationEntries(pairFieldUsage.getAnnountationEntries());
			// Pair fields report messages and conversion errors under the formatted field's name,
			// the same name validate uses to look up the request parameter.
			fieldContext.setAnnotatedFieldName(pairFieldUsage.getFormattedName());
			pairFieldUsage.getUnformattedField().setAccessible(true);
			pairFieldUsage.getFormattedField().setAccessible(true);
			break;

		}
	}

	/**
	 * Set up interceptor context for the action invocation.
	 */
	protected void startInterceptorContext(ActionInvocation invocation) {
		InterceptorContext interceptorContext = InterceptorContext.getInstance();

		/*
		 * Always include the action-invocation.
		 */
		interceptorContext.setInvocation(invocation);

		Object action = invocation.getAction();
		interceptorContext.setAction(action);

		// The logger is chosen once, before any field is processed, so every message of this call
		// goes to the same target.
		Logger validationLogger = getValidationLogger(invocation, action);
		interceptorContext.setValidationLogger(validationLogger);

		// A null text provider or null validation-aware objects are allowed. getMessage then uses
		// plain messages, and the write methods drop user-facing messages while log types still
		// work.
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
		if (action instanceof ValidationAware2) {
			interceptorContext.setValidationAware2((ValidationAware2) action);
		} else {
			interceptorContext.setValidationAware2(null);
		}

		// For ModelDriven actions the fields come from the model, so the model must already exist
		// when validate runs.
		interceptorContext.setModelDriven(action instanceof ModelDriven);
		if (interceptorContext.getModelDriven()) {
			interceptorContext.setForm(((ModelDriven<?>) action).getModel());
		} else {
			interceptorContext.setForm(action);
		}

	}

	/**
	 * Copy request parameters of the invocation into the allowed request
	 * parameters.
	 */
	protected void updateRequestParameters() {
		InterceptorContext interceptorContext = InterceptorContext.getInstance();
		ActionInvocation invocation = interceptorContext.getInvocation();
		// A null parameter map becomes an empty set, so filtering and the field loops never see
		// null.
		if (invocation.getInvocationContext().getParameters() != null) {
			interceptorContext.setAllowedRequestParameters(HttpParameters.create(
					invocation.getInvocationContext().getParameters()).build());
		} else {
			interceptorContext.setAllowedRequestParameters(HttpParameters.create().build());
		}
	}

	/**
	 * Make sure default things are in place before processing.
	 */
	protected void validateInit() {
		// Checked on every call, so a lookup set earlier is kept and a null one falls back again.
		if (policyLookup == null) {
			policyLookup = DefaultPolicyLookup.getInstance();
		}
	}

	/**
	 * Write a field error to the action.
	 * 
	 * @param validationAware
	 *            feedback to action
	 * @param fieldName
	 *            field being bound to
	 * @param message
	 *            field error
	 */
	protected void writeFieldError(final ValidationAware validationAware, final String fieldName, final String message) {
		// A null validationAware drops the message, so actions that don't implement
		// ValidationAware get no user-facing feedback.
		if (validationAware != null) {
			validationAware.addFieldError(fieldName, message);
		}
	}

	/**
	 * Write an action error to the action.
	 * 
	 * @param validationAware
	 *            feedback to action
	 * @param message
	 *            feedback to error block
	 */
	protected void writeGeneralError(final ValidationAware validationAware, final String message) {
		if (validationAware != null) {
			validationAware.addActionError(message);
		}
	}

	/**
	 * Write an action message to the action.
	 * 
	 * @param validationAware
	 *            feedback to action
	 * @param message
	 *            feedback to message block
	 */
	protected void writeInfoMessage(final ValidationAware validationAware, final String message) {
		if (validationAware != null) {
			validationAware.addActionMessage(message);
		}
	}

	/**
	 * Write an action warning to the action, or an action message if warnings
	 * aren't supported.
	 * 
	 * @param validationAware
	 *            feedback to action
	 * @param message
	 *            feedback to warning block
	 */
	protected void writeWarningMessage(final ValidationAware validationAware, final String message) {
		// Warnings need ValidationAware2. A plain ValidationAware gets the text as an action
		// message, and null drops it.
		if (validationAware != null && validationAware instanceof ValidationAware2) {
			((ValidationAware2) validationAware).addActionWarning(message);
		} else if (validationAware != null) {
			validationAware.addActionMessage(message);
		}
	}

	/**
	 * Get default message type.
	 * <p>
	 * Get message type to adopt when DEFAULT is asked for.
	 * </p>
	 * 
	 * @return message type
	 */
	public MessageType getDefaultMessageType() {
		return this.defaultMessageType;
	}

	/**
	 * Set default message type.
	 * <p>
	 * The defaultMessageType is what the type becomes when a message requires
	 * DEFAULT. Null and DEFAULT are ignored. Initially ERROR.
	 * </p>
	 * 
	 * @param defaultMessageType
	 *            message type
	 */
	public void setDefaultMessageType(MessageType defaultMessageType) {
		// Null and DEFAULT are ignored, so getMessageTypeForDefault never returns DEFAULT unless
		// overridden.
		if (defaultMessageType != null && defaultMessageType != MessageType.DEFAULT) {
			this.defaultMessageType = defaultMessageType;
		}
	}

	/**
	 * Get ignoreNonAnnotatedFields.
	 * <p>
	 * Controls whether form fields without annotations are ignored when
	 * categorising fields.
	 * </p>
	 * 
	 * @return current flag
	 */
	public boolean getIgnoreNonAnnotatedFields() {
		return ignoreNonAnnotatedFields;
	}

	/**
	 * Set ignoreNonAnnotatedFields.
	 * <p>
	 * Controls whether form fields without annotations are ignored when
	 * categorising fields.
	 * </p>
	 * 
	 * @param ignoreNonAnnotatedFields
	 *            flag
	 */
	public void setIgnoreNonAnnotatedFields(boolean ignoreNonAnnotatedFields) {
		this.ignoreNonAnnotatedFields = ignoreNonAnnotatedFields;
	}

	/**
	 * Get parameter name max length.
	 * 
	 * @return length
	 */
	public int getParamNameMaxLength() {
		return paramNameMaxLength;
	}

	/**
	 * Set parameter name max length.
	 * 
	 * @param paramNameMaxLength
	 *            length
	 */
	public void setParamNameMaxLength(int paramNameMaxLength) {
		// No range check: 0 drops every non-empty name, and a negative value drops all names.
		this.paramNameMaxLength = paramNameMaxLength;
	}

	/**
	 * Get policy lookup.
	 * <p>
	 * If not set, {@link DefaultPolicyLookup#getInstance()} is used when
	 * validating.
	 * </p>
	 * 
	 * @return lookup, if configured, to use
	 */
	public PolicyLookup getPolicyLookup() {
		return policyLookup;
	}

	/**
	 * Set policy lookup.
	 * <p>
	 * If not set, {@link DefaultPolicyLookup#getInstance()} is used.
	 * </p>
	 * 
	 * @param policyLookup
	 *            lookup
	 */
	public void setPolicyLookup(PolicyLookup policyLookup) {
		this.policyLookup = policyLookup;
	}

	@Override
	public void validate() {
		// Runs first so that categorisation has a policy lookup.
		validateInit();

		// A fresh context per call is installed in the thread-local, and every protected helper
		// below reads it from there. Those helpers only work when called within validate after
		// this point.
		InterceptorContext interceptorContext = makeInterceptorContext();
		try {
			InterceptorContext.setInstance(interceptorContext);
			interceptorContext.setStep(InterceptorContext.InterceptorStep.START);
			startInterceptorContext(ActionContext.getContext().getActionInvocation());
			Object form = interceptorContext.getForm();

			interceptorContext.setStep(InterceptorContext.InterceptorStep.PARAMETER_FILTERING);
			updateRequestParameters();
			// Filtering must run after updateRequestParameters has loaded the invocation's
			// parameters and before any field reads them. Rejected names then can neither bind to
			// a field nor reach manual conversion.
			filterRequestParameters();
			// After filterRequestParameters this is the same object the context holds, so the
			// removals in the loops below also change the context's parameters. The
			// setAllowedRequestParameters calls keep the two in step if an override replaces it.
			HttpParameters allowedRequestParameters = interceptorContext.getAllowedRequestParameters();

			interceptorContext.setStep(InterceptorContext.InterceptorStep.ANNOTATION_PARSING);
			Collection<Field> allFields = getProperties(form.getClass());
			Collection<Field> formFields = getFormFields(allFields);
			formFields = filterFormFieldsPreCategorise(formFields);
			// Categorising appends to the lists made by reset, so it must run once per context; a
			// second call would process each field twice.
			categoriseFields(formFields);
			filterFormFieldsPostCategorise();

			interceptorContext.setStep(InterceptorContext.InterceptorStep.FIELD_PROCESSING);
			Parameter parameter;
			FieldContext<?> fieldContext;
			// Fields are processed by category in a fixed order: auto, default, file, no
			// conversion, pair, set only, then manual conversion last. Each field's exception is
			// caught and logged, so one failing field does not stop the rest.
			for (FieldUsage<?> fieldUsage : interceptorContext.getAutoParameterConversionFields()) {
				// Each claimed parameter is removed before its field is processed, so whatever is
				// left after all loops is exactly what reaches manual conversion. If two
				// categories list the same name, the earlier loop gets the parameter and the later
				// one sees null, which the process methods treat as no value.
				parameter = allowedRequestParameters.get(fieldUsage.getName());
				/*
				 * Remove parameter up front so it isn't left over for manual
				 * conversion.
				 */
				allowedRequestParameters.remove(fieldUsage.getName());
				interceptorContext.setAllowedRequestParameters(allowedRequestParameters);
				// Cleared first so the finally block ends only a context created for this field,
				// not the one left from the previous iteration when makeFieldContext throws.
				fieldContext = null;
				try {
					fieldContext = makeFieldContext();
					FieldContext.setInstance(fieldContext);
					fieldContext.setStep(FieldContext.FieldStep.START);
					startFieldContext(FieldContext.ConversionMode.AUTO, parameter, fieldUsage, null);
					processFormField();
				} catch (Exception e) {
					ownLogger.error("Processing auto conversion field failed  Struts action="
							+ ActionContext.getContext().getActionName() + "  form=" + form.getClass() + "  field="
							+ fieldUsage.getName() + "  parameter=" + parameter, e);
				} finally {
					if (fieldContext != null) {
						fieldContext.setStep(FieldContext.FieldStep.END);
						endFieldContext();
					}
				}
			}
			for (FieldUsage<?> fieldUsage : interceptorContext.getDefaultParameterConversionFields()) {
				parameter = allowedRequestParameters.get(fieldUsage.getName());
				allowedRequestParameters.remove(fieldUsage.getName());
				interceptorContext.setAllowedRequestParameters(allowedRequestParameters);
				try {
					fieldContext = makeFieldContext();
					FieldContext.setInstance(fieldContext);
					startFieldContext(FieldContext.ConversionMode.DEFAULT, parameter, fieldUsage, null);
					processFormField();
				} catch (Exception e) {
					ownLogger.error("Processing no conversion field failed  Struts action="
							+ ActionContext.getContext().getActionName() + "  form=" + form.getClass() + "  field="
							+ fieldUsage.getName() + "  parameter=" + parameter, e);
				} finally {
					endFieldContext();
				}
			}
			// File fields bypass adjusters and validators, and read the parameter's object rather
			// than its text.
			for (FieldUsage<?> fieldUsage : interceptorContext.getFileFields()) {
				parameter = allowedRequestParameters.get(fieldUsage.getName());
				allowedRequestParameters.remove(fieldUsage.getName());
				interceptorContext.setAllowedRequestParameters(allowedRequestParameters);
				try {
					fieldContext = makeFieldContext();
					FieldContext.setInstance(fieldContext);
					startFieldContext(FieldContext.ConversionMode.FILE, parameter, fieldUsage, null);
					processFileFormField();
				} catch (Exception e) {
					ownLogger.error("Processing file field failed  Struts action="
							+ ActionContext.getContext().getActionName() + "  form=" + form.getClass() + "  field="
							+ fieldUsage.getName() + "  parameter=" + parameter, e);
				} finally {
					endFieldContext();
				}
			}
			for (FieldUsage<?> fieldUsage : interceptorContext.getNoConversionFields()) {
				parameter = allowedRequestParameters.get(fieldUsage.getName());
				allowedRequestParameters.remove(fieldUsage.getName());
				interceptorContext.setAllowedRequestParameters(allowedRequestParameters);
				try {
					fieldContext = makeFieldContext();
					FieldContext.setInstance(fieldContext);
					startFieldContext(FieldContext.ConversionMode.NO_CONVERSION, parameter, fieldUsage, null);
					processFormField();
				} catch (Exception e) {
					ownLogger.error("Processing no conversion field failed  Struts action="
							+ ActionContext.getContext().getActionName() + "  form=" + form.getClass() + "  field="
							+ fieldUsage.getName() + "  parameter=" + parameter, e);
				} finally {
					endFieldContext();
				}
			}
			// Pair fields are looked up by the formatted field's name.
			for (PairFieldUsage<?> pairFieldUsage : interceptorContext.getPairConversionFields()) {
				parameter = allowedRequestParameters.get(pairFieldUsage.getFormattedName());
				allowedRequestParameters.remove(pairFieldUsage.getFormattedName());
				interceptorContext.setAllowedRequestParameters(allowedRequestParameters);
				try {
					fieldContext = makeFieldContext();
					FieldContext.setInstance(fieldContext);
					startFieldContext(FieldContext.ConversionMode.PAIR, parameter, null, pairFieldUsage);
					processFormField();
				} catch (Exception e) {
					ownLogger.error("Processing pair conversion field failed  Struts action="
							+ ActionContext.getContext().getActionName() + "  form=" + form.getClass()
							+ "  formatted field=" + pairFieldUsage.getFormattedName() + "  unformatted field="
							+ pairFieldUsage.getUnformattedName() + "  parameter=" + parameter, e);
				} finally {
					endFieldContext();
				}
			}
			for (FieldUsage<?> fieldUsage : interceptorContext.getSetOnlyFields()) {
				parameter = allowedRequestParameters.get(fieldUsage.getName());
				allowedRequestParameters.remove(fieldUsage.getName());
				interceptorContext.setAllowedRequestParameters(allowedRequestParameters);
				try {
					fieldContext = makeFieldContext();
					FieldContext.setInstance(fieldContext);
					startFieldContext(FieldContext.ConversionMode.SET_ONLY, parameter, fieldUsage, null);
					processSetOnlyFormField();
				} catch (Exception e) {
					ownLogger.error("Processing set only field failed  Struts action="
							+ ActionContext.getContext().getActionName() + "  form=" + form.getClass() + "  field="
							+ fieldUsage.getName() + "  parameter=" + parameter, e);
				} finally {
					endFieldContext();
				}
			}
			interceptorContext.setStep(InterceptorContext.InterceptorStep.MANUAL_VALIDATION);
			try {
				// A manual conversion failure is logged and leaves the field processing already
				// done in place.
				processManualConversionFormFields();
			} catch (Exception e) {
				ownLogger.error("Processing manual conversions failed  Struts action="
						+ ActionContext.getContext().getActionName() + "  form=" + form.getClass() + "  parameters="
						+ allowedRequestParameters, e);
			}
		} finally {
			// Runs even when setup throws, so endInterceptorContext always gets its cleanup call.
			interceptorContext.setStep(InterceptorContext.InterceptorStep.END);
			endInterceptorContext();
			// The contexts are released so that the thread does not keep the action and form.
			InterceptorContext.instance.remove();
			FieldContext.instance.remove();
		}
	}
}
