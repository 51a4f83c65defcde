/*
 * Serves server-sent events by having Jetty's EventSourceServlet obtain a MyEventSource for each
 * connecting request, logging every call.
 */
package ordertracker.rs;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.servlets.EventSourceServlet;

public class MyEventSourceServlet extends EventSourceServlet {

	private static final long serialVersionUID = 6453381546572793298L;

	@Override
	protected org.eclipse.jetty.servlets.EventSource newEventSource(HttpServletRequest req) {
		System.out.println("newEventSource called");
		// Each call builds a new instance, and the request parameter is never read.
		return new MyEventSource();
	}
	
	
}
