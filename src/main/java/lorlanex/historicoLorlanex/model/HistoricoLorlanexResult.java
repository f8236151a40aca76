/*
 * Holds everything one history screen load returns: the company CNPJ, an email, the technical
 * leads, the history rows, and an error message set instead of throwing. The lists start empty, so
 * callers never see null lists.
 */
package lorlanex.historicoLorlanex.model;

import java.util.ArrayList;
import java.util.List;

import lorlanex.cadastroLorlanex.model.FarmaceuticoLorlanexDados;

public class HistoricoLorlanexResult {
    private String cnpj;
    private String email;
    private String erroMensagem;
    /**
     * The getter returns this live list, and the DAO fills the rows by adding to it directly.
     */
    private List<LorlanexObject> historicos = new ArrayList<>();
    private List<FarmaceuticoLorlanexDados> responsaveisTecnicos = new ArrayList<>();

    public List<LorlanexObject> getHistoricos() {
        return historicos;
    }

    public void setHistoricos(List<LorlanexObject> historicos) {
        this.historicos = historicos;
    }

    public String getCnpj() {
        return cnpj;
    }

    public void setCnpj(String cnpj) {
        this.cnpj = cnpj;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getErroMensagem() {
        return erroMensagem;
    }

    public void setErroMensagem(String erroMensagem) {
        this.erroMensagem = erroMensagem;
    }

    /**
     * Returns an unmodifiable snapshot, so changes by callers never reach the stored list.
     */
    public List<FarmaceuticoLorlanexDados> getResponsaveisTecnicos() {
        return List.copyOf(responsaveisTecnicos);
    }

    public void setResponsaveisTecnicos(List<FarmaceuticoLorlanexDados> responsaveisTecnicos) {
        // The setter copies the list and turns null into an empty list, so later changes to the
        // caller's list are not seen here.
        this.responsaveisTecnicos = responsaveisTecnicos == null ? new ArrayList<>() : new ArrayList<>(responsaveisTecnicos);
    }
}
