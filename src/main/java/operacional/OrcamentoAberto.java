/*
 * Swing window listing tbl_pedido rows with status 1, letting the user filter them, open one into
 * the PDV, print it, email it, show it as PDF, or set it to status 5. The constructor builds
 * components in initComponents, loads up to quantidade rows into the shared table model through
 * carregarTabela, binds Esc and F1, and sizes the columns. The two text fields each install a
 * fresh TableRowSorter on every key release. Every action reads column 0 of the selected view row
 * as id_pedido. Opening and deleting check Permissao first and otherwise defer to a loginESenha
 * callback, and every exit goes through fechar so the main window is re-enabled.
 */
package operacional;

import ajuste.email.service.EnviarEmailOrcamentoService;

import norvotor.ui.metodos.FormatGeral;

import conexao.ConexaoBD;

import core.model.JanelaPrincipalContext;
import core.model.SegmentoRegra;
import core.model.SessaoAplicacao;
import core.model.TipoRamoAtividade;
import core.permissao.Modulos;
import core.permissao.ParametrosImpressora;
import core.permissao.Permissao;

import impressao.pdv.ImprimindoOrcamento;

import java.awt.Color;
import java.awt.Font;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.Label;
import java.awt.Point;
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
import java.net.URL;
import java.util.regex.PatternSyntaxException;

import javax.mail.MessagingException;
import javax.swing.AbstractAction;
import javax.swing.GroupLayout;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.LayoutStyle;
import javax.swing.RowFilter;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

/**
 * model aliases the table's DefaultTableModel, so carregarTabela and the filters work on the same
 * rows. quantidade holds the row LIMIT for the next load.
 */
public class OrcamentoAberto extends JFrame {

    private final DefaultTableModel model;
    private int quantidade;

    /**
     * Creating an instance shows the window, because the constructor ends with setVisible(true),
     * so callers do not show it themselves.
     */
    public OrcamentoAberto() {
        // initComponents must run first because it creates tabela, whose model is cast below.
        // quantidade must be set before carregarTabela, since it becomes the query LIMIT.
        initComponents();
        quantidade = 250;
        model = (DefaultTableModel) tabela.getModel();

        // Replaces the title set in initComponents.
        setTitle(usaComanda() ? "Comanda em aberto" : "Orçamento");
        // The window uses DO_NOTHING_ON_CLOSE (set in initComponents), so closing goes through
        // fechar and the main window is re-enabled and refocused, as with Esc.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                fechar();
            }
        });

        // The window icon is read from a classpath resource under /imagens.
        URL url = getClass().getResource("/imagens/icone da janela.png");
        Image iconeTitulo = Toolkit.getDefaultToolkit().getImage(url);
        setIconImage(iconeTitulo);

        // This replaces the fixed location set in initComponents. Swing centers the window on
        // screen when the main window reference is null.
        setLocationRelativeTo(JanelaPrincipalContext.getJanelaPrincipal());

        carregarTabela();
        // atalho binds Esc and F1 on the root pane, so they work as soon as the window shows.
        atalho();
        // The Enviar Welvivio menu item is hidden unless Modulos.isWELVIVIO() is true.
        jMenuItemEviarWelvivio.setVisible(Modulos.isWELVIVIO());

        // Indexes here are view columns. They equal model columns because column reordering is
        // turned off in initComponents.
        TableColumnModel colunaModelo = tabela.getColumnModel();

        // Número Pedido is kept between 5 and 150 pixels wide, preferring 130.
        colunaModelo.getColumn(0).setMinWidth(5);
        colunaModelo.getColumn(0).setPreferredWidth(130);
        colunaModelo.getColumn(0).setMaxWidth(150);

        // The Comanda column is hidden by forcing all its widths to 0. It stays in the model, so
        // the column indexes used elsewhere do not change.
        if (!mostraColunaComanda()) {
            colunaModelo.getColumn(1).setMinWidth(0);
            colunaModelo.getColumn(1).setPreferredWidth(0);
            colunaModelo.getColumn(1).setMaxWidth(0);
        } else {
            colunaModelo.getColumn(1).setMinWidth(5);
            colunaModelo.getColumn(1).setPreferredWidth(50);
            colunaModelo.getColumn(1).setMaxWidth(150);
        }
        // Column 4 (Cliente) has no width limits set and takes the width the other columns leave.
        colunaModelo.getColumn(2).setMinWidth(100);
        colunaModelo.getColumn(2).setPreferredWidth(120);
        colunaModelo.getColumn(2).setMaxWidth(150);

        // Valor may shrink to 10 pixels and grow to 150, preferring 120.
        colunaModelo.getColumn(3).setMinWidth(10);
        colunaModelo.getColumn(3).setPreferredWidth(120);
        colunaModelo.getColumn(3).setMaxWidth(150);

        // CPF/CNPJ prefers 150 pixels and is capped at 170.
        colunaModelo.getColumn(5).setMinWidth(10);
        colunaModelo.getColumn(5).setPreferredWidth(150);
        colunaModelo.getColumn(5).setMaxWidth(170);

        setVisible(true);
        // Focus is requested after setVisible, since a component that is not showing cannot take
        // focus.
        txNumPed.requestFocus();
    }

    /**
     * Reads OperacionalContext.tipoRamoAtividade on each call; the constructor uses it only to
     * pick the title.
     */
    private boolean usaComanda() {
        return SegmentoRegra.usaComanda(OperacionalContext.tipoRamoAtividade);
    }

    /**
     * Unlike usaComanda, this also shows the column for TipoRamoAtividade.OUTRO.
     */
    private boolean mostraColunaComanda() {
        // The type is read once into tipo, so both checks see the same value.
        TipoRamoAtividade tipo = OperacionalContext.tipoRamoAtividade;
        return SegmentoRegra.usaComanda(tipo)
                || tipo == TipoRamoAtividade.OUTRO;
    }

    /**
     * Every exit (Esc, window close, opening an order, deleting all) goes through here, so the
     * main window is re-enabled and refocused.
     */
    private void fechar() {
        // dispose releases the frame first; re-enabling and focusing the main window afterwards
        // hands control back to it.
        dispose();
        JanelaPrincipalContext.setEnabled(true);
        JanelaPrincipalContext.requestFocus();
    }

    /**
     * Each binding pairs an InputMap entry with an ActionMap entry under the same key string. The
     * strings evento1 and evento2 only have to match each other.
     */
    private void atalho() {

        // WHEN_IN_FOCUSED_WINDOW makes Esc and F1 work whichever component inside the window has
        // focus, including the text fields and the table.
        getRootPane()
                .getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "evento1");

        getRootPane()
                .getActionMap().put("evento1", new AbstractAction() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        fechar();
                    }
                });

        getRootPane()
                .getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0), "evento2");

        getRootPane()
                .getActionMap().put("evento2", new AbstractAction() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        mais();
                    }
                });

    }

    private void mais() {
        // showInputDialog returns null on cancel, which Integer.valueOf rejects. A value of 0 is
        // accepted and, as LIMIT 0, loads no rows.
        String quant = JOptionPane.showInputDialog(this, "Informe a quantidade de registros.");
        try {
            // A cancelled or non-numeric answer throws before quantidade is assigned, so the limit
            // and the table stay as they were.
            quantidade = Integer.valueOf(quant);
            carregarTabela();
        } catch (Exception e) {
        }
    }

    /**
     * Creates every component, wires each listener to a handler method, sets the frame properties
     * and builds the GroupLayout. It must run before any code touches tabela, txNumPed or the menu
     * items.
     */
    private void initComponents() {
        jPopupMenu1 = new JPopupMenu();
        jMenuItem1 = new JMenuItem();
        jMenuItemEviarWelvivio = new JMenuItem();
        jMenuItem2 = new JMenuItem();
        jMenuItem3 = new JMenuItem();
        jMenuItem4 = new JMenuItem();
        jMenuItem5 = new JMenuItem();
        jMenuItem6 = new JMenuItem();
        jScrollPane1 = new JScrollPane();
        tabela = new JTable();
        jLabel1 = new JLabel();
        txNumPed = new JTextField();
        jLabel2 = new JLabel();
        txCliente = new JTextField();
        jRegistros = new JLabel();
        label2 = new Label();

        jMenuItem1.setText("Abrir");
        jMenuItem1.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jMenuItem1ActionPerformed(evt);
            }
        });
        jPopupMenu1.add(jMenuItem1);

        jMenuItemEviarWelvivio.setText("Enviar Welvivio");
        jMenuItemEviarWelvivio.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jMenuItemEviarWelvivioActionPerformed(evt);
            }
        });
        jPopupMenu1.add(jMenuItemEviarWelvivio);

        jMenuItem2.setText("Deletar Orçamento");
        jMenuItem2.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jMenuItem2ActionPerformed(evt);
            }
        });
        jPopupMenu1.add(jMenuItem2);

        jMenuItem3.setText("Deletar todos orçamentos");
        jMenuItem3.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jMenuItem3ActionPerformed(evt);
            }
        });
        jPopupMenu1.add(jMenuItem3);

        jMenuItem4.setText("Imprimir");
        jMenuItem4.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jMenuItem4ActionPerformed(evt);
            }
        });
        jPopupMenu1.add(jMenuItem4);

        jMenuItem5.setText("Enviar por email");
        jMenuItem5.setToolTipText("");
        jMenuItem5.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jMenuItem5ActionPerformed(evt);
            }
        });
        jPopupMenu1.add(jMenuItem5);

        jMenuItem6.setText("Abrir PDF");
        jMenuItem6.setToolTipText("");
        jMenuItem6.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jMenuItem6ActionPerformed(evt);
            }
        });
        jPopupMenu1.add(jMenuItem6);

        // With DO_NOTHING_ON_CLOSE the close button does nothing by itself; the window listener
        // added in the constructor calls fechar.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle("Orçamentos");
        // This position is only a start value, since the constructor later places the window
        // relative to the main window.
        setLocation(new Point(250, 100));
        setResizable(false);
        addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent evt) {
                formFocusLost(evt);
            }
        });

        // The six model columns, in order, are the indexes used everywhere else: 0 id_pedido, 1
        // mesa, 2 date and time, 3 formatted value, 4 client name, 5 CPF/CNPJ.
        tabela.setModel(new DefaultTableModel(
                new Object[][]{

                },
                new String[]{
                    "Número Pedido", "Comanda", "Data", "Valor", "Cliente", "CPF/CNPJ"
                }
        ) {
            // Only the Comanda column is editable in the table.
            boolean[] canEdit = new boolean[]{
                false, true, false, false, false, false
            };

            @Override
            public boolean isCellEditable(int rowIndex, int columnIndex) {
                // canEdit is indexed by model column, so only index 1 returns true.
                return canEdit[columnIndex];
            }
        });
        // Right-clicking opens this popup, and tabelaMousePressed has already moved the selection
        // to the clicked row.
        tabela.setComponentPopupMenu(jPopupMenu1);
        // Disabling header drag keeps view column indexes equal to model indexes, which the width
        // settings and the getValueAt calls on column 0 depend on.
        tabela.getTableHeader().setReorderingAllowed(false);
        // mouseClicked handles the double click that opens an order; mousePressed handles row and
        // column selection.
        tabela.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                tabelaMouseClicked(evt);
            }

            @Override
            public void mousePressed(MouseEvent evt) {
                tabelaMousePressed(evt);
            }
        });
        // keyPressed on the table handles Enter to open the selected order.
        tabela.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent evt) {
                tabelaKeyPressed(evt);
            }
        });
        jScrollPane1.setViewportView(tabela);

        jLabel1.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        jLabel1.setText("Número Pedido");

        // keyReleased is used so the field's text already includes the key just typed when the
        // filter runs.
        txNumPed.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent evt) {
                txNumPedKeyReleased(evt);
            }
        });

        jLabel2.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        jLabel2.setText("Cliente");

        txCliente.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent evt) {
                txClienteKeyReleased(evt);
            }
        });

        jRegistros.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        // This is a placeholder count that carregarTabela replaces after each load.
        jRegistros.setText("0 registro");

        label2.setFont(new Font("Dialog", 1, 12)); // NOI18N
        label2.setForeground(new Color(0, 0, 0));
        label2.setName(""); // NOI18N
        // label2 is an AWT Label showing the F1 and Esc hints.
        label2.setText("<F1> Clique aqui para mais registros  /<Esc> Sair");

        // Horizontally the table spans at least 770 pixels, with the filter row and footer row
        // under the same margins. Vertically the filter row sits above a table 305 pixels high,
        // with the count and hint label below it.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup().addContainerGap()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addComponent(jScrollPane1, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 770, Short.MAX_VALUE)
                                .addGroup(layout.createSequentialGroup().addComponent(jLabel1).addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED).addComponent(txNumPed, GroupLayout.PREFERRED_SIZE, 125, GroupLayout.PREFERRED_SIZE).addGap(34, 34, 34).addComponent(jLabel2).addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED).addComponent(txCliente))
                                .addGroup(layout.createSequentialGroup().addComponent(jRegistros).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addComponent(label2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
                        .addContainerGap())
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                .addComponent(jLabel1)
                                .addComponent(txNumPed, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addComponent(jLabel2)
                                .addComponent(txCliente, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, 305, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addGroup(layout.createSequentialGroup()
                                        .addComponent(jRegistros)
                                        .addContainerGap())
                                .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                        .addGap(0, 0, Short.MAX_VALUE)
                                        .addComponent(label2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))))
        );

        // pack sizes the frame to the preferred sizes from the layout, and the frame is not
        // resizable afterwards.
        pack();
    }

    private void tabelaMouseClicked(MouseEvent evt) {
        // Only a left-button double click opens the order.
        if (evt.getButton() == MouseEvent.BUTTON1 && evt.getClickCount() == 2 && !evt.isConsumed()) {
            evt.consume();//consumir o evento para não chamar 2 vezes 
            abrir();
        }
    }

    /**
     * Steps run in this order: reset the PDV sale, read the selected id, pass it to the order
     * callback, then close this window.
     */
    private void abrirPedido() {

        //resetando a operação correnta no PDV
        OperacionalContext.resetVendaRapidaCallback.run();

        // Column 0 holds id_pedido as text. getValueAt takes a view row, which keeps the right
        // order selected while a filter is active.
        int idOrçamento = Integer.valueOf("" + tabela.getValueAt(tabela.getSelectedRow(), 0));

        // infPedidoCallback receives the order id, a label prefix and a flag.
        OperacionalContext.infPedidoCallback.setar(idOrçamento, "Orçamento n. ", true);//abrindo pedido

        fechar();
    }

    /**
     * When Permissao.isPermVender() is true, shows the message and opens the order at once.
     * Otherwise the order opens only after loginESenha calls autorizado.
     */
    private void abrir() {

        if (Permissao.isPermVender()) {
            JOptionPane.showMessageDialog(this, "Orçamento aberto para edição");
            abrirPedido();

        } else {//bloqueando a tela para solicitar permissão

            // The window stays disabled while loginESenha asks for credentials, so the table
            // cannot be used until that prompt responds.
            setEnabled(false);
            new loginESenha(this, "", 43) {
                @Override
                public void autorizado(String idResponsavel, String id) {
                    // Inside the anonymous class this is the loginESenha instance, so the message
                    // is shown over it rather than over the frame.
                    JOptionPane.showMessageDialog(this, "Orçamento aberto para edição");
                    abrirPedido();
                }

                @Override
                public void cancelar() {

                }

            };
        }
    }

    /**
     * Exceptions raised while opening are written to standard error instead of shown in a dialog.
     */
    private void tabelaKeyPressed(KeyEvent evt) {
        try {
            if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
                // Enter on the table opens the selected order, the same as a double click or the
                // Abrir menu item.
                abrir();
            }
        } catch (Exception e) {
            System.err.println(e);
        }
    }

    private void formFocusLost(FocusEvent evt) {
    }

    private void tabelaMousePressed(MouseEvent evt) {
        // columnAtPoint and rowAtPoint return -1 when the press falls outside any cell; the column
        // is selected only for a press inside a cell.
        int col = tabela.columnAtPoint(evt.getPoint());
        int row = tabela.rowAtPoint(evt.getPoint());
        if (col != -1 && row != -1) {
            tabela.setColumnSelectionInterval(col, col);
        }
        // Selects the row under the pointer on any press, including the right button, so popup
        // actions that read getSelectedRow act on the clicked row.
        tabela.setRowSelectionInterval(row, row);
    }

    private void jMenuItem2ActionPerformed(ActionEvent evt) {
        deletarOrcamento();
    }

    private void jMenuItem3ActionPerformed(ActionEvent evt) {
        deletarTodosOrçamentos();
    }

    private void jMenuItem1ActionPerformed(ActionEvent evt) {
        abrir();
    }

    /**
     * Clearing txCliente, replacing the sorter and filtering run on every key release, including
     * navigation keys.
     */
    private void txNumPedKeyReleased(KeyEvent evt) {
        txCliente.setText("");
        DefaultTableModel tabela_clientes = (DefaultTableModel) tabela.getModel();
        // A new sorter on every key release drops any filter set from the other field. Clearing
        // txCliente above keeps the two fields from seeming to filter together.
        TableRowSorter<TableModel> sorter = new TableRowSorter<>(tabela_clientes);
        tabela.setRowSorter(sorter);

        String text = txNumPed.getText().toUpperCase();
        if (text.length() == 0) {
            sorter.setRowFilter(null);
        } else {
            try {
                // regexFilter uses find, so the text may match anywhere in Número Pedido or
                // Comanda: typing 12 keeps 512 and 1203. The text is upper-cased and matching is
                // case-sensitive. An invalid pattern, such as an unclosed parenthesis, leaves the
                // new sorter without a filter, so all rows show.
                sorter.setRowFilter(RowFilter.regexFilter(text, 0, 1));
            } catch (PatternSyntaxException pse) {
                System.err.println("Erro");
            }
        }

        // Enter moves focus to the table after filtering, so a second Enter there opens the
        // selected order through tabelaKeyPressed.
        if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
            tabela.requestFocus();
        }

    }

    private void txClienteKeyReleased(KeyEvent evt) {
        // Clearing txNumPed mirrors the order-number field, so only one filter text is shown at a
        // time.
        txNumPed.setText("");
        DefaultTableModel tabela_clientes = (DefaultTableModel) tabela.getModel();
        TableRowSorter<TableModel> sorter = new TableRowSorter<>(tabela_clientes);
        tabela.setRowSorter(sorter);

        String text = txCliente.getText().toUpperCase();
        if (text.length() == 0) {
            sorter.setRowFilter(null);
        } else {
            try {
                // Same rule as the order-number filter, applied to Cliente and CPF/CNPJ (model
                // columns 4 and 5). Because the typed text is upper-cased, a name stored in lower
                // case is not matched.
                sorter.setRowFilter(RowFilter.regexFilter(text, 4, 5));
            } catch (PatternSyntaxException pse) {
                System.err.println("Erro");
            }
        }

        if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
            tabela.requestFocus();
        }
    }

    /**
     * Reads the stored xml of the selected order and prints it. When no row matches, an empty
     * string is passed to ImprimindoOrcamento.
     */
    private void jMenuItem4ActionPerformed(ActionEvent evt) {

        try (ConexaoBD cx = new ConexaoBD()) {

            // The id comes from column 0 of the selected view row, so a filtered table still
            // prints the row the user sees selected.
            String idOrçamento = String.valueOf(tabela.getValueAt(tabela.getSelectedRow(), 0));

            String xmlImpressao = "";

            cx.codSQLExepion("select xml from tbl_pedido where id_pedido = " + idOrçamento);

            if (cx.rs.next()) {
                xmlImpressao = cx.rs.getString("xml");
            }

            // When ParametrosImpressora.isRapida1() is true, the one-argument constructor is used;
            // otherwise the frame and the title ORÇAMENTO are passed as well.
            if (ParametrosImpressora.isRapida1()) {
                new ImprimindoOrcamento(xmlImpressao);
            } else {
                new ImprimindoOrcamento(this, xmlImpressao, "ORÇAMENTO");
            }

        } catch (Exception e) {
            // Any failure, from opening the connection to printing, is shown as a dialog with the
            // exception message.
            JOptionPane.showMessageDialog(this, e.getMessage());
        }
    }

    /**
     * Loads the same xml as Imprimir, builds ImprimindoOrcamento with false, then asks for the
     * recipient and sends through EnviarEmailOrcamentoService.
     */
    private void jMenuItem5ActionPerformed(ActionEvent evt) {
        try (ConexaoBD cx = new ConexaoBD()) {

            String idOrçamento = String.valueOf(tabela.getValueAt(tabela.getSelectedRow(), 0));

            String xmlImpressao = "";

            cx.codSQLExepion("select xml from tbl_pedido where id_pedido = " + idOrçamento);

            if (cx.rs.next()) {
                xmlImpressao = cx.rs.getString("xml");
            }

            // The flag here is false; the Abrir PDF action passes true.
            new ImprimindoOrcamento(xmlImpressao, false);
            String email = "";

            try {
                // The prompt starts empty, because email is still the empty string at this point.
                email = JOptionPane.showInputDialog(this, "E-mail do destinatário ", email.toLowerCase().trim());
                if (email != null) {
                    if (email.length() > 5) {
                        // The attachment name is passed as "Orcamento.pdf".
                        new EnviarEmailOrcamentoService(email, "Orcamento.pdf");
                        // The success message appears once the service constructor returns without
                        // throwing.
                        JOptionPane.showMessageDialog(this, "E-mail enviado com sucesso");

                    } else {
                        JOptionPane.showMessageDialog(this, "E-mail não enviado");
                    }
                }
            } catch (HeadlessException | MessagingException e) {
                // HeadlessException and MessagingException are reported with the ERRO53 prefix.
                // Other exceptions reach the outer handler, which shows only the message.
                JOptionPane.showMessageDialog(this, "ERRO53: " + e.getMessage());
            }

        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, e.getMessage());

        }
    }

    /**
     * Does the same xml lookup as Imprimir, then builds ImprimindoOrcamento with true.
     */
    private void jMenuItem6ActionPerformed(ActionEvent evt) {
        try (ConexaoBD cx = new ConexaoBD()) {

            String idOrçamento = String.valueOf(tabela.getValueAt(tabela.getSelectedRow(), 0));

            String xmlImpressao = "";

            cx.codSQLExepion("select xml from tbl_pedido where id_pedido = " + idOrçamento);

            if (cx.rs.next()) {
                xmlImpressao = cx.rs.getString("xml");
            }

            new ImprimindoOrcamento(xmlImpressao, true);

        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, e.getMessage());

        }
    }

    private void jMenuItemEviarWelvivioActionPerformed(ActionEvent evt) {
    }

    /**
     * The permission check happens only after the user confirms, so a refusal never asks for
     * credentials.
     */
    private void deletarOrcamento() {
        int ok = JOptionPane.showConfirmDialog(this, "Certeza que deseja deletar este registro?");

        // 0 is JOptionPane.YES_OPTION. No, Cancel and closing the dialog all do nothing.
        if (0 == ok) {

            if (Permissao.isPermDeletarPedidoAbertoPDV()) {
                // The deleter recorded is the logged-in employee here, or the authorizing user's
                // idResponsavel when permission had to be granted.
                deletarOrcamentoBD(SessaoAplicacao.idFuncionario);
            } else { //bloqueando a tela para solicitar permissão

                // The frame is disabled while credentials are requested, as in abrir.
                setEnabled(false);

                // loginESenha gets the logged-in employee id and 45. The id recorded on the order
                // is the idResponsavel passed to autorizado.
                new loginESenha(this, SessaoAplicacao.idFuncionario, 45) {
                    @Override
                    public void autorizado(String idResponsavel, String id) {
                        deletarOrcamentoBD(idResponsavel);
                    }

                    @Override
                    public void cancelar() {
                    }
                };

            }
        }
    }

    /**
     * Needs two confirmations, the yes/no dialog and the typed phrase, before permission is even
     * checked.
     */
    private void deletarTodosOrçamentos() {
        int ok = JOptionPane.showConfirmDialog(this, "Certeza que deseja deletar todos registros?");

        if (0 == ok) {
            String x = JOptionPane.showInputDialog(this, "Para confirmar o comando escreva \"DELETAR TUDO\".");

            if (x == null) {
                x = "";
            }

            // Leading and trailing spaces and letter case are ignored, so " deletar tudo" is
            // accepted. A cancelled dialog became "" above and falls through to the error message.
            if (x.trim().toUpperCase().equals("DELETAR TUDO")) {
                if (Permissao.isPermDeletarPedidoAbertoPDV()) {
                    // With permission, the logged-in employee is recorded as respdelete.
                    delTodosOrcamentos(SessaoAplicacao.idFuncionario);
                } else { //solicitando permissão

                    // Without permission, loginESenha is created with the same arguments as for a
                    // single delete, and the update waits for autorizado.
                    new loginESenha(this, SessaoAplicacao.idFuncionario, 45) {
                        @Override
                        public void autorizado(String idResponsavel, String id) {
                            delTodosOrcamentos(idResponsavel);
                        }

                        @Override
                        public void cancelar() {
                        }

                    };

                }

            } else {
                JOptionPane.showMessageDialog(this, "ERRO, palavra de confirmação não informada.");
            }

        }
    }

    /**
     * fechar runs only if the update did not throw, so on failure the window stays open and shows
     * the error message.
     */
    private void delTodosOrcamentos(String idResp) {
        try (ConexaoBD cx = new ConexaoBD()) {
            // Sets every row with status 1 to status 5 and records idResp, including rows beyond
            // the quantidade shown. Rows are updated, not removed.
            cx.codSQLExepion("update tbl_pedido set status = 5, respdelete = " + idResp + " where status =  1");
            // Closes the window after the bulk update instead of reloading, since the status 1
            // list would be empty.
            fechar();
            // The sale reset runs after the window has closed.
            OperacionalContext.resetVendaRapidaCallback.run();
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, e.getMessage());
        }
    }

    /**
     * The id is read from the selected view row when the update runs. On the loginESenha path, it
     * is the row selected at the moment autorizado is called.
     */
    private void deletarOrcamentoBD(String idRep) {

        try (ConexaoBD cx = new ConexaoBD()) {

            // Status 5 and respdelete mark the selected order instead of removing it. The table is
            // then reloaded, so the order drops out of the status 1 list.
            cx.codSQLExepion("update tbl_pedido set status = 5, respdelete = " + idRep + " where id_pedido = " + tabela.getValueAt(tabela.getSelectedRow(), 0));
            carregarTabela();
            // The PDV sale is reset after the update as well, as in the bulk delete.
            OperacionalContext.resetVendaRapidaCallback.run();
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, e.getMessage());
        }

    }

    private void carregarTabela() {
        // Removing row 0 as many times as the count read up front empties the model. After the
        // loop, linha is reset and reused as the index of each appended row.
        int linha = model.getRowCount();
        for (int i = 0; i < linha; i++) {
            model.removeRow(0);
        }
        linha = 0;

        // The connection is closed by try-with-resources even when the query or a row read fails.
        try (ConexaoBD cx = new ConexaoBD()) {

            // Only orders with status 1 are listed, newest first, capped at quantidade rows (250
            // unless changed with F1). The cliente and cpf columns come from the PF table when
            // id_clientepf > 0, else from the PJ table when id_clientepj > 0, else they are empty.
            // For PJ the name is the fantasia field.
            cx.codSQLExepion("select id_pedido, mesa, TO_CHAR(datahora, 'DD/MM/YYYY HH24:MI') as datahora,valorliq, id_clientepf, id_clientepj , "
                    + "(case when id_clientepf> 0  then (select nome from tbl_clientepf where id_clientepf = tbl_pedido.id_clientepf) when id_clientepj> 0  then (select fantasia from tbl_clientepj where id_clientepj = tbl_pedido.id_clientepj) else '' end) as cliente,"
                    + "(case when id_clientepf> 0  then (select cpf from tbl_clientepf where id_clientepf = tbl_pedido.id_clientepf) when id_clientepj> 0  then (select cnpj from tbl_clientepj  where id_clientepj = tbl_pedido.id_clientepj) else '' end) as cpf "
                    + "  from tbl_pedido where status = 1 order by tbl_pedido.datahora desc LIMIT " + quantidade);

            // If a row read throws partway, rows already added stay in the model. jRegistros keeps
            // its previous text, since the label is set only after the loop.
            while (cx.rs.next()) {
                // An empty array still adds a full row, because DefaultTableModel pads it with
                // nulls up to the column count. That gives the setValueAt calls below cells to
                // fill.
                Object[] obj = new Object[0];
                model.addRow(obj);

                // id_pedido is stored as a String, and abrirPedido turns it back into an int with
                // Integer.valueOf.
                model.setValueAt(cx.rs.getString("id_pedido"), linha, 0);
                model.setValueAt(cx.rs.getString("mesa"), linha, 1);
                model.setValueAt(cx.rs.getString("datahora"), linha, 2);
                // Valor holds the formatted money text, not a number.
                model.setValueAt(FormatGeral.formatDinheiro().format(cx.rs.getBigDecimal("valorliq")), linha, 3);
                // cliente and cpf are '' when the order has neither a PF nor a PJ client, so those
                // cells show blank.
                model.setValueAt(cx.rs.getString("cliente"), linha, 4);
                model.setValueAt(cx.rs.getString("cpf"), linha, 5);

                linha++;
            }
            // Counts the rows loaded from the database, not the rows left visible by a filter.
            jRegistros.setText(linha + " registros");

        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, e.getMessage());
        }

    }

    // Variables declaration - do not modify
    private JLabel jLabel1;
    private JLabel jLabel2;

    /**
     * Popup items wired in initComponents: 1 opens, 2 deletes one, 3 deletes all, 4 prints, 5
     * emails and 6 opens the PDF.
     */
    private JMenuItem jMenuItem1;
    private JMenuItem jMenuItem2;
    private JMenuItem jMenuItem3;
    private JMenuItem jMenuItem4;
    private JMenuItem jMenuItem5;
    private JMenuItem jMenuItem6;
    /**
     * Hidden by the constructor unless the Welvivio module is enabled.
     */
    private JMenuItem jMenuItemEviarWelvivio;
    private JPopupMenu jPopupMenu1;
    /**
     * Shows the number of rows loaded by the last carregarTabela, whatever the filter hides.
     */
    private JLabel jRegistros;
    private JScrollPane jScrollPane1;

    private java.awt.Label label2;
    /**
     * Its model is the DefaultTableModel created in initComponents and kept in model.
     */
    private JTable tabela;
    /**
     * Filters on model columns 4 and 5; typing here clears txNumPed.
     */
    private JTextField txCliente;
    /**
     * Filters on model columns 0 and 1, and receives focus when the window opens.
     */
    private JTextField txNumPed;
    // End of variables declaration

}
