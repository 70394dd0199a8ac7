package cyrevel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import cyrevel.StandIn.Run;

/** The tool run as users run it, against the device stand-in. */
class CyreVelAppTest {

	@Test
	void fewerThanFiveArgumentsPrintTheUsageAndExit255() throws Exception {
		// Four arguments, one fewer than the tool needs; no device is started for this run.
		Run run = StandIn.tool(StandIn.folder(false), "127.0.0.1", "admin", "", "!ssl");
		assertTrue(run.out.contains("Not all parameters were specified."));
		assertEquals(255, run.exit);
	}

	@Test
	void androidSetsItsSpsThenUnsetRevertsThemButTheAdministratorOnes() throws Exception {
		try (StandIn device = new StandIn()) {
			File folder = StandIn.folder(true);
			// 20 is the count of `N:NAME -> value OK` lines, and the device must print the same 20
			// SP changes.
			assertEquals(20, StandIn.tool(folder, device.ip(), "admin", "", "!ssl", "android").setLines());
			List<String> console = device.console();
			// 33817044 is the product ID the device checks before it accepts any SP request from
			// an SDK/J client. It must be both installed and started.
			assertTrue(console.containsAll(Arrays.asList("installed 33817044", "started 33817044")));
			List<String> set = device.spChanges(0);
			assertEquals(20, set.size());
			// An SP the device has never stored reads as empty, hence nothing before the arrow.
			assertTrue(set.containsAll(Arrays.asList("SP TRACK_PERMISSION:  -> 1",
					"SP USER_AUTHENTICATION_MANAGEMENT:  -> 4", "SP AUTO_LOGOUT_TIMER:  -> 240",
					"SP USB_DEVICE_LIST__VENDOR_ID1:  -> 1FC9")));

			assertEquals(17, StandIn.tool(folder, device.ip(), "admin", "", "!ssl", "android", "unset").setLines());
			// Starting at the console size before this run leaves out the first run's changes.
			List<String> unset = device.spChanges(console.size());
			assertTrue(unset.containsAll(Arrays.asList("SP TRACK_PERMISSION: 1 -> 0",
					"SP USER_AUTHENTICATION_MANAGEMENT: 4 -> 5", "SP USB_DEVICE_LIST__VENDOR_ID1: 1FC9 -> ")));
			assertFalse(unset.stream().anyMatch(l -> l.matches(".*(MACHINE|NETWORK|FILE)_ADMINISTRATOR.*")));
		}
	}

	@Test
	void sdkjSetsItsOwnAndTheCommonSpsOnly() throws Exception {
		try (StandIn device = new StandIn()) {
			// With !android, 10 SPs are set, and none of them is the Android-only
			// TRACK_PERMISSION.
			assertEquals(10, StandIn.tool(StandIn.folder(true), device.ip(), "admin", "", "!ssl", "!android").setLines());
			List<String> set = device.spChanges(0);
			assertEquals(10, set.size());
			assertTrue(set.contains("SP OPTIONAL_COUNTER_TYPE__DEFAULT_OPTIONAL_COUNTER_TYPE:  -> 1"));
			assertFalse(set.stream().anyMatch(l -> l.contains("TRACK_PERMISSION")));
		}
	}

	@Test
	void sslTalksHttpsToADeviceWithASelfSignedCertificate() throws Exception {
		try (StandIn device = new StandIn("ssl")) {
			// The device's certificate is made at its start, so the tool must accept a certificate
			// it has never seen.
			assertEquals(10, StandIn.tool(StandIn.folder(true), device.ip(), "admin", "", "ssl", "!android").setLines());
			assertEquals(10, device.spChanges(0).size());
		}
	}

	@Test
	void aVmlessDeviceGetsTheSopServletInstalledButNotStarted() throws Exception {
		try (StandIn device = new StandIn("vmless")) {
			assertEquals(20, StandIn.tool(StandIn.folder(true), device.ip(), "admin", "", "!ssl", "android").setLines());
			List<String> console = device.console();
			assertTrue(console.contains("installed 1711276222"));
			// A vmless device takes SP requests once the servlet is installed, so SPs are written
			// with nothing started.
			assertFalse(console.stream().anyMatch(l -> l.startsWith("started")));
			assertTrue(console.contains("SP TRACK_PERMISSION:  -> 1"));
		}
	}

	@Test
	void settingsAreWrittenAtFirstStartAndDebugLogsTheRequests() throws Exception {
		try (StandIn device = new StandIn()) {
			File folder = StandIn.folder(false);
			Run run = StandIn.tool(folder, device.ip(), "admin", "", "!ssl", "android");
			assertTrue(run.out.contains("rxspServlet not found in rxop-tools folder."));
			// Without rxop-tools/ the run stops before any SP reaches the device.
			assertTrue(device.spChanges(0).isEmpty());
			File settings = new File(folder, "settings/settings.xml");
			String xml = new String(Files.readAllBytes(settings.toPath()), StandardCharsets.UTF_8);
			assertTrue(xml.contains("<entry key=\"debug\">false</entry>"));
			assertTrue(xml.contains("<entry key=\"max-threads\">5</entry>"));

			// The same folder with debug on, so this run logs each request to debug-logs/.
			Files.write(settings.toPath(), xml.replace(">false<", ">true<").getBytes(StandardCharsets.UTF_8));
			StandIn.tool(folder, device.ip(), "admin", "", "!ssl", "android");
			File log = new File(folder, "debug-logs/RicohJavaDevice.log");
			assertTrue(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("GET /apps 200"));

			// A max-threads value that is not a number still lets the run reach the servlet check.
			Files.write(settings.toPath(), xml.replace(">5<", ">five<").getBytes(StandardCharsets.UTF_8));
			run = StandIn.tool(folder, device.ip(), "admin", "", "!ssl", "android");
			assertTrue(run.out.contains("rxspServlet not found in rxop-tools folder."));
		}
	}

	@Test
	void theAclComesFromBesideTheJarAndEachRefusedSpIsReported() throws Exception {
		File folder = StandIn.folder(true);
		Files.copy(new File(StandIn.BASEDIR, "target/rportal-rocli.jar").toPath(), new File(folder, "tool.jar").toPath());
		// The copied jar is put first on the class path, so the ACL is looked up beside that copy
		// in the folder.
		String classPath = "tool.jar" + File.pathSeparator + StandIn.BASEDIR + "/target/lib/*";
		File acl = new File(folder, "acl/acl.dist");
		// No device listens on port 1, so the ACL error is the message to look for.
		Run missing = StandIn.java(folder, "-cp", classPath, "cyrevel.CyreVelApp", "127.0.0.1:1", "admin", "", "!ssl", "android");
		assertTrue(missing.out.contains("ACL file not found: " + acl.getAbsolutePath()));

		acl.getParentFile().mkdir();
		// The device refuses a request with an empty ACL header. With this file all 20 SPs come
		// back refused and none changes.
		Files.write(acl.toPath(), "\nthe first line is empty".getBytes(StandardCharsets.UTF_8));
		try (StandIn device = new StandIn()) {
			Run run = StandIn.java(folder, "-cp", classPath, "cyrevel.CyreVelApp", device.ip(), "admin", "", "!ssl", "android");
			// The split gives one more part than there are "\nSP: " lines, so 21 parts mean 20
			// refused SPs.
			assertEquals(20, run.out.split("\nSP: ").length - 1);
			assertTrue(run.out.contains("SP: USB_DEVICE_LIST__PRODUCT_ID2 -> "));
			assertTrue(device.spChanges(0).isEmpty());
		}
	}

	@Test
	void aDeviceThatCannotBeReachedEndsTheRunWithItsError() throws Exception {
		Run run = StandIn.tool(StandIn.folder(true), "127.0.0.1:1", "admin", "", "!ssl", "android");
		// Port 1 refuses the connection, and that error must be the last thing printed.
		assertTrue(run.out.endsWith("Connection refused"));
	}
}
