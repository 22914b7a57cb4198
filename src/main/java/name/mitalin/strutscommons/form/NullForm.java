/*
 * Form that does nothing: it overrides reset and the deprecated validation hook with empty bodies
 * and inherits every other AbstractForm default unchanged.
 */
package name.mitalin.strutscommons.form;

import com.opensymphony.xwork2.TextProvider;
import com.opensymphony.xwork2.interceptor.ValidationAware;

public class NullForm extends AbstractForm {

    private static final long serialVersionUID = 2555697879685013477L;

    @Override
    public void resetFields() {
        // do nothing
    }

    @Override
    public void doValidate(ValidationAware action, TextProvider textProvider) {
        // do nothing
    }
}
