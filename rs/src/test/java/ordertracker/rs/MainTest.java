/*
 * Starts the server once on a free port and checks two things: that a SystemEvent is stored in
 * state CREATED, and that each NewEvent's data reaches a client connected to /events, in signal
 * order.
 */
package ordertracker.rs;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import ordertracker.Context;
import ordertracker.SystemEvent;

public class MainTest {

	private static Server server;

	@BeforeClass
	public static void setUp() throws Exception {
		// Port 0 lets the system choose a free port, which the stream test reads back from the
		// connector.
		server = Main.start(0);
	}

	@AfterClass
	public static void tearDown() throws Exception {
		server.stop();
		// The server goes first, then the signal thread is stopped.
		Context.stop();
	}

	@Test
	public void systemEventIsCreatedAndFound() {
		SystemEvent.create(new SystemEvent.Events.Create("e1"));
		SystemEvent found = SystemEvent.find("e1").get();
		assertEquals("e1", found.getId());
		assertEquals("CREATED", found.getState());
		assertEquals(1, SystemEvent.select(SystemEvent.Attribute.id.eq("e1")).many().size());
	}

	@Test
	public void clientsReceiveTheDataOfEachNewEvent() throws Exception {
		int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + "/events").openConnection();
		connection.setRequestProperty("Accept", "text/event-stream");
		// A missing event then fails the read after ten seconds instead of hanging.
		connection.setReadTimeout(10000);
		BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
		// the stream's headers are sent just before the server keeps the client
		Thread.sleep(500);
		SystemEvent event = SystemEvent.create(new SystemEvent.Events.Create("e2"));
		// Each NewEvent's data reaches the client as one "data:" line.
		event.signal(new SystemEvent.Events.NewEvent("first"));
		event.signal(new SystemEvent.Events.NewEvent("second"));
		assertEquals(List.of("data: first", "data: second"), List.of(nextData(in), nextData(in)));
		connection.disconnect();
	}

	private static String nextData(BufferedReader in) throws Exception {
		String line;
		// Skips lines until one begins with "data:".
		while (!(line = in.readLine()).startsWith("data:"))
			;
		return line;
	}
}
