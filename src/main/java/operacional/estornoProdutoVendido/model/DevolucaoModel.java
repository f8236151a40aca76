/*
 * Describes a product return as a mutable bean: the original order, an optional reversal order,
 * the operating employee and an optional authorizing one, the justification, timestamp, total,
 * status and refund type, plus its returned items. Values are filled through setters. Only the
 * item list is fixed to one instance, so callers build it by adding to what getItens returns.
 */
package operacional.estornoProdutoVendido.model;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

public class DevolucaoModel {

    private int id_devolucao;
    private int id_pedido_original;
    /**
     * These ids are Integer rather than int so that absence stays null: no reversal order exists
     * until one is set, and the same holds for the authorizing employee.
     */
    private Integer id_pedido_estorno;
    private int id_funcionario_operador;
    private Integer id_funcionario_autorizador;
    private String justificativa;
    private LocalDateTime data_hora;
    /**
     * A new return starts with a zero total, status INICIADA and a cash refund, so these three
     * read as null only if a setter passes null.
     */
    private BigDecimal valor_total = BigDecimal.ZERO;
    private DevolucaoSituacao situacao = DevolucaoSituacao.INICIADA;
    private TipoRessarcimento tipoRessarcimento = TipoRessarcimento.DINHEIRO;

    private final List<DevolucaoItemModel> itens = new ArrayList<>();

    public int getIdDevolucao() {
        return id_devolucao;
    }

    public void setIdDevolucao(int id_devolucao) {
        this.id_devolucao = id_devolucao;
    }

    public int getIdPedidoOriginal() {
        return id_pedido_original;
    }

    public void setIdPedidoOriginal(int id_pedido_original) {
        this.id_pedido_original = id_pedido_original;
    }

    public Integer getIdPedidoEstorno() {
        return id_pedido_estorno;
    }

    public void setIdPedidoEstorno(Integer id_pedido_estorno) {
        this.id_pedido_estorno = id_pedido_estorno;
    }

    public int getIdFuncionarioOperador() {
        return id_funcionario_operador;
    }

    public void setIdFuncionarioOperador(int id_funcionario_operador) {
        this.id_funcionario_operador = id_funcionario_operador;
    }

    public Integer getIdFuncionarioAutorizador() {
        return id_funcionario_autorizador;
    }

    public void setIdFuncionarioAutorizador(Integer id_funcionario_autorizador) {
        this.id_funcionario_autorizador = id_funcionario_autorizador;
    }

    public String getJustificativa() {
        return justificativa;
    }

    public void setJustificativa(String justificativa) {
        this.justificativa = justificativa;
    }

    public LocalDateTime getDataHora() {
        return data_hora;
    }

    public void setDataHora(LocalDateTime data_hora) {
        this.data_hora = data_hora;
    }

    public BigDecimal getValorTotal() {
        return valor_total;
    }

    public void setValorTotal(BigDecimal valor_total) {
        this.valor_total = valor_total;
    }

    public DevolucaoSituacao getSituacao() {
        return situacao;
    }

    public void setSituacao(DevolucaoSituacao situacao) {
        this.situacao = situacao;
    }

    /**
     * Returns the internal list itself, not a copy, so additions and removals made by the caller
     * change this return's items directly.
     */
    public List<DevolucaoItemModel> getItens() {
        return itens;
    }

    public TipoRessarcimento getTipoRessarcimento() {
        return tipoRessarcimento;
    }

    public void setTipoRessarcimento(TipoRessarcimento tipoRessarcimento) {
        this.tipoRessarcimento = tipoRessarcimento;
    }
}
