/*
 * Reads and writes nutrition fact sheets in tbl_produto_inf_nutricional and keeps each product's
 * link to a sheet in tbl_produto.id_inf_nutricional, all through one JDBC connection given to the
 * constructor. The read methods build their SELECT with sqlSelecionar, run it through buscar or
 * listarAtivas, and turn each row into a model with mapear. salvar inserts when the model has no
 * id and updates when it has one, filling both statements with preencherParametros, and then links
 * the product. No sheet row is ever deleted: remover clears every product link and marks the sheet
 * inactive, and renomear and listarAtivas only touch active sheets.
 */
package cadastro.cadastroProduto.informacaoNutricional.dao;

import cadastro.cadastroProduto.informacaoNutricional.model.InformacaoNutricionalModel;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Acesso ao banco das fichas de informação nutricional.
 *
 * <p>As informações ficam em {@code tbl_produto_inf_nutricional}
 * com o vínculo no próprio produto {@code tbl_produto.id_inf_nutricional}.</p>
 */
public class InformacaoNutricionalDao {

    /**
     * Shared by every method. Statements and result sets are closed here with try-with-resources,
     * but the connection itself is never closed, and commit behaviour is left to whoever supplied
     * it.
     */
    private final Connection conexao;

    public InformacaoNutricionalDao(Connection conexao) {
        this.conexao = conexao;
    }

    /**
     * Joins through tbl_produto so the sheet is found from the product side. The product id also
     * fills the id_produto column, and the single placeholder takes the product id that buscar
     * binds at index 1.
     */
    static String sqlBuscarPorProduto() {
        return sqlSelecionar("""
                JOIN tbl_produto p
                  ON p.id_inf_nutricional = n.id_inf_nutricional
                WHERE p.id_produto = ?
                """,
                "p.id_produto");
    }

    /**
     * Searching by sheet id knows no product, so id_produto is a typed SQL null in PostgreSQL cast
     * syntax, which mapear reads back as a null Integer.
     */
    static String sqlBuscarPorId() {
        return sqlSelecionar("WHERE n.id_inf_nutricional = ?", "NULL::integer");
    }

    /**
     * Sorting by LOWER(nome_ficha) orders names without regard to case. The id breaks ties between
     * equal names, so the order stays the same between calls. There are no placeholders, so
     * listarAtivas binds nothing.
     */
    static String sqlListarAtivas() {
        return sqlSelecionar(
                "WHERE n.ativo\n" +
                        "ORDER BY LOWER(n.nome_ficha), n.id_inf_nutricional\n",
                "NULL::integer");
    }

    /**
     * The 46 placeholders match the column list one for one and are bound in that order by
     * preencherParametros, while atualizacao comes from now(). RETURNING makes the insert yield a
     * result row, which is why inserir runs it with executeQuery.
     */
    static String sqlInserir() {
        return """
                INSERT INTO tbl_produto_inf_nutricional (
                    nome_ficha, ativo, observacao, quantidade_porcao, unidade_porcao,
                    medida_caseira, fracao_medida_caseira, descricao_medida_caseira,
                    nao_contem_valor_energetico, valor_energetico,
                    nao_contem_carboidrato, carboidrato,
                    nao_contem_proteina, proteina,
                    nao_contem_gordura_total, gordura_total,
                    nao_contem_gordura_saturada, gordura_saturada,
                    nao_contem_gordura_trans, gordura_trans,
                    nao_contem_fibra_alimentar, fibra_alimentar,
                    nao_contem_sodio, sodio,
                    calcular_porcoes_automaticamente, porcoes_por_embalagem,
                    unidade_referencia_100, usar_fracao_personalizada,
                    fracao_medida_caseira_personalizada, imprimir_lactose_galactose,
                    acucares_totais, acucares_adicionados, lactose, galactose,
                    valor_energetico_100, carboidrato_100, acucares_totais_100,
                    acucares_adicionados_100, lactose_100, galactose_100,
                    proteina_100, gordura_total_100, gordura_saturada_100,
                    gordura_trans_100, fibra_alimentar_100, sodio_100, atualizacao
                ) VALUES (
                    ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,
                    ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, now()
                )
                RETURNING id_inf_nutricional
                """;
    }

    /**
     * The SET placeholders are the same 46 columns in the same order as the insert, so
     * preencherParametros serves both statements. The WHERE id is the 47th placeholder, bound at
     * the index that method returns.
     */
    static String sqlAtualizar() {
        return """
                UPDATE tbl_produto_inf_nutricional SET
                    nome_ficha = ?, ativo = ?, observacao = ?, quantidade_porcao = ?,
                    unidade_porcao = ?, medida_caseira = ?, fracao_medida_caseira = ?,
                    descricao_medida_caseira = ?, nao_contem_valor_energetico = ?,
                    valor_energetico = ?, nao_contem_carboidrato = ?, carboidrato = ?,
                    nao_contem_proteina = ?, proteina = ?, nao_contem_gordura_total = ?,
                    gordura_total = ?, nao_contem_gordura_saturada = ?, gordura_saturada = ?,
                    nao_contem_gordura_trans = ?, gordura_trans = ?,
                    nao_contem_fibra_alimentar = ?, fibra_alimentar = ?,
                    nao_contem_sodio = ?, sodio = ?, calcular_porcoes_automaticamente = ?,
                    porcoes_por_embalagem = ?, unidade_referencia_100 = ?,
                    usar_fracao_personalizada = ?, fracao_medida_caseira_personalizada = ?,
                    imprimir_lactose_galactose = ?, acucares_totais = ?,
                    acucares_adicionados = ?, lactose = ?, galactose = ?,
                    valor_energetico_100 = ?, carboidrato_100 = ?, acucares_totais_100 = ?,
                    acucares_adicionados_100 = ?, lactose_100 = ?, galactose_100 = ?,
                    proteina_100 = ?, gordura_total_100 = ?, gordura_saturada_100 = ?,
                    gordura_trans_100 = ?, fibra_alimentar_100 = ?, sodio_100 = ?,
                    atualizacao = now()
                WHERE id_inf_nutricional = ?
                """;
    }

    /** Localiza a ficha vinculada ao produto, se existir. */
    public Optional<InformacaoNutricionalModel> buscarPorProduto(Integer idProduto) throws SQLException {
        // A null product id gives an empty result without touching the database, because buscar
        // checks it first.
        return buscar(sqlBuscarPorProduto(), idProduto);
    }

    /** Localiza uma ficha pelo identificador. */
    public Optional<InformacaoNutricionalModel> buscarPorId(Integer idInfNutricional) throws SQLException {
        // The returned model has a null idProduto, since this query selects NULL::integer for that
        // column instead of joining products.
        return buscar(sqlBuscarPorId(), idInfNutricional);
    }

    /** Lista somente fichas ativas. */
    public List<InformacaoNutricionalModel> listarAtivas() throws SQLException {
        // Returns an empty list, never null, when no active sheet exists. Each row's idProduto is
        // null, and its link count comes from the subquery in sqlSelecionar.
        List<InformacaoNutricionalModel> fichas = new ArrayList<>();
        try (PreparedStatement ps = conexao.prepareStatement(sqlListarAtivas());
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                fichas.add(mapear(rs));
            }
        }
        return fichas;
    }

    /** Insere ou atualiza a ficha e atualiza o vínculo no produto. */
    public Integer salvar(InformacaoNutricionalModel informacao, Integer idProduto) throws SQLException {
        // A null id means the sheet is new. For example, a model with a null id is inserted and
        // takes the id returned by the database. A model with id 7 is updated instead, and
        // atualizar throws if row 7 does not exist, so no link is written.
        Integer id = informacao.getIdInfNutricional();
        if (id == null) {
            id = inserir(informacao);
        } else {
            atualizar(informacao);
        }
        // Runs after the sheet is written, so the product points at an id that exists. With a null
        // idProduto the sheet is saved but no link is made.
        vincularProduto(idProduto, id);
        // The model is only changed after both database steps succeed. If either step throws, the
        // caller's model keeps its previous id and product.
        informacao.setIdInfNutricional(id);
        informacao.setIdProduto(idProduto);
        return id;
    }

    /** Atualiza o vínculo da ficha em {@code tbl_produto}. */
    public void vincularProduto(Integer idProduto, Integer idInfNutricional) throws SQLException {
        // A null product leaves nothing to link, so the call returns without doing anything.
        if (idProduto == null) {
            return;
        }
        try (PreparedStatement ps = conexao.prepareStatement(
                "UPDATE tbl_produto SET id_inf_nutricional = ? WHERE id_produto = ?")) {
            // A null sheet id is bound as SQL NULL, which is how excluirPorProduto clears a link.
            // An unknown product just updates zero rows, and no error is raised.
            setInteger(ps, 1, idInfNutricional);
            ps.setInt(2, idProduto);
            ps.executeUpdate();
        }
    }

    /** Renomeia somente uma ficha ativa, sem tocar nos dados nutricionais. */
    public void renomear(Integer idInfNutricional, String nomeFicha) throws SQLException {
        // The AND ativo condition makes an inactive sheet behave like a missing one. Only
        // nome_ficha and atualizacao change.
        try (PreparedStatement ps = conexao.prepareStatement("""
                UPDATE tbl_produto_inf_nutricional
                   SET nome_ficha = ?, atualizacao = now()
                 WHERE id_inf_nutricional = ? AND ativo
                """)) {
            ps.setString(1, nomeFicha);
            // The id is unboxed for setInt, so it must not be null.
            ps.setInt(2, idInfNutricional);
            // Zero updated rows covers both a missing id and an inactive sheet, and the exception
            // message does not tell them apart.
            if (ps.executeUpdate() == 0) {
                throw new SQLException("Ficha nutricional nao encontrada ou inativa.");
            }
        }
    }

    /** Quantidade de produtos vinculados à ficha. */
    public int quantidadeVinculos(Integer idInfNutricional) throws SQLException {
        try (PreparedStatement ps = conexao.prepareStatement(
                "SELECT COUNT(*) FROM tbl_produto WHERE id_inf_nutricional = ?")) {
            ps.setInt(1, idInfNutricional);
            try (ResultSet rs = ps.executeQuery()) {
                // COUNT(*) without GROUP BY always returns exactly one row, so the result of
                // next() is not checked. A sheet with no products yields 0.
                rs.next();
                return rs.getInt(1);
            }
        }
    }

    /** Desativa a ficha e remove todos os vínculos com produtos. */
    public void remover(Integer idInfNutricional) throws SQLException {
        // Clears the link on every product that points at the sheet before the sheet is marked
        // inactive. The sheet row itself is kept.
        try (PreparedStatement ps = conexao.prepareStatement(
                "UPDATE tbl_produto SET id_inf_nutricional = NULL WHERE id_inf_nutricional = ?")) {
            ps.setInt(1, idInfNutricional);
            ps.executeUpdate();
        }
        try (PreparedStatement ps = conexao.prepareStatement("""
                UPDATE tbl_produto_inf_nutricional
                   SET ativo = false, atualizacao = now()
                 WHERE id_inf_nutricional = ?
                """)) {
            ps.setInt(1, idInfNutricional);
            // The affected row count is not checked, so an unknown id completes without error.
            ps.executeUpdate();
        }
    }

    /** Remove o vínculo do produto com a sua ficha. */
    public void excluirPorProduto(Integer idProduto) throws SQLException {
        // Passes a null sheet id, which setInteger binds as SQL NULL. The sheet itself is
        // unchanged and stays linked to any other products that use it.
        vincularProduto(idProduto, null);
    }

    private Optional<InformacaoNutricionalModel> buscar(String sql, Integer id) throws SQLException {
        // A null id returns empty before any statement is prepared, so an unsaved id can be passed
        // in safely without a query.
        if (id == null) {
            return Optional.empty();
        }
        try (PreparedStatement ps = conexao.prepareStatement(sql)) {
            ps.setInt(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                // Only the first row is mapped. Both queries that come through here take exactly
                // one parameter, the id, at index 1.
                return rs.next() ? Optional.of(mapear(rs)) : Optional.empty();
            }
        }
    }

    private Integer inserir(InformacaoNutricionalModel informacao) throws SQLException {
        try (PreparedStatement ps = conexao.prepareStatement(sqlInserir())) {
            preencherParametros(ps, informacao);
            try (ResultSet rs = ps.executeQuery()) {
                // Guards against the statement returning no row, since the id is read from the
                // RETURNING result.
                if (!rs.next()) {
                    throw new SQLException("Nao foi possivel obter o id da informacao nutricional.");
                }
                return rs.getInt("id_inf_nutricional");
            }
        }
    }

    private void atualizar(InformacaoNutricionalModel informacao) throws SQLException {
        try (PreparedStatement ps = conexao.prepareStatement(sqlAtualizar())) {
            int proximo = preencherParametros(ps, informacao);
            // The WHERE id goes right after the 46 data parameters, so proximo is 47 here. The id
            // is unboxed, and salvar only calls this method when it is not null.
            ps.setInt(proximo, informacao.getIdInfNutricional());
            if (ps.executeUpdate() == 0) {
                throw new SQLException("Ficha nutricional nao encontrada.");
            }
        }
    }

    /**
     * Binds the 46 data columns in the exact order of sqlInserir and sqlAtualizar and returns the
     * next free index, which is 47. A new column needs a line here at the same position as in both
     * SQL texts, or every later value shifts into the wrong column. Nullable numbers go through
     * setInteger or setDecimal so that a null becomes a typed SQL NULL.
     */
    private int preencherParametros(PreparedStatement ps,
                                    InformacaoNutricionalModel informacao) throws SQLException {
        int i = 1;
        ps.setString(i++, informacao.getNomeFicha());
        ps.setBoolean(i++, informacao.isAtivo());
        ps.setString(i++, informacao.getObservacao());
        setInteger(ps, i++, informacao.getQuantidadePorcao());
        setInteger(ps, i++, informacao.getUnidadePorcao());
        setInteger(ps, i++, informacao.getMedidaCaseira());
        setInteger(ps, i++, informacao.getFracaoMedidaCaseira());
        setInteger(ps, i++, informacao.getDescricaoMedidaCaseira());
        ps.setBoolean(i++, informacao.isNaoContemValorEnergetico());
        setInteger(ps, i++, informacao.getValorEnergetico());
        ps.setBoolean(i++, informacao.isNaoContemCarboidrato());
        setDecimal(ps, i++, informacao.getCarboidrato());
        ps.setBoolean(i++, informacao.isNaoContemProteina());
        setDecimal(ps, i++, informacao.getProteina());
        ps.setBoolean(i++, informacao.isNaoContemGorduraTotal());
        setDecimal(ps, i++, informacao.getGorduraTotal());
        ps.setBoolean(i++, informacao.isNaoContemGorduraSaturada());
        setDecimal(ps, i++, informacao.getGorduraSaturada());
        ps.setBoolean(i++, informacao.isNaoContemGorduraTrans());
        setDecimal(ps, i++, informacao.getGorduraTrans());
        ps.setBoolean(i++, informacao.isNaoContemFibraAlimentar());
        setDecimal(ps, i++, informacao.getFibraAlimentar());
        ps.setBoolean(i++, informacao.isNaoContemSodio());
        setDecimal(ps, i++, informacao.getSodio());
        ps.setBoolean(i++, informacao.isCalcularPorcoesAutomaticamente());
        setDecimal(ps, i++, informacao.getPorcoesPorEmbalagem());
        setInteger(ps, i++, informacao.getUnidadeReferencia100());
        ps.setBoolean(i++, informacao.isUsarFracaoPersonalizada());
        ps.setString(i++, informacao.getFracaoMedidaCaseiraPersonalizada());
        ps.setBoolean(i++, informacao.isImprimirLactoseGalactose());
        setDecimal(ps, i++, informacao.getAcucaresTotais());
        setDecimal(ps, i++, informacao.getAcucaresAdicionados());
        setDecimal(ps, i++, informacao.getLactose());
        setDecimal(ps, i++, informacao.getGalactose());
        setInteger(ps, i++, informacao.getValorEnergetico100());
        setDecimal(ps, i++, informacao.getCarboidrato100());
        setDecimal(ps, i++, informacao.getAcucaresTotais100());
        setDecimal(ps, i++, informacao.getAcucaresAdicionados100());
        setDecimal(ps, i++, informacao.getLactose100());
        setDecimal(ps, i++, informacao.getGalactose100());
        setDecimal(ps, i++, informacao.getProteina100());
        setDecimal(ps, i++, informacao.getGorduraTotal100());
        setDecimal(ps, i++, informacao.getGorduraSaturada100());
        setDecimal(ps, i++, informacao.getGorduraTrans100());
        setDecimal(ps, i++, informacao.getFibraAlimentar100());
        setDecimal(ps, i++, informacao.getSodio100());
        return i;
    }

    /**
     * Reads by column name, so the order of the SELECT list does not matter, but every name used
     * here must appear in sqlSelecionar. getBigDecimal and getString return null for SQL NULL,
     * while plain getInt returns 0, and integerNulo is used where null must be kept.
     */
    private InformacaoNutricionalModel mapear(ResultSet rs) throws SQLException {
        InformacaoNutricionalModel informacao = new InformacaoNutricionalModel();
        informacao.setIdInfNutricional(rs.getInt("id_inf_nutricional"));
        // Null for the queries that select NULL::integer as id_produto, and the joined product id
        // for buscarPorProduto.
        informacao.setIdProduto(integerNulo(rs, "id_produto"));
        informacao.setNomeFicha(rs.getString("nome_ficha"));
        informacao.setAtivo(rs.getBoolean("ativo"));
        // Filled by the correlated COUNT subquery, so it counts all products linked to the sheet,
        // not only the product that was searched for.
        informacao.setQuantidadeProdutosVinculados(rs.getInt("quantidade_produtos_vinculados"));
        informacao.setObservacao(rs.getString("observacao"));
        // getInt turns a NULL quantidade_porcao into 0. The same holds for the other columns below
        // that are read with plain getInt.
        informacao.setQuantidadePorcao(rs.getInt("quantidade_porcao"));
        informacao.setUnidadePorcao(rs.getInt("unidade_porcao"));
        informacao.setMedidaCaseira(rs.getInt("medida_caseira"));
        informacao.setFracaoMedidaCaseira(rs.getInt("fracao_medida_caseira"));
        informacao.setDescricaoMedidaCaseira(rs.getInt("descricao_medida_caseira"));
        informacao.setNaoContemValorEnergetico(rs.getBoolean("nao_contem_valor_energetico"));
        // Read through integerNulo, so an energy value that was never filled stays null rather
        // than becoming 0.
        informacao.setValorEnergetico(integerNulo(rs, "valor_energetico"));
        informacao.setNaoContemCarboidrato(rs.getBoolean("nao_contem_carboidrato"));
        informacao.setCarboidrato(rs.getBigDecimal("carboidrato"));
        informacao.setNaoContemProteina(rs.getBoolean("nao_contem_proteina"));
        informacao.setProteina(rs.getBigDecimal("proteina"));
        informacao.setNaoContemGorduraTotal(rs.getBoolean("nao_contem_gordura_total"));
        informacao.setGorduraTotal(rs.getBigDecimal("gordura_total"));
        informacao.setNaoContemGorduraSaturada(rs.getBoolean("nao_contem_gordura_saturada"));
        informacao.setGorduraSaturada(rs.getBigDecimal("gordura_saturada"));
        informacao.setNaoContemGorduraTrans(rs.getBoolean("nao_contem_gordura_trans"));
        informacao.setGorduraTrans(rs.getBigDecimal("gordura_trans"));
        informacao.setNaoContemFibraAlimentar(rs.getBoolean("nao_contem_fibra_alimentar"));
        informacao.setFibraAlimentar(rs.getBigDecimal("fibra_alimentar"));
        informacao.setNaoContemSodio(rs.getBoolean("nao_contem_sodio"));
        informacao.setSodio(rs.getBigDecimal("sodio"));
        informacao.setCalcularPorcoesAutomaticamente(rs.getBoolean("calcular_porcoes_automaticamente"));
        informacao.setPorcoesPorEmbalagem(rs.getBigDecimal("porcoes_por_embalagem"));
        informacao.setUnidadeReferencia100(rs.getInt("unidade_referencia_100"));
        informacao.setUsarFracaoPersonalizada(rs.getBoolean("usar_fracao_personalizada"));
        informacao.setFracaoMedidaCaseiraPersonalizada(rs.getString("fracao_medida_caseira_personalizada"));
        informacao.setImprimirLactoseGalactose(rs.getBoolean("imprimir_lactose_galactose"));
        informacao.setAcucaresTotais(rs.getBigDecimal("acucares_totais"));
        informacao.setAcucaresAdicionados(rs.getBigDecimal("acucares_adicionados"));
        informacao.setLactose(rs.getBigDecimal("lactose"));
        informacao.setGalactose(rs.getBigDecimal("galactose"));
        informacao.setValorEnergetico100(integerNulo(rs, "valor_energetico_100"));
        informacao.setCarboidrato100(rs.getBigDecimal("carboidrato_100"));
        informacao.setAcucaresTotais100(rs.getBigDecimal("acucares_totais_100"));
        informacao.setAcucaresAdicionados100(rs.getBigDecimal("acucares_adicionados_100"));
        informacao.setLactose100(rs.getBigDecimal("lactose_100"));
        informacao.setGalactose100(rs.getBigDecimal("galactose_100"));
        informacao.setProteina100(rs.getBigDecimal("proteina_100"));
        informacao.setGorduraTotal100(rs.getBigDecimal("gordura_total_100"));
        informacao.setGorduraSaturada100(rs.getBigDecimal("gordura_saturada_100"));
        informacao.setGorduraTrans100(rs.getBigDecimal("gordura_trans_100"));
        informacao.setFibraAlimentar100(rs.getBigDecimal("fibra_alimentar_100"));
        informacao.setSodio100(rs.getBigDecimal("sodio_100"));
        // getObject with OffsetDateTime.class relies on the driver's java.time mapping for
        // timestamp columns. datahora is read here but never written by this class.
        informacao.setDataHora(rs.getObject("datahora", OffsetDateTime.class));
        informacao.setAtualizacao(rs.getObject("atualizacao", OffsetDateTime.class));
        return informacao;
    }

    /**
     * The first %s receives the idProduto expression and the second receives the join, WHERE and
     * ORDER BY text, matching the argument order of formatted. For example, sqlBuscarPorId yields
     * NULL::integer AS id_produto followed by FROM tbl_produto_inf_nutricional n WHERE
     * n.id_inf_nutricional = ?. Both arguments are pasted into the SQL text, so they must be fixed
     * fragments, and values go through placeholders.
     */
    private static String sqlSelecionar(String complemento, String idProduto) {
        return """
                SELECT n.id_inf_nutricional, %s AS id_produto, n.nome_ficha, n.ativo,
                       (SELECT COUNT(*) FROM tbl_produto vinculo
                         WHERE vinculo.id_inf_nutricional = n.id_inf_nutricional)
                           AS quantidade_produtos_vinculados,
                       n.observacao, n.quantidade_porcao, n.unidade_porcao, n.medida_caseira,
                       n.fracao_medida_caseira, n.descricao_medida_caseira,
                       n.nao_contem_valor_energetico, n.valor_energetico,
                       n.nao_contem_carboidrato, n.carboidrato,
                       n.nao_contem_proteina, n.proteina,
                       n.nao_contem_gordura_total, n.gordura_total,
                       n.nao_contem_gordura_saturada, n.gordura_saturada,
                       n.nao_contem_gordura_trans, n.gordura_trans,
                       n.nao_contem_fibra_alimentar, n.fibra_alimentar,
                       n.nao_contem_sodio, n.sodio, n.calcular_porcoes_automaticamente,
                       n.porcoes_por_embalagem, n.unidade_referencia_100,
                       n.usar_fracao_personalizada, n.fracao_medida_caseira_personalizada,
                       n.imprimir_lactose_galactose, n.acucares_totais,
                       n.acucares_adicionados, n.lactose, n.galactose,
                       n.valor_energetico_100, n.carboidrato_100, n.acucares_totais_100,
                       n.acucares_adicionados_100, n.lactose_100, n.galactose_100,
                       n.proteina_100, n.gordura_total_100, n.gordura_saturada_100,
                       n.gordura_trans_100, n.fibra_alimentar_100, n.sodio_100,
                       n.datahora, n.atualizacao
                FROM tbl_produto_inf_nutricional n
                %s
                """.formatted(idProduto, complemento);
    }

    /**
     * getInt returns 0 for SQL NULL, so wasNull must be checked right after that call to tell a
     * stored 0 from a missing value.
     */
    private Integer integerNulo(ResultSet rs, String coluna) throws SQLException {
        int valor = rs.getInt(coluna);
        return rs.wasNull() ? null : valor;
    }

    /**
     * setInt cannot take null, so a null is sent as NULL of type INTEGER. The type code lets the
     * driver type the parameter.
     */
    private void setInteger(PreparedStatement ps, int indice, Integer valor) throws SQLException {
        if (valor == null) {
            ps.setNull(indice, java.sql.Types.INTEGER);
        } else {
            ps.setInt(indice, valor);
        }
    }

    /**
     * Same rule for decimals. A null becomes NULL of type NUMERIC, and any other value is passed
     * as a BigDecimal.
     */
    private void setDecimal(PreparedStatement ps, int indice, BigDecimal valor) throws SQLException {
        if (valor == null) {
            ps.setNull(indice, java.sql.Types.NUMERIC);
        } else {
            ps.setBigDecimal(indice, valor);
        }
    }
}
