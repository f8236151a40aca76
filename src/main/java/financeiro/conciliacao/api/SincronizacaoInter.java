/*
 * Links local bank accounts to remote API accounts in the conc_sincronizacao table and imports
 * their statements. `configurar` checks the chosen remote account against the local bank, agency
 * and account data, then upserts the link. `sincronizar` then reads that link back and queries the
 * statement in windows, feeding `ImportacaoExtratoDAO`. Both write paths run in one transaction
 * that first takes the per-bank lock from `ImportacaoExtratoDAO.travar`, and they roll back on any
 * exception. `vinculos`, `saldoLocal` and `sugestao` are read-only queries that open their own
 * connection.
 */
package financeiro.conciliacao.api;

import conexao.ConexaoBD;
import conexao.ConexaoConsulta;

import financeiro.conciliacao.dao.ControleExtratoDAO;
import financeiro.conciliacao.dao.ImportacaoExtratoDAO;
import financeiro.conciliacao.servico.AcessoConciliacaoBancaria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.NumberFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** Regras de vínculo e atualização dos extratos automáticos por banco. */
public final class SincronizacaoInter {

    private final ConexaoConsulta.Abertura abertura;
    private final ApiBancariaClient api;

    /**
     * The default wiring opens connections through `ConexaoBD`; the package-private constructor
     * lets the connection source and API client be supplied instead.
     */
    public SincronizacaoInter() {
        this(() -> new ConexaoBD().conexao_2, new ApiBancariaClient());
    }

    SincronizacaoInter(ConexaoConsulta.Abertura abertura, ApiBancariaClient api) {
        this.abertura = abertura;
        this.api = api;
    }

    /**
     * The four-argument constructor defaults `bancoApi` to "INTER".
     */
    public record Vinculo(int banco, UUID conta, LocalDate inicio, boolean automatico, String bancoApi) {
        public Vinculo(int banco, UUID conta, LocalDate inicio, boolean automatico) {
            this(banco, conta, inicio, automatico, "INTER");
        }

        /**
         * Rejects any bank other than INTER or SANTANDER; a null `bancoApi` fails inside
         * `Set.of(...).contains`, which throws `NullPointerException` for null.
         */
        public Vinculo {
            if (!Set.of("INTER", "SANTANDER").contains(bancoApi))
                throw new IllegalArgumentException("Banco não suportado.");
        }
    }

    public record Periodo(LocalDate inicio, LocalDate fim) {
    }

    /**
     * `consultou` is false when an automatic run skipped the bank, and `diasIgnorados` counts days
     * left out because they came from OFX.
     */
    public record Resultado(int novos, int recebidos, boolean consultou, int diasIgnorados,
            boolean saldoAtualizado) {
    }

    /**
     * Only rows with a remote account id are returned, and each row passes through the `Vinculo`
     * bank-name check.
     */
    public List<Vinculo> vinculos() throws Exception {
        try (Connection cx = abertura.abrir();
                PreparedStatement ps = cx.prepareStatement(
                        "SELECT id_banco,conta_api,data_inicial,automatico,banco_api FROM conc_sincronizacao WHERE conta_api IS NOT NULL");
                ResultSet rs = ps.executeQuery()) {
            List<Vinculo> lista = new ArrayList<>();
            while (rs.next())
                lista.add(new Vinculo(rs.getInt(1), UUID.fromString(rs.getString(2)), rs.getDate(3).toLocalDate(),
                        rs.getBoolean(4), rs.getString(5)));
            return lista;
        }
    }

    public String saldoLocal(String banco) throws Exception {
        if (banco == null || banco.startsWith("Todos")) return "Selecione uma conta para ver o saldo informado pelo banco.";
        try (Connection cx = abertura.abrir();
                PreparedStatement ps = cx.prepareStatement(
                        "SELECT b.controle_extrato,s.saldo_disponivel,s.saldo_consultado_em "
                                + "FROM conc_banco b LEFT JOIN conc_sincronizacao s ON s.id_banco=b.id_banco "
                                + "WHERE b.banco=? AND b.escolha=1")) {
            ps.setString(1, banco);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) return "";
                String modo = "IMPORTACAO".equals(rs.getString(1)) ? "Conta controlada por importação. "
                        : "Conta com lançamentos manuais. ";
                if (rs.getBigDecimal(2) == null || rs.getTimestamp(3) == null)
                    return modo + "Saldo bancário ainda não consultado.";
                // The stored timestamp is shown in the JVM default zone, formatted as Brazilian
                // currency plus "dd/MM/yyyy HH:mm".
                ZonedDateTime hora = rs.getTimestamp(3).toInstant().atZone(ZoneId.systemDefault());
                return modo + "Último saldo disponível informado pelo banco: "
                        + NumberFormat
                                .getCurrencyInstance(Locale.forLanguageTag("pt-BR"))
                                .format(rs.getBigDecimal(2)) + " — "
                        + hora.format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm"))
                        + ". Não é o total do período.";
            }
        }
    }

    public LocalDate sugestao(int banco) throws Exception {
        try (Connection cx = abertura.abrir();
                PreparedStatement ps = cx.prepareStatement(
                        "SELECT MAX(data) FROM conc_movimentacao WHERE id_banco=? AND escolha=1")) {
            ps.setInt(1, banco);
            try (ResultSet rs = ps.executeQuery()) {
                // Suggests the latest chosen movement date, or 30 days before today when the bank
                // has none.
                return rs.next() && rs.getDate(1) != null ? rs.getDate(1).toLocalDate()
                        : LocalDate.now().minusDays(30);
            }
        }
    }

    public void configurar(Vinculo v) throws Exception {
        AcessoConciliacaoBancaria.exigirAssinatura();
        // The start date may be today but not later.
        if (v.inicio() == null || v.inicio().isAfter(LocalDate.now()))
            throw new IllegalArgumentException("Informe a data inicial.");
        // The remote account must belong to an ACTIVE PRODUCAO connection of the same API bank and
        // be active itself, otherwise configuration is refused before any database work.
        ConexaoBancaria.Conta remoto = api.conexoes().stream()
                .filter(c -> c.banco().equals(v.bancoApi()) && c.ambiente().equals("PRODUCAO")
                        && c.status().equals("ATIVA"))
                .flatMap(c -> c.contas().stream()).filter(c -> c.ativa() && c.id().equals(v.conta()))
                .findFirst().orElseThrow(() -> new IllegalArgumentException(
                        "Selecione uma conta bancária ativa em produção."));
        try (Connection cx = abertura.abrir()) {
            cx.setAutoCommit(false);
            try {
                // Lock is taken before reading `conc_banco` so the check and the upsert see the
                // same state as a concurrent sync.
                ImportacaoExtratoDAO.travar(cx, v.banco());
                try (PreparedStatement ps = cx.prepareStatement(
                        "SELECT cod_banco,agencia,conta FROM conc_banco WHERE id_banco=?")) {
                    ps.setInt(1, v.banco());
                    try (ResultSet rs = ps.executeQuery()) {
                        // Local bank code must normalise to 77 for INTER or 33 otherwise. The
                        // account must equal the remote number followed by its digit, and the
                        // agencies must match under `agencia`. For example, local "0077",
                        // "12345-6" and remote "12345" + "6" pass the first two checks.
                        if (!rs.next()
                                || !normalizar(rs.getString(1))
                                        .equals(v.bancoApi().equals("INTER") ? "77" : "33")
                                || !normalizar(rs.getString(3))
                                        .equals(normalizar(remoto.numeroConta() + remoto.digitoConta()))
                                || !agencia(v.bancoApi(), rs.getString(2))
                                        .equals(agencia(v.bancoApi(), remoto.agencia())))
                            throw new IllegalArgumentException(
                                    "A conta local não corresponde à conta bancária escolhida. Confira agência, conta e dígito.");
                    }
                }
                try (PreparedStatement ps = cx.prepareStatement("""
                        INSERT INTO conc_sincronizacao(id_banco,conta_api,data_inicial,automatico,banco_api)
                        VALUES(?,?,?,?,?)
                        ON CONFLICT(id_banco) DO UPDATE SET conta_api=EXCLUDED.conta_api,
                        data_inicial=LEAST(conc_sincronizacao.data_inicial,EXCLUDED.data_inicial),
                        automatico=EXCLUDED.automatico,banco_api=EXCLUDED.banco_api
                        """)) {
                    ps.setInt(1, v.banco());
                    ps.setObject(2, v.conta());
                    ps.setDate(3, Date.valueOf(v.inicio()));
                    ps.setBoolean(4, v.automatico());
                    ps.setString(5, v.bancoApi());
                    ps.executeUpdate();
                }
                ControleExtratoDAO.ativar(cx, v.banco());
                cx.commit();
            } catch (Exception e) {
                cx.rollback();
                throw e;
            }
        }
    }

    /**
     * INTER agencies get the five-digit trimming of `agenciaInter`; other banks only get digit
     * normalisation.
     */
    static String agencia(String banco, String numero) {
        return banco.equals("INTER") ? agenciaInter(numero) : normalizar(numero);
    }

    /**
     * Keeps digits only and strips leading zeros while leaving a single zero for an all-zero
     * value: "00-77" gives "77", "000" gives "0", null gives "".
     */
    static String normalizar(String n) {
        return n == null ? "" : n.replaceAll("[^0-9]", "").replaceFirst("^0+(?!$)", "");
    }

    static String agenciaInter(String n) {
        String s = n == null ? "" : n.replaceAll("[^0-9]", "");
        // A five-digit value loses its last digit before normalising, so "00019" and "0001" both
        // give "1".
        return normalizar(s.length() == 5 ? s.substring(0, 4) : s);
    }

    /**
     * Consulta o período, importando lançamentos e saldo numa mesma transação.
     */
    public Resultado sincronizar(Vinculo v, LocalDate inicio, LocalDate fim, boolean automatico,
            Map<String, Integer> revisados) throws Exception {
        AcessoConciliacaoBancaria.exigirAssinatura();
        // The end date is mandatory and cannot be in the future; the start is checked later
        // because automatic mode computes it.
        if (fim == null || fim.isAfter(LocalDate.now()))
            throw new IllegalArgumentException("A data final deve ser até hoje.");
        try (Connection cx = abertura.abrir()) {
            cx.setAutoCommit(false);
            try {
                ImportacaoExtratoDAO.travar(cx, v.banco());
                // Automatic mode silently skips, returning a zero result with `consultou` false.
                // This happens when the stored link is missing, not automatic, points to another
                // account or bank, or was queried less than 1800 seconds (30 minutes) ago. The
                // rollback releases the lock.
                if (automatico) {
                    try (PreparedStatement ps = cx.prepareStatement(
                            "SELECT automatico,ultima_consulta,conta_api,data_inicial,ultima_data_consultada,banco_api FROM conc_sincronizacao WHERE id_banco=?")) {
                        ps.setInt(1, v.banco());
                        try (ResultSet rs = ps.executeQuery()) {
                            if (!rs.next() || !rs.getBoolean(1)
                                    || !v.conta().toString().equals(rs.getString(3))
                                    || !v.bancoApi().equals(rs.getString(6))) {
                                cx.rollback();
                                return new Resultado(0, 0, false, 0, false);
                            }
                            Timestamp ultima = rs.getTimestamp(2);
                            if (ultima != null
                                    && ultima.toInstant().isAfter(Instant.now().minusSeconds(1800))) {
                                cx.rollback();
                                return new Resultado(0, 0, false, 0, false);
                            }
                            LocalDate inicial = rs.getDate(4).toLocalDate();
                            // The passed `inicio` is replaced by a start derived from the
                            // configured start, the first day with no statement row and the last
                            // end date queried.
                            LocalDate lacuna = primeiraLacuna(inicial, periodos(cx, v.banco()));
                            LocalDate ultimaData = rs.getDate(5) == null ? null : rs.getDate(5).toLocalDate();
                            inicio = inicioAutomatico(inicial, lacuna, ultimaData, fim);
                        }
                    }
                } else {
                    // Manual mode keeps the caller's start but refuses if the stored link changed
                    // since the caller read it.
                    try (PreparedStatement ps = cx.prepareStatement(
                            "SELECT conta_api,banco_api FROM conc_sincronizacao WHERE id_banco=?")) {
                        ps.setInt(1, v.banco());
                        try (ResultSet rs = ps.executeQuery()) {
                            if (!rs.next() || !v.conta().toString().equals(rs.getString(1))
                                    || !v.bancoApi().equals(rs.getString(2)))
                                throw new IllegalArgumentException(
                                        "O vínculo da conta mudou. Abra Sincronizar agora novamente.");
                        }
                    }
                }
                // `ChronoUnit.DAYS` counts exclusive of the end, so 1 Jan to 1 Jan of the next
                // non-leap year (365) passes, and 367 days apart fails.
                if (inicio == null || inicio.isAfter(fim) || ChronoUnit.DAYS.between(inicio, fim) > 366)
                    throw new IllegalArgumentException("Informe um período válido de até um ano.");
                int novos = 0, recebidos = 0, diasIgnorados = 0;
                ControleExtratoDAO.ativar(cx, v.banco());
                /* Dias já importados por OFX ficam de fora; os demais são consultados em janelas de até 31 dias. */
                List<Periodo> consultas = new ArrayList<>();
                LocalDate trecho = null;
                // Splits the range into runs of non-OFX days. With 1–5 March and only the 3rd from
                // OFX, it queries 1–2 and 4–5 and counts one ignored day.
                for (LocalDate d = inicio; !d.isAfter(fim); d = d.plusDays(1)) {
                    boolean ofx = "OFX".equals(ControleExtratoDAO.origemDia(cx, v.banco(), d));
                    if (ofx) {
                        diasIgnorados++;
                        if (trecho != null) {
                            consultas.add(new Periodo(trecho, d.minusDays(1)));
                            trecho = null;
                        }
                    } else if (trecho == null)
                        trecho = d;
                }
                if (trecho != null) consultas.add(new Periodo(trecho, fim));
                for (Periodo periodo : consultas)
                    for (LocalDate de = periodo.inicio(); !de.isAfter(periodo.fim()); de = de.plusDays(31)) {
                        LocalDate ate = de.plusDays(30).isAfter(periodo.fim()) ? periodo.fim() : de.plusDays(30);
                        List<MovimentoImportado> movimentos = v.bancoApi().equals("INTER") ? api.extratoInter(v.conta(), de, ate) :
                                api.extratoSantander(v.conta(), de, ate);
                        ImportacaoExtratoDAO.Resultado r = ImportacaoExtratoDAO.importar(cx, v.banco(),
                                "API_" + v.bancoApi(), movimentos, de, ate);
                        ImportacaoExtratoDAO.historico(cx, v.banco(), "API_" + v.bancoApi(), de, ate, r);
                        novos += r.novos();
                        recebidos += r.recebidos();
                    }
                try (PreparedStatement ps = cx.prepareStatement("""
                        UPDATE conc_sincronizacao SET ultima_consulta=CURRENT_TIMESTAMP,
                        ultima_data_consultada=CASE WHEN ultima_data_consultada IS NULL OR ultima_data_consultada<? THEN ? ELSE ultima_data_consultada END
                        WHERE id_banco=?
                        """)) {
                    ps.setDate(1, Date.valueOf(fim));
                    ps.setDate(2, Date.valueOf(fim));
                    ps.setInt(3, v.banco());
                    ps.executeUpdate();
                }
                boolean saldoAtualizado = false;
                ApiBancariaClient.Saldo saldo = null;
                // The balance is fetched after the statement work, and an API failure here leaves
                // `saldoAtualizado` false instead of aborting the commit.
                try {
                    saldo = api.saldoInter(v.conta());
                } catch (ApiBancariaClient.Falha ignored) {
                    /* O extrato já foi importado; o erro de saldo não invalida os lançamentos. */
                }
                if (saldo != null) {
                    try (PreparedStatement ps = cx.prepareStatement(
                            "UPDATE conc_sincronizacao SET saldo_disponivel=?,saldo_consultado_em=? WHERE id_banco=?")) {
                        ps.setBigDecimal(1, saldo.disponivel());
                        ps.setTimestamp(2, Timestamp.from(saldo.consultadoEm()));
                        ps.setInt(3, v.banco());
                        ps.executeUpdate();
                    }
                    saldoAtualizado = true;
                }
                cx.commit();
                return new Resultado(novos, recebidos, true, diasIgnorados, saldoAtualizado);
            } catch (Exception e) {
                cx.rollback();
                throw e;
            }
        }
    }

    private List<Periodo> periodos(Connection cx, int banco) throws SQLException {
        List<Periodo> lista = new ArrayList<>();
        try (PreparedStatement ps = cx.prepareStatement(
                "SELECT data,data FROM conc_extrato_dia WHERE id_banco=? ORDER BY data")) {
            ps.setInt(1, banco);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next())
                    lista.add(new Periodo(rs.getDate(1).toLocalDate(), rs.getDate(2).toLocalDate()));
            }
        }
        return lista;
    }

    static LocalDate inicioAutomatico(LocalDate inicial, LocalDate lacuna,
            LocalDate ultima, LocalDate hoje) {
        // Without a previous query, the start goes back to the first gap when that gap is not
        // after `hoje`. Otherwise it is the earlier of the gap and three days before the last
        // queried date (or `hoje`), and it is never before `inicial`. With gap 22 Mar, last 20 Mar
        // and `hoje` 25 Mar, the result is 17 Mar.
        LocalDate repetir = (ultima == null ? hoje : ultima).minusDays(3);
        LocalDate inicio = ultima == null && !lacuna.isAfter(hoje) ? lacuna
                : lacuna.isBefore(repetir) ? lacuna : repetir;
        return inicio.isBefore(inicial) ? inicial : inicio;
    }

    /**
     * Walks periods in start order, pushing `proxima` past each one that covers or touches it, and
     * stops at the first one starting beyond it. From 1 Mar with days 1, 2, 3 and 5 it returns 4
     * Mar; with no periods it returns `inicio`.
     */
    static LocalDate primeiraLacuna(LocalDate inicio, List<Periodo> periodos) {
        LocalDate proxima = inicio;
        for (Periodo p : periodos.stream().sorted(Comparator.comparing(Periodo::inicio)).toList()) {
            if (p.inicio().isAfter(proxima)) break;
            if (!p.fim().isBefore(proxima)) proxima = p.fim().plusDays(1);
        }
        return proxima;
    }
}
