/*
 * Works on the given records through side effects only, since it returns void, and may throw any
 * exception. getLoadsDetails defaults to false.
 */
package name.mitalin.strutscommons.util;

import java.io.Serializable;
import java.util.Collection;

@FunctionalInterface
public interface PageExtensionAssembler<T extends Serializable> extends Serializable {

	void assemblePageExtensions(Collection<T> records) throws Exception;

	default boolean getLoadsDetails() {
		return false;
	}
}
