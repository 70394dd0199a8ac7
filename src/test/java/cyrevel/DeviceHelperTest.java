package cyrevel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** DeviceHelper's public calls, as a caller makes them; the settings are those of target/. */
class DeviceHelperTest {

	@Test
	void refusesAnEmptyIpAndAMissingServletAndLogsOnceDebugIsSet() throws Exception {
		DeviceHelper helper = DeviceHelper.getInstance();
		// The empty ip is refused before any device is started.
		IllegalArgumentException empty = assertThrows(IllegalArgumentException.class,
				() -> helper.initHelper("", null, "admin", "", DeviceHelper.Protocol.http));
		assertEquals("ip may not be null or empty.", empty.getMessage());

		try (StandIn device = new StandIn()) {
			helper.initHelper(device.ip(), null, "admin", "", DeviceHelper.Protocol.http);
			// No servlet is installed on this device, so getSpManager(false) must fail.
			helper.init();
			assertEquals("rxspServlet not installed.",
					assertThrows(IOException.class, () -> helper.getSpManager(false)).getMessage());

			File log = new File(Settings.getInstance().getDebugLogsDir(), "RicohJavaDevice.log");
			// The log is deleted first, so a GET /apps line can only come from the call after
			// setDebug(true).
			log.delete();
			helper.setDebug(true);
			assertThrows(IOException.class, () -> helper.getSpManager(false));
			assertTrue(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("GET /apps 200"));
		}
	}
}
