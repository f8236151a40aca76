/*
 * Reads orders from tbl_pedido whose datahora falls within a range of whole days and whose status
 * is 2, newest first. Each row becomes a PedidoRealizadoOSModel whose cliente field holds a CPF or
 * CNPJ document. For every order row, one or two extra lookups run on the same connection to fetch
 * that document. Date bounds and timestamp conversion are small static helpers that listar
 * composes. Failures are printed and swallowed, so callers get a list that may be empty or
 * partial.
 */
package cadastro.os.pedidoRellOS.dao;

import cadastro.os.pedidoRellOS.model.PedidoRealizadoOSModel;

import conexao.ConexaoBD;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

public class PedidoRealizadoOSDAO {
    private static final String SQL_LISTAR = """
                SELECT id_pedido,
                       id_clientepf,
                       id_clientepj,
                       valorliq,
                       datahora
                  FROM tbl_pedido
                 WHERE datahora >= ?
                   AND datahora <= ?
                   AND status = 2
                 ORDER BY datahora DESC
                """;

    private static final String SQL_CLIENTE_PF = "SELECT cpf FROM tbl_clientepf WHERE id_clientepf = ?";

    private static final String SQL_CLIENTE_PJ = "SELECT cnpj FROM tbl_clientepj WHERE id_clientepj = ?";

    /**
     * These accessors expose the query texts to other code in the same package.
     */
    static String sqlListar() {
        return SQL_LISTAR;
    }

    static String sqlClientePF() {
        return SQL_CLIENTE_PF;
    }

    static String sqlClientePJ() {
        return SQL_CLIENTE_PJ;
    }

    public List<PedidoRealizadoOSModel> listar(LocalDate dataInicio, LocalDate dataFim) {
        List<PedidoRealizadoOSModel> pedidos = new ArrayList<>();

        // The connection and statement close when the block ends; the nested lookups below reuse
        // this same open connection.
        try (Connection cx = new ConexaoBD().conexao_2;
                PreparedStatement ps = cx.prepareStatement(SQL_LISTAR)) {

            // Bounds cover whole days: from 00:00 of dataInicio to 23:59 of dataFim, both
            // inclusive in the WHERE clause.
            ps.setTimestamp(1, Timestamp.valueOf(inicioPeriodo(dataInicio)));
            ps.setTimestamp(2, Timestamp.valueOf(fimPeriodo(dataFim)));

            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // The ids are read as strings so a SQL NULL arrives as null, and that decides
                    // which lookup runs.
                    String documento = buscarDocumentoCliente(
                            cx,
                            rs.getString("id_clientepf"),
                            rs.getString("id_clientepj"));
                    pedidos.add(criarModel(
                            rs.getInt("id_pedido"),
                            documento,
                            rs.getBigDecimal("valorliq"),
                            rs.getTimestamp("datahora")));
                }
            }
        } catch (Exception e) {
            // Any exception, including a non-numeric id in a lookup, ends the loop, and the rows
            // added before it are still returned.
            e.printStackTrace();
        }
        return pedidos;
    }

    // Prefers the CPF of a person; falls back to the CNPJ of a company
    private String buscarDocumentoCliente(Connection cx, String idClientePF, String idClientePJ) throws Exception {
        if (idClientePF != null) {
            String cpf = buscarDocumento(cx, SQL_CLIENTE_PF, idClientePF, "cpf");
            // A CPF that is blank or missing falls through to the CNPJ lookup when a PJ id is also
            // present.
            if (!cpf.isBlank()) {
                return cpf;
            }
        }
        if (idClientePJ != null) {
            return buscarDocumento(cx, SQL_CLIENTE_PJ, idClientePJ, "cnpj");
        }
        // When neither id is present, the document is an empty string rather than null.
        return "";
    }

    private String buscarDocumento(Connection cx, String sql, String idCliente, String coluna) throws Exception {
        try (PreparedStatement ps = cx.prepareStatement(sql)) {
            // parseInt throws NumberFormatException on a non-numeric id, which propagates up to
            // listar.
            ps.setInt(1, Integer.parseInt(idCliente));
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    String documento = rs.getString(coluna);
                    // A missing row and a NULL column both give an empty string, so this method
                    // never returns null.
                    return documento == null ? "" : documento;
                }
            }
        }
        return "";
    }

    static PedidoRealizadoOSModel criarModel(Integer pedido, String cliente, BigDecimal valor,
            Timestamp dataHora) {
        PedidoRealizadoOSModel model = new PedidoRealizadoOSModel();
        model.setPedido(pedido);
        model.setCliente(cliente);
        model.setValor(valor);
        model.setDataHora(toLocalDateTime(dataHora));
        return model;
    }

    static LocalDateTime inicioPeriodo(LocalDate dataInicio) {
        return dataInicio.atStartOfDay();
    }

    static LocalDateTime fimPeriodo(LocalDate dataFim) {
        return dataFim.atTime(23, 59);
    }

    static LocalDateTime toLocalDateTime(Timestamp timestamp) {
        // Null-safe, so a NULL datahora becomes a null dataHora on the model.
        return timestamp == null ? null : timestamp.toLocalDateTime();
    }
}
