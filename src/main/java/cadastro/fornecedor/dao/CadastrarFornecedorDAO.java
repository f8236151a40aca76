/*
 * Reads and writes supplier rows in tbl_fornecedorpj over JDBC, and loads the company's default UF
 * and the municipality list for a UF. Each method opens its own connection from
 * ConexaoBD().conexao_2 in try-with-resources. validacaoCadastro checks the required names, the
 * CNPJ check digits and duplicate CNPJs. cadastrar and alterar do not validate, so callers run
 * validacaoCadastro first. Every write records the operator from CadastroContext.idFuncionario,
 * converted with Integer.valueOf.
 */
package cadastro.fornecedor.dao;

import norvotor.ui.metodos.Validacao;

import cadastro.CadastroContext;
import cadastro.clientepf.model.FornecedorObjeto;

import conexao.ConexaoBD;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class CadastrarFornecedorDAO {

    /**
     * Returns the uf column of the first row the database gives back, or null when the company
     * table is empty.
     */
    public String carregarUfPadrao() throws Exception {
        try (Connection cx = new ConexaoBD().conexao_2) {
            PreparedStatement ps = cx.prepareStatement("SELECT * FROM tbl_dadosdaempresa\n"
            );

            ResultSet rs = ps.executeQuery();

            if (rs.next()) {
                return rs.getString("uf");
            }
        }
        return null;
    }

    /**
     * Returns an empty list for an unknown UF. The order is whatever the database returns, because
     * there is no ORDER BY.
     */
    public List<String> carregarMunicipio(String uf) throws Exception {
        List<String> lista = new ArrayList<>();

        try (Connection cx = new ConexaoBD().conexao_2) {
            PreparedStatement ps = cx.prepareStatement("SELECT municipio FROM inf_ibge WHERE uf = ?\n"
            );

            ps.setString(1, uf);

            ResultSet rs = ps.executeQuery();

            while (rs.next()) {
                lista.add(rs.getString("municipio"));
            }
        }
        return lista;
    }

    //validando o cadastro antes de cadastrar
    public void validacaoCadastro(FornecedorObjeto forn, int idFornecedorAlterar) throws Exception {
        // Checks stop at the first failure, and its message is carried in the thrown Exception.
        // Razão Social is checked before Fantasia.
        validarCamposObrigatorios(forn);

        // The CNPJ is optional: when it is null or empty, both the check-digit test and the
        // duplicate search are skipped.
        if (forn.getCnpj() != null && !forn.getCnpj().isEmpty()) {
            validarCnpjInformado(forn.getCnpj());
            try (Connection cx = new ConexaoBD().conexao_2) {
                PreparedStatement ps = cx.prepareStatement(sqlDuplicidadeCnpj()
                );
                ps.setString(1, forn.getCnpj());
                // Excludes the record being edited. For example, when editing supplier 7 and
                // keeping its CNPJ, the row with id 7 is ignored and no duplicate is reported.
                ps.setInt(2, idFornecedorAlterar);

                ResultSet rs = ps.executeQuery();

                if (rs.next()) {
                    // A status of 0 adds the note that the matching record is inactive; any other
                    // status gives the plain duplicate message.
                    int status = rs.getInt("status");

                    if (status == 0) {
                        throw new Exception("ERRO: CNPJ já cadastrado\nCadastro está inativo");
                    }
                    throw new Exception("ERRO: CNPJ já cadastrado");
                }
            }
        }
    }

    static void validarCamposObrigatorios(FornecedorObjeto forn) throws Exception {
        // length() < 1 only rejects empty strings, so whitespace-only names pass.
        if (forn.getRazaoSocial() == null || forn.getRazaoSocial().length() < 1) {
            throw new Exception("O Campo Razão Social é obrigatório");
        }
        if (forn.getFantasia() == null || forn.getFantasia().length() < 1) {
            throw new Exception("O Campo Fantasia é obrigatório");
        }
    }

    static void validarCnpjInformado(String cnpj) throws Exception {
        // Repeats the null and empty guard, so this method can also be called on its own with an
        // absent CNPJ.
        if (cnpj != null && !cnpj.isEmpty() && !Validacao.isCNPJValido(cnpj)) {
            throw new Exception("CNPJ inválido");
        }
    }

    /**
     * The CNPJ is compared as stored text, so a formatted and an unformatted form of the same
     * number are different values here.
     */
    static String sqlDuplicidadeCnpj() {
        return "SELECT status\n"
                + "FROM tbl_fornecedorpj\n"
                + "WHERE cnpj = ?\n"
                + "  AND id_fornecedorpj <> ?\n";
    }

    //realizando o cadastro
    public void cadastrar(FornecedorObjeto forn) throws Exception {
        // The seventeen placeholders follow the column list. The address field is written to the
        // logadouro column.
        String SQL
                = "INSERT INTO tbl_fornecedorpj( rsocial, fantasia, cnpj, ie, logadouro,\n"
                + "bairro, cidade, uf, cep, tel1, tel2, email, obs, numero, complemento, im, id_funcionario)\n"
                + "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)\n";
        try (Connection cx = new ConexaoBD().conexao_2) {
            PreparedStatement ps = cx.prepareStatement(SQL, Statement.RETURN_GENERATED_KEYS);
            ps.setString(1, forn.getRazaoSocial());
            ps.setString(2, forn.getFantasia());
            ps.setString(3, forn.getCnpj());
            ps.setString(4, forn.getIE());
            ps.setString(5, forn.getEndereco());
            ps.setString(6, forn.getBairro());
            ps.setString(7, forn.getCidade());
            ps.setString(8, forn.getUf());
            ps.setString(9, forn.getCep());
            ps.setString(10, forn.getTel1());
            ps.setString(11, forn.getTel2());
            ps.setString(12, forn.getEmail());
            ps.setString(13, forn.getObs());
            ps.setString(14, forn.getNumero());
            ps.setString(15, forn.getComplemento());
            ps.setString(16, forn.getIM());
            // The logged-in operator id is stored as the record's last editor.
            ps.setInt(17, Integer.valueOf(CadastroContext.idFuncionario));

            ps.executeUpdate();

            //retornando o id inserido
            ResultSet rs = ps.getGeneratedKeys();

            if (rs.next()) {
                forn.setId(rs.getInt(1));
            }
        }
    }

    //alterando um forn existente
    public void alterar(FornecedorObjeto forn, int idFornecedorAlterar) throws Exception {
        // The parameter order differs from the insert: im is parameter 14, ahead of numero and
        // complemento. The database fills atualizacao with NOW().
        String SQL = "UPDATE tbl_fornecedorpj SET rsocial = ?,\n"
                + "fantasia = ?, cnpj = ?, ie = ?, logadouro = ?, bairro = ?, cidade = ?,\n"
                + "uf = ?, cep = ?, tel1 = ?, tel2 = ?, email = ?,\n"
                + "obs = ?, im = ?, numero = ?, complemento = ?, atualizacao = NOW(),\n"
                + "id_funcionario = ?\n"
                + "WHERE id_fornecedorpj = ?\n";
        try (Connection cx = new ConexaoBD().conexao_2) {
            PreparedStatement ps = cx.prepareStatement(SQL);
            ps.setString(1, forn.getRazaoSocial());
            ps.setString(2, forn.getFantasia());
            ps.setString(3, forn.getCnpj());
            ps.setString(4, forn.getIE());
            ps.setString(5, forn.getEndereco());
            ps.setString(6, forn.getBairro());
            ps.setString(7, forn.getCidade());
            ps.setString(8, forn.getUf());
            ps.setString(9, forn.getCep());
            ps.setString(10, forn.getTel1());
            ps.setString(11, forn.getTel2());
            ps.setString(12, forn.getEmail());
            ps.setString(13, forn.getObs());
            ps.setString(14, forn.getIM());
            ps.setString(15, forn.getNumero());
            ps.setString(16, forn.getComplemento());
            ps.setInt(17, Integer.valueOf(CadastroContext.idFuncionario));
            // The last parameter selects the row. An id that matches no row updates nothing, and
            // no error is raised.
            ps.setInt(18, idFornecedorAlterar);

            ps.execute();
        }
    }

    //alterando o status do fornecedor
    public void alterarStatus(int idFornecedor, int status) throws Exception {
        // The status is stored as given. validacaoCadastro treats 0 as inactive when it reports
        // duplicates.
        String SQL = "UPDATE tbl_fornecedorpj SET\n"
                + "status = ?, atualizacao = NOW(), id_funcionario = ?\n"
                + "WHERE id_fornecedorpj = ?\n";
        try (Connection cx = new ConexaoBD().conexao_2) {
            PreparedStatement ps = cx.prepareStatement(SQL);
            ps.setInt(1, status);
            ps.setInt(2, Integer.valueOf(CadastroContext.idFuncionario));
            ps.setInt(3, idFornecedor);

            ps.execute();
        }
    }

    //buscando fornecedor pelo ID
    public FornecedorObjeto buscarPorId(int idFornecedor) throws Exception {
        // Always returns an object. When no row matches, its fields keep whatever the constructor
        // set.
        FornecedorObjeto forn = new FornecedorObjeto();
        String SQL = "SELECT *\n"
                + "FROM tbl_fornecedorpj\n"
                + "WHERE id_fornecedorpj = ?\n";
        try (Connection cx = new ConexaoBD().conexao_2) {
            PreparedStatement ps = cx.prepareStatement(SQL);
            ps.setInt(1, idFornecedor);
            ResultSet rs = ps.executeQuery();

            if (rs.next()) {
                forn.setRazaoSocial(rs.getString("rsocial"));
                forn.setFantasia(rs.getString("fantasia"));
                forn.setCnpj(rs.getString("cnpj"));
                forn.setIE(rs.getString("ie"));
                // The logadouro column is read back into the address field, mirroring cadastrar
                // and alterar.
                forn.setEndereco(rs.getString("logadouro"));
                forn.setBairro(rs.getString("bairro"));
                forn.setCidade(rs.getString("cidade"));
                forn.setUf(rs.getString("uf"));
                forn.setCep(rs.getString("cep"));
                forn.setTel1(rs.getString("tel1"));
                forn.setTel2(rs.getString("tel2"));
                forn.setObs(rs.getString("obs"));
                forn.setEmail(rs.getString("email"));
                forn.setNumero(rs.getString("numero"));
                forn.setComplemento(rs.getString("complemento"));
                forn.setIM(rs.getString("im"));
            }
        }
        return forn;
    }
}
