/*
 * Window that lists, adds, edits and deletes registered services through its own ConexaoBD, with
 * the fields at the bottom serving as the editor for both new and existing rows. The constructor
 * builds the components, shows the window always on top, and loads every row of
 * tbl_servicocadastrado, sorted by name, into the table. A double click or the Alterar menu copies
 * a row into the fields. Salvar then inserts when the id field is empty and updates that id
 * otherwise, and every change reloads the whole table.
 */
package cadastro.os;

import norvotor.ui.metodos.FabioUtil;

import conexao.ConexaoBD;

import java.awt.Image;
import java.awt.Toolkit;
import java.math.BigDecimal;
import java.text.DecimalFormat;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.table.DefaultTableModel;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

public class CadastroServicos extends javax.swing.JFrame {

    /**
     * The index of the next row carregar fills. limpar resets it to 0, and since carregar always
     * starts with limpar, it tracks the model's row count while loading.
     */
    private int linha;
    /**
     * The caller's window. dispose uses it without a null check, so it must not be null.
     */
    private final javax.swing.JFrame grid;
    private final DefaultTableModel model;
    /**
     * carregar reads the result rows from this object's rs field right after calling codSQL on it.
     */
    private final ConexaoBD conexaoBD;

    public CadastroServicos(JFrame grid) {
        // This must run first, because it creates jTabela, txPreco and the other components used
        // below.
        initComponents();
        this.grid = grid;
        // The window appears before the model is read and the rows are loaded; the table fills in
        // once carregar returns.
        setVisible(true);
        setAlwaysOnTop(true);

        java.net.URL url = this.getClass().getResource("/imagens/icone da janela.png");
        Image iconeTitulo = Toolkit.getDefaultToolkit().getImage(url);
        this.setIconImage(iconeTitulo);

        this.setLocationRelativeTo(null);

        // This listener is what closes the window from the title bar, because initComponents sets
        // the default close operation to do nothing; it routes through the overridden dispose.
        this.addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosing(java.awt.event.WindowEvent e) {
                dispose();
            }
        });

        // The cast holds because initComponents installs a DefaultTableModel subclass on jTabela.
        model = (DefaultTableModel) jTabela.getModel();

        conexaoBD = new ConexaoBD();

        // Starting at zero gives the formatted field a value before any typing, so cadastrar reads
        // a number on a fresh window.
        txPreco.setValue(BigDecimal.ZERO);

        carregar();
    }

    /**
     * Every way of closing passes through here, including windowClosing, so grid is always
     * re-enabled and asked for focus after this window goes away.
     */
    @Override
    public void dispose() {
        super.dispose();
        grid.setEnabled(true);
        grid.requestFocus();
    }

    private void limpar() {
        // The count is read once and row 0 is removed that many times, because each removal shifts
        // the later rows up; for example, 3 rows are cleared by three calls to removeRow(0).
        int x = model.getRowCount();
        for (int i = 0; i < x; i++) {
            model.removeRow(0);
        }
        linha = 0;
    }

    /**
     * Rebuilds the table from the database: it clears the table, queries all services ordered by
     * name, appends one row per result, and finally focuses the service field.
     */
    private void carregar() {
        limpar();

        // The rows are read from conexaoBD.rs after this call, so this method relies on rs holding
        // this query's result.
        conexaoBD.codSQL("select * from tbl_servicocadastrado order by servico");
        try {
            while (conexaoBD.rs.next()) {

                // An empty row is added and its three cells are filled at index linha. The values
                // are read as Strings, so the price cell holds text such as 12.50, which the edit
                // paths later turn back into a BigDecimal.
                Object[] obj = new Object[]{};
                model.addRow(obj);

                model.setValueAt(conexaoBD.rs.getString("id_servicocadastrado"), linha, 0);
                model.setValueAt(conexaoBD.rs.getString("servico"), linha, 1);
                model.setValueAt(conexaoBD.rs.getString("preco"), linha, 2);

                linha++;
            }
        } catch (Exception e) {
            System.out.println(e);
        }
        // Because focus returns here after every reload, the form is ready for the next entry
        // after each save or delete.
        txServico.requestFocus();
    }

    /**
     * Creates and wires every component: the popup menu with Novo, Alterar and Excluir, the
     * read-only table, the price field with a currency format, the disabled id field, and the save
     * button. It then lays them out with GroupLayout and packs the window.
     */
    @SuppressWarnings("unchecked")

    private void initComponents() {

        jPopupMenu1 = new javax.swing.JPopupMenu();
        jMenuItem1 = new javax.swing.JMenuItem();
        jMenuItem2 = new javax.swing.JMenuItem();
        jMenuItem3 = new javax.swing.JMenuItem();
        jLabel1 = new javax.swing.JLabel();
        txServico = new javax.swing.JTextField();
        jScrollPane1 = new javax.swing.JScrollPane();
        jTabela = new javax.swing.JTable();
        txPreco = new javax.swing.JFormattedTextField();
        jLabel2 = new javax.swing.JLabel();
        jLabel3 = new javax.swing.JLabel();
        txIdServico = new javax.swing.JTextField();
        jButton1 = new javax.swing.JButton();

        jMenuItem1.setText("Novo");
        jMenuItem1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItem1ActionPerformed(evt);
            }
        });
        jPopupMenu1.add(jMenuItem1);

        jMenuItem2.setText("Alterar");
        jMenuItem2.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItem2ActionPerformed(evt);
            }
        });
        jPopupMenu1.add(jMenuItem2);

        jMenuItem3.setText("Excluir");
        jMenuItem3.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItem3ActionPerformed(evt);
            }
        });
        jPopupMenu1.add(jMenuItem3);

        // With this setting, closing does nothing on its own; the window listener added in the
        // constructor does the closing.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle("Cadastro dos servi\u00e7os");

        jLabel1.setFont(new java.awt.Font("Tahoma", 1, 11));
        jLabel1.setText("Servi\u00e7o");

        txServico.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusGained(java.awt.event.FocusEvent evt) {
                txServicoFocusGained(evt);
            }
        });
        txServico.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                txServicoActionPerformed(evt);
            }
        });
        txServico.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(java.awt.event.KeyEvent evt) {
                txServicoKeyPressed(evt);
            }
        });

        // A three-column model whose cells are never editable, since canEdit is all false, so rows
        // change only through the fields below followed by a reload.
        jTabela.setModel(new DefaultTableModel(
                new Object[][]{

                }, new String[]{
                    "ID Servi\u00e7o", "Servi\u00e7o", "Pre\u00e7o Sugerido"
                }) {

            boolean[] canEdit = new boolean[]{
                false, false, false
            };

            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return canEdit[columnIndex];
            }
        });
        // The popup opens over the table; mousePressed selects the pressed cell, so Alterar and
        // Excluir act on the row under the mouse.
        jTabela.setComponentPopupMenu(jPopupMenu1);
        jTabela.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mousePressed(java.awt.event.MouseEvent evt) {
                jTabelaMousePressed(evt);
            }

            public void mouseClicked(java.awt.event.MouseEvent evt) {
                jTabelaMouseClicked(evt);
            }
        });
        jScrollPane1.setViewportView(jTabela);

        // ¤ is DecimalFormat's currency sign, replaced by the default locale's symbol, and #0.00
        // forces at least one integer digit and exactly two decimals, so 7.5 is shown as the
        // symbol followed by 7.50 (or 7,50 in a comma locale).
        txPreco.setFormatterFactory(new DefaultFormatterFactory(new NumberFormatter(new DecimalFormat("¤ #0.00"))));
        // Gaining focus strips the display format so a bare number can be typed; losing focus
        // parses the typed text back into a BigDecimal value.
        txPreco.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusGained(java.awt.event.FocusEvent evt) {
                txPrecoFocusGained(evt);
            }

            public void focusLost(java.awt.event.FocusEvent evt) {
                txPrecoFocusLost(evt);
            }
        });
        txPreco.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(java.awt.event.KeyEvent evt) {
                txPrecoKeyPressed(evt);
            }
        });

        jLabel2.setFont(new java.awt.Font("Tahoma", 1, 11));
        jLabel2.setText("Pre\u00e7o sugerido");

        jLabel3.setFont(new java.awt.Font("Tahoma", 1, 11));
        jLabel3.setText("ID Servi\u00e7o");

        // The id field is disabled so no key can be typed, and its disabled text is drawn in black
        // so a loaded id stays readable. An empty id is what makes cadastrar insert instead of
        // update.
        txIdServico.setDisabledTextColor(new java.awt.Color(0, 0, 0));
        txIdServico.setEnabled(false);
        txIdServico.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                txIdServicoActionPerformed(evt);
            }
        });
        txIdServico.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(java.awt.event.KeyEvent evt) {
                txIdServicoKeyPressed(evt);
            }
        });

        jButton1.setFont(new java.awt.Font("Tahoma", 1, 11));
        jButton1.setIcon(new javax.swing.ImageIcon(this.getClass().getResource("/imagens/salvar.png")));
        jButton1.setText("Salvar");
        // A click and Enter on the focused button both save through cadastrar.
        jButton1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });
        jButton1.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(java.awt.event.KeyEvent evt) {
                jButton1KeyPressed(evt);
            }
        });

        // The table sits on top and takes the extra space, with the labels above one row holding
        // the id, service and price fields and the save button.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 806, Short.MAX_VALUE)
                                .addGroup(layout.createSequentialGroup()
                                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                .addComponent(jLabel3)
                                                .addComponent(txIdServico, GroupLayout.PREFERRED_SIZE, 99, GroupLayout.PREFERRED_SIZE))
                                        .addGap(18, 18, 18)
                                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                .addComponent(txServico, GroupLayout.PREFERRED_SIZE, 383, GroupLayout.PREFERRED_SIZE)
                                                .addComponent(jLabel1))
                                        .addGap(18, 18, 18)
                                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                .addComponent(jLabel2)
                                                .addGroup(layout.createSequentialGroup()
                                                        .addComponent(txPreco, GroupLayout.PREFERRED_SIZE, 99, GroupLayout.PREFERRED_SIZE)
                                                        .addGap(18, 18, 18)
                                                        .addComponent(jButton1, GroupLayout.PREFERRED_SIZE, 156, GroupLayout.PREFERRED_SIZE)))
                                        .addGap(0, 0, Short.MAX_VALUE)))
                        .addContainerGap())
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 275, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                .addComponent(jLabel1)
                                .addComponent(jLabel2)
                                .addComponent(jLabel3))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                .addComponent(txServico, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addComponent(txPreco, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addComponent(jButton1)
                                .addComponent(txIdServico, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                        .addGap(18, 18, 18))
        );

        pack();
    }

    private void txServicoKeyPressed(java.awt.event.KeyEvent evt) {
        // Enter moves focus to the next component instead of saving, so the user steps field by
        // field toward the button.
        if (evt.getKeyCode() == evt.VK_ENTER) {
            txServico.transferFocus();
        }
    }

    private void txServicoActionPerformed(java.awt.event.ActionEvent evt) {

    }

    private void jTabelaMouseClicked(java.awt.event.MouseEvent evt) {
        // Only a left double click loads the row; consuming the event keeps the same click from
        // being handled twice.
        if (evt.getButton() == evt.BUTTON1) {
            if (evt.getClickCount() == 2) {
                if (!evt.isConsumed()) {
                    evt.consume();

                    // The three cells of the selected row are read as text. The price cell must
                    // hold a plain decimal, such as 12.50, for new BigDecimal to accept it.
                    String id = String.valueOf(jTabela.getValueAt(jTabela.getSelectedRow(), 0));
                    String servico = String.valueOf(jTabela.getValueAt(jTabela.getSelectedRow(), 1));
                    String preco = String.valueOf(jTabela.getValueAt(jTabela.getSelectedRow(), 2));

                    txIdServico.setText(id);
                    txServico.setText(servico);
                    // Setting the value rather than the text makes the formatter show it with the
                    // currency pattern.
                    txPreco.setValue(new BigDecimal(preco));
                }
            }
        }
    }

    private void txIdServicoActionPerformed(java.awt.event.ActionEvent evt) {

    }

    private void txIdServicoKeyPressed(java.awt.event.KeyEvent evt) {


    }

    private void txPrecoKeyPressed(java.awt.event.KeyEvent evt) {
        // Moving focus on also fires focusLost, which turns the typed text into a value before the
        // button receives focus.
        if (evt.getKeyCode() == evt.VK_ENTER) {
            txPreco.transferFocus();
        }
    }

    private void jButton1KeyPressed(java.awt.event.KeyEvent evt) {
        if (evt.getKeyCode() == evt.VK_ENTER) {
            cadastrar();
        }
    }

    private void jButton1ActionPerformed(java.awt.event.ActionEvent evt) {
        cadastrar();
    }

    private void txServicoFocusGained(java.awt.event.FocusEvent evt) {

        txServico.setText(txServico.getText());
        // Selecting everything on focus means typing replaces the current name.
        txServico.selectAll();
    }

    private void txPrecoFocusGained(java.awt.event.FocusEvent evt) {

        // The formatted text is passed through tirarCifrao and every dot becomes a comma before
        // the text is selected for editing; focusLost swaps commas back to dots.
        txPreco.setText(FabioUtil.tirarCifrao(txPreco.getText()).replace(".", ","));
        txPreco.selectAll();
    }

    private void txPrecoFocusLost(java.awt.event.FocusEvent evt) {

        // Falls back to zero when the text does not parse, for example when it is empty or
        // contains letters; 12,5 becomes 12.5 after the swap and is kept.
        BigDecimal preco = BigDecimal.ZERO;
        try {
            preco = new BigDecimal(txPreco.getText().replace(",", "."));
        } catch (Exception e) {
        }
        // setValue makes the formatter redisplay the number with the currency pattern and two
        // decimals.
        txPreco.setValue(preco);
    }

    /**
     * Novo clears the fields, and the empty id makes the next save an insert.
     */
    private void jMenuItem1ActionPerformed(java.awt.event.ActionEvent evt) {
        txIdServico.setText("");
        txServico.setText("");
        txPreco.setValue(BigDecimal.ZERO);
    }

    private void jTabelaMousePressed(java.awt.event.MouseEvent evt) {
        int col = jTabela.columnAtPoint(evt.getPoint());
        int row = jTabela.rowAtPoint(evt.getPoint());

        // A press outside any cell gives -1 and leaves the selection alone; otherwise the pressed
        // cell is selected, so a right click picks the row the popup menu acts on.
        if (col == -1 || row == -1) {
        } else {
            jTabela.setColumnSelectionInterval(col, col);
            jTabela.setRowSelectionInterval(row, row);
        }
    }

    private void jMenuItem2ActionPerformed(java.awt.event.ActionEvent evt) {
        // Does the same as a double click: copies the selected row into the fields for editing.
        String id = String.valueOf(jTabela.getValueAt(jTabela.getSelectedRow(), 0));
        String servico = String.valueOf(jTabela.getValueAt(jTabela.getSelectedRow(), 1));
        String preco = String.valueOf(jTabela.getValueAt(jTabela.getSelectedRow(), 2));

        txIdServico.setText(id);
        txServico.setText(servico);
        txPreco.setValue(new BigDecimal(preco));
    }

    private void jMenuItem3ActionPerformed(java.awt.event.ActionEvent evt) {
        String id = String.valueOf(jTabela.getValueAt(jTabela.getSelectedRow(), 0));
        // Deletes the row whose id is in the selected row's first cell and reloads the table; the
        // row is removed without asking first.
        conexaoBD.codSQL("delete from tbl_servicocadastrado where id_servicocadastrado =" + id);
        carregar();
    }

    /**
     * Saves the form: an empty id inserts a new service and a filled id updates that service. In
     * both cases an empty name only shows a warning, and the table is reloaded either way.
     */
    private void cadastrar() {
        String id = txIdServico.getText();
        // The name is stored trimmed and in uppercase, so " troca de tela " becomes "TROCA DE
        // TELA"; a name of only spaces counts as empty.
        String servico = txServico.getText().toUpperCase().trim();
        // The value is joined into the SQL through its toString; a BigDecimal such as 12.50 gives
        // 12.50 with a dot, which the SQL reads as a number.
        String preco = txPreco.getValue() + "";
        // apostrophes are doubled so the name stays inside the SQL string literal
        String servicoSql = servico.replace("'", "''");

        // The id field is empty on a fresh window, after Novo and after each save, so those cases
        // insert.
        if (id.length() == 0) {
            if (servico.length() != 0) {
                conexaoBD.codSQL("insert into tbl_servicocadastrado (servico,preco) values ('" + servicoSql + "'," + preco + ")");
                // The fields are reset only after a statement is sent, so a warning keeps what the
                // user typed.
                txIdServico.setText("");
                txServico.setText("");
                txPreco.setValue(BigDecimal.ZERO);
            } else {
                JOptionPane.showMessageDialog(this, "Preencha o campo servi\u00e7o");
            }
        } else {
            if (servico.length() != 0) {
                conexaoBD.codSQL("update tbl_servicocadastrado set servico ='" + servicoSql + "', preco =" + preco + " where id_servicocadastrado = " + id);
                txIdServico.setText("");
                txServico.setText("");
                txPreco.setValue(BigDecimal.ZERO);
            } else {
                JOptionPane.showMessageDialog(this, "Preencha o campo servi\u00e7o");
            }
        }
        // The reload runs even after a warning, which refreshes the table and returns focus to the
        // service field.
        carregar();
    }

    /**
     * All of these components are created in initComponents and cannot be used before it runs.
     */
    private JButton jButton1;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JMenuItem jMenuItem1;
    private JMenuItem jMenuItem2;
    private JMenuItem jMenuItem3;
    private JPopupMenu jPopupMenu1;
    private JScrollPane jScrollPane1;
    private JTable jTabela;
    private JTextField txIdServico;
    private JFormattedTextField txPreco;
    private JTextField txServico;

}
