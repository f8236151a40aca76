/*
 * Reads and writes rows of tbl_product-style product records in tbl_produto. It covers the barcode
 * uniqueness check, re-enabling by barcode, a full update, and loading one product together with
 * its stock quantity, employee name and detailed nutrition data. Each public method opens its own
 * connection from ConexaoBD.conexao_2. After loading, retornaProduto calls
 * aplicarReceituarioHistoricoPendente, which may fill the LORLANEX prescription type from the most
 * recent matching movement in tbl_estoque/tbl_lorlanex; that step first checks that tbl_lorlanex
 * exists. psSetInteger binds nullable Integer parameters as SQL NULL, and both atualizarProduto
 * and validarCodigoBarraCadastro rely on it.
 */
package cadastro.cadastroProduto.dao;

import cadastro.CadastroContext;
import cadastro.cadastroProduto.informacaoNutricional.dao.InformacaoNutricionalDao;
import cadastro.cadastroProduto.model.ProdutoModel;

import conexao.ConexaoBD;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.OffsetDateTime;
import java.time.ZoneId;

public class AuxiliarProdutoDao {

    /**
     * Looks for any other product row with the same barcode and checks only the first one found.
     * It returns true when none exists, throws when that row has estatistica "1", and returns
     * false when a row exists with any other estatistica value.
     */
    public boolean validarCodigoBarraCadastro(ProdutoModel p) throws Exception {
        try (Connection cx = new ConexaoBD().conexao_2) {
            PreparedStatement ps = cx.prepareStatement("SELECT id_produto, "
                    + "estatistica "
                    + "FROM tbl_produto "
                    + "WHERE codigobarra = ? "
                    + "AND id_produto IS DISTINCT FROM ?");
            ps.setString(1, p.getCodigoBarra());
            // IS DISTINCT FROM excludes the product's own row when it has an id. Example: editing
            // id 42 skips row 42. For a new product the id is null, which binds SQL NULL, so the
            // condition is true for every row and any product with that barcode counts.
            psSetInteger(ps, 2, p.getIdProduto());
            ResultSet rs = ps.executeQuery();

            if (rs.next()) {
                if (rs.getString("estatistica").equals("1")) {
                    throw new Exception("Já existe registro com o CÓDIGO DE BARRAS informado!");
                }
                return false;
            }

            return true;

        }
    }

    /**
     * Sets estatistica to 1 on every row sharing the barcode, not just one product.
     */
    public void habilitarProduto(String codBarra) throws SQLException {
        try (Connection cx = new ConexaoBD().conexao_2) {
            PreparedStatement ps = cx.prepareStatement("UPDATE tbl_produto "
                    + "SET estatistica = 1 "
                    + "WHERE codigobarra = ?");
            ps.setString(1, codBarra);
            ps.execute();
        }
    }

    /**
     * Writes every editable column of one product identified by id_produto; atualizacao is set by
     * the database clock through now() rather than from the model.
     */
    public void atualizarProduto(ProdutoModel p) throws SQLException {
        final String sqlProduto = """
            UPDATE tbl_produto
            SET
                anp                   = ?,
                descanp               = ?,
                cozinha               = ?,
                grupoproduto          = ?,
                caracteristicaproduto = ?,
                codigofabricante      = ?,
                aplicacao             = ?,
                inf_nutricional       = ?,
                fabricante            = ?,
                codigobarra           = ?,
                imagembyte            = ?,
                estatistica           = ?,
                localizacao           = ?,
                validade              = COALESCE(?, validade),
                tipo_armazenamento    = COALESCE(?, tipo_armazenamento),
                peso_liquido          = COALESCE(?, peso_liquido),
                peso_bruto            = COALESCE(?, peso_bruto),
                comprimento           = COALESCE(?, comprimento),
                altura                = COALESCE(?, altura),
                largura               = COALESCE(?, largura),
                ucom                  = ?,
                preco                 = ?,
                ncm                   = ?,
                cest                  = ?,
                cfop                  = ?,
                origem                = ?,
                id_categoria          = ?,
                estmin                = ?,
                estmax                = ?,
                comissao              = ?,
                margem                = ?,
                id_funcionario        = ?,
                id_fornecedor         = ?,
                atualizacao           = now(),
                lote                  = ?,
                balanca               = ?,
                atacado               = ?,
                quantatacado          = ?,
                precoatacado          = ?,
                tiposngpc             = ?,
                classesngpc           = ?,
                tipo_receituario_lorlanex = ?,
                validade_receita_lorlanex_dias = ?,
                revisao_regra_lorlanex_pendente = ?,
                codanvisa             = ?,
                id_grupo              = ?,
                cst                   = ?,
                icmsaliq              = ?,
                icmsmodbc             = ?,
                icmsredbc             = ?,
                icmsaliqst            = ?,
                icmsmodbcst           = ?,
                icmsredbcst           = ?,
                icmsmvast             = ?,
                pisaliq               = ?,
                pisaliqreais          = ?,
                grupopis              = ?,
                grupocofins           = ?,
                cofinsaliq            = ?,
                cofinsaliqreais       = ?,
                grupoipi              = ?,
                ipialiq               = ?,
                ipialiqreais          = ?,
                txservico             = ?,
                cbenef                = ?
            WHERE id_produto = ?
            """;

        try (Connection cx = new ConexaoBD().conexao_2;
                PreparedStatement ps = cx.prepareStatement(sqlProduto)) {
            // Parameters are bound positionally through the running index i. The order of the set
            // calls below must match the placeholder order in sqlProduto exactly, and id_produto
            // for the WHERE clause is last. Adding a column means adding a placeholder and a set
            // call at the same position.
            int i = 1;

            ps.setString(i++, p.getAnp());
            ps.setString(i++, p.getDescAnp());
            ps.setInt(i++, p.getCozinha());
            // The grupoproduto column is filled from getProduto, and retornaProduto reads
            // grupoproduto back into setProduto.
            ps.setString(i++, p.getProduto());
            ps.setString(i++, p.getCaracteristicaProduto());
            ps.setString(i++, p.getCodigoFabricante());
            ps.setString(i++, p.getAplicacao());
            ps.setString(i++, p.getInfNutricional());
            ps.setString(i++, p.getFabricante());
            ps.setString(i++, p.getCodigoBarra());
            ps.setBytes(i++, p.getImagemByte());
            ps.setInt(i++, p.getEstatistica());
            ps.setString(i++, p.getLocalizacao());
            // Validade and the five dimension/weight columns after it sit inside COALESCE in the
            // SQL, so a NULL bound there keeps the stored value instead of clearing it.
            ps.setInt(i++, p.getValidade());
            ps.setString(i++, p.getTipoArmazenamento());
            ps.setBigDecimal(i++, p.getPesoLiquido());
            ps.setBigDecimal(i++, p.getPesoBruto());
            ps.setBigDecimal(i++, p.getComprimento());
            ps.setBigDecimal(i++, p.getAltura());
            ps.setBigDecimal(i++, p.getLargura());
            ps.setString(i++, p.getUcom());
            ps.setBigDecimal(i++, p.getPreco());
            ps.setString(i++, p.getNcm());
            ps.setString(i++, p.getCest());
            ps.setString(i++, p.getCfop());
            ps.setInt(i++, p.getOrigem());
            ps.setInt(i++, p.getIdCategoria());
            ps.setBigDecimal(i++, p.getEstMin());
            ps.setBigDecimal(i++, p.getEstMax());
            ps.setBigDecimal(i++, p.getComissao());
            ps.setBigDecimal(i++, p.getMargem());
            ps.setInt(i++, p.getIdFuncionario());
            // A null supplier id is written as SQL NULL rather than 0.
            psSetInteger(ps, i++, p.getIdFornecedor());
            ps.setInt(i++, p.getLote());
            ps.setInt(i++, p.getBalanca());
            ps.setInt(i++, p.getAtacado());
            ps.setBigDecimal(i++, p.getQuantAtacado());
            ps.setBigDecimal(i++, p.getPrecoAtacado());
            ps.setInt(i++, p.getTipoLorlanex());
            ps.setInt(i++, p.getClasseLorlanex());
            // Both prescription fields are nullable Integers and are stored as NULL when unset.
            psSetInteger(ps, i++, p.getTipoReceituarioLorlanex());
            psSetInteger(ps, i++, p.getValidadeReceitaLorlanexDias());
            ps.setBoolean(i++, p.isRevisaoRegraLorlanexPendente());
            ps.setString(i++, p.getCodAnvisa());
            ps.setInt(i++, p.getIdGrupo());
            ps.setString(i++, p.getCst());
            ps.setBigDecimal(i++, p.getIcmsAliq());
            ps.setInt(i++, p.getIcmsModBc());
            ps.setBigDecimal(i++, p.getIcmsRedBc());
            ps.setBigDecimal(i++, p.getIcmsAliqSt());
            ps.setInt(i++, p.getIcmsModBcSt());
            ps.setBigDecimal(i++, p.getIcmsRedBcSt());
            ps.setBigDecimal(i++, p.getIcmsMvaSt());
            ps.setBigDecimal(i++, p.getPisAliq());
            ps.setBigDecimal(i++, p.getPisAliqReais());
            ps.setString(i++, p.getGrupoPis());
            ps.setString(i++, p.getGrupoCofins());
            ps.setBigDecimal(i++, p.getCofinsAliq());
            ps.setBigDecimal(i++, p.getCofinsAliqReais());
            ps.setString(i++, p.getGrupoIpi());
            ps.setBigDecimal(i++, p.getIpiAliq());
            ps.setBigDecimal(i++, p.getIpiAliqReais());
            // A null txServico is stored as false, so the column never receives NULL from this
            // method.
            ps.setBoolean(i++, p.isTxServico() != null ? p.isTxServico() : false);
            ps.setString(i++, p.getCbenef());
            ps.setInt(i++, p.getIdProduto());

            ps.executeUpdate();
        }
    }

    /**
     * Both joins are INNER, so a product with no tbl_funcionario match or no tbl_controleestoque
     * row returns no row at all. The stock quantity comes from tbl_controleestoque, and the
     * employee name comes from nome.
     */
    static String sqlRetornaProduto() {
        return """
               SELECT anp, descanp, customedio,
               a.cozinha, a.codanvisa, a.atacado, a.tiposngpc,a.classesngpc,
               a.tipo_receituario_lorlanex, a.validade_receita_lorlanex_dias,
               a.revisao_regra_lorlanex_pendente,
               a.precoatacado, a.quantatacado, a.imagembyte, a.grupotributario,
               tbl_controleestoque.quantidade,a.localizacao, a.validade, a.tipo_armazenamento, a.peso_liquido, a.peso_bruto,
               a.comprimento, a.altura, a.largura, a.ncm,
               a.cest, a.ucom, a.cfop, a.origem, a.preco, a.datahora, a.atualizacao, nome,
               a.grupoproduto, a.caracteristicaproduto, a.id_fornecedor,
               a.id_referencia, a.quantreferencia,
               a.codigofabricante, a.lote, a.balanca,  a.codigobarra, a.aplicacao, a.inf_nutricional, a.imagem,
               fabricante, id_grupo, id_categoria, estmin, estmax, a.comissao, margem,
               a.cst, a.icmsaliq, a.icmsaliqcred, a.icmsmodbc, a.icmsredbc, a.icmsaliqst,a.icmsmodbcst, a.icmsredbcst , a.icmstaxaredbc, a.icmsmvast,
               a.pisaliq , a.pisaliqreais, a.grupopis, a.grupocofins, a.cofinsaliq, a.cofinsaliqreais, a.cofinsaliq, a.cofinsaliqreais,
               a.grupoipi, a.ipialiq, a.ipialiqreais, a.txservico, cbenef, cst_ibs_cbs, cclasstrib_ibs_cbs
               FROM tbl_produto AS a
               INNER JOIN tbl_funcionario ON tbl_funcionario.id_funcionario = a.id_funcionario
               INNER JOIN tbl_controleestoque ON tbl_controleestoque.id_produto = a.id_produto
               WHERE a.id_produto = ?
               """;
    }

    /**
     * Most recent prescription type from the product's LORLANEX movements where funcao = 2. The link
     * is id_lorlanex_ref. When that is NULL, the link falls back to id_snpgc, cast only when it is
     * all digits so other text cannot fail the query. Only trimmed values 1–4 pass, so the integer
     * cast always succeeds. Rows with NULL datavenda sort last, and id_lorlanex breaks ties.
     */
    static String sqlTipoReceituarioHistorico() {
        // The OR join means a movement whose id_lorlanex_ref is set is linked only through that
        // column; id_snpgc is consulted only when id_lorlanex_ref is NULL.
        return """
               SELECT btrim(s.inf_tiporeceita::text)::integer AS tipo_receituario
                 FROM tbl_estoque e
                 JOIN tbl_lorlanex s
                   ON e.id_lorlanex_ref = s.id_lorlanex
                   OR (e.id_lorlanex_ref IS NULL
                       AND (CASE WHEN e.id_snpgc ~ '^[0-9]+$'
                                 THEN e.id_snpgc::numeric END) = s.id_lorlanex)
                WHERE e.id_produto = ?
                  AND e.funcao = 2
                  AND btrim(s.inf_tiporeceita::text) ~ '^[1-4]$'
                ORDER BY s.datavenda DESC NULLS LAST, s.id_lorlanex DESC
                LIMIT 1
               """;
    }

    /**
     * Returns a new ProdutoModel even when no row matches. In that case none of the row fields are
     * set, but the history step below is still called with it.
     */
    public ProdutoModel retornaProduto(int idProduto) throws SQLException {
        String SQL = sqlRetornaProduto();
        ProdutoModel p = new ProdutoModel();
        try (Connection cx = new ConexaoBD().conexao_2) {
            PreparedStatement ps = cx.prepareStatement(SQL);
            ps.setInt(1, idProduto);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                // getInt returns 0 both for 0 and for SQL NULL, so in either case the supplier id
                // stays at the model's default.
                if (rs.getInt("id_fornecedor") != 0) {
                    p.setIdFornecedor(rs.getInt("id_fornecedor"));
                }
                p.setIdProduto(idProduto);
                // getObject with a cast keeps SQL NULL as null, whereas getInt would turn it into
                // 0.
                p.setIdReferencia((Integer) rs.getObject("id_referencia"));
                p.setQuantReferencia(rs.getBigDecimal("quantreferencia"));
                // Estatistica is set to 1 regardless of the stored value.
                p.setEstatistica(1);
                p.setDataHora(toOffsetDateTime(rs.getTimestamp("datahora")));
                p.setAtualizacao(toOffsetDateTime(rs.getTimestamp("atualizacao")));
                p.setNomeFuncionario(rs.getString("nome"));
                p.setCodigoBarra(rs.getString("codigobarra"));
                p.setQuantidade(rs.getBigDecimal("quantidade"));
                p.setCustoMedio(rs.getBigDecimal("customedio"));
                p.setAnp(rs.getString("anp"));
                p.setDescAnp(rs.getString("descanp"));
                p.setCozinha(rs.getInt("cozinha"));
                p.setQuantAtacado(rs.getBigDecimal("quantatacado"));
                p.setPrecoAtacado(rs.getBigDecimal("precoatacado"));
                p.setProduto(rs.getString("grupoproduto"));
                p.setUcom(rs.getString("ucom"));
                p.setCaracteristicaProduto(rs.getString("caracteristicaproduto"));
                p.setCodigoFabricante(rs.getString("codigofabricante"));
                p.setAplicacao(rs.getString("aplicacao"));
                p.setInfNutricional(rs.getString("inf_nutricional"));
                p.setFabricante(rs.getString("fabricante"));
                p.setPreco(rs.getBigDecimal("preco"));
                p.setNcm(rs.getString("ncm"));
                p.setCest(rs.getString("cest"));
                p.setCfop(rs.getString("cfop"));
                p.setOrigem(rs.getInt("origem"));
                p.setLocalizacao(rs.getString("localizacao"));
                int validade = rs.getInt("validade");
                // wasNull must be checked right after getInt, because getInt reports NULL as 0.
                // Example: a NULL validade gives 30, while a stored 0 stays 0.
                p.setValidade(rs.wasNull() ? 30 : validade);
                p.setTipoArmazenamento(rs.getString("tipo_armazenamento"));
                p.setPesoLiquido(rs.getBigDecimal("peso_liquido"));
                p.setPesoBruto(rs.getBigDecimal("peso_bruto"));
                p.setComprimento(rs.getBigDecimal("comprimento"));
                p.setAltura(rs.getBigDecimal("altura"));
                p.setLargura(rs.getBigDecimal("largura"));
                p.setIdCategoria(rs.getInt("id_categoria"));
                p.setIdGrupo(rs.getInt("id_grupo"));
                p.setEstMin(rs.getBigDecimal("estmin"));
                p.setEstMax(rs.getBigDecimal("estmax"));
                p.setComissao(rs.getBigDecimal("comissao"));
                p.setMargem(rs.getBigDecimal("margem"));
                // The employee id comes from CadastroContext.idFunc, not from the row; the joined
                // employee supplies only the name. atualizarProduto later writes this id back.
                p.setIdFuncionario(CadastroContext.idFunc);
                p.setLote(rs.getInt("lote"));
                p.setBalanca(rs.getInt("balanca"));
                p.setTipoLorlanex(rs.getInt("tiposngpc"));
                p.setClasseLorlanex(rs.getInt("classesngpc"));
                // Kept nullable on purpose. A null here is what lets
                // aplicarReceituarioHistoricoPendente treat the prescription data as missing.
                p.setTipoReceituarioLorlanex((Integer) rs.getObject("tipo_receituario_lorlanex"));
                p.setValidadeReceitaLorlanexDias((Integer) rs.getObject("validade_receita_lorlanex_dias"));
                p.setRevisaoRegraLorlanexPendente(rs.getBoolean("revisao_regra_lorlanex_pendente"));
                p.setAtacado(rs.getInt("atacado"));
                p.setCodAnvisa(rs.getString("codanvisa"));
                p.setImagemByte(rs.getBytes("imagembyte"));
                p.setCst(rs.getString("cst"));
                p.setIcmsAliq(rs.getBigDecimal("icmsaliq"));
                p.setIcmsAliqCred(rs.getBigDecimal("icmsaliqcred"));
                p.setIcmsModBc(rs.getInt("icmsmodbc"));
                p.setIcmsRedBc(rs.getBigDecimal("icmsredbc"));
                p.setIcmsAliqSt(rs.getBigDecimal("icmsaliqst"));
                p.setIcmsModBcSt(rs.getInt("icmsmodbcst"));
                p.setIcmsRedBcSt(rs.getBigDecimal("icmsredbcst"));
                p.setIcmsTaxaRedBc(rs.getBigDecimal("icmstaxaredbc"));
                p.setIcmsMvaSt(rs.getBigDecimal("icmsmvast"));
                p.setPisAliq(rs.getBigDecimal("pisaliq"));
                p.setPisAliqReais(rs.getBigDecimal("pisaliqreais"));
                p.setGrupoPis(rs.getString("grupopis"));
                p.setGrupoCofins(rs.getString("grupocofins"));
                p.setCofinsAliq(rs.getBigDecimal("cofinsaliq"));
                p.setCofinsAliqReais(rs.getBigDecimal("cofinsaliqreais"));
                p.setGrupoIpi(rs.getString("grupoipi"));
                p.setIpiAliq(rs.getBigDecimal("ipialiq"));
                p.setIpiAliqReais(rs.getBigDecimal("ipialiqreais"));
                p.setTxServico(rs.getBoolean("txservico"));
                p.setCbenef(rs.getString("cbenef"));
                p.setCstIbsCbs(rs.getString("cst_ibs_cbs"));
                p.setCclassTribIbsCbs(rs.getString("cclasstrib_ibs_cbs"));
                // Nutrition details are read on the same still-open connection; when the DAO finds
                // none, the model receives null.
                p.setInformacaoNutricionalDetalhada(
                        new InformacaoNutricionalDao(cx)
                                .buscarPorProduto(idProduto)
                                .orElse(null));
            }
        }
        // Runs after the first connection has closed and opens its own; it may modify p before the
        // caller sees it.
        aplicarReceituarioHistoricoPendente(p);
        return p;
    }

    /**
     * Acts only when classeLorlanex is 2, tipoLorlanex is 0, and the receituario type or validity days
     * is missing. A type already set is never overwritten. A history match still marks review
     * pending, even when only validity days were missing.
     */
    private void aplicarReceituarioHistoricoPendente(ProdutoModel produto) throws SQLException {
        // The null checks come before each != comparison, so a null Integer is never unboxed.
        // Example: classe 2, tipo 0, receituario type null, validity 60 days passes the guard; the
        // same product with both fields set returns here.
        if (produto.getIdProduto() <= 0
                || produto.getClasseLorlanex() == null
                || produto.getClasseLorlanex() != 2
                || produto.getTipoLorlanex() == null
                || produto.getTipoLorlanex() != 0
                || (produto.getTipoReceituarioLorlanex() != null && produto.getValidadeReceitaLorlanexDias() != null)) {
            return;
        }
        try (Connection cx = new ConexaoBD().conexao_2) {
            // to_regclass returns NULL for a missing table instead of raising an error. This lets
            // the method skip the history query where tbl_lorlanex does not exist.
            if (!tabelaLorlanexDisponivel(cx)) {
                return;
            }
            // At most one row comes back, the most recent match, because the query ends with LIMIT
            // 1.
            try (PreparedStatement ps = cx.prepareStatement(sqlTipoReceituarioHistorico())) {
                ps.setInt(1, produto.getIdProduto());
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        // getInt is exact here because the query admits only trimmed values 1 to
                        // 4.
                        int tipoHistorico = rs.getInt("tipo_receituario");
                        if (produto.getTipoReceituarioLorlanex() == null) {
                            produto.setTipoReceituarioLorlanex(tipoHistorico);
                        }
                        produto.setRevisaoRegraLorlanexPendente(true);
                    }
                }
            }
        }
    }

    private boolean tabelaLorlanexDisponivel(Connection cx) throws SQLException {
        // The query always returns one boolean row; the rs.next() check makes a missing row count
        // as unavailable.
        try (PreparedStatement ps = cx.prepareStatement("SELECT to_regclass('public.tbl_lorlanex') IS NOT NULL");
                ResultSet rs = ps.executeQuery()) {
            return rs.next() && rs.getBoolean(1);
        }
    }

    private OffsetDateTime toOffsetDateTime(Timestamp timestamp) {
        // Converts using the JVM's default time zone, so the resulting offset depends on where the
        // application runs; a NULL column stays null.
        return timestamp == null ? null : timestamp.toInstant().atZone(ZoneId.systemDefault()).toOffsetDateTime();
    }

    /**
     * PreparedStatement.setInt takes a primitive int, so a null Integer has to be bound through
     * setNull with Types.INTEGER to store SQL NULL.
     */
    private void psSetInteger(PreparedStatement ps, int index, Integer valor) throws SQLException {
        if (valor != null) {
            ps.setInt(index, valor);
        } else {
            ps.setNull(index, Types.INTEGER);
        }
    }
}
