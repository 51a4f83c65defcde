/*
 * Defines a persisted entity for the system_event table that runs as a one-state machine. Events
 * enter through event(), which wraps dispatch in the helper's beforeEvent and afterEvent calls. A
 * Create event moves a new entity from no state to CREATED, and a NewEvent re-enters CREATED; both
 * invoke the entity's Behaviour. Each Behaviour comes from a static factory, so
 * setBehaviourFactory must run before the no-argument constructor. setSignaller_ must run before
 * helper() or select() are used. The persistence methods delegate to an EntityManager or to
 * Context.
 */
package ordertracker;

import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.TimeUnit;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.Id;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.Table;
import javax.persistence.Transient;

import scala.concurrent.duration.Duration;

import xuml.tools.model.compiler.runtime.CreationEvent;
import xuml.tools.model.compiler.runtime.EntityHelper;
import xuml.tools.model.compiler.runtime.Event;
import xuml.tools.model.compiler.runtime.Signaller;
import xuml.tools.model.compiler.runtime.query.BooleanExpression;
import xuml.tools.model.compiler.runtime.query.Field;
import xuml.tools.model.compiler.runtime.query.SelectBuilder;
import xuml.tools.model.compiler.runtime.query.StringExpressionField;

@Entity
@Table(schema="ordertracker",name="system_event")
public final class SystemEvent implements xuml.tools.model.compiler.runtime.Entity<SystemEvent> {
	
	/**
	 * Shared by all instances and volatile, so a factory set on one thread is visible to
	 * constructors running on other threads.
	 */
	private static volatile BehaviourFactory _behaviourFactory;
	/**
	 * Not persisted; each entity gets its own Behaviour when built through the no-argument
	 * constructor.
	 */
	@Transient
	private Behaviour _behaviour;
	
	public SystemEvent() {
		this._behaviour = _behaviourFactory.create(this);
	}
	
	public static void setBehaviourFactory(BehaviourFactory factory) {
		_behaviourFactory = factory;
	}
	
	/**
	 * The returned factory calls the class's constructor by reflection each time an entity is
	 * built.
	 */
	public static void setBehaviourFactory(Class<? extends Behaviour> cls) {
		_behaviourFactory = createBehaviourFactory(cls);
	}
	
	public static BehaviourFactory getBehaviourFactory() {
		return _behaviourFactory;
	}
	
	public SystemEvent(String id) {
		this.id = id;
	}
	
	public static SystemEvent create (String id) {
		return new SystemEvent (id);
	}
	 
    public static SystemEvent create (CreationEvent<SystemEvent> creationEvent) {
        return Context.create(SystemEvent.class, creationEvent);
    } 
	

	/* package */ static void setSignaller_ (final Signaller sig) {
        // Static, so helpers created after this call use the new signaller, while helpers that
        // already exist keep the one they were built with.
        signaller = sig;
    }
    
	/**
	 * Created lazily once per entity. Synchronized so concurrent first callers share a single
	 * helper.
	 */
	public synchronized EntityHelper helper() {
		if (this._helper == null) {
			this._helper = new EntityHelper(signaller, this);
		}
		return _helper;
	}
	    
    private static Signaller signaller;
    
    @Transient
    private EntityHelper _helper;
    
    
	
	/**
	 * The state column stores the name of this constant, so CREATED is saved as the string
	 * "CREATED".
	 */
	public enum State {
		CREATED, ;
	}
	
	public static class Events {
		
		
		public static class Create implements Event<SystemEvent>, Serializable, CreationEvent<SystemEvent> {
			
			/**
			 * Built from the event's parameter type names, each followed by ';', giving
			 * "java.lang.String;". NewEvent carries one String too, so its key has the same value.
			 */
			public static final String signatureKey = String.class.getName() + ";";

			public String signatureKey() { return signatureKey; }

			public Create(String eventID) {
				this.eventID = eventID;
			}
			

			public String getEventID() { return eventID;	} 
			private final String eventID;

	       private Create(Builder builder) {
	    	   eventID = builder.eventID;
	       }

	       public static Builder builder() {
	           return new Builder();
	       }

	       public static class Builder {
	    	   private String eventID;

	    	   public Builder eventID(String eventID) { this.eventID = eventID; return this; }

	    	   public Create build() {
	                return new Create(this);
	            }
	       }

	       @Override
	       public String toString() {
	           return MoreObjects.toStringHelper(getClass())
					.add("eventID", eventID)
	                   .toString();
	       }
		}
		public static class NewEvent implements Event<SystemEvent>, Serializable {
			
			public static final String signatureKey = String.class.getName() + ";";

			public String signatureKey() { return signatureKey; }

			public NewEvent(String data) {
				this.data = data;
			}
			

			public String getData() { return data;	} 
			private final String data;

	       private NewEvent(Builder builder) {
	    	   data = builder.data;
	       }

	       public static Builder builder() {
	           return new Builder();
	       }

	       public static class Builder {
	    	   private String data;

	    	   public Builder data(String data) { this.data = data; return this; }

	    	   public NewEvent build() {
	                return new NewEvent(this);
	            }
	       }

	       @Override
	       public String toString() {
	           return MoreObjects.toStringHelper(getClass())
					.add("data", data)
	                   .toString();
	       }
		}
	}
	
	
	
		    
	 
	/**
	 * Primary key, up to 2048 characters. It starts as the empty string until set through setId or
	 * the id constructor.
	 */
	@Id
	@Column(name="event_id", length=2048, nullable=false )
	private volatile String id = "";
	
	/**
	 * Stays null until a Create event is processed. Because the column is not nullable, it must be
	 * set before the entity is persisted.
	 */
	@Column(name="state", nullable=false )
	private volatile String state;
	
	
	
    /**
     * Prefixes the id with the class name, for example id "abc" gives
     * "ordertracker.SystemEvent:abc".
     */
    public String uniqueId () {
        return SystemEvent.class.getName()+":"+this.getId();
    }
    
	
	@PreUpdate
	void validateBeforeUpdate() {
		
		
		
	}
	
	@PrePersist
	void validateBeforePersist() {
		
		
		
	}
	
	@Override
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
	
	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}
	
	
	public interface Behaviour {
		
		void onEntryCreated(Events.Create event);
		
		void onEntryCreated(Events.NewEvent event);
		
	}
	
	public interface BehaviourFactory {
		
		public Behaviour create(SystemEvent entity);
		
	}
	
	public SystemEvent signal(Event<SystemEvent> event) {
		helper().signal(event);
		return this;
	}
	
	public SystemEvent signal(Event<SystemEvent> event, Duration delay) {
		helper().signal(event, Optional.of(delay));
		return this;
	}
	
	public SystemEvent signal(Event<SystemEvent> event, long time) {
		// Converts an absolute time in epoch milliseconds into a delay. If time is now + 5000, the
		// delay is 5000 ms; a time in the past gives a negative delay.
		return signal(event, Duration.create(time - System.currentTimeMillis(), TimeUnit.MILLISECONDS));
	}
	
	public SystemEvent cancelSignal(String eventSignatureKey) {
		helper().cancelSignal(eventSignatureKey);
		return this;
	}
    
	public SystemEvent cancelSignal(Event<SystemEvent> event) {
		// Cancels by signature key, so any pending signal with the same key is cancelled.
		return cancelSignal(event.signatureKey());
	}

	@Override
	public SystemEvent event (Event<SystemEvent> event) {
		// The two instanceof checks are independent. An event of neither type still passes through
		// beforeEvent and afterEvent but changes nothing.
		helper().beforeEvent();
		if ( event instanceof Events.Create ) {
			processEvent((Events.Create)event);
		}if ( event instanceof Events.NewEvent ) {
			processEvent((Events.NewEvent)event);
		}
		helper().afterEvent();
		return this;
	}
	
	private void processEvent(Events.Create event) {
		// Only a brand-new entity with no state reacts, so a repeated Create is ignored.
		if ( state == null ) {
			state = State.CREATED.toString();
			// State is set before the callback so the behaviour already sees CREATED. Locking on
			// the entity makes callbacks for the same entity run one at a time.
			synchronized (this) {
				_behaviour.onEntryCreated(event);
			}
		}
	}
	private void processEvent(Events.NewEvent event) {
		// A self-transition that runs the entry action again. It needs a non-null state, so a
		// Create must have been processed first.
		if ( state.equals(State.CREATED.toString()) ) {
			state = State.CREATED.toString();
			synchronized (this) {
				_behaviour.onEntryCreated(event);
			}
		}
	}
	
	public static SystemEvent create(EntityManager em, CreationEvent<SystemEvent> event) {
		// The no-argument constructor needs the behaviour factory to be set. The creation event
		// runs before persist so the non-nullable state is already filled.
		SystemEvent entity = new SystemEvent();
		entity.event(event);
		em.persist(entity);
		return entity;
	}
	
    public SystemEvent merge(EntityManager em) {
    	return em.merge(this);
    }
    
    public SystemEvent persist(EntityManager em) {
    	em.persist(this);
    	return this;
    }
    
    public SystemEvent remove(EntityManager em) {
    	em.remove(this);
    	return this;
    }
    
    public SystemEvent remove() {
    	Context.remove(this);
    	return this;
    }
    
    public SystemEvent delete() {
    	return remove();
    }
    
    public SystemEvent refresh(EntityManager em) {
    	em.refresh(this);
    	return this;
    }
    
    public SystemEvent load(EntityManager em) {
    	// merge returns the managed instance, and refresh then reloads it from the database. Later
    	// changes belong on the returned object, not on this one.
    	return merge(em).refresh(em);
    }
    
    public SystemEvent load() {
    	return Context.load(this);
    }
    
	
    public static BehaviourFactory createBehaviourFactory(final Class<? extends Behaviour> cls) {
    	return new BehaviourFactory() {
    		@Override
    		public Behaviour create(SystemEvent entity) {
    			// getConstructors lists only public constructors. Exactly one must exist, and it
    			// must accept the entity as its sole argument.
    			if (cls.getConstructors().length != 1) {
    				throw new RuntimeException("expected only one constructor in the Behaviour implementation");
    			}
    			try {
					// Every reflective failure is rethrown as an unchecked RuntimeException that
					// wraps the cause.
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
    		}
    	};
    }
    
	/**
	 * Lookup by PK.
	 */
	 public static Optional<SystemEvent> find(String id) {
		// Reuses the EntityManager bound in Context when there is one. Otherwise it opens a
		// temporary one and closes it in finally, even if find throws. A missing row gives an
		// absent Optional.
		if (Context.em()!=null) {
			return Optional.fromNullable(Context.em().find(SystemEvent.class,id));
		} else {
			EntityManager em = Context.createEntityManager();
			try {
				return Optional.fromNullable(em.find(SystemEvent.class,id));
			} finally {
				em.close();
			}
		}
	}
	
	/**
	 * Access to attributes for filter expressions.
	 */
	public static class Attribute{
		/**
		 * Names the persistent property "id" so filter expressions passed to select can refer to
		 * the primary key.
		 */
		public static final StringExpressionField<SystemEvent> id = new StringExpressionField<SystemEvent>(new Field("id"));
	}

	public static SelectBuilder<SystemEvent> select(BooleanExpression<SystemEvent> where) {
		// Reads its info from the static signaller, so setSignaller_ must have run before this is
		// called.
		return new SelectBuilder<SystemEvent>(where).entityClass(SystemEvent.class).info(signaller.getInfo());
	} 

	public static SelectBuilder<SystemEvent> select() {
		// Passes a null condition and leaves SelectBuilder to decide how an unfiltered query
		// behaves.
		return select(null);
	}
    
}
