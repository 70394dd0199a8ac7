package ricoh.rxop.rxsp;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Level;

import ricoh.rxop.rxinst.DeviceRequest;

/**
 * Stand-in for the RxOP SDK's SPManager, not Ricoh's code: reads and writes SP values
 * on the device stand-in (stubs/StandInDevice.java), through its SP servlet, over the
 * protocol set on RicohJavaDevice. The stand-in device takes no login, so the WIM
 * user and password are not sent.
 */
public class SPManager {
	private static String workPath;

	private final String ip;
	private Level logLevel = Level.INFO;

	private SPManager(String ip) {
		this.ip = ip;
	}

	public static SPManager create(String ip) {
		return new SPManager(ip);
	}

	public static SPManager create(String ip, String wimUser, String wimPassword) {
		return new SPManager(ip);
	}

	public static void setWorkPath(String workPath) {
		SPManager.workPath = workPath;
	}

	public void setLogLevel(Level logLevel) {
		this.logLevel = logLevel;
	}

	public List<SPValue> getSPData(String acl, List<ServiceProgram> servicePrograms) {
		List<SPValue> values = new ArrayList<>();
		for (ServiceProgram serviceProgram : servicePrograms) {
			values.add(send(acl, serviceProgram, "GET", null));
		}
		return values;
	}

	public List<SPValue> setSPData(String acl, Hashtable<ServiceProgram, ByteArray> spValues) {
		List<SPValue> values = new ArrayList<>();
		for (Map.Entry<ServiceProgram, ByteArray> spValue : spValues.entrySet()) {
			values.add(send(acl, spValue.getKey(), "POST",
					new String(spValue.getValue().bytes, StandardCharsets.US_ASCII)));
		}
		return values;
	}

	private SPValue send(String acl, ServiceProgram serviceProgram, String method, String value) {
		File log = logLevel.isLessSpecificThan(Level.DEBUG) ? new File(workPath, "SPManager.log") : null;
		try {
			return new SPValue(serviceProgram, DeviceRequest.send(ip, method,
					"/sp?name=" + serviceProgram.getName(), acl, value, null, log));
		} catch (IOException e) {
			return new SPValue(serviceProgram, e);
		}
	}
}
