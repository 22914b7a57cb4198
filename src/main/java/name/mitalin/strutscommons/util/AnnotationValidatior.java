/*
 * Declares one parameterless validation step that returns nothing and throws no checked exception.
 */
package name.mitalin.strutscommons.util;

public interface AnnotationValidatior {

	void validate();
}
