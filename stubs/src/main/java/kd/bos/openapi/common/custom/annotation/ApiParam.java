/*
 * Stand-in for the host platform: describes a route method's parameter; value is its description.
 * Kept at run time so the host can read it.
 */
package kd.bos.openapi.common.custom.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface ApiParam {
    String value() default "";

    boolean required() default false;

    String example() default "";
}
