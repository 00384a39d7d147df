// The server stand-in: one plain HTTPS server on 127.0.0.1:443 for the ad services the app talks to
// under .example hosts (geo, device id, events). The app's JVM reaches it through
// -Djdk.net.hosts.file=target/server/hosts and trusts it through target/server/trust.p12, both made by
// stubs/server/setup, so no host name in the code changes. It prints each request it gets.
package server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ServerStandIn
{
	static final int PORT = 443;
	private static final char[] PASSWORD = "standin".toCharArray();

	/** The id service's ids, by identifier value. */
	private final Map<String, String> ids = new ConcurrentHashMap<>();

	public static void main(String[] args) throws Exception
	{
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream("target/server/keys.p12"))
		{
			keys.load(in, PASSWORD);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, PASSWORD);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keyManagers.getKeyManagers(), null, null);

		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		new ServerStandIn().register(server);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.out.println("server: listening on https://127.0.0.1:" + PORT);
	}

	/**
	 * Starts the server stand-in as a process of its own, unless one answers already; it ends
	 * with the calling JVM.
	 */
	public static void launch() throws Exception
	{
		if (listening())
			return;
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		Process process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), ServerStandIn.class.getName())
				.inheritIO().start();
		Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
		while (!listening())
		{
			if (!process.isAlive())
				throw new IllegalStateException("the server stand-in did not start");
			Thread.sleep(100);
		}
	}

	private static boolean listening()
	{
		try (Socket socket = new Socket("127.0.0.1", PORT))
		{
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
	}

	private void register(HttpsServer server)
	{
		server.createContext("/", exchange -> answer(exchange, 404, null));
		server.createContext("/ads/adserver/geo", exchange -> answer(exchange, 200,
				"{\"country\":{\"isoCode\":\"" + System.getProperty("server.country", "US") + "\"}}"));
		server.createContext("/api/mw-id", handler(this::mwid));
		server.createContext("/events", handler(this::events));
	}

	private interface JsonAnswer
	{
		String answer(JsonObject request);
	}

	private static HttpHandler handler(JsonAnswer answer)
	{
		return exchange -> {
			try
			{
				String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				answer(exchange, 200, answer.answer(JsonParser.parseString(body).getAsJsonObject()));
			}
			catch (RuntimeException e)
			{
				answer(exchange, 400, "{\"error\":\"" + e.getMessage() + "\"}");
			}
		};
	}

	/** The same id again for an identifier seen before, else the id the device had, else a new one. */
	private String mwid(JsonObject request)
	{
		String id = null;
		for (JsonElement identifier : request.getAsJsonArray("identifiers"))
			id = id != null ? id : ids.get(identifier.getAsJsonObject().get("identifierValue").getAsString());
		if (id == null)
			id = request.has("cyrenoId") ? request.get("cyrenoId").getAsString() : UUID.randomUUID().toString();
		for (JsonElement identifier : request.getAsJsonArray("identifiers"))
			ids.put(identifier.getAsJsonObject().get("identifierValue").getAsString(), id);
		return new Gson().toJson(Map.of("cyrenoId", id));
	}

	/** Accepts every event: {"table": [event, ...]} is answered {"table": [{"success": true}, ...]}. */
	private String events(JsonObject request)
	{
		JsonObject results = new JsonObject();
		for (Map.Entry<String, JsonElement> table : request.entrySet())
		{
			int count = table.getValue().getAsJsonArray().size();
			System.out.println("server: " + count + " events for " + table.getKey());
			JsonArray accepted = new JsonArray();
			for (int i = 0; i < count; i++)
				accepted.add(JsonParser.parseString("{\"success\":true}"));
			results.add(table.getKey(), accepted);
		}
		return results.toString();
	}

	private static void answer(HttpExchange exchange, int code, String body) throws IOException
	{
		System.out.println("server: " + exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Host")
				+ exchange.getRequestURI() + " -> " + code);
		byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(bytes);
		}
	}
}
