/*
 * Gathers a list of MP entries plus string fields vTroco, vTotal, vDesconto, vAcrescimo, vBruto
 * and tituloAcres. All values are kept as plain text with no numeric parsing or checks.
 */
package fiscal.xml.cupom;

import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;
import java.util.List;

public class Pgto {

	/**
	 * XStream writes each MP directly under this element, with no element wrapping the list.
	 */
	@XStreamImplicit
	private List<MP> MP = new ArrayList<MP>();
	private String vTroco;
	private String vTotal;
	private String vDesconto;
	private String vAcrescimo;
	private String vBruto;
	private String tituloAcres;

	public List<MP> getMP() {
		return MP;
	}

	/**
	 * Swaps in the caller's list reference, so later addMP calls write into that same list. If
	 * null is passed, the next addMP throws NullPointerException.
	 */
	public void setMP(List<MP> mP) {
		MP = mP;
	}

	public String getTituloAcres() {
		return tituloAcres;
	}

	public void setTituloAcres(String tituloAcres) {
		this.tituloAcres = tituloAcres;
	}

	/**
	 * Appends in call order, and duplicate entries are kept.
	 */
	public void addMP(MP mp) {

		MP.add(mp);

	}

	public String getvTroco() {
		return vTroco;
	}

	public void setvTroco(String vTroco) {
		this.vTroco = vTroco;
	}

	public String getvTotal() {
		return vTotal;
	}

	public void setvTotal(String vTotal) {
		this.vTotal = vTotal;
	}

	public String getvDesconto() {
		return vDesconto;
	}

	public void setvDesconto(String vDesconto) {
		this.vDesconto = vDesconto;
	}

	public String getvAcrescimo() {
		return vAcrescimo;
	}

	public void setvAcrescimo(String vAcrescimo) {
		this.vAcrescimo = vAcrescimo;
	}

	public String getvBruto() {
		return vBruto;
	}

	public void setvBruto(String vBruto) {
		this.vBruto = vBruto;
	}

}
