/*
 * Loads individual customers, company customers and suppliers from three tables into one JavaFX
 * observable list of InformaCliente, and builds a one-line company address from the company data
 * table. Both methods open their own ConexaoBD connection and close it through try-with-resources.
 * The list method passes SQL errors to the caller, while the address method swallows every
 * exception and returns an empty string instead.
 */
package cadastro.informarcliente.dao;

import cadastro.informarcliente.model.InformaCliente;
import cadastro.informarcliente.model.TipoCliente;

import conexao.ConexaoBD;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Objects;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * DAO - Data Access Object para clientes (PF/PJ/Fornecedores)
 */
public class InformarClienteDAO {

    /**
     * Retorna lista com todos os clientes (PF e PJ) e fornecedores
     */
    public ObservableList<InformaCliente> retornodoLista(boolean mostrarDeletados) throws SQLException {

        // This status code is bound to all three placeholders: false selects rows with status 1
        // and true selects rows with status 0, so each mode returns a separate set of rows.
        int status = mostrarDeletados ? 0 : 1;

        // The three selects alias their columns to the same names and order so UNION ALL can stack
        // them. Suppliers get a literal 0 for atacado, and the literal tipo column records the
        // source table. Ids are per table, so the same id can appear under different tipo values.
        String SQL = "(SELECT id_clientepf AS id, nome AS nome, cpf AS cpf_cnpj, email, obs,\n" +
                "        logadouro, numero, complemento, bairro, tel1, tel2, atacado, 'PF' AS tipo\n" +
                " FROM tbl_clientepf\n" +
                " WHERE status = ?)\n" +
                "UNION ALL\n" +
                "(SELECT id_clientepj AS id, fantasia AS nome, cnpj AS cpf_cnpj, email, obs,\n" +
                "        logadouro, numero, complemento, bairro, tel1, tel2, atacado, 'PJ' AS tipo\n" +
                " FROM tbl_clientepj\n" +
                " WHERE status = ?)\n" +
                "UNION ALL\n" +
                "(SELECT id_fornecedorpj AS id, fantasia AS nome, cnpj AS cpf_cnpj, email, obs,\n" +
                "        logadouro, numero, complemento, bairro, tel1, tel2, 0 AS atacado, 'FORN' AS tipo\n" +
                " FROM tbl_fornecedorpj\n" +
                " WHERE status = ?)\n";

        ObservableList<InformaCliente> lista = FXCollections.observableArrayList();

        try (Connection cx = new ConexaoBD().conexao_2; PreparedStatement ps = cx.prepareStatement(SQL)) {

            ps.setInt(1, status);
            ps.setInt(2, status);
            ps.setInt(3, status);

            ResultSet rs = ps.executeQuery();

            while (rs.next()) {

                InformaCliente informacliente = new InformaCliente();
                lista.add(informacliente);

                informacliente.setIdCliente(rs.getInt("id"));
                informacliente.setNome(rs.getString("nome"));
                // A null document number becomes an empty string, while the other text columns
                // keep null.
                informacliente.setCpfCnpj(rs.getString("cpf_cnpj") != null ? rs.getString("cpf_cnpj") : "");
                informacliente.setEmail(rs.getString("email"));
                informacliente.setObs(rs.getString("obs"));
                informacliente.setTel1(rs.getString("tel1"));
                informacliente.setTel2(rs.getString("tel2"));
                // Only the value 1 counts as wholesale, so supplier rows are always false.
                informacliente.setAtacado(rs.getInt("atacado") == 1);

                // Definir tipo usando enum
                informacliente.setTipo(TipoCliente.fromCodigo(rs.getString("tipo")));

                // Montar endereço do cliente
                String enderecoCliente = "";
                String logadouro = rs.getString("logadouro");
                // If the street is missing or two characters or fewer, the address stays empty and
                // the phone is not shown either. For example, tel1 "12345678", street "Rua A",
                // number "10", no complement and district "Centro" give "Tel 12345678 - Rua A N.10
                // Centro - ".
                if (logadouro != null && logadouro.length() > 2) {
                    String tel = rs.getString("tel1");
                    if (tel != null && tel.length() > 5) {
                        enderecoCliente = "Tel " + tel + " - ";
                    }
                    enderecoCliente = enderecoCliente +
                            logadouro + " N." + Objects.toString(rs.getString("numero"), "") + " " +
                            Objects.toString(rs.getString("complemento"), "") + " " +
                            Objects.toString(rs.getString("bairro"), "") + " - ";
                }

                informacliente.setEnderecoCliente(enderecoCliente);
            }
        }

        return lista;
    }

    public String retornaEnderecoEmpresa() {
        String enderecoEmpresa = "";
        try (Connection cx = new ConexaoBD().conexao_2) {
            Statement cs = cx.createStatement();
            ResultSet rs = cs.executeQuery("select * from tbl_dadosdaempresa");
            // Only the first row of the company table is used. A null endereco throws inside the
            // try, and the empty default is returned.
            if (rs.next()) {
                if (rs.getString("endereco").length() > 2) {
                    enderecoEmpresa = rs.getString("endereco") + " " +
                            rs.getString("numero") + " " +
                            rs.getString("bairro") + " " +
                            rs.getString("cidade") + " " +
                            rs.getString("uf");
                }
            }
        } catch (Exception e) {}
        return enderecoEmpresa;
    }
}
