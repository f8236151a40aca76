/*
 * Shows a Swing picker window that lists active customers and/or suppliers from the database and
 * hands the chosen record to a subclass through abstract callbacks. The constructor loads the
 * table according to the Pesquisa mode, shows the window and installs the Escape and F1 shortcuts.
 * Typing in the search field filters the rows by regex. Choosing a row by double click or Enter
 * reads the full record by its id, whose numeric range selects the source table, then calls
 * setarCliente and fechar. fechar re-enables the parent frame grid, disposes this window and calls
 * aposFechar. The buttons and the popup menu open the ClientePF, ClientePJ or Fornecedor forms,
 * whose retornoCliente callbacks forward to setarCliente, and the popup menu also offers WhatsApp
 * and a Google Maps route.
 */
package cadastro.informarcliente.legacy;

import norvotor.ui.metodos.MeuJDialogo;

import cadastro.cliente.ClientePF;
import cadastro.cliente.ClientePJ;
import cadastro.cliente.Fornecedor;

import conexao.ConexaoBD;

import core.model.TemaAplicacao;
import core.permissao.Permissao;

import java.awt.Desktop;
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
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.RowFilter;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

/**
 * Subclasses supply the three abstract hooks; the constructor itself loads data and shows the
 * window, so creating an instance is enough to open the picker.
 */
public abstract class InformarCliente extends javax.swing.JFrame {

    /**
     * Next row index to fill while loading; limparTabela resets it to 0 and carregarTabela then
     * uses its final value as the item count.
     */
    private int linha;
    /**
     * Selects which tables carregarTabela reads, whether Novo PF is shown and which form the PJ
     * button opens.
     */
    private final InformarCliente.Pesquisa pesquisarpor;
    /**
     * Parent window: used to position this one, re-enabled and refocused by fechar, and passed to
     * every form opened from here.
     */
    private final JFrame grid;

    public InformarCliente(JFrame grid, Pesquisa pesquisarpor) {
        // Components must exist before carregarTabela fills jTabela and before atalho binds keys
        // on txNome.
        initComponents();
        this.grid = grid;
        this.pesquisarpor = pesquisarpor;

        // Runs after pesquisarpor is assigned, because the tables it loads depend on that mode.
        carregarTabela();
        // The generated code sets DO_NOTHING_ON_CLOSE, so the title-bar close goes only through
        // this listener and fechar, which re-enables the parent and calls aposFechar.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                fechar();
            }
        });

        URL url = this.getClass().getResource("/imagens/icone da janela.png");
        Image iconeTitulo = Toolkit.getDefaultToolkit().getImage(url);
        setIconImage(iconeTitulo);
        this.setLocationRelativeTo(grid);
        txNome.requestFocus();
        tema();
        this.setVisible(true);
        // In supplier mode Novo PF is hidden, leaving Não Informar and the PJ button, which then
        // opens the supplier form.
        if (pesquisarpor.equals(InformarCliente.Pesquisa.FORNECEDOR)) {
            bPF.setVisible(false);
        }
        atalho();
    }

    private void tema() {
        jPanel1.setBackground(TemaAplicacao.corInterno);
    }

    /**
     * Receives the chosen record: name or trade name, notes, id, CPF or CNPJ, a display address
     * string or null, email, first phone and the wholesale flag, which is false when abrir reads a
     * supplier.
     */
    public abstract void setarCliente(String cliente, String obs, int idClientePF, String cpf, String enderecoCliente, String email, String telefone1, boolean clienteAtacado);

    /**
     * Called by the Não Informar button just before fechar, so the subclass can react to the user
     * choosing no customer.
     */
    public abstract void deletarCliente();

    /**
     * Runs last in fechar, after this window is disposed and the parent is enabled and focused.
     */
    public abstract void aposFechar();

    /**
     * Shared close path for Escape, the window close button, a picked row and Não Informar.
     */
    private void fechar() {
        // Undoes any setEnabled(false) on the parent so it accepts input again.
        grid.setEnabled(true);
        this.dispose();
        grid.requestFocus();
        aposFechar();

    }

    @Override
    public void dispose() {
        super.dispose();

    }

    /**
     * Binds Escape to fechar and F1 to moving focus to the search field; WHEN_IN_FOCUSED_WINDOW
     * makes the root-pane bindings fire whichever component has focus.
     */
    private void atalho() {
        this.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "evento1");
        this.getRootPane().getActionMap().put("evento1", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                fechar();
            }
        });

        // The field's own focused map is consulted before the window-level map while the field has
        // focus, and it also calls fechar.
        txNome.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "evento2");
        txNome.getActionMap().put("evento2", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                fechar();
            }
        });

        this.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0), "evento3");
        this.getRootPane().getActionMap().put("evento3", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                txNome.requestFocus();
            }
        });

    }

    /**
     * Builds the popup menu, the read-only five-column table, the search field, the three buttons
     * and the layout, and wires each event to the handlers below.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jPopupMenu1 = new javax.swing.JPopupMenu();
        jMenuItemWhatsApp = new javax.swing.JMenuItem();
        jMenuItemGoogleMaps = new javax.swing.JMenuItem();
        jMenuItemEditar = new javax.swing.JMenuItem();
        jPanel1 = new javax.swing.JPanel();
        jScrollPane1 = new javax.swing.JScrollPane();
        jTabela = new javax.swing.JTable();
        txNome = new javax.swing.JTextField();
        jLabel1 = new javax.swing.JLabel();
        jLabel2 = new javax.swing.JLabel();
        txItens = new javax.swing.JLabel();
        bPF = new javax.swing.JButton();
        jButton3 = new javax.swing.JButton();
        jButton4 = new javax.swing.JButton();

        jMenuItemWhatsApp.setText("WhatsApp");
        jMenuItemWhatsApp.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItemWhatsAppActionPerformed(evt);
            }
        });
        jPopupMenu1.add(jMenuItemWhatsApp);

        jMenuItemGoogleMaps.setText("Google Maps");
        jMenuItemGoogleMaps.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItemGoogleMapsActionPerformed(evt);
            }
        });
        jPopupMenu1.add(jMenuItemGoogleMaps);

        jMenuItemEditar.setText("Editar/ Deletar");
        jMenuItemEditar.setToolTipText("");
        jMenuItemEditar.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItemEditarActionPerformed(evt);
            }
        });
        jMenuItemEditar.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(java.awt.event.KeyEvent evt) {
                jMenuItemEditarKeyPressed(evt);
            }
        });
        jPopupMenu1.add(jMenuItemEditar);

        // Closing is handled only by the window listener added in the constructor.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle("Informar cliente");
        setLocation(new java.awt.Point(200, 200));
        getContentPane().setLayout(new javax.swing.OverlayLayout(getContentPane()));

        // This default sorter does not last: limparTabela removes it and txNomeKeyReleased
        // installs a new one.
        jTabela.setAutoCreateRowSorter(true);
        jTabela.setModel(new javax.swing.table.DefaultTableModel(
            new Object [][] {

            },
            new String [] {
                "ID", "Nome / Fantasia", "CPF / CNPJ", "Telefone1", "Telefone2"
            }
        ) {
            // Every cell is read-only, so a double click opens the record instead of starting an
            // edit.
            boolean[] canEdit = new boolean [] {
                false, false, false, false, false
            };

            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return canEdit [columnIndex];
            }
        });
        // Right-click shows the WhatsApp, Google Maps and edit items; jTabelaMousePressed first
        // selects the clicked cell so these act on that row.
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

        jLabel1.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        jLabel1.setText("Pesquisar");

        jLabel2.setText("Sair<Esc> | Foco Pesquisa <F1>");

        txItens.setText("0 Itens");

        bPF.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        bPF.setIcon(new javax.swing.ImageIcon(getClass().getResource("/imagens/bCliente.png"))); // NOI18N
        bPF.setText("Novo PF");
        bPF.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                bPFActionPerformed(evt);
            }
        });
        bPF.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(java.awt.event.KeyEvent evt) {
                bPFKeyPressed(evt);
            }
        });

        jButton3.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        jButton3.setIcon(new javax.swing.ImageIcon(getClass().getResource("/imagens/bCliente.png"))); // NOI18N
        jButton3.setText("Não Informar");
        jButton3.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton3ActionPerformed(evt);
            }
        });
        jButton3.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(java.awt.event.KeyEvent evt) {
                jButton3KeyPressed(evt);
            }
        });

        jButton4.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        jButton4.setIcon(new javax.swing.ImageIcon(getClass().getResource("/imagens/bCliente.png"))); // NOI18N
        jButton4.setText("Novo PJ");
        jButton4.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton4ActionPerformed(evt);
            }
        });
        jButton4.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(java.awt.event.KeyEvent evt) {
                jButton4KeyPressed(evt);
            }
        });

        javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addComponent(txNome, javax.swing.GroupLayout.PREFERRED_SIZE, 300, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 127, Short.MAX_VALUE)
                        .addComponent(jButton3, javax.swing.GroupLayout.PREFERRED_SIZE, 137, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addGap(18, 18, 18)
                        .addComponent(jButton4, javax.swing.GroupLayout.PREFERRED_SIZE, 107, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addGap(18, 18, 18)
                        .addComponent(bPF, javax.swing.GroupLayout.PREFERRED_SIZE, 107, javax.swing.GroupLayout.PREFERRED_SIZE))
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addComponent(jLabel1)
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
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel1)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                        .addComponent(bPF)
                        .addComponent(jButton3)
                        .addComponent(jButton4))
                    .addComponent(txNome, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGap(12, 12, 12)
                .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 364, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel2)
                    .addComponent(txItens))
                )
        );

        getContentPane().add(jPanel1);

        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Rebuilds the filter on each key release; a new TableRowSorter replaces the current one, so
     * any column sort the user chose is reset.
     */
    private void txNomeKeyReleased(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_txNomeKeyReleased

        DefaultTableModel tabela_clientes;
        tabela_clientes = (DefaultTableModel) jTabela.getModel();
        TableRowSorter<TableModel> sorter = new TableRowSorter<>(tabela_clientes);
        jTabela.setRowSorter(sorter);

        // The text is uppercased and stripped of dots, hyphens and slashes, so typing 12.3-4/5
        // searches for 12345; regexFilter with no column indices tests every column.
        String text = txNome.getText().toUpperCase().replace(".", "").replace("-", "").replace("/", "");

        // Empty text clears the filter so every loaded row shows.
        if (text.length() == 0) {
            sorter.setRowFilter(null);
        } else {
            try {
                // regexFilter is case-sensitive and treats the text as a pattern, so a character
                // such as ( can make it invalid; the exception is then caught and the new sorter
                // keeps no filter, showing all rows.
                sorter.setRowFilter(RowFilter.regexFilter(text));
            } catch (java.util.regex.PatternSyntaxException pse) {
                System.err.println("Erro");
            }
        }
        // Enter moves focus to the table so the arrow keys and Enter in jTabelaKeyPressed can pick
        // a row.
        if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
            jTabela.requestFocus();
        }
        // getRowCount on the JTable counts the rows left after filtering.
        txItens.setText(jTabela.getRowCount() + " Itens");
    }//GEN-LAST:event_txNomeKeyReleased

    private void jTabelaMouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_jTabelaMouseClicked
        try {
            // Only a left double click opens the record; consuming the event prevents the same
            // click from being handled again.
            if (evt.getButton() == MouseEvent.BUTTON1 && evt.getClickCount() == 2 && !evt.isConsumed()) {
                evt.consume();
                abrir();
            }
        } catch (NumberFormatException | SecurityException e) {

        }
    }//GEN-LAST:event_jTabelaMouseClicked

    private void jTabelaKeyPressed(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_jTabelaKeyPressed

        // Enter on the table opens the selected row, like a double click.
        if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
            abrir();
        }
    }//GEN-LAST:event_jTabelaKeyPressed

    /**
     * Looks up the full record for the selected row's hidden id, hands it to setarCliente and
     * closes; the connection is closed by try-with-resources, and any exception, such as when no
     * row is selected, is shown as a message.
     */
    private void abrir() {
        try (ConexaoBD cx = new ConexaoBD()) {
            // a faixa do id indica a tabela de origem (fornecedor, PF ou PJ)
            int x = Integer.valueOf((String) jTabela.getValueAt(jTabela.getSelectedRow(), 0));
            // Ids of 3000000 and above are read from the supplier table.
            if (x >= 3000000) {
                cx.codSQLExepion("select * from tbl_fornecedorpj where id_fornecedorpj = " + x);
                if (cx.rs.next()) {
                    int idClientePF = cx.rs.getInt("id_fornecedorpj");
                    String nome = cx.rs.getString("fantasia");
                    String obs = cx.rs.getString("obs");
                    String cpf = cx.rs.getString("cnpj");
                    String email = cx.rs.getString("email");
                    String enderecoCliente = "";
                    // The address is built only when logadouro has more than 2 characters;
                    // otherwise null is passed as the address.
                    if (cx.rs.getString("logadouro") != null && cx.rs.getString("logadouro").length() > 2) {

                        // The phone prefix is added only when tel1 is longer than 5 characters.
                        // For example, tel1 1133334444, logadouro Rua A, numero 10, an empty
                        // complemento and bairro Centro give "Tel 1133334444 - Rua A N.10  Centro
                        // - ", with two spaces from the empty complemento.
                        if (cx.rs.getString("tel1") != null && cx.rs.getString("tel1").length() > 5) {
                            enderecoCliente = "Tel " + cx.rs.getString("tel1") + " - ";
                        }
                        enderecoCliente += cx.rs.getString("logadouro") + " N." + cx.rs.getString("numero") + " " + cx.rs.getString("complemento") + " " + cx.rs.getString("bairro") + " - ";
                    } else {
                        enderecoCliente = null;
                    }
                    // No wholesale column is read for suppliers, so false is passed.
                    setarCliente(nome, obs, idClientePF, cpf, enderecoCliente, email, cx.rs.getString("tel1"), false);
                    // fechar runs only when the query returned a row; otherwise the window stays
                    // open.
                    fechar();
                }
            }
            // Ids at or below 2000000 are read from tbl_clientepf, and the else branch reads
            // tbl_clientepj.
            if (2000000 >= x) {
                cx.codSQLExepion("select * from tbl_clientepf where id_clientepf = " + x);
                if (cx.rs.next()) {
                    int idClientePF = cx.rs.getInt("id_clientepf");
                    String nome = cx.rs.getString("nome");
                    String email = cx.rs.getString("email");
                    String obs = cx.rs.getString("obs");
                    String cpf = cx.rs.getString("cpf");
                    // atacado is stored as an integer: 1 means wholesale, and any other value
                    // gives false.
                    boolean clienteAtacado = cx.rs.getInt("atacado") == 1;

                    // Same address and phone rules as the supplier branch above.
                    String enderecoCliente = "";
                    if (cx.rs.getString("logadouro") != null && cx.rs.getString("logadouro").length() > 2) {

                        if (cx.rs.getString("tel1") != null && cx.rs.getString("tel1").length() > 5) {
                            enderecoCliente = "Tel " + cx.rs.getString("tel1") + " - ";
                        }
                        enderecoCliente += cx.rs.getString("logadouro") + " N." + cx.rs.getString("numero") + " " + cx.rs.getString("complemento") + " " + cx.rs.getString("bairro") + " - ";
                    } else {
                        enderecoCliente = null;
                    }
                    setarCliente(nome, obs, idClientePF, cpf, enderecoCliente, email, cx.rs.getString("tel1"), clienteAtacado);
                    fechar();
                }
            } else {
                cx.codSQLExepion("select * from tbl_clientepj where id_clientepj = " + x);
                if (cx.rs.next()) {
                    int idClientePF = cx.rs.getInt("id_clientepj");
                    String nome = cx.rs.getString("fantasia");
                    String obs = cx.rs.getString("obs");
                    String cpf = cx.rs.getString("cnpj");
                    String email = cx.rs.getString("email");
                    boolean clienteAtacado = cx.rs.getInt("atacado") == 1;

                    String enderecoCliente = "";
                    if (cx.rs.getString("logadouro") != null && cx.rs.getString("logadouro").length() > 2) {

                        if (cx.rs.getString("tel1") != null && cx.rs.getString("tel1").length() > 5) {
                            enderecoCliente = "Tel " + cx.rs.getString("tel1") + " - ";
                        }
                        enderecoCliente += cx.rs.getString("logadouro") + " N." + cx.rs.getString("numero") + " " + cx.rs.getString("complemento") + " " + cx.rs.getString("bairro") + " - ";
                    } else {
                        enderecoCliente = null;
                    }
                    setarCliente(nome, obs, idClientePF, cpf, enderecoCliente, email, cx.rs.getString("tel1"), clienteAtacado);
                    fechar();
                }

            }

        } catch (Exception e) {

            JOptionPane.showMessageDialog(this, e.getMessage());
        }
    }

    private void txNomeKeyTyped(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_txNomeKeyTyped
    }//GEN-LAST:event_txNomeKeyTyped

    /**
     * Selects the cell under the pointer on any button press, so a right-click popup acts on that
     * row; columnAtPoint and rowAtPoint return -1 outside the cells, which leaves the selection
     * unchanged.
     */
    private void jTabelaMousePressed(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_jTabelaMousePressed
        int col = jTabela.columnAtPoint(evt.getPoint());
        int row = jTabela.rowAtPoint(evt.getPoint());
        if (col != -1 && row != -1) {
            jTabela.setColumnSelectionInterval(col, col);
            jTabela.setRowSelectionInterval(row, row);
        }
    }//GEN-LAST:event_jTabelaMousePressed

    private void jMenuItemWhatsAppActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItemWhatsAppActionPerformed

        // Column 3 holds Telefone1. A number longer than 5 characters is opened in the WhatsApp
        // web link with 55 prefixed, an empty one shows a message, lengths 1 to 5 do nothing, and
        // browse failures are ignored.
        String telefone = (String) jTabela.getValueAt(jTabela.getSelectedRow(), 3);
        if (telefone.length() > 5) {
            try {
                Desktop.getDesktop().browse(new URI("https://api.whatsapp.com/send?phone=55" + telefone));
            } catch (URISyntaxException | IOException ex) {
            }
        } else if (telefone.length() == 0) {
            JOptionPane.showMessageDialog(this, "Não há telefone cadastrado");
        }
    }//GEN-LAST:event_jMenuItemWhatsAppActionPerformed

    private void bPFActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_bPFActionPerformed
        // Novo PF, by click or Enter, opens the PF form through novoCliente.
        novoCliente();
    }//GEN-LAST:event_bPFActionPerformed

    private void bPFKeyPressed(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_bPFKeyPressed
        if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
            novoCliente();
        }
    }//GEN-LAST:event_bPFKeyPressed

    private void jButton3ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton3ActionPerformed
        // Não Informar lets the subclass handle the no-customer choice, then closes through fechar
        // so aposFechar runs.
        deletarCliente();
        fechar();
    }//GEN-LAST:event_jButton3ActionPerformed

    private void jButton3KeyPressed(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_jButton3KeyPressed
        if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
            deletarCliente();
            fechar();
        }
    }//GEN-LAST:event_jButton3KeyPressed

    private void jButton4ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton4ActionPerformed
        // In supplier mode the PJ button opens the supplier form instead of the PJ customer form.
        if (!pesquisarpor.equals(InformarCliente.Pesquisa.FORNECEDOR)) {
            try {
                novoClientePJ();
            } catch (SQLException ex) {
                JOptionPane.showMessageDialog(this, ex.getMessage());
            }
        } else {
            novoFornecedorPJ();
        }
    }//GEN-LAST:event_jButton4ActionPerformed

    private void jButton4KeyPressed(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_jButton4KeyPressed
        if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
            try {
                novoClientePJ();
            } catch (SQLException ex) {
                Logger.getLogger(InformarCliente.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }//GEN-LAST:event_jButton4KeyPressed

    /**
     * Builds a route URL from the selected customer's address to the company address stored in
     * tbl_dadosdaempresa and opens it in the browser.
     */
    private void jMenuItemGoogleMapsActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItemGoogleMapsActionPerformed
        try (ConexaoBD cx = new ConexaoBD()) {
            int x = Integer.valueOf((String) jTabela.getValueAt(jTabela.getSelectedRow(), 0));
            String enderecoCliente = "";
            // Same 2000000 threshold as abrir: ids at or below it are PF, all others are PJ.
            if (2000000 >= x) {
                cx.codSQLExepion("select * from tbl_clientepf where id_clientepf = " + x);
                if (cx.rs.next()) {
                    if (cx.rs.getString("logadouro").length() > 2) {                        
                        enderecoCliente = cx.rs.getString("logadouro") + " " + cx.rs.getString("numero") + " " + cx.rs.getString("bairro") + " " + cx.rs.getString("cidade") + " " + cx.rs.getString("uf");
                    }
                }
            } else {
                cx.codSQLExepion("select * from tbl_clientepj where id_clientepj = " + x);
                if (cx.rs.next()) {
                    if (cx.rs.getString("logadouro").length() > 2) {                        
                        enderecoCliente = cx.rs.getString("logadouro") + " " + cx.rs.getString("numero") + " " + cx.rs.getString("bairro") + " " + cx.rs.getString("cidade") + " " + cx.rs.getString("uf");
                    }
                }
            }
            // Spaces become + and slashes are removed because / separates the origin and
            // destination segments of the /maps/dir/ path; for example "Rua A 10 Centro" becomes
            // Rua+A+10+Centro. A logadouro of 2 characters or fewer leaves this segment empty.
            enderecoCliente = enderecoCliente.trim().replace(" ", "+").replace("/", "");
            String enderecoEmpresa = "";
            // Only the first row of tbl_dadosdaempresa is used, read on the same connection after
            // the customer query.
            cx.codSQLExepion("select * from tbl_dadosdaempresa");
            if (cx.rs.next()) {
                if (cx.rs.getString("endereco").length() > 2) {
                    enderecoEmpresa = cx.rs.getString("endereco") + " " + cx.rs.getString("numero") + " " + cx.rs.getString("bairro") + " " + cx.rs.getString("cidade") + " " + cx.rs.getString("uf");
                }
            }

            enderecoEmpresa = enderecoEmpresa.trim().replace(" ", "+").replace("/", "");

            try {
                // A URI building or browser failure is shown in a dialog.
                Desktop.getDesktop().browse(new URI("https://www.google.com/maps/dir/" + enderecoCliente + "/" + enderecoEmpresa));
            } catch (URISyntaxException | IOException ex) {

                JOptionPane.showMessageDialog(this, ex.getMessage());
            }

        } catch (Exception e) {

            JOptionPane.showMessageDialog(this, e.getMessage());
        }
    }//GEN-LAST:event_jMenuItemGoogleMapsActionPerformed

    /**
     * Opens the edit form for the selected id when the user has customer permission; the form's
     * retornoCliente forwards the edited data to setarCliente. Ids 1000000 to 1999999 open PF,
     * 2000000 to 2999999 open PJ, 3000000 to 3999999 open supplier, and any other id does nothing.
     */
    private void editar() throws SQLException {
        if (Permissao.isPermCliente()) {
            try {
                // A non-numeric id is caught below and ignored.
                int id = Integer.parseInt(jTabela.getValueAt(jTabela.getSelectedRow(), 0).toString());
                if (id >= 1000000 && id < 2000000) {
                    ClientePF cliente = new ClientePF(grid) {
                        @Override
                        public void retornoCliente(String nome, String obs, int idClientePF, String cpf, String enderecoCliente, String email, String telefone, boolean clienteAtacado) {
                            InformarCliente.this.setarCliente(nome, obs, idClientePF, cpf, enderecoCliente, email, telefone, clienteAtacado);
                        }

                    };
                    cliente.altCadastro(id);
                    // This picker is disposed directly rather than through fechar, so aposFechar
                    // does not run from here.
                    this.dispose();
                }
                if (id >= 2000000 && id < 3000000) {

                    ClientePJ cliente = new ClientePJ(grid) {
                        @Override
                        public void retornoCliente(String nome, String obs, int idClientePF, String cpf, String enderecoCliente, String email, String telefone, boolean clienteAtacado) {
                            InformarCliente.this.setarCliente(nome, obs, idClientePF, cpf, enderecoCliente, email, telefone, clienteAtacado);
                        }

                    };
                    cliente.altCadastro(id);
                    this.dispose();
                }
                if (id >= 3000000 && id < 4000000) {
                    Fornecedor fornecedor = new Fornecedor(grid) {
                        @Override
                        public void retornoCliente(String nome, String obs, int idClientePF, String cpf, String enderecoCliente, String email, String telefone, boolean clienteAtacado) {
                            InformarCliente.this.setarCliente(nome, obs, idClientePF, cpf, enderecoCliente, email, telefone, clienteAtacado);
                        }

                    };
                    // Unlike the PF and PJ branches, the picker stays open after the supplier form
                    // is opened.
                    fornecedor.altCadastro(id);

                }
            } catch (NumberFormatException | SecurityException e) {

            }
        } else {
            // Without permission a restriction dialog is shown and no form opens.
            new MeuJDialogo(this, "Restrição", "Acesso bloqueado pelo administrador!");
        }
    }

    private void jMenuItemEditarActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItemEditarActionPerformed
        try {

            // Edit from the popup item by click; an SQLException is shown in a dialog.
            editar();
        } catch (SQLException e) {
            JOptionPane.showMessageDialog(this, e.getMessage());
        }

    }//GEN-LAST:event_jMenuItemEditarActionPerformed

    private void jMenuItemEditarKeyPressed(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_jMenuItemEditarKeyPressed
        // Same edit path when Enter is pressed on the menu item.
        if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
            try {
                editar();
            } catch (SQLException e) {
                JOptionPane.showMessageDialog(this, e.getMessage());
            }
        }
    }//GEN-LAST:event_jMenuItemEditarKeyPressed

    private void txNomeKeyPressed(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_txNomeKeyPressed
    }//GEN-LAST:event_txNomeKeyPressed

    /**
     * Opens an empty PF form whose retornoCliente passes the new customer to setarCliente,
     * disables the parent and disposes this window directly, so aposFechar is not called here.
     */
    private void novoCliente() {
        if (Permissao.isPermCliente()) {
            new ClientePF(grid) {

                @Override
                public void retornoCliente(String nome, String obs, int idClientePF, String cpf, String enderecoCliente, String email, String telefone, boolean clienteAtacado) {
                    InformarCliente.this.setarCliente(nome, obs, idClientePF, cpf, enderecoCliente, email, telefone, clienteAtacado);
                }
            };
            grid.setEnabled(false);
            this.dispose();
        } else {
            new MeuJDialogo(this, "Restrição", "Acesso bloqueado pelo administrador!");
        }
    }

    /**
     * Opens the supplier form; here the parent is not disabled and this window stays open.
     */
    private void novoFornecedorPJ() {
        if (Permissao.isPermCliente()) {
            new Fornecedor(grid) {

                @Override
                public void retornoCliente(String nome, String obs, int idClientePF, String cpf, String enderecoCliente, String email, String telefone, boolean clienteAtacado) {
                    InformarCliente.this.setarCliente(nome, obs, idClientePF, cpf, enderecoCliente, email, telefone, clienteAtacado);
                }
            };
        } else {
            new MeuJDialogo(this, "Restrição", "Acesso bloqueado pelo administrador!");
        }

    }

    /**
     * Same flow as novoCliente but with the PJ form: the parent is disabled and this window is
     * disposed without fechar.
     */
    private void novoClientePJ() throws SQLException {

        if (Permissao.isPermCliente()) {
            new ClientePJ(grid) {
                @Override
                public void retornoCliente(String nome, String obs, int idClientePF, String cpf, String enderecoCliente, String email, String telefone, boolean clienteAtacado) {
                    InformarCliente.this.setarCliente(nome, obs, idClientePF, cpf, enderecoCliente, email, telefone, clienteAtacado);
                }
            };
            grid.setEnabled(false);
            this.dispose();
        } else {
            new MeuJDialogo(this, "Restrição", "Acesso bloqueado pelo administrador!");
        }

    }

    /**
     * Removes the sorter first so view and model row indices match while carregarTabela writes
     * through jTabela.setValueAt; the loop then removes row 0 once for each existing row.
     */
    private void limparTabela() {
        jTabela.setRowSorter(null);
        linha = 0;
        DefaultTableModel model = (DefaultTableModel) jTabela.getModel();
        if (model.getRowCount() > 0) {
            for (int i = model.getRowCount(); i > 0; i--) {
                model.removeRow(0);
            }
        }
    }

    /**
     * Fills the table from the sources selected by pesquisarpor, keeping only status = 1 rows:
     * ClIENTE loads PF then PJ, FORNECEDOR loads suppliers, and CLIENTE_FORNECEDOR loads all three
     * in that order.
     */
    private void carregarTabela() {
        limparTabela();
        try (ConexaoBD cx = new ConexaoBD()) {
            if (pesquisarpor.equals(InformarCliente.Pesquisa.ClIENTE) || pesquisarpor.equals(InformarCliente.Pesquisa.CLIENTE_FORNECEDOR)) {
                cx.codSQLExepion("select * from tbl_clientePF where status = 1 order by nome");
                while (cx.rs.next()) {
                    String campo0 = cx.rs.getString("id_clientePF");
                    String campo1 = cx.rs.getString("nome");
                    String campo2 = cx.rs.getString("cpf");
                    String campo3 = cx.rs.getString("tel1");
                    String campo4 = cx.rs.getString("tel2");

                    DefaultTableModel model = (DefaultTableModel) jTabela.getModel();
                    // An empty array still adds a full row, because DefaultTableModel pads it with
                    // nulls to the five columns, which setValueAt then fills at index linha.
                    Object[] obj = new Object[0];
                    model.addRow(obj);
                    jTabela.setValueAt(campo0, linha, 0);
                    jTabela.setValueAt(campo1, linha, 1);
                    jTabela.setValueAt(campo2, linha, 2);
                    jTabela.setValueAt(campo3, linha, 3);
                    jTabela.setValueAt(campo4, linha, 4);
                    linha++;
                }
                cx.codSQLExepion("select * from tbl_clientePJ where status = 1 order by fantasia");
                while (cx.rs.next()) {
                    String campo0 = cx.rs.getString("id_clientePJ");
                    String campo1 = cx.rs.getString("fantasia");
                    String campo2 = cx.rs.getString("cnpj");
                    String campo3 = cx.rs.getString("tel1");
                    String campo4 = cx.rs.getString("tel2");

                    DefaultTableModel model = (DefaultTableModel) jTabela.getModel();
                    Object[] obj = new Object[0];
                    model.addRow(obj);
                    jTabela.setValueAt(campo0, linha, 0);
                    jTabela.setValueAt(campo1, linha, 1);
                    jTabela.setValueAt(campo2, linha, 2);
                    jTabela.setValueAt(campo3, linha, 3);
                    jTabela.setValueAt(campo4, linha, 4);
                    linha++;
                }
            }
            if (pesquisarpor.equals(InformarCliente.Pesquisa.CLIENTE_FORNECEDOR) || pesquisarpor.equals(InformarCliente.Pesquisa.FORNECEDOR)) {
                // One supplier id is left out by the query's <> condition.
                cx.codSQLExepion("select * from tbl_fornecedorpj where status = 1 and id_fornecedorpj <> 300000 order by fantasia");
                while (cx.rs.next()) {
                    String campo0 = cx.rs.getString("id_fornecedorpj");
                    String campo1 = cx.rs.getString("fantasia");
                    String campo2 = cx.rs.getString("cnpj");
                    String campo3 = cx.rs.getString("tel1");
                    String campo4 = cx.rs.getString("tel2");

                    DefaultTableModel model = (DefaultTableModel) jTabela.getModel();
                    Object[] obj = new Object[0];
                    model.addRow(obj);
                    jTabela.setValueAt(campo0, linha, 0);
                    jTabela.setValueAt(campo1, linha, 1);
                    jTabela.setValueAt(campo2, linha, 2);
                    jTabela.setValueAt(campo3, linha, 3);
                    jTabela.setValueAt(campo4, linha, 4);
                    linha++;
                }

            }

            // linha now equals the number of rows added across all the queries.
            txItens.setText(linha + " Itens");
            // Column 0 keeps the id in the model for abrir, editar and the Maps item, but it is
            // shrunk to zero width so it is not seen.
            jTabela.getColumnModel().getColumn(0).setMaxWidth(0);
            jTabela.getColumnModel().getColumn(0).setMinWidth(0);
            jTabela.getTableHeader().getColumnModel().getColumn(0).setMaxWidth(0);
            jTabela.getTableHeader().getColumnModel().getColumn(0).setMinWidth(0);

            jTabela.getColumnModel().getColumn(2).setMaxWidth(220);
            jTabela.getColumnModel().getColumn(2).setMinWidth(220);
            jTabela.getTableHeader().getColumnModel().getColumn(2).setMaxWidth(0);
            jTabela.getTableHeader().getColumnModel().getColumn(2).setMinWidth(0);

        } catch (Exception e) {
            // Database errors are shown; rows added before the failure remain in the table.
            JOptionPane.showMessageDialog(this, e.getMessage());
        }
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton bPF;
    /**
     * Não Informar button.
     */
    private javax.swing.JButton jButton3;
    /**
     * Novo PJ button, which opens the supplier form in FORNECEDOR mode.
     */
    private javax.swing.JButton jButton4;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JMenuItem jMenuItemEditar;
    private javax.swing.JMenuItem jMenuItemGoogleMaps;
    private javax.swing.JMenuItem jMenuItemWhatsApp;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPopupMenu jPopupMenu1;
    private javax.swing.JScrollPane jScrollPane1;
    /**
     * Columns: hidden id, name or trade name, CPF or CNPJ, and two phones; abrir, editar and the
     * menu items read the row given by getSelectedRow.
     */
    private javax.swing.JTable jTabela;
    /**
     * Shows the visible row count, set after loading and after each filter change.
     */
    private javax.swing.JLabel txItens;
    /**
     * Search field: each key release re-filters jTabela, and Enter moves focus to the table.
     */
    private javax.swing.JTextField txNome;
    // End of variables declaration//GEN-END:variables

    public static enum Pesquisa {

        /**
         * ClIENTE lists PF and PJ customers, FORNECEDOR lists suppliers and hides Novo PF, and
         * CLIENTE_FORNECEDOR lists both.
         */
        FORNECEDOR, ClIENTE, CLIENTE_FORNECEDOR

    }
}
