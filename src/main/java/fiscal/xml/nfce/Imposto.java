/*
 * Holds one text value plus ICMS, ISSQN, PIS and COFINS parts for a Det item. Each part is set by
 * an add method that replaces the one before it.
 */
package fiscal.xml.nfce;

public class Imposto {

	private String vItem12741;
	private ICMS ICMS;
	private ISSQN ISSQN;
	private PIS PIS;
	private COFINS COFINS;

	public String getvItem12741() {
		return vItem12741;
	}

	/**
	 * Writes to vItem12741, the same field that getvItem12741 reads.
	 */
	public void setvItem(String vItem) {
		this.vItem12741 = vItem;
	}

	public void addICMS(ICMS ICMS) {
		this.ICMS = ICMS;
	}

	public void addISSQN(ISSQN ISSQN) {
		this.ISSQN = ISSQN;
	}

	public void addPIS(PIS PIS) {
		this.PIS = PIS;
	}

	public void addCOFINS(COFINS COFINS) {
		this.COFINS = COFINS;
	}

}
