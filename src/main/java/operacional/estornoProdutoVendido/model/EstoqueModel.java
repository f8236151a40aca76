/*
 * Gathers what a return request needs before it is submitted: the items to reverse, seller,
 * employee, total, order references, justification, XML, refund type and customer data. It is the
 * argument passed to EstornoProdutoVendidoService.estornar, which checks permission and then hands
 * it to the DAO. The constructor creates an empty item list and the refund type defaults to cash;
 * every other field starts unset.
 */
package operacional.estornoProdutoVendido.model;

import norvotor.ui.util.model.VendedorModel;

import java.math.BigDecimal;
import java.util.ArrayList;

public class EstoqueModel {

    /**
     * This field is package-private and can be replaced through setLista. The constructor
     * guarantees an empty, non-null list, but setLista can swap in any list, including null.
     */
    ArrayList<ItemEstorno> lista;
    private VendedorModel vendedor;
    private int idFuncionario;
    private BigDecimal valorTotal;
    private String pedidoRef;
    private String justificativa;
    private String xml;
    /**
     * Two order ids are kept. idPedido and idPedidoOriginal are set independently, and nothing
     * here ties one to the other.
     */
    private int idPedido;
    private int idPedidoOriginal;

    private TipoRessarcimento tipoRessarcimento = TipoRessarcimento.DINHEIRO;
    private Integer idClientePf;
    private Integer idClientePj;
    private String nomeCliente;

    public EstoqueModel() {
        lista = new ArrayList<>();
    }

    public ArrayList<ItemEstorno> getLista() {
        return lista;
    }

    public int getIdFuncionario() {
        return idFuncionario;
    }

    public void setIdFuncionario(int idFuncionario) {
        this.idFuncionario = idFuncionario;
    }

    public BigDecimal getValorTotal() {
        return valorTotal;
    }

    /**
     * Negates the stored total by multiplying it by -1, so 25.50 gives -25.50. valorTotal has no
     * default, so it must be set first or this call throws NullPointerException.
     */
    public BigDecimal getValorTotalNegativo() {
        return valorTotal.multiply(new BigDecimal(-1));
    }

    public void setValorTotal(BigDecimal valorTotal) {
        this.valorTotal = valorTotal;
    }

    public String getJustificativa() {
        return justificativa;
    }

    public void setJustificativa(String justificativa) {
        this.justificativa = justificativa;
    }

    public String getXml() {
        return xml;
    }

    public void setXml(String xml) {
        this.xml = xml;
    }

    public VendedorModel getVendedor() {
        return vendedor;
    }

    public void setVendedor(VendedorModel vendedor) {
        this.vendedor = vendedor;
    }

    public void setLista(ArrayList<ItemEstorno> lista) {
        this.lista = lista;
    }

    public String getPedidoRef() {
        return pedidoRef;
    }

    public void setPedidoRef(String pedidoRef) {
        this.pedidoRef = pedidoRef;
    }

    public int getIdPedido() {
        return idPedido;
    }

    public void setIdPedido(int idPedido) {
        this.idPedido = idPedido;
    }

    public int getIdPedidoOriginal() {
        return idPedidoOriginal;
    }

    public void setIdPedidoOriginal(int idPedidoOriginal) {
        this.idPedidoOriginal = idPedidoOriginal;
    }

    public TipoRessarcimento getTipoRessarcimento() {
        return tipoRessarcimento;
    }

    public void setTipoRessarcimento(TipoRessarcimento tipoRessarcimento) {
        this.tipoRessarcimento = tipoRessarcimento;
    }

    public Integer getIdClientePf() {
        return idClientePf;
    }

    public void setIdClientePf(Integer idClientePf) {
        this.idClientePf = idClientePf;
    }

    public Integer getIdClientePj() {
        return idClientePj;
    }

    public void setIdClientePj(Integer idClientePj) {
        this.idClientePj = idClientePj;
    }

    public String getNomeCliente() {
        return nomeCliente;
    }

    public void setNomeCliente(String nomeCliente) {
        this.nomeCliente = nomeCliente;
    }
}
