/*
 * Mutable record of one history entry for an event. It holds its own id, an outbox id, an entity
 * UUID, routing fields (direction, step, status, origin and destination systems, destination mode
 * and list), the attempt number, message texts, the event data and the time it occurred. Every
 * field is an object type that starts as null, and each getter and setter reads or writes it
 * directly with no validation. Callers must therefore check for null before using any value.
 */
package conexao.welvivio;

import java.time.LocalDateTime;
import java.util.List;

public class MultiEventoHistorico {

    /**
     * Stays null until set; the class never assigns it.
     */
    private Long idHistorico;
    private Long idOutbox;
    private String entidadeUuid;
    private String direcao;
    private String etapa;
    private String status;
    private String tipoEntidade;
    private String tipoEvento;
    /**
     * An Integer, unlike the Long ids above, so only values within int range fit.
     */
    private Integer idGrupo;
    private String idSistemaOrigem;
    private String idSistemaDestino;
    private String destinoModo;
    /**
     * setDestinos stores the given list reference and getDestinos returns that same reference. A
     * change made through either side shows in the bean.
     */
    private List<String> destinos;
    /**
     * Boxed, so an unset attempt reads as null rather than 0. Unboxing it without a check throws
     * NullPointerException.
     */
    private Integer tentativa;
    private String mensagem;
    private String erroDetalhes;
    /**
     * The event data is kept as one String and is not parsed or checked here.
     */
    private String dadosEvento;
    /**
     * LocalDateTime has no zone or offset, so the instant it means depends on whoever fills it.
     */
    private LocalDateTime ocorridoEm;

    public Long getIdHistorico() {
        return idHistorico;
    }

    public void setIdHistorico(Long idHistorico) {
        this.idHistorico = idHistorico;
    }

    public Long getIdOutbox() {
        return idOutbox;
    }

    public void setIdOutbox(Long idOutbox) {
        this.idOutbox = idOutbox;
    }

    public String getEntidadeUuid() {
        return entidadeUuid;
    }

    public void setEntidadeUuid(String entidadeUuid) {
        this.entidadeUuid = entidadeUuid;
    }

    public String getDirecao() {
        return direcao;
    }

    public void setDirecao(String direcao) {
        this.direcao = direcao;
    }

    public String getEtapa() {
        return etapa;
    }

    public void setEtapa(String etapa) {
        this.etapa = etapa;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getTipoEntidade() {
        return tipoEntidade;
    }

    public void setTipoEntidade(String tipoEntidade) {
        this.tipoEntidade = tipoEntidade;
    }

    public String getTipoEvento() {
        return tipoEvento;
    }

    public void setTipoEvento(String tipoEvento) {
        this.tipoEvento = tipoEvento;
    }

    public Integer getIdGrupo() {
        return idGrupo;
    }

    public void setIdGrupo(Integer idGrupo) {
        this.idGrupo = idGrupo;
    }

    public String getIdSistemaOrigem() {
        return idSistemaOrigem;
    }

    public void setIdSistemaOrigem(String idSistemaOrigem) {
        this.idSistemaOrigem = idSistemaOrigem;
    }

    public String getIdSistemaDestino() {
        return idSistemaDestino;
    }

    public void setIdSistemaDestino(String idSistemaDestino) {
        this.idSistemaDestino = idSistemaDestino;
    }

    public String getDestinoModo() {
        return destinoModo;
    }

    public void setDestinoModo(String destinoModo) {
        this.destinoModo = destinoModo;
    }

    public List<String> getDestinos() {
        return destinos;
    }

    public void setDestinos(List<String> destinos) {
        this.destinos = destinos;
    }

    public Integer getTentativa() {
        return tentativa;
    }

    public void setTentativa(Integer tentativa) {
        this.tentativa = tentativa;
    }

    public String getMensagem() {
        return mensagem;
    }

    public void setMensagem(String mensagem) {
        this.mensagem = mensagem;
    }

    public String getErroDetalhes() {
        return erroDetalhes;
    }

    public void setErroDetalhes(String erroDetalhes) {
        this.erroDetalhes = erroDetalhes;
    }

    public String getDadosEvento() {
        return dadosEvento;
    }

    public void setDadosEvento(String dadosEvento) {
        this.dadosEvento = dadosEvento;
    }

    public LocalDateTime getOcorridoEm() {
        return ocorridoEm;
    }

    /**
     * Stores the value as given; nothing ties it to the other fields.
     */
    public void setOcorridoEm(LocalDateTime ocorridoEm) {
        this.ocorridoEm = ocorridoEm;
    }
}
