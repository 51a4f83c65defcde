package ordertracker.rs;

import javax.persistence.Persistence;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;

import ordertracker.Context;
import ordertracker.Order;
import ordertracker.OrderBehaviour;
import ordertracker.SystemEvent;

/**
 * Sets the model going and serves the system event stream at /events, on the port given as the
 * argument (8080 when none is given).
 */
public class Main {

	public static void main(String[] args) throws Exception {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 8080).join();
	}

	public static Server start(int port) throws Exception {
		Context.setEntityManagerFactory(Persistence.createEntityManagerFactory("ordertracker"));
		Order.setBehaviourFactory(OrderBehaviour.class);
		SystemEvent.setBehaviourFactory(SystemEventBehaviour.class);
		Server server = new Server(port);
		ServletContextHandler handler = new ServletContextHandler();
		handler.addServlet(MyEventSourceServlet.class, "/events").setAsyncSupported(true);
		server.setHandler(handler);
		server.start();
		return server;
	}
}
