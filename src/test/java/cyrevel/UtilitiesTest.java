package cyrevel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Hashtable;

import org.junit.jupiter.api.Test;

import ricoh.rxop.rxsp.ServiceProgram;

class UtilitiesTest {

	@Test
	void printsTheCommandWithoutAclAndPasswordsAndRecordsIt() {
		Hashtable<String, Object> props = new Hashtable<>();
		props.put("COMMAND", "Android");
		props.put("KEY_ACL", "secret-acl");
		props.put("WIM_PASSWORD", "secret-password");
		props.put("SP", Arrays.asList(ServiceProgram.TRACK_PERMISSION, ServiceProgram.AUTO_LOGOUT_TIMER));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream console = System.out;
		// System.out is captured and then restored in finally, so a failing print cannot leave
		// later tests writing into the buffer.
		System.setOut(new PrintStream(out, true));
		try {
			Utilities.printCommandProperties(props);
		} finally {
			System.setOut(console);
		}
		String printed = out.toString();
		assertTrue(printed.contains("[SP:TRACK_PERMISSION, AUTO_LOGOUT_TIMER]"));
		assertTrue(printed.contains("[COMMAND:Android]"));
		// Both the KEY_ACL and the WIM_PASSWORD values contain "secret", so neither may be
		// printed.
		assertFalse(printed.contains("secret"));
		// Printing also records COMMAND as the current command.
		assertEquals("Android", Utilities.getCurrentCommand());
	}
}
