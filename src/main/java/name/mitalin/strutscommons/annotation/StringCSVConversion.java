package name.mitalin.strutscommons.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Specifies that the annotated field contains a separated String that can be split into String values.
 */
@Documented
@Inherited
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface StringCSVConversion {

	/**
	 * CSV separator to split on
	 * Default is ,
	 */
	String separator() default ",";
	
	/**
	 * Whether or not to auto-trim the split Strings
	 * 
	 */
	boolean trim() default true;
	
	/**
	 * Parsed field name for error message default substitutions
	 */
	String parsedFieldName() default "";

}
