/*
 * A serializable lambda type that returns the key of type K for an item of type V.
 */
package name.mitalin.strutscommons.util;

import java.io.Serializable;

@FunctionalInterface
public interface KeyExtractor<K extends Serializable, V extends Serializable> extends Serializable {

	K getKey(V item);
}
