/*
 * Holds a single CST string for the COFINSNT variant, with plain accessors.
 */
package fiscal.xml.nfce;

public class COFINSNT {

	private String CST;

	public String getCST() {
		return CST;
	}

	public void setCST(String cST) {
		CST = cST;
	}

}
