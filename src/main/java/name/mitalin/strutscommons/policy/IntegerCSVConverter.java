package name.mitalin.strutscommons.policy;

import java.util.Collection;
import java.util.StringJoiner;
import java.util.regex.Pattern;

import name.mitalin.strutscommons.annotation.IntegerCSVConversion;
import name.mitalin.strutscommons.util.InterceptorCommonLibrary;

/**
 * Splits form text on the annotation's separator (a comma without annotation) into Integers,
 * each entry trimmed, in a collection fitting the recipient field's type. An empty entry becomes
 * null, which RequiredIntegerEntries rejects. Blank text gives an empty collection and an entry
 * that is not an integer makes the whole conversion a failure whose message the caller supplies.
 * Formatting joins the entries with the separator, a null entry as empty text.
 */
public class IntegerCSVConverter extends AbstractCollectionConverterSupport<IntegerCSVConversion, Integer> implements DefaultPolicy {
    @Override
    public ConversionResult<Integer> convert(String formValue, Class<?> collectionClass, Class<? extends Integer> entryClass) throws Exception {
        Collection<Integer> parsedValue = InterceptorCommonLibrary.makeCollectionForRecipient(collectionClass);
        if (formValue.trim().length() == 0) {
            return ConversionResult.makeSkippedCollectionResult(parsedValue);
        }
        for (String entry : formValue.split(Pattern.quote(getSeparator()), -1)) {
            String text = entry.trim();
            if (text.length() == 0) {
                parsedValue.add(null);
            } else {
                try {
                    parsedValue.add(Integer.valueOf(text));
                } catch (NumberFormatException e) {
                    return ConversionResult.makeFailureResult();
                }
            }
        }
        return ConversionResult.makeSuccessCollectionResult(parsedValue);
    }

    @Override
    public String format(Collection<Integer> value) throws Exception {
        StringJoiner result = new StringJoiner(getSeparator());
        for (Integer entry : value) {
            result.add(entry != null ? entry.toString() : "");
        }
        return result.toString();
    }

    @Override
    public Class<Integer> getRecipientClass() {
        return Integer.class;
    }

    private String getSeparator() {
        return getAnnotation() != null ? getAnnotation().separator() : ",";
    }
}
