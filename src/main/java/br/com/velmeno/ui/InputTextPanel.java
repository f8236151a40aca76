/*
 * Builds a Swing panel that collects one value: a label with the message above a single 20-column
 * field. The kind of field is picked once in the constructor, and getValue reads the text back
 * after the dialog closes.
 */
package br.com.velmeno.ui;

import java.awt.BorderLayout;
import java.text.ParseException;

import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.text.JTextComponent;
import javax.swing.text.MaskFormatter;

/**
 * Campo de digitação de um dado pedido pelo TEF: a mensagem acima e o campo abaixo, com a
 * máscara da biblioteca ('@' vira qualquer caractere) e oculto quando ocultarDados é 1.
 */
public class InputTextPanel extends JPanel {

    private final JTextComponent campo;

    public InputTextPanel(String mensagem, String mascara, String valorInicial, byte ocultarDados) {
        super(new BorderLayout(0, 6));
        add(new JLabel("<html>" + (mensagem == null ? "" : mensagem.replace("\n", "<br>")) + "</html>"),
                BorderLayout.NORTH);
        // Hiding wins over the mask: with ocultarDados 1 a password field is used and any mask is
        // ignored.
        if (ocultarDados == 1) {
            campo = new JPasswordField(20);
        } else if (mascara != null && !mascara.isBlank()) {
            campo = new JFormattedTextField(formatador(mascara));
            ((JFormattedTextField) campo).setColumns(20);
        } else {
            campo = new JFormattedTextField();
            ((JFormattedTextField) campo).setColumns(20);
        }
        if (valorInicial != null && !valorInicial.isEmpty()) {
            campo.setText(valorInicial);
        }
        add(campo, BorderLayout.CENTER);
    }

    private static MaskFormatter formatador(String mascara) {
        try {
            MaskFormatter formatador = new MaskFormatter(mascara.replace('@', '*'));
            // With false, the committed value drops the mask's fixed characters, so mask "##/##"
            // typed as "12/34" commits "1234".
            formatador.setValueContainsLiteralCharacters(false);
            return formatador;
        } catch (ParseException e) {
            // A mask that cannot be parsed falls back to a formatter with no mask instead of
            // failing the panel.
            return new MaskFormatter();
        }
    }

    /** O texto digitado, sem os caracteres fixos da máscara. */
    public String getValue() {
        // A formatted field's value is used when it has one; otherwise the raw text is returned,
        // which in a masked field still holds the fixed characters.
        if (campo instanceof JFormattedTextField formatado && formatado.getValue() != null) {
            return formatado.getValue().toString().trim();
        }
        return campo.getText().trim();
    }
}
