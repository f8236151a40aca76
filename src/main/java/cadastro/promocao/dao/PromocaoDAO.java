/*
 * Reads, inserts and deletes promotional prices in tbl_precopromocao. carregar runs the joined
 * SELECT through a ConexaoBD and turns each row into a PromocaoModel via criarModel, which swaps
 * the numeric status for its text from statusDescricao. inserirPromocao and deletarPromocao each
 * take their own Connection from ConexaoBD.conexao_2 and close it together with the statement. The
 * package-private sqlX accessors and static helpers expose the SQL and the row mapping to other
 * code in the same package.
 */
package cadastro.promocao.dao;

import cadastro.CadastroContext;
import cadastro.promocao.model.PromocaoModel;

import conexao.ConexaoBD;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

public class PromocaoDAO {

    /**
     * Dates come back already formatted as dd/mm/yyyy text, so the model holds strings rather than
     * dates; ordering still uses the raw data1 column, newest first, and at most 500 rows are
     * returned.
     */
    private static final String SQL_CARREGAR = """
            SELECT
                TO_CHAR(data1, 'dd/mm/yyyy') AS datai,
                TO_CHAR(data2, 'dd/mm/yyyy') AS dataii,
                codigobarra,
                codigofabricante,
                grupoproduto,
                caracteristicaproduto,
                tbl_precopromocao.preco AS precom,
                promocao,
                status,
                id_promocao
            FROM tbl_precopromocao
            INNER JOIN tbl_produto
                ON tbl_produto.id_produto = tbl_precopromocao.id_produto
            ORDER BY data1 DESC
            LIMIT 500
        """;

    /**
     * Status is fixed at 0, so every new promotion starts as Nao Inicializado; the six
     * placeholders are bound in order by inserirPromocao.
     */
    private static final String SQL_INSERIR = """
            INSERT INTO tbl_precopromocao
            (data1, data2, id_produto, status, preco, promocao, id_funcionario)
            VALUES
            (?, ?, ?, 0, ?, ?, ?)
            """;

    private static final String SQL_DELETAR = """
            DELETE FROM tbl_precopromocao
            WHERE id_promocao = ?
            """;

    static String sqlCarregar() {
        return SQL_CARREGAR;
    }

    static String sqlInserir() {
        return SQL_INSERIR;
    }

    static String sqlDeletar() {
        return SQL_DELETAR;
    }

    /**
     * Columns are read by their SELECT aliases, so renaming an alias in SQL_CARREGAR must be
     * mirrored here. On any exception the stack trace is printed and the rows read so far are
     * returned instead of an error; the connection is closed in every case.
     */
    public List<PromocaoModel> carregar() {
        List<PromocaoModel> lista = new ArrayList<>();
        ConexaoBD cx = new ConexaoBD();
        cx.codSQL(SQL_CARREGAR);

        try {
            while (cx.rs.next()) {
                lista.add(criarModel(
                        cx.rs.getString("datai"),
                        cx.rs.getString("dataii"),
                        cx.rs.getString("codigobarra"),
                        cx.rs.getString("codigofabricante"),
                        cx.rs.getString("grupoproduto"),
                        cx.rs.getString("caracteristicaproduto"),
                        cx.rs.getBigDecimal("precom"),
                        cx.rs.getBigDecimal("promocao"),
                        cx.rs.getInt("status"),
                        cx.rs.getInt("id_promocao")
                ));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            cx.closeConexao();
        }

        return lista;
    }

    static PromocaoModel criarModel(String dataInicio, String dataFinal, String codigoBarras,
                                    String codigoProduto, String produto, String caracteristica,
                                    BigDecimal preco, BigDecimal promocao, int status, int idPromocao) {
        PromocaoModel model = new PromocaoModel();
        model.setDataInicio(dataInicio);
        model.setDataFinal(dataFinal);
        model.setCodigoBarras(codigoBarras);
        model.setCodigoProduto(codigoProduto);
        model.setProduto(produto);
        model.setCaracteristica(caracteristica);
        model.setPreco(preco);
        model.setPromocao(promocao);
        // The stored integer is not kept; only its text reaches the model, e.g. 1 becomes
        // Inicializado.
        model.setStatus(statusDescricao(status));
        model.setIdPromocao(idPromocao);
        return model;
    }

    static String statusDescricao(int status) {
        return switch (status) {
            case 0 -> "Nao Inicializado";
            case 1 -> "Inicializado";
            case 2 -> "Finalizado";
            // Any code outside 0 to 2 shows as an empty string rather than failing.
            default -> "";
        };
    }

    public void inserirPromocao(int idProduto, LocalDate dataInicio, LocalDate dataFinal,
                                BigDecimal preco, BigDecimal promocao) throws SQLException {
        try (Connection cx = new ConexaoBD().conexao_2;
             PreparedStatement ps = cx.prepareStatement(SQL_INSERIR)) {
            ps.setDate(1, Date.valueOf(dataInicio));
            ps.setDate(2, Date.valueOf(dataFinal));
            ps.setInt(3, idProduto);
            ps.setBigDecimal(4, preco);
            ps.setBigDecimal(5, promocao);
            // The employee id comes from the shared CadastroContext string; a non-numeric value
            // throws NumberFormatException before the insert runs.
            ps.setInt(6, Integer.parseInt(CadastroContext.idFuncionario));
            ps.execute();
        }
    }

    public void deletarPromocao(int idPromocao) throws SQLException {
        try (Connection cx = new ConexaoBD().conexao_2;
             PreparedStatement ps = cx.prepareStatement(SQL_DELETAR)) {
            ps.setInt(1, idPromocao);
            ps.execute();
        }
    }
}
