/*
 * Drives the order model end to end. setUp wires the persistence unit, the behaviour class and
 * depots D1 to D3 once for the whole class, and each test uses its own order ids so all tests can
 * share one database. Signals run on a background thread, so tests that signal poll the stored
 * order through await and waitFor instead of reading it at once. A test that swaps the static
 * behaviour factory puts OrderBehaviour back in a finally block so later tests are not affected.
 */
package ordertracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import ordertracker.Order.Events;
import ordertracker.Order.State;
import scala.concurrent.duration.Duration;
import xuml.tools.model.compiler.runtime.Event;
import xuml.tools.model.compiler.runtime.ValidationException;

public class OrderTest {

	private static EntityManagerFactory emf;

	@BeforeClass
	public static void setUp() {
		emf = Persistence.createEntityManagerFactory("ordertracker");
		// Has to come before any Order call, since it also gives Order and SystemEvent their
		// Signaller.
		Context.setEntityManagerFactory(emf);
		Order.setBehaviourFactory(OrderBehaviour.class);
		EntityManager em = Context.createEntityManager();
		em.getTransaction().begin();
		// These depots are what arrival events and lastDepotIs look up by id.
		for (String id : new String[] { "D1", "D2", "D3" })
			em.persist(new Depot(id));
		em.getTransaction().commit();
		em.close();
	}

	@AfterClass
	public static void tearDown() {
		// Stopping first lets queued signals finish before the factory they use is closed.
		Context.stop();
		emf.close();
	}

	@Test
	public void createStoresEveryValueOfTheEvent() {
		Order.create(create("C-1", 3));
		Order stored = Order.find("C-1").get();
		assertEquals("PREPARING", stored.getState());
		assertEquals("Preparing", stored.getStatus());
		assertEquals("parcel", stored.getDescription());
		assertEquals("1 From St", stored.getFromAddress());
		assertEquals("2 To St", stored.getToAddress());
		assertEquals("to@example.com", stored.getDestinationEmail());
		assertEquals("from@example.com", stored.getSenderEmail());
		assertEquals(Integer.valueOf(3), stored.getMaxAttempts());
		assertEquals(Integer.valueOf(0), stored.getAttempts());
		assertEquals("fragile", stored.getComment());
	}

	@Test
	public void emptyDescriptionIsRefusedAndNothingStored() {
		try {
			// An empty description must raise ValidationException before anything is stored, which
			// the catch then checks.
			Order.create(new Events.Create("V-1", "", "a", "b", "c", "d", 3, "e"));
			fail();
		} catch (ValidationException e) {
			assertFalse(Order.find("V-1").isPresent());
		}
	}

	@Test
	public void deliveryPathStoresEachStepAndTheLastDepot() throws Exception {
		Order order = Order.create(create("P-1", 3));
		// Assign is not valid in PREPARING: had it moved the order, Send would not apply
		order.signal(new Events.Assign());
		step(order, new Events.Send(), State.READY_FOR_DISPATCH, "Ready for dispatch");
		step(order, new Events.Assign(), State.COURIER_ASSIGNED, "Courier assigned");
		step(order, new Events.PickedUp(), State.IN_TRANSIT, "In transit");
		order.signal(new Events.ArrivedDepot("D1"));
		order.signal(new Events.ArrivedDepot("D2"));
		// Waiting for D2 and then finding that D1 no longer holds the order shows that each
		// arrival replaces the previous depot link.
		waitFor(() -> lastDepotIs("P-1", "D2"));
		assertFalse(lastDepotIs("P-1", "D1"));
		step(order, new Events.ArrivedFinalDepot("D3"), State.READY_FOR_DELIVERY, "Ready for delivery");
		// No wait is needed: step already waited for the state, and the link is written in the
		// same event.
		assertTrue(lastDepotIs("P-1", "D3"));
		step(order, new Events.Delivering(), State.DELIVERING, "Delivering");
		step(order, new Events.Delivered(), State.DELIVERED, "Delivered");
	}

	@Test
	public void failedDeliveriesEndHeldForPickup() throws Exception {
		// With maxAttempts 2, the first failure leaves attempts at 1 and the order awaiting
		// another try; after one more try the second failure reaches 2 and holds the order.
		Order order = delivering("F-1", 2);
		assertEquals(Integer.valueOf(1), step(order, new Events.DeliveryFailed(), State.AWAITING_NEXT_DELIVERY_ATTEMPT,
				"Awaiting next delivery attempt").getAttempts());
		step(order, new Events.DeliverAgain(), State.READY_FOR_DELIVERY, "Ready for delivery");
		step(order, new Events.Delivering(), State.DELIVERING, "Delivering");
		assertEquals(Integer.valueOf(2), step(order, new Events.DeliveryFailed(), State.HELD_FOR_PICKUP,
				"Held for pickup").getAttempts());
		step(order, new Events.ReturnToSender(), State.RETURN_TO_SENDER, "Return to sender");

		// A second order reaches HELD_FOR_PICKUP by CouldNotDeliver instead, without any failed
		// attempt.
		Order other = delivering("F-2", 2);
		step(other, new Events.CouldNotDeliver(), State.HELD_FOR_PICKUP, "Held for pickup");
		step(other, new Events.DeliveredByPickup(), State.DELIVERED, "Delivered");
	}

	@Test
	public void delayedSignalsArriveAndCancelledOnesDoNot() throws Exception {
		Order cancelled = Order.create(create("T-1", 3));
		Order delayed = Order.create(create("T-2", 3));
		Order timed = Order.create(create("T-3", 3));
		cancelled.signal(new Events.Send(), Duration.create(500, TimeUnit.MILLISECONDS));
		// cancelSignal matches by signature key, so a new Send stands for the one scheduled on
		// T-1.
		cancelled.cancelSignal(new Events.Send());
		delayed.signal(new Events.Send(), Duration.create(1000, TimeUnit.MILLISECONDS));
		// An absolute due time in epoch milliseconds, later than T-2's, so once T-3 has moved T-2
		// should have moved too.
		timed.signal(new Events.Send(), System.currentTimeMillis() + 1200);
		// Read at once, well before T-2's one-second delay has run out.
		assertEquals("PREPARING", Order.find("T-2").get().getState());
		await("T-3", State.READY_FOR_DISPATCH);
		assertEquals("READY_FOR_DISPATCH", Order.find("T-2").get().getState());
		// T-1 never moves, though its 500 ms delay is long past, which shows the cancel held.
		assertEquals("PREPARING", Order.find("T-1").get().getState());
	}

	@Test
	public void relateAndUnrelateKeepBothSidesInStep() {
		Order.create(create("R-1", 3));
		EntityManager em = Context.createEntityManager();
		em.getTransaction().begin();
		Order order = em.find(Order.class, "R-1");
		Depot depot = em.find(Depot.class, "D1");
		// Inside one open transaction both sides change in memory at once, and the commit writes
		// the link that lastDepotIs then reads in a fresh EntityManager.
		order.relateAcrossR1(depot);
		assertSame(depot, order.getDepot_R1());
		assertTrue(depot.getOrder_R1().contains(order));
		em.getTransaction().commit();
		assertTrue(lastDepotIs("R-1", "D1"));
		em.getTransaction().begin();
		order.unrelateAcrossR1(depot);
		assertNull(order.getDepot_R1());
		assertFalse(depot.getOrder_R1().contains(order));
		em.getTransaction().commit();
		em.close();
		assertFalse(lastDepotIs("R-1", "D1"));
	}

	/**
	 * Records whether Order.find inside an entry action gives the instance the event runs on.
	 */
	public static class FindingBehaviour extends OrderBehaviour {
		/**
		 * Volatile because the signal thread writes it and the test thread reads it.
		 */
		static volatile boolean foundItself;
		private final Order self;

		public FindingBehaviour(Order self) {
			super(self);
			this.self = self;
		}

		@Override
		public void onEntryReadyForDispatch(Events.Send event) {
			// Reference equality: true only if find, called during an event, gives back the
			// managed instance the event runs on.
			foundItself = Order.find(self.getId()).get() == self;
			super.onEntryReadyForDispatch(event);
		}
	}

	@Test
	public void findWorksOutsideAndInsideAnEvent() throws Exception {
		assertFalse(Order.find("unknown").isPresent());
		Order.setBehaviourFactory(FindingBehaviour.class);
		try {
			Order.create(create("N-1", 3)).signal(new Events.Send());
			await("N-1", State.READY_FOR_DISPATCH);
			assertTrue(FindingBehaviour.foundItself);
		} finally {
			Order.setBehaviourFactory(OrderBehaviour.class);
		}
	}

	@Test
	public void selectByAttribute() {
		Order.create(new Events.Create("S-1", "select me", "a", "b", "c", "d", 7, "e"));
		Order.create(create("S-2", 3));
		// Each select filters one property by equality; the last selects every order, so
		// containsAll allows for orders left by other tests.
		assertEquals(List.of("S-1"), ids(Order.select(Order.Attribute.description.eq("select me")).many()));
		assertEquals(List.of("S-1"), ids(Order.select(Order.Attribute.maxAttempts.eq(7)).many()));
		assertEquals(List.of("S-2"), ids(Order.select(Order.Attribute.id.eq("S-2")).many()));
		assertTrue(ids(Order.select().many()).containsAll(List.of("S-1", "S-2")));
	}

	@Test
	public void entityCallsWithAndWithoutAnEntityManager() {
		Order order = new Order();
		// Built by hand: the creation event is applied directly, then persisted through the
		// caller's EntityManager and transaction.
		order.event(create("E-1", 3));
		EntityManager em = Context.createEntityManager();
		em.getTransaction().begin();
		order.persist(em);
		em.getTransaction().commit();
		em.close();

		Order detached = Order.find("E-1").get();
		detached.setComment("merged");
		em = Context.createEntityManager();
		em.getTransaction().begin();
		// merge writes the change made to the detached copy.
		detached.merge(em);
		em.getTransaction().commit();
		// load() reads through its own EntityManager, so it sees only what was committed.
		assertEquals("merged", detached.load().getComment());

		Order managed = em.find(Order.class, "E-1");
		managed.setComment("unsaved");
		// refresh drops the uncommitted "unsaved" and rereads the stored value.
		assertEquals("merged", managed.refresh(em).getComment());
		detached.setComment("stale");
		// The detached "stale" is never written, so load(em) still finds "merged".
		assertEquals("merged", detached.load(em).getComment());
		em.close();

		// delete needs no EntityManager; find then comes back empty.
		detached.delete();
		assertFalse(Order.find("E-1").isPresent());
	}

	public static class TwoConstructors extends OrderBehaviour {
		public TwoConstructors(Order self) {
			super(self);
		}

		public TwoConstructors() {
			super(null);
		}
	}

	@Test
	public void behaviourClassWithTwoConstructorsFails() {
		Order.setBehaviourFactory(TwoConstructors.class);
		try {
			// The test expects constructing an order to fail while the behaviour class has two
			// constructors.
			new Order();
			fail();
		} catch (RuntimeException e) {
			// expected
		} finally {
			Order.setBehaviourFactory(OrderBehaviour.class);
		}
	}

	private static Events.Create create(String id, int maxAttempts) {
		return new Events.Create(id, "parcel", "1 From St", "2 To St", "to@example.com", "from@example.com",
				maxAttempts, "fragile");
	}

	/**
	 * Sends the first four signals without waiting and relies on them running in order before
	 * Delivering, the only step awaited.
	 */
	private static Order delivering(String id, int maxAttempts) throws Exception {
		Order order = Order.create(create(id, maxAttempts));
		order.signal(new Events.Send());
		order.signal(new Events.Assign());
		order.signal(new Events.PickedUp());
		order.signal(new Events.ArrivedFinalDepot("D3"));
		step(order, new Events.Delivering(), State.DELIVERING, "Delivering");
		return order;
	}

	/**
	 * Signals the event and returns the stored order once it is in the state, with the status.
	 */
	private static Order step(Order order, Event<Order> event, State state,
			String status) throws Exception {
		order.signal(event);
		Order stored = await(order.getId(), state);
		assertEquals(status, stored.getStatus());
		return stored;
	}

	private static Order await(String id, State state) throws Exception {
		// The stored state is compared to the enum constant's toString.
		waitFor(() -> state.toString().equals(Order.find(id).get().getState()));
		return Order.find(id).get();
	}

	private static void waitFor(BooleanSupplier done) throws Exception {
		// Polls up to 500 times at 20 ms, about ten seconds; the final assert turns a timeout into
		// a test failure.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++)
			Thread.sleep(20);
		assertTrue(done.getAsBoolean());
	}

	private static boolean lastDepotIs(String orderId, String depotId) {
		EntityManager em = Context.createEntityManager();
		try {
			// Both finds use one EntityManager, so contains compares against the same managed
			// Order instance.
			return em.find(Depot.class, depotId).getOrder_R1().contains(em.find(Order.class, orderId));
		} finally {
			em.close();
		}
	}

	private static List<String> ids(List<Order> orders) {
		return orders.stream().map(Order::getId).collect(Collectors.toList());
	}
}
