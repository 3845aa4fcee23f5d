// Stand-in for the pridalia.ubsi framework (absent here): runs on the service instance before each entry.
package pridalia.ubsi.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface USBefore {}
