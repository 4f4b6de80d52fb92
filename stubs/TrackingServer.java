/*
 * Stand-in for the tracking server that TrackingReceiver posts to (an ad network's endpoint, not
 * rebuilt here). It answers a POST to /track/ with 200 and a body made from the form it received,
 * and prints that form. Run it with: java stubs/TrackingServer.java PORT
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class TrackingServer {

	public final BlockingQueue<String> forms = new LinkedBlockingQueue<String>();
	public final HttpServer server;

	public TrackingServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/track/", exchange -> {
			if (!exchange.getRequestMethod().equals("POST")) {
				exchange.sendResponseHeaders(405, -1);
				exchange.close();
				return;
			}
			String form = new String(exchange.getRequestBody().readAllBytes(),
					StandardCharsets.UTF_8);
			System.out.println("Form: " + form);
			forms.add(form);
			byte[] reply = ("tracked " + form).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, reply.length);
			try (OutputStream body = exchange.getResponseBody()) {
				body.write(reply);
			}
		});
		server.start();
	}

	public static void main(String[] args) throws IOException {
		new TrackingServer(Integer.parseInt(args[0]));
	}
}
