/*
 * Loads the ACBr scale library through JNA and offers static calls to start the scale, read or
 * save its INI settings and read a weight. The constructor must run first: it stores the binding
 * in the shared BALANCA field, starts the scale, loads the INI and sets IS_HABILITADA from the
 * Modelo key. Any nonzero native result passed to checkResult becomes an exception carrying the
 * library's last message, read through processResult.
 */
package ajuste.balanca.legacy;

import ajuste.acbr.ACBrSessao;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.ptr.DoubleByReference;
import com.sun.jna.ptr.FloatByReference;
import com.sun.jna.ptr.IntByReference;

import java.io.File;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

public class ACBrBalanca {

	/**
	 * Only the constructor assigns this; until then every static call that uses it fails on null,
	 * and only configLer checks for that first.
	 */
	public static ACBrBALLib BALANCA;
	/**
	 * False when the INI's Modelo value is "0", true for any other text.
	 */
	public static boolean IS_HABILITADA;

	/**
	 * Starting capacity, in bytes, for text the library returns; longer text is read again by
	 * processResult.
	 */
	protected static final int STR_BUFFER_LEN = 256;
	protected static final Charset UTF8 = Charset.forName("UTF-8");

	public ACBrBalanca() throws Exception {
		String localDll = BalancaSettings.resolverNoDiretorioInstalacao(getLibraryName()).toString();

		// The existence check needs the .dll suffix, while JNA is given the path without it.
		File file = new File(localDll + ".dll");
		File arquivoIni = new File(localINI());

		if (file.exists() && arquivoIni.exists()) {
			BALANCA = Native.loadLibrary(localDll, ACBrBALLib.class);
		} else {
			throw new Exception("Não foi localizado o arquivo " + file.getAbsolutePath() + " \ne " + arquivoIni.getAbsolutePath());
		}

		// A failed start is only printed, so the INI is still read and the object is still built.
		try {
			iniciarBalanca();
		} catch (Exception e) {
			System.err.println(e.getMessage());
		}
		configLer();

		String retorno = configLerValor(ACBrSessao.BAL.name().toString(), "Modelo");
		IS_HABILITADA = retorno.equals("0") ? false : true;

	}

	private String getLibraryName() {
		String is64 = System.getProperty("sun.arch.data.model");
		if (is64.equals("64"))
			return "ACBrBAL64";
		else
			return "ACBrBAL32";
	}

	private static String localINI() {
		return BalancaSettings.resolverNoDiretorioInstalacao("ACBrLib.ini").toString();
	}

	public static void configGravar() throws Exception {
		int ret = BALANCA.BAL_ConfigGravar(localINI());

		checkResult(ret);
	}

	public static void configLer() throws Exception {
		if (BALANCA == null) {
			throw new Exception("ERRO: Arquivo Balança não encontrado" + "\nJNA não inicializado.");
		}

		int ret = BALANCA.BAL_ConfigLer(localINI());

		checkResult(ret);
	}

	public static String configLerValor(String eSessao, String eChave) throws Exception {

		ByteBuffer buffer = ByteBuffer.allocate(STR_BUFFER_LEN);
		IntByReference bufferLen = new IntByReference(STR_BUFFER_LEN);

		int ret = BALANCA.BAL_ConfigLerValor(eSessao, eChave, buffer, bufferLen);

		checkResult(ret);

		return processResult(buffer, bufferLen);
	}

	protected static void checkResult(int result) throws Exception {
		if (result == 0) {
			return;
		}

		ByteBuffer buffer = ByteBuffer.allocate(STR_BUFFER_LEN);
		IntByReference bufferLen = new IntByReference(STR_BUFFER_LEN);

		UltimoRetorno(buffer, bufferLen);

		throw new Exception(processResult(buffer, bufferLen));
	}

	public static void iniciarBalanca() throws Exception {

		// Deactivating and finalizing first, with results ignored, lets this restart a scale
		// already in use, as pegarPesoBalanca does after a read error.
		BALANCA.BAL_Desativar();
		BALANCA.BAL_Finalizar();

		// Only the codes tested below raise here; any other result goes on to BAL_Ativar.
		int resultado = BALANCA.BAL_Inicializar(localINI(), "");
		if (resultado == -6) {
			throw new Exception("Balança: Não foi possível encontrar o diretório do arquivo INI.");
		}
		if (resultado == -5) {
			throw new Exception("Balança: Não foi possível localizar o arquivo INI informado.");
		}
		if (resultado == -1) {
			throw new Exception("Balança: Houve falhas na inicialização da biblioteca.");
		}

		resultado = BALANCA.BAL_Ativar();
		if (resultado == -10) {
			throw new Exception("Balança: Houve erro ao Ativar a Porta Serial.");
		}
		if (resultado == -1) {
			throw new Exception("Balança: biblioteca não foi inicializada.");
		}

	}

	public static BigDecimal pegarPesoBalanca() throws Exception {

		DoubleByReference peso = new DoubleByReference(0.0);

		// Codes -1 and -10 restart the scale and report zero; any other code falls through to the
		// weight check.
		int codigo = BALANCA.BAL_LePeso(300, peso);

		if (codigo == -1) {
			iniciarBalanca();
			return BigDecimal.ZERO;
		}
		if (codigo == -10) {
			iniciarBalanca();
			return BigDecimal.ZERO;
		} else {

			if (peso.getValue() <= 0.0) {
				return BigDecimal.ZERO;
			} else {
				// Building from the double's text keeps the printed digits, e.g. 0.35 stays 0.35
				// instead of the long binary expansion new BigDecimal(double) would give.
				return new BigDecimal("" + peso.getValue());
			}

		}

	}

	protected static String processResult(ByteBuffer buffer,
			IntByReference bufferLen) {
		int bLen = bufferLen.getValue();
		// A length above the capacity means the text did not fit; e.g. 400 gives a new buffer of
		// round(400 * 1.3) = 520 and the last message is read again.
		if (bLen > STR_BUFFER_LEN) {
			int tamanhoBuffer = (int) Math.round(bLen * 1.3);

			ByteBuffer nBuffer = ByteBuffer.allocate(tamanhoBuffer);
			IntByReference nBufferLen = new IntByReference(tamanhoBuffer);

			UltimoRetorno(nBuffer, nBufferLen);
			return fromUTF8(nBuffer, nBufferLen);
		} else {
			return fromUTF8(buffer, bufferLen);
		}
	}

	protected static String fromUTF8(ByteBuffer buffer, IntByReference len) {
		byte[] array = buffer.array();

		// The length written back is used as the byte count to decode and must stay within the
		// array.
		return new String(array, 0, len.getValue(), UTF8);
	}

	protected static void UltimoRetorno(ByteBuffer buffer,
			IntByReference bufferLen) {
		BALANCA.BAL_UltimoRetorno(buffer, bufferLen);
	}

	/**
	 * Native calls are matched by method name; text results fill the ByteBuffer and the code reads
	 * the IntByReference afterwards as the text's byte length.
	 */
	public static interface ACBrBALLib extends Library {
		int BAL_Inicializar(String eArquivoIni, String eChave);

		int BAL_Finalizar();

		int BAL_Nome(ByteBuffer buffer, IntByReference bufferLen);

		int BAL_Versao(ByteBuffer buffer, IntByReference bufferLen);

		int BAL_UltimoRetorno(ByteBuffer buffer, IntByReference bufferLen);

		int BAL_ConfigImportar(String eArquivo);

		int BAL_ConfigExportar(ByteBuffer buffer, IntByReference bufferLen);

		int BAL_ConfigLer(String eArquivoIni);

		int BAL_ConfigGravar(String eArquivoIni);

		int BAL_ConfigLerValor(String eSessao, String eChave,
				ByteBuffer buffer, IntByReference bufferLen);

		int BAL_ConfigGravarValor(String eSessao, String eChave, String eValor);

		int BAL_Ativar();

		int BAL_Desativar();

		int BAL_LePeso(int tempoLimite, DoubleByReference peso);

		int BAL_SolicitarPeso();

		int BAL_UltimoPesoLido(DoubleByReference peso);

		int BAL_InterpretarRespostaPeso(ByteBuffer resposta, FloatByReference peso);

	}
}
