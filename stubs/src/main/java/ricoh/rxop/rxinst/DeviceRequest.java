package ricoh.rxop.rxinst;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.stream.Collectors;

/**
 * Stand-in helper of the RxOP SDK stand-in, not Ricoh's code: sends one plain-text
 * request to the device stand-in (stubs/StandInDevice.java) over the protocol set on
 * RicohJavaDevice, and answers the device's reply.
 */
public class DeviceRequest {

	/**
	 * @param acl sent with the request when not null
	 * @param body sent as the request's body when not null
	 * @param retryHandler how often a failed request is sent again, or null
	 * @param log file that gets a line per request, or null
	 */
	public static String send(String ip, String method, String path, String acl, String body,
			RetryHandler retryHandler, File log) throws IOException {
		for (int tries = 0; ; tries++) {
			try {
				try {
					return send(RicohJavaDevice.useHttps ? "https" : "http", ip, method, path, acl, body, log);
				} catch (IOException e) {
					if (!RicohJavaDevice.useHttps || !RicohJavaDevice.allowHttpFallBack) {
						throw e;
					}
					return send("http", ip, method, path, acl, body, log);
				}
			} catch (IOException e) {
				if (retryHandler == null || tries >= retryHandler.retries) {
					throw e;
				}
				try {
					Thread.sleep(retryHandler.intervalMillis);
				} catch (InterruptedException ie) {
					throw e;
				}
			}
		}
	}

	private static String send(String scheme, String ip, String method, String path, String acl, String body,
			File log) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(scheme + "://" + ip + path).openConnection();
		connection.setRequestMethod(method);
		if (acl != null) {
			connection.setRequestProperty("ACL", acl);
		}
		if (body != null) {
			connection.setDoOutput(true);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		int status = connection.getResponseCode();
		if (log != null) {
			try (FileWriter writer = new FileWriter(log, true)) {
				writer.write(method + " " + path + " " + status + "\n");
			}
		}
		InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
		String answer = "";
		if (in != null) {
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
				answer = reader.lines().collect(Collectors.joining("\n"));
			}
		}
		if (status >= 400) {
			throw new IOException(status + " " + answer);
		}
		return answer;
	}
}
