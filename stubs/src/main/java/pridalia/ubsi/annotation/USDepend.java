// Stand-in for the pridalia.ubsi framework (absent here): a service that this one calls.
package pridalia.ubsi.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface USDepend {
	String name();
}
