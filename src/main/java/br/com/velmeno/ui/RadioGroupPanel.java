/*
 * Shows each option as a radio button in a single-column grid and reports the choice by position,
 * so duplicate labels stay distinct.
 */
package br.com.velmeno.ui;

import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Lista de opções do TEF como botões de rádio, um por linha.
 */
public class RadioGroupPanel extends JPanel {

    private final List<JRadioButton> botoes = new ArrayList<>();

    public RadioGroupPanel(ArrayList<String> opcoes, int selecaoInicial) {
        super(new GridLayout(0, 1));
        // The ButtonGroup keeps at most one button selected at a time.
        ButtonGroup grupo = new ButtonGroup();
        for (int i = 0; i < opcoes.size(); i++) {
            // A selecaoInicial outside 0..size-1 preselects nothing, so getSelectedOption returns
            // -1 until the user picks an option.
            JRadioButton botao = new JRadioButton(opcoes.get(i), i == selecaoInicial);
            grupo.add(botao);
            botoes.add(botao);
            add(botao);
        }
    }

    /** O índice marcado, ou -1 quando nenhum. */
    public int getSelectedOption() {
        for (int i = 0; i < botoes.size(); i++) {
            if (botoes.get(i).isSelected()) {
                return i;
            }
        }
        return -1;
    }
}
