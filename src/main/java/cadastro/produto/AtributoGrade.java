/*
 * Abstract window that lists the rows of tbl_atributo_grade in a one-column, read-only table and
 * lets the user add, edit or delete them. Add and edit disable this window and open an
 * AtributoGradeNovo built with this window; edit also passes it the selected name. Delete removes
 * the selected row from the table and then from the database. Double-click, the popup menu and the
 * buttons all lead to the same three private methods. The subclass supplies atualizarAtributos,
 * which runs after the window is disposed on close, and carregar is public and rebuilds the whole
 * list from the database each time it is called.
 */
package cadastro.produto;

import conexao.ConexaoBD;

import java.awt.Font;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;

import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.LayoutStyle;
import javax.swing.WindowConstants;
import javax.swing.table.DefaultTableModel;

public abstract class AtributoGrade extends JFrame {

    /**
     * Same model object the table uses, so rows added or removed here appear in the table
     * directly; it can only be read after initComponents has installed it.
     */
    private final DefaultTableModel model1;

    public AtributoGrade(CadastroProduto estancia) {
        initComponents();
        model1 = (DefaultTableModel) jTable1.getModel();
        URL url = this.getClass().getResource("/imagens/icone da janela.png");// pega o endereço
        Image iconeTitulo = Toolkit.getDefaultToolkit().getImage(url);// transforma o url em imagem
        this.setIconImage(iconeTitulo);// adiciona o icone no cabeçalho da janela
        this.setLocationRelativeTo(estancia);// abre a janela centralizada sobre a estância
        this.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                fechar();
            }
        });
        // Filled before the window is shown so it opens with the current list.
        carregar();
        this.setVisible(true);
    }

    /**
     * Hook for the subclass, called from fechar after dispose so it can refresh whatever depends
     * on the attribute list.
     */
    public abstract void atualizarAtributos();

    private void fechar() {
        this.dispose();
        atualizarAtributos();
    }

    public void carregar() {
        // The connection is opened in try-with-resources, so it is closed after the query whether
        // or not reading fails.
        try (ConexaoBD cx = new ConexaoBD()) {
            int linha = model1.getRowCount();// conta a quantidade de linhas
            for (int i = 0; i < linha; i++) {
                // Index 0 is removed each time because the remaining rows shift up after every
                // removal; with 3 rows the loop removes row 0 three times and leaves the model
                // empty.
                model1.removeRow(0);// deleta todas as linhas
            }
            linha = 0;
            cx.codSQL("select * from tbl_atributo_grade");
            while (cx.rs.next()) {
                // An empty array is enough: DefaultTableModel pads a short row with nulls up to
                // the column count, and the next line fills the single column.
                Object[] obj = new Object[0];// cria uma nova linha
                model1.addRow(obj);
                // linha holds the index of the row just added, so the first result row's attribute
                // lands in model row 0, the second in row 1, and so on.
                model1.setValueAt(cx.rs.getString("atributo"), linha, 0);// adiciona  o nome do atributo
                linha++;
            }
        } catch (Exception e) {
            // A failure is only printed; rows already added stay in the table.
            System.err.println(e);
        }
    }

    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {

        jPopupMenu1 = new JPopupMenu();
        jMenuItemEditar = new JMenuItem();
        jMenuItemDeletar = new JMenuItem();
        jScrollPane1 = new JScrollPane();
        jTable1 = new JTable();
        jButton1 = new JButton();
        jButton2 = new JButton();
        jButton3 = new JButton();

        jMenuItemEditar.setText("Editar");
        jMenuItemEditar.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jMenuItemEditarActionPerformed(evt);
            }
        });
        jPopupMenu1.add(jMenuItemEditar);

        jMenuItemDeletar.setText("Deletar");
        jMenuItemDeletar.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jMenuItemDeletarActionPerformed(evt);
            }
        });
        jPopupMenu1.add(jMenuItemDeletar);

        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle("Atributo");
        setResizable(false);

        jTable1.setModel(new DefaultTableModel(
                new Object[][] {
                },
                new String [] {
                    "Atributo"
                }
            ) {
                // The only cell flag is false, so the table is read-only and a double click
                // reaches jTable1MouseClicked instead of starting an edit.
                boolean[] canEdit = new boolean[] {
                    false
                };
                public boolean isCellEditable(int rowIndex, int columnIndex) {
                    return canEdit [columnIndex];
                }
            });
            // Right-clicking the table shows Editar and Deletar, which act on the selected row
            // just like the buttons.
            jTable1.setComponentPopupMenu(jPopupMenu1);
            jTable1.addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent evt) {
                    jTable1MouseClicked(evt);
                }
            });
            jScrollPane1.setViewportView(jTable1);

            jButton1.setFont(new Font("Tahoma", 1, 11)); // NOI18N
            jButton1.setIcon(new ImageIcon(getClass().getResource("/imagens/restaurar.png"))); // NOI18N
            jButton1.setText("Variaveis");
            jButton1.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    jButton1ActionPerformed(evt);
                }
            });

            jButton2.setFont(new Font("Tahoma", 1, 11)); // NOI18N
            jButton2.setIcon(new ImageIcon(getClass().getResource("/imagens/novo.png"))); // NOI18N
            jButton2.setText("Novo");
            jButton2.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    jButton2ActionPerformed(evt);
                }
            });

            jButton3.setFont(new Font("Tahoma", 1, 11)); // NOI18N
            jButton3.setIcon(new ImageIcon(getClass().getResource("/imagens/deletar.png"))); // NOI18N
            jButton3.setText("Deletar");
            jButton3.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    jButton3ActionPerformed(evt);
                }
            });

            GroupLayout layout = new GroupLayout(getContentPane());
            getContentPane().setLayout(layout);
            layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(layout.createSequentialGroup().addContainerGap().addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, 278, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(jButton3, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 130, Short.MAX_VALUE).addComponent(jButton1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addComponent(jButton2, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)).addContainerGap()));
            layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup().addContainerGap().addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING).addGroup(layout.createSequentialGroup().addGap(0, 110, Short.MAX_VALUE).addComponent(jButton2, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE).addGap(18, 18, 18).addComponent(jButton1).addGap(18, 18, 18).addComponent(jButton3)).addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)).addContainerGap()));

            pack();
        }// </editor-fold>

        private void jButton2ActionPerformed(ActionEvent evt) {
            novo();
        }

        private void jButton1ActionPerformed(ActionEvent evt) {
            editar();
        }

        private void jButton3ActionPerformed(ActionEvent evt) {
            deletar();
        }

        private void jTable1MouseClicked(MouseEvent evt) {
            // Button 1 is the primary mouse button; only its double click opens the editor.
            if (evt.getButton() == 1 && evt.getClickCount() == 2) {
                editar();
            }
        }

        private void jMenuItemEditarActionPerformed(ActionEvent evt) {
            editar();
        }

        private void jMenuItemDeletarActionPerformed(ActionEvent evt) {
            deletar();
        }

        private void editar() {
            try {
                // With no selection getSelectedRow returns -1, getValueAt throws, and the empty
                // catch skips the rest, so the window is not disabled.
                String atributo = (String) model1.getValueAt(jTable1.getSelectedRow(), 0);
                // This window stays disabled while the editor is open.
                this.setEnabled(false);
                AtributoGradeNovo x = new AtributoGradeNovo(this);
                x.setarAtributo(atributo);
            } catch (Exception e) {

            }
        }

        private void deletar() {
            try (ConexaoBD cx = new ConexaoBD()) {
                // With no selection this throws before any row is removed or any SQL is sent.
                String atributo = (String) model1.getValueAt(jTable1.getSelectedRow(), 0);
                // The row leaves the table before the delete statement runs.
                model1.removeRow(jTable1.getSelectedRow());
                // aspas simples duplicadas para não quebrar o literal SQL
                String atributoSql = String.valueOf(atributo).replace("'", "''");
                // A name such as d'água is sent as 'd''água', which matches the stored text
                // exactly.
                cx.codSQL("delete from tbl_atributo_grade where atributo = '" + atributoSql + "'");
            } catch (Exception e) {
            }
        }

        private void novo() {
            // Same disabling as editar, but the new window opens without an attribute set.
            this.setEnabled(false);
            new AtributoGradeNovo(this);
        }

        // Variables declaration - do not modify
        private JButton jButton1;
        private JButton jButton2;
        private JButton jButton3;
        private JMenuItem jMenuItemDeletar;
        private JMenuItem jMenuItemEditar;
        private JPopupMenu jPopupMenu1;
        private JScrollPane jScrollPane1;
        private JTable jTable1;
        // End of variables declaration
    }
