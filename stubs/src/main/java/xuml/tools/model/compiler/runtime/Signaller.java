// Stand-in for the runtime package, written from its callers in this project.
package xuml.tools.model.compiler.runtime;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityTransaction;

import com.google.common.base.Optional;

import scala.concurrent.duration.Duration;

/**
 * Delivers signals on one background thread, in order of their due time. Each signal runs in its
 * own EntityManager and transaction, on the managed copy of the entity found by class and id.
 */
public class Signaller {

	private final EntityManagerFactory emf;
	private final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
	private final ThreadLocal<EntityManager> current = new ThreadLocal<EntityManager>();
	private final List<Pending> pending = new CopyOnWriteArrayList<Pending>();
	private final Info info = new Info();

	public Signaller(EntityManagerFactory emf) {
		this.emf = emf;
		executor.setRemoveOnCancelPolicy(true);
	}

	/**
	 * What a query needs to reach the database.
	 */
	public class Info {
		/**
		 * The EntityManager of the event being processed on this thread, null elsewhere.
		 */
		public EntityManager current() {
			return current.get();
		}

		public EntityManager createEntityManager() {
			return emf.createEntityManager();
		}
	}

	public Info getInfo() {
		return info;
	}

	@SuppressWarnings("unchecked")
	public synchronized <T> void signal(Entity<?> entity, final Event<T> event, Optional<Duration> delay) {
		final Class<Entity<T>> cls = (Class<Entity<T>>) entity.getClass();
		final Object id = entity.getId();
		final Pending p = new Pending(cls, id, event.signatureKey());
		pending.add(p);
		p.future = executor.schedule(() -> {
			pending.remove(p);
			process(cls, id, event);
		}, delay.isPresent() ? delay.get().toMillis() : 0, TimeUnit.MILLISECONDS);
	}

	private <T> void process(Class<Entity<T>> cls, Object id, Event<T> event) {
		EntityManager em = emf.createEntityManager();
		EntityTransaction tx = em.getTransaction();
		current.set(em);
		try {
			tx.begin();
			em.find(cls, id).event(event);
			tx.commit();
		} catch (RuntimeException e) {
			if (tx.isActive())
				tx.rollback();
			System.err.println("signal " + event + " to " + cls.getName() + ":" + id + " failed");
			e.printStackTrace();
		} finally {
			current.remove();
			em.close();
		}
	}

	/**
	 * Cancels the entity's signals with this key that have not started yet.
	 */
	public synchronized void cancelSignal(Entity<?> entity, String signatureKey) {
		for (Pending p : pending)
			if (p.cls == entity.getClass() && p.id.equals(entity.getId()) && p.signatureKey.equals(signatureKey)) {
				p.future.cancel(false);
				pending.remove(p);
			}
	}

	/**
	 * Stops taking signals and waits, up to a minute, until those already queued have run.
	 */
	public void stop() {
		executor.shutdown();
		try {
			executor.awaitTermination(1, TimeUnit.MINUTES);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private static class Pending {
		final Class<?> cls;
		final Object id;
		final String signatureKey;
		volatile ScheduledFuture<?> future;

		Pending(Class<?> cls, Object id, String signatureKey) {
			this.cls = cls;
			this.id = id;
			this.signatureKey = signatureKey;
		}
	}
}
