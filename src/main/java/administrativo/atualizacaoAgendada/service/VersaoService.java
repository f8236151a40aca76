/*
 * Checks a remote version descriptor and brings the local installation up to date. It applies
 * pending SQL scripts, downloads and unzips newer lib packages, then decides whether a newer
 * system jar is optional or mandatory. atualizar drives the whole run inside one database
 * connection, reading versao.conf for local versions and rewriting it as each step succeeds. The
 * result of the system check is kept in static volatile fields shared by every instance, so later
 * calls to baixarAtualizacaoOpcionalDisponivel or the static existe... queries see what the last
 * atualizar found. Downloaded files must match the expected size and SHA-256 before use, and a
 * prepared jar's version is recorded in versaoNew.conf.
 */
package administrativo.atualizacaoAgendada.service;

import administrativo.AdministrativoContext;
import administrativo.atualizacaoAgendada.dao.VersaoDao;
import administrativo.atualizacaoAgendada.endpoint.VersaoEndpoint;
import administrativo.atualizacaoAgendada.objetos.VersaoObjeto;

import norvotor.ui.metodos.ZipHelper;

import conexao.ConexaoBD;
import conexao.config.ArquivoConfiguracao;

import core.model.AppContext;
import core.util.VersaoComparador;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.security.MessageDigest;
import java.util.Comparator;
import java.util.List;

public class VersaoService {
	/**
	 * Last system update found by atualizar that is newer than the local version, or null when
	 * none is pending; static, so every instance and the static queries below read the same value.
	 */
	private static volatile VersaoObjeto atualizacaoSistemaDisponivel;
	private static volatile boolean atualizacaoSistemaObrigatoria;
	/**
	 * True only after the mandatory jar was downloaded and validated, or found already valid on
	 * disk; reset to false whenever preparation starts, an optional update is found or nothing is
	 * pending.
	 */
	private static volatile boolean atualizacaoSistemaPreparada;
	private final VersaoDao versaoDao = new VersaoDao();
	private final SqlComandoService sqlService = new SqlComandoService();
	private final DownloadService downloadService;
	/**
	 * Installation folder override; when null, pastaInstalacao builds the path from
	 * AdministrativoContext.localInstalacao instead.
	 */
	private final File pastaInstalacaoFixa;

	public VersaoService(String dominioBase) {
		this(dominioBase, null);
	}

	VersaoService(String dominioBase, File pastaInstalacaoFixa) {
		this.downloadService = new DownloadService(dominioBase);
		this.pastaInstalacaoFixa = pastaInstalacaoFixa;
	}

	/**
	 * Runs the full update cycle and reports it as a ResultadoAtualizacao; any exception thrown by
	 * the steps is caught and turned into erro rather than propagated to the caller.
	 */
	public ResultadoAtualizacao atualizar() {
		try (ConexaoBD cx = new ConexaoBD()) {
			System.out.println("[VersaoService] Iniciando atualizacao. maquina=" + ArquivoConfiguracao.getMaquina()
					+ ", tokenPreenchido=" + tokenPreenchido(AdministrativoContext.token));

			// A null, blank or "SEM TOKEN" token stops the run before any remote call or database
			// change.
			if (!tokenPreenchido(AdministrativoContext.token)) {
				System.out.println("[VersaoService] Sem token valido; atualizacao nao sera executada.");
				return ResultadoAtualizacao.erro();
			}

			VersaoObjeto remoto = new VersaoEndpoint().getVersao(AdministrativoContext.token);
			if (remoto == null) {
				return ResultadoAtualizacao.erro();
			}

			// Local versions come from versao.conf, with defaults filling in missing or unparsable
			// lines.
			VersoesLocais locais = lerVersoesLocais();
			boolean obrigatoria = isAtualizacaoObrigatoria(remoto, locais.sistemaTexto);
			System.out.println("[VersaoService] Versao remota. sistema=" + remoto.versaoSistemaDisponivel()
					+ ", arquivo=" + remoto.getFile()
					+ ", obrigatoria=" + obrigatoria
					+ ", obrigatoriaEndpoint=" + remoto.isMandatory()
					+ ", url=" + remoto.getUrl()
					+ ", size=" + remoto.getSize()
					+ ", sha256=" + remoto.getSha256()
					+ ", observacao=" + remoto.getObservacao()
					+ ", libUltima=" + remoto.getLib() + ", sql=" + remoto.getSql());
			System.out.println("[VersaoService] Versoes locais. sistema=" + locais.sistemaTexto
					+ ", pdv=" + locais.pdv + ", lib=" + locais.lib);

			// SQL runs before the libs and the system check, so a later failure still leaves the
			// database at the newest script reached.
			processarSql(cx, remoto);

			// Highest lib version installed in this run, or the local one when nothing newer was
			// installed; written to versao.conf at the end.
			int libAtual = processarLibs(remoto, locais);

			// When a newer system exists the method returns from this branch without rewriting
			// versao.conf, so the local system version keeps its old value here.
			if (temAtualizacaoSistema(remoto, locais.sistemaTexto)) {
				atualizacaoSistemaDisponivel = remoto;
				atualizacaoSistemaObrigatoria = obrigatoria;
				System.out.println("[VersaoService] Atualizacao de sistema disponivel. versao="
						+ remoto.versaoSistemaDisponivel() + ", obrigatoria=" + obrigatoria);
				// Optional updates are only announced; the download waits for
				// baixarAtualizacaoOpcionalDisponivel.
				if (!obrigatoria) {
					atualizacaoSistemaPreparada = false;
					return ResultadoAtualizacao.opcional(remoto.versaoSistemaDisponivel(),
							remoto.getObservacao());
				}
				// Mandatory updates are downloaded now; if download or validation fails the result
				// is erro while the pending fields stay set, so
				// existeAtualizacaoObrigatoriaPendente is true and
				// existeAtualizacaoObrigatoriaPreparada false.
				if (prepararAtualizacaoObrigatoria(remoto)) {
					return ResultadoAtualizacao.obrigatoria(remoto.versaoSistemaDisponivel(),
							remoto.getObservacao());
				}
				return ResultadoAtualizacao.erro();
			}

			// No newer system: clear any state left by an earlier run before recording the
			// versions.
			limparAtualizacaoDisponivel();
			gravarVersaoConf(locais.sistemaTexto, locais.pdv, libAtual);
			System.out.println("[VersaoService] Atualizacao finalizada com sucesso.");
			return ResultadoAtualizacao.ok();

		} catch (Exception e) {
			System.err.println("ERRO FATAL atualizarVersao: " + e.getMessage());
			return ResultadoAtualizacao.erro();
		}
	}

	/**
	 * Downloads the optional update remembered by the last atualizar; returns false when none was
	 * found or when it was mandatory, since mandatory ones go through
	 * prepararAtualizacaoObrigatoria.
	 */
	public boolean baixarAtualizacaoOpcionalDisponivel() {
		// Read once into a local so the null check and the download use the same object even if
		// another thread changes the field meanwhile.
		VersaoObjeto disponivel = atualizacaoSistemaDisponivel;
		if (disponivel == null || atualizacaoSistemaObrigatoria) {
			return false;
		}
		return baixarSistema(disponivel);
	}

	public static boolean existeAtualizacaoObrigatoriaPendente() {
		return atualizacaoSistemaDisponivel != null && atualizacaoSistemaObrigatoria;
	}

	public static boolean existeAtualizacaoObrigatoriaPreparada() {
		return existeAtualizacaoObrigatoriaPendente() && atualizacaoSistemaPreparada;
	}

	/**
	 * The flag is cleared first so a failure part-way leaves it false; a jar already valid on disk
	 * skips the download.
	 */
	boolean prepararAtualizacaoObrigatoria(VersaoObjeto versao) {
		atualizacaoSistemaPreparada = false;
		if (arquivoSistemaJaPreparado(versao)) {
			atualizacaoSistemaPreparada = true;
			System.out.println("[VersaoService] Atualizacao obrigatoria ja estava preparada. versao="
					+ versao.versaoSistemaDisponivel());
			return true;
		}

		boolean preparada = baixarSistema(versao);
		atualizacaoSistemaPreparada = preparada;
		return preparada;
	}

	private void processarSql(ConexaoBD cx, VersaoObjeto remoto) throws Exception {
		int versaoDispSQL = remoto.getSql();
		// A missing or non-positive remote SQL version falls back to 50.
		if (versaoDispSQL <= 0) {
			versaoDispSQL = 50;
		}

		versaoDao.ensureRegistroVersaoSQL(80);

		int versaoAtSQL = versaoDao.getVersaoSQLAtual();
		// Only machine 1 runs the per-client SQL; other machines go straight to the public
		// scripts.
		if (ArquivoConfiguracao.getMaquina() == 1) {
			System.out.println("[VersaoService] Maquina servidor; buscando SQL por cliente.");
			sqlService.executarSQLById(cx);
		} else {
			System.out.println("[VersaoService] Maquina nao servidor; SQL por cliente nao sera buscado.");
		}

		// Each script is applied and its number stored before the next, so if one throws, the
		// stored version points at the last successful script and the next run resumes there.
		// Example: remote 53 and current 50 run scripts 51, 52 and 53.
		while (versaoDispSQL > versaoAtSQL) {
			versaoAtSQL++;
			System.out.println("[VersaoService] Aplicando SQL publico incremental. versaoSQL=" + versaoAtSQL);
			sqlService.executarSQLPublico(cx, versaoAtSQL);
			versaoDao.setVersaoSQLAtual(versaoAtSQL);
		}
	}

	/**
	 * Installs lib packages newer than the local lib version, sorted ascending so they apply in
	 * sequence even if the history list is unordered.
	 */
	private int processarLibs(VersaoObjeto remoto, VersoesLocais locais) throws Exception {
		int versaoAtLib = locais.lib;

		List<VersaoObjeto.LibHistorico> libs = remoto.historicoLib().stream()
				.sorted(Comparator.comparingInt(VersaoObjeto.LibHistorico::getVersion)).toList();

		for (VersaoObjeto.LibHistorico lib : libs) {
			// Versions at or below the current one are skipped; versaoAtLib rises as each package
			// installs, so duplicates are skipped too.
			if (lib.getVersion() <= versaoAtLib) {
				continue;
			}

			if (vazio(lib.getUrl())) {
				System.out.println("[VersaoService] Lib ignorada sem URL. versao=" + lib.getVersion());
				continue;
			}

			// Without a file name the zip is named from its version, e.g. version 14 becomes
			// lib14.zip.
			String nomeArquivo = !vazio(lib.getFile()) ? lib.getFile() : "lib" + lib.getVersion() + ".zip";
			String zipPath = pastaInstalacao() + "\\update\\" + nomeArquivo;
			// Rejects names that resolve outside the update folder, such as ones with .. segments,
			// before anything is downloaded.
			if (!dentroDaPasta(new File(pastaInstalacao() + "\\update"), new File(zipPath))) {
				throw new IllegalStateException("Nome de arquivo invalido para lib " + lib.getVersion() + ": "
						+ nomeArquivo);
			}

			System.out.println("[VersaoService] Baixando lib. versao=" + lib.getVersion() + ", arquivo=" + nomeArquivo
					+ ", url=" + lib.getUrl()
					+ ", size=" + lib.getSize()
					+ ", sha256=" + lib.getSha256());
			// A failed download or validation throws, ending atualizar with erro; libs installed
			// earlier in this loop stay recorded.
			if (!downloadService.download(zipPath, lib.getUrl())) {
				throw new IllegalStateException("Nao foi possivel baixar lib " + lib.getVersion());
			}

			File zip = new File(zipPath);
			validarArquivoBaixado(zip, lib.getSha256(), lib.getSize());
			new ZipHelper().unzip(zip, new File(pastaInstalacao() + "\\lib"));

			versaoAtLib = lib.getVersion();
			// versao.conf is rewritten after every package so progress survives a failure in a
			// later one.
			gravarVersaoConf(locais.sistemaTexto, locais.pdv, versaoAtLib);
		}

		return versaoAtLib;
	}

	/**
	 * Downloads the system jar to a fixed file name in the installation folder, validates it and
	 * records its version in versaoNew.conf; versao.conf is left untouched.
	 */
	private boolean baixarSistema(VersaoObjeto versao) {
		if (versao == null || vazio(versao.getUrl())) {
			return false;
		}

		String destino = pastaInstalacao() + "\\ProjLuccaNew.jar";
		System.out.println("[VersaoService] Baixando sistema. versao=" + versao.versaoSistemaDisponivel()
				+ ", arquivo=" + versao.getFile()
				+ ", url=" + versao.getUrl()
				+ ", obrigatoria=" + versao.isMandatory()
				+ ", destino=" + destino
				+ ", size=" + versao.getSize()
				+ ", sha256=" + versao.getSha256());

		if (!downloadService.download(destino, versao.getUrl())) {
			return false;
		}

		File arquivo = new File(destino);
		try {
			validarArquivoBaixado(arquivo, versao.getSha256(), versao.getSize());
		} catch (Exception e) {
			System.err.println("[VersaoService] Atualizacao baixada invalida: " + e.getMessage());
			// An invalid file is deleted so arquivoSistemaJaPreparado cannot accept it on a later
			// run.
			if (arquivo.isFile() && !arquivo.delete()) {
				System.err.println("[VersaoService] Nao foi possivel remover arquivo invalido: " + destino);
			}
			return false;
		}

		// pdv and lib are read again so versaoNew.conf carries the values written after
		// processarLibs.
		VersoesLocais locais = lerVersoesLocais();
		gravarVersaoNewConf(versao.versaoSistemaDisponivel(), locais.pdv, locais.lib);
		System.out.println("[VersaoService] Atualizacao baixada e validada. arquivo=" + destino);
		return true;
	}

	/**
	 * True only when the jar and versaoNew.conf both exist, the first line of versaoNew.conf
	 * compares equal to the remote version, and the jar passes the size and hash checks; any read
	 * or validation error means download again.
	 */
	private boolean arquivoSistemaJaPreparado(VersaoObjeto versao) {
		if (versao == null) {
			return false;
		}

		File arquivo = new File(pastaInstalacao() + "\\ProjLuccaNew.jar");
		File versaoConf = new File(pastaInstalacao() + "\\versaoNew.conf");
		if (!arquivo.isFile() || !versaoConf.isFile()) {
			return false;
		}

		try (BufferedReader br = new BufferedReader(new FileReader(versaoConf))) {
			String versaoPreparada = br.readLine();
			if (VersaoComparador.comparar(versao.versaoSistemaDisponivel(), versaoPreparada) != 0) {
				return false;
			}
			validarArquivoBaixado(arquivo, versao.getSha256(), versao.getSize());
			return true;
		} catch (Exception e) {
			System.err.println("[VersaoService] Pacote previamente baixado sera refeito: " + e.getMessage());
			return false;
		}
	}

	/**
	 * A blank remote version never counts as newer.
	 */
	private boolean temAtualizacaoSistema(VersaoObjeto remoto, String versaoLocal) {
		String versaoDisponivel = remoto.versaoSistemaDisponivel();
		if (vazio(versaoDisponivel)) {
			return false;
		}
		return VersaoComparador.maiorQue(versaoDisponivel, versaoLocal);
	}

	/**
	 * The endpoint's mandatory flag wins; otherwise a blank remote version is optional, and a
	 * version VersaoComparador reports as whole, or whose first number exceeds the local one's, is
	 * mandatory.
	 */
	boolean isAtualizacaoObrigatoria(VersaoObjeto remoto, String versaoLocal) {
		String versaoDisponivel = remoto.versaoSistemaDisponivel();
		if (remoto.isMandatory()) {
			return true;
		}
		if (vazio(versaoDisponivel)) {
			return false;
		}
		// Versao inteira ou troca do numero principal torna a atualizacao obrigatoria.
		if (VersaoComparador.isVersaoInteira(versaoDisponivel)) {
			return true;
		}
		return VersaoComparador.primeiroNumero(versaoDisponivel) > VersaoComparador.primeiroNumero(versaoLocal);
	}

	/**
	 * A size of zero or less, or a blank hash, disables that check; the hash comparison ignores
	 * case and surrounding spaces of the expected value.
	 */
	private void validarArquivoBaixado(File arquivo, String sha256Esperado, long tamanhoEsperado)
			throws Exception {
		if (arquivo == null || !arquivo.isFile()) {
			throw new IllegalStateException("arquivo baixado nao encontrado");
		}

		if (tamanhoEsperado > 0 && arquivo.length() != tamanhoEsperado) {
			throw new IllegalStateException("tamanho diferente. esperado=" + tamanhoEsperado
					+ ", atual=" + arquivo.length());
		}

		if (!vazio(sha256Esperado)) {
			String hashAtual = calcularSha256(arquivo);
			if (!hashAtual.equalsIgnoreCase(sha256Esperado.trim())) {
				throw new IllegalStateException("sha256 diferente. esperado=" + sha256Esperado
						+ ", atual=" + hashAtual);
			}
		}
	}

	/**
	 * Streams the file in 8 KB chunks so large jars are hashed without loading them whole into
	 * memory.
	 */
	private String calcularSha256(File arquivo) throws Exception {
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		byte[] buffer = new byte[8192];
		try (FileInputStream input = new FileInputStream(arquivo)) {
			int lidos;
			while ((lidos = input.read(buffer)) != -1) {
				digest.update(buffer, 0, lidos);
			}
		}
		return toHex(digest.digest());
	}

	private String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte valor : bytes) {
			// Masking with 0xff makes negative bytes positive, e.g. byte -1 becomes ff, then FF;
			// single-digit values get a leading zero so each byte is exactly two characters, 64 in
			// all for SHA-256.
			String hex = Integer.toHexString(valor & 0xff).toUpperCase();
			if (hex.length() == 1) {
				sb.append('0');
			}
			sb.append(hex);
		}
		return sb.toString();
	}

	/**
	 * Starts from AppContext.versao, pdv 2 and lib 12, then overrides each from the first three
	 * lines of versao.conf; a missing file keeps all defaults, and a blank or non-numeric line
	 * keeps only its own default.
	 */
	private VersoesLocais lerVersoesLocais() {
		VersoesLocais locais = new VersoesLocais();
		locais.sistemaTexto = String.valueOf(AppContext.versao);
		locais.pdv = 2;
		locais.lib = 12;

		try (BufferedReader br = new BufferedReader(new FileReader(pastaInstalacao() + "\\versao.conf"))) {
			String sistema = br.readLine();
			String pdv = br.readLine();
			String lib = br.readLine();
			locais.sistemaTexto = vazio(sistema) ? locais.sistemaTexto : sistema.trim();
			locais.pdv = parseIntSeguro(pdv, locais.pdv);
			locais.lib = parseIntSeguro(lib, locais.lib);
		} catch (Exception e) {
			System.err.println("[VersaoService] Erro ao ler versao.conf: " + e.getMessage());
		}

		return locais;
	}

	/**
	 * Overwrites the file with three lines in the order lerVersoesLocais reads them; write errors
	 * are only logged, never thrown.
	 */
	private void gravarVersaoConf(String versaoSistema, int versaoPDV, int versaoLib) {
		try (FileWriter fw = new FileWriter(pastaInstalacao() + "\\versao.conf", false)) {
			fw.write(versaoSistema + "\n" + versaoPDV + "\n" + versaoLib + "\n");
		} catch (Exception e) {
			System.err.println("[VersaoService] Erro ao gravar versao.conf: " + e.getMessage());
		}
	}

	private void gravarVersaoNewConf(String versaoSistema, int versaoPDV, int versaoLib) {
		try (FileWriter fw = new FileWriter(pastaInstalacao() + "\\versaoNew.conf", false)) {
			fw.write(versaoSistema + "\n" + versaoPDV + "\n" + versaoLib + "\n");
		} catch (Exception e) {
			System.err.println("[VersaoService] Erro ao gravar versaoNew.conf: " + e.getMessage());
		}
	}

	/**
	 * Callers append backslash-separated names to this value to build every file path.
	 */
	private String pastaInstalacao() {
		if (pastaInstalacaoFixa != null) {
			return pastaInstalacaoFixa.getAbsolutePath();
		}
		return "C:\\" + AdministrativoContext.localInstalacao;
	}

	private void limparAtualizacaoDisponivel() {
		atualizacaoSistemaDisponivel = null;
		atualizacaoSistemaObrigatoria = false;
		atualizacaoSistemaPreparada = false;
	}

	private boolean tokenPreenchido(String token) {
		return token != null && !token.isBlank() && !"SEM TOKEN".equals(token);
	}

	private boolean vazio(String valor) {
		return valor == null || valor.isBlank();
	}

	/**
	 * Canonical paths resolve .. segments before comparing; the folder itself does not count as
	 * inside.
	 */
	private boolean dentroDaPasta(File pasta, File arquivo) throws java.io.IOException {
		java.nio.file.Path base = pasta.getCanonicalFile().toPath();
		java.nio.file.Path alvo = arquivo.getCanonicalFile().toPath();
		return alvo.startsWith(base) && !alvo.equals(base);
	}

	/**
	 * Null, blank or non-numeric text, or a value out of int range, returns padrao.
	 */
	private int parseIntSeguro(String texto, int padrao) {
		try {
			return Integer.parseInt(texto == null ? "" : texto.trim());
		} catch (Exception e) {
			return padrao;
		}
	}

	private static class VersoesLocais {
		private String sistemaTexto;
		private int pdv;
		private int lib;
	}

	/**
	 * Result of atualizar: sucesso is false only for erro, and status OK, DISPONIVEL or
	 * OBRIGATORIA tells callers whether to offer or force the system update; versao and observacao
	 * are empty for ok and erro.
	 */
	public static class ResultadoAtualizacao {
		private final boolean sucesso;
		private final String status;
		private final String versao;
		private final String observacao;

		private ResultadoAtualizacao(boolean sucesso, String status, String versao, String observacao) {
			this.sucesso = sucesso;
			this.status = status;
			this.versao = versao;
			this.observacao = observacao;
		}

		public static ResultadoAtualizacao ok() {
			return new ResultadoAtualizacao(true, "OK", "", "");
		}

		public static ResultadoAtualizacao erro() {
			return new ResultadoAtualizacao(false, "ERRO", "", "");
		}

		public static ResultadoAtualizacao opcional(String versao) {
			return opcional(versao, "");
		}

		public static ResultadoAtualizacao opcional(String versao, String observacao) {
			return new ResultadoAtualizacao(true, "DISPONIVEL", versao, observacao);
		}

		public static ResultadoAtualizacao obrigatoria(String versao) {
			return obrigatoria(versao, "");
		}

		public static ResultadoAtualizacao obrigatoria(String versao, String observacao) {
			return new ResultadoAtualizacao(true, "OBRIGATORIA", versao, observacao);
		}

		public boolean isSucesso() {
			return sucesso;
		}

		public String getStatus() {
			return status;
		}

		public String getVersao() {
			return versao;
		}

		public String getObservacao() {
			return observacao;
		}

		public boolean isOpcional() {
			return "DISPONIVEL".equals(status);
		}

		public boolean isObrigatoria() {
			return "OBRIGATORIA".equals(status);
		}
	}
}
