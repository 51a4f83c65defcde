// Stand-in for the runtime package, written from its callers in this project.
package xuml.tools.model.compiler.runtime;

import scala.concurrent.duration.Duration;

public interface Entity<T> {
	String getId();
	T event(Event<T> event);
	T signal(Event<T> event);
	T signal(Event<T> event, Duration delay);
	T signal(Event<T> event, long time);
}
