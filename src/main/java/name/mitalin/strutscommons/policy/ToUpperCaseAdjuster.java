/*
 * Upper-cases the form string with String.toUpperCase(), whose rules follow the JVM default
 * locale.
 */
package name.mitalin.strutscommons.policy;

import name.mitalin.strutscommons.annotation.ToUpperCase;

public class ToUpperCaseAdjuster extends AbstractAdjusterSupport<ToUpperCase> {
    /**
     * A null formValue throws NullPointerException here.
     */
    @Override
    public String adjust(String formValue) throws Exception {
        return formValue.toUpperCase();
    }

    @Override
    public boolean getProcessNoValue() {
        return false;
    }
}
