/*
 * Works like ICMSSN102 with an added pICMS string. All three fields are plain text stored without
 * validation.
 */
package fiscal.xml.nfce;

public class ICMSSN900 {

	private String Orig;
	private String CSOSN;
	private String pICMS;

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

	public String getpICMS() {
		return pICMS;
	}

	public void setpICMS(String pICMS) {
		this.pICMS = pICMS;
	}

}
