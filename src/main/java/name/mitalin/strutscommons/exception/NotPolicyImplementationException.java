package name.mitalin.strutscommons.exception;

/**
 * The class cannot be registered as a policy: it is an interface or abstract, or implements no
 * policy interface.
 */
public class NotPolicyImplementationException extends PolicyLookupRejectionException {
    private static final long serialVersionUID = -5283622617069473311L;

    public NotPolicyImplementationException(Class<?> policyClass) {
        super("Class is not a concrete implementation of a policy interface", policyClass);
    }
}
