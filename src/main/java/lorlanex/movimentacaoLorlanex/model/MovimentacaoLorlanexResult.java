/*
 * Mutable holder for loaded movements: the item list, emitter CNPJ, contact email and CPF, an
 * error message, two counters, and the technical responsibles whose principal entry fills email
 * and cpf.
 */
package lorlanex.movimentacaoLorlanex.model;

import java.util.ArrayList;
import java.util.List;

import lorlanex.cadastroLorlanex.model.FarmaceuticoLorlanexDados;

public class MovimentacaoLorlanexResult {

    private List<MovimentacaoLorlanexObj> lista = new ArrayList<>();
    private String cnpj;
    private String email;
    private String cpf;
    private String erroMensagem;
    private int quantidadeLinhas;
    private int quantidadeAjustesLorlanexPendentes;
    private List<FarmaceuticoLorlanexDados> responsaveisTecnicos = new ArrayList<>();

    /**
     * Returns the stored list itself, so changes made through it alter this result.
     */
    public List<MovimentacaoLorlanexObj> getLista() { return lista; }

    public void setLista(List<MovimentacaoLorlanexObj> lista) { this.lista = lista; }

    public String getCnpj() { return cnpj; }

    public void setCnpj(String cnpj) { this.cnpj = cnpj; }

    public String getEmail() { return email; }

    public void setEmail(String email) { this.email = email; }

    public String getCpf() { return cpf; }

    public void setCpf(String cpf) { this.cpf = cpf; }

    public String getErroMensagem() { return erroMensagem; }

    public void setErroMensagem(String erroMensagem) { this.erroMensagem = erroMensagem; }

    public int getQuantidadeLinhas() { return quantidadeLinhas; }

    public void setQuantidadeLinhas(int quantidadeLinhas) { this.quantidadeLinhas = quantidadeLinhas; }

    public int getQuantidadeAjustesLorlanexPendentes() {
        return quantidadeAjustesLorlanexPendentes;
    }

    public void setQuantidadeAjustesLorlanexPendentes(int quantidadeAjustesLorlanexPendentes) {
        this.quantidadeAjustesLorlanexPendentes = quantidadeAjustesLorlanexPendentes;
    }

    /**
     * Returns an unmodifiable copy, so callers cannot change the stored list; List.copyOf throws
     * if the list holds a null element.
     */
    public List<FarmaceuticoLorlanexDados> getResponsaveisTecnicos() {
        return List.copyOf(responsaveisTecnicos);
    }

    /**
     * Null becomes an empty list, and any other list is copied, so later changes made by the
     * caller do not reach this object.
     */
    public void setResponsaveisTecnicos(List<FarmaceuticoLorlanexDados> responsaveisTecnicos) {
        this.responsaveisTecnicos = responsaveisTecnicos == null
                ? new ArrayList<>() : new ArrayList<>(responsaveisTecnicos);
        // The first responsible flagged principal overwrites email and cpf; if there is none, both
        // keep their previous values, and a later setEmail or setCpf call overrides them.
        this.responsaveisTecnicos.stream()
                .filter(FarmaceuticoLorlanexDados::principal)
                .findFirst()
                .ifPresent(principal -> {
                    this.email = principal.email();
                    this.cpf = principal.cpf();
                });
    }
}
