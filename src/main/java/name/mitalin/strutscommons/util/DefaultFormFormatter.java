package name.mitalin.strutscommons.util;

import com.opensymphony.xwork2.ActionContext;
import com.opensymphony.xwork2.ActionInvocation;
import com.opensymphony.xwork2.conversion.impl.ConversionData;
import com.opensymphony.xwork2.util.ValueStack;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import name.mitalin.strutscommons.annotation.Form;
import name.mitalin.strutscommons.form.FormatResult;
import name.mitalin.strutscommons.form.FormattableForm;
import name.mitalin.strutscommons.util.InterceptorCommonLibrary.AnnotationEntries;
import name.mitalin.strutscommons.util.InterceptorCommonLibrary.CategoriseFieldResult;
import name.mitalin.strutscommons.util.InterceptorCommonLibrary.FieldUsage;
import name.mitalin.strutscommons.util.InterceptorCommonLibrary.PairFieldUsage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Default implementation of form formatting.
 * <p>
 * Provides hook points for other implementations to change how form's fields are
 * processed, how the form is formatted or how formatting is written out.
 */
public class DefaultFormFormatter implements FormFormatter
{

	/**
	 * Current context for the field's processing
	 * <p>
	 * Instance is created and set by formatForm and initialised by startFieldContext
	 */
	public static class FieldContext<T>
	{
		/**
		 * Enumeration of expected format mode
		 */
		public enum FormatMode
		{
			/**
			 * Records which category a field came from. PAIR uses the pair field usage; all others
			 * use the single field usage.
			 */
			AUTO, DEFAULT, NONE, PAIR, SET_ONLY
		}

		/**
		 * Enumeration of steps of the field's processing
		 * <p>
		 * Not to be confused with step of form processing or action processing.
		 */
		public enum FieldStep
		{
			START, FORMATTING, END
		}

		/** Current instance, thread local */
		private static ThreadLocal<FieldContext<?>> instance = new ThreadLocal<FieldContext<?>>();

		/** Step in field processing cycle */
		private FieldStep step;
		/** Expected format mode */
		private FormatMode formatMode;
		private FieldUsage<T> fieldUsage;
		private PairFieldUsage<T> pairFieldUsage;
		private Field unformattedField;
		private AnnotationEntries<T> annountationEntries;
		private String fieldName;
		/** Unformatted field value */
		private T unformattedValue;
		/** Unformatted collection-based field value */
		private Collection<T> unformattedCollectionValue;
		/** Formatted single value */
		private String formattedValue;
		/** Formatted multiple values */
		private List<String> formattedMultipleValues;

		/**
		 * The cast is unchecked. Callers must ask for the same T as the context that was set, or a
		 * ClassCastException appears later, where the value is used.
		 */
		public static <T> FieldContext<T> getInstance()
		{
			// Type T of the cast is assumed to be the same as the type T of the
			// instance passed to setInstance.
			return (FieldContext<T>) instance.get();
		}

		public static <T> void setInstance(FieldContext<T> value)
		{
			instance.set(value);
		}

		/**
		 * Protected so that subclasses can be returned by an overriding makeFieldContext.
		 */
		protected FieldContext()
		{
			reset();
		}

		public void reset()
		{
			step = null;
			formatMode = null;
			fieldUsage = null;
			pairFieldUsage = null;
			unformattedField = null;
			annountationEntries = null;
			fieldName = null;
			unformattedValue = null;
			unformattedCollectionValue = null;
			formattedValue = null;
			formattedMultipleValues = null;
		}

		public FieldStep getStep()
		{
			return step;
		}

		public void setStep(FieldStep step)
		{
			this.step = step;
		}

		public FormatMode getFormatMode()
		{
			return formatMode;
		}

		public void setFormatType(FormatMode formatMode)
		{
			this.formatMode = formatMode;
		}

		public FieldUsage<T> getFieldUsage()
		{
			return fieldUsage;
		}

		public void setFieldUsage(FieldUsage<T> fieldUsage)
		{
			this.fieldUsage = fieldUsage;
		}

		public PairFieldUsage<T> getPairFieldUsage()
		{
			return pairFieldUsage;
		}

		public void setPairFieldUsage(PairFieldUsage<T> pairFieldUsage)
		{
			this.pairFieldUsage = pairFieldUsage;
		}

		public Field getUnformattedField()
		{
			return unformattedField;
		}

		public void setUnformattedField(Field unformattedField)
		{
			this.unformattedField = unformattedField;
		}

		public AnnotationEntries<T> getAnnountationEntries()
		{
			return annountationEntries;
		}

		public void setAnnountationEntries(AnnotationEntries<T> annountationEntries)
		{
			this.annountationEntries = annountationEntries;
		}

		public String getFieldName()
		{
			return fieldName;
		}

		public void setFieldName(String fieldName)
		{
			this.fieldName = fieldName;
		}

		public T getUnformattedValue()
		{
			return unformattedValue;
		}

		public void setUnformattedValue(T unformattedValue)
		{
			this.unformattedValue = unformattedValue;
		}

		public Collection<T> getUnformattedCollectionValue()
		{
			return unformattedCollectionValue;
		}

		public void setUnformattedCollectionValue(Collection<T> unformattedCollectionValue)
		{
			this.unformattedCollectionValue = unformattedCollectionValue;
		}

		public String getFormattedValue()
		{
			return formattedValue;
		}

		public void setFormattedValue(String formattedValue)
		{
			this.formattedValue = formattedValue;
		}

		public List<String> getFormattedMultipleValues()
		{
			return formattedMultipleValues;
		}

		public void setFormattedMultipleValues(List<String> formattedMultipleValues)
		{
			this.formattedMultipleValues = formattedMultipleValues;
		}

	}

	/**
	 * Current context for the formatter's invocation processing, and for all forms that
	 * are processed for the invocation.
	 * <p>
	 * Instance is created and set by formatForms and initialised by startInterceptorContext
	 * <ul>
	 * <li>The invocation field is the current action invocation
	 * <li>The action field is the current action
	 * <li>The fake forms field holds the formatted values of each form, keyed by form name then
	 * field name, which are pushed onto the invocation's value stack.
	 * <li>The action field and form fields are the form currently being formatted
	 * <li>The skip conversion errors field indicates that form fields with conversion errors
	 * are not formatted
	 * <li>The field collections are the categorised form fields, populated during formatForm.
	 * </ul>
	 */
	public static class InterceptorContext
	{
		/**
		 * Enumeration of interceptor steps
		 */
		public enum InterceptorStep
		{
			/**
			 * Steps are listed in the order formatForms and formatForm set them.
			 * FORM_PROCESSING_START through FORM_PROCESSING_END repeat for each form.
			 */
			START, FORM_PROCESSING_START, ANNOTATION_PARSING, FIELD_PROCESSING, MANUAL_FORMATTING,
			FORM_PROCESSING_END, FORMAT_WRITING, END
		}

		/** Current instance, thread local */
		private static ThreadLocal<InterceptorContext> instance = new ThreadLocal<InterceptorContext>();

		/** Step in action processing cycle */
		private InterceptorStep step;
		private ActionInvocation invocation;
		private Object action;
		/**
		 * Keyed by form name, then field name. Filled by putFakeFormField and
		 * putFakeMultipleFormField, then written out by processFormattedValues.
		 */
		private Map<String, Map<String, Object>> fakeForms;
		private PolicyLookup policyLookup;
		private Field actionField;
		private Object form;
		private FormattableForm formattableForm;
		/**
		 * True only when the form came from storage, in which case fields with conversion errors
		 * are left out.
		 */
		private boolean skipConversionErrors;
		private Collection<FieldUsage<?>> autoParameterConversionFields;
		private Collection<FieldUsage<?>> defaultParameterConversionFields;
		private Collection<FieldUsage<?>> manualParameterConversionFields;
		private Collection<FieldUsage<?>> noConversionFields;
		private Collection<PairFieldUsage<?>> pairConversionFields;
		private Collection<FieldUsage<?>> setOnlyFields;

		public static InterceptorContext getInstance()
		{
			return instance.get();
		}

		public static void setInstance(InterceptorContext value)
		{
			instance.set(value);
		}

		/**
		 * Protected so that subclasses can be returned by an overriding makeInterceptorContext.
		 */
		protected InterceptorContext()
		{
			reset();
		}

		public void reset()
		{
			step = null;
			invocation = null;
			action = null;
			fakeForms = new HashMap<String, Map<String, Object>>();
			actionField = null;
			form = null;
			formattableForm = null;
			skipConversionErrors = false;
			autoParameterConversionFields = new ArrayList<FieldUsage<?>>();
			defaultParameterConversionFields = new ArrayList<FieldUsage<?>>();
			manualParameterConversionFields = new ArrayList<FieldUsage<?>>();
			noConversionFields = new ArrayList<FieldUsage<?>>();
			pairConversionFields = new ArrayList<PairFieldUsage<?>>();
		}

		public InterceptorStep getStep()
		{
			return step;
		}

		public void setStep(InterceptorStep step)
		{
			this.step = step;
		}

		public ActionInvocation getInvocation()
		{
			return invocation;
		}

		public void setInvocation(ActionInvocation invocation)
		{
			this.invocation = invocation;
		}

		public Object getAction()
		{
			return action;
		}

		public void setAction(Object action)
		{
			this.action = action;
		}

		public Map<String, Map<String, Object>> getFakeForms()
		{
			return fakeForms;
		}

		public void setFakeForms(Map<String, Map<String, Object>> fakeForms)
		{
			this.fakeForms = fakeForms;
		}

		public PolicyLookup getPolicyLookup()
		{
			return policyLookup;
		}

		public void setPolicyLookup(PolicyLookup policyLookup)
		{
			this.policyLookup = policyLookup;
		}

		public Field getActionField()
		{
			return actionField;
		}

		public void setActionField(Field actionField)
		{
			this.actionField = actionField;
		}

		public Object getForm()
		{
			return form;
		}

		public void setForm(Object form)
		{
			this.form = form;
		}

		public FormattableForm getFormattableForm()
		{
			return formattableForm;
		}

		public void setFormattableForm(FormattableForm formattableForm)
		{
			this.formattableForm = formattableForm;
		}

		public boolean getSkipConversionErrors()
		{
			return skipConversionErrors;
		}

		public void setSkipConversionErrors(boolean skipConversionErrors)
		{
			this.skipConversionErrors = skipConversionErrors;
		}

		public Collection<FieldUsage<?>> getAutoParameterConversionFields()
		{
			return autoParameterConversionFields;
		}

		public void setAutoParameterConversionFields(Collection<FieldUsage<?>> autoParameterConversionFields)
		{
			this.autoParameterConversionFields = autoParameterConversionFields;
		}

		public Collection<FieldUsage<?>> getDefaultParameterConversionFields()
		{
			return defaultParameterConversionFields;
		}

		public void setDefaultParameterConversionFields(
				Collection<FieldUsage<?>> defaultParameterConversionFields)
		{
			this.defaultParameterConversionFields = defaultParameterConversionFields;
		}

		public Collection<FieldUsage<?>> getManualParameterConversionFields()
		{
			return manualParameterConversionFields;
		}

		public void setManualParameterConversionFields(
				Collection<FieldUsage<?>> manualParameterConversionFields)
		{
			this.manualParameterConversionFields = manualParameterConversionFields;
		}

		public Collection<FieldUsage<?>> getNoConversionFields()
		{
			return noConversionFields;
		}

		public void setNoConversionFields(Collection<FieldUsage<?>> noConversionFields)
		{
			this.noConversionFields = noConversionFields;
		}

		public Collection<PairFieldUsage<?>> getPairConversionFields()
		{
			return pairConversionFields;
		}

		public void setPairConversionFields(Collection<PairFieldUsage<?>> pairConversionFields)
		{
			this.pairConversionFields = pairConversionFields;
		}

		public Collection<FieldUsage<?>> getSetOnlyFields()
		{
			return setOnlyFields;
		}

		public void setSetOnlyFields(Collection<FieldUsage<?>> setOnlyFields)
		{
			this.setOnlyFields = setOnlyFields;
		}

	}

	private Logger LOG = LogManager.getLogger(DefaultFormFormatter.class);

	/**
	 * Categorise the fields for formatting and store the categories in the interceptor context.
	 * <p>
	 * May be overridden to do additional logging.
	 */
	protected CategoriseFieldResult categoriseFields(Collection<Field> formFields, Object action, Object form)
	{
		InterceptorContext interceptorContext = InterceptorContext.getInstance();
		CategoriseFieldResult result = InterceptorCommonLibrary
				.categoriseFormFields(formFields, interceptorContext.getPolicyLookup(), false);
		interceptorContext.setAutoParameterConversionFields(result.getAutoParameterConversionFields());
		interceptorContext.setDefaultParameterConversionFields(result.getDefaultParameterConversionFields());
		interceptorContext.setManualParameterConversionFields(result.getManualParameterConversionFields());
		interceptorContext.setNoConversionFields(result.getNoConversionFields());
		interceptorContext.setPairConversionFields(result.getPairConversionFields());
		interceptorContext.setSetOnlyFields(result.getSetOnlyFields());
		return result;
	}

	/**
	 * Finalise field context processing. This method is a hook point for other
	 * implementations. This method terminates processing for an individual field.
	 */
	@SuppressWarnings("unchecked")
	protected <T> void endFieldContext()
	{
		FieldContext<T> fieldContext = FieldContext.getInstance();
		fieldContext.setStep(FieldContext.FieldStep.END);
	}

	/**
	 * Finalise form field processing. This method is a hook point for other implementations.
	 * This method terminates processing for the current form field of the current action.
	 */
	protected void endFormProcessing()
	{
		// Do nothing
	}

	/**
	 * Finalise interceptor context processing. This method is a hook point for other
	 * implementations. This method terminates processing for the current action.
	 */
	protected void endInterceptorContext()
	{
		// Do nothing
	}

	/**
	 * Return true if the action field is a form that may be formatted, which is any field
	 * whose type implements FormattableForm.
	 * <p>
	 * This method is a hook point for other implementations, to change which action
	 * fields are treated as forms.
	 *
	 * @param actionField Field to test
	 * @return true if the field is for a form
	 */
	protected boolean fieldIsForm(Field actionField)
	{
		Class<?> fieldClass = actionField.getType();
		// The field's declared type is tested, not its runtime value. A field declared as Object
		// that holds a FormattableForm is not treated as a form.
		return FormattableForm.class.isAssignableFrom(fieldClass);
	}

	/**
	 * Return true if the action field received a stored form, in which case form fields
	 * with conversion errors are not formatted.
	 * <p>
	 * This method is a hook point for other implementations.
	 *
	 * @param actionField Field to test
	 * @return true if the field used a stored form
	 *
	 * @see #fieldIsForm
	 */
	protected boolean fieldReceivedStoredForm(Field actionField)
	{
		return InterceptorCommonLibrary.fieldReceivedStoredForm(actionField);
	}

	/**
	 * Filter the form's fields list by removal of conversion error fields, and then by filtering
	 * to only include plausible form fields.
	 * <p>
	 * This method is a hook point for other implementations, to control the filtering of form fields.
	 *
	 * @param allFormFields Fields for filtering
	 * @param conversionErrors Conversion errors by field name, or null if none are to be removed
	 *
	 * @return Fields after filtering
	 *
	 * @see #fieldIsForm
	 */
	protected Collection<Field> filterFormFields(Collection<Field> allFormFields,
			Map<String, ConversionData> conversionErrors)
	{
		Collection<Field> working = allFormFields;
		// Conversion-error fields are removed before the plausibility filter, so the second filter
		// only sees fields that survived the first.
		working = InterceptorCommonLibrary.filterNonConversionErrorFormFields(working, conversionErrors);
		working = InterceptorCommonLibrary.filterPlausibleFormFields(working);
		return working;
	}

	/**
	 * Format the current form that is pointed to by the interceptor's current context.
	 * A new field context is created for each field that is processed.
	 * <ul>
	 * <li> Auto and default conversion fields are formatted by their converter
	 * <li> No conversion fields are written as they are, with null written as an empty string
	 * <li> Pair fields are formatted into their formatted field and the fake form
	 * <li> Set only fields are written as they are
	 * <li> The form is then given a chance to format fields manually
	 * </ul>
	 * Formatted values are written to the fake form for the current form.
	 * <p>
	 * This method is a hook point for other implementations, to control how
	 * fields are processed.
	 *
	 * @see #formatForms
	 */
	protected void formatForm()
	{
		InterceptorContext interceptorContext = InterceptorContext.getInstance();
		Object action = interceptorContext.getAction();
		Object form = interceptorContext.getForm();
		// A null or non-formattable form produces no fake form entry at all.
		if (form == null) {
			return;
		}
		if (!(form instanceof FormattableForm)) {
			return;
		}

		interceptorContext.setStep(InterceptorContext.InterceptorStep.ANNOTATION_PARSING);

		// Derive the fields list for filter, categorise and format
		Collection<Field> allFormFields = getProperties(form.getClass());
		// Fields with conversion errors are removed only when the form came from storage.
		// Otherwise null is passed, and no fields are removed for conversion errors.
		if (interceptorContext.getSkipConversionErrors()) {
			allFormFields = filterFormFields(allFormFields, ActionContext.getContext().getConversionErrors());
		} else {
			allFormFields = filterFormFields(allFormFields, null);
		}

		// Categorise the fields for all formatters
		CategoriseFieldResult categoriseFieldResult = categoriseFields(allFormFields, action, form);

		interceptorContext.setStep(InterceptorContext.InterceptorStep.FIELD_PROCESSING);

		// Process auto-converter annotated fields
		for (FieldUsage<?> fieldUsage : categoriseFieldResult.getAutoParameterConversionFields()) {
			// Each field gets its own try block. A failure in one field is logged and the
			// remaining fields and categories are still processed.
			try {
				// Create and initialise the field context
				FieldContext<?> fieldContext = makeFieldContext();
				FieldContext.setInstance(fieldContext);
				startFieldContext(FieldContext.FormatMode.AUTO, fieldUsage, null);

				// Process individual field
				processAutoField();

				// Terminate current field context
				endFieldContext();
			} catch (Exception e) {
				LOG.error("Formatting auto conversion field failed  " +
						"Struts action=" + action.getClass() + "  " +
						"form=" + form.getClass() + "  " +
						"unformatted field=" + fieldUsage.getName(), e);
			}
		}

		// Process default-converter fields (treated same as auto-converter annotated fields)
		for (FieldUsage<?> fieldUsage : categoriseFieldResult.getDefaultParameterConversionFields()) {
			try {
				// Create and initialise the field context
				FieldContext<?> fieldContext = makeFieldContext();
				FieldContext.setInstance(fieldContext);
				startFieldContext(FieldContext.FormatMode.DEFAULT, fieldUsage, null);

				// Process individual field
				processAutoField();

				// Terminate current field context
				endFieldContext();
			} catch (Exception e) {
				LOG.error("Formatting default conversion field failed  " +
						"Struts action=" + action.getClass() + "  " +
						"form=" + form.getClass() + "  " +
						"unformatted field=" + fieldUsage.getName(), e);
			}
		}

		// Process fields without conversion
		for (FieldUsage<?> fieldUsage : categoriseFieldResult.getNoConversionFields()) {
			try {
				// Create and initialise the field context
				FieldContext<?> fieldContext = makeFieldContext();
				FieldContext.setInstance(fieldContext);
				startFieldContext(FieldContext.FormatMode.NONE, fieldUsage, null);

				// Process individual field
				processNoConversionField();

				// Terminate current field context
				endFieldContext();
			} catch (Exception e) {
				LOG.error("Formatting no conversion field failed  " +
						"Struts action=" + action.getClass() + "  " +
						"form=" + form.getClass() + "  " +
						"unformatted field=" + fieldUsage.getName(), e);
			}
		}

		// Process pair fields
		for (PairFieldUsage<?> pairFieldUsage : categoriseFieldResult.getPairConversionFields()) {
			try {
				// Create and initialise the field context
				FieldContext<?> fieldContext = makeFieldContext();
				FieldContext.setInstance(fieldContext);
				startFieldContext(FieldContext.FormatMode.PAIR, null, pairFieldUsage);

				// Process individual field
				processPairField();

				// Terminate current field context
				endFieldContext();
			} catch (Exception e) {
				LOG.error("Formatting pair conversion field failed  " +
						"Struts action=" + action.getClass() + "  " +
						"form=" + form.getClass() + "  " +
						"formatted field=" + pairFieldUsage.getFormattedName() + "  " +
						"unformatted field=" + pairFieldUsage.getUnformattedName(), e);
			}
		}

		// Process set-only fields
		for (FieldUsage<?> fieldUsage : categoriseFieldResult.getSetOnlyFields()) {
			try {
				// Create and initialise the field context
				FieldContext<?> fieldContext = makeFieldContext();
				FieldContext.setInstance(fieldContext);
				startFieldContext(FieldContext.FormatMode.SET_ONLY, fieldUsage, null);

				// Process individual field
				processSetOnlyField();

				// Terminate current field context
				endFieldContext();
			} catch (Exception e) {
				LOG.error("Formatting default conversion field failed  " +
						"Struts action=" + action.getClass() + "  " +
						"form=" + form.getClass() + "  " +
						"unformatted field=" + fieldUsage.getName(), e);
			}
		}

		interceptorContext.setStep(InterceptorContext.InterceptorStep.MANUAL_FORMATTING);

		// Process manual-formatting
		try {
			// Manual formatting runs last so that values the form formats itself overwrite what
			// the converters wrote under the same field name.
			processManualParameterField();
		} catch (Exception e) {
			LOG.error("Formatting manual parameters failed  " +
					"Struts action=" + action.getClass() + "  " +
					"form=" + form.getClass(), e);
		}
	}

	/**
	 * Return the fields of a class that may hold properties.
	 *
	 * @param type Struts action or form class
	 * @return List of fields
	 */
	protected Collection<Field> getProperties(Class<?> type)
	{
		return InterceptorCommonLibrary.getProperties(type);
	}

	/**
	 * Construct a field context object.
	 * <p>
	 * This method is a hook point for other implementations that wish to substitute the field
	 * context implementation with their own. Implementations of this method must return an
	 * object that extends the field context class.
	 *
	 * @return Created and initialised field context
	 */
	@SuppressWarnings("unchecked")
	protected <T> FieldContext<T> makeFieldContext()
	{
		// Each call returns a new context with every property null, because the constructor calls
		// reset.
		return new FieldContext<T>();
	}

	/**
	 * Construct an interceptor context object.
	 * <p>
	 * This method is a hook point for other implementations that wish to substitute the
	 * interceptor context implementation with their own. Implementations of this method must
	 * return an object that extends the interceptor context class.
	 *
	 * @return Created and initialised interceptor context
	 */
	protected InterceptorContext makeInterceptorContext()
	{
		return new InterceptorContext();
	}

	/**
	 * Process the field: use the field's converter, or collection converter for collection
	 * fields, to format it and write the result to the fake form.
	 * <p>
	 * This method is a hook point for other implementations, to control how a field
	 * is formatted.
	 *
	 * @see #formatForm
	 */
	@SuppressWarnings("unchecked")
	protected <T> void processAutoField()
	{
		FieldContext<T> fieldContext = FieldContext.getInstance();
		FieldUsage<T> fieldUsage = fieldContext.getFieldUsage();
		if (fieldUsage.getCollection()) {
			String formattedValue = processCollectionConverter();
			fieldContext.setFormattedValue(formattedValue);
			fieldContext.setFormattedMultipleValues(null);
			putFakeFormField();
		} else {
			String formattedValue = processConverter();
			fieldContext.setFormattedValue(formattedValue);
			fieldContext.setFormattedMultipleValues(null);
			putFakeFormField();
		}
	}

	/**
	 * Get a String value for a multiple value field (arrays and collections) using its
	 * collection converter. Returns an empty String for a null or empty collection, and
	 * null if formatting failed.
	 */
	@SuppressWarnings("unchecked")
	protected <T> String processCollectionConverter()
	{
		InterceptorContext interceptorContext = InterceptorContext.getInstance();
		FieldContext<T> fieldContext = FieldContext.getInstance();
		Collection<T> unformattedValue = null;
		try {
			unformattedValue = fieldContext.getUnformattedCollectionValue();
			// A null or empty collection yields "" without calling the collection converter, so
			// converters never see an empty input.
			if (unformattedValue != null && unformattedValue.size() > 0) {
				return fieldContext.getAnnountationEntries().getCollectionConverter()
						.getCollectionConverter().format(unformattedValue);
			}
			else {
				return "";
			}
		} catch (IllegalArgumentException e) {
			LOG.error("Security violation when accessing form  " +
					"Struts action=" + interceptorContext.getAction().getClass() + "  " +
					"field=" + fieldContext.getFieldName(), e);
		} catch (ClassCastException e) {
			LOG.error("Form field type doesn't match converter  " +
					"Struts action=" + interceptorContext.getAction().getClass() + "  " +
					"field=" + fieldContext.getFieldName(), e);
		} catch (Exception e) {
			LOG.error("Converter failed  " +
					"Struts action=" + interceptorContext.getAction().getClass() + "  " +
					"field=" + fieldContext.getFieldName() + "  " +
					"value=" + unformattedValue, e);
		}
		// On failure, null is returned and callers still write it to the fake form. The field
		// therefore appears with a null value rather than being absent.
		return null;
	}

	/**
	 * Get a String value for the field using its converter. Returns an empty String for a
	 * null value, and null if formatting failed.
	 */
	@SuppressWarnings("unchecked")
	protected <T> String processConverter()
	{
		InterceptorContext interceptorContext = InterceptorContext.getInstance();
		FieldContext<T> fieldContext = FieldContext.getInstance();
		T unformattedValue = null;
		try {
			unformattedValue = fieldContext.getUnformattedValue();
			// A null value yields "" without calling the converter. Converters therefore only ever
			// receive non-null values.
			if (unformattedValue != null) {
				return fieldContext.getAnnountationEntries().getConverter()
						.getConverter().format(unformattedValue);
			}
			else {
				return "";
			}
		} catch (IllegalArgumentException e) {
			LOG.error("Security violation when accessing form  " +
					"Struts action=" + interceptorContext.getAction().getClass() + "  " +
					"field=" + fieldContext.getFieldName(), e);
		} catch (ClassCastException e) {
			LOG.error("Form field type doesn't match converter  " +
					"Struts action=" + interceptorContext.getAction().getClass() + "  " +
					"field=" + fieldContext.getFieldName(), e);
		} catch (Exception e) {
			LOG.error("Converter failed  " +
					"Struts action=" + interceptorContext.getAction().getClass() + "  " +
					"field=" + fieldContext.getFieldName() + "  " +
					"value=" + unformattedValue, e);
		}
		return null;
	}

	/**
	 * Process the field: use the field's converter, or collection converter for collection
	 * fields, to format it and write the result to the fake form.
	 * <p>
	 * This method is a hook point for other implementations, to control how a field
	 * is formatted.
	 *
	 * @see #formatForm
	 */
	@SuppressWarnings(
	{ "unused", "unchecked" })
	protected <T> void processDefaultField()
	{
		FieldContext<T> fieldContext = FieldContext.getInstance();
		FieldUsage<T> fieldUsage = fieldContext.getFieldUsage();
		// Collection-based fields are treated differently from single value fields
		if (fieldUsage.getCollection()) {
			String formattedValue = processCollectionConverter();
			fieldContext.setFormattedValue(formattedValue);
			fieldContext.setFormattedMultipleValues(null);
			putFakeFormField();
		} else {
			String formattedValue = processConverter();
			fieldContext.setFormattedValue(formattedValue);
			fieldContext.setFormattedMultipleValues(null);
			putFakeFormField();
		}
	}

	/**
	 * Write the fake forms of formatted values into the action context's formatted forms
	 * and push them onto the invocation's value stack.
	 *
	 * @see #formatForms
	 */
	protected void processFormattedValues()
	{
		InterceptorContext interceptorContext = InterceptorContext.getInstance();
		Map<String, Map<String, Object>> fakeForms = interceptorContext.getFakeForms();
		// Store formatted forms in action context
		InterceptorCommonLibrary.getActionContextFormattedForms().putAll(fakeForms);

		// Push formatted forms onto stack
		ValueStack valueStack = interceptorContext.getInvocation().getStack();
		// The value stack is searched from the top. After this push, a form name resolves to its
		// fake form of formatted values before any same-named property lower in the stack.
		valueStack.push(fakeForms);
	}

	/**
	 * Process manual formatting: ask the formattable form to format itself and write its
	 * single and multiple value results to the fake form.
	 * <p>
	 * This method is a hook point for other implementations, to control how a form
	 * is manually formatted.
	 *
	 * @see #formatForm
	 */
	@SuppressWarnings("unchecked")
	protected <T> void processManualParameterField()
	{
		InterceptorContext interceptorContext = InterceptorContext.getInstance();
		FieldContext<T> fieldContext = makeFieldContext();
		FieldContext.setInstance(fieldContext);
		FormattableForm formattableForm = interceptorContext.getFormattableForm();
		// Without a formattable form, nothing is formatted manually.
		if (formattableForm != null) {
			// Ask form to format itself
			FormatResult formatResult = formattableForm.format();
			// Save single-valued results
			for (Entry<String, String> entry : formatResult.getFormattedSingleFieldValues().entrySet()) {
				// Manual entries are not tied to a form field, so the unformatted field is cleared
				// before writing.
				fieldContext.setUnformattedField(null);
				fieldContext.setFieldName(entry.getKey());
				fieldContext.setFormattedValue(entry.getValue());
				fieldContext.setFormattedMultipleValues(null);
				putFakeFormField();
			}
			// Save multi-valued results
			for (Entry<String, List<String>> fieldNameEntry : formatResult.getFormattedMultipleFieldValues().entrySet()) {
				// The form's list is copied, so later changes to it do not affect the fake form.
				List<String> fieldValues = new ArrayList<String>();
				for (String fieldValue : fieldNameEntry.getValue()) {
					fieldValues.add(fieldValue);
				}
				fieldContext.setUnformattedField(null);
				fieldContext.setFieldName(fieldNameEntry.getKey());
				fieldContext.setFormattedValue(null);
				fieldContext.setFormattedMultipleValues(fieldValues);
				putFakeMultipleFormField();
			}
		}
	}

	/**
	 * Process the field: write its String value, or an empty String if null, to the
	 * fake form.
	 * <p>
	 * This method is a hook point for other implementations, to control how a field
	 * is formatted.
	 *
	 * @see #formatForm
	 */
	@SuppressWarnings("unchecked")
	protected void processNoConversionField()
	{
		FieldContext<?> fieldContext = FieldContext.getInstance();
		// No-conversion fields are assumed to hold Strings. Any other type throws
		// ClassCastException, which the loop in formatForm catches and logs, so nothing is written
		// for the field.
		String unformattedValue = (String) fieldContext.getUnformattedValue();
		String formattedValue;
		if (unformattedValue != null) {
			formattedValue = unformattedValue;
		} else {
			formattedValue = "";
		}
		fieldContext.setFormattedValue(formattedValue);
		fieldContext.setFormattedMultipleValues(null);
		putFakeFormField();
	}

	/**
	 * Process the field: write its value unchanged to the fake form, as multiple values
	 * for array and collection fields, or as a single value otherwise.
	 * <p>
	 * This method is a hook point for other implementations, to control how a field
	 * is formatted.
	 *
	 * @see #formatForm
	 */
	protected void processSetOnlyField()
	{
		FieldContext<?> fieldContext = FieldContext.getInstance();
		FieldUsage<?> fieldUsage = fieldContext.getFieldUsage();
		if (fieldUsage.getArray()) {
			// The array branch works because startFieldContext wrapped the array in a List.
			List<String> formattedCollectionValue = (List<String>) fieldContext
					.getUnformattedCollectionValue();
			fieldContext.setFormattedValue(null);
			fieldContext.setFormattedMultipleValues(formattedCollectionValue);
			putFakeMultipleFormField();
		} else if (fieldUsage.getCollection()) {
			Collection<String> unformattedCollectionValue = (Collection<String>) fieldContext
					.getUnformattedCollectionValue();
			// A collection that is not a List, such as a Set, is copied into one in its iteration
			// order.
			List<String> formattedCollectionValue = unformattedCollectionValue == null
					|| unformattedCollectionValue instanceof List ? (List<String>) unformattedCollectionValue
					: new ArrayList<String>(unformattedCollectionValue);
			fieldContext.setFormattedValue(null);
			fieldContext.setFormattedMultipleValues(formattedCollectionValue);
			putFakeMultipleFormField();
		} else {
			// Unlike processNoConversionField, null is written as null here, not as an empty
			// String. A non-String value throws ClassCastException, which the caller logs.
			String formattedValue = (String) fieldContext.getUnformattedValue();
			fieldContext.setFormattedValue(formattedValue);
			fieldContext.setFormattedMultipleValues(null);
			putFakeFormField();
		}
	}

	/**
	 * Place the formatted multiple values of the current field in the fake form of the
	 * current form, creating the fake form if needed.
	 */
	protected <T> void putFakeMultipleFormField()
	{
		InterceptorContext interceptorContext = InterceptorContext.getInstance();
		FieldContext<T> fieldContext = FieldContext.getInstance();
		// Fake forms are keyed by the action field's name, which serves as the form name, then by
		// form field name. Values are Strings for single fields and lists of Strings for multiple
		// ones.
		String formName = interceptorContext.getActionField().getName();
		String fieldName = fieldContext.getFieldName();
		Map<String, Object> fakeForm = interceptorContext.getFakeForms().get(formName);
		if (fakeForm == null) {
			fakeForm = new HashMap<String, Object>();
			interceptorContext.getFakeForms().put(formName, fakeForm);
		}
		// The list is stored by reference, not copied. For set-only fields it is the form's own
		// list, or for arrays a view backed by the array, so later changes to the form show
		// through in the fake form.
		fakeForm.put(fieldName, fieldContext.getFormattedMultipleValues());
	}

	/**
	 * Place the formatted single value of the current field in the fake form of the
	 * current form, creating the fake form if needed.
	 */
	protected <T> void putFakeFormField()
	{
		InterceptorContext interceptorContext = InterceptorContext.getInstance();
		FieldContext<T> fieldContext = FieldContext.getInstance();
		String formName = interceptorContext.getActionField().getName();
		String fieldName = fieldContext.getFieldName();
		Map<String, Object> fakeForm = interceptorContext.getFakeForms().get(formName);
		if (fakeForm == null) {
			fakeForm = new HashMap<String, Object>();
			interceptorContext.getFakeForms().put(formName, fakeForm);
		}
		// A put under an existing field name replaces the earlier value. Because manual formatting
		// runs after every category loop, the form's own format results win over converter output
		// for the same name.
		fakeForm.put(fieldName, fieldContext.getFormattedValue());
	}

	/**
	 * Process the pair field: use the converter to format the unformatted field and write
	 * the result to both the formatted field and the fake form.
	 * <p>
	 * This method is a hook point for other implementations, to control how a field
	 * is formatted.
	 *
	 * @see #formatForm
	 */
	@SuppressWarnings("unchecked")
	protected <T> void processPairField() throws Exception
	{
		InterceptorContext interceptorContext = InterceptorContext.getInstance();
		FieldContext<T> fieldContext = FieldContext.getInstance();
		FormattableForm form = interceptorContext.getFormattableForm();
		PairFieldUsage<T> pairFieldUsage = fieldContext.getPairFieldUsage();
		// Apply the formatter to the field, and update its formatted field and the fake form field
		String formattedValue = processConverter();
		fieldContext.setFormattedValue(formattedValue);
		fieldContext.setFormattedMultipleValues(null);
		pairFieldUsage.getFormattedField().setAccessible(true);
		// A failed conversion still writes null into the formatted field, overwriting its previous
		// content. If set itself throws, the exception reaches the loop in formatForm and the fake
		// form is not updated for this field.
		pairFieldUsage.getFormattedField().set(form, formattedValue);
		putFakeFormField();
	}

	/**
	 * Initialise the current field context for formatting of a field, reading the field's
	 * unformatted value from the current form.
	 *
	 * @param formatType Mode of formatting for this field
	 * @param fieldUsage Field details, used for all modes except pair
	 * @param pairFieldUsage Pair field details, used for pair mode
	 */
	protected <T> void startFieldContext(FieldContext.FormatMode formatType, FieldUsage<T> fieldUsage,
			PairFieldUsage<T> pairFieldUsage) throws Exception
	{
		InterceptorContext interceptorContext = InterceptorContext.getInstance();
		FieldContext<T> fieldContext = FieldContext.getInstance();

		// START is set before anything is read, so a failure while reading the field leaves the
		// step at START.
		fieldContext.setStep(FieldContext.FieldStep.START);

		// Copy what is already known about the field into the context
		fieldContext.setFormatType(formatType);
		fieldContext.setFieldUsage(fieldUsage);
		fieldContext.setPairFieldUsage(pairFieldUsage);

		// Complete contexts depending on category
		switch (formatType) {
		case AUTO:
		case DEFAULT:
		case NONE:
		case SET_ONLY:
			fieldContext.setUnformattedField(fieldUsage.getField());
			fieldContext.setAnnountationEntries(fieldUsage.getAnnountationEntries());
			fieldContext.setFieldName(fieldUsage.getName());
			// Form fields are usually private, so access must be opened before get below.
			fieldUsage.getField().setAccessible(true);
			if (fieldUsage.getArray()) {
				// The erased cast is to Object[], so a primitive array field throws
				// ClassCastException here. That is caught and logged by the loop in formatForm. A
				// null array becomes a null collection.
				T[] unformattedArrayValues = (T[]) fieldContext.getUnformattedField().get(interceptorContext.getForm());
				fieldContext.setUnformattedValue(null);
				// Arrays.asList gives a fixed-size view backed by the array, not a copy.
				fieldContext.setUnformattedCollectionValue(
						unformattedArrayValues != null ? Arrays.asList(unformattedArrayValues) : null);
				break;
			} else if (fieldUsage.getCollection()) {
				Collection<T> unformattedCollectionValues = (Collection) fieldContext.getUnformattedField().get(
						interceptorContext.getForm());
				fieldContext.setUnformattedValue(null);
				fieldContext.setUnformattedCollectionValue(unformattedCollectionValues);
				break;
			} else {
				T unformattedValue = (T) fieldContext.getUnformattedField().get(interceptorContext.getForm());
				fieldContext.setUnformattedValue(unformattedValue);
				fieldContext.setUnformattedCollectionValue(null);
				break;
			}
		case PAIR:
			fieldContext.setUnformattedField(pairFieldUsage.getUnformattedField());
			fieldContext.setAnnountationEntries(pairFieldUsage.getAnnountationEntries());
			// Pair fields are keyed in the fake form by the formatted field's name, not the
			// unformatted one.
			fieldContext.setFieldName(pairFieldUsage.getFormattedName());
			pairFieldUsage.getUnformattedField().setAccessible(true);
			pairFieldUsage.getFormattedField().setAccessible(true);
			T unformattedValue = (T) fieldContext.getUnformattedField().get(interceptorContext.getForm());
			fieldContext.setUnformattedValue(unformattedValue);
			fieldContext.setUnformattedCollectionValue(null);
			break;
		}
	}

	/**
	 * Prepare the interceptor context for formatting of the form held by an action field.
	 *
	 * @param actionField Field of the action
	 * @param skipConversionErrors True if form fields with conversion errors should not be formatted
	 */
	protected void startFormProcessing(Field actionField, boolean skipConversionErrors) throws Exception
	{
		InterceptorContext interceptorContext = InterceptorContext.getInstance();
		interceptorContext.setActionField(actionField);
		Object action = interceptorContext.getAction();
		// This requires the field to be accessible, which formatForms arranges before calling
		// here. A null form is stored as is, and formatForm then skips it.
		Object form = actionField.get(action);
		interceptorContext.setForm(form);
		// formatForm returns early unless the form is a FormattableForm. So whenever fields are
		// formatted, the formattable form held in the context is this same form.
		if (form instanceof FormattableForm) {
			interceptorContext.setFormattableForm((FormattableForm) form);
		}
		interceptorContext.setSkipConversionErrors(skipConversionErrors);
	}

	/**
	 * Prepare the interceptor context for formatting: caches the invocation, its action and
	 * the policy lookup, and initialises the fake forms.
	 *
	 * @param invocation Current action invocation
	 * @param policyLookup Lookup of policy by field
	 */
	protected void startInterceptorContext(ActionInvocation invocation, PolicyLookup policyLookup)
	{
		InterceptorContext interceptorContext = InterceptorContext.getInstance();

		interceptorContext.setInvocation(invocation);

		// Get the action from the invocation
		Object action = invocation.getAction();
		interceptorContext.setAction(action);

		// Prepare for next formatted input
		interceptorContext.setFakeForms(new HashMap<String, Map<String, Object>>());

		// Set the up the policy lookup
		interceptorContext.setPolicyLookup(policyLookup);
	}

	/**
	 * Format all forms of the current Struts 2 action, using the default policy lookup.
	 * The action is obtained from ActionContext.
	 *
	 * @see #formatForms(PolicyLookup)
	 */
	@Override
	public void formatForms()
	{
		formatForms(DefaultPolicyLookup.getInstance());
	}

	/**
	 * Format all forms of the current Struts 2 action. The action is obtained from ActionContext.
	 * Formatted values are pushed onto the invocation's value stack.
	 *
	 * @param policyLookup Policy lookup depending on field type and name
	 *
	 * @see #formatForms()
	 */
	@Override
	public void formatForms(PolicyLookup policyLookup)
	{
		// A new context is made for each call and installed for the current thread. Every hook
		// below reads it through InterceptorContext.getInstance.
		InterceptorContext interceptorContext = makeInterceptorContext();
		try {
			// Create and initialise the interceptor context for this action
			InterceptorContext.setInstance(interceptorContext);
			interceptorContext.setStep(InterceptorContext.InterceptorStep.START);
			startInterceptorContext(ActionContext.getContext().getActionInvocation(), policyLookup);

			// Format the form of each action field that is a form
			Object action = ActionContext.getContext().getActionInvocation().getAction();
			Collection<Field> actionFields = getProperties(action.getClass());
			for (Field actionField : actionFields) {
				// Computed before the form check, so it is evaluated for every action field.
				boolean skipConversionErrors = fieldReceivedStoredForm(actionField);
				// Process only properties representing formattable form types
				if (fieldIsForm(actionField)) {
					// Each form has its own try block. A failure in one form is logged and the
					// remaining forms are still formatted.
					try {
						// This unlocks the private access to the action's fields
						actionField.setAccessible(true);

						// Always abandon disabled forms
						Form formAnnotation = actionField.getAnnotation(Form.class);
						// A form with formatting disabled gets no fake form, so nothing for it is
						// written to the action context or the stack.
						if (formAnnotation != null && formAnnotation.disableFormatting()) {
							// Field is annotated with the disabled formatting form
							continue;
						}

						interceptorContext.setStep(InterceptorContext.InterceptorStep.FORM_PROCESSING_START);
						startFormProcessing(actionField, skipConversionErrors);

						// Format the form
						formatForm();

						// If an exception is thrown earlier in this form, FORM_PROCESSING_END and
						// endFormProcessing are skipped for it.
						interceptorContext.setStep(InterceptorContext.InterceptorStep.FORM_PROCESSING_END);
						endFormProcessing();
					} catch (Exception e) {
						LOG.error("Security violation when accessing form  " +
								"Struts action=" + action.getClass() + "  " +
								"field=" + actionField.getName(), e);
					}
				}
			}

			// Formatted values are written even if some forms failed. Those forms have only
			// partial entries or none.
			interceptorContext.setStep(InterceptorContext.InterceptorStep.FORMAT_WRITING);

			// Process the formatted values into the invocation stack
			processFormattedValues();
		} finally {
			// These run even when an exception escapes. Such an exception then still propagates to
			// the caller after endInterceptorContext.
			interceptorContext.setStep(InterceptorContext.InterceptorStep.END);
			endInterceptorContext();
			// The contexts are released so that the thread does not keep the action and forms.
			InterceptorContext.instance.remove();
			FieldContext.instance.remove();
		}
	}
}
