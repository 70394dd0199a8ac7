package ricoh.rxop.rxsp;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the RxOP SDK's SPValue, not Ricoh's code: the value of one SP as the
 * device stand-in answered it, or the exception of a request that the device refused.
 */
public class SPValue {
	private final ServiceProgram serviceProgram;
	private final Exception exception;
	private ByteArray byteArray;

	SPValue(ServiceProgram serviceProgram, String value) {
		this.serviceProgram = serviceProgram;
		this.exception = null;
		setValue(value);
	}

	SPValue(ServiceProgram serviceProgram, Exception exception) {
		this.serviceProgram = serviceProgram;
		this.exception = exception;
	}

	public boolean isSuccess() {
		return exception == null;
	}

	public ServiceProgram getServiceProgram() {
		return serviceProgram;
	}

	public Exception getException() {
		return exception;
	}

	public void setValue(String value) {
		byteArray = new ByteArray(value.getBytes(StandardCharsets.US_ASCII));
	}

	public ByteArray getByteArray() {
		return byteArray;
	}

	public String toDisplayString() {
		return byteArray == null ? "" : new String(byteArray.bytes, StandardCharsets.US_ASCII);
	}

	@Override
	public String toString() {
		return serviceProgram.getName() + (isSuccess() ? "=" + toDisplayString() : " not read");
	}
}
