package cadastro.lembretes.legacy;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Janela de lembrete (título, texto, data e hora). Quem a cria diz em execultarApos o que fazer
 * depois que o lembrete é confirmado; grid é a janela que volta a ficar ativa ao fechar.
 */
public abstract class Lembretes extends JFrame {

    private final JFrame grid;
    private Integer idLembrete;
    private final JTextField txTitulo = new JTextField();
    private final JTextArea txTexto = new JTextArea(5, 30);
    private final JTextField txData = new JTextField();
    private final JTextField txHora = new JTextField();

    public Lembretes(JFrame grid) {
        super("Lembrete");
        this.grid = grid;
        JPanel campos = new JPanel(new GridLayout(0, 2, 6, 6));
        campos.add(new JLabel("Título"));
        campos.add(txTitulo);
        campos.add(new JLabel("Data"));
        campos.add(txData);
        campos.add(new JLabel("Hora"));
        campos.add(txHora);
        JButton confirmar = new JButton("Confirmar");
        confirmar.addActionListener(e -> {
            execultarApos();
            fechar();
        });
        JButton cancelar = new JButton("Cancelar");
        cancelar.addActionListener(e -> fechar());
        JPanel botoes = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        botoes.add(cancelar);
        botoes.add(confirmar);
        add(campos, BorderLayout.NORTH);
        add(new JScrollPane(txTexto), BorderLayout.CENTER);
        add(botoes, BorderLayout.SOUTH);
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                fechar();
            }
        });
        pack();
        setLocationRelativeTo(grid);
    }

    /** Executado depois que o usuário confirma o lembrete. */
    public abstract void execultarApos();

    /**
     * Abre a janela preenchida para um lembrete novo (idLembrete null) ou existente.
     */
    public void setNovo(Integer idLembrete, String titulo, String texto, String data, String hora) {
        this.idLembrete = idLembrete;
        txTitulo.setText(titulo);
        txTexto.setText(texto);
        txData.setText(data);
        txHora.setText(hora);
        setVisible(true);
    }

    private void fechar() {
        dispose();
        if (grid != null) {
            grid.setEnabled(true);
            grid.toFront();
        }
    }
}
