package ricoh.rxop.rxinst;

import java.io.File;
import java.io.IOException;

import org.apache.logging.log4j.Level;

/**
 * Stand-in for the RxOP SDK's RicohJavaDevice, not Ricoh's code: drives the device
 * stand-in (stubs/StandInDevice.java) over HTTP or HTTPS. The stand-in device takes
 * no login, so the passwords and the WIM user are not sent.
 */
public class RicohJavaDevice {
	static boolean useHttps = false;
	static boolean allowHttpFallBack = false;
	private static String workPath;

	private final String ip;
	private final boolean useVMlessApi;
	private Level logLevel = Level.INFO;
	private RetryHandler retryHandler;

	private RicohJavaDevice(String ip) throws IOException {
		this.ip = ip;
		this.useVMlessApi = "vmless".equals(send("GET", "/kind"));
	}

	public static void setUseHttps(boolean useHttps) {
		RicohJavaDevice.useHttps = useHttps;
	}

	public static void setAllowHttpFallBack(boolean allowHttpFallBack) {
		RicohJavaDevice.allowHttpFallBack = allowHttpFallBack;
	}

	public static void setWorkPath(String workPath) {
		RicohJavaDevice.workPath = workPath;
	}

	public static RicohJavaDevice CreateDevice(String ip, String password, String wimUser, String wimPassword,
			Object option1, Object option2) throws IOException {
		return new RicohJavaDevice(ip);
	}

	public void setLogLevel(Level logLevel) {
		this.logLevel = logLevel;
	}

	public boolean isUseVMlessApi() {
		return useVMlessApi;
	}

	public RicohJavaDeviceApp[] getAppInfo() throws IOException {
		String answer = send("GET", "/apps");
		if (answer.isEmpty()) {
			return new RicohJavaDeviceApp[0];
		}
		String[] lines = answer.split("\n");
		RicohJavaDeviceApp[] apps = new RicohJavaDeviceApp[lines.length];
		for (int i = 0; i < lines.length; i++) {
			String[] app = lines[i].split(" ");
			apps[i] = new RicohJavaDeviceApp(app[0], "running".equals(app[1]));
		}
		return apps;
	}

	public void startApplication(String productID) throws IOException {
		send("POST", "/start?pid=" + productID);
	}

	/** The flag is taken as the tool passes it; the stand-in does not model it. */
	public void install(AppZipFile app, boolean flag) throws IOException {
		send("POST", "/install?pid=" + app.getProductID());
	}

	public void reboot() throws IOException {
		send("POST", "/reboot");
	}

	public RetryHandler getCommunicationRetryHandler() {
		return retryHandler;
	}

	public void setCommunicationRetryHandler(RetryHandler retryHandler) {
		this.retryHandler = retryHandler;
	}

	private String send(String method, String path) throws IOException {
		File log = logLevel.isLessSpecificThan(Level.DEBUG) ? new File(workPath, "RicohJavaDevice.log") : null;
		return DeviceRequest.send(ip, method, path, null, null, retryHandler, log);
	}
}
