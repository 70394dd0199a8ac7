/*
 * Stand-in for a Ricoh multifunction device, not the real one: a small HTTP(S) server
 * on 127.0.0.1 holding the state that the RxOP SDK stand-in (stubs/src/main/java)
 * reads and changes: the installed applications, each running or stopped, and the SP
 * values by name. It prints each change on its console.
 *
 *   java stubs/StandInDevice.java PORT [ssl] [vmless]
 *
 * ssl: HTTPS with a self-signed certificate made at start with keytool; vmless: a
 * full-native device, else an SDK/J (Java VM) device.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInDevice {
	static final String RXSP_SERVLET = "33817044";
	static final String RXSP_SERVLET_SOP = "1711276222";

	static final Map<String, Boolean> apps = new TreeMap<>(); // product ID -> running
	static final Map<String, String> sps = new HashMap<>();
	static boolean vmless;

	public static void main(String[] args) throws Exception {
		List<String> options = Arrays.asList(args);
		boolean ssl = options.contains("ssl");
		vmless = options.contains("vmless");
		InetSocketAddress address = new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0]));
		HttpServer server;
		if (ssl) {
			HttpsServer httpsServer = HttpsServer.create(address, 0);
			httpsServer.setHttpsConfigurator(new HttpsConfigurator(selfSigned()));
			server = httpsServer;
		} else {
			server = HttpServer.create(address, 0);
		}
		server.createContext("/", StandInDevice::handle);
		server.start();
		System.out.println((vmless ? "VMless" : "SDK/J") + " device stand-in ready on "
				+ (ssl ? "https" : "http") + "://127.0.0.1:" + args[0]);
	}

	static SSLContext selfSigned() throws Exception {
		File keyStoreFile = File.createTempFile("stand-in-device", ".p12");
		keyStoreFile.delete();
		keyStoreFile.deleteOnExit();
		char[] password = "stand-in".toCharArray();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-keystore", keyStoreFile.getPath(), "-storepass", new String(password), "-alias", "device",
				"-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1,dns:localhost")
				.inheritIO().start();
		if (keytool.waitFor() != 0) {
			throw new IOException("keytool failed");
		}
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyStoreFile)) {
			keyStore.load(in, password);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keyStore, password);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keyManagers.getKeyManagers(), null, null);
		return context;
	}

	static synchronized void handle(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getQuery();
		String parameter = query == null ? "" : query.substring(query.indexOf('=') + 1);
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		int status = 200;
		String answer = "";
		switch (exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath()) {
		case "GET /kind":
			answer = vmless ? "vmless" : "vm";
			break;
		case "GET /apps":
			for (Map.Entry<String, Boolean> app : apps.entrySet()) {
				answer += app.getKey() + (app.getValue() ? " running\n" : " stopped\n");
			}
			break;
		case "POST /install":
			apps.put(parameter, false);
			System.out.println("installed " + parameter);
			break;
		case "POST /start":
			if (!apps.containsKey(parameter)) {
				status = 404;
				answer = "not installed: " + parameter;
			} else {
				apps.put(parameter, true);
				System.out.println("started " + parameter);
			}
			break;
		case "POST /reboot":
			System.out.println("reboot");
			break;
		case "GET /sp":
		case "POST /sp":
			String acl = exchange.getRequestHeaders().getFirst("ACL");
			boolean servlet = vmless ? apps.containsKey(RXSP_SERVLET_SOP) : Boolean.TRUE.equals(apps.get(RXSP_SERVLET));
			if (acl == null || acl.isEmpty()) {
				status = 403;
				answer = "no ACL";
			} else if (!servlet) {
				status = 503;
				answer = "SP servlet not available";
			} else {
				if ("POST".equals(exchange.getRequestMethod())) {
					System.out.println("SP " + parameter + ": " + sps.getOrDefault(parameter, "") + " -> " + body);
					sps.put(parameter, body);
				}
				answer = sps.getOrDefault(parameter, "");
			}
			break;
		default:
			status = 404;
			answer = "unknown request";
		}
		byte[] out = answer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
		exchange.getResponseBody().write(out);
		exchange.close();
	}
}
