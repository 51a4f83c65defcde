/*
 * Defines a persistent order entity whose delivery progress is a state machine driven by event
 * objects. Callers build an event from the nested Events classes and pass it to event(). They can
 * also hand it to signal(), which delegates to a lazily created EntityHelper. event() picks the
 * matching processEvent overload, which checks the current state string, assigns the next state
 * and then calls the matching onEntry method of a pluggable Behaviour. Behaviour instances come
 * from a static factory shared by every Order, and the static signaller feeds both the helper and
 * select(). Before insert or update the persistence provider runs the validators, which reject
 * empty strings and attempt counts outside 0 to 1000.
 */
package ordertracker;

import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.Table;
import javax.persistence.Transient;

import scala.concurrent.duration.Duration;

import xuml.tools.model.compiler.runtime.CreationEvent;
import xuml.tools.model.compiler.runtime.EntityHelper;
import xuml.tools.model.compiler.runtime.Event;
import xuml.tools.model.compiler.runtime.Signaller;
import xuml.tools.model.compiler.runtime.ValidationException;
import xuml.tools.model.compiler.runtime.query.BooleanExpression;
import xuml.tools.model.compiler.runtime.query.Field;
import xuml.tools.model.compiler.runtime.query.NumericExpressionField;
import xuml.tools.model.compiler.runtime.query.SelectBuilder;
import xuml.tools.model.compiler.runtime.query.StringExpressionField;

/**
 * Mapped to table order_1 in schema ordertracker; the behaviour and helper fields are marked
 * transient, so they are rebuilt for each instance rather than stored with the row.
 */
@Entity
@Table(schema = "ordertracker", name = "order_1")
public final class Order implements xuml.tools.model.compiler.runtime.Entity<Order> {

	/**
	 * Supplies one Behaviour per Order; the no-argument constructor calls it with the new entity,
	 * so at that moment every field still holds its initial value and state is null.
	 */
	public static interface BehaviourFactory {
		Behaviour create(Order entity);
	}

	/**
	 * Shared by every Order and read in the no-argument constructor; volatile so a factory
	 * installed on one thread is seen by constructors on others. It must be set through a
	 * setBehaviourFactory overload before any Order is built that way, including by the
	 * persistence provider when it loads rows, or the constructor throws NullPointerException.
	 */
	private static volatile BehaviourFactory _behaviourFactory;
	@Transient
	private Behaviour _behaviour;
	/**
	 * Used by callers and by the persistence provider when it materialises rows; it asks the
	 * shared factory for a Behaviour bound to this instance.
	 */
	public Order() {
		_behaviour = _behaviourFactory.create(this);
	}
	/**
	 * One entry action per incoming transition rather than per state: a state reached by two
	 * different events has two overloads, so reaching IN_TRANSIT by PickedUp calls one overload
	 * and each depot arrival calls the ArrivedDepot one. Actions run after state already holds the
	 * new value and while the entity's monitor is held.
	 */
	public interface Behaviour {
		//entry actions for state machine (incoming transitions)
		void onEntryPreparing(Events.Create event);
		void onEntryReadyForDispatch(Events.Send event);
		void onEntryCourierAssigned(Events.Assign event);
		void onEntryInTransit(Events.PickedUp event);
		void onEntryInTransit(Events.ArrivedDepot event);
		void onEntryReadyForDelivery(Events.ArrivedFinalDepot event);
		void onEntryDelivering(Events.Delivering event);
		void onEntryDelivered(Events.Delivered event);
		void onEntryDeliveryFailed(Events.DeliveryFailed event);
		void onEntryAwaitingNextDeliveryAttempt(Events.DeliverAgain event);
		void onEntryReadyForDelivery(Events.DeliverAgain event);
		void onEntryHeldForPickup(Events.NoMoreAttempts event);
		void onEntryHeldForPickup(Events.CouldNotDeliver event);
		void onEntryReturnToSender(Events.ReturnToSender event);
		void onEntryDelivered(Events.DeliveredByPickup event);
	}
	/**
	 * Installs a factory for all later constructions; orders already built keep the Behaviour they
	 * were given.
	 */
	public static void setBehaviourFactory(
			BehaviourFactory factory) {
		_behaviourFactory = factory;
	}
	/**
	 * Wraps cls with createBehaviourFactory, so the class must expose exactly one public
	 * constructor taking an Order; that requirement is checked only when an Order is constructed,
	 * not here.
	 */
	public static void setBehaviourFactory(
			final Class<? extends Behaviour> cls) {
		_behaviourFactory = createBehaviourFactory(cls);
	}
	public static BehaviourFactory getBehaviourFactory() {
		return _behaviourFactory;
	}
	
	
	/**
	 * Sets only the identifier; state stays null until a Create event is processed.
	 */
	public Order(
		final String orderID
) {
		this.id = orderID;
	}
	public static Order create(
		final String orderID
) {
		return new Order(orderID);
	}
	/**
	 * Delegates construction from a creation event to Context; create(EntityManager,
	 * CreationEvent) below does the same work explicitly against a caller-supplied EntityManager.
	 */
	public static Order create(CreationEvent<Order> creationEvent) {
		return Context.create(Order.class, creationEvent);
	}
	static void setSignaller_(Signaller sig) {
		signaller = sig;
	}
	/**
	 * Static and shared by all orders; helper() passes it to each new EntityHelper and select()
	 * reads its info, so it must be set through setSignaller_ before either is used.
	 */
	private static Signaller signaller;
	/**
	 * Creates the helper on first use with the signaller current at that moment; synchronized so
	 * two threads signalling the same order share one helper instead of each building their own.
	 * Because the helper is kept, a later setSignaller_ does not reach orders whose helper already
	 * exists.
	 */
	public synchronized EntityHelper helper() {
	    if (_helper == null) {
	        _helper = new EntityHelper(signaller, this);
	    }
	    return _helper;
	}
	@Transient
	private EntityHelper _helper;
	
	/**
	 * Primary key; the initial empty value is replaced by the constructor or setId, and no
	 * validator checks it.
	 */
	@Id
	@Column(name="order_id", unique = false, nullable=false, length=2048 ) 
	private volatile String id = "";
	
	/**
	 * Qualifies the id with the class name so ids of different entity types do not clash: id A-17
	 * gives ordertracker.Order:A-17.
	 */
	public String uniqueId() {
	    return Order.class.getName() + ":" + getId();
	}
	
	@Column(name="description", unique = false, nullable=true, length=4096 ) 
	private volatile String description = "";
	/**
	 * Each string validator applies the same checks in order and stops at the first failure; the
	 * messages do not name the field, so a failure on persist does not say which field was at
	 * fault.
	 */
	private void validateDescription() {
		// Null and the initial empty value both fail here, so the field must be filled in before
		// persist or update even though the column itself is nullable.
		if (description==null || description.length() < 1)
			throw new ValidationException("min length constraint not met");
		if (description!=null && !description.startsWith(""))
			throw new ValidationException("prefix constraint not met");
		if (description!=null && !description.endsWith(""))
			throw new ValidationException("suffix constraint not met");
		// Pattern.matches needs the whole value to match, and the dot does not match line
		// terminators by default, so a two-line value such as line1\nline2 fails this check while
		// any single-line text passes; the same holds for every string validator below.
		if (description!=null && !Pattern.matches(".*",description))
			throw new ValidationException("validation pattern constraint not met");
	}
	
	@Column(name="from_address", unique = false, nullable=true, length=4096 ) 
	private volatile String fromAddress = "";
	private void validateFromAddress() {
		if (fromAddress==null || fromAddress.length() < 1)
			throw new ValidationException("min length constraint not met");
		if (fromAddress!=null && !fromAddress.startsWith(""))
			throw new ValidationException("prefix constraint not met");
		if (fromAddress!=null && !fromAddress.endsWith(""))
			throw new ValidationException("suffix constraint not met");
		if (fromAddress!=null && !Pattern.matches(".*",fromAddress))
			throw new ValidationException("validation pattern constraint not met");
	}
	
	@Column(name="to_address", unique = false, nullable=true, length=4096 ) 
	private volatile String toAddress = "";
	private void validateToAddress() {
		if (toAddress==null || toAddress.length() < 1)
			throw new ValidationException("min length constraint not met");
		if (toAddress!=null && !toAddress.startsWith(""))
			throw new ValidationException("prefix constraint not met");
		if (toAddress!=null && !toAddress.endsWith(""))
			throw new ValidationException("suffix constraint not met");
		if (toAddress!=null && !Pattern.matches(".*",toAddress))
			throw new ValidationException("validation pattern constraint not met");
	}
	
	@Column(name="destination_email", unique = false, nullable=true, length=512 ) 
	private volatile String destinationEmail = "";
	private void validateDestinationEmail() {
		if (destinationEmail==null || destinationEmail.length() < 1)
			throw new ValidationException("min length constraint not met");
		if (destinationEmail!=null && !destinationEmail.startsWith(""))
			throw new ValidationException("prefix constraint not met");
		if (destinationEmail!=null && !destinationEmail.endsWith(""))
			throw new ValidationException("suffix constraint not met");
		if (destinationEmail!=null && !Pattern.matches(".*",destinationEmail))
			throw new ValidationException("validation pattern constraint not met");
	}
	
	@Column(name="sender_email", unique = false, nullable=true, length=512 ) 
	private volatile String senderEmail = "";
	private void validateSenderEmail() {
		if (senderEmail==null || senderEmail.length() < 1)
			throw new ValidationException("min length constraint not met");
		if (senderEmail!=null && !senderEmail.startsWith(""))
			throw new ValidationException("prefix constraint not met");
		if (senderEmail!=null && !senderEmail.endsWith(""))
			throw new ValidationException("suffix constraint not met");
		if (senderEmail!=null && !Pattern.matches(".*",senderEmail))
			throw new ValidationException("validation pattern constraint not met");
	}
	
	@Column(name="max_attempts", unique = false, nullable=true ) 
	private volatile Integer maxAttempts = 0;
	private final static BigDecimal MAXATTEMPTS_UPPER_LIMIT = new BigDecimal("1000");
	private final static BigDecimal MAXATTEMPTS_LOWER_LIMIT = new BigDecimal("0");
	/**
	 * The Integer is unboxed and widened to double for each comparison: 1000 passes because 1000.0
	 * < 1000 is false, 1001 fails the upper check and -1 fails the lower one, so the accepted
	 * range is 0 to 1000 inclusive. A null value throws NullPointerException during unboxing
	 * rather than ValidationException.
	 */
	private void validateMaxAttempts() {
		if(MAXATTEMPTS_UPPER_LIMIT.doubleValue() < maxAttempts)
			throw new ValidationException("upper limit of 1000 failed");
		if(MAXATTEMPTS_LOWER_LIMIT.doubleValue() > maxAttempts)
			throw new ValidationException("lower limit of 0 failed");
	}
	
	@Column(name="attempts", unique = false, nullable=true ) 
	private volatile Integer attempts = 0;
	private final static BigDecimal ATTEMPTS_UPPER_LIMIT = new BigDecimal("1000");
	private final static BigDecimal ATTEMPTS_LOWER_LIMIT = new BigDecimal("0");
	/**
	 * Same inclusive 0 to 1000 range and the same null behaviour as validateMaxAttempts.
	 */
	private void validateAttempts() {
		if(ATTEMPTS_UPPER_LIMIT.doubleValue() < attempts)
			throw new ValidationException("upper limit of 1000 failed");
		if(ATTEMPTS_LOWER_LIMIT.doubleValue() > attempts)
			throw new ValidationException("lower limit of 0 failed");
	}
	
	@Column(name="comment", unique = false, nullable=true, length=4096 ) 
	private volatile String comment = "";
	private void validateComment() {
		if (comment==null || comment.length() < 1)
			throw new ValidationException("min length constraint not met");
		if (comment!=null && !comment.startsWith(""))
			throw new ValidationException("prefix constraint not met");
		if (comment!=null && !comment.endsWith(""))
			throw new ValidationException("suffix constraint not met");
		if (comment!=null && !Pattern.matches(".*",comment))
			throw new ValidationException("validation pattern constraint not met");
	}
	
	/**
	 * Free-text status kept apart from the state column; no processEvent method changes it, and
	 * its non-empty initial value passes validation unless it is cleared.
	 */
	@Column(name="status", unique = false, nullable=true, length=4096 ) 
	private volatile String status = "Preparing";
	private void validateStatus() {
		if (status==null || status.length() < 1)
			throw new ValidationException("min length constraint not met");
		if (status!=null && !status.startsWith(""))
			throw new ValidationException("prefix constraint not met");
		if (status!=null && !status.endsWith(""))
			throw new ValidationException("suffix constraint not met");
		if (status!=null && !Pattern.matches(".*",status))
			throw new ValidationException("validation pattern constraint not met");
	}
	
	/**
	 * Names of the machine's states; only their strings are stored in the state column, produced
	 * by toString, which for an enum without an override returns the constant name, e.g.
	 * READY_FOR_DISPATCH.
	 */
	public enum State {
	PREPARING,
	READY_FOR_DISPATCH,
	COURIER_ASSIGNED,
	IN_TRANSIT,
	READY_FOR_DELIVERY,
	DELIVERING,
	DELIVERED,
	DELIVERY_FAILED,
	AWAITING_NEXT_DELIVERY_ATTEMPT,
	HELD_FOR_PICKUP,
	COULD_NOT_DELIVER,
	RETURN_TO_SENDER
}
	
	/**
	 * Current state name, null until the Create event runs; the column is non-nullable, so an
	 * order has to process Create before it is persisted. Every other processEvent calls
	 * state.equals, so those events throw NullPointerException on an order that never received
	 * Create.
	 */
	@Column(name="state", unique = false, nullable=false )
	private volatile String state;
	
	public String getState () {
		return this.state;
	}
	
	/**
	 * Writes the state directly, without running any entry action or checking the name against
	 * State; processEvent compares exact strings, so a misspelled name makes every later
	 * transition event a no-op.
	 */
	public void setState (final String state) {
		this.state = state;
	}
	
	/**
	 * Owning side of the R1 link to Depot, stored in column last_depot and referencing depot_id;
	 * fetched lazily, so the depot is loaded when first accessed rather than with the order.
	 */
	@ManyToOne ( 
		fetch = FetchType.LAZY, 
		targetEntity=Depot.class
	) 
	@JoinColumns({
		@JoinColumn(name="last_depot", referencedColumnName="depot_id", unique=false, insertable=true, updatable=true, columnDefinition="",nullable=true) 
	}) 
	private Depot depot_R1;
	 
	public Depot getDepot_R1() {
		return depot_R1;
	}
	
	/**
	 * Sets only this side of the link; relateAcrossR1 also updates the depot's collection of
	 * orders.
	 */
	public void setDepot_R1(final Depot depot_R1) {
		this.depot_R1 = depot_R1;
	}
	
	// Relationship setters
	
	public Order relateAcrossR1(final Depot depot_R1) {
		// Updates both ends of the link, this order's depot and the depot's collection, so
		// in-memory navigation from either side agrees. A null depot throws NullPointerException
		// after the field has already been set.
		setDepot_R1(depot_R1);
		depot_R1.getOrder_R1().add(this);
		return this;
	}
	/**
	 * Clears this side first and then removes the order from the given depot's collection; the
	 * depot has to be passed in because the field no longer refers to it after the first step.
	 */
	public Order unrelateAcrossR1(final Depot depot_R1) {
		setDepot_R1(null);	
		depot_R1.getOrder_R1().remove(this);
		return this;
	}
	
	/**
	 * Called by the persistence provider before it writes changes to an existing row. The first
	 * failing validator throws ValidationException, and the checks run alphabetically by field, so
	 * with attempts out of range and comment empty the attempts message is the one reported.
	 */
	@PreUpdate 
	void validateBeforeUpdate() {

		validateAttempts();
		validateComment();
		validateDescription();
		validateDestinationEmail();
		validateFromAddress();
		validateMaxAttempts();
		validateSenderEmail();
		validateStatus();
		validateToAddress();
	}
	
	/**
	 * Same checks as validateBeforeUpdate, run before the first insert; a change to the set of
	 * validated fields has to be made in both lists.
	 */
	@PrePersist
	void validateBeforePersist() {

		validateAttempts();
		validateComment();
		validateDescription();
		validateDestinationEmail();
		validateFromAddress();
		validateMaxAttempts();
		validateSenderEmail();
		validateStatus();
		validateToAddress();
	}
	
	@Override
	public String getId() {
		return this.id;
	}
	
	public void setId (final String id) {
		this.id = id;
	}
    
	public String getDescription() {
		return this.description;
	}
	
	public void setDescription (final String description) {
		this.description = description;
	}
	
	/**
	 * Fluent variant of setDescription that returns this so setters can be chained; the other
	 * set..._ methods follow the same pattern.
	 */
	public Order setDescription_(final String description) {
		setDescription(description);
		return this;
	}
	
	public String getFromAddress() {
		return this.fromAddress;
	}
	
	public void setFromAddress (final String fromAddress) {
		this.fromAddress = fromAddress;
	}
	
	public Order setFromAddress_(final String fromAddress) {
		setFromAddress(fromAddress);
		return this;
	}
	
	public String getToAddress() {
		return this.toAddress;
	}
	
	public void setToAddress (final String toAddress) {
		this.toAddress = toAddress;
	}
	
	public Order setToAddress_(final String toAddress) {
		setToAddress(toAddress);
		return this;
	}
	
	public String getDestinationEmail() {
		return this.destinationEmail;
	}
	
	public void setDestinationEmail (final String destinationEmail) {
		this.destinationEmail = destinationEmail;
	}
	
	public Order setDestinationEmail_(final String destinationEmail) {
		setDestinationEmail(destinationEmail);
		return this;
	}
	
	public String getSenderEmail() {
		return this.senderEmail;
	}
	
	public void setSenderEmail (final String senderEmail) {
		this.senderEmail = senderEmail;
	}
	
	public Order setSenderEmail_(final String senderEmail) {
		setSenderEmail(senderEmail);
		return this;
	}
	
	public Integer getMaxAttempts() {
		return this.maxAttempts;
	}
	
	public void setMaxAttempts (final Integer maxAttempts) {
		this.maxAttempts = maxAttempts;
	}
	
	public Order setMaxAttempts_(final Integer maxAttempts) {
		setMaxAttempts(maxAttempts);
		return this;
	}
	
	public Integer getAttempts() {
		return this.attempts;
	}
	
	public void setAttempts (final Integer attempts) {
		this.attempts = attempts;
	}
	
	public Order setAttempts_(final Integer attempts) {
		setAttempts(attempts);
		return this;
	}
	
	public String getComment() {
		return this.comment;
	}
	
	public void setComment (final String comment) {
		this.comment = comment;
	}
	
	public Order setComment_(final String comment) {
		setComment(comment);
		return this;
	}
	
	public String getStatus() {
		return this.status;
	}
	
	public void setStatus (final String status) {
		this.status = status;
	}
	
	public Order setStatus_(final String status) {
		setStatus(status);
		return this;
	}
	
	/**
	 * Each nested class is one event type, and event() dispatches on its class; each offers a
	 * public constructor plus a Builder that leaves unset fields null.
	 */
	public static class Events {

	    /**
	     * The only creation event: it carries the initial field values, and processEvent acts on
	     * it only while state is null. Its fields are final and set only by a constructor, so an
	     * instance does not change once built.
	     */
	    public static class Create implements Event<Order>, Serializable, CreationEvent<Order> {

			/**
			 * Lists the declared parameter types in constructor order, one per field and each
			 * followed by a semicolon; signatureKey() returns it, and cancelSignal(Event) passes
			 * it on to identify pending signals.
			 */
			public final static String signatureKey = "java.lang.String;java.lang.String;java.lang.String;java.lang.String;java.lang.String;java.lang.String;java.lang.Integer;java.lang.String;";
			private final String orderID;
public String getOrderID() {
return this.orderID;
}
			private final String description;
public String getDescription() {
return this.description;
}
			private final String fromAddress;
public String getFromAddress() {
return this.fromAddress;
}
			private final String toAddress;
public String getToAddress() {
return this.toAddress;
}
			private final String destinationEmail;
public String getDestinationEmail() {
return this.destinationEmail;
}
			private final String senderEmail;
public String getSenderEmail() {
return this.senderEmail;
}
			private final Integer maxAttempts;
public Integer getMaxAttempts() {
return this.maxAttempts;
}
			private final String comment;
public String getComment() {
return this.comment;
}
		@Override
		public String signatureKey() {
			return signatureKey;
		}
		public Create(
		final String orderID,
		final String description,
		final String fromAddress,
		final String toAddress,
		final String destinationEmail,
		final String senderEmail,
		final Integer maxAttempts,
		final String comment
	) {
			this.orderID = orderID;
			this.description = description;
			this.fromAddress = fromAddress;
			this.toAddress = toAddress;
			this.destinationEmail = destinationEmail;
			this.senderEmail = senderEmail;
			this.maxAttempts = maxAttempts;
			this.comment = comment;
	}
		private Create(
			final Builder builder
				) {
					this.orderID = builder.orderID;
					this.description = builder.description;
					this.fromAddress = builder.fromAddress;
					this.toAddress = builder.toAddress;
					this.destinationEmail = builder.destinationEmail;
					this.senderEmail = builder.senderEmail;
					this.maxAttempts = builder.maxAttempts;
					this.comment = builder.comment;
		}
		public static Builder builder() {
			return new Builder();
		}

	    /**
	     * Mutable holder with one chainable setter per Create field; build() copies the current
	     * values, so one builder can produce several events and later setter calls do not affect
	     * events already built.
	     */
	    public static class Builder {

	        private String orderID;
	        private String description;
	        private String fromAddress;
	        private String toAddress;
	        private String destinationEmail;
	        private String senderEmail;
	        private Integer maxAttempts;
	        private String comment;
        public Builder orderID(String orderID) {
            this.orderID = orderID;
            return this;
        }
        public Builder description(String description) {
            this.description = description;
            return this;
        }
        public Builder fromAddress(String fromAddress) {
            this.fromAddress = fromAddress;
            return this;
        }
        public Builder toAddress(String toAddress) {
            this.toAddress = toAddress;
            return this;
        }
        public Builder destinationEmail(String destinationEmail) {
            this.destinationEmail = destinationEmail;
            return this;
        }
        public Builder senderEmail(String senderEmail) {
            this.senderEmail = senderEmail;
            return this;
        }
        public Builder maxAttempts(Integer maxAttempts) {
            this.maxAttempts = maxAttempts;
            return this;
        }
        public Builder comment(String comment) {
            this.comment = comment;
            return this;
        }

	        public Create build() {
	            return new Create(this);
	        }

	    }

        /**
         * Uses Guava's MoreObjects helper to list every field by name, giving text such as
         * Create{orderID=A-17, description=..., comment=...}.
         */
        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this.getClass())
            .add("orderID", orderID)
            .add("description", description)
            .add("fromAddress", fromAddress)
            .add("toAddress", toAddress)
            .add("destinationEmail", destinationEmail)
            .add("senderEmail", senderEmail)
            .add("maxAttempts", maxAttempts)
            .add("comment", comment)
            .toString();
        }

	    }

	    /**
	     * Parameterless event: it carries no data, and processEvent reacts only to its class; the
	     * public constructor and the builder produce equivalent instances.
	     */
	    public static class Send implements Event<Order>, Serializable {

			public final static String signatureKey = "";

		@Override
		public String signatureKey() {
			return signatureKey;
		}
		public Send(

	) {
	}
		private Send(
			final Builder builder
				) {
		}
		public static Builder builder() {
			return new Builder();
		}

	    public static class Builder {

	        public Send build() {
	            return new Send(this);
	        }

	    }

	    }

	    public static class Assign implements Event<Order>, Serializable {

			public final static String signatureKey = "";

		@Override
		public String signatureKey() {
			return signatureKey;
		}
		public Assign(

	) {
	}
		private Assign(
			final Builder builder
				) {
		}
		public static Builder builder() {
			return new Builder();
		}

	    public static class Builder {

	        public Assign build() {
	            return new Assign(this);
	        }

	    }

	    }

	    public static class PickedUp implements Event<Order>, Serializable {

			public final static String signatureKey = "";

		@Override
		public String signatureKey() {
			return signatureKey;
		}
		public PickedUp(

	) {
	}
		private PickedUp(
			final Builder builder
				) {
		}
		public static Builder builder() {
			return new Builder();
		}

	    public static class Builder {

	        public PickedUp build() {
	            return new PickedUp(this);
	        }

	    }

	    }

	    /**
	     * Carries the id of the depot reached; the transition itself depends only on the event's
	     * class, while depotID is available to the onEntryInTransit action.
	     */
	    public static class ArrivedDepot implements Event<Order>, Serializable {

			public final static String signatureKey = "java.lang.String;";
			private final String depotID;
public String getDepotID() {
return this.depotID;
}
		@Override
		public String signatureKey() {
			return signatureKey;
		}
		public ArrivedDepot(
		final String depotID
	) {
			this.depotID = depotID;
	}
		private ArrivedDepot(
			final Builder builder
				) {
					this.depotID = builder.depotID;
		}
		public static Builder builder() {
			return new Builder();
		}

	    public static class Builder {

	        private String depotID;
        public Builder depotID(String depotID) {
            this.depotID = depotID;
            return this;
        }

	        public ArrivedDepot build() {
	            return new ArrivedDepot(this);
	        }

	    }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this.getClass())
            .add("depotID", depotID)
            .toString();
        }

	    }

	    /**
	     * Same single depotID field as ArrivedDepot, but it moves the order from IN_TRANSIT to
	     * READY_FOR_DELIVERY instead of staying in transit.
	     */
	    public static class ArrivedFinalDepot implements Event<Order>, Serializable {

			public final static String signatureKey = "java.lang.String;";
			private final String depotID;
public String getDepotID() {
return this.depotID;
}
		@Override
		public String signatureKey() {
			return signatureKey;
		}
		public ArrivedFinalDepot(
		final String depotID
	) {
			this.depotID = depotID;
	}
		private ArrivedFinalDepot(
			final Builder builder
				) {
					this.depotID = builder.depotID;
		}
		public static Builder builder() {
			return new Builder();
		}

	    public static class Builder {

	        private String depotID;
        public Builder depotID(String depotID) {
            this.depotID = depotID;
            return this;
        }

	        public ArrivedFinalDepot build() {
	            return new ArrivedFinalDepot(this);
	        }

	    }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this.getClass())
            .add("depotID", depotID)
            .toString();
        }

	    }

	    public static class Delivering implements Event<Order>, Serializable {

			public final static String signatureKey = "";

		@Override
		public String signatureKey() {
			return signatureKey;
		}
		public Delivering(

	) {
	}
		private Delivering(
			final Builder builder
				) {
		}
		public static Builder builder() {
			return new Builder();
		}

	    public static class Builder {

	        public Delivering build() {
	            return new Delivering(this);
	        }

	    }

	    }

	    public static class Delivered implements Event<Order>, Serializable {

			public final static String signatureKey = "";

		@Override
		public String signatureKey() {
			return signatureKey;
		}
		public Delivered(

	) {
	}
		private Delivered(
			final Builder builder
				) {
		}
		public static Builder builder() {
			return new Builder();
		}

	    public static class Builder {

	        public Delivered build() {
	            return new Delivered(this);
	        }

	    }

	    }

	    public static class DeliveryFailed implements Event<Order>, Serializable {

			public final static String signatureKey = "";

		@Override
		public String signatureKey() {
			return signatureKey;
		}
		public DeliveryFailed(

	) {
	}
		private DeliveryFailed(
			final Builder builder
				) {
		}
		public static Builder builder() {
			return new Builder();
		}

	    public static class Builder {

	        public DeliveryFailed build() {
	            return new DeliveryFailed(this);
	        }

	    }

	    }

	    public static class DeliverAgain implements Event<Order>, Serializable {

			public final static String signatureKey = "";

		@Override
		public String signatureKey() {
			return signatureKey;
		}
		public DeliverAgain(

	) {
	}
		private DeliverAgain(
			final Builder builder
				) {
		}
		public static Builder builder() {
			return new Builder();
		}

	    public static class Builder {

	        public DeliverAgain build() {
	            return new DeliverAgain(this);
	        }

	    }

	    }

	    public static class NoMoreAttempts implements Event<Order>, Serializable {

			public final static String signatureKey = "";

		@Override
		public String signatureKey() {
			return signatureKey;
		}
		public NoMoreAttempts(

	) {
	}
		private NoMoreAttempts(
			final Builder builder
				) {
		}
		public static Builder builder() {
			return new Builder();
		}

	    public static class Builder {

	        public NoMoreAttempts build() {
	            return new NoMoreAttempts(this);
	        }

	    }

	    }

	    public static class CouldNotDeliver implements Event<Order>, Serializable {

			public final static String signatureKey = "";

		@Override
		public String signatureKey() {
			return signatureKey;
		}
		public CouldNotDeliver(

	) {
	}
		private CouldNotDeliver(
			final Builder builder
				) {
		}
		public static Builder builder() {
			return new Builder();
		}

	    public static class Builder {

	        public CouldNotDeliver build() {
	            return new CouldNotDeliver(this);
	        }

	    }

	    }

	    public static class ReturnToSender implements Event<Order>, Serializable {

			public final static String signatureKey = "";

		@Override
		public String signatureKey() {
			return signatureKey;
		}
		public ReturnToSender(

	) {
	}
		private ReturnToSender(
			final Builder builder
				) {
		}
		public static Builder builder() {
			return new Builder();
		}

	    public static class Builder {

	        public ReturnToSender build() {
	            return new ReturnToSender(this);
	        }

	    }

	    }

	    public static class DeliveredByPickup implements Event<Order>, Serializable {

			public final static String signatureKey = "";

		@Override
		public String signatureKey() {
			return signatureKey;
		}
		public DeliveredByPickup(

	) {
	}
		private DeliveredByPickup(
			final Builder builder
				) {
		}
		public static Builder builder() {
			return new Builder();
		}

	    public static class Builder {

	        public DeliveredByPickup build() {
	            return new DeliveredByPickup(this);
	        }

	    }

	    }

	}

	/**
	 * Hands the event to the helper instead of processing it here; the helper decides how and when
	 * it is handled.
	 */
	@Override
	public Order signal(Event<Order> event) {
	    helper().signal(event);
	    return this;
	}
	
	/**
	 * The delay is wrapped with Guava's Optional.of, which rejects null, so a null Duration throws
	 * NullPointerException before the helper sees it.
	 */
	@Override
	public Order signal(Event<Order> event, Duration delay) {
	    helper().signal(event, Optional.of(delay));
	    return this;
	}
	
	@Override
	public Order signal(Event<Order> event, long time) {
	    // Converts an absolute time in epoch milliseconds into a delay from now: with the clock at
	    // 1,000,000 and time 1,005,000 the delay is 5000 ms. A time already past gives a negative
	    // duration, which is passed on unchanged.
	    return signal(event, Duration.create(time - System.currentTimeMillis(), TimeUnit.MILLISECONDS));
	}
	
	public Order cancelSignal(String eventSignatureKey) {
	    helper().cancelSignal(eventSignatureKey);
	    return this;
	}
	
	/**
	 * Cancels by the event's signature key, so it targets whatever the helper holds under that key
	 * rather than this particular event instance.
	 */
	public Order cancelSignal(Event<Order> event) {
	    return cancelSignal(event.signatureKey());
	}

	
	/**
	 * Runs one event on the calling thread: beforeEvent, the transition for the event's class,
	 * then afterEvent. An event whose class is not in the instanceof chain only triggers the two
	 * helper calls. If an entry action throws, afterEvent is skipped because there is no finally
	 * block.
	 */
	@Override
	public Order event(Event<Order> event) {
		helper().beforeEvent();
		if (event instanceof Events.Create) {
			processEvent((Events.Create) event);
		}
		else if (event instanceof Events.Send) {
			processEvent((Events.Send) event);
		}
		else if (event instanceof Events.Assign) {
			processEvent((Events.Assign) event);
		}
		else if (event instanceof Events.PickedUp) {
			processEvent((Events.PickedUp) event);
		}
		else if (event instanceof Events.ArrivedDepot) {
			processEvent((Events.ArrivedDepot) event);
		}
		else if (event instanceof Events.ArrivedFinalDepot) {
			processEvent((Events.ArrivedFinalDepot) event);
		}
		else if (event instanceof Events.Delivering) {
			processEvent((Events.Delivering) event);
		}
		else if (event instanceof Events.Delivered) {
			processEvent((Events.Delivered) event);
		}
		else if (event instanceof Events.DeliveryFailed) {
			processEvent((Events.DeliveryFailed) event);
		}
		else if (event instanceof Events.DeliverAgain) {
			processEvent((Events.DeliverAgain) event);
		}
		else if (event instanceof Events.NoMoreAttempts) {
			processEvent((Events.NoMoreAttempts) event);
		}
		else if (event instanceof Events.CouldNotDeliver) {
			processEvent((Events.CouldNotDeliver) event);
		}
		else if (event instanceof Events.ReturnToSender) {
			processEvent((Events.ReturnToSender) event);
		}
		else if (event instanceof Events.DeliveredByPickup) {
			processEvent((Events.DeliveredByPickup) event);
		}
		helper().afterEvent();
		return this;
	}
	
		/**
		 * Creation transition: runs only while state is null, so a second Create on an existing
		 * order is ignored; the literal PREPARING equals State.PREPARING.toString(), so later
		 * comparisons match it.
		 */
		private void processEvent(Events.Create event) {
			if (state == null) {
				state="PREPARING";
				// The entry action runs under this object's monitor, the same lock that helper()
				// uses, so it does not interleave with another thread's entry action or helper
				// creation on the same order; the state itself is assigned before the lock is
				// taken.
				synchronized (this) {
					_behaviour.onEntryPreparing(event);
				}
			}
		}
		/**
		 * Every transition below follows this pattern: compare the current name, assign the target
		 * name, then call the entry action. An event arriving in any other state changes nothing
		 * and calls no action, e.g. Send on an order already IN_TRANSIT is dropped silently.
		 */
		private void processEvent(Events.Send event) {
					if (state.equals(State.PREPARING.toString())) {
			state = State.READY_FOR_DISPATCH.toString();
			synchronized (this) {
				_behaviour.onEntryReadyForDispatch(event);
			}
			}
		}
		private void processEvent(Events.Assign event) {
					if (state.equals(State.READY_FOR_DISPATCH.toString())) {
			state = State.COURIER_ASSIGNED.toString();
			synchronized (this) {
				_behaviour.onEntryCourierAssigned(event);
			}
			}
		}
		private void processEvent(Events.PickedUp event) {
					if (state.equals(State.COURIER_ASSIGNED.toString())) {
			state = State.IN_TRANSIT.toString();
			synchronized (this) {
				_behaviour.onEntryInTransit(event);
			}
			}
		}
		/**
		 * Self-transition: the order stays IN_TRANSIT, but the entry action runs again for each
		 * ArrivedDepot, so it can run several times for one order.
		 */
		private void processEvent(Events.ArrivedDepot event) {
					if (state.equals(State.IN_TRANSIT.toString())) {
			state = State.IN_TRANSIT.toString();
			synchronized (this) {
				_behaviour.onEntryInTransit(event);
			}
			}
		}
		private void processEvent(Events.ArrivedFinalDepot event) {
					if (state.equals(State.IN_TRANSIT.toString())) {
			state = State.READY_FOR_DELIVERY.toString();
			synchronized (this) {
				_behaviour.onEntryReadyForDelivery(event);
			}
			}
		}
		private void processEvent(Events.Delivering event) {
					if (state.equals(State.READY_FOR_DELIVERY.toString())) {
			state = State.DELIVERING.toString();
			synchronized (this) {
				_behaviour.onEntryDelivering(event);
			}
			}
		}
		private void processEvent(Events.Delivered event) {
					if (state.equals(State.DELIVERING.toString())) {
			state = State.DELIVERED.toString();
			synchronized (this) {
				_behaviour.onEntryDelivered(event);
			}
			}
		}
		private void processEvent(Events.DeliveryFailed event) {
					if (state.equals(State.DELIVERING.toString())) {
			state = State.DELIVERY_FAILED.toString();
			synchronized (this) {
				_behaviour.onEntryDeliveryFailed(event);
			}
			}
		}
		/**
		 * Two transitions share this event: from DELIVERY_FAILED it goes to
		 * AWAITING_NEXT_DELIVERY_ATTEMPT, and from there a second DeliverAgain goes to
		 * READY_FOR_DELIVERY. The else matters: without it the first branch's assignment would
		 * make the second test true, and one event would pass through both states and run both
		 * actions.
		 */
		private void processEvent(Events.DeliverAgain event) {
					if (state.equals(State.DELIVERY_FAILED.toString())) {
			state = State.AWAITING_NEXT_DELIVERY_ATTEMPT.toString();
			synchronized (this) {
				_behaviour.onEntryAwaitingNextDeliveryAttempt(event);
			}
			}
			else
					if (state.equals(State.AWAITING_NEXT_DELIVERY_ATTEMPT.toString())) {
			state = State.READY_FOR_DELIVERY.toString();
			synchronized (this) {
				_behaviour.onEntryReadyForDelivery(event);
			}
			}
		}
		/**
		 * HELD_FOR_PICKUP is reached here from DELIVERY_FAILED, and by CouldNotDeliver directly
		 * from DELIVERING, each route calling its own onEntryHeldForPickup overload.
		 */
		private void processEvent(Events.NoMoreAttempts event) {
					if (state.equals(State.DELIVERY_FAILED.toString())) {
			state = State.HELD_FOR_PICKUP.toString();
			synchronized (this) {
				_behaviour.onEntryHeldForPickup(event);
			}
			}
		}
		private void processEvent(Events.CouldNotDeliver event) {
					if (state.equals(State.DELIVERING.toString())) {
			state = State.HELD_FOR_PICKUP.toString();
			synchronized (this) {
				_behaviour.onEntryHeldForPickup(event);
			}
			}
		}
		private void processEvent(Events.ReturnToSender event) {
					if (state.equals(State.HELD_FOR_PICKUP.toString())) {
			state = State.RETURN_TO_SENDER.toString();
			synchronized (this) {
				_behaviour.onEntryReturnToSender(event);
			}
			}
		}
		/**
		 * Second route into DELIVERED, from HELD_FOR_PICKUP; it calls the DeliveredByPickup
		 * overload of onEntryDelivered, so the action can tell it apart from a courier delivery.
		 */
		private void processEvent(Events.DeliveredByPickup event) {
					if (state.equals(State.HELD_FOR_PICKUP.toString())) {
			state = State.DELIVERED.toString();
			synchronized (this) {
				_behaviour.onEntryDelivered(event);
			}
			}
		}
	
	/**
	 * Builds, runs the event and stores, in that order. The no-argument constructor needs the
	 * behaviour factory, and the event must set state and run onEntryPreparing before persist,
	 * because state is non-nullable and persist runs validateBeforePersist on the fields. If a
	 * validator throws, the exception comes out of persist and the entity is not stored.
	 */
	public static Order create(
		final EntityManager em,
		final CreationEvent<Order> event) {

		    Order entity=new Order();
		    entity.event(event);
			em.persist(entity);
			return entity;
		}
		
	/**
	 * Returns the managed copy from the EntityManager, which may be a different object from this;
	 * callers should continue with the returned instance.
	 */
	public Order merge(final EntityManager em) {
		return em.merge(this);
	}
	
	public Order persist(final EntityManager em) {
		em.persist(this);
		return this;
	}
	
	public Order remove(final EntityManager em) {
		em.remove(this);
		return this;
	}
	
	/**
	 * Removes through Context instead of a caller-supplied EntityManager; delete() is an alias for
	 * it.
	 */
	public Order remove() {
		Context.remove(this);
		return this;
	}
	
	public Order delete() {
		return remove();
	}
	
	public Order refresh(final EntityManager em) {
		em.refresh(this);
		return this;
	}
	
	/**
	 * Merges first so that refresh acts on a managed instance, since JPA's refresh rejects a
	 * detached entity with IllegalArgumentException; the result is the managed copy reloaded from
	 * the database, not necessarily this.
	 */
	public Order load(final EntityManager em) {
		return merge(em).refresh(em);
	}
	
	public Order load() {
		return Context.load(this);
	}
	
	/**
	 * On each create call it looks up the public constructors again; exactly one is required, and
	 * it is invoked with the Order. An exception thrown inside that constructor arrives as
	 * InvocationTargetException and, like the reflection errors, is rethrown wrapped in
	 * RuntimeException, so the Order constructor fails with it.
	 */
	public static BehaviourFactory createBehaviourFactory(final Class<? extends Behaviour> cls) {
		return new BehaviourFactory() {
		              @Override
			public Behaviour create(Order entity) {
				if (cls.getConstructors().length != 1)
					throw new RuntimeException("expected only one constructor in the Behaviour implementation");
				try {
					// the single constructor takes the entity as its argument
					return (Behaviour) cls.getConstructors()[0].newInstance(entity);
				} catch (InstantiationException e) {
					throw new RuntimeException(e);
				} catch (IllegalAccessException e) {
					throw new RuntimeException(e);
				} catch (IllegalArgumentException e) {
					throw new RuntimeException(e);
				} catch (InvocationTargetException e) {
					throw new RuntimeException(e);
				} catch (SecurityException e) {
					throw new RuntimeException(e);
				}
			}};
	}
	
	/**
	 * Uses the EntityManager already bound to Context when there is one, so the result is managed
	 * there. Otherwise it opens a short-lived one and closes it in finally, which leaves the
	 * returned order detached. Returns Optional.absent() when no row has that id.
	 */
	public static Optional<Order> find(final String id) {
		if (Context.em() != null)
			return Optional.fromNullable(Context.em().find(Order.class, id));
		EntityManager em = Context.createEntityManager();
		try {
			return Optional.fromNullable(em.find(Order.class, id));
		} finally {
			em.close();
		}
	}
	
		/**
		 * Typed query handles named after the Java fields, not the column names, e.g. fromAddress
		 * rather than from_address; they build the conditions passed to select.
		 */
		public static class Attribute {

		    public final static StringExpressionField<Order> description = new StringExpressionField<Order>(new Field("description"));
		    public final static StringExpressionField<Order> fromAddress = new StringExpressionField<Order>(new Field("fromAddress"));
		    public final static StringExpressionField<Order> toAddress = new StringExpressionField<Order>(new Field("toAddress"));
		    public final static StringExpressionField<Order> destinationEmail = new StringExpressionField<Order>(new Field("destinationEmail"));
		    public final static StringExpressionField<Order> senderEmail = new StringExpressionField<Order>(new Field("senderEmail"));
		    public final static NumericExpressionField<Order> maxAttempts = new NumericExpressionField<Order>(new Field("maxAttempts"));
		    public final static NumericExpressionField<Order> attempts = new NumericExpressionField<Order>(new Field("attempts"));
		    public final static StringExpressionField<Order> comment = new StringExpressionField<Order>(new Field("comment"));
		    public final static StringExpressionField<Order> status = new StringExpressionField<Order>(new Field("status"));

		// Identifier
		public final static StringExpressionField<Order> id = new StringExpressionField<Order>(new Field("id"));

		}

		/**
		 * Starts a query for Order with the given condition. It reads the static signaller, so
		 * setSignaller_ must have run first or this throws NullPointerException; select() passes
		 * null, and SelectBuilder decides what a null condition means.
		 */
		public static SelectBuilder<Order> select(BooleanExpression<Order> where) {
			return new SelectBuilder<Order>(where)
		.entityClass(Order.class)
		.info(signaller.getInfo());
		}

		public static SelectBuilder<Order> select() {
			return select(null);
		}

	}
