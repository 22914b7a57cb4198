package name.mitalin.strutscommons.exception;

/**
 * The policy is configured by a Custom* annotation. Those annotations name their policy class
 * themselves, so such a policy is never registered.
 */
public class CustomPolicyNotApplicableException extends PolicyLookupRejectionException {
    private static final long serialVersionUID = 3904377150926340842L;

    public CustomPolicyNotApplicableException(Class<?> policyClass) {
        super("Policy for a custom annotation cannot be registered", policyClass);
    }
}
