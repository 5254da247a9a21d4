// Stand-in for the javax.management.Description annotation, which no registry serves for Java 8:
// the description text of an MBean or of one of its attributes or operations.
package javax.management;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.METHOD, ElementType.CONSTRUCTOR, ElementType.PARAMETER, ElementType.FIELD })
public @interface Description {
	String value();
}
