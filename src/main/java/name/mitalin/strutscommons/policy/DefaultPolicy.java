package name.mitalin.strutscommons.policy;

/**
 * Marker interface for default policies.
 */
public interface DefaultPolicy {
}
