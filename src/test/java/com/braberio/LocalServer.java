package com.braberio;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * An HTTP server on this machine for the tests. It is also the JVM's HTTP proxy, and through a
 * tunnel its HTTPS twin is the HTTPS proxy, so that the update server's URL in PackageChecker
 * reaches it: it serves bodies by path, whatever the host. The twin's certificate, made by the
 * build for updates.example, is the only one that the JVM trusts.
 */
public class LocalServer
{
	/**
	 * These maps are shared by the server threads and the tests, hence concurrent maps.
	 */
	private static final Map<String, String> bodies = new ConcurrentHashMap<String, String>();
	private static final Map<String, Integer> hits = new ConcurrentHashMap<String, Integer>();
	/**
	 * The server starts once, when the class is first used. The proxy properties then stay set for
	 * the whole JVM.
	 */
	private static final HttpServer server = startServer();

	private static HttpServer startServer()
	{
		try
		{
			// Port 0 takes a free port; the real port is read back from the address.
			HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			s.createContext("/", new Handler("http:"));
			s.start();
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", Integer.toString(s.getAddress().getPort()));

			SSLContext tls = tls();
			HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
			HttpsServer secure = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			secure.setHttpsConfigurator(new HttpsConfigurator(tls));
			secure.createContext("/", new Handler("https:"));
			secure.start();
			System.setProperty("https.proxyHost", "127.0.0.1");
			// The HTTPS proxy is the tunnel, not the twin. A client sends CONNECT to it and then
			// speaks TLS through it to the twin.
			System.setProperty("https.proxyPort", Integer.toString(tunnelTo(secure.getAddress().getPort())));
			return s;
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** Serves the bodies by path, and counts the hits by path and by scheme and path. */
	private static class Handler implements HttpHandler
	{
		private final String scheme;

		Handler(String scheme)
		{
			this.scheme = scheme;
		}

		public void handle(HttpExchange exchange) throws IOException
		{
			String path = exchange.getRequestURI().getPath();
			hits.merge(path, 1, Integer::sum);
			hits.merge(scheme + path, 1, Integer::sum);
			String body = bodies.get(path);
			byte[] bytes = body == null ? new byte[0] : body.getBytes("UTF-8");
			// A missing body gives 404. An empty body is sent with length -1, meaning no body,
			// because 0 would mean a chunked body.
			exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
			OutputStream out = exchange.getResponseBody();
			out.write(bytes);
			out.close();
		}
	}

	/** TLS with the build's key for updates.example, trusting that key alone. */
	private static SSLContext tls() throws Exception
	{
		char[] password = "changeit".toCharArray();
		KeyStore store = KeyStore.getInstance("PKCS12");
		// The path is relative to the working directory, so the tests must run from the project
		// root.
		try (InputStream in = new FileInputStream("target/updates.p12"))
		{
			store.load(in, password);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
		keys.init(store, password);
		TrustManagerFactory trust = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
		trust.init(store);
		SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
		context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
		return context;
	}

	/** A proxy that answers each CONNECT and then joins its client to the port. */
	private static int tunnelTo(int port) throws IOException
	{
		ServerSocket proxy = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
		daemon(() -> {
			while (true)
			{
				try
				{
					Socket client = proxy.accept();
					InputStream in = client.getInputStream();
					// This reads byte by byte up to the blank line, CR LF CR LF, that ends the
					// CONNECT headers. The request line is ignored, so every tunnel leads to the
					// twin.
					for (int last = 0; last != 0x0d0a0d0a; )
					{
						int b = in.read();
						if (b < 0)
						{
							throw new EOFException();
						}
						// One int holds the last four bytes read; older bytes shift out.
						last = last << 8 | b;
					}
					client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes("US-ASCII"));
					Socket server = new Socket(InetAddress.getLoopbackAddress(), port);
					// The same input stream is kept, so no byte after the headers is lost. Each
					// direction gets its own daemon thread.
					daemon(() -> pipe(in, server));
					InputStream back = server.getInputStream();
					daemon(() -> pipe(back, client));
				}
				catch (IOException e)
				{
					// that client is gone; the next one is served
				}
			}
		});
		return proxy.getLocalPort();
	}

	private static void pipe(InputStream from, Socket to)
	{
		try
		{
			from.transferTo(to.getOutputStream());
			// Half-closing passes the end of the stream on while the other direction keeps
			// running.
			to.shutdownOutput();
		}
		catch (IOException e)
		{
			// closed
		}
	}

	private static void daemon(Runnable work)
	{
		Thread thread = new Thread(work);
		thread.setDaemon(true);
		thread.start();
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

	/** Hits on the path, or on the scheme and path such as "https:/app.apk". */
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
