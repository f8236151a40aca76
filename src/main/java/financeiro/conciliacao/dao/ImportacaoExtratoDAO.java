/*
 * Writes imported statement lines so that repeating an import adds nothing new. importar switches
 * the account to import control, claims every day involved for the origin, and drops lines on days
 * another origin owns. It then merges repeated references within the batch. For each remaining
 * reference it checks an existing mapping in conc_movimento_origem, adopts a legacy OFX row, or
 * inserts a new conc_movimentacao row, and then records the mapping. historico logs the counts in
 * conc_importacao. Callers are expected to lock the account with travar and run everything in one
 * transaction.
 */
package financeiro.conciliacao.dao;

import financeiro.conciliacao.api.MovimentoImportado;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/** Gravação idempotente comum aos três tipos de origem. */
public final class ImportacaoExtratoDAO {
    private ImportacaoExtratoDAO() {
    }

    /**
     * novos counts inserted conc_movimentacao rows. recebidos is the input list size, including
     * repeats and skipped lines. ignorados counts lines on refused days, and diasIgnorados counts
     * the refused days.
     */
    public record Resultado(int novos, int recebidos, int ignorados, int diasIgnorados) {
    }

    /**
     * Locks only active accounts (escolha 1) without waiting. An inactive or missing account
     * throws.
     */
    public static void travar(Connection cx, int banco) throws SQLException {
        try (PreparedStatement ps = cx.prepareStatement(
                "SELECT id_banco FROM conc_banco WHERE id_banco=? AND escolha=1 FOR UPDATE NOWAIT")) {
            ps.setInt(1, banco);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next())
                    throw new SQLException("Conta local indisponível.");
            }
        }
    }

    public static int gravar(Connection cx, int banco, String origem,
                             List<MovimentoImportado> movimentos, Map<String, Integer> revisados) throws Exception {
        if (!Set.of("OFX", "API_INTER", "API_SANTANDER").contains(origem))
            throw new IllegalArgumentException("Origem inválida.");
        // Delegates with no declared period, so only days that carry lines are claimed. For
        // API_SANTANDER, importar rejects a call without a period.
        return importar(cx, banco, origem, movimentos, null, null).novos();
    }

    public static Resultado importar(Connection cx, int banco, String origem,
                                     List<MovimentoImportado> movimentos, LocalDate inicio, LocalDate fim) throws Exception {
        if (!Set.of("OFX", "API_INTER", "API_SANTANDER").contains(origem))
            throw new IllegalArgumentException("Origem inválida.");
        // The account becomes import-controlled before any day is claimed, even if every day is
        // later refused. The change is undone only if the caller rolls back.
        ControleExtratoDAO.ativar(cx, banco);
        Set<LocalDate> ignoradosDias = new HashSet<>();
        // TreeSet removes repeated days and makes claims run in date order.
        Set<LocalDate> dias = new TreeSet<>();
        for (MovimentoImportado m : movimentos)
            dias.add(m.data());
        // A declared period also claims days with no lines, so other origins are blocked there as
        // well. For example, a three-day period whose lines all fall on one day claims all three
        // days. An inverted period is ignored, and one spanning more than 3660 days is rejected.
        if (inicio != null && fim != null && !inicio.isAfter(fim)) {
            if (ChronoUnit.DAYS.between(inicio, fim) > 3660)
                throw new IllegalArgumentException("Período declarado no extrato é muito extenso.");
            for (LocalDate d = inicio; !d.isAfter(fim); d = d.plusDays(1))
                dias.add(d);
        }
        for (LocalDate d : dias) {
            if (!ControleExtratoDAO.reservarDia(cx, banco, d, origem))
                ignoradosDias.add(d);
        }

        int novos = 0, ignorados = 0;

        Map<String, MovimentoImportado> lote = new LinkedHashMap<>();
        for (MovimentoImportado m : movimentos) {
            // Lines on refused days are counted and skipped before the repeat check, so conflicts
            // among them are never examined.
            if (ignoradosDias.contains(m.data())) {
                ignorados++;
                continue;
            }
            // The first line per reference is kept. A repeat with the same date and amount is
            // dropped, and compareTo treats 10.0 and 10.00 as equal. A repeat that differs aborts
            // the batch. Descriptions are not compared.
            MovimentoImportado anterior = lote.putIfAbsent(m.referencia(), m);
            if (anterior != null && (!anterior.data().equals(m.data())
                    || anterior.valor().compareTo(m.valor()) != 0))
                throw new SQLException("O extrato repete um identificador com dados diferentes.");
        }
        // Every Santander reference already recorded in the period, on a day not refused, must
        // come back in this batch. A vanished or renamed movement stops the import instead of
        // leaving stale reconciliations.
        if (origem.equals("API_SANTANDER")) {
            if (inicio == null || fim == null)
                throw new IllegalArgumentException("Santander exige um período completo.");
            try (PreparedStatement ps = cx.prepareStatement(
                    "SELECT referencia,data_original FROM conc_movimento_origem WHERE id_banco=? AND origem='API_SANTANDER' AND data_original BETWEEN ? AND ?")) {
                ps.setInt(1, banco);
                ps.setDate(2, Date.valueOf(inicio));
                ps.setDate(3, Date.valueOf(fim));
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        if (!ignoradosDias.contains(rs.getDate(2).toLocalDate())
                                && !lote.containsKey(rs.getString(1)))
                            throw new IllegalStateException("O Santander retornou um movimento anterior alterado ou ausente. O lote foi interrompido para preservar as conciliações; solicite a verificação ao suporte.");
                    }
                }
            }
        }
        for (MovimentoImportado m : lote.values()) {
            try (PreparedStatement ps = cx.prepareStatement(
                    "SELECT data_original,valor_original FROM conc_movimento_origem WHERE id_banco=? AND origem=? AND referencia=?")) {
                ps.setInt(1, banco);
                ps.setString(2, origem);
                ps.setString(3, m.referencia());
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        if (!rs.getDate(1).toLocalDate().equals(m.data())
                                || rs.getBigDecimal(2).compareTo(m.valor()) != 0)
                            throw new SQLException("Um movimento já conhecido mudou de data ou valor. Revise o extrato.");
                        continue;
                    }
                }
            }

            Integer destino = null;
            // OFX lines stored before mappings existed are found by cod_referencia and adopted
            // instead of duplicated. Such a row must match the new line's date and amount, and
            // more than one such row aborts the batch.
            if (origem.equals("OFX")) {
                try (PreparedStatement ps = cx.prepareStatement(
                        "SELECT id_movimentacao,data,valor FROM conc_movimentacao WHERE id_banco=? AND cod_referencia=? AND origem='OFX'")) {
                    ps.setInt(1, banco);
                    ps.setString(2, m.referencia());
                    try (ResultSet rs = ps.executeQuery()) {
                        if (rs.next()) {
                            destino = rs.getInt(1);
                            if (!rs.getDate(2).toLocalDate().equals(m.data())
                                    || rs.getBigDecimal(3).compareTo(m.valor()) != 0)
                                throw new SQLException("A referência OFX já existe com dados diferentes; revise o movimento.");
                            if (rs.next())
                                throw new SQLException("Existem referências antigas duplicadas. Contate o suporte.");
                        }
                    }
                }
            }
            if (destino == null) {
                try (PreparedStatement ps = cx.prepareStatement(
                        "INSERT INTO conc_movimentacao(id_banco,cod_referencia,obs,valor,data,tipo,escolha,origem) VALUES(?,?,?,?,?,?,1,?)",
                        Statement.RETURN_GENERATED_KEYS)) {
                    ps.setInt(1, banco);
                    // OFX keeps the raw FITID. API origins are prefixed, so reference 123 from
                    // API_INTER becomes API_INTER:123, which keeps the API namespaces apart in
                    // cod_referencia.
                    ps.setString(2, origem.equals("OFX") ? m.referencia() : origem + ":" + m.referencia());
                    ps.setString(3, m.descricao());
                    ps.setBigDecimal(4, m.valor());
                    ps.setDate(5, Date.valueOf(m.data()));
                    // Negative amounts become DEBIT. Zero and positive amounts become CREDIT.
                    ps.setString(6, m.valor().signum() < 0 ? "DEBIT" : "CREDIT");
                    ps.setString(7, origem);
                    ps.executeUpdate();
                    try (ResultSet rs = ps.getGeneratedKeys()) {
                        if (!rs.next())
                            throw new SQLException("Movimento não gravado.");
                        destino = rs.getInt(1);
                    }
                    // Only inserts are counted; adopted OFX rows are not.
                    novos++;
                }
            }
            // The mapping is written for both new and adopted rows, so the next run takes the skip
            // path above.
            try (PreparedStatement ps = cx.prepareStatement(
                    "INSERT INTO conc_movimento_origem(id_banco,origem,referencia,id_movimentacao,data_original,valor_original,descricao_original) VALUES(?,?,?,?,?,?,?)")) {
                ps.setInt(1, banco);
                ps.setString(2, origem);
                ps.setString(3, m.referencia());
                ps.setInt(4, destino);
                ps.setDate(5, Date.valueOf(m.data()));
                ps.setBigDecimal(6, m.valor());
                ps.setString(7, m.descricao());
                ps.executeUpdate();
            }
        }
        // recebidos uses the raw list size, so in-batch repeats count as received but not as new.
        return new Resultado(novos, movimentos.size(), ignorados, ignoradosDias.size());
    }

    public static void historico(Connection cx, int banco, String origem, LocalDate inicio,
                                 LocalDate fim, int recebidos, int novos) throws SQLException {
        // Convenience form for callers without skip counts; it records zero ignored lines and zero
        // ignored days.
        historico(cx, banco, origem, inicio, fim, new Resultado(novos, recebidos, 0, 0));
    }

    public static void historico(Connection cx, int banco, String origem, LocalDate inicio,
                                 LocalDate fim, Resultado r) throws SQLException {
        // An incomplete or inverted period is stored as two nulls rather than partly.
        if (inicio == null || fim == null || inicio.isAfter(fim)) {
            inicio = null;
            fim = null;
        }
        try (PreparedStatement ps = cx.prepareStatement(
                "INSERT INTO conc_importacao(id_banco,origem,inicio,fim,recebidos,novos,ignorados,dias_ignorados) VALUES(?,?,?,?,?,?,?,?)")) {
            ps.setInt(1, banco);
            ps.setString(2, origem);
            ps.setDate(3, inicio == null ? null : Date.valueOf(inicio));
            ps.setDate(4, fim == null ? null : Date.valueOf(fim));
            ps.setInt(5, r.recebidos());
            ps.setInt(6, r.novos());
            ps.setInt(7, r.ignorados());
            ps.setInt(8, r.diasIgnorados());
            ps.executeUpdate();
        }
    }
}
