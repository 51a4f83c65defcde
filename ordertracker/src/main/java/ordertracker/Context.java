package ordertracker;

import java.util.function.Consumer;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityTransaction;

import xuml.tools.model.compiler.runtime.CreationEvent;
import xuml.tools.model.compiler.runtime.Entity;
import xuml.tools.model.compiler.runtime.Signaller;

/**
 * The static door between the entities, the database and the Signaller. setEntityManagerFactory
 * must be called before any entity is created, found or signalled.
 */
public final class Context {

	private static EntityManagerFactory emf;
	private static Signaller signaller;

	public static void setEntityManagerFactory(final EntityManagerFactory factory) {
		emf = factory;
		signaller = new Signaller(factory);
		Order.setSignaller_(signaller);
		SystemEvent.setSignaller_(signaller);
	}

	/**
	 * Returns once the signals already queued have run, or after a minute.
	 */
	public static void stop() {
		signaller.stop();
	}

	/**
	 * The EntityManager of the event being processed on this thread, null elsewhere.
	 */
	public static EntityManager em() {
		return signaller.getInfo().current();
	}

	public static EntityManager createEntityManager() {
		return emf.createEntityManager();
	}

	/**
	 * Builds the entity with its no-arg constructor, applies the creation event, persists and
	 * commits it.
	 */
	public static <T extends Entity<T>> T create(final Class<T> cls, final CreationEvent<T> event) {
		final T entity;
		try {
			entity = cls.getConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
		entity.event(event);
		inTransaction(em -> em.persist(entity));
		return entity;
	}

	public static <T extends Entity<T>> void remove(final T entity) {
		inTransaction(em -> em.remove(em.merge(entity)));
	}

	/**
	 * A fresh copy read by the entity's id, detached.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Entity<T>> T load(final T entity) {
		EntityManager em = createEntityManager();
		try {
			return em.find((Class<T>) entity.getClass(), entity.getId());
		} finally {
			em.close();
		}
	}

	private static void inTransaction(final Consumer<EntityManager> work) {
		EntityManager em = createEntityManager();
		EntityTransaction tx = em.getTransaction();
		try {
			tx.begin();
			work.accept(em);
			tx.commit();
		} finally {
			if (tx.isActive())
				tx.rollback();
			em.close();
		}
	}
}
