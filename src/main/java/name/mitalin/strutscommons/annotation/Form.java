package name.mitalin.strutscommons.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p>Form-bean wide annotation that allows specifying the reception status, whether formatting is disabled and the 
 * form processors.</p>
 */
@Documented
@Inherited
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Form {
	
	/**
	 * Reception has four states, and ERROR is the default for reception(). Renaming or removing
	 * ERROR breaks the default.
	 */
	public static enum Reception {
		NEVER, ERROR, SUCCESS, ALWAYS;
	}
	
	/**
	 * <p>Default error</p>
	 */
	Reception reception() default Reception.ERROR;
	
	/**
	 * <p>Default false - formatting enabled</p>
	 */
	boolean disableFormatting() default false;

	/**
	 * <p>Default none</p>
	 */
	Class<?>[] processors() default {};

}
