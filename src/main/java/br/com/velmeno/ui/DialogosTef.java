/*
 * Contract for a TEF screen that asks for a typed value or a list choice and shows notices; a
 * cancel comes back as "-1" or -1.
 */
package br.com.velmeno.ui;

import java.util.List;

/**
 * Diálogos da tela que atende a transação TEF no lugar das caixas Swing.
 */
public interface DialogosTef {

    /** O valor digitado, ou "-1" quando cancelado. */
    String solicitarParametro(String titulo, String mensagem, String mascara, String valorInicial, byte ocultarDados);

    /** O índice escolhido, ou -1 quando cancelado. */
    int selecionar(String titulo, List<String> opcoes, int selecaoInicial);

    void avisar(String mensagem);
}
