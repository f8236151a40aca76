/*
 * Holds the company details printed on a romaneio, with each field turned from null into an empty
 * string and trimmed.
 */
package operacional.entrega.model;

import java.util.Objects;

public record DadosEmpresaRomaneio(
        String nome,
        String documento,
        String telefone,
        String endereco) {

    public DadosEmpresaRomaneio {
        nome = texto(nome);
        documento = texto(documento);
        telefone = texto(telefone);
        endereco = texto(endereco);
    }

    /**
     * Gives an instance where every field is an empty string.
     */
    public static DadosEmpresaRomaneio vazio() {
        return new DadosEmpresaRomaneio("", "", "", "");
    }

    private static String texto(String valor) {
        return Objects.requireNonNullElse(valor, "").trim();
    }
}
