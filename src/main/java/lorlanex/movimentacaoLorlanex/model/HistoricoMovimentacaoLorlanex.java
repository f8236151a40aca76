/*
 * Immutable snapshot of one movement history entry: who acted, on which product and lot, the
 * previous and new values, the reason, and the correction key and origin ids it relates to. Three
 * boolean flags are set alongside, and podeDesocultar combines them. Every field is assigned once
 * in the constructor and exposed only through getters, so an entry cannot change after creation.
 */
package lorlanex.movimentacaoLorlanex.model;

import java.time.LocalDateTime;

public final class HistoricoMovimentacaoLorlanex {
    private final LocalDateTime dataHora;
    private final String funcionario;
    private final String acao;
    private final String produto;
    private final String movimento;
    private final String lote;
    private final String referencia;
    private final String idEntrada;
    private final String valorAnterior;
    private final String valorNovo;
    private final String motivo;
    private final String chaveCorrecao;
    private final String origem;
    private final Integer idEstoque;
    private final Integer idLote;
    /**
     * Read only by its getter and by podeDesocultar, together with the two flags below.
     */
    private final boolean eventoOcultacao;
    private final boolean ocultadoAtualmente;
    private final boolean periodoEditavel;

    /**
     * Takes all eighteen values positionally with no checks, so nulls are stored as given; many
     * neighbouring parameters are Strings, so swapping two of them still compiles.
     */
    public HistoricoMovimentacaoLorlanex(LocalDateTime dataHora, String funcionario,
                                      String acao, String produto, String movimento,
                                      String lote, String referencia,
                                      String idEntrada, String valorAnterior,
                                      String valorNovo, String motivo,
                                      String chaveCorrecao, String origem,
                                      Integer idEstoque, Integer idLote,
                                      boolean eventoOcultacao,
                                      boolean ocultadoAtualmente,
                                      boolean periodoEditavel) {
        this.dataHora = dataHora;
        this.funcionario = funcionario;
        this.acao = acao;
        this.produto = produto;
        this.movimento = movimento;
        this.lote = lote;
        this.referencia = referencia;
        this.idEntrada = idEntrada;
        this.valorAnterior = valorAnterior;
        this.valorNovo = valorNovo;
        this.motivo = motivo;
        this.chaveCorrecao = chaveCorrecao;
        this.origem = origem;
        this.idEstoque = idEstoque;
        this.idLote = idLote;
        this.eventoOcultacao = eventoOcultacao;
        this.ocultadoAtualmente = ocultadoAtualmente;
        this.periodoEditavel = periodoEditavel;
    }

    public LocalDateTime getDataHora() {
        return dataHora;
    }

    public String getFuncionario() {
        return funcionario;
    }

    public String getAcao() {
        return acao;
    }

    public String getProduto() {
        return produto;
    }

    public String getMovimento() {
        return movimento;
    }

    public String getLote() {
        return lote;
    }

    public String getReferencia() {
        return referencia;
    }

    public String getIdEntrada() {
        return idEntrada;
    }

    public String getValorAnterior() {
        return valorAnterior;
    }

    public String getValorNovo() {
        return valorNovo;
    }

    public String getMotivo() {
        return motivo;
    }

    public String getChaveCorrecao() {
        return chaveCorrecao;
    }

    public String getOrigem() {
        return origem;
    }

    public Integer getIdEstoque() {
        return idEstoque;
    }

    public Integer getIdLote() {
        return idLote;
    }

    public boolean isEventoOcultacao() {
        return eventoOcultacao;
    }

    public boolean isOcultadoAtualmente() {
        return ocultadoAtualmente;
    }

    public boolean isPeriodoEditavel() {
        return periodoEditavel;
    }

    /**
     * True only when all three flags hold; for example, an entry with eventoOcultacao and
     * ocultadoAtualmente set but periodoEditavel false returns false.
     */
    public boolean podeDesocultar() {
        return eventoOcultacao && ocultadoAtualmente && periodoEditavel;
    }
}
