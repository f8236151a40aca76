/*
 * String fields Orig, CST and pICMS with getters and setters. Values are stored exactly as given,
 * with no format or range checks.
 */
package fiscal.xml.nfce;

public class ICMS00 {

	private String Orig;
	private String CST;
	private String pICMS;

	public String getOrig() {
		return Orig;
	}

	public void setOrig(String orig) {
		Orig = orig;
	}

	public String getCST() {
		return CST;
	}

	public void setCST(String cST) {
		CST = cST;
	}

	public String getpICMS() {
		return pICMS;
	}

	public void setpICMS(String pICMS) {
		this.pICMS = pICMS;
	}

}
