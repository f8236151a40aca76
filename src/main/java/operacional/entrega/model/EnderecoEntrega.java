/*
 * Describes a delivery address of one of three kinds: the main one (no id and not new), a saved
 * alternative (has an id) or a new place being typed in (novo). The constructor trims every text
 * field, keeps only digits in the CEP, uppercases the UF and stops non-main addresses from
 * carrying the main-address name. completo and descricaoCompleta feed toString, which builds the
 * label shown for the address.
 */
package operacional.entrega.model;

import java.util.Locale;
import java.util.Objects;

public record EnderecoEntrega(
        Integer idEndereco,
        boolean novo,
        String nomeEnderecoEntrega,
        String cep,
        String logradouro,
        String numero,
        String complemento,
        String bairro,
        String cidade,
        String uf,
        String pontoReferencia,
        String contatoNome,
        String contatoTelefone) {

    public EnderecoEntrega {
        nomeEnderecoEntrega = texto(nomeEnderecoEntrega);
        // Apenas o endereço principal pode usar o nome de principal.
        if ((novo || idEndereco != null) && temNomePrincipal(nomeEnderecoEntrega)) {
            // For example, "Principal" typed for a saved alternative address is stored as
            // "Endereço alternativo".
            nomeEnderecoEntrega = "Endereço alternativo";
        }
        // "01234-567" becomes "01234567", and null becomes an empty string.
        cep = somenteDigitos(cep);
        logradouro = texto(logradouro);
        numero = texto(numero);
        complemento = texto(complemento);
        bairro = texto(bairro);
        cidade = texto(cidade);
        uf = texto(uf).toUpperCase();
        pontoReferencia = texto(pontoReferencia);
        contatoNome = texto(contatoNome);
        contatoTelefone = texto(contatoTelefone);
    }

    public static EnderecoEntrega novoLocal() {
        return new EnderecoEntrega(null, true, "Outro local",
                "", "", "", "", "", "", "", "", "", "");
    }

    public boolean principal() {
        return idEndereco == null && !novo;
    }

    public static boolean temNomePrincipal(String nome) {
        String valor = texto(nome);
        // The check trims the name, ignores case and accepts the name with or without the accent.
        return valor.equalsIgnoreCase("Endereço principal")
                || valor.equalsIgnoreCase("Endereco principal")
                || valor.equalsIgnoreCase("Principal");
    }

    public boolean completo() {
        // Complemento, reference and contact fields are optional. The UF must be exactly two
        // characters, so "S" or "SPX" leave the address incomplete.
        return !logradouro.isBlank()
                && !numero.isBlank()
                && !bairro.isBlank()
                && !cidade.isBlank()
                && uf.length() == 2;
    }

    public String descricaoCompleta() {
        // Blank parts are skipped. For example, logradouro "L", numero "10", bairro "B", empty
        // cidade and uf "SP" give "L, 10 - B/SP".
        String base = logradouro + ", " + numero;
        if (!bairro.isBlank()) {
            base += " - " + bairro;
        }
        if (!cidade.isBlank()) {
            base += " - " + cidade;
        }
        if (!uf.isBlank()) {
            base += "/" + uf;
        }
        return base;
    }

    @Override
    public String toString() {
        if (novo) {
            return "Outro local de entrega";
        }

        String titulo;
        if (principal()) {
            titulo = "Endereço principal";
        } else if (nomeEnderecoEntrega.isBlank()) {
            titulo = "Endereço alternativo";
        } else if (nomeEnderecoEntrega.toLowerCase(Locale.ROOT).startsWith("endereço alternativo")) {
            titulo = nomeEnderecoEntrega;
        } else {
            titulo = "Endereço alternativo (" + nomeEnderecoEntrega + ")";
        }

        return titulo + (completo()
                ? " — " + descricaoCompleta()
                : " — cadastro incompleto");
    }

    private static String texto(String valor) {
        return Objects.requireNonNullElse(valor, "").trim();
    }

    private static String somenteDigitos(String valor) {
        return texto(valor).replaceAll("\\D", "");
    }
}
