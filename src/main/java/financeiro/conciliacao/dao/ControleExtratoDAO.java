/*
 * Decides whether a bank account is controlled by statement imports and stops manual edits of its
 * imported lines once it is. It also gives each day of an account to at most one import origin:
 * the claim is kept in conc_extrato_dia, and when no claim exists the origin is inferred from the
 * active lines already stored for that day. The methods run on the caller's connection and expect
 * the caller's transaction. The row lock taken in importacao is therefore held until that
 * transaction commits or rolls back.
 */
package financeiro.conciliacao.dao;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;

/** Regras centrais para impedir dupla escrita cadastrada/importada. */
public final class ControleExtratoDAO {
    private ControleExtratoDAO() {
    }

    /**
     * Locks the account row with FOR UPDATE NOWAIT, so a concurrent import or edit fails at once
     * instead of waiting. Only the exact value 'IMPORTACAO' counts as import control; null or any
     * other text means manual. An unknown id_banco throws SQLException.
     */
    public static boolean importacao(Connection cx, int banco) throws SQLException {
        boolean ehImportacao;
        try (PreparedStatement ps = cx.prepareStatement(
                "SELECT controle_extrato FROM conc_banco WHERE id_banco=? FOR UPDATE NOWAIT")) {
            ps.setInt(1, banco);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next())
                    throw new SQLException("Conta não encontrada.");
                ehImportacao = "IMPORTACAO".equals(rs.getString(1));
            }
        }
        return ehImportacao;
    }

    /**
     * Guard to call before a manual change to an account's lines. It throws the unchecked
     * IllegalStateException, not SQLException, so callers catching only SQL errors will not absorb
     * it.
     */
    public static void exigirManual(Connection cx, int banco) throws SQLException {
        if (importacao(cx, banco))
            throw new IllegalStateException("Esta conta é controlada por importação. Use OFX ou Sincronizar extrato; os lançamentos bancários não podem ser alterados manualmente.");
    }

    public static void protegerMovimento(Connection cx, int id) throws SQLException {
        try (PreparedStatement ps = cx.prepareStatement(
                "SELECT id_banco,escolha,mae FROM conc_movimentacao WHERE id_movimentacao=?")) {
            ps.setInt(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                // Only active lines (escolha 1) whose mae flag is false trigger the account check.
                // getBoolean reads SQL NULL as false, so a NULL mae is checked too. A missing id,
                // or an inactive or mae line, passes silently.
                if (rs.next() && rs.getInt(2) == 1 && !rs.getBoolean(3))
                    exigirManual(cx, rs.getInt(1));
            }
        }
    }

    /**
     * One-way switch with no matching path back to manual here. An id that matches no row updates
     * nothing and raises no error.
     */
    public static void ativar(Connection cx, int banco) throws SQLException {
        try (PreparedStatement ps = cx.prepareStatement(
                "UPDATE conc_banco SET controle_extrato='IMPORTACAO' WHERE id_banco=?")) {
            ps.setInt(1, banco);
            ps.executeUpdate();
        }
    }

    /**
     * An explicit claim in conc_extrato_dia wins. Otherwise the origin comes from active imported
     * lines of that day, and null means the day is free. If two distinct origins are found, the
     * import is refused rather than guessing.
     */
    public static String origemDia(Connection cx, int banco, LocalDate dia) throws SQLException {
        try (PreparedStatement ps = cx.prepareStatement(
                "SELECT origem FROM conc_extrato_dia WHERE id_banco=? AND data=?")) {
            ps.setInt(1, banco);
            ps.setDate(2, Date.valueOf(dia));
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next())
                    return rs.getString(1);
            }
        }
        try (PreparedStatement ps = cx.prepareStatement(
                "SELECT DISTINCT origem FROM conc_movimentacao WHERE id_banco=? AND data=? AND escolha=1 AND origem IN ('OFX','API_INTER','API_SANTANDER')")) {
            ps.setInt(1, banco);
            ps.setDate(2, Date.valueOf(dia));
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next())
                    return null;
                String origem = rs.getString(1);
                if (rs.next())
                    throw new IllegalStateException("Há origens misturadas no histórico de " + dia + ". A importação foi cancelada; solicite o diagnóstico ao suporte.");
                return origem;
            }
        }
    }

    /**
     * Reserva um dia para uma origem. Retorna false quando outra origem já venceu;
     * então nenhum movimento daquele dia pode ser inserido.
     */
    public static boolean reservarDia(Connection cx, int banco, LocalDate dia, String origem) throws SQLException {
        String existente = origemDia(cx, banco, dia);
        // A day already owned by another origin is refused. For example, a day claimed by OFX
        // returns false for API_INTER, and the caller then skips that day's lines.
        if (existente != null && !existente.equals(origem))
            return false;
        try (PreparedStatement ps = cx.prepareStatement(
                "SELECT 1 FROM conc_extrato_dia WHERE id_banco=? AND data=?")) {
            ps.setInt(1, banco);
            ps.setDate(2, Date.valueOf(dia));
            try (ResultSet rs = ps.executeQuery()) {
                // A claim row already exists, and by the check above it belongs to this origin, so
                // no second insert is attempted.
                if (rs.next())
                    return true;
            }
        }
        // Reached when the day was free or was only inferred from existing lines, so the claim is
        // written down for later runs.
        try (PreparedStatement ps = cx.prepareStatement(
                "INSERT INTO conc_extrato_dia(id_banco,data,origem) VALUES(?,?,?)")) {
            ps.setInt(1, banco);
            ps.setDate(2, Date.valueOf(dia));
            ps.setString(3, origem);
            ps.executeUpdate();
        }
        return true;
    }
}
