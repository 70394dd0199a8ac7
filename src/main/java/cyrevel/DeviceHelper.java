/*
 * Keeps one shared connection to a networked device and builds the device client lazily from the
 * address, credentials and protocol set by initHelper. The client is rebuilt when the protocol or
 * the debug log folder changes. getSpManager works on top of that client: it makes sure the SP
 * servlet app is installed (installing it from the tools folder and rebooting when asked) and
 * started, then creates and caches an SPManager. A failed client build is stored and rethrown by
 * later calls until a forced init clears it. Status text, progress figures, a halt value and the
 * running command's Future are kept for callers, and setDebug pushes a log level to every client
 * already made.
 */
package cyrevel;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Future;

import org.apache.logging.log4j.Level;

import ricoh.rxop.rxconf.Configurator;
import ricoh.rxop.rxfw.RicohFwDevice;
import ricoh.rxop.rxinst.AppZipFile;
import ricoh.rxop.rxinst.AppZipFileException;
import ricoh.rxop.rxinst.RetryHandler;
import ricoh.rxop.rxinst.RicohJavaDevice;
import ricoh.rxop.rxinst.RicohJavaDeviceApp;
import ricoh.rxop.rxsp.SPManager;

public class DeviceHelper {

	/**
	 * Created on the first getInstance call and reused afterwards, so all callers share one device
	 * client and its cached state.
	 */
	private static DeviceHelper instance;
	private static final String DEFAULT_TOKEN="<default-token>";

	public final static DeviceHelper getInstance() {
		if (DeviceHelper.instance == null) {
			DeviceHelper.instance = new DeviceHelper();
		}
		return DeviceHelper.instance;
	}

	/**
	 * getrDevice maps these values as follows: http means plain HTTP only, https means HTTPS with
	 * HTTP fallback disabled, and mixed means HTTPS with fallback to HTTP allowed.
	 */
	public enum Protocol {
		http, https, mixed
	}

	private final String rxconfServletProductID = "33817035";
	private final String rxspServletProductID = "33817044";
	private final String rxspServletSOPProductID = "1711276222";

	// device settings
	public void initHelper(String ip, String password, String usrwim, String pwdwim, Protocol protocol) throws IllegalArgumentException {
		if (ip == null || "".equals(ip)) {
			throw new IllegalArgumentException("ip may not be null or empty.");
		} else {
			this.ip = ip;
		}
		if (password != null) this.password = password;
		if (usrwim != null && !"".equals(usrwim)) this.usrwim = usrwim;
		if (pwdwim != null) this.pwdwim = pwdwim;
		if (protocol != null) this.protocol = protocol;
		this.debugLogsDir = settings.getDebugLogsDir();
		this.debug = settings.isDebug();
	}

	// device connections
	private String ip = "";
	private String password = "ricoh";
	private String usrwim = "admin";
	private String pwdwim = "";
	private Protocol protocol = Protocol.http;
	/**
	 * The protocol the cached rDevice was built with; getrDevice compares it with protocol to
	 * decide whether to rebuild.
	 */
	private Protocol currentProtocol = Protocol.http;

	// device status
	private String model = "-";
	private String code = "-";
	private String display = "-";
	private String type = "-";
	private String serial = "-";
	private String sdkjVer = "-";
	private String status = "";
	private int operationProgress = 0;
	private int estimatedCmdTime = 0;

	// device attributes
	private Object ricohDevice = null;
	private RicohJavaDevice rDevice = null;
	private Configurator configurator = null;
	private RicohFwDevice rfwDevice = null;
	private SPManager spManager = null;
	/**
	 * Set by a failed client build. getrDevice and getSpManager rethrow it without contacting the
	 * device until a forced init clears it.
	 */
	private Exception initException = null;
	private Settings settings = Settings.getInstance();
	private File debugLogsDir = new File("debug-logs");
	/**
	 * Each current*DebugLogsDir field records which debugLogsDir object its client was made under.
	 * The check is by reference, so a new File object for the same path still triggers a rebuild.
	 */
	private File currentRicohJavaDeviceDebugLogsDir = new File("debug-logs");
	private File currentRicohFwDeviceDebugLogsDir = new File("debug-logs");
	private File currentConfiguratorDebugLogsDir = new File("debug-logs");
	private File currentSPManagerDebugLogsDir = new File("debug-logs");
	private boolean debug = false;
	private int halt;
	private Future<?> cmdOp;

	/**
	 * With force true, the cached client and any stored init failure are dropped, and model, code,
	 * display, type, sdkjVer and serial reset to "-" before a new client is built.
	 */
	public void init(boolean force) throws Exception {
		getrDevice(force);
	}

	public void init() throws Exception {
		init(false);
	}

	public SPManager getSpManager(boolean autoInstall) throws Exception {
		// A stored init failure is rethrown before init() runs, so this method never retries a
		// failed build by itself.
		if (this.initException != null) {
			throw this.initException;
		}
		this.init();
		boolean useVmlessApiIfNeeded = this.rDevice.isUseVMlessApi();
		System.out.println("isFullNative " + useVmlessApiIfNeeded);
		// The servlet is installed only when it is missing, but the 10 second wait runs every time
		// autoInstall is true; an interrupt just ends the wait early.
		if (autoInstall == true) {
			if (useVmlessApiIfNeeded == true) {
				this.installApp(rxspServletSOPProductID, true);
			} else {
				this.installApp(rxspServletProductID, false);
			}
			try {
				Thread.sleep(10000);
			} catch (InterruptedException e) {
			}
		}
		// Without autoInstall, the servlet for the current mode must already be on the device, or
		// an IOException is thrown.
		if (autoInstall == false) {
			if(useVmlessApiIfNeeded == true) {
				if (this.isAppInstalled(rxspServletSOPProductID) == false) {
					throw new IOException("rxspServlet not installed.");
				}
			} else {
				if (this.isAppInstalled(rxspServletProductID) == false) {
					throw new IOException("rxspServlet not installed.");
				}
			}
		}
		// In VM-less mode the servlet is not started here. Otherwise startApp starts it only if it
		// is listed and inactive.
		if (useVmlessApiIfNeeded == false) {
			this.startApp(rxspServletProductID);
		}
		// debug logging
		if (this.currentSPManagerDebugLogsDir != this.debugLogsDir) {
			synchronized (this.debugLogsDir) {
				this.currentSPManagerDebugLogsDir = this.debugLogsDir;
				spManager = null;
			}
		}
		// init SPManager
		if (spManager == null) {
			// The non-VM-less form is created from the address alone; the VM-less form also takes
			// usrwim and pwdwim.
			if (useVmlessApiIfNeeded == false) {
				spManager = SPManager.create(this.ip);
			} else {
				spManager = SPManager.create(this.ip, this.usrwim, this.pwdwim);
			}
			if (this.debug) {
				spManager.setLogLevel(Level.DEBUG);
			}
		}
		return spManager;
	}

	/**
	 * Returns at once if the product ID is already listed. Otherwise it installs the zip found by
	 * loadApp and reboots the device. In VM-less mode the install and reboot run under a temporary
	 * RetryHandler, built with 1 and 60 * 1000 = 60000, and the previous handler is put back
	 * afterwards.
	 */
	private void installApp(String appPid, boolean useVmlessApiIfNeeded) throws Exception {
		if (this.isAppInstalled(appPid) == false) {
			AppZipFile azf = this.loadApp(appPid);
			if (azf == null) {
				if (appPid.equals(this.rxconfServletProductID)) {
					throw new IOException("rxconfServlet not found in rxop-tools folder.");
				} else if (appPid.equals(this.rxspServletProductID)) {
					throw new IOException("rxspServlet not found in rxop-tools folder.");
				}
			}
			if (useVmlessApiIfNeeded == true) {
				RetryHandler previousRetryHandler = this.getrDevice().getCommunicationRetryHandler();
				RetryHandler retryHandler = new RetryHandler(1, 60 * 1000, true, true);
				this.getrDevice().setCommunicationRetryHandler(retryHandler);
				this.getrDevice().install(azf, false);
				this.getrDevice().reboot();
				this.getrDevice().setCommunicationRetryHandler(previousRetryHandler);
			} else {
				this.getrDevice().install(azf, false);
				this.getrDevice().reboot();
			}
		}
	}

	public RicohJavaDevice getrDevice() throws Exception {
		return getrDevice(false);
	}

	/**
	 * Rebuilds the client in the order checks, reset, failure check, create. Clearing
	 * initException during the reset is what allows a retry after a failed build.
	 */
	private RicohJavaDevice getrDevice(boolean force) throws Exception {
		// check if protocol setting has changed
		if (this.currentProtocol != this.protocol) {
			synchronized (this.protocol) {
				this.currentProtocol = this.protocol;
				force = true;
			}
		}
		// debug logging
		if (this.currentRicohJavaDeviceDebugLogsDir != this.debugLogsDir) {
			synchronized (this.debugLogsDir) {
				this.currentRicohJavaDeviceDebugLogsDir = this.debugLogsDir;
				force = true;
			}
		}
		// if forced, drop the existing object
		if (force == true) {
			this.initException = null;
			this.rDevice = null;
			// set status fields to default
			this.setModel("-");
			this.setCode("-");
			this.setDisplay("-");
			this.setType("-");
			this.setSdkjVer("-");
			this.setSerial("-");
		}
		// check if we already tried initializing
		if (this.initException != null) {
			throw this.initException;
		}
		// init device
		if (this.rDevice == null) {
			try {
				// normal options
				synchronized(RicohJavaDevice.class) {
					if(this.currentProtocol == Protocol.http) {
						RicohJavaDevice.setUseHttps(false);
					} else if(this.currentProtocol == Protocol.https) {
						RicohJavaDevice.setUseHttps(true);
						RicohJavaDevice.setAllowHttpFallBack(false);
					} else if(this.currentProtocol == Protocol.mixed) {
						RicohJavaDevice.setUseHttps(true);
						RicohJavaDevice.setAllowHttpFallBack(true);
					}
					this.rDevice = RicohJavaDevice.CreateDevice(this.ip, this.password, this.usrwim, this.pwdwim, null, null);
				}
				// A new client is set to DEBUG only when debug is true; otherwise it keeps the
				// library's own level.
				if (this.debug) {
					this.rDevice.setLogLevel(Level.DEBUG);
				}
			} catch (Exception e) {
				// The status becomes "init-error" and the exception is stored, so later calls fail
				// without trying the device again.
				this.setStatusInitError();
				this.initException = e;
				throw e;
			}
		}
		return this.rDevice;
	}

	/**
	 * Fetches the app list from the device on every call and matches on product ID; an empty list
	 * gives false.
	 */
	private boolean isAppInstalled(String appPid) throws Exception {
		boolean installed = false;
		RicohJavaDeviceApp[] apps = this.getrDevice().getAppInfo();
		for(RicohJavaDeviceApp app : apps) {
			if(appPid.equals(app.getProductID())) {
				installed = true;
				break;
			}
		}
		return installed;
	}

	/**
	 * Returns the cached client when there is one. Otherwise it builds a new one choosing only
	 * between https and plain HTTP, so mixed is treated as HTTP. Unlike getrDevice, it always sets
	 * DEBUG, leaves currentProtocol unchanged and stores no failure.
	 */
	private RicohJavaDevice getRicohDevice() throws Exception {
		if(this.rDevice != null) {
			return this.rDevice;
		}
		try {
			// normal options
			synchronized(RicohJavaDevice.class) {
				if(this.protocol.equals(Protocol.https)) {
					RicohJavaDevice.setUseHttps(true);
					RicohJavaDevice.setAllowHttpFallBack(false);
				} else {
					RicohJavaDevice.setUseHttps(false);
				}
				this.rDevice = RicohJavaDevice.CreateDevice(this.ip, this.password, this.usrwim, this.pwdwim, null, null);
			}
			// set log level
			this.rDevice.setLogLevel(Level.DEBUG);
		} catch (Exception e) {
			throw e;
		}
		return this.rDevice;
	}

	/**
	 * An app that is not listed is silently ignored, and an active one is left as it is.
	 */
	private void startApp(String appPid) throws Exception {
		RicohJavaDeviceApp[] apps = this.getrDevice().getAppInfo();
		for(RicohJavaDeviceApp app : apps) {
			if(appPid.equals(app.getProductID())) {
				if(!app.isActive()) {
					this.getrDevice().startApplication(appPid);
				}
				break;
			}
		}
	}

	/**
	 * Tries every file in the tools folder as an app zip, skips files that fail with
	 * AppZipFileException, and compares only the first entry of each zip. It returns null when
	 * nothing matches or when the folder is missing or empty, since listFiles gives null or no
	 * files in those cases.
	 */
	private AppZipFile loadApp(String pid) {
		AppZipFile targetApp = null;
		File[] files = Settings.getInstance().getRxopToolsDir().listFiles();
		if (files != null && files.length > 0) {
			for(File f: files) {
				try {
					AppZipFile[] azf = AppZipFile.Load(f);
					if (azf != null && azf.length > 0 && pid.equals( azf[0].getProductID())) {
						targetApp = azf[0];
						break;
					}
				} catch (AppZipFileException e) {
				}
			}
		}
		return targetApp;
	}

	public String getModel() {
		return this.model;
	}

	private void setModel(String model) {
		this.model = model;
	}

	public String getCode() {
		return this.code;
	}

	private void setCode(String code) {
		this.code = code;
	}

	private void setDisplay(String display) {
		this.display = display;
	}

	public String getDisplay() {
		return this.display;
	}

	private void setType(String type) {
		this.type = type;
	}

	public String getType() {
		return this.type;
	}

	public String getSerial() {
		return this.serial;
	}

	private void setSerial(String serial) {
		this.serial = serial;
	}

	public String getSdkjVer() {
		return this.sdkjVer;
	}

	private void setSdkjVer(String sdkjVer) {
		this.sdkjVer = sdkjVer;
	}

	public int getEstimatedCmdTime() {
		return estimatedCmdTime;
	}

	protected void setEstimatedCmdTime(int estimatedCmdTime) {
		this.estimatedCmdTime = estimatedCmdTime;
	}

	public int getOperationProgress() {
		return operationProgress;
	}

	protected void setOperationProgress(int operationProgress) {
		this.operationProgress = operationProgress;
	}

	public String getStatus() {
		return this.status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * The idle status is "-", while a fresh helper starts with an empty status.
	 */
	public void setStatusIdle() {
		this.setStatus("-");
	}

	public void setStatusError() {
		this.setStatus("error");
	}

	public void setStatusInit() {
		this.setStatus("initializing...");
	}

	public void setStatusInitError() {
		this.setStatus("init-error");
	}
	public void setStatusExecuting() {
		this.setStatus("executing...");
	}

	/**
	 * cancel(true) lets the thread running the command be interrupted.
	 */
	public void abortCmdOp() {
		this.cmdOp.cancel(true);
	}
	public Future<?> getCmdOp() {
		return cmdOp;
	}
	public void setCmdOp(Future<?> future) {
		this.cmdOp = future;
	}
	public int getHalt() {
		return halt;
	}
	public void setHalt(int halt) {
		this.halt = halt;
	}
	public Exception getInitException() {
		return this.initException;
	}

	private void setDebugLogsDir(File newDebugLogsDir) {
		this.debugLogsDir = newDebugLogsDir;
	}
	public boolean isDebug() {
		return debug;
	}
	/**
	 * true maps to DEBUG and false to INFO, applied to each client already built. Later calls to
	 * initHelper overwrite this flag from Settings.
	 */
	public void setDebug(boolean debug) {
		Level newLevel = debug?Level.DEBUG:Level.INFO;
		if (this.rDevice != null) {
			this.rDevice.setLogLevel(newLevel);
		}
		if (this.configurator != null) {
			this.configurator.setLogLevel(newLevel);
		}
		if (this.rfwDevice != null) {
			this.rfwDevice.setLogLevel(newLevel);
		}
		if (this.spManager != null) {
			this.spManager.setLogLevel(newLevel);
		}
		this.debug = debug;
	}

}
