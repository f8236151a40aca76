/*
 * JDBC access to tbl_clientepj: insert, update, load by id, status change, CNPJ duplicate check
 * and municipality list. Every method opens its own connection from ConexaoBD.conexao_2 in
 * try-with-resources, so nothing is held between calls. SQL errors are rethrown as a new
 * SQLException carrying only the message text, or in validacao as a plain Exception. The helpers
 * zeroSeNulo and formatarDataHora turn null column values into zero or an empty string.
 */
package cadastro.clientepj.dao;

import norvotor.ui.metodos.Datas;

import cadastro.CadastroContext;
import cadastro.clientepf.model.ClientePJObjeto;

import conexao.ConexaoBD;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

import javafx.scene.control.ComboBox;

public class ClientePjDAO {
    /**
     * The second parameter excludes the client's own row, so saving an edited client does not
     * count its own CNPJ as a duplicate.
     */
    public static String sqlValidacaoCnpj() {
        return "SELECT status FROM tbl_clientepj WHERE cnpj = ? AND id_clientepj <> ?";
    }

    /**
     * r becomes the new status and also decides duplicate blocking: r = 0 writes status 0 and
     * blocks the client's duplicates (bloqueado 1), r = 1 writes status 1 and unblocks them, and
     * any other r is written as the status with bloqueado left at 0. The editing employee comes
     * from CadastroContext.idFuncionario.
     */
    public void statusCliForPJ(int r, int id) throws Exception {
        int bloqueado = 0;
        String ret = "";

        if(r == 0) {
            ret = "DELETADO.";
            bloqueado = 1;
        }
        if(r == 1) {
            ret = "RESTAURADO.";
            bloqueado = 0;
        }

        // Both updates share this connection; the client status is written first, then the
        // client's rows in tbl_duplicata.
        try (Connection cx = new ConexaoBD().conexao_2) {
            PreparedStatement ps = cx.prepareStatement("update tbl_clientepj set status = ?, atualizacao = now(), id_funcionario = ? where id_clientepj = ?");
            ps.setInt(1, r);
            ps.setInt(2, Integer.valueOf(CadastroContext.idFuncionario));
            ps.setInt(3, id);
            ps.execute();

            ps = cx.prepareStatement("update tbl_duplicata set bloqueado = ? where id_clientepj = ? ");
            ps.setInt(1, bloqueado);
            ps.setInt(2, id);
            ps.execute();
        }

    }

    /**
     * Throws when another row already has this CNPJ, adding a note when that row's status is 0,
     * the value statusCliForPJ(0, ...) writes. Returning normally means no clash. The
     * message-bearing exceptions thrown inside the try are not SQLException, so they pass through
     * the catch unchanged; only database errors get the "Erro ao validar CNPJ" prefix.
     */
    public void validacao(ClientePJObjeto cliente) throws Exception {
        try (Connection cx = new ConexaoBD().conexao_2) {
            PreparedStatement ps = cx.prepareStatement(sqlValidacaoCnpj());
            ps.setString(1, cliente.getCnpj());
            ps.setInt(2, cliente.getIdCliente());
            ResultSet rs = ps.executeQuery();

            if(rs.next()) {
                if(rs.getInt("status") == 0) {
                    throw new Exception("ERRO: CNPJ já cadastrado\nCadastro está inativo");
                } else {
                    throw new Exception("ERRO: CNPJ já cadastrado");
                }

            }
        } catch (SQLException e) {
            throw new Exception("Erro ao validar CNPJ: " + e.getMessage());
        }
    }

    /**
     * Inserts one row with 22 placeholders whose order must match the column list; desconto
     * becomes zero when null while limite is bound as given. After executeUpdate the generated key
     * is written back through setIdCliente, so callers read the new id from the same object.
     */
    public void cadCliPJ(ClientePJObjeto cliente) throws SQLException {
        try (Connection cx = new ConexaoBD().conexao_2){
            PreparedStatement ps = cx.prepareStatement("insert into tbl_clientepj" +
                    "(rsocial,fantasia,cnpj,ie,logadouro,bairro,cidade,uf,cep,tel1,tel2,email,obs,limite,desconto,numero," +
                    "complemento,im,consumidorfinal,contribuinte,id_funcionario, atacado)" +
                    "values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?) ", Statement.RETURN_GENERATED_KEYS);
            ps.setString(1,cliente.getRazaoSocial());
            ps.setString(2, cliente.getFantasia());
            ps.setString(3,cliente.getCnpj());
            ps.setString(4,cliente.getInscEstadual());
            ps.setString(5, cliente.getEndereco());
            ps.setString(6, cliente.getBairro());
            ps.setString(7, cliente.getMunicipio());
            ps.setString(8,cliente.getUf());
            ps.setString(9,cliente.getCep());
            ps.setString(10, cliente.getTelefone1());
            ps.setString(11, cliente.getTelefone2());
            ps.setString(12, cliente.getEmail());
            ps.setString(13, cliente.getObservacao());
            ps.setBigDecimal(14, cliente.getLimiteDeCredito());
            ps.setBigDecimal(15, zeroSeNulo(cliente.getDesconto() ));
            ps.setString(16, cliente.getNumero());
            ps.setString(17, cliente.getComplemento());
            ps.setString(18, cliente.getInscMunicipal());
            ps.setInt(19, cliente.getConsumidorFinal());
            ps.setInt(20, cliente.getContribuinte());
            ps.setInt(21, cliente.getIdFuncionario());
            ps.setInt(22, cliente.getAtacado());
            ps.executeUpdate();

            int idClientePJ = 0;
             ResultSet rs = ps.getGeneratedKeys();
            // When the driver returns no key, cliente keeps its previous id.
            if (rs.next()) {
                  idClientePJ = rs.getInt(1);
                cliente.setIdCliente(idClientePJ);
            }
        } catch (SQLException ex) {
            throw new SQLException(ex.getMessage());
        }
    }

    /**
     * Updates the row named by getIdCliente and stamps atualizacao with now(). The placeholder
     * order differs from the cadCliPJ insert (cnpj is seventh here), so a new column must be added
     * to both the SQL text and the setter sequence in matching positions.
     */
    public void altCliPJ(ClientePJObjeto cliente) throws SQLException {
        try (Connection cx = new ConexaoBD().conexao_2) {
            PreparedStatement ps = cx.prepareStatement("update tbl_clientepj " +
                    "set rsocial = ?, fantasia = ?, ie = ?, logadouro = ?, bairro = ?, " +
                    "cidade = ?, cnpj = ?, uf = ?, cep = ?, tel1 = ?, tel2 = ?, email = ?, obs = ?, " +
                    "im = ?, numero = ?, complemento = ?, limite = ?, atacado = ?, consumidorfinal = ?, " +
                    "contribuinte = ?, id_funcionario = ?, atualizacao = now() where id_clientepj = ? ");
            ps.setString(1,cliente.getRazaoSocial());
            ps.setString(2,cliente.getFantasia());
            ps.setString(3, cliente.getInscEstadual());
            ps.setString(4, cliente.getEndereco());
            ps.setString(5,cliente.getBairro());
            ps.setString(6,cliente.getMunicipio());
            ps.setString(7,cliente.getCnpj());
            ps.setString(8,cliente.getUf());
            ps.setString(9, cliente.getCep());
            ps.setString(10, cliente.getTelefone1());
            ps.setString(11, cliente.getTelefone2());
            ps.setString(12, cliente.getEmail());
            ps.setString(13, cliente.getObservacao());
            ps.setString(14,cliente.getInscMunicipal());
            ps.setString(15, cliente.getNumero());
            ps.setString(16, cliente.getComplemento());
            ps.setBigDecimal(17,cliente.getLimiteDeCredito());
            ps.setInt(18, cliente.getAtacado());
            ps.setInt(19, cliente.getConsumidorFinal());
            ps.setInt(20,cliente.getContribuinte());
            ps.setInt(21,cliente.getIdFuncionario() );
            ps.setInt(22, cliente.getIdCliente());
            ps.execute();

            ps = cx.prepareStatement("DELETE FROM tbl_clientepf_ie WHERE id_clientepf = ?");
            ps.setInt(1,cliente.getIdCliente());
            ps.execute();

        } catch (SQLException ex) {
            throw new SQLException(ex.getMessage());
        }
    }

    /**
     * Loads one row by id into a new ClientePJObjeto, throwing SQLException with the id when none
     * matches. Null cidade and uf fall back to ADAMANTINA and SP, null limite and credito become
     * zero, and null datahora or atualizacao become an empty string through formatarDataHora.
     */
    public ClientePJObjeto altCadastro(int id) throws SQLException {
        try(Connection cx = new ConexaoBD().conexao_2) {
            PreparedStatement ps = cx.prepareStatement("select * from tbl_clientePJ where id_clientePJ = ?");
            ps.setInt(1, id);
            ResultSet rs = ps.executeQuery();

            ClientePJObjeto cliente = new ClientePJObjeto();
            if (!rs.next()) {
                throw new SQLException("Cliente PJ não encontrado: " + id);
            }

            cliente.setIdCliente(id);
            cliente.setRazaoSocial(rs.getString("rsocial"));
            cliente.setFantasia(rs.getString("fantasia"));
            cliente.setCnpj(rs.getString("cnpj"));
            cliente.setInscEstadual(rs.getString("ie"));
            cliente.setEndereco(  rs.getString("logadouro"));
            cliente.setBairro(rs.getString("bairro"));
            cliente.setMunicipio(rs.getString("cidade"));
            if (cliente.getMunicipio() == null) cliente.setMunicipio("ADAMANTINA");
            cliente.setUf(rs.getString("uf"));
            if (cliente.getUf() == null) cliente.setUf("SP");
            cliente.setCep(rs.getString("cep"));
            cliente.setTelefone1(rs.getString("tel1"));
            cliente.setTelefone2(rs.getString("tel2"));
            cliente.setOperadora1(rs.getString("operadora1"));
            cliente.setOperadora2(rs.getString("operadora2"));
            cliente.setEmail(rs.getString("email"));
            cliente.setObservacao(rs.getString("obs"));
            cliente.setAtacado(rs.getInt("atacado"));
            cliente.setLimiteDeCredito(zeroSeNulo(rs.getBigDecimal("limite")));
            cliente.setDebito(zeroSeNulo(rs.getBigDecimal("credito")));
            cliente.setInscMunicipal(rs.getString("im"));
            cliente.setNumero(rs.getString("numero"));
            cliente.setComplemento(rs.getString("complemento"));
            cliente.setConsumidorFinal(rs.getInt("consumidorfinal"));
            cliente.setContribuinte(rs.getInt("contribuinte"));
            cliente.setIdFuncionario(rs.getInt("id_funcionario"));
            cliente.setDataHora(formatarDataHora(rs.getTimestamp("datahora")));
            cliente.setAtualizacao(formatarDataHora(rs.getTimestamp("atualizacao")));
            return cliente;

        } catch (SQLException ex) {
            throw new SQLException(ex.getMessage());
        }
    }

    /**
     * Appends every municipality of the given uf to the combo box without clearing it first, so
     * two calls leave duplicates unless the caller clears the items; a null or empty uf returns
     * before any connection is opened.
     */
    public void carregarMunicipio(String uf, ComboBox<String> municipio) throws SQLException {
        if(uf == null || uf.isEmpty()) {
            return;
        }

        try(Connection cx = new ConexaoBD().conexao_2) {
            PreparedStatement ps = cx.prepareStatement("select municipio from inf_ibge where uf = ?");
            ps.setString(1, uf);
            ResultSet rs = ps.executeQuery();

            while (rs.next()) {
                municipio.getItems().add(rs.getString("municipio"));
            }
        } catch (SQLException ex) {
            throw new SQLException(ex.getMessage());
        }
    }

    /**
     * Used for desconto on insert and for limite and credito on load.
     */
    private static BigDecimal zeroSeNulo(BigDecimal valor) {
        return valor == null ? BigDecimal.ZERO : valor;
    }

    /**
     * Null timestamps become an empty string; others are formatted with Datas.getDataHoraViewV.
     */
    private static String formatarDataHora(Timestamp timestamp) {
        return timestamp == null ? "" : Datas.getDataHoraViewV().format(timestamp);
    }

}
