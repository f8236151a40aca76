/*
 * Persists product registration data over one JDBC connection. It inserts and updates rows in
 * tbl_produto, rewrites quantity and average cost in tbl_controleestoque, spreads those values to
 * products linked through id_referencia, records stock adjustments, and writes outbox and
 * inventory rows for the Welvivio integration. The no-argument constructor turns auto-commit off,
 * so the calls made on one instance form a single transaction that commit() or rollback() ends and
 * then closes. Several checks lock rows with SELECT ... FOR UPDATE, so the later writes in the
 * same transaction work on rows that other transactions cannot change meanwhile. The id returned
 * by salvarProduto is the value the id-taking methods here use as their key.
 */
package cadastro.cadastroProduto.dao;

import cadastro.cadastroProduto.model.ProdutoModel;

import conexao.ConexaoBD;
import conexao.lorlanex.PoliticaAjusteEstoqueLorlanex;

import core.produto.PrecoProdutoPadrao;

import java.math.BigDecimal;
import java.math.MathContext;
import java.sql.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;

import welvivio.WelvivioContext;
import welvivio.outbox.model.EventoEnvelopeDTO;

/**
 * Holds one connection for its whole life, and no method commits on its own. Writes made through
 * an instance that the no-argument constructor built become visible only when commit() runs.
 */
public class CadastroProdutoDAO {

    /**
     * Set once in a constructor and shared by every method, so all statements run on the same
     * connection and transaction.
     */
    private final Connection cx;
    /**
     * Public so callers can show or match the text. validarClassificacaoLorlanexEstoqueZerado
     * throws it in two places: from a non-zero active lot, or from the final check of the general
     * and lot balances.
     */
    public static final String MENSAGEM_CLASSIFICACAO_LORLANEX_COM_ESTOQUE =
            "O inventário inicial LORLANEX já foi enviado ou ainda está em processamento. Este produto possui estoque e não pode ser marcado agora como controlado. Regularize o saldo por uma entrada, venda, estorno ou perda registrada no sistema.";
    
    /**
     * Takes conexao_2 from a new ConexaoBD and passes it through the checking constructor. It then
     * disables auto-commit, so everything done through this instance stays pending until commit()
     * or rollback().
     */
    public CadastroProdutoDAO() throws SQLException {
        this(new ConexaoBD().conexao_2);
        cx.setAutoCommit(false);
    }

    /**
     * Rejects a null connection with NullPointerException and a closed one with SQLException.
     * Auto-commit is left as the caller set it. With auto-commit on, each statement commits by
     * itself and its FOR UPDATE locks last only for that statement.
     */
    public CadastroProdutoDAO(Connection connection) throws SQLException {
        this.cx = Objects.requireNonNull(connection, "Conexao do cadastro de produto nao informada.");
        if (cx.isClosed()) {
            throw new SQLException("Conexao do cadastro de produto esta fechada.");
        }
    }

    /**
     * Commits and then closes the connection, so the instance cannot run further statements. A
     * second call finds the connection closed and does nothing.
     */
    public void commit() throws SQLException {
        if (cx != null && !cx.isClosed()) {
            cx.commit();
            cx.close();
        }
    }

    /**
     * Same life cycle as commit(): rolls back every pending write from this instance, then closes
     * the connection.
     */
    public void rollback() throws SQLException {
        if (cx != null && !cx.isClosed()) {
            cx.rollback();
            cx.close();
        }
    }

    /**
     * Hands out the shared connection so other code can run statements inside the same
     * transaction.
     */
    public Connection getCx() {
        return cx;
    }

    /**
     * Blocks moving a product from class 0 to a positive class while stock or pending documents
     * exist. It first locks the product row and reads the stored class, which must be 0, 1 or 2.
     * It returns early unless the change is from 0 to a value above 0. Otherwise it locks the
     * general stock row, the active lots and any pending document rows. Example: stored 0, new 2,
     * blocking inventory present, general quantity 5, so the method throws the shared message.
     */
    public void validarClassificacaoLorlanexEstoqueZerado(ProdutoModel produto) throws SQLException {
        Objects.requireNonNull(produto, "Produto obrigatorio.");
        // The id must be positive; a null or 0 id stops here without any query.
        if (produto.getIdProduto() == null || produto.getIdProduto() <= 0) {
            throw new SQLException("Produto sem identificador para validar a classificacao LORLANEX.");
        }

        Integer classeAnterior;
        // FOR UPDATE keeps the product row locked until the transaction ends, so no other
        // transaction can change its class between this check and the caller's update.
        try (PreparedStatement ps = cx.prepareStatement(
                "SELECT classesngpc FROM tbl_produto WHERE id_produto = ? FOR UPDATE")) {
            ps.setInt(1, produto.getIdProduto());
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    throw new SQLException("Produto nao encontrado para validar a classificacao LORLANEX.");
                }
                // getObject keeps SQL NULL as null, where getInt would turn it into 0 and let it
                // pass as a valid class.
                Integer classe = (Integer) rs.getObject("classesngpc");
                if (classe == null || classe < 0 || classe > 2) {
                    throw new SQLException("Classe LORLANEX atual invalida. Revise o cadastro do produto.");
                }
                classeAnterior = classe;
            }
        }

        Integer classeNova = produto.getClasseLorlanex();
        // Only a change from 0 to a positive class goes on to the stock checks. For example 1 to
        // 2, 2 to 0, 0 to 0, or a null new class all return here.
        if (classeAnterior != 0 || classeNova == null || classeNova <= 0) return;

        // When this returns true, any non-zero general balance or active lot balance stops the
        // change. When it returns false, the balances are still read and locked, and only the
        // pending-document check can block.
        boolean inventarioBloqueante = PoliticaAjusteEstoqueLorlanex.possuiInventarioBloqueante(cx);
        BigDecimal estoqueGeral;
        try (PreparedStatement ps = cx.prepareStatement(
                "SELECT quantidade FROM tbl_controleestoque WHERE id_produto = ? FOR UPDATE")) {
            ps.setInt(1, produto.getIdProduto());
            try (ResultSet rs = ps.executeQuery()) {
                // A missing stock row or a null quantity is an error whether or not the inventory
                // blocks.
                if (!rs.next() || rs.getBigDecimal("quantidade") == null) {
                    throw new SQLException("Saldo geral do produto nao encontrado. Corrija o estoque antes de classificar como controlado.");
                }
                estoqueGeral = rs.getBigDecimal("quantidade");
            }
        }

        // Sums the lots with status 1. ORDER BY id_lote makes the lock on each lot row be taken in
        // id order.
        BigDecimal totalLotesAtivos = BigDecimal.ZERO;
        try (PreparedStatement ps = cx.prepareStatement(
                "SELECT id_lote, quant FROM tbl_lote WHERE id_produto = ? AND status = 1 ORDER BY id_lote FOR UPDATE")) {
            ps.setInt(1, produto.getIdProduto());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    BigDecimal saldo = rs.getBigDecimal("quant");
                    // With a blocking inventory, the first lot whose balance is null or non-zero
                    // fails at once, before the sum is complete.
                    if (inventarioBloqueante && (saldo == null || saldo.signum() != 0)) {
                        throw new SQLException(MENSAGEM_CLASSIFICACAO_LORLANEX_COM_ESTOQUE);
                    }
                    // A null lot balance adds nothing to the total; this branch is reached only
                    // when the inventory does not block.
                    if (saldo != null) {
                        totalLotesAtivos = totalLotesAtivos.add(saldo);
                    }
                }
            }
        }

        // Example: blocking inventory, general quantity 4 and no active lots, so the check fails
        // on the general balance alone.
        if (inventarioBloqueante && (estoqueGeral.signum() != 0 || totalLotesAtivos.signum() != 0)) {
            throw new SQLException(MENSAGEM_CLASSIFICACAO_LORLANEX_COM_ESTOQUE);
        }

        // Any tbl_estoque row tied to a tbl_pedido with status 1 or 2 blocks the change, with or
        // without a blocking inventory. LIMIT 1 stops at the first match, and FOR UPDATE OF e, p
        // locks the matched rows of both tables.
        String pendencia = "SELECT 1 FROM tbl_estoque e "
                + "JOIN tbl_pedido p ON p.id_pedido = e.id_pedido "
                + "WHERE e.id_produto = ? AND p.status IN (1, 2) LIMIT 1 "
                + "FOR UPDATE OF e, p";
        try (PreparedStatement ps = cx.prepareStatement(pendencia)) {
            ps.setInt(1, produto.getIdProduto());
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    throw new SQLException("Este produto possui pedido ou orcamento pendente. Finalize ou cancele o documento antes de classificar como controlado.");
                }
            }
        }
    }
    
    //bloco insert tbl_produto
    static String sqlSalvarProduto() {
        // The column list and the placeholders must stay in the same order as the binds in
        // salvarProduto. datahora and atualizacao take now(), and in the last VALUES line
        // tributo_ok is fixed to true and grupotributario to 1, so these four columns have no
        // bind. RETURNING id_produto makes the insert produce a result row that holds the new key.
        return "INSERT INTO tbl_produto (\n"
     + "    anp,\n"
     + "    descanp,\n"
     + "    cozinha,\n"
     + "    datahora,\n"
     + "    atualizacao,\n"
     + "    quantatacado,\n"
     + "    precoatacado,\n"
     + "    grupoproduto,\n"
     + "    ucom,\n"
     + "    caracteristicaproduto,\n"
     + "    codigofabricante,\n"
     + "    aplicacao,\n"
     + "    inf_nutricional,\n"
     + "    fabricante,\n"
     + "    preco,\n"
     + "    ncm,\n"
     + "    cest,\n"
     + "    cfop,\n"
     + "    origem,\n"
     + "    estatistica,\n"
     + "    localizacao,\n"
     + "    validade,\n"
     + "    tipo_armazenamento,\n"
     + "    peso_liquido,\n"
     + "    peso_bruto,\n"
     + "    comprimento,\n"
     + "    altura,\n"
     + "    largura,\n"
     + "    id_grupo,\n"
     + "    id_categoria,\n"
     + "    estmin,\n"
     + "    estmax,\n"
     + "    comissao,\n"
     + "    margem,\n"
     + "    id_funcionario,\n"
     + "    id_fornecedor,\n"
     + "    lote,\n"
     + "    balanca,\n"
     + "    tiposngpc,\n"
     + "    classesngpc,\n"
     + "    tipo_receituario_lorlanex,\n"
     + "    validade_receita_lorlanex_dias,\n"
     + "    revisao_regra_lorlanex_pendente,\n"
     + "    atacado,\n"
     + "    codanvisa,\n"
     + "    cst,\n"
     + "    icmsaliq,\n"
     + "    icmsaliqcred,\n"
     + "    icmsmodbc,\n"
     + "    icmsredbc,\n"
     + "    icmsaliqst,\n"
     + "    icmsmodbcst,\n"
     + "    icmsredbcst,\n"
     + "    icmstaxaredbc,\n"
     + "    icmsmvast,\n"
     + "    pisaliq,\n"
     + "    pisaliqreais,\n"
     + "    grupopis,\n"
     + "    grupocofins,\n"
     + "    cofinsaliq,\n"
     + "    cofinsaliqreais,\n"
     + "    grupoipi,\n"
     + "    ipialiq,\n"
     + "    ipialiqreais,\n"
     + "    tributo_ok,\n"
     + "    txservico,\n"
     + "    grupotributario,\n"
     + "    cbenef,\n"
     + "    cst_ibs_cbs,\n"
     + "    cclasstrib_ibs_cbs\n"
     + ")\n"
     + "   VALUES (\n"
     + "    ?, ?, ?, now(), now(),\n"
     + "    ?, ?, ?, ?, ?, ?,\n"
     + "    ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,\n"
     + "    ?, ?, ?, ?, ?, ?, ?,\n"
     + "    ?, ?, ?, ?, ?, ?,\n"
     + "    ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,\n"
     + "    ?, ?, ?, ?, ?, ?, ?, ?, ?,\n"
     + "    ?, ?, ?, ?, ?, ?, ?, ?, ?,\n"
     + "    true, ?, 1, ?, ?, ?\n"
     + ")\n"
     + "RETURNING id_produto\n";
    }

    // ==========================
    // METODOS PRINCIPAIS
    // ==========================
    public Integer salvarProduto(ProdutoModel p) throws Exception {

        // Binds each field in column order with a running index, runs the insert and returns the
        // generated id_produto. A new column needs a matching bind at the same position, or every
        // later value shifts into the wrong column. Fields bound with setInt are unboxed, while
        // psSetInteger lets optional integers become SQL NULL.
        try (PreparedStatement ps = cx.prepareStatement(sqlSalvarProduto())) {

            int i = 1;

            ps.setString(i++, p.getAnp());
            ps.setString(i++, p.getDescAnp());
            ps.setInt(i++, p.getCozinha());
            // datahora e atualizacao sao enviados como now() no SQL
            ps.setBigDecimal(i++, p.getQuantAtacado());
            ps.setBigDecimal(i++, p.getPrecoAtacado());
            // The grupoproduto column gets the value of getProduto(); atualizarProduto writes the
            // same getter to that column.
            ps.setString(i++, p.getProduto());
            ps.setString(i++, p.getUcom());
            ps.setString(i++, p.getCaracteristicaProduto());
            ps.setString(i++, p.getCodigoFabricante());
            ps.setString(i++, p.getAplicacao());
            ps.setString(i++, p.getInfNutricional());
            ps.setString(i++, p.getFabricante());
            ps.setBigDecimal(i++, p.getPreco());
            ps.setString(i++, p.getNcm());
            ps.setString(i++, p.getCest());
            ps.setString(i++, p.getCfop());
            ps.setInt(i++, p.getOrigem());
            ps.setInt(i++, p.getEstatistica());

            // On insert, a null location and a null storage type become empty strings, and null
            // weights and dimensions become zero. In atualizarProduto the same fields are bound as
            // given instead.
            ps.setString(i++, textoSeguro(p.getLocalizacao()));
            ps.setInt(i++, p.getValidade());
            ps.setString(i++, textoSeguro(p.getTipoArmazenamento()));
            ps.setBigDecimal(i++, valorSeguro(p.getPesoLiquido()));
            ps.setBigDecimal(i++, valorSeguro(p.getPesoBruto()));
            ps.setBigDecimal(i++, valorSeguro(p.getComprimento()));
            ps.setBigDecimal(i++, valorSeguro(p.getAltura()));
            ps.setBigDecimal(i++, valorSeguro(p.getLargura()));

            ps.setInt(i++, p.getIdGrupo());
            ps.setInt(i++, p.getIdCategoria());
            ps.setBigDecimal(i++, p.getEstMin());
            ps.setBigDecimal(i++, p.getEstMax());
            ps.setBigDecimal(i++, p.getComissao());
            ps.setBigDecimal(i++, p.getMargem());
            ps.setInt(i++, p.getIdFuncionario());
            // The supplier is optional: null is stored as SQL NULL instead of failing on unboxing.
            psSetInteger(ps, i++, p.getIdFornecedor());
            ps.setInt(i++, p.getLote());
            ps.setInt(i++, p.getBalanca());

            ps.setInt(i++, p.getTipoLorlanex());
            // classeLorlanex is an Integer, and setInt unboxes it, so a null class throws
            // NullPointerException before the insert.
            ps.setInt(i++, p.getClasseLorlanex());
            // The prescription type and the validity days may be absent and are then stored as
            // NULL.
            psSetInteger(ps, i++, p.getTipoReceituarioLorlanex());
            psSetInteger(ps, i++, p.getValidadeReceitaLorlanexDias());
            ps.setBoolean(i++, p.isRevisaoRegraLorlanexPendente());

            ps.setInt(i++, p.getAtacado());
            ps.setString(i++, p.getCodAnvisa());

            ps.setString(i++, p.getCst());

            ps.setBigDecimal(i++, p.getIcmsAliq());
            // A null credit rate and a null reduction rate default to zero. The other tax amounts
            // are bound exactly as the model returns them.
            ps.setBigDecimal(i++, valorSeguro(p.getIcmsAliqCred()));
            ps.setInt(i++, p.getIcmsModBc());
            ps.setBigDecimal(i++, p.getIcmsRedBc());
            ps.setBigDecimal(i++, p.getIcmsAliqSt());
            ps.setInt(i++, p.getIcmsModBcSt());
            ps.setBigDecimal(i++, p.getIcmsRedBcSt());
            ps.setBigDecimal(i++, valorSeguro(p.getIcmsTaxaRedBc()));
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

            // isTxServico returns a Boolean; null is stored as false.
            ps.setBoolean(i++, p.isTxServico() != null ? p.isTxServico() : false);
            ps.setString(i++, p.getCbenef());
            ps.setString(i++, p.getCstIbsCbs());
            ps.setString(i++, p.getCclassTribIbsCbs());

            // executeQuery is used because the RETURNING clause makes the insert yield one row.
            ResultSet rs = ps.executeQuery();

            if (rs.next()) {
                return rs.getInt("id_produto");
            } else {
                // An insert that returns no row ends with a plain Exception, which is why the
                // method declares throws Exception.
                throw new Exception("Nao retornou o id_produto no cadastro produto");
            }
        }
    }

    /**
     * Package-level access to the default price SQL, which PrecoProdutoPadrao builds.
     */
    static String sqlGarantirPrecoPadrao() {
        return PrecoProdutoPadrao.sqlGarantir();
    }

    /**
     * Passes this DAO's connection, so the default price row is written in the same transaction as
     * the product insert and is committed or rolled back with it.
     */
    public void garantirPrecoPadrao(Integer idProduto, BigDecimal preco) throws SQLException {
        PrecoProdutoPadrao.garantir(cx, idProduto, preco);
    }

    /**
     * Example: idFornecedor null gives setNull(index, INTEGER), and idFornecedor 7 gives
     * setInt(index, 7).
     */
    private void psSetInteger(PreparedStatement ps, int index, Integer valor) throws SQLException {
        if (valor != null) {
            ps.setInt(index, valor);
        } else {
            ps.setNull(index, java.sql.Types.INTEGER);
        }
    }

    // ==========================
    // ATUALIZAR APENAS CUSTO
    // ==========================
    public void atualizarCusto(ProdutoModel produtoFormulario) throws SQLException {

        // Overwrites both the quantity and the average cost from the form values. If no stock row
        // matches the id, zero rows change and no error is raised.
        String sql =
            "UPDATE tbl_controleestoque\n" +
            "SET quantidade = ?,\n" +
            "    customedio = ?\n" +
            "WHERE id_produto = ?\n";

        try (PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setBigDecimal(1, produtoFormulario.getQuantidade());
            ps.setBigDecimal(2, produtoFormulario.getCustoMedio());
            ps.setInt(3, produtoFormulario.getIdProduto());
            ps.executeUpdate();
        }
    }
    
    public void atualizarCodigoBarras(ProdutoModel produtoFormulario) throws SQLException {
        
        // Writes the barcode and the image bytes together, so both always come from the same
        // model.
        String sql = "UPDATE tbl_produto SET codigobarra = ?, imagembyte = ? WHERE id_produto = ?";
        
        try (PreparedStatement psq = cx.prepareStatement(sql)) {
            psq.setString(1, produtoFormulario.getCodigoBarra());
            psq.setBytes(2, produtoFormulario.getImagemByte());
            psq.setInt(3, produtoFormulario.getIdProduto());
            
            psq.executeUpdate();
        }
    }
    
    public boolean existeCodigoBarras(String codigoBarra) throws SQLException {
        // Returns true when any product, including the one being edited, already has this barcode.
        String sql = "SELECT 1 FROM tbl_produto WHERE codigobarra = ? LIMIT 1";

        try (PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setString(1, codigoBarra);

            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }
    
    // ==========================
    // GRADE
    // ==========================
    public int proximoIdGrade() throws SQLException {

        // Returns the highest stored equivalente plus one, or 0 when the table is empty. For
        // example, a maximum of 41 gives 42.
        String sql =
            "SELECT equivalente FROM tbl_produtoequivalente ORDER BY equivalente DESC LIMIT 1";

        try (PreparedStatement ps = cx.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {

            if (rs.next()) {
                return rs.getInt("equivalente") + 1;
            }
        }

        return 0;
    }

    /**
     * Links a product to a grade group id; idProduto is unboxed, so it must be non-null.
     */
    public void inserirProdutoEquivalente(Integer idProduto, int idGrade) throws SQLException {

        String sql =
            "INSERT INTO tbl_produtoequivalente (id_produto, equivalente) VALUES (?, ?)";

        try (PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setInt(1, idProduto);
            ps.setInt(2, idGrade);
            ps.executeUpdate();
        }
    }

    //SQL UPDATE FULL
    static String sqlAtualizarProduto() {
        // tipo_armazenamento, the weights and the dimensions use COALESCE(?, column), so a null
        // bind keeps the stored value. Plain assignments such as localizacao take the bound value
        // even when it is null. atualizacao, tributo_ok and grupotributario are fixed here, and
        // the last placeholder is the WHERE id.
        return "UPDATE tbl_produto\n"
             + "SET\n"
             + "    anp                   = ?,\n"
             + "    descanp               = ?,\n"
             + "    cozinha               = ?,\n"
             + "    grupoproduto          = ?,\n"
             + "    caracteristicaproduto = ?,\n"
             + "    codigofabricante      = ?,\n"
             + "    aplicacao             = ?,\n"
             + "    inf_nutricional       = ?,\n"
             + "    fabricante            = ?,\n"
             + "    codigobarra           = ?,\n"
             + "    imagembyte            = ?,\n"
             + "    estatistica           = ?,\n"
             + "    localizacao           = ?,\n"
             + "    validade              = COALESCE(?, validade),\n"
             + "    tipo_armazenamento    = COALESCE(?, tipo_armazenamento),\n"
             + "    peso_liquido          = COALESCE(?, peso_liquido),\n"
             + "    peso_bruto            = COALESCE(?, peso_bruto),\n"
             + "    comprimento           = COALESCE(?, comprimento),\n"
             + "    altura                = COALESCE(?, altura),\n"
             + "    largura               = COALESCE(?, largura),\n"
             + "    ucom                  = ?,\n"
             + "    preco                 = ?,\n"
             + "    ncm                   = ?,\n"
             + "    cest                  = ?,\n"
             + "    cfop                  = ?,\n"
             + "    origem                = ?,\n"
             + "    id_categoria          = ?,\n"
             + "    estmin                = ?,\n"
             + "    estmax                = ?,\n"
             + "    comissao              = ?,\n"
             + "    margem                = ?,\n"
             + "    id_funcionario        = ?,\n"
             + "    id_fornecedor         = ?,\n"
             + "    atualizacao           = now(),\n"
             + "    lote                  = ?,\n"
             + "    balanca               = ?,\n"
             + "    atacado               = ?,\n"
             + "    quantatacado          = ?,\n"
             + "    precoatacado          = ?,\n"
             + "    tiposngpc             = ?,\n"
             + "    classesngpc           = ?,\n"
             + "    tipo_receituario_lorlanex = ?,\n"
             + "    validade_receita_lorlanex_dias = ?,\n"
             + "    revisao_regra_lorlanex_pendente = ?,\n"
             + "    codanvisa             = ?,\n"
             + "    id_grupo              = ?,\n"
             + "    cst                   = ?,\n"
             + "    icmsaliq              = ?,\n"
             + "    icmsaliqcred          = ?,\n"
             + "    icmsmodbc             = ?,\n"
             + "    icmsredbc             = ?,\n"
             + "    icmsaliqst            = ?,\n"
             + "    icmsmodbcst           = ?,\n"
             + "    icmsredbcst           = ?,\n"
             + "    icmstaxaredbc         = ?,\n"
             + "    icmsmvast             = ?,\n"
             + "    pisaliq               = ?,\n"
             + "    pisaliqreais          = ?,\n"
             + "    grupopis              = ?,\n"
             + "    grupocofins           = ?,\n"
             + "    cofinsaliq            = ?,\n"
             + "    cofinsaliqreais       = ?,\n"
             + "    grupoipi              = ?,\n"
             + "    ipialiq               = ?,\n"
             + "    ipialiqreais          = ?,\n"
             + "    tributo_ok            = true,\n"
             + "    txservico             = ?,\n"
             + "    grupotributario       = 1,\n"
             + "    cbenef                = ?,\n"
             + "    cst_ibs_cbs           = ?,\n"
             + "    cclasstrib_ibs_cbs    = ?\n"
             + "WHERE id_produto = ?\n";
    }

    // ==========================
    // ATUALIZAR PRODUTO
    // ==========================
    public void atualizarProduto(ProdutoModel p) throws SQLException {
        // The lot check runs first and locks the product and stock rows. If it throws, the UPDATE
        // never runs.
        validarEstoqueAoDesativarLote(p);

        // The bind order follows this statement's SET list, which differs from the insert. For
        // example, quantatacado and precoatacado come after atacado here.
        try (PreparedStatement ps = cx.prepareStatement(sqlAtualizarProduto())) {

            int i = 1;

            ps.setString(i++, p.getAnp());
            ps.setString(i++, p.getDescAnp());
            ps.setInt(i++, p.getCozinha());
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
            ps.setInt(i++, p.getValidade());
            // Null values for the storage type, weights and dimensions keep the stored values
            // through COALESCE. A null location has no COALESCE and overwrites the column with
            // NULL.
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
            psSetInteger(ps, i++, p.getIdFornecedor());
            ps.setInt(i++, p.getLote());
            ps.setInt(i++, p.getBalanca());
            ps.setInt(i++, p.getAtacado());

            ps.setBigDecimal(i++, p.getQuantAtacado());
            ps.setBigDecimal(i++, p.getPrecoAtacado());

            ps.setInt(i++, p.getTipoLorlanex());
            ps.setInt(i++, p.getClasseLorlanex());
            psSetInteger(ps, i++, p.getTipoReceituarioLorlanex());
            psSetInteger(ps, i++, p.getValidadeReceitaLorlanexDias());
            ps.setBoolean(i++, p.isRevisaoRegraLorlanexPendente());
            ps.setString(i++, p.getCodAnvisa());

            ps.setInt(i++, p.getIdGrupo());
            ps.setString(i++, p.getCst());

            ps.setBigDecimal(i++, p.getIcmsAliq());
            ps.setBigDecimal(i++, valorSeguro(p.getIcmsAliqCred()));
            ps.setInt(i++, p.getIcmsModBc());
            ps.setBigDecimal(i++, p.getIcmsRedBc());
            ps.setBigDecimal(i++, p.getIcmsAliqSt());
            ps.setInt(i++, p.getIcmsModBcSt());
            ps.setBigDecimal(i++, p.getIcmsRedBcSt());
            ps.setBigDecimal(i++, valorSeguro(p.getIcmsTaxaRedBc()));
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

            ps.setBoolean(i++, p.isTxServico() != null ? p.isTxServico() : false);
            ps.setString(i++, p.getCbenef());
            ps.setString(i++, p.getCstIbsCbs());
            ps.setString(i++, p.getCclassTribIbsCbs());

            // The product id is bound last to match the WHERE clause.
            ps.setInt(i++, p.getIdProduto());

            // An id that matches no row updates nothing and raises no error.
            ps.executeUpdate();
        }
    }

    /**
     * Acts only when the model turns lot control off (lote 0) while the stored product still has
     * lote 1. In that case the submitted quantity must equal the locked stock quantity. Example:
     * stored quantity 10 and model quantity 10 passes; model quantity 8 throws. compareTo treats
     * 10.0 and 10.00 as equal.
     */
    private void validarEstoqueAoDesativarLote(ProdutoModel produto) throws SQLException {
        if (produto.getLote() != 0) {
            return;
        }

        String sql =
                "SELECT p.lote, ce.quantidade "
                + "FROM tbl_produto p "
                + "JOIN tbl_controleestoque ce ON ce.id_produto = p.id_produto "
                + "WHERE p.id_produto = ? "
                + "FOR UPDATE OF p, ce";

        try (PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setInt(1, produto.getIdProduto());
            try (ResultSet rs = ps.executeQuery()) {
                // With no stock row the JOIN returns nothing, and with a stored lote other than 1
                // the check is skipped, so both cases pass.
                if (rs.next() && rs.getInt("lote") == 1) {
                    BigDecimal estoqueAtual = rs.getBigDecimal("quantidade");
                    if (estoqueAtual == null
                            || produto.getQuantidade() == null
                            || estoqueAtual.compareTo(produto.getQuantidade()) != 0) {
                        throw new SQLException("Desative lote/validade sem alterar a quantidade do produto na mesma gravacao.");
                    }
                }
            }
        }
    }

    /**
     * Marks the product inactive by setting estatistica to 0 and refreshing atualizacao; the row
     * itself stays.
     */
    public void inativarProduto(Integer idProduto) throws SQLException {
        String sql = "UPDATE tbl_produto SET estatistica = 0, atualizacao = now() WHERE id_produto = ?";
        try (PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setInt(1, idProduto);
            ps.executeUpdate();
        }
    }

    /**
     * Inserts an adjustment row with status 2, holding the before and after values of price,
     * quantity and average cost.
     */
    public void registrarAjusteEstoque(
        ProdutoModel p,
        BigDecimal quantidadeInicial,
        BigDecimal custoInicial,
        BigDecimal valorVendaInicial
    ) throws SQLException {

        // Skips the insert when none of the three values changed. valorDiferente treats null as
        // zero and ignores scale. Example: quantity 5 to 5 and cost 2.50 to 2.5 are unchanged, but
        // price 10 to 12 writes the row.
        if (!valorDiferente(valorVendaInicial, p.getPreco())
            && !valorDiferente(quantidadeInicial, p.getQuantidade())
            && !valorDiferente(custoInicial, p.getCustoMedio())) {
            return;
        }

        String sql =
            "INSERT INTO tbl_ajusteestoque\n" +
            "    (precovendai, precovenda, quantidadei, customedioi, id_produto, quantidade, customedio, id_usuario, status)\n" +
            "VALUES\n" +
            "    (?, ?, ?, ?, ?, ?, ?, ?, 2)\n";

        try (PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setBigDecimal(1, valorVendaInicial);
            ps.setBigDecimal(2, p.getPreco());
            ps.setBigDecimal(3, quantidadeInicial);
            ps.setBigDecimal(4, custoInicial);
            ps.setInt(5, p.getIdProduto());
            ps.setBigDecimal(6, p.getQuantidade());
            ps.setBigDecimal(7, p.getCustoMedio());
            // The user column is filled from the model's employee id.
            ps.setInt(8, p.getIdFuncionario());
            ps.executeUpdate();
        }
    }

    // ==========================
    // ATUALIZACAO DE REFERENCIA
    // ==========================    

    public void atualizarEstoquesReferencia(ProdutoModel p) throws SQLException {
        // If the product has an id_referencia with a positive quantreferencia, it is treated as a
        // child. The principal gets quantity times factor and cost divided by factor, and then
        // every child of that principal, this one included, is recomputed. Otherwise the product
        // is treated as a principal and its own children are updated. Example: factor 12, quantity
        // 2, cost 60 gives the principal 24 and 5.
        String sqlProdutoReferencia =
            "SELECT id_referencia, quantreferencia\n" +
            "FROM tbl_produto\n" +
            "WHERE id_produto = ? AND id_referencia IS NOT NULL\n";

        Integer idReferencia = null;
        BigDecimal quantReferencia = null;

        try (PreparedStatement ps = cx.prepareStatement(sqlProdutoReferencia)) {
            ps.setInt(1, p.getIdProduto());
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    // The WHERE clause excludes a NULL id_referencia, so a found row always holds
                    // a real reference id here.
                    idReferencia = rs.getInt("id_referencia");
                    quantReferencia = rs.getBigDecimal("quantreferencia");
                }
            }
        }

        // A null or non-positive factor sends the product to the principal branch even when
        // id_referencia is set.
        if (idReferencia != null && valorPositivo(quantReferencia)) {
            // DECIMAL32 rounds each division to 7 significant digits with HALF_EVEN, so 10 divided
            // by 3 gives 3.333333. The multiplications stay exact.
            MathContext mc = MathContext.DECIMAL32;

            BigDecimal quantidadePrincipal = p.getQuantidade().multiply(quantReferencia);
            BigDecimal custoMedioPrincipal = p.getCustoMedio().divide(quantReferencia, mc);

            atualizarControleEstoque(idReferencia, quantidadePrincipal, custoMedioPrincipal);
            atualizarFilhosReferencia(idReferencia, quantidadePrincipal, custoMedioPrincipal);
        } else {
            atualizarFilhosDoProdutoPrincipal(p);
        }
    }

    /**
     * For each product pointing at the principal: quantity is the principal quantity divided by
     * its own factor, and cost is the principal cost times that factor. Example: principal 24 and
     * 5 with factor 6 gives 4 and 30.
     */
    private void atualizarFilhosReferencia(Integer idReferencia, BigDecimal quantidadePrincipal, BigDecimal custoMedioPrincipal) throws SQLException {
        String sql =
            "SELECT id_produto, quantreferencia\n" +
            "FROM tbl_produto\n" +
            "WHERE id_referencia = ?\n";

        try (PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setInt(1, idReferencia);

            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    BigDecimal quantReferencia = rs.getBigDecimal("quantreferencia");
                    // A null or zero factor is skipped, which also avoids dividing by zero.
                    if (!valorPositivo(quantReferencia)) {
                        continue;
                    }

                    MathContext mc = MathContext.DECIMAL32;
                    BigDecimal quantidade = quantidadePrincipal.divide(quantReferencia, mc);
                    BigDecimal custoMedio = custoMedioPrincipal.multiply(quantReferencia);

                    atualizarControleEstoque(rs.getInt("id_produto"), quantidade, custoMedio);
                }
            }
        }
    }

    /**
     * Same formula as atualizarFilhosReferencia, but the principal's quantity and cost come
     * straight from the model instead of being derived from a child.
     */
    private void atualizarFilhosDoProdutoPrincipal(ProdutoModel p) throws SQLException {
        String sql =
            "SELECT id_produto, quantreferencia\n" +
            "FROM tbl_produto\n" +
            "WHERE id_referencia = ?\n";

        try (PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setInt(1, p.getIdProduto());

            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    BigDecimal quantReferencia = rs.getBigDecimal("quantreferencia");
                    if (!valorPositivo(quantReferencia)) {
                        continue;
                    }

                    MathContext mc = MathContext.DECIMAL32;
                    BigDecimal quantidade = p.getQuantidade().divide(quantReferencia, mc);
                    BigDecimal custoMedio = p.getCustoMedio().multiply(quantReferencia);

                    atualizarControleEstoque(rs.getInt("id_produto"), quantidade, custoMedio);
                }
            }
        }
    }

    /**
     * Overwrites the quantity and average cost for one product; a missing stock row means nothing
     * changes.
     */
    private void atualizarControleEstoque(Integer idProduto, BigDecimal quantidade, BigDecimal customedio) throws SQLException {
        String sql =
            "UPDATE tbl_controleestoque\n" +
            "SET quantidade = ?,\n" +
            "    customedio = ?\n" +
            "WHERE id_produto = ?\n";

        try (PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setBigDecimal(1, quantidade);
            ps.setBigDecimal(2, customedio);
            ps.setInt(3, idProduto);
            ps.executeUpdate();
        }
    }

    /**
     * Compares two values with null counted as zero and scale ignored. So null against 0 is equal,
     * and 1.0 against 1.00 is equal.
     */
    private boolean valorDiferente(BigDecimal inicial, BigDecimal atual) {
        return valorSeguro(inicial).compareTo(valorSeguro(atual)) != 0;
    }

    /**
     * Null and zero both count as not positive.
     */
    private boolean valorPositivo(BigDecimal valor) {
        return valor != null && valor.compareTo(BigDecimal.ZERO) > 0;
    }

    /**
     * Maps null to zero, so comparisons and inserts never receive a null amount.
     */
    private BigDecimal valorSeguro(BigDecimal valor) {
        return valor == null ? BigDecimal.ZERO : valor;
    }

    /**
     * Maps null to an empty string for the text columns filled on insert.
     */
    private String textoSeguro(String valor) {
        return valor == null ? "" : valor;
    }

    // ==========================
    // INTEGRACAO WELVIVIO
    // ==========================
    public void eventoMultiLoja(EventoEnvelopeDTO dto) throws SQLException {
        // Builds one outbox row from the envelope. The event type and the destination mode are
        // stored by enum name, and the payload is bound with Types.OTHER so the database converts
        // the JSON text to the column's type.
        String sql = "INSERT INTO multi_outbox (\n"
                + "    tipo_evento,\n"
                + "    tipo_entidade,\n"
                + "    entidade_uuid,\n"
                + "    dados_evento,\n"
                + "    destino_modo,\n"
                + "    destinos,\n"
                + "    id_grupo,\n"
                + "    id_sistema_origem\n"
                + ")\n"
                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?)\n";

        try (PreparedStatement ps = cx.prepareStatement(sql)) {
            // The origin id is resolved before any bind, so a missing id fails before the
            // statement runs.
            String idSistemaOrigem = idSistemaOrigem();

            ps.setString(1, dto.evento().tipo().name());
            ps.setString(2, dto.evento().entidade());
            ps.setObject(3, dto.evento().id());
            ps.setObject(4, dto.dadosJson(), java.sql.Types.OTHER);
            ps.setString(5, dto.destino().modo().name());

            List<String> lista = dto.destino().idSistemaLojas();
            // A non-empty destination list becomes a text[] array in list order; a null or empty
            // list stores NULL.
            if (lista != null && !lista.isEmpty()) {
                Array arr = cx.createArrayOf("text", lista.toArray(new String[0]));
                ps.setArray(6, arr);
            } else {
                ps.setNull(6, java.sql.Types.ARRAY);
            }

            // id_grupo is always written as 0 by this method.
            ps.setInt(7, 0);
            ps.setString(8, idSistemaOrigem);

            ps.executeUpdate();
        }
    }

    /**
     * Upserts one row per product. A repeated call only refreshes alterado_em. clock_timestamp()
     * gives the real time of execution, not the start of the transaction.
     */
    static String sqlEnfileirarInventario() {
        return "INSERT INTO public.multi_inventario (id_produto, alterado_em)\n"
                + "VALUES (?, clock_timestamp())\n"
                + "ON CONFLICT (id_produto)\n"
                + "DO UPDATE SET alterado_em = EXCLUDED.alterado_em\n";
    }

    public void enfileirarInventario(Integer idProduto) throws SQLException {
        // A null id is rejected before any statement is prepared.
        if (idProduto == null) {
            throw new SQLException("Produto sem id_produto para enfileirar o inventario Welvivio.");
        }

        try (PreparedStatement ps = cx.prepareStatement(sqlEnfileirarInventario())) {
            ps.setInt(1, idProduto);
            ps.executeUpdate();
        }
    }

    /**
     * WelvivioContext.idSistema must be set and non-blank before any outbox write.
     */
    private String idSistemaOrigem() throws SQLException {
        // Reads the static field on every call, so a value set later in the run is picked up. A
        // string of only spaces counts as missing.
        String idSistema = WelvivioContext.idSistema;
        if (idSistema != null && !idSistema.isBlank()) {
            return idSistema;
        }

        throw new SQLException("idSistema nao encontrado para gravar multi_outbox");
    }
}
