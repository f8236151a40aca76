/*
 * Gathers the data for a product detail view: four observable lists (supplier notes, stock
 * movements, registration changes and lots), sales statistics, last purchase cost, margin,
 * movement totals by kind and one temMais flag per list. The constructor supplies the lists and
 * keeps them by reference. The add methods and the getters therefore act on the caller's own
 * lists, and any JavaFX listeners on those lists see each addition. Every other field is filled by
 * its setter after construction and starts null or false.
 */
package cadastro.cadastroProduto.model.detalhe;

import java.math.BigDecimal;
import java.time.LocalDateTime;

import javafx.collections.ObservableList;

public class DetalhesProdutoDto {
	/**
	 * Nothing in this class sets it, so it stays null until setDatahora is called.
	 */
	private LocalDateTime datahora;
	/**
	 * Null until set. When the value comes from EstatisticasVendaProduto.calcular, coberturaDias
	 * is null for zero or negative sales. For example, sales 30 and stock 10 give mediaMensal
	 * 10.000 and coberturaDias 30.0.
	 */
	private EstatisticasVendaProduto estatisticasVenda;

	/**
	 * E responsavel por receber o ultimo custo de compra do produto
	 */
	private BigDecimal custoUltComp;
	/**
	 * Stored as given; nothing here derives it from custoUltComp or from any price.
	 */
	private BigDecimal margem;

	/**
	 * The four lists are set only by the constructor and never replaced. A null argument makes the
	 * matching add method throw NullPointerException.
	 */
	private ObservableList<NotaFornecedor> observListNotaFornecedor;
	private ObservableList<MovimentoProduto> observListMovimentacao;

	/**
	 * Historico de atualizacao de cadastro do produto
	 */
	private ObservableList<AlteracaoCadastroDto> observListAtualizCad;
	private ObservableList<LoteProdutoDto> observListLot;

	/**
	 * Totals for each kind of movement, stored as given. Nothing here checks that they agree with
	 * any stock figure.
	 */
	private BigDecimal movimentoInicial;
	private BigDecimal movimentoEntrada;
	private BigDecimal movimentoEstorno;
	private BigDecimal movimentoVenda;
	private BigDecimal movimentoBaixa;
	/**
	 * Held as text rather than a date, so its format is whatever the setter received.
	 */
	private String movimentoParcialDesde;
	/**
	 * Each flag starts false and changes only through its setter.
	 */
	private boolean temMaisMovimentacoes;
	private boolean temMaisAlteracoesCadastro;
	private boolean temMaisNotasFornecedor;
	private boolean temMaisLotes;

	public EstatisticasVendaProduto getEstatisticasVenda() {
		return estatisticasVenda;
	}

	public void setEstatisticasVenda(EstatisticasVendaProduto estatisticasVenda) {
		this.estatisticasVenda = estatisticasVenda;
	}

	private ObservableList<NotaFornecedor> observListEntEst;
	private String detalhe;

	/**
	 * Recebe as listas de detalhes do produto.
	 * 
	 * @param listaNotaFornecedor notas de fornecedor
	 * @param observListMovimentacao movimentacoes do produto
	 * @param observListAtualizCad alteracoes de cadastro
	 * @param observListLot lotes do produto
	 */
	public DetalhesProdutoDto(ObservableList<NotaFornecedor> listaNotaFornecedor,
			ObservableList<MovimentoProduto> observListMovimentacao, ObservableList<AlteracaoCadastroDto> observListAtualizCad,
			ObservableList<LoteProdutoDto> observListLot){
		// Stores the references without copying, so this object and the caller share the same
		// lists.
		this.observListNotaFornecedor = listaNotaFornecedor;
		this.observListMovimentacao = observListMovimentacao;
		this.observListAtualizCad = observListAtualizCad;
		this.observListLot = observListLot;

	}

	public void addListaNotaFornecedor(NotaFornecedor nt) {
		// Appends to the shared list. On a JavaFX list this notifies its listeners, such as a
		// table bound to getNotasFornecedor.
		observListNotaFornecedor.add(nt);
	}

	public void addLoteProduto(LoteProdutoDto nt) {
		observListLot.add(nt);
	}

	public void addAlteracaoCadastro(AlteracaoCadastroDto nt) {
		observListAtualizCad.add(nt);
	}

	public void addListaMovimentoProduto(MovimentoProduto nt) {
		observListMovimentacao.add(nt);
	}

	/**
	 * Returns the live list itself, so changes made through it are also seen by this object.
	 */
	public ObservableList<NotaFornecedor> getNotasFornecedor() {
		return observListNotaFornecedor;
	}

	public ObservableList<MovimentoProduto> getMovimentacoes() {
		return observListMovimentacao;
	}

	public ObservableList<AlteracaoCadastroDto> getAlteracoesCadastro() {
		return observListAtualizCad;
	}

	public ObservableList<LoteProdutoDto> getLotes() {
		return observListLot;
	}

	public LocalDateTime getDatahora() {
		return datahora;
	}

	public void setDatahora(LocalDateTime datahora) {
		this.datahora = datahora;
	}

	public BigDecimal getCustoUltComp() {
		return custoUltComp;
	}

	public void setCustoUltComp(BigDecimal custoUltComp) {
		this.custoUltComp = custoUltComp;
	}

	public BigDecimal getMargem() {
		return margem;
	}

	public void setMargem(BigDecimal margem) {
		this.margem = margem;
	}

	public String getDetalhe() {
		return detalhe;
	}

	public void setDetalhe(String detalhe) {
		this.detalhe = detalhe;
	}

	public BigDecimal getMovimentoInicial() {
		return movimentoInicial;
	}

	public void setMovimentoInicial(BigDecimal movimentoInicial) {
		this.movimentoInicial = movimentoInicial;
	}

	public BigDecimal getMovimentoEntrada() {
		return movimentoEntrada;
	}

	public void setMovimentoEntrada(BigDecimal movimentoEntrada) {
		this.movimentoEntrada = movimentoEntrada;
	}

	public BigDecimal getMovimentoEstorno() {
		return movimentoEstorno;
	}

	public void setMovimentoEstorno(BigDecimal movimentoEstorno) {
		this.movimentoEstorno = movimentoEstorno;
	}

	public BigDecimal getMovimentoVenda() {
		return movimentoVenda;
	}

	public void setMovimentoVenda(BigDecimal movimentoVenda) {
		this.movimentoVenda = movimentoVenda;
	}

	public BigDecimal getMovimentoBaixa() {
		return movimentoBaixa;
	}

	public void setMovimentoBaixa(BigDecimal movimentoBaixa) {
		this.movimentoBaixa = movimentoBaixa;
	}

	public String getMovimentoParcialDesde() {
		return movimentoParcialDesde;
	}

	public void setMovimentoParcialDesde(String movimentoParcialDesde) {
		this.movimentoParcialDesde = movimentoParcialDesde;
	}

	public boolean isTemMaisMovimentacoes() {
		return temMaisMovimentacoes;
	}

	public void setTemMaisMovimentacoes(boolean temMaisMovimentacoes) {
		this.temMaisMovimentacoes = temMaisMovimentacoes;
	}

	public boolean isTemMaisAlteracoesCadastro() {
		return temMaisAlteracoesCadastro;
	}

	public void setTemMaisAlteracoesCadastro(boolean temMaisAlteracoesCadastro) {
		this.temMaisAlteracoesCadastro = temMaisAlteracoesCadastro;
	}

	public boolean isTemMaisNotasFornecedor() {
		return temMaisNotasFornecedor;
	}

	public void setTemMaisNotasFornecedor(boolean temMaisNotasFornecedor) {
		this.temMaisNotasFornecedor = temMaisNotasFornecedor;
	}

	public boolean isTemMaisLotes() {
		return temMaisLotes;
	}

	public void setTemMaisLotes(boolean temMaisLotes) {
		this.temMaisLotes = temMaisLotes;
	}
	
	
	

}
