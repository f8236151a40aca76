/*
 * Shows a service picker for an OS window and hands the chosen or typed service and price back to
 * it. The constructor fills a two-column table from tbl_servicocadastrado, ordered by service,
 * sets the price to zero and shows the frame. A double click or Enter on a table row runs
 * pesquisar, and the confirm button (click or Enter) runs informar. Both call os.addModelServico,
 * or os.atualizarModel with the stored row once setar has switched the dialog to update mode. The
 * window close event, pesquisar, informar and the service-register button all end in fechar, which
 * re-enables os and disposes the frame.
 */
package cadastro.os;

import norvotor.ui.metodos.FabioUtil;

import conexao.ConexaoBD;

import java.awt.Font;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.math.BigDecimal;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.regex.PatternSyntaxException;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.RowFilter;
import javax.swing.WindowConstants;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

public class OSDetalhe extends JFrame {

    /**
     * Receives the result and is re-enabled by fechar; the constructor also centres the frame on
     * it.
     */
    private final OS os;
    /**
     * Stays null in add mode. setar sets it to "atualizacao", and since only null is tested, any
     * non-null value makes pesquisar and informar replace row instead of adding.
     */
    private String funcao;
    /**
     * Index in the OS window's service list that update mode replaces; it is only meaningful after
     * setar.
     */
    private int row;

    /**
     * Captured in carregarTabela; it is the same model instance that initComponents installed on
     * tabela.
     */
    private DefaultTableModel model;
    private JButton jButton1;
    private JButton jButton2;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JScrollPane jScrollPane1;
    private JTable tabela;
    private JTextField txDisc;
    private JFormattedTextField txValor;

    public OSDetalhe(OS os) {
        initComponents();
        // carregarTabela needs the table built by initComponents but does not use os, which is
        // assigned afterwards.
        carregarTabela();
        this.os = os;

        URL url = getClass().getResource("/imagens/icone da janela.png");
        Image iconeTitulo = Toolkit.getDefaultToolkit().getImage(url);
        setIconImage(iconeTitulo);
        setLocationRelativeTo(os);
        
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                fechar();
            }
        });

        // The NumberFormatter shows this zero with the locale's currency sign and two decimals,
        // per the "¤ 0.00" pattern.
        txValor.setValue(BigDecimal.ZERO);
        // The frame shows itself, so callers only construct it; setar, if used, runs afterwards on
        // the visible frame.
        setVisible(true);
    }

    private void carregarTabela() {
        model = (DefaultTableModel) tabela.getModel();
        int linha = 0;

        // The connection is closed by try-with-resources once all rows are read.
        try (ConexaoBD cx = new ConexaoBD()) {
            cx.codSQL("select * from tbl_servicocadastrado order by servico");

            while (cx.rs.next()) {
                // DefaultTableModel pads a short row with nulls up to the column count, so this
                // adds an empty two-cell row that the next lines fill.
                Object obj[] = new Object[]{};

                model.addRow(obj);

                // linha matches the new row's index only because the model starts empty, e.g. the
                // third service read goes to row 2.
                model.setValueAt(cx.rs.getString("servico"), linha, 0);
                // preco is stored as the database returns it, unformatted; pesquisar later passes
                // this text to the OS window unchanged.
                model.setValueAt(cx.rs.getString("preco"), linha, 1);

                linha++;
            }
        } catch (Exception e) {
        
        }

        // Min, preferred and max are all 40 pixels, so the Valor column stays fixed and the
        // Serviço column takes the remaining width.
        TableColumnModel colunaModelo = tabela.getColumnModel();
        
        colunaModelo.getColumn(1).setMinWidth(40);
        colunaModelo.getColumn(1).setPreferredWidth(40);
        colunaModelo.getColumn(1).setMaxWidth(40);
    }

    /**
     * Prefills the dialog to edit an existing service line. valor must reduce through tirarCifrao
     * to text that new BigDecimal accepts; if it does not, NumberFormatException reaches the
     * caller after row and the description are set but before funcao is, so the dialog stays in
     * add mode.
     */
    public void setar(String discricao, String valor, int linha) {
        this.row = linha;
        this.txDisc.setText(discricao);
        this.txValor.setValue(new BigDecimal(FabioUtil.tirarCifrao(valor)));
        this.txDisc.requestFocus();
        funcao = "atualizacao";
    }

    /**
     * Re-enabling os before dispose returns control to the OS window in the same step.
     */
    private void fechar() {
        os.setEnabled(true);
        dispose();
    }

    @SuppressWarnings("unchecked")
    private void initComponents() {

        txDisc = new JTextField();
        jLabel1 = new JLabel();
        txValor = new JFormattedTextField();
        jLabel2 = new JLabel();
        jButton1 = new JButton();
        jButton2 = new JButton();
        jScrollPane1 = new JScrollPane();
        tabela = new JTable();

        // The window listener then becomes the only way the close button acts, so closing always
        // passes through fechar and os is re-enabled.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle("Informe o Serviço");
        setResizable(false);

        txDisc.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent evt) {
                txDiscFocusGained(evt);
            }
        });
        txDisc.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent evt) {
                txDiscKeyPressed(evt);
            }

            @Override
            public void keyReleased(KeyEvent evt) {
                txDiscKeyReleased(evt);
            }
        });

        jLabel1.setFont(new Font("Tahoma", 1, 11));
        jLabel1.setText("Discriminação do serviço");

        // ¤ is the DecimalFormat currency-sign placeholder; the value is shown with exactly two
        // decimals.
        txValor.setFormatterFactory(new DefaultFormatterFactory(new NumberFormatter(new DecimalFormat("¤ 0.00"))));
        txValor.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent evt) {
                txValorFocusGained(evt);
            }

            @Override
            public void focusLost(FocusEvent evt) {
                txValorFocusLost(evt);
            }
        });
        txValor.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent evt) {
                txValorKeyPressed(evt);
            }
        });

        jLabel2.setFont(new Font("Tahoma", 1, 11));
        jLabel2.setText("Valor");

        jButton1.setFont(new Font("Tahoma", 1, 11));
        jButton1.setIcon(new ImageIcon(getClass().getResource("/imagens/fim.png")));
        jButton1.setText("Informar na OS");

        jButton1.addActionListener(new ActionListener() {

             @Override
             public void actionPerformed(ActionEvent evt) {
                 jButton1ActionPerformed(evt);
             }
         });

        jButton1.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent evt) {
                jButton1KeyPressed(evt);
            }
        });

        jButton2.setFont(new Font("Tahoma", 1, 11));
        jButton2.setIcon(new ImageIcon(getClass().getResource("/imagens/novo.png")));
        jButton2.setText("Cadastro de serviços");

        jButton2.addActionListener(new ActionListener() {

             @Override
             public void actionPerformed(ActionEvent evt) {
                 jButton2ActionPerformed(evt);
             }
         });

        jButton2.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent evt) {
                jButton2KeyPressed(evt);
            }
        });

        tabela.setModel(new DefaultTableModel(
            new Object [][] {

            },
            new String [] {
                "Serviço", "Valor"
            }
        ) {
            // Both columns are read-only, so a double click reaches tabelaMouseClicked instead of
            // opening a cell editor.
            boolean[] canEdit = new boolean [] {
                false, false
            };

            @Override
            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return canEdit [columnIndex];
            }
        });
        tabela.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                tabelaMouseClicked(evt);
            }
        });
        tabela.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent evt) {
                tabelaKeyPressed(evt);
            }
        });
            jScrollPane1.setViewportView(tabela);

            GroupLayout layout = new GroupLayout(getContentPane());
            getContentPane().setLayout(layout);
            layout.setHorizontalGroup(
                layout.createParallelGroup(Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addGap(66, 66, 66)
                        .addComponent(jButton2, GroupLayout.PREFERRED_SIZE, 187, GroupLayout.PREFERRED_SIZE)
                        .addGap(48, 48, 48)
                        .addComponent(jButton1, GroupLayout.PREFERRED_SIZE, 181, GroupLayout.PREFERRED_SIZE)
                        .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(layout.createParallelGroup(Alignment.LEADING)
                            .addGroup(layout.createSequentialGroup()
                                .addGap(0, 0, Short.MAX_VALUE)
                                .addGroup(layout.createParallelGroup(Alignment.LEADING)
                                    .addComponent(txDisc, GroupLayout.PREFERRED_SIZE, 419, GroupLayout.PREFERRED_SIZE)
                                    .addComponent(jLabel1))
                                .addGap(18, 18, 18)
                                .addGroup(layout.createParallelGroup(Alignment.LEADING)
                                    .addComponent(jLabel2)
                                    .addComponent(txValor, GroupLayout.PREFERRED_SIZE, 112, GroupLayout.PREFERRED_SIZE)))
                            .addComponent(jScrollPane1, Alignment.TRAILING))
                        .addContainerGap())
            );
            layout.setVerticalGroup(
                layout.createParallelGroup(Alignment.LEADING)
                    .addGroup(Alignment.TRAILING, layout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                            .addComponent(jLabel1)
                            .addComponent(jLabel2))
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                            .addComponent(txDisc, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addComponent(txValor, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, 190, GroupLayout.PREFERRED_SIZE)
                        .addGap(18, 18, 18)
                        .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                            .addComponent(jButton1)
                            .addComponent(jButton2))
                        .addGap(20, 20, 20))
            );

            // pack sizes the frame from the layout, and the constructor's setLocationRelativeTo
            // relies on that size to centre it.
            pack();
        }

    private void txDiscFocusGained(FocusEvent evt) {

    }

    private void txDiscKeyPressed(KeyEvent evt) {

    }

    /**
     * Enter on the price moves focus to the confirm button, where a second Enter runs informar via
     * jButton1KeyPressed.
     */
    private void txValorKeyPressed(KeyEvent evt) {
        if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
            jButton1.requestFocus();
        }
    }

    private void txValorFocusGained(FocusEvent evt) {
        // The displayed text is passed through tirarCifrao with dots turned into commas, then
        // fully selected so typing replaces it.
        this.txValor.setText(FabioUtil.tirarCifrao(this.txValor.getText()).replace(".", ","));
        this.txValor.selectAll();
    }

    /**
     * Normalises whatever was typed back into a BigDecimal value.
     */
    private void txValorFocusLost(FocusEvent evt) {
        BigDecimal valor = BigDecimal.ZERO;

        try {
            // If the text cannot be parsed, the catch leaves valor at ZERO; a parsed negative
            // value is also clamped to ZERO.
            valor = new BigDecimal(FabioUtil.tirarCifrao(txValor.getText()));
            if (valor.compareTo(BigDecimal.ZERO) == -1) {
                valor = BigDecimal.ZERO;
            }
        } catch (Exception e) {
        }
        
        // setValue makes the formatter redraw the text in the currency pattern.
        txValor.setValue(valor);
    }

    private void jButton1ActionPerformed(ActionEvent evt) {
        // Clicking the button and pressing Enter on it both go through informar.
        informar();
    }

    private void jButton1KeyPressed(KeyEvent evt) {
        if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
            informar();
        }
    }

    /**
     * fechar re-enables os and disposes this frame before CadastroServicos is opened with the
     * same os.
     */
    private void jButton2ActionPerformed(ActionEvent evt) {
        fechar();
        this.setEnabled(false);
        new CadastroServicos(os);
    }

    private void jButton2KeyPressed(KeyEvent evt) {

    }

    // Filters the table by the typed text, spaces acting as wildcards
    private void txDiscKeyReleased(KeyEvent evt) {
        // A new sorter is installed on every key release, replacing the previous one and its
        // filter.
        DefaultTableModel tabela_clientes = (DefaultTableModel) tabela.getModel();
        TableRowSorter<TableModel> sorter = new TableRowSorter<TableModel>(tabela_clientes);
        tabela.setRowSorter(sorter);

        String text = txDisc.getText().toUpperCase();

        // Example: typing "ar cond." becomes "AR COND", then "AR.*COND.*". regexFilter with no
        // column indices searches every column and matches anywhere in a cell, so "AR
        // CONDICIONADO" passes; matching is case-sensitive against the stored text.
        text = text.replace(".", "").replace("-", "").replace("/", "");

        if (text.length() == 0) {
            // Empty text leaves the new sorter unfiltered, so every service shows.
            sorter.setRowFilter(null);
        } else {
            try {
                text = text.replaceAll(" ", ".*") + ".*";
                sorter.setRowFilter(RowFilter.regexFilter(text));
            } catch (PatternSyntaxException pse) {
                // On an invalid pattern, such as a lone "[", the freshly installed sorter has no
                // filter, so all rows show.
                System.err.println("Erro");
            }
        }

        if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
            txValor.requestFocus();
        }

        if (evt.getKeyCode() == KeyEvent.VK_DOWN) {
            tabela.requestFocus();
            // Index 0 is a view index, so this selects the first row that passed the filter.
            tabela.addRowSelectionInterval(0, 0);
        }

    }

    private void tabelaKeyPressed(KeyEvent evt) {
        // Enter on a selected row takes the same path as a double click.
        if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
            pesquisar();
        }
    }

    private void tabelaMouseClicked(MouseEvent evt) {
        try {
            if (evt.getButton() == MouseEvent.BUTTON1) {
                // Only a left-button double click that is not already consumed picks the row;
                // consuming it keeps it from being handled twice.
                if (evt.getClickCount() == 2 && !evt.isConsumed()) {
                    evt.consume();
                    pesquisar();
                }
            }
        } catch (NumberFormatException | SecurityException e) {

        }
    }

    /**
     * JTable.getValueAt takes view indices, so this reads the selected row correctly while the
     * filter is active. After setar this path replaces row linha instead of adding a service.
     */
    private void pesquisar() {
        if (funcao == null) {
            // Concatenating with "" turns each cell into text, so a null cell becomes the string
            // "null".
            os.addModelServico((tabela.getValueAt(tabela.getSelectedRow(), 0) + ""), (tabela.getValueAt(tabela.getSelectedRow(), 1)+""));
        } else {
            os.atualizarModel((tabela.getValueAt(tabela.getSelectedRow(), 0) + ""), (tabela.getValueAt(tabela.getSelectedRow(), 1)+""), row);
        }
        // The dialog closes in both modes as soon as the service has been handed over.
        fechar();
    }

    private void informar() {
        // A blank or whitespace-only description sends nothing and returns focus to the
        // description field.
        if (txDisc.getText().trim().length() != 0) {
            if (funcao == null) {
                // The description is trimmed and uppercased. The price passed is the field's
                // displayed text, currency formatting included, unlike pesquisar, which passes the
                // table's raw preco.
                os.addModelServico(txDisc.getText().toUpperCase().trim(), txValor.getText());
                fechar();
            } else {
                os.atualizarModel(txDisc.getText().toUpperCase().trim(), this.txValor.getText(), row);
                fechar();
            }
        } else {
            txDisc.requestFocus();
        }
    }
}
