package name.mitalin.strutscommons.policy;

import java.util.Collection;
import java.util.regex.Pattern;

import name.mitalin.strutscommons.annotation.StringCSVConversion;
import name.mitalin.strutscommons.util.InterceptorCommonLibrary;

/**
 * Splits form text on the annotation's separator (a comma without annotation) into Strings, each
 * trimmed unless the annotation's trim is false, in a collection fitting the recipient field's
 * type. Blank text gives an empty collection. Formatting joins the entries with the separator.
 */
public class StringCSVConverter extends AbstractCollectionConverterSupport<StringCSVConversion, String> implements DefaultPolicy {
    @Override
    public ConversionResult<String> convert(String formValue, Class<?> collectionClass, Class<? extends String> entryClass) throws Exception {
        Collection<String> parsedValue = InterceptorCommonLibrary.makeCollectionForRecipient(collectionClass);
        if (formValue.trim().length() == 0) {
            return ConversionResult.makeSkippedCollectionResult(parsedValue);
        }
        boolean trim = getAnnotation() != null ? getAnnotation().trim() : true;
        for (String entry : formValue.split(Pattern.quote(getSeparator()), -1)) {
            parsedValue.add(trim ? entry.trim() : entry);
        }
        return ConversionResult.makeSuccessCollectionResult(parsedValue);
    }

    @Override
    public String format(Collection<String> value) throws Exception {
        return String.join(getSeparator(), value);
    }

    @Override
    public Class<String> getRecipientClass() {
        return String.class;
    }

    private String getSeparator() {
        return getAnnotation() != null ? getAnnotation().separator() : ",";
    }
}
