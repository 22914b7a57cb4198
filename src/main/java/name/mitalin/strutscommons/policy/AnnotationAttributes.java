package name.mitalin.strutscommons.policy;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Reads one attribute of a policy's annotation by name, so that the Abstract*Support classes can
 * answer their getters for any annotation type. With no annotation set, as for default
 * converters, the attribute's declared default is read from the annotation class that the policy
 * passes as first type argument to its support class.
 */
final class AnnotationAttributes {
    private AnnotationAttributes() {
    }

    /**
     * Returns fallback when the annotation type has no such attribute, or when no annotation is
     * set and the policy does not name its annotation class directly on its superclass.
     */
    @SuppressWarnings("unchecked")
    static <V> V get(Policy<?> policy, String name, V fallback) {
        Annotation annotation = policy.getAnnotation();
        Class<?> annotationClass = annotation != null ? annotation.annotationType() : declaredAnnotationClass(policy.getClass());
        if (annotationClass == null) {
            return fallback;
        }
        try {
            Method attribute = annotationClass.getMethod(name);
            return (V) (annotation != null ? attribute.invoke(annotation) : attribute.getDefaultValue());
        } catch (ReflectiveOperationException e) {
            return fallback;
        }
    }

    private static Class<?> declaredAnnotationClass(Class<?> policyClass) {
        Type supportType = policyClass.getGenericSuperclass();
        if (supportType instanceof ParameterizedType) {
            Type annotationType = ((ParameterizedType) supportType).getActualTypeArguments()[0];
            if (annotationType instanceof Class<?>) {
                return (Class<?>) annotationType;
            }
        }
        return null;
    }
}
