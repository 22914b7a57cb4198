package name.mitalin.strutscommons.form;

/**
 * A form that can take part in its own formatting step.
 */
public interface FormattableForm extends Form {
    /**
     * Hook to allow the form to control its own formatting
     * @return result holding the formatted values to show, by field name
     */
    FormatResult format();
}
