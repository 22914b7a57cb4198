/*
 * Offers form formatting two ways: with no arguments, or given a PolicyLookup.
 */
package name.mitalin.strutscommons.util;

public interface FormFormatter {

	void formatForms();

	void formatForms(PolicyLookup policyLookup);
}
