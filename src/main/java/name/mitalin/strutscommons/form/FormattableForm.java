package name.mitalin.strutscommons.form;

/**
 * A form that can take part in its own formatting step.
 */
public interface FormattableForm extends Form {
    /**
     * Hook to allow the form to control its own formatting
     * @return result object containing any generated errors that should be reported back to struts
     */
    FormatResult format();
}
