/*
 * Static helpers and data holders that turn the annotations on a Struts form's fields into
 * configured policy objects, then sort those fields into processing groups. getAnnotationEntries
 * asks getConfiguredPolicy about each annotation and collects the results by kind in an
 * AnnotationEntries. getConfiguredPolicy either builds the policy class a Custom annotation names
 * or instantiates the class PolicyLookup registers for the annotation. categoriseFormFields wraps
 * each field in a FieldUsage, classifies it with getFormFieldCategory, pairs formatted String
 * fields with their typed partner fields and attaches registry default converters, returning a
 * CategoriseFieldResult. formatFormField and formatCollectionFormField work the other way, writing
 * a partner's typed value back into its String field as text. The remaining helpers read fields by
 * reflection, resolve generic element types, fetch the stored form from the session and keep a
 * per-request map in the ActionContext.
 */
package name.mitalin.strutscommons.util;

import com.opensymphony.xwork2.ActionContext;
import com.opensymphony.xwork2.ModelDriven;
import com.opensymphony.xwork2.conversion.impl.ConversionData;

import java.io.File;
import java.io.Serializable;
import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.LinkedTransferQueue;
import java.util.concurrent.TransferQueue;

import name.mitalin.strutscommons.annotation.BigDecimalConversion;
import name.mitalin.strutscommons.annotation.BooleanConversion;
import name.mitalin.strutscommons.annotation.ByteConversion;
import name.mitalin.strutscommons.annotation.CharacterConversion;
import name.mitalin.strutscommons.annotation.CustomAdjuster;
import name.mitalin.strutscommons.annotation.CustomCollectionConversion;
import name.mitalin.strutscommons.annotation.CustomCollectionPostConversionAdjuster;
import name.mitalin.strutscommons.annotation.CustomCollectionPostConversionValidation;
import name.mitalin.strutscommons.annotation.CustomConversion;
import name.mitalin.strutscommons.annotation.CustomPostConversionAdjuster;
import name.mitalin.strutscommons.annotation.CustomPostConversionValidation;
import name.mitalin.strutscommons.annotation.CustomValidation;
import name.mitalin.strutscommons.annotation.DateConversion;
import name.mitalin.strutscommons.annotation.DisableFormatting;
import name.mitalin.strutscommons.annotation.DoubleConversion;
import name.mitalin.strutscommons.annotation.EnumConversion;
import name.mitalin.strutscommons.annotation.FloatConversion;
import name.mitalin.strutscommons.annotation.Form;
import name.mitalin.strutscommons.annotation.FormField;
import name.mitalin.strutscommons.annotation.IntegerCSVConversion;
import name.mitalin.strutscommons.annotation.IntegerConversion;
import name.mitalin.strutscommons.annotation.IntegerRange;
import name.mitalin.strutscommons.annotation.LongConversion;
import name.mitalin.strutscommons.annotation.ManualParameterConversion;
import name.mitalin.strutscommons.annotation.MaxLength;
import name.mitalin.strutscommons.annotation.MinInteger;
import name.mitalin.strutscommons.annotation.Regex;
import name.mitalin.strutscommons.annotation.Required;
import name.mitalin.strutscommons.annotation.RequiredIntegerEntries;
import name.mitalin.strutscommons.annotation.ShortConversion;
import name.mitalin.strutscommons.annotation.StringCSVConversion;
import name.mitalin.strutscommons.annotation.ToEndOfDay;
import name.mitalin.strutscommons.annotation.ToLowerCase;
import name.mitalin.strutscommons.annotation.ToStartOfDay;
import name.mitalin.strutscommons.annotation.ToUpperCase;
import name.mitalin.strutscommons.annotation.Trim;
import name.mitalin.strutscommons.exception.FormFieldAnnotationTypeMismatchException;
import name.mitalin.strutscommons.interceptor.FormStoreInterceptor;
import name.mitalin.strutscommons.policy.AbstractAdjusterSupport;
import name.mitalin.strutscommons.policy.AbstractCollectionConverterSupport;
import name.mitalin.strutscommons.policy.AbstractCollectionPostConversionAdjusterSupport;
import name.mitalin.strutscommons.policy.AbstractConverterSupport;
import name.mitalin.strutscommons.policy.AbstractNonConversionValidatorSupport;
import name.mitalin.strutscommons.policy.AbstractPostConversionAdjusterSupport;
import name.mitalin.strutscommons.policy.AbstractPostConversionValidatorSupport;
import name.mitalin.strutscommons.policy.Adjuster;
import name.mitalin.strutscommons.policy.BigDecimalConverter;
import name.mitalin.strutscommons.policy.BooleanConverter;
import name.mitalin.strutscommons.policy.ByteConverter;
import name.mitalin.strutscommons.policy.CharacterConverter;
import name.mitalin.strutscommons.policy.CollectionConverter;
import name.mitalin.strutscommons.policy.CollectionPostConversionAdjuster;
import name.mitalin.strutscommons.policy.CollectionPostConversionValidator;
import name.mitalin.strutscommons.policy.Converter;
import name.mitalin.strutscommons.policy.DateConverter;
import name.mitalin.strutscommons.policy.DoubleConverter;
import name.mitalin.strutscommons.policy.EnumConverter;
import name.mitalin.strutscommons.policy.FloatConverter;
import name.mitalin.strutscommons.policy.IntegerCSVConverter;
import name.mitalin.strutscommons.policy.IntegerConverter;
import name.mitalin.strutscommons.policy.IntegerRangeValidator;
import name.mitalin.strutscommons.policy.LongConverter;
import name.mitalin.strutscommons.policy.MaxLengthValidator;
import name.mitalin.strutscommons.policy.MinIntegerValidator;
import name.mitalin.strutscommons.policy.NonConversionValidator;
import name.mitalin.strutscommons.policy.Policy;
import name.mitalin.strutscommons.policy.PostConversionAdjuster;
import name.mitalin.strutscommons.policy.PostConversionValidator;
import name.mitalin.strutscommons.policy.RegexValidator;
import name.mitalin.strutscommons.policy.RequiredIntegerEntriesValidator;
import name.mitalin.strutscommons.policy.RequiredValidator;
import name.mitalin.strutscommons.policy.ShortConverter;
import name.mitalin.strutscommons.policy.StringCSVConverter;
import name.mitalin.strutscommons.policy.ToEndOfDayAdjuster;
import name.mitalin.strutscommons.policy.ToLowerCaseAdjuster;
import name.mitalin.strutscommons.policy.ToStartOfDayAdjuster;
import name.mitalin.strutscommons.policy.ToUpperCaseAdjuster;
import name.mitalin.strutscommons.policy.TrimAdjuster;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * All shared state is static: the logger, the two annotation sets and the constant keys assigned
 * in the static block below.
 */
public class InterceptorCommonLibrary {

	/**
	 * Per-field bucket of configured policies, filled one annotation at a time by
	 * addAnnotationUsageResult. The lists keep the order in which annotations were added, each
	 * converter slot holds a single policy, and the two booleans record the marker annotations.
	 */
	public static class AnnotationEntries<T> {

		/**
		 * Policies of ADJUSTER kind; in the built-in registry these are the rows with a null
		 * recipient type, which act on the raw string rather than on a converted value.
		 */
		private List<ConfiguredPolicy<T>> adjusters;

		/**
		 * Only one collection converter is held, so a later COLLECTION_CONVERT result replaces an
		 * earlier one on the same field.
		 */
		private ConfiguredPolicy<T> collectionConverter;

		private List<ConfiguredPolicy<T>> collectionPostConversionAdjusters;

		private List<ConfiguredPolicy<T>> collectionPostConversionValidators;

		/**
		 * Single converter slot; as with collectionConverter, the last CONVERT result added wins.
		 */
		private ConfiguredPolicy<T> converter;

		/**
		 * Set by a FormField marker annotation; no policy object is kept for it.
		 */
		private boolean formField;

		private boolean manualParameterConversion;

		private List<ConfiguredPolicy<T>> postConversionAdjusters;

		private List<ConfiguredPolicy<T>> postConversionValidators;

		private List<ConfiguredPolicy<T>> validators;

		/**
		 * Lists start empty and both converters null, so getHasNoAnnotations stays true until a
		 * result of a kind other than NA is added.
		 */
		public AnnotationEntries() {
			this.adjusters = new ArrayList<>();
			this.collectionConverter = null;
			this.collectionPostConversionAdjusters = new ArrayList<>();
			this.collectionPostConversionValidators = new ArrayList<>();
			this.converter = null;
			this.formField = false;
			this.manualParameterConversion = false;
			this.postConversionAdjusters = new ArrayList<>();
			this.postConversionValidators = new ArrayList<>();
			this.validators = new ArrayList<>();
		}

		public void addAnnotationUsageResult(ConfiguredPolicy<T> annotationUsageResult) {
			switch (annotationUsageResult.getAnnotationUsage()) {
			case ADJUSTER:
				this.adjusters.add(annotationUsageResult);
				break;
			case COLLECTION_CONVERT:
				this.collectionConverter = annotationUsageResult;
				break;
			case COLLECTION_POST_ADJUSTER:
				this.collectionPostConversionAdjusters.add(annotationUsageResult);
				break;
			case COLLECTION_POST_VALIDATION:
				this.collectionPostConversionValidators.add(annotationUsageResult);
				break;
			case CONVERT:
				this.converter = annotationUsageResult;
				break;
			case FORM_FIELD:
				this.formField = true;
				break;
			case MANUAL_PARAMETER_CONVERSION:
				this.manualParameterConversion = true;
				break;
			case NON_CONVERT_VALIDATION:
				this.validators.add(annotationUsageResult);
				break;
			case POST_ADJUSTER:
				this.postConversionAdjusters.add(annotationUsageResult);
				break;
			case POST_VALIDATION:
				this.postConversionValidators.add(annotationUsageResult);
				break;
			default:
				break;
			}
		}

		/**
		 * Returns the live list rather than a copy, so a caller that adds to it changes this entry
		 * for every later reader.
		 */
		public List<ConfiguredPolicy<T>> getAdjusters() {
			return adjusters;
		}

		public ConfiguredPolicy<T> getCollectionConverter() {
			return collectionConverter;
		}

		public List<ConfiguredPolicy<T>> getCollectionPostConversionAdjusters() {
			return collectionPostConversionAdjusters;
		}

		public List<ConfiguredPolicy<T>> getCollectionPostConversionValidators() {
			return collectionPostConversionValidators;
		}

		public ConfiguredPolicy<T> getConverter() {
			return converter;
		}

		/**
		 * True when nothing but NA results was added. A field whose only annotations are
		 * unregistered therefore reads as having none, and categoriseFormFields sends it to the
		 * ignore group when ignoreNonAnnotatedField is set.
		 */
		public boolean getHasNoAnnotations() {
			return adjusters.size() == 0 && collectionConverter == null && collectionPostConversionAdjusters.size() == 0
					&& collectionPostConversionValidators.size() == 0 && converter == null && !formField && !manualParameterConversion
					&& postConversionAdjusters.size() == 0 && postConversionValidators.size() == 0 && validators.size() == 0;
		}

		public boolean getFormField() {
			return formField;
		}

		public boolean getManualParameterConversion() {
			return manualParameterConversion;
		}

		public List<ConfiguredPolicy<T>> getPostConversionAdjusters() {
			return postConversionAdjusters;
		}

		public List<ConfiguredPolicy<T>> getPostConversionValidators() {
			return postConversionValidators;
		}

		public List<ConfiguredPolicy<T>> getValidators() {
			return validators;
		}

		@Override
		public String toString() {
			// Each list is cut to its first 10 entries so one long policy list cannot swamp a log
			// line; a list of 3 is printed whole because subList(0, min(3, 10)) covers it.
			final int maxLen = 10;
			return "AnnotationEntries [adjusters=" + (adjusters != null ? adjusters.subList(0, Math.min(adjusters.size(), maxLen)) : null) + ", collectionConverter="
					+ collectionConverter + ", collectionPostConversionAdjusters="
					+ (collectionPostConversionAdjusters != null ? collectionPostConversionAdjusters.subList(0, Math.min(collectionPostConversionAdjusters.size(), maxLen))
							: null)
					+ ", collectionPostConversionValidators="
					+ (collectionPostConversionValidators != null ? collectionPostConversionValidators.subList(0, Math.min(collectionPostConversionValidators.size(), maxLen))
							: null)
					+ ", converter=" + converter + ", formField=" + formField + ", manualParameterConversion=" + manualParameterConversion + ", postConversionAdjusters="
					+ (postConversionAdjusters != null ? postConversionAdjusters.subList(0, Math.min(postConversionAdjusters.size(), maxLen)) : null) + ", postConversionValidators="
					+ (postConversionValidators != null ? postConversionValidators.subList(0, Math.min(postConversionValidators.size(), maxLen)) : null) + ", validators="
					+ (validators != null ? validators.subList(0, Math.min(validators.size(), maxLen)) : null) + "]";
		}

	}

	/**
	 * Kind of policy a ConfiguredPolicy carries. Each policy constant records the interface for
	 * that kind and a support class, together with where the annotation and recipient types sit
	 * among their type arguments. FORM_FIELD, MANUAL_PARAMETER_CONVERSION and NA stand for marker
	 * or unresolved annotations and carry only nulls and zeros.
	 */
	public enum AnnotationUsage {
		ADJUSTER(Adjuster.class, 0, null, AbstractAdjusterSupport.class, 0, null),
		COLLECTION_CONVERT(CollectionConverter.class, 0, 1, AbstractCollectionConverterSupport.class, 0, 1),
		COLLECTION_POST_ADJUSTER(CollectionPostConversionAdjuster.class, 0, 1, AbstractCollectionPostConversionAdjusterSupport.class, 0, 1),
		COLLECTION_POST_VALIDATION(CollectionPostConversionValidator.class, 0, 1, CollectionPostConversionValidator.class, 0, 1), CONVERT(Converter.class, 0, 1,
				AbstractConverterSupport.class, 0, 1), FORM_FIELD(null, 0, null, null, 0, null), MANUAL_PARAMETER_CONVERSION(null, 0, null, null, 0, null), NA(null, 0, null, null, 0,
						null), NON_CONVERT_VALIDATION(NonConversionValidator.class, 0, null, AbstractNonConversionValidatorSupport.class, 0, null), POST_ADJUSTER(PostConversionAdjuster.class,
								0, 1, AbstractPostConversionAdjusterSupport.class, 0, 1), POST_VALIDATION(PostConversionValidator.class, 0, 1,
										AbstractPostConversionValidatorSupport.class, 0, 1);

		/**
		 * Policy interface of this kind; getAnnotationUsageFromPolicyClass tests classes against
		 * the same interfaces.
		 */
		private Class<?> directInterface;

		/**
		 * Position of the annotation type among the interface's type arguments; it is 0 in every
		 * constant.
		 */
		private int directInterfaceAnnotationIndex;

		/**
		 * Position of the recipient type argument, or null where the interface has none.
		 * Converter<?, T> as used in this file puts the recipient at 1, while Adjuster<?> and
		 * NonConversionValidator<?> take a single argument.
		 */
		private Integer directInterfaceRecipientTypeIndex;

		/**
		 * Support class for the kind, with its own annotation and recipient indices in the two
		 * fields below.
		 */
		private Class<?> supportClass;

		private int supportClassAnnotationIndex;

		private Integer supportClassRecipientTypeIndex;

		private AnnotationUsage(Class<?> directInterface, int directInterfaceAnnotationIndex, Integer directInterfaceRecipientTypeIndex, Class<?> supportClass,
				int supportClassAnnotationIndex, Integer supportClassRecipientTypeIndex) {
			this.directInterface = directInterface;
			this.directInterfaceAnnotationIndex = directInterfaceAnnotationIndex;
			this.directInterfaceRecipientTypeIndex = directInterfaceRecipientTypeIndex;
			this.supportClass = supportClass;
			this.supportClassAnnotationIndex = supportClassAnnotationIndex;
			this.supportClassRecipientTypeIndex = supportClassRecipientTypeIndex;
		}

		public Class<?> getDirectInterface() {
			return directInterface;
		}

		public int getDirectInterfaceAnnotationIndex() {
			return directInterfaceAnnotationIndex;
		}

		public Integer getDirectInterfaceRecipientTypeIndex() {
			return directInterfaceRecipientTypeIndex;
		}

		public Class<?> getSupportClass() {
			return supportClass;
		}

		public int getSupportClassAnnotationIndex() {
			return supportClassAnnotationIndex;
		}

		public Integer getSupportClassRecipientTypeIndex() {
			return supportClassRecipientTypeIndex;
		}

	}

	/**
	 * Result of categoriseFormFields: accepted fields grouped by the way they are to be handled. A
	 * formatted String field and its typed partner are kept together as one PairFieldUsage instead
	 * of two FieldUsages.
	 */
	public static class CategoriseFieldResult {

		/**
		 * Fields with their own converter annotation that are converted in place: non-String
		 * scalars and collections, and String collections that carry a collection converter.
		 */
		private Collection<FieldUsage<?>> autoParameterConversionFields;

		/**
		 * Non-String fields without a converter annotation that received a registry default
		 * converter in the last pass of categoriseFormFields.
		 */
		private Collection<FieldUsage<?>> defaultParameterConversionFields;

		/**
		 * Fields whose type, or element type for arrays and collections, is File or a subclass of
		 * it.
		 */
		private Collection<FieldUsage<?>> fileFields;

		/**
		 * Fields with no recognised annotation; filled only when categoriseFormFields is called
		 * with ignoreNonAnnotatedField set.
		 */
		private Collection<FieldUsage<?>> ignoreFields;

		private Collection<FieldUsage<?>> manualParameterConversionFields;

		/**
		 * Plain String fields, plus formatted String fields whose partner field could not be found
		 * among the default-conversion candidates.
		 */
		private Collection<FieldUsage<?>> noConversionFields;

		/**
		 * Formatted String fields matched with the typed partner that receives their parsed value.
		 */
		private Collection<PairFieldUsage<?>> pairConversionFields;

		private Collection<FieldUsage<?>> setOnlyFields;

		public CategoriseFieldResult() {
			this.autoParameterConversionFields = new ArrayList<>();
			this.defaultParameterConversionFields = new ArrayList<>();
			this.fileFields = new ArrayList<>();
			this.ignoreFields = new ArrayList<>();
			this.manualParameterConversionFields = new ArrayList<>();
			this.noConversionFields = new ArrayList<>();
			this.pairConversionFields = new ArrayList<>();
			this.setOnlyFields = new ArrayList<>();
		}

		public Collection<FieldUsage<?>> getAutoParameterConversionFields() {
			return autoParameterConversionFields;
		}

		/**
		 * Replaces the whole collection; categoriseFormFields does not call these setters and
		 * instead adds to the collections created in the constructor.
		 */
		public void setAutoParameterConversionFields(Collection<FieldUsage<?>> autoParameterConversionFields) {
			this.autoParameterConversionFields = autoParameterConversionFields;
		}

		public Collection<FieldUsage<?>> getDefaultParameterConversionFields() {
			return defaultParameterConversionFields;
		}

		public void setDefaultParameterConversionFields(Collection<FieldUsage<?>> defaultParameterConversionFields) {
			this.defaultParameterConversionFields = defaultParameterConversionFields;
		}

		public Collection<FieldUsage<?>> getFileFields() {
			return fileFields;
		}

		public void setFileFields(Collection<FieldUsage<?>> fileFields) {
			this.fileFields = fileFields;
		}

		public Collection<FieldUsage<?>> getIgnoreFields() {
			return ignoreFields;
		}

		public void setIgnoreFields(Collection<FieldUsage<?>> ignoreFields) {
			this.ignoreFields = ignoreFields;
		}

		public Collection<FieldUsage<?>> getManualParameterConversionFields() {
			return manualParameterConversionFields;
		}

		public void setManualParameterConversionFields(Collection<FieldUsage<?>> manualParameterConversionFields) {
			this.manualParameterConversionFields = manualParameterConversionFields;
		}

		public Collection<FieldUsage<?>> getNoConversionFields() {
			return noConversionFields;
		}

		public void setNoConversionFields(Collection<FieldUsage<?>> noConversionFields) {
			this.noConversionFields = noConversionFields;
		}

		public Collection<PairFieldUsage<?>> getPairConversionFields() {
			return pairConversionFields;
		}

		public void setPairConversionFields(Collection<PairFieldUsage<?>> pairConversionFields) {
			this.pairConversionFields = pairConversionFields;
		}

		public Collection<FieldUsage<?>> getSetOnlyFields() {
			return setOnlyFields;
		}

		public void setSetOnlyFields(Collection<FieldUsage<?>> setOnlyFields) {
			this.setOnlyFields = setOnlyFields;
		}

		@Override
		public String toString() {
			final int maxLen = 10;
			return "CategoriseFieldResult [autoParameterConversionFields=" + (autoParameterConversionFields != null ? toString(autoParameterConversionFields, maxLen) : null)
					+ ", defaultParameterConversionFields=" + (defaultParameterConversionFields != null ? toString(defaultParameterConversionFields, maxLen) : null) + ", fileFields="
					+ (fileFields != null ? toString(fileFields, maxLen) : null) + ", ignoreFields=" + (ignoreFields != null ? toString(ignoreFields, maxLen) : null)
					+ ", manualParameterConversionFields=" + (manualParameterConversionFields != null ? toString(manualParameterConversionFields, maxLen) : null)
					+ ", noConversionFields=" + (noConversionFields != null ? toString(noConversionFields, maxLen) : null) + ", pairConversionFields="
					+ (pairConversionFields != null ? toString(pairConversionFields, maxLen) : null) + ", setOnlyFields=" + (setOnlyFields != null ? toString(setOnlyFields, maxLen) : null)
					+ "]";
		}

		/**
		 * Prints at most maxLen elements, and nothing marks that more were cut: with maxLen 10 and
		 * 25 elements the loop stops after the tenth.
		 */
		private String toString(Collection<?> collection, int maxLen) {
			StringBuilder builder = new StringBuilder();
			builder.append("[");
			int i = 0;
			for (Iterator<?> iterator = collection.iterator(); iterator.hasNext() && i < maxLen; i++) {
				if (i > 0) {
					builder.append(", ");
				}
				builder.append(iterator.next());
			}
			builder.append("]");
			return builder.toString();
		}

	}

	/**
	 * One annotation bound to its live policy object. The private constructor and the static
	 * factories set only the single policy field that matches annotationUsage and leave the rest
	 * null; FORM_FIELD, MANUAL_PARAMETER_CONVERSION and NA results set none.
	 */
	public static class ConfiguredPolicy<T> implements Serializable {

		private static final long serialVersionUID = -3300262924248884585L;

		private AnnotationUsage annotationUsage;

		private Annotation annotation;

		/**
		 * True only for converters that categoriseFormFields attached itself because the field had
		 * no converter annotation; every annotation-driven converter is built with false.
		 */
		private boolean defaultAnnotation;

		private Adjuster<?> adjuster;

		private CollectionConverter<?, T> collectionConverter;

		private CollectionPostConversionAdjuster<?, T> collectionPostConversionAdjuster;

		private CollectionPostConversionValidator<?, T> collectionPostConversionValidator;

		private Converter<?, T> converter;

		private NonConversionValidator<?> nonConversionValidator;

		private PostConversionAdjuster<?, T> postConversionAdjuster;

		private PostConversionValidator<?, T> postConversionValidator;

		/**
		 * Each policy factory copies the annotation from the policy's getAnnotation, which
		 * getConfiguredPolicy sets just before calling the factory.
		 */
		public static <T> ConfiguredPolicy<T> makeAdjusterResult(Adjuster<Annotation> adjuster) {
			ConfiguredPolicy<T> result = new ConfiguredPolicy<>();
			result.annotationUsage = AnnotationUsage.ADJUSTER;
			result.annotation = adjuster.getAnnotation();
			result.adjuster = adjuster;
			return result;
		}

		public static <T> ConfiguredPolicy<T> makeCollectionConverterResult(CollectionConverter<?, T> collectionConverter, boolean defaultAnnotation) {
			ConfiguredPolicy<T> result = new ConfiguredPolicy<>();
			result.annotationUsage = AnnotationUsage.COLLECTION_CONVERT;
			result.annotation = collectionConverter.getAnnotation();
			result.defaultAnnotation = defaultAnnotation;
			result.collectionConverter = collectionConverter;
			return result;
		}

		public static <T> ConfiguredPolicy<T> makeCollectionPostConversionAdjusterResult(CollectionPostConversionAdjuster<?, T> collectionPostConversionAdjuster) {
			ConfiguredPolicy<T> result = new ConfiguredPolicy<>();
			result.annotationUsage = AnnotationUsage.COLLECTION_POST_ADJUSTER;
			result.annotation = collectionPostConversionAdjuster.getAnnotation();
			result.collectionPostConversionAdjuster = collectionPostConversionAdjuster;
			return result;
		}

		public static <T> ConfiguredPolicy<T> makeCollectionPostConversionValidatorResult(CollectionPostConversionValidator<?, T> collectionPostConversionValidator) {
			ConfiguredPolicy<T> result = new ConfiguredPolicy<>();
			result.annotationUsage = AnnotationUsage.COLLECTION_POST_VALIDATION;
			result.annotation = collectionPostConversionValidator.getAnnotation();
			result.collectionPostConversionValidator = collectionPostConversionValidator;
			return result;
		}

		public static <T> ConfiguredPolicy<T> makeConverterResult(Converter<?, T> converter, boolean defaultAnnotation) {
			ConfiguredPolicy<T> result = new ConfiguredPolicy<>();
			result.annotationUsage = AnnotationUsage.CONVERT;
			result.annotation = converter.getAnnotation();
			result.defaultAnnotation = defaultAnnotation;
			result.converter = converter;
			return result;
		}

		/**
		 * Marker results keep the annotation but no policy; AnnotationEntries turns them into a
		 * boolean flag.
		 */
		public static <T> ConfiguredPolicy<T> makeFormFieldResult(Annotation annotation) {
			ConfiguredPolicy<T> result = new ConfiguredPolicy<>();
			result.annotationUsage = AnnotationUsage.FORM_FIELD;
			result.annotation = annotation;
			return result;
		}

		public static <T> ConfiguredPolicy<T> makeManualParameterConversionResult(Annotation annotation) {
			ConfiguredPolicy<T> result = new ConfiguredPolicy<>();
			result.annotationUsage = AnnotationUsage.MANUAL_PARAMETER_CONVERSION;
			result.annotation = annotation;
			return result;
		}

		/**
		 * Used for annotations with no registered policy and for policies whose construction
		 * threw; AnnotationEntries ignores these results.
		 */
		public static <T> ConfiguredPolicy<T> makeNAResult(Annotation annotation) {
			ConfiguredPolicy<T> result = new ConfiguredPolicy<>();
			result.annotationUsage = AnnotationUsage.NA;
			result.annotation = annotation;
			return result;
		}

		public static <T> ConfiguredPolicy<T> makeNonConversionValidatorResult(NonConversionValidator<?> nonConversionValidator) {
			ConfiguredPolicy<T> result = new ConfiguredPolicy<>();
			result.annotationUsage = AnnotationUsage.NON_CONVERT_VALIDATION;
			result.annotation = nonConversionValidator.getAnnotation();
			result.nonConversionValidator = nonConversionValidator;
			return result;
		}

		public static <T> ConfiguredPolicy<T> makePostConversionAdjusterResult(PostConversionAdjuster<?, T> postConversionAdjuster) {
			ConfiguredPolicy<T> result = new ConfiguredPolicy<>();
			result.annotationUsage = AnnotationUsage.POST_ADJUSTER;
			result.annotation = postConversionAdjuster.getAnnotation();
			result.postConversionAdjuster = postConversionAdjuster;
			return result;
		}

		public static <T> ConfiguredPolicy<T> makePostConversionValidatorResult(PostConversionValidator<?, T> postConversionValidator) {
			ConfiguredPolicy<T> result = new ConfiguredPolicy<>();
			result.annotationUsage = AnnotationUsage.POST_VALIDATION;
			result.annotation = postConversionValidator.getAnnotation();
			result.postConversionValidator = postConversionValidator;
			return result;
		}

		/**
		 * Starts as NA with no annotation, no policy and defaultAnnotation false; a factory then
		 * fills in exactly one kind.
		 */
		private ConfiguredPolicy() {
			this.annotationUsage = AnnotationUsage.NA;
			this.annotation = null;
			this.adjuster = null;
			this.collectionConverter = null;
			this.collectionPostConversionAdjuster = null;
			this.collectionPostConversionValidator = null;
			this.converter = null;
			this.nonConversionValidator = null;
			this.postConversionAdjuster = null;
			this.postConversionValidator = null;
		}

		public Adjuster<?> getAdjuster() {
			return adjuster;
		}

		public Annotation getAnnotation() {
			return annotation;
		}

		public AnnotationUsage getAnnotationUsage() {
			return annotationUsage;
		}

		public CollectionConverter<?, T> getCollectionConverter() {
			return collectionConverter;
		}

		public CollectionPostConversionAdjuster<?, T> getCollectionPostConversionAdjuster() {
			return collectionPostConversionAdjuster;
		}

		public CollectionPostConversionValidator<?, T> getCollectionPostConversionValidator() {
			return collectionPostConversionValidator;
		}

		public Converter<?, T> getConverter() {
			return converter;
		}

		public boolean getDefaultAnnotation() {
			return defaultAnnotation;
		}

		public NonConversionValidator<?> getNonConversionValidator() {
			return nonConversionValidator;
		}

		public PostConversionAdjuster<?, T> getPostConversionAdjuster() {
			return postConversionAdjuster;
		}

		public PostConversionValidator<?, T> getPostConversionValidator() {
			return postConversionValidator;
		}

		@Override
		public String toString() {
			// Null parts are left out, so the output shows the usage, the annotation and the one
			// policy that is set.
			return "ConfiguredPolicy ["
					+ (annotationUsage != null ? "annotationUsage=" + annotationUsage + ", " : "")
					+ (annotation != null ? "annotation=" + annotation + ", " : "")
					+ "defaultAnnotation="
					+ defaultAnnotation
					+ ", "
					+ (adjuster != null ? "adjuster=" + adjuster + ", " : "")
					+ (collectionConverter != null ? "collectionConverter=" + collectionConverter + ", " : "")
					+ (collectionPostConversionAdjuster != null ? "collectionPostConversionAdjuster=" + collectionPostConversionAdjuster + ", " : "")
					+ (collectionPostConversionValidator != null ? "collectionPostConversionValidator=" + collectionPostConversionValidator + ", " : "")
					+ (converter != null ? "converter=" + converter + ", " : "")
					+ (nonConversionValidator != null ? "nonConversionValidator=" + nonConversionValidator + ", " : "")
					+ (postConversionAdjuster != null ? "postConversionAdjuster=" + postConversionAdjuster + ", " : "")
					+ (postConversionValidator != null ? "postConversionValidator=" + postConversionValidator : "") + "]";
		}

	}

	/**
	 * Registry row naming the collection converter used for a collection whose element type is
	 * itemClass when the field has no converter annotation; builtIn is true for rows from
	 * getBuiltInDefaultCollectionConverters.
	 */
	public static class DefaultCollectionConverterEntry<T, C extends CollectionConverter<?, T>> {

		private Class<T> itemClass;

		private Class<C> collectionConverterClass;

		private boolean builtIn;

		public DefaultCollectionConverterEntry(Class<T> itemClass, Class<C> collectionConverterClass, boolean builtIn) {
			this.itemClass = itemClass;
			this.collectionConverterClass = collectionConverterClass;
			this.builtIn = builtIn;
		}

		public boolean getBuiltIn() {
			return builtIn;
		}

		public Class<C> getCollectionConverterClass() {
			return collectionConverterClass;
		}

		public Class<T> getItemClass() {
			return itemClass;
		}

		@Override
		public String toString() {
			return "DefaultCollectionConverterEntry [" + (itemClass != null ? "itemClass=" + itemClass + ", " : "")
					+ (collectionConverterClass != null ? "collectionConverterClass=" + collectionConverterClass + ", " : "") + "builtIn=" + builtIn + "]";
		}

		/**
		 * Hash and equality cover all three fields, so the same mapping flagged as built-in and as
		 * not built-in are two distinct entries.
		 */
		@Override
		public int hashCode() {
			return Objects.hash(builtIn, collectionConverterClass, itemClass);
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			DefaultCollectionConverterEntry<?, ?> other = (DefaultCollectionConverterEntry<?, ?>) obj;
			return builtIn == other.builtIn && Objects.equals(collectionConverterClass, other.collectionConverterClass) && Objects.equals(itemClass, other.itemClass);
		}

	}

	/**
	 * Registry row naming the converter used for a field of fieldClass when the field has no
	 * converter annotation; builtIn is true for rows from getBuiltInDefaultConverters.
	 */
	public static class DefaultConverterEntry<T, C extends Converter<?, T>> {

		private Class<T> fieldClass;

		private Class<C> converterClass;

		private boolean builtIn;

		public DefaultConverterEntry(Class<T> fieldClass, Class<C> converterClass, boolean builtIn) {
			this.fieldClass = fieldClass;
			this.converterClass = converterClass;
			this.builtIn = builtIn;
		}

		public boolean getBuiltIn() {
			return builtIn;
		}

		public Class<C> getConverterClass() {
			return converterClass;
		}

		public Class<T> getFieldClass() {
			return fieldClass;
		}

		@Override
		public String toString() {
			return "DefaultConverterEntry [" + (fieldClass != null ? "fieldClass=" + fieldClass + ", " : "") + (converterClass != null ? "converterClass=" + converterClass + ", " : "")
					+ "builtIn=" + builtIn + "]";
		}

		/**
		 * Hash and equality cover all three fields, in step with each other as the HashMap and
		 * HashSet contracts require.
		 */
		@Override
		public int hashCode() {
			return Objects.hash(builtIn, converterClass, fieldClass);
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			DefaultConverterEntry<?, ?> other = (DefaultConverterEntry<?, ?>) obj;
			return builtIn == other.builtIn && Objects.equals(converterClass, other.converterClass) && Objects.equals(fieldClass, other.fieldClass);
		}

	}

	/**
	 * Reflection data for one form field together with its resolved annotations. fieldType holds
	 * the element type for arrays and collections and the declared type otherwise; it is null when
	 * a collection's element type cannot be resolved, which getFormFieldCategory turns into
	 * MANUAL_CONVERSION.
	 */
	public static class FieldUsage<T> {

		private AnnotationEntries<T> annountationEntries;

		private Field field;

		private String name;

		private Class<T> fieldType;

		/**
		 * True when the declared type implements Collection; array and collection are set
		 * independently but cannot both be true for one declared type.
		 */
		private boolean collection;

		private boolean array;

		public AnnotationEntries<T> getAnnountationEntries() {
			return annountationEntries;
		}

		public boolean getArray() {
			return array;
		}

		public boolean getCollection() {
			return collection;
		}

		public Field getField() {
			return field;
		}

		public Class<T> getFieldType() {
			return fieldType;
		}

		public String getName() {
			return name;
		}

		public void setAnnountationEntries(AnnotationEntries<T> annountationEntries) {
			this.annountationEntries = annountationEntries;
		}

		public void setArray(boolean array) {
			this.array = array;
		}

		public void setCollection(boolean collection) {
			this.collection = collection;
		}

		public void setField(Field field) {
			this.field = field;
		}

		public void setFieldType(Class<T> fieldType) {
			this.fieldType = fieldType;
		}

		public void setName(String name) {
			this.name = name;
		}

		@Override
		public String toString() {
			return "FieldUsage [annountationEntries=" + annountationEntries + ", field=" + field + ", name=" + name + ", fieldType=" + fieldType + ", collection=" + collection + ", array="
					+ array + "]";
		}

	}

	/**
	 * Shape of a field as decided by getFormFieldCategory; the switch in categoriseFormFields maps
	 * each shape to a group.
	 */
	public enum FormFieldCategory {
		FILE, MANUAL_CONVERSION, NON_STRING, NON_STRING_ARRAY, NON_STRING_COLLECTION, STRING, STRING_ARRAY, STRING_COLLECTION
	}

	/**
	 * Formatted String field together with the typed field that receives its parsed value. The
	 * annotation entries are those of the formatted field, because the converter and validators
	 * are declared there.
	 */
	public static class PairFieldUsage<T> {

		private AnnotationEntries<T> annountationEntries;

		private Field formattedField;

		private String formattedName;

		private Field unformattedField;

		private String unformattedName;

		public AnnotationEntries<T> getAnnountationEntries() {
			return annountationEntries;
		}

		public Field getFormattedField() {
			return formattedField;
		}

		public String getFormattedName() {
			return formattedName;
		}

		public Field getUnformattedField() {
			return unformattedField;
		}

		public String getUnformattedName() {
			return unformattedName;
		}

		public void setAnnountationEntries(AnnotationEntries<T> annountationEntries) {
			this.annountationEntries = annountationEntries;
		}

		public void setFormattedField(Field formattedField) {
			this.formattedField = formattedField;
		}

		public void setFormattedName(String formattedName) {
			this.formattedName = formattedName;
		}

		public void setUnformattedField(Field unformattedField) {
			this.unformattedField = unformattedField;
		}

		public void setUnformattedName(String unformattedName) {
			this.unformattedName = unformattedName;
		}

		@Override
		public String toString() {
			return "PairFieldUsage [annountationEntries=" + annountationEntries + ", formattedField=" + formattedField + ", formattedName=" + formattedName + ", unformattedField="
					+ unformattedField + ", unformattedName=" + unformattedName + "]";
		}

	}

	/**
	 * Registry row linking an annotation to the policy class that implements it. recipientType is
	 * null for policies that work on the raw string before conversion. defaultPolicy marks entries
	 * whose policy class implements DefaultPolicy.
	 */
	public static class PolicyEntry<A extends Annotation, P extends Policy<A>, T> {

		private Class<A> annotationClass;

		private Class<P> policyClass;

		private Class<T> recipientType;

		private AnnotationUsage annotationUsage;

		private boolean builtIn;

		private boolean defaultPolicy;

		public PolicyEntry(Class<A> annotationClass, Class<P> policyClass, Class<T> recipientType, AnnotationUsage annotationUsage, boolean builtIn, boolean defaultPolicy) {
			this.annotationClass = annotationClass;
			this.policyClass = policyClass;
			this.recipientType = recipientType;
			this.annotationUsage = annotationUsage;
			this.builtIn = builtIn;
			this.defaultPolicy = defaultPolicy;
		}

		public Class<A> getAnnotationClass() {
			return annotationClass;
		}

		public Class<P> getPolicyClass() {
			return policyClass;
		}

		public Class<T> getRecipientType() {
			return recipientType;
		}

		public AnnotationUsage getAnnotationUsage() {
			return annotationUsage;
		}

		public boolean getBuiltIn() {
			return builtIn;
		}

		public boolean getDefaultPolicy() {
			return defaultPolicy;
		}

		@Override
		public int hashCode() {
			// Hash and equality cover all six fields, so two rows differ if any flag or class
			// differs.
			return Objects.hash(annotationClass, annotationUsage, builtIn, defaultPolicy, policyClass, recipientType);
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			PolicyEntry<?, ?, ?> other = (PolicyEntry<?, ?, ?>) obj;
			return Objects.equals(annotationClass, other.annotationClass) && annotationUsage == other.annotationUsage && builtIn == other.builtIn && defaultPolicy == other.defaultPolicy
					&& Objects.equals(policyClass, other.policyClass) && Objects.equals(recipientType, other.recipientType);
		}

		@Override
		public String toString() {
			return "PolicyEntry [" + (annotationClass != null ? "annotationClass=" + annotationClass + ", " : "") + (policyClass != null ? "policyClass=" + policyClass + ", " : "")
					+ (recipientType != null ? "recipientType=" + recipientType + ", " : "") + (annotationUsage != null ? "annotationUsage=" + annotationUsage + ", " : "") + "builtIn="
					+ builtIn + ", defaultPolicy=" + defaultPolicy + "]";
		}

	}

	private static final Logger LOG;

	/**
	 * Key under which the per-request formatted-form map is kept in the ActionContext map,
	 * prefixed with this class's name to keep it apart from other context keys.
	 */
	private static final String ACTION_CONTEXT_FORMATTED_FORMS;

	/**
	 * The eight Custom annotations that name their own policy class; read by
	 * isCustomAnnotationClass.
	 */
	private static Set<Class<? extends Annotation>> customAnnotations;

	/**
	 * Annotations expected to have no policy, so getConfiguredPolicy leaves out its debug line for
	 * them.
	 */
	private static Set<Class<? extends Annotation>> nonPolicyAnnotations;

	/**
	 * Default values for the Struts constants named below, held as strings since Struts constants
	 * are text; classpath scanning and replacing built-ins both default to "false".
	 */
	public static final String DEFAULT_ACCEPT_CLASSES;

	public static final String DEFAULT_ACCEPT_PACKAGES;

	public static final String DEFAULT_CLASSPATH_SCANNING_REPLACE_BUILT_IN;

	public static final String DEFAULT_ENABLE_CLASSPATH_SCANNING;

	public static final String DEFAULT_REJECT_CLASSES;

	public static final String DEFAULT_REJECT_PACKAGES;

	/**
	 * Names of Struts constants configuring class and package acceptance and classpath scanning;
	 * each has a matching default above.
	 */
	public static final String STRUTS_CONSTANT_ACCEPT_CLASSES;

	public static final String STRUTS_CONSTANT_ACCEPT_PACKAGES;

	public static final String STRUTS_CONSTANT_CLASSPATH_SCANNING_REPLACE_BUILT_IN;

	public static final String STRUTS_CONSTANT_ENABLE_CLASSPATH_SCANNING;

	public static final String STRUTS_CONSTANT_REJECT_CLASSES;

	public static final String STRUTS_CONSTANT_REJECT_PACKAGES;

	static {
		LOG = LogManager.getLogger(InterceptorCommonLibrary.class);
		ACTION_CONTEXT_FORMATTED_FORMS = InterceptorCommonLibrary.class.getName() + ".formattedForms";
		// Both sets are wrapped as unmodifiable, so nothing can add to them once the class is
		// loaded.
		customAnnotations = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(CustomAdjuster.class, CustomCollectionConversion.class, CustomCollectionPostConversionAdjuster.class,
				CustomCollectionPostConversionValidation.class, CustomConversion.class, CustomPostConversionAdjuster.class, CustomPostConversionValidation.class, CustomValidation.class)));
		nonPolicyAnnotations = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(DisableFormatting.class, Form.class)));
		DEFAULT_ACCEPT_CLASSES = "";
		DEFAULT_ACCEPT_PACKAGES = "";
		DEFAULT_CLASSPATH_SCANNING_REPLACE_BUILT_IN = "false";
		DEFAULT_ENABLE_CLASSPATH_SCANNING = "false";
		DEFAULT_REJECT_CLASSES = "";
		DEFAULT_REJECT_PACKAGES = "";
		STRUTS_CONSTANT_ACCEPT_CLASSES = "name.mitalin.strutscommons.accept_classes";
		STRUTS_CONSTANT_ACCEPT_PACKAGES = "name.mitalin.strutscommons.accept_packages";
		STRUTS_CONSTANT_CLASSPATH_SCANNING_REPLACE_BUILT_IN = "name.mitalin.strutscommons.classpath_scanning_replace_built_in";
		STRUTS_CONSTANT_ENABLE_CLASSPATH_SCANNING = "name.mitalin.strutscommons.enable_classpath_scanning";
		STRUTS_CONSTANT_REJECT_CLASSES = "name.mitalin.strutscommons.reject_classes";
		STRUTS_CONSTANT_REJECT_PACKAGES = "name.mitalin.strutscommons.reject_packages";
	}

	/**
	 * A null collection formats to the empty string, so the String field is cleared instead of
	 * being set to null; an empty but non-null collection is still passed to the converter.
	 */
	private static <T> String formatCollectionValue(CollectionConverter<?, T> collectionConverter, Collection<T> unformattedValue) throws Exception {
		if (unformattedValue != null) {
			return collectionConverter.format(unformattedValue);
		}
		return "";
	}

	/**
	 * A null value formats to the empty string instead of reaching the converter; any other value,
	 * including zero or an empty object, is passed through to format.
	 */
	private static <T> String formatValue(Converter<?, T> converter, T unformattedValue) throws Exception {
		if (unformattedValue != null) {
			return converter.format(unformattedValue);
		}
		return "";
	}

	/**
	 * Linear scan returning the first field with that name, or null. With fields listed by
	 * getProperties, a subclass field comes before a superclass field of the same name.
	 */
	private static Field getUnformattedField(Collection<Field> fields, String unformattedFieldName) {
		Field result = null;
		for (Field field : fields) {
			if (field.getName().equals(unformattedFieldName)) {
				result = field;
				break;
			}
		}
		return result;
	}

	/**
	 * Sorts form fields into the processing groups of CategoriseFieldResult. It runs in three
	 * passes: classify each field by shape and annotations, then match formatted String fields to
	 * their unformatted partners, then give a default converter to the non-String fields left
	 * over. A field that fails any pass goes to a fallback group (no conversion or manual
	 * conversion). A field that getFormFieldUsage rejects is logged and left out of every group.
	 */
	public static <T> CategoriseFieldResult categoriseFormFields(Collection<Field> formFields, PolicyLookup policyLookup, boolean ignoreNonAnnotatedField) {
		CategoriseFieldResult result = new CategoriseFieldResult();
		// Keyed by field name: if two fields share a name, as when a subclass redeclares one, the
		// one later in formFields replaces the earlier.
		Map<String, FieldUsage<T>> allFieldUsages = new HashMap<>();
		Iterator<Field> formFieldIterator = formFields.iterator();
		while (formFieldIterator.hasNext()) {
			Field formField = formFieldIterator.next();
			try {
				// A field whose converter or post-conversion validators do not fit its type throws
				// here; it is logged and then joins no group at all.
				FieldUsage<T> fieldUsage = getFormFieldUsage(formField, policyLookup);
				allFieldUsages.put(fieldUsage.getName(), fieldUsage);
			} catch (FormFieldAnnotationTypeMismatchException e) {
				LOG.error("Form field annotation is incompatible with form field type and will be skipped " + " form=" + formField.getDeclaringClass() + "  field=" + formField.getName()
						+ "  annotation=" + e.getAnnotation().annotationType());
			}
		}
		// Working groups keyed by name so later passes can move or remove a field by name. The
		// result is filled from their values, so order inside a group follows HashMap iteration,
		// not field declaration.
		Map<String, FieldUsage<T>> autoConversionFieldUsages = new HashMap<>();
		Map<String, FieldUsage<T>> defaultConversionFieldUsages = new HashMap<>();
		Map<String, FieldUsage<T>> fileFieldUsages = new HashMap<>();
		Map<String, FieldUsage<T>> ignoreFieldUsages = new HashMap<>();
		Map<String, FieldUsage<T>> noConversionFieldUsages = new HashMap<>();
		Map<String, FieldUsage<T>> manualConversionFieldUsages = new HashMap<>();
		Map<String, FieldUsage<T>> pairConversionFieldUsages = new HashMap<>();
		Map<String, FieldUsage<T>> setOnlyFieldUsages = new HashMap<>();
		Iterator<FieldUsage<T>> fieldUsageIterator = allFieldUsages.values().iterator();
		while (fieldUsageIterator.hasNext()) {
			FieldUsage<T> fieldUsage = fieldUsageIterator.next();
			// The ignore rule comes before every category, including file and String fields,
			// whenever the switch is on and the field has no recognised annotation.
			if (ignoreNonAnnotatedField && fieldUsage.getAnnountationEntries().getHasNoAnnotations()) {
				ignoreFieldUsages.put(fieldUsage.getName(), fieldUsage);
			} else {
				// explicitConversion means the field carries its own converter annotation, single
				// or collection; it separates auto conversion and pairing from the
				// default-converter pass.
				boolean explicitConversion = fieldUsage.getAnnountationEntries().getConverter() != null || fieldUsage.getAnnountationEntries().getCollectionConverter() != null;
				boolean manualConversion = fieldUsage.getAnnountationEntries().getManualParameterConversion();
				FormFieldCategory fieldCategory = getFormFieldCategory(fieldUsage);
				// Example: Integer age with @IntegerConversion goes to auto; a bare Integer age
				// goes to default; String amount with @BigDecimalConversion goes to pair; a plain
				// String name goes to no conversion; int[] goes to manual.
				switch (fieldCategory) {
				case FILE:
					fileFieldUsages.put(fieldUsage.getName(), fieldUsage);
					break;
				case MANUAL_CONVERSION:
					manualConversion = true;
					manualConversionFieldUsages.put(fieldUsage.getName(), fieldUsage);
					break;
				// Non-String scalar: the manual marker is checked first, then an own converter,
				// and otherwise the field waits for a default converter, possibly as the partner
				// of a formatted field.
				case NON_STRING:
					if (manualConversion) {
						manualConversionFieldUsages.put(fieldUsage.getName(), fieldUsage);
					} else if (explicitConversion) {
						autoConversionFieldUsages.put(fieldUsage.getName(), fieldUsage);
					} else {
						defaultConversionFieldUsages.put(fieldUsage.getName(), fieldUsage);
					}
					break;
				// Non-String arrays go to manual whatever their annotations, once past the ignore
				// check.
				case NON_STRING_ARRAY:
					manualConversionFieldUsages.put(fieldUsage.getName(), fieldUsage);
					break;
				// Non-String collections follow the same order as scalars; in the default pass
				// they get a collection converter chosen by element type.
				case NON_STRING_COLLECTION:
					if (manualConversion) {
						manualConversionFieldUsages.put(fieldUsage.getName(), fieldUsage);
					} else if (explicitConversion) {
						autoConversionFieldUsages.put(fieldUsage.getName(), fieldUsage);
					} else {
						defaultConversionFieldUsages.put(fieldUsage.getName(), fieldUsage);
					}
					break;
				// A String field with a converter annotation is the formatted half of a pair,
				// because the converter targets its partner field rather than the String itself.
				case STRING:
					if (manualConversion) {
						manualConversionFieldUsages.put(fieldUsage.getName(), fieldUsage);
					} else if (explicitConversion) {
						pairConversionFieldUsages.put(fieldUsage.getName(), fieldUsage);
					} else {
						noConversionFieldUsages.put(fieldUsage.getName(), fieldUsage);
					}
					break;
				// String arrays are set from the request as received, whatever their annotations.
				case STRING_ARRAY:
					setOnlyFieldUsages.put(fieldUsage.getName(), fieldUsage);
					break;
				// String collections are set as received unless they carry a collection converter
				// such as @StringCSVConversion on List<String>, which sends them to auto
				// conversion; the manual marker still means set-only here.
				case STRING_COLLECTION:
					if (manualConversion) {
						setOnlyFieldUsages.put(fieldUsage.getName(), fieldUsage);
					} else if (explicitConversion) {
						autoConversionFieldUsages.put(fieldUsage.getName(), fieldUsage);
					} else {
						setOnlyFieldUsages.put(fieldUsage.getName(), fieldUsage);
					}
					break;
				default:
					break;
				}
			}
		}
		// Second pass: find each formatted field's typed partner. The partner name comes from the
		// converter's recipient field name, or when that is null or empty from the default, e.g.
		// amount becomes parsedAmount.
		fieldUsageIterator = pairConversionFieldUsages.values().iterator();
		while (fieldUsageIterator.hasNext()) {
			FieldUsage<T> formattedFieldUsage = fieldUsageIterator.next();
			String unformattedFieldName;
			// A collection converter, when present, supplies the recipient name; otherwise the
			// single converter does, and one of the two is non-null because the field reached the
			// pair group through explicitConversion.
			if (formattedFieldUsage.getAnnountationEntries().getCollectionConverter() != null) {
				unformattedFieldName = formattedFieldUsage.getAnnountationEntries().getCollectionConverter().getCollectionConverter().getRecipientFieldName();
			} else {
				unformattedFieldName = formattedFieldUsage.getAnnountationEntries().getConverter().getConverter().getRecipientFieldName();
			}
			if (unformattedFieldName == null || unformattedFieldName.length() == 0) {
				unformattedFieldName = getDefaultRecipientName(formattedFieldUsage.getName());
			}
			boolean failed = false;
			// Only fields still waiting for a default converter can be partners, so a partner with
			// its own converter, the manual marker, String type or ignored status is not found and
			// the formatted field falls back to no conversion.
			FieldUsage<T> unformattedFieldUsage = defaultConversionFieldUsages.get(unformattedFieldName);
			if (unformattedFieldUsage == null) {
				failed = true;
				noConversionFieldUsages.put(formattedFieldUsage.getName(), formattedFieldUsage);
				LOG.error("Form field annotation refers to non-existent or annotated unformatted field, explicitly or by default, " + "and will be treated as no conversion " + " form="
						+ formattedFieldUsage.getField().getDeclaringClass() + "  field=" + formattedFieldUsage.getName() + "  unformattedFieldName=" + unformattedFieldName);
			}
			if (!failed) {
				// For a collection partner this is the element type, so @IntegerCSVConversion
				// matches parsedIds declared as List<Integer> through Integer.
				Class<?> unformattedFieldClass = unformattedFieldUsage.getFieldType();
				AnnotationEntries<T> annotationEntries = formattedFieldUsage.getAnnountationEntries();
				// A converter whose recipient class does not accept the partner's type sends both
				// halves to manual and removes the partner from the default pass, so it gets no
				// default converter either.
				if (annotationEntries.getConverter() != null
						&& !checkFieldClass(annotationEntries.getConverter().getConverter().getRecipientClass(), unformattedFieldClass)) {
					failed = true;
					manualConversionFieldUsages.put(formattedFieldUsage.getName(), formattedFieldUsage);
					manualConversionFieldUsages.put(unformattedFieldUsage.getName(), unformattedFieldUsage);
					defaultConversionFieldUsages.remove(unformattedFieldName);
					LOG.error("Unformatted field of formatted/unformatted pair is incompatible with converter, "
							+ "and will be treated as manual parameter conversion " + " form=" + formattedFieldUsage.getField().getDeclaringClass() + "  formatted field="
							+ formattedFieldUsage.getName() + "  unformatted field=" + unformattedFieldName);
				} else if (annotationEntries.getCollectionConverter() != null
						&& !checkFieldClass(annotationEntries.getCollectionConverter().getCollectionConverter().getRecipientClass(), unformattedFieldClass)) {
					failed = true;
					manualConversionFieldUsages.put(formattedFieldUsage.getName(), formattedFieldUsage);
					manualConversionFieldUsages.put(unformattedFieldUsage.getName(), unformattedFieldUsage);
					defaultConversionFieldUsages.remove(unformattedFieldName);
					LOG.error("Unformatted field of formatted/unformatted pair is incompatible with converter, "
							+ "and will be treated as manual parameter conversion " + " form=" + formattedFieldUsage.getField().getDeclaringClass() + "  formatted field="
							+ formattedFieldUsage.getName() + "  unformatted field=" + unformattedFieldName);
				}
				// Each post-conversion validator on the formatted field must accept the partner's
				// value class. The first that does not moves both fields to manual conversion; the
				// break stops the pair from being logged twice per validator kind.
				Iterator<ConfiguredPolicy<T>> validatorIterator = annotationEntries.getPostConversionValidators().iterator();
				while (validatorIterator.hasNext()) {
					ConfiguredPolicy<T> configuredPolicy = validatorIterator.next();
					if (!checkFieldClass(configuredPolicy.getPostConversionValidator().getRecipientClass(), unformattedFieldClass)) {
						failed = true;
						manualConversionFieldUsages.put(formattedFieldUsage.getName(), formattedFieldUsage);
						manualConversionFieldUsages.put(unformattedFieldUsage.getName(), unformattedFieldUsage);
						defaultConversionFieldUsages.remove(unformattedFieldName);
						LOG.error("Unformatted field of formatted/unformatted pair is incompatible with post-conversion validator, "
								+ "and will be treated as manual parameter conversion " + " form=" + formattedFieldUsage.getField().getDeclaringClass() + "  formatted field="
								+ formattedFieldUsage.getName() + "  unformatted field=" + unformattedFieldName);
						break;
					}
				}
				// Collection post-conversion validators get the same check against the partner's
				// type, with the same outcome on the first mismatch.
				validatorIterator = annotationEntries.getCollectionPostConversionValidators().iterator();
				while (validatorIterator.hasNext()) {
					ConfiguredPolicy<T> configuredPolicy = validatorIterator.next();
					if (!checkFieldClass(configuredPolicy.getCollectionPostConversionValidator().getRecipientClass(), unformattedFieldClass)) {
						failed = true;
						manualConversionFieldUsages.put(formattedFieldUsage.getName(), formattedFieldUsage);
						manualConversionFieldUsages.put(unformattedFieldUsage.getName(), unformattedFieldUsage);
						defaultConversionFieldUsages.remove(unformattedFieldName);
						LOG.error("Unformatted field of formatted/unformatted pair is incompatible with post-conversion validator, "
								+ "and will be treated as manual parameter conversion " + " form=" + formattedFieldUsage.getField().getDeclaringClass() + "  formatted field="
								+ formattedFieldUsage.getName() + "  unformatted field=" + unformattedFieldName);
						break;
					}
				}
			}
			// On success the partner also leaves the default pass, so only the pair's converter
			// applies to it; a second formatted field naming the same partner then finds none and
			// becomes no conversion.
			if (!failed) {
				PairFieldUsage<T> pairFieldUsage = new PairFieldUsage<>();
				pairFieldUsage.setAnnountationEntries(formattedFieldUsage.getAnnountationEntries());
				pairFieldUsage.setUnformattedName(unformattedFieldUsage.getName());
				pairFieldUsage.setUnformattedField(unformattedFieldUsage.getField());
				pairFieldUsage.setFormattedName(formattedFieldUsage.getName());
				pairFieldUsage.setFormattedField(formattedFieldUsage.getField());
				result.getPairConversionFields().add(pairFieldUsage);
				defaultConversionFieldUsages.remove(unformattedFieldName);
			}
		}
		// Third pass iterates a copy because fields with no default are removed from
		// defaultConversionFieldUsages inside the loop, and removing through the map while
		// iterating its own values view would throw ConcurrentModificationException.
		Iterator<FieldUsage<T>> defaultConversionIterator = (new ArrayList<>(defaultConversionFieldUsages.values())).iterator();
		while (defaultConversionIterator.hasNext()) {
			FieldUsage<T> fieldUsage = defaultConversionIterator.next();
			// Collections look up a default by element type and scalars by declared type: with the
			// built-in tables, List<Integer> would get IntegerCSVConverter and an Integer field
			// IntegerConverter, provided policyLookup returns those rows.
			if (Collection.class.isAssignableFrom(fieldUsage.getField().getType())) {
				CollectionConverter<?, T> defaultCollectionConverter = (CollectionConverter<?, T>) getDefaultCollectionConverter(fieldUsage.getField(), policyLookup);
				if (defaultCollectionConverter != null) {
					// The default converter is recorded with defaultAnnotation true, so later
					// stages handle it like a converter annotation yet can still tell it apart.
					fieldUsage.getAnnountationEntries().addAnnotationUsageResult(ConfiguredPolicy.makeCollectionConverterResult(defaultCollectionConverter, true));
					result.getDefaultParameterConversionFields().add(fieldUsage);
				} else {
					// No default is registered for the element type, or it failed to instantiate,
					// so the field is left to manual conversion.
					manualConversionFieldUsages.put(fieldUsage.getName(), fieldUsage);
					defaultConversionFieldUsages.remove(fieldUsage.getName());
				}
			} else {
				Converter<?, T> defaultConverter = (Converter<?, T>) getDefaultConverter(fieldUsage.getField(), policyLookup);
				if (defaultConverter != null) {
					fieldUsage.getAnnountationEntries().addAnnotationUsageResult(ConfiguredPolicy.makeConverterResult(defaultConverter, true));
					result.getDefaultParameterConversionFields().add(fieldUsage);
				} else {
					manualConversionFieldUsages.put(fieldUsage.getName(), fieldUsage);
					defaultConversionFieldUsages.remove(fieldUsage.getName());
				}
			}
		}
		// The pair and default groups were filled directly during the passes; the other groups are
		// copied from the working maps here.
		result.getAutoParameterConversionFields().addAll(autoConversionFieldUsages.values());
		result.getFileFields().addAll(fileFieldUsages.values());
		result.getIgnoreFields().addAll(ignoreFieldUsages.values());
		result.getManualParameterConversionFields().addAll(manualConversionFieldUsages.values());
		result.getNoConversionFields().addAll(noConversionFieldUsages.values());
		result.getSetOnlyFields().addAll(setOnlyFieldUsages.values());
		return result;
	}

	/**
	 * Compares recipientClass with the collection field's element type; false when the field is
	 * not a collection or its element type cannot be resolved. Example: List<Integer> against
	 * Integer.class gives true.
	 */
	public static <T> boolean checkCollectionRecipientDataType(Field recipientField, Class<T> recipientClass) {
		Class<T> entryClass = getTypeFromCollectionField(recipientField);
		if (entryClass != null) {
			return checkFieldClass(recipientClass, entryClass);
		}
		return false;
	}

	/**
	 * Accepts a field of the boxed type or its primitive, so Integer.class against int.class is
	 * true. Other classes use plain assignability: Enum.class accepts any enum type and Date.class
	 * a subclass of Date, but Long.class does not accept int.
	 */
	public static boolean checkFieldClass(Class<?> conversionClass, Class<?> fieldClass) {
		if (conversionClass == Boolean.class) {
			return Boolean.class.isAssignableFrom(fieldClass) || boolean.class.isAssignableFrom(fieldClass);
		}
		if (conversionClass == Byte.class) {
			return Byte.class.isAssignableFrom(fieldClass) || byte.class.isAssignableFrom(fieldClass);
		}
		if (conversionClass == Character.class) {
			return Character.class.isAssignableFrom(fieldClass) || char.class.isAssignableFrom(fieldClass);
		}
		if (conversionClass == Double.class) {
			return Double.class.isAssignableFrom(fieldClass) || double.class.isAssignableFrom(fieldClass);
		}
		if (conversionClass == Float.class) {
			return Float.class.isAssignableFrom(fieldClass) || float.class.isAssignableFrom(fieldClass);
		}
		if (conversionClass == Integer.class) {
			return Integer.class.isAssignableFrom(fieldClass) || int.class.isAssignableFrom(fieldClass);
		}
		if (conversionClass == Long.class) {
			return Long.class.isAssignableFrom(fieldClass) || long.class.isAssignableFrom(fieldClass);
		}
		if (conversionClass == Short.class) {
			return Short.class.isAssignableFrom(fieldClass) || short.class.isAssignableFrom(fieldClass);
		}
		// The primitive-aware cases must come first, since
		// Integer.class.isAssignableFrom(int.class) is false and every primitive field would be
		// rejected otherwise.
		return conversionClass.isAssignableFrom(fieldClass);
	}

	/**
	 * Checks the field's declared type as it is, without unwrapping arrays or collections;
	 * collection partners go through checkCollectionRecipientDataType instead.
	 */
	public static boolean checkRecipientDataType(Field recipientField, Class<?> recipientClass) {
		Class<?> recipientFieldClass = recipientField.getType();
		return checkFieldClass(recipientClass, recipientFieldClass);
	}

	/**
	 * True for fields that are not treated as holding a form: arrays, primitives, Strings,
	 * collections and any static field. Every other field type, such as a bean class, counts as a
	 * possible form.
	 */
	public static boolean fieldIsNotForm(Field actionField) {
		Class<?> fieldClass = actionField.getType();
		if (fieldClass.isArray()) {
			return true;
		}
		if (fieldClass.isPrimitive()) {
			return true;
		}
		if (Modifier.isStatic(actionField.getModifiers())) {
			return true;
		}
		if (String.class.isAssignableFrom(fieldClass)) {
			return true;
		}
		if (Collection.class.isAssignableFrom(fieldClass)) {
			return true;
		}
		return false;
	}

	/**
	 * True only when the session holds a stored form with an owning URL, the field is declared on
	 * exactly the owning action class (a subclass does not match), and its name is among the
	 * stored field names. A null field or no stored form gives false.
	 */
	public static boolean fieldReceivedStoredForm(Field actionField) {
		if (actionField == null) {
			return false;
		}
		FormStoreInterceptor.StoredForm storedForm = getStoredForm();
		if (storedForm == null) {
			return false;
		}
		if (storedForm.getOwningURL() == null) {
			return false;
		}
		if (actionField.getDeclaringClass() != storedForm.getOwningActionClass()) {
			return false;
		}
		return storedForm.getOwningActionFieldNames().contains(actionField.getName());
	}

	/**
	 * Keeps fields whose name has no entry in conversionErrors, so fields Struts failed to convert
	 * are left out; a null map keeps every field.
	 */
	public static Collection<Field> filterNonConversionErrorFormFields(Collection<Field> formFields, Map<String, ConversionData> conversionErrors) {
		Collection<Field> result = new ArrayList<>();
		for (Field field : formFields) {
			if (conversionErrors != null && conversionErrors.containsKey(field.getName())) {
			} else {
				result.add(field);
			}
		}
		return result;
	}

	/**
	 * Keeps only fields that are neither final nor static: a private String name stays, while a
	 * static final constant or a final instance field is dropped.
	 */
	public static Collection<Field> filterPlausibleFormFields(Collection<Field> formFields) {
		Collection<Field> result = new ArrayList<>();
		for (Field field : formFields) {
			int fieldModifiers = field.getModifiers();
			if (Modifier.isFinal(fieldModifiers) || Modifier.isStatic(fieldModifiers)) {

			} else {
				result.add(field);
			}
		}
		return result;
	}

	/**
	 * Writes the text form of a typed collection into formField, the reverse of collection
	 * conversion. The partner is found as in categoriseFormFields, by the converter's recipient
	 * name or parsed plus the capitalised field name. A missing partner, an element type the
	 * converter rejects, or any reflection or format failure is logged with the current action
	 * name and leaves formField unchanged.
	 */
	public static <T> void formatCollectionFormField(Object form, Collection<Field> allFormFields, Field formField, ConfiguredPolicy<T> configuredPolicy) {
		String fieldName = formField.getName();
		String unformattedFieldName = configuredPolicy.getCollectionConverter().getRecipientFieldName();
		if (unformattedFieldName == null || unformattedFieldName.length() == 0) {
			unformattedFieldName = getDefaultRecipientName(fieldName);
		}
		Field unformattedField = getUnformattedField(allFormFields, unformattedFieldName);
		if (unformattedField == null) {
			LOG.error("Form field annotation refers to non-existent unformatted field, explicitly or by default "
					+ " Struts action=" + ActionContext.getContext().getActionName() + "  form=" + form.getClass() + "  field=" + formField.getName() + "  unformattedFieldName=" + unformattedFieldName);
		} else {
			// The partner's element type is checked, not its declared type, so a List<Integer>
			// partner fits an Integer collection converter.
			boolean compatible = checkCollectionRecipientDataType(unformattedField, configuredPolicy.getCollectionConverter().getRecipientClass());
			if (!compatible) {
				LOG.error("Unformatted field is not compatible with validator " + " Struts action=" + ActionContext.getContext().getActionName() + "  form=" + form.getClass()
						+ "  field=" + formField.getName() + "  unformattedFieldName=" + unformattedFieldName + "  allowed class=" + configuredPolicy.getCollectionConverter().getRecipientClass());
			} else {
				Collection<T> unformattedValue = null;
				try {
					// setAccessible lets private partner and formatted fields be read and written;
					// both calls sit inside the try so a refusal is logged like any other failure.
					unformattedField.setAccessible(true);
					unformattedValue = (Collection<T>) unformattedField.get(form);
					String formattedText = formatCollectionValue(configuredPolicy.getCollectionConverter(), unformattedValue);
					formField.setAccessible(true);
					formField.set(form, formattedText);
				} catch (Exception e) {
					LOG.error("Setting formatted form field failed " + " Struts action=" + ActionContext.getContext().getActionName() + "  form=" + form.getClass() + "  field="
							+ formField.getName() + "  unformattedFieldName=" + unformattedFieldName + "  value to format=" + unformattedValue, e);
				}
			}
		}
	}

	/**
	 * Writes the text form of a single typed value into formField, resolving the partner as
	 * formatCollectionFormField does. Failures are logged through the current ActionContext, so it
	 * is meant to run during a Struts action; formField keeps its old value when any step fails.
	 */
	public static <T> void formatFormField(Object form, Collection<Field> allFormFields, Field formField, ConfiguredPolicy<T> configuredPolicy) {
		String fieldName = formField.getName();
		String unformattedFieldName = configuredPolicy.getConverter().getRecipientFieldName();
		if (unformattedFieldName == null || unformattedFieldName.length() == 0) {
			unformattedFieldName = getDefaultRecipientName(fieldName);
		}
		Field unformattedField = getUnformattedField(allFormFields, unformattedFieldName);
		if (unformattedField == null) {
			LOG.error("Form field annotation refers to non-existent unformatted field, explicitly or by default " + " Struts action=" + ActionContext.getContext().getActionName()
					+ "  form=" + form.getClass() + "  field=" + formField.getName() + "  unformattedFieldName=" + unformattedFieldName);
		} else {
			// Unlike the collection variant, the partner's declared type is checked, so a
			// BigDecimal converter needs a BigDecimal partner field and an Integer converter
			// accepts int or Integer.
			boolean compatible = checkRecipientDataType(unformattedField, configuredPolicy.getConverter().getRecipientClass());
			if (!compatible) {
				LOG.error("Unformatted field is not compatible with validator " + " Struts action=" + ActionContext.getContext().getActionName() + "  form=" + form.getClass() + "  field="
						+ formField.getName() + "  unformattedFieldName=" + unformattedFieldName + "  allowed class=" + configuredPolicy.getConverter().getRecipientClass());
			} else {
				T unformattedValue = null;
				try {
					unformattedField.setAccessible(true);
					unformattedValue = (T) unformattedField.get(form);
					String formattedText = formatValue(configuredPolicy.getConverter(), unformattedValue);
					formField.setAccessible(true);
					formField.set(form, formattedText);
				} catch (Exception e) {
					LOG.error("Setting formatted form field failed " + " Struts action=" + ActionContext.getContext().getActionName() + "  form=" + form.getClass() + "  field="
							+ formField.getName() + "  unformattedFieldName=" + unformattedFieldName + "  value to format=" + unformattedValue, e);
				}
			}
		}
	}

	/**
	 * Returns the request's formatted-form map, creating and storing an empty one on first use so
	 * later calls in the same action context get the same map. The method is synchronized on the
	 * class, so the lookup and store are not interleaved between threads.
	 */
	public static synchronized Map<String, Map<String, Object>> getActionContextFormattedForms() {
		Map<String, Map<String, Object>> result;
		result = (Map<String, Map<String, Object>>) ActionContext.getContext().getContextMap().get(ACTION_CONTEXT_FORMATTED_FORMS);
		if (result == null) {
			result = new HashMap<>();
			ActionContext.getContext().getContextMap().put(ACTION_CONTEXT_FORMATTED_FORMS, result);
		}
		return result;
	}

	/**
	 * Resolves every annotation the field reports through reflection. A policy that throws while
	 * being built, e.g. because its class lacks a public no-argument constructor, is logged and
	 * recorded as NA, so one bad annotation does not stop the others.
	 */
	public static <T> AnnotationEntries<T> getAnnotationEntries(Field formField, PolicyLookup policyLookup) {
		AnnotationEntries<T> result = new AnnotationEntries<>();
		Annotation[] annotations = formField.getAnnotations();
		for (Annotation annotation : annotations) {
			ConfiguredPolicy<T> configuredPolicy;
			try {
				configuredPolicy = getConfiguredPolicy(annotation, policyLookup);
			} catch (Exception e) {
				configuredPolicy = ConfiguredPolicy.makeNAResult(annotation);
				LOG.error("Creation of linked policy for form field failed "
						+ " " + " form (or helper) class=" + formField.getDeclaringClass() + "  field=" + formField.getName() + "  annotation=" + annotation.annotationType(), e);
			}
			result.addAnnotationUsageResult(configuredPolicy);
		}
		return result;
	}

	/**
	 * Tests the interfaces in a fixed order and returns the first match, so a class implementing
	 * both Adjuster and Converter is reported as ADJUSTER; a class implementing none gives NA.
	 */
	public static AnnotationUsage getAnnotationUsageFromPolicyClass(Class<?> policyClass) {
		if (Adjuster.class.isAssignableFrom(policyClass)) {
			return AnnotationUsage.ADJUSTER;
		}
		if (CollectionConverter.class.isAssignableFrom(policyClass)) {
			return AnnotationUsage.COLLECTION_CONVERT;
		}
		if (CollectionPostConversionAdjuster.class.isAssignableFrom(policyClass)) {
			return AnnotationUsage.COLLECTION_POST_ADJUSTER;
		}
		if (CollectionPostConversionValidator.class.isAssignableFrom(policyClass)) {
			return AnnotationUsage.COLLECTION_POST_VALIDATION;
		}
		if (Converter.class.isAssignableFrom(policyClass)) {
			return AnnotationUsage.CONVERT;
		}
		if (NonConversionValidator.class.isAssignableFrom(policyClass)) {
			return AnnotationUsage.NON_CONVERT_VALIDATION;
		}
		if (PostConversionAdjuster.class.isAssignableFrom(policyClass)) {
			return AnnotationUsage.POST_ADJUSTER;
		}
		if (PostConversionValidator.class.isAssignableFrom(policyClass)) {
			return AnnotationUsage.POST_VALIDATION;
		}
		return AnnotationUsage.NA;
	}

	/**
	 * Built-in defaults for collections by element type: Integer items use IntegerCSVConverter and
	 * String items StringCSVConverter. The raw constructors mean the bound on C is not checked at
	 * compile time.
	 */
	public static List<DefaultCollectionConverterEntry<?, ?>> getBuiltInDefaultCollectionConverters() {
		List<DefaultCollectionConverterEntry<?, ?>> result = new ArrayList<>();
		result.add(new DefaultCollectionConverterEntry(Integer.class, IntegerCSVConverter.class, true));
		result.add(new DefaultCollectionConverterEntry(String.class, StringCSVConverter.class, true));
		return result;
	}

	/**
	 * Default converters keyed by field class, used for non-String fields without a converter
	 * annotation. Enum.class is the key for enum types; getConverterClassLookupFromFormFieldClass
	 * maps a concrete enum or a primitive field class onto these keys.
	 */
	public static List<DefaultConverterEntry<?, ?>> getBuiltInDefaultConverters() {
		List<DefaultConverterEntry<?, ?>> result = new ArrayList<>();
		result.add(new DefaultConverterEntry(BigDecimal.class, BigDecimalConverter.class, true));
		result.add(new DefaultConverterEntry(Boolean.class, BooleanConverter.class, true));
		result.add(new DefaultConverterEntry(Byte.class, ByteConverter.class, true));
		result.add(new DefaultConverterEntry(Character.class, CharacterConverter.class, true));
		result.add(new DefaultConverterEntry(Date.class, DateConverter.class, true));
		result.add(new DefaultConverterEntry(Double.class, DoubleConverter.class, true));
		result.add(new DefaultConverterEntry(Enum.class, EnumConverter.class, true));
		result.add(new DefaultConverterEntry(Float.class, FloatConverter.class, true));
		result.add(new DefaultConverterEntry(Integer.class, IntegerConverter.class, true));
		result.add(new DefaultConverterEntry(Long.class, LongConverter.class, true));
		result.add(new DefaultConverterEntry(Short.class, ShortConverter.class, true));
		return result;
	}

	/**
	 * Built-in annotation-to-policy registry. A null recipient type marks the raw-string policies,
	 * the adjusters and non-conversion validators; the last flag is true only for the converters
	 * and collection converters, the same classes listed in the two default tables.
	 */
	public static List<PolicyEntry<?, ?, ?>> getBuiltInPolicies() {
		List<PolicyEntry<?, ?, ?>> result = new ArrayList<>();
		result.add(new PolicyEntry(BigDecimalConversion.class, BigDecimalConverter.class, BigDecimal.class, AnnotationUsage.CONVERT, true, true));
		result.add(new PolicyEntry(BooleanConversion.class, BooleanConverter.class, Boolean.class, AnnotationUsage.CONVERT, true, true));
		result.add(new PolicyEntry(ByteConversion.class, ByteConverter.class, Byte.class, AnnotationUsage.CONVERT, true, true));
		result.add(new PolicyEntry(CharacterConversion.class, CharacterConverter.class, Character.class, AnnotationUsage.CONVERT, true, true));
		result.add(new PolicyEntry(DateConversion.class, DateConverter.class, Date.class, AnnotationUsage.CONVERT, true, true));
		result.add(new PolicyEntry(DoubleConversion.class, DoubleConverter.class, Double.class, AnnotationUsage.CONVERT, true, true));
		result.add(new PolicyEntry(EnumConversion.class, EnumConverter.class, Enum.class, AnnotationUsage.CONVERT, true, true));
		result.add(new PolicyEntry(FloatConversion.class, FloatConverter.class, Float.class, AnnotationUsage.CONVERT, true, true));
		result.add(new PolicyEntry(IntegerConversion.class, IntegerConverter.class, Integer.class, AnnotationUsage.CONVERT, true, true));
		result.add(new PolicyEntry(IntegerCSVConversion.class, IntegerCSVConverter.class, Integer.class, AnnotationUsage.COLLECTION_CONVERT, true, true));
		result.add(new PolicyEntry(IntegerRange.class, IntegerRangeValidator.class, Integer.class, AnnotationUsage.POST_VALIDATION, true, false));
		result.add(new PolicyEntry(LongConversion.class, LongConverter.class, Long.class, AnnotationUsage.CONVERT, true, true));
		result.add(new PolicyEntry(MaxLength.class, MaxLengthValidator.class, null, AnnotationUsage.NON_CONVERT_VALIDATION, true, false));
		result.add(new PolicyEntry(MinInteger.class, MinIntegerValidator.class, Integer.class, AnnotationUsage.POST_VALIDATION, true, false));
		result.add(new PolicyEntry(Regex.class, RegexValidator.class, null, AnnotationUsage.NON_CONVERT_VALIDATION, true, false));
		result.add(new PolicyEntry(Required.class, RequiredValidator.class, null, AnnotationUsage.NON_CONVERT_VALIDATION, true, false));
		result.add(new PolicyEntry(RequiredIntegerEntries.class, RequiredIntegerEntriesValidator.class, Integer.class, AnnotationUsage.COLLECTION_POST_VALIDATION, true, false));
		result.add(new PolicyEntry(ShortConversion.class, ShortConverter.class, Short.class, AnnotationUsage.CONVERT, true, true));
		result.add(new PolicyEntry(StringCSVConversion.class, StringCSVConverter.class, String.class, AnnotationUsage.COLLECTION_CONVERT, true, true));
		result.add(new PolicyEntry(ToEndOfDay.class, ToEndOfDayAdjuster.class, Date.class, AnnotationUsage.POST_ADJUSTER, true, false));
		result.add(new PolicyEntry(ToLowerCase.class, ToLowerCaseAdjuster.class, null, AnnotationUsage.ADJUSTER, true, false));
		result.add(new PolicyEntry(ToStartOfDay.class, ToStartOfDayAdjuster.class, Date.class, AnnotationUsage.POST_ADJUSTER, true, false));
		result.add(new PolicyEntry(ToUpperCase.class, ToUpperCaseAdjuster.class, null, AnnotationUsage.ADJUSTER, true, false));
		result.add(new PolicyEntry(Trim.class, TrimAdjuster.class, null, AnnotationUsage.ADJUSTER, true, false));
		return result;
	}

	/**
	 * Turns one annotation into a ConfiguredPolicy. The eight Custom annotations name their policy
	 * class, which must implement the matching interface and have a public no-argument
	 * constructor; otherwise getConstructor throws to the caller. A named class of the wrong kind
	 * is logged and yields null. FormField and ManualParameterConversion become marker results,
	 * and any other annotation is looked up in policyLookup; an unregistered one, or a row of a
	 * marker kind, ends as NA.
	 */
	public static <T> ConfiguredPolicy<T> getConfiguredPolicy(Annotation annotation, PolicyLookup policyLookup) throws Exception {
		ConfiguredPolicy<T> result;
		if (annotation instanceof CustomAdjuster) {
			CustomAdjuster customAdjusterAnnotation = (CustomAdjuster) annotation;
			Class<?> policyClass = customAdjusterAnnotation.adjusterClass();
			if (Adjuster.class.isAssignableFrom(policyClass)) {
				Constructor<?> constructor = policyClass.getConstructor();
				Adjuster<Annotation> adjuster = (Adjuster<Annotation>) constructor.newInstance();
				// The factory copies the annotation back from the policy, so it is set before the
				// factory call.
				adjuster.setAnnotation(customAdjusterAnnotation);
				result = ConfiguredPolicy.makeAdjusterResult(adjuster);
			} else {
				LOG.warn("CustomAdjuster annotation refers to class that doesn't implement Adjuster " + " annotation=" + annotation.annotationType() + "  adjuster class="
						+ policyClass);
				result = null;
			}
		} else if (annotation instanceof CustomConversion) {
			CustomConversion customConversionAnnotation = (CustomConversion) annotation;
			Class<?> policyClass = customConversionAnnotation.validatorClass();
			if (Converter.class.isAssignableFrom(policyClass)) {
				Constructor<?> constructor = policyClass.getConstructor();
				Converter<Annotation, T> converter = (Converter<Annotation, T>) constructor.newInstance();
				converter.setAnnotation(customConversionAnnotation);
				result = ConfiguredPolicy.makeConverterResult(converter, false);
			} else {
				LOG.warn("CustomConversion annotation refers to class that doesn't implement Converter " + " annotation=" + annotation.annotationType() + "  converter class="
						+ policyClass);
				result = null;
			}
		} else if (annotation instanceof CustomPostConversionAdjuster) {
			CustomPostConversionAdjuster customPostConversionAdjusterAnnotation = (CustomPostConversionAdjuster) annotation;
			Class<?> policyClass = customPostConversionAdjusterAnnotation.adjusterClass();
			if (PostConversionAdjuster.class.isAssignableFrom(policyClass)) {
				Constructor<?> constructor = policyClass.getConstructor();
				PostConversionAdjuster<Annotation, T> postConversionAdjuster = (PostConversionAdjuster<Annotation, T>) constructor.newInstance();
				postConversionAdjuster.setAnnotation(customPostConversionAdjusterAnnotation);
				result = ConfiguredPolicy.makePostConversionAdjusterResult(postConversionAdjuster);
			} else {
				LOG.warn("CustomPostConversionAdjuster annotation refers to class that doesn't implement PostConversionAdjuster " + " annotation=" + annotation.annotationType()
						+ "  converter class=" + policyClass);
				result = null;
			}
		} else if (annotation instanceof CustomPostConversionValidation) {
			CustomPostConversionValidation customPostConversionValidationAnnotation = (CustomPostConversionValidation) annotation;
			Class<?> policyClass = customPostConversionValidationAnnotation.validatorClass();
			if (PostConversionValidator.class.isAssignableFrom(policyClass)) {
				Constructor<?> constructor = policyClass.getConstructor();
				PostConversionValidator<Annotation, T> postConversionValidator = (PostConversionValidator<Annotation, T>) constructor.newInstance();
				postConversionValidator.setAnnotation(customPostConversionValidationAnnotation);
				result = ConfiguredPolicy.makePostConversionValidatorResult(postConversionValidator);
			} else {
				LOG.warn("CustomPostConversionValidation annotation refers to class that doesn't implement PostConversionValidator " + " annotation=" + annotation.annotationType()
						+ "  converter class=" + policyClass);
				result = null;
			}
		} else if (annotation instanceof CustomValidation) {
			CustomValidation customValidationAnnotation = (CustomValidation) annotation;
			Class<?> policyClass = customValidationAnnotation.validatorClass();
			if (NonConversionValidator.class.isAssignableFrom(policyClass)) {
				Constructor<?> constructor = policyClass.getConstructor();
				NonConversionValidator<Annotation> nonConversionValidator = (NonConversionValidator<Annotation>) constructor.newInstance();
				nonConversionValidator.setAnnotation(customValidationAnnotation);
				result = ConfiguredPolicy.makeNonConversionValidatorResult(nonConversionValidator);
			} else {
				LOG.warn("CustomValidation annotation refers to class that doesn't implement NonConversionValidator " + " annotation=" + annotation.annotationType() + "  converter class="
						+ policyClass);
				result = null;
			}
		} else if (annotation instanceof CustomCollectionConversion) {
			CustomCollectionConversion customCollectionConversionAnnotation = (CustomCollectionConversion) annotation;
			Class<?> policyClass = customCollectionConversionAnnotation.validatorClass();
			if (CollectionConverter.class.isAssignableFrom(policyClass)) {
				Constructor<?> constructor = policyClass.getConstructor();
				CollectionConverter<Annotation, T> collectionConverter = (CollectionConverter<Annotation, T>) constructor.newInstance();
				collectionConverter.setAnnotation(customCollectionConversionAnnotation);
				result = ConfiguredPolicy.makeCollectionConverterResult(collectionConverter, false);
			} else {
				LOG.warn("CustomCollectionConversion annotation refers to class that doesn't implement CollectionConverter " + " annotation=" + annotation.annotationType() + "  converter class="
						+ policyClass);
				result = null;
			}
		} else if (annotation instanceof CustomCollectionPostConversionAdjuster) {
			CustomCollectionPostConversionAdjuster customCollectionPostConversionAdjusterAnnotation = (CustomCollectionPostConversionAdjuster) annotation;
			Class<?> policyClass = customCollectionPostConversionAdjusterAnnotation.adjusterClass();
			if (CollectionPostConversionAdjuster.class.isAssignableFrom(policyClass)) {
				Constructor<?> constructor = policyClass.getConstructor();
				CollectionPostConversionAdjuster<Annotation, T> collectionPostConversionAdjuster = (CollectionPostConversionAdjuster<Annotation, T>) constructor.newInstance();
				collectionPostConversionAdjuster.setAnnotation(customCollectionPostConversionAdjusterAnnotation);
				result = ConfiguredPolicy.makeCollectionPostConversionAdjusterResult(collectionPostConversionAdjuster);
			} else {
				LOG.warn("CustomCollectionPostConversionAdjuster annotation refers to class that doesn't implement CollectionPostConversionAdjuster " + " annotation=" + annotation.annotationType()
						+ "  converter class=" + policyClass);
				result = null;
			}
		} else if (annotation instanceof CustomCollectionPostConversionValidation) {
			CustomCollectionPostConversionValidation customCollectionPostConversionValidationAnnotation = (CustomCollectionPostConversionValidation) annotation;
			Class<?> policyClass = customCollectionPostConversionValidationAnnotation.validatorClass();
			if (CollectionPostConversionValidator.class.isAssignableFrom(policyClass)) {
				Constructor<?> constructor = policyClass.getConstructor();
				CollectionPostConversionValidator<Annotation, T> collectionPostConversionValidator = (CollectionPostConversionValidator<Annotation, T>) constructor.newInstance();
				collectionPostConversionValidator.setAnnotation(customCollectionPostConversionValidationAnnotation);
				result = ConfiguredPolicy.makeCollectionPostConversionValidatorResult(collectionPostConversionValidator);
			} else {
				LOG.warn("CustomCollectionPostConversionValidation annotation refers to class that doesn't implement CollectionPostConversionValidator " + " annotation="
						+ annotation.annotationType() + "  converter class=" + policyClass);
				result = null;
			}
		} else if (annotation instanceof FormField) {
			result = ConfiguredPolicy.makeFormFieldResult(annotation);
		} else if (annotation instanceof ManualParameterConversion) {
			result = ConfiguredPolicy.makeManualParameterConversionResult(annotation);
		} else {
			result = null;
			// Registry lookup keyed by the annotation type; the policy class it returns must have
			// a public no-argument constructor.
			PolicyEntry<?, ?, ?> policyEntry = policyLookup.getPolicyEntry(annotation.annotationType());
			if (policyEntry != null) {
				Class<?> policyClass = policyEntry.getPolicyClass();
				Constructor<?> constructor = policyClass.getConstructor();
				Policy<Annotation> policy = (Policy<Annotation>) constructor.newInstance();
				policy.setAnnotation(annotation);
				// The cast follows the row's declared usage, not the class's own interfaces; a row
				// whose usage does not fit its policy class throws ClassCastException here, which
				// getAnnotationEntries records as NA.
				switch (policyEntry.getAnnotationUsage()) {
				case ADJUSTER:
					result = ConfiguredPolicy.makeAdjusterResult((Adjuster<Annotation>) policy);
					break;
				case COLLECTION_CONVERT:
					result = ConfiguredPolicy.makeCollectionConverterResult((CollectionConverter<Annotation, T>) policy, false);
					break;
				case COLLECTION_POST_ADJUSTER:
					result = ConfiguredPolicy.makeCollectionPostConversionAdjusterResult((CollectionPostConversionAdjuster<Annotation, T>) policy);
					break;
				case COLLECTION_POST_VALIDATION:
					result = ConfiguredPolicy.makeCollectionPostConversionValidatorResult((CollectionPostConversionValidator<Annotation, T>) policy);
					break;
				case CONVERT:
					result = ConfiguredPolicy.makeConverterResult((Converter<Annotation, T>) policy, false);
					break;
				// Marker kinds have no policy object to wrap, so result stays null and becomes NA
				// below.
				case FORM_FIELD:
					break;
				case MANUAL_PARAMETER_CONVERSION:
					break;
				case NA:
					break;
				case NON_CONVERT_VALIDATION:
					result = ConfiguredPolicy.makeNonConversionValidatorResult((NonConversionValidator<Annotation>) policy);
					break;
				case POST_ADJUSTER:
					result = ConfiguredPolicy.makePostConversionAdjusterResult((PostConversionAdjuster<Annotation, T>) policy);
					break;
				case POST_VALIDATION:
					result = ConfiguredPolicy.makePostConversionValidatorResult((PostConversionValidator<Annotation, T>) policy);
					break;
				default:
					break;
				}
			} else {
				// Known non-policy annotations are passed over without a log line; any other
				// unregistered annotation is logged at debug level.
				if (nonPolicyAnnotations.contains(annotation.annotationType())) {

				} else {
					LOG.debug("Annotation noticed by form field validation but not linked to any policy, which may be a mistake " + " annotation=" + annotation.annotationType());
				}
			}
			if (result == null) {
				result = ConfiguredPolicy.makeNAResult(annotation);
			}
		}
		return result;
	}

	/**
	 * Maps a field class onto the key used in the default converter table: primitives to their
	 * wrappers (int becomes Integer) and any enum type to Enum. isAssignableFrom on a primitive
	 * class matches only that same primitive. Other classes, including the wrappers themselves,
	 * come back unchanged.
	 */
	public static Class<?> getConverterClassLookupFromFormFieldClass(Class<?> fieldClass) {
		Class<?> result = fieldClass;
		if (boolean.class.isAssignableFrom(fieldClass)) {
			result = Boolean.class;
		} else {
			if (byte.class.isAssignableFrom(fieldClass)) {
				result = Byte.class;
			} else {
				if (char.class.isAssignableFrom(fieldClass)) {
					result = Character.class;
				} else {
					if (double.class.isAssignableFrom(fieldClass)) {
						result = Double.class;
					} else {
						if (Enum.class.isAssignableFrom(fieldClass)) {
							result = Enum.class;
						} else {
							if (float.class.isAssignableFrom(fieldClass)) {
								result = Float.class;
							} else {
								if (int.class.isAssignableFrom(fieldClass)) {
									result = Integer.class;
								} else {
									if (long.class.isAssignableFrom(fieldClass)) {
										result = Long.class;
									} else {
										if (short.class.isAssignableFrom(fieldClass)) {
											result = Short.class;
										}
									}
								}
							}
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Looks up the default by the field's element type and builds it through Class.newInstance,
	 * which needs an accessible no-argument constructor. Instantiation failures are logged and
	 * give null, which categoriseFormFields treats as having no default.
	 */
	public static CollectionConverter<?, ?> getDefaultCollectionConverter(Field field, PolicyLookup policyLookup) {
		CollectionConverter<?, ?> result = null;
		Class<?> itemClass = getTypeFromCollectionField(field);
		DefaultCollectionConverterEntry<?, ?> collectionConverterEntry = policyLookup.getDefaultCollectionConverterEntry(itemClass);
		if (collectionConverterEntry != null) {
			Class<?> collectionConverterClass = collectionConverterEntry.getCollectionConverterClass();
			try {
				result = (CollectionConverter<?, ?>) collectionConverterClass.newInstance();
			} catch (Exception e) {
				LOG.error("Creation of collection " + " converter failed " + " class=" + collectionConverterClass, e);
				result = null;
			}
		}
		return result;
	}

	/**
	 * Looks up by the field's declared type unchanged, e.g. int.class for an int field; a failed
	 * instantiation is logged and gives null.
	 */
	public static Converter<?, ?> getDefaultConverter(Field field, PolicyLookup policyLookup) {
		Converter<?, ?> result = null;
		Class<?> fieldClass = field.getType();
		DefaultConverterEntry<?, ?> converterEntry = policyLookup.getDefaultConverterEntry(fieldClass);
		if (converterEntry != null) {
			Class<?> converterClass = converterEntry.getConverterClass();
			try {
				result = (Converter<?, ?>) converterClass.newInstance();
			} catch (Exception e) {
				LOG.error("Creation of converter failed " + " class=" + converterClass, e);
				result = null;
			}
		}
		return result;
	}

	/**
	 * Same lookup keyed by the array's component type, e.g. Integer for an Integer[] field.
	 */
	public static Converter<?, ?> getDefaultConverterFromArray(Field field, PolicyLookup policyLookup) {
		Converter<?, ?> result = null;
		Class<?> itemClass = getTypeFromArrayField(field);
		DefaultConverterEntry<?, ?> converterEntry = policyLookup.getDefaultConverterEntry(itemClass);
		if (converterEntry != null) {
			Class<?> converterClass = converterEntry.getConverterClass();
			try {
				result = (Converter<?, ?>) converterClass.newInstance();
			} catch (Exception e) {
				LOG.error("Creation of converter failed " + " class=" + converterClass, e);
				result = null;
			}
		}
		return result;
	}

	/**
	 * Same lookup keyed by the collection's element type, e.g. Integer for a List<Integer> field;
	 * it returns a single-value converter rather than a collection converter.
	 */
	public static Converter<?, ?> getDefaultConverterFromCollection(Field field, PolicyLookup policyLookup) {
		Converter<?, ?> result = null;
		Class<?> itemClass = getTypeFromCollectionField(field);
		DefaultConverterEntry<?, ?> converterEntry = policyLookup.getDefaultConverterEntry(itemClass);
		if (converterEntry != null) {
			Class<?> converterClass = converterEntry.getConverterClass();
			try {
				result = (Converter<?, ?>) converterClass.newInstance();
			} catch (Exception e) {
				LOG.error("Creation of converter failed " + " class=" + converterClass, e);
				result = null;
			}
		}
		return result;
	}

	/**
	 * Builds the default partner name: amount becomes parsedAmount. The name must be non-empty,
	 * since substring(0, 1) on an empty string throws.
	 */
	public static String getDefaultRecipientName(String fieldName) {
		return "parsed" + fieldName.substring(0, 1).toUpperCase() + fieldName.substring(1);
	}

	/**
	 * For a ModelDriven action the form is whatever getModel returns; any other action is itself
	 * the form.
	 */
	public static Object getForm(Object action) {
		if (action instanceof ModelDriven) {
			return (((ModelDriven<?>) action).getModel());

		}
		return action;
	}

	/**
	 * The order of checks settles overlaps: an unresolved type is manual; File is tested before
	 * the array and collection checks, so File, File[] and List<File> are all FILE; then String[]
	 * is STRING_ARRAY, other arrays NON_STRING_ARRAY, List<String> STRING_COLLECTION, other
	 * collections NON_STRING_COLLECTION, String STRING, and anything else NON_STRING.
	 */
	public static FormFieldCategory getFormFieldCategory(FieldUsage<?> fieldUsage) {
		if (fieldUsage.getFieldType() == null) {
			return FormFieldCategory.MANUAL_CONVERSION;
		} else {
			if (File.class.isAssignableFrom(fieldUsage.getFieldType())) {
				return FormFieldCategory.FILE;
			} else {
				if (fieldUsage.getArray() && String.class.isAssignableFrom(fieldUsage.getFieldType())) {
					return FormFieldCategory.STRING_ARRAY;
				} else {
					if (fieldUsage.getArray()) {
						return FormFieldCategory.NON_STRING_ARRAY;
					} else {
						if (fieldUsage.getCollection() && String.class.isAssignableFrom(fieldUsage.getFieldType())) {
							return FormFieldCategory.STRING_COLLECTION;
						} else {
							if (fieldUsage.getCollection()) {
								return FormFieldCategory.NON_STRING_COLLECTION;
							} else {
								if (String.class.isAssignableFrom(fieldUsage.getFieldType())) {
									return FormFieldCategory.STRING;
								} else {
									return FormFieldCategory.NON_STRING;
								}
							}
						}
					}
				}
			}
		}
	}

	public static <T> FieldUsage<T> getFormFieldUsage(Field formField, PolicyLookup policyLookup) throws FormFieldAnnotationTypeMismatchException {
		AnnotationEntries<T> annotationEntries = getAnnotationEntries(formField, policyLookup);
		boolean isArray = formField.getType().isArray();
		boolean isCollection = Collection.class.isAssignableFrom(formField.getType());
		Class<T> fieldType;
		if (isArray) {
			fieldType = (Class<T>) formField.getType().getComponentType();
		} else {
			if (isCollection) {
				// Null when the element type is a wildcard or type variable, e.g. List<?>; if a
				// collection converter is present, that null makes the check below throw.
				fieldType = getTypeFromCollectionField(formField);
			} else {
				fieldType = (Class<T>) formField.getType();
			}
		}
		if (isArray) {

		} else {
			if (isCollection) {
				ConfiguredPolicy<T> converterConfiguredPolicy = annotationEntries.getCollectionConverter();
				if (converterConfiguredPolicy != null) {
					if (fieldType == null) {
						throw new FormFieldAnnotationTypeMismatchException(converterConfiguredPolicy.getAnnotation(), formField);
					} else {
						if (!checkFieldClass((converterConfiguredPolicy.getCollectionConverter()).getRecipientClass(), fieldType)) {
							throw new FormFieldAnnotationTypeMismatchException(converterConfiguredPolicy.getAnnotation(), formField);
						} else {
							Iterator<ConfiguredPolicy<T>> validatorIterator = annotationEntries.getCollectionPostConversionValidators().iterator();
							while (validatorIterator.hasNext()) {
								ConfiguredPolicy<T> configuredPolicy = validatorIterator.next();
								if (!checkFieldClass((configuredPolicy.getCollectionPostConversionValidator()).getRecipientClass(), fieldType)) {
									throw new FormFieldAnnotationTypeMismatchException(converterConfiguredPolicy.getAnnotation(), formField);
								}
							}
						}
					}
				}
			} else {
				if (!String.class.isAssignableFrom(formField.getType())) {
					ConfiguredPolicy<T> converterConfiguredPolicy = annotationEntries.getConverter();
					if (converterConfiguredPolicy != null) {
						if (fieldType == null) {
							throw new FormFieldAnnotationTypeMismatchException(converterConfiguredPolicy.getAnnotation(), formField);
						} else {
							if (!checkFieldClass((converterConfiguredPolicy.getConverter()).getRecipientClass(), fieldType)) {
								throw new FormFieldAnnotationTypeMismatchException(converterConfiguredPolicy.getAnnotation(), formField);
							} else {
								Iterator<ConfiguredPolicy<T>> validatorIterator = annotationEntries.getPostConversionValidators().iterator();
								while (validatorIterator.hasNext()) {
									ConfiguredPolicy<T> configuredPolicy = validatorIterator.next();
									if (!checkFieldClass((configuredPolicy.getPostConversionValidator()).getRecipientClass(), fieldType)) {
										throw new FormFieldAnnotationTypeMismatchException(converterConfiguredPolicy.getAnnotation(), formField);
									}
								}
							}
						}
					}
				}
			}
		}
		FieldUsage<T> result = new FieldUsage<>();
		result.setField(formField);
		result.setName(formField.getName());
		result.setAnnountationEntries(annotationEntries);
		result.setFieldType(fieldType);
		result.setArray(isArray);
		result.setCollection(isCollection);
		return result;
	}

	/**
	 * Collects instance fields of the class and of every superclass, most derived first and
	 * private ones included; statics are skipped. The loop stops once getSuperclass returns null
	 * after Object.
	 */
	public static Collection<Field> getProperties(Class<?> type) {
		Collection<Field> fields = new ArrayList<>();
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			Field[] declaredFields = c.getDeclaredFields();
			for (Field declaredField : declaredFields) {
				int modifiers = declaredField.getModifiers();
				if (Modifier.isStatic(modifiers)) {
					continue;
				}
				fields.add(declaredField);
			}
		}

		return fields;
	}

	/**
	 * Finds the first field with that name, walking up from the most derived class; unlike
	 * getProperties, statics are included. Returns null if no class in the chain declares it.
	 */
	public static Field getProperty(Class<?> type, String name) {
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			Field[] declaredFields = c.getDeclaredFields();
			for (Field f : declaredFields) {
				if (f.getName().equals(name)) {
					return f;
				}
			}
		}
		return null;
	}

	/**
	 * Reads the stored form from the Struts session map. No session or no attribute gives null; a
	 * value of another type is logged as a warning and also gives null.
	 */
	public static FormStoreInterceptor.StoredForm getStoredForm() {
		Map<String, Object> session = ActionContext.getContext().getSession();
		if (session != null) {
			Object rawObject = session.get(FormStoreInterceptor.SESSION_STORED_FORM);
			if (rawObject != null) {
				if (rawObject instanceof FormStoreInterceptor.StoredForm) {
					return ((FormStoreInterceptor.StoredForm) rawObject);
				}
				LOG.warn("Session attribute is not a stored form " + " session attribute=" + FormStoreInterceptor.SESSION_STORED_FORM + "  value=" + rawObject);
			}
		}
		return null;
	}

	/**
	 * Component type of an array field, one level only: String[][] gives String[]. Non-array
	 * fields give null.
	 */
	public static <T> Class<T> getTypeFromArrayField(Field recipientField) {
		if (!recipientField.getType().isArray()) {
			return null;
		}
		return (Class<T>) recipientField.getType().getComponentType();
	}

	/**
	 * Resolves the element type of a parameterised collection field: List<String> gives String,
	 * List<List<Integer>> gives the raw List, and a wildcard or type variable such as List<?>
	 * gives null. Non-collection fields, Map included, give null, as does a collection type with
	 * other than one type argument.
	 */
	public static <T> Class<T> getTypeFromCollectionField(Field recipientField) {
		Class<?> recipientFieldClass = recipientField.getType();
		if (!Collection.class.isAssignableFrom(recipientFieldClass)) {
			return null;
		}
		Type[] recipientEntryTypes = ((ParameterizedType) recipientField.getGenericType()).getActualTypeArguments();
		if (recipientEntryTypes.length != 1) {
			return null;
		}
		if (recipientEntryTypes[0] instanceof Class<?>) {
			return ((Class<T>) recipientEntryTypes[0]);
		} else if (recipientEntryTypes[0] instanceof ParameterizedType) {
			return (Class<T>) ((ParameterizedType) recipientEntryTypes[0]).getRawType();
		} else {
			return null;
		}
	}

	/**
	 * Exact class lookup in the unmodifiable set of Custom annotations; a null argument gives
	 * false.
	 */
	public static <A extends Annotation> boolean isCustomAnnotationClass(Class<A> annotationClass) {
		return customAnnotations.contains(annotationClass);
	}

	/**
	 * Picks a concrete collection that can be assigned to the declared recipient type. The checks
	 * are ordered so a narrower interface is tested before a broader one it extends: TransferQueue
	 * before BlockingQueue, BlockingQueue and Deque before Queue, NavigableSet and SortedSet before
	 * Set. Types it does not recognise get an ArrayList.
	 */
	public static <T> Collection<T> makeCollectionForRecipient(Class<?> recipientClass) {
		// Example: a field declared as Collection matches none of the checks and gets an
		// ArrayList; one declared as LinkedList matches Deque first and gets a LinkedList; one
		// declared as TreeSet matches NavigableSet and gets a TreeSet.
		if (TransferQueue.class.isAssignableFrom(recipientClass)) {
			return new LinkedTransferQueue<>();
		}
		if (BlockingQueue.class.isAssignableFrom(recipientClass)) {
			return new LinkedBlockingQueue<>();
		}
		if (Deque.class.isAssignableFrom(recipientClass)) {
			return new LinkedList<>();
		}
		// List comes after Deque, so a type that is both, as LinkedList is, takes the Deque
		// branch; ArrayList or List itself lands here.
		if (List.class.isAssignableFrom(recipientClass)) {
			return new ArrayList<>();
		}
		if (NavigableSet.class.isAssignableFrom(recipientClass)) {
			return new TreeSet<>();
		}
		if (Queue.class.isAssignableFrom(recipientClass)) {
			return new LinkedList<>();
		}
		if (SortedSet.class.isAssignableFrom(recipientClass)) {
			return new TreeSet<>();
		}
		// Plain Set and HashSet land here; the sorted checks above take precedence for SortedSet
		// and NavigableSet types.
		if (Set.class.isAssignableFrom(recipientClass)) {
			return new HashSet<>();
		}
		return new ArrayList<>();
	}

}
