/*
 * Reads tax rules, the company's activation flags and each product's CST/cClassTrib classification
 * from a relational database through one caller-owned JDBC connection. Each method prepares its
 * statement, binds parameters in placeholder order and closes the statement and result set before
 * it returns. Rule rows from both rule queries are turned into RegraTributariaRtc objects by the
 * shared mapper. Nullable integers are written and read through two helpers, so SQL NULL never
 * turns into zero.
 */
package fiscal.nfe.documento.tributacao.cadastro;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

public final class RegraTributariaRtcRepository implements FonteRegraTributariaRtc {

    /**
     * coalesce supplies the defaults for null columns: inactive, and rule required. Only the first
     * row returned is read, and the query has no ORDER BY.
     */
    static final String SQL_CONFIGURACAO = """
            SELECT coalesce(rtc_ativo, false) AS rtc_ativo,
                   coalesce(rtc_exigir_regra, true) AS rtc_exigir_regra
              FROM public.tbl_dadosdaempresa
             LIMIT 1
            """;

    /**
     * A null rule column acts as a wildcard. A non-null column must equal the bound value, and
     * because comparing with NULL is never true in SQL, a null context value matches only rules
     * whose column is null. CST and cClassTrib have no wildcard and must match exactly.
     */
    static final String SQL_REGRAS = """
            SELECT id_regra, descricao, prioridade,
                   id_produto, ncm, cest, codigo_anp, uf, crt, cfop, modelo_documento,
                   vigencia_inicio, vigencia_fim,
                   tipo_tributacao, grupo_monofasico,
                   cst_ibs_cbs, cclasstrib_ibs_cbs,
                   aliquota_ibs_uf, aliquota_ibs_municipio, aliquota_cbs,
                   percentual_reducao_ibs_uf, percentual_reducao_ibs_municipio,
                   percentual_reducao_cbs,
                   aliquota_ad_rem_ibs, aliquota_ad_rem_cbs,
                   percentual_diferimento_ibs, percentual_diferimento_cbs,
                   cst_is, cclasstrib_is, aliquota_is
              FROM public.tbl_regra_tributaria_rtc
             WHERE ativo
               AND vigencia_inicio <= ?
               AND (vigencia_fim IS NULL OR vigencia_fim >= ?)
               AND (id_produto IS NULL OR id_produto = ?)
               AND (ncm IS NULL OR ncm = ?)
               AND (cest IS NULL OR cest = ?)
               AND (codigo_anp IS NULL OR codigo_anp = ?)
               AND (uf IS NULL OR uf = ?)
               AND (crt IS NULL OR crt = ?)
               AND (cfop IS NULL OR cfop = ?)
               AND (modelo_documento IS NULL OR modelo_documento = ?)
               AND cst_ibs_cbs = ?
               AND cclasstrib_ibs_cbs = ?
            """;

    /**
     * Looks up a product by its id. A missing row is reported as an empty Optional by
     * classificacaoProduto.
     */
    static final String SQL_CLASSIFICACAO_PRODUTO = """
            SELECT cst_ibs_cbs, cclasstrib_ibs_cbs
              FROM public.tbl_produto
             WHERE id_produto = ?
            """;

    /**
     * Same columns and date window as SQL_REGRAS but with no scope filter, so it returns every
     * active rule in force on the date.
     */
    static final String SQL_REGRAS_VIGENTES = """
            SELECT id_regra, descricao, prioridade,
                   id_produto, ncm, cest, codigo_anp, uf, crt, cfop, modelo_documento,
                   vigencia_inicio, vigencia_fim,
                   tipo_tributacao, grupo_monofasico,
                   cst_ibs_cbs, cclasstrib_ibs_cbs,
                   aliquota_ibs_uf, aliquota_ibs_municipio, aliquota_cbs,
                   percentual_reducao_ibs_uf, percentual_reducao_ibs_municipio,
                   percentual_reducao_cbs,
                   aliquota_ad_rem_ibs, aliquota_ad_rem_cbs,
                   percentual_diferimento_ibs, percentual_diferimento_cbs,
                   cst_is, cclasstrib_is, aliquota_is
              FROM public.tbl_regra_tributaria_rtc
             WHERE ativo
               AND vigencia_inicio <= ?
               AND (vigencia_fim IS NULL OR vigencia_fim >= ?)
            """;

    /**
     * The connection is never closed here; its owner controls its lifetime and transactions.
     */
    private final Connection connection;

    public RegraTributariaRtcRepository(Connection connection) {
        this.connection = Objects.requireNonNull(connection, "Conexao RTC nao informada.");
    }

    @Override
    public ConfiguracaoRtc configuracao() throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement(SQL_CONFIGURACAO);
             ResultSet rs = ps.executeQuery()) {
            // An empty company table yields the DESATIVADA constant rather than an error.
            if (!rs.next()) {
                return ConfiguracaoRtc.DESATIVADA;
            }
            return new ConfiguracaoRtc(
                    rs.getBoolean("rtc_ativo"),
                    rs.getBoolean("rtc_exigir_regra")
            );
        }
    }

    @Override
    public List<RegraTributariaRtc> buscar(ContextoRegraTributariaRtc contexto) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement(SQL_REGRAS)) {
            // Date.valueOf throws on a null emission date. The same date fills both the start and
            // end bounds of the validity window.
            Date data = Date.valueOf(contexto.dataEmissao());
            ps.setDate(1, data);
            ps.setDate(2, data);
            // idProduto goes through setInteger so that a null binds as SQL NULL. The string
            // setters below pass null straight to the driver.
            setInteger(ps, 3, contexto.idProduto());
            ps.setString(4, contexto.ncm());
            ps.setString(5, contexto.cest());
            ps.setString(6, contexto.codigoAnp());
            ps.setString(7, contexto.uf());
            ps.setString(8, contexto.crt());
            ps.setString(9, contexto.cfop());
            ps.setString(10, contexto.modeloDocumento());
            ps.setString(11, contexto.cstIbsCbs());
            ps.setString(12, contexto.classificacaoIbsCbs());

            try (ResultSet rs = ps.executeQuery()) {
                List<RegraTributariaRtc> regras = new ArrayList<>();
                while (rs.next()) {
                    regras.add(mapear(rs));
                }
                return regras;
            }
        }
    }

    @Override
    public Optional<ClassificacaoProdutoRtc> classificacaoProduto(Integer idProduto) throws SQLException {
        // A null id short-circuits without touching the database.
        if (idProduto == null) {
            return Optional.empty();
        }
        try (PreparedStatement ps = connection.prepareStatement(SQL_CLASSIFICACAO_PRODUTO)) {
            ps.setInt(1, idProduto);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    return Optional.empty();
                }
                return Optional.of(new ClassificacaoProdutoRtc(
                        rs.getString("cst_ibs_cbs"),
                        rs.getString("cclasstrib_ibs_cbs")
                ));
            }
        }
    }

    public List<RegraTributariaRtc> listarVigentes(LocalDate data) throws SQLException {
        // Checked here because Date.valueOf would otherwise fail with a less descriptive error.
        Objects.requireNonNull(data, "Data de vigencia RTC nao informada.");
        try (PreparedStatement ps = connection.prepareStatement(SQL_REGRAS_VIGENTES)) {
            Date sqlData = Date.valueOf(data);
            ps.setDate(1, sqlData);
            ps.setDate(2, sqlData);
            try (ResultSet rs = ps.executeQuery()) {
                List<RegraTributariaRtc> regras = new ArrayList<>();
                while (rs.next()) {
                    regras.add(mapear(rs));
                }
                return regras;
            }
        }
    }

    /**
     * Maps the current row in the column order of the record constructor. TipoTributacao.valueOf
     * throws on a null or unknown text, while a null grupo_monofasico is kept as null.
     * vigencia_inicio is never null for these rows, because the WHERE clause compares it with a
     * date. Monetary and percentage columns stay as BigDecimal, so SQL NULL arrives as null.
     */
    private static RegraTributariaRtc mapear(ResultSet rs) throws SQLException {
        String grupo = rs.getString("grupo_monofasico");
        Date vigenciaFim = rs.getDate("vigencia_fim");

        return new RegraTributariaRtc(
                rs.getLong("id_regra"),
                rs.getString("descricao"),
                rs.getInt("prioridade"),
                new RegraTributariaRtc.Escopo(
                        integerNullable(rs, "id_produto"),
                        rs.getString("ncm"),
                        rs.getString("cest"),
                        rs.getString("codigo_anp"),
                        rs.getString("uf"),
                        rs.getString("crt"),
                        rs.getString("cfop"),
                        rs.getString("modelo_documento")
                ),
                rs.getDate("vigencia_inicio").toLocalDate(),
                vigenciaFim == null ? null : vigenciaFim.toLocalDate(),
                RegraTributariaRtc.TipoTributacao.valueOf(rs.getString("tipo_tributacao")),
                grupo == null ? null : RegraTributariaRtc.GrupoMonofasico.valueOf(grupo),
                rs.getString("cst_ibs_cbs"),
                rs.getString("cclasstrib_ibs_cbs"),
                rs.getBigDecimal("aliquota_ibs_uf"),
                rs.getBigDecimal("aliquota_ibs_municipio"),
                rs.getBigDecimal("aliquota_cbs"),
                rs.getBigDecimal("percentual_reducao_ibs_uf"),
                rs.getBigDecimal("percentual_reducao_ibs_municipio"),
                rs.getBigDecimal("percentual_reducao_cbs"),
                rs.getBigDecimal("aliquota_ad_rem_ibs"),
                rs.getBigDecimal("aliquota_ad_rem_cbs"),
                rs.getBigDecimal("percentual_diferimento_ibs"),
                rs.getBigDecimal("percentual_diferimento_cbs"),
                rs.getString("cst_is"),
                rs.getString("cclasstrib_is"),
                rs.getBigDecimal("aliquota_is")
        );
    }

    /**
     * Example: a null id gives setNull(3, INTEGER), and 42 gives setInt(3, 42).
     */
    private static void setInteger(PreparedStatement ps, int indice, Integer valor) throws SQLException {
        if (valor == null) {
            ps.setNull(indice, java.sql.Types.INTEGER);
        } else {
            ps.setInt(indice, valor);
        }
    }

    /**
     * getInt returns 0 for SQL NULL, so wasNull must be checked immediately after reading to tell
     * a real 0 from an absent value.
     */
    private static Integer integerNullable(ResultSet rs, String coluna) throws SQLException {
        int valor = rs.getInt(coluna);
        return rs.wasNull() ? null : valor;
    }
}
