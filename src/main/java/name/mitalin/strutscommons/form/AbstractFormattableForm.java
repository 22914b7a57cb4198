package name.mitalin.strutscommons.form;

/**
 * Adds a formatting hook to the base form, and its default adds no formatted values.
 */
@SuppressWarnings("unused")
public abstract class AbstractFormattableForm extends AbstractForm implements FormattableForm {

    private static final long serialVersionUID = 1539462511152335910L;

    // Override to change behaviour
    /**
     * This is a hook method to allow the form to control its own formatting
     *
     * @return result holding the formatted values to show, by field name
     */
    @Override
    public FormatResult format() {
        // A fresh empty result per call means no formatted values by default and no shared state
        // between calls.
        return new FormatResult();
    }
}
