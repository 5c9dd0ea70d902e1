package tracker;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;

/**
 * Stand-in for the tracking server, on 127.0.0.1 port 80 (HTTP) and 443 (HTTPS, with the key in the
 * keystore that javax.net.ssl.keyStore names; the build makes one). stubs/hosts maps the SDK's hosts
 * here. GET /ic/ (install check) answers 1 when cm4pi and cm4ci are non-empty, else 0; GET /at/
 * (a log) answers 200; any other path 404. Each request is printed and kept as its URL.
 * Run it by hand as the README says.
 */
public class TrackerServer
{
	private static final List<String> requests = new ArrayList<String> ();
	private static HttpServer server = null;

	public static synchronized void start () throws IOException, NoSuchAlgorithmException
	{
		if ( server != null ) return;
		server = HttpServer.create (new InetSocketAddress ("127.0.0.1", 80), 0);
		server.createContext ("/", TrackerServer::handle);
		server.start ();
		HttpsServer https = HttpsServer.create (new InetSocketAddress ("127.0.0.1", 443), 0);
		https.setHttpsConfigurator (new HttpsConfigurator (SSLContext.getDefault ()));
		https.createContext ("/", TrackerServer::handle);
		https.start ();
	}

	/** The requests received so far, oldest first. */
	public static List<String> requests ()
	{
		synchronized (requests) { return new ArrayList<String> (requests); }
	}

	private static void handle (HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI ().getPath ();
		String query = exchange.getRequestURI ().getRawQuery ();
		String request = (exchange instanceof HttpsExchange ? "https://" : "http://")
			+ exchange.getRequestHeaders ().getFirst ("Host") + path + (query == null ? "" : "?" + query);
		System.out.println ("tracker: " + request);
		synchronized (requests) { requests.add (request); }

		String body = "";
		int status = 200;
		if ( path.equals ("/ic/") )
			body = filled (query, "cm4pi") && filled (query, "cm4ci") ? "1" : "0";
		else if ( !path.equals ("/at/") )
			status = 404;

		byte[] bytes = body.getBytes ("UTF-8");
		exchange.sendResponseHeaders (status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody ()) { out.write (bytes); }
	}

	private static boolean filled (String query, String name)
	{
		if ( query == null ) return false;
		for ( String pair : query.split ("&") )
			if ( pair.startsWith (name + "=") && pair.length () > name.length () + 1 ) return true;
		return false;
	}

	public static void main (String[] args) throws IOException, NoSuchAlgorithmException
	{
		start ();
		System.out.println ("tracker: listening on 127.0.0.1:80 and :443");
	}
}
