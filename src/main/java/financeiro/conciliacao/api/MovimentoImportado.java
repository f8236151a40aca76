/*
 * Holds one imported bank movement and validates it in the compact constructor, so every instance
 * has a reference, a date and an amount.
 */
package financeiro.conciliacao.api;

import java.math.BigDecimal;
import java.time.LocalDate;

public record MovimentoImportado(String referencia, LocalDate data, BigDecimal valor, String descricao) {
    public MovimentoImportado {
        // Example: 12.345 fails on scale 3, and -100000000.00 fails on magnitude; both raise the
        // same generic message.
        if (referencia == null || referencia.isBlank() || referencia.length() > 512 || data == null || valor == null
                || valor.scale() > 2 || valor.abs().compareTo(new BigDecimal("99999999.99")) > 0) {
            throw new IllegalArgumentException("Movimento bancário inválido.");
        }
        descricao = descricao == null ? "" : descricao;
    }

    @Override
    public String toString() { return "Movimento bancário"; }
}
