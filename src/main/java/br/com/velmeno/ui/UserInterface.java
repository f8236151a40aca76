/*
 * Contract between the TEF transaction flow and its screen: operation entry points, prompts for
 * typed values and choices, alerts, logging, and the parameter map sent with the next transaction.
 */
package br.com.velmeno.ui;

import br.com.velmeno.enums.PWInfo;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * O que a transação TEF pede à tela: as operações, os dados a digitar ou escolher, avisos e log.
 */
public interface UserInterface {

    void init();

    void version();

    void install();

    void adm();

    void sale();

    void reprint();

    void saleVoid();

    void reportTrunc();

    void reportDetail();

    void abort();

    /** O valor digitado, ou "-1" quando cancelado. */
    String requestParam(String title, String message, String mask);

    /**
     * Long form of the prompt, with an initial value plus byte flags for hidden input and text
     * alignment.
     */
    String requestParam(String title, String message, String mask, String initialValue, byte ocultarDadosDigitados,
            byte iniciaPelaEsquerda, byte alinhaDireita);

    /** O índice escolhido, ou -1 quando cancelado. */
    int requestSelection(String title, ArrayList<String> options);

    /**
     * Same as the shorter requestSelection, but preselects defaultSelection.
     */
    int requestSelection(String title, ArrayList<String> options, int defaultSelection);

    void alert(String message);

    void logInfo(String message);

    void showException(String message, boolean terminateApplication);

    /** Parâmetros enviados à biblioteca na próxima transação. */
    HashMap<PWInfo, String> getParams();
}
