/*
 * Carries the outcome of a return back to the caller of EstornoProdutoVendidoService.estornar: the
 * return and reversal order ids, refund type, amount, customer identification and an XML payload.
 * Every field is final and is set once in the constructor, so a result cannot change after it is
 * built.
 */
package operacional.estornoProdutoVendido.model;

import java.math.BigDecimal;

public class DevolucaoResultado {

    private final int idDevolucao;
    private final int idPedidoEstorno;
    private final TipoRessarcimento tipoRessarcimento;
    private final BigDecimal valor;
    private final Integer idClientePf;
    /**
     * Both customer ids are Integer and may be null; nothing here requires exactly one of them to
     * be set.
     */
    private final Integer idClientePj;
    private final String nomeCliente;
    private final String xml;

    public DevolucaoResultado(int idDevolucao, int idPedidoEstorno, TipoRessarcimento tipoRessarcimento,
            BigDecimal valor, Integer idClientePf, Integer idClientePj, String nomeCliente, String xml) {
        this.idDevolucao = idDevolucao;
        this.idPedidoEstorno = idPedidoEstorno;
        this.tipoRessarcimento = tipoRessarcimento;
        this.valor = valor;
        this.idClientePf = idClientePf;
        this.idClientePj = idClientePj;
        this.nomeCliente = nomeCliente;
        this.xml = xml;
    }

    public int getIdDevolucao() {
        return idDevolucao;
    }

    public int getIdPedidoEstorno() {
        return idPedidoEstorno;
    }

    public TipoRessarcimento getTipoRessarcimento() {
        return tipoRessarcimento;
    }

    public BigDecimal getValor() {
        return valor;
    }

    public Integer getIdClientePf() {
        return idClientePf;
    }

    public Integer getIdClientePj() {
        return idClientePj;
    }

    public String getNomeCliente() {
        return nomeCliente;
    }

    public String getXml() {
        return xml;
    }
}
