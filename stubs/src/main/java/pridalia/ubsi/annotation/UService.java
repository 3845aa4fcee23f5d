// Stand-in for the pridalia.ubsi framework (absent here): names the service class that the container hosts.
package pridalia.ubsi.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface UService {
	String name();
	String tips() default "";
	USDepend[] depend() default {};
	String version() default "";
	boolean release() default false;
}
