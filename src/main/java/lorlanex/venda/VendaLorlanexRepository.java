/*
 * Persists controlled-drug sale records (the tbl_lorlanex row, plus prescriber and buyer rows)
 * through the caller's JDBC connection on PostgreSQL. A draft reference is turned into a stored
 * row whose numeric id is returned, and an already numeric reference is either promoted to
 * REGISTRADO or only checked against the wanted situation. promoverPedido locks an order and its
 * stock movements, rejects invalid controlled movements, then promotes each linked draft after
 * rechecking its rules against the products and the prescription dates, and stamps the movements.
 * Unreferenced drafts can be deleted with or without a minimum age. No method here commits, rolls
 * back or closes the connection, so every FOR UPDATE and FOR SHARE lock lasts until the caller
 * ends the transaction.
 */
package lorlanex.venda;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.util.LinkedHashSet;
import java.util.Set;

import lorlanex.LorlanexContext;
import lorlanex.core.ValidacaoLorlanex;

/**
 * Holds only static methods; the private constructor below keeps it from being instantiated.
 */
public final class VendaLorlanexRepository {

    private VendaLorlanexRepository() {
    }

    /**
     * Delegates with REGISTRADO, so a numeric reference passed here goes through full promotion
     * with rule checks, not just a situation check.
     */
    public static String materializarSeNecessario(Connection conexao, String referencia)
            throws SQLException {
        return materializarSeNecessario(conexao, referencia, SituacaoRegistro.REGISTRADO);
    }

    /**
     * Returns the stored id as text, or null for a null or blank reference that is not a draft.
     * For example, a draft reference is inserted and comes back as its new id (say "57"); passing
     * "57" with RASCUNHO only locks that row and checks it is still RASCUNHO.
     */
    public static String materializarSeNecessario(Connection conexao, String referencia,
                                                  SituacaoRegistro situacao) throws SQLException {
        if (!RascunhoVendaLorlanex.ehRascunho(referencia)) {
            // This blank check only applies outside the draft branch, since ehRascunho is asked
            // first.
            if (referencia == null || referencia.isBlank()) {
                return null;
            }
            // Runs before any database access, so a value such as "0" or "abc" throws
            // IllegalArgumentException even when conexao is null.
            int idLorlanex = idReferenciaPersistida(referencia);
            // Without a connection a valid numeric reference is returned unchecked.
            if (conexao == null) {
                return referencia;
            }
            if (situacao == SituacaoRegistro.REGISTRADO) {
                // Promotion returns quietly when the row is already REGISTRADO, so repeating this
                // call is harmless.
                promoverRascunhoPersistido(conexao, referencia, situacao);
            } else {
                validarReferenciaPersistida(conexao, idLorlanex, situacao);
            }
            return referencia;
        }

        // The prescriber upsert runs for every draft, before the sale row is written.
        DadosVendaLorlanex dados = RascunhoVendaLorlanex.obter(referencia);
        salvarPrescritor(conexao, dados);
        // Only class 2 stores a buyer record; inserirVenda also leaves the buyer document columns
        // NULL for class 1.
        if (dados.classeTerapeutica() == 2) {
            salvarComprador(conexao, dados);
        }
        // Returns the database id, not the draft token; the token goes into token_origem, so
        // materializing the same draft twice reaches the ON CONFLICT branch instead of adding a
        // row.
        return inserirVenda(conexao, referencia, dados, situacao);
    }

    /**
     * Drops the draft kept under the reference that materializarSeNecessario was given; it issues
     * no SQL.
     */
    public static void confirmarCommit(String referenciaOriginal) {
        RascunhoVendaLorlanex.descartar(referenciaOriginal);
    }

    /**
     * Promove a referência e os itens do orçamento somente no ato exclusivo
     * de faturar. O caller deve manter a mesma transação e os locks do pedido.
     */
    public static int promoverPedido(Connection conexao, int idPedido) throws SQLException {
        // Null connection or non-positive id fails before any query runs.
        if (conexao == null || idPedido <= 0) {
            throw new IllegalArgumentException("Pedido invalido para promover dados LORLANEX.");
        }
        // Locking the order row first makes concurrent promotions of the same order wait here; a
        // NULL status reads as 0 and fails the check below.
        int statusPedido = travarPedido(conexao, idPedido);
        if (statusPedido != 2) {
            throw new IllegalStateException(
                    "Somente pedido aberto pode promover dados LORLANEX. Status atual: "
                            + statusPedido);
        }
        // All validation finishes before any UPDATE, but a failure inside the loop below leaves
        // earlier references already updated in the transaction, so the caller must roll back on
        // any exception.
        Set<Integer> referencias = validarMovimentosParaPromocao(conexao, idPedido);
        // The CASE casts id_snpgc only when it is all digits. Any other text yields NULL instead
        // of a cast error. Rows with id_lorlanex_ref set are matched through that column alone.
        String atualizaMovimento =
                "UPDATE tbl_estoque\n"
                        + "   SET datahora = (statement_timestamp() AT TIME ZONE 'America/Sao_Paulo')\n"
                        + " WHERE id_pedido = ?\n"
                        + "   AND (id_lorlanex_ref = ?\n"
                        + "        OR (id_lorlanex_ref IS NULL\n"
                        + "            AND (CASE WHEN id_snpgc ~ '^[0-9]+$'\n"
                        + "                      THEN id_snpgc::numeric END) = ?))\n";
        // Each reference is promoted before its movements get the new timestamp, so a promotion
        // failure stops the loop before that reference's movements are touched.
        for (Integer referencia : referencias) {
            promoverRascunhoPersistido(
                    conexao, String.valueOf(referencia), SituacaoRegistro.REGISTRADO);
            try (PreparedStatement ps = conexao.prepareStatement(atualizaMovimento)) {
                ps.setInt(1, idPedido);
                // The same id is bound twice: once for id_lorlanex_ref and once for the numeric
                // id_snpgc fallback.
                ps.setInt(2, referencia);
                ps.setInt(3, referencia);
                ps.executeUpdate();
            }
        }
        // Counts distinct references, not updated movement rows; an order with no controlled
        // movements returns 0.
        return referencias.size();
    }

    /**
     * Works in two passes over sale movements (funcao 2) treated as controlled: the first pass
     * fails on any incomplete movement, the second collects the linked references and checks each
     * one. Both passes lock the movements they read.
     */
    private static Set<Integer> validarMovimentosParaPromocao(Connection conexao, int idPedido)
            throws SQLException {
        // Rejeita movimentos controlados sem quantidade, lote ou referência LORLANEX válidos.
        String movimentoInvalido =
                "SELECT e.id_estoque\n"
                        + "  FROM tbl_estoque e\n"
                        + "  JOIN tbl_produto produto\n"
                        + "    ON produto.id_produto = e.id_produto\n"
                        + " WHERE e.id_pedido = ?\n"
                        + "   AND e.funcao = 2\n"
                        + "   AND (COALESCE(produto.classesngpc, 0) <> 0\n"
                        + "        OR e.id_lorlanex_ref IS NOT NULL\n"
                        + "        OR e.id_snpgc ~ '^[0-9]+$'\n"
                        + "        OR e.evento_lorlanex = 'VENDA')\n"
                        + "   AND (e.quantidade IS NULL OR e.quantidade <= 0\n"
                        + "        OR e.id_lote IS NULL\n"
                        + "        OR NOT EXISTS (\n"
                        + "            SELECT 1 FROM tbl_lote lote\n"
                        + "             WHERE lote.id_lote = e.id_lote\n"
                        + "               AND lote.id_produto = e.id_produto)\n"
                        + "        OR NOT EXISTS (\n"
                        + "            SELECT 1 FROM tbl_lorlanex s\n"
                        + "             WHERE s.id_lorlanex = e.id_lorlanex_ref\n"
                        + "                OR (e.id_lorlanex_ref IS NULL\n"
                        + "                    AND (CASE WHEN e.id_snpgc ~ '^[0-9]+$'\n"
                        + "                              THEN e.id_snpgc::numeric END) = s.id_lorlanex)))\n"
                        + " ORDER BY e.id_estoque\n"
                        + " FOR UPDATE OF e\n";
        // One bad row is enough to abort; the locks taken by FOR UPDATE OF e stay held even though
        // the method throws.
        try (PreparedStatement ps = conexao.prepareStatement(movimentoInvalido)) {
            ps.setInt(1, idPedido);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    throw new IllegalStateException(
                            "Venda controlada sem referencia, quantidade ou lote auditavel."
                                    + " Recapture/corrija os dados LORLANEX antes de faturar.");
                }
            }
        }
        String consulta =
                "SELECT e.id_estoque, s.id_lorlanex, s.situacao,\n"
                        + "       EXISTS (\n"
                        + "           SELECT 1\n"
                        + "             FROM tbl_estoque outro\n"
                        + "            WHERE outro.funcao = 2\n"
                        + "              AND outro.id_pedido IS NOT NULL\n"
                        + "              AND outro.id_pedido <> ?\n"
                        + "               AND (outro.id_lorlanex_ref = s.id_lorlanex\n"
                        + "                    OR (outro.id_lorlanex_ref IS NULL\n"
                        + "                        AND (CASE WHEN outro.id_snpgc ~ '^[0-9]+$'\n"
                        + "                                  THEN outro.id_snpgc::numeric END) = s.id_lorlanex)))\n"
                        + "           AS outro_pedido\n"
                        + "  FROM tbl_estoque e\n"
                        + "  JOIN tbl_produto produto\n"
                        + "    ON produto.id_produto = e.id_produto\n"
                        + "  JOIN tbl_lorlanex s\n"
                        + "     ON e.id_lorlanex_ref = s.id_lorlanex\n"
                        + "     OR (e.id_lorlanex_ref IS NULL\n"
                        + "         AND (CASE WHEN e.id_snpgc ~ '^[0-9]+$'\n"
                        + "                   THEN e.id_snpgc::numeric END) = s.id_lorlanex)\n"
                        + " WHERE e.id_pedido = ?\n"
                        + "   AND e.funcao = 2\n"
                        + "   AND (COALESCE(produto.classesngpc, 0) <> 0\n"
                        + "        OR e.id_lorlanex_ref IS NOT NULL\n"
                        + "        OR e.id_snpgc ~ '^[0-9]+$'\n"
                        + "        OR e.evento_lorlanex = 'VENDA')\n"
                        + " ORDER BY s.id_lorlanex, e.id_estoque\n"
                        + " FOR UPDATE OF e, s\n";
        // Insertion order follows the query's ORDER BY s.id_lorlanex, so references are promoted in
        // ascending id. Several items of one order can share a reference, and the set keeps each
        // reference once.
        Set<Integer> referencias = new LinkedHashSet<Integer>();
        // Parameter 1 fills the outro_pedido subquery (movements of other orders) and parameter 2
        // fills the outer WHERE; both are this order's id.
        try (PreparedStatement ps = conexao.prepareStatement(consulta)) {
            ps.setInt(1, idPedido);
            ps.setInt(2, idPedido);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // Every linked reference must still be a draft, so one REGISTRADO reference
                    // makes the whole order fail.
                    if (!"RASCUNHO".equalsIgnoreCase(rs.getString("situacao"))) {
                        throw new IllegalStateException(
                                "Pedido aberto contem referencia LORLANEX que nao esta em rascunho.");
                    }
                    // True when a sale movement of a different order points to the same reference,
                    // whether through id_lorlanex_ref or the numeric id_snpgc fallback.
                    if (rs.getBoolean("outro_pedido")) {
                        throw new IllegalStateException(
                                "Referencia LORLANEX vinculada a mais de um pedido. Recapture os dados.");
                    }
                    referencias.add(rs.getInt("id_lorlanex"));
                }
            }
        }
        return referencias;
    }

    /**
     * Locks the order row with FOR UPDATE and returns its status; a missing order raises
     * SQLException instead of returning a value.
     */
    private static int travarPedido(Connection conexao, int idPedido) throws SQLException {
        String sql = "SELECT status FROM tbl_pedido WHERE id_pedido = ? FOR UPDATE";
        try (PreparedStatement ps = conexao.prepareStatement(sql)) {
            ps.setInt(1, idPedido);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    throw new SQLException(
                            "Pedido inexistente para promover dados LORLANEX: " + idPedido);
                }
                return rs.getInt("status");
            }
        }
    }

    /**
     * Remove rascunhos que nunca receberam o vínculo do item de venda,
     * preservando rascunhos referenciados.
     */
    public static int excluirRascunhosOrfaos(Connection conexao) throws SQLException {
        // Passes no cutoff, so every unreferenced draft is deleted regardless of age.
        return excluirRascunhosOrfaos(conexao, null);
    }

    /**
     * Deletes only unreferenced drafts whose atualizado_em is older than the given age; returns
     * the number of rows deleted.
     */
    public static int expurgarRascunhosOrfaos(Connection conexao, Duration idadeMinima)
            throws SQLException {
        // Null, zero and negative ages are refused, so this entry point never runs the delete
        // without an age filter.
        if (idadeMinima == null || idadeMinima.isNegative() || idadeMinima.isZero()) {
            throw new IllegalArgumentException("Idade minima do expurgo deve ser positiva.");
        }
        // The cutoff comes from the JVM clock while atualizado_em is written by the database's
        // now(). For example, 48 hours requested at 10:00 keeps drafts updated after 10:00 two
        // days earlier.
        return excluirRascunhosOrfaos(
                conexao,
                Timestamp.from(Instant.now().minus(idadeMinima))
        );
    }

    /**
     * A null cutoff means no age filter; a null connection returns 0 without error.
     */
    private static int excluirRascunhosOrfaos(Connection conexao, Timestamp criadoAntesDe)
            throws SQLException {
        if (conexao == null) {
            return 0;
        }
        // Filters on atualizado_em, not criado_em, so an old draft recently touched by the upsert
        // in inserirVenda survives.
        String filtroIdade = criadoAntesDe == null ? "" : " AND s.atualizado_em < ?";
        String sql =
                "DELETE FROM tbl_lorlanex s"
                        + " WHERE s.situacao = 'RASCUNHO'"
                        + filtroIdade
                        + " AND NOT EXISTS ("
                        + "SELECT 1 FROM tbl_estoque e "
                        + "WHERE e.id_lorlanex_ref = s.id_lorlanex "
                        + "OR (e.id_lorlanex_ref IS NULL AND "
                        + "(CASE WHEN e.id_snpgc ~ '^[0-9]+$' "
                        + "THEN e.id_snpgc::numeric END) = s.id_lorlanex))";
        try (PreparedStatement ps = conexao.prepareStatement(sql)) {
            // The placeholder exists only when the age filter was appended, so it is bound only in
            // that case.
            if (criadoAntesDe != null) {
                ps.setTimestamp(1, criadoAntesDe);
            }
            return ps.executeUpdate();
        }
    }

    /**
     * Turns one RASCUNHO row into REGISTRADO after rechecking its captured rules, its sale date,
     * its linked products and the prescription validity. It returns without effect if the row is
     * already REGISTRADO.
     */
    private static void promoverRascunhoPersistido(
            Connection conexao,
            String referencia,
            SituacaoRegistro situacao
    ) throws SQLException {
        // Anything other than a REGISTRADO request with a connection and an all-digit reference is
        // skipped silently, not rejected.
        if (conexao == null
                || situacao != SituacaoRegistro.REGISTRADO
                || referencia == null
                || !referencia.matches("[0-9]+")) {
            return;
        }
        int idLorlanex;
        // Digit strings beyond int range, such as "3000000000", make parseInt fail, and the method
        // then returns without promoting.
        try {
            idLorlanex = Integer.parseInt(referencia);
        } catch (NumberFormatException ignorado) {
            return;
        }
        // data_saida is the current date in São Paulo, taken from the same statement that locks
        // the row.
        String consulta =
                "SELECT s.situacao, s.datavenda, s.datareceita, s.classe_terapeutica,"
                        + " s.uso_prolongado, s.inf_tiporeceita, s.tipo_receituario_esperado,"
                        + " s.validade_receita_dias, s.revisao_pendente,"
                        + " (statement_timestamp() AT TIME ZONE 'America/Sao_Paulo')::date"
                        + " AS data_saida"
                        + " FROM tbl_lorlanex s WHERE s.id_lorlanex = ? FOR UPDATE OF s";
        try (PreparedStatement ps = conexao.prepareStatement(consulta)) {
            ps.setInt(1, idLorlanex);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    throw new SQLException("Referencia LORLANEX inexistente: " + idLorlanex);
                }
                String situacaoAtual = rs.getString("situacao");
                // Already registered: nothing to recheck or update.
                if ("REGISTRADO".equalsIgnoreCase(situacaoAtual)) {
                    return;
                }
                if (!"RASCUNHO".equalsIgnoreCase(situacaoAtual)) {
                    throw new IllegalStateException(
                            "Referencia LORLANEX em situacao invalida para faturamento.");
                }
                LocalDate dataCapturada = data(rs, "datavenda");
                LocalDate dataReceita = data(rs, "datareceita");
                LocalDate dataSaida = data(rs, "data_saida");
                int classe = rs.getInt("classe_terapeutica");
                // getObject keeps a NULL as null; getInt would turn it into 0 and hide a missing
                // rule.
                Integer tipoEsperado = (Integer) rs.getObject("tipo_receituario_esperado");
                Integer validadeDias = (Integer) rs.getObject("validade_receita_dias");
                // A NULL inf_tiporeceita reads as 0 and therefore only passes if the expected type
                // is also 0.
                if (rs.getBoolean("revisao_pendente")
                        || tipoEsperado == null
                        || validadeDias == null
                        || rs.getInt("inf_tiporeceita") != tipoEsperado.intValue()) {
                    throw new IllegalStateException(
                            "Rascunho LORLANEX sem regra de receituario confirmada."
                                    + " Recapture os dados.");
                }
                // The captured sale date must equal today's São Paulo date. A draft captured
                // yesterday fails here even if everything else matches.
                if (!dataCapturada.equals(dataSaida)) {
                    throw new IllegalStateException(
                            "Orcamento com produto controlado foi criado em data anterior."
                                    + " Recapture os dados LORLANEX antes de faturar.");
                }
                // Product rules are checked before the prescription dates, so a product change is
                // reported first.
                validarRegraProdutosVinculados(
                        conexao, idLorlanex, classe, tipoEsperado.intValue(), validadeDias.intValue());
                // The prolonged-use flag is passed as true only for class 1 with "S"; for any
                // other class it is always false.
                ValidacaoLorlanex.validadeReceita(
                        dataReceita,
                        dataSaida,
                        classe,
                        validadeDias.intValue(),
                        classe == 1 && "S".equalsIgnoreCase(rs.getString("uso_prolongado")));
            }
        }
        // The WHERE on RASCUNHO guards the update, and datavenda is rewritten with this
        // statement's São Paulo date.
        String atualizacao =
                "UPDATE tbl_lorlanex SET situacao = 'REGISTRADO',"
                        + " datavenda = (statement_timestamp() AT TIME ZONE 'America/Sao_Paulo')::date,"
                        + " atualizado_em = now()"
                        + " WHERE id_lorlanex = ? AND situacao = 'RASCUNHO'";
        try (PreparedStatement ps = conexao.prepareStatement(atualizacao)) {
            ps.setInt(1, idLorlanex);
            // Any count other than 1 means the row left RASCUNHO or disappeared between the locked
            // read and this update.
            if (ps.executeUpdate() != 1) {
                throw new SQLException(
                        "O rascunho LORLANEX mudou durante o faturamento.");
            }
        }
    }

    /**
     * Accepts only a decimal string for a positive int. "0", a negative sign, non-digits and
     * values past int range such as "2147483648" all end in the same IllegalArgumentException.
     */
    private static int idReferenciaPersistida(String referencia) {
        if (referencia == null || !referencia.matches("[0-9]+")) {
            throw new IllegalArgumentException(
                    "Referencia LORLANEX invalida. Recapture os dados regulatorios do item.");
        }
        try {
            int id = Integer.parseInt(referencia);
            if (id <= 0) {
                throw new NumberFormatException("nao positivo");
            }
            return id;
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(
                    "Referencia LORLANEX invalida. Recapture os dados regulatorios do item.", e);
        }
    }

    /**
     * Locks the row and requires its situacao to match the expected name, ignoring case; it checks
     * no other column.
     */
    private static void validarReferenciaPersistida(
            Connection conexao,
            int idLorlanex,
            SituacaoRegistro esperada
    ) throws SQLException {
        String sql = "SELECT situacao FROM tbl_lorlanex WHERE id_lorlanex = ? FOR UPDATE";
        try (PreparedStatement ps = conexao.prepareStatement(sql)) {
            ps.setInt(1, idLorlanex);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    throw new SQLException(
                            "Referencia LORLANEX inexistente: " + idLorlanex);
                }
                String atual = rs.getString("situacao");
                if (!esperada.name().equalsIgnoreCase(atual)) {
                    throw new IllegalStateException(
                            "A referencia LORLANEX nao esta mais em " + esperada.name()
                                    + ". Recapture os dados regulatorios do item.");
                }
            }
        }
    }

    /**
     * Used right after the upsert in inserirVenda. There, ON CONFLICT keeps an existing row's data
     * and only changes situacao and atualizado_em, so this check rejects a token whose stored
     * rules differ from the new draft.
     */
    private static void validarReferenciaPersistida(
            Connection conexao,
            int idLorlanex,
            SituacaoRegistro esperada,
            DadosVendaLorlanex dados
    ) throws SQLException {
        String sql =
                "SELECT situacao, classe_terapeutica, inf_tiporeceita,"
                        + " tipo_receituario_esperado, validade_receita_dias, revisao_pendente"
                        + " FROM tbl_lorlanex WHERE id_lorlanex = ? FOR UPDATE";
        try (PreparedStatement ps = conexao.prepareStatement(sql)) {
            ps.setInt(1, idLorlanex);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    throw new SQLException(
                            "Referencia LORLANEX inexistente: " + idLorlanex);
                }
                // Each wasNull refers to the getInt just before it. A NULL column reads as 0, so
                // it would wrongly equal a draft value of 0 without that check. Short-circuiting
                // skips wasNull whenever the comparison itself already failed.
                boolean mesmaRegra =
                        esperada.name().equalsIgnoreCase(rs.getString("situacao"))
                                && !rs.getBoolean("revisao_pendente")
                                && rs.getInt("classe_terapeutica") == dados.classeTerapeutica()
                                && rs.getInt("inf_tiporeceita") == dados.tipoReceita()
                                && rs.getInt("tipo_receituario_esperado")
                                        == dados.tipoReceituarioEsperado()
                                && !rs.wasNull()
                                && rs.getInt("validade_receita_dias")
                                        == dados.validadeReceitaDias()
                                && !rs.wasNull();
                if (!mesmaRegra) {
                    throw new IllegalStateException(
                            "Token LORLANEX ja existe com regra regulatoria diferente."
                                    + " Recapture os dados.");
                }
            }
        }
    }

    /**
     * Rechecks, under FOR SHARE locks on the products, that every stock movement linked to the
     * reference still points to a product whose current registration matches the captured class
     * and, for class 2, the captured receituario type and validity.
     */
    private static void validarRegraProdutosVinculados(
            Connection conexao, int idLorlanex, int classeVenda, int tipoEsperado, int validadeDias
    ) throws SQLException {
        String sql =
                "SELECT p.id_produto, p.classesngpc, p.tiposngpc,\n"
                        + "       p.tipo_receituario_lorlanex, p.validade_receita_lorlanex_dias,\n"
                        + "       p.revisao_regra_lorlanex_pendente\n"
                        + "  FROM tbl_estoque e\n"
                        + "  JOIN tbl_produto p ON p.id_produto = e.id_produto\n"
                        + " WHERE e.id_lorlanex_ref = ?\n"
                        + "    OR (e.id_lorlanex_ref IS NULL\n"
                        + "        AND (CASE WHEN e.id_snpgc ~ '^[0-9]+$'\n"
                        + "                  THEN e.id_snpgc::numeric END) = ?)\n"
                        + " ORDER BY p.id_produto, e.id_estoque\n"
                        + " FOR SHARE OF p\n";
        // Counts linked movements, not distinct products; the check only needs to know the count
        // is above zero.
        int encontrados = 0;
        try (PreparedStatement ps = conexao.prepareStatement(sql)) {
            ps.setInt(1, idLorlanex);
            ps.setInt(2, idLorlanex);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    encontrados++;
                    int classeProduto = rs.getInt("classesngpc");
                    int tipoCadastro = rs.getInt("tiposngpc");
                    // This wasNull refers to tiposngpc: a NULL type or any type other than 0 is
                    // rejected.
                    if (rs.wasNull() || tipoCadastro != 0) {
                        throw new IllegalStateException(
                                "Referencia de venda LORLANEX vinculada a insumo ou tipo de produto invalido.");
                    }
                    // A NULL classesngpc reads as 0 and fails against any non-zero sale class.
                    if (classeProduto != classeVenda) {
                        throw new IllegalStateException(
                                "Classe LORLANEX do produto mudou apos a captura. Recapture os dados.");
                    }
                    // Only class 2 compares the product's receituario type and validity; class 1
                    // skips this block.
                    if (classeVenda == 2) {
                        Integer tipoProduto =
                                (Integer) rs.getObject("tipo_receituario_lorlanex");
                        Integer validadeProduto =
                                (Integer) rs.getObject("validade_receita_lorlanex_dias");
                        if (rs.getBoolean("revisao_regra_lorlanex_pendente")
                                || tipoProduto == null
                                || tipoProduto.intValue() != tipoEsperado
                                || validadeProduto == null
                                || validadeProduto.intValue() != validadeDias) {
                            throw new IllegalStateException(
                                    "Regra de receituario do produto mudou ou esta pendente."
                                            + " Recapture os dados.");
                        }
                    }
                }
            }
        }
        // A reference with no linked movement cannot be revalidated, so it fails instead of
        // passing by default.
        if (encontrados == 0) {
            throw new IllegalStateException(
                    "Referencia LORLANEX sem produto vinculado para revalidar no faturamento.");
        }
    }

    /**
     * Turns a DATE column into LocalDate; NULL raises SQLException naming the column instead of
     * returning null.
     */
    private static LocalDate data(ResultSet rs, String coluna) throws SQLException {
        Date valor = rs.getDate(coluna);
        if (valor == null) {
            throw new SQLException("Rascunho LORLANEX sem " + coluna + ".");
        }
        return valor.toLocalDate();
    }

    /**
     * Upserts the prescriber on a normalized key (upper-trimmed council and UF, trimmed
     * registration). PostgreSQL needs a unique index with exactly these expressions and predicate
     * as the conflict target. A row with any blank key part falls outside the predicate and is
     * inserted as a new row; on a match only the name and atualizado_em change.
     */
    private static void salvarPrescritor(Connection conexao, DadosVendaLorlanex dados)
            throws SQLException {
        String sql = "INSERT INTO tbl_prescritores\n"
                + "    (nome, registro, conselho, uf, ativo, criado_em, atualizado_em)\n"
                + "VALUES (?, ?, ?, ?, true, now(), now())\n"
                + "ON CONFLICT (\n"
                + "    upper(btrim(coalesce(conselho, ''))),\n"
                + "    upper(btrim(coalesce(uf, ''))),\n"
                + "    btrim(coalesce(registro, ''))\n"
                + ") WHERE ativo\n"
                + "    AND btrim(coalesce(registro, '')) <> ''\n"
                + "    AND btrim(coalesce(conselho, '')) <> ''\n"
                + "    AND btrim(coalesce(uf, '')) <> ''\n"
                + "DO UPDATE SET nome = EXCLUDED.nome, atualizado_em = now()\n";
        try (PreparedStatement ps = conexao.prepareStatement(sql)) {
            ps.setString(1, dados.prescritor());
            ps.setString(2, dados.numeroRegistroProfissional());
            ps.setString(3, dados.conselhoProfissional());
            ps.setString(4, dados.ufConselho());
            ps.executeUpdate();
        }
    }

    /**
     * Upserts the buyer keyed on the trimmed document type and the document number with non-digits
     * stripped, so "123.456-7" and "1234567" match. On a match every field except those two keys
     * is replaced; a blank type or a number with no digits falls outside the predicate and inserts
     * a new row.
     */
    private static void salvarComprador(Connection conexao, DadosVendaLorlanex dados)
            throws SQLException {
        String sql = "INSERT INTO tbl_compradorsngpc\n"
                + "    (nomecomprador, sexo, idade, undidade, ndoc, tipodoc, ogexp,\n"
                + "     ufexpedicao, cid, ativo, criado_em, atualizado_em)\n"
                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, true, now(), now())\n"
                + "ON CONFLICT (\n"
                + "    btrim(coalesce(tipodoc, '')),\n"
                + "    regexp_replace(coalesce(ndoc, ''), '[^0-9]', '', 'g')\n"
                + ") WHERE ativo\n"
                + "    AND btrim(coalesce(tipodoc, '')) <> ''\n"
                + "    AND regexp_replace(coalesce(ndoc, ''), '[^0-9]', '', 'g') <> ''\n"
                + "DO UPDATE SET\n"
                + "    nomecomprador = EXCLUDED.nomecomprador,\n"
                + "    sexo = EXCLUDED.sexo,\n"
                + "    idade = EXCLUDED.idade,\n"
                + "    undidade = EXCLUDED.undidade,\n"
                + "    ogexp = EXCLUDED.ogexp,\n"
                + "    ufexpedicao = EXCLUDED.ufexpedicao,\n"
                + "    cid = EXCLUDED.cid,\n"
                + "    atualizado_em = now()\n";
        try (PreparedStatement ps = conexao.prepareStatement(sql)) {
            preencherComprador(ps, dados);
            ps.executeUpdate();
        }
    }

    /**
     * Binds the nine buyer columns in the order of the INSERT column list; the numeric fields are
     * sent as text.
     */
    private static void preencherComprador(PreparedStatement ps, DadosVendaLorlanex dados)
            throws SQLException {
        ps.setString(1, dados.nomeComprador());
        ps.setString(2, Integer.toString(dados.sexo()));
        ps.setString(3, Integer.toString(dados.idade()));
        ps.setString(4, Integer.toString(dados.unidadeIdade()));
        ps.setString(5, dados.numeroDocumento());
        ps.setString(6, Integer.toString(dados.tipoDocumento()));
        ps.setString(7, dados.orgaoExpedidor());
        ps.setString(8, dados.ufExpedicao());
        ps.setString(9, dados.cid());
    }

    /**
     * Inserts the sale row or, when token_origem already exists, keeps the stored row. The stored
     * situacao only moves from RASCUNHO to REGISTRADO and never back. RETURNING gives the id in
     * both cases, and that id is then checked against the draft's rules.
     */
    private static String inserirVenda(
            Connection conexao, String token, DadosVendaLorlanex dados, SituacaoRegistro situacao)
            throws SQLException {
        String sql = "INSERT INTO tbl_lorlanex\n"
                + "    (inf_tiporeceita, nreceita, tipouso, datareceita, datavenda,\n"
                + "     presc_nome, presc_registro, presc_conselho, presc_uf,\n"
                + "     nomecomprador, sexo, idade, undidade, ndoc, tipodoc, ogexp,\n"
                + "     ufexpedicao, cid, token_origem, situacao, criado_em,\n"
                + "     atualizado_em, id_funcionario_cadastro,\n"
                + "     id_funcionario_autorizador, classe_terapeutica, uso_prolongado,\n"
                + "     tipo_receituario_esperado, validade_receita_dias)\n"
                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,\n"
                + "        ?, now(), now(), ?, ?, ?, ?, ?, ?)\n"
                + "ON CONFLICT (token_origem) DO UPDATE\n"
                + "    SET situacao = CASE\n"
                + "            WHEN tbl_lorlanex.situacao = 'RASCUNHO' AND excluded.situacao = 'REGISTRADO'\n"
                + "                THEN 'REGISTRADO'\n"
                + "            ELSE tbl_lorlanex.situacao\n"
                + "        END,\n"
                + "        atualizado_em = now()\n"
                + "RETURNING id_lorlanex\n";
        try (PreparedStatement ps = conexao.prepareStatement(sql)) {
            ps.setInt(1, dados.tipoReceita());
            // A blank notification number is stored as NULL, not as an empty string.
            if (dados.numeroNotificacao().isBlank()) {
                ps.setNull(2, java.sql.Types.VARCHAR);
            } else {
                ps.setString(2, dados.numeroNotificacao());
            }
            ps.setInt(3, dados.tipoUso());
            ps.setDate(4, Date.valueOf(dados.dataReceita()));
            ps.setDate(5, Date.valueOf(dados.dataVenda()));
            ps.setString(6, dados.prescritor());
            ps.setString(7, dados.numeroRegistroProfissional());
            ps.setString(8, dados.conselhoProfissional());
            ps.setString(9, dados.ufConselho());
            ps.setString(10, dados.nomeComprador());
            ps.setString(11, Integer.toString(dados.sexo()));
            ps.setString(12, Integer.toString(dados.idade()));
            ps.setString(13, Integer.toString(dados.unidadeIdade()));
            // Class 1 stores no buyer document (parameters 14 to 17 NULL) and keeps the CID if
            // non-blank; other classes store the document and force CID to NULL.
            if (dados.classeTerapeutica() == 1) {
                ps.setNull(14, java.sql.Types.VARCHAR);
                ps.setNull(15, java.sql.Types.VARCHAR);
                ps.setNull(16, java.sql.Types.VARCHAR);
                ps.setNull(17, java.sql.Types.VARCHAR);
                setStringOuNull(ps, 18, dados.cid());
            } else {
                ps.setString(14, dados.numeroDocumento());
                ps.setString(15, Integer.toString(dados.tipoDocumento()));
                ps.setString(16, dados.orgaoExpedidor());
                ps.setString(17, dados.ufExpedicao());
                ps.setNull(18, java.sql.Types.VARCHAR);
            }
            // The draft token is what ON CONFLICT (token_origem) matches on.
            ps.setString(19, token);
            ps.setString(20, situacao.name());
            // Parameters 21 to 26 follow the two now() values, so they map to
            // id_funcionario_cadastro through validade_receita_dias.
            setFuncionario(ps, 21);
            setInteiroOuNull(ps, 22, dados.idFuncionarioAutorizador());
            ps.setInt(23, dados.classeTerapeutica());
            if (dados.usoProlongado().isBlank()) {
                ps.setNull(24, java.sql.Types.CHAR);
            } else {
                ps.setString(24, dados.usoProlongado());
            }
            ps.setInt(25, dados.tipoReceituarioEsperado());
            ps.setInt(26, dados.validadeReceitaDias());
            String referenciaPersistida = null;
            // executeQuery is needed because RETURNING makes the statement yield a row.
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    referenciaPersistida = rs.getString("id_lorlanex");
                }
            }
            if (referenciaPersistida != null) {
                // Reparsing the returned id applies the same positive-int rule as a reference
                // passed in by a caller.
                int idLorlanex = idReferenciaPersistida(referenciaPersistida);
                validarReferenciaPersistida(conexao, idLorlanex, situacao, dados);
                return referenciaPersistida;
            }
        }
        // Reached only when RETURNING produced no row.
        throw new SQLException(
                "Não foi possível vincular os dados LORLANEX ao item da venda");
    }

    /**
     * Any failure to parse LorlanexContext.idFuncionario, including a null value, binds NULL
     * instead of throwing.
     */
    private static void setFuncionario(PreparedStatement ps, int indice)
            throws SQLException {
        try {
            ps.setInt(indice, Integer.parseInt(LorlanexContext.idFuncionario));
        } catch (Exception e) {
            ps.setNull(indice, java.sql.Types.INTEGER);
        }
    }

    /**
     * Null and blank strings both become SQL NULL.
     */
    private static void setStringOuNull(PreparedStatement ps, int indice, String valor)
            throws SQLException {
        if (valor == null || valor.isBlank()) {
            ps.setNull(indice, java.sql.Types.VARCHAR);
        } else {
            ps.setString(indice, valor);
        }
    }

    /**
     * Binds NULL for a null Integer; otherwise it binds the unboxed value.
     */
    private static void setInteiroOuNull(PreparedStatement ps, int indice, Integer valor)
            throws SQLException {
        if (valor == null) {
            ps.setNull(indice, java.sql.Types.INTEGER);
        } else {
            ps.setInt(indice, valor);
        }
    }

    /**
     * Constant names are written verbatim into tbl_lorlanex.situacao and compared to it ignoring
     * case.
     */
    public enum SituacaoRegistro {
        RASCUNHO,
        REGISTRADO
    }
}
