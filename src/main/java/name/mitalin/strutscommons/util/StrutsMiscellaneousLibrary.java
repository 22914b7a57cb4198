/*
 * Formats form beans held by the current Struts action and gathers the formatted values kept in
 * the action context. formatForms walks the action's properties. It skips stored forms, fields
 * that are not forms and forms with formatting disabled, and hands each remaining form to
 * formatForm. For each String field, formatForm applies the first annotation whose policy converts
 * or collection-converts. getFormattedForms copies the context's formatted values, keyed by form
 * then field, into a FormattedFormsResult. The updateDisplay variants delegate to a new
 * DefaultDisplayFormatter.
 */
package name.mitalin.strutscommons.util;

import com.opensymphony.xwork2.ActionContext;

import java.io.Serializable;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import name.mitalin.strutscommons.annotation.Form;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Miscellaneous methods related to Struts.
 * 
 */
public class StrutsMiscellaneousLibrary {

	/**
	 * Formatted forms (both single and multiple value fields), keyed by form name then field name.
	 */
	public static class FormattedFormsResult implements Serializable {
		private static final long serialVersionUID = 5652867827375400916L;
		/** Single value fields, keyed by form name then field name. */
		Map<String, Map<String, String>> singleValueFormFields = new HashMap<>();
		/** Multiple value fields, keyed by form name then field name. */
		Map<String, Map<String, List<String>>> multipleValueFormFields = new HashMap<>();

		/**
		 * Never returns null. A missing form or field yields a new empty list that is not stored,
		 * so adding to it leaves this result unchanged.
		 */
		public List<String> getMultipleValueFormField(String formName, String fieldName) {
			final Map<String, List<String>> fakeForm = this.multipleValueFormFields.get(formName);
			List<String> result = null;

			if(fakeForm != null) {
				result = fakeForm.get(fieldName);
				if(result == null) {
					result = new ArrayList<>();
				}
			} else {
				result = new ArrayList<>();
			}

			return result;
		}

		/**
		 * The inner map for a form is created on first use, and a later call with the same form
		 * and field replaces the earlier list.
		 */
		public void setMultipleValueFormField(String formName, String fieldName, List<String> formattedValues) {
			Map<String, List<String>> fakeForm = this.multipleValueFormFields.get(formName);

			if(fakeForm == null) {
				fakeForm = new HashMap<>();
				this.multipleValueFormFields.put(formName, fakeForm);
			}

			fakeForm.put(fieldName, formattedValues);
		}

		/**
		 * Like the list getter, this never returns null: a missing form or field yields "".
		 */
		public String getSingleValueFormField(String formName, String fieldName) {
			final Map<String, String> fakeForm = this.singleValueFormFields.get(formName);
			String result = null;

			if(fakeForm != null) {
				result = fakeForm.get(fieldName);
				if(result == null) {
					result = "";
				}
			} else {
				result = "";
			}

			return result;
		}

		public void setSingleValueFormField(String formName, String fieldName, String formattedValue) {
			Map<String, String> fakeForm = this.singleValueFormFields.get(formName);

			if(fakeForm == null) {
				fakeForm = new HashMap<>();
				this.singleValueFormFields.put(formName, fakeForm);
			}

			fakeForm.put(fieldName, formattedValue);
		}
	}


	/** Logger for this class. */
	private static final Logger LOG = LogManager.getLogger(StrutsMiscellaneousLibrary.class);


	/**
	 * Format a form's string fields using the first conversion annotation found on each, with the default policy lookup.
	 * 
	 * @param form
	 */	
	public static <T> void formatForm(Object form) {
		if(form != null) {
			Annotation[] annotations;
			Collection<Field> formFields;
			InterceptorCommonLibrary.ConfiguredPolicy<T> configuredPolicy;
			
			// The same field collection is scanned here and passed whole to each formatter call.
			formFields = InterceptorCommonLibrary.getProperties(form.getClass());

			for(Field formField : formFields) {
				// Only String fields are formatted; fields of other types are skipped without
				// reading their annotations.
				if(String.class.isAssignableFrom(formField.getType())) {
					try {
						annotations = formField.getAnnotations();
	
						for(Annotation annotation : annotations) {
							try {
								// Each annotation is resolved against the default policy lookup.
								// The first whose usage is CONVERT or COLLECTION_CONVERT formats
								// the field and ends the loop, so later annotations are ignored.
								// An exception from one annotation is logged, and the next
								// annotation is tried.
								configuredPolicy = InterceptorCommonLibrary.getConfiguredPolicy(annotation, DefaultPolicyLookup.getInstance());
								if(configuredPolicy.getAnnotationUsage() == InterceptorCommonLibrary.AnnotationUsage.CONVERT) {
									InterceptorCommonLibrary.formatFormField(form, formFields, formField, configuredPolicy);
									break;
								} else if(configuredPolicy.getAnnotationUsage() == InterceptorCommonLibrary.AnnotationUsage.COLLECTION_CONVERT) {
									InterceptorCommonLibrary.formatCollectionFormField(form, formFields, formField, configuredPolicy);
									break;
								}
							} catch(Exception e) {
								LOG.error("Client supplied validator for form field failed" + "   Struts action=" + ActionContext.getContext().getActionName() + "  field=" + formField.getName() + "  annotation=" + annotation.annotationType(), e);
							}
						}
					} catch(Exception e) {
						// A failure outside the per-annotation catch, such as reading the field's
						// annotations, is logged and stops the whole form, leaving its remaining
						// fields unformatted.
						LOG.error("Security violation when accessing form field" + "  Struts action=" + ActionContext.getContext().getActionName() + "  form=" + form.getClass() + "  field=" + formField.getName(), e);
						break;
					}
				}
			}
		}
	}


	/**
	 * Format the forms held in the current action's properties using the default formatters.
	 * Forms whose Form annotation sets disableFormatting() are skipped.
	 */	
	@SuppressWarnings("unchecked")
	public static void formatForms() {
		final ActionContext actionContext = ActionContext.getContext();
		final Object action;
		Collection<Field> actionFields;
		Object form;
		Form formAnnotation;
		boolean doForm;

		// The action comes from the current ActionContext's invocation, so this must run within a
		// Struts action request.
		action = actionContext.getActionInvocation().getAction();
		actionFields = InterceptorCommonLibrary.getProperties(action.getClass());

		for(final Field actionField : actionFields) {
			doForm = true;

			// Fields that received a stored form, or that are not forms, are left unformatted.
			if(InterceptorCommonLibrary.fieldReceivedStoredForm(actionField) || InterceptorCommonLibrary.fieldIsNotForm(actionField)) {
				doForm = false;
			}

			if(doForm) {
				try {
					actionField.setAccessible(true);
					formAnnotation = actionField.getAnnotation(Form.class);
					// This continue skips only this field; the remaining action fields are still
					// processed.
					if(formAnnotation != null && formAnnotation.disableFormatting()) {
						continue;
					}

					form = actionField.get(action);
					formatForm(form);
				} catch(final Exception e) {
					LOG.error("Security violation when accessing form " + " Struts action=" + action.getClass() + "  field=" + actionField.getName(), e);
					// An exception, for example from reading the field value, is logged and ends
					// the loop, so forms in later fields are not formatted.
					break;
				}
			}
		}
	}


	/**
	 * Synchronized on the class, so concurrent calls build their results one at a time.
	 */
	public synchronized static FormattedFormsResult getFormattedForms() {
		Map<String, Map<String, Object>> fakeForms = InterceptorCommonLibrary.getActionContextFormattedForms();
		Map<String, Object> fakeForm;
		Object fakeField;
		FormattedFormsResult result;
		String formName;
		String fieldName;

		result = new FormattedFormsResult();

		for(Map.Entry<String, Map<String, Object>> fakeFormEntry : fakeForms.entrySet()) {
			formName = fakeFormEntry.getKey();
			fakeForm = fakeFormEntry.getValue();

			for(Map.Entry<String, Object> fakeFieldEntry : fakeForm.entrySet()) {
				fieldName = fakeFieldEntry.getKey();
				fakeField = fakeFieldEntry.getValue();


				// Lists go to the multiple value map and Strings to the single value map. Values
				// of any other type, including null, are dropped. A list is stored as given, cast
				// to List<String> without checking its elements.
				if(fakeField instanceof List) {
					result.setMultipleValueFormField(formName, fieldName, (List<String>)fakeField);
				} else if(fakeField instanceof String) {
					result.setSingleValueFormField(formName, fieldName, (String)fakeField);
				}
			}
		}

		return result;
	}


	/**
	 * Convenience method to update display using a default display formatter.
	 * 
	 * @param recordClass
	 * @param record
	 * @param display
	 */	
	public static void updateDisplay(final Class<?> recordClass, final Object record, final Object display) {
		// A new formatter is made on each call, so no formatter state carries across calls.
		final DefaultDisplayFormatter displayFormatter = new DefaultDisplayFormatter();
		displayFormatter.updateDisplay(recordClass, record, display);
	}


	/**
	 * Convenience method to update display using a default display formatter with a custom policy lookup.
	 * 
	 * @param recordClass
	 * @param record
	 * @param display
	 * @param policyLookup Set custom policy lookup.
	 */	
	public static void updateDisplayWithPolicyLookup(final Class<?> recordClass, final Object record, final Object display, PolicyLookup policyLookup) {
		final DefaultDisplayFormatter displayFormatter = new DefaultDisplayFormatter();
		// The policy lookup must be set before updateDisplay runs, or the default lookup would be
		// used.
		displayFormatter.setPolicyLookup(policyLookup);
		displayFormatter.updateDisplay(recordClass, record, display);
	}
}
