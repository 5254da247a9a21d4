// Stand-in for the host application server's marker of a graceful-shutdown method: a method that
// takes the time left (a long, in milliseconds) and is run by GracefulnessSupport.
package jeus.util.grace;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface GracefulShutdown {
}
