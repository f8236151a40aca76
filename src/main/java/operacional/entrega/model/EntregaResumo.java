/*
 * Mutable row for the delivery listing, filled through setters and read through getters. Besides
 * the raw fields, it derives display text: the charge description from the order status code, the
 * priority label, the situation description and the time window.
 */
package operacional.entrega.model;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;

public class EntregaResumo {

    private int idEntrega;
    private int idPedido;
    /**
     * Has no getter and is read only by getCobrancaDescricao.
     */
    private int statusPedido;
    private String cliente;
    private String destino;
    private LocalDate dataAgendada;
    private LocalTime horaInicio;
    private LocalTime horaFim;
    private int prioridade;
    /**
     * Stays null until set, and both getPrioridadeDescricao and getSituacaoDescricao accept null.
     */
    private SituacaoEntrega situacao;
    private BigDecimal quantidadePendente;
    private LocalDateTime saiuEm;
    private LocalDateTime entregueEm;

    public void setStatusPedido(int statusPedido) {
        this.statusPedido = statusPedido;
    }

    /**
     * Descrição resumida da cobrança conforme o status do pedido.
     */
    public String getCobrancaDescricao() {
        // Codes 2, 3 and 6 map to labels. Any other code, including 0 from a field that was never
        // set, gives "Verificar pedido".
        switch (statusPedido) {
            case 2: return "A receber";
            case 3:
            case 6: return "Faturado";
            default: return "Verificar pedido";
        }
    }


    public int getIdEntrega() {
        return idEntrega;
    }

    public void setIdEntrega(int idEntrega) {
        this.idEntrega = idEntrega;
    }

    public int getIdPedido() {
        return idPedido;
    }

    public void setIdPedido(int idPedido) {
        this.idPedido = idPedido;
    }

    public String getCliente() {
        return cliente;
    }

    public void setCliente(String cliente) {
        this.cliente = cliente;
    }

    public String getDestino() {
        return destino;
    }

    public void setDestino(String destino) {
        this.destino = destino;
    }

    public LocalDate getDataAgendada() {
        return dataAgendada;
    }

    public void setDataAgendada(LocalDate dataAgendada) {
        this.dataAgendada = dataAgendada;
    }

    public LocalTime getHoraInicio() {
        return horaInicio;
    }

    public void setHoraInicio(LocalTime horaInicio) {
        this.horaInicio = horaInicio;
    }

    public LocalTime getHoraFim() {
        return horaFim;
    }

    public void setHoraFim(LocalTime horaFim) {
        this.horaFim = horaFim;
    }

    public int getPrioridade() {
        return prioridade;
    }

    public void setPrioridade(int prioridade) {
        this.prioridade = prioridade;
    }

    public String getPrioridadeDescricao() {
        // Finished or cancelled deliveries show no priority label, whatever the number.
        if (situacao == SituacaoEntrega.ENTREGUE || situacao == SituacaoEntrega.CANCELADA) {
            return "";
        }
        // Values outside 0 to 2 give "Não definida" instead of failing.
        switch (prioridade) {
            case 0:
                return "Normal";
            case 1:
                return "Alta";
            case 2:
                return "Urgente";
            default:
                return "Não definida";
        }
    }

    public SituacaoEntrega getSituacao() {
        return situacao;
    }

    public void setSituacao(SituacaoEntrega situacao) {
        this.situacao = situacao;
    }

    public String getSituacaoDescricao() {
        // A null situation, as before setSituacao is called, shows as an empty string.
        return situacao == null ? "" : situacao.getDescricao();
    }

    public BigDecimal getQuantidadePendente() {
        return quantidadePendente;
    }

    public void setQuantidadePendente(BigDecimal quantidadePendente) {
        this.quantidadePendente = quantidadePendente;
    }

    public LocalDateTime getSaiuEm() {
        return saiuEm;
    }

    public void setSaiuEm(LocalDateTime saiuEm) {
        this.saiuEm = saiuEm;
    }

    public LocalDateTime getEntregueEm() {
        return entregueEm;
    }

    public void setEntregueEm(LocalDateTime entregueEm) {
        this.entregueEm = entregueEm;
    }

    public String getJanelaHorario() {
        // Either end of the window may be missing. Only a start of 08:00 gives "08:00", only an
        // end of 12:00 gives "Até 12:00", and both give "08:00 - 12:00".
        if (horaInicio == null && horaFim == null) {
            return "";
        }
        if (horaFim == null) {
            // LocalTime.toString omits zero seconds, so 08:00 prints as "08:00".
            return horaInicio.toString();
        }
        if (horaInicio == null) {
            return "Até " + horaFim;
        }
        return horaInicio + " - " + horaFim;
    }
}
