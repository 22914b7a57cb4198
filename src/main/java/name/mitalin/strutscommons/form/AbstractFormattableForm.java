package name.mitalin.strutscommons.form;

/**
 * Adds a formatting hook to the base form, and its default reports no errors.
 */
@SuppressWarnings("unused")
public abstract class AbstractFormattableForm extends AbstractForm implements FormattableForm {

    private static final long serialVersionUID = 1539462511152335910L;

    // Override to change behaviour
    /**
     * This is a hook method to allow the form to control its own formatting
     *
     * @return result object containing any generated errors that should be reported back to struts
     */
    @Override
    public FormatResult format() {
        // A fresh empty result per call means no errors by default and no shared state between
        // calls.
        return new FormatResult();
    }
}
