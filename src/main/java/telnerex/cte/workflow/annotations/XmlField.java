package telnerex.cte.workflow.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field that is written to and read from a workflow's XML, under name (default: the
 * field's own name), with its documentation and default value.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface XmlField {
    String name() default "";

    String documentation() default "";

    String defaultValue() default "";
}
