/*
 * Edits the name of a grid attribute and its list of variants in a frame that an AtributoGrade
 * window opens. The constructor builds the layout, wires the buttons and shows the frame at once;
 * setarAtributo can then load an existing attribute's name and its variants from
 * AtributoGradeService. Variants exist only in the list model until salvar sends the name and
 * every entry to the service. On success the caller's list is reloaded, and every way out of the
 * window goes through fechar.
 */
package cadastro.produto;

import cadastro.cadastroProduto.model.grade.VariavelGradeItem;
import cadastro.cadastroProduto.service.AtributoGradeService;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Collections;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

/**
 * Cadastro ou alteração de um atributo de grade e das suas variáveis. A tela AtributoGrade fica
 * desabilitada enquanto esta está aberta e recarrega a lista depois de gravar.
 */
public class AtributoGradeNovo extends JFrame {

    /**
     * This is the window that opened this one; fechar re-enables and raises it, and salvar asks it
     * to reload after a successful save.
     */
    private final AtributoGrade origem;
    private final AtributoGradeService service = new AtributoGradeService();
    private final JTextField txAtributo = new JTextField();
    private final JTextField txVariavel = new JTextField();
    /**
     * Backs lista. adicionar keeps out blank and duplicate entries, but setarAtributo adds
     * whatever the service returns without those checks.
     */
    private final DefaultListModel<String> variaveis = new DefaultListModel<>();
    private final JList<String> lista = new JList<>(variaveis);

    public AtributoGradeNovo(AtributoGrade origem) {
        super("Atributo de grade");
        this.origem = origem;
        JPanel topo = new JPanel(new BorderLayout(6, 6));
        topo.add(new JLabel("Nome do atributo"), BorderLayout.WEST);
        topo.add(txAtributo, BorderLayout.CENTER);
        JPanel nova = new JPanel(new BorderLayout(6, 6));
        JButton btAdicionar = new JButton("Adicionar");
        nova.add(txVariavel, BorderLayout.CENTER);
        nova.add(btAdicionar, BorderLayout.EAST);
        topo.add(nova, BorderLayout.SOUTH);
        JButton btRemover = new JButton("Remover");
        JButton btSalvar = new JButton("Salvar");
        JPanel botoes = new JPanel();
        botoes.add(btRemover);
        botoes.add(btSalvar);
        btAdicionar.addActionListener(e -> adicionar());
        txVariavel.addActionListener(e -> adicionar());
        // Removes only the selected row. With nothing selected, getSelectedIndex is -1 and the
        // click does nothing.
        btRemover.addActionListener(e -> {
            if (lista.getSelectedIndex() >= 0) {
                variaveis.remove(lista.getSelectedIndex());
            }
        });
        btSalvar.addActionListener(e -> salvar());
        add(topo, BorderLayout.NORTH);
        add(new JScrollPane(lista), BorderLayout.CENTER);
        add(botoes, BorderLayout.SOUTH);
        // The title-bar close is intercepted and sent through fechar, so origem is re-enabled and
        // raised however the window is left.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                fechar();
            }
        });
        setSize(420, 420);
        setLocationRelativeTo(origem);
        // The frame is already visible before anyone can call setarAtributo, so an existing
        // attribute's data fills in after the window opens.
        setVisible(true);
    }

    /**
     * Abre um atributo existente com as suas variáveis.
     */
    public void setarAtributo(String atributo) {
        txAtributo.setText(atributo);
        // The list is cleared first so that reusing the frame for another attribute does not mix
        // two lists. If the service fails, the list stays empty, the message is shown and the name
        // field keeps the text just set.
        variaveis.clear();
        try {
            for (VariavelGradeItem item : service.listarVariaveis(atributo)) {
                variaveis.addElement(item.getAtributo());
            }
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, e.getMessage());
        }
    }

    private void adicionar() {
        // The empty and duplicate checks run on the normalized text. Two entries that differ only
        // in what normalizar changes therefore count as one.
        String variavel = AtributoGradeService.normalizar(txVariavel.getText());
        if (!variavel.isEmpty() && !variaveis.contains(variavel)) {
            variaveis.addElement(variavel);
        }
        // The field is cleared and refocused even when the entry was rejected, so Enter can be
        // pressed again and again to add variants.
        txVariavel.setText("");
        txVariavel.requestFocus();
    }

    private void salvar() {
        try {
            // Collections.list copies the entries in display order. Any exception from the service
            // leaves this window open with its message, so the typed variants are kept.
            service.salvarAtributo(txAtributo.getText(), Collections.list(variaveis.elements()));
            // origem reloads only after salvarAtributo returns without error, so its list shows
            // what was just saved.
            origem.carregar();
            fechar();
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, e.getMessage());
        }
    }

    private void fechar() {
        // The frame is disposed first; then origem is enabled and brought to the front so focus
        // goes back to it.
        dispose();
        origem.setEnabled(true);
        origem.toFront();
    }
}
