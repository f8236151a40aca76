/*
 * Holds Orig and CSOSN strings for the ICMSSN102 variant, stored exactly as given.
 */
package fiscal.xml.nfce;

public class ICMSSN102 {

	private String Orig;
	private String CSOSN;

	public String getOrig() {
		return Orig;
	}

	public void setOrig(String orig) {
		Orig = orig;
	}

	public String getCSOSN() {
		return CSOSN;
	}

	public void setCSOSN(String cSOSN) {
		CSOSN = cSOSN;
	}

}
