package example.app;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import name.mitalin.strutscommons.annotation.Required;

/**
 * The example's own annotation: the whole number must be a multiple of value. Its policy,
 * MultipleOfValidator, is found by classpath scanning.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface MultipleOf {
	int value();

	String messageKey() default "";

	String message() default "";

	Required.MessageType messageType() default Required.MessageType.DEFAULT;

	boolean shortCircuit() default false;
}
