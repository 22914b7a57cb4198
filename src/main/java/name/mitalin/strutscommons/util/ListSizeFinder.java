/*
 * A serializable lambda type that returns an int size for a model, and may throw any exception.
 */
package name.mitalin.strutscommons.util;

import java.io.Serializable;

@FunctionalInterface
public interface ListSizeFinder<M extends Serializable> extends Serializable {

	int getSize(M model) throws Exception;
}
