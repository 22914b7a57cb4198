package name.mitalin.strutscommons.util;

public interface DisplayFormatter {

	/**
	 * Form and model are typed Object, so nothing is checked at compile time.
	 */
	void updateDisplay(Class<?> intrface, Object form, Object model);
}
