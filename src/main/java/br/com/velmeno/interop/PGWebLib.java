/*
 * Holds the JNA interface for the native TEF library and a lazily loaded instance of it, cached
 * together with the LIB_NAME it was loaded from. Every LibFunctions call goes through funcoes().
 */
package br.com.velmeno.interop;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.ptr.LongByReference;
import com.sun.jna.ptr.ShortByReference;

/**
 * Ligação JNA com a biblioteca nativa do terminal TEF. LIB_NAME é o caminho da DLL configurado
 * no sistema; a biblioteca é carregada no primeiro uso.
 */
public final class PGWebLib {

    /**
     * Public and mutable. funcoes() compares it with the last loaded name on every call, so a new
     * path takes effect on the next call.
     */
    public static String LIB_NAME = "PGWebLib";

    private static Funcoes funcoes;
    /**
     * The name the cached funcoes was loaded from; it stays null until the first load.
     */
    private static String carregada;

    private PGWebLib() {
    }

    /**
     * Funções exportadas pela biblioteca; todas devolvem o código de retorno.
     */
    public interface Funcoes extends Library {

        short PW_iInit(String pastaTrabalho);

        short PW_iNewTransac(byte operacao);

        short PW_iAddParam(short parametro, String valor);

        short PW_iExecTransac(DadoSolicitado[] dados, ShortByReference quantidade);

        short PW_iGetResult(short informacao, byte[] valor, int tamanho);

        short PW_iConfirmation(int status, String reqNum, String locRef, String extRef, String virtMerch,
                String authSyst);

        short PW_iIdleProc();

        short PW_iGetOperations(byte tipo, PWOperations[] operacoes, ShortByReference quantidade);

        short PW_iPPEventLoop(byte[] mensagem, int tamanho);

        short PW_iPPAbort();

        short PW_iPPDisplay(String mensagem);

        short PW_iPPWaitEvent(LongByReference evento);

        short PW_iPPGetPINBlock(byte tipoChave, String chave, byte tamanhoMinimo, byte tamanhoMaximo, short tempo,
                String mensagem, byte[] pinBlock);

        short PW_iPPGetUserData(short mensagem, byte tamanhoMinimo, byte tamanhoMaximo, short tempo, byte[] dado);
    }

    /**
     * A biblioteca do caminho atual de LIB_NAME; um caminho novo carrega de novo. Sem a DLL, a
     * falha chega como exceção comum, que as telas do TEF tratam.
     */
    public static synchronized Funcoes funcoes() {
        // Example: after "PGWebLib" is loaded, setting LIB_NAME to another path reloads, and
        // setting it back reloads again, since only one binding is cached.
        if (funcoes == null || !LIB_NAME.equals(carregada)) {
            try {
                funcoes = Native.load(LIB_NAME, Funcoes.class);
            } catch (UnsatisfiedLinkError e) {
                throw new IllegalStateException("Biblioteca do TEF não encontrada: " + LIB_NAME, e);
            }
            // Recorded only after a load succeeds, so a failed load is retried on the next call.
            carregada = LIB_NAME;
        }
        return funcoes;
    }
}
