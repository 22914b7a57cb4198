package name.mitalin.strutscommons.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Specifies that the annotated field contains a String that can be converted to an Integer type.
 */
@Documented
@Inherited
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface IntegerConversion {

	/**
	 * Parsed field name for error message default substitutions
	 */
	String parsedFieldName() default "";

	/**
	 * Message key for the resource bundle. Will defer to field name / default message key if not set
	 */
	String messageKey() default "";

	/**
	 * Message for the error condition. Will defer to key / default message if not set
	 */
	String message() default "";

	/**
	 * Message type e.g. error or warning.
	 */
	Required.MessageType messageType() default Required.MessageType.DEFAULT;

}
