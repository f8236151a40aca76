/*
 * Holds the content of one cupom: single Ide, Emit, Dest, Total and Pgto parts, an ordered list of
 * Det items, and plain string fields such as pedido, caixa, Obs and quantItens. The single parts
 * are stored by add methods that replace any earlier value, while Det items pile up in the order
 * they are added. The string fields use ordinary getters and setters and are kept as given, with
 * no checks.
 */
package fiscal.xml.cupom;

import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;
import java.util.List;

public class InfCFe {

	private Ide ide;

	private Emit emit;

	private Dest dest;

	@XStreamImplicit
	private List<Det> det = new ArrayList<>();

	private Total total;

	private Pgto pgto;

	private String infAdic;

	private String pedido;
	private String datahora;
	private String caixa;
	private String funcionario;
	private String vendedor;
	private String Obs;
	/**
	 * Set only by callers; nothing here derives it from the det list or keeps the two in step.
	 */
	private String quantItens;

	public String getObs() {
		return Obs;
	}

	public void setObs(String obs) {
		Obs = obs;
	}

	public String getQuantItens() {
		return quantItens;
	}

	public void setQuantItens(String quantItens) {
		this.quantItens = quantItens;
	}

	public void addIde(Ide ide) {

		this.ide = ide;

	}

	public void addEmit(Emit emit) {

		this.emit = emit;

	}

	public void addDest(Dest dest) {

		this.dest = dest;

	}

	/**
	 * This overload is chosen by its Det argument and appends to the item list instead of
	 * replacing a field, so two calls keep both items.
	 */
	public void addIde(Det det) {

		this.det.add(det);

	}

	public void addTotal(Total total) {

		this.total = total;

	}

	public void addPgto(Pgto pgto) {

		this.pgto = pgto;

	}

	public String getInfAdic() {
		return infAdic;
	}

	public void setInfAdic(String infAdic) {
		this.infAdic = infAdic;
	}

	public String getPedido() {
		return pedido;
	}

	public void setPedido(String pedido) {
		this.pedido = pedido;
	}

	public String getDatahora() {
		return datahora;
	}

	public void setDatahora(String datahora) {
		this.datahora = datahora;
	}

	public String getCaixa() {
		return caixa;
	}

	public void setCaixa(String caixa) {
		this.caixa = caixa;
	}

	public String getFuncionario() {
		return funcionario;
	}

	public void setFuncionario(String funcionario) {
		this.funcionario = funcionario;
	}

	public String getVendedor() {
		return vendedor;
	}

	public void setVendedor(String vendedor) {
		this.vendedor = vendedor;
	}

}
