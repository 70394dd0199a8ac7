package cyrevel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;
import java.security.Security;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import ricoh.rxop.rxsp.ByteArray;
import ricoh.rxop.rxsp.SPManager;
import ricoh.rxop.rxsp.SPValue;
import ricoh.rxop.rxsp.ServiceProgram;

/**
 * Command-line tool that connects to one device and writes a fixed list of SP values: either the
 * tracking settings or, with "unset", their revert values.
 */
public class CyreVelApp {

	// command properties

	private final String KEY_COMMAND = "COMMAND";
	private final String KEY_RXSP_SERVLET = "RXSP_SERVLET";

	// SP command parameters

	private final String KEY_ACL = "KEY_ACL";
	private final String KEY_SP = "SP";
	private final String KEY_SP_VALUE = "SP_VALUE";

	private final String deviceIp;
	private final String usrWim;
	private final String pwdWim;
	private final boolean isSsl;
	private final boolean isAndroid;
	private final boolean isUnset;

	public static void main(String[] args) throws Exception {
		// BouncyCastle is registered as a JCE provider before the constructor starts the task that
		// opens device connections.
		Security.addProvider(new BouncyCastleProvider());
		new CyreVelApp(args);
	}

	public CyreVelApp(String[] args) throws Exception {
		// Five positional arguments are required and the sixth is optional, so with fewer than
		// five the usage text is printed and the process exits with status -1.
		if (args.length < 5) {
			StringBuilder sb = new StringBuilder();
			sb.append("\nNot all parameters were specified.\n")
				.append("Check the allowed parameters (without the quotes):\n")
				.append("0 - Device IP\n")
				.append("1 - User used to login to WIM\n")
				.append("2 - Password for the user used to login to WIM\n")
				.append("3 - 'ssl' if ssl is enabled and '!ssl' if ssl not enabled\n")
				.append("4 - 'android' if is an Android device and '!android' if not an Android device\n")
				.append("5 - [optional] provide 'unset' only if it should unset/revert the settings done to allow tracking\n\n")
				.append("Example: java -jar rportal-rocli.jar 127.0.0.1 admin \"\" !ssl android [unset]\n");
			System.out.println(sb.toString());
			System.exit(-1);
		}
		deviceIp = args[0];
		usrWim = args[1];
		pwdWim = args[2];
		// Anything other than "ssl" (case-insensitive), including "!ssl", selects plain HTTP.
		isSsl = "ssl".equalsIgnoreCase(args[3]);
		isAndroid = "android".equalsIgnoreCase(args[4]);
		// Only "unset" in the sixth position switches to revert mode. Any other extra argument is
		// ignored.
		isUnset = (args.length > 5 && "unset".equalsIgnoreCase(args[5]));

		// This must run before SPCommandTask so the default SSLContext already carries
		// ClientX509TrustManager when HTTPS connections are opened.
		loadTrustStore();
		new SPCommandTask(deviceIp, isSsl, this.getSelectedCommandProperties()).run();
	}

	private void loadTrustStore() throws GeneralSecurityException {
		TrustManager[] trustManagers = new TrustManager[] { new ClientX509TrustManager() };
		SSLContext sslContext = SSLContext.getInstance("SSL");
		// Null key managers and a null random source leave the JSSE defaults for those two. Only
		// the trust managers are replaced.
		sslContext.init(null, trustManagers, null);
		SSLContext.setDefault(sslContext);
	}

	/**
	 * The map holds mixed value types under fixed keys, and SPCommandTask.run casts them back by
	 * key, so keys and value types must match on both sides.
	 */
	@SuppressWarnings("unchecked")
	private Hashtable<String, Object> getSelectedCommandProperties()
			throws IllegalArgumentException {
		Hashtable<String, Object> cmdProps = new Hashtable<>();

		cmdProps.put(KEY_COMMAND, isAndroid ? "Android" : "spCard");
		cmdProps.put(KEY_RXSP_SERVLET, true);

		try {
			String path = getClass().getProtectionDomain()
					.getCodeSource().getLocation().toURI()
					.getPath();
			// The trailing slash is kept so the ACL resolves next to the jar or class directory:
			// "/opt/tool/app.jar" gives "/opt/tool/acl/acl.dist".
			path = path.substring(0, path.lastIndexOf("/") + 1);
			String fileName = path + "acl/acl.dist";
			File file = new File(fileName);
			// A missing or zero-length file fails with IllegalArgumentException before any device
			// connection is made.
			if (!file.exists() || file.length() <= 0) {
				throw new IllegalArgumentException(
						"ACL file not found: " + file.getAbsolutePath());
			} else {
				try {
					cmdProps.put(KEY_ACL, extractACL(file));
				} catch (IOException ioe) {
					throw new IllegalArgumentException(
							"ACL read error.", ioe);
				}
			}
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException("ACL file not found!");
		}

		// spKeys and spValues are parallel lists in which entry i of one pairs with entry i of the
		// other, so every add must be a key/value pair.
		ArrayList<ServiceProgram> spKeys = new ArrayList<>();
		ArrayList<String> spValues = new ArrayList<>();
		if (isAndroid) {
			addAndroidSps(spKeys, spValues);
		} else {
			addSdkjSps(spKeys, spValues);
		}
		// Common entries are appended after the device-specific ones, so they are written last.
		addCommonSps(spKeys, spValues);

		cmdProps.put(KEY_SP, spKeys);
		cmdProps.put(KEY_SP_VALUE, spValues);

		return cmdProps;
	}

	private void addAndroidSps(
			ArrayList<ServiceProgram> spKeys, ArrayList<String> spValues) {
		//--------------------------------------------------------------
		// 00: SDK/J Application Certificates are not installed.
		// 01: SDK/J Application Certificates are installed.
		spKeys.add(ServiceProgram.ACCESS_CONTROL__SDK_CERTIFICATION_DEVICE);
		spValues.add(isUnset ? "00" : "01");
		//--------------------------------------------------------------
		// default document ACL
		spKeys.add(ServiceProgram.ACCESS_CONTROL__DEFAULT_DOCUMENT_ACL);
		spValues.add(isUnset ? "0" : "3");
		//--------------------------------------------------------------
		// keycard job permit setting
		spKeys.add(ServiceProgram.MF_KEYCARD_JOB_PERMIT_SETTING);
		spValues.add(isUnset ? "0" : "1");

		// In unset mode these three are not added, so their current device values stay unchanged.
		if (!isUnset) {
			//--------------------------------------------------------------
			// will apply settings for machine administration
			spKeys.add(ServiceProgram.ADMINISTRATOR_AUTHENTICATION_MANAGEMENT__MACHINE_ADMINISTRATOR_AUTHENTICATION_SETTING);
			spValues.add("1");
			//--------------------------------------------------------------
			// will apply settings for network administration
			spKeys.add(ServiceProgram.ADMINISTRATOR_AUTHENTICATION_MANAGEMENT__NETWORK_ADMINISTRATOR_AUTHENTICATION_SETTING);
			spValues.add("1");
			//--------------------------------------------------------------
			// will apply settings for file administration
			spKeys.add(ServiceProgram.ADMINISTRATOR_AUTHENTICATION_MANAGEMENT__FILE_ADMINISTRATOR_AUTHENTICATION_SETTING);
			spValues.add("1");
		}

		//--------------------------------------------------------------
		// will apply settings for user administration, setting accordingly depending on args
		spKeys.add(ServiceProgram.ADMINISTRATOR_AUTHENTICATION_MANAGEMENT__USER_ADMINISTRATOR_AUTHENTICATION_SETTING);
		spValues.add(isUnset ? "0" : "1");
		//--------------------------------------------------------------
		// user authentication management
		spKeys.add(ServiceProgram.USER_AUTHENTICATION_MANAGEMENT);
		spValues.add(isUnset ? "5" : "4");
		//--------------------------------------------------------------
		// machine action when limit reached
		spKeys.add(ServiceProgram.MACHINE_ACTION_WHEN_LIMIT_REACHED);
		spValues.add(isUnset ? "0" : "2");
		//--------------------------------------------------------------
		// allows user tracking
		spKeys.add(ServiceProgram.TRACK_PERMISSION);
		spValues.add(isUnset ? "0" : "1");
		//--------------------------------------------------------------
		// stop print setting
		spKeys.add(ServiceProgram.STOP_PRINT_SETTING);
		spValues.add(isUnset ? "0" : "1");
		//--------------------------------------------------------------
		// sets system auto reset timer
		spKeys.add(ServiceProgram.SYSTEM_AUTO_RESET_TIMER);
		// The timer and address book values are the same in both modes.
		spValues.add("30");
		//--------------------------------------------------------------
		// sets auto logout timer
		spKeys.add(ServiceProgram.AUTO_LOGOUT_TIMER);
		spValues.add("240");
		//--------------------------------------------------------------
		// sets not allowing automatic deletion of user in the address book
		spKeys.add(ServiceProgram.AUTO_DELETE_USER_IN_ADDRESS_BOOK);
		spValues.add("0");
	}

	private void addSdkjSps(
			ArrayList<ServiceProgram> spKeys, ArrayList<String> spValues) {
		//--------------------------------------------------------------
		// sets default optional counter type
		spKeys.add(ServiceProgram.OPTIONAL_COUNTER_TYPE__DEFAULT_OPTIONAL_COUNTER_TYPE);
		spValues.add(isUnset ? "0" : "1");
		//--------------------------------------------------------------
		// sets external optional counter type
		spKeys.add(ServiceProgram.OPTIONAL_COUNTER_TYPE__EXTERNAL_OPTIONAL_COUNTER_TYPE);
		spValues.add(isUnset ? "0" : "1");
		//--------------------------------------------------------------
		// sets copy external charge unit management
		spKeys.add(ServiceProgram.ENHANCED_EXTERNAL_CHARGE_UNIT_MANAGEMENT__COPY);
		spValues.add(isUnset ? "0" : "1");
		//--------------------------------------------------------------
		// sets scanner external charge unit management
		spKeys.add(ServiceProgram.ENHANCED_EXTERNAL_CHARGE_UNIT_MANAGEMENT__SCANNER);
		spValues.add(isUnset ? "0" : "1");
	}

	private void addCommonSps(
			ArrayList<ServiceProgram> spKeys, ArrayList<String> spValues) {
		// usb whitelist
		spKeys.add(ServiceProgram.USB_DEVICE_LIST__VENDOR_ID0);
		// In unset mode each USB entry is written as an empty string.
		spValues.add(isUnset ? "" : "09D8");
		spKeys.add(ServiceProgram.USB_DEVICE_LIST__PRODUCT_ID0);
		spValues.add(isUnset ? "" : "0410");
		spKeys.add(ServiceProgram.USB_DEVICE_LIST__VENDOR_ID1);
		spValues.add(isUnset ? "" : "1FC9");
		spKeys.add(ServiceProgram.USB_DEVICE_LIST__PRODUCT_ID1);
		spValues.add(isUnset ? "" : "0003");
		spKeys.add(ServiceProgram.USB_DEVICE_LIST__VENDOR_ID2);
		spValues.add(isUnset ? "" : "09D8");
		spKeys.add(ServiceProgram.USB_DEVICE_LIST__PRODUCT_ID2);
		spValues.add(isUnset ? "" : "0310");
	}

	/**
	 * Extract the Access Control List (ACL) from the provided file
	 * @param aclFile ACL file
	 * @return ACL string
	 * @throws IOException
	 */
	private String extractACL(File aclFile) throws IOException {
		// Only the first line of the file is returned, and any further lines are ignored.
		BufferedReader br = null;
		try {
			br = new BufferedReader(
					new FileReader(aclFile));
			return br.readLine();
		} finally {
			if (br != null) {
				try {
					// A close failure is ignored so it cannot replace the read result or the read
					// exception.
					br.close();
				} catch (IOException ioe) { }
			}
		}
	}

	// ************************************************* //
	// |                                               | //
	// |                  AUX CLASS                    | //
	// |                                               | //
	// ************************************************* //

	class SPCommandTask implements Runnable {
		/**
		 * Writes each SP in list order. Each one is read first to obtain an SPValue, which then
		 * carries the new value to the device.
		 */
		private String deviceIp;
		private boolean isSsl;
		private Hashtable<String, Object> cmdProps;

		public SPCommandTask(String deviceIp, boolean isSsl, Hashtable<String, Object> cmdProps) {
			this.deviceIp = deviceIp;
			this.isSsl = isSsl;
			this.cmdProps = cmdProps;
		}

		@Override
		@SuppressWarnings("unchecked")
		public void run() {
			StringBuffer messageBuffer = new StringBuffer();
			System.out.println("Starting setting SP values");
			try {
				// The WIM credentials come from the enclosing CyreVelApp fields, not from this
				// task.
				DeviceHelper.getInstance().initHelper(deviceIp, null, usrWim, pwdWim,
						isSsl ? DeviceHelper.Protocol.https : DeviceHelper.Protocol.http);
				SPManager spManager = DeviceHelper.getInstance().getSpManager(true);

				String cmd = (String)cmdProps.get(KEY_COMMAND);
				System.out.println(cmd);

				String acl = (String)cmdProps.get(KEY_ACL);
				ArrayList<ServiceProgram> spKeys = (ArrayList<ServiceProgram>)cmdProps.get(KEY_SP);
				ArrayList<String> spValues = (ArrayList<String>)cmdProps.get(KEY_SP_VALUE);

				String spText = null;
				// Each SP is read and written on its own, so a failure at one index is logged and
				// the loop moves on to the next.
				for (int i = 0; i < spKeys.size(); i++) {
					try {
						ServiceProgram sp = spKeys.get(i);
						String value = spValues.get(i);

						// Read current SP value
						List<ServiceProgram> spList = new ArrayList<>();
						spList.add(sp);
						// The current value is read first so that setValue can fill that SPValue,
						// whose byte array is then sent to setSPData.
						List<SPValue> values = spManager.getSPData(acl, spList);

						// Current SP value
						SPValue spValue = values.get(0);
						if (!spValue.isSuccess()) {
							spText = "SP: " + spValue.getServiceProgram().getName() + " -> "
									+ spValue.toString() + "|" + spValue.getException().toString();
							System.out.println(spText);
							messageBuffer.append(spText + "\n");
						} else {
							spValue.setValue(value);

							// Set value
							Hashtable<ServiceProgram, ByteArray> newSPValue = new Hashtable<>();
							newSPValue.put(spValue.getServiceProgram(), spValue.getByteArray());
							List<SPValue> resultValues = spManager.setSPData(acl, newSPValue);

							spValue = resultValues.get(0);
							if (!spValue.isSuccess()) {
								spText = "SP: " + spValue.getServiceProgram().getName() + " -> -"
										+ spValue.getException().toString();
								System.out.println(spText);
								messageBuffer.append(spText + "\n");
							}
							spText = i + ":" + spList.get(0).getName() + " -> "
									+ value + " OK " + spValue.toDisplayString();
							System.out.println(spText);
							messageBuffer.append(spText + "\n");
						}
					} catch (Exception e) {
						spText = i + ":ERROR:" + e.getMessage();
						System.out.println(spText);
						messageBuffer.append(spText + "\n");
						e.printStackTrace();
					}
				}
				messageBuffer.append(":Finished \n");
			} catch (Exception e) {
				e.printStackTrace();
				messageBuffer.append(":ERROR:" + e.getMessage() + "\n");
				System.out.println(e.getMessage());
			}
		}
	}
}
