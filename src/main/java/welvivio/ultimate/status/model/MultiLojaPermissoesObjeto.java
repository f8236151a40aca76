/*
 * Plain mutable bean describing one store and its permission flags, with a getter and setter for
 * each field and no logic. Every flag is a nullable Boolean. LojaPermissoesView treats null and
 * FALSE alike as not allowed, so a field that is never set denies access.
 */
package welvivio.ultimate.status.model;

public class MultiLojaPermissoesObjeto {

	/**
	 * LojaPermissoesView compares this exactly with the current system id to tag the current
	 * store, and shows "-" when it is null.
	 */
	private String idSistema;
	private String nome;
	/**
	 * Shown through String.valueOf, or as "-" when null.
	 */
	private Integer serialLoja;
	/**
	 * When TRUE, LojaPermissoesView adds "Principal" to the store's profile.
	 */
	private Boolean principal;
	/**
	 * These three general flags map, in order, to the labels Criar, Receber and Atualizar in
	 * LojaPermissoesView.getGeral.
	 */
	private Boolean podeCriar;
	private Boolean podeReceber;
	private Boolean podeAtualizar;
	/**
	 * The product flags are shown as Receber, Enviar and Atualizar, not with the Consultar wording
	 * used for orders and clients.
	 */
	private Boolean produtoGet;
	private Boolean produtoPost;
	private Boolean produtoPut;
	/**
	 * The pedido pair maps to Consultar and Enviar.
	 */
	private Boolean pedidoGet;
	private Boolean pedidoPost;
	/**
	 * The transfer pair maps to Receber and Enviar.
	 */
	private Boolean transfPedidoGet;
	private Boolean transfPedidoPost;
	/**
	 * The fechamentoCaixa pair maps to Consultar and Enviar, exposed through getCaixa.
	 */
	private Boolean fechamentoCaixaGet;
	private Boolean fechamentoCaixaPost;
	/**
	 * The obdeVia pair maps to Consultar and Enviar.
	 */
	private Boolean obdeViaGet;
	private Boolean obdeViaPost;
	/**
	 * The inventario pair maps to Consultar and Enviar.
	 */
	private Boolean inventarioGet;
	private Boolean inventarioPost;
	/**
	 * The client flags, like the supplier flags below, form a full trio shown as Consultar, Enviar
	 * and Atualizar.
	 */
	private Boolean clienteGet;
	private Boolean clientePost;
	private Boolean clientePut;
	private Boolean fornecedorGet;
	private Boolean fornecedorPost;
	private Boolean fornecedorPut;

	public String getIdSistema() {
		return idSistema;
	}
	/**
	 * Setters store the value as given, including null, with no validation.
	 */
	public void setIdSistema(String idSistema) {
		this.idSistema = idSistema;
	}
	public String getNome() {
		return nome;
	}
	public void setNome(String nome) {
		this.nome = nome;
	}
	public Integer getSerialLoja() {
		return serialLoja;
	}
	public void setSerialLoja(Integer serialLoja) {
		this.serialLoja = serialLoja;
	}
	/**
	 * Returned as the wrapper Boolean, so callers compare it with Boolean.TRUE; unboxing a null
	 * value would throw.
	 */
	public Boolean getPrincipal() {
		return principal;
	}
	public void setPrincipal(Boolean principal) {
		this.principal = principal;
	}
	public Boolean getPodeCriar() {
		return podeCriar;
	}
	public void setPodeCriar(Boolean podeCriar) {
		this.podeCriar = podeCriar;
	}
	public Boolean getPodeReceber() {
		return podeReceber;
	}
	public void setPodeReceber(Boolean podeReceber) {
		this.podeReceber = podeReceber;
	}
	public Boolean getPodeAtualizar() {
		return podeAtualizar;
	}
	public void setPodeAtualizar(Boolean podeAtualizar) {
		this.podeAtualizar = podeAtualizar;
	}
	public Boolean getProdutoGet() {
		return produtoGet;
	}
	public void setProdutoGet(Boolean produtoGet) {
		this.produtoGet = produtoGet;
	}
	public Boolean getProdutoPost() {
		return produtoPost;
	}
	public void setProdutoPost(Boolean produtoPost) {
		this.produtoPost = produtoPost;
	}
	public Boolean getProdutoPut() {
		return produtoPut;
	}
	public void setProdutoPut(Boolean produtoPut) {
		this.produtoPut = produtoPut;
	}
	public Boolean getPedidoGet() {
		return pedidoGet;
	}
	public void setPedidoGet(Boolean pedidoGet) {
		this.pedidoGet = pedidoGet;
	}
	public Boolean getPedidoPost() {
		return pedidoPost;
	}
	public void setPedidoPost(Boolean pedidoPost) {
		this.pedidoPost = pedidoPost;
	}
	public Boolean getTransfPedidoGet() {
		return transfPedidoGet;
	}
	public void setTransfPedidoGet(Boolean transfPedidoGet) {
		this.transfPedidoGet = transfPedidoGet;
	}
	public Boolean getTransfPedidoPost() {
		return transfPedidoPost;
	}
	public void setTransfPedidoPost(Boolean transfPedidoPost) {
		this.transfPedidoPost = transfPedidoPost;
	}
	public Boolean getFechamentoCaixaGet() {
		return fechamentoCaixaGet;
	}
	public void setFechamentoCaixaGet(Boolean fechamentoCaixaGet) {
		this.fechamentoCaixaGet = fechamentoCaixaGet;
	}
	public Boolean getFechamentoCaixaPost() {
		return fechamentoCaixaPost;
	}
	public void setFechamentoCaixaPost(Boolean fechamentoCaixaPost) {
		this.fechamentoCaixaPost = fechamentoCaixaPost;
	}
	public Boolean getObdeViaGet() {
		return obdeViaGet;
	}
	public void setObdeViaGet(Boolean obdeViaGet) {
		this.obdeViaGet = obdeViaGet;
	}
	public Boolean getObdeViaPost() {
		return obdeViaPost;
	}
	public void setObdeViaPost(Boolean obdeViaPost) {
		this.obdeViaPost = obdeViaPost;
	}
	public Boolean getInventarioGet() {
		return inventarioGet;
	}
	public void setInventarioGet(Boolean inventarioGet) {
		this.inventarioGet = inventarioGet;
	}
	public Boolean getInventarioPost() {
		return inventarioPost;
	}
	public void setInventarioPost(Boolean inventarioPost) {
		this.inventarioPost = inventarioPost;
	}
	public Boolean getClienteGet() {
		return clienteGet;
	}
	public void setClienteGet(Boolean clienteGet) {
		this.clienteGet = clienteGet;
	}
	public Boolean getClientePost() {
		return clientePost;
	}
	public void setClientePost(Boolean clientePost) {
		this.clientePost = clientePost;
	}
	public Boolean getClientePut() {
		return clientePut;
	}
	public void setClientePut(Boolean clientePut) {
		this.clientePut = clientePut;
	}
	public Boolean getFornecedorGet() {
		return fornecedorGet;
	}
	public void setFornecedorGet(Boolean fornecedorGet) {
		this.fornecedorGet = fornecedorGet;
	}
	public Boolean getFornecedorPost() {
		return fornecedorPost;
	}
	public void setFornecedorPost(Boolean fornecedorPost) {
		this.fornecedorPost = fornecedorPost;
	}
	public Boolean getFornecedorPut() {
		return fornecedorPut;
	}
	public void setFornecedorPut(Boolean fornecedorPut) {
		this.fornecedorPut = fornecedorPut;
	}
}
