package name.mitalin.strutscommons.exception;

/**
 * Thrown when a policy lookup refuses to register a policy class. The message names the policy
 * class after the given reason.
 */
public class PolicyLookupRejectionException extends Exception {
    private static final long serialVersionUID = 2719470839140585716L;

    public PolicyLookupRejectionException(String message, Class<?> policyClass) {
        super(message + "  policy class=" + policyClass);
    }
}
