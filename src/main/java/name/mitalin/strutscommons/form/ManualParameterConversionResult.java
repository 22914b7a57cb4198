package name.mitalin.strutscommons.form;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Outcome of a form's manual parameter conversion. The form adds the names of the request
 * parameters it converted to the processed names, and those it could not convert to the failed
 * names; the validator then removes both from the leftover parameters and records the failed ones
 * as conversion errors.
 */
public class ManualParameterConversionResult {

    private Collection<String> processedParameterNames = new ArrayList<String>();
    private Collection<String> failedParameterNames = new ArrayList<String>();

    /**
     * Names of the parameters the form converted; never null
     * @return modifiable collection of parameter names
     */
    public Collection<String> getProcessedParameterNames() {
        return processedParameterNames;
    }

    /**
     * Names of the parameters the form failed to convert; never null
     * @return modifiable collection of parameter names
     */
    public Collection<String> getFailedParameterNames() {
        return failedParameterNames;
    }
}
