/*
 * Base Swing window for picking one row from a read-only table that subclasses fill through the
 * protected model. Typing in the filter field narrows the rows. The Down arrow moves focus to the
 * first row. Enter or a left double click sends the selected row's model values to escolher.
 * Escape or the window's close button runs fechar. The constructor leaves the window hidden, so
 * each subclass fills the model and then calls setVisible.
 */
package cadastro;

import java.awt.BorderLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.regex.Pattern;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.RowFilter;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

/**
 * Janela Swing de escolha numa tabela, aberta com a janela de origem desabilitada. O texto digitado
 * filtra as linhas; Enter ou duplo clique escolhe a linha; ao fechar a origem volta a ficar ativa.
 */
abstract class TabelaEscolha extends JFrame {

    private final JFrame origem;
    /**
     * Subclasses add rows with values in the column order given to the constructor.
     */
    protected final DefaultTableModel model;
    protected final JTable tabela;
    private final JTextField txFiltro = new JTextField();
    /**
     * Nothing is added to this panel here; it is open to subclasses.
     */
    protected final JPanel painelBotoes = new JPanel();

    TabelaEscolha(JFrame origem, String titulo, String... colunas) {
        super(titulo);
        this.origem = origem;
        // No cell is editable, so a double click selects a row instead of starting an edit.
        model = new DefaultTableModel(colunas, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        tabela = new JTable(model);
        TableRowSorter<TableModel> sorter = new TableRowSorter<>(model);
        tabela.setRowSorter(sorter);
        txFiltro.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent e) {
                // Down with rows present selects the first visible row. It returns early, so this
                // key does not re-run the filter.
                if (e.getKeyCode() == KeyEvent.VK_DOWN && tabela.getRowCount() > 0) {
                    tabela.requestFocus();
                    tabela.setRowSelectionInterval(0, 0);
                    return;
                }
                // Runs on every other key release. Pattern.quote makes the text literal, so
                // characters such as "." or "(" match themselves, and "(?i)" ignores case. Any
                // column may contain the text: typing "ab" keeps a row holding "xAB1". Empty text
                // keeps every row.
                sorter.setRowFilter(RowFilter.regexFilter("(?i)" + Pattern.quote(txFiltro.getText().trim())));
            }
        });
        tabela.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2) {
                    escolherSelecionada();
                }
            }
        });
        tabela.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    // Consuming the event stops the table from also treating Enter as its own row
                    // navigation.
                    e.consume();
                    escolherSelecionada();
                } else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                    fechar();
                }
            }
        });
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                fechar();
            }
        });
        add(txFiltro, BorderLayout.NORTH);
        add(new JScrollPane(tabela), BorderLayout.CENTER);
        add(painelBotoes, BorderLayout.SOUTH);
        URL url = getClass().getResource("/imagens/icone da janela.png");
        Image iconeTitulo = Toolkit.getDefaultToolkit().getImage(url);
        setIconImage(iconeTitulo);
        setSize(760, 460);
        setLocationRelativeTo(origem);
    }

    /**
     * Recebe os valores da linha escolhida, na ordem das colunas.
     */
    protected abstract void escolher(Object[] linha);

    /**
     * Executado ao fechar, depois de a origem voltar a ficar ativa.
     */
    protected void aoFechar() {
    }

    /**
     * Returns null when no row is selected. The view index is converted because sorting and
     * filtering change row order, and the values are read from the model in column order.
     */
    protected Object[] linhaSelecionada() {
        int linha = tabela.getSelectedRow();
        if (linha < 0) {
            return null;
        }
        int modelo = tabela.convertRowIndexToModel(linha);
        Object[] valores = new Object[model.getColumnCount()];
        for (int i = 0; i < valores.length; i++) {
            valores[i] = model.getValueAt(modelo, i);
        }
        return valores;
    }

    /**
     * Does nothing when no row is selected, so an empty or filtered-out table never reaches
     * escolher.
     */
    private void escolherSelecionada() {
        Object[] linha = linhaSelecionada();
        if (linha != null) {
            escolher(linha);
        }
    }

    /**
     * The window is disposed before origem is enabled and raised, and aoFechar runs last.
     */
    protected void fechar() {
        dispose();
        origem.setEnabled(true);
        origem.toFront();
        aoFechar();
    }
}
