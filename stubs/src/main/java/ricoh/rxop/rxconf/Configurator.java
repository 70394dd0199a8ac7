package ricoh.rxop.rxconf;

import org.apache.logging.log4j.Level;

/**
 * Stand-in for the RxOP SDK's Configurator, not Ricoh's code: the tool only sets its
 * work path and log level, which the stand-in keeps.
 */
public class Configurator {
	private static String workPath;
	private Level logLevel = Level.INFO;

	public static void setWorkPath(String workPath) {
		Configurator.workPath = workPath;
	}

	public void setLogLevel(Level logLevel) {
		this.logLevel = logLevel;
	}
}
