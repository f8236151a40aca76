/*
 * Lists NFC-e and NF-e XMLs from tbl_consultapedido and tbl_nfe whose chosen flag column is still
 * 0, marks rows afterwards, and reads the configured export directory. A caller names one of three
 * flag columns, lists the pending rows, then passes the processed ids to the matching marcar
 * method with the value to store. Each list method wraps rows as RegistroXMLModel of id, file name
 * and XML text. colunaFlag checks the flag name before it is spliced into any SQL.
 */
package administrativo.atualizacaoAgendada.dao;

import administrativo.atualizacaoAgendada.model.RegistroXMLModel;
import administrativo.backupDeXml.dao.BackupXmlDao;

import conexao.ConexaoBD;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class ExportacaoNotasDao {

	/* ================= FLAG ================= */

	// mapeia corretamente bancoFlag -> coluna
	private String colunaFlag(String bancoFlag) {
		// Column names cannot be bound as parameters, so only these three names may enter the SQL
		// text; any other value, null included, throws IllegalArgumentException before a
		// connection opens. Input case is ignored and the returned name is always lower case.
		if ("backup".equalsIgnoreCase(bancoFlag))  return "backup";
		if ("backup1".equalsIgnoreCase(bancoFlag)) return "backup1";
		if ("backup2".equalsIgnoreCase(bancoFlag)) return "backup2";
		throw new IllegalArgumentException("bancoFlag inválido: " + bancoFlag);
	}

	/* ================= INF_VERSAO ================= */

	public String buscarDiretorioConfigurado() throws Exception {
		final String sql =
				"""
        SELECT informacao
        FROM inf_versao
        WHERE id_versao = ?
        """;

		try (ConexaoBD db = new ConexaoBD();
				Connection cx = db.conexao_2;
				PreparedStatement ps = cx.prepareStatement(sql)) {

			// registro do diretório de exportação
			ps.setInt(1, BackupXmlDao.ID_LOCAL_BACKUP_XML);

			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {
					// Returns the stored directory text, or null when that key has no row.
					return rs.getString("informacao");
				}
			}
		}
		return null;
	}

	/* ================= NFC-e ================= */

	public List<RegistroXMLModel> listarNfceAutorizadas(String bancoFlag) throws Exception {
		String col = colunaFlag(bancoFlag);

		String sql = """
        SELECT xml, arquivo, id_consultapedido
        FROM tbl_consultapedido
        WHERE status = 1 AND %s = 0
        """.formatted(col);

		List<RegistroXMLModel> out = new ArrayList<>();

		try (ConexaoBD db = new ConexaoBD();
				Connection cx = db.conexao_2;
				PreparedStatement ps = cx.prepareStatement(sql);
				ResultSet rs = ps.executeQuery()) {

			while (rs.next()) {
				// The model takes id, file name and XML content. Here the xml column (the access
				// key) is the name and the arquivo column (the stored note) the content.
				out.add(new RegistroXMLModel(
						rs.getInt("id_consultapedido"),
						rs.getString("xml"),
						rs.getString("arquivo")));
			}
		}
		// An empty list means nothing is pending for that flag.
		return out;
	}

	public List<RegistroXMLModel> listarNfceInutilizadas(String bancoFlag) throws Exception {
		String col = colunaFlag(bancoFlag);

		String sql = """
        SELECT arquivo, nota, id_consultapedido
        FROM tbl_consultapedido
        WHERE status = 5 AND %s = 0
        """.formatted(col);

		List<RegistroXMLModel> out = new ArrayList<>();

		try (ConexaoBD db = new ConexaoBD();
				Connection cx = db.conexao_2;
				PreparedStatement ps = cx.prepareStatement(sql);
				ResultSet rs = ps.executeQuery()) {

			while (rs.next()) {
				int id = rs.getInt("id_consultapedido");
				// The name is built from id and note number, e.g. id 15 with nota 302 gives
				// P15N302-INUT; a null nota appears as the text null.
				String name = "P" + id + "N" + rs.getString("nota") + "-INUT";
				out.add(new RegistroXMLModel(id, name, rs.getString("arquivo")));
			}
		}
		return out;
	}

	public List<RegistroXMLModel> listarNfceCanceladas(String bancoFlag) throws Exception {
		String col = colunaFlag(bancoFlag);

		// Same row shape as listarNfceAutorizadas, only with status 0.
		String sql = """
        SELECT xml, arquivo, id_consultapedido
        FROM tbl_consultapedido
        WHERE status = 0 AND %s = 0
        """.formatted(col);

		List<RegistroXMLModel> out = new ArrayList<>();

		try (ConexaoBD db = new ConexaoBD();
				Connection cx = db.conexao_2;
				PreparedStatement ps = cx.prepareStatement(sql);
				ResultSet rs = ps.executeQuery()) {

			while (rs.next()) {
				out.add(new RegistroXMLModel(
						rs.getInt("id_consultapedido"),
						rs.getString("xml"),
						rs.getString("arquivo")));
			}
		}
		return out;
	}

	public void marcarNfceProcessadas(List<Integer> ids, String bancoFlag, int valor) throws Exception {
		// A null or empty list returns before the flag is checked or a connection opens, so an
		// invalid flag with no ids does not throw.
		if (ids == null || ids.isEmpty()) return;

		String col = colunaFlag(bancoFlag);
		String sql = "UPDATE tbl_consultapedido SET " + col + " = ? WHERE id_consultapedido = ?";

		try (ConexaoBD db = new ConexaoBD();
				Connection cx = db.conexao_2;
				PreparedStatement ps = cx.prepareStatement(sql)) {

			// One UPDATE per id is queued and sent as a single batch over the same connection.
			for (Integer id : ids) {
				ps.setInt(1, valor);
				ps.setInt(2, id);
				ps.addBatch();
			}
			ps.executeBatch();
		}
	}

	/* ================= NFE ================= */

	public List<RegistroXMLModel> listarNfeAutorizadas(String bancoFlag) throws Exception {
		String col = colunaFlag(bancoFlag);

		// Rows with status 4 or 8 of any tipo except 7; tipo 7 rows with status 4 are listed by
		// listarNfeInutilizadas instead.
		String sql = """
        SELECT xmlenvio, nfe, id_nfe
        FROM tbl_nfe
        WHERE (status = 4 OR status = 8)
          AND tipo <> 7
          AND %s = 0
        """.formatted(col);

		List<RegistroXMLModel> out = new ArrayList<>();

		try (ConexaoBD db = new ConexaoBD();
				Connection cx = db.conexao_2;
				PreparedStatement ps = cx.prepareStatement(sql);
				ResultSet rs = ps.executeQuery()) {

			while (rs.next()) {
				out.add(new RegistroXMLModel(
						rs.getInt("id_nfe"),
						rs.getString("nfe"),
						rs.getString("xmlenvio")));
			}
		}
		return out;
	}

	public List<RegistroXMLModel> listarNfeInutilizadas(String bancoFlag) throws Exception {
		String col = colunaFlag(bancoFlag);

		String sql = """
        SELECT xmlenvio, numero, serie, id_nfe
        FROM tbl_nfe
        WHERE status = 4
          AND tipo = 7
          AND %s = 0
        """.formatted(col);

		List<RegistroXMLModel> out = new ArrayList<>();

		try (ConexaoBD db = new ConexaoBD();
				Connection cx = db.conexao_2;
				PreparedStatement ps = cx.prepareStatement(sql);
				ResultSet rs = ps.executeQuery()) {

			while (rs.next()) {
				// E.g. serie 1 and numero 450 give S1N450-INUT.
				String name = "S" + rs.getString("serie") + "N" + rs.getString("numero") + "-INUT";
				out.add(new RegistroXMLModel(
						rs.getInt("id_nfe"),
						name,
						rs.getString("xmlenvio")));
			}
		}
		return out;
	}

	public List<RegistroXMLModel> listarNfeCanceladas(String bancoFlag) throws Exception {
		String col = colunaFlag(bancoFlag);

		// DISTINCT ON is PostgreSQL syntax that keeps, for each id_nfe, the first row in ORDER BY
		// order, so with seguencia descending each note appears once with the XML of its
		// highest-sequence event. Unlike the other lists, flag values 0 and 1 are both returned,
		// and the inner join drops notes with no event.
		String sql = """
        SELECT DISTINCT ON (n.id_nfe)
               n.id_nfe, n.nfe, e.xml
        FROM tbl_nfe n
        JOIN tbl_nfeevento e ON e.id_nfe = n.id_nfe
        WHERE n.status = 5
          AND (%s = 0 OR %s = 1)
        ORDER BY n.id_nfe, e.seguencia DESC
        """.formatted(col, col);

		List<RegistroXMLModel> out = new ArrayList<>();

		try (ConexaoBD db = new ConexaoBD();
				Connection cx = db.conexao_2;
				PreparedStatement ps = cx.prepareStatement(sql);
				ResultSet rs = ps.executeQuery()) {

			while (rs.next()) {
				out.add(new RegistroXMLModel(
						rs.getInt("id_nfe"),
						rs.getString("nfe"),
						rs.getString("xml")));
			}
		}
		return out;
	}

	public void marcarNfeProcessadas(List<Integer> ids, String bancoFlag, int valor) throws Exception {
		if (ids == null || ids.isEmpty()) return;

		String col = colunaFlag(bancoFlag);
		// Same batching as marcarNfceProcessadas, against tbl_nfe keyed by id_nfe.
		String sql = "UPDATE tbl_nfe SET " + col + " = ? WHERE id_nfe = ?";

		try (ConexaoBD db = new ConexaoBD();
				Connection cx = db.conexao_2;
				PreparedStatement ps = cx.prepareStatement(sql)) {

			for (Integer id : ids) {
				ps.setInt(1, valor);
				ps.setInt(2, id);
				ps.addBatch();
			}
			ps.executeBatch();
		}
	}
}
