/*
 * Reads and writes individual-client rows in tbl_clientepf and their state-registration address
 * rows in tbl_clientepf_ie over JDBC. Each method opens its own connection from
 * ConexaoBD.conexao_2 and closes it through try-with-resources, so no connection or transaction is
 * shared between calls. Inserting writes the client first and uses its generated key to attach
 * each IE row. Updating rewrites the client row and replaces all of its IE rows inside one
 * transaction. Other methods check for duplicate CPFs, switch the client status together with the
 * blocked flag of its duplicatas, and map a joined client/employee row into a ClientePF.
 */
package cadastro.clientepf.dao;

import norvotor.ui.metodos.FabioUtil;

import cadastro.CadastroContext;
import cadastro.clientepf.model.ClientePF;
import cadastro.clientepf.model.IEClientePF;

import conexao.ConexaoBD;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.ComboBox;

public class ClientePfDAO {

    /**
     * Parameter 1 is the CPF and parameter 2 is the client id to exclude, so a client being edited
     * never matches its own row; the status column lets the caller tell an inactive match from an
     * active one.
     */
    public static String sqlValidacaoCpf() {
        return "SELECT status FROM tbl_clientepf WHERE cpf = ? AND id_clientepf <> ?";
    }

    /**
     * Updates the client and replaces its IE rows as one unit of work. The ids generated for the
     * reinserted IE rows are written back into the objects of listaIE, so the caller's list ends
     * up holding the new database ids.
     */
    public void altCliPF(ClientePF cliente, List<IEClientePF> listaIE) throws SQLException {
        ConexaoBD conexao;
        PreparedStatement ps;
        try {
            conexao = new ConexaoBD();
            try (Connection cx = conexao.conexao_2) {
                // With auto-commit off, the update, the delete and every insert commit together at
                // the end, or are undone together by the rollback in the catch below.
                cx.setAutoCommit(false);
                try {
                ps = cx.prepareStatement("update tbl_clientepf set nome = ?, cpf = ?, nascimento = ?, sexo = ?, logadouro = ?, bairro = ?, cidade = ?, uf = ?, cep = ?, tel1 = ?, tel2 = ?, email = ?, obs = ?, numero = ?, complemento = ?, limite = ?, atacado = ?, id_funcionario = ?, atualizacao = now(),inscricao_estadual = ? where id_clientepf = ? ");
                ps.setString(1, cliente.getNome());
                ps.setString(2, cliente.getCpf());
                // Date.valueOf throws on a null LocalDate, so a missing birth date is bound as SQL
                // NULL instead.
                ps.setDate(3, cliente.getDataNasc() == null ? null : Date.valueOf(cliente.getDataNasc()));
                // The sexo column is always written as an empty string, whatever the model holds.
                ps.setString(4, "");
                ps.setString(5, cliente.getEndereco());
                ps.setString(6, cliente.getBairro());
                ps.setString(7, cliente.getMunicipio());
                ps.setString(8, cliente.getUf());
                ps.setString(9, cliente.getCep());
                ps.setString(10, cliente.getTelefone1());
                ps.setString(11, cliente.getTelefone2());
                ps.setString(12, cliente.getEmail());
                ps.setString(13, cliente.getObservacao());
                ps.setString(14, cliente.getNumero());
                ps.setString(15, cliente.getComplemento());
                ps.setBigDecimal(16, cliente.getLimiteDeCredito());
                ps.setInt(17, cliente.getAtacado());
                // The logged-in employee id is kept as text in CadastroContext and parsed here; a
                // non-numeric value throws NumberFormatException, which the RuntimeException
                // branch below catches to roll back.
                ps.setInt(18, Integer.valueOf(CadastroContext.idFuncionario));
                ps.setString(19, cliente.getInscricaoEstadual());
                ps.setInt(20, cliente.getIdCliente());
                ps.execute();
                // remover IEs antigas
                ps = cx.prepareStatement("DELETE FROM tbl_clientepf_ie WHERE id_clientepf = ?");
                ps.setInt(1, cliente.getIdCliente());
                ps.execute();
                // inserir todas as IEs atuais
                for (IEClientePF ieCliente : listaIE) {
                    ps = cx.prepareStatement("INSERT INTO tbl_clientepf_ie (ie,bairro,logradouro,cidade,uf,cep,complemento,id_clientepf,numero)"
                            + "VALUES (?,?,?,?,?,?,?,?,?)",
                            Statement.RETURN_GENERATED_KEYS);
                    ps.setString(1, ieCliente.getIe());
                    ps.setString(2, ieCliente.getBairro());
                    ps.setString(3, ieCliente.getLogradouro());
                    ps.setString(4, ieCliente.getCidade());
                    ps.setString(5, ieCliente.getUf());
                    // Only the IE CEP passes through soNumeros; the client's own cep column above
                    // is bound exactly as the model holds it.
                    ps.setString(6, FabioUtil.soNumeros(ieCliente.getCep()));
                    ps.setString(7, ieCliente.getComplemento());
                    ps.setInt(8, cliente.getIdCliente());
                    ps.setString(9, ieCliente.getNumero());
                    ps.executeUpdate();
                    ResultSet rs = ps.getGeneratedKeys();

                    // Copies the key generated for the new IE row back into the object, so the
                    // caller sees the id that replaced the deleted row.
                    if (rs.next()) {
                        ieCliente.setId(rs.getInt(1));
                    }

                }
                cx.commit();
                } catch (SQLException | RuntimeException e) {
                    cx.rollback();
                    throw e;
                }
            }
        } catch (SQLException e) {
            // Rewrapping keeps only the message, so the SQLState, error code and cause of the
            // original exception are not passed on to the caller.
            throw new SQLException(e.getMessage());
        }
    }

    /**
     * Status 0 marks the client deleted and blocks its duplicatas (bloqueado = 1); status 1
     * restores it and unblocks them (bloqueado = 0). Any other status value is still written, with
     * bloqueado left at its initial 0.
     */
    public void statusCliPF(int status, int id) throws SQLException {
        String ret = "";
        int bloqueado = 0;
        if (status == 0) {
            ret = "DELETADO.";
            bloqueado = 1;
        }
        if (status == 1) {
            ret = "RESTAURADO.";
            bloqueado = 0;
        }

        ConexaoBD conexao = new ConexaoBD();
        PreparedStatement ps;
        try (Connection cx = conexao.conexao_2) {
            // Every status change also stamps the update time and the id of the employee who made
            // it, taken from CadastroContext.
            ps = cx.prepareStatement("UPDATE tbl_clientepf SET status = ?, atualizacao = now(), id_funcionario = ? WHERE id_clientepf = ?");
            ps.setInt(1, status);
            ps.setInt(2, Integer.parseInt(CadastroContext.idFuncionario));
            ps.setInt(3, id);
            ps.execute();
            // Applies the blocked flag to every duplicata of this client in a single statement,
            // not one row at a time.
            ps = cx.prepareStatement("UPDATE tbl_duplicata SET bloqueado = ? WHERE id_clientepf = ?");
            ps.setInt(1, bloqueado);
            ps.setInt(2, id);
            ps.execute();  
        }
    }

    /**
     * Throws when another client already holds this CPF and returns normally otherwise. For
     * example, validating client 5 against a CPF stored on client 9 with status 0 gives the
     * "inativo" message; if client 9 has status 1, it gives the generic duplicate message.
     */
    public void validacao(ClientePF cliente) throws Exception {
        ConexaoBD conexao;
        try {
            conexao = new ConexaoBD();
            try (Connection cx = conexao.conexao_2) {
                PreparedStatement ps = cx.prepareStatement(sqlValidacaoCpf());
                ps.setString(1, cliente.getCpf());
                ps.setInt(2, cliente.getIdCliente());
                ResultSet rs = ps.executeQuery();
                // Only the first matching row is read, so if several other clients share the CPF,
                // the status of whichever row comes first decides the message.
                if (rs.next()) {
                    if (rs.getInt("status") == 0) {
                        throw new Exception("ERRO: CPF já cadastrado\nCadastro está inativo");
                    } else {
                        throw new Exception("ERRO: CPF/Inscrição Estadual já cadastrada");
                    }
                }
            }
        } catch (Exception e) {
            // Every exception, including the two validation errors thrown above, is rethrown as a
            // plain Exception carrying only its message.
            throw new Exception(e.getMessage());
        }
    }

    /**
     * Appends the municipalities of the given UF to the combo box without clearing it first, so
     * repeated calls pile up entries unless the caller clears the list. A null or empty UF returns
     * at once and leaves the combo untouched.
     */
    public void carregarMunicipio(String uf, ComboBox<String> municipio) throws SQLException {
        if (uf == null || uf.isEmpty()) {
            return;
        }
        ConexaoBD conexao;
        try {
            conexao = new ConexaoBD();
            try (Connection cx = conexao.conexao_2) {
                PreparedStatement ps = cx.prepareStatement("SELECT municipio FROM inf_ibge WHERE uf = ?");
                ps.setString(1, uf);
                ResultSet rs = ps.executeQuery();
                while (rs.next()) {
                    municipio.getItems().add(rs.getString("municipio"));
                }
            }
        } catch (SQLException e) {
            throw new SQLException("Erro ao carregar municípios: " + e.getMessage());
        }
    }

    /**
     * Returns every IE row of the client with its database id, or an empty list when the client
     * has none; unlike carregarTabelaEnderecos, no query is skipped for a non-positive id.
     */
    public List<IEClientePF> dadosIE(int idCliente) throws SQLException {
        List<IEClientePF> lista = new ArrayList<>();
        ConexaoBD conexao;
        conexao = new ConexaoBD();
        try (Connection cx = conexao.conexao_2) {
            PreparedStatement ps = cx.prepareStatement("SELECT * FROM tbl_clientepf_ie WHERE id_clientepf = ?");
            ps.setInt(1, idCliente);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                IEClientePF ie = new IEClientePF();
                ie.setIe(rs.getString("ie"));
                ie.setLogradouro(rs.getString("logradouro"));
                ie.setNumero(rs.getString("numero"));
                ie.setBairro(rs.getString("bairro"));
                ie.setCidade(rs.getString("cidade"));
                ie.setUf(rs.getString("uf"));
                ie.setCep(rs.getString("cep"));
                ie.setComplemento(rs.getString("complemento"));
                ie.setId(rs.getInt("id_clientepf_ie"));
                lista.add(ie);
            }
        }
        return lista;
    }

    /**
     * The INNER JOIN with tbl_funcionario means a client whose id_funcionario has no matching
     * employee row is reported as not found, just like a missing id.
     */
    public ClientePF consultarClientePeloID(int idCliente) throws SQLException {
        ConexaoBD conexao;
        conexao = new ConexaoBD();
        try (Connection cx = conexao.conexao_2) {
            ClientePF cliente = new ClientePF();
            PreparedStatement ps = cx.prepareStatement("select tbl_clientePF.nome as nome_cliente,tbl_funcionario.nome as nome_funcionario,tbl_clientePF.cpf, tbl_clientePF.nascimento,tbl_clientePF.sexo, tbl_clientePF.logadouro, "
                    + "tbl_clientePF.bairro, tbl_clientePF.cidade, tbl_clientePF.uf, tbl_clientePF.cep, tbl_clientePF.tel1, tbl_clientePF.tel2, "
                    + "tbl_clientePF.email, tbl_clientePF.obs, tbl_clientePF.numero, tbl_clientePF.complemento, "
                    + "tbl_clientePF.limite, tbl_clientePF.credito, tbl_clientePF.atacado, tbl_clientePF.datahora, tbl_clientePF.atualizacao, tbl_funcionario.id_funcionario, inscricao_estadual "
                    + "FROM tbl_clientePF INNER JOIN tbl_funcionario ON tbl_clientePF.id_funcionario = tbl_funcionario.id_funcionario WHERE id_clientepf = ? ");
            ps.setInt(1, idCliente);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                cliente.setNome(rs.getString("nome_cliente"));
                cliente.setCpf(rs.getString("cpf"));
                // Both date helpers below pass null through, so a missing birth date or timestamp
                // stays null in the model.
                cliente.setDataNasc(toLocalDate(rs.getDate("nascimento"))); // converte para LocalDate
                cliente.setEndereco(rs.getString("logadouro"));
                cliente.setBairro(rs.getString("bairro"));
                cliente.setMunicipio(rs.getString("cidade"));
                // A null city or UF is replaced with the fixed defaults ADAMANTINA and SP, so the
                // model never carries null in these two fields.
                if (cliente.getMunicipio() == null) {
                    cliente.setMunicipio("ADAMANTINA");
                }
                cliente.setUf(rs.getString("uf"));
                if (cliente.getUf() == null) {
                    cliente.setUf("SP");
                }
                cliente.setCep(rs.getString("cep"));
                cliente.setTelefone1(rs.getString("tel1"));
                cliente.setTelefone2(rs.getString("tel2"));
                cliente.setEmail(rs.getString("email"));
                cliente.setObservacao(rs.getString("obs"));
                cliente.setNumero(rs.getString("numero"));
                cliente.setComplemento(rs.getString("complemento"));
                // Null amounts become BigDecimal.ZERO; note that the credito column is stored
                // through setDebito.
                cliente.setLimiteDeCredito(zeroSeNulo(rs.getBigDecimal("limite")));
                cliente.setDebito(zeroSeNulo(rs.getBigDecimal("credito")));
                cliente.setAtacado(rs.getInt("atacado"));
                cliente.setDataHora(toLocalDateTime(rs.getTimestamp("datahora")));
                cliente.setDataAtualizacao(toLocalDateTime(rs.getTimestamp("atualizacao")));
                cliente.setIdFuncionario(rs.getInt("id_funcionario"));
                cliente.setNomeFuncionario(rs.getString("nome_funcionario"));
                cliente.setInscricaoEstadual(rs.getString("inscricao_estadual"));
            } else {
                // A missing row is reported as a SQLException that carries the id, never as a null
                // return value.
                throw new SQLException("Cliente PF não encontrado: " + idCliente);
            }
            return cliente;
        }
    }

    /**
     * Inserts the client and then each IE row on the same connection. The employee id comes from
     * the parameter here instead of CadastroContext, and the generated client and IE ids are
     * written back into the passed objects.
     */
    public void cadCliPF(ClientePF cliente, int funcionarioid, List<IEClientePF> listaIE) throws SQLException {

        try {
            ConexaoBD conexao = new ConexaoBD();
            try (Connection cx = conexao.conexao_2) {
                PreparedStatement ps = cx.prepareStatement("INSERT INTO tbl_clientepf (nome, cpf, nascimento, sexo, logadouro, bairro, cidade, uf, cep, tel1, tel2, email, obs,numero, complemento, limite, atacado, id_funcionario, inscricao_estadual) "
                        + "values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", Statement.RETURN_GENERATED_KEYS);
                ps.setString(1, cliente.getNome());
                ps.setString(2, cliente.getCpf());
                ps.setDate(3, cliente.getDataNasc() == null ? null : Date.valueOf(cliente.getDataNasc()));
                ps.setString(4, "");
                ps.setString(5, cliente.getEndereco());
                ps.setString(6, cliente.getBairro());
                ps.setString(7, cliente.getMunicipio());
                ps.setString(8, cliente.getUf());
                ps.setString(9, cliente.getCep());
                ps.setString(10, cliente.getTelefone1());
                ps.setString(11, cliente.getTelefone2());
                ps.setString(12, cliente.getEmail());
                ps.setString(13, cliente.getObservacao());
                ps.setString(14, cliente.getNumero());
                ps.setString(15, cliente.getComplemento());
                ps.setBigDecimal(16, cliente.getLimiteDeCredito());
                ps.setInt(17, cliente.getAtacado());
                ps.setInt(18, funcionarioid);
                ps.setString(19, cliente.getInscricaoEstadual());
                ps.executeUpdate();
                // If the driver returns no generated key, idClientePF stays 0 and the IE rows
                // below are inserted with id_clientepf 0.
                int idClientePF = 0;
                ResultSet rs = ps.getGeneratedKeys();
                if (rs.next()) {
                    idClientePF = rs.getInt(1);
                    cliente.setIdCliente(idClientePF);
                }

                // Each IE insert goes out on its own statement, and nothing here turns auto-commit
                // off; a failure partway leaves any rows already written as they are.
                for (IEClientePF ie : listaIE) {
                    PreparedStatement psIE = cx.prepareStatement(
                            "INSERT INTO tbl_clientepf_ie (ie, bairro, logradouro, cidade, uf, cep, complemento, id_clientepf, numero) VALUES (?,?,?,?,?,?,?,?,?)",
                            Statement.RETURN_GENERATED_KEYS);
                    psIE.setString(1, ie.getIe());
                    psIE.setString(2, ie.getBairro());
                    psIE.setString(3, ie.getLogradouro());
                    psIE.setString(4, ie.getCidade());
                    psIE.setString(5, ie.getUf());
                    // The CEP goes through soNumeros here too, as it does in altCliPF, so both
                    // paths store the IE CEP in the same form.
                    psIE.setString(6, FabioUtil.soNumeros(ie.getCep()));
                    psIE.setString(7, ie.getComplemento());
                    psIE.setInt(8, idClientePF);
                    psIE.setString(9, ie.getNumero());
                    psIE.executeUpdate();
                    ResultSet rsIE = psIE.getGeneratedKeys();
                    if (rsIE.next()) {
                        ie.setId(rsIE.getInt(1));
                    }
                }
            }
        } catch (SQLException e) {
            // As in altCliPF, only the message of the original SQLException survives the rewrap.
            throw new SQLException(e.getMessage());
        }
    }

    /**
     * Turns a SQL date into a LocalDate, or returns null when the column was null.
     */
    private static LocalDate toLocalDate(Date data) {
        return data == null ? null : data.toLocalDate();
    }

    /**
     * Turns a SQL timestamp into a LocalDateTime, or returns null when the column was null.
     */
    private static LocalDateTime toLocalDateTime(Timestamp dataHora) {
        return dataHora == null ? null : dataHora.toLocalDateTime();
    }

    /**
     * Gives callers a non-null amount, so reading a null limite or credito yields zero.
     */
    private static BigDecimal zeroSeNulo(BigDecimal valor) {
        return valor == null ? BigDecimal.ZERO : valor;
    }

}
