/*
 * Mutable bean for one outbox event: identifiers, type strings, a Gson JSON payload, a destination
 * mode with a list of targets, and the originating system. It holds no logic; accessors read and
 * write fields directly, so the list and the JSON tree are shared by reference with the caller.
 */
package administrativo.atualizacaoAgendada.objetos;

import com.google.gson.JsonElement;

import java.util.List;

public class OutboxObjeto {

    private Long idOutbox;
    private String entidadeUuid;
    private String tipoEvento;
    private String tipoEntidade;
    /**
     * A JsonElement can hold an object, array, primitive or JsonNull, so readers must check its
     * kind before calling getAsJsonObject, which throws otherwise.
     */
    private JsonElement dadosEvento;
    private String destinoModo;
    private List<String> destinos;
    private Integer idGrupo;
    private String idSistemaOrigem;
    /**
     * Timestamp kept as raw text; nothing here parses or validates its format.
     */
    private String criadoEm;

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

    public String getTipoEvento() {
        return tipoEvento;
    }

    public void setTipoEvento(String tipoEvento) {
        this.tipoEvento = tipoEvento;
    }

    public String getTipoEntidade() {
        return tipoEntidade;
    }

    public void setTipoEntidade(String tipoEntidade) {
        this.tipoEntidade = tipoEntidade;
    }

    public JsonElement getDadosEvento() {
        return dadosEvento;
    }

    public void setDadosEvento(JsonElement dadosEvento) {
        this.dadosEvento = dadosEvento;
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

    /**
     * Keeps the caller's list itself, so later changes to that list show through getDestinos.
     */
    public void setDestinos(List<String> destinos) {
        this.destinos = destinos;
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

    public String getCriadoEm() {
        return criadoEm;
    }

    public void setCriadoEm(String criadoEm) {
        this.criadoEm = criadoEm;
    }
}
