/*
 * Enqueues an initial load of the products that have a non-blank barcode into multi_outbox as
 * 'NOVO' events for one group and origin system, all inside a single transaction. gerarProdutos
 * takes a transaction-scoped advisory lock before doing anything else. It stops if a
 * multi_carga_inicial marker already exists, or adopts an earlier outbox load when that load
 * covers every such barcode. Otherwise it reads the products joined to their average cost,
 * validates each row's LORLANEX fields, serializes the row to JSON and inserts one event per row.
 * The marker row commits or rolls back together with the events.
 */
package administrativo.atualizacaoAgendada.dao;

import com.google.gson.Gson;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import conexao.ConexaoBD;

import core.lorlanex.RegraReceituarioLorlanex;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

public class OutboxCargaInicialProdutoDao {

    /**
     * Shared by the insert loop, which serializes each payload, and by put, which converts single
     * column values into JSON trees.
     */
    private final Gson gson = new Gson();

    /**
     * Returns the number of events inserted, or 0 when the load is skipped because a marker exists
     * or an earlier load is reused. Both arguments are checked before any connection is opened, so
     * idGrupo 0 or a blank idSistema fails without touching the database. idSistema is trimmed
     * before every query, so " A1 " and "A1" count as the same origin.
     */
    public int gerarProdutos(String idSistema, Integer idGrupo) throws Exception {
        if (idSistema == null || idSistema.isBlank()) {
            throw new IllegalArgumentException("idSistema nao encontrado para carga inicial de produtos");
        }
        if (idGrupo == null || idGrupo <= 0) {
            throw new IllegalArgumentException("idGrupo nao encontrado para carga inicial de produtos");
        }

        // The LEFT JOIN keeps products that have no stock-control row; their customedio is SQL
        // NULL and ends up as JSON null. ORDER BY makes events insert in id_produto order.
        String select = "SELECT p.*, ce.customedio AS customedio\n"
                + "FROM public.tbl_produto p\n"
                + "LEFT JOIN public.tbl_controleestoque ce ON ce.id_produto = p.id_produto\n"
                + "WHERE p.codigobarra IS NOT NULL\n"
                + "  AND btrim(p.codigobarra) <> ''\n"
                + "ORDER BY p.id_produto\n";
        // Event type, entity type and destination mode are literals. The five parameters are a new
        // UUID cast to uuid, the JSON payload cast to jsonb, a null destinos array, the group and
        // the trimmed origin.
        String insert = "INSERT INTO public.multi_outbox (\n"
                + "    entidade_uuid,\n"
                + "    tipo_evento,\n"
                + "    tipo_entidade,\n"
                + "    dados_evento,\n"
                + "    destino_modo,\n"
                + "    destinos,\n"
                + "    id_grupo,\n"
                + "    id_sistema_origem\n"
                + ") VALUES (?::uuid, 'NOVO', 'tbl_produto', ?::jsonb, 'TODAS', ?, ?, ?)\n";

        int gerados = 0;
        try (ConexaoBD db = new ConexaoBD()) {
            Connection cx = db.conexao_2;
            // Saved so the finally block can return the connection to its previous mode on every
            // exit path, including the early returns.
            boolean autoCommitAnterior = cx.getAutoCommit();
            // Holds the exception being rethrown, so a later failure to restore auto-commit is
            // attached to it as suppressed instead of hiding it.
            Exception falha = null;
            try {
                cx.setAutoCommit(false);
                // The lock must come before the marker check. Otherwise two concurrent callers
                // could both see no marker and both enqueue the whole catalogue. The second caller
                // waits until the first commits, then finds the marker.
                bloquearPreparacao(cx);
                if (cargaJaPreparada(cx)) {
                    // Nothing was written; the commit only ends the transaction, which releases
                    // the advisory lock.
                    cx.commit();
                    return 0;
                }
                // When an earlier load is reused, the marker is still written, so later calls stop
                // at cargaJaPreparada without running the coverage query again.
                if (reaproveitarCargaAnterior(cx, idSistema.trim())) {
                    registrarPreparacao(cx);
                    cx.commit();
                    return 0;
                }
                try (PreparedStatement psSelect = cx.prepareStatement(select);
                        PreparedStatement psInsert = cx.prepareStatement(insert);
                        ResultSet rs = psSelect.executeQuery()) {
                    // Read once from the metadata and passed to every row, so columns absent from
                    // the table become JSON null instead of causing driver errors.
                    Set<String> colunas = colunas(rs);
                    // Any product failing the LORLANEX validation throws here, and the whole batch is
                    // rolled back, so no partial load is left in the outbox.
                    while (rs.next()) {
                        JsonObject dados = produtoJson(rs, colunas);
                        psInsert.setString(1, UUID.randomUUID().toString());
                        psInsert.setString(2, gson.toJson(dados));
                        psInsert.setNull(3, java.sql.Types.ARRAY);
                        psInsert.setInt(4, idGrupo);
                        psInsert.setString(5, idSistema.trim());
                        // Adds the affected-row count of each single-row insert. For example, 3
                        // barcoded products give gerados = 3.
                        gerados += psInsert.executeUpdate();
                    }
                }
                // The marker is written after the last event and before the commit, so it becomes
                // visible only together with a complete load.
                registrarPreparacao(cx);
                cx.commit();
            } catch (Exception ex) {
                falha = ex;
                try {
                    cx.rollback();
                } catch (SQLException rollbackErro) {
                    ex.addSuppressed(rollbackErro);
                }
                throw ex;
            } finally {
                try {
                    // If restoring the mode fails after a successful commit, that SQLException
                    // propagates even though the events are already stored.
                    cx.setAutoCommit(autoCommitAnterior);
                } catch (SQLException restauracaoErro) {
                    if (falha == null) {
                        throw restauracaoErro;
                    }
                    falha.addSuppressed(restauracaoErro);
                }
            }
        }
        return gerados;
    }

    // Lock de transacao que serializa preparacoes concorrentes da carga
    private void bloquearPreparacao(Connection cx) throws SQLException {
        try (PreparedStatement ps = cx.prepareStatement(
                "SELECT pg_advisory_xact_lock(1095520833, 2)")) {
            ps.execute();
        }
    }

    /**
     * Only checks that a row exists for the entity; the origin value is ignored.
     */
    private boolean cargaJaPreparada(Connection cx) throws SQLException {
        try (PreparedStatement ps = cx.prepareStatement(
                "SELECT 1 FROM public.multi_carga_inicial WHERE tipo_entidade = 'tbl_produto'");
                ResultSet rs = ps.executeQuery()) {
            return rs.next();
        }
    }

    /**
     * ON CONFLICT DO NOTHING makes a repeated marker insert harmless. It depends on a unique
     * constraint on tipo_entidade, which that clause requires.
     */
    private void registrarPreparacao(Connection cx) throws SQLException {
        try (PreparedStatement ps = cx.prepareStatement(
                "INSERT INTO public.multi_carga_inicial (tipo_entidade, origem)\n"
                + "VALUES ('tbl_produto', 'PREPARADA')\n"
                + "ON CONFLICT (tipo_entidade) DO NOTHING\n")) {
            ps.executeUpdate();
        }
    }

    /**
     * Returns true only when this origin has pending NOVO product events and every non-blank
     * barcode in tbl_produto matches one of them. It throws when pending events leave gaps, or
     * when there are none but ENVIO history exists, because re-enqueuing could duplicate products
     * already sent. It returns false only when this origin has neither outbox events nor history.
     * Example: 10 barcoded products with 10 matching events gives true; 9 matching gives the
     * exception.
     */
    private boolean reaproveitarCargaAnterior(
            Connection cx, String idSistema) throws SQLException {
        // Reads the barcode under either key spelling: codigoBarra, which produtoJson writes, or
        // codigobarra. The match against p.codigobarra compares exact strings.
        String sql = "WITH pendentes AS (\n"
                + "    SELECT COALESCE(dados_evento->>'codigoBarra', dados_evento->>'codigobarra') AS codigo\n"
                + "    FROM public.multi_outbox\n"
                + "    WHERE tipo_entidade = 'tbl_produto' AND tipo_evento = 'NOVO'\n"
                + "      AND id_sistema_origem = ?\n"
                + ")\n"
                + "SELECT EXISTS (SELECT 1 FROM pendentes) AS tem_pendentes,\n"
                + "       EXISTS (\n"
                + "           SELECT 1 FROM public.tbl_produto p\n"
                + "           WHERE p.codigobarra IS NOT NULL AND btrim(p.codigobarra) <> ''\n"
                + "             AND NOT EXISTS (SELECT 1 FROM pendentes e WHERE e.codigo = p.codigobarra)\n"
                + "       ) AS faltam_produtos,\n"
                + "       EXISTS (\n"
                + "           SELECT 1 FROM public.multi_evento_historico\n"
                + "           WHERE tipo_entidade = 'tbl_produto' AND direcao = 'ENVIO'\n"
                + "             AND id_sistema_origem = ?\n"
                + "       ) AS tem_historico\n";
        try (PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setString(1, idSistema);
            ps.setString(2, idSistema);
            try (ResultSet rs = ps.executeQuery()) {
                // A SELECT of EXISTS expressions without FROM yields one row, so a missing row is
                // reported as an error rather than read as 'no earlier load'.
                if (!rs.next()) {
                    throw new SQLException("Nao foi possivel verificar a carga anterior de produtos.");
                }
                boolean pendentes = rs.getBoolean("tem_pendentes");
                // faltam_produtos is false when every barcoded product has a pending event, so the
                // earlier load is complete.
                if (pendentes && !rs.getBoolean("faltam_produtos")) {
                    return true;
                }
                if (pendentes || rs.getBoolean("tem_historico")) {
                    throw new SQLException(
                            "Carga anterior de produtos sem controle de preparacao e sem cobertura completa "
                            + "na fila. Confira a carga ja enviada antes de continuar; nenhum produto foi reenfileirado.");
                }
                return false;
            }
        }
    }

    /**
     * Validation runs first, so an invalid row throws before any JSON is built. Every key below is
     * always present in the result; it is null when the column is missing or SQL NULL. tiposngpc
     * and classesngpc are exported under the keys tipoLorlanex and classeLorlanex.
     */
    JsonObject produtoJson(ResultSet rs, Set<String> colunas) throws Exception {
        validarRegraLorlanex(rs, colunas);
        JsonObject json = new JsonObject();

        put(json, rs, colunas, "codigoBarra", "codigobarra");
        put(json, rs, colunas, "codigoFabricante", "codigofabricante");
        put(json, rs, colunas, "grupoProduto", "grupoproduto");
        put(json, rs, colunas, "caracteristicaProduto", "caracteristicaproduto");
        put(json, rs, colunas, "fabricante", "fabricante");
        put(json, rs, colunas, "descricao", "descricao");
        put(json, rs, colunas, "localizacao", "localizacao");
        put(json, rs, colunas, "validade", "validade");
        put(json, rs, colunas, "tipoArmazenamento", "tipo_armazenamento");
        put(json, rs, colunas, "pesoLiquido", "peso_liquido");
        put(json, rs, colunas, "pesoBruto", "peso_bruto");
        put(json, rs, colunas, "comprimento", "comprimento");
        put(json, rs, colunas, "altura", "altura");
        put(json, rs, colunas, "largura", "largura");
        put(json, rs, colunas, "precoAtacado", "precoatacado");
        put(json, rs, colunas, "quantAtacado", "quantatacado");
        put(json, rs, colunas, "preco", "preco");
        put(json, rs, colunas, "custoMedio", "customedio");
        put(json, rs, colunas, "estMin", "estmin");
        put(json, rs, colunas, "estMax", "estmax");
        put(json, rs, colunas, "comissao", "comissao");
        put(json, rs, colunas, "margem", "margem");
        put(json, rs, colunas, "ucom", "ucom");
        put(json, rs, colunas, "aplicacao", "aplicacao");
        put(json, rs, colunas, "infNutricional", "inf_nutricional");
        put(json, rs, colunas, "lote", "lote");
        put(json, rs, colunas, "balanca", "balanca");
        put(json, rs, colunas, "atacado", "atacado");
        put(json, rs, colunas, "tipoLorlanex", "tiposngpc");
        put(json, rs, colunas, "classeLorlanex", "classesngpc");
        put(json, rs, colunas, "tipoReceituarioLorlanex", "tipo_receituario_lorlanex");
        put(json, rs, colunas, "validadeReceitaLorlanexDias", "validade_receita_lorlanex_dias");
        put(json, rs, colunas, "revisaoRegraLorlanexPendente", "revisao_regra_lorlanex_pendente");
        put(json, rs, colunas, "codAnvisa", "codanvisa");
        put(json, rs, colunas, "anp", "anp");
        put(json, rs, colunas, "descAnp", "descanp");
        put(json, rs, colunas, "txServico", "txservico");
        put(json, rs, colunas, "cbenef", "cbenef");
        put(json, rs, colunas, "cstIbsCbs", "cst_ibs_cbs");
        put(json, rs, colunas, "cclassTribIbsCbs", "cclasstrib_ibs_cbs");
        put(json, rs, colunas, "ncm", "ncm");
        put(json, rs, colunas, "cfop", "cfop");
        put(json, rs, colunas, "origem", "origem");
        put(json, rs, colunas, "cest", "cest");
        put(json, rs, colunas, "cst", "cst");
        put(json, rs, colunas, "icmsAliq", "icmsaliq");
        put(json, rs, colunas, "icmsAliqCred", "icmsaliqcred");
        put(json, rs, colunas, "icmsAliqSt", "icmsaliqst");
        put(json, rs, colunas, "icmsMvaSt", "icmsmvast");
        put(json, rs, colunas, "icmsModBc", "icmsmodbc");
        put(json, rs, colunas, "icmsRedBc", "icmsredbc");
        put(json, rs, colunas, "icmsRedBcSt", "icmsredbcst");
        put(json, rs, colunas, "icmsTaxaRedBc", "icmstaxaredbc");
        put(json, rs, colunas, "grupoPis", "grupopis");
        put(json, rs, colunas, "pisAliq", "pisaliq");
        put(json, rs, colunas, "pisAliqReais", "pisaliqreais");
        put(json, rs, colunas, "grupoCofins", "grupocofins");
        put(json, rs, colunas, "cofinsAliq", "cofinsaliq");
        put(json, rs, colunas, "cofinsAliqReais", "cofinsaliqreais");
        put(json, rs, colunas, "grupoIpi", "grupoipi");
        put(json, rs, colunas, "ipiAliq", "ipialiq");
        put(json, rs, colunas, "ipiAliqReais", "ipialiqreais");
        return json;
    }

    /**
     * Rejects a product unless all five LORLANEX columns are present, class is 0 to 2, type is 0 or
     * 1, and the review flag is a non-null boolean. The remaining consistency checks are delegated
     * to RegraReceituarioLorlanex, whose IllegalArgumentException is rethrown as SQLException.
     */
    static void validarRegraLorlanex(ResultSet rs, Set<String> colunas) throws SQLException {
        // Checked before any read, so a missing column produces this dedicated message instead of
        // a driver error from getObject.
        exigirColunasLorlanex(colunas);
        int classe = lerInteiroObrigatorio(rs, "classesngpc");
        int tipoProduto = lerInteiroObrigatorio(rs, "tiposngpc");
        if (classe < 0 || classe > 2) {
            throw new SQLException("Produto da carga inicial com classe LORLANEX fora do dominio 0, 1 ou 2.");
        }
        if (tipoProduto < 0 || tipoProduto > 1) {
            throw new SQLException("Produto da carga inicial com tipo LORLANEX fora do dominio 0 ou 1.");
        }
        // These two may be null at this point; whether null is accepted is left to the
        // RegraReceituarioLorlanex constructor.
        Integer tipoReceituario = lerInteiroOpcional(rs, "tipo_receituario_lorlanex");
        Integer validadeDias = lerInteiroOpcional(rs, "validade_receita_lorlanex_dias");
        Object pendenteValor = rs.getObject("revisao_regra_lorlanex_pendente");
        // instanceof also rejects null, so both SQL NULL and non-boolean values such as integers
        // fail.
        if (!(pendenteValor instanceof Boolean)) {
            throw new SQLException("Produto da carga inicial sem estado explicito de revisao da regra LORLANEX.");
        }
        try {
            // Constructed only for the checks its constructor performs; the instance is not kept.
            new RegraReceituarioLorlanex(
                    classe,
                    tipoProduto,
                    tipoReceituario,
                    validadeDias,
                    (Boolean) pendenteValor);
        } catch (IllegalArgumentException ex) {
            throw new SQLException("Produto da carga inicial com regra de receituario LORLANEX inconsistente: "
                    + ex.getMessage(), ex);
        }
    }

    private static void exigirColunasLorlanex(Set<String> colunas) throws SQLException {
        // The names are lower case, matching the lower-cased labels built by colunas, so the check
        // works whatever case the driver reports.
        Set<String> obrigatorias = Set.of(
            "classesngpc",
            "tiposngpc",
            "tipo_receituario_lorlanex",
            "validade_receita_lorlanex_dias",
            "revisao_regra_lorlanex_pendente");
        if (!colunas.containsAll(obrigatorias)) {
            throw new SQLException("Estrutura da carga inicial sem todas as colunas obrigatorias da regra LORLANEX.");
        }
    }

    private static int lerInteiroObrigatorio(ResultSet rs, String coluna) throws SQLException {
        // Turns SQL NULL into an error that names the column, because class and type have no
        // default.
        Integer valor = lerInteiroOpcional(rs, coluna);
        if (valor == null) {
            throw new SQLException("Produto da carga inicial com " + coluna + " nulo; sincronizacao bloqueada.");
        }
        return valor;
    }

    /**
     * Accepts any Number whose value is whole and fits in int. For example, 2 or 2.0 gives 2; 2.5
     * fails the rint test; NaN and infinity fail isFinite; 3e9 exceeds Integer.MAX_VALUE. A string
     * such as "2" is rejected as non-numeric.
     */
    private static Integer lerInteiroOpcional(ResultSet rs, String coluna) throws SQLException {
        Object valor = rs.getObject(coluna);
        if (valor == null) {
            return null;
        }
        if (!(valor instanceof Number)) {
            throw new SQLException("Produto da carga inicial com " + coluna + " nao numerico.");
        }
        double decimal = ((Number) valor).doubleValue();
        if (!Double.isFinite(decimal) || decimal != Math.rint(decimal)
                || decimal < Integer.MIN_VALUE || decimal > Integer.MAX_VALUE) {
            throw new SQLException("Produto da carga inicial com " + coluna + " nao inteiro.");
        }
        return (int) decimal;
    }

    /**
     * Uses labels rather than names, so the customedio alias from the join appears under that
     * name. A duplicate label collapses into a single set entry.
     */
    private Set<String> colunas(ResultSet rs) throws Exception {
        ResultSetMetaData meta = rs.getMetaData();
        Set<String> colunas = new HashSet<>();
        for (int i = 1; i <= meta.getColumnCount(); i++) {
            colunas.add(meta.getColumnLabel(i).toLowerCase(Locale.ROOT));
        }
        return colunas;
    }

    /**
     * A missing column and SQL NULL both produce JsonNull. Any other value goes through Gson's
     * default conversion for its runtime type, so numbers stay JSON numbers, strings stay strings
     * and booleans stay booleans.
     */
    private void put(JsonObject json, ResultSet rs, Set<String> colunas, String chaveJson, String colunaBanco)
            throws Exception {
        if (!colunas.contains(colunaBanco)) {
            json.add(chaveJson, JsonNull.INSTANCE);
            return;
        }
        Object valor = rs.getObject(colunaBanco);
        if (valor == null) {
            json.add(chaveJson, JsonNull.INSTANCE);
        } else {
            json.add(chaveJson, gson.toJsonTree(valor));
        }
    }
}
