/*
 * Imports spreadsheet product rows into tbl_produto, sorting them by barcode into new rows to
 * insert and existing rows to update, and keeps categories in tbl_categoria. updateEIsert is the
 * entry point: on one connection it looks up each 13-character barcode, stores the current price,
 * cost, quantity and id on the Produto, then calls inserirProdutos, which runs insertBD before
 * updateBD. carregarSegmentos and obterOuInserirSegmento share a caller-owned list of Segmento, so
 * a category created during an import is reused by later rows. Inserts generate a barcode from the
 * new id when none of 13 characters was given, and updates write one stock adjustment record per
 * product.
 */
package administrativo.excel.dao;

import administrativo.AdministrativoContext;
import administrativo.excel.model.Produto;
import administrativo.excel.model.Segmento;

import norvotor.ui.metodos.Validacao;

import conexao.ConexaoBD;

import core.produto.PrecoProdutoPadrao;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class ImportacaoProdutoDAO {

    /**
     * Pads an id to 12 digits, so id 4521 becomes "000000004521". Adding the check digit then
     * gives the 13 characters that the rest of this class treats as a valid barcode.
     */
    private final DecimalFormat formatCodigoBarra = new DecimalFormat("000000000000");

    /**
     * Takes 34 parameters. COALESCE fills in defaults when a spreadsheet value is null, so a null
     * unit becomes 'UN' and a null CFOP becomes '5102'. Parameters 21 (employee) and 23 (barcode)
     * have no default, so the barcode can stay null and be filled in afterwards. RETURNING
     * id_produto lets executeQuery give back the new key.
     */
    final String insertTabelaProduto = "INSERT INTO tbl_produto (datahora, atualizacao, quantatacado, precoatacado, grupoproduto,ucom,caracteristicaproduto, "
            + "codigofabricante,aplicacao,fabricante,preco,ncm,cest,cfop,origem,estatistica,localizacao,grupotributario,"
            + "id_grupo,id_categoria, estmin,estmax, id_funcionario,  balanca, codigobarra,cst, icmsaliq, grupocofins, "
            + "cofinsaliq, grupopis, pisaliq, cbenef , icmsredbc, icmsaliqst, icmsredbcst, icmstaxaredbc, tributo_ok, icmsmodbc,"
            + " icmsmodbcst, grupoipi)"
            + "VALUES (now(),now(),COALESCE(?,1),COALESCE(?,0.01),COALESCE(?,''),COALESCE(?,'UN'),"
            + "COALESCE(?,''),COALESCE(?,''),COALESCE(?,''),COALESCE(?,''),COALESCE(?,0.01),COALESCE(?,'00000000'),"
            + "COALESCE(?,'0000000'),COALESCE(?,'5102'),COALESCE(?,0),COALESCE(?,1),COALESCE(?,''),"
            + "COALESCE(?,1),COALESCE(?,15),COALESCE(?,1),COALESCE(?,1),COALESCE(?,1),?,COALESCE(?,0),"
            + "?,COALESCE(?,'00'),COALESCE(?,0),COALESCE(?,'99'),COALESCE(?,0),COALESCE(?,'99'),"
            + "COALESCE(?,0),COALESCE(?,''),COALESCE(?,0),COALESCE(?,0),COALESCE(?,0),COALESCE(?,0),true, 0, 0, '01')"
            + "RETURNING id_produto";

    /**
     * Each COALESCE(?, column) keeps the stored value when the parameter is null, so an empty cell
     * leaves that field unchanged. There are 33 SET parameters, and the 34th is the barcode that
     * selects the row.
     */
    final String updateTabelaProduto = "UPDATE tbl_produto set atualizacao = now(),"
            + "quantatacado = COALESCE(?, quantatacado), precoatacado = COALESCE(?, precoatacado),"
            + "grupoproduto = COALESCE(?, grupoproduto),ucom = COALESCE(?, ucom),"
            + "caracteristicaproduto = COALESCE(?, caracteristicaproduto),"
            + "codigofabricante = COALESCE(?, codigofabricante),aplicacao = COALESCE(?, aplicacao), fabricante = COALESCE(?, fabricante), preco = COALESCE(?, preco),"
            + "ncm = COALESCE(?, ncm),cest = COALESCE(?, cest),"
            + "cfop = COALESCE(?, cfop),origem = COALESCE(?, origem),"
            + "estatistica = COALESCE(?, estatistica),localizacao = COALESCE(?, localizacao),"
            + "grupotributario = COALESCE(?, grupotributario),id_grupo = COALESCE(?, id_grupo),"
            + "id_categoria = COALESCE(?, id_categoria), estmin = COALESCE(?, estmin),"
            + "estmax = COALESCE(?, estmax),id_funcionario = COALESCE(?, id_funcionario),"
            + "balanca = COALESCE(?, balanca), cst = COALESCE(?, cst), icmsaliq = COALESCE(?, icmsaliq),"
            + "grupocofins = COALESCE(?, grupocofins),cofinsaliq = COALESCE(?, cofinsaliq),"
            + "grupopis = COALESCE(?, grupopis),pisaliq = COALESCE(?, pisaliq), cbenef = COALESCE(?, cbenef), "
            + "icmsredbc = COALESCE(?, icmsredbc), icmsaliqst = COALESCE(?, icmsaliqst), "
            + "icmsredbcst = COALESCE(?, icmsredbcst), icmstaxaredbc = COALESCE(?, icmstaxaredbc) WHERE codigobarra = ?";

    final String insertSegmento = "INSERT INTO tbl_categoria (categoria) VALUES (?) RETURNING id_categoria";
    /**
     * Columns ending in i hold the values from before the import; the others hold the values after
     * it. Status is always written as 2.
     */
    final String insertRegistrodeAjuste = "insert into tbl_ajusteestoque (precovendai, precovenda, quantidadei,customedioi,id_produto,quantidade,customedio,id_usuario,status) values (?,?,?,?,?,?,?,?,2)";
    /**
     * A null quantity or cost keeps the current stock value, so one column can change without the
     * other.
     */
    final String updateControleEstoque = "update tbl_controleestoque set quantidade = COALESCE(?,quantidade), customedio = COALESCE(?,customedio) where id_produto = ?";

    /**
     * Inserts one category on its own connection and returns the generated id. Any exception is
     * caught and dropped, so the result is null when the insert or the read fails.
     */
    public BigDecimal novoSegmento(String seg) {
        BigDecimal id_seg = null;
        try (Connection cx = new ConexaoBD().conexao_2; PreparedStatement ps = cx.prepareStatement(insertSegmento)) {
            ps.setString(1, seg);
            ResultSet rs = ps.executeQuery();
            rs.next();

            id_seg = rs.getBigDecimal("id_categoria");

        } catch (Exception e) {
        }
        return id_seg;
    }

    /**
     * Reads every category into a new list, which obterOuInserirSegmento later uses as its cache.
     * Any failure is rethrown as a plain Exception whose message starts with "Erro carregar
     * segmento:".
     */
    public List<Segmento> carregarSegmentos() throws Exception {
        final String selectSegmentos = "SELECT * FROM tbl_categoria";
        List<Segmento> segmentos = new ArrayList<>();
        try (Connection cx = new ConexaoBD().conexao_2; PreparedStatement ps = cx.prepareStatement(selectSegmentos)) {

            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                segmentos.add(new Segmento(rs.getBigDecimal("id_categoria"), rs.getString("categoria")));
            }

        } catch (Exception e) {
            throw new Exception("Erro carregar segmento:" + e.getMessage());
        }
        return segmentos;
    }

    /**
     * Scans the list ignoring case, so "bebidas" matches a stored "Bebidas" and returns its id
     * without touching the database. Only a name with no match is inserted, using the caller's
     * connection.
     */
    public BigDecimal obterOuInserirSegmento(Connection cx, List<Segmento> segmentos, String nomeSegmento) throws SQLException {
        for (Segmento segmento : segmentos) {
            if (segmento.getSegmento().equalsIgnoreCase(nomeSegmento)) {
                return segmento.getIdSegmento();
            }
        }

        // Inserir novo segmento se não encontrado
        PreparedStatement ps = cx.prepareStatement(insertSegmento);
        ps.setString(1, nomeSegmento);
        ResultSet rs = ps.executeQuery();
        rs.next();
        BigDecimal id = rs.getBigDecimal("id_categoria");
        // Atualizar a lista de segmentos
        segmentos.add(new Segmento(id, nomeSegmento));
        return id;
    }

    /**
     * Both statements are prepared on the caller's connection. Inserts run to completion before
     * any update starts.
     */
    public void inserirProdutos(Connection cx, ArrayList<Produto> produtosInsert, ArrayList<Produto> produtosUpdate) throws SQLException, InterruptedException {
        PreparedStatement psInsert = cx.prepareStatement(insertTabelaProduto);
        PreparedStatement psUpdate = cx.prepareStatement(updateTabelaProduto);

        insertBD(cx, psInsert, produtosInsert);
        updateBD(cx, psUpdate, produtosUpdate);
    }

    /**
     * Each insert runs on its own because its generated id is needed at once. Barcode and stock
     * changes are only collected in batches and run after the loop. The stock step is an UPDATE by
     * id_produto, so it only changes a tbl_controleestoque row that already exists for the new id.
     */
    private void insertBD(Connection cx, PreparedStatement psInsert, ArrayList<Produto> produtosInsert) throws SQLException {
        if (!produtosInsert.isEmpty()) {

            PreparedStatement psqUpdate = cx.prepareStatement("UPDATE tbl_produto SET codigobarra = ? WHERE id_produto = ?");
            PreparedStatement psq = cx.prepareStatement("UPDATE tbl_controleestoque SET quantidade = COALESCE(?, quantidade), customedio = COALESCE(?, customedio) WHERE id_produto = ?");

            for (Produto produtoObject : produtosInsert) {

                // INSERÇÃO
                psInsert.setBigDecimal(1, produtoObject.getQuantAtacado());
                psInsert.setBigDecimal(2, produtoObject.getPrecoAtacado());
                psInsert.setString(3, produtoObject.getNome());
                psInsert.setString(4, produtoObject.getUnidComercial());
                psInsert.setString(5, produtoObject.getCaracteristica());
                psInsert.setString(6, produtoObject.getCodigoInterno());
                psInsert.setString(7, null);
                psInsert.setString(8, produtoObject.getFabricante());
                psInsert.setBigDecimal(9, produtoObject.getPreco());
                psInsert.setString(10, produtoObject.getNcm());
                psInsert.setString(11, produtoObject.getCest());
                psInsert.setString(12, produtoObject.getCfop());
                psInsert.setBigDecimal(13, produtoObject.getOrigem());
                // The statistics flag is always 1 for new products, whatever the spreadsheet
                // holds.
                psInsert.setInt(14, 1);
                psInsert.setString(15, produtoObject.getLocalizacao());
                // The tax group is always set to 1 here.
                psInsert.setBigDecimal(16, BigDecimal.ONE);
                psInsert.setBigDecimal(17, null);
                psInsert.setBigDecimal(18, produtoObject.getIdSegmento());
                psInsert.setBigDecimal(19, null);
                psInsert.setBigDecimal(20, null);
                // The logged employee id is stored as a string and parsed for every row. A
                // non-numeric value throws NumberFormatException before that row is inserted.
                psInsert.setInt(21, Integer.parseInt(AdministrativoContext.idFuncionario));
                psInsert.setBigDecimal(22, null);
                // Only a barcode of exactly 13 characters is kept. A 12-character code is stored
                // as null and replaced by a generated one below.
                String codigoBarra = produtoObject.getCodigoBarras().length() == 13
                        ? produtoObject.getCodigoBarras() : null;
                psInsert.setString(23, codigoBarra);
                psInsert.setString(24, produtoObject.getCstIcms());                     /* CST ICMS*/
                psInsert.setBigDecimal(25, produtoObject.getAliqIcms());                      /* ALIQUOTA ICMS*/
                psInsert.setString(26, produtoObject.getCstCofins());                   /* CST COFINS*/
                psInsert.setBigDecimal(27, produtoObject.getAliqCofins());                    /* ALIQUOTA COFINS*/
                psInsert.setString(28, produtoObject.getCstPis());    /* CST PIS*/
                psInsert.setBigDecimal(29, produtoObject.getAliqPis());                       /* ALIQUOTA PIS*/
                psInsert.setString(30, produtoObject.getCodBeneficioFiscal());        /* COD BENEFICIO*/
                psInsert.setBigDecimal(31, produtoObject.getRedBCICMS());                 /* ALIQUOTA REDBC  ICMS*/
                psInsert.setBigDecimal(32, produtoObject.getAliqIcmsST());                    /* ALIQUOTA SUBSTITUIÇÃO TRIBUTÁRIA*/
                psInsert.setBigDecimal(33, produtoObject.getRedBCICMSST());           /* ALIQUOTA ST REDBC*/
                psInsert.setBigDecimal(34, produtoObject.getAddBCICMSST());                    /* ICMS TAXA ADD BC*/

                // executeQuery, not executeUpdate, because of the RETURNING clause; the single
                // result row holds the new id.
                ResultSet rs = psInsert.executeQuery();
                rs.next();

                int idProdutoPreCad = rs.getInt("id_produto");
                // Runs on the same connection right after the product row exists, using the new id
                // and the imported price.
                PrecoProdutoPadrao.garantir(cx, idProdutoPreCad, produtoObject.getPreco());

                // ATUALIZAR O CÓDIGO DE BARRAS, CASO ELE NÃO EXISTA 
                if (produtoObject.getCodigoBarras().length() != 13) {

                    // Builds the barcode from the id just returned, for example id 4521 gives
                    // "000000004521".
                    String codigoBarrasGerado = formatCodigoBarra.format(idProdutoPreCad);

                    // Adds the check digit from Validacao.digitoEAN13, giving the 13-character
                    // code that later imports will look up.
                    codigoBarrasGerado = codigoBarrasGerado + Validacao.digitoEAN13(codigoBarrasGerado);

                    psqUpdate.setString(1, codigoBarrasGerado);
                    psqUpdate.setInt(2, idProdutoPreCad);

                    psqUpdate.addBatch();

                }

                // Stock is touched only when the row has a quantity or a cost. COALESCE keeps
                // whichever of the two is null.
                if (produtoObject.getQuantidade() != null || produtoObject.getCusto() != null) {
                    psq.setBigDecimal(1, produtoObject.getQuantidade());
                    psq.setBigDecimal(2, produtoObject.getCusto());
                    psq.setInt(3, idProdutoPreCad);
                    psq.addBatch();
                }

            }

            // EXECUTA AS ATUALIZAÇÕES DE CÓDIGO DE BARRAS E ESTOQUE
            psqUpdate.executeBatch();

            // Runs after the barcode batch, so if it fails, every product row of this call has
            // already been inserted.
            psq.executeBatch();

            psqUpdate.close();
            psq.close();
        }
    }

    /**
     * A barcode that is not 13 characters always means an insert. A 13-character barcode found in
     * the join means an update; one that is not found means an insert that keeps that barcode.
     * Because the lookup uses INNER JOIN, a product with no stock row is not found and goes to the
     * insert list.
     */
    public void updateEIsert(ArrayList<Produto> listaProd) throws Exception {

        final String select = "SELECT tbl_produto.id_produto, preco, customedio, quantidade FROM tbl_produto "
                + "INNER JOIN tbl_controleestoque ON tbl_controleestoque.id_produto = tbl_produto.id_produto WHERE codigobarra = ?";

        ArrayList<Produto> produtosUpdate = new ArrayList<>();
        ArrayList<Produto> produtosInsert = new ArrayList<>();

        try (Connection cx = new ConexaoBD().conexao_2; PreparedStatement psSelect = cx.prepareStatement(select)) {

            for (Produto produto : listaProd) {
                if (produto.getCodigoBarras().length() != 13) {
                    produtosInsert.add(produto);
                } else {
                    psSelect.setString(1, produto.getCodigoBarras());
                    ResultSet rs = psSelect.executeQuery();
                    if (rs.next()) {
                        // Saves the values stored before the import. updateBD uses them as the
                        // initial side of the adjustment record and as fallbacks when the
                        // spreadsheet leaves a field empty.
                        produto.setCustoInicial(rs.getBigDecimal("customedio"));
                        produto.setPrecoInicial(rs.getBigDecimal("preco"));
                        produto.setQuantidadeInicial(rs.getBigDecimal("quantidade"));
                        produto.setIdProduto(rs.getInt("id_produto"));
                        produtosUpdate.add(produto);
                    } else {
                        produtosInsert.add(produto);
                    }
                }
            }

            inserirProdutos(cx, produtosInsert, produtosUpdate);

        } catch (Exception e) {
            // Rethrows only the message as a plain Exception, so callers lose the original
            // exception type and cause.
            throw new Exception(e.getMessage());
        }

    }

    /**
     * For each product it batches three things: the product update, a stock update only when
     * quantity or cost is given, and an adjustment record every time. The product update matches
     * rows by barcode, while the stock update and the adjustment use the id saved by updateEIsert.
     */
    private void updateBD(Connection cx, PreparedStatement psUpdate, ArrayList<Produto> produtoUpdate) throws SQLException {
        if (!produtoUpdate.isEmpty()) {
            PreparedStatement psqUpdateEstoque = cx.prepareStatement(updateControleEstoque);
            PreparedStatement psqInsertAjuste = cx.prepareStatement(insertRegistrodeAjuste);

            for (Produto produtoObject : produtoUpdate) {

                psUpdate.setBigDecimal(1, produtoObject.getQuantAtacado());
                psUpdate.setBigDecimal(2, produtoObject.getPrecoAtacado());
                psUpdate.setString(3, produtoObject.getNome());
                psUpdate.setString(4, produtoObject.getUnidComercial());
                psUpdate.setString(5, produtoObject.getCaracteristica());
                psUpdate.setString(6, produtoObject.getCodigoInterno());
                psUpdate.setString(7, null);
                psUpdate.setString(8, produtoObject.getFabricante());
                psUpdate.setBigDecimal(9, produtoObject.getPreco());
                psUpdate.setString(10, produtoObject.getNcm());
                psUpdate.setString(11, produtoObject.getCest());
                psUpdate.setString(12, produtoObject.getCfop());
                psUpdate.setBigDecimal(13, produtoObject.getOrigem());
                // Null here, unlike the insert, so COALESCE keeps the existing statistics flag.
                psUpdate.setBigDecimal(14, null);
                psUpdate.setString(15, produtoObject.getLocalizacao());
                // The tax group is overwritten with 1 on every update.
                psUpdate.setBigDecimal(16, BigDecimal.ONE);
                psUpdate.setBigDecimal(17, null);
                psUpdate.setBigDecimal(18, produtoObject.getIdSegmento());
                psUpdate.setBigDecimal(19, null);
                psUpdate.setBigDecimal(20, null);
                psUpdate.setInt(21, Integer.parseInt(AdministrativoContext.idFuncionario));
                psUpdate.setBigDecimal(22, null);
                psUpdate.setString(23, produtoObject.getCstIcms());                     /* CST ICMS*/
                psUpdate.setBigDecimal(24, produtoObject.getAliqIcms());                      /* ALIQUOTA ICMS*/
                psUpdate.setString(25, produtoObject.getCstCofins());                   /* CST COFINS*/
                psUpdate.setBigDecimal(26, produtoObject.getAliqCofins());                    /* ALIQUOTA COFINS*/
                psUpdate.setString(27, produtoObject.getCstPis());    /* CST PIS*/
                psUpdate.setBigDecimal(28, produtoObject.getAliqPis());                       /* ALIQUOTA PIS*/
                psUpdate.setString(29, produtoObject.getCodBeneficioFiscal());        /* COD BENEFICIO*/
                psUpdate.setBigDecimal(30, produtoObject.getRedBCICMS());                 /* ALIQUOTA REDBC  ICMS*/
                psUpdate.setBigDecimal(31, produtoObject.getAliqIcmsST());                    /* ALIQUOTA SUBSTITUIÇÃO TRIBUTÁRIA*/
                psUpdate.setBigDecimal(32, produtoObject.getRedBCICMSST());           /* ALIQUOTA ST REDBC*/
                psUpdate.setBigDecimal(33, produtoObject.getAddBCICMSST());                    /* ICMS TAXA ADD BC*/
                // The barcode is the WHERE key, not a value to set, so an update never changes it.
                psUpdate.setString(34, produtoObject.getCodigoBarras());

                psUpdate.addBatch();

                if (produtoObject.getQuantidade() != null || produtoObject.getCusto() != null) {
                    psqUpdateEstoque.setBigDecimal(1, produtoObject.getQuantidade());
                    psqUpdateEstoque.setBigDecimal(2, produtoObject.getCusto());
                    psqUpdateEstoque.setInt(3, produtoObject.getIdProduto());
                    psqUpdateEstoque.addBatch();
                }

                psqInsertAjuste.setBigDecimal(1, produtoObject.getPrecoInicial());
                // The new price falls back to the old one. With no imported price and a stored
                // 9.90, both price columns are recorded as 9.90.
                psqInsertAjuste.setBigDecimal(2, (produtoObject.getPreco() != null) ? produtoObject.getPreco() : produtoObject.getPrecoInicial());
                psqInsertAjuste.setBigDecimal(3, produtoObject.getQuantidadeInicial());
                psqInsertAjuste.setBigDecimal(4, produtoObject.getCustoInicial());
                psqInsertAjuste.setInt(5, produtoObject.getIdProduto());
                // Same fallback for quantity. When the stock update was skipped, the record shows
                // the quantity unchanged.
                psqInsertAjuste.setBigDecimal(6, (produtoObject.getQuantidade() != null) ? produtoObject.getQuantidade() : produtoObject.getQuantidadeInicial());
                // Same fallback for average cost, which matches what COALESCE leaves in
                // tbl_controleestoque.
                psqInsertAjuste.setBigDecimal(7, (produtoObject.getCusto() != null) ? produtoObject.getCusto() : produtoObject.getCustoInicial());
                psqInsertAjuste.setInt(8, Integer.parseInt(AdministrativoContext.idFuncionario));

                psqInsertAjuste.addBatch();

            }

            // EXECUTA UPDATES
            psUpdate.executeBatch();
            // Runs after the product updates and before the adjustment records, so a failure here
            // leaves the product changes applied but no adjustment records written.
            psqUpdateEstoque.executeBatch();
            // Adjustment records are written last, one for each product in the update list.
            psqInsertAjuste.executeBatch();

            // FECHA OS STATEMENTS
            psqUpdateEstoque.close();
            psqInsertAjuste.close();

        }
    }

}
