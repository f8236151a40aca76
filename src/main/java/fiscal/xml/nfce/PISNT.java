/*
 * Holds a single CST string for the PISNT variant, with plain accessors.
 */
package fiscal.xml.nfce;

public class PISNT {

	private String CST;

	public String getCST() {
		return CST;
	}

	public void setCST(String cST) {
		CST = cST;
	}

}
