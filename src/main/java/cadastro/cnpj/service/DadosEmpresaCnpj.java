/*
 * Holds the fields fetched for one CNPJ in an unmodifiable map and compares them with values
 * already entered. alteracoes walks Campo in declaration order and reports a field only when the
 * fetched value is nonblank and differs from the current one after normalization, so a lookup
 * never proposes clearing a field.
 */
package cadastro.cnpj.service;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Dados de cadastro recuperados para um CNPJ. */
public record DadosEmpresaCnpj(String cnpj, Map<Campo, String> campos) {
    /**
     * Each field a lookup can fill carries a display label; declaration order is the order in
     * which changes are reported.
     */
    public enum Campo {
        RAZAO_SOCIAL("Razão social"),
        FANTASIA("Nome fantasia"),
        CEP("CEP"),
        ENDERECO("Endereço"),
        NUMERO("Número"),
        COMPLEMENTO("Complemento"),
        BAIRRO("Bairro"),
        UF("UF"),
        MUNICIPIO("Município");

        private final String titulo;

        Campo(String titulo) {
            this.titulo = titulo;
        }

        public String titulo() {
            return titulo;
        }
    }

    public DadosEmpresaCnpj {
        // Map.copyOf makes the map unmodifiable and throws on null keys or values.
        campos = Map.copyOf(campos);
    }

    public record Alteracao(Campo campo, String atual, String consultado) { }

    /** Lista apenas campos que a consulta pode atualizar e realmente mudaram. */
    public List<Alteracao> alteracoes(Map<Campo, String> atuais) {
        List<Alteracao> resultado = new ArrayList<>();
        for (Campo campo : Campo.values()) {
            String novo = campos.getOrDefault(campo, "");
            String atual = atuais.getOrDefault(campo, "");
            // Differences in accents, case, spacing or CEP punctuation do not count as changes.
            if (!novo.isBlank() && !comparavel(campo, atual).equals(comparavel(campo, novo))) {
                resultado.add(new Alteracao(campo, atual, novo));
            }
        }
        return List.copyOf(resultado);
    }

    /** Remove acentos, normaliza espaços e converte para maiúsculas. */
    public static String textoComparavel(String texto) {
        return Normalizer.normalize(texto == null ? "" : texto.strip(), Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "")
                .replaceAll("\\s+", " ")
                .toUpperCase(Locale.ROOT);
    }

    private static String comparavel(Campo campo, String texto) {
        // A CEP is compared by its digits only, so 01310-100 equals 01310100.
        if (campo == Campo.CEP) {
            return texto == null ? "" : texto.replaceAll("[^0-9]", "");
        }
        return textoComparavel(texto);
    }
}
