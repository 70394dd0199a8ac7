package cyrevel;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import ricoh.rxop.rxsp.ServiceProgram;

public class Utilities {

	private static DateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd");
	/**
	 * Underscore separators keep the result usable in file names, so 14:05:09 formats as 14_05_09.
	 */
	private static DateFormat timeFormat = new SimpleDateFormat("HH_mm_ss");
	private static String command;

	public static String getDate() {
		return dateFormat.format(new Date());
	}

	public static String getTime() {
		return timeFormat.format(new Date());
	}

	public static String getReformattedTime() {
		String reformattedTime = timeFormat.format(new Date());
		reformattedTime = reformattedTime.replaceAll(":", "-");
		return reformattedTime;
	}

	/**
	 * Returns the currently selected device management command key, can be
	 * used to distinguish the command type.
	 * @return Current Command.
	 */
	public static String getCurrentCommand() {
		return command;
	}

	private static void setCurrentCommand(String cmd) {
		command = cmd;
	}

	/**
	 * Prints every entry except the ACL and any key containing PASSWORD, and SP lists print as
	 * names. Hashtable key order is unspecified.
	 */
	@SuppressWarnings("unchecked")
	public static void printCommandProperties(Hashtable<String, Object> props) {
		Enumeration<String> keys = props.keys();
		while (keys.hasMoreElements()) {
			String key = keys.nextElement();

			// Skip ACL
			if (key.equals("KEY_ACL")) {
				continue;
			}

			// Don't print passwords on log
			if (!key.contains("PASSWORD")) {
				Object obj = props.get(key);
				if (key.equals("SP") && obj instanceof List<?>) {
					List<ServiceProgram> list = (List<ServiceProgram>) obj;
					System.out.print("[SP:");
					for (ServiceProgram sp : list) {
						// The separator is skipped for any element equal to the first, so a repeat
						// of the first entry also prints without one.
						if (!sp.equals(list.get(0))) {
							// Print separator
							System.out.print(", ");
						}
						System.out.print(sp.getName());
					}
					System.out.println("]");
				} else {
					System.out.println("[" + key + ":" + obj + "]");
				}
			}

			// A key starting with COMMAND records its value as the current command, even when
			// printing of that key was skipped.
			if (key.indexOf("COMMAND") == 0) {
				Utilities.setCurrentCommand(props.get(key).toString());
			}
		}
	}

}
