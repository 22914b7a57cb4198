package name.mitalin.strutscommons.exception;

/**
 * The converter cannot become a default converter because it does not implement DefaultPolicy.
 */
public class ConverterNotDefaultException extends PolicyLookupRejectionException {
    private static final long serialVersionUID = -1046529740950375129L;

    public ConverterNotDefaultException(Class<?> policyClass) {
        super("Converter does not implement DefaultPolicy so cannot be a default converter", policyClass);
    }
}
