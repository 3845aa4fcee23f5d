// Stand-in for the pridalia.ubsi framework (absent here): marks a method as an entry that a request calls by its name.
package pridalia.ubsi.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface USEntry {
	String tips() default "";
	boolean readonly() default true;
	String result() default "";
	USParam[] params() default {};
}
