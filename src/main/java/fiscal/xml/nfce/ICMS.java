/*
 * Collects the ICMS00, ICMSSN102, ICMSSN900 and ICMS40 variants in separate fields. Each add
 * method stores or replaces only its own field and leaves the other fields untouched.
 */
package fiscal.xml.nfce;

public class ICMS {

	private ICMS00 ICMS00;
	private ICMSSN102 ICMSSN102;
	private ICMSSN900 ICMSSN900;
	private ICMS40 ICMS40;

	public void addICMS00(ICMS00 ICMS00) {
		this.ICMS00 = ICMS00;
	}

	public void addICMSSN102(ICMSSN102 ICMSSN102) {
		this.ICMSSN102 = ICMSSN102;
	}

	public void addICMSSN900(ICMSSN900 ICMSSN900) {
		this.ICMSSN900 = ICMSSN900;
	}

	public void addICMS40(ICMS40 ICMS40) {
		this.ICMS40 = ICMS40;
	}

}
