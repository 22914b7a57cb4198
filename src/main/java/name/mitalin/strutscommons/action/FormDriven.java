package name.mitalin.strutscommons.action;

import com.opensymphony.xwork2.ModelDriven;

import name.mitalin.strutscommons.form.Form;

/**
 * Indicates the presence of a form to provide for data entry. Extends the
 * ModelDriven interface with a method indicating whether a validation failure
 * has been thrown for the attached form.
 * 
 * @param <T>
 *            The form type.
 */
public interface FormDriven<T extends Form> extends ModelDriven<T> {
	/**
	 * True when validation of the attached form has failed, as opposed to validation of the action
	 * itself.
	 */
	boolean formValidationFailed();
}
