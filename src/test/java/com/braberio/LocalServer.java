package com.braberio;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An HTTP server on this machine for the tests. It is also the JVM's HTTP proxy, so that the
 * update server's URL in PackageChecker reaches it: it serves bodies by path, whatever the host.
 */
public class LocalServer
{
	private static final Map<String, String> bodies = new ConcurrentHashMap<String, String>();
	private static final Map<String, Integer> hits = new ConcurrentHashMap<String, Integer>();
	private static final HttpServer server = startServer();

	private static HttpServer startServer()
	{
		try
		{
			HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			s.createContext("/", new HttpHandler()
			{
				public void handle(HttpExchange exchange) throws IOException
				{
					String path = exchange.getRequestURI().getPath();
					hits.merge(path, 1, Integer::sum);
					String body = bodies.get(path);
					byte[] bytes = body == null ? new byte[0] : body.getBytes("UTF-8");
					exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
					OutputStream out = exchange.getResponseBody();
					out.write(bytes);
					out.close();
				}
			});
			s.start();
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", Integer.toString(s.getAddress().getPort()));
			return s;
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** Forgets what was served; nothing is served until told. */
	public static void reset()
	{
		bodies.clear();
		hits.clear();
	}

	public static void serve(String path, String body)
	{
		bodies.put(path, body);
	}

	public static int hits(String path)
	{
		Integer n = hits.get(path);
		return n == null ? 0 : n;
	}

	/** A URL on this machine for the path, reached without the proxy. */
	public static String url(String path)
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** The path of the update XML for the app. */
	public static String updatePath()
	{
		return "/packages/com.braberio.zetrixtetrimino.free.xml";
	}
}
