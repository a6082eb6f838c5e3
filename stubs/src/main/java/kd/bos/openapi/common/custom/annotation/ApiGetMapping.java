/*
 * Stand-in for the host platform: marks a method served as a GET route; value is the path below
 * the class's @ApiMapping, desc a description. Kept at run time so the host can read it.
 */
package kd.bos.openapi.common.custom.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ApiGetMapping {
    String value();

    String desc() default "";
}
