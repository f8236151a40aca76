/*
 * Root holder for one nfce InfCFe, which addInfCFe sets or replaces.
 */
package fiscal.xml.nfce;

public class CFe {

	private InfCFe infCFe;

	public void addInfCFe(InfCFe cfe) {
		this.infCFe = cfe;
	}

}
