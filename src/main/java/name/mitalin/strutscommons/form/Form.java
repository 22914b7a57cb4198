package name.mitalin.strutscommons.form;

import com.opensymphony.xwork2.TextProvider;
import com.opensymphony.xwork2.interceptor.ValidationAware;

import java.util.Map;

import name.mitalin.strutscommons.action.ValidationAware2;

/**
 * Joint interface class to consolidate the methods that the Form class provides
 */

public interface Form {

    /**
     * Override to change behaviour
     * Used to initialise values
     */
    void resetFields();

    /**
     * Use doValidate2 if possible
     * @see #doValidate2 (ValidationAware2, TextProvider)
     * @param action the action the form linked to, only allowed a reference to ValidaitonAware object, but can be used to report errors back to struts
     * @param textProvider a reference used to resolve messages from resource bundles
     */
    @Deprecated
    void doValidate(ValidationAware action, TextProvider textProvider);

    /**
     * @param action the action the form linked to, only allowed a reference to ValidaitonAware2 object, but can be used to report errors back to struts
     * @param textProvider a reference used to resolve messages from resource bundles
     */
    void doValidate2(ValidationAware2 action, TextProvider textProvider);

    /**
     * Override to change behaviour
     * Use to insert values into the map of unprocessed parameters
     * Allowing the manual setting of values in the form
     * use manualParameterConvert2 if possible
     * @see #manualParameterConvert2(Map, ValidationAware2, TextProvider)
     * @param unprocessedParameters the parameters the type conversion has not been run on or the field is not in the form
     * @param action only allowed a reference to ValidaitonAware object, but can be used to report errors back to struts
     * @param textProvider a reference used to resolve messages from resource bundles
     * @return null if no manual parameter conversion was run or the updated unprocessed parameters and errors if any
     */
    @Deprecated
    ManualParameterConversionResult manualParameterConvert(Map<String,String> unprocessedParameters, ValidationAware action, TextProvider textProvider);

    /**
     * Override to change behaviour
     * Use to insert values into the map of unprocessed parameters
     * Allowing the manual setting of values in the form
     * @param unprocessedParameters the parameters the type conversion has not been run on or the field is not in the form
     * @param action only allowed a reference to ValidaitonAware2 object, but can be used to report errors back to struts
     * @param textProvider a reference used to resolve messages from resource bundles
     * @return the updated unprocessed parameters and errors if any
     */
    ManualParameterConversionResult manualParameterConvert2(Map<String,String> unprocessedParameters, ValidationAware2 action, TextProvider textProvider);

}
