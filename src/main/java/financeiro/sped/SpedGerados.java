/*
 * Swing window listing the rows of the sped table, newest id first, with a popup menu to export a
 * row's stored text, mark it validated, or delete it. The constructor builds the components, loads
 * the rows, applies the theme, centers on the parent frame, pins column widths and shows itself.
 * Each mouse press on the table sets which menu items are enabled from the selected row's validado
 * flag. Delete and validate write straight to the database and then reload the whole table.
 * Closing disposes this window and re-enables and focuses the parent frame.
 */
package financeiro.sped;

import norvotor.ui.metodos.Datas;
import norvotor.ui.metodos.FabioUtil;
import norvotor.ui.metodos.IconWindows;

import conexao.ConexaoBD;

import financeiro.FinanceiroContext;
import financeiro.sped.util.FuncaoSped;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumnModel;

public class SpedGerados extends javax.swing.JFrame {

    /**
     * Parent frame, used to center this window and re-enabled and focused when it closes.
     */
    private final JFrame grid;
    /**
     * The table's own model, read after initComponents has created tabela; rows are added to and
     * cleared through it.
     */
    private final DefaultTableModel model;

    public SpedGerados(JFrame grid) {
        // Must come first: tabela is null until initComponents runs, so reading its model any
        // earlier would fail.
        initComponents();
        this.grid = grid;
        this.model = (DefaultTableModel) tabela.getModel();
        // The default close operation is DO_NOTHING_ON_CLOSE, so this listener is the only route
        // by which the close button takes effect, through fechar.
        this.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                fechar();
            }
        });
        carregar();
        tema();
        setLocationRelativeTo(grid);
        setColumnTable();
        setVisible(true);
    }

    private void tema() {
        IconWindows.setIconWindows(this);
        jPanel1.setBackground(FinanceiroContext.corInterno);
    }

    /**
     * Setting each minimum equal to its maximum pins columns 0 to 3 at a fixed width; column 4
     * (Texto) has no limits.
     */
    private void setColumnTable() {
        TableColumnModel colunaModelo = tabela.getColumnModel();
        colunaModelo.getColumn(0).setMinWidth(100);
        colunaModelo.getColumn(0).setMaxWidth(100);
        colunaModelo.getColumn(1).setMinWidth(150);
        colunaModelo.getColumn(1).setMaxWidth(150);
        colunaModelo.getColumn(2).setMinWidth(150);
        colunaModelo.getColumn(2).setMaxWidth(150);
        colunaModelo.getColumn(3).setMinWidth(100);
        colunaModelo.getColumn(3).setMaxWidth(100);
    }

    /**
     * Clears the table, then adds one row per sped record in descending id order. It runs at
     * construction and again after each delete or validate. Because the table starts empty, the
     * counter linha always indexes the row just appended. Any failure is only printed to stderr,
     * leaving whatever rows were added before it.
     */
    private void carregar() {
        limparTabela();
        int linha = 0;
        try (Connection cx = new ConexaoBD().conexao_2) {
            PreparedStatement ps = cx.prepareStatement("SELECT * FROM sped ORDER BY id DESC");
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                // Adds a row of empty cells padded to the model's five columns, which the
                // setValueAt calls below then fill by index.
                model.addRow(new Object[]{});
                // The id is stored as a String, which is why the delete and validate handlers
                // parse it back with Integer.parseInt.
                model.setValueAt(rs.getString("id"), linha, 0);
                model.setValueAt(Datas.getDataHoraViewV().format(rs.getTimestamp("data_inicial")), linha, 1);
                model.setValueAt(Datas.getDataHoraViewV().format(rs.getTimestamp("data_final")), linha, 2);
                // Stored as a Boolean to match the column 3 type declared in initComponents;
                // tabelaMousePressed casts it back.
                model.setValueAt(rs.getBoolean("validado"), linha, 3);
                // The full text of the generated file is kept in the hidden-width-free last column
                // and read back by the export action.
                model.setValueAt(rs.getString("arquivo_txt"), linha, 4);

                linha++;
            }
        } catch (Exception e) {
            System.err.println("Erro ao carregar speds " + e.getMessage());
        }
    }

    /**
     * Called only from the windowClosing listener.
     */
    private void fechar() {
        this.dispose();
        grid.setEnabled(true);
        grid.requestFocus();
    }
    @SuppressWarnings("unchecked")
    private void initComponents() {

        jPopupMenu1 = new javax.swing.JPopupMenu();
        jMenuItemExportar = new javax.swing.JMenuItem();
        jMenuItemValidar = new javax.swing.JMenuItem();
        jMenuItemExcluir = new javax.swing.JMenuItem();
        jPanel1 = new javax.swing.JPanel();
        jScrollPane1 = new javax.swing.JScrollPane();
        tabela = new javax.swing.JTable();
        jLabel1 = new javax.swing.JLabel();

        jMenuItemExportar.setText("Exportar");
        jMenuItemExportar.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItemExportarActionPerformed(evt);
            }
        });
        jPopupMenu1.add(jMenuItemExportar);

        jMenuItemValidar.setText("Validar");
        jMenuItemValidar.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItemValidarActionPerformed(evt);
            }
        });
        jPopupMenu1.add(jMenuItemValidar);

        jMenuItemExcluir.setText("Excluir");
        jMenuItemExcluir.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItemExcluirActionPerformed(evt);
            }
        });
        jPopupMenu1.add(jMenuItemExcluir);

        // Closing is handled by the listener added in the constructor, not by Swing itself.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        getContentPane().setLayout(new javax.swing.OverlayLayout(getContentPane()));

        tabela.setModel(new javax.swing.table.DefaultTableModel(
            new Object [][] {

            },
            new String [] {
                "ID", "Data Inicial", "Data Final", "Validado", "Texto"
            }
        ) {
            // Column 3 is typed Boolean, so the table renders validado as a checkbox.
            Class[] types = new Class [] {
                java.lang.Object.class, java.lang.Object.class, java.lang.Object.class, java.lang.Boolean.class, java.lang.Object.class
            };
            // Every cell is read-only; data changes only through the popup menu actions.
            boolean[] canEdit = new boolean [] {
                false, false, false, false, false
            };

            public Class getColumnClass(int columnIndex) {
                return types [columnIndex];
            }

            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return canEdit [columnIndex];
            }
        });
        tabela.setComponentPopupMenu(jPopupMenu1);
        tabela.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mousePressed(java.awt.event.MouseEvent evt) {
                tabelaMousePressed(evt);
            }
        });
        jScrollPane1.setViewportView(tabela);

        jLabel1.setFont(new java.awt.Font("Tahoma", 1, 14)); // NOI18N
        jLabel1.setForeground(new java.awt.Color(255, 255, 255));
        jLabel1.setText("Arquivos Sped Gerados");

        javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addComponent(jLabel1)
                        .addGap(0, 525, Short.MAX_VALUE))
                    .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 686, Short.MAX_VALUE))
                .addContainerGap())
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel1)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 288, Short.MAX_VALUE)
                .addGap(20, 20, 20))
        );

        getContentPane().add(jPanel1);

        pack();
    }

    /**
     * Exports the text held in column 4 of the selected row; nothing happens without a valid
     * selection.
     */
    private void jMenuItemExportarActionPerformed(ActionEvent evt) {
        if (!possuiLinhaSelecionada()) {
            return;
        }

        String arqTxt = tabela.getValueAt(tabela.getSelectedRow(), 4).toString();
        FuncaoSped.exportarArquivo(arqTxt);
    }

    /**
     * Updates the selection for the press and then enables the menu items. With no valid row, all
     * three are disabled. With a validated row, only Exportar is enabled. With an unvalidated row,
     * all three are enabled.
     */
    private void tabelaMousePressed(MouseEvent evt) {
        FabioUtil.SelecionaAoClicarTabela(tabela, evt);
        if (!possuiLinhaSelecionada()) {
            jMenuItemExportar.setEnabled(false);
            jMenuItemExcluir.setEnabled(false);
            jMenuItemValidar.setEnabled(false);
            return;
        }

        jMenuItemExportar.setEnabled(true);
        // Relies on carregar having put a Boolean in column 3 of every row.
        boolean validado = (Boolean) tabela.getValueAt(tabela.getSelectedRow(), 3);
        jMenuItemExcluir.setEnabled(!validado);
        jMenuItemValidar.setEnabled(!validado);
    }

    /**
     * Asks for confirmation, deletes the sped row by id, shows a success message and reloads the
     * table. A "No" answer or a closed dialog does nothing. Errors go only to stderr, with no
     * dialog.
     */
    private void jMenuItemExcluirActionPerformed(ActionEvent evt) {
        if (!possuiLinhaSelecionada()) {
            return;
        }

        int idArq = Integer.parseInt(tabela.getValueAt(tabela.getSelectedRow(), 0).toString());
        int resposta = JOptionPane.showConfirmDialog(this, "Deseja excluir o arquivo referente ao ID " + idArq + "?", "Confirmação", JOptionPane.YES_NO_OPTION);
        if (resposta == JOptionPane.YES_OPTION) {
            try (Connection cx = new ConexaoBD().conexao_2) {
                PreparedStatement ps = cx.prepareStatement("DELETE FROM sped WHERE id = ?");
                ps.setInt(1, idArq);
                ps.execute();
                JOptionPane.showMessageDialog(this, "Deletado com sucesso!");
                carregar();
            } catch (Exception e) {
                System.err.println("Erro ao excluir o sped " + e.getMessage());
            }
        }
    }

    /**
     * Asks for confirmation, sets validado to true for the selected id, and reloads. From the next
     * mouse press on, that row only allows Exportar. Errors go only to stderr.
     */
    private void jMenuItemValidarActionPerformed(ActionEvent evt) {
        if (!possuiLinhaSelecionada()) {
            return;
        }

        int idArq = Integer.parseInt(tabela.getValueAt(tabela.getSelectedRow(), 0).toString());
        int resposta = JOptionPane.showConfirmDialog(this, "Deseja validar o arquivo referente ao ID " + idArq + "?", "Confirmação", JOptionPane.YES_NO_OPTION);
        if (resposta == JOptionPane.YES_OPTION) {
            try (Connection cx = new ConexaoBD().conexao_2) {
                PreparedStatement ps = cx.prepareStatement("UPDATE sped SET validado = ? WHERE id = ?");
                ps.setBoolean(1, true);
                ps.setInt(2, idArq);
                ps.execute();
                JOptionPane.showMessageDialog(this, "Validado com sucesso!");
                carregar();
            } catch (Exception e) {
                System.err.println("Erro ao validar ao sped " + e.getMessage());
            }
        }
    }

    private javax.swing.JLabel jLabel1;
    private javax.swing.JMenuItem jMenuItemExcluir;
    private javax.swing.JMenuItem jMenuItemExportar;
    private javax.swing.JMenuItem jMenuItemValidar;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPopupMenu jPopupMenu1;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JTable tabela;

    /**
     * Drops every row so carregar can rebuild the table from scratch.
     */
    private void limparTabela() {
        model.setRowCount(0);
    }

    /**
     * getSelectedRow returns -1 when nothing is selected, which the check below rejects.
     */
    private boolean possuiLinhaSelecionada() {
        return linhaSelecionadaValida(tabela.getSelectedRow(), tabela.getRowCount());
    }

    /**
     * A row index is valid when it is at least 0 and below the row count. For example, (-1, 5) is
     * false, (4, 5) is true and (5, 5) is false, and every index is false for an empty table.
     */
    static boolean linhaSelecionadaValida(int linhaSelecionada, int quantidadeLinhas) {
        return linhaSelecionada >= 0 && linhaSelecionada < quantidadeLinhas;
    }
}
