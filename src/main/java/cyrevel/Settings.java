package cyrevel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Properties;

import ricoh.rxop.rxconf.Configurator;
import ricoh.rxop.rxfw.RicohFwDevice;
import ricoh.rxop.rxinst.RicohJavaDevice;
import ricoh.rxop.rxsp.SPManager;

/**
 * This class contains the global application settings and is singleton.
 * When instantiated for the first time will load the values stored on the
 * settings.xml.
 * 
 * The available values are:
 * <ul>
 * <li>CVM repo dir</li>
 * <li>RxOP tool dir</li>
 * <li>Debug logs dir</li>
 * <li>Debug flag</li>
 * <li>Max threads</li>
 * </ul>
 */
public class Settings {
	/**
	 * Both paths are relative to the working directory, so the settings file moves with the
	 * directory the tool is started from.
	 */
	public static final File settingsFile = new File("settings", "settings.xml");
	public static final File deviceListFile = new File("device-list", "devices.lst");

	public static final String CVM_REPO = "cvm-repo";
	public static final String RXOP_TOOLS = "rxop-tools";
	public static final String DEBUG_LOGS = "debug-logs";
	public static final String DEBUG = "debug";
	public static final String MAX_THREADS = "max-threads";

	private static Settings singleton = null;
	private File cvmRepoDir = new File("repository");
	private File rxopToolsDir = new File("rxop-tools");
	private File debugLogsDir = new File("debug-logs");
	private boolean debug = false;
	private int maxThreads = 5;

	/**
	 * The instance is created on the first call, and later calls return that same object.
	 */
	public static Settings getInstance() {
		if (singleton == null) {
			singleton = new Settings();
		}
		return singleton;
	}

	/**
	 * When the file is missing or empty, the field defaults are written first, so load then reads
	 * those same values back. A write failure is ignored and the defaults stay in place.
	 */
	private Settings() {
		// if no settings file or empty, create settings file with default values
		try {
			if (!settingsFile.exists() || settingsFile.length() == 0) {
				this.store();
			}
		} catch (IOException ioe) {
		}
		// load values
		this.load();
	}

	private void load() {
		if (settingsFile.exists() 
		 && settingsFile.length() > 0) {
			Properties props = new Properties();
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(settingsFile);
				props.loadFromXML(fis);
				// load cvm-repo dir
				if (props.containsKey(CVM_REPO)) {
					File cvmRepoDir = new File(props.get(CVM_REPO).toString());
					if (!cvmRepoDir.exists()) {
						File defaultCvmRepoDir = new File("repository");
						if (!defaultCvmRepoDir.exists()) {
							try {
								defaultCvmRepoDir.mkdir();
								this.setCvmRepoDir(defaultCvmRepoDir);
							} catch (SecurityException se) {
							}
						} else {
							this.setCvmRepoDir(defaultCvmRepoDir);
						}
					} else {
						this.setCvmRepoDir(new File(props.getProperty(CVM_REPO)));
					}
				}
				// load rxop-tools dir
				if (props.containsKey(RXOP_TOOLS)) {
					File rxopToolsDir = new File(props.get(RXOP_TOOLS).toString());
					if (!rxopToolsDir.exists()) {
						File defaultRxopToolsDir = new File("rxop-tools");
						if (!defaultRxopToolsDir.exists()) {
							try {
								defaultRxopToolsDir.mkdir();
								this.setRxopToolsDir(defaultRxopToolsDir);
							} catch (SecurityException se) {
							}
						} else {
							this.setRxopToolsDir(defaultRxopToolsDir);
						}
					} else {
						this.setRxopToolsDir(new File(props.getProperty(RXOP_TOOLS)));
					}
				}
				// load debug-logs dir
				if (props.containsKey(DEBUG_LOGS)) {
					File debugLogsDir = new File(props.get(DEBUG_LOGS).toString());
					if (!debugLogsDir.exists()) {
						File defaultDebugLogsDir = new File("debug-logs");
						if (!defaultDebugLogsDir.exists()) {
							try {
								defaultDebugLogsDir.mkdir();
								this.setDebugLogsDir(defaultDebugLogsDir);
							} catch (SecurityException se) {
							}
						} else {
							this.setDebugLogsDir(defaultDebugLogsDir);
						}
					} else {
						this.setDebugLogsDir(new File(props.getProperty(DEBUG_LOGS)));
					}
				}
				// load debug flag
				if (props.containsKey(DEBUG)) {
					// new Boolean gives true only for "true", ignoring case. Any other text gives
					// false.
					this.setDebug(new Boolean(props.getProperty(DEBUG)));
				}
				// load max number of threads
				if (props.containsKey(MAX_THREADS)) {
					// A non-numeric value ends in the NumberFormatException catch below, leaving
					// maxThreads at its current value.
					this.setMaxThreads(new Integer(props.getProperty(MAX_THREADS)));
				}
			} catch (IOException | NumberFormatException ioe) {
				//load the default values
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException ioe) {
					}
				}
			}
		}
	}

	public void store() throws IOException {
		Properties props = new Properties();
		// Paths are stored as absolute paths, so a later load no longer depends on the working
		// directory.
		props.put(CVM_REPO, this.getCvmRepoDir().getAbsolutePath());
		props.put(RXOP_TOOLS, this.getRxopToolsDir().getAbsolutePath());
		props.put(DEBUG_LOGS, this.getDebugLogsDir().getAbsolutePath());
		props.put(DEBUG, new Boolean(this.isDebug()).toString());
		props.put(MAX_THREADS, Integer.toString(this.getMaxThreads()));

		FileOutputStream fos = null;
		try {
			if (!settingsFile.exists()) {
				// Creates the settings directory first, because FileOutputStream cannot create
				// missing parent directories.
				settingsFile.getParentFile().mkdirs();
			}
			fos = new FileOutputStream(settingsFile);
			props.storeToXML(fos, "Application settings");
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException ioe) {
				}
			}
		}
	}

	public File getCvmRepoDir() {
		synchronized (this.cvmRepoDir) {
			return this.cvmRepoDir;
		}
	}

	public void setCvmRepoDir(File cvmRepoDir) {
		synchronized (this.cvmRepoDir) {
			this.cvmRepoDir = cvmRepoDir;
		}
	}

	public File getRxopToolsDir() {
		synchronized (this.rxopToolsDir) {
			return this.rxopToolsDir;
		}
	}

	public void setRxopToolsDir(File rxopToolsDir) {
		synchronized (this.rxopToolsDir) {
			this.rxopToolsDir = rxopToolsDir;
		}
	}

	public File getDebugLogsDir() {
		synchronized (this.debugLogsDir) {
			return this.debugLogsDir;
		}
	}

	public void setDebugLogsDir(File debugLogsDir) {
		synchronized (this.debugLogsDir) {
			this.debugLogsDir = debugLogsDir;
		}
		// Set work paths for RxOP libraries
		RicohJavaDevice.setWorkPath(debugLogsDir.toString());
		Configurator.setWorkPath(debugLogsDir.toString());
		RicohFwDevice.setWorkPath(debugLogsDir.toString());
		SPManager.setWorkPath(debugLogsDir.toString());

		// Set work path for RLX CAC library if available
		try {
			// The CAC class is found by name and called through reflection so the tool still runs
			// when CACCommandTab or that library is absent. Any failure here is ignored.
			String cacCommandTabClassName = "cyrevel.CACCommandTab";
			if (Class.forName(cacCommandTabClassName, false, this.getClass().getClassLoader()) != null) {
				Class<?> ricohCacDeviceClass = Class.forName("ricoh.rlx.cac.RicohCACDevice", false, this.getClass().getClassLoader());
				Method setWorkPathMethod = ricohCacDeviceClass.getMethod("setWorkPath", String.class);
				setWorkPathMethod.invoke(null, debugLogsDir.toString());
			}
		} catch (Exception e) {
			//do nothing because not available
		}
	}

	public boolean isDebug() {
		return debug;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	/**
	 * @return the maxThreads
	 */
	public int getMaxThreads() {
		return maxThreads;
	}

	/**
	 * @param maxThreads the maxThreads to set
	 */
	public void setMaxThreads(int maxThreads) {
		this.maxThreads = maxThreads;
	}

}
