/*
 * Swing window that lists transfer orders with status 1 belonging to every id_ultimate in the same
 * group as WelvivioContext.idSistema, newest update first. The data lives only in the table model:
 * carregarTabela clears it and refills it from the external database. The right-click menu and the
 * Esc, F1 and F5 keys all act on the selected row or reload the table. Deleting marks the order
 * with status 2 and reloads, which drops it from the list because only status 1 is loaded.
 * Printing passes the hidden XML column to WelvivioContext.imprimirPedido.
 */
package welvivio.ultimate;

import norvotor.ui.metodos.Datas;

import conexao.conexaoWelviVio;

import java.awt.Color;
import java.awt.Font;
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

import javax.swing.AbstractAction;
import javax.swing.GroupLayout;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.LayoutStyle;
import javax.swing.WindowConstants;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumnModel;

import welvivio.WelvivioContext;

public class transferenciaWelvivio extends JFrame {

    /**
     * The table's own model, taken once after initComponents; every load, delete and print reads
     * or writes rows through it.
     */
    private final DefaultTableModel model;
    /**
     * Starts at 250 and is replaced by the number typed in mais().
     */
    private int quantidade;

    public transferenciaWelvivio() {
        // Must run first because it creates tabela and the other components that the following
        // steps use.
        initComponents();
        // With DO_NOTHING_ON_CLOSE set in initComponents, closing the window does nothing except
        // through this listener, which disposes the frame.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                fechar();
            }
        });

        URL url = getClass().getResource("/imagens/icone da janela.png");
        Image iconeTitulo = Toolkit.getDefaultToolkit().getImage(url);
        setIconImage(iconeTitulo);
        setLocationRelativeTo(null);
        setAlwaysOnTop(true);

        // The cast holds because initComponents installed an anonymous DefaultTableModel subclass.
        model = (DefaultTableModel) tabela.getModel();
        quantidade = 250;
        carregarTabela();
        atalho();
        // The XML column stays in the model so imprimir can still read index 4. Zeroing the
        // minimum, preferred and maximum widths together hides it and stops the user widening it.
        TableColumnModel colunaModelo = tabela.getColumnModel();

        // oculta a coluna do XML
        colunaModelo.getColumn(4).setMinWidth(0);
        colunaModelo.getColumn(4).setPreferredWidth(0);
        colunaModelo.getColumn(4).setMaxWidth(0);
        // Shown last, so the frame appears already loaded and with the XML column hidden.
        setVisible(true);
    }

    /**
     * The bindings use WHEN_IN_FOCUSED_WINDOW, so Esc closes, F1 asks for a quantity and F5 prints
     * no matter which component has focus.
     */
    private void atalho() {
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "evento1");
        getRootPane().getActionMap().put("evento1", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                fechar();
            }
        });

         getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0), "evento2");
        getRootPane().getActionMap().put("evento2", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                mais();
            }
        });
         getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0), "evento3");
        getRootPane().getActionMap().put("evento3", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                imprimir();
            }
        });
     
        
        
    }

    private void fechar() {
        dispose();
    }

    /**
     * Each removal shifts the remaining rows up, so removing index 0 once per original row empties
     * the model; for 3 rows, row 0 is removed three times.
     */
    private void limparTabela() {

        int linha = model.getRowCount();
        for (int i = 0; i < linha; i++) {
            model.removeRow(0);

        }

    }

    /**
     * Two queries are run. The first collects every id_ultimate in the group of the row whose
     * chave equals idSistema and chains them into an OR clause; ids 4 and 7 give "
     * rel_transferencia.id_ultimate =4 or  rel_transferencia.id_ultimate =7 ". The second uses
     * that clause to fetch status-1 transfers. If the first query returns nothing, the clause
     * stays empty. The connection is closed by try-with-resources.
     */
    private void carregarTabela() {

        try (conexaoWelviVio cx = new conexaoWelviVio();) {

            limparTabela();
            // Indexes the row just added; since the model was just cleared, it equals the row
            // count so far and ends as the total.
            int linha = 0;
            String sql_id_grupo_ultimate = "";
            boolean primeiro = true;
            cx.codSQLExepion("select id_ultimate from rel_ultimate  where id_grupo_ultimate = "
                    + "(select id_grupo_ultimate from rel_ultimate where chave  = '" + WelvivioContext.idSistema + "')");
            while (cx.rs.next()) {

                if (primeiro) {
                    sql_id_grupo_ultimate = sql_id_grupo_ultimate + " rel_transferencia.id_ultimate =" + cx.rs.getString("id_ultimate") + " ";
                    primeiro = false;
                } else {
                    sql_id_grupo_ultimate = sql_id_grupo_ultimate + "or  rel_transferencia.id_ultimate =" + cx.rs.getString("id_ultimate") + " ";

                }

            }

            cx.codSQLExepion("select id_pedido, rel_ultimate.obs, datahora, atualicao, status, xml, valorliq  from rel_transferencia  "
                    + "inner join rel_ultimate on rel_ultimate.id_ultimate = rel_transferencia.id_ultimate  "
                    + "where (" + sql_id_grupo_ultimate + ") and status = 1 order by atualicao desc");
            while (cx.rs.next()) {

                // An empty array still produces a full row, because DefaultTableModel pads new
                // rows with nulls up to the column count; the cells are then filled by index.
                Object[] obj = new Object[]{};
                model.addRow(obj);

                model.setValueAt(cx.rs.getString("id_pedido"), linha, 0);

                // Both timestamps are formatted for display with the formatter supplied by Datas.
                model.setValueAt(Datas.getDataHoraViewV().format(cx.rs.getTimestamp("datahora")), linha, 1);
                model.setValueAt(Datas.getDataHoraViewV().format(cx.rs.getTimestamp("atualicao")), linha, 2);
                model.setValueAt(cx.rs.getString("status"), linha, 3);
                model.setValueAt(cx.rs.getString("xml"), linha, 4);
                model.setValueAt(cx.rs.getString("valorliq"), linha, 5);
                model.setValueAt(cx.rs.getString("obs"), linha, 6);

                linha++;
            }

            // Shows the loaded count, for example 12 rows gives "12 Registros".
            txRegisto.setText(linha + " Registros");
        } catch (Exception e) {
            // Any connection, SQL or formatting error stops the load and is shown to the user;
            // rows added before the error stay in the table.
            JOptionPane.showMessageDialog(this, e.getMessage());
        }
    }

    /**
     * Builds the popup menu, the read-only table, the three labels and the group layout, and wires
     * every listener to the handler methods below.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        jPopupMenu1 = new JPopupMenu();
        jMenuItemImprimir = new JMenuItem();
        jMenuItemDeltarPedido = new JMenuItem();
        jScrollPane1 = new JScrollPane();
        tabela = new JTable();
        label1 = new Label();
        label2 = new Label();
        txRegisto = new Label();

        jMenuItemImprimir.setText("Imprimir Cupom");
        jMenuItemImprimir.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jMenuItemImprimirActionPerformed(evt);
            }
        });
        jPopupMenu1.add(jMenuItemImprimir);

        jMenuItemDeltarPedido.setText("Deletar Registro");
        jMenuItemDeltarPedido.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jMenuItemDeltarPedidoActionPerformed(evt);
            }
        });
        jPopupMenu1.add(jMenuItemDeltarPedido);

        // Closing is left to the window listener added in the constructor.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle("Consultar Pedidos Faturados");
        setLocation(new Point(250, 100));
        setResizable(false);
        addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent evt) {
                formFocusLost(evt);
            }
        });

        tabela.setModel(new DefaultTableModel(
                new Object [][] {

                },
                new String [] {
                        "Número Pedido", "Emissão", "Data", "Status", "XML", "Valor Líquido", "Empresa"
                }
        ) {
            // All seven columns are false, so no cell can be edited in place.
            boolean[] canEdit = new boolean [] {
                false, false, false, false, false, false, false
            };

            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return canEdit [columnIndex];
            }
        });
        // The popup alone would not move the selection; tabelaMousePressed selects the clicked row
        // so that the menu actions, which read getSelectedRow, act on that row.
        tabela.setComponentPopupMenu(jPopupMenu1);
        tabela.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                tabelaMouseClicked(evt);
            }
            public void mousePressed(MouseEvent evt) {
                tabelaMousePressed(evt);
            }
        });
        tabela.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent evt) {
                tabelaKeyPressed(evt);
            }
        });
        jScrollPane1.setViewportView(tabela);

        label1.setName(""); // NOI18N
        label1.setText("Clique com o botão direito sob o pedido para abrir o menu");

        label2.setFont(new Font("Dialog", Font.BOLD, 12));
        label2.setForeground(new Color(0, 204, 0));
        label2.setName(""); // NOI18N
        label2.setText("<F1> Clique aqui para mais registros / <F5> Imprimir / <F6> Cancelar pedido / <Esc> Sair");
        label2.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                label2MouseClicked(evt);
            }
        });

        txRegisto.setFont(new Font("Dialog", Font.BOLD, 12));
        txRegisto.setName(""); // NOI18N
        txRegisto.setText("0 Registros");

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 961, Short.MAX_VALUE)
                                .addGroup(layout.createSequentialGroup()
                                        .addComponent(label1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addGap(0, 0, Short.MAX_VALUE))
                                .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                        .addComponent(txRegisto, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .addComponent(label2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
                        .addContainerGap())
        );
        layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(label1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addGap(2, 2, 2)
                        .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 470, Short.MAX_VALUE)
                        .addGap(2, 2, 2)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                                .addComponent(label2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addComponent(txRegisto, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                        .addGap(2, 2, 2))
        );

        pack();
    }

    private void tabelaMouseClicked(MouseEvent evt) {
    }

    private void tabelaKeyPressed(KeyEvent evt) {
    }

    private void formFocusLost(FocusEvent evt) {
    }

    private void jMenuItemImprimirActionPerformed(ActionEvent evt) {
     imprimir();
    }

    private void tabelaMousePressed(MouseEvent evt) {
        if (evt.getButton() == MouseEvent.BUTTON3) {// 1=left 2=middle 3=right mouse
            // button
            int col = tabela.columnAtPoint(evt.getPoint());
            int row = tabela.rowAtPoint(evt.getPoint());
            // columnAtPoint and rowAtPoint return -1 outside any cell, so a right-click on empty
            // space leaves the current selection unchanged.
            if (col != -1 && row != -1) {
                tabela.setColumnSelectionInterval(col, col);
                tabela.setRowSelectionInterval(row, row);

            }

        }

    }

    private void label2MouseClicked(MouseEvent evt) {
        mais();
    }

    private void jMenuItemDeltarPedidoActionPerformed(ActionEvent evt) {
        deletar();
    }

    /**
     * Reads the order number from column 0 of the selected row. With no selection, getSelectedRow
     * is -1, getValueAt throws, and the message is shown in the dialog. Unlike carregarTabela, the
     * first query matches id_ultimate itself rather than the group, so the OR clause holds only
     * this system's own id. After the update the table is reloaded, and the order drops out
     * because only status 1 is listed.
     */
    private void deletar() {
        try (conexaoWelviVio cxTemp = new conexaoWelviVio()) {
            String sql_id_grupo_ultimate = "";
            String idpedido = (String) model.getValueAt(tabela.getSelectedRow(), 0);
            boolean primeiro = true;
            cxTemp.codSQLExepion("select id_ultimate from rel_ultimate  where id_ultimate = "
                    + "(select id_ultimate from rel_ultimate where chave  = '" + WelvivioContext.idSistema + "')");
            while (cxTemp.rs.next()) {

                if (primeiro) {
                    sql_id_grupo_ultimate = sql_id_grupo_ultimate + " rel_transferencia.id_ultimate =" + cxTemp.rs.getString("id_ultimate") + " ";
                    primeiro = false;
                } else {
                    sql_id_grupo_ultimate = sql_id_grupo_ultimate + "or  rel_transferencia.id_ultimate =" + cxTemp.rs.getString("id_ultimate") + " ";

                }

            }

            // status 2 marca o registro como deletado
            cxTemp.codSQLExepion("update rel_transferencia set status = 2  where id_pedido =" + idpedido + "  and "
                    + "  " + sql_id_grupo_ultimate + "");
            carregarTabela();
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, e.getMessage());
        }
    }

    /**
     * Cancelling returns null and non-numeric text fails in Integer.valueOf; both are caught
     * silently, leaving quantidade and the table unchanged.
     */
    private void mais() {
        String quant = JOptionPane.showInputDialog(this, "Informe a quantidade de registros.");
        try {
            quantidade = Integer.valueOf(quant);
            carregarTabela();

        } catch (Exception e) {
        }
    }

    /**
     * The XML comes from the hidden column 4 and the title from column 0. With no row selected,
     * getSelectedRow is -1 and getValueAt throws, and the exception is not caught here.
     */
    private void imprimir() {
                String xml = (String) model.getValueAt(tabela.getSelectedRow(), 4);
                WelvivioContext.imprimirPedido(this, xml, "PEDIDO: " + model.getValueAt(tabela.getSelectedRow(), 0), 1);
    }

    /**
     * Components created in initComponents and referenced by the handlers above.
     */
    private JMenuItem jMenuItemDeltarPedido;
    private JMenuItem jMenuItemImprimir;
    private JPopupMenu jPopupMenu1;
    private JScrollPane jScrollPane1;
    private Label label1;
    private Label label2;
    private JTable tabela;
    private Label txRegisto;
}
