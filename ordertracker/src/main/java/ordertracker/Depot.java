/*
 * A JPA entity keyed by a string id, holding the inverse side of the R1 link to Order.
 */
package ordertracker;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;

/**
 * A depot that orders pass through; the other side of R1.
 */
@Entity
@Table(schema = "ordertracker", name = "depot")
public class Depot {

	@Id
	@Column(name="depot_id", nullable=false, length=2048)
	private String id;

	/**
	 * mappedBy makes Order's depot_R1 the owning side, so only that field's value is written; this
	 * set mirrors it.
	 */
	@OneToMany(mappedBy = "depot_R1", targetEntity = Order.class)
	private Set<Order> order_R1 = new HashSet<Order>();

	public Depot() {
	}

	public Depot(final String depotID) {
		this.id = depotID;
	}

	public Set<Order> getOrder_R1() {
		return order_R1;
	}
}
