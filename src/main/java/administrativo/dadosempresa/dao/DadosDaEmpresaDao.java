/*
 * Reads and writes the company registration record, municipality lookups by state, the ordered
 * list of accountants authorized for XML, and a segment code in inf_versao, all through JDBC
 * prepared statements. Each public method opens its own connection from the ConnectionProvider and
 * closes it before returning, so no connection or transaction is shared between calls. Read
 * methods catch SQLException, print it to stderr and return an empty or default result, and the
 * simple updates only log. atualizarDadosDaEmpresaComContadores is the one method that runs as a
 * single transaction and reports failure by throwing. Two private helpers do the mapping: one from
 * the object to the UPDATE parameters, the other from result columns back to the object.
 */
package administrativo.dadosempresa.dao;

import conexao.ConexaoBD;

import core.administrativo.model.ContadorAutorizadoXml;
import core.administrativo.model.DadosDaEmpresaObjeto;
import core.model.TipoRamoAtividade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class DadosDaEmpresaDao {

    static final String SQL_CARREGAR_UF = "SELECT uf FROM tbl_dadosdaempresa";
    static final String SQL_CARREGAR_MUNICIPIO_POR_UF = "SELECT municipio FROM inf_ibge WHERE uf = ?";
    static final String SQL_CARREGAR_DADOS_EMPRESA = "SELECT * FROM tbl_dadosdaempresa";
    /**
     * The placeholder order here must match the parameter indices in
     * executarAtualizacaoDadosEmpresa one for one, so adding a column means adding a placeholder
     * and a setter at the same position. With no WHERE clause the values go to every row, while
     * the reads below use only the first row.
     */
    static final String SQL_ATUALIZAR_DADOS_EMPRESA = "UPDATE tbl_dadosdaempresa SET razaosocial = ?, fantasia = ?, ie = ?, cnpj = ?, endereco = ?, "
            + "bairro = ?, cidade = ?, cep = ?, uf = ?, email = ?, site = ?, tel1 = ?, tel2 = ?, contato = ?, contador = ?, numero = ?, "
            + "complemento = ?, cpf = ?, tributacao = ?, imagembyte = ? ";
    static final String SQL_ATUALIZAR_INF_VERSAO = "UPDATE inf_versao SET  informacao = ?  WHERE id_versao = 777";
    /**
     * Sorting by ordem restores the saved sequence, and the id breaks ties between equal ordem
     * values.
     */
    static final String SQL_CARREGAR_CONTADORES_XML = "SELECT nome, documento FROM tbl_contador_autorizado_xml ORDER BY ordem, id_contador_autorizado_xml";
    static final String SQL_EXCLUIR_CONTADORES_XML = "DELETE FROM tbl_contador_autorizado_xml";
    static final String SQL_INSERIR_CONTADOR_XML = "INSERT INTO tbl_contador_autorizado_xml (nome, documento, ordem) VALUES (?, ?, ?)";

    private final ConnectionProvider connectionProvider;

    public DadosDaEmpresaDao() {
        // The lambda runs on every getConnection call, so each call builds a new ConexaoBD and
        // hands back its conexao_2 field.
        this(() -> new ConexaoBD().conexao_2);
    }

    /**
     * Package-private so code in this package can supply a different connection source.
     */
    DadosDaEmpresaDao(ConnectionProvider connectionProvider) {
        this.connectionProvider = connectionProvider;
    }

    /**
     * Returns the uf of the first row only, and an empty string when there is no row or the query
     * fails, so callers cannot tell those two cases apart.
     */
    public String carregarUF() {
        try (Connection cx = connectionProvider.getConnection();
                PreparedStatement ps = cx.prepareStatement(SQL_CARREGAR_UF);
                ResultSet rs = ps.executeQuery()) {

            if (rs.next()) {
                return rs.getString("uf");
            }
        } catch (SQLException e) {
            System.err.println("Erro ao carregar tbl_dadosdaempresa " + e.getMessage());
        }
        return "";
    }

    public List<String> carregarMunicipioPorUF(String uf) {
        List<String> listaMunicipio = new ArrayList<>();

        try (Connection cx = connectionProvider.getConnection();
                PreparedStatement ps = cx.prepareStatement(SQL_CARREGAR_MUNICIPIO_POR_UF)) {

            ps.setString(1, uf);
            // The result set is opened in its own block because the parameter has to be bound
            // before executeQuery runs.
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    listaMunicipio.add(rs.getString("municipio"));
                }
            }
        } catch (SQLException e) {
            System.err.println("Erro ao carregar inf_ibge " + e.getMessage());
        }
        return listaMunicipio;
    }

    /**
     * Always returns an object: a freshly constructed one with default values when the table is
     * empty or the query fails.
     */
    public DadosDaEmpresaObjeto carregarDadosEmpresa() {
        DadosDaEmpresaObjeto dados = new DadosDaEmpresaObjeto();

        try (Connection cx = connectionProvider.getConnection();
                PreparedStatement ps = cx.prepareStatement(SQL_CARREGAR_DADOS_EMPRESA);
                ResultSet rs = ps.executeQuery()) {

            if (rs.next()) {
                preencherDadosEmpresa(dados, rs);
            }
        } catch (SQLException e) {
            System.err.println("Erro ao carregar inf_ibge " + e.getMessage());
        }

        return dados;
    }

    /**
     * Runs under the connection's default commit mode, and a failure is only logged, so the caller
     * is never told the update did not happen.
     */
    public void atualizarDadosDaEmpresa(DadosDaEmpresaObjeto dados) {
        try (Connection cx = connectionProvider.getConnection()) {
            executarAtualizacaoDadosEmpresa(cx, dados);
        } catch (SQLException e) {
            System.err.println("Erro ao fazer o update tbl_dadosdaempresa " + e.getMessage());
        }
    }

    public List<ContadorAutorizadoXml> carregarContadoresAutorizadosXml() {
        List<ContadorAutorizadoXml> contadores = new ArrayList<>();

        try (Connection cx = connectionProvider.getConnection();
                PreparedStatement ps = cx.prepareStatement(SQL_CARREGAR_CONTADORES_XML);
                ResultSet rs = ps.executeQuery()) {

            // If an error occurs partway through, the list already holds the rows read up to that
            // point.
            while (rs.next()) {
                contadores.add(new ContadorAutorizadoXml(rs.getString("nome"), rs.getString("documento")));
            }
        } catch (SQLException e) {
            System.err.println("Erro ao carregar contadores autorizados no XML " + e.getMessage());
        }

        return contadores;
    }

    /**
     * Updates the company row, deletes every accountant and re-inserts the given list as one unit.
     * For example, the list [A, B, C] is stored with ordem 1, 2 and 3. Any SQLException rolls all
     * of it back and is rethrown as IllegalStateException.
     */
    public void atualizarDadosDaEmpresaComContadores(DadosDaEmpresaObjeto dados) {
        // Declared outside the try so that the catch and finally blocks can still reach it.
        Connection cx = null;
        try {
            cx = connectionProvider.getConnection();
            // Turning auto-commit off keeps the update, the delete and the inserts from becoming
            // visible separately.
            cx.setAutoCommit(false);

            executarAtualizacaoDadosEmpresa(cx, dados);

            // Clearing the table first leaves it holding exactly the given list. An empty list
            // leaves it with no rows.
            try (PreparedStatement excluir = cx.prepareStatement(SQL_EXCLUIR_CONTADORES_XML)) {
                excluir.executeUpdate();
            }

            try (PreparedStatement inserir = cx.prepareStatement(SQL_INSERIR_CONTADOR_XML)) {
                int ordem = 1;
                for (ContadorAutorizadoXml contador : dados.getContadoresAutorizadosXml()) {
                    inserir.setString(1, contador.getNome());
                    inserir.setString(2, contador.getDocumento());
                    inserir.setInt(3, ordem++);
                    inserir.addBatch();
                }
                // All inserts are sent in a single batch, and one failing row fails the whole
                // transaction.
                inserir.executeBatch();
            }

            cx.commit();
        } catch (SQLException e) {
            // cx is still null when getConnection itself failed, and then there is nothing to roll
            // back.
            if (cx != null) {
                try {
                    cx.rollback();
                } catch (SQLException rollbackException) {
                    // Attaching the rollback failure keeps the original cause as the main
                    // exception.
                    e.addSuppressed(rollbackException);
                }
            }
            throw new IllegalStateException("Não foi possível salvar os dados da empresa e dos contadores.", e);
        } finally {
            if (cx != null) {
                try {
                    // A failure to close is only logged, so it does not replace the exception
                    // already being thrown.
                    cx.close();
                } catch (SQLException e) {
                    System.err.println("Erro ao fechar conexão dos dados da empresa " + e.getMessage());
                }
            }
        }
    }

    /**
     * Works on the caller's connection and does not close it, so it serves both the auto-commit
     * path and the transactional one.
     */
    private void executarAtualizacaoDadosEmpresa(Connection cx, DadosDaEmpresaObjeto dados) throws SQLException {
        try (PreparedStatement ps = cx.prepareStatement(SQL_ATUALIZAR_DADOS_EMPRESA)) {
            ps.setString(1, dados.getRazaoSocial());
            ps.setString(2, dados.getFantasia());
            ps.setString(3, dados.getIe());
            ps.setString(4, dados.getCnpj());
            ps.setString(5, dados.getEndereco());
            ps.setString(6, dados.getBairro());
            ps.setString(7, dados.getCidade());
            ps.setString(8, dados.getCep());
            ps.setString(9, dados.getUf());
            ps.setString(10, dados.getEmail());
            ps.setString(11, dados.getSite());
            ps.setString(12, dados.getTel1());
            ps.setString(13, dados.getTel2());
            ps.setString(14, dados.getContato());
            ps.setString(15, dados.getContador());
            ps.setString(16, dados.getNumero());
            ps.setString(17, dados.getComplemento());
            // getCpfContador is written to the column named cpf, matching the read in
            // preencherDadosEmpresa.
            ps.setString(18, dados.getCpfContador());
            ps.setInt(19, dados.getTributacao());
            ps.setBytes(20, dados.getImagemByte());
            ps.execute();
        }
    }

    /**
     * Stores the segment's codigo in the single inf_versao row selected by the fixed id, and only
     * logs on failure.
     */
    public void atualizarInfVersao(TipoRamoAtividade segmento) {
        try (Connection cx = connectionProvider.getConnection();
                PreparedStatement ps = cx.prepareStatement(SQL_ATUALIZAR_INF_VERSAO)) {
            ps.setInt(1, segmento.getCodigo());
            ps.execute();
        } catch (SQLException e) {
            System.err.println("Erro ao fazer o update inf_versao " + e.getMessage());
        }
    }

    /**
     * Column names must match the table exactly. Under JDBC a NULL tributacao reads as 0, and a
     * NULL imagembyte reads as null.
     */
    private void preencherDadosEmpresa(DadosDaEmpresaObjeto dados, ResultSet rs) throws SQLException {
        dados.setRazaoSocial(rs.getString("razaosocial"));
        dados.setFantasia(rs.getString("fantasia"));
        dados.setCnpj(rs.getString("cnpj"));
        dados.setIe(rs.getString("ie"));
        dados.setEndereco(rs.getString("endereco"));
        dados.setBairro(rs.getString("bairro"));
        dados.setUf(rs.getString("uf"));
        dados.setCidade(rs.getString("cidade"));
        dados.setCep(rs.getString("cep"));
        dados.setEmail(rs.getString("email"));
        dados.setSite(rs.getString("site"));
        dados.setTel1(rs.getString("tel1"));
        dados.setTel2(rs.getString("tel2"));
        dados.setNumero(rs.getString("numero"));
        dados.setComplemento(rs.getString("complemento"));
        dados.setContato(rs.getString("contato"));
        dados.setContador(rs.getString("contador"));
        dados.setCpfContador(rs.getString("cpf"));
        dados.setTributacao(rs.getInt("tributacao"));
        dados.setImagemByte(rs.getBytes("imagembyte"));
    }
}
