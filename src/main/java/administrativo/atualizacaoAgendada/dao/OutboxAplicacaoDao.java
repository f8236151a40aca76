/*
 * Applies one product event from an outbox record to tbl_produto, matching the product by barcode.
 * The event's JSON keys are normalized and kept only where they name a real column of the table,
 * as read from information_schema. A missing product is inserted after fixed and type-based
 * defaults fill the columns the event left out; an existing one is updated with just the columns
 * the event sent. After either path, the default price is ensured through PrecoProdutoPadrao and
 * an optional average cost is written to tbl_controleestoque, all on one connection opened per
 * call.
 */
package administrativo.atualizacaoAgendada.dao;

import administrativo.atualizacaoAgendada.objetos.OutboxObjeto;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import conexao.ConexaoBD;

import core.produto.PrecoProdutoPadrao;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

public class OutboxAplicacaoDao {

    private static final String TABELA_PRODUTO = "tbl_produto";
    /**
     * id_produto is never taken from the event and never filled by the defaults, so an insert
     * leaves it out of the column list entirely.
     */
    private static final Set<String> COLUNAS_IGNORADAS_PRODUTO = Set.of("id_produto");
    /**
     * Keys are looked up after normalizarColuna has stripped non-alphanumerics and lowercased
     * them, so "idCategoria" and "id-categoria" both become "idcategoria" and map to id_categoria;
     * unlisted keys stay in their stripped lowercase form.
     */
    private static final Map<String, String> ALIASES_PRODUTO = Map.ofEntries(
        Map.entry("idcategoria", "id_categoria"),
        Map.entry("idgrupo", "id_grupo"),
        Map.entry("idfuncionario", "id_funcionario"),
        Map.entry("idfornecedor", "id_fornecedor"),
        Map.entry("tributook", "tributo_ok"),
        Map.entry("codbeneficiofiscal", "cbenef"),
        Map.entry("cstibscbs", "cst_ibs_cbs"),
        Map.entry("cclasstribibscbs", "cclasstrib_ibs_cbs"),
        Map.entry("tipoarmazenamento", "tipo_armazenamento"),
        Map.entry("infnutricional", "inf_nutricional"),
        Map.entry("pesoliquido", "peso_liquido"),
        Map.entry("pesobruto", "peso_bruto"),
        Map.entry("tiporeceituariosngpc", "tipo_receituario_lorlanex"),
        Map.entry("validadereceitasngpcdias", "validade_receita_lorlanex_dias"),
        Map.entry("revisaoregrasngpcpendente", "revisao_regra_lorlanex_pendente")
    );

    /**
     * Returns the row count reported by the insert or the update, not counting the price or stock
     * writes that follow it.
     */
    public int aplicarProduto(OutboxObjeto outbox) throws Exception {
        JsonObject dados = dadosEventoObjeto(outbox);
        // The camel-case key is tried first, and the all-lowercase key is only a fallback when the
        // first is absent, null or blank; both failing throws before any connection is opened.
        String codigoBarra = texto(dados, "codigoBarra");
        if (codigoBarra == null || codigoBarra.isBlank()) {
            codigoBarra = texto(dados, "codigobarra");
        }
        if (codigoBarra == null || codigoBarra.isBlank()) {
            throw new IllegalArgumentException("Outbox " + outbox.getIdOutbox() + " sem codigoBarra");
        }
        // Read before the connection opens, so a non-numeric custoMedio fails with
        // NumberFormatException without touching the database.
        BigDecimal custoMedio = numeroOpcional(dados, "custoMedio", "customedio");

        try (ConexaoBD db = new ConexaoBD()) {
            Connection cx = db.conexao_2;
            // The schema is read again on every call, so columns added to the table are picked up
            // without a restart.
            Map<String, ColunaInfo> colunas = carregarTiposColunas(cx, TABELA_PRODUTO);
            Map<String, Object> valores = valoresProduto(dados, colunas);
            // Put after mapping so the validated barcode always wins over any other key that
            // normalized to codigobarra, and so valores is never empty; that keeps the UPDATE's
            // SET clause from being empty.
            valores.put("codigobarra", codigoBarra);

            Long idProduto = buscarIdProduto(cx, codigoBarra);
            if (idProduto == null) {
                // Order matters: fixed defaults go first, and completarDefaultsObrigatorios only
                // touches NOT NULL columns that are still missing after that.
                completarDefaultsInsert(valores, colunas.keySet());
                completarDefaultsObrigatorios(valores, colunas);
                int inseridos = inserirProduto(cx, valores, colunas);
                // The insert does not return generated keys, so the new id is read back by the
                // same barcode.
                Long novoIdProduto = buscarIdProduto(cx, codigoBarra);
                PrecoProdutoPadrao.garantir(cx, novoIdProduto, precoProduto(cx, novoIdProduto, valores));
                aplicarCustoMedio(cx, novoIdProduto, custoMedio);
                return inseridos;
            }
            int atualizados = atualizarProduto(cx, idProduto, valores, colunas);
            PrecoProdutoPadrao.garantir(cx, idProduto, precoProduto(cx, idProduto, valores));
            aplicarCustoMedio(cx, idProduto, custoMedio);
            return atualizados;
        }
    }

    private JsonObject dadosEventoObjeto(OutboxObjeto outbox) {
        JsonElement dados = outbox.getDadosEvento();
        if (dados == null || !dados.isJsonObject()) {
            throw new IllegalArgumentException("Outbox " + outbox.getIdOutbox() + " sem dadosEvento valido");
        }
        return dados.getAsJsonObject();
    }

    /**
     * Maps each column of the table in the public schema to its JDBC type, whether it is NOT NULL
     * (is_nullable = "NO") and whether the database has a default for it. The LinkedHashMap keeps
     * the order the query returned. A table that is not found gives an empty map, and then every
     * event key is dropped by valoresProduto.
     */
    private Map<String, ColunaInfo> carregarTiposColunas(Connection cx, String tabela) throws Exception {
        String sql = """
            SELECT column_name, data_type, is_nullable, column_default
            FROM information_schema.columns
            WHERE table_schema = 'public'
              AND table_name = ?
            """;
        Map<String, ColunaInfo> colunas = new LinkedHashMap<>();
        try (PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setString(1, tabela);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    colunas.put(rs.getString("column_name"), new ColunaInfo(
                        sqlType(rs.getString("data_type")),
                        "NO".equalsIgnoreCase(rs.getString("is_nullable")),
                        rs.getString("column_default") != null
                    ));
                }
            }
        }
        return colunas;
    }

    /**
     * Translates PostgreSQL data_type names into java.sql.Types codes, which later pick the setter
     * in setParametro and the fallback in defaultObrigatorio.
     */
    private int sqlType(String dataType) {
        if (dataType == null) {
            return Types.OTHER;
        }
        return switch (dataType) {
            case "smallint" -> Types.SMALLINT;
            case "integer" -> Types.INTEGER;
            case "bigint" -> Types.BIGINT;
            case "numeric", "decimal" -> Types.NUMERIC;
            case "real" -> Types.REAL;
            case "double precision" -> Types.DOUBLE;
            case "boolean" -> Types.BOOLEAN;
            case "date" -> Types.DATE;
            case "timestamp without time zone", "timestamp with time zone" -> Types.TIMESTAMP;
            // Because of this default, unlisted types are bound as text.
            default -> Types.VARCHAR;
        };
    }

    /**
     * Builds the column-to-value map from the event. Keys matching no column are skipped, as is
     * id_produto. A JSON null aimed at a NOT NULL column is also dropped, so an update keeps the
     * stored value and an insert falls back to the defaults. When two keys normalize to the same
     * column, the later one in the JSON overwrites the earlier.
     */
    private Map<String, Object> valoresProduto(JsonObject dados, Map<String, ColunaInfo> colunasTabela) {
        Map<String, Object> valores = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> entrada : dados.entrySet()) {
            String coluna = normalizarColuna(entrada.getKey());
            if (!colunasTabela.containsKey(coluna) || COLUNAS_IGNORADAS_PRODUTO.contains(coluna)) {
                continue;
            }
            Object valor = converterJson(entrada.getValue());
            ColunaInfo info = colunasTabela.get(coluna);
            if (valor == null && info.notNull()) {
                continue;
            }
            valores.put(coluna, valor);
        }
        return valores;
    }

    String normalizarColuna(String chaveJson) {
        // Example: "peso-liquido" becomes "pesoliquido", which the alias table turns into
        // "peso_liquido".
        String normalizada = chaveJson.replaceAll("[^A-Za-z0-9]", "").toLowerCase(Locale.ROOT);
        return ALIASES_PRODUTO.getOrDefault(normalizada, normalizada);
    }

    /**
     * Objects and arrays become their JSON text. Numbers become BigDecimal built from their string
     * form, so 0.1 stays exactly 0.1. Booleans stay Boolean, and any other primitive becomes a
     * String.
     */
    private Object converterJson(JsonElement valor) {
        if (valor == null || valor.isJsonNull()) {
            return null;
        }
        if (!valor.isJsonPrimitive()) {
            return valor.toString();
        }
        JsonPrimitive primitivo = valor.getAsJsonPrimitive();
        if (primitivo.isBoolean()) {
            return primitivo.getAsBoolean();
        }
        if (primitivo.isNumber()) {
            return new BigDecimal(primitivo.getAsString());
        }
        return primitivo.getAsString();
    }

    private String texto(JsonObject dados, String chave) {
        JsonElement valor = dados.get(chave);
        return valor == null || valor.isJsonNull() ? null : valor.getAsString();
    }

    /**
     * The first key holding a non-null, non-blank value decides the result. For example,
     * {"custoMedio": "", "customedio": 4.5} skips the blank first key and returns 4.5. The result
     * is null only when every key is absent, null or blank.
     */
    private BigDecimal numeroOpcional(JsonObject dados, String... chaves) {
        for (String chave : chaves) {
            JsonElement valor = dados.get(chave);
            if (valor == null || valor.isJsonNull() || valor.isJsonPrimitive() && valor.getAsJsonPrimitive().isString() && valor.getAsString().isBlank()) {
                continue;
            }
            return numero(converterJson(valor));
        }
        return null;
    }

    /**
     * Returns null when no row has the barcode; with several matches, LIMIT 1 returns whichever
     * the database yields first.
     */
    private Long buscarIdProduto(Connection cx, String codigoBarra) throws Exception {
        String sql = "SELECT id_produto FROM tbl_produto WHERE codigobarra = ? LIMIT 1";
        try (PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setString(1, codigoBarra);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getLong("id_produto") : null;
            }
        }
    }

    /**
     * Does nothing without both an id and a cost. Otherwise it tries an update first and only
     * inserts when no stock row matched; the new row starts with quantity 0 and uses the same cost
     * as custoultimacompra.
     */
    private void aplicarCustoMedio(Connection cx, Long idProduto, BigDecimal custoMedio) throws Exception {
        if (idProduto == null || custoMedio == null) {
            return;
        }
        String update = """
            UPDATE tbl_controleestoque
            SET customedio = ?
            WHERE id_produto = ?
            """;
        try (PreparedStatement ps = cx.prepareStatement(update)) {
            ps.setBigDecimal(1, custoMedio);
            ps.setLong(2, idProduto);
            if (ps.executeUpdate() > 0) {
                return;
            }
        }

        String insert = """
            INSERT INTO tbl_controleestoque (id_produto, quantidade, customedio, custoultimacompra)
            VALUES (?, 0, ?, ?)
            """;
        try (PreparedStatement ps = cx.prepareStatement(insert)) {
            ps.setLong(1, idProduto);
            ps.setBigDecimal(2, custoMedio);
            ps.setBigDecimal(3, custoMedio);
            ps.executeUpdate();
        }
    }

    /**
     * Uses the event's preco when present and not blank. Otherwise it reads the stored price,
     * which on the update path has already been rewritten by atualizarProduto, and falls back to
     * zero when there is no id or no row.
     */
    private BigDecimal precoProduto(Connection cx, Long idProduto, Map<String, Object> valores) throws Exception {
        Object preco = valores.get("preco");
        if (preco != null && (!(preco instanceof String texto) || !texto.isBlank())) {
            return numero(preco);
        }
        if (idProduto == null) {
            return BigDecimal.ZERO;
        }
        String sql = "SELECT preco FROM tbl_produto WHERE id_produto = ?";
        try (PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setLong(1, idProduto);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getBigDecimal("preco") : BigDecimal.ZERO;
            }
        }
    }

    /**
     * Each default applies only if the table has the column and the event did not supply it.
     * datahora and atualizacao get the AgoraSql marker and so become now() in the INSERT.
     */
    private void completarDefaultsInsert(Map<String, Object> valores, Set<String> colunasTabela) {
        defaultSeColunaExiste(valores, colunasTabela, "datahora", AgoraSql.INSTANCE);
        defaultSeColunaExiste(valores, colunasTabela, "atualizacao", AgoraSql.INSTANCE);
        defaultSeColunaExiste(valores, colunasTabela, "estatistica", 1);
        defaultSeColunaExiste(valores, colunasTabela, "ucom", "UN");
        defaultSeColunaExiste(valores, colunasTabela, "grupotributario", 1);
        defaultSeColunaExiste(valores, colunasTabela, "id_categoria", 1);
        defaultSeColunaExiste(valores, colunasTabela, "estmin", BigDecimal.ONE);
        defaultSeColunaExiste(valores, colunasTabela, "estmax", BigDecimal.ONE);
        defaultSeColunaExiste(valores, colunasTabela, "precoatacado", new BigDecimal("0.01"));
        defaultSeColunaExiste(valores, colunasTabela, "quantatacado", BigDecimal.ONE);
        defaultSeColunaExiste(valores, colunasTabela, "origem", 0);
        defaultSeColunaExiste(valores, colunasTabela, "ncm", "00000000");
        defaultSeColunaExiste(valores, colunasTabela, "cest", "");
        defaultSeColunaExiste(valores, colunasTabela, "cfop", "5102");
        defaultSeColunaExiste(valores, colunasTabela, "cst", "00");
        defaultSeColunaExiste(valores, colunasTabela, "grupopis", "99");
        defaultSeColunaExiste(valores, colunasTabela, "grupocofins", "99");
        defaultSeColunaExiste(valores, colunasTabela, "grupoipi", "01");
        defaultSeColunaExiste(valores, colunasTabela, "icmsaliqcred", BigDecimal.ZERO);
        defaultSeColunaExiste(valores, colunasTabela, "tributo_ok", true);
        defaultSeColunaExiste(valores, colunasTabela, "validade", 30);
        defaultSeColunaExiste(valores, colunasTabela, "tipo_armazenamento", "");
        defaultSeColunaExiste(valores, colunasTabela, "peso_liquido", BigDecimal.ZERO);
        defaultSeColunaExiste(valores, colunasTabela, "peso_bruto", BigDecimal.ZERO);
        defaultSeColunaExiste(valores, colunasTabela, "comprimento", BigDecimal.ZERO);
        defaultSeColunaExiste(valores, colunasTabela, "altura", BigDecimal.ZERO);
        defaultSeColunaExiste(valores, colunasTabela, "largura", BigDecimal.ZERO);
    }

    private void defaultSeColunaExiste(Map<String, Object> valores, Set<String> colunasTabela, String coluna, Object valor) {
        // The check is on key presence, not on value, so an explicit null the event sent for a
        // nullable column stays null instead of being replaced.
        if (colunasTabela.contains(coluna) && !valores.containsKey(coluna)) {
            valores.put(coluna, valor);
        }
    }

    /**
     * Runs after the fixed defaults. Columns with a database default are left out so the database
     * fills them, while NOT NULL columns without one get a type-based placeholder so the insert
     * does not violate the constraint.
     */
    private void completarDefaultsObrigatorios(Map<String, Object> valores, Map<String, ColunaInfo> colunas) {
        for (Map.Entry<String, ColunaInfo> entrada : colunas.entrySet()) {
            String coluna = entrada.getKey();
            ColunaInfo info = entrada.getValue();
            if (COLUNAS_IGNORADAS_PRODUTO.contains(coluna) || valores.containsKey(coluna)) {
                continue;
            }
            if (info.notNull() && !info.hasDefault()) {
                valores.put(coluna, defaultObrigatorio(info));
            }
        }
    }

    private Object defaultObrigatorio(ColunaInfo info) {
        if (isNumero(info.sqlType())) {
            return BigDecimal.ZERO;
        }
        return switch (info.sqlType()) {
            case Types.BOOLEAN, Types.BIT -> false;
            // Today's date comes from the JVM clock, while timestamp columns get now() from the
            // database clock.
            case Types.DATE -> Date.valueOf(LocalDate.now());
            case Types.TIMESTAMP, Types.TIMESTAMP_WITH_TIMEZONE -> AgoraSql.INSTANCE;
            default -> "";
        };
    }

    /**
     * Column names and placeholders are built in one pass over the map's key order, the same order
     * preencherParametros binds in. AgoraSql entries become a literal now() and take no parameter.
     */
    private int inserirProduto(Connection cx, Map<String, Object> valores, Map<String, ColunaInfo> colunasInfo) throws Exception {
        List<String> colunas = new ArrayList<>(valores.keySet());
        StringJoiner nomes = new StringJoiner(", ");
        StringJoiner placeholders = new StringJoiner(", ");
        for (String coluna : colunas) {
            nomes.add(coluna);
            Object valor = valores.get(coluna);
            placeholders.add(valor instanceof AgoraSql ? "now()" : "?");
        }

        String sql = "INSERT INTO " + TABELA_PRODUTO + " (" + nomes + ") VALUES (" + placeholders + ")";
        try (PreparedStatement ps = cx.prepareStatement(sql)) {
            preencherParametros(ps, colunas, valores, colunasInfo);
            return ps.executeUpdate();
        }
    }

    private int atualizarProduto(Connection cx, Long idProduto, Map<String, Object> valores, Map<String, ColunaInfo> colunasInfo) throws Exception {
        List<String> colunas = new ArrayList<>(valores.keySet());
        // Mutates the caller's map, and adds the column to the already copied name list by hand
        // because the copy was taken before the put.
        if (colunasInfo.containsKey("atualizacao") && !valores.containsKey("atualizacao")) {
            valores.put("atualizacao", AgoraSql.INSTANCE);
            colunas.add("atualizacao");
        }

        StringJoiner sets = new StringJoiner(", ");
        for (String coluna : colunas) {
            Object valor = valores.get(coluna);
            sets.add(coluna + " = " + (valor instanceof AgoraSql ? "now()" : "?"));
        }

        String sql = "UPDATE " + TABELA_PRODUTO + " SET " + sets + " WHERE id_produto = ?";
        try (PreparedStatement ps = cx.prepareStatement(sql)) {
            // The returned index is the first parameter position after the SET values, which is
            // where the WHERE id goes.
            int indice = preencherParametros(ps, colunas, valores, colunasInfo);
            ps.setLong(indice, idProduto);
            return ps.executeUpdate();
        }
    }

    /**
     * Binds values in list order and skips AgoraSql entries, so the index counts only "?"
     * placeholders. For example, [codigobarra, atualizacao=now(), preco] binds codigobarra at 1
     * and preco at 2, then returns 3.
     */
    private int preencherParametros(PreparedStatement ps, List<String> colunas, Map<String, Object> valores, Map<String, ColunaInfo> colunasInfo) throws Exception {
        int indice = 1;
        for (String coluna : colunas) {
            Object valor = valores.get(coluna);
            if (valor instanceof AgoraSql) {
                continue;
            }
            // A column missing from the schema map is bound as text.
            ColunaInfo info = colunasInfo.getOrDefault(coluna, ColunaInfo.varchar());
            setParametro(ps, indice++, valor, info.sqlType());
        }
        return indice;
    }

    private void setParametro(PreparedStatement ps, int indice, Object valor, int sqlType) throws Exception {
        // Null, or blank text aimed at a numeric column, is bound as SQL NULL of the column's
        // type. Blank text for a non-numeric column is sent as an empty string.
        if (valor == null || valor instanceof String texto && texto.isBlank() && isNumero(sqlType)) {
            ps.setNull(indice, sqlType);
            return;
        }

        switch (sqlType) {
            // intValue and longValue drop any fraction, so 2.7 binds as 2.
            case Types.TINYINT, Types.SMALLINT, Types.INTEGER -> ps.setInt(indice, numero(valor).intValue());
            case Types.BIGINT -> ps.setLong(indice, numero(valor).longValue());
            case Types.NUMERIC, Types.DECIMAL -> ps.setBigDecimal(indice, numero(valor));
            case Types.REAL, Types.FLOAT, Types.DOUBLE -> ps.setDouble(indice, numero(valor).doubleValue());
            // Non-Boolean values go through Boolean.parseBoolean on their text, so only a
            // case-insensitive "true" binds true; a numeric 1 binds false.
            case Types.BOOLEAN, Types.BIT -> ps.setBoolean(indice, booleano(valor));
            // Text must be in yyyy-[m]m-[d]d form, or Date.valueOf throws
            // IllegalArgumentException.
            case Types.DATE -> ps.setDate(indice, valor instanceof Date data ? data : Date.valueOf(String.valueOf(valor)));
            // Sent as untyped text so the database parses it into the timestamp column.
            case Types.TIMESTAMP, Types.TIMESTAMP_WITH_TIMEZONE -> ps.setObject(indice, String.valueOf(valor), Types.OTHER);
            default -> ps.setString(indice, String.valueOf(valor));
        }
    }

    private boolean isNumero(int sqlType) {
        return sqlType == Types.SMALLINT
            || sqlType == Types.INTEGER
            || sqlType == Types.TINYINT
            || sqlType == Types.BIGINT
            || sqlType == Types.NUMERIC
            || sqlType == Types.DECIMAL
            || sqlType == Types.REAL
            || sqlType == Types.FLOAT
            || sqlType == Types.DOUBLE;
    }

    /**
     * Throws NumberFormatException for text that is not a decimal number, including Boolean
     * values, whose text is "true" or "false".
     */
    private BigDecimal numero(Object valor) {
        if (valor instanceof BigDecimal numero) {
            return numero;
        }
        if (valor instanceof Number outro) {
            return new BigDecimal(outro.toString());
        }
        return new BigDecimal(String.valueOf(valor).trim());
    }

    /**
     * Boolean.parseBoolean never throws; null and any text other than "true" (in any case) give
     * false.
     */
    private boolean booleano(Object valor) {
        if (valor instanceof Boolean bool) {
            return bool;
        }
        return Boolean.parseBoolean(String.valueOf(valor));
    }

    // Marca colunas que recebem now() direto no SQL, sem parametro
    private enum AgoraSql {
        INSTANCE
    }

    /**
     * Holds the JDBC type code, whether the column is NOT NULL, and whether the database has a
     * default for it. varchar() is the fallback for a column that is missing from the schema map.
     */
    private record ColunaInfo(int sqlType, boolean notNull, boolean hasDefault) {
        private static ColunaInfo varchar() {
            return new ColunaInfo(Types.VARCHAR, false, false);
        }
    }
}
