// The server stand-in: one plain HTTPS server on 127.0.0.1:443 for the ad services the app talks to
// under .example hosts (geo, device id, events, the ad exchange with its trackers, icon and
// measurement script). The app's JVM reaches it through
// -Djdk.net.hosts.file=target/server/hosts and trusts it through target/server/trust.p12, both made by
// stubs/server/setup, so no host name in the code changes. It prints each request it gets.
package server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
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
		server.createContext("/adparams/", exchange -> {
			// the ad configuration: stubs/server/adparams/<name>.json
			File file = new File("stubs/server/adparams", new File(exchange.getRequestURI().getPath()).getName());
			if (file.isFile())
				answer(exchange, 200, "application/json", java.nio.file.Files.readAllBytes(file.toPath()));
			else
				answer(exchange, 404, null);
		});
		server.createContext("/ads/adserver/startsession", exchange -> {
			exchange.getRequestBody().readAllBytes();
			answer(exchange, 200, null);
		});
		server.createContext("/ads/adserver/m/ad", this::ad);
		server.createContext("/track", exchange -> answer(exchange, 200, null));
		server.createContext("/creative/icon.png", exchange -> answer(exchange, 200, "image/png", icon()));
		server.createContext("/v1.3/Service/omsdk-v1.js", exchange -> answer(exchange, 200, "application/javascript",
				("// stand-in measurement script\nwindow.omidStandIn = { version: \"1.3\" };\n").getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * The exchange. The ad unit id says what it asks for: "nofill" (204), "error" (500), a
	 * network name (google, vungle, unity, fan: that network's bid), "native" or an assets
	 * parameter (a native ad), else an HTML creative for a banner, interstitial or rewarded unit;
	 * "video" makes a precached rewarded video creative, "om" turns on Open Measurement. The
	 * price sent back is the bid price the request carries (mwbidprice in q), if any.
	 */
	private void ad(HttpExchange exchange) throws IOException
	{
		exchange.getRequestBody().readAllBytes();
		Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
		String id = query.getOrDefault("id", "");
		Map<String, String> keywords = new HashMap<>();
		for (String pair : query.getOrDefault("q", "").split(","))
			if (pair.contains(":"))
				keywords.put(pair.substring(0, pair.indexOf(':')), pair.substring(pair.indexOf(':') + 1));
		if (id.contains("nofill"))
		{
			answer(exchange, 204, null);
			return;
		}
		if (id.contains("error"))
		{
			answer(exchange, 500, null);
			return;
		}
		String track = "https://api.prod.adserver.example/track/";
		String price = keywords.get("mwbidprice");
		Headers headers = exchange.getResponseHeaders();
		headers.set("X-CreativeId", "creative-" + id);
		headers.set("X-Imptracker", track + "imp?id=" + id);
		headers.set("X-Clickthrough", track + "click?ad_unit_id=" + id + "&bidder_name=standin&ad_domain=adhost.example&creative_id=creative-" + id
				+ (price != null ? "&charge_price=" + price + "&bid_price=" + price : ""));
		headers.set("X-MWX-Tracker", track + "close?id=" + id);
		headers.set("X-Failurl", track + "fail?id=" + id);
		if (id.contains("om"))
			headers.set("X-MWX-Enable-Om-Viewability", "1");
		if (query.containsKey("assets") || id.contains("native"))
		{
			JsonObject ad = new JsonObject();
			ad.addProperty("title", "Stand-in native ad");
			ad.addProperty("text", "A native ad for unit " + id);
			ad.addProperty("ctatext", "Open");
			ad.addProperty("iconimage", "https://api.prod.adserver.example/creative/icon.png");
			ad.addProperty("clk", "https://www.publisher.example/landing?id=" + id);
			ad.addProperty("clktracker", track + "click?id=" + id);
			JsonArray imp = new JsonArray();
			imp.add(track + "imp?id=" + id);
			ad.add("imptracker", imp);
			answer(exchange, 200, ad.toString());
			return;
		}
		for (String network : new String[] {"google", "vungle", "unity", "fan"})
		{
			if (id.contains(network))
			{
				headers.set("X-Custom-Event-Class-Name", network.equals("fan") ? "com.cyreno.mwx.FacebookInterstitial" : network);
				headers.set("X-Custom-Event-Class-Data", "{\"placement_id\":\"" + network + "-" + id + "\"}");
				answer(exchange, 200, "{\"network\":\"" + network + "\",\"unit\":\"" + id + "\",\"bid\":\"" + UUID.randomUUID() + "\"}");
				return;
			}
		}
		headers.set("X-Adtype", "html");
		if (id.contains("video"))
		{
			headers.set("X-Vastvideoplayer", "1");
			headers.set("X-Precacherequired", "1");
			headers.set("x-rewarded-currencies", "{\"rewards\":[{\"name\":\"coins\",\"amount\":\"10\"}]}");
		}
		String deepLink = "deeplink+://navigate?primaryUrl=" + encode("puzzlestandin://open") + "&primaryTrackingUrl=" + encode(track + "deeplink?id=" + id)
				+ "&fallbackUrl=" + encode("https://www.publisher.example/landing") + "&fallbackTrackingUrl=" + encode(track + "fallback?id=" + id);
		answer(exchange, 200, "<html><head><script src=\"mraid.js\"></script></head>"
				+ "<body style=\"margin:0;background:#1565c0;color:#ffffff;font-family:sans-serif\">"
				+ "<p onclick=\"mraid.open('https://www.publisher.example/landing?id=" + id + "')\">Stand-in ad " + id + ": tap to open</p>"
				+ "<p><a href=\"" + deepLink + "\">Open the app</a></p>"
				+ (id.contains("video") ? "<script>window.location.href='mwx://precachecomplete';</script>" : "")
				+ "</body></html>");
	}

	private static Map<String, String> query(String raw)
	{
		Map<String, String> query = new HashMap<>();
		if (raw != null)
			for (String pair : raw.split("&"))
				if (!pair.isEmpty())
					query.put(URLDecoder.decode(pair.split("=", 2)[0], StandardCharsets.UTF_8),
							pair.contains("=") ? URLDecoder.decode(pair.split("=", 2)[1], StandardCharsets.UTF_8) : "");
		return query;
	}

	private static String encode(String value)
	{
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

	/** A plain placeholder icon: a solid square. */
	private static byte[] icon() throws IOException
	{
		BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 64; x++)
			for (int y = 0; y < 64; y++)
				image.setRGB(x, y, 0xef6c00);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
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
		answer(exchange, code, body != null && body.startsWith("<") ? "text/html" : "application/json",
				body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8));
	}

	private static void answer(HttpExchange exchange, int code, String type, byte[] bytes) throws IOException
	{
		System.out.println("server: " + exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Host")
				+ exchange.getRequestURI() + " -> " + code);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(bytes);
		}
	}
}
