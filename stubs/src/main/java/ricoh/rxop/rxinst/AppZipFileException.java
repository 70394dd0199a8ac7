package ricoh.rxop.rxinst;

/**
 * Stand-in for the RxOP SDK's AppZipFileException, not Ricoh's code: a file that is
 * not an application package.
 */
public class AppZipFileException extends Exception {
	private static final long serialVersionUID = 1L;

	public AppZipFileException(String message) {
		super(message);
	}
}
