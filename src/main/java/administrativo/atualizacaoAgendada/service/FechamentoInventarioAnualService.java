/*
 * Copies every product's stock quantity, price and average cost into tbl_inventariofechamentoanual
 * once per calendar year. executarSeNecessario opens a connection and hands processar the current
 * year as text. Within one transaction, processar locks the control row, compares the year stored
 * there and inserts the snapshot when needed. It then writes the new year. Resultado reports which
 * branch ran and how many rows were inserted.
 */
package administrativo.atualizacaoAgendada.service;

import conexao.ConexaoBD;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Year;

/**
 * Persiste o fechamento anual numa transacao que mantem o lock do registro de
 * controle ate o commit. So executa no servidor principal (`maquina == 1`);
 * nas demais maquinas nem cria conexao ao banco local.
 */
public class FechamentoInventarioAnualService {

    private static final int ID_CONTROLE = 16112023;

    static final String SQL_CONTROLE =
            "SELECT informacao FROM inf_versao\n" +
            "WHERE id_versao = ? FOR UPDATE\n";

    /**
     * Only products with a matching category and a stock control row are copied. The year is bound
     * as text, and versao is always 1.
     */
    static final String SQL_INVENTARIO =
            "INSERT INTO tbl_inventariofechamentoanual\n" +
            "    (id_produto, quantidade, preco, customedio, ano, versao)\n" +
            "SELECT produto.id_produto, estoque.quantidade, produto.preco,\n" +
            "       estoque.customedio, ?, 1\n" +
            "FROM tbl_controleestoque estoque\n" +
            "INNER JOIN tbl_produto produto ON estoque.id_produto = produto.id_produto\n" +
            "INNER JOIN tbl_categoria categoria ON categoria.id_categoria = produto.id_categoria\n";

    static final String SQL_ATUALIZAR_CONTROLE =
            "UPDATE inf_versao SET informacao = ? WHERE id_versao = ?";

    @FunctionalInterface
    interface FornecedorConexao {
        Connection abrir() throws SQLException;
    }

    public enum Status { NAO_SERVIDOR, JA_PROCESSADO, CONTROLE_INICIALIZADO, GERADO }
    /**
     * itens counts the rows inserted by SQL_INVENTARIO and is 0 for every status except GERADO.
     */
    public record Resultado(Status status, int itens) {}

    private final FornecedorConexao conexoes;

    /**
     * The default source opens a new ConexaoBD and uses its conexao_2.
     */
    public FechamentoInventarioAnualService() {
        this(() -> new ConexaoBD().conexao_2);
    }

    FechamentoInventarioAnualService(FornecedorConexao conexoes) {
        this.conexoes = conexoes;
    }

    public Resultado executarSeNecessario(int maquina) throws SQLException {
        if (maquina != 1) return new Resultado(Status.NAO_SERVIDOR, 0);
        try (Connection cx = conexoes.abrir()) {
            return processar(cx, java.time.Year.now().toString());
        }
    }

    Resultado processar(Connection cx, String ano) throws SQLException {
        // A connection already inside a transaction is refused, because the commit or rollback
        // below would also end the caller's work.
        if (!cx.getAutoCommit()) {
            throw new SQLException("Fechamento anual exige uma conexao exclusiva sem transacao ativa.");
        }

        cx.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
        cx.setAutoCommit(false);
        try {
            final String anoRegistrado;
            try (PreparedStatement ps = cx.prepareStatement(SQL_CONTROLE)) {
                ps.setInt(1, ID_CONTROLE);
                try (ResultSet rs = ps.executeQuery()) {
                    // A missing or duplicated control row aborts through the rollback below, so
                    // nothing is written.
                    if (!rs.next()) {
                        throw new SQLException("Controle do inventario anual ausente (16112023). Nenhum fechamento foi gravado; revise a configuracao.");
                    }
                    anoRegistrado = rs.getString("informacao");
                    if (rs.next()) {
                        throw new SQLException("Controle do inventario anual duplicado (16112023). Nenhum fechamento foi gravado; revise a configuracao.");
                    }
                }
            }

            if (ano.equals(anoRegistrado)) {
                // The year is already recorded; the commit only releases the row lock.
                cx.commit();
                return new Resultado(Status.JA_PROCESSADO, 0);
            }

            int itens = 0;
            // A null informacao means the control row was never set. The first run then only
            // records the year (CONTROLE_INICIALIZADO), and the snapshot is inserted on the first
            // run in a later year (GERADO).
            if (anoRegistrado != null) {
                try (PreparedStatement ps = cx.prepareStatement(SQL_INVENTARIO)) {
                    ps.setString(1, ano);
                    itens = ps.executeUpdate();
                }
            }

            try (PreparedStatement ps = cx.prepareStatement(SQL_ATUALIZAR_CONTROLE)) {
                ps.setString(1, ano);
                ps.setInt(2, ID_CONTROLE);
                // Any count other than one rolls back the snapshot as well.
                if (ps.executeUpdate() != 1) {
                    throw new SQLException("Controle do inventario anual nao atualizou exatamente um registro.");
                }
            }
            cx.commit();
            return new Resultado(
                    anoRegistrado == null ? Status.CONTROLE_INICIALIZADO : Status.GERADO,
                    itens);
        } catch (SQLException | RuntimeException falha) {
            // A rollback failure is attached as suppressed, so the original error is the one
            // rethrown.
            try { cx.rollback(); } catch (SQLException falhaRollback) { falha.addSuppressed(falhaRollback); }
            throw falha;
        }
    }
}
