/*
 * Lists entry invoices with a reversal-availability status per note, and reverses a note inside
 * one database transaction. Both listar overloads fetch the audit list of entry notes. They keep
 * the notes whose normalized text contains the normalized filter and ask situacaoEstorno for a
 * single SQL verdict on each. estornar repeats those checks step by step under row locks, writes
 * an audit row, and inserts compensating outgoing stock movements tied to that row. It then
 * confirms and closes each lot of the note, and any failure rolls everything back.
 */
package relatorio.entradaestoque.estorno.dao;

import conexao.ConexaoBD;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import relatorio.entradaestoque.dao.RelatorioObdeViaDao;
import relatorio.entradaestoque.estorno.model.NotaEntradaEstorno;
import relatorio.entradaestoque.model.RelatorioEntradaEstoqueObjeto;

/**
 * Holds no fields; each call opens or receives its own connection, so an instance carries no state
 * between calls.
 */
public final class EstornoObdeViaDao {

    /**
     * Opens its own connection and closes it when done. A note whose status query throws is still
     * listed, marked blocked with a fixed message, so one failing note does not drop the whole
     * list.
     */
    public List<NotaEntradaEstorno> listar(LocalDate inicio, LocalDate fim, String filtro) throws SQLException {
        // The end bound passed is the day after fim, not fim itself, and a single space goes as
        // the last argument.
        List<RelatorioEntradaEstoqueObjeto> notas = new RelatorioObdeViaDao()
                .carregarNotasEntradaAuditoria(inicio.toString(), fim.plusDays(1).toString(), " ");
        List<NotaEntradaEstorno> resultado = new ArrayList<>();
        String busca = normalizar(filtro);

        try (Connection cx = new ConexaoBD().conexao_2) {
            for (RelatorioEntradaEstoqueObjeto nota : notas) {
                // Both sides go through normalizar, so a null or empty filter becomes "" and every
                // note matches. A filter like "nf-001.2" becomes "NF0012" and matches notes whose
                // joined text holds those characters once dots, dashes and slashes are removed.
                if (!textoDaNota(nota).contains(busca)) continue;
                String disponibilidade;
                try {
                    disponibilidade = situacaoEstorno(cx, nota.getIdNotaFiscal());
                } catch (SQLException erro) {
                    disponibilidade = "BLOQUEADA: não foi possível validar esta nota";
                }
                // The availability flag is true only when the status text begins with DISPONÍVEL,
                // which only the ELSE branch of the status query produces. The catch message, the
                // not-found fallback and every other branch begin with BLOQUEADA.
                resultado.add(new NotaEntradaEstorno(nota.getIdNotaFiscal(), nota.getDataHora(),
                        nota.getFantasia(), nota.getNotaFiscal(), nota.getValor(), nota.getNome(),
                        disponibilidade, disponibilidade.startsWith("DISPONÍVEL")));
            }
        }
        return resultado;
    }

    /**
     * Uses the caller's connection and leaves it open. Unlike the other overload, a failing status
     * query is not caught here, so it aborts the whole listing with the SQLException.
     */
    public List<NotaEntradaEstorno> listar(Connection cx, LocalDate inicio, LocalDate fim, String filtro)
            throws SQLException {
        List<RelatorioEntradaEstoqueObjeto> notas = new RelatorioObdeViaDao()
                .carregarNotasEntradaAuditoria(cx, inicio.toString(), fim.plusDays(1).toString(), " ");
        List<NotaEntradaEstorno> resultado = new ArrayList<>();
        String busca = normalizar(filtro);
        for (RelatorioEntradaEstoqueObjeto nota : notas) {
            if (!textoDaNota(nota).contains(busca)) continue;
            String disponibilidade = situacaoEstorno(cx, nota.getIdNotaFiscal());
            resultado.add(new NotaEntradaEstorno(nota.getIdNotaFiscal(), nota.getDataHora(),
                    nota.getFantasia(), nota.getNotaFiscal(), nota.getValor(), nota.getNome(),
                    disponibilidade, disponibilidade.startsWith("DISPONÍVEL")));
        }
        return resultado;
    }

    /**
     * Computes one status text per note in a single query. The CASE branches are tested in order
     * and the first one that matches wins, so a note already reversed reports that even if it also
     * has a later outgoing movement.
     */
    private String situacaoEstorno(Connection cx, int idNota) throws SQLException {
        String sql = """
                   SELECT CASE
                            WHEN ee.id_notafiscal_reentrada IS NOT NULL
                              THEN 'BLOQUEADA: nota estornada; reentrada #' || ee.id_notafiscal_reentrada
                            WHEN ee.id_estorno_entrada IS NOT NULL
                              THEN 'BLOQUEADA: nota já estornada'
                            WHEN NOT EXISTS (SELECT 1 FROM tbl_estoque entrada
                                              WHERE entrada.id_notafiscal = nf.id_notafiscal
                                                AND entrada.funcao = 1)
                              THEN 'BLOQUEADA: sem movimento de entrada'
                            WHEN EXISTS (
                              SELECT 1 FROM tbl_estoque saida
                               WHERE saida.funcao = 2
                                 AND EXISTS (SELECT 1 FROM tbl_estoque entrada
                                              WHERE entrada.id_notafiscal = nf.id_notafiscal
                                                AND entrada.funcao = 1
                                                AND entrada.id_produto = saida.id_produto
                                                AND saida.datahora >= entrada.datahora)
                            ) THEN 'BLOQUEADA: produto com saída posterior'
                            WHEN EXISTS (SELECT 1 FROM tbl_lote lote
                                          WHERE lote.id_notafiscal = nf.id_notafiscal
                                            AND (lote.quant IS NULL OR lote.quantidade IS NULL
                                                 OR lote.quant <> lote.quantidade))
                              THEN 'BLOQUEADA: lote já consumido ou alterado'
                            WHEN EXISTS (
                              SELECT 1
                                FROM tbl_prod_entrada_estoque pe
                                JOIN tbl_produto p ON p.id_produto = pe.id_produto
                                JOIN tbl_historicosngpc h ON nf.datahora::date BETWEEN h.inicioref AND h.fimref
                               WHERE pe.id_notafiscal = nf.id_notafiscal AND p.classesngpc > 0
                                 AND COALESCE(h.estado, CASE h.operacao::text
                                     WHEN '1' THEN 'RECEBIDO' WHEN '3' THEN 'ACEITO'
                                     WHEN '4' THEN 'RECEBIDO' WHEN '6' THEN 'ACEITO' END)
                                     IN ('PREPARANDO','INDETERMINADO','RECEBIDO','PROCESSANDO','ACEITO')
                            ) THEN 'BLOQUEADA: período LORLANEX enviado ou reservado'
                            WHEN EXISTS (
                              SELECT 1 FROM (
                                SELECT entrada.id_produto, SUM(entrada.quantidade) AS quantidade
                                  FROM tbl_estoque entrada
                                 WHERE entrada.id_notafiscal = nf.id_notafiscal AND entrada.funcao = 1
                                 GROUP BY entrada.id_produto
                              ) entrada
                              LEFT JOIN tbl_controleestoque controle
                                ON controle.id_produto = entrada.id_produto
                               WHERE COALESCE(controle.quantidade, 0) < entrada.quantidade
                            ) THEN 'BLOQUEADA: saldo atual insuficiente'
                            ELSE 'DISPONÍVEL PARA ESTORNO'
                          END AS situacao_estorno
                     FROM tbl_notafiscal nf
                LEFT JOIN tbl_estorno_entrada_estoque ee ON ee.id_notafiscal = nf.id_notafiscal
                    WHERE nf.id_notafiscal = ?
                """;
        try (PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setInt(1, idNota);
            try (ResultSet rs = ps.executeQuery()) {
                // Only the first returned row is read.
                if (rs.next()) return rs.getString("situacao_estorno");
            }
        }
        // Reached when no tbl_notafiscal row has this id; the text starts with BLOQUEADA, so the
        // note shows as unavailable.
        return "BLOQUEADA: nota não encontrada";
    }

    /**
     * Joins fantasia, nota fiscal, nome, data/hora and valor with spaces, turning null fields into
     * empty text, then normalizes, so the filter can hit any of them. Date and value are matched
     * through their toString form.
     */
    private String textoDaNota(RelatorioEntradaEstoqueObjeto nota) {
        return normalizar(String.join(" ", valor(nota.getFantasia()), valor(nota.getNotaFiscal()),
                valor(nota.getNome()), valor(nota.getDataHora()), valor(nota.getValor())));
    }

    private String valor(Object valor) {
        return valor == null ? "" : valor.toString();
    }

    /**
     * Upper-cases with Locale.ROOT so the result does not depend on the default locale. It strips
     * dots, dashes and slashes so formatted numbers match typed digits.
     */
    private String normalizar(String texto) {
        return texto == null ? "" : texto.toUpperCase(Locale.ROOT)
                .replace(".", "").replace("-", "").replace("/", "");
    }

    /**
     * Rejects ids of zero or below, and a justification shorter than 15 characters after trimming,
     * before any connection is opened; the trimmed text is what gets stored.
     */
    public void estornar(int idNotaFiscal, int idFuncionario, String justificativa) throws Exception {
        if (idNotaFiscal <= 0 || idFuncionario <= 0) {
            throw new IllegalArgumentException("Nota ou funcionário inválido para o estorno.");
        }
        if (justificativa == null || justificativa.trim().length() < 15) {
            throw new IllegalArgumentException("Informe uma justificativa com pelo menos 15 caracteres.");
        }

        try (Connection cx = new ConexaoBD().conexao_2) {
            // Auto-commit is off so the audit row, the compensating movements and the lot updates
            // become visible together at the commit below, or not at all.
            cx.setAutoCommit(false);
            try {
                // The step order matters. The note row is locked first, so a second reversal of
                // the same note waits here until the first commits, then finds its audit row in
                // the next check and fails. Entry rows, lots and stock control rows are locked
                // before anything is written, so the values checked cannot change before commit.
                LocalDate dataNota = bloquearNota(cx, idNotaFiscal);
                impedirEstornoJaRealizado(cx, idNotaFiscal);
                Map<Integer, ItemEntrada> itens = carregarItensBloqueados(cx, idNotaFiscal);
                // A note with no funcao 1 stock rows has nothing to compensate, so it is refused.
                if (itens.isEmpty()) {
                    throw new SQLException("A nota não possui movimentos de entrada para estornar.");
                }
                impedirSaidaPosterior(cx, itens.keySet(), idNotaFiscal);
                impedirPeriodoLorlanexTransmitido(cx, idNotaFiscal, dataNota);
                List<LoteEntrada> lotes = bloquearEValidarLotes(cx, idNotaFiscal, itens);
                bloquearEValidarSaldo(cx, itens);
                // The audit row is written before the movements because its generated id is stored
                // on each compensating movement.
                long idEstorno = registrarAuditoria(cx, idNotaFiscal, idFuncionario, justificativa.trim());
                inserirMovimentosCompensatorios(cx, itens, lotes, idFuncionario, idEstorno);
                // Runs after the inserts, since only then should each lot read zero; lots are
                // deactivated only once that holds.
                validarLotesZerados(cx, lotes);
                desativarLotes(cx, lotes, idFuncionario);
                cx.commit();
            } catch (Exception erro) {
                cx.rollback();
                throw erro;
            }
        }
    }

    /**
     * Locks the note row with FOR UPDATE for the rest of the transaction and throws when the id
     * has no row. Returns the date part of datahora, which the LORLANEX check compares against
     * period bounds.
     */
    private LocalDate bloquearNota(Connection cx, int idNota) throws SQLException {
        try (PreparedStatement ps = cx.prepareStatement(
                "SELECT datahora FROM tbl_notafiscal WHERE id_notafiscal = ? FOR UPDATE")) {
            ps.setInt(1, idNota);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) throw new SQLException("Nota de entrada não encontrada.");
                return rs.getTimestamp(1).toLocalDateTime().toLocalDate();
            }
        }
    }

    /**
     * Locks any existing reversal row of the note and refuses the reversal when one exists.
     */
    private void impedirEstornoJaRealizado(Connection cx, int idNota) throws SQLException {
        try (PreparedStatement ps = cx.prepareStatement(
                "SELECT 1 FROM tbl_estorno_entrada_estoque WHERE id_notafiscal = ? FOR UPDATE")) {
            ps.setInt(1, idNota);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) throw new SQLException("Esta nota já foi estornada e permanece somente para consulta.");
            }
        }
    }

    /**
     * Locks all funcao 1 stock rows of the note in id_estoque order and sums their quantity per
     * product, keeping first-seen order. A product keeps the valor of its first row, so rows of 4
     * at 2.50 and 6 at 3.00 give quantity 10 and valor 2.50.
     */
    private Map<Integer, ItemEntrada> carregarItensBloqueados(Connection cx, int idNota) throws SQLException {
        Map<Integer, ItemEntrada> itens = new LinkedHashMap<>();
        try (PreparedStatement ps = cx.prepareStatement("""
                SELECT id_produto, quantidade, valor FROM tbl_estoque
                 WHERE id_notafiscal = ? AND funcao = 1 ORDER BY id_estoque FOR UPDATE""")) {
            ps.setInt(1, idNota);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    int produto = rs.getInt("id_produto");
                    ItemEntrada atual = itens.get(produto);
                    BigDecimal quantidade = rs.getBigDecimal("quantidade");
                    itens.put(produto, new ItemEntrada(produto,
                            atual == null ? quantidade : atual.quantidade().add(quantidade),
                            atual == null ? rs.getBigDecimal("valor") : atual.valor()));
                }
            }
        }
        return itens;
    }

    /**
     * For each product of the note, refuses when any funcao 2 stock row of that product is dated
     * at or after the note's earliest entry movement, whichever note that row belongs to. One
     * statement is reused, with both parameters set again for each product.
     */
    private void impedirSaidaPosterior(Connection cx, Iterable<Integer> produtos, int idNota) throws SQLException {
        String sql = """
                SELECT 1 FROM tbl_estoque saida
                 WHERE saida.id_produto = ? AND saida.funcao = 2
                   AND saida.datahora >= (SELECT min(entrada.datahora) FROM tbl_estoque entrada
                                           WHERE entrada.id_notafiscal = ? AND entrada.funcao = 1)
                 LIMIT 1
                """;
        try (PreparedStatement ps = cx.prepareStatement(sql)) {
            for (int produto : produtos) {
                ps.setInt(1, produto);
                ps.setInt(2, idNota);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) throw new SQLException("Estorno bloqueado: o produto " + produto
                            + " já possui saída posterior à entrada desta nota.");
                }
            }
        }
    }

    /**
     * Refuses when the note has a product with classesngpc above zero and the note date falls
     * inside a tbl_historicosngpc period whose status is in the listed set. That status is estado,
     * or the value mapped from operacao when estado is null. One matching row is enough.
     */
    private void impedirPeriodoLorlanexTransmitido(Connection cx, int idNota, LocalDate dataNota) throws SQLException {
        String sql = """
                SELECT 1
                  FROM tbl_prod_entrada_estoque pe
                  JOIN tbl_produto p ON p.id_produto = pe.id_produto
                  JOIN tbl_historicosngpc h ON ? BETWEEN h.inicioref AND h.fimref
                 WHERE pe.id_notafiscal = ? AND p.classesngpc > 0
                   AND COALESCE(h.estado, CASE h.operacao::text
                       WHEN '1' THEN 'RECEBIDO' WHEN '3' THEN 'ACEITO'
                       WHEN '4' THEN 'RECEBIDO' WHEN '6' THEN 'ACEITO' END)
                       IN ('PREPARANDO','INDETERMINADO','RECEBIDO','PROCESSANDO','ACEITO')
                 LIMIT 1
                """;
        try (PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setDate(1, Date.valueOf(dataNota));
            ps.setInt(2, idNota);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) throw new SQLException("Estorno bloqueado: esta entrada controlada pertence a período LORLANEX já enviado ou reservado.");
            }
        }
    }

    /**
     * Locks the note's lots in id_lote order and requires each lot's quant to equal its
     * quantidade, both non-null; a lot with quantidade 10 and quant 7 blocks the reversal. The
     * original quantidade is what the compensating movement takes out of the lot.
     */
    private List<LoteEntrada> bloquearEValidarLotes(Connection cx, int idNota, Map<Integer, ItemEntrada> itens)
            throws SQLException {
        List<LoteEntrada> lotes = new ArrayList<>();
        try (PreparedStatement ps = cx.prepareStatement("""
                SELECT id_lote, id_produto, quant, quantidade FROM tbl_lote
                 WHERE id_notafiscal = ? ORDER BY id_lote FOR UPDATE""")) {
            ps.setInt(1, idNota);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    BigDecimal saldo = rs.getBigDecimal("quant");
                    BigDecimal original = rs.getBigDecimal("quantidade");
                    if (saldo == null || original == null || saldo.compareTo(original) != 0) {
                        throw new SQLException("Estorno bloqueado: o lote " + rs.getInt("id_lote")
                                + " não está integralmente disponível.");
                    }
                    lotes.add(new LoteEntrada(rs.getInt("id_lote"), rs.getInt("id_produto"), original));
                }
            }
        }
        return lotes;
    }

    /**
     * For each product, locks its tbl_controleestoque row and requires its quantidade to be at
     * least the summed entry quantity; a missing row also blocks. With a balance of 8 and an entry
     * of 10, the reversal is refused.
     */
    private void bloquearEValidarSaldo(Connection cx, Map<Integer, ItemEntrada> itens) throws SQLException {
        try (PreparedStatement ps = cx.prepareStatement(
                "SELECT quantidade FROM tbl_controleestoque WHERE id_produto = ? FOR UPDATE")) {
            for (ItemEntrada item : itens.values()) {
                ps.setInt(1, item.idProduto());
                try (ResultSet rs = ps.executeQuery()) {
                    if (!rs.next() || rs.getBigDecimal(1).compareTo(item.quantidade()) < 0) {
                        throw new SQLException("Estorno bloqueado: o saldo atual não comporta a retirada do produto "
                                + item.idProduto() + ".");
                    }
                }
            }
        }
    }

    /**
     * Inserts the audit row and returns its generated key. If no key comes back it throws, so
     * estornar rolls the transaction back.
     */
    private long registrarAuditoria(Connection cx, int idNota, int idFuncionario, String justificativa) throws SQLException {
        try (PreparedStatement ps = cx.prepareStatement("""
                INSERT INTO tbl_estorno_entrada_estoque
                       (id_notafiscal,id_funcionario,justificativa) VALUES (?,?,?)""",
                Statement.RETURN_GENERATED_KEYS)) {
            ps.setInt(1, idNota); ps.setInt(2, idFuncionario); ps.setString(3, justificativa);
            ps.executeUpdate();
            try (ResultSet rs = ps.getGeneratedKeys()) {
                if (rs.next()) return rs.getLong(1);
            }
        }
        throw new SQLException("Não foi possível registrar a auditoria do estorno.");
    }

    /**
     * First inserts one funcao 2 movement per lot for the lot's full quantity, adding up lot
     * quantities per product. Then, for each product, it inserts one more movement without a lot
     * for the part the lots did not cover. An entry of 10 with lots of 5 and 3 gives movements of
     * 5, 3 and 2, while lots totalling 12 against 10 leave -2 and abort.
     */
    private void inserirMovimentosCompensatorios(Connection cx, Map<Integer, ItemEntrada> itens,
            List<LoteEntrada> lotes, int idFuncionario, long idEstorno) throws SQLException {
        Map<Integer, BigDecimal> lotado = new LinkedHashMap<>();
        try (PreparedStatement ps = cx.prepareStatement("""
                INSERT INTO tbl_estoque (id_produto,funcao,quantidade,valor,id_func,id_lote,id_estorno_entrada)
                VALUES (?,2,?,?,?, ?,?)""")) {
            for (LoteEntrada lote : lotes) {
                ItemEntrada item = itens.get(lote.idProduto());
                // Every movement uses the product's first-row valor from ItemEntrada.
                inserirMovimento(ps, lote.idProduto(), lote.quantidade(), item.valor(),
                        idFuncionario, lote.idLote(), idEstorno);
                lotado.merge(lote.idProduto(), lote.quantidade(), BigDecimal::add);
            }
            for (ItemEntrada item : itens.values()) {
                BigDecimal semLote = item.quantidade().subtract(lotado.getOrDefault(item.idProduto(), BigDecimal.ZERO));
                if (semLote.signum() > 0) {
                    inserirMovimento(ps, item.idProduto(), semLote, item.valor(), idFuncionario, null, idEstorno);
                }
                // Movements for the products handled before this point are already inserted when
                // this throws; the rollback in estornar discards them.
                if (semLote.signum() < 0) throw new SQLException("Lotes da nota superam a quantidade lançada do produto " + item.idProduto());
            }
        }
    }

    /**
     * Shared by both insert loops; the lot is passed as an object so the unlotted remainder sends
     * a null id_lote.
     */
    private void inserirMovimento(PreparedStatement ps, int produto, BigDecimal quantidade, BigDecimal valor,
            int funcionario, Integer lote, long estorno) throws SQLException {
        ps.setInt(1, produto); ps.setBigDecimal(2, quantidade); ps.setBigDecimal(3, valor);
        ps.setInt(4, funcionario); ps.setObject(5, lote); ps.setLong(6, estorno);
        ps.executeUpdate();
    }

    /**
     * This class never writes quant itself, yet after the lot movements each lot must read exactly
     * zero. A missing row or any other value aborts the reversal.
     */
    private void validarLotesZerados(Connection cx, List<LoteEntrada> lotes) throws SQLException {
        try (PreparedStatement ps = cx.prepareStatement(
                "SELECT quant FROM tbl_lote WHERE id_lote = ? FOR UPDATE")) {
            for (LoteEntrada lote : lotes) {
                ps.setInt(1, lote.idLote());
                try (ResultSet rs = ps.executeQuery()) {
                    if (!rs.next() || rs.getBigDecimal(1).signum() != 0) {
                        throw new SQLException("O banco não baixou exatamente o lote " + lote.idLote()
                                + "; estorno cancelado.");
                    }
                }
            }
        }
    }

    /**
     * Marks each lot inactive with the employee and the current time, but only where quant is
     * zero. Each lot must update exactly one row, otherwise the exception makes estornar roll
     * back.
     */
    private void desativarLotes(Connection cx, List<LoteEntrada> lotes, int idFuncionario) throws SQLException {
        try (PreparedStatement ps = cx.prepareStatement(
                "UPDATE tbl_lote SET status=0, id_funcionario=?, salvo=now() WHERE id_lote=? AND quant=0")) {
            for (LoteEntrada lote : lotes) {
                ps.setInt(1, idFuncionario); ps.setInt(2, lote.idLote());
                if (ps.executeUpdate() != 1) throw new SQLException("Não foi possível encerrar o lote do estorno.");
            }
        }
    }

    /**
     * One entry per product: the summed entry quantity and the valor of its first entry row.
     */
    private record ItemEntrada(int idProduto, BigDecimal quantidade, BigDecimal valor) {}
    /**
     * A lot of the note with its original quantidade, which the compensating movement takes out in
     * full.
     */
    private record LoteEntrada(int idLote, int idProduto, BigDecimal quantidade) {}
}
