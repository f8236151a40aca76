/*
 * Checks the entry CFOP and, when one is given, the note CFOP before a SPED file is built. Each
 * rule that fails throws an SQLException naming the given context, or "entrada de estoque" when
 * the context is blank. The normalized entry CFOP is returned.
 */
package financeiro.sped;

import java.sql.SQLException;

/**
 * Valida o CFOP de entrada e sua compatibilidade com o CFOP da nota.
 */
public final class CfopEntradaSped {

    private CfopEntradaSped() {
    }

    public static String exigirValido(String cfopNota, String cfopEntrada, String contexto)
            throws SQLException {
        String nota = normalizar(cfopNota);
        String entrada = normalizar(cfopEntrada);
        String identificacao = contexto != null && !contexto.isBlank()
                ? contexto.trim()
                : "entrada de estoque";

        // After normalization the entry CFOP must be exactly four digits starting with 1, 2 or 3,
        // so null, empty and "1102A" are all rejected here.
        if (!entrada.matches("[123]\\d{3}")) {
            throw new SQLException("CFOP de entrada ausente ou invalido em "
                    + identificacao + ". Corrija o documento antes de gerar o SPED.");
        }
        // An empty note CFOP, including null, skips this check and the pairing check below.
        if (!nota.isEmpty() && !nota.matches("[567]\\d{3}")) {
            throw new SQLException("CFOP da nota invalido em "
                    + identificacao + ". Corrija o documento antes de gerar o SPED.");
        }
        // The first digit of the entry CFOP must be the note's first digit minus 4: note 5102
        // needs entry 1xxx, 6xxx needs 2xxx, and 7xxx needs 3xxx, so note 5102 with entry 2102
        // fails.
        if (!nota.isEmpty() && entrada.charAt(0) != (char) (nota.charAt(0) - 4)) {
            throw new SQLException("CFOP de entrada " + entrada
                    + " incompativel com o CFOP da nota " + nota + " em "
                    + identificacao + ".");
        }
        return entrada;
    }

    private static String normalizar(String valor) {
        // Null becomes "", and dots, dashes, slashes and whitespace are stripped, so " 5.102 "
        // becomes "5102".
        return valor == null ? "" : valor.trim().replaceAll("[.\\-/\\s]", "");
    }
}
