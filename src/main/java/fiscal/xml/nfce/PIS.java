/*
 * Holds the five PIS variants in separate fields, each stored or replaced by its own add method.
 * Setting one variant does not clear the others.
 */
package fiscal.xml.nfce;

public class PIS {

	private PISNT PISNT;
	private PISSN PISSN;
	private PISOutr PISOutr;
	private PISAliq PISAliq;
	private PISQtde PISQtde;

	public void addPISQtde(PISQtde pISQtde) {

		PISQtde = pISQtde;

	}

	public void addPISNT(PISNT pISNT) {
		PISNT = pISNT;

	}

	public void addPISSN(PISSN pISSN) {
		PISSN = pISSN;
	}

	public void addPISOutr(PISOutr pISOutr) {
		PISOutr = pISOutr;
	}

	public void addPISAliq(PISAliq pISAliq) {
		PISAliq = pISAliq;
	}

}
