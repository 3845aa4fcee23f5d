// Stand-in for the pridalia.ubsi framework (absent here): answers the request "setConfig".
package pridalia.ubsi.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface USConfigSet {}
