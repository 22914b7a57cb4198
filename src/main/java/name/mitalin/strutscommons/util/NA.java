/*
 * An empty serializable class with no members, which fits any type parameter bounded by
 * Serializable.
 */
package name.mitalin.strutscommons.util;

import java.io.Serializable;

public class NA implements Serializable {
	private static final long serialVersionUID = -4741436210221511854L;
}
