/*
 * Builds one item entry of the cupom model: a string item number plus a Prod, an nfce Imposto and
 * an nfce InfAdProd. The three parts are set through add methods, and each call replaces the value
 * stored before it rather than collecting several.
 */
package fiscal.xml.cupom;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import fiscal.xml.nfce.Imposto;
import fiscal.xml.nfce.InfAdProd;

public class Det {

	/**
	 * XStream writes this value as an XML attribute named nItem on the item element, not as a
	 * child element.
	 */
	@XStreamAlias("nItem")
	@XStreamAsAttribute
	private java.lang.String nItem;

	private Prod prod;

	private Imposto imposto;

	private InfAdProd infAdProd;

	public void addProd(Prod prod) {
		this.prod = prod;
	}

	public void addImposto(Imposto imposto) {
		this.imposto = imposto;
	}

	public void addInfAdProd(InfAdProd infAdProd) {
		this.infAdProd = infAdProd;
	}

	public void setnItem(String nItem) {
		this.nItem = nItem;
	}

	public String getnItem() {

		return this.nItem;

	}

}
