/*
 * Reads service orders from tbl_os for a search screen, and also offers three single-row helpers:
 * print text, deletion and client phone. listar runs one filtered query and, for each row, reuses
 * a second prepared statement on the same connection to fetch order net values. It then derives
 * the net service value and maps the row into a LocalizarOsItem. Each public method opens its own
 * ConexaoBD connection and closes it with try-with-resources, while the per-row reference depends
 * on the global CadastroContext.tipoRamoAtividade.
 */
package cadastro.os.localizar.dao;

import cadastro.CadastroContext;
import cadastro.os.localizar.model.DataReferenciaOs;
import cadastro.os.localizar.model.LocalizarOsItem;

import conexao.ConexaoBD;

import core.model.TipoRamoAtividade;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

public class LocalizarOsDAO {

    /**
     * Client name and document come from the PF or PJ table by id_cliente range: 1000000 to
     * 1999999 reads tbl_clientepf, 2000000 to 2999999 reads tbl_clientepj, and any other id gives
     * an empty string. The string stops after FROM so listar can append its WHERE and ORDER BY.
     */
    private static final String SQL_BASE
            = "SELECT os.id_os,\n"
            + "       os.preco,\n"
            + "       os.marcador,\n"
            + "       os.idpedido,\n"
            + "       os.idpedidos,\n"
            + "       os.desconto,\n"
            + "       os.valortotal,\n"
            + "       os.status,\n"
            + "       os.datahora,\n"
            + "       os.entrada1,\n"
            + "       os.saida1,\n"
            + "       os.id_cliente,\n"
            + "       os.obs,\n"
            + "       CASE\n"
            + "           WHEN os.id_cliente >= 1000000 AND os.id_cliente < 2000000\n"
            + "               THEN (SELECT nome FROM tbl_clientepf WHERE id_clientepf = os.id_cliente)\n"
            + "           WHEN os.id_cliente >= 2000000 AND os.id_cliente < 3000000\n"
            + "               THEN (SELECT fantasia FROM tbl_clientepj WHERE id_clientepj = os.id_cliente)\n"
            + "           ELSE ''\n"
            + "       END AS cliente,\n"
            + "       CASE\n"
            + "           WHEN os.id_cliente >= 1000000 AND os.id_cliente < 2000000\n"
            + "               THEN (SELECT cpf FROM tbl_clientepf WHERE id_clientepf = os.id_cliente)\n"
            + "           WHEN os.id_cliente >= 2000000 AND os.id_cliente < 3000000\n"
            + "               THEN (SELECT cnpj FROM tbl_clientepj WHERE id_clientepj = os.id_cliente)\n"
            + "           ELSE ''\n"
            + "       END AS documento,\n"
            + "       (SELECT placa FROM tbl_veiculo WHERE id_veiculo = os.id_veiculo) AS placa,\n"
            + "       (SELECT modelo FROM tbl_equipamento WHERE id_equipamento = os.id_equipamento) AS modelo\n"
            + "  FROM tbl_os os\n";

    /**
     * Shared by every idpedido and idpedidos entry of every row in listar; each use rebinds
     * parameter 1 before executing.
     */
    private static final String SQL_VALOR_PEDIDO
            = "SELECT valorliq FROM tbl_pedido WHERE id_pedido = ?";

    private static final String SQL_IMPRESSAO
            = "SELECT impressao FROM tbl_os WHERE id_os = ?";

    private static final String SQL_EXCLUIR
            = "DELETE FROM tbl_os WHERE id_os = ?";

    /**
     * dataReferencia and both dates must be non-null; a null status drops the status filter. Rows
     * run from midnight of dataInicial up to, but excluding, midnight of the day after dataFinal,
     * so equal dates select that whole day.
     */
    public List<LocalizarOsItem> listar(final LocalDate dataInicial, final LocalDate dataFinal,
            final DataReferenciaOs dataReferencia, final Integer status) throws SQLException {
        final List<LocalizarOsItem> itens = new ArrayList<>();
        final String colunaData = dataReferencia.getColunaBanco();
        // A column name cannot be a bind parameter, so it is concatenated from the enum, and the
        // optional status placeholder comes before the date placeholders.
        final String sql = SQL_BASE
                + " WHERE " + (status == null ? "" : "os.status = ? AND ")
                + "os." + colunaData + " >= ? AND os." + colunaData + " < ?"
                + " ORDER BY os." + colunaData + " DESC";

        try (Connection cx = new ConexaoBD().conexao_2;
                PreparedStatement ps = cx.prepareStatement(sql);
                PreparedStatement psPedido = cx.prepareStatement(SQL_VALOR_PEDIDO)) {
            // With a status the placeholders are status at 1 and dates at 2 and 3; without one the
            // dates sit at 1 and 2.
            int indice = 1;
            if (status != null) {
                ps.setInt(indice++, status);
            }
            ps.setTimestamp(indice++, Timestamp.valueOf(dataInicial.atStartOfDay()));
            ps.setTimestamp(indice, Timestamp.valueOf(dataFinal.plusDays(1).atStartOfDay()));
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // A missing, non-numeric or unmatched idpedido yields zero here, which then
                    // feeds the net service calculation.
                    final BigDecimal valorPedidoPrincipal = buscarValorPedido(psPedido, rs.getString("idpedido"));
                    // The displayed order value prefers the idpedidos list and falls back to the
                    // idpedido value only when that column is blank or the text null.
                    final BigDecimal valorPedidoExibido = buscarValorPedidos(psPedido, rs.getString("idpedidos"), valorPedidoPrincipal);
                    final BigDecimal desconto = zeroSeNulo(rs.getBigDecimal("desconto"));
                    final BigDecimal valorBruto = zeroSeNulo(rs.getBigDecimal("valortotal"));
                    // Example: valortotal 500, idpedido valorliq 120 and desconto 30 give 350;
                    // only the idpedido value is subtracted, never the idpedidos total.
                    final BigDecimal valorLiquidoServico = valorBruto.subtract(valorPedidoPrincipal).subtract(desconto);
                    itens.add(new LocalizarOsItem(rs.getInt("id_os"),
                            texto(rs.getString("cliente")),
                            texto(rs.getString("documento")),
                            referencia(rs),
                            valorPedidoExibido,
                            valorLiquidoServico,
                            desconto,
                            valorBruto,
                            zeroSeNulo(rs.getBigDecimal("preco")),
                            rs.getInt("status"),
                            descricaoStatus(rs.getInt("status")),
                            dataHora(rs.getTimestamp("datahora")),
                            dataHora(rs.getTimestamp("entrada1")),
                            dataHora(rs.getTimestamp("saida1")),
                            texto(rs.getString("marcador")),
                            rs.getInt("id_cliente"),
                            texto(rs.getString("obs"))));
                }
            }
        }
        return itens;
    }

    /**
     * idOs must be non-null because setInt unboxes it; an unknown id or a null impressao returns
     * an empty string.
     */
    public String buscarImpressao(final Integer idOs) throws SQLException {
        try (Connection cx = new ConexaoBD().conexao_2;
                PreparedStatement ps = cx.prepareStatement(SQL_IMPRESSAO)) {
            ps.setInt(1, idOs);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? texto(rs.getString("impressao")) : "";
            }
        }
    }

    /**
     * The affected row count is not checked, so an unknown id changes nothing and reports nothing;
     * idOs must be non-null.
     */
    public void excluir(final Integer idOs) throws SQLException {
        try (Connection cx = new ConexaoBD().conexao_2;
                PreparedStatement ps = cx.prepareStatement(SQL_EXCLUIR)) {
            ps.setInt(1, idOs);
            ps.executeUpdate();
        }
    }

    /**
     * Returns tel1, or tel2 when tel1 is null or blank; a null id, an id outside both client
     * ranges or no matching row gives an empty string.
     */
    public String buscarTelefone(final Integer idCliente) throws SQLException {
        if (idCliente == null) {
            return "";
        }
        // A faixa do id define a tabela do cliente: pessoa física ou pessoa jurídica
        final String sql;
        if (idCliente >= 1_000_000 && idCliente < 2_000_000) {
            sql = "SELECT tel1, tel2 FROM tbl_clientepf WHERE id_clientepf = ?";
        } else if (idCliente >= 2_000_000 && idCliente < 3_000_000) {
            sql = "SELECT tel1, tel2 FROM tbl_clientepj WHERE id_clientepj = ?";
        } else {
            return "";
        }
        try (Connection cx = new ConexaoBD().conexao_2;
                PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setInt(1, idCliente);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    return "";
                }
                final String telefone1 = texto(rs.getString("tel1"));
                return telefone1.isBlank() ? texto(rs.getString("tel2")) : telefone1;
            }
        }
    }

    /**
     * Example: "10, 11" adds the valorliq of orders 10 and 11, since each piece is trimmed later;
     * a repeated id is counted twice, and bad entries add zero.
     */
    private BigDecimal buscarValorPedidos(final PreparedStatement psPedido, final String idsPedidos,
            final BigDecimal valorPadrao) throws SQLException {
        if (idsPedidos == null || idsPedidos.isBlank() || "null".equalsIgnoreCase(idsPedidos.trim())) {
            return valorPadrao;
        }
        BigDecimal total = BigDecimal.ZERO;
        for (final String idPedido : idsPedidos.split(",")) {
            total = total.add(buscarValorPedido(psPedido, idPedido));
        }
        return total;
    }

    /**
     * Null, blank, the text null, non-numeric or out-of-int-range ids, a missing row and a null
     * valorliq all yield zero. Parsing precedes execution, so a bad id returns before the query
     * runs with the previous call's parameter.
     */
    private BigDecimal buscarValorPedido(final PreparedStatement ps, final String idPedido) throws SQLException {
        if (idPedido == null || idPedido.isBlank() || "null".equalsIgnoreCase(idPedido.trim())) {
            return BigDecimal.ZERO;
        }
        try {
            ps.setInt(1, Integer.parseInt(idPedido.trim()));
        } catch (final NumberFormatException ex) {
            return BigDecimal.ZERO;
        }
        try (ResultSet rs = ps.executeQuery()) {
            return rs.next() ? zeroSeNulo(rs.getBigDecimal("valorliq")) : BigDecimal.ZERO;
        }
    }

    /**
     * Electronics branches show the equipment model, auto parts branches the vehicle plate, and
     * any other branch an empty string.
     */
    private static String referencia(final ResultSet rs) throws SQLException {
        if (CadastroContext.tipoRamoAtividade == TipoRamoAtividade.ELETRONICO) {
            return texto(rs.getString("modelo"));
        }
        if (CadastroContext.tipoRamoAtividade == TipoRamoAtividade.AUTOPECA) {
            return texto(rs.getString("placa"));
        }
        return "";
    }

    /**
     * Null stays null here, so users of the item's date getters must handle it.
     */
    private static LocalDateTime dataHora(final Timestamp timestamp) {
        return timestamp == null ? null : timestamp.toLocalDateTime();
    }

    private static BigDecimal zeroSeNulo(final BigDecimal valor) {
        return valor == null ? BigDecimal.ZERO : valor;
    }

    private static String texto(final String valor) {
        return valor == null ? "" : valor;
    }

    /**
     * Codes 0 to 3 map to fixed Portuguese labels; any other code gets an empty label.
     */
    private static String descricaoStatus(final int status) {
        return switch (status) {
            case 0 ->
                "Orçamento";
            case 1 ->
                "Executado";
            case 2 ->
                "Finalizado";
            case 3 ->
                "Faturado (PG)";
            default ->
                "";
        };
    }
}
