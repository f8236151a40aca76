/*
 * Static facade over the native TEF functions. Each method fetches the current binding from
 * PGWebLib, narrows its Java arguments to the widths the native signatures take, and maps the
 * returned short through PWRet.deCodigo, so unknown codes reach callers as ERRO. Transaction calls
 * newTransaction, addParam, executeTransaction, getResult and confirmation in that order.
 */
package br.com.velmeno.interop;

import br.com.velmeno.enums.PWInfo;
import br.com.velmeno.enums.PWOper;
import br.com.velmeno.enums.PWRet;
import br.com.velmeno.enums.PWUserDataMessage;

import com.sun.jna.ptr.LongByReference;
import com.sun.jna.ptr.ShortByReference;

/**
 * Chamadas à biblioteca do terminal TEF com os retornos convertidos em PWRet.
 */
public final class LibFunctions {

    /** Status de confirmação: a transação vale. */
    public static final int CONFIRMAR = 1;
    /** Status de confirmação: a transação é desfeita. */
    public static final int DESFAZER = 2;

    private LibFunctions() {
    }

    /**
     * Every wrapper goes through here, and the short is widened to int for PWRet.deCodigo.
     */
    private static PWRet ret(short codigo) {
        return PWRet.deCodigo(codigo);
    }

    public static PWRet init(String pasta) {
        return ret(PGWebLib.funcoes().PW_iInit(pasta));
    }

    public static PWRet newTransaction(PWOper operacao) {
        return ret(PGWebLib.funcoes().PW_iNewTransac(operacao.getCodigo()));
    }

    public static PWRet addParam(short parametro, String valor) {
        return ret(PGWebLib.funcoes().PW_iAddParam(parametro, valor));
    }

    public static PWRet executeTransaction(DadoSolicitado[] dados, ShortByReference quantidade) {
        return ret(PGWebLib.funcoes().PW_iExecTransac(dados, quantidade));
    }

    public static PWRet getResult(PWInfo informacao, byte[] valor) {
        // The full array length is passed as the size argument.
        return ret(PGWebLib.funcoes().PW_iGetResult(informacao.getCodigo(), valor, valor.length));
    }

    public static PWRet confirmation(int status, String reqNum, String locRef, String extRef, String virtMerch,
            String authSyst) {
        return ret(PGWebLib.funcoes().PW_iConfirmation(status, reqNum, locRef, extRef, virtMerch, authSyst));
    }

    public static PWRet idleProc() {
        return ret(PGWebLib.funcoes().PW_iIdleProc());
    }

    public static PWRet eventLoop(byte[] mensagem) {
        return ret(PGWebLib.funcoes().PW_iPPEventLoop(mensagem, mensagem.length));
    }

    public static PWRet abort() {
        return ret(PGWebLib.funcoes().PW_iPPAbort());
    }

    public static PWRet showMessageOnPINPad(String mensagem) {
        return ret(PGWebLib.funcoes().PW_iPPDisplay(mensagem));
    }

    public static PWRet pwGetOperations(byte tipo, PWOperations[] operacoes, ShortByReference quantidade) {
        return ret(PGWebLib.funcoes().PW_iGetOperations(tipo, operacoes, quantidade));
    }

    /**
     * The event code comes back through the LongByReference, not through the return value.
     */
    public static PWRet waitEventOnPINPad(LongByReference evento) {
        return ret(PGWebLib.funcoes().PW_iPPWaitEvent(evento));
    }

    public static PWRet getPINBlock(String chave, int tamanhoMinimo, int tamanhoMaximo, int tempo, String mensagem,
            byte[] resposta) {
        // The key type argument is always (byte) 1. The lengths are cast to byte and the time to
        // short, so values above 127 or 32767 wrap around.
        return ret(PGWebLib.funcoes().PW_iPPGetPINBlock((byte) 1, chave, (byte) tamanhoMinimo, (byte) tamanhoMaximo,
                (short) tempo, mensagem, resposta));
    }

    public static PWRet getUserDataOnPINPad(PWUserDataMessage mensagem, int tamanhoMinimo, int tamanhoMaximo,
            int tempo, byte[] resposta) {
        // The same narrowing applies here: a tamanhoMinimo of 200 would reach the library as -56.
        return ret(PGWebLib.funcoes().PW_iPPGetUserData(mensagem.getCodigo(), (byte) tamanhoMinimo,
                (byte) tamanhoMaximo, (short) tempo, resposta));
    }
}
