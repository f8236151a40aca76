/*
 * Holds Orig and CST strings for the ICMS40 variant, stored without checks.
 */
package fiscal.xml.nfce;

public class ICMS40 {

	private String Orig;
	private String CST;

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

}
