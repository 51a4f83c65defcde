/*
 * Entry actions the Order state machine calls with the event that led into each state. The
 * creation action copies every value of the Create event onto the order and zeroes the attempts.
 * The arrival actions also link the order to a depot over R1. The failed-delivery action counts
 * the attempt and signals the next event itself. All of them work on the one order given to the
 * constructor.
 */
package ordertracker;

import ordertracker.Order.Events;

/**
 * The entry actions of the order's delivery state machine. Each records the state entered in the
 * order's status.
 */
public class OrderBehaviour implements Order.Behaviour {

	private final Order self;

	public OrderBehaviour(final Order self) {
		this.self = self;
	}

	@Override
	public void onEntryPreparing(final Events.Create event) {
		self.setId(event.getOrderID());
		self.setDescription(event.getDescription());
		self.setFromAddress(event.getFromAddress());
		self.setToAddress(event.getToAddress());
		self.setDestinationEmail(event.getDestinationEmail());
		self.setSenderEmail(event.getSenderEmail());
		self.setMaxAttempts(event.getMaxAttempts());
		self.setComment(event.getComment());
		// Counting starts at zero; onEntryDeliveryFailed adds one per failure.
		self.setAttempts(0);
		self.setStatus("Preparing");
	}

	@Override
	public void onEntryReadyForDispatch(final Events.Send event) {
		self.setStatus("Ready for dispatch");
	}

	@Override
	public void onEntryCourierAssigned(final Events.Assign event) {
		self.setStatus("Courier assigned");
	}

	@Override
	public void onEntryInTransit(final Events.PickedUp event) {
		self.setStatus("In transit");
	}

	@Override
	public void onEntryInTransit(final Events.ArrivedDepot event) {
		arrivedAt(event.getDepotID());
		self.setStatus("In transit");
	}

	@Override
	public void onEntryReadyForDelivery(final Events.ArrivedFinalDepot event) {
		arrivedAt(event.getDepotID());
		self.setStatus("Ready for delivery");
	}

	@Override
	public void onEntryDelivering(final Events.Delivering event) {
		self.setStatus("Delivering");
	}

	@Override
	public void onEntryDelivered(final Events.Delivered event) {
		self.setStatus("Delivered");
	}

	/**
	 * Counts the attempt and asks for the next step: another attempt, or none when maxAttempts is
	 * reached.
	 */
	@Override
	public void onEntryDeliveryFailed(final Events.DeliveryFailed event) {
		self.setAttempts(self.getAttempts() + 1);
		self.setStatus("Delivery failed");
		// Example with maxAttempts 2: the first failure gives 1, and 1 < 2, so DeliverAgain; the
		// second gives 2, and 2 >= 2, so NoMoreAttempts. With maxAttempts 0 the first failure
		// already stops.
		if (self.getAttempts() >= self.getMaxAttempts())
			self.signal(new Events.NoMoreAttempts());
		else
			self.signal(new Events.DeliverAgain());
	}

	@Override
	public void onEntryAwaitingNextDeliveryAttempt(final Events.DeliverAgain event) {
		self.setStatus("Awaiting next delivery attempt");
	}

	/**
	 * The DeliverAgain signalled on a failure lands in the awaiting state above; a later
	 * DeliverAgain sent from there lands here, as the tests show.
	 */
	@Override
	public void onEntryReadyForDelivery(final Events.DeliverAgain event) {
		self.setStatus("Ready for delivery");
	}

	@Override
	public void onEntryHeldForPickup(final Events.NoMoreAttempts event) {
		self.setStatus("Held for pickup");
	}

	@Override
	public void onEntryHeldForPickup(final Events.CouldNotDeliver event) {
		self.setStatus("Held for pickup");
	}

	@Override
	public void onEntryReturnToSender(final Events.ReturnToSender event) {
		self.setStatus("Return to sender");
	}

	@Override
	public void onEntryDelivered(final Events.DeliveredByPickup event) {
		self.setStatus("Delivered");
	}

	private void arrivedAt(final String depotID) {
		// Context.em() is the EntityManager of the event being processed, so this runs only inside
		// an event, and the depot link commits with it.
		self.relateAcrossR1(Context.em().find(Depot.class, depotID));
	}
}
