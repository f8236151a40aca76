/*
 * Holds the state of one sale in memory: products in a JavaFX observable list, plus payments split
 * into card, pospago, bank, cash and store credit. Totals, balance due and change are not stored
 * but recomputed from the lists on each call. Store credit is capped against the balance whenever
 * it is read. zerar methods reset payments by replacing lists, and clone builds an independent
 * cart.
 */
package core.carrinho.model;

import java.math.BigDecimal;
import java.util.ArrayList;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class Carrinho {

	private boolean orcamento;
	private Integer idPedido;
	private Integer idPedidoAberto;
	/**
	 * Overwritten by getAcrescimo and getDesconto on every call, so these hold only the last
	 * computed sum.
	 */
	private BigDecimal acrescimo = BigDecimal.ZERO;
	private BigDecimal desconto = BigDecimal.ZERO;
	private BigDecimal dinheiro = BigDecimal.ZERO;
	private BigDecimal creditoLoja = BigDecimal.ZERO;
	private ArrayList<ListCartao> listCartao;
	/**
	 * Final, so listeners attached through getListProd stay valid for the cart's life. The payment
	 * lists, by contrast, are replaced on reset, and earlier references to them go stale.
	 */
	private final ObservableList<ListProd> listProd = FXCollections.observableArrayList();
	private ArrayList<ListDup> listDup;
	private ArrayList<ListBanco> listBanco;
	private ArrayList<ListCartaoXML> listCartaoXML;
	private Cliente cliente;
	private Vendedor vendedor;
	private Veiculo veiculo;
	private Integer idMesa;
	private String Observacao;
	private String NumeroDaNota;
	private String XMLDoCupomFiscal;	
	private String XMLCupom;
	private String observacao;

	// <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<Construtor>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>

	public Carrinho() {
		listCartao = new ArrayList<>();
		listDup = new ArrayList<>();
		listBanco = new ArrayList<>();
		cliente = new Cliente();
		vendedor = new Vendedor();
		listCartaoXML = new ArrayList<>();
		veiculo = new Veiculo();
	}

	// <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<ListProd>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>

	public ObservableList<ListProd> getListProd() {
		return listProd;
	}

	public void addListaProdutoVend(ListProd lista) {
		listProd.add(lista);
	}

	public void removeProdutoVend(ListProd x) {
		listProd.remove(x);
	}

	/**
	 * The index must already exist; set fires a replace change to list observers.
	 */
	public void substituir(int i, ListProd l) {
		listProd.set(i, l);
	}

	// <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<Documento>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>

	public String getXMLDoCupomFiscal() {
		return XMLDoCupomFiscal;
	}

	public void setXMLDoCupomFiscal(String XMLDoCupomFiscal) {
		this.XMLDoCupomFiscal = XMLDoCupomFiscal;
	}

	/**
	 * Moves the current id into idPedidoAberto and clears idPedido. A second call with no new id
	 * sets idPedidoAberto to null.
	 */
	public void abrirPedido() {
		idPedidoAberto = idPedido;
		idPedido = null;
	}

	public String getXMLCupom() {
		if (XMLCupom == null) {
			return "";
		}
		return XMLCupom;
	}

	public void setXMLCupom(String XMLCupom) {
		this.XMLCupom = XMLCupom;
	}

	public String getNumeroDaNota() {
		return NumeroDaNota;
	}

	public void setNumeroDaNota(String numeroDaNota) {
		NumeroDaNota = numeroDaNota;
	}

	// <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<MesaComanda>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>

	public Integer getIdMesa() {
		return idMesa;
	}

	public void setIdMesa(Integer idMesa) {
		this.idMesa = idMesa;
	}

	/**
	 * Builds, for example, "COMANDA: 7\n" plus the vehicle text plus the observation. A null
	 * observation is replaced by "" in the field itself.
	 */
	public String getObservacao() {
		String informacao = "";
		if (getIdMesa() != null) {
			informacao = "COMANDA: " + getIdMesa() + "\n";
		}
		if (Observacao == null)
			Observacao = "";
		return informacao + getVeiculo().InformacaoVeiculo() + Observacao;
	}

	public void setObservacao(String observacao) {
		this.Observacao = observacao;
	}

	// <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<Pedido,Cliente e Vendedor>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>

	public boolean isOrcamento() {
		return orcamento;
	}

	public void setOrcamento(boolean orcamento) {
		this.orcamento = orcamento;
	}

	public Cliente getCliente() {
		return cliente;
	}

	public void setCliente(Cliente cliente) {
		this.cliente = cliente;
	}

	public Veiculo getVeiculo() {
		return veiculo;
	}

	public Vendedor getVendedor() {
		return vendedor;
	}

	/**
	 * Compares against the gross total minus card and pospago. With total 100, card 30 and pospago
	 * 20 the limit is 50, so 60 returns true and 50 returns false.
	 */
	public boolean trocoNoDesconto(BigDecimal valor) {
		return valor.compareTo(getValorTotal().subtract(getCartao().add(getPospago()))) == 1;
	}

	// <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<Pagamento>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>

	public int listBancoSize() {
		return listBanco.size();
	}

	public ArrayList<ListDup> getListDup() {
		return listDup;
	}

	public ArrayList<ListCartaoXML> getListCartaoXML() {
		return listCartaoXML;
	}

	public ArrayList<ListCartao> getListCartao() {
		return listCartao;
	}

	public ArrayList<ListBanco> getListBanco() {
		return listBanco;
	}

	public BigDecimal getBanco() {
		BigDecimal banco = BigDecimal.ZERO;

		for (int i = 0; i < listBanco.size(); i++) {
			banco = banco.add(listBanco.get(i).getValor());
		}

		return banco;
	}

	public void setListCartao(ArrayList<ListCartao> listCartao) {
		this.listCartao = listCartao;
	}

	/**
	 * Appends all card lines but only one XML entry per call.
	 */
	public void adicionarCartao(ArrayList<ListCartao> listaCartao, ListCartaoXML cartaoList) {
		addAllListCartao(listaCartao);
		listCartaoXML.add(cartaoList);
	}

	private void addAllListCartao(ArrayList<ListCartao> listaCartao) {
		listCartao.addAll(listaCartao);
	}

	/**
	 * Resets every payment kind; products, surcharge and discount stay.
	 */
	public void zerarPagamentos() {
		zerarBanco();
		zerarPospago();
		zerarDinheiro();
		zerarCartao();
		zerarCreditoLoja();
	}

	public void addCartao(BigDecimal valor) {
		ListCartao listCartao1 = new ListCartao();
		listCartao1.setValorBruto(valor);
		listCartao.add(listCartao1);
	}

	public BigDecimal getPospago() {
		BigDecimal pospago = BigDecimal.ZERO;

		for (int i = 0; i < listDup.size(); i++) {
			pospago = pospago.add(listDup.get(i).getValor());
		}

		return pospago;
	}

	/**
	 * Cash minus change. With net value 80 and only 100 in cash, change is 20 and this returns 80.
	 */
	public BigDecimal dinheiroPGLiquido() {
		return dinheiro.subtract(getTroco());
	}

	public int listCartaoSize() {
		return listCartao.size();
	}

	public void zerarCartao() {
		listCartao = new ArrayList<>();
		listCartaoXML = new ArrayList<>();
	}

	public void zerarDinheiro() {
		dinheiro = BigDecimal.ZERO;
	}
	
	public void zerarPospago() {
		listDup = new ArrayList<>();
	}
	
	public BigDecimal getCartao() {
		BigDecimal cartao = BigDecimal.ZERO;

		for (int i = 0; i < listCartao.size(); i++) {
			cartao = cartao.add(listCartao.get(i).getValorBruto());
		}

		return cartao;
	}

	public void addDinheiro(BigDecimal dinheiroPG) {
		dinheiro = getDinheiro().add(dinheiroPG);
	}

	public void addPospago(BigDecimal pospagoPG) {
		ListDup list = new ListDup();
		list.setValor(pospagoPG);
		listDup.add(list);
	}

	public void addBanco(BigDecimal bancoPG) {
		ListBanco list = new ListBanco();
		list.setValor(bancoPG);
		listBanco.add(list);
	}

	public BigDecimal getDinheiro() {
		return dinheiro;
	}

	/**
	 * Caps the stored credit at the net value minus the other payments, with a floor of zero, and
	 * lowers the field permanently. With net 100, cash 70 and credit 50 the limit is 30, so credit
	 * becomes 30. It stays 30 even if cash is later removed.
	 */
	public BigDecimal getCreditoLoja() {
		BigDecimal creditoAtual = creditoLoja == null ? BigDecimal.ZERO : creditoLoja;
		BigDecimal limite = getValorLiquido()
				.subtract(getDinheiro().add(getCartao()).add(getBanco()).add(getPospago()));
		if (limite.compareTo(BigDecimal.ZERO) < 0) {
			limite = BigDecimal.ZERO;
		}
		if (creditoAtual.compareTo(limite) > 0) {
			creditoLoja = limite;
		}
		return creditoLoja == null ? BigDecimal.ZERO : creditoLoja;
	}

	/**
	 * Null or negative input is stored as zero.
	 */
	public void setCreditoLoja(BigDecimal creditoLoja) {
		this.creditoLoja = creditoLoja != null && creditoLoja.compareTo(BigDecimal.ZERO) >= 0
				? creditoLoja
				: BigDecimal.ZERO;
	}

	public void zerarCreditoLoja() {
		creditoLoja = BigDecimal.ZERO;
	}

	/**
	 * Uses getCreditoLoja, so credit is capped before subtraction. Net 100, cash 70 and credit 30
	 * give 0, and overpayment also gives 0.
	 */
	public BigDecimal getFaltaReceber() {
		BigDecimal val = getValorLiquido()
				.subtract(getDinheiro().add(getCartao()).add(getBanco()).add(getPospago()).add(getCreditoLoja()));

		if (val.compareTo(BigDecimal.ZERO) == -1) {
			return BigDecimal.ZERO;
		} else {
			return val;
		}
	}

	/**
	 * Because credit is capped to the remaining balance, change comes only from the other
	 * payments. With net 80 and cash 100, credit caps to 0, the difference is -20 and the change
	 * is 20.
	 */
	public BigDecimal getTroco() {
		BigDecimal val = getValorLiquido()
				.subtract(getDinheiro().add(getCartao()).add(getBanco()).add(getPospago()).add(getCreditoLoja()));

		if (val.compareTo(BigDecimal.ZERO) == -1) {
			return val.multiply(new BigDecimal(-1));
		}

		return BigDecimal.ZERO;
	}

	// <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<Get para ID de produto>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>

	public int ultimoItemID() {
		return listProd.size();
	}

	public ListProd getListProd(int i) {
		return listProd.get(i);
	}

	public int listProdSize() {
		return listProd.size();
	}

	// <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<IDPEDIDO>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>

	public Integer getIdPedido() {
		return idPedido;
	}

	public Integer getIdPedidoAberto() {
		return idPedidoAberto;
	}

	public void setIdPedido(Integer pedido) {
		idPedido = pedido;
	}

	// <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<Calc>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>

	public BigDecimal getValorTotal() {
		BigDecimal valorTotal = BigDecimal.ZERO;

		for (ListProd produto : listProd) {
			valorTotal = valorTotal.add(produto.getPrecoTotal());
		}

		return valorTotal;
	}

	/**
	 * Recomputed from the product lines each call, for example 100 + 5 − 10 = 95.
	 */
	public BigDecimal getValorLiquido() {
		return getValorTotal().add(getAcrescimo()).subtract(getDesconto());
	}

	public BigDecimal getAcrescimo() {
		acrescimo = BigDecimal.ZERO;
		// Accumulates into the field because the lambda cannot reassign a local variable.
		listProd.forEach(listaProd -> acrescimo = acrescimo.add(listaProd.getAcresc()));
		return acrescimo;
	}

	public BigDecimal getDesconto() {
		desconto = BigDecimal.ZERO;
		listProd.forEach(listaProd -> desconto = desconto.add(listaProd.getDesc()));
		return desconto;
	}

	// <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<Zerar>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>

	public void zerarBanco() {
		listBanco = listBanco = new ArrayList<>();
	}

	public void setVendedor(Vendedor vendedor) {
		this.vendedor = vendedor;
	}

	public void setVeiculo(Veiculo veiculo) {
		this.veiculo = veiculo;
	}

	@Override
	public Carrinho clone() {

		Carrinho copia = new Carrinho();
		copia.setOrcamento(isOrcamento());
		copia.setIdPedido(getIdPedido());
		copia.setIdMesa(getIdMesa());
		// Passes the raw field, not getObservacao, so the comanda and vehicle prefix is not copied
		// into the observation text.
		copia.setObservacao(Observacao);
		copia.setNumeroDaNota(NumeroDaNota);
		copia.setXMLDoCupomFiscal(XMLDoCupomFiscal);
		copia.setXMLCupom(XMLCupom);
		// Each list element is copied through its own clone, so edits to the copy's lines do not
		// reach this cart's lists.
		copia.listCartao = new ArrayList<>();
		for (ListCartao c : listCartao)
			copia.listCartao.add(c.clone());
		copia.listDup = new ArrayList<>();
		for (ListDup d : listDup)
			copia.listDup.add(d.clone());
		copia.listBanco = new ArrayList<>();
		for (ListBanco b : listBanco)
			copia.listBanco.add(b.clone());
		copia.listCartaoXML = new ArrayList<>();
		for (ListCartaoXML x : listCartaoXML)
			copia.listCartaoXML.add(x.clone());
		for (ListProd p : listProd)
			copia.listProd.add(p.clone());
		copia.setCliente(getCliente().clone());
		copia.setVendedor(getVendedor().clone());
		copia.setVeiculo(getVeiculo().clone());
		return copia;
	}
}
