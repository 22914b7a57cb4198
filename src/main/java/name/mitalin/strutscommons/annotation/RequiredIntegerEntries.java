package name.mitalin.strutscommons.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Specifies that the integer entries of the annotated field are required.
 */
@Documented
@Inherited
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface RequiredIntegerEntries {

	/**
	 * Message key for the resource bundle. Will defer to field name / default message key if not set
	 */
	String messageKey() default "";

	/**
	 * Message for the error condition. Will defer to key / default message if not set
	 */
	String message() default "";

	/**
	 * Message type e.g. error, warning or ignore.
	 */
	Required.MessageType messageType() default Required.MessageType.DEFAULT;
	
	/**
	 * Once short-circuit has occurred, processing for the field stops.
	 */
	boolean shortCircuit() default false;
}
