package name.mitalin.strutscommons.form;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Outcome of a form formatting itself. The form puts the formatted text of each single-valued
 * field, and the formatted texts of each multi-valued field, under the field's name.
 */
public class FormatResult {

    private Map<String, String> formattedSingleFieldValues = new HashMap<String, String>();
    private Map<String, List<String>> formattedMultipleFieldValues = new HashMap<String, List<String>>();

    /**
     * Formatted text by field name for single-valued fields; never null
     * @return modifiable map of field name to formatted text
     */
    public Map<String, String> getFormattedSingleFieldValues() {
        return formattedSingleFieldValues;
    }

    /**
     * Formatted texts by field name for multi-valued fields; never null
     * @return modifiable map of field name to formatted texts
     */
    public Map<String, List<String>> getFormattedMultipleFieldValues() {
        return formattedMultipleFieldValues;
    }
}
