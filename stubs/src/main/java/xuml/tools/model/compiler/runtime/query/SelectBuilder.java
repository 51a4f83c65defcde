// Stand-in for the runtime package, written from its callers in this project.
package xuml.tools.model.compiler.runtime.query;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;

import xuml.tools.model.compiler.runtime.Signaller;

public class SelectBuilder<T> {

	private final BooleanExpression<T> where;
	private Class<T> entityClass;
	private Signaller.Info info;

	public SelectBuilder(BooleanExpression<T> where) {
		this.where = where;
	}

	public SelectBuilder<T> entityClass(Class<T> entityClass) {
		this.entityClass = entityClass;
		return this;
	}

	public SelectBuilder<T> info(Signaller.Info info) {
		this.info = info;
		return this;
	}

	/**
	 * Runs in the EntityManager of the event being processed, else in a short-lived one, whose
	 * results are then detached. All entities when where is null.
	 */
	public List<T> many() {
		EntityManager em = info.current();
		boolean own = em == null;
		if (own)
			em = info.createEntityManager();
		try {
			String jpql = "select e from " + entityClass.getSimpleName() + " e";
			if (where == null)
				return em.createQuery(jpql, entityClass).getResultList();
			TypedQuery<T> query = em.createQuery(jpql + " where e." + where.field.name + " = :value", entityClass);
			return query.setParameter("value", where.value).getResultList();
		} finally {
			if (own)
				em.close();
		}
	}
}
