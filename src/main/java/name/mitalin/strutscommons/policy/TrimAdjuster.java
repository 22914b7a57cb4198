/*
 * Returns the form string through String.trim(), which drops leading and trailing characters up to
 * U+0020.
 */
package name.mitalin.strutscommons.policy;

import name.mitalin.strutscommons.annotation.Trim;

public class TrimAdjuster extends AbstractAdjusterSupport<Trim> {
    @Override
    public String adjust(String formValue) throws Exception {
        return formValue.trim();
    }

    @Override
    public boolean getProcessNoValue() {
        return false;
    }
}
