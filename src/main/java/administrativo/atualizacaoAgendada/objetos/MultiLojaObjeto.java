/*
 * Mutable bean of identifiers and permission flags, each with a plain getter and setter and no
 * logic of its own. Every field is a boxed type left null until set, so null means not provided
 * rather than false or zero. Reading a null Boolean flag into a primitive boolean throws
 * NullPointerException, while a check such as Boolean.TRUE.equals(flag) treats an unset flag as
 * denied.
 */
package administrativo.atualizacaoAgendada.objetos;

public class MultiLojaObjeto {

    /**
     * Integer rather than int, so an absent id stays null instead of becoming 0.
     */
    private Integer idLoja;
    private Integer idGrupo;
    /**
     * Three states: TRUE, FALSE, or null when the value was never supplied.
     */
    private Boolean grupoAtivo;
    /**
     * Kept as a String, so comparisons with other ids need equals, not ==.
     */
    private String idSistema;
    private Boolean principal;
    /**
     * podeCriar, podeReceber and podeAtualizar are independent of the per-entity flags below;
     * nothing in this class derives one from the other.
     */
    private Boolean podeCriar;
    private Boolean podeReceber;
    private Boolean podeAtualizar;
    /**
     * Flags come in Get/Post/Put groups per entity; pedido, transfPedido, fechamentoCaixa,
     * obdeVia and inventario have no Put flag.
     */
    private Boolean produtoGet;
    /**
     * produtoPost and produtoPut are separate, so granting one leaves the other null until it is
     * set.
     */
    private Boolean produtoPost;
    private Boolean produtoPut;
    private Boolean pedidoGet;
    private Boolean pedidoPost;
    private Boolean transfPedidoGet;
    private Boolean transfPedidoPost;
    private Boolean fechamentoCaixaGet;
    private Boolean fechamentoCaixaPost;
    private Boolean obdeViaGet;
    private Boolean obdeViaPost;
    private Boolean inventarioGet;
    private Boolean inventarioPost;
    private Boolean clienteGet;
    private Boolean clientePost;
    private Boolean clientePut;
    private Boolean fornecedorGet;
    private Boolean fornecedorPost;
    private Boolean fornecedorPut;

    /**
     * Returns the boxed value, possibly null; unboxing it for arithmetic throws
     * NullPointerException.
     */
    public Integer getIdLoja() {
        return idLoja;
    }

    /**
     * Stores the reference as given; passing null marks the id absent again.
     */
    public void setIdLoja(Integer idLoja) {
        this.idLoja = idLoja;
    }

    public Integer getIdGrupo() {
        return idGrupo;
    }

    public void setIdGrupo(Integer idGrupo) {
        this.idGrupo = idGrupo;
    }

    /**
     * Named get rather than is because the field is Boolean; the JavaBeans is-prefix applies only
     * to primitive boolean.
     */
    public Boolean getGrupoAtivo() {
        return grupoAtivo;
    }

    public void setGrupoAtivo(Boolean grupoAtivo) {
        this.grupoAtivo = grupoAtivo;
    }

    public String getIdSistema() {
        return idSistema;
    }

    public void setIdSistema(String idSistema) {
        this.idSistema = idSistema;
    }

    /**
     * Returns the stored reference unchanged; null and FALSE are distinct results.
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

    /**
     * No defaulting here: an unset flag comes back as null.
     */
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

    /**
     * Stores the argument as given, including null, which clears a previously set flag.
     */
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

    /**
     * fechamentoCaixa has only Get and Post accessors, matching its two fields.
     */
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

    /**
     * Like every getter here, a direct field read with no copy or check.
     */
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

    /**
     * Last of the flag accessors; it returns null until setFornecedorPut is called with a value.
     */
    public Boolean getFornecedorPut() {
        return fornecedorPut;
    }

    public void setFornecedorPut(Boolean fornecedorPut) {
        this.fornecedorPut = fornecedorPut;
    }
}
