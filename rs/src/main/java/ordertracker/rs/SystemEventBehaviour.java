package ordertracker.rs;

import ordertracker.SystemEvent;

/**
 * Sends the data of each NewEvent to every open client of the event stream.
 */
public class SystemEventBehaviour implements SystemEvent.Behaviour {

	private final SystemEvent self;

	public SystemEventBehaviour(SystemEvent self) {
		this.self = self;
	}

	@Override
	public void onEntryCreated(SystemEvent.Events.Create event) {
		self.setId(event.getEventID());
	}

	@Override
	public void onEntryCreated(SystemEvent.Events.NewEvent event) {
		MyEventSource.sendToAll(event.getData());
	}
}
