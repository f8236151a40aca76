/*
 * One item entry of the nfce model, made of a string item number, a Prod, an Imposto and an
 * InfAdProd. Each add method replaces the value stored before it.
 */
package fiscal.xml.nfce;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

public class Det {

	/**
	 * XStream writes nItem as an attribute of the item element, not as a child element.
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
