package ordertracker.rs;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.eclipse.jetty.servlets.EventSource;

/**
 * One client of the event stream. Every open client receives what sendToAll sends.
 */
public class MyEventSource implements EventSource {

	private static final Set<Emitter> emitters = new CopyOnWriteArraySet<Emitter>();
	private Emitter emitter;

	@Override
	public void onOpen(Emitter emitter) throws IOException {
		this.emitter = emitter;
		emitters.add(emitter);
	}

	@Override
	public void onClose() {
		emitters.remove(emitter);
	}

	/**
	 * A client whose send fails is dropped.
	 */
	public static void sendToAll(String data) {
		for (Emitter e : emitters) {
			try {
				e.data(data);
			} catch (IOException ex) {
				emitters.remove(e);
			}
		}
	}
}
