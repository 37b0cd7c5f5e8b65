// Stand-in for the billing and licence service that br_helper calls, a server that is not rebuilt
// here: a small HTTP server on 127.0.0.1. /service_stat/ answers that the service is available
// (and nothing more); /licensetoken/ always refuses the licence. It records each request's path
// and raw query.
package licence;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LicenceServer {
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private HttpServer server;

	/** Starts on a free port of 127.0.0.1 and answers the service's address. */
	public String start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				serve(exchange);
			}
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		if (server != null)
			server.stop(0);
		server = null;
	}

	private void serve(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		requests.add(path + (query == null ? "" : "?" + query));
		String answer = path.startsWith("/service_stat") ? "service_available"
				: path.startsWith("/licensetoken") ? "invalid_license" : null;
		byte[] body = (answer == null ? "not found" : answer).getBytes("UTF-8");
		exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
