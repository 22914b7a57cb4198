package name.mitalin.strutscommons.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import name.mitalin.strutscommons.policy.CollectionPostConversionAdjuster;

/**
 * Specifies that the converted collection field should be adjusted using a custom class.
 * 
 * To disable all formatting for a field (e.g. a password) use <code>DisableFormatting</code>
 * 
 */
@Documented
@Inherited
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface CustomCollectionPostConversionAdjuster {

	/**
	 * Class of custom adjuster implementation 
	 */
	Class<? extends CollectionPostConversionAdjuster<CustomCollectionPostConversionAdjuster, ?>> adjusterClass();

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
	String param5() default "";

	/**
	 * Process even if the submitted value is blank
	 */
	boolean processNoValue() default false;

}
