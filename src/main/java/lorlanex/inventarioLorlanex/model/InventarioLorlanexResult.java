/*
 * Collects the loaded inventory rows with the company CNPJ, the principal pharmacist's CPF, the
 * row count and an error message. The list is created once and exposed only by getLista, so
 * callers add rows into it directly. quantidadeLinhas is set separately and is not derived from
 * the list size.
 */
package lorlanex.inventarioLorlanex.model;

import java.util.ArrayList;
import java.util.List;

import lorlanex.cadastroLorlanex.model.FarmaceuticoLorlanexDados;

/**
 * Tudo o que o carregamento do inventário devolve. Com erroMensagem preenchida os demais campos
 * podem estar incompletos.
 */
public class InventarioLorlanexResult {

    private final List<InventarioLorlanexObj> lista = new ArrayList<>();
    private String cnpj;
    private String cpf;
    private String erroMensagem;
    private int quantidadeLinhas;

    /** A lista interna, que o carregamento preenche por este getter. */
    public List<InventarioLorlanexObj> getLista() { return lista; }

    public String getCnpj() { return cnpj; }

    public void setCnpj(String cnpj) { this.cnpj = cnpj; }

    /** CPF do responsável técnico principal. */
    public String getCpf() { return cpf; }

    public String getErroMensagem() { return erroMensagem; }

    public void setErroMensagem(String erroMensagem) { this.erroMensagem = erroMensagem; }

    public int getQuantidadeLinhas() { return quantidadeLinhas; }

    public void setQuantidadeLinhas(int quantidadeLinhas) { this.quantidadeLinhas = quantidadeLinhas; }

    /**
     * O primeiro responsável marcado como principal define o CPF; sem nenhum marcado, o CPF anterior fica.
     */
    public void setResponsaveisTecnicos(List<FarmaceuticoLorlanexDados> responsaveisTecnicos) {
        if (responsaveisTecnicos == null) {
            return;
        }
        // With two principals the first in list order wins. An empty list, or one without a
        // principal, keeps the previous CPF, and a principal with a null cpf sets it to null.
        responsaveisTecnicos.stream()
                .filter(FarmaceuticoLorlanexDados::principal)
                .findFirst()
                .ifPresent(principal -> this.cpf = principal.cpf());
    }
}
