package name.mitalin.strutscommons.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Specifies the details of a date conversion.
 * 
 * To disable all formatting for a field (e.g. a password) use <code>DisableFormatting</code>
 * 
 */
@Documented
@Inherited
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface DateConversion {
	
	/**
	 * Date pattern. Default is dd/MM/yyyy 
	 */
	String format() default "dd/MM/yyyy";
	
	/**
	 * Date style names match the DateFormat style constants FULL, LONG, MEDIUM and SHORT. SHORT is
	 * the default for style(), so renaming or removing it breaks this annotation's declaration.
	 */
	enum Style {
		FULL, LONG, MEDIUM, SHORT;
	} 

	/**
	 * Date style. Default is short
	 */
	Style style() default Style.SHORT;
	
	/**
	 * Time styles repeat the date styles and add NONE. NONE is the default for timeStyle(), so
	 * that default asks for no time part. Removing NONE breaks the default.
	 */
	enum TimeStyle {
		FULL, LONG, MEDIUM, SHORT, NONE;
	} 

	/**
	 * Time style. Default is none
	 */
	TimeStyle timeStyle() default TimeStyle.NONE;

	/**
	 * Date timezone. Default if not supplied is UTC
	 */
	String timezone() default "UTC";
	
	/**
	 * Action context time zone
	 */
	String actionContextTimeZone() default "";

	/**
	 * Language specific to this type of conversion 
	 */
	String localeLanguage() default "";

	/**
	 * Country specific to this type of conversion
	 */
	String localeCountry() default "";
	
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
