/*
 * Runs annotation-bound policies over the String-holding fields of an action, or of its model when
 * the action is ModelDriven, before the action itself runs. doIntercept walks every field of the
 * form's class hierarchy and hands each one to processFormField. processFormField sorts the
 * field's annotations by the usage their resolved policy reports, then runs them stage by stage.
 * It rewrites the form field with adjusted text and assigns converted values to a recipient field
 * found by name in the same hierarchy. Each failure is routed by its message type to action
 * errors, field errors, messages, warnings, a logger or nowhere, with DEFAULT replaced by the
 * configurable defaultMessageType. Most steps are protected hooks, so a subclass can change a
 * single stage.
 */
package name.mitalin.strutscommons.interceptor;

import com.opensymphony.xwork2.ActionInvocation;
import com.opensymphony.xwork2.ModelDriven;
import com.opensymphony.xwork2.TextProvider;
import com.opensymphony.xwork2.interceptor.MethodFilterInterceptor;
import com.opensymphony.xwork2.interceptor.ValidationAware;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import name.mitalin.strutscommons.action.LoggingAware;
import name.mitalin.strutscommons.action.ValidationAware2;
import name.mitalin.strutscommons.annotation.Required;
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
import name.mitalin.strutscommons.util.DefaultPolicyLookup;
import name.mitalin.strutscommons.util.InterceptorCommonLibrary;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Field-level validation interceptor that dynamically runs adjusters,
 * validators, and converters for form fields marked with matching framework
 * annotations.
 * <p>
 * The checks are prioritized as follows:
 * <ul>
 * <li><strong>Adjustments</strong> &mdash; processed as collected <em>prior to
 * any validation and prior to conversion</em>
 * <li><strong>Non-converter validations</strong> &mdash; processed as collected
 * <em>prior to conversion</em>
 * <li><strong>Conversion</strong> &mdash; set parsed value in named recipient
 * field
 * <li><strong>Post-converter adjustments</strong> &mdash; processed as
 * collected <em>after conversion</em>
 * <li><strong>Post-converter validations</strong> &mdash; processed as
 * collected <em>after conversion</em>
 * </ul>
 * <p>
 * Validations within each priority group continue, if there is more than one
 * field annotation of the same type, until a failure occurs whose validator
 * requests a short circuit.
 */
@Deprecated
public class AnnotationValidationInterceptor extends MethodFilterInterceptor {
	private static final long serialVersionUID = 2689404505465349761L;

	/**
	 * Pairs an annotation found on a form field with the policy resolved for it. Later stages can
	 * then reach both the annotation, for log lines, and the adjuster, validator or converter that
	 * the policy supplies.
	 */
	@SuppressWarnings("rawtypes")
	public static class AnnotationEntry<T> {
		private Annotation annotation;
		@SuppressWarnings("rawtypes")
		private InterceptorCommonLibrary.ConfiguredPolicy<T> configuredPolicy;

		@SuppressWarnings("rawtypes")
		public AnnotationEntry(Annotation annotation, InterceptorCommonLibrary.ConfiguredPolicy<T> configuredPolicy) {
			this.annotation = annotation;
			this.configuredPolicy = configuredPolicy;
		}

		public Annotation getAnnotation() {
			return annotation;
		}

		@SuppressWarnings("rawtypes")
		public InterceptorCommonLibrary.ConfiguredPolicy<T> getConfiguredPolicy() {
			return configuredPolicy;
		}
	}

	/**
	 * Returned by convert and collectionConvert. It carries the recipient field chosen for the
	 * parsed value together with the converter's result, and the message checks and
	 * post-conversion stages read both.
	 */
	public static class ConversionFieldResult<T> {
		private ConversionResult<T> conversionResult;
		private Field recipeintField;

		public ConversionFieldResult(Field recipeintField, ConversionResult<T> conversionResult) {
			super();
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
	 * Collects the declared fields of every class from type up to Object, subclass fields first,
	 * including private and static ones because getDeclaredFields returns them. Example: if B
	 * extends A and both declare x, the list holds B.x before A.x, so getRecipientField's
	 * first-match search picks B.x.
	 */
	public static Collection<Field> getProperties(Class<?> type) {
		Collection<Field> fields = new ArrayList<Field>();
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			fields.addAll(Arrays.asList(c.getDeclaredFields()));
		}
		return fields;
	}

	/**
	 * Receives the interceptor's own errors, such as a failed policy lookup or a missing or
	 * incompatible recipient. It also serves as the validation logger for actions that are not
	 * LoggingAware.
	 */
	private Logger LOG = LogManager.getLogger(AnnotationValidationInterceptor.class);

	/**
	 * Message type used whenever a result or policy reports DEFAULT. It starts as ERROR, so such
	 * failures become action errors unless setDefaultMessageType changes it.
	 */
	private Required.MessageType defaultMessageType = Required.MessageType.ERROR;
	/**
	 * When true, doIntercept skips all field processing but still invokes the action.
	 */
	private boolean disabled;

	/**
	 * Classifies, then runs, every policy on one form field. The current text is threaded through
	 * the adjusters and text validators, then into at most one converter. The converted value, or
	 * collection, is then threaded through the matching post adjusters and post validators. The
	 * form object is changed in place: the field receives the adjusted text and the recipient
	 * field receives the parsed value.
	 */
	private <T> void processFormField(ActionInvocation invocation,
			ValidationAware validationAware, TextProvider textProvider, Logger validationLogger, Collection<Field> allFormFields,
			Field formField, Object form, boolean modelDriven) throws Exception {
		// Required because getProperties also returns private fields; without it, get and set
		// would throw IllegalAccessException.
		formField.setAccessible(true);
		String fieldName = formField.getName();
		String fieldValue = (String) formField.get(form);
		// Null is replaced by the empty string and written back to the form, so later steps can
		// call length(). Policies therefore see "" instead of null, and their getProcessNoValue
		// flags decide whether that empty text is handled at all.
		if (fieldValue == null) {
			fieldValue = "";
			formField.set(form, fieldValue);
		}
		List<AnnotationEntry<T>> adjusterAnnotationEntries = new ArrayList<AnnotationEntry<T>>();
		List<AnnotationEntry<T>> collectionPostConversionAdjusterAnnotationEntries = new ArrayList<AnnotationEntry<T>>();
		List<AnnotationEntry<T>> collectionPostConversionValidatorAnnotationEntries = new ArrayList<AnnotationEntry<T>>();
		List<AnnotationEntry<T>> nonConversionAnnotationEntries = new ArrayList<AnnotationEntry<T>>();
		List<AnnotationEntry<T>> postConversionAdjusterAnnotationEntries = new ArrayList<AnnotationEntry<T>>();
		List<AnnotationEntry<T>> postConversionValidatorAnnotationEntries = new ArrayList<AnnotationEntry<T>>();
		// Only one converter of each kind is kept. If several annotations resolve to CONVERT, the
		// last one in getAnnotations order overwrites the earlier ones; the same holds for
		// COLLECTION_CONVERT.
		AnnotationEntry<T> conversionAnnotationEntry = null;
		AnnotationEntry<T> collectionConversionAnnotationEntry = null;
		Annotation[] annotations = formField.getAnnotations();
		for (Annotation annotation : annotations) {
			@SuppressWarnings("rawtypes")
			InterceptorCommonLibrary.ConfiguredPolicy<T> configuredPolicy;
			// A failing lookup is logged and replaced by the policy from makeNAResult. One broken
			// annotation therefore does not abort the other annotations on this field, or the rest
			// of the form.
			try {
				configuredPolicy = getConfiguredPolicy(formField, annotation);
			} catch (Exception e) {
				configuredPolicy = InterceptorCommonLibrary.ConfiguredPolicy.makeNAResult(annotation);
				LOG.error(
						"Client supplied validator for form field failed " + "  Struts action="
								+ invocation.getAction().getClass() + "  model driven=" + modelDriven + "  field="
								+ formField.getName() + "  annotation=" + annotation.annotationType(), e);
			}
			// The usage reported by the resolved policy, not the annotation type, decides which
			// stage runs an annotation. Usages without a case fall to default and are never run.
			switch (configuredPolicy.getAnnotationUsage()) {
			case ADJUSTER:
				adjusterAnnotationEntries.add(new AnnotationEntry<T>(annotation, configuredPolicy));
				break;
			case COLLECTION_CONVERT:
				collectionConversionAnnotationEntry = new AnnotationEntry<T>(annotation, configuredPolicy);
				break;
			case COLLECTION_POST_ADJUSTER:
				collectionPostConversionAdjusterAnnotationEntries
						.add(new AnnotationEntry<T>(annotation, configuredPolicy));
				break;
			case COLLECTION_POST_VALIDATION:
				collectionPostConversionValidatorAnnotationEntries
						.add(new AnnotationEntry<T>(annotation, configuredPolicy));
				break;
			case CONVERT:
				conversionAnnotationEntry = new AnnotationEntry<T>(annotation, configuredPolicy);
				break;
			case NON_CONVERT_VALIDATION:
				nonConversionAnnotationEntries.add(new AnnotationEntry<T>(annotation, configuredPolicy));
				break;
			case POST_ADJUSTER:
				postConversionAdjusterAnnotationEntries.add(new AnnotationEntry<T>(annotation, configuredPolicy));
				break;
			case POST_VALIDATION:
				postConversionValidatorAnnotationEntries.add(new AnnotationEntry<T>(annotation, configuredPolicy));
				break;
			default:
				break;
			}
		}
		// Adjusters chain in annotation order: each receives the previous one's output, and adjust
		// writes each result back into the form field. Example: with two adjusters, the second
		// sees the first's output, and the form ends up holding the second's.
		for (AnnotationEntry<?> adjustmentAnnotationEntry : adjusterAnnotationEntries) {
			Adjuster<?> adjuster = adjustmentAnnotationEntry.getConfiguredPolicy().getAdjuster();
			fieldValue = adjust(form, formField, adjustmentAnnotationEntry.getAnnotation(), adjuster, fieldValue);
		} // for all Adjusters on field
		// Set by any failed text validation, and it gates the conversion step below. A missing or
		// incompatible recipient, or a failed post validation, also sets it.
		boolean rejected = false;
		for (AnnotationEntry<?> nonConvertAnnotationEntry : nonConversionAnnotationEntries) {
			NonConversionValidator<?> nonConversionValidator = nonConvertAnnotationEntry.getConfiguredPolicy()
					.getNonConversionValidator();
			// Validators see the adjusted text, not the raw submitted value.
			ValidationResult validationResult = validateNonConversion(formField, nonConvertAnnotationEntry,
					fieldValue);
			boolean shortCircuit;
			// The short-circuit flag is consulted only on failure, so a passing validator never
			// stops the validators after it.
			if (!validationResult.getSuccess()) {
				rejected = true;
				shortCircuit = getNonConversionShortCircuit(formField, nonConvertAnnotationEntry, fieldValue);
			} else {
				shortCircuit = false;
			}
			// Called for passes as well; the check method reports only when the result failed.
			checkNonConversionMessage(formField, nonConvertAnnotationEntry.getAnnotation(), nonConversionValidator,
					validationResult, validationAware, textProvider, validationLogger);
			// The break comes after the message has been reported. The short-circuiting failure is
			// therefore still shown, and only the remaining validators in this group are skipped.
			if (shortCircuit) {
				break;
			}
		} // for all Non-Conversion Validators on field
		// Conversion runs only if no text validator failed. When a field has both a converter and
		// a collection converter, only the plain converter runs, because the collection branch is
		// an else-if.
		if (!rejected && conversionAnnotationEntry != null) {
			ConversionFieldResult<T> conversionFieldResult = convert(invocation, form, allFormFields, formField,
					fieldName, fieldValue, conversionAnnotationEntry, modelDriven);
			// Null means the recipient field was missing or could not hold the converter's type.
			// convert has already logged that, and no user-facing message is produced.
			if (conversionFieldResult != null) {
				Converter<?, T> converter = conversionAnnotationEntry.getConfiguredPolicy().getConverter();
				Field recipientField = conversionFieldResult.getRecipeintField();
				ConversionResult<T> conversionResult = conversionFieldResult.getConversionResult();
				// Taken from the conversion result before any post adjusting; the post adjusters
				// below replace this local value one after another.
				T parsedValue = conversionResult.getParsedValue();
				checkConversionMessage(formField, conversionAnnotationEntry.getAnnotation(), converter,
						conversionFieldResult, validationAware, textProvider, validationLogger);
				// Each post adjuster receives the previous one's output, and the last output is
				// the value the post validators check.
				for (AnnotationEntry<T> postConversionAdjusterAnnotationEntry : postConversionAdjusterAnnotationEntries) {
					parsedValue = postConvertAdjust(invocation, form, formField, recipientField, conversionResult,
							parsedValue, postConversionAdjusterAnnotationEntry, modelDriven);
				} // for all Post Conversion Adjusters on field
				for (AnnotationEntry<T> postConversionValidatorAnnotationEntry : postConversionValidatorAnnotationEntries) {
					ValidationResult validationResult = postConvertValidate(invocation, form, formField,
							recipientField, conversionResult, parsedValue, postConversionValidatorAnnotationEntry,
							modelDriven);
					// Null means the validator's type did not match the recipient. That validator
					// is passed over with no message and no short circuit, and the loop continues.
					if (validationResult != null) {
						PostConversionValidator<?, T> postConversionValidator = postConversionValidatorAnnotationEntry
								.getConfiguredPolicy().getPostConversionValidator();
						boolean shortCircuit;
						if (!validationResult.getSuccess()) {
							rejected = true;
							shortCircuit = getPostConversionShortCircuit(formField,
									postConversionValidatorAnnotationEntry, parsedValue);
						} else {
							shortCircuit = false;
						}
						checkPostConversionMessage(formField, postConversionValidatorAnnotationEntry.getAnnotation(),
								postConversionValidator, conversionFieldResult, validationResult, validationAware,
								textProvider, validationLogger);
						if (shortCircuit) {
							break;
						}
					}
				} // for all Post Conversion Validators on field
			} else {
				rejected = true;
			}
		} else if (!rejected && collectionConversionAnnotationEntry != null) {
			// Same sequence as the single-value branch, but with collection-valued results, the
			// collection policies and their own message and short-circuit hooks.
			ConversionFieldResult<T> conversionFieldResult = collectionConvert(invocation, form, allFormFields,
					formField, fieldName, fieldValue, collectionConversionAnnotationEntry, modelDriven);
			if (conversionFieldResult != null) {
				CollectionConverter<?, T> collectionConverter = collectionConversionAnnotationEntry
						.getConfiguredPolicy().getCollectionConverter();
				Field recipientField = conversionFieldResult.getRecipeintField();
				ConversionResult<T> conversionResult = conversionFieldResult.getConversionResult();
				Collection<T> parsedCollectionValue = conversionResult.getParsedCollectionValue();
				checkCollectionConversionMessage(formField, collectionConversionAnnotationEntry.getAnnotation(),
						collectionConverter, conversionFieldResult, validationAware, textProvider, validationLogger);
				for (AnnotationEntry<T> collectionPostConversionAdjusterAnnotationEntry : collectionPostConversionAdjusterAnnotationEntries) {
					parsedCollectionValue = collectionPostConvertAdjust(invocation, form, formField, recipientField,
							conversionResult, parsedCollectionValue, collectionPostConversionAdjusterAnnotationEntry,
							modelDriven);
				} // for all Collection Post Conversion Adjusters on field
				for (AnnotationEntry<T> collectionPostConversionAnnotationEntry : collectionPostConversionValidatorAnnotationEntries) {
					ValidationResult validationResult = collectionPostConvertValidate(invocation, form, formField,
							recipientField, conversionResult, parsedCollectionValue,
							collectionPostConversionAnnotationEntry, modelDriven);
					if (validationResult != null) {
						CollectionPostConversionValidator<?, T> collectionPostConversionValidator = collectionPostConversionAnnotationEntry
								.getConfiguredPolicy().getCollectionPostConversionValidator();
						boolean shortCircuit;
						if (!validationResult.getSuccess()) {
							rejected = true;
							shortCircuit = getCollectionPostConversionShortCircuit(formField,
									collectionPostConversionAnnotationEntry, parsedCollectionValue);
						} else {
							shortCircuit = false;
						}
						checkCollectionPostConversionMessage(formField,
								collectionPostConversionAnnotationEntry.getAnnotation(),
								collectionPostConversionValidator, conversionFieldResult, validationResult,
								validationAware, textProvider, validationLogger);
						if (shortCircuit) {
							break;
						}
					}
				} // for all Collection Post Conversion Validators on field
			} else {
				rejected = true;
			}
		}
	}

	/**
	 * Runs the adjuster only on non-empty text, unless it asks to process empty values, and stores
	 * the output in the form field so the action sees the adjusted text. Example: "" with
	 * getProcessNoValue false comes back as "" and the field is not written. fieldValue must not
	 * be null, since length() is called on it.
	 */
	protected String adjust(Object form, Field formField, Annotation annotation, Adjuster<?> adjuster,
			String fieldValue) throws Exception {
		if ((fieldValue.length() > 0) || adjuster.getProcessNoValue()) {
			fieldValue = adjuster.adjust(fieldValue);
			formField.set(form, fieldValue);
		}
		return fieldValue;
	}

	/**
	 * Reports a failed collection conversion and does nothing on success. The message, the key and
	 * the type are each taken from the result when it sets them, and otherwise from the
	 * converter's own defaults.
	 */
	protected <T> void checkCollectionConversionMessage(Field unconvertedField, Annotation annotation,
			CollectionConverter<?, T> collectionConverter, ConversionFieldResult<T> conversionFieldResult,
			ValidationAware validationAware, TextProvider textProvider, Logger validationLogger) {
		if (!conversionFieldResult.getConversionResult().getSuccess()) {
			String message;
			if (conversionFieldResult.getConversionResult().getMessage() != null) {
				message = conversionFieldResult.getConversionResult().getMessage();
			} else {
				message = collectionConverter.getMessage();
			}
			String messageKey;
			if (conversionFieldResult.getConversionResult().getMessageKey() != null) {
				messageKey = conversionFieldResult.getConversionResult().getMessageKey();
			} else {
				messageKey = collectionConverter.getMessageKey();
			}
			// A key that the text provider can resolve overrides the literal message; see
			// getMessage.
			String finalMessage = getMessage(textProvider, messageKey, message);
			Required.MessageType messageType;
			if (conversionFieldResult.getConversionResult().getMessageType() != null) {
				messageType = conversionFieldResult.getConversionResult().getMessageType();
			} else {
				messageType = collectionConverter.getMessageType();
			}
			// DEFAULT is replaced by getMessageTypeForDefault. Example: result type null and
			// converter type DEFAULT, with the default set to FIELD, gives a field error under the
			// form field's name.
			if (messageType == Required.MessageType.DEFAULT) {
				messageType = getMessageTypeForDefault();
			}
			switch (messageType) {
			case ERROR:
				writeGeneralError(validationAware, finalMessage);
				break;
			case FIELD:
				// Field errors are keyed by the unconverted form field's name, not by the
				// recipient field's name.
				writeFieldError(validationAware, unconvertedField.getName(), finalMessage);
				break;
			// Reached only when getMessageTypeForDefault returns DEFAULT, which the setter
			// prevents unless a subclass overrides that method. The message is then dropped, just
			// as for IGNORE.
			case DEFAULT:
			case IGNORE:
				ignoreMessage(validationLogger, finalMessage);
				break;
			case LOG_DEBUG:
				logDebugMessage(validationLogger, finalMessage);
				break;
			case LOG_ERROR:
				logErrorMessage(validationLogger, finalMessage);
				break;
			case LOG_INFO:
				logInfoMessage(validationLogger, finalMessage);
				break;
			case LOG_TRACE:
				logTraceMessage(validationLogger, finalMessage);
				break;
			case LOG_WARN:
				logWarnMessage(validationLogger, finalMessage);
				break;
			case MESSAGE:
				writeInfoMessage(validationAware, finalMessage);
				break;
			case WARNING:
				writeWarningMessage(validationAware, finalMessage);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Delegates to InterceptorCommonLibrary's collection check. This default ignores the
	 * unconverted field and the annotation.
	 */
	protected boolean checkCollectionConversionRecipientDataType(Field unconvertedField, Annotation annotation,
			Field recipientField, Class<?> recipientClass) {
		return InterceptorCommonLibrary.checkCollectionRecipientDataType(recipientField, recipientClass);
	}

	/**
	 * Same routing as checkCollectionConversionMessage. Here the message, key and type come from
	 * the collection post-conversion validator's ValidationResult and fall back to that
	 * validator's defaults.
	 */
	protected <T> void checkCollectionPostConversionMessage(Field unconvertedField, Annotation annotation,
			CollectionPostConversionValidator<?, T> collectionPostConversionValidator,
			ConversionFieldResult<T> conversionFieldResult, ValidationResult validationResult,
			ValidationAware validationAware, TextProvider textProvider, Logger validationLogger) {
		if (!validationResult.getSuccess()) {
			String message;
			if (validationResult.getMessage() != null) {
				message = validationResult.getMessage();
			} else {
				message = collectionPostConversionValidator.getMessage();
			}
			String messageKey;
			if (validationResult.getMessageKey() != null) {
				messageKey = validationResult.getMessageKey();
			} else {
				messageKey = collectionPostConversionValidator.getMessageKey();
			}
			// Without a TextProvider on the action, or when the key is empty or unknown, the
			// literal message is used.
			String finalMessage = getMessage(textProvider, messageKey, message);
			Required.MessageType messageType;
			if (validationResult.getMessageType() != null) {
				messageType = validationResult.getMessageType();
			} else {
				messageType = collectionPostConversionValidator.getMessageType();
			}
			// Same DEFAULT substitution as in the conversion checks, so all stages share one
			// configured default.
			if (messageType == Required.MessageType.DEFAULT) {
				messageType = getMessageTypeForDefault();
			}
			switch (messageType) {
			case ERROR:
				writeGeneralError(validationAware, finalMessage);
				break;
			case FIELD:
				writeFieldError(validationAware, unconvertedField.getName(), finalMessage);
				break;
			case DEFAULT:
			case IGNORE:
				ignoreMessage(validationLogger, finalMessage);
				break;
			case LOG_DEBUG:
				logDebugMessage(validationLogger, finalMessage);
				break;
			case LOG_ERROR:
				logErrorMessage(validationLogger, finalMessage);
				break;
			case LOG_INFO:
				logInfoMessage(validationLogger, finalMessage);
				break;
			case LOG_TRACE:
				logTraceMessage(validationLogger, finalMessage);
				break;
			case LOG_WARN:
				logWarnMessage(validationLogger, finalMessage);
				break;
			case MESSAGE:
				writeInfoMessage(validationAware, finalMessage);
				break;
			case WARNING:
				writeWarningMessage(validationAware, finalMessage);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Same delegation as the conversion variant; it is kept separate so post-conversion checks can
	 * be overridden on their own.
	 */
	protected boolean checkCollectionPostConversionRecipientDataType(Annotation annotation, Field recipientField,
			Class<?> recipientClass) {
		return InterceptorCommonLibrary.checkCollectionRecipientDataType(recipientField, recipientClass);
	}

	/**
	 * Reports a failed single-value conversion. The selection and routing match
	 * checkCollectionConversionMessage, with the Converter supplying the fallbacks.
	 */
	protected <T> void checkConversionMessage(Field unconvertedField, Annotation annotation,
			Converter<?, T> converter, ConversionFieldResult<T> conversionFieldResult,
			ValidationAware validationAware, TextProvider textProvider, Logger validationLogger) {
		if (!conversionFieldResult.getConversionResult().getSuccess()) {
			String message;
			if (conversionFieldResult.getConversionResult().getMessage() != null) {
				message = conversionFieldResult.getConversionResult().getMessage();
			} else {
				message = converter.getMessage();
			}
			String messageKey;
			if (conversionFieldResult.getConversionResult().getMessageKey() != null) {
				messageKey = conversionFieldResult.getConversionResult().getMessageKey();
			} else {
				messageKey = converter.getMessageKey();
			}
			String finalMessage = getMessage(textProvider, messageKey, message);
			Required.MessageType messageType;
			if (conversionFieldResult.getConversionResult().getMessageType() != null) {
				messageType = conversionFieldResult.getConversionResult().getMessageType();
			} else {
				messageType = converter.getMessageType();
			}
			// An unsupported-input failure with no explicit type becomes an action error under the
			// initial default ERROR.
			if (messageType == Required.MessageType.DEFAULT) {
				messageType = getMessageTypeForDefault();
			}
			switch (messageType) {
			case ERROR:
				writeGeneralError(validationAware, finalMessage);
				break;
			case FIELD:
				writeFieldError(validationAware, unconvertedField.getName(), finalMessage);
				break;
			case DEFAULT:
			case IGNORE:
				ignoreMessage(validationLogger, finalMessage);
				break;
			case LOG_DEBUG:
				logDebugMessage(validationLogger, finalMessage);
				break;
			case LOG_ERROR:
				logErrorMessage(validationLogger, finalMessage);
				break;
			case LOG_INFO:
				logInfoMessage(validationLogger, finalMessage);
				break;
			case LOG_TRACE:
				logTraceMessage(validationLogger, finalMessage);
				break;
			case LOG_WARN:
				logWarnMessage(validationLogger, finalMessage);
				break;
			case MESSAGE:
				writeInfoMessage(validationAware, finalMessage);
				break;
			case WARNING:
				writeWarningMessage(validationAware, finalMessage);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Checks through InterceptorCommonLibrary that the recipient field can hold the converter's
	 * class; the field and annotation arguments are not used here.
	 */
	protected boolean checkConversionRecipientDataType(Field unconvertedField, Annotation annotation,
			Field recipientField, Class<?> recipientClass) {
		return InterceptorCommonLibrary.checkRecipientDataType(recipientField, recipientClass);
	}

	/**
	 * Reports a failed text validation. Values set on the ValidationResult win over the
	 * validator's defaults, one by one, so a result may override only the message and keep the
	 * validator's type.
	 */
	protected void checkNonConversionMessage(Field unconvertedField, Annotation annotation,
			NonConversionValidator<?> validator, ValidationResult validationResult, ValidationAware validationAware,
			TextProvider textProvider, Logger validationLogger) {
		if (!validationResult.getSuccess()) {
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
			// The key is resolved against the action's TextProvider, so the text can be localised
			// there.
			String finalMessage = getMessage(textProvider, messageKey, message);
			Required.MessageType messageType;
			if (validationResult.getMessageType() != null) {
				messageType = validationResult.getMessageType();
			} else {
				messageType = validator.getMessageType();
			}
			if (messageType == Required.MessageType.DEFAULT) {
				messageType = getMessageTypeForDefault();
			}
			switch (messageType) {
			case ERROR:
				writeGeneralError(validationAware, finalMessage);
				break;
			case FIELD:
				// Uses the form field's own name, which matches the submitted parameter for this
				// field.
				writeFieldError(validationAware, unconvertedField.getName(), finalMessage);
				break;
			case DEFAULT:
			case IGNORE:
				ignoreMessage(validationLogger, finalMessage);
				break;
			case LOG_DEBUG:
				logDebugMessage(validationLogger, finalMessage);
				break;
			case LOG_ERROR:
				logErrorMessage(validationLogger, finalMessage);
				break;
			case LOG_INFO:
				logInfoMessage(validationLogger, finalMessage);
				break;
			case LOG_TRACE:
				logTraceMessage(validationLogger, finalMessage);
				break;
			case LOG_WARN:
				logWarnMessage(validationLogger, finalMessage);
				break;
			case MESSAGE:
				writeInfoMessage(validationAware, finalMessage);
				break;
			case WARNING:
				writeWarningMessage(validationAware, finalMessage);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Same check as checkConversionRecipientDataType, applied to a post adjuster's or post
	 * validator's class.
	 */
	protected boolean checkPostConversionRecipientDataType(Annotation annotation, Field recipientField,
			Class<?> recipientClass) {
		return InterceptorCommonLibrary.checkRecipientDataType(recipientField, recipientClass);
	}

	/**
	 * Reports a failed post-conversion validation with the same precedence: result first, then the
	 * PostConversionValidator's defaults, then key lookup and DEFAULT substitution.
	 */
	protected <T> void checkPostConversionMessage(Field unconvertedField, Annotation annotation,
			PostConversionValidator<?, T> postConversionValidator, ConversionFieldResult<T> conversionFieldResult,
			ValidationResult validationResult, ValidationAware validationAware, TextProvider textProvider,
			Logger validationLogger) {
		if (!validationResult.getSuccess()) {
			String message;
			if (validationResult.getMessage() != null) {
				message = validationResult.getMessage();
			} else {
				message = postConversionValidator.getMessage();
			}
			String messageKey;
			if (validationResult.getMessageKey() != null) {
				messageKey = validationResult.getMessageKey();
			} else {
				messageKey = postConversionValidator.getMessageKey();
			}
			String finalMessage = getMessage(textProvider, messageKey, message);
			Required.MessageType messageType;
			if (validationResult.getMessageType() != null) {
				messageType = validationResult.getMessageType();
			} else {
				messageType = postConversionValidator.getMessageType();
			}
			// Done after the result-versus-validator choice, so a result that explicitly says
			// DEFAULT is also remapped.
			if (messageType == Required.MessageType.DEFAULT) {
				messageType = getMessageTypeForDefault();
			}
			switch (messageType) {
			case ERROR:
				writeGeneralError(validationAware, finalMessage);
				break;
			case FIELD:
				writeFieldError(validationAware, unconvertedField.getName(), finalMessage);
				break;
			case DEFAULT:
			case IGNORE:
				ignoreMessage(validationLogger, finalMessage);
				break;
			case LOG_DEBUG:
				logDebugMessage(validationLogger, finalMessage);
				break;
			case LOG_ERROR:
				logErrorMessage(validationLogger, finalMessage);
				break;
			case LOG_INFO:
				logInfoMessage(validationLogger, finalMessage);
				break;
			case LOG_TRACE:
				logTraceMessage(validationLogger, finalMessage);
				break;
			case LOG_WARN:
				logWarnMessage(validationLogger, finalMessage);
				break;
			case MESSAGE:
				writeInfoMessage(validationAware, finalMessage);
				break;
			case WARNING:
				writeWarningMessage(validationAware, finalMessage);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Resolves the recipient field, checks that it can hold the converter's collection type, then
	 * converts the text into a collection and assigns it. Returning null marks the field rejected
	 * in processFormField and skips every collection post stage.
	 */
	protected <T> ConversionFieldResult<T> collectionConvert(ActionInvocation invocation, Object form,
			Collection<Field> allFormFields, Field formField, String fieldName, String fieldValue,
			AnnotationEntry<T> collectionConversionAnnotationEntry, boolean modelDriven) {
		Annotation collectionConversionAnnotation = collectionConversionAnnotationEntry.getAnnotation();
		CollectionConverter<?, T> collectionConverter = collectionConversionAnnotationEntry.getConfiguredPolicy()
				.getCollectionConverter();
		String recipientFieldName = collectionConverter.getRecipientFieldName();
		// A null or empty configured name falls back to a name derived from the form field's name
		// by InterceptorCommonLibrary.
		if ((recipientFieldName == null) || (recipientFieldName.length() == 0)) {
			recipientFieldName = getDefaultRecipientName(formField, fieldName);
		}
		// Searched among all fields of the form's hierarchy, so the recipient may be declared in a
		// superclass.
		Field recipientField = getRecipientField(formField, collectionConversionAnnotation, allFormFields,
				recipientFieldName);
		if (recipientField == null) {
			LOG.error("Form field annotation refers to non-existent recipient field, explicitly or by default"
					+ "  Struts action=" + invocation.getAction().getClass() + "  model driven=" + modelDriven
					+ "  field=" + formField.getName() + "  annotation=" + collectionConversionAnnotation.annotationType());
			return null;
		}
		// Checked before any conversion, so an incompatible recipient is reported once, in the
		// log, and never touched.
		boolean compatible = checkCollectionConversionRecipientDataType(formField, collectionConversionAnnotation,
				recipientField, collectionConverter.getRecipientClass());
		if (!compatible) {
			LOG.error("Recipient field cannot receive converted value  Struts action="
					+ invocation.getAction().getClass() + "  model driven=" + modelDriven + "  field="
					+ formField.getName() + "  recipient field=" + recipientField.getName() + "  annotation="
					+ collectionConversionAnnotation.annotationType() + "  allowed classes="
					+ collectionConverter.getRecipientClass());
			return null;
		}
		// Empty text is converted only if the converter asks for it. Otherwise a skipped result is
		// returned and the recipient keeps its current value.
		if ((fieldValue.length() > 0) || collectionConverter.getProcessNoValue()) {
			Collection<T> parsedValue = null;
			ConversionResult<T> conversionResult;
			try {
				// The element type of the recipient collection, passed to the converter together
				// with the field's declared collection type.
				Class<T> recipientFieldClass = InterceptorCommonLibrary.getTypeFromCollectionField(recipientField);
				conversionResult = validateCollectionConversion(formField, collectionConversionAnnotation,
						collectionConverter, fieldValue, recipientField, recipientFieldClass);
				parsedValue = conversionResult.getParsedCollectionValue();
				// The recipient is written only for a successful, non-null result, so a failed
				// conversion leaves the previous value in place.
				if (conversionResult.getSuccess() && (parsedValue != null)) {
					recipientField.setAccessible(true);
					recipientField.set(form, parsedValue);
				}
			} catch (Exception e) {
				LOG.error("Setting recipient field failed  Struts action=" + invocation.getAction().getClass()
						+ "  model driven=" + modelDriven + "  field=" + formField.getName() + "  annotation="
						+ collectionConversionAnnotation.annotationType() + "  value to set=" + parsedValue, e);
				// Any exception from the type lookup, the conversion or the assignment is logged
				// and turned into a failure result, which the message check then reports. The
				// logged value is null when the failure came before the converter returned.
				conversionResult = ConversionResult.makeFailureResult();
			}
			return new ConversionFieldResult<T>(recipientField, conversionResult);
		}
		// A skipped result still carries the recipient field, so the post stages can run their
		// processNoValue policies.
		return new ConversionFieldResult<T>(recipientField, ConversionResult.makeSkippedResult());
	}

	/**
	 * Runs when conversion produced a non-null collection, or when the adjuster processes absent
	 * values. A type mismatch is only a warning and returns the input unchanged, so the remaining
	 * adjusters in the chain still run.
	 */
	protected <T> Collection<T> collectionPostConvertAdjust(ActionInvocation invocation, Object form, Field formField,
			Field recipientField, ConversionResult<T> conversionResult, Collection<T> parsedCollectionValue,
			AnnotationEntry<T> collectionPostConversionAdjusterAnnotationEntry, boolean modelDriven) throws Exception {
		Annotation postConversionAnnotation = collectionPostConversionAdjusterAnnotationEntry.getAnnotation();
		CollectionPostConversionAdjuster<?, T> collectionPostConversionAdjuster = collectionPostConversionAdjusterAnnotationEntry
				.getConfiguredPolicy().getCollectionPostConversionAdjuster();
		if ((conversionResult.getSuccess() && (parsedCollectionValue != null))
				|| collectionPostConversionAdjuster.getProcessNoValue()) {
			boolean compatible = checkCollectionPostConversionRecipientDataType(postConversionAnnotation, recipientField,
					collectionPostConversionAdjuster.getRecipientClass());
			if (!compatible) {
				LOG.warn("Collection post conversion adjuster has incompatible data type for recipient field"
						+ "  Struts action=" + invocation.getAction().getClass() + "  model driven=" + modelDriven
						+ "  field=" + formField.getName() + "  recipient field=" + recipientField.getName()
						+ "  annotation=" + postConversionAnnotation.annotationType() + "  allowed classes="
						+ collectionPostConversionAdjuster.getRecipientClass());
				return parsedCollectionValue;
			}
			return collectionPostConversionAdjuster.adjust(parsedCollectionValue);
		}
		return parsedCollectionValue;
	}

	/**
	 * Gate and type check as in collectionPostConvertAdjust, but a mismatch is logged as an error
	 * and returns null, which processFormField treats as "no verdict". A skipped or failed
	 * conversion counts as success here, unless the validator processes absent values.
	 */
	protected <T> ValidationResult collectionPostConvertValidate(ActionInvocation invocation, Object form,
			Field formField, Field recipientField, ConversionResult<T> conversionResult,
			Collection<T> parsedValue, AnnotationEntry<T> postConversionAnnotationEntry,
			boolean modelDriven) throws Exception {
		Annotation postConversionAnnotation = postConversionAnnotationEntry.getAnnotation();
		CollectionPostConversionValidator<?, T> collectionPostConversionValidator = postConversionAnnotationEntry
				.getConfiguredPolicy().getCollectionPostConversionValidator();
		if ((conversionResult.getSuccess() && (parsedValue != null))
				|| collectionPostConversionValidator.getProcessNoValue()) {
			boolean compatible = checkCollectionPostConversionRecipientDataType(postConversionAnnotation,
					recipientField, collectionPostConversionValidator.getRecipientClass());
			if (!compatible) {
				LOG.error("Post conversion validator has incompatible data type for recipient field"
						+ "  Struts action=" + invocation.getAction().getClass() + "  model driven=" + modelDriven
						+ "  field=" + formField.getName() + "  recipient field=" + recipientField.getName()
						+ "  annotation=" + postConversionAnnotation.annotationType() + "  allowed class="
						+ collectionPostConversionValidator.getRecipientClass());
				return null;
			}
			// The element type is derived from the recipient field again, because the validator
			// hook takes it as an argument.
			Class<T> recipientFieldClass = InterceptorCommonLibrary.getTypeFromCollectionField(recipientField);
			return validateCollectionPostConversion(formField,
					postConversionAnnotationEntry.getAnnotation(),
					postConversionAnnotationEntry.getConfiguredPolicy().getCollectionPostConversionValidator(),
					parsedValue, recipientField, recipientFieldClass);
		}
		return ValidationResult.makeSuccessResult();
	}

	/**
	 * Single-value counterpart of collectionConvert. It resolves and checks the recipient field,
	 * converts the text to the recipient's declared type, and assigns the value only on a non-null
	 * success.
	 */
	protected <T> ConversionFieldResult<T> convert(ActionInvocation invocation, Object form,
			Collection<Field> allFormFields, Field formField, String fieldName, String fieldValue,
			AnnotationEntry<T> conversionAnnotationEntry, boolean modelDriven) {
		Annotation conversionAnnotation = conversionAnnotationEntry.getAnnotation();
		Converter<?, T> converter = conversionAnnotationEntry.getConfiguredPolicy().getConverter();
		// An empty or null name from the converter means "use the default name derived from the
		// form field".
		String recipientFieldName = converter.getRecipientFieldName();
		if ((recipientFieldName == null) || (recipientFieldName.length() == 0)) {
			recipientFieldName = getDefaultRecipientName(formField, fieldName);
		}
		Field recipientField = getRecipientField(formField, conversionAnnotation, allFormFields, recipientFieldName);
		if (recipientField == null) {
			LOG.error("Form field annotation refers to non-existent recipient field, explicitly or by default"
					+ "  Struts action=" + invocation.getAction().getClass() + "  model driven=" + modelDriven
					+ "  field=" + formField.getName() + "  annotation=" + conversionAnnotation.annotationType());
			// Null is reserved for configuration problems; the user sees no message for them, only
			// the log does.
			return null;
		}
		boolean compatible = checkConversionRecipientDataType(formField, conversionAnnotation, recipientField,
				converter.getRecipientClass());
		if (!compatible) {
			LOG.error("Recipient field cannot receive converted value  Struts action="
					+ invocation.getAction().getClass() + "  model driven=" + modelDriven + "  field="
					+ formField.getName() + "  recipient field=" + recipientField.getName() + "  annotation="
					+ conversionAnnotation.annotationType() + "  allowed classes=" + converter.getRecipientClass());
			return null;
		}
		// Empty text is handed to the converter only when it processes empty values; otherwise the
		// result is marked skipped.
		if ((fieldValue.length() > 0) || converter.getProcessNoValue()) {
			T parsedValue = null;
			ConversionResult<T> conversionResult;
			try {
				// The recipient field's declared type is passed as the target class; the unchecked
				// cast is what ties T to that type.
				conversionResult = validateConversion(formField, conversionAnnotation, converter, fieldValue,
						recipientField, (Class<T>) recipientField.getType());
				parsedValue = conversionResult.getParsedValue();
				if (conversionResult.getSuccess() && (parsedValue != null)) {
					recipientField.setAccessible(true);
					recipientField.set(form, parsedValue);
				}
			} catch (Exception e) {
				LOG.error("Setting recipient field failed  Struts action=" + invocation.getAction().getClass()
						+ "  model driven=" + modelDriven + "  field=" + formField.getName() + "  annotation="
						+ conversionAnnotation.annotationType() + "  value to set=" + parsedValue, e);
				// Exceptions from the converter or from the reflective set are logged and become a
				// failure result, which checkConversionMessage then reports.
				conversionResult = ConversionResult.makeFailureResult();
			}
			return new ConversionFieldResult<T>(recipientField, conversionResult);
		} else {
			return new ConversionFieldResult<T>(recipientField, ConversionResult.makeSkippedResult());
		}
	}

	/**
	 * Entry point for each request passing through this interceptor. It picks the form object and
	 * the action's optional capabilities, processes every suitable field, and then always
	 * continues the invocation chain.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected String doIntercept(ActionInvocation invocation) throws Exception {
		if (!disabled) {
			Object action = invocation.getAction();
			boolean modelDriven = action instanceof ModelDriven;
			Object form;
			// For ModelDriven actions the model's fields are processed, while messages, text
			// lookup and logging still go through the action.
			if (modelDriven) {
				form = ((ModelDriven<Object>) action).getModel();
			} else {
				form = action;
			}
			TextProvider textProvider;
			// Optional capabilities: without a TextProvider, message keys are never resolved.
			// Without ValidationAware, errors, messages and warnings are dropped, and only the log
			// types have any effect.
			if (action instanceof TextProvider) {
				textProvider = (TextProvider) action;
			} else {
				textProvider = null;
			}
			ValidationAware validationAware;
			if (action instanceof ValidationAware) {
				validationAware = (ValidationAware) action;
			} else {
				validationAware = null;
			}
			Logger validationLogger;
			// Lets an action send validation messages to its own logger; otherwise the
			// interceptor's logger is used.
			if (action instanceof LoggingAware) {
				validationLogger = ((LoggingAware) action).getLogger();
			} else {
				validationLogger = LOG;
			}
			// Computed once per request and shared. It is iterated here and also searched by name
			// when a recipient field is resolved.
			Collection<Field> allFormFields = getProperties(form.getClass());
			for (Field formField : allFormFields) {
				// isAssignableFrom selects fields whose declared type can hold a String, such as
				// String itself or Object. Other fields are neither read nor changed by this
				// interceptor.
				if (formField.getType().isAssignableFrom(String.class)) {
					processFormField(invocation, validationAware, textProvider, validationLogger, allFormFields,
							formField, form, modelDriven);
				}
			} // for all fields in form
		} // if not disabled
		// The action is invoked whatever failures were recorded. This interceptor never returns
		// early or stops the invocation chain itself.
		return invocation.invoke();
	}

	/**
	 * Resolves the policy for an annotation through the shared DefaultPolicyLookup instance. The
	 * field argument is unused by this default, and any exception is caught by processFormField.
	 */
	@SuppressWarnings("rawtypes")
	protected <T> InterceptorCommonLibrary.ConfiguredPolicy<T> getConfiguredPolicy(Field unconvertedField,
			Annotation annotation) throws Exception {
		DefaultPolicyLookup defaultPolicyLookup = DefaultPolicyLookup.getInstance();
		return InterceptorCommonLibrary.getConfiguredPolicy(annotation, defaultPolicyLookup);
	}

	/**
	 * Reads the flag from the collection post-conversion validator configured for the entry; the
	 * field and the parsed value are available to overrides only.
	 */
	protected <T> boolean getCollectionPostConversionShortCircuit(Field unconvertedField,
			AnnotationEntry<?> annotationEntry, Collection<T> parsedValue) {
		return annotationEntry.getConfiguredPolicy().getCollectionPostConversionValidator().getShortCircuit();
	}

	/**
	 * Delegates to InterceptorCommonLibrary using only the field name.
	 */
	protected String getDefaultRecipientName(Field unconvertedField, String fieldName) {
		return InterceptorCommonLibrary.getDefaultRecipientName(fieldName);
	}

	/**
	 * Example: a key known to the provider yields the provider's text. A null, empty or unknown
	 * key, or no provider at all, yields message, which may itself be null.
	 */
	protected String getMessage(TextProvider textProvider, String messageKey, String message) {
		String result;
		if ((textProvider != null) && (messageKey != null) && (messageKey.length() > 0)
				&& textProvider.hasKey(messageKey)) {
			result = textProvider.getText(messageKey);
		} else {
			result = message;
		}
		return result;
	}

	/**
	 * The single point where DEFAULT is remapped, so overriding it changes the default for every
	 * stage at once.
	 */
	protected Required.MessageType getMessageTypeForDefault() {
		return defaultMessageType;
	}

	/**
	 * Short-circuit flag of the text validator behind the entry; the value argument is unused
	 * here.
	 */
	protected boolean getNonConversionShortCircuit(Field unconvertedField, AnnotationEntry<?> annotationEntry,
			String formValue) {
		return annotationEntry.getConfiguredPolicy().getNonConversionValidator().getShortCircuit();
	}

	/**
	 * Short-circuit flag of the post-conversion validator behind the entry.
	 */
	protected <T> boolean getPostConversionShortCircuit(Field unconvertedField,
			AnnotationEntry<?> annotationEntry, T parsedValue) {
		return annotationEntry.getConfiguredPolicy().getPostConversionValidator().getShortCircuit();
	}

	/**
	 * Linear search returning the first field with the given name, or null if none matches. With
	 * getProperties' subclass-first order, a subclass field wins over a shadowed superclass field
	 * of the same name.
	 */
	protected Field getRecipientField(Field unconvertedField, Annotation annotation,
			Collection<Field> fields, String recipientFieldName) {
		Field result = null;
		for (Field field : fields) {
			if (field.getName().equals(recipientFieldName)) {
				result = field;
				break;
			}
		}
		return result;
	}

	/**
	 * Target for the IGNORE and DEFAULT types; the message is discarded.
	 */
	protected void ignoreMessage(Logger logger, String message) {
		//do nothing
	}

	/**
	 * Each log helper checks the level first, so a disabled level skips the call.
	 */
	protected void logDebugMessage(Logger validationLogger, String message) {
		if (validationLogger.isDebugEnabled()) {
			validationLogger.debug(message);
		}
	}

	protected void logErrorMessage(Logger validationLogger, String message) {
		if (validationLogger.isErrorEnabled()) {
			validationLogger.error(message);
		}
	}

	protected void logInfoMessage(Logger validationLogger, String message) {
		if (validationLogger.isInfoEnabled()) {
			validationLogger.info(message);
		}
	}

	protected void logTraceMessage(Logger validationLogger, String message) {
		if (validationLogger.isTraceEnabled()) {
			validationLogger.trace(message);
		}
	}

	protected void logWarnMessage(Logger validationLogger, String message) {
		if (validationLogger.isWarnEnabled()) {
			validationLogger.warn(message);
		}
	}

	/**
	 * Delegates to InterceptorCommonLibrary to create the collection used in a skipped collection
	 * result.
	 */
	protected <T> Collection<T> makeCollectionForRecipient(Class<?> recipientFieldClass) {
		return InterceptorCommonLibrary.makeCollectionForRecipient(recipientFieldClass);
	}

	/**
	 * Runs the post adjuster on a successfully converted, non-null value, or on any value when it
	 * processes absent values. A type mismatch logs a warning and passes the value through
	 * unchanged, so the chain continues.
	 */
	protected <T> T postConvertAdjust(ActionInvocation invocation, Object form, Field formField, Field recipientField,
			ConversionResult<T> conversionResult, T parsedValue,
			AnnotationEntry<T> postConversionAnnotationEntry, boolean modelDriven) throws Exception {
		Annotation postConversionAnnotation = postConversionAnnotationEntry.getAnnotation();
		PostConversionAdjuster<?, T> postConversionAdjuster = postConversionAnnotationEntry.getConfiguredPolicy()
				.getPostConversionAdjuster();
		if ((conversionResult.getSuccess() && (parsedValue != null)) || postConversionAdjuster.getProcessNoValue()) {
			boolean compatible = checkPostConversionRecipientDataType(postConversionAnnotation, recipientField,
					postConversionAdjuster.getRecipientClass());
			if (!compatible) {
				LOG.warn("Post conversion adjuster has incompatible data type for recipient field  Struts action="
						+ invocation.getAction().getClass() + "  model driven=" + modelDriven + "  field="
						+ formField.getName() + "  recipient field=" + recipientField.getName() + "  annotation="
						+ postConversionAnnotation.annotationType() + "  allowed classes="
						+ postConversionAdjuster.getRecipientClass());
				return parsedValue;
			}
			return postConversionAdjuster.adjust(parsedValue);
		}
		return parsedValue;
	}

	/**
	 * Same gate as postConvertAdjust. A type mismatch is logged as an error and returns null, and
	 * a gated-out call reports success, so a failed conversion is not reported twice.
	 */
	protected <T> ValidationResult postConvertValidate(ActionInvocation invocation, Object form, Field formField,
			Field recipientField, ConversionResult<T> conversionResult, T parsedValue,
			AnnotationEntry<T> postConversionAnnotationEntry, boolean modelDriven) throws Exception {
		Annotation postConversionAnnotation = postConversionAnnotationEntry.getAnnotation();
		PostConversionValidator<?, T> postConversionValidator = postConversionAnnotationEntry.getConfiguredPolicy()
				.getPostConversionValidator();
		if ((conversionResult.getSuccess() && (parsedValue != null)) || postConversionValidator.getProcessNoValue()) {
			boolean compatible = checkPostConversionRecipientDataType(postConversionAnnotation, recipientField,
					postConversionValidator.getRecipientClass());
			if (!compatible) {
				LOG.error("Post conversion validator has incompatible data type for recipient field  Struts action="
						+ invocation.getAction().getClass() + "  model driven=" + modelDriven + "  field="
						+ formField.getName() + "  recipient field=" + recipientField.getName() + "  annotation="
						+ postConversionAnnotation.annotationType() + "  allowed classes="
						+ postConversionValidator.getRecipientClass());
				return null;
			}
			// The validator is fetched again from the entry; it is the same policy that the null
			// check above tested.
			return validatePostConversion(formField, postConversionAnnotationEntry.getAnnotation(),
					postConversionAnnotationEntry.getConfiguredPolicy().getPostConversionValidator(), parsedValue,
					recipientField, (Class<T>) recipientField.getType());
		}
		return ValidationResult.makeSuccessResult();
	}

	/**
	 * Converts whenever the text is non-null or the converter processes absent values. Otherwise
	 * it returns a skipped result holding a collection made for the recipient's type.
	 */
	protected <T> ConversionResult<T> validateCollectionConversion(Field unconvertedField, Annotation annotation,
			CollectionConverter<?, T> collectionConverter, String formValue, Field recipientField,
			Class<T> recipientClass) throws Exception {
		if ((formValue != null) || collectionConverter.getProcessNoValue()) {
			return collectionConverter.convert(formValue, recipientField.getType(), recipientClass);
		} else {
			return ConversionResult.makeSkippedCollectionResult(makeCollectionForRecipient(recipientField.getType()));
		}
	}

	/**
	 * Default hook: the validator sees only the converted collection; the field and class
	 * arguments are for overrides.
	 */
	protected <T> ValidationResult validateCollectionPostConversion(Field unconvertedField, Annotation annotation,
			CollectionPostConversionValidator<?, T> collectionPostConversionValidator, Collection<T> convertedValue,
			Field recipientField, Class<?> recipientClass) throws Exception {
		return collectionPostConversionValidator.validate(convertedValue);
	}

	/**
	 * Converts whenever the text is non-null or the converter processes absent values; otherwise
	 * it returns a skipped result.
	 */
	protected <T> ConversionResult<T> validateConversion(Field unconvertedField, Annotation annotation,
			Converter<?, T> converter, String fieldValue, Field recipientField, Class<T> recipientClass) throws Exception {
		if ((fieldValue != null) || converter.getProcessNoValue()) {
			return converter.convert(fieldValue, recipientClass);
		} else {
			return ConversionResult.makeSkippedResult();
		}
	}

	/**
	 * Empty text passes without running the validator unless it processes empty values. A
	 * validator meant to reject empty input therefore only sees it when getProcessNoValue is true.
	 */
	protected ValidationResult validateNonConversion(Field unconvertedField, AnnotationEntry<?> annotationEntry,
			String fieldValue) throws Exception {
		if ((fieldValue.length() > 0)
				|| annotationEntry.getConfiguredPolicy().getNonConversionValidator().getProcessNoValue()) {
			return annotationEntry.getConfiguredPolicy().getNonConversionValidator().validate(fieldValue);
		}
		return ValidationResult.makeSuccessResult();
	}

	/**
	 * Default hook: the validator receives only the converted value.
	 */
	protected <T> ValidationResult validatePostConversion(Field unconvertedField, Annotation annotation,
			PostConversionValidator<?, T> postConversionValidator, T convertedValue, Field recipientField,
			Class<T> recipientClass) throws Exception {
		return postConversionValidator.validate(convertedValue);
	}

	/**
	 * Each write helper does nothing when the action is not ValidationAware.
	 */
	protected void writeFieldError(ValidationAware validationAware, String fieldName, String message) {
		if (validationAware != null) {
			validationAware.addFieldError(fieldName, message);
		}
	}

	/**
	 * Action-level error, used for the ERROR type and therefore, by default, for DEFAULT as well.
	 */
	protected void writeGeneralError(ValidationAware validationAware, String message) {
		if (validationAware != null) {
			validationAware.addActionError(message);
		}
	}

	/**
	 * Target for the MESSAGE type, and the fallback for warnings.
	 */
	protected void writeInfoMessage(ValidationAware validationAware, String message) {
		if (validationAware != null) {
			validationAware.addActionMessage(message);
		}
	}

	/**
	 * Falls back to an action message when the action supports only the standard ValidationAware,
	 * so a warning is downgraded rather than lost.
	 */
	protected void writeWarningMessage(ValidationAware validationAware, String message) {
		if ((validationAware != null) && (validationAware instanceof ValidationAware2)) {
			((ValidationAware2) validationAware).addActionWarning(message);
		} else if (validationAware != null) {
			validationAware.addActionMessage(message);
		}
	}
	//parameterized properties

	/**
	 * Get the default message type that is used when the message type of a
	 *  converter or validator result is {@link Required.MessageType#DEFAULT}.
	 *
	 * @return the message type to use as the default
	 */
	public Required.MessageType getDefaultMessageType() {
		return defaultMessageType;
	}

	/**
	 * Set the default message type that is used when the message type of a
	 *  converter or validator result is {@link Required.MessageType#DEFAULT}.
	 *
	 * @param defaultMessageType the message type to use as the default, null and DEFAULT are ignored
	 */
	public void setDefaultMessageType(Required.MessageType defaultMessageType) {
		// Refusing DEFAULT keeps getMessageTypeForDefault from ever returning DEFAULT unless it is
		// overridden.
		if ((defaultMessageType != null) && (defaultMessageType != Required.MessageType.DEFAULT)) {
			this.defaultMessageType = defaultMessageType;
		}
	}

	/**
	 * Get whether this interceptor has been disabled. The default is false.
	 */
	public boolean getDisabled() {
		return disabled;
	}

	/**
	 * Disable the processing performed by this interceptor.
	 *
	 * @param disabled if true, no processing will be done
	 */
	public void setDisabled(boolean disabled) {
		// Read at the start of every doIntercept call, so a change applies from the next request
		// on.
		this.disabled = disabled;
	}
}
