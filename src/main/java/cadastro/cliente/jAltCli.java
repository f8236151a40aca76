/*
 * A Swing window that loads customer records from two database tables, one for individuals and one
 * for companies, into one read-only table, filters them by typed text, and hands the selected
 * record to an individual or company form. carregarTabela builds one WHERE clause from the
 * checkbox state, runs it on both tables, and writes each row at index linha. txNomeKeyReleased
 * filters the loaded rows in memory, while every checkbox change reloads them from the database.
 * abrir picks the form from the numeric ID range. The right-click menu also opens WhatsApp or
 * Google Maps links for the selected row.
 */
package cadastro.cliente;

import conexao.ConexaoBD;

import core.model.TemaAplicacao;

import java.awt.Desktop;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.sql.SQLException;
import java.util.regex.PatternSyntaxException;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.RowFilter;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

public class jAltCli extends javax.swing.JFrame {

    /**
     * Index of the next row carregarTabela writes. limparTabela resets it to 0, and after a load
     * it equals the number of rows read from both tables, which is shown in txItens.
     */
    private int linha;
    /**
     * Parent window: this window is centered on it, fechar re-enables and focuses it, and abrir
     * passes it to the customer forms.
     */
    private final JFrame grid;

    /**
     * Creates new form jAltCli
     *
     * @param grid janela reabilitada ao fechar esta
     */
    public jAltCli(JFrame grid) {
        // initComponents must run first, because carregarTabela reads the checkboxes it creates.
        // Their defaults (all on except Deletado) make the first load use only status = 1, with no
        // pospago or atacado condition.
        initComponents();
        this.grid = grid;
        carregarTabela();

        // The close operation is DO_NOTHING_ON_CLOSE, so closing from the title bar only takes
        // effect through this listener. The listener goes through fechar so grid is re-enabled.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                fechar();
            }
        });

        URL url = this.getClass().getResource("/imagens/icone da janela.png");
        Image iconeTitulo = Toolkit.getDefaultToolkit().getImage(url);
        this.setIconImage(iconeTitulo);
        this.setLocationRelativeTo(grid);
        txNome.requestFocus();
        atalho();


        // Column 0 (ID) is held between 100 and 110 pixels, and columns 2 to 4 are capped at 200.
        // Column 1 (name) has no limits, so it absorbs the remaining width when the window is
        // resized.
        TableColumnModel colunaModelo = jTabela.getColumnModel();

        colunaModelo.getColumn(0).setMinWidth(100);
        colunaModelo.getColumn(0).setPreferredWidth(100);
        colunaModelo.getColumn(0).setMaxWidth(110);

        colunaModelo.getColumn(2).setMinWidth(0);
        colunaModelo.getColumn(2).setPreferredWidth(120);
        colunaModelo.getColumn(2).setMaxWidth(200);

        colunaModelo.getColumn(3).setMinWidth(0);
        colunaModelo.getColumn(3).setPreferredWidth(100);
        colunaModelo.getColumn(3).setMaxWidth(200);

        colunaModelo.getColumn(4).setMinWidth(0);
        colunaModelo.getColumn(4).setPreferredWidth(100);
        colunaModelo.getColumn(4).setMaxWidth(200);

        // Runs after initComponents so the theme colors replace the designer's fixed panel color.
        tema();

        // The constructor shows the window itself, so callers only need to create it.
        this.setVisible(true);
    }

    /**
     * The checkboxes get the same background as the panel so they blend into it. The labels take
     * the shared text color from TemaAplicacao.
     */
    private void tema() {
        jPanel1.setBackground(TemaAplicacao.corInterno);
        jCheckPrePago.setBackground(TemaAplicacao.corInterno);
        jCheckBoxPosPago.setBackground(TemaAplicacao.corInterno);
        jCheckBoxAtacado.setBackground(TemaAplicacao.corInterno);
        jCheckVarejo.setBackground(TemaAplicacao.corInterno);
        jCheckBoxDeletado.setBackground(TemaAplicacao.corInterno);
        jLabel1.setForeground(TemaAplicacao.corLetra2);
        txItens.setForeground(TemaAplicacao.corLetra2);
        jLabel2.setForeground(TemaAplicacao.corLetra2);
    }

    /**
     * Shared close path for the window-close listener and both Esc bindings. It disposes this
     * window, then re-enables and focuses grid.
     */
    private void fechar() {
        dispose();
        grid.setEnabled(true);
        grid.requestFocus();
    }

    @Override
    public void dispose() {
        super.dispose();
    }

    /**
     * Esc is bound twice. The first binding is on the root pane for the whole focused window. The
     * second is on txNome while it has focus, because Swing checks a component's WHEN_FOCUSED map
     * before the window map. Both bindings call fechar. F1 returns focus to the search field from
     * anywhere in the window.
     */
    private void atalho() {
        // ESC ATALHO PARA FECHAR JANELA
        this.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_ESCAPE, 0), "evento1");
        this.getRootPane().getActionMap().put("evento1", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                fechar();
            }
        });
        // ESC ATALHO PARA FECHAR JANELA COM FOCO NO NOME
        txNome.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_ESCAPE, 0), "evento2");
        txNome.getActionMap().put("evento2", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                fechar();
            }
        });
        // ATALHO PARA FOCAR NO TEXTFILD NOME
        this.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_F1, 0), "evento3");
        this.getRootPane().getActionMap().put("evento3", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                txNome.requestFocus();
            }
        });

    }

    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jPopupMenu1 = new javax.swing.JPopupMenu();
        jMenuItem1 = new javax.swing.JMenuItem();
        jMenuItem2 = new javax.swing.JMenuItem();
        jMenuItem3 = new javax.swing.JMenuItem();
        jPanel1 = new javax.swing.JPanel();
        txNome = new javax.swing.JTextField();
        jCheckVarejo = new javax.swing.JCheckBox();
        jLabel1 = new javax.swing.JLabel();
        jCheckBoxAtacado = new javax.swing.JCheckBox();
        jCheckBoxPosPago = new javax.swing.JCheckBox();
        jCheckPrePago = new javax.swing.JCheckBox();
        jCheckBoxDeletado = new javax.swing.JCheckBox();
        txItens = new javax.swing.JLabel();
        jScrollPane1 = new javax.swing.JScrollPane();
        jTabela = new javax.swing.JTable();
        jLabel2 = new javax.swing.JLabel();

        // These three items form the table's right-click menu, attached through
        // setComponentPopupMenu below. Each item acts on the currently selected row.
        jMenuItem1.setText("Editar/ Deletar");
        jMenuItem1.setToolTipText("");
        jMenuItem1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItem1ActionPerformed(evt);
            }
        });
        jPopupMenu1.add(jMenuItem1);

        jMenuItem2.setText("WhatsApp");
        jMenuItem2.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItem2ActionPerformed(evt);
            }
        });
        jPopupMenu1.add(jMenuItem2);

        jMenuItem3.setText("Google Maps");
        jMenuItem3.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItem3ActionPerformed(evt);
            }
        });
        jPopupMenu1.add(jMenuItem3);

        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle("Alterar cadastro Cliente");
        setLocation(new java.awt.Point(200, 200));
        // The content pane holds only jPanel1, so the OverlayLayout simply fills the window with
        // that panel.
        getContentPane().setLayout(new javax.swing.OverlayLayout(getContentPane()));

        jPanel1.setBackground(new java.awt.Color(153, 153, 153));

        txNome.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(java.awt.event.KeyEvent evt) {
                txNomeKeyPressed(evt);
            }
            public void keyReleased(java.awt.event.KeyEvent evt) {
                txNomeKeyReleased(evt);
            }
            public void keyTyped(java.awt.event.KeyEvent evt) {
                txNomeKeyTyped(evt);
            }
        });

        // A checked pair (Varejo with Atacado, or PrePago with PosPago) adds no condition in
        // carregarTabela. Only unchecking one or both of a pair narrows the query.
        jCheckVarejo.setSelected(true);
        jCheckVarejo.setText("Preço Varejo");
        jCheckVarejo.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jCheckVarejoActionPerformed(evt);
            }
        });

        jLabel1.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        jLabel1.setText("Pesquisar");

        jCheckBoxAtacado.setSelected(true);
        jCheckBoxAtacado.setText("Preço Atacado");
        jCheckBoxAtacado.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jCheckBoxAtacadoActionPerformed(evt);
            }
        });

        jCheckBoxPosPago.setSelected(true);
        jCheckBoxPosPago.setText("Clientes Pós Pago");
        jCheckBoxPosPago.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jCheckBoxPosPagoActionPerformed(evt);
            }
        });

        jCheckPrePago.setSelected(true);
        jCheckPrePago.setText("Clientes Pré Pago");
        jCheckPrePago.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jCheckPrePagoActionPerformed(evt);
            }
        });

        jCheckBoxDeletado.setText("Clientes Deletados");
        jCheckBoxDeletado.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jCheckBoxDeletadoActionPerformed(evt);
            }
        });

        txItens.setText("0 Itens");

        // This sorter is discarded on the first load, because limparTabela sets the row sorter to
        // null. txNomeKeyReleased later installs its own.
        jTabela.setAutoCreateRowSorter(true);
        jTabela.setModel(new javax.swing.table.DefaultTableModel(
            new Object [][] {

            },
            new String [] {
                "ID", "Nome / Fantasia", "CPF / CNPJ", "Telefone1", "Telefone2"
            }
        ) {
            // Every column is non-editable for the user. carregarTabela can still fill cells,
            // because JTable.setValueAt writes to the model without consulting isCellEditable.
            boolean[] canEdit = new boolean [] {
                false, false, false, false, false
            };

            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return canEdit [columnIndex];
            }
        });
        // Column selection is allowed together with jTabelaMousePressed, which selects the single
        // cell under the pointer.
        jTabela.setColumnSelectionAllowed(true);
        jTabela.setComponentPopupMenu(jPopupMenu1);
        jTabela.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                jTabelaMouseClicked(evt);
            }
            public void mousePressed(java.awt.event.MouseEvent evt) {
                jTabelaMousePressed(evt);
            }
        });
        jTabela.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(java.awt.event.KeyEvent evt) {
                jTabelaKeyPressed(evt);
            }
        });
        jScrollPane1.setViewportView(jTabela);

        jLabel2.setText("Sair<Esc> | Foco Pesquisa <F1>");

        javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(txNome, javax.swing.GroupLayout.PREFERRED_SIZE, 300, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(jLabel1))
                        .addGap(55, 55, 55)
                        .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                            .addComponent(jCheckPrePago, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(jCheckBoxPosPago))
                        .addGap(18, 18, 18)
                        .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                            .addComponent(jCheckVarejo, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(jCheckBoxAtacado))
                        .addGap(18, 18, 18)
                        .addComponent(jCheckBoxDeletado)
                        .addGap(0, 0, Short.MAX_VALUE))
                    .addComponent(jScrollPane1)
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                        .addComponent(txItens)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jLabel2)))
                .addContainerGap())
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                            .addComponent(jLabel1)
                            .addComponent(jCheckPrePago))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                            .addComponent(txNome, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(jCheckBoxPosPago)))
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                            .addComponent(jCheckVarejo, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(jCheckBoxDeletado, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jCheckBoxAtacado)))
                .addGap(18, 18, 18)
                .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 420, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel2)
                    .addComponent(txItens))
                .addContainerGap())
        );

        getContentPane().add(jPanel1);

        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * A new TableRowSorter is created on every key release, so any column sort the user picked is
     * dropped while typing. Dots, dashes and slashes are removed from the input, and it is
     * upper-cased. Matching is case-sensitive, so only upper-case cell text can match.
     */
    private void txNomeKeyReleased(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_txNomeKeyReleased
        DefaultTableModel tabela_clientes = (DefaultTableModel) jTabela.getModel();
        TableRowSorter<TableModel> sorter = new TableRowSorter<>(tabela_clientes);
        jTabela.setRowSorter(sorter);
        String text = txNome.getText().toUpperCase().replace(".", "").replace("-", "").replace("/", "");
        // An empty field clears the filter and shows every loaded row.
        if (text.length() == 0) {
            sorter.setRowFilter(null);
        } else {
            try {
                // Each space becomes ".*". For example, "JOAO SIL" becomes "JOAO.*SIL.*".
                // regexFilter uses find over all columns, so any cell containing JOAO followed
                // later by SIL keeps its row.
                text = text.replaceAll(" ", ".*") + ".*";
                sorter.setRowFilter(RowFilter.regexFilter(text));
            } catch (PatternSyntaxException pse) {
                System.err.println("Erro");
            }
        }
        // Enter moves focus to the table, where a second Enter opens the selected record through
        // jTabelaKeyPressed.
        if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
            jTabela.requestFocus();
        }

        // Counts the rows visible after filtering, not all loaded rows.
        txItens.setText(jTabela.getRowCount() + " Itens");
    }//GEN-LAST:event_txNomeKeyReleased

    /**
     * Only a left double click opens a record. The event is consumed so another listener sees it
     * as handled. Any exception from abrir is discarded here, so a failed open gives no message.
     */
    private void jTabelaMouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_jTabelaMouseClicked
        try {
            if (evt.getButton() == MouseEvent.BUTTON1) {
                if (evt.getClickCount() == 2) {
                    if (evt.isConsumed()) {
                    } else {
                        evt.consume();
                        abrir();
                    }
                }
            }
        } catch (Exception e) {
        }
    }//GEN-LAST:event_jTabelaMouseClicked

    /**
     * Each filter checkbox reloads from the database, because the filters are part of the SQL.
     * Reloading removes the row sorter, so text still in txNome is not applied until the next key
     * release.
     */
    private void jCheckBoxPosPagoActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jCheckBoxPosPagoActionPerformed
        carregarTabela();
    }//GEN-LAST:event_jCheckBoxPosPagoActionPerformed

    private void jCheckPrePagoActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jCheckPrePagoActionPerformed
        carregarTabela();
    }//GEN-LAST:event_jCheckPrePagoActionPerformed

    private void jCheckBoxDeletadoActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jCheckBoxDeletadoActionPerformed
        carregarTabela();
    }//GEN-LAST:event_jCheckBoxDeletadoActionPerformed

    /**
     * Same action as the first popup item: exceptions from abrir are shown in a dialog.
     */
    private void jTabelaKeyPressed(KeyEvent evt) {//GEN-FIRST:event_jTabelaKeyPressed
        if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
            try {
                abrir();
            } catch (Exception e) {
                JOptionPane.showMessageDialog(this, e.getMessage());
            }
        }
    }//GEN-LAST:event_jTabelaKeyPressed

    /**
     * JTable.getValueAt takes a view row, so the ID is correct even while a text filter hides
     * rows. With no selection the row is -1; the resulting index exception is not caught here and
     * reaches the caller.
     */
    private void abrir() throws Exception {
        try {
            int id = Integer.valueOf(String.valueOf(jTabela.getValueAt(jTabela.getSelectedRow(), 0)));
            // IDs from 1,000,000 to 1,999,999 go to ClientePF, and 2,000,000 to 2,999,999 go to
            // ClientePJ. For example, 1000042 opens ClientePF and 2000007 opens ClientePJ. IDs
            // outside both ranges do nothing.
            if (id >= 1000000 && id < 2000000) {
                if (jCheckBoxDeletado.isSelected() == false) {
                    // retornoCliente is given an empty body, so the form reports nothing back to
                    // this window.
                    ClientePF cliente = new ClientePF(grid) {
                        @Override
                        public void retornoCliente(String nome, String obs, int idClientePF, String cpf, String enderecoCliente, String email, String telefone, boolean clienteAtacado) {

                        }
                    };
                    // In active mode the form is opened with altCadastro. This window is then
                    // disposed without calling fechar, so grid is not re-enabled here.
                    cliente.altCadastro(id);
                    dispose();
                } else if (jCheckBoxDeletado.isSelected() == true) {
                    ClientePF cliente = new ClientePF(grid) {
                        @Override
                        public void retornoCliente(String nome, String obs, int idClientePF, String cpf, String enderecoCliente, String email, String telefone, boolean clienteAtacado) {

                        }
                    };
                    // When Deletado is checked, an individual ID goes to restaurarCadastro.
                    cliente.restaurarCadastro(id);
                    dispose();
                }
            }
            if (id >= 2000000 && id < 3000000) {
                if (jCheckBoxDeletado.isSelected() == false) {
                    ClientePJ cliente = new ClientePJ(grid) {
                        @Override
                        public void retornoCliente(String nome, String obs, int idClientePF, String cpf, String enderecoCliente, String email, String telefone, boolean clienteAtacado) {

                        }
                    };
                    cliente.altCadastro(id);
                    dispose();
                } else if (jCheckBoxDeletado.isSelected() == true) {
                    ClientePJ cliente = new ClientePJ(grid) {
                        @Override
                        public void retornoCliente(String nome, String obs, int idClientePF, String cpf, String enderecoCliente, String email, String telefone, boolean clienteAtacado) {

                        }
                    };
                    // When Deletado is checked, a company ID goes to delCadastro.
                    cliente.delCadastro(id);
                    dispose();
                }
            }
        } catch (NumberFormatException | java.lang.SecurityException e1) {

        }
    }

    private void txNomeKeyTyped(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_txNomeKeyTyped
    }//GEN-LAST:event_txNomeKeyTyped

    /**
     * Selecting the cell on press makes the right-click menu act on the row under the pointer. A
     * press outside any cell (-1 for row or column) keeps the previous selection.
     */
    private void jTabelaMousePressed(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_jTabelaMousePressed
        int col = jTabela.columnAtPoint(evt.getPoint());
        int row = jTabela.rowAtPoint(evt.getPoint());
        if (col == -1 || row == -1) {
        } else {
            jTabela.setColumnSelectionInterval(col, col);
            jTabela.setRowSelectionInterval(row, row);
        }
    }//GEN-LAST:event_jTabelaMousePressed

    private void jMenuItem1ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItem1ActionPerformed
        try {
            abrir();
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, e.getMessage());
        }
    }//GEN-LAST:event_jMenuItem1ActionPerformed

    private void jMenuItem2ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItem2ActionPerformed
        // Uses Telefone1 (column 3), which carregarTabela stores as a String.
        String telefone = (String) jTabela.getValueAt(jTabela.getSelectedRow(), 3);
        // Numbers longer than five characters are sent with a "55" prefix. An empty value shows a
        // message, and lengths 1 to 5 do nothing. Characters not allowed in a URI, such as spaces,
        // raise URISyntaxException, which is ignored.
        if (telefone.length() > 5) {
            try {
                java.awt.Desktop.getDesktop().browse(new URI("https://api.whatsapp.com/send?phone=55" + telefone));
            } catch (java.net.URISyntaxException | IOException ex) {
            }
        } else if (telefone.length() == 0) {
            javax.swing.JOptionPane.showMessageDialog(this, "Não há telefone cadastrado");
        }
    }//GEN-LAST:event_jMenuItem2ActionPerformed

    /**
     * Opens a Google Maps route from the selected customer's address to the company address. The
     * same connection is used for three queries and closed at the end.
     */
    private void jMenuItem3ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItem3ActionPerformed

        ConexaoBD cx = new ConexaoBD();

        int x = Integer.valueOf((String) jTabela.getValueAt(jTabela.getSelectedRow(), 0));
        String enderecoCliente = "";
        // IDs below 2,000,000 are looked up in the individual table; all others are looked up in
        // the company table.
        if (2000000 > x) {
            cx.codSQL("select * from tbl_clientepf where id_clientepf = " + x);
            try {
                if (cx.rs.next()) {
                    // The address is used only if its street field is longer than two characters.
                    // Otherwise enderecoCliente stays empty, and the route starts from an empty
                    // path segment.
                    if (cx.rs.getString("logadouro").length() > 2) {
                        enderecoCliente = cx.rs.getString("logadouro") + " " + cx.rs.getString("numero") + " " + cx.rs.getString("bairro") + " " + cx.rs.getString("cidade") + " " + cx.rs.getString("uf");
                    }
                }
            } catch (SQLException | HeadlessException e) {
                System.err.println(e);
            }
        } else {
            try {
                cx.codSQL("select * from tbl_clientepj where id_clientepj = " + x);
                if (cx.rs.next()) {
                    if (cx.rs.getString("logadouro").length() > 2) {
                        enderecoCliente = cx.rs.getString("logadouro") + " " + cx.rs.getString("numero") + " " + cx.rs.getString("bairro") + " " + cx.rs.getString("cidade") + " " + cx.rs.getString("uf");
                    }
                }
            } catch (Exception e) {
            }
        }

        // Spaces become "+" and slashes are removed so each address fits in a single path segment.
        // For example, "Rua A 10 Centro" becomes "Rua+A+10+Centro".
        enderecoCliente = enderecoCliente.trim().replace(" ", "+").replace("/", "");

        String enderecoEmpresa = "";
        try {
            // Only the first row of the company table is read.
            cx.codSQL("select * from tbl_dadosdaempresa");
            if (cx.rs.next()) {
                if (cx.rs.getString("endereco").length() > 2) {
                    enderecoEmpresa = cx.rs.getString("endereco") + " " + cx.rs.getString("numero") + " " + cx.rs.getString("bairro") + " " + cx.rs.getString("cidade") + " " + cx.rs.getString("uf");
                }
            }
        } catch (Exception e) {
        }
        enderecoEmpresa = enderecoEmpresa.trim().replace(" ", "+").replace("/", "");

        try {
            // The URL path is /dir/origin/destination, with the customer address first and the
            // company address second. Browse failures are ignored.
            Desktop.getDesktop().browse(new URI("https://www.google.com/maps/dir/" + enderecoCliente + "/" + enderecoEmpresa));
        } catch (URISyntaxException | IOException ex) {
        }

        cx.closeConexao();
    }//GEN-LAST:event_jMenuItem3ActionPerformed

    private void jCheckVarejoActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jCheckVarejoActionPerformed
        carregarTabela();
    }//GEN-LAST:event_jCheckVarejoActionPerformed

    private void jCheckBoxAtacadoActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jCheckBoxAtacadoActionPerformed
        carregarTabela();
    }//GEN-LAST:event_jCheckBoxAtacadoActionPerformed

    private void txNomeKeyPressed(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_txNomeKeyPressed
    }//GEN-LAST:event_txNomeKeyPressed

    /**
     * The sorter is removed first so view and model indexes match while rows are added by index.
     */
    private void limparTabela() {
        jTabela.setRowSorter(null);

        linha = 0;

        DefaultTableModel model = (DefaultTableModel) jTabela.getModel();

        if (model.getRowCount() > 0) {
            // Removes row 0 once for each existing row, which empties the model.
            for (int i = model.getRowCount(); i > 0; i--) {
                model.removeRow(0);
            }
        }
    }

    /**
     * Rebuilds the whole table. It sets the status condition and the enabled state of the
     * checkboxes, adds the payment and price conditions, then appends individual rows sorted by
     * nome and company rows sorted by fantasia.
     */
    private void carregarTabela() {

        ConexaoBD cx = new ConexaoBD();

        limparTabela();

        String f1 = "";
        // When Deletado is checked, the other four boxes are disabled. Their current selection is
        // still read below and still narrows the query.
        if (jCheckBoxDeletado.isSelected() == true) {
            f1 = " status = 0 ";
            jCheckBoxPosPago.setEnabled(false);
            jCheckPrePago.setEnabled(false);
            jCheckVarejo.setEnabled(false);
            jCheckBoxAtacado.setEnabled(false);
        } else {
            f1 = " status = 1 ";
            jCheckBoxPosPago.setEnabled(true);
            jCheckPrePago.setEnabled(true);
            jCheckVarejo.setEnabled(true);
            jCheckBoxAtacado.setEnabled(true);
        }

        // Both payment boxes checked adds no condition. Only PrePago checked gives pospago = 1,
        // only PosPago gives pospago = 0, and neither gives pospago = 2.
        if (jCheckPrePago.isSelected() == false || jCheckBoxPosPago.isSelected() == false) {
            if (jCheckPrePago.isSelected() == true) {
                f1 += " and pospago = 1  ";
            } else if (jCheckBoxPosPago.isSelected() == true) {
                f1 += " and pospago = 0 ";
            } else {
                f1 += " and pospago = 2 ";
            }
        }

        // Both price boxes checked adds no condition. Only Varejo checked gives atacado = 0, only
        // Atacado gives atacado = 1, and neither gives atacado = 2.
        if (jCheckVarejo.isSelected() == false || jCheckBoxAtacado.isSelected() == false) {
            if (jCheckVarejo.isSelected() == true) {
                f1 += " and atacado = 0 ";
            } else if (jCheckBoxAtacado.isSelected() == true) {
                f1 += " and atacado = 1";
            } else {
                f1 += " and  atacado = 2 ";
            }
        }

        // For example, in active mode with only PrePago unchecked, the query is "select * from
        // tbl_clientePF where status = 1  and pospago = 0  order by nome".
        System.out.println("select * from tbl_clientePF where" + f1 + " order by nome");
        cx.codSQL("select * from tbl_clientePF where" + f1 + " order by nome");
        try {
            while (cx.rs.next()) {

                String campo0 = cx.rs.getString("id_clientePF");
                String campo1 = cx.rs.getString("nome");
                String campo2 = cx.rs.getString("cpf");
                String campo3 = cx.rs.getString("tel1");
                String campo4 = cx.rs.getString("tel2");

                DefaultTableModel model = (DefaultTableModel) jTabela.getModel();

                // An empty array adds a row of nulls padded to five columns. setValueAt then fills
                // it at index linha, which matches the new row only because limparTabela removed
                // the sorter.
                Object[] obj = {};
                model.addRow(obj);

                jTabela.setValueAt(campo0, linha, 0);
                jTabela.setValueAt(campo1, linha, 1);
                jTabela.setValueAt(campo2, linha, 2);
                jTabela.setValueAt(campo3, linha, 3);
                jTabela.setValueAt(campo4, linha, 4);

                linha++;

            }

        } catch (SQLException ex) {
            System.err.println(ex);
        }

        // The same WHERE clause runs on the company table, so it needs the same status, pospago
        // and atacado columns. Company rows are appended after all individual rows rather than
        // merged by name.
        cx.codSQL("select * from tbl_clientePJ where" + f1 + " order by fantasia");
        try {
            while (cx.rs.next()) {

                String campo0 = cx.rs.getString("id_clientePJ");
                String campo1 = cx.rs.getString("fantasia");
                String campo2 = cx.rs.getString("cnpj");
                String campo3 = cx.rs.getString("tel1");
                String campo4 = cx.rs.getString("tel2");

                DefaultTableModel model = (DefaultTableModel) jTabela.getModel();

                Object[] obj = {};
                model.addRow(obj);

                jTabela.setValueAt(campo0, linha, 0);
                jTabela.setValueAt(campo1, linha, 1);
                jTabela.setValueAt(campo2, linha, 2);
                jTabela.setValueAt(campo3, linha, 3);
                jTabela.setValueAt(campo4, linha, 4);

                linha++;
            }

        } catch (SQLException ex) {
            System.err.println(ex);
        }

        // linha now holds the combined row count of both queries.
        txItens.setText(linha + " Itens");

        cx.closeConexao();
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JCheckBox jCheckBoxAtacado;
    private javax.swing.JCheckBox jCheckBoxDeletado;
    private javax.swing.JCheckBox jCheckBoxPosPago;
    private javax.swing.JCheckBox jCheckPrePago;
    private javax.swing.JCheckBox jCheckVarejo;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JMenuItem jMenuItem1;
    private javax.swing.JMenuItem jMenuItem2;
    private javax.swing.JMenuItem jMenuItem3;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPopupMenu jPopupMenu1;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JTable jTabela;
    private javax.swing.JLabel txItens;
    private javax.swing.JTextField txNome;
    // End of variables declaration//GEN-END:variables
}
