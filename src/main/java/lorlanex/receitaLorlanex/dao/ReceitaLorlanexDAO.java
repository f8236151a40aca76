/*
 * Reads and corrects LORLANEX prescription records in a PostgreSQL database, and keeps a per-field
 * audit trail of each correction. listar and buscar share one editability rule (estadoEdicao) and
 * one way of choosing the Anvisa history row for the sale date. corrigir runs the write path as a
 * single transaction in a fixed order: lock the history table, lock the linked orders, lock the
 * record row, check that the period has not been sent, derive the product rule, diff the old and
 * new values, update the record, insert the audit rows, then commit. Any failure along that path
 * rolls everything back.
 */
package lorlanex.receitaLorlanex.dao;

import conexao.ConexaoBD;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lorlanex.LorlanexContext;
import lorlanex.receitaLorlanex.model.ReceitaLorlanex;
import lorlanex.venda.DadosVendaLorlanex;

/** Consultas e alterações controladas para correção da conferência de receituários LORLANEX. */
public class ReceitaLorlanexDAO {

    /**
     * Links a stock row to a record by id_lorlanex_ref, or, only when that is NULL, by the text
     * column id_snpgc. The CASE casts id_snpgc only when it is all digits, so a non-numeric value
     * yields NULL and fails to match instead of raising a cast error.
     */
    private static final String VINCULO_ESTOQUE = """
            (e.id_lorlanex_ref = s.id_lorlanex OR
             (e.id_lorlanex_ref IS NULL AND
              (CASE WHEN e.id_snpgc ~ '^[0-9]+$' THEN e.id_snpgc::numeric END) = s.id_lorlanex))
            """;

    /**
     * Returns summaries whose sale date falls in the inclusive range (BETWEEN), newest sale first
     * with ties broken by higher id; a range with no sales yields an empty list. Null dates and a
     * start after the end are rejected before any connection is opened.
     */
    public List<ReceitaLorlanex.Resumo> listar(LocalDate inicio, LocalDate fim) throws SQLException {
        Objects.requireNonNull(inicio, "Data inicial obrigatoria");
        Objects.requireNonNull(fim, "Data final obrigatoria");
        if (inicio.isAfter(fim)) {
            throw new IllegalArgumentException("A data inicial nao pode ser posterior a data final.");
        }
        // Lateral m counts the stock rows linked to each record and joins their distinct order ids
        // and product groups; COALESCE turns a record with no items into 0 and empty strings.
        // Lateral h picks the one history row whose reference period covers the sale date, ranked
        // ACEITO first through RECUSADO and then anything else, with ties going to the latest
        // h.data. When no row covers the date, estado and operacao are null.
        String sql = """
                SELECT s.id_lorlanex, s.datavenda, s.datareceita, s.inf_tiporeceita,
                       COALESCE(s.nreceita, '') AS nreceita,
                       COALESCE(s.presc_nome, '') AS presc_nome,
                       COALESCE(s.nomecomprador, '') AS nomecomprador,
                       s.classe_terapeutica, s.situacao, s.revisao_pendente,
                       s.regra_receituario_legado_imutavel,
                       COALESCE(m.itens, 0) AS itens,
                       COALESCE(m.pedidos, '') AS pedidos,
                       COALESCE(m.produtos, '') AS produtos,
                       h.estado AS estado_anvisa, h.operacao AS operacao_anvisa
                  FROM tbl_lorlanex s
                  LEFT JOIN LATERAL (
                       SELECT count(*)::integer AS itens,
                              string_agg(DISTINCT e.id_pedido::text, ', ' ORDER BY e.id_pedido::text)
                                  FILTER (WHERE e.id_pedido IS NOT NULL) AS pedidos,
                              string_agg(DISTINCT p.grupoproduto, ', ' ORDER BY p.grupoproduto) AS produtos
                         FROM tbl_estoque e
                         JOIN tbl_produto p ON p.id_produto = e.id_produto
                        WHERE """ + VINCULO_ESTOQUE + """
                  ) m ON true
                  LEFT JOIN LATERAL (
                       SELECT h.estado, h.operacao::text AS operacao
                         FROM tbl_historicosngpc h
                        WHERE s.datavenda BETWEEN h.inicioref AND h.fimref
                        ORDER BY CASE COALESCE(h.estado, '')
                                   WHEN 'ACEITO' THEN 1 WHEN 'PROCESSANDO' THEN 2
                                   WHEN 'RECEBIDO' THEN 3 WHEN 'INDETERMINADO' THEN 4
                                   WHEN 'PREPARANDO' THEN 5 WHEN 'RECUSADO' THEN 6 ELSE 7 END,
                                 h.data DESC NULLS LAST
                        LIMIT 1
                  ) h ON true
                 WHERE s.datavenda BETWEEN ? AND ?
                 ORDER BY s.datavenda DESC, s.id_lorlanex DESC
                """;
        List<ReceitaLorlanex.Resumo> receitas = new ArrayList<>();
        // Each public call opens its own connection, and try-with-resources closes it when the
        // call ends.
        try (Connection conexao = new ConexaoBD().conexao_2;
                PreparedStatement ps = conexao.prepareStatement(sql)) {
            ps.setDate(1, Date.valueOf(inicio));
            ps.setDate(2, Date.valueOf(fim));
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // resumo derives each row's editable flag from the same columns buscar uses,
                    // so the list and the detail view agree.
                    receitas.add(resumo(rs));
                }
            }
        }
        return receitas;
    }

    /**
     * Loads one record by id and throws SQLException when it does not exist. The scalar subquery
     * counts linked stock rows with the shared link rule, and operacao is cast to text so that
     * bloqueado can compare it with "3" and "6".
     */
    public ReceitaLorlanex.Detalhe buscar(int idLorlanex) throws SQLException {
        String sql = """
                SELECT s.*,
                       h.estado AS estado_anvisa, h.operacao::text AS operacao_anvisa,
                       (SELECT count(*) FROM tbl_estoque e WHERE """ + VINCULO_ESTOQUE + """
                       )::integer AS itens_vinculados
                  FROM tbl_lorlanex s
                  LEFT JOIN LATERAL (
                       SELECT h.estado, h.operacao
                         FROM tbl_historicosngpc h
                        WHERE s.datavenda BETWEEN h.inicioref AND h.fimref
                        ORDER BY CASE COALESCE(h.estado, '')
                                   WHEN 'ACEITO' THEN 1 WHEN 'PROCESSANDO' THEN 2
                                   WHEN 'RECEBIDO' THEN 3 WHEN 'INDETERMINADO' THEN 4
                                   WHEN 'PREPARANDO' THEN 5 WHEN 'RECUSADO' THEN 6 ELSE 7 END,
                                 h.data DESC NULLS LAST
                        LIMIT 1
                  ) h ON true
                 WHERE s.id_lorlanex = ?
                """;
        try (Connection conexao = new ConexaoBD().conexao_2;
                PreparedStatement ps = conexao.prepareStatement(sql)) {
            ps.setInt(1, idLorlanex);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    throw new SQLException("Receita LORLANEX nao encontrada.");
                }
                EstadoEdicao estado = estadoEdicao(rs.getString("situacao"),
                        rs.getBoolean("revisao_pendente"),
                        rs.getBoolean("regra_receituario_legado_imutavel"),
                        rs.getInt("itens_vinculados"),
                        rs.getString("estado_anvisa"),
                        rs.getString("operacao_anvisa"));
                // Items and audits are read on the same open connection, before try-with-resources
                // closes it.
                return detalhe(rs, estado, itens(conexao, idLorlanex), auditorias(conexao, idLorlanex));
            }
        }
    }

    /**
     * The reason is trimmed, and null is treated as empty, so it must be 10 to 500 characters
     * after trimming. For example, "  revisado  " trims to 8 characters and is rejected with
     * IllegalArgumentException before any connection is opened.
     */
    public void corrigir(int idLorlanex, ReceitaLorlanex.Edicao edicao, String motivo) throws SQLException {
        String motivoNormalizado = motivo == null ? "" : motivo.trim();
        if (motivoNormalizado.length() < 10 || motivoNormalizado.length() > 500) {
            throw new IllegalArgumentException("Informe um motivo da conferencia com 10 a 500 caracteres.");
        }
        try (Connection conexao = new ConexaoBD().conexao_2) {
            // The previous auto-commit mode is saved so the finally block can restore it whether
            // the transaction commits or rolls back.
            boolean autoCommit = conexao.getAutoCommit();
            conexao.setAutoCommit(false);
            try {
                // The SHARE MODE lock on the history table is held until commit, so the period
                // check in validarPeriodoPermitido cannot be outdated by a concurrent insert into
                // that table before this correction commits.
                bloquearHistorico(conexao);
                bloquearPedidos(conexao, idLorlanex);
                // Locks the record row and rejects records that are cancelled or legacy-protected.
                // The returned snapshot is the "before" side of the diff.
                ReceitaLorlanex.Detalhe anterior = buscarParaAtualizacao(conexao, idLorlanex);
                // The period check uses the stored sale date, not anything from the edit, so an
                // edit cannot move a record out of a sent period.
                validarPeriodoPermitido(conexao, anterior.dataVenda());
                // The therapeutic class comes from the stored record; only the prolonged-use flag
                // comes from the edit.
                RegraProduto regra = regraProdutos(conexao, idLorlanex,
                        anterior.classeTerapeutica(), edicao.usoProlongado());

                // The sale date and class are copied from the stored record, and the receipt type
                // is taken from the product rule, not from the edit. The rule's type appears twice
                // in the argument list.
                DadosVendaLorlanex dados = new DadosVendaLorlanex(
                        regra.tipoReceita(),
                        edicao.notificacao(),
                        edicao.tipoUso(),
                        edicao.dataReceita(),
                        anterior.dataVenda(),
                        edicao.prescritor(),
                        edicao.registroProfissional(),
                        edicao.conselho(),
                        edicao.ufConselho(),
                        edicao.compradorPaciente(),
                        edicao.sexo(),
                        edicao.idade(),
                        edicao.unidadeIdade(),
                        edicao.numeroDocumento(),
                        edicao.tipoDocumento(),
                        edicao.orgaoExpedidor(),
                        edicao.ufExpedicao(),
                        edicao.cid(),
                        anterior.classeTerapeutica(),
                        edicao.usoProlongado(),
                        regra.tipoReceita(),
                        regra.validadeDias());

                // When every compared field is equal as text, the correction is rejected, and the
                // catch block rolls back the locks taken so far.
                Map<String, Alteracao> alteracoes = alteracoes(anterior, dados, regra);
                if (alteracoes.isEmpty()) {
                    throw new IllegalArgumentException("Nenhuma alteracao foi informada.");
                }
                atualizar(conexao, idLorlanex, dados, regra, motivoNormalizado);
                auditar(conexao, idLorlanex, alteracoes, motivoNormalizado);
                conexao.commit();
            } catch (Exception e) {
                conexao.rollback();
                if (e instanceof SQLException sqlException) {
                    throw sqlException;
                }
                throw new SQLException(e.getMessage(), e);
            } finally {
                conexao.setAutoCommit(autoCommit);
            }
        }
    }

    /**
     * Uses SELECT ... FOR UPDATE so the row stays locked until the transaction ends. It repeats
     * the status and legacy checks of estadoEdicao; the item-count and period checks are made
     * separately by regraProdutos and validarPeriodoPermitido. The snapshot carries empty lists
     * and a fixed editable state because only its field values are used.
     */
    private ReceitaLorlanex.Detalhe buscarParaAtualizacao(Connection conexao, int idLorlanex) throws SQLException {
        String sql = "SELECT * FROM tbl_lorlanex WHERE id_lorlanex = ? FOR UPDATE";
        try (PreparedStatement ps = conexao.prepareStatement(sql)) {
            ps.setInt(1, idLorlanex);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    throw new SQLException("Receita LORLANEX nao encontrada.");
                }
                if (!List.of("RASCUNHO", "REGISTRADO").contains(rs.getString("situacao"))) {
                    throw new SQLException("Receita cancelada nao pode ser corrigida.");
                }
                if (rs.getBoolean("regra_receituario_legado_imutavel")
                        && !rs.getBoolean("revisao_pendente")) {
                    throw new SQLException("Registro legado protegido e sem revisao pendente.");
                }
                return detalhe(rs, new EstadoEdicao(true, "Pode corrigir"), List.of(), List.of());
            }
        }
    }

    /**
     * Locks every linked stock row (FOR UPDATE) and shares its product (FOR SHARE), then checks
     * that each product has tiposngpc 0 and a class equal to the record's. For class 2, every
     * product must carry a confirmed rule with a type from 1 to 4 and a validity from 1 to 30
     * days, and all products must agree. For example, two items with type 3 and 30 days yield (3,
     * 30), while (3, 30) and (4, 30) fail.
     */
    private static RegraProduto regraProdutos(Connection conexao, int idLorlanex, int classe, String usoProlongado)
            throws SQLException {
        String sql = """
                SELECT p.classesngpc, p.tiposngpc, p.tipo_receituario_lorlanex,
                       p.validade_receita_lorlanex_dias, p.revisao_regra_lorlanex_pendente
                  FROM tbl_estoque e
                  JOIN tbl_produto p ON p.id_produto = e.id_produto
                 WHERE e.id_lorlanex_ref = ? OR
                       (e.id_lorlanex_ref IS NULL AND
                        (CASE WHEN e.id_snpgc ~ '^[0-9]+$' THEN e.id_snpgc::numeric END) = ?)
                 ORDER BY e.id_estoque
                 FOR UPDATE OF e
                 FOR SHARE OF p
                """;
        Integer tipo = null;
        Integer validade = null;
        int encontrados = 0;
        try (PreparedStatement ps = conexao.prepareStatement(sql)) {
            ps.setInt(1, idLorlanex);
            ps.setInt(2, idLorlanex);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    encontrados++;
                    // A null tiposngpc fails the check instead of being read as 0.
                    Integer tipoProduto = (Integer) rs.getObject("tiposngpc");
                    if (tipoProduto == null || tipoProduto != 0 || rs.getInt("classesngpc") != classe) {
                        throw new SQLException("Produto vinculado possui classificacao LORLANEX divergente.");
                    }
                    // Class 1 products skip the per-product rule columns, because their rule is
                    // fixed after the loop.
                    if (classe != 2) {
                        continue;
                    }
                    Integer receita = (Integer) rs.getObject("tipo_receituario_lorlanex");
                    Integer dias = (Integer) rs.getObject("validade_receita_lorlanex_dias");
                    if (rs.getBoolean("revisao_regra_lorlanex_pendente")
                            || receita == null || receita < 1 || receita > 4
                            || dias == null || dias < 1 || dias > 30) {
                        throw new SQLException("Confirme a regra de receituario no cadastro do produto.");
                    }
                    // The first product sets the expected type and validity, and each later
                    // product must match both.
                    if ((tipo != null && !tipo.equals(receita))
                            || (validade != null && !validade.equals(dias))) {
                        throw new SQLException("A receita vincula produtos com regras diferentes.");
                    }
                    tipo = receita;
                    validade = dias;
                }
            }
        }
        // With no linked stock rows there is nothing to derive a rule from, so the correction is
        // refused.
        if (encontrados == 0) {
            throw new SQLException("Receita sem item de estoque vinculado; correcao bloqueada.");
        }
        // Class 1 always gets type 5; the validity is 90 days when usoProlongado is "S" in any
        // case, otherwise 10. For example, "s" gives 90 and null gives 10.
        if (classe == 1) {
            return new RegraProduto(5, "S".equalsIgnoreCase(usoProlongado) ? 90 : 10);
        }
        if (classe == 2 && tipo != null && validade != null) {
            return new RegraProduto(tipo, validade);
        }
        // Reached only for classes other than 1 and 2, because a class-2 record with at least one
        // row always sets both tipo and validade or throws first.
        throw new SQLException("Regra do receituario nao confirmada.");
    }

    /**
     * Overwrites every editable field and the derived rule, clears the legacy-immutable and
     * review-pending flags, and stamps the reviewer, reason and times. An update count other than
     * 1 makes corrigir roll back.
     */
    private static void atualizar(
            Connection conexao,
            int idLorlanex,
            DadosVendaLorlanex dados,
            RegraProduto regra,
            String motivo) throws SQLException {
        String sql = """
                UPDATE tbl_lorlanex
                   SET inf_tiporeceita = ?, nreceita = ?, tipouso = ?, datareceita = ?,
                       presc_nome = ?, presc_registro = ?, presc_conselho = ?, presc_uf = ?,
                       nomecomprador = ?, sexo = ?, idade = ?, undidade = ?, ndoc = ?,
                       tipodoc = ?, ogexp = ?, ufexpedicao = ?, cid = ?, uso_prolongado = ?,
                       tipo_receituario_esperado = ?, validade_receita_dias = ?,
                       regra_receituario_legado_imutavel = false, revisao_pendente = false,
                       revisado_em = now(), id_funcionario_revisao = ?, motivo_revisao = ?,
                       atualizado_em = now()
                 WHERE id_lorlanex = ?
                """;
        try (PreparedStatement ps = conexao.prepareStatement(sql)) {
            // Parameters are bound by a running index, so the order of the calls below must follow
            // the SET list exactly, with the id last.
            int i = 1;
            ps.setInt(i++, dados.tipoReceita());
            textoOuNull(ps, i++, dados.numeroNotificacao());
            ps.setInt(i++, dados.tipoUso());
            ps.setDate(i++, Date.valueOf(dados.dataReceita()));
            ps.setString(i++, dados.prescritor());
            ps.setString(i++, dados.numeroRegistroProfissional());
            ps.setString(i++, dados.conselhoProfissional());
            ps.setString(i++, dados.ufConselho());
            ps.setString(i++, dados.nomeComprador());
            // Numeric fields are stored as text with 0 written as NULL, which matches inteiro
            // reading NULL or blank back as 0.
            numeroTextoOuNull(ps, i++, dados.sexo());
            numeroTextoOuNull(ps, i++, dados.idade());
            numeroTextoOuNull(ps, i++, dados.unidadeIdade());
            textoOuNull(ps, i++, dados.numeroDocumento());
            numeroTextoOuNull(ps, i++, dados.tipoDocumento());
            textoOuNull(ps, i++, dados.orgaoExpedidor());
            textoOuNull(ps, i++, dados.ufExpedicao());
            textoOuNull(ps, i++, dados.cid());
            // An empty or blank prolonged-use flag is stored as NULL.
            textoOuNull(ps, i++, dados.usoProlongado());
            ps.setInt(i++, regra.tipoReceita());
            ps.setInt(i++, regra.validadeDias());
            ps.setInt(i++, idFuncionario());
            ps.setString(i++, motivo);
            ps.setInt(i, idLorlanex);
            if (ps.executeUpdate() != 1) {
                throw new SQLException("A receita foi alterada por outro usuario.");
            }
        }
    }

    /**
     * Compares each field by its string form, so null and "" count as equal, and an unchanged
     * field adds no entry. The LinkedHashMap keeps this call order, which becomes the order of the
     * audit inserts.
     */
    private static Map<String, Alteracao> alteracoes(
            ReceitaLorlanex.Detalhe anterior,
            DadosVendaLorlanex novo,
            RegraProduto regra) {
        Map<String, Alteracao> mapa = new LinkedHashMap<>();
        adicionar(mapa, "TIPO_RECEITA", anterior.tipoReceita(), novo.tipoReceita());
        adicionar(mapa, "NUMERO_NOTIFICACAO", anterior.notificacao(), novo.numeroNotificacao());
        adicionar(mapa, "TIPO_USO", anterior.tipoUso(), novo.tipoUso());
        adicionar(mapa, "DATA_RECEITA", anterior.dataReceita(), novo.dataReceita());
        adicionar(mapa, "PRESCRITOR", anterior.prescritor(), novo.prescritor());
        adicionar(mapa, "REGISTRO_PROFISSIONAL", anterior.registroProfissional(),
                novo.numeroRegistroProfissional());
        adicionar(mapa, "CONSELHO", anterior.conselho(), novo.conselhoProfissional());
        adicionar(mapa, "UF_CONSELHO", anterior.ufConselho(), novo.ufConselho());
        adicionar(mapa, "COMPRADOR_PACIENTE", anterior.compradorPaciente(), novo.nomeComprador());
        adicionar(mapa, "SEXO", anterior.sexo(), novo.sexo());
        adicionar(mapa, "IDADE", anterior.idade(), novo.idade());
        adicionar(mapa, "UNIDADE_IDADE", anterior.unidadeIdade(), novo.unidadeIdade());
        adicionar(mapa, "NUMERO_DOCUMENTO", anterior.numeroDocumento(), novo.numeroDocumento());
        adicionar(mapa, "TIPO_DOCUMENTO", anterior.tipoDocumento(), novo.tipoDocumento());
        adicionar(mapa, "ORGAO_EXPEDIDOR", anterior.orgaoExpedidor(), novo.orgaoExpedidor());
        adicionar(mapa, "UF_EXPEDICAO", anterior.ufExpedicao(), novo.ufExpedicao());
        adicionar(mapa, "CID", anterior.cid(), novo.cid());
        adicionar(mapa, "USO_PROLONGADO", anterior.usoProlongado(), novo.usoProlongado());
        // The expected type and validity are compared with the rule derived from the products. A
        // changed product rule therefore produces entries even when the user edited nothing else.
        adicionar(mapa, "TIPO_RECEITA_ESPERADO",
                anterior.tipoReceituarioEsperado(), regra.tipoReceita());
        adicionar(mapa, "VALIDADE_RECEITA_DIAS",
                anterior.validadeReceitaDias(), regra.validadeDias());
        return mapa;
    }

    /**
     * Inserts one audit row per changed field, with the same reason and employee, as a single
     * batch. It runs after the update in the same transaction, so the audit and the update commit
     * or roll back together.
     */
    private static void auditar(
            Connection conexao,
            int idLorlanex,
            Map<String, Alteracao> alteracoes,
            String motivo) throws SQLException {
        String sql = """
                INSERT INTO tbl_lorlanex_revisao_auditoria
                    (id_lorlanex, campo, valor_anterior, valor_novo, motivo, id_funcionario, criado_em)
                VALUES (?, ?, ?, ?, ?, ?, now())
                """;
        try (PreparedStatement ps = conexao.prepareStatement(sql)) {
            for (Map.Entry<String, Alteracao> entrada : alteracoes.entrySet()) {
                ps.setInt(1, idLorlanex);
                ps.setString(2, entrada.getKey());
                ps.setString(3, entrada.getValue().anterior());
                ps.setString(4, entrada.getValue().novo());
                ps.setString(5, motivo);
                // idFuncionario is parsed again for every row; it throws if the context id is
                // missing or not positive.
                ps.setInt(6, idFuncionario());
                ps.addBatch();
            }
            ps.executeBatch();
        }
    }

    /**
     * A SHARE MODE lock conflicts with row writes to the table and lasts until the transaction
     * ends.
     */
    private static void bloquearHistorico(Connection conexao) throws SQLException {
        try (PreparedStatement ps = conexao.prepareStatement(
                "LOCK TABLE public.tbl_historicosngpc IN SHARE MODE")) {
            ps.execute();
        }
    }

    /**
     * Locks the orders that own the linked stock rows, in ascending id order, using the same link
     * rule as VINCULO_ESTOQUE written inline with two parameters. Orders without a linked stock
     * row are not touched, and the selected ids themselves are discarded.
     */
    private static void bloquearPedidos(Connection conexao, int idLorlanex) throws SQLException {
        String sql = """
                SELECT p.id_pedido
                  FROM tbl_pedido p
                 WHERE p.id_pedido IN (
                       SELECT e.id_pedido
                         FROM tbl_estoque e
                        WHERE e.id_pedido IS NOT NULL
                          AND (e.id_lorlanex_ref = ? OR
                               (e.id_lorlanex_ref IS NULL AND
                                (CASE WHEN e.id_snpgc ~ '^[0-9]+$'
                                      THEN e.id_snpgc::numeric END) = ?)))
                 ORDER BY p.id_pedido
                 FOR UPDATE OF p
                """;
        try (PreparedStatement ps = conexao.prepareStatement(sql)) {
            ps.setInt(1, idLorlanex);
            ps.setInt(2, idLorlanex);
            try (ResultSet ignorado = ps.executeQuery()) {
                while (ignorado.next()) {
                    // Percorre o resultado apenas para efetivar o bloqueio dos pedidos.
                }
            }
        }
    }

    /**
     * Refuses the correction when any history row covering the sale date is in PREPARANDO,
     * INDETERMINADO, RECEBIDO, PROCESSANDO or ACEITO, or has a null state with operacao 3 or 6.
     * Every covering row counts here, whereas the listing judges only the top-ranked row.
     */
    private static void validarPeriodoPermitido(Connection conexao, LocalDate data) throws SQLException {
        String sql = """
                SELECT 1 FROM tbl_historicosngpc
                 WHERE ? BETWEEN inicioref AND fimref
                   AND (estado IN ('PREPARANDO','INDETERMINADO','RECEBIDO','PROCESSANDO','ACEITO')
                        OR (estado IS NULL AND operacao::text IN ('3', '6')))
                 LIMIT 1
                """;
        try (PreparedStatement ps = conexao.prepareStatement(sql)) {
            ps.setDate(1, Date.valueOf(data));
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    throw new SQLException("Correcao bloqueada: o periodo ja foi reservado, recebido ou aceito pela Anvisa.");
                }
            }
        }
    }

    /**
     * Returns the linked stock rows ordered by stock id. A missing lot or unit becomes an empty
     * string, a missing order stays null, and the result is an unmodifiable copy.
     */
    private List<ReceitaLorlanex.Item> itens(Connection conexao, int idLorlanex) throws SQLException {
        String sql = """
                   SELECT e.id_estoque, e.id_pedido, p.grupoproduto AS produto,
                          COALESCE(l.lote, '') AS lote, e.quantidade,
                          COALESCE(p.ucom, '') AS unidade
                     FROM tbl_estoque e
                     JOIN tbl_produto p ON p.id_produto = e.id_produto
                LEFT JOIN tbl_lote l ON l.id_lote = e.id_lote
                    WHERE e.id_lorlanex_ref = ? OR
                          (e.id_lorlanex_ref IS NULL AND
                           (CASE WHEN e.id_snpgc ~ '^[0-9]+$' THEN e.id_snpgc::numeric END) = ?)
                    ORDER BY e.id_estoque
                """;
        List<ReceitaLorlanex.Item> itens = new ArrayList<>();
        try (PreparedStatement ps = conexao.prepareStatement(sql)) {
            ps.setInt(1, idLorlanex);
            ps.setInt(2, idLorlanex);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    itens.add(new ReceitaLorlanex.Item(
                            rs.getInt("id_estoque"),
                            (Integer) rs.getObject("id_pedido"),
                            rs.getString("produto"),
                            rs.getString("lote"),
                            rs.getBigDecimal("quantidade"),
                            rs.getString("unidade")));
                }
            }
        }
        return List.copyOf(itens);
    }

    /**
     * Returns audit rows newest first, with ties broken by the higher audit id. The employee
     * column falls back from the name to the id as text, then to an empty string.
     */
    private List<ReceitaLorlanex.Auditoria> auditorias(Connection conexao, int idLorlanex) throws SQLException {
        String sql = """
                SELECT a.campo, a.valor_anterior, a.valor_novo, a.motivo,
                       COALESCE(f.nome, a.id_funcionario::text, '') AS funcionario,
                       a.criado_em
                  FROM tbl_lorlanex_revisao_auditoria a
                  LEFT JOIN tbl_funcionario f ON f.id_funcionario = a.id_funcionario
                 WHERE a.id_lorlanex = ?
                 ORDER BY a.criado_em DESC, a.id_auditoria DESC
                """;
        List<ReceitaLorlanex.Auditoria> auditorias = new ArrayList<>();
        try (PreparedStatement ps = conexao.prepareStatement(sql)) {
            ps.setInt(1, idLorlanex);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    auditorias.add(new ReceitaLorlanex.Auditoria(
                            rs.getString("campo"),
                            rs.getString("valor_anterior"),
                            rs.getString("valor_novo"),
                            rs.getString("motivo"),
                            rs.getString("funcionario"),
                            localDateTime(rs, "criado_em")));
                }
            }
        }
        return List.copyOf(auditorias);
    }

    /**
     * Builds one summary row. The receipt type is parsed leniently by inteiro, so a non-numeric
     * value becomes 0 and is labeled "Tipo 0".
     */
    private static ReceitaLorlanex.Resumo resumo(ResultSet rs) throws SQLException {
        EstadoEdicao estado = estadoEdicao(rs.getString("situacao"),
                rs.getBoolean("revisao_pendente"),
                rs.getBoolean("regra_receituario_legado_imutavel"),
                rs.getInt("itens"),
                rs.getString("estado_anvisa"),
                rs.getString("operacao_anvisa"));
        int tipo = inteiro(rs, "inf_tiporeceita");
        return new ReceitaLorlanex.Resumo(
                rs.getInt("id_lorlanex"),
                localDate(rs, "datavenda"),
                localDate(rs, "datareceita"),
                tipo,
                tipoReceita(tipo),
                rs.getString("nreceita"),
                rs.getString("presc_nome"),
                rs.getString("nomecomprador"),
                rs.getString("pedidos"),
                rs.getString("produtos"),
                rs.getInt("itens"),
                statusAnvisa(rs.getString("estado_anvisa"), rs.getString("operacao_anvisa")),
                estado.motivo(),
                estado.editavel(),
                rs.getInt("classe_terapeutica"));
    }

    /**
     * Shared by buscar, which passes the real state and lists, and buscarParaAtualizacao, which
     * passes placeholders. Text columns map null to "" and numeric-text columns parse to 0, and
     * the arguments must follow the order of the record's components.
     */
    private static ReceitaLorlanex.Detalhe detalhe(
            ResultSet rs,
            EstadoEdicao estado,
            List<ReceitaLorlanex.Item> itens,
            List<ReceitaLorlanex.Auditoria> auditorias) throws SQLException {
        return new ReceitaLorlanex.Detalhe(
                rs.getInt("id_lorlanex"),
                rs.getString("situacao"),
                localDate(rs, "datavenda"),
                localDate(rs, "datareceita"),
                inteiro(rs, "inf_tiporeceita"),
                texto(rs, "nreceita"),
                inteiro(rs, "tipouso"),
                texto(rs, "presc_nome"),
                texto(rs, "presc_registro"),
                texto(rs, "presc_conselho"),
                texto(rs, "presc_uf"),
                texto(rs, "nomecomprador"),
                inteiro(rs, "sexo"),
                inteiro(rs, "idade"),
                inteiro(rs, "undidade"),
                texto(rs, "ndoc"),
                inteiro(rs, "tipodoc"),
                texto(rs, "ogexp"),
                texto(rs, "ufexpedicao"),
                texto(rs, "cid"),
                rs.getInt("classe_terapeutica"),
                texto(rs, "uso_prolongado"),
                inteiro(rs, "tipo_receituario_esperado"),
                inteiro(rs, "validade_receita_dias"),
                estado.editavel(),
                estado.motivo(),
                itens,
                auditorias);
    }

    /**
     * Checks run in a fixed order and the first failing one supplies the reason. For example, a
     * cancelled record with no linked items reports "Sem item vinculado", and a sent period is
     * reported before legacy protection.
     */
    private static EstadoEdicao estadoEdicao(String situacao, boolean revisaoPendente,
            boolean legadoImutavel, int itens, String estadoAnvisa, String operacao) {
        if (itens == 0) {
            return new EstadoEdicao(false, "Sem item vinculado");
        }
        // Any status other than RASCUNHO or REGISTRADO, including null, is labeled as cancelled.
        if (situacao == null || !List.of("RASCUNHO", "REGISTRADO").contains(situacao)) {
            return new EstadoEdicao(false, "Registro cancelado");
        }
        if (bloqueado(estadoAnvisa, operacao)) {
            return new EstadoEdicao(false, "Somente leitura - periodo enviado");
        }
        if (legadoImutavel && !revisaoPendente) {
            return new EstadoEdicao(false, "Legado protegido");
        }
        return new EstadoEdicao(true, revisaoPendente ? "Revisao pendente" : "Pode corrigir");
    }

    /**
     * A listed state blocks editing; RECUSADO and any other state do not. Operacao "3" or "6"
     * blocks only when the state is null; an empty-string state is not null, so it does not block
     * through operacao.
     */
    private static boolean bloqueado(String estado, String operacao) {
        return (estado != null && List.of("PREPARANDO", "INDETERMINADO", "RECEBIDO",
                "PROCESSANDO", "ACEITO").contains(estado))
                || (estado == null && ("3".equals(operacao) || "6".equals(operacao)));
    }

    /**
     * Unlike bloqueado, a blank state is treated here like a null one and falls through to the
     * operacao check.
     */
    private static String statusAnvisa(String estado, String operacao) {
        if (estado != null && !estado.isBlank()) {
            return estado;
        }
        return "3".equals(operacao) || "6".equals(operacao)
                ? "ACEITO (legado)" : "NAO ENVIADO";
    }

    /**
     * Labels codes 1 to 5; any other code prints as "Tipo n", so 0 shows as "Tipo 0".
     */
    public static String tipoReceita(int tipo) {
        return switch (tipo) {
            case 1 -> "Receita Branca";
            case 2 -> "Notificacao Azul";
            case 3 -> "Notificacao Branca";
            case 4 -> "Notificacao Amarela";
            case 5 -> "Antimicrobiano em 2 vias";
            default -> "Tipo " + tipo;
        };
    }

    /**
     * Records a change only when the string forms differ. For example, idade 0 on both sides adds
     * nothing, and a null old value against "" is also no change.
     */
    private static void adicionar(Map<String, Alteracao> mapa, String campo, Object anterior, Object novo) {
        String valorAnterior = valor(anterior);
        String valorNovo = valor(novo);
        if (!Objects.equals(valorAnterior, valorNovo)) {
            mapa.put(campo, new Alteracao(valorAnterior, valorNovo));
        }
    }

    private static String valor(Object valor) {
        return valor == null ? "" : valor.toString();
    }

    private static String texto(ResultSet rs, String coluna) throws SQLException {
        String valor = rs.getString(coluna);
        return valor == null ? "" : valor;
    }

    /**
     * Reads the column as a string so it works for both text and numeric columns. Null, blank or
     * unparseable values yield 0: " 12 " gives 12, while "1.5" gives 0.
     */
    private static int inteiro(ResultSet rs, String coluna) throws SQLException {
        String valor = rs.getString(coluna);
        if (valor == null || valor.isBlank()) {
            return 0;
        }
        try {
            return Integer.parseInt(valor.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * A SQL NULL date becomes a null LocalDate instead of an exception.
     */
    private static LocalDate localDate(ResultSet rs, String coluna) throws SQLException {
        Date valor = rs.getDate(coluna);
        return valor == null ? null : valor.toLocalDate();
    }

    private static LocalDateTime localDateTime(ResultSet rs, String coluna) throws SQLException {
        Timestamp valor = rs.getTimestamp(coluna);
        return valor == null ? null : valor.toLocalDateTime();
    }

    /**
     * Zero is written as NULL, so a real zero cannot be stored through this method; 35 is stored
     * as "35".
     */
    private static void numeroTextoOuNull(PreparedStatement ps, int indice, int valor) throws SQLException {
        if (valor == 0) {
            ps.setNull(indice, Types.VARCHAR);
        } else {
            ps.setString(indice, Integer.toString(valor));
        }
    }

    /**
     * Blank text is stored as NULL, and any other text is stored untrimmed.
     */
    private static void textoOuNull(PreparedStatement ps, int indice, String valor) throws SQLException {
        if (valor == null || valor.isBlank()) {
            ps.setNull(indice, Types.VARCHAR);
        } else {
            ps.setString(indice, valor);
        }
    }

    /**
     * Integer.parseInt throws NumberFormatException for null or non-numeric input, and zero or
     * negative ids are routed into the same catch. Each of these cases becomes one SQLException.
     */
    private static int idFuncionario() throws SQLException {
        try {
            int id = Integer.parseInt(LorlanexContext.idFuncionario);
            if (id <= 0) {
                throw new NumberFormatException();
            }
            return id;
        } catch (NumberFormatException e) {
            throw new SQLException("Funcionario responsavel pela correcao nao identificado.");
        }
    }

    /**
     * Editable flag plus the reason label shown to the user.
     */
    private record EstadoEdicao(boolean editavel, String motivo) { }
    /**
     * Receipt type and validity in days derived from the linked products.
     */
    private record RegraProduto(int tipoReceita, int validadeDias) { }
    /**
     * Old and new values of one field as strings, as written to the audit table.
     */
    private record Alteracao(String anterior, String novo) { }
}
