package ricoh.rxop.rxinst;

/**
 * Stand-in for the RxOP SDK's RicohJavaDeviceApp, not Ricoh's code: an application
 * installed on the device stand-in.
 */
public class RicohJavaDeviceApp {
	private final String productID;
	private final boolean active;

	RicohJavaDeviceApp(String productID, boolean active) {
		this.productID = productID;
		this.active = active;
	}

	public String getProductID() {
		return productID;
	}

	public boolean isActive() {
		return active;
	}
}
