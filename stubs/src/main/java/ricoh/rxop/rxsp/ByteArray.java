package ricoh.rxop.rxsp;

/**
 * Stand-in for the RxOP SDK's ByteArray, not Ricoh's code: the bytes of an SP value.
 */
public class ByteArray {
	final byte[] bytes;

	ByteArray(byte[] bytes) {
		this.bytes = bytes;
	}
}
