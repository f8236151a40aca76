/*
 * Drives contingency NFC-e listing and resending on top of NFCeContigenciaDao, mostly by plain
 * delegation. enviarPendentesSefaz reads the status 0 notes once and opens one send session. For
 * each note it takes the per-order lock, rechecks that the note is still pending, sends it through
 * EnviarNFCe and, for outcomes 2, 3 or 4, writes that status back. Every outcome is tallied in a
 * ResultadoEnvioContingencia, non-2 outcomes that come with a retorno also get a detail entry, and
 * progress is reported before each note.
 */
package administrativo.configuracaoNFCe.contigencia.service;

import administrativo.configuracaoNFCe.contigencia.dao.NFCeContigenciaDao;
import administrativo.configuracaoNFCe.contigencia.model.NfceContigenciaObjeto;

import conexao.ConexaoBD;

import fiscal.nfe.EnviarNFCe;
import fiscal.nfe.FiscalContext;
import fiscal.nfe.NfcePdvCallback;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

public class NFCeContigenciaService {

	/**
	 * The DAO stamps this label on every pending note it lists.
	 */
	public static final String STATUS_NAO_ENVIADO_SEFAZ = "Não enviado Sefaz";

	private final NFCeContigenciaDao dao = new NFCeContigenciaDao();

	public List<NfceContigenciaObjeto> retornarNFceStatus0() throws Exception {
		return dao.retornarNFceStatus0();
	}

	public List<NfceContigenciaObjeto> retornarNFceStatus3() throws Exception {
		return dao.retornarNFceStatus3();
	}

	/**
	 * Pending notes come first, then status 3 ones, each group in its own salvo order; the
	 * combined list is not re-sorted.
	 */
	public List<NfceContigenciaObjeto> listarParaExibicao() throws Exception {
		List<NfceContigenciaObjeto> itens = new ArrayList<>();
		itens.addAll(retornarNFceStatus0());
		itens.addAll(retornarNFceStatus3());
		return itens;
	}

	public String codUF(String uf) {
		return dao.codUF(uf);
	}

	public boolean retornarNFcePorSerieENota(int serie, int nota) {
		return dao.retornarNFcePorSerieENota(serie, nota);
	}

	public void updateNFce(NfceContigenciaObjeto obj) {
		dao.updateNFce(obj);
	}

	public void insertNFce(NfceContigenciaObjeto obj) {
		dao.insertNFce(obj);
	}

	/**
	 * Gives the DAO update its own connection; throws if the row is no longer at status 0.
	 */
	public void updateStatusNFce(int status, int idPedido) throws Exception {
		try (Connection cx = new ConexaoBD().conexao_2) {
			dao.updateStatusNFce(cx, status, idPedido);
		}
	}
	
	/**
	 * Only checks that a certificate object is present, not whether it can be used.
	 */
	public boolean certificado() {
		return FiscalContext.obterCertificado() != null;
	}
		
	public String statusSefaz(NfcePdvCallback callback) throws Exception {
		return dao.statusSefaz(callback);
	}

	/**
	 * Same as the two-argument version, with a progress callback that does nothing.
	 */
	public ResultadoEnvioContingencia enviarPendentesSefaz(NfcePdvCallback callback) throws Exception {
		return enviarPendentesSefaz(callback, (atual, total, item) -> {
		});
	}

	public ResultadoEnvioContingencia enviarPendentesSefaz(
		NfcePdvCallback callback, ProgressoEnvioContingencia progresso) throws Exception {
		// Read once up front; notes that become pending during the run wait for a later run.
		List<NfceContigenciaObjeto> pendentes = retornarNFceStatus0();
		ResultadoEnvioContingencia resultado = new ResultadoEnvioContingencia();
		resultado.total = pendentes.size();
		// With nothing pending, no session or connection is opened and total is 0.
		if (pendentes.isEmpty()) {
			return resultado;
		}
		// One session serves the whole loop and is closed when the loop ends, even if an exception
		// escapes.
		try (NFCeContigenciaDao.SessaoEnvioContingencia sessao = dao.abrirSessaoEnvio(callback)) {
			EnviarNFCe enviarNfce = sessao.getEnviarNfce();
			for (int indice = 0; indice < pendentes.size(); indice++) {
				NfceContigenciaObjeto item = pendentes.get(indice);
				// Reported before sending, with a 1-based position, e.g. three notes give (1,3),
				// (2,3), (3,3).
				progresso.atualizar(indice + 1, pendentes.size(), item);
				// Each note gets its own lock connection, released at the end of its iteration
				// whether it was sent or skipped.
				try (NFCeContigenciaDao.BloqueioEnvioContingencia bloqueio = dao.bloquearEnvio(item.getIdPedido())) {
					// Another machine finished this note after the list was read, so it is counted
					// and not sent again.
					if (!dao.continuaPendente(bloqueio)) {
						resultado.jaProcessado++;
						continue;
					}
					int retornoStatus = enviarNfce.enviarNotasContigencia(item.getArquivo(),
						String.valueOf(item.getIdPedido()), String.valueOf(item.getSerie()), item.getNota(),
						item.getXml());
					// Only these outcomes are written to tbl_contigencia, using the session
					// connection; any other outcome leaves the row at status 0 for a later run. If
					// the row already left status 0, the SQLException ends the run.
					if (retornoStatus == 2 || retornoStatus == 3 || retornoStatus == 4) {
						dao.updateStatusNFce(sessao.getConexao(), retornoStatus, item.getIdPedido());
					}
					registrarRetorno(resultado, retornoStatus);
					registrarDetalhe(resultado, item, retornoStatus, enviarNfce.getUltimoRetornoContingencia());
				} catch (NFCeContigenciaDao.ContingenciaEmProcessamentoException e) {
					resultado.emProcessamento++;
				}
			}
		}
		return resultado;
	}

	/**
	 * Maps each outcome code to exactly one counter, e.g. 4 adds to erro and 7 to naoClassificado,
	 * so enviado through naoClassificado add up to the notes actually sent.
	 */
	static void registrarRetorno(ResultadoEnvioContingencia resultado, int retornoStatus) {
		switch (retornoStatus) {
			case 2 -> resultado.enviado++;
			case 3, 4 -> resultado.erro++;
			case 9 -> resultado.semResposta++;
			case 10 -> resultado.respostaSefaz++;
			case 11 -> resultado.erroLocal++;
			default -> resultado.naoClassificado++;
		}
	}

	/**
	 * Records a detail only for outcomes other than 2 that came with a retorno from EnviarNFCe.
	 */
	static void registrarDetalhe(
		ResultadoEnvioContingencia resultado, NfceContigenciaObjeto item, int retornoStatus,
		EnviarNFCe.RetornoContingencia retorno) {
		if (retornoStatus == 2 || retorno == null) {
			return;
		}
		resultado.detalhes.add(new DetalheEnvioContingencia(
			item.getSerie(), item.getNota(), retornoStatus, retorno.getCStat(), retorno.getMotivo(),
			retorno.getChaveConsultada()));
	}

	/**
	 * Filled in only by this class; callers read it through the getters.
	 */
	public static class ResultadoEnvioContingencia {
		private int enviado;
		private int erro;
		private int semResposta;
		private int respostaSefaz;
		private int erroLocal;
		private int emProcessamento;
		private int jaProcessado;
		private int naoClassificado;
		/**
		 * Number of pending notes read, including those later skipped as locked or already
		 * processed.
		 */
		private int total;
		private final List<DetalheEnvioContingencia> detalhes = new ArrayList<>();

		public int getEnviado() {
			return enviado;
		}

		public int getErro() {
			return erro;
		}

		public int getSemResposta() {
			return semResposta;
		}

		public int getRespostaSefaz() {
			return respostaSefaz;
		}

		public int getErroLocal() {
			return erroLocal;
		}

		public int getEmProcessamento() {
			return emProcessamento;
		}

		public int getJaProcessado() {
			return jaProcessado;
		}

		public int getNaoClassificado() {
			return naoClassificado;
		}

		public int getTotal() {
			return total;
		}

		/**
		 * Returns an unmodifiable copy, so callers cannot change the recorded details.
		 */
		public List<DetalheEnvioContingencia> getDetalhes() {
			return List.copyOf(detalhes);
		}
	}

	/**
	 * Unchangeable record of one unsuccessful send: which note, its outcome code, and the fields
	 * taken from the EnviarNFCe retorno.
	 */
	public static final class DetalheEnvioContingencia {
		private final int serie;
		private final String numero;
		private final int retornoStatus;
		private final String cStat;
		private final String motivo;
		private final String chaveConsultada;

		public DetalheEnvioContingencia(int serie, String numero, int retornoStatus, String cStat, String motivo,
			String chaveConsultada) {
			this.serie = serie;
			this.numero = numero;
			this.retornoStatus = retornoStatus;
			this.cStat = cStat;
			this.motivo = motivo;
			this.chaveConsultada = chaveConsultada;
		}

		public int getSerie() {
			return serie;
		}

		public String getNumero() {
			return numero;
		}

		public int getRetornoStatus() {
			return retornoStatus;
		}

		public String getCStat() {
			return cStat;
		}

		public String getMotivo() {
			return motivo;
		}

		public String getChaveConsultada() {
			return chaveConsultada;
		}
	}

	/**
	 * Receives the 1-based position, the batch size and the note about to be sent.
	 */
	@FunctionalInterface
	public interface ProgressoEnvioContingencia {
		void atualizar(int atual, int total, NfceContigenciaObjeto item);
	}
	

}
