/*
 * Reads and writes contingency NFC-e records and guards their resending. The listing and update
 * methods each open a fresh connection. bloquearEnvio instead opens a connection that the returned
 * BloqueioEnvioContingencia owns, takes a PostgreSQL session advisory lock on the fixed key plus
 * the order id, and keeps it until close. The batch in the service locks an order, rechecks
 * continuaPendente on that lock's connection, sends the order, then moves its tbl_contigencia row
 * off status 0 with updateStatusNFce, which fails if the row already left 0.
 * SessaoEnvioContingencia bundles one connection with one EnviarNFCe for a whole batch.
 */
package administrativo.configuracaoNFCe.contigencia.dao;

import administrativo.configuracaoNFCe.contigencia.model.NfceContigenciaObjeto;

import conexao.ConexaoBD;

import fiscal.nfe.EnviarNFCe;
import fiscal.nfe.NfcePdvCallback;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class NFCeContigenciaDao {
	
	/**
	 * First half of the two-int advisory lock key; the second half is the order id, so locks for
	 * different orders never block each other and only sessions using the same pair collide.
	 */
	private static final int CHAVE_BLOQUEIO_ENVIO_CONTINGENCIA = 552000;
	/**
	 * Value given to PostgreSQL idle_session_timeout on the lock connection, so a session left
	 * idle this long is ended by the server and its advisory lock goes with it.
	 */
	private static final String TIMEOUT_SESSAO_BLOQUEIO = "5min";
	
	/**
	 * Lists pending contingency notes (tbl_contigencia.status = 0) joined to their
	 * tbl_consultapedido row, oldest salvo first, which is also the order the batch sends them in;
	 * orders with no tbl_consultapedido row are dropped by the inner join.
	 */
	public List<NfceContigenciaObjeto> retornarNFceStatus0() throws Exception {
		List<NfceContigenciaObjeto>listaItem = new ArrayList<>();
		try (Connection cx = new ConexaoBD().conexao_2;
			PreparedStatement ps = cx.prepareStatement(
			"SELECT serie, nota, salvo, valornota, pedido, tbl_contigencia.xml as arquivo, tbl_consultapedido.id_pedido, tbl_consultapedido.xml "
			+ "FROM tbl_contigencia INNER JOIN tbl_consultapedido on tbl_consultapedido.id_pedido = tbl_contigencia.id_pedido WHERE tbl_contigencia.status = 0 ORDER BY salvo");
			ResultSet rs = ps.executeQuery()) {
			while (rs.next()) {
				NfceContigenciaObjeto item = new NfceContigenciaObjeto();
				item.setSerie(rs.getInt("serie"));				
				item.setNota(rs.getString("nota"));
				// The status label is fixed rather than read, since every row returned here is at
				// status 0.
				item.setStatus(administrativo.configuracaoNFCe.contigencia.service.NFCeContigenciaService.STATUS_NAO_ENVIADO_SEFAZ);
				item.setSalvo(rs.getTimestamp("salvo"));
				item.setValor(rs.getBigDecimal("valornota"));
				item.setPedido(rs.getString("pedido"));
				item.setArquivo(rs.getString("arquivo"));
				item.setIdPedido(rs.getInt("id_pedido"));
				// xml comes from tbl_consultapedido while arquivo is the aliased
				// tbl_contigencia.xml; both are passed to enviarNotasContigencia.
				item.setXml(rs.getString("xml"));
				listaItem.add(item);
			}
		}
		return listaItem;
	}
	
	/**
	 * Lists tbl_consultapedido rows at status 3 with no pedido value, oldest first, labelled as in
	 * processing; these are only shown, since the batch reads status 0 rows alone.
	 */
	public List<NfceContigenciaObjeto> retornarNFceStatus3() throws Exception {
		List<NfceContigenciaObjeto>listaItem = new ArrayList<>();
		try (Connection cx = new ConexaoBD().conexao_2;
			PreparedStatement ps = cx.prepareStatement("SELECT * FROM tbl_consultapedido WHERE pedido ISNULL AND status = 3 ORDER BY salvo");
			ResultSet rs = ps.executeQuery()) {
			while (rs.next()) {
				NfceContigenciaObjeto item = new NfceContigenciaObjeto();
				item.setSerie(rs.getInt("serie"));				
				item.setNota(rs.getString("nota"));
				item.setStatus("Processamento");
				item.setSalvo(rs.getTimestamp("salvo"));
				item.setValor(rs.getBigDecimal("valornota"));
				item.setPedido(rs.getString("pedido"));
				item.setArquivo(rs.getString("arquivo"));
				item.setIdPedido(rs.getInt("id_pedido"));
				item.setXml(rs.getString("xml"));
				listaItem.add(item);
			}
		}
		return listaItem;
	}
	
	/**
	 * Returns iduf of the first inf_ibge row for the state, or an empty string when none matches
	 * or the query fails, so callers must test for empty rather than null.
	 */
	public String codUF(String uf) {
		try (Connection cx = new ConexaoBD().conexao_2) {
			PreparedStatement ps = cx.prepareStatement("SELECT * FROM inf_ibge WHERE uf = ?");
			ps.setString(1, uf);
			ResultSet rs = ps.executeQuery();
			if (rs.next())
				return rs.getString("iduf");
		} catch (SQLException e) {
			System.err.println("Erro ao fazer o carregar tbl_consultapedido " + e.getMessage());
		}
		return "";
	}
	
	/**
	 * True when any tbl_consultapedido row has this series and number; the ints are bound as text,
	 * e.g. 1 and 250 become '1' and '250'. A database error is logged and reported as false, the
	 * same as not found.
	 */
	public boolean retornarNFcePorSerieENota(int serie, int nota) {
		try (Connection cx = new ConexaoBD().conexao_2){
			PreparedStatement ps = cx.prepareStatement("SELECT * FROM tbl_consultapedido WHERE serie = ? AND nota = ?");
			ps.setString(1, String.valueOf(serie));
			ps.setString(2, String.valueOf(nota));
			ResultSet rs = ps.executeQuery();
			return rs.next();
		} catch (SQLException e) {
			System.err.println("Erro ao fazer o carregar tbl_consultapedido " + e.getMessage());
		}
		return false;
	}
	
	/**
	 * Overwrites the row found by series and number with the object's status, receipt, issue date,
	 * XML and file, resets valornota to 0 and stamps salvo with the database time. Series and
	 * number are written back with the values used to find the row, so they never change; failures
	 * are rethrown as IllegalStateException.
	 */
	public void updateNFce(NfceContigenciaObjeto obj) {
		try (Connection cx = new ConexaoBD().conexao_2) {
			PreparedStatement ps = cx.prepareStatement("UPDATE tbl_consultapedido SET status = ?, recibo = ?,"
					+ "emissao = ?, xml = ?, valornota = 0, serie = ?, nota = ?, salvo = now(), arquivo = ? WHERE serie = ? AND nota = ?");
			ps.setString(1, obj.getStatus());
			ps.setString(2, obj.getRecibo());
			ps.setString(3, obj.getEmissao());
			ps.setString(4, obj.getXml());
			ps.setString(5, String.valueOf(obj.getSerie()));
			ps.setString(6, obj.getNota());
			ps.setString(7, obj.getArquivo());
			ps.setString(8, String.valueOf(obj.getSerie()));
			ps.setString(9, obj.getNota());
			ps.execute();
		} catch (SQLException e) {
			System.err.println("Erro ao update tbl_consultapedido " + e.getMessage());
			throw new IllegalStateException("Erro ao update tbl_consultapedido", e);
		}
	}
	
	/**
	 * Creates a row with only status, series, number, file and the database time; all other
	 * columns keep their defaults. Failures are logged and rethrown as IllegalStateException.
	 */
	public void insertNFce(NfceContigenciaObjeto obj) {
		try (Connection cx = new ConexaoBD().conexao_2) {
			PreparedStatement ps = cx.prepareStatement("INSERT INTO tbl_consultapedido (status, serie, nota, salvo, arquivo) "
					+ "VALUES (?, ?, ?, now(), ?)");
			ps.setString(1, obj.getStatus());
			ps.setString(2, String.valueOf(obj.getSerie()));
			ps.setString(3, obj.getNota());
			ps.setString(4, obj.getArquivo());
			ps.execute();
		} catch (SQLException e) {
			System.err.println("Erro ao update tbl_consultapedido " + e.getMessage());
			throw new IllegalStateException("Erro ao inserir tbl_consultapedido", e);
		}
	}

	/**
	 * Runs on the caller's connection, so it joins whatever session or transaction the caller
	 * holds. The status = 0 condition makes it a compare-and-set: a row already moved by another
	 * machine no longer matches.
	 */
	public void updateStatusNFce(Connection cx, int status, int idPedido) throws SQLException{
		try (PreparedStatement ps = cx.prepareStatement("UPDATE tbl_contigencia SET status = ? WHERE id_pedido = ? AND status = 0")) {
			ps.setInt(1, status);
			ps.setInt(2, idPedido);
			int atualizados = ps.executeUpdate();
			// Exactly one row must change; zero (already processed) or more than one both raise
			// SQLException.
			if (atualizados != 1) {
				throw new SQLException("A contingência " + idPedido + " deixou de estar pendente antes da atualização do status.");
			}
		}
	}
	
	/**
	 * Opens a connection only for the status query and closes it when the method returns.
	 */
	public String statusSefaz(NfcePdvCallback callback) throws Exception {
		try (ConexaoBD cx = new ConexaoBD()) {
			EnviarNFCe enviarNFCe = new EnviarNFCe(callback, null, "", cx);
			return enviarNFCe.consultarStatusServico();
		}
	}

	/**
	 * The connection's ownership passes to the returned session, whose close releases it.
	 */
	public SessaoEnvioContingencia abrirSessaoEnvio(NfcePdvCallback callback) throws Exception {
		ConexaoBD cx = new ConexaoBD();
		try {
			return new SessaoEnvioContingencia(cx, new EnviarNFCe(callback, null, "", cx));
		} catch (Exception e) {
			cx.closeConexao();
			throw e;
		}
	}

	/**
	 * Takes the per-order send lock on a dedicated connection and hands that connection to the
	 * returned lock, which must be closed to free both; throws
	 * ContingenciaEmProcessamentoException when another session holds this order's lock.
	 */
	public BloqueioEnvioContingencia bloquearEnvio(int idPedido) throws Exception {
		// Session-level advisory locks belong to the session that took them, so each lock gets its
		// own connection and ends with it.
		Connection cx = new ConexaoBD().conexao_2;
		try {
			// Tags the session's application_name with the order id; a failure here is ignored.
			identificarConexao(cx, idPedido);
			// Set before locking, so a lock holder that goes idle is cut off after the timeout and
			// its lock freed.
			configurarExpiracaoBloqueio(cx);
			boolean adquirido;
			try (PreparedStatement ps = cx.prepareStatement("select pg_try_advisory_lock(?, ?)")) {
				ps.setInt(1, CHAVE_BLOQUEIO_ENVIO_CONTINGENCIA);
				ps.setInt(2, idPedido);
				try (ResultSet rs = ps.executeQuery()) {
					// pg_try_advisory_lock answers true or false at once instead of waiting, so a
					// busy order is skipped rather than stalling the batch.
					adquirido = rs.next() && rs.getBoolean(1);
				}
			}
			if (!adquirido) {
				throw new ContingenciaEmProcessamentoException(idPedido);
			}
			// From here the connection belongs to the lock object and this method no longer closes
			// it.
			return new BloqueioEnvioContingencia(cx, idPedido);
		} catch (Exception e) {
			try {
				cx.close();
			} catch (Exception ignored) {
			}
			throw e;
		}
	}

	/**
	 * Rechecks pending status after the lock is held, because the list was read before locking and
	 * another machine may have sent the order meanwhile.
	 */
	public boolean continuaPendente(BloqueioEnvioContingencia bloqueio) throws SQLException {
		try (PreparedStatement ps = bloqueio.conexao.prepareStatement(
			"select 1 from tbl_contigencia where id_pedido = ? and status = 0")) {
			ps.setInt(1, bloqueio.idPedido);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next();
			}
		}
	}

	static int chaveBloqueioEnvioContingencia() {
		return CHAVE_BLOQUEIO_ENVIO_CONTINGENCIA;
	}

	/**
	 * Session label, e.g. order 42 gives "SISTEMA-NFCE CONTINGENCIA id_pedido=42".
	 */
	static String identificacaoConexao(int idPedido) {
		return "SISTEMA-NFCE CONTINGENCIA id_pedido=" + idPedido;
	}

	private void identificarConexao(Connection cx, int idPedido) {
		try (PreparedStatement ps = cx.prepareStatement("select set_config('application_name', ?, false)")) {
			ps.setString(1, identificacaoConexao(idPedido));
			ps.executeQuery();
		} catch (SQLException ignored) {
			// Falha ao identificar a conexão não impede o processamento.
		}
	}

	/**
	 * The third set_config argument false makes the value last for the whole session rather than
	 * only the current transaction.
	 */
	void configurarExpiracaoBloqueio(Connection cx) {
		try (PreparedStatement ps = cx.prepareStatement("select set_config('idle_session_timeout', ?, false)")) {
			ps.setString(1, TIMEOUT_SESSAO_BLOQUEIO);
			ps.executeQuery();
		} catch (SQLException ignored) {
			// Sem o parâmetro, a sessão segue sem expiração por inatividade.
		}
	}

	/**
	 * Holds the single ConexaoBD and EnviarNFCe shared by every note in a batch; getConexao
	 * returns the same connection EnviarNFCe was built with, so status updates use it.
	 */
	public static final class SessaoEnvioContingencia implements AutoCloseable {
		private final ConexaoBD conexao;
		private final EnviarNFCe enviarNfce;

		private SessaoEnvioContingencia(ConexaoBD conexao, EnviarNFCe enviarNfce) {
			this.conexao = conexao;
			this.enviarNfce = enviarNfce;
		}

		public Connection getConexao() {
			return conexao.conexao_2;
		}

		public EnviarNFCe getEnviarNfce() {
			return enviarNfce;
		}

		@Override
		public void close() throws Exception {
			conexao.close();
		}
	}

	/**
	 * Owns the connection holding one order's advisory lock; closing it unlocks and then closes
	 * that connection.
	 */
	public static final class BloqueioEnvioContingencia implements AutoCloseable {
		private final Connection conexao;
		private final int idPedido;
		/**
		 * Makes close run once: a repeated or concurrent call finds the flag already set and
		 * returns.
		 */
		private final AtomicBoolean fechado = new AtomicBoolean();

		private BloqueioEnvioContingencia(Connection conexao, int idPedido) {
			this.conexao = conexao;
			this.idPedido = idPedido;
		}

		@Override
		public void close() {
			if (!fechado.compareAndSet(false, true)) {
				return;
			}
			// Uses the same key pair as the lock; the unlock result is not checked.
			try (PreparedStatement ps = conexao.prepareStatement("select pg_advisory_unlock(?, ?)")) {
				ps.setInt(1, CHAVE_BLOQUEIO_ENVIO_CONTINGENCIA);
				ps.setInt(2, idPedido);
				ps.executeQuery();
			} catch (Exception ignored) {
				// O fechamento da conexão libera o bloqueio se o unlock ainda não tiver sido possível.
			} finally {
				// In finally so the connection is closed whether or not the unlock succeeded.
				try {
					conexao.close();
				} catch (Exception ignored) {
				}
			}
		}
	}

	/**
	 * Checked exception for an order locked elsewhere; only bloquearEnvio can create it, and the
	 * batch counts it instead of failing.
	 */
	public static final class ContingenciaEmProcessamentoException extends Exception {
		private ContingenciaEmProcessamentoException(int idPedido) {
			super("A NFC-e de contingência " + idPedido + " já está sendo processada por outra máquina.");
		}
	}

}
