/*
 * Keeps the five COFINS variants in separate fields, and each add method stores or replaces only
 * its own field. Nothing here stops several variants from being set at once, and setting one does
 * not clear the others.
 */
package fiscal.xml.nfce;

public class COFINS {

	private COFINSOutr COFINSOutr;
	private COFINSNT COFINSNT;
	private COFINSSN COFINSSN;
	private COFINSAliq COFINSAliq;
	private COFINSQtde COFINSQtde;

	public void addCOFINSQtde(COFINSQtde cOFINSQtde) {

		COFINSQtde = cOFINSQtde;

	}

	public void addCOFINSNT(COFINSNT cOFINSNT) {
		COFINSNT = cOFINSNT;

	}

	public void addCOFINSSN(COFINSSN cOFINSSN) {
		COFINSSN = cOFINSSN;
	}

	public void addCOFINSAliq(COFINSAliq cOFINSAliq) {
		COFINSAliq = cOFINSAliq;
	}

	public void addCOFINSOutr(COFINSOutr cOFINSOutr) {
		COFINSOutr = cOFINSOutr;
	}

}
