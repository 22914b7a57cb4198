/*
 * Copies each property of a record object into the same-named String, String array or String
 * collection property of a display object, formatting the values through converters. updateDisplay
 * pairs display fields with record fields by name and drops those marked DisableFormatting.
 * getDisplayFieldUsage then classifies each pair by field shape and converter source into a
 * DisplayFieldUsage. getDisplayFormatMode maps that usage to a DisplayFormatMode, and
 * updateDisplay dispatches to the matching processDisplayFieldUsage method, which reads the record
 * value by reflection, picks the annotated converter or a default from the PolicyLookup, and
 * writes the formatted result into the display field. The PolicyLookup is the only state shared
 * across calls, and formatInit fills it with the default instance before any lookup.
 */
package name.mitalin.strutscommons.util;

import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import name.mitalin.strutscommons.annotation.DisableFormatting;
import name.mitalin.strutscommons.policy.CollectionConverter;
import name.mitalin.strutscommons.policy.Converter;
import name.mitalin.strutscommons.util.InterceptorCommonLibrary.AnnotationEntries;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Null values will be handled in the following manner:
 *   The recipient field will be set to an empty array or an empty collection
 *   Zero formatted values are added to the collection
 *   An empty element is added to the array (i.e. length of array = length of
 *    incoming array and all entries are empty strings)
 *    
 * Use @DisableFormatting to exclude the (display) field from formatting. 
 */
public class DefaultDisplayFormatter implements DisplayFormatter {
  /**
   * Pairs a display field with the record field of the same name; built only by
   * getDisplayFieldSources, which never stores a null record field.
   */
  public static class DisplayFieldSource {
    private Field displayField;
    private Field recordField;

    public Field getDisplayField() {
      return displayField;
    }

    public Field getRecordField() {
      return recordField;
    }

    public void setDisplayField(Field displayField) {
      this.displayField = displayField;
    }

    public void setRecordField(Field recordField) {
      this.recordField = recordField;
    }
  }

  /**
   * @param <T> Type of the UNFORMATTED value
   */
  public static class DisplayFieldUsage<T> {
    /**
     * Converters taken from the display field's annotations; the process methods read them again
     * to choose between the annotated converter and a default lookup.
     */
    private AnnotationEntries<T> annountationEntries;
    private ConverterCategory converterCategory;
    /**
     * Element type of the record field: the component type for arrays, the collection's element
     * type for collections, otherwise the field's own type.
     */
    private Class<T> fieldType;
    private FieldCategory recordFieldCategory;
    private Field recordField;
    private String recordName;
    private FieldCategory displayFieldCategory;
    private Field displayField;
    private String displayName;

    public AnnotationEntries<T> getAnnountationEntries() {
      return annountationEntries;
    }

    public void setAnnountationEntries(AnnotationEntries<T> annountationEntries) {
      this.annountationEntries = annountationEntries;
    }

    public Class<T> getFieldType() {
      return fieldType;
    }

    public void setFieldType(Class<T> fieldType) {
      this.fieldType = fieldType;
    }

    public ConverterCategory getConverterCategory() {
      return converterCategory;
    }

    public void setConverterCategory(ConverterCategory converterCategory) {
      this.converterCategory = converterCategory;
    }

    public FieldCategory getRecordFieldCategory() {
      return recordFieldCategory;
    }

    public void setRecordFieldCategory(
        FieldCategory recordFieldCategory) {
      this.recordFieldCategory = recordFieldCategory;
    }

    public Field getRecordField() {
      return recordField;
    }

    public void setRecordField(Field recordField) {
      this.recordField = recordField;
    }

    public String getRecordName() {
      return recordName;
    }

    public void setRecordName(String recordName) {
      this.recordName = recordName;
    }

    public FieldCategory getDisplayFieldCategory() {
      return displayFieldCategory;
    }

    public void setDisplayFieldCategory(FieldCategory displayFieldCategory) {
      this.displayFieldCategory = displayFieldCategory;
    }

    public Field getDisplayField() {
      return displayField;
    }

    public void setDisplayField(Field displayField) {
      this.displayField = displayField;
    }

    public String getDisplayName() {
      return displayName;
    }

    public void setDisplayName(String displayName) {
      this.displayName = displayName;
    }
  }

  /**
   * DEFAULT means no converter annotation was found, so a converter is looked up from the
   * PolicyLookup by record field at processing time; SINGLE and COLLECTION name which annotated
   * converter decided the category.
   */
  public enum ConverterCategory {
    COLLECTION, DEFAULT, SINGLE
  }

  /**
   * Each constant except UNSUPPORTED is dispatched by updateDisplay to the
   * processDisplayFieldUsage method of the matching name; UNSUPPORTED leaves the display field
   * untouched.
   */
  public enum DisplayFormatMode {
    SINGLE_TO_SINGLE, SINGLE_TO_ARRAY, SINGLE_TO_COLLECTION, ARRAY_TO_SINGLE, ARRAY_TO_ARRAY,
    ARRAY_TO_COLLECTION, COLLECTION_TO_SINGLE, COLLECTION_TO_ARRAY, COLLECTION_TO_COLLECTION,
    OTHER1, OTHER2, OTHER3, OTHER4, OTHER5, OTHER6, OTHER7, OTHER8, OTHER9,
    OTHER10, UNSUPPORTED
  }

  /**
   * Shape of a field: arrays and Collection subtypes are classified and reduced to their element
   * type, anything else counts as SINGLE.
   */
  public enum FieldCategory {
    ARRAY, COLLECTION, SINGLE
  }

  private Logger LOG = LogManager.getLogger(DefaultDisplayFormatter.class);
  /**
   * Stays null until formatInit or setPolicyLookup runs; a lookup set before the first
   * updateDisplay is kept, because formatInit only fills a null value.
   */
  private PolicyLookup policyLookup = null;

  protected <T> boolean checkFieldClass(Class<?> conversionClass, Class<?> fieldClass) {
    return InterceptorCommonLibrary.checkFieldClass(conversionClass, fieldClass);
  }

  /**
   * Used as a stream filter in updateDisplay: returns false when the field carries
   * DisableFormatting, so that field is never paired or written.
   */
  protected boolean filterDisplayField(Field displayField) {
    boolean disableFound = false;

    for (Annotation annotation : displayField.getAnnotations()) {
      if (annotation instanceof DisableFormatting) {
        disableFound = true;
        break;
      }
    }

    return !disableFound;
  }

  /**
   * The default converter lookups pass policyLookup straight through, so this has to run before
   * any of them.
   */
  protected void formatInit() {
    if (policyLookup == null) {
      policyLookup = DefaultPolicyLookup.getInstance();
    }
  }

  /**
   * The converters found in these annotation entries take priority over every default lookup in
   * the process methods.
   */
  protected <T> AnnotationEntries<T> getAnnotationEntries(Field displayField, PolicyLookup policyLookup) {
    return InterceptorCommonLibrary.<T>getAnnotationEntries(displayField, policyLookup);
  }

  protected <T> CollectionConverter<?, T> getDefaultCollectionConverter(
      DisplayFieldUsage<T> displayFieldUsage) {
    // The default is looked up by the record field rather than the display field, so the result
    // depends on the record's declared type.
    return (CollectionConverter<?, T>) InterceptorCommonLibrary.getDefaultCollectionConverter(
        displayFieldUsage.getRecordField(), policyLookup);
  }

  protected <T> Converter<?, T> getDefaultConverter(DisplayFieldUsage<T> displayFieldUsage) {
    return (Converter<?, T>) InterceptorCommonLibrary.getDefaultConverter(
        displayFieldUsage.getRecordField(), policyLookup);
  }

  protected <T> Converter<?, T> getDefaultConverterFromArray(DisplayFieldUsage<T> displayFieldUsage) {
    return (Converter<?, T>) InterceptorCommonLibrary.getDefaultConverterFromArray(
        displayFieldUsage.getRecordField(), policyLookup);
  }

  protected <T> Converter<?, T> getDefaultConverterFromCollection(DisplayFieldUsage<T> displayFieldUsage) {
    return (Converter<?, T>) InterceptorCommonLibrary.getDefaultConverterFromCollection(
        displayFieldUsage.getRecordField(), policyLookup);
  }

  /**
   * Builds the list of name-matched pairs that updateDisplay formats one by one.
   */
  protected Collection<DisplayFieldSource> getDisplayFieldSources(
      Collection<Field> displayFields, Collection<Field> recordFields) {
    // Collectors.toMap throws IllegalStateException if two record fields share a name, which would
    // abort updateDisplay before any field is written.
    Map<String, Field> recordFieldLookup = recordFields.stream().collect(
        Collectors.toMap((f) -> f.getName(), (f) -> f));
    Collection<DisplayFieldSource> result = new ArrayList<>();

    // Iterates display fields, so the result keeps their order and drops any display field with no
    // same-named record field; record fields without a display counterpart are ignored.
    for (Field displayField : displayFields) {
      Field recordField = recordFieldLookup.get(displayField.getName());

      if (recordField != null) {
        DisplayFieldSource displayFieldSource = new DisplayFieldSource();

        displayFieldSource.setDisplayField(displayField);
        displayFieldSource.setRecordField(recordField);

        result.add(displayFieldSource);
      }
    }

    return result;
  }

  @SuppressWarnings("unchecked")
  protected <T> DisplayFieldUsage<T> getDisplayFieldUsage(Field recordField, Field displayField,
      PolicyLookup policyLookup) {
    // Starts as DEFAULT; an annotated collection converter makes it COLLECTION, and an annotated
    // single converter then overrides that to SINGLE, so a field carrying both is handled as
    // SINGLE.
    ConverterCategory converterCategory = ConverterCategory.DEFAULT;
    AnnotationEntries<T> annotationEntries = getAnnotationEntries(displayField,
        policyLookup);
    CollectionConverter<?, T> collectionConverter;

    if (annotationEntries.getCollectionConverter() != null) {
      collectionConverter = annotationEntries.getCollectionConverter().getCollectionConverter();
      converterCategory = ConverterCategory.COLLECTION;
    } else {
      collectionConverter = null;
    }

    Converter<?, T> converter;

    if (annotationEntries.getConverter() != null) {
      converter = annotationEntries.getConverter().getConverter();
      converterCategory = ConverterCategory.SINGLE;
    } else {
      converter = null;
    }

    FieldCategory displayFieldCategory;
    Class<?> displayType;

    // Reduces the display field to its element type: a List<String> field gives COLLECTION and
    // String, a String[] field gives ARRAY and String.
    if (displayField.getType().isArray()) {
      displayFieldCategory = FieldCategory.ARRAY;
      displayType = displayField.getType().getComponentType();
    } else if (Collection.class.isAssignableFrom(displayField.getType())) {
      displayFieldCategory = FieldCategory.COLLECTION;
      displayType = getTypeFromCollectionField(displayField);
    } else {
      displayFieldCategory = FieldCategory.SINGLE;
      displayType = displayField.getType();
    }

    // Only String-based display fields are formatted. A non-string field is skipped silently
    // unless it carries a converter annotation, in which case the mismatch is logged; either way
    // null tells updateDisplay to skip the pair.
    if (!String.class.isAssignableFrom(displayType)) {
      if (converterCategory == ConverterCategory.SINGLE
          || converterCategory == ConverterCategory.COLLECTION) {
        LOG.error("Annotated display fields must be a string, string array or string collection "
            + " display=" + displayField.getDeclaringClass().getName() + "  field=" + displayField.getName());
      }

      return null;
    }

    FieldCategory recordFieldCategory;
    Class<T> recordType;

    // Same classification for the record side; recordType becomes the usage's field type, which
    // the process methods use for their pass-through String check.
    if (recordField.getType().isArray()) {
      recordFieldCategory = FieldCategory.ARRAY;
      recordType = (Class<T>) recordField.getType().getComponentType();
    } else if (Collection.class.isAssignableFrom(recordField.getType())) {
      recordFieldCategory = FieldCategory.COLLECTION;
      recordType = getTypeFromCollectionField(recordField);
    } else {
      recordFieldCategory = FieldCategory.SINGLE;
      recordType = (Class<T>) recordField.getType();
    }

    boolean compatible;

    // Only annotated converters are checked against the record element type here; DEFAULT defers
    // to the lookups at processing time, which may find no converter at all.
    switch (converterCategory) {
      case COLLECTION:
        compatible = checkFieldClass(collectionConverter.getRecipientClass(), recordType);

        if (!compatible) {
          LOG.error("Annotation on display field does not match type of record field "
              + " display=" + displayField.getDeclaringClass().getName() + "  field=" + displayField.getName()
              + "  annotation=" + collectionConverter.getAnnotation().annotationType()
              + "  record=" + recordField.getDeclaringClass() + "  field=" + recordField.getName());

          return null;
        }
        break;
      case SINGLE:
        compatible = checkFieldClass(converter.getRecipientClass(), recordType);

        if (!compatible) {
          LOG.error("Annotation on display field does not match type of record field "
              + " display=" + displayField.getDeclaringClass().getName() + "  field=" + displayField.getName()
              + "  annotation=" + converter.getAnnotation().annotationType()
              + "  record=" + recordField.getDeclaringClass() + "  field=" + recordField.getName());

          return null;
        }
        break;
      default:
    }

    // The process methods rely on recordField, displayField, annountationEntries and fieldType all
    // being set on this result.
    DisplayFieldUsage<T> result = new DisplayFieldUsage<>();

    result.setAnnountationEntries(annotationEntries);
    result.setConverterCategory(converterCategory);
    result.setDisplayFieldCategory(displayFieldCategory);
    result.setDisplayField(displayField);
    result.setDisplayName(displayField.getName());
    result.setFieldType(recordType);
    result.setRecordFieldCategory(recordFieldCategory);
    result.setRecordField(recordField);
    result.setRecordName(recordField.getName());

    return result;
  }

  protected DisplayFormatMode getDisplayFormatMode(DisplayFieldUsage<?> displayFieldUsage) {
    // A table over record shape, display shape and converter category. For example a List<Date>
    // record with a String display and no annotation gives COLLECTION_TO_SINGLE, while a String[]
    // record with a String[] display and a single converter gives ARRAY_TO_ARRAY. A COLLECTION
    // converter is accepted only for a collection record shown as one string.
    switch (displayFieldUsage.getRecordFieldCategory()) {
      case ARRAY:
        switch (displayFieldUsage.getDisplayFieldCategory()) {
          case ARRAY:
            switch (displayFieldUsage.getConverterCategory()) {
              case COLLECTION:
                return DisplayFormatMode.UNSUPPORTED;
              case DEFAULT:
              case SINGLE:
                return DisplayFormatMode.ARRAY_TO_ARRAY;
            }
            break;
          case COLLECTION:
            switch (displayFieldUsage.getConverterCategory()) {
              case COLLECTION:
                return DisplayFormatMode.UNSUPPORTED;
              case DEFAULT:
              case SINGLE:
                return DisplayFormatMode.ARRAY_TO_COLLECTION;
            }
            break;
          case SINGLE:
            // An array record with a single display field is UNSUPPORTED in this table.
            return DisplayFormatMode.UNSUPPORTED;
        }
        break;
      case COLLECTION:
        switch (displayFieldUsage.getDisplayFieldCategory()) {
          case ARRAY:
            switch (displayFieldUsage.getConverterCategory()) {
              case COLLECTION:
                return DisplayFormatMode.UNSUPPORTED;
              case DEFAULT:
              case SINGLE:
                return DisplayFormatMode.COLLECTION_TO_ARRAY;
            }
            break;
          case COLLECTION:
            switch (displayFieldUsage.getConverterCategory()) {
              case COLLECTION:
                return DisplayFormatMode.UNSUPPORTED;
              case DEFAULT:
              case SINGLE:
                return DisplayFormatMode.COLLECTION_TO_COLLECTION;
            }
            break;
          case SINGLE:
            switch (displayFieldUsage.getConverterCategory()) {
              case COLLECTION:
              case DEFAULT:
                return DisplayFormatMode.COLLECTION_TO_SINGLE;
              // An element-wise converter cannot turn a whole collection into one string, so this
              // combination is refused.
              case SINGLE:
                return DisplayFormatMode.UNSUPPORTED;
            }
            break;
        }
        break;
      case SINGLE:
        switch (displayFieldUsage.getDisplayFieldCategory()) {
          // A single record value is only mapped to a single display field in this table.
          case ARRAY:
          case COLLECTION:
            return DisplayFormatMode.UNSUPPORTED;
          case SINGLE:
            switch (displayFieldUsage.getConverterCategory()) {
              case COLLECTION:
                return DisplayFormatMode.UNSUPPORTED;
              case DEFAULT:
              case SINGLE:
                return DisplayFormatMode.SINGLE_TO_SINGLE;
            }
            break;
        }
        break;
    }

    // Reached when an inner switch matches no case, so any combination not listed stays
    // UNSUPPORTED.
    return DisplayFormatMode.UNSUPPORTED;
  }

  protected Collection<Field> getProperties(Class<?> type) {
    return InterceptorCommonLibrary.getProperties(type);
  }

  protected <T> Class<T> getTypeFromCollectionField(Field collectionField) {
    return InterceptorCommonLibrary.getTypeFromCollectionField(collectionField);
  }

  /**
   * Called with the display field's declared type; Field.set later succeeds only if the returned
   * collection is assignable to that type.
   */
  protected <T> Collection<T> makeCollectionForRecipient(Class<?> recipientClass) {
    return InterceptorCommonLibrary.makeCollectionForRecipient(recipientClass);
  }

  protected <T> void processDisplayFieldUsageArrayToArray(Object record, Object display,
      DisplayFieldUsage<T> displayFieldUsage)
      throws Exception {
    // A null record or a null array leaves this list empty, which ends up as a zero-length display
    // array.
    List<T> unformattedValues = new ArrayList<>();

    if (record != null) {
      displayFieldUsage.getRecordField().setAccessible(true);

      Object rawValue = displayFieldUsage.getRecordField().get(record);

      if (rawValue != null) {
        int length = Array.getLength(rawValue);

        for (int i = 0; i < length; i++) {
          // Array.get boxes primitive elements, so an int[] record yields Integer values for the
          // converter.
          unformattedValues.add((T) Array.get(rawValue, i));
        }
      }
    }

    Converter<?, T> converter = null;

    // An annotated converter wins; otherwise the default for array record fields is requested from
    // the PolicyLookup.
    if (displayFieldUsage.getAnnountationEntries().getConverter() != null) {
      converter = displayFieldUsage.getAnnountationEntries().getConverter().getConverter();
    }

    if (converter == null) {
      converter = getDefaultConverterFromArray(displayFieldUsage);
    }

    Collection<String> formattedValues = new ArrayList<>();

    if (converter != null) {
      for (T unformattedValue : unformattedValues) {
        // Null elements become empty strings unless the converter asks to process missing values,
        // so positions stay aligned: {5, null} gives two entries, format(5) and "".
        if (unformattedValue == null && !converter.getProcessNoValue()) {
          formattedValues.add("");
        } else {
          String formattedValue = converter.format(unformattedValue);
          formattedValues.add(formattedValue);
        }
      }
    } else if (String.class.isAssignableFrom(displayFieldUsage.getFieldType())) {
      // Without any converter, string elements pass through and nulls become ""; a non-string
      // record with no converter leaves the list empty.
      for (T unformattedValue : unformattedValues) {
        if (unformattedValue != null) {
          String formattedValue = (String) unformattedValue;
          formattedValues.add(formattedValue);
        } else {
          formattedValues.add("");
        }
      }
    }

    // The list is copied into a String[] because Field.set needs a value of the display field's
    // exact array type.
    String[] finalValue = new String[formattedValues.size()];
    int i = 0;

    for (String formattedValue : formattedValues) {
      finalValue[i] = formattedValue;

      i++;
    }

    displayFieldUsage.getDisplayField().setAccessible(true);
    displayFieldUsage.getDisplayField().set(display, finalValue);
  }

  protected <T> void processDisplayFieldUsageArrayToCollection(Object record, Object display,
      DisplayFieldUsage<T> displayFieldUsage)
      throws Exception {
    List<T> unformattedValues = new ArrayList<>();

    if (record != null) {
      displayFieldUsage.getRecordField().setAccessible(true);

      Object rawValue = displayFieldUsage.getRecordField().get(record);

      if (rawValue != null) {
        int length = Array.getLength(rawValue);

        for (int i = 0; i < length; i++) {
          unformattedValues.add((T) Array.get(rawValue, i));
        }
      }
    }

    Converter<?, T> converter = null;

    if (displayFieldUsage.getAnnountationEntries().getConverter() != null) {
      converter = displayFieldUsage.getAnnountationEntries().getConverter().getConverter();
    }

    if (converter == null) {
      converter = getDefaultConverterFromArray(displayFieldUsage);
    }

    // The display collection is created before formatting and filled in element order; a null
    // record or array leaves it empty rather than null.
    Collection<String> finalValue = makeCollectionForRecipient(displayFieldUsage.getDisplayField()
        .getType());

    if (converter != null) {
      for (T unformattedValue : unformattedValues) {
        // Same null rule as the array variant: a null element adds "" unless getProcessNoValue is
        // true.
        if (unformattedValue == null && !converter.getProcessNoValue()) {
          finalValue.add("");
        } else {
          String formattedValue = converter.format(unformattedValue);
          finalValue.add(formattedValue);
        }
      }
    } else if (String.class.isAssignableFrom(displayFieldUsage.getFieldType())) {
      for (T unformattedValue : unformattedValues) {
        if (unformattedValue != null) {
          String formattedValue = (String) unformattedValue;
          finalValue.add(formattedValue);
        } else {
          finalValue.add("");
        }
      }
    }

    displayFieldUsage.getDisplayField().setAccessible(true);
    displayFieldUsage.getDisplayField().set(display, finalValue);
  }

  protected <T> void processDisplayFieldUsageArrayToSingle(Object record, Object display,
      DisplayFieldUsage<T> displayFieldUsage)
      throws Exception {
    List<T> unformattedValues = new ArrayList<>();

    if (record != null) {
      displayFieldUsage.getRecordField().setAccessible(true);

      Object rawValue = displayFieldUsage.getRecordField().get(record);

      if (rawValue != null) {
        int length = Array.getLength(rawValue);

        for (int i = 0; i < length; i++) {
          unformattedValues.add((T) Array.get(rawValue, i));
        }
      }
    }

    Converter<?, T> converter = null;

    if (displayFieldUsage.getAnnountationEntries().getConverter() != null) {
      converter = displayFieldUsage.getAnnountationEntries().getConverter().getConverter();
    }

    if (converter == null) {
      converter = getDefaultConverterFromArray(displayFieldUsage);
    }

    // Default result when there is no element, no usable converter, or a null first element that
    // the converter does not process.
    String finalValue = "";

    // Only the first element is formatted: for {5, 7} the display receives format(5) and 7 is
    // ignored.
    if (converter != null && unformattedValues.size() > 0) {
      T unformattedValue = unformattedValues.get(0);

      if (unformattedValue != null || converter.getProcessNoValue()) {
        finalValue = converter.format(unformattedValue);
      }
    } else if (unformattedValues.size() > 0 && String.class.isAssignableFrom(displayFieldUsage.getFieldType())) {
      T unformattedValue = unformattedValues.get(0);

      if (unformattedValue != null) {
        finalValue = (String) unformattedValue;
      }
    }

    displayFieldUsage.getDisplayField().setAccessible(true);
    displayFieldUsage.getDisplayField().set(display, finalValue);
  }

  protected <T> void processDisplayFieldUsageCollectionToArray(Object record, Object display,
      DisplayFieldUsage<T> displayFieldUsage)
      throws Exception {
    Collection<T> unformattedValues;

    if (record != null) {
      displayFieldUsage.getRecordField().setAccessible(true);
      // The record field is cast to Collection<T> without checks; a null collection is handled
      // like a missing record.
      unformattedValues = (Collection<T>) displayFieldUsage.getRecordField().get(record);
    } else {
      unformattedValues = null;
    }

    Converter<?, T> converter = null;

    if (displayFieldUsage.getAnnountationEntries().getConverter() != null) {
      converter = displayFieldUsage.getAnnountationEntries().getConverter().getConverter();
    }

    if (converter == null) {
      // The default lookup here uses the collection variant, still keyed on the record field.
      converter = getDefaultConverterFromCollection(displayFieldUsage);
    }

    Collection<String> formattedValues = new ArrayList<>();

    // Both branches need a non-null collection; otherwise formattedValues stays empty and the
    // display receives a zero-length array.
    if (converter != null && unformattedValues != null) {
      for (T unformattedValue : unformattedValues) {
        if (unformattedValue == null && !converter.getProcessNoValue()) {
          formattedValues.add("");
        } else {
          String formattedValue = converter.format(unformattedValue);
          formattedValues.add(formattedValue);
        }
      }
    } else if (unformattedValues != null && String.class.isAssignableFrom(displayFieldUsage.getFieldType())) {
      for (T unformattedValue : unformattedValues) {
        if (unformattedValue != null) {
          String formattedValue = (String) unformattedValue;
          formattedValues.add(formattedValue);
        } else {
          formattedValues.add("");
        }
      }
    }

    // Copied into a String[] so Field.set gets the display field's exact array type.
    String[] finalValue = new String[formattedValues.size()];
    int i = 0;

    for (String formattedValue : formattedValues) {
      finalValue[i] = formattedValue;

      i++;
    }

    displayFieldUsage.getDisplayField().setAccessible(true);
    displayFieldUsage.getDisplayField().set(display, finalValue);
  }

  protected <T> void processDisplayFieldUsageCollectionToCollection(Object record, Object display,
      DisplayFieldUsage<T> displayFieldUsage)
      throws Exception {
    Collection<T> unformattedValues;

    if (record != null) {
      displayFieldUsage.getRecordField().setAccessible(true);
      unformattedValues = (Collection<T>) displayFieldUsage.getRecordField().get(record);
    } else {
      unformattedValues = null;
    }

    Converter<?, T> converter = null;

    if (displayFieldUsage.getAnnountationEntries().getConverter() != null) {
      converter = displayFieldUsage.getAnnountationEntries().getConverter().getConverter();
    }

    if (converter == null) {
      converter = getDefaultConverterFromCollection(displayFieldUsage);
    }

    // Entries are added in the record collection's iteration order, one per element, with "" for
    // skipped nulls.
    Collection<String> finalValue = makeCollectionForRecipient(displayFieldUsage.getDisplayField()
        .getType());

    if (converter != null && unformattedValues != null) {
      for (T unformattedValue : unformattedValues) {
        if (unformattedValue == null && !converter.getProcessNoValue()) {
          finalValue.add("");
        } else {
          String formattedValue = converter.format(unformattedValue);
          finalValue.add(formattedValue);
        }
      }
    } else if (unformattedValues != null && String.class.isAssignableFrom(displayFieldUsage.getFieldType())) {
      // Without a converter, string elements are copied and nulls become ""; a non-string record
      // leaves the display collection empty.
      for (T unformattedValue : unformattedValues) {
        if (unformattedValue != null) {
          String formattedValue = (String) unformattedValue;
          finalValue.add(formattedValue);
        } else {
          finalValue.add("");
        }
      }
    }

    displayFieldUsage.getDisplayField().setAccessible(true);
    displayFieldUsage.getDisplayField().set(display, finalValue);
  }

  protected <T> void processDisplayFieldUsageCollectionToSingle(Object record, Object display,
      DisplayFieldUsage<T> displayFieldUsage)
      throws Exception {
    Collection<T> unformattedValue;

    if (record != null) {
      displayFieldUsage.getRecordField().setAccessible(true);
      unformattedValue = (Collection<T>) displayFieldUsage.getRecordField().get(record);
    } else {
      unformattedValue = null;
    }

    // A CollectionConverter formats the whole collection into one string, unlike the element-wise
    // Converter used by the other modes.
    CollectionConverter<?, T> collectionConverter = null;

    if (displayFieldUsage.getAnnountationEntries().getCollectionConverter() != null) {
      collectionConverter = displayFieldUsage.getAnnountationEntries()
          .getCollectionConverter().getCollectionConverter();
    }

    if (collectionConverter == null) {
      collectionConverter = getDefaultCollectionConverter(displayFieldUsage);
    }

    String formattedValue;

    if (collectionConverter != null) {
      // Null and empty collections both count as no value: an empty list gives "" unless the
      // converter processes missing values, in which case format receives the list, or null,
      // itself.
      if ((unformattedValue == null || unformattedValue.size() <= 0) && !collectionConverter.getProcessNoValue()) {
        formattedValue = "";
      } else {
        formattedValue = collectionConverter.format(unformattedValue);
      }
    } else {
      // With no collection converter at all the display gets "", never a raw value.
      formattedValue = "";
    }

    displayFieldUsage.getDisplayField().setAccessible(true);
    displayFieldUsage.getDisplayField().set(display, formattedValue);
  }

  protected <T> void processDisplayFieldUsageOther1(Object record, Object display,
      DisplayFieldUsage<T> displayFieldUsage)
      throws Exception {
  }

  protected <T> void processDisplayFieldUsageOther10(Object record, Object display,
      DisplayFieldUsage<T> displayFieldUsage)
      throws Exception {
  }

  protected <T> void processDisplayFieldUsageOther2(Object record, Object display,
      DisplayFieldUsage<T> displayFieldUsage)
      throws Exception {
  }

  protected <T> void processDisplayFieldUsageOther3(Object record, Object display,
      DisplayFieldUsage<T> displayFieldUsage)
      throws Exception {
  }

  protected <T> void processDisplayFieldUsageOther4(Object record, Object display,
      DisplayFieldUsage<T> displayFieldUsage)
      throws Exception {
  }

  protected <T> void processDisplayFieldUsageOther5(Object record, Object display,
      DisplayFieldUsage<T> displayFieldUsage)
      throws Exception {
  }

  protected <T> void processDisplayFieldUsageOther6(Object record, Object display,
      DisplayFieldUsage<T> displayFieldUsage)
      throws Exception {
  }

  protected <T> void processDisplayFieldUsageOther7(Object record, Object display,
      DisplayFieldUsage<T> displayFieldUsage)
      throws Exception {
  }

  protected <T> void processDisplayFieldUsageOther8(Object record, Object display,
      DisplayFieldUsage<T> displayFieldUsage)
      throws Exception {
  }

  protected <T> void processDisplayFieldUsageOther9(Object record, Object display,
      DisplayFieldUsage<T> displayFieldUsage)
      throws Exception {
  }

  protected <T> void processDisplayFieldUsageSingleToArray(Object record, Object display,
      DisplayFieldUsage<T> displayFieldUsage)
      throws Exception {
    T unformattedValue;

    if (record != null) {
      displayFieldUsage.getRecordField().setAccessible(true);
      // Field.get boxes a primitive record field, so T is the wrapper type here.
      unformattedValue = (T) displayFieldUsage.getRecordField().get(record);
    } else {
      unformattedValue = null;
    }

    Converter<?, T> converter = null;

    if (displayFieldUsage.getAnnountationEntries().getConverter() != null) {
      converter = displayFieldUsage.getAnnountationEntries().getConverter().getConverter();
    }

    if (converter == null) {
      converter = getDefaultConverter(displayFieldUsage);
    }

    String formattedValue;

    // A null value gives "" unless the converter processes missing values, in which case format is
    // called with null.
    if (converter != null) {
      if (unformattedValue == null && !converter.getProcessNoValue()) {
        formattedValue = "";
      } else {
        formattedValue = converter.format(unformattedValue);
      }
    } else {
      // Pass-through checks the runtime class of the value rather than the declared record type.
      if (unformattedValue != null && String.class.isAssignableFrom(unformattedValue.getClass())) {
        formattedValue = (String) unformattedValue;
      } else {
        formattedValue = "";
      }
    }

    String[] finalValue;

    // An empty formatted string, whether from a null value or returned by the converter, yields a
    // zero-length array instead of {""}.
    if (formattedValue.length() > 0) {
      finalValue = new String[1];
      finalValue[0] = formattedValue;
    } else {
      finalValue = new String[0];
    }

    displayFieldUsage.getDisplayField().setAccessible(true);
    displayFieldUsage.getDisplayField().set(display, finalValue);
  }

  protected <T> void processDisplayFieldUsageSingleToCollection(Object record, Object display,
      DisplayFieldUsage<T> displayFieldUsage)
      throws Exception {
    T unformattedValue;

    if (record != null) {
      displayFieldUsage.getRecordField().setAccessible(true);
      unformattedValue = (T) displayFieldUsage.getRecordField().get(record);
    } else {
      unformattedValue = null;
    }

    Converter<?, T> converter = null;

    if (displayFieldUsage.getAnnountationEntries().getConverter() != null) {
      converter = displayFieldUsage.getAnnountationEntries().getConverter().getConverter();
    }

    if (converter == null) {
      converter = getDefaultConverter(displayFieldUsage);
    }

    String formattedValue;

    if (converter != null) {
      if (unformattedValue == null && !converter.getProcessNoValue()) {
        formattedValue = "";
      } else {
        formattedValue = converter.format(unformattedValue);
      }
    } else {
      if (unformattedValue != null && String.class.isAssignableFrom(unformattedValue.getClass())) {
        formattedValue = (String) unformattedValue;
      } else {
        formattedValue = "";
      }
    }

    // The display collection gets at most one entry.
    Collection<String> finalValue = makeCollectionForRecipient(displayFieldUsage.getDisplayField()
        .getType());

    // As with the array variant, only a non-empty string is added, so a null value leaves the
    // collection empty.
    if (formattedValue.length() > 0) {
      finalValue.add(formattedValue);
    }

    displayFieldUsage.getDisplayField().setAccessible(true);
    displayFieldUsage.getDisplayField().set(display, finalValue);
  }

  protected <T> void processDisplayFieldUsageSingleToSingle(Object record, Object display,
      DisplayFieldUsage<T> displayFieldUsage)
      throws Exception {
    T unformattedValue;

    if (record != null) {
      displayFieldUsage.getRecordField().setAccessible(true);
      unformattedValue = (T) displayFieldUsage.getRecordField().get(record);
    } else {
      unformattedValue = null;
    }

    Converter<?, T> converter = null;

    if (displayFieldUsage.getAnnountationEntries().getConverter() != null) {
      converter = displayFieldUsage.getAnnountationEntries().getConverter().getConverter();
    }

    if (converter == null) {
      converter = getDefaultConverter(displayFieldUsage);
    }

    String formattedValue;

    // An annotated or default converter formats the value; a null value gives "" unless the
    // converter processes missing values.
    if (converter != null) {
      if (unformattedValue == null && !converter.getProcessNoValue()) {
        formattedValue = "";
      } else {
        formattedValue = converter.format(unformattedValue);
      }
    } else {
      // Pass-through tests the declared record type, so a String record field is copied as is, and
      // any other type without a converter gives "".
      if (unformattedValue != null && String.class.isAssignableFrom(displayFieldUsage.getFieldType())) {
        formattedValue = (String) unformattedValue;
      } else {
        formattedValue = "";
      }
    }

    // The display field is written even when the result is "", so a stale display value is always
    // replaced.
    displayFieldUsage.getDisplayField().setAccessible(true);
    displayFieldUsage.getDisplayField().set(display, formattedValue);
  }

  protected <T> void processDisplayFieldUsageUnsupported(Object record, Object display,
      DisplayFieldUsage<T> displayFieldUsage)
      throws Exception {
  }

  public PolicyLookup getPolicyLookup() {
    return policyLookup;
  }

  /**
   * Replaces the lookup used for default converters; set it before updateDisplay, because
   * formatInit keeps any non-null value.
   */
  public void setPolicyLookup(PolicyLookup policyLookup) {
    this.policyLookup = policyLookup;
  }

  /**
   * recordClass is passed separately so that record may be null; each supported display field then
   * receives an empty value, or whatever a converter that processes missing values returns for
   * null. display must not be null, since its class supplies the display properties.
   */
  @Override
  public void updateDisplay(Class<?> recordClass, Object record, Object display) {
    // Ensures policyLookup is set before it is passed to getDisplayFieldUsage below.
    formatInit();

    Collection<Field> recordFields = getProperties(recordClass);
    Collection<Field> displayFields = getProperties(display.getClass());

    displayFields = displayFields.stream().filter(this::filterDisplayField).collect(Collectors.toList());

    Collection<DisplayFieldSource> displayFieldSources = getDisplayFieldSources(displayFields,
        recordFields);

    for (DisplayFieldSource displayFieldSource : displayFieldSources) {
      Field displayField = displayFieldSource.getDisplayField();
      Field recordField = displayFieldSource.getRecordField();
      // Only used in the failure log message, so a failed field can be traced to its value.
      Object unformattedValue = null;

      try {
        // A null usage means the pair was rejected, for a non-string display field or a mismatched
        // annotation, and nothing is written for it.
        DisplayFieldUsage<?> displayFieldUsage = getDisplayFieldUsage(recordField, displayField,
            policyLookup);

        if (displayFieldUsage != null) {
          // Reads the value once, only for logging; with no record the logged value is an empty
          // string.
          if (record != null) {
            displayFieldUsage.getRecordField().setAccessible(true);
            unformattedValue = displayFieldUsage.getRecordField().get(record);
          } else {
            unformattedValue = "";
          }

          // Each mode calls its own overridable method, so a subclass can change one conversion
          // without touching the others; UNSUPPORTED writes nothing.
          switch (getDisplayFormatMode(displayFieldUsage)) {
            case ARRAY_TO_ARRAY:
              processDisplayFieldUsageArrayToArray(record, display, displayFieldUsage);
              break;
            case ARRAY_TO_COLLECTION:
              processDisplayFieldUsageArrayToCollection(record, display, displayFieldUsage);
              break;
            case ARRAY_TO_SINGLE:
              processDisplayFieldUsageArrayToSingle(record, display, displayFieldUsage);
              break;
            case COLLECTION_TO_ARRAY:
              processDisplayFieldUsageCollectionToArray(record, display, displayFieldUsage);
              break;
            case COLLECTION_TO_COLLECTION:
              processDisplayFieldUsageCollectionToCollection(record, display, displayFieldUsage);
              break;
            case COLLECTION_TO_SINGLE:
              processDisplayFieldUsageCollectionToSingle(record, display, displayFieldUsage);
              break;
            case OTHER1:
              processDisplayFieldUsageOther1(record, display, displayFieldUsage);
              break;
            case OTHER10:
              processDisplayFieldUsageOther10(record, display, displayFieldUsage);
              break;
            case OTHER2:
              processDisplayFieldUsageOther2(record, display, displayFieldUsage);
              break;
            case OTHER3:
              processDisplayFieldUsageOther3(record, display, displayFieldUsage);
              break;
            case OTHER4:
              processDisplayFieldUsageOther4(record, display, displayFieldUsage);
              break;
            case OTHER5:
              processDisplayFieldUsageOther5(record, display, displayFieldUsage);
              break;
            case OTHER6:
              processDisplayFieldUsageOther6(record, display, displayFieldUsage);
              break;
            case OTHER7:
              processDisplayFieldUsageOther7(record, display, displayFieldUsage);
              break;
            case OTHER8:
              processDisplayFieldUsageOther8(record, display, displayFieldUsage);
              break;
            case OTHER9:
              processDisplayFieldUsageOther9(record, display, displayFieldUsage);
              break;
            case SINGLE_TO_ARRAY:
              processDisplayFieldUsageSingleToArray(record, display, displayFieldUsage);
              break;
            case SINGLE_TO_COLLECTION:
              processDisplayFieldUsageSingleToCollection(record, display, displayFieldUsage);
              break;
            case SINGLE_TO_SINGLE:
              processDisplayFieldUsageSingleToSingle(record, display, displayFieldUsage);
              break;
            case UNSUPPORTED:
            default:
              break;
          }
        }
      } catch (IllegalArgumentException | IllegalAccessException e) {
        // Reflection errors are logged per field and the loop continues, so one bad field does not
        // stop the others from being formatted.
        LOG.error("Security violation when accessing record or setting display  "
            + " display=" + display.getClass() + "  field=" + displayField.getName()
            + "  record=" + recordClass + "  field=" + recordField.getName(), e);
      } catch (Exception e) {
        // Any other failure, such as a converter throwing, is also logged per field along with the
        // value read above.
        LOG.error("Formatter failed  "
            + " display=" + display.getClass() + "  field=" + displayField.getName()
            + "  value=" + unformattedValue, e);
      }
    }
  }
}
