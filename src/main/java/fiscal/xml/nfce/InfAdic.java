/*
 * Holds one infCpl text value with plain accessors; nfce InfCFe keeps it through addinfAdic.
 */
package fiscal.xml.nfce;

public class InfAdic {

	private String infCpl;

	public String getInfCpl() {
		return infCpl;
	}

	public void setInfCpl(String infCpl) {
		this.infCpl = infCpl;
	}

}
