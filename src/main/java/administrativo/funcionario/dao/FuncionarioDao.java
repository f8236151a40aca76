/*
 * Reads and writes employee rows in tbl_funcionario, the duplicate-fee values in
 * tbl_dadosdaempresa and fixed-id rows of inf_versao through JDBC prepared statements. Every
 * method opens its own connection from the ConnectionProvider and closes it with
 * try-with-resources, so no connection is held between calls. carregarFuncionarios refills the
 * ObservableList handed to the constructor, while the other methods return new objects, booleans
 * or nothing. Errors take two routes: updateFuncionarioPoucosColunas and salvarMetodoMargem
 * rethrow them as IllegalStateException, and the rest print to System.err and fall back to false,
 * null, a partly filled list or no effect.
 */
package administrativo.funcionario.dao;

import administrativo.model.FuncionarioObjeto;
import administrativo.model.InfVersaoObjeto;

import conexao.ConexaoBD;

import core.administrativo.model.DadosDaEmpresaObjeto;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javafx.collections.ObservableList;

public class FuncionarioDao {

    /**
     * id_versao of the inf_versao row whose versao column holds the index written by
     * salvarMetodoMargem.
     */
    public static final int ID_METODO_MARGEM = 8092025;

    /**
     * Shared with the caller: carregarFuncionarios clears and refills this same instance, so
     * listeners on the ObservableList see the clear and each add.
     */
    private ObservableList<FuncionarioObjeto> listaFuncionario;
    /**
     * Called once per method to open a connection that the method's try-with-resources then
     * closes.
     */
    private final ConnectionProvider connectionProvider;

    /**
     * Builds a new ConexaoBD on every getConnection call and hands back its conexao_2 field.
     */
    public FuncionarioDao(ObservableList<FuncionarioObjeto>lista) {
        this(lista, () -> new ConexaoBD().conexao_2);
    }

    /**
     * Package-private so code in the same package can supply a different connection source.
     */
    FuncionarioDao(ObservableList<FuncionarioObjeto>lista, ConnectionProvider connectionProvider) {
        this.listaFuncionario = lista;
        this.connectionProvider = connectionProvider;
    }

    /**
     * Writes only the access and pricing columns (permissao, status, vendedor, descontomax,
     * fixaacresc); the personal and login columns go through updateFuncionario.
     */
    public void updateFuncionarioPoucosColunas(FuncionarioObjeto objeto) {
        try (Connection cx = connectionProvider.getConnection()) {
            PreparedStatement ps = cx.prepareStatement("UPDATE tbl_funcionario SET permissao = ?,status = ?,vendedor = ?,descontomax = ?,fixaacresc = ? WHERE id_funcionario = ?");
            ps.setString(1, objeto.getPermissao());
            ps.setInt(2, objeto.getStatus());
            ps.setInt(3, objeto.getVendedor());
            ps.setBigDecimal(4, objeto.getDesconto());
            ps.setBigDecimal(5, objeto.getFixaAcresc());
            ps.setInt(6, objeto.getId());

            int registros = ps.executeUpdate();
            // A zero row count means no row has this id; the SQLException thrown here is caught
            // just below, so callers receive it as an IllegalStateException like any database
            // error.
            if (registros == 0) {
                throw new SQLException("Nenhum funcionario atualizado para o id " + objeto.getId());
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Erro ao fazer o update tbl_funcionario "+e.getMessage(), e);
        }
    }

    /**
     * With no WHERE clause the two values are written to every row of tbl_dadosdaempresa; a
     * failure is only printed.
     */
    public void updateValoresDuplicata(BigDecimal multa, BigDecimal juros) {
        try (Connection cx = connectionProvider.getConnection()) {
            PreparedStatement ps = cx.prepareStatement("UPDATE tbl_dadosdaempresa SET multadublicata = ?, jurosdublicata = ? ");
            ps.setBigDecimal(1, multa);
            ps.setBigDecimal(2, juros);
            ps.executeUpdate();
        } catch (SQLException e) {
            System.err.println("Erro ao fazer o update tbl_funcionario "+e.getMessage());
        }
    }

    /**
     * Returns false both when no row matches and when the query fails, so the caller cannot tell
     * those two cases apart.
     */
    public boolean existeVersao(int idVersao) {
        try (Connection cx = connectionProvider.getConnection()) {
            PreparedStatement ps = cx.prepareStatement("SELECT id_versao FROM inf_versao WHERE id_versao = ?");
            ps.setInt(1, idVersao);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                return true;
            }
        } catch (SQLException e) {
            System.err.println("Erro carregar tabela inf_versao "+e.getMessage());
        }

        return false;
    }

    /**
     * Always writes to row 54862, whatever id the object carries; if that row does not exist
     * nothing changes and no error is reported.
     */
    public void updateInfVersao(InfVersaoObjeto objeto) {
        try (Connection cx = connectionProvider.getConnection()) {
            PreparedStatement ps = cx.prepareStatement("UPDATE inf_versao SET versao = ?, informacao = ?, obs = ? WHERE id_versao = 54862");
            ps.setInt(1, objeto.getVersao());
            ps.setString(2, objeto.getInformacao());
            ps.setString(3, objeto.getObs());
            ps.executeUpdate();
        } catch (SQLException e) {
            System.err.println("Erro ao fazer o update inf_versao "+e.getMessage());
        }
    }

    /**
     * Changes the row that insertInfVersao(String) creates, and has no effect until that row
     * exists.
     */
    public void updateInformacaoInfVersao(String informacao) {
        try (Connection cx = connectionProvider.getConnection()) {
            PreparedStatement ps = cx.prepareStatement("UPDATE inf_versao SET informacao = ? WHERE id_versao = 54861");
            ps.setString(1, informacao);
            ps.executeUpdate();
        } catch (SQLException e) {
            System.err.println("Erro ao fazer o update inf_versao "+e.getMessage());
        }
    }

    /**
     * Creates row 54861 with only informacao set; versao and obs are not listed, so they take
     * whatever the table gives unlisted columns.
     */
    public void insertInfVersao(String informacao) {
        try (Connection cx = connectionProvider.getConnection()) {
            PreparedStatement ps = cx.prepareStatement("INSERT INTO inf_versao (id_versao, informacao) VALUES (54861, ?) ");
            ps.setString(1, informacao);
            ps.execute();
        } catch (SQLException e) {
            System.err.println("Erro ao fazer o insert inf_versao "+e.getMessage());
        }
    }

    /**
     * Copies informacao, obs and versao from the first matching row but does not set the id on the
     * result; returns null when no row matches or the query fails.
     */
    public InfVersaoObjeto retornarInfVersaoPorId(int idVersao) {
        try (Connection cx = connectionProvider.getConnection()) {
            PreparedStatement ps = cx.prepareStatement("SELECT * FROM inf_versao WHERE id_versao = ?");
            ps.setInt(1, idVersao);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                InfVersaoObjeto objeto = new InfVersaoObjeto();
                objeto.setInformacao(rs.getString("informacao"));
                objeto.setObs(rs.getString("obs"));
                objeto.setVersao(rs.getInt("versao"));

                return objeto;
            }
        } catch (SQLException e) {
            System.err.println("Erro carregar tabela inf_versao "+e.getMessage());
        }

        return null;
    }

    /**
     * Unlike the String overload, takes the id from the object, so it can create any inf_versao
     * row with all four columns.
     */
    public void insertInfVersao(InfVersaoObjeto objeto) {

        try (Connection cx = connectionProvider.getConnection()) {
            PreparedStatement ps = cx.prepareStatement("INSERT INTO inf_versao (id_versao, versao, informacao, obs) VALUES (?, ?, ?, ?) ");
            ps.setInt(1, objeto.getIdVersao());
            ps.setInt(2, objeto.getVersao());
            ps.setString(3, objeto.getInformacao());
            ps.setString(4, objeto.getObs());
            ps.execute();
        } catch (SQLException e) {
            System.err.println("Erro ao fazer o insert inf_versao "+e.getMessage());
        }
    }

    /**
     * Update-then-insert: the UPDATE runs first and the INSERT only when it touched no row.
     * Example: the first call with indice 2 inserts (ID_METODO_MARGEM, 2); a later call with 3
     * just sets versao to 3.
     */
    public void salvarMetodoMargem(int indice) {
        try (Connection cx = connectionProvider.getConnection();
             PreparedStatement atualizar = cx.prepareStatement("UPDATE inf_versao SET versao = ? WHERE id_versao = ?")) {
            atualizar.setInt(1, indice);
            atualizar.setInt(2, ID_METODO_MARGEM);
            if (atualizar.executeUpdate() == 0) {
                // Reuses the open connection; this inner try-with-resources closes the insert
                // statement before the outer one closes the connection.
                try (PreparedStatement inserir = cx.prepareStatement("INSERT INTO inf_versao (id_versao, versao) VALUES (?, ?)")) {
                    inserir.setInt(1, ID_METODO_MARGEM);
                    inserir.setInt(2, indice);
                    inserir.executeUpdate();
                }
            }
        } catch (SQLException e) {
            // Wraps the failure so it reaches the caller instead of only being printed, as most
            // other methods here do.
            throw new IllegalStateException("Erro ao salvar o metodo de margem "+e.getMessage(), e);
        }
    }
    
    /**
     * Fills every employee field from the row, including senha, descontomax and fixaacresc, and
     * returns on the first row; returns null when none matches or the query fails.
     */
    public FuncionarioObjeto retornarFuncionarioPorId(int id) {
        try (Connection cx = connectionProvider.getConnection()) {
            PreparedStatement ps = cx.prepareStatement("SELECT * FROM tbl_funcionario WHERE "
                    + "id_funcionario = ?");
            ps.setInt(1, id);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                FuncionarioObjeto objeto = new FuncionarioObjeto();
                objeto.setNome(rs.getString("nome"));
                objeto.setCodigoBarra(rs.getString("codigobarra"));
                objeto.setId(rs.getInt("id_funcionario"));
                objeto.setDataNasc(rs.getDate("datanasc"));
                objeto.setCpf(rs.getString("cpf"));
                objeto.setEndereco(rs.getString("endereco"));
                objeto.setBairro(rs.getString("bairro"));
                objeto.setCidade(rs.getString("cidade"));
                objeto.setCep(rs.getString("cep"));
                objeto.setUf(rs.getString("uf"));
                objeto.setTel1(rs.getString("tel1"));
                objeto.setOp1(rs.getString("op1"));
                objeto.setTel2(rs.getString("tel2"));
                objeto.setOp2(rs.getString("op2"));
                objeto.setEmail(rs.getString("email"));
                objeto.setCargo(rs.getString("cargo"));
                objeto.setLogin(rs.getString("login"));
                objeto.setSenha(rs.getString("senha"));
                objeto.setPermissao(rs.getString("permissao"));
                objeto.setVendedor(rs.getInt("vendedor"));
                objeto.setStatus(rs.getInt("status"));
                objeto.setFixaAcresc(rs.getBigDecimal("fixaacresc"));
                objeto.setDesconto(rs.getBigDecimal("descontomax"));

                return objeto;
            }
        } catch (SQLException e) {
            System.err.println("Erro ao carregar tbl_funcionario "+e.getMessage());
        }

        return null;
    }

    /**
     * Soft delete: the row stays but gets deletado = 1, which carregarFuncionarios filters out,
     * while status and vendedor go to 0 and permissao to a fixed string of zeros.
     */
    public void desativarFuncionario(int id) {
        try (Connection cx = connectionProvider.getConnection()) {
            PreparedStatement ps = cx.prepareStatement("UPDATE tbl_funcionario SET login = ?,"
                    + "permissao ='0000000000000000000000', "
                    + "status = 0, vendedor = 0, deletado = 1 WHERE id_funcionario = ?");
            // Replaces the login with the id plus a suffix, e.g. id 7 gives login 7deletado, so
            // the previous login text no longer remains on that row.
            ps.setString(1,id + "deletado");
            ps.setInt(2, id);
            ps.executeUpdate();
        } catch (SQLException e) {
            System.err.println("Erro ao atualizar tbl_funcionario "+e.getMessage());
        }
    }

    /**
     * Reads the first row of tbl_dadosdaempresa, where updateValoresDuplicata writes; returns null
     * when the table is empty or the query fails.
     */
    public DadosDaEmpresaObjeto retornarDadosEmpresa() {
        try (Connection cx = connectionProvider.getConnection()) {
            PreparedStatement ps = cx.prepareStatement("SELECT multadublicata, jurosdublicata FROM tbl_dadosdaempresa");
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                DadosDaEmpresaObjeto objeto = new DadosDaEmpresaObjeto();
                objeto.setJurosDuplicata(rs.getBigDecimal("jurosdublicata"));
                objeto.setMultaDuplicata(rs.getBigDecimal("multadublicata"));

                return objeto;
            }

        } catch (SQLException e) {
            System.err.println("Erro ao carregar tabela tbl_dadosdaempresa "+e.getMessage());
        }

        return null;
    }

    /**
     * Clears first, so an error leaves the list empty or holding only the rows read before it; the
     * returned reference is the list passed to the constructor.
     */
    public ObservableList<FuncionarioObjeto> carregarFuncionarios() {
        listaFuncionario.clear();
        try (Connection cx = connectionProvider.getConnection()) {
            // Skips rows flagged by desativarFuncionario and loads only the columns a listing
            // needs; retornarFuncionarioPorId gives the full record.
            PreparedStatement ps = cx.prepareStatement("SELECT * FROM tbl_funcionario WHERE deletado = 0 ORDER BY id_funcionario");
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                FuncionarioObjeto objeto = new FuncionarioObjeto();
                objeto.setId(rs.getInt("id_funcionario"));
                objeto.setNome(rs.getString("nome"));
                objeto.setLogin(rs.getString("login"));
                objeto.setStatus(rs.getInt("status"));
                objeto.setVendedor(rs.getInt("vendedor"));
                objeto.setPermissao(rs.getString("permissao"));
                objeto.setCodigoBarra(rs.getString("codigobarra"));

                listaFuncionario.add(objeto);
            }

        } catch (SQLException e) {
            System.err.println("Erro ao carregar tabela tbl_funcionario  "+e.getMessage());
        }
        return listaFuncionario;
    }

    /**
     * Writes the personal and login columns but not permissao, status, vendedor or the pricing
     * columns; returns true when at least one row changed, and false when the id matches nothing
     * or the statement fails.
     */
    public boolean updateFuncionario(FuncionarioObjeto objeto) {
        try (Connection cx = connectionProvider.getConnection()) {
            PreparedStatement ps = cx.prepareStatement("UPDATE tbl_funcionario SET nome = ?, datanasc = ?, endereco = ?, "
                    + "bairro = ?, cidade = ?, cep = ?, uf = ?, tel1 = ?, op1 = ?, tel2 = ?, op2 = ?, "
                    + "email = ?, cargo = ?, login = ?, cpf = ?, senha = ? WHERE id_funcionario = ?");
            ps.setString(1,objeto.getNome());
            ps.setDate(2,objeto.getDataNasc());
            ps.setString(3,objeto.getEndereco());
            ps.setString(4,objeto.getBairro());
            ps.setString(5,objeto.getCidade());
            ps.setString(6,objeto.getCep());
            ps.setString(7,objeto.getUf());
            ps.setString(8,objeto.getTel1());
            ps.setString(9,objeto.getOp1());
            ps.setString(10,objeto.getTel2());
            ps.setString(11,objeto.getOp2());
            ps.setString(12,objeto.getEmail());
            ps.setString(13,objeto.getCargo());
            ps.setString(14,objeto.getLogin());
            ps.setString(15,objeto.getCpf());
            ps.setString(16,objeto.getSenha());
            ps.setInt(17,objeto.getId());

            int registro = ps.executeUpdate();
            return registro > 0;
        } catch (SQLException e) {
            System.err.println("Erro ao atualizar tabela tbl_funcionario  "+e.getMessage());
        }

        return false;
    }

    /**
     * id_funcionario, status, codigobarra, deletado, descontomax and fixaacresc are not listed, so
     * they take whatever the table gives unlisted columns; the new row appears in
     * carregarFuncionarios only if deletado ends up 0.
     */
    public boolean insertFuncionario(FuncionarioObjeto objeto) {
        try (Connection cx = connectionProvider.getConnection()) {
            PreparedStatement ps = cx.prepareStatement("INSERT INTO tbl_funcionario (vendedor, permissao, nome, cpf, datanasc, endereco, "
                    + "bairro, cidade, cep, uf, tel1, op1, tel2, op2, email, cargo, login, senha) VALUES (?, ?, ?, ?, ?, ?, ?, "
                    + "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
            ps.setInt(1,objeto.getVendedor());
            ps.setString(2,objeto.getPermissao());
            ps.setString(3,objeto.getNome());
            ps.setString(4,objeto.getCpf());
            ps.setDate(5,objeto.getDataNasc());
            ps.setString(6,objeto.getEndereco());
            ps.setString(7,objeto.getBairro());
            ps.setString(8,objeto.getCidade());
            ps.setString(9,objeto.getCep());
            ps.setString(10,objeto.getUf());
            ps.setString(11,objeto.getTel1());
            ps.setString(12,objeto.getOp1());
            ps.setString(13,objeto.getTel2());
            ps.setString(14,objeto.getOp2());
            ps.setString(15,objeto.getEmail());
            ps.setString(16,objeto.getCargo());
            ps.setString(17,objeto.getLogin());
            ps.setString(18,objeto.getSenha());

            int registro = ps.executeUpdate();
            return registro > 0;
        } catch (SQLException e) {
            System.err.println("Erro ao inserir tabela tbl_funcionario  "+e.getMessage());
        }

        return false;
    }

    /**
     * Catches any Exception, not only SQLException, and just prints it; the caller gets no sign of
     * whether a row matched the id.
     */
    public void updateCodBarra(String codBarra, int id) {
        try (Connection cx = connectionProvider.getConnection()) {
            PreparedStatement ps = cx.prepareStatement("UPDATE tbl_funcionario SET codigobarra = ? WHERE id_funcionario = ?");
            ps.setString(1,codBarra);
            ps.setInt(2, id);
            ps.execute();
        } catch (Exception e) {
            System.err.println("Erro ao fazer update tabela tbl_funcionario  "+e.getMessage());
        }
    }

}
