/*
 * Builds Santander movement identifiers. `assinatura` hashes a movement's fields into a SHA-256
 * hex string. `identificar` numbers repeated references in input order and returns the list sorted
 * by the new reference.
 */
package financeiro.conciliacao.api;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

final class SnapshotSantander {
    private SnapshotSantander() {
    }

    static String assinatura(LocalDate data, BigDecimal valor, String operacao,
            String titulo, String descricao) {
        // Title and description are prefixed with their lengths so that "ab"+"c" and "a"+"bc" hash
        // differently. `setScale(2)` without rounding throws for values with more than two
        // decimals.
        String conteudo = data + "|" + valor.setScale(2).toPlainString() + "|" + operacao + "|"
                + titulo.length() + ":" + titulo + descricao.length() + ":" + descricao;
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(conteudo.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static List<MovimentoImportado> identificar(List<MovimentoImportado> linhas) {
        Map<String, Integer> ocorrencias = new HashMap<>();
        List<MovimentoImportado> resultado = new ArrayList<>();
        for (MovimentoImportado m : linhas) {
            String assinatura = m.referencia();
            // Counts occurrences per reference so identical lines become "S1:ref:1", "S1:ref:2"
            // and so on, which makes the numbering depend on the input order.
            int numero = ocorrencias.merge(assinatura, 1, Integer::sum);
            resultado.add(new MovimentoImportado("S1:" + assinatura + ":" + numero,
                    m.data(), m.valor().setScale(2), m.descricao()));
        }
        // The sort is by string, so ":10" sorts before ":2".
        return resultado.stream()
                .sorted(Comparator.comparing(MovimentoImportado::referencia)).toList();
    }
}
