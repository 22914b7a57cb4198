package name.mitalin.strutscommons.util;

public interface DisplayFormatter {

	/**
	 * Record and display are typed Object, so nothing is checked at compile time.
	 */
	void updateDisplay(Class<?> recordClass, Object record, Object display);
}
