/*
 * Copies new local stock entries to an external database as purchase statistics. Progress is
 * tracked by an id_estoque watermark kept in inf_versao under ID_VERSAO. processar reads the
 * watermark and selects every stock row above it, joined with product, supplier and invoice data.
 * For each qualifying row it finds or creates the product and supplier on the external side and
 * appends an inf_compra insert. The local watermark is updated before the accumulated inserts run
 * externally in a single call.
 */
package administrativo.atualizacaoAgendada.service;

import norvotor.ui.metodos.Validacao;

import conexao.ConexaoBD;
import conexao.conexaoWelviVio;

import java.sql.SQLException;

public class EstatisticaProdutoService {

    /**
     * Key of the inf_versao row whose versao holds the last id_estoque already read.
     */
    private static final int ID_VERSAO = 4584571;

    public void processar() {
        // With no watermark row, versao stays 0, so the first run reads every stock entry even
        // though the inserted row holds 1. If no row is read, the final update writes 0.
        int versao = 0;
        int ultimaLida = 0;
        try (ConexaoBD cxLocal = new ConexaoBD(); conexaoWelviVio cxExterna = new conexaoWelviVio()) {

            cxLocal.codSQLExepion("select versao from inf_versao where id_versao = " + ID_VERSAO);

            if (cxLocal.rs.next()) {
                versao = cxLocal.rs.getInt("versao");
                ultimaLida = versao;
            } else {
                cxLocal.codSQLExepion("insert into inf_versao (id_versao, versao) values ("+ID_VERSAO+", 1)");
            }

            // Ordered by id_estoque, so ultimaLida ends as the highest id read. Because of the
            // joins, a stock row appears once per distributor of its product.
            cxLocal.codSQLExepion(
                    "select codigofabricante, tbl_estoque.id_estoque ,tbl_notafiscal.datahora , notafiscal, tbl_estoque.customedio, grupoproduto, caracteristicaproduto, codigobarra, tbl_produto.preco," +
                            "origem, ncm, cest, cfop,codanvisa, fabricante, ucom,  cnpj, uf, cidade," +
                            "rsocial, fantasia, tel1, codigonf, proporcao, unicomercial," +
                            " EXISTS (SELECT 1 FROM tbl_estorno_entrada_estoque estorno_entrada " +
                            "WHERE estorno_entrada.id_notafiscal = tbl_notafiscal.id_notafiscal) AS entrada_estornada " +
                            "from tbl_produto inner join tbl_distribuidor " +
                            "on tbl_produto.id_produto = tbl_distribuidor.id_produto " +
                            "inner join tbl_fornecedorpj on tbl_fornecedorpj.id_fornecedorpj = tbl_distribuidor.id_fornecedor " +
                            "inner join tbl_estoque on tbl_estoque.id_produto = tbl_produto.id_produto " +
                            "inner join tbl_notafiscal on tbl_estoque.id_notafiscal = tbl_notafiscal.id_notafiscal " +
                            "where tbl_estoque.id_estoque > " + versao +
                            " order by tbl_estoque.id_estoque"
            );

            StringBuilder sqlCompras = new StringBuilder();

            while (cxLocal.rs.next()) {
                // The watermark advances for every row read, including the rows skipped below, so
                // skipped entries are not retried on later runs.
                ultimaLida = cxLocal.rs.getInt("id_estoque");
                if (cxLocal.rs.getBoolean("entrada_estornada")) continue;

                String ean = cxLocal.rs.getString("codigobarra");
                if (ean == null) continue;
                ean = ean.trim();
                // Only trimmed 13-character codes accepted by Validacao.isValidoSemZeroEAN13 go
                // on. For example, a code that trims to 12 characters is skipped.
                if (ean.length() != 13 || !Validacao.isValidoSemZeroEAN13(ean)) continue;

                String idProduto = obterOuCriarProdutoExterno(cxExterna, ean,
                        cxLocal.rs.getString("grupoproduto"), cxLocal.rs.getString("caracteristicaproduto"),
                        cxLocal.rs.getString("origem"), cxLocal.rs.getString("ncm"),
                        cxLocal.rs.getString("cest"), cxLocal.rs.getString("cfop"),
                        cxLocal.rs.getString("codanvisa"), cxLocal.rs.getString("fabricante"),
                        cxLocal.rs.getString("ucom"), cxLocal.rs.getString("codigofabricante"));

                String idFornecedor = obterOuCriarFornecedorExterno(cxExterna,
                        cxLocal.rs.getString("cnpj"), cxLocal.rs.getString("fantasia"),
                        cxLocal.rs.getString("rsocial"), cxLocal.rs.getString("tel1"),
                        cxLocal.rs.getString("uf"), cxLocal.rs.getString("cidade"));

                // custototal is written as the SQL expression proporcao*customedio, for example
                // 12*2.50. Text columns are quoted through s, and numeric ones become 0 when null
                // or blank.
                sqlCompras.append("insert into inf_compra (codigonf, proporcao, uncom, id_fornecedor, custouni, id_produto, custototal, preco) values (")
                        .append("'").append(s(cxLocal, "codigonf")).append("',").append(n(cxLocal, "proporcao"))
                        .append(",'").append(s(cxLocal, "unicomercial")).append("',").append(idFornecedor)
                        .append(",").append(n(cxLocal, "customedio")).append(",").append(idProduto)
                        .append(",").append(n(cxLocal, "proporcao")).append("*").append(n(cxLocal, "customedio"))
                        .append(",").append(n(cxLocal, "preco")).append(");");
            }

            // Sent before the external batch, so a failure in that batch happens after the new
            // watermark has already been issued locally.
            cxLocal.codSQLExepion("update inf_versao set versao = " + ultimaLida + " where id_versao = " + ID_VERSAO);

            if (sqlCompras.length() > 0) {
                cxExterna.codSQLExepion(sqlCompras.toString());
            }
        } catch (Exception e) {
            // Failures are only logged; processar returns normally either way.
            System.err.println("ERRO FATAL EstatisticaProdutoService: " + e.getMessage());
        }
    }

    /**
     * Text for a quoted literal: null becomes empty and each apostrophe is doubled, for example
     * d'agua becomes d''agua.
     */
    private static String s(ConexaoBD cx, String col) throws java.sql.SQLException {
        String v = cx.rs.getString(col);
        return v == null ? "" : v.replace("'", "''");
    }

    private static String n(ConexaoBD cx, String col) throws java.sql.SQLException {
        String v = cx.rs.getString(col);
        return numero(v);
    }

    /**
     * Normalises numeric text through BigDecimal. Null or blank gives 0, " 1.50 " gives 1.50, and
     * 1E+3 gives 1000. Anything non-numeric becomes an SQLException, which ends the whole run in
     * processar's catch.
     */
    private static String numero(String v) throws java.sql.SQLException {
        if (v == null || v.trim().isEmpty()) return "0";
        try {
            return new java.math.BigDecimal(v.trim()).toPlainString();
        } catch (NumberFormatException e) {
            throw new java.sql.SQLException("Valor numerico invalido: " + v, e);
        }
    }

    /**
     * Returns the external id_produto for the EAN. When none exists it inserts an inf_produto row
     * and reads the id back through RETURNING; origem is written as a number via nz.
     */
    private String obterOuCriarProdutoExterno(conexaoWelviVio cxExterna, String codigobarra, String grupoproduto, String caracteristicaproduto, String origem, String ncm, String cest, String cfop, String codanvisa, String fabricante, String ucom, String codigofabricante) throws java.sql.SQLException {
        cxExterna.codSQLExepion("select id_produto from inf_produto where codigobarra = '" + codigobarra + "'");
        if (cxExterna.rs.next()) return cxExterna.rs.getString("id_produto");
        cxExterna.codSQLExepion(
                "insert into inf_produto (grupoproduto, caracteristicaproduto, codigobarra, origem, ncm, cest, cfop, codanvisa, fabricante, ucom, codigofabricante) values ('" +
                        esc(grupoproduto) + "','" + esc(caracteristicaproduto) + "','" + codigobarra + "'," + nz(origem) + ",'" +
                        esc(ncm) + "','" + esc(cest) + "','" + esc(cfop) + "','" + esc(codanvisa) + "','" +
                        esc(fabricante) + "','" + esc(ucom) + "','" + esc(codigofabricante) + "') RETURNING id_produto;"
        );
        if (cxExterna.rs.next()) return cxExterna.rs.getString("id_produto");
        throw new java.sql.SQLException("Falha ao criar produto externo para EAN " + codigobarra);
    }

    /**
     * Same find-or-insert for suppliers, keyed by cnpj. A null cnpj is searched and stored as
     * empty text.
     */
    private String obterOuCriarFornecedorExterno(conexaoWelviVio cxExterna, String cnpj, String fantasia, String rsocial, String telefone, String uf, String cidade) throws java.sql.SQLException {
        cxExterna.codSQLExepion("select id_fornecedor from inf_fornecedor where cnpj = '" + esc(cnpj) + "'");
        if (cxExterna.rs.next()) return cxExterna.rs.getString("id_fornecedor");
        cxExterna.codSQLExepion(
                "insert into inf_fornecedor (cnpj, fantasia, rsocial, telefone, uf, cidade) values ('" +
                        esc(cnpj) + "','" + esc(fantasia) + "','" + esc(rsocial) + "','" +
                        esc(telefone) + "','" + esc(uf) + "','" + esc(cidade) + "') RETURNING id_fornecedor"
        );
        if (cxExterna.rs.next()) return cxExterna.rs.getString("id_fornecedor");
        throw new java.sql.SQLException("Falha ao criar fornecedor externo para CNPJ " + cnpj);
    }

    private static String esc(String v) {
        return v == null ? "" : v.replace("'", "''");
    }

    private static String nz(String v) throws java.sql.SQLException {
        return numero(v);
    }
}
