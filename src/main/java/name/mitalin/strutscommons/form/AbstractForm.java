package name.mitalin.strutscommons.form;

import com.opensymphony.xwork2.TextProvider;
import com.opensymphony.xwork2.interceptor.ValidationAware;

import java.io.Serializable;
import java.util.Map;

import name.mitalin.strutscommons.action.ValidationAware2;

/**
 * Base form whose hooks all do nothing, so a subclass overrides only the steps it needs.
 */
public abstract class AbstractForm implements Form, Serializable {

    private static final long serialVersionUID = -7073882751478034447L;

    public AbstractForm() {
        // Runs from the constructor, so an override executes before the subclass's own field
        // initialisers, and any values it sets there can be overwritten by them.
        this.resetFields();
    }

    // Override to change behaviour
    @Override
    public void resetFields() {
    }

    /**
     * use doValidate2 if possible
     * Deprecated
     * @see name.mitalin.strutscommons.form.AbstractForm#doValidate2(ValidationAware2, TextProvider)
     * Override to change behaviour
     * @param action Reference to the ValidationAware object, so that validation errors can be added back to struts
     * @param textProvider Pass through to resolve i18n references
     */
    @Deprecated
    @Override
    public void doValidate(ValidationAware action, TextProvider textProvider) {
    }

    /**
     * Override to change behaviour
     * @param action Reference to the ValidationAware2 object, so that validation errors can be added back to struts
     * @param textProvider Pass through to resolve i18n references
     */
    @Override
    public void doValidate2(ValidationAware2 action, TextProvider textProvider) {
    }

    /**
     * Override to change behaviour
     * Use to insert values into the map of unprocessed parameters
     * Allowing the manual setting of values in the form
     *
     * use manualParameterConvert2 if possible
     * @see name.mitalin.strutscommons.form.AbstractForm#manualParameterConvert2(Map, ValidationAware2, TextProvider)
     * @param unprocessedParameters the parameters the type conversion has not been run on or the field is not in the form
     * @param action only allowed a reference to ValidaitonAware object, but can be used to report errors back to struts
     * @param textProvider a reference used to resolve messages from resource bundles
     * @return null if no manual parameter conversion was run or the updated unprocessed parameters and errors if any
     */
    @Override
    public ManualParameterConversionResult manualParameterConvert(Map<String,String> unprocessedParameters, ValidationAware action, TextProvider textProvider) {
        // Null here means no manual conversion was run, unlike the non-null default of the newer
        // hook.
        return null;
    }

    /**
     * Override to change behaviour
     * Use to insert values into the map of unprocessed parameters
     * Allowing the manual setting of values in the form
     *
     * @param unprocessedParameters the parameters the type conversion has not been run on or the field is not in the form
     * @param action only allowed a reference to ValidaitonAware2 object, but can be used to report errors back to struts
     * @param textProvider a reference used to resolve messages from resource bundles
     * @return an empty result by default, otherwise the updated unprocessed parameters and errors if any
     */
    @Override
    public ManualParameterConversionResult manualParameterConvert2(Map<String,String> unprocessedParameters, ValidationAware2 action, TextProvider textProvider) {
        // Returns an empty result rather than null, so callers of this hook need no null check.
        return new ManualParameterConversionResult();
    }
}
