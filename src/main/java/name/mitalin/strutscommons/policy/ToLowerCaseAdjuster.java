/*
 * Lower-cases the form string with String.toLowerCase(), whose rules follow the JVM default
 * locale.
 */
package name.mitalin.strutscommons.policy;

import name.mitalin.strutscommons.annotation.ToLowerCase;

public class ToLowerCaseAdjuster extends AbstractAdjusterSupport<ToLowerCase> {
    /**
     * A null formValue throws NullPointerException here.
     */
    @Override
    public String adjust(String formValue) throws Exception {
        return formValue.toLowerCase();
    }

    @Override
    public boolean getProcessNoValue() {
        return false;
    }
}
