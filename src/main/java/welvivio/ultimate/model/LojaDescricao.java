package welvivio.ultimate.model;

/**
 * Formata o nome da loja seguido do `idSistema` entre parênteses, quando ambos existirem;
 * se faltar um deles, devolve apenas o outro.
 */
public final class LojaDescricao {

    private LojaDescricao() {
    }

    public static String formatar(String nomeLoja, String idSistema) {
        String nome = texto(nomeLoja);
        String id = texto(idSistema);
        if (nome.isBlank()) {
            // Both inputs are trimmed, and when both are blank the result is an empty string.
            return id;
        }
        if (id.isBlank()) {
            return nome;
        }
        // For example, "Loja A" and "12" give "Loja A (12)".
        return nome + " (" + id + ")";
    }

    private static String texto(String valor) {
        return valor == null ? "" : valor.trim();
    }
}
