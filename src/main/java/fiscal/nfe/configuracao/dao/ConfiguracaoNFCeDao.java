/*
 * Reads and writes NFC-e settings in two tables over JDBC: the company-wide codes and contingency
 * series and number in tbl_dadosdaempresa, and each machine's series and number in tbl_maquina.
 * Each method opens its own connection from ConexaoBD and closes it when it returns. SQL errors
 * are only printed to standard error, so callers get a default or partly filled object from a
 * load, and no signal from an update.
 */
package fiscal.nfe.configuracao.dao;

import conexao.ConexaoBD;

import core.administrativo.model.DadosDaEmpresaObjeto;

import fiscal.nfe.configuracao.model.MaquinaObjeto;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class ConfiguracaoNFCeDao {

	/**
	 * Copies the codes and contingency series and number from the company table into a new object.
	 * When there are several rows, each overwrites the last, so the final row wins. An empty table
	 * returns an object that has only its default values.
	 */
	public DadosDaEmpresaObjeto carregarDadosEmpresa() {
		DadosDaEmpresaObjeto obj = new DadosDaEmpresaObjeto();

		// The connection is closed by try-with-resources when the block ends, even after an
		// exception.
		try (Connection cx = new ConexaoBD().conexao_2) {
			PreparedStatement ps = cx.prepareStatement("SELECT * FROM tbl_dadosdaempresa");
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				obj.setIdToken(rs.getString("idtoken"));
				obj.setCsc(rs.getString("csc"));
				obj.setTokenHouse(rs.getString("tokenhouse"));
				obj.setCscHouse(rs.getString("cschouse"));
				obj.setSerieCont(rs.getInt("seriecont"));
				obj.setNumeroCont(rs.getInt("numerocont"));
			}
		} catch (SQLException e) {
			System.err.println("Erro ao carregar tbl_dadosdaempresa " + e.getMessage());
		}
		return obj;
	}

	/**
	 * Loads series and number for one machine. If no row matches, the object keeps its defaults.
	 * The id itself is never copied into the result, so a caller must set it before passing the
	 * object to updateMaquina.
	 */
	public MaquinaObjeto carregarMaquina(int idMaquina) {
		MaquinaObjeto obj = new MaquinaObjeto();

		try (Connection cx = new ConexaoBD().conexao_2) {
			PreparedStatement ps = cx.prepareStatement("SELECT * FROM tbl_maquina WHERE id_maquina = ?");
			ps.setInt(1, idMaquina);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				obj.setNumero(rs.getInt("numero"));
				obj.setSerie(rs.getInt("serie"));
			}
		} catch (SQLException e) {
			System.err.println("Erro ao carregar tbl_maquina " + e.getMessage());
		}
		return obj;
	}

	/**
	 * Writes all six company fields from the object. A failure is printed, not thrown, so the
	 * caller cannot tell whether the write took effect.
	 */
	public void updateDadosEmpresa(DadosDaEmpresaObjeto obj) {
		try (Connection cx = new ConexaoBD().conexao_2) {
			// There is no WHERE clause, so every row of tbl_dadosdaempresa gets the same values.
			PreparedStatement ps = cx.prepareStatement(
					"UPDATE tbl_dadosdaempresa SET seriecont = ?, numerocont = ?, tokenhouse = ?, cschouse = ?, idtoken = ?, csc = ?");
			ps.setInt(1, obj.getSerieCont());
			ps.setInt(2, obj.getNumeroCont());
			ps.setString(3, obj.getTokenHouse());
			ps.setString(4, obj.getCscHouse());
			ps.setString(5, obj.getIdToken());
			ps.setString(6, obj.getCsc());
			ps.executeUpdate();
		} catch (SQLException e) {
			System.err.println("Erro ao fazer update tbl_dadosdaempresa " + e.getMessage());
		}
	}

	/**
	 * Only the row whose id_maquina equals obj.getIdMaquina() is changed. An id that matches no
	 * row updates nothing, and no error is raised.
	 */
	public void updateMaquina(MaquinaObjeto obj) {
		try (Connection cx = new ConexaoBD().conexao_2) {
			PreparedStatement ps = cx.prepareStatement("UPDATE tbl_maquina SET serie = ?, numero = ? WHERE id_maquina = ?");
			ps.setInt(1, obj.getSerie());
			ps.setInt(2, obj.getNumero());
			ps.setInt(3, obj.getIdMaquina());
			ps.executeUpdate();
		} catch (SQLException e) {
			System.err.println("Erro ao fazer update tbl_maquina " + e.getMessage());
		}
	}
}
