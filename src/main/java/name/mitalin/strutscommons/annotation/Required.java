package name.mitalin.strutscommons.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Specifies that the annotated field is required.
 */
@Documented
@Inherited
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Required {
	
	/**
	 * How a message is reported, shared by the other annotations.
	 */
	enum MessageType {
		/**
		 * MessageType is shared by every message-bearing annotation in this package, and each one
		 * uses DEFAULT as its default messageType(). Renaming or removing DEFAULT breaks all those
		 * declarations, and renaming any other constant breaks any field annotated with it.
		 */
		DEFAULT, ERROR, FIELD, IGNORE, LOG_DEBUG, LOG_ERROR, LOG_INFO, LOG_TRACE, LOG_WARN, MESSAGE, WARNING;
	}
	
	/**
	 * Message key for the resource bundle. Will defer to field name / default message key if not set
	 */
	String messageKey() default "";
	
	/**
	 * Message for the error condition. Will defer to key / default message if not set
	 */
	String message() default "";
	
	/**
	 * Message type e.g. error or warning message.
	 */
	MessageType messageType() default MessageType.DEFAULT;

	/**
	 * Once short-circuit has occurred, processing for the field stops.
	 */
	boolean shortCircuit() default true;
}
