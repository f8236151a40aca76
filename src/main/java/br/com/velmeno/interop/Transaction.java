/*
 * Drives one TEF operation from start to confirmation. executeOperation opens the transaction,
 * adds the screen's parameters, then loops on executeTransaction while the library keeps asking
 * for data, filling each request through the UserInterface. registrarResultado then reads the
 * results, copies them to the TEFObjeto and confirms a successful operation. The UserInterface is
 * required; when the TEFObjeto is null, only the result message is logged.
 */
package br.com.velmeno.interop;

import br.com.velmeno.TEFObjeto;
import br.com.velmeno.enums.PWInfo;
import br.com.velmeno.enums.PWOper;
import br.com.velmeno.enums.PWRet;
import br.com.velmeno.helper.TextFormatter;
import br.com.velmeno.ui.UserInterface;

import com.sun.jna.ptr.ShortByReference;

import java.util.ArrayList;
import java.util.Map;

/**
 * Uma operação no terminal TEF: envia os parâmetros da tela, pede à tela cada dado que a
 * biblioteca solicitar e, ao final, copia o resultado e os comprovantes para o TEFObjeto.
 */
public class Transaction {

    /**
     * The size of the request array offered on each round; quantidade starts at this value.
     */
    private static final int MAX_DADOS = 10;

    private final PWOper operacao;
    private final UserInterface ui;
    private final TEFObjeto tefObjeto;

    public Transaction(PWOper operacao, UserInterface ui, TEFObjeto tefObjeto) {
        this.operacao = operacao;
        this.ui = ui;
        this.tefObjeto = tefObjeto;
    }

    public PWRet executeOperation() {
        PWRet ret = LibFunctions.newTransaction(operacao);
        // Parameters are added in the map's iteration order, stopping at the first failure. A
        // failure skips the execution loop because ret is then neither OK nor MOREDATA.
        for (Map.Entry<PWInfo, String> parametro : ui.getParams().entrySet()) {
            if (ret != PWRet.OK) {
                break;
            }
            ret = LibFunctions.addParam(parametro.getKey().getCodigo(), parametro.getValue());
        }
        while (ret == PWRet.OK || ret == PWRet.MOREDATA) {
            // A fresh contiguous native array is built each round, so no data from an earlier
            // request carries over.
            DadoSolicitado[] dados = (DadoSolicitado[]) new DadoSolicitado().toArray(MAX_DADOS);
            ShortByReference quantidade = new ShortByReference((short) MAX_DADOS);
            ret = LibFunctions.executeTransaction(dados, quantidade);
            if (ret != PWRet.MOREDATA) {
                break;
            }
            // Reads only as many entries as quantidade reports. A cancel sets ret to CANCEL, which
            // ends both this loop and the outer one.
            for (int i = 0; i < quantidade.getValue() && ret == PWRet.MOREDATA; i++) {
                String valor = capturar(dados[i]);
                if (valor == null) {
                    abort(false);
                    ret = PWRet.CANCEL;
                } else {
                    LibFunctions.addParam(dados[i].identificador, valor);
                }
            }
        }
        registrarResultado(ret);
        return ret;
    }

    /**
     * O valor que a tela deu ao dado pedido, ou null quando o operador cancelou.
     */
    private String capturar(DadoSolicitado dado) {
        ArrayList<String> opcoes = dado.getOpcoes();
        if (!opcoes.isEmpty()) {
            int escolha = ui.requestSelection(dado.getPrompt(), opcoes);
            // An out-of-range index counts as a cancel; for example, with 3 options a choice of 3
            // or -1 gives null.
            return escolha < 0 || escolha >= opcoes.size() ? null : opcoes.get(escolha);
        }
        String valor = ui.requestParam("TEF", dado.getPrompt(), dado.getMascara());
        // The screen signals a cancel with the string "-1".
        return "-1".equals(valor) ? null : valor;
    }

    private void registrarResultado(PWRet ret) {
        // Read before the status check, so both failed and successful operations log the library's
        // result message.
        String mensagem = resultado(PWInfo.RESULTMSG);
        if (!mensagem.isBlank()) {
            ui.logInfo(mensagem);
        }
        if (tefObjeto == null) {
            return;
        }
        tefObjeto.setResultadoMensagem(mensagem);
        // Any ending other than OK, including CANCEL, TIMEOUT and ERRO, marks the operation
        // cancelled and skips confirmation.
        if (ret != PWRet.OK) {
            tefObjeto.setStatusTransacao(TEFObjeto.StatusTransacao.CANCELADO);
            return;
        }
        String loja = resultado(PWInfo.RCPTMERCH);
        if (!loja.isBlank()) {
            tefObjeto.setImpressaoLoja(loja);
        }
        String cliente = resultado(PWInfo.RCPTCHOLDER);
        if (!cliente.isBlank()) {
            tefObjeto.setImpressaoCliente(cliente);
        }
        tefObjeto.setDataHora(resultado(PWInfo.DATETIME));
        tefObjeto.setRefLocalTransacao(resultado(PWInfo.REQNUM));
        tefObjeto.setProvedor(resultado(PWInfo.AUTHSYST));
        tefObjeto.setIndentificadorEstabelecimento(resultado(PWInfo.VIRTMERCH));
        tefObjeto.setRefVelmeNo(resultado(PWInfo.AUTLOCREF));
        tefObjeto.setRefProvedor(resultado(PWInfo.AUTEXTREF));
        tefObjeto.setCodAutorizacao(resultado(PWInfo.AUTHCODE));
        tefObjeto.setNomeCartao(resultado(PWInfo.CARDNAME));
        tefObjeto.setBandeira(resultado(PWInfo.CARDNAMESTD));
        tefObjeto.setNumeroCartao(resultado(PWInfo.CARDPARCPAN));
        // Confirmation comes last, after every field is copied. If it does not return OK, the
        // operation is still recorded as a success, but an unconfirmed one.
        PWRet confirmacao = confirmar(LibFunctions.CONFIRMAR);
        tefObjeto.setStatusTransacao(confirmacao == PWRet.OK
                ? TEFObjeto.StatusTransacao.SUCESSO_CONFIRMACAO
                : TEFObjeto.StatusTransacao.SUCESSO_SEM_CONFIRMACAO);
    }

    private PWRet confirmar(int status) {
        return LibFunctions.confirmation(status, resultado(PWInfo.REQNUM), resultado(PWInfo.AUTLOCREF),
                resultado(PWInfo.AUTEXTREF), resultado(PWInfo.VIRTMERCH), resultado(PWInfo.AUTHSYST));
    }

    private static String resultado(PWInfo informacao) {
        // Each lookup uses a new 4000-byte buffer. Any non-OK result yields an empty string, so
        // callers test isBlank rather than null.
        byte[] valor = new byte[4000];
        return LibFunctions.getResult(informacao, valor) == PWRet.OK ? TextFormatter.formatImpressao(valor) : "";
    }

    /** Registra no log cada resultado que a biblioteca devolveu. */
    public void printResultParams() {
        for (PWInfo informacao : PWInfo.values()) {
            String valor = resultado(informacao);
            if (!valor.isBlank()) {
                ui.logInfo(informacao + ": " + valor);
            }
        }
    }

    /**
     * The library abort always runs; only when fecharAplicacao is true does the UI also get the
     * exception message.
     */
    public void abort(boolean fecharAplicacao) {
        LibFunctions.abort();
        if (fecharAplicacao) {
            ui.showException("Operação TEF abortada.", true);
        }
    }

    /** Desfaz a transação que ficou pendente de confirmação. */
    public PWRet desfazimentoTransacaoPendente() {
        // Uses the same references as the confirmation step, read from the library's current
        // results.
        return confirmar(LibFunctions.DESFAZER);
    }
}
