package name.mitalin.strutscommons.action;

import org.apache.logging.log4j.Logger;

/**
 * Defines extending classes as having a Log4j logger accessible as an instance
 * property.
 */
public interface LoggingAware {
	/**
	 * Returns the Log4j logger for the implementing class's messages.
	 */
	Logger getLogger();
}
