// Stand-in for the pridalia.ubsi framework (absent here): describes an entry's parameter.
package pridalia.ubsi.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface USParam {
	String name();
	String tips() default "";
}
