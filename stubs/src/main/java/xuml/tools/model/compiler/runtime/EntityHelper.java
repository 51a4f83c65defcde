// Stand-in for the runtime package, written from its callers in this project.
package xuml.tools.model.compiler.runtime;

import java.util.ArrayList;
import java.util.List;

import com.google.common.base.Optional;

import scala.concurrent.duration.Duration;

/**
 * Hands one entity's signals to the Signaller. Signals sent while an event is processed are held
 * until afterEvent, so an event whose action throws sends nothing.
 */
public class EntityHelper {

	private final Signaller signaller;
	private final Entity<?> entity;
	private List<Runnable> held;

	public EntityHelper(Signaller signaller, Entity<?> entity) {
		this.signaller = signaller;
		this.entity = entity;
	}

	public <T> void signal(Event<T> event) {
		signal(event, Optional.<Duration>absent());
	}

	public synchronized <T> void signal(final Event<T> event, final Optional<Duration> delay) {
		Runnable send = () -> signaller.signal(entity, event, delay);
		if (held != null)
			held.add(send);
		else
			send.run();
	}

	public synchronized void beforeEvent() {
		held = new ArrayList<Runnable>();
	}

	public synchronized void afterEvent() {
		List<Runnable> sends = held;
		held = null;
		for (Runnable send : sends)
			send.run();
	}

	public void cancelSignal(String signatureKey) {
		signaller.cancelSignal(entity, signatureKey);
	}
}
