/*
 * Completes a Cliente that already holds its identifiers, using contact, address and credit
 * columns from the current ResultSet row. It then sums the client's overdue duplicates with extra
 * queries on the same connection. The caller positions rs and owns both rs and cx; neither is
 * closed here.
 */
package pdv.cliente;

import norvotor.ui.metodos.FabioUtil;

import core.carrinho.model.Cliente;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class ClientePdvMapper {

    private ClientePdvMapper() {}

    /**
     * Preenche dados complementares do cliente PDV a partir do ResultSet.
     */
    public static Cliente bancoCliente(Cliente cliente, Connection cx, ResultSet rs) throws SQLException {
        // getInt returns 0 for SQL NULL, so a missing flag leaves the client as not wholesale.
        cliente.setStatusAtacado(rs.getInt("atacado") == 1);
        cliente.setCredito(rs.getBigDecimal("credito"));
        cliente.setLimite(rs.getBigDecimal("limite"));
        cliente.setXMail(rs.getString("email"));
        cliente.setXTel1(rs.getString("tel1"));
        cliente.setXendereco(rs.getString("logadouro"));
        cliente.setXnumero(rs.getString("numero"));
        cliente.setXcomp(rs.getString("complemento"));
        cliente.setXbairro(rs.getString("bairro"));
        cliente.setXcidade(rs.getString("cidade"));
        cliente.setXuf(rs.getString("uf"));

        String end = "";
        String end1 = "";
        // The address line is built only when the street has more than two characters after
        // textoSimples. The phone prefix "Tel ... - " is added only when the phone has more than
        // five characters.
        if (FabioUtil.textoSimples(rs.getString("logadouro")).length() > 2) {
            if (FabioUtil.textoSimples(rs.getString("tel1")).length() > 5) {
                end1 = "Tel " + rs.getString("tel1") + " - ";
            }
            end = end1 + rs.getString("logadouro") + " N." + rs.getString("numero") + " " + rs.getString("complemento") + " " + rs.getString("bairro");
        }
        cliente.setEnderecoCliente(end);
        // Starts at zero, so the total stays zero when there is no PF or PJ id or when nothing is
        // overdue.
        cliente.setDuplicataVencida(BigDecimal.ZERO);

        // When both ids are set, both queries run, and a non-null PJ sum replaces the PF sum.
        if (cliente.getIdClientePF() != null) {
            // Counts only duplicates with status 1 whose due date is before today.
            String sql = "select sum(valor) as val from tbl_duplicata where id_clientepf = ? and status = 1 and ( vencimento < CURRENT_DATE)";
            debitoCliente(sql, cliente, cx);
        }
        if (cliente.getIdClientePJ() != null) {
            String sql = "select sum(valor) as val from tbl_duplicata where id_clientepj = ? and status = 1 and ( vencimento < CURRENT_DATE)";
            debitoCliente(sql, cliente, cx);
        }
        return cliente;
    }

    private static void debitoCliente(String sql, Cliente cliente, Connection cx) throws SQLException {
        try (PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setInt(1, cliente.getIdCliente());
            try (ResultSet rs = ps.executeQuery()) {
                // SUM without GROUP BY always returns exactly one row, and that row holds NULL
                // when nothing matches. This is why next() is not checked and a null sum keeps the
                // previous value.
                rs.next();
                if (rs.getBigDecimal("val") != null) {
                    cliente.setDuplicataVencida(rs.getBigDecimal("val"));
                }
            }
        }
    }
}
