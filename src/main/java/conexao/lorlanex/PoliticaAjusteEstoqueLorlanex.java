/*
 * Answers with one boolean whether LORLANEX inventory blocks stock adjustments. It checks for any
 * inventory-scoped history row in one of five states, or with null estado and operacao 1 or 3, or
 * for a set manual flag on configuration row 1. The five states plus the null-estado cases are the
 * union of the accepted and in-processing conditions used by ConfiguracaoInventarioLorlanex. So
 * for the same data the result matches Status.inventarioConsideradoEnviado.
 */
package conexao.lorlanex;

import conexao.ConexaoBD;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Verifica se existe inventário LORLANEX, no histórico ou confirmado pela
 * administração, que bloqueia ajustes de estoque.
 */
public final class PoliticaAjusteEstoqueLorlanex {

    private PoliticaAjusteEstoqueLorlanex() { }

    static String sqlInventarioBloqueante() {
        return """
SELECT EXISTS (
           SELECT 1
             FROM tbl_historicosngpc h
            WHERE (h.estado IN ('PREPARANDO', 'INDETERMINADO',
                                'RECEBIDO', 'PROCESSANDO', 'ACEITO')
                   OR (h.estado IS NULL AND h.operacao::text IN ('1', '3')))
              AND (COALESCE(h.chave_escopo, '') LIKE 'INVENTARIO:%'
                   OR (h.chave_escopo IS NULL
                       AND h.operacao::text IN ('1', '2', '3')))
       )
       OR COALESCE((
           SELECT c.inventario_inicial_aceito_manual
             FROM tbl_lorlanex_inventario_configuracao c
            WHERE c.id = 1
       ), false)
""";
    }

    public static boolean possuiInventarioBloqueante() throws SQLException {
        try (Connection conexao = new ConexaoBD().conexao_2) {
            return possuiInventarioBloqueante(conexao);
        }
    }

    /**
     * Lets a caller run the check on a connection it already holds, for example inside its own
     * transaction.
     */
    public static boolean possuiInventarioBloqueante(Connection conexao)
            throws SQLException {
        try (PreparedStatement ps =
                     conexao.prepareStatement(sqlInventarioBloqueante());
             ResultSet rs = ps.executeQuery()) {
            // A result with no row is read as not blocking.
            return rs.next() && rs.getBoolean(1);
        }
    }
}
