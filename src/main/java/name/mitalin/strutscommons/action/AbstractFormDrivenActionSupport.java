package name.mitalin.strutscommons.action;

import java.util.List;

import name.mitalin.strutscommons.form.Form;

/**
 * Base for actions driven by a form, which the subclass supplies through getModel. Validation of
 * the action runs the form's doValidate2 hook, and formValidationFailed tells whether that hook
 * reported errors.
 * 
 * @param <F>
 *            The form type.
 */
public abstract class AbstractFormDrivenActionSupport<F extends Form> extends AbstractViewActionSupport implements FormDriven<F> {

	private static final long serialVersionUID = -2254806718150823526L;

	private boolean formValidationFailed = false;

	/**
	 * Runs the form's doValidate2 with this action as both the receiver of its messages and the
	 * text provider. Subclasses that override validate should call this one.
	 */
	@Override
	public void validate() {
		int errorCount = getErrorCount();
		getModel().doValidate2(this, this);
		formValidationFailed = getErrorCount() > errorCount;
	}

	/**
	 * True when the form's doValidate2 added action or field errors during validate.
	 */
	@Override
	public boolean formValidationFailed() {
		return formValidationFailed;
	}

	private int getErrorCount() {
		int result = getActionErrors().size();
		for (List<String> fieldErrors : getFieldErrors().values()) {
			result += fieldErrors.size();
		}
		return result;
	}
}
