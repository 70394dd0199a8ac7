package ricoh.rxop.rxinst;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Stand-in for the RxOP SDK's AppZipFile, not Ricoh's code: an application package
 * in the stand-in's own plain format, a zip whose entry product-id holds the product ID.
 */
public class AppZipFile {
	private final String productID;

	private AppZipFile(String productID) {
		this.productID = productID;
	}

	public static AppZipFile[] Load(File file) throws AppZipFileException {
		try (ZipFile zip = new ZipFile(file)) {
			ZipEntry entry = zip.getEntry("product-id");
			if (entry == null) {
				throw new AppZipFileException("No product-id in " + file);
			}
			try (BufferedReader reader = new BufferedReader(
					new InputStreamReader(zip.getInputStream(entry), StandardCharsets.UTF_8))) {
				return new AppZipFile[] { new AppZipFile(reader.readLine().trim()) };
			}
		} catch (IOException e) {
			throw new AppZipFileException(file + ": " + e.getMessage());
		}
	}

	public String getProductID() {
		return productID;
	}
}
