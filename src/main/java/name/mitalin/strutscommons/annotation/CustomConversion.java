package name.mitalin.strutscommons.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import name.mitalin.strutscommons.policy.Converter;

/**
 * Specifies that the annotated field can be converted using a custom Converter.
 * 
 * To disable all formatting for a field (e.g. a password) use <code>DisableFormatting</code>
 * 
 */
@Documented
@Inherited
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface CustomConversion {

	/**
	 * Class of custom converter implementation
	 */
	Class<? extends Converter<CustomConversion, ?>> validatorClass();

	/**
	 * Custom parameter 1
	 */
	String param1() default "";

	/**
	 * Custom parameter 2
	 */
	String param2() default "";

	/**
	 * Custom parameter 3
	 */
	String param3() default "";

	/**
	 * Custom parameter 4
	 */
	String param4() default "";

	/**
	 * Custom parameter 5
	 */
	String param5()	default "";

	/**
	 * Parsed field name for error message defaults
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

	/**
	 * Process conversions and validations even if the submitted value is blank
	 */
	boolean processNoValue() default false;

}
