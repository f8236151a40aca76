/*
 * Static helpers that turn typed text into upper-cased trimmed strings or BigDecimal amounts,
 * accepting both comma and dot as the decimal separator.
 */
package cadastro.cadastroProduto.service;

import java.math.BigDecimal;

public class ProdutoMapper {

    public static String retornoTexto(String texto) {

        // Expects non-null text, since it has no null check.
        texto = texto.toUpperCase().trim();
        return texto;

    }


    // ===== NUMÉRICOS =====
    public static BigDecimal retornarValor(String valor) {

        if (valor == null || valor.trim().isEmpty()) {
            return BigDecimal.ZERO;
        }

        // Remove R$, espaços e símbolos, mantendo vírgula e ponto
        valor = valor.replaceAll("[^0-9,\\.]", "");

        if (valor.isEmpty()) {
            return BigDecimal.ZERO;
        }

        // Troca padrão brasileiro (vírgula) por ponto
        if (valor.contains(",")) {
            // Once a comma is present, dots are treated as thousands separators: "R$ 1.234,56"
            // becomes 1234.56, while "1.5" stays 1.5.
            valor = valor.replace(".", "");
        }
        valor = valor.replace(",", ".");

        // Leftovers such as "1,2,3" become "1.2.3" and fall back to zero.
        try {
            return new BigDecimal(valor);
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }
    /**
     * Parses the same way as retornarValor, but every fallback is null instead of zero.
     */
    public static BigDecimal retornarValorOrNull(String valor) {

        if (valor == null || valor.trim().isEmpty()) {
            return null;
        }

        // Remove símbolos mantendo , e .
        valor = valor.replaceAll("[^0-9,\\.]", "");

        if (valor.isEmpty()) {
            return null;
        }

        if (valor.contains(",")) {
            valor = valor.replace(".", "");
        }
        valor = valor.replace(",", ".");

        try {
            return new BigDecimal(valor);
        } catch (NumberFormatException e) {
            return null;
        }
    }

}
