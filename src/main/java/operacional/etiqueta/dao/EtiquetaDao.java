/*
 * Reads and stores data for label printing. It loads items from an invoice or from products
 * changed in a date range, the 30 invoices with the highest ids, and a five-position settings
 * string kept in one inf_versao row. carregarParametros creates that row with defaults when it is
 * missing, while salvarConfiguracao only updates it, so a save has no effect until the row exists.
 * Each database method opens its own connection in try-with-resources. Except for listarAlteracao,
 * they print errors instead of throwing them.
 */
package operacional.etiqueta.dao;

import conexao.ConexaoBD;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;

import operacional.etiqueta.model.CbNotaFiscal;
import operacional.etiqueta.model.EtiquetaItem;
import operacional.etiqueta.model.ListaEtiquetas;
import operacional.etiqueta.model.NotaFiscalCb;
import operacional.etiqueta.model.TipoEtiquetaConf;

public class EtiquetaDao {

    /**
     * The first five characters are each '1'. parseParametros reads them as logo, price and
     * characteristic shown, type 1 and size 1, the same as parametrosPadrao; the remaining
     * characters are never read.
     */
    private static final String PARAMETROS_PADRAO = "1111111111";

    public void salvarConfiguracao(String paremetros) {

        try (Connection cx = new ConexaoBD().conexao_2) {

            // Only updates an existing row. If carregarParametros has never created it, zero rows
            // change and no error is reported.
            PreparedStatement ps = cx.prepareStatement("UPDATE inf_versao SET informacao = ? WHERE id_versao = 433");
            ps.setString(1, paremetros);

            ps.execute();

        } catch (Exception ex) {
            System.err.println("Erro salvarConfiguracao Dao: " + ex.getMessage());
        }

    }

    public ListaEtiquetas addNotaFiscalRetornoLista(int idNota) {

        // coalesce turns a missing validity into 30, and rows come back ordered by grupoproduto.
        String SQL = "SELECT caracteristicaproduto, tbl_estoque.quantidade, codigobarra, codigofabricante, grupoproduto, tbl_produto.preco, tbl_produto.id_produto, coalesce(tbl_produto.validade, 30) as validade FROM TBL_ESTOQUE INNER JOIN tbl_produto ON tbl_produto.id_produto = tbl_estoque.id_produto WHERE id_notafiscal = ? and estatistica = 1 ORDER BY grupoproduto";

        ListaEtiquetas lista = new ListaEtiquetas();

        try (Connection cx = new ConexaoBD().conexao_2) {

            PreparedStatement ps = cx.prepareStatement(SQL);
            ps.setInt(1, idNota);

            ResultSet rs = ps.executeQuery();

            while (rs.next()) {

                EtiquetaItem item = new EtiquetaItem();

                lista.addLista(item);

                item.setCodBarras(rs.getString("codigobarra"));
                item.setCodProduto(rs.getString("codigofabricante"));
                item.setProduto(rs.getString("grupoproduto"));
                item.setCaracteristica(rs.getString("caracteristicaproduto"));
                item.setPreco(rs.getBigDecimal("preco"));
                item.setIdProduto(rs.getInt("id_produto"));
                item.setValidade(rs.getString("validade"));

                // The stock quantity becomes the label count. It stays 1 only if reading the
                // column throws, since getInt returns 0 for SQL NULL.
                int quant = 1;
                try {
                    quant = rs.getInt("quantidade");
                } catch (Exception ex) {
                }

                item.setQuantidade(quant);

            }

        } catch (Exception ex) {
            System.err.println("Erro addNotaFiscalRetornoLista DAO: " + ex.getMessage());
        }
        return lista;
    }

    public CbNotaFiscal notaFiscalParaCB() {

        CbNotaFiscal lista = new CbNotaFiscal();

        try (Connection cx = new ConexaoBD().conexao_2) {

            // Fetches at most 30 invoices, those with the highest ids, highest first.
            PreparedStatement ps = cx.prepareStatement("SELECT id_notafiscal, notafiscal FROM TBL_NOTAFISCAL ORDER BY id_notafiscal DESC LIMIT 30");

            ResultSet rs = ps.executeQuery();

            while (rs.next()) {

                NotaFiscalCb nota = new NotaFiscalCb();

                lista.addLista(nota);

                nota.setNotafiscal(rs.getString("notafiscal"));
                nota.setId_notafiscal(rs.getInt("id_notafiscal"));

            }

        } catch (Exception ex) {
            System.err.println("Erro notaFiscalParaCB DAO: " + ex.getMessage());
        }

        return lista;
    }

    public TipoEtiquetaConf carregarParametros() {

        //0. Logo
        //1. Mostrar Preço no produto
        //2. Mostrar Caracteristica do proudto
        //3. Tipo de etiqueta
        TipoEtiquetaConf tpEtiqueta = new TipoEtiquetaConf();

        try (Connection cx = new ConexaoBD().conexao_2) {

            PreparedStatement ps = cx.prepareStatement("SELECT informacao FROM inf_versao WHERE id_versao = 433");

            ResultSet rs = ps.executeQuery();

            // An existing row is parsed as stored; a malformed value still yields defaults because
            // parseParametros falls back on its own.
            if (rs.next()) {
                String x = rs.getString("informacao");

                tpEtiqueta = parseParametros(x);

            } else {
                // With no row, the defaults are used and also written, so later calls and
                // salvarConfiguracao find the row in place.
                tpEtiqueta = parseParametros(PARAMETROS_PADRAO);
                PreparedStatement ps2 = cx.prepareStatement("INSERT INTO inf_versao (id_versao, informacao) VALUES (433,?)");
                ps2.setString(1, PARAMETROS_PADRAO);
                ps2.execute();
            }

        } catch (Exception ex) {
            // If the connection or query fails before a value is assigned, the caller gets a
            // freshly constructed TipoEtiquetaConf rather than the parametrosPadrao values.
            System.err.println("Erro carregarParametros DAO: " + ex.getMessage());
        }

        return tpEtiqueta;
    }

    public ListaEtiquetas listarAlteracao(LocalDate data1, LocalDate data2) throws SQLException {

        String SQL = "SELECT codigobarra, codigofabricante, grupoproduto, caracteristicaproduto, preco, id_produto, coalesce(validade, 30) as validade FROM TBL_PRODUTO WHERE estatistica = 1 AND atualizacao >= ? AND atualizacao <= ? ORDER BY grupoproduto";

        ListaEtiquetas lista = new ListaEtiquetas();

        // Unlike the other methods here, database errors propagate to the caller as SQLException.
        try (Connection cx = new ConexaoBD().conexao_2) {

            PreparedStatement ps = cx.prepareStatement(SQL);

            // data1 starts at midnight and data2 ends at 23:59:59, both inclusive, so passing the
            // same date twice selects products whose atualizacao falls on that day.
            ps.setTimestamp(1, Timestamp.valueOf(data1.atStartOfDay()));
            ps.setTimestamp(2, Timestamp.valueOf(data2.atTime(23, 59, 59)));

            ResultSet rs = ps.executeQuery();

            while (rs.next()) {

                EtiquetaItem item = new EtiquetaItem();

                lista.addLista(item);

                item.setCodBarras(rs.getString("codigobarra"));
                item.setCodProduto(rs.getString("codigofabricante"));
                item.setProduto(rs.getString("grupoproduto"));
                item.setCaracteristica(rs.getString("caracteristicaproduto"));
                item.setPreco(rs.getBigDecimal("preco"));
                item.setIdProduto(rs.getInt("id_produto"));
                item.setValidade(rs.getString("validade"));

                // Rows from this query carry no stock quantity, so each product gets one label.
                item.setQuantidade(1);

            }

        }

        return lista;

    }

    static TipoEtiquetaConf parseParametros(String parametros) {

        // A null string or one shorter than five characters means defaults. Longer strings are
        // accepted and their extra characters are ignored.
        if (parametros == null || parametros.length() < 5) {
            return parametrosPadrao();
        }

        try {
            //"11111"
            //0. Mostrar/ocultar logo
            //1. Mostrar preço no estoque
            //2. Mostrar caracteristicas do produto
            //3. Tipo etiqueta
            //4. Tamanho etiqueta

            TipoEtiquetaConf tpEtiqueta = new TipoEtiquetaConf();

            // Positions 0 to 2 are flags that are true only for '1', and positions 3 and 4 must be
            // single digits. For example, "10121" gives logo on, price off, characteristic on,
            // type 2 and size 1. A non-digit at position 3 or 4 makes Integer.valueOf throw, and
            // the catch returns defaults.
            tpEtiqueta.setLogo(parametros.substring(0, 1).equals("1"));
            tpEtiqueta.setPreco(parametros.substring(1, 2).equals("1"));
            tpEtiqueta.setCaracteristica(parametros.substring(2, 3).equals("1"));
            tpEtiqueta.setTipoEtiqueta(Integer.valueOf(parametros.substring(3, 4)));
            tpEtiqueta.setTamanhoEtiqueta(Integer.valueOf(parametros.substring(4, 5)));

            return tpEtiqueta;
        } catch (Exception e) {
            return parametrosPadrao();
        }
    }

    /**
     * These fallback settings show everything and use type 1 and size 1.
     */
    private static TipoEtiquetaConf parametrosPadrao() {
        TipoEtiquetaConf tpEtiqueta = new TipoEtiquetaConf();
        tpEtiqueta.setLogo(true);
        tpEtiqueta.setPreco(true);
        tpEtiqueta.setCaracteristica(true);
        tpEtiqueta.setTipoEtiqueta(1);
        tpEtiqueta.setTamanhoEtiqueta(1);
        return tpEtiqueta;
    }

}
