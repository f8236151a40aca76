/*
 * Immutable row of the order search result: the DAO fills every field through the single
 * constructor, and the class exposes only getters, with no setters or logic.
 */
package cadastro.os.localizar.model;

import java.math.BigDecimal;
import java.time.LocalDateTime;

public class LocalizarOsItem {

    private final Integer idOs;
    private final String cliente;
    private final String documento;
    private final String referencia;
    /**
     * As filled by listar: the sum of valorliq over the ids in idpedidos, or the idpedido value
     * when that list is empty.
     */
    private final BigDecimal valorPedidoVinculado;
    /**
     * Gross total minus the idpedido order value minus the discount, so it goes negative when
     * those exceed the gross total.
     */
    private final BigDecimal valorLiquidoServico;
    private final BigDecimal descontoServico;
    private final BigDecimal valorBruto;
    /**
     * listar passes the tbl_os preco column here, zero when null.
     */
    private final BigDecimal valorPedidoResumo;
    private final Integer statusId;
    /**
     * Label derived from statusId by the DAO; empty for codes outside 0 to 3.
     */
    private final String status;
    /**
     * The three dates stay null when their column is null, while the DAO turns null BigDecimal and
     * String columns into zero or empty.
     */
    private final LocalDateTime ultimaModificacao;
    private final LocalDateTime entrada;
    private final LocalDateTime saida;
    private final String marcador;
    private final Integer idCliente;
    private final String observacao;

    /**
     * Many arguments share a type, so swapping two BigDecimal or LocalDateTime arguments still
     * compiles; the DAO call must keep this order.
     */
    public LocalizarOsItem(final Integer idOs, final String cliente, final String documento, final String referencia,
            final BigDecimal valorPedidoVinculado, final BigDecimal valorLiquidoServico,
            final BigDecimal descontoServico, final BigDecimal valorBruto, final BigDecimal valorPedidoResumo,
            final Integer statusId, final String status, final LocalDateTime ultimaModificacao,
            final LocalDateTime entrada, final LocalDateTime saida, final String marcador,
            final Integer idCliente, final String observacao) {
        this.idOs = idOs;
        this.cliente = cliente;
        this.documento = documento;
        this.referencia = referencia;
        this.valorPedidoVinculado = valorPedidoVinculado;
        this.valorLiquidoServico = valorLiquidoServico;
        this.descontoServico = descontoServico;
        this.valorBruto = valorBruto;
        this.valorPedidoResumo = valorPedidoResumo;
        this.statusId = statusId;
        this.status = status;
        this.ultimaModificacao = ultimaModificacao;
        this.entrada = entrada;
        this.saida = saida;
        this.marcador = marcador;
        this.idCliente = idCliente;
        this.observacao = observacao;
    }

    public Integer getIdOs() {
        return idOs;
    }

    public String getCliente() {
        return cliente;
    }

    public String getDocumento() {
        return documento;
    }

    public String getReferencia() {
        return referencia;
    }

    public BigDecimal getValorPedidoVinculado() {
        return valorPedidoVinculado;
    }

    public BigDecimal getValorLiquidoServico() {
        return valorLiquidoServico;
    }

    public BigDecimal getDescontoServico() {
        return descontoServico;
    }

    public BigDecimal getValorBruto() {
        return valorBruto;
    }

    public BigDecimal getValorPedidoResumo() {
        return valorPedidoResumo;
    }

    public Integer getStatusId() {
        return statusId;
    }

    public String getStatus() {
        return status;
    }

    public LocalDateTime getUltimaModificacao() {
        return ultimaModificacao;
    }

    public LocalDateTime getEntrada() {
        return entrada;
    }

    public LocalDateTime getSaida() {
        return saida;
    }

    public String getMarcador() {
        return marcador;
    }

    public Integer getIdCliente() {
        return idCliente;
    }

    public String getObservacao() {
        return observacao;
    }
}
