/*
 * Reconciles a product's stock with the sum of its active lot quantities and lets the user fix the
 * lots until they match. Single-product mode loads the lots and shows the window at once. List
 * mode walks a product table, queries the lot sum for each lot-controlled row, and stops at the
 * first mismatch to show that product's lots. Edits go through LoteDetalhe or inactivation, and
 * each edit reloads through carregarLote, which also recomputes quantidadeTotalNosLotes. Closing
 * the window runs verificarQuantidade, which either resumes the walk or ends with retorno and
 * re-enables the caller's window.
 */
package cadastro.produto;

import norvotor.ui.metodos.Datas;
import norvotor.ui.metodos.FormatGeral;

import cadastro.LoteDetalhe;

import conexao.ConexaoBD;

import core.model.SessaoAplicacao;
import core.model.TemaAplicacao;

import obdevia.ObdeViaContext;
import obdevia.model.LoteQuantidadeEntrada;
import obdevia.service.LoteQuantidadeEntradaService;

import java.awt.Image;
import java.awt.Toolkit;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.JOptionPane;
import javax.swing.table.DefaultTableModel;

/**
 * Compares a product's stock with the sum of its active lot quantities. Subclasses receive the
 * outcome through retorno. The first constructor checks one product; the second walks a product
 * list.
 */
public abstract class AjusteQuantidadeLote extends javax.swing.JFrame {

    /**
     * Model of tabelaLote. carregarLote clears and refills it, and the popup actions read the
     * selected row from it.
     */
    private DefaultTableModel modeloProduto;
    /**
     * In list mode this is overwritten for each lot-controlled row checked, so the popup actions
     * and carregarLote act on the product currently shown.
     */
    private int idProduto;
    /**
     * Target that the lot total must equal. It comes from the constructor, or from column 18 in
     * list mode.
     */
    private BigDecimal estoqueAtualDoProduto;
    /**
     * Null until carregarLote runs. The window is only shown after a load in both modes, so a
     * close always sees a computed total.
     */
    private BigDecimal quantidadeTotalNosLotes;
    /**
     * The caller's window. This class only re-enables and focuses it when checking ends, and it
     * may be null.
     */
    private javax.swing.JFrame grid;
    /**
     * Null in single-product mode. verificarQuantidade uses that null to tell the two modes apart.
     */
    private javax.swing.table.DefaultTableModel modelProdutos;
    /**
     * Index of the list row being checked. It starts at 0, so the walk begins at the first row.
     */
    private int contador;

    /**
     * Single-product mode. modelProdutos stays null, so closing the window only compares totals
     * and then ends.
     */
    public AjusteQuantidadeLote(int id, String nomeProduto, BigDecimal estoqueAtualDoProduto, javax.swing.JFrame gridProduto) {
        initComponents();
        // Must follow initComponents, because it uses jPanel1 and tabelaLote.
        confPadrao();
        this.idProduto = id;
        this.estoqueAtualDoProduto = estoqueAtualDoProduto;
        grid = gridProduto;
        labelNomeProduto.setText("Produto: " + nomeProduto);
        labelEstoque.setText("Estoque Atual: " + estoqueAtualDoProduto);
        // The window is centred on the caller's window.
        this.setLocationRelativeTo(gridProduto);
        // Needs idProduto set first, since the query filters on it.
        carregarLote();
        this.setVisible(true);

    }

    /**
     * List mode. The window is not shown here; verificandoQuantListaProdutos shows it only on a
     * divergence. Otherwise retorno runs from inside this constructor, before any subclass
     * constructor body has run.
     */
    public AjusteQuantidadeLote(DefaultTableModel gridListaProdutos, javax.swing.JFrame gridProduto) {
        initComponents();
        confPadrao();
        modeloProduto = (DefaultTableModel) tabelaLote.getModel();
        modelProdutos = gridListaProdutos;
        grid = gridProduto;
        this.setLocationRelativeTo(gridProduto);
        // Runs the walk from contador 0. If every row matches, the window is disposed before the
        // constructor returns.
        verificandoQuantListaProdutos();
    }

    /**
     * Shared setup for both constructors: window icon, close handling, theme colour and the table
     * model reference.
     */
    private void confPadrao() {
        URL url = this.getClass().getResource("/imagens/icone da janela.png"); //pegando o icone no diretorio abaixo
        Image iconeTitulo = Toolkit.getDefaultToolkit().getImage(url); //convertendo para imagem
        this.setIconImage(iconeTitulo);
        // The default close operation is DO_NOTHING_ON_CLOSE, so every close goes through
        // verificarQuantidade.
        addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosing(java.awt.event.WindowEvent e) {
                verificarQuantidade();
            }
        });
        // The theme colour is read once here, so a later change to TemaAplicacao.corDestaque does
        // not repaint this window.
        jPanel1.setBackground(TemaAplicacao.corDestaque);
        modeloProduto = (DefaultTableModel) tabelaLote.getModel();
    }

    /**
     * Called once when checking ends. It receives true when all stocks match and false on negative
     * stock or on a mismatch at close.
     */
    public abstract void retorno(boolean state);

    /**
     * Generated layout code. It builds a popup with Alterar and Deletar and attaches it to both
     * the table and its scroll pane, so it also opens over empty space below the rows.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        jPopupMenu = new javax.swing.JPopupMenu();
        jMenuItem5 = new javax.swing.JMenuItem();
        jMenuItem6 = new javax.swing.JMenuItem();
        jPanel1 = new javax.swing.JPanel();
        jScrollPane9 = new javax.swing.JScrollPane();
        tabelaLote = new javax.swing.JTable();
        labelNomeProduto = new javax.swing.JLabel();
        jButton1 = new javax.swing.JButton();
        labelEstoque = new javax.swing.JLabel();
        jLabelTotalEmEstoque = new javax.swing.JLabel();

        jMenuItem5.setText("Alterar");
        jMenuItem5.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItem5ActionPerformed(evt);
            }
        });
        jPopupMenu.add(jMenuItem5);

        jMenuItem6.setText("Deletar");
        jMenuItem6.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItem6ActionPerformed(evt);
            }
        });
        jPopupMenu.add(jMenuItem6);

        // With this setting a close click does nothing by itself; the listener added in confPadrao
        // decides what happens.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);

        jScrollPane9.setComponentPopupMenu(jPopupMenu);

        // Column order is fixed here. carregarLote writes, and jMenuItem5ActionPerformed reads, by
        // these indices (0 id, 1 lot, 2 initial, 3 current, 4 manufacture, 5 validity).
        tabelaLote.setModel(new javax.swing.table.DefaultTableModel(
            new Object [][] {

            },
            new String [] {
                "ID", "Lote", "Quant Inicial", "Quant Atual", "Fabricação", "Validade", "Fornecedor", "Nota Fiscal", "Funcionário", "Ultima Atualização"
            }
        ) {
            // All cells are read-only; changes go through the popup menu.
            boolean[] canEdit = new boolean [] {
                false, false, false, false, false, false, false, false, false, false
            };

            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return canEdit [columnIndex];
            }
        });
        tabelaLote.setComponentPopupMenu(jPopupMenu);
        tabelaLote.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mousePressed(java.awt.event.MouseEvent evt) {
                tabelaLoteMousePressed(evt);
            }
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                tabelaLoteMouseClicked(evt);
            }
        });
        jScrollPane9.setViewportView(tabelaLote);

        // "Fulano" is a placeholder; the constructors and verificandoQuantListaProdutos replace it
        // before the window is shown.
        labelNomeProduto.setFont(new java.awt.Font("Segoe UI", 1, 18)); // NOI18N
        labelNomeProduto.setForeground(new java.awt.Color(255, 255, 255));
        labelNomeProduto.setText("Fulano");

        // Opens LoteDetalhe to create a new lot for idProduto.
        jButton1.setText("Criar Novo Lote");
        jButton1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });

        labelEstoque.setFont(new java.awt.Font("Segoe UI", 1, 18)); // NOI18N
        labelEstoque.setForeground(new java.awt.Color(255, 255, 255));
        labelEstoque.setText("Fulano");

        // carregarLote overwrites this text with the lot total.
        jLabelTotalEmEstoque.setFont(new java.awt.Font("Segoe UI", 1, 14)); // NOI18N
        jLabelTotalEmEstoque.setForeground(new java.awt.Color(255, 255, 255));
        jLabelTotalEmEstoque.setText("Fulano");

        // The table's scroll pane has an unbounded maximum height, so it takes any extra vertical
        // space when the window is resized.
        javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jScrollPane9)
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addComponent(labelNomeProduto, javax.swing.GroupLayout.PREFERRED_SIZE, 690, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addGap(18, 18, 18)
                        .addComponent(labelEstoque, javax.swing.GroupLayout.PREFERRED_SIZE, 218, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addGap(18, 18, Short.MAX_VALUE)
                        .addComponent(jButton1))
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addComponent(jLabelTotalEmEstoque)
                        .addGap(0, 0, Short.MAX_VALUE)))
                .addContainerGap())
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jButton1)
                    .addComponent(labelNomeProduto)
                    .addComponent(labelEstoque))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jScrollPane9, javax.swing.GroupLayout.DEFAULT_SIZE, 473, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jLabelTotalEmEstoque)
                .addContainerGap())
        );

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jPanel1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jPanel1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );

        // Sizes the window from the preferred sizes, including the fixed 690 and 218 pixel label
        // widths.
        pack();
    }

    private void tabelaLoteMouseClicked(java.awt.event.MouseEvent evt) {
    }

    /**
     * Selects the cell under the pointer on press so the popup actions use the right-clicked row.
     * Points outside any row or column give -1 and are ignored.
     */
    private void tabelaLoteMousePressed(java.awt.event.MouseEvent evt) {
        // Popup-triggering presses also pass through here, so the row is selected before a menu
        // item acts on it.
        int column = tabelaLote.columnAtPoint(evt.getPoint());
        int row = tabelaLote.rowAtPoint(evt.getPoint());
        if (column != -1 && row != -1) {
            tabelaLote.setColumnSelectionInterval(column, column);
            tabelaLote.setRowSelectionInterval(row, row);
        }
    }

    /**
     * Disables this window while LoteDetalhe is open. apos reloads the table afterwards.
     */
    private void jMenuItem5ActionPerformed(java.awt.event.ActionEvent evt) {
        this.setEnabled(false);
        LoteDetalhe lote = new LoteDetalhe(this, Integer.toString(idProduto)) {
            @Override
            public void apos() {
                AjusteQuantidadeLote.this.carregarLote();
            }
        };
        lote.reconciliar();
        // The row is read after LoteDetalhe is built and relies on the selection made by
        // tabelaLoteMousePressed.
        int row = tabelaLote.getSelectedRow();
        // The comma-to-dot replace makes "1,500" parse as 1.500. The arguments are not in column
        // order: lote, initial qty, current qty, validity, id, manufacture date.
        lote.alter(
                modeloProduto.getValueAt(row, 1).toString(),
                new BigDecimal(modeloProduto.getValueAt(row, 2).toString().replace(",", ".")),
                new BigDecimal(modeloProduto.getValueAt(row, 3).toString().replace(",", ".")),
                modeloProduto.getValueAt(row, 5).toString(),
                modeloProduto.getValueAt(row, 0).toString(),
                modeloProduto.getValueAt(row, 4).toString());
    }

    /**
     * Inactivation requires a non-blank reason; Cancel or an empty entry does nothing. Any
     * exception, including a non-numeric session id, is shown as a dialog.
     */
    private void jMenuItem6ActionPerformed(java.awt.event.ActionEvent evt) {
        try {
            // Column 0 holds the id as a String. With no row selected the index is -1, and the
            // resulting exception reaches the dialog below.
            int idLote = Integer.parseInt(modeloProduto.getValueAt(tabelaLote.getSelectedRow(), 0).toString());
            String motivo = JOptionPane.showInputDialog(this, "Informe o motivo da inativacao:");
            if (motivo == null || motivo.isBlank()) {
                return;
            }
            // Shared static state that must be set before the service call.
            ObdeViaContext.idFunc = Integer.parseInt(SessaoAplicacao.idFuncionario);
            LoteQuantidadeEntrada lote = new LoteQuantidadeEntrada();
            lote.setIdLote(idLote);
            new LoteQuantidadeEntradaService().inativar(lote, motivo);
            // The reload drops the inactivated lot from the table and from
            // quantidadeTotalNosLotes, so the next close compares the new total.
            carregarLote();
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, e.getMessage());
        }
    }

    private void jButton1ActionPerformed(java.awt.event.ActionEvent evt) {
        this.setEnabled(false);
        LoteDetalhe lote = new LoteDetalhe(this, Integer.toString(idProduto)) {
            @Override
            public void apos() {
                // Reloading recomputes the lot total, so a new lot counts toward the check on
                // close.
                AjusteQuantidadeLote.this.carregarLote();
            }
        };
        lote.reconciliar();
    }

    /**
     * Rebuilds the table and recomputes quantidadeTotalNosLotes from the active lots (status = 1),
     * newest first, capped at 250 rows. Lots beyond the cap are not counted in the total.
     */
    private void carregarLote() {
        // row is reused: first as a countdown of rows to remove, then, after the reset to 0, as
        // the insertion index.
        int row = modeloProduto.getRowCount();
        // Removing index 0 rowCount times empties the model.
        while (row > 0) {
            modeloProduto.removeRow(0);
            row--;
        }
        row = 0;
        // Reset before the query, so a reload never adds to the previous total.
        this.quantidadeTotalNosLotes = BigDecimal.ZERO;
        // Only the connection is in the try-with-resources and is closed when the block ends.
        try (Connection cx = new ConexaoBD().conexao_2) {
            PreparedStatement ps = cx.prepareStatement("SELECT id_lote, lote, quantidade, quant, fabricacao, validade, notafiscal, fantasia, nome, salvo "
                    + "FROM tbl_lote INNER JOIN tbl_funcionario ON tbl_funcionario.id_funcionario = tbl_lote.id_funcionario "
                    + "LEFT JOIN tbl_notafiscal ON tbl_notafiscal.id_notafiscal = tbl_lote.id_notafiscal "
                    + "LEFT JOIN tbl_fornecedorpj ON tbl_notafiscal.id_fornecedor = tbl_fornecedorpj.id_fornecedorpj "
                    + "WHERE tbl_lote.status = 1 AND id_produto = ? "
                    + "ORDER BY id_lote DESC LIMIT 250");
            ps.setInt(1, idProduto);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                // Adds an empty row, then fills it cell by cell at index row.
                Object[] obj = {};
                modeloProduto.addRow(obj);
                modeloProduto.setValueAt(rs.getString("id_lote"), row, 0);
                modeloProduto.setValueAt(rs.getString("lote"), row, 1);
                // Column 2 holds the formatted string, while column 3 holds a BigDecimal. That is
                // why jMenuItem5ActionPerformed's comma replace has no effect on column 3: its
                // toString already uses a dot.
                modeloProduto.setValueAt(FormatGeral.format3CasasVirgula(rs.getBigDecimal("quantidade")), row, 2);
                // The total sums the values exactly as displayed in column 3. Column 3 holds a
                // BigDecimal, while column 2 holds the formatted string.
                BigDecimal quantidadePorLote = new BigDecimal(FormatGeral.format3CasasVirgula(rs.getBigDecimal("quant")).replace(",", "."));
                modeloProduto.setValueAt(quantidadePorLote, row, 3);
                this.quantidadeTotalNosLotes = this.quantidadeTotalNosLotes.add(quantidadePorLote);
                modeloProduto.setValueAt(Datas.dataView(rs.getTimestamp("fabricacao")), row, 4);
                modeloProduto.setValueAt(Datas.dataView(rs.getTimestamp("validade")), row, 5);
                modeloProduto.setValueAt(rs.getString("fantasia"), row, 6);
                modeloProduto.setValueAt(rs.getString("notafiscal"), row, 7);
                modeloProduto.setValueAt(rs.getString("nome"), row, 8);
                modeloProduto.setValueAt(Datas.dataHoraView(rs.getTimestamp("salvo")), row, 9);
                // Advances to the index of the next empty row added by addRow.
                row++;
            }
            // On SQLException the label keeps its old text and the total covers only the rows read
            // so far.
            jLabelTotalEmEstoque.setText("Quantidade total no(s) lote(s): " + quantidadeTotalNosLotes);
        } catch (SQLException e) {
            JOptionPane.showMessageDialog(this, "Erro ao carregar as quantidades dos lotes " + e.getMessage());
        }
    }

    /**
     * Walks modelProdutos from contador. Columns used: 12 is the lot-control flag, 18 is stock, 0
     * is id, 3 is name. The walk stops at the first mismatch, saves its index in contador and
     * shows this window. Reaching the end disposes and reports true.
     */
    private void verificandoQuantListaProdutos() {
        // Starting at contador lets a resumed walk skip the rows that already matched.
        for (int row = contador; row < modelProdutos.getRowCount(); row++) {
            // Only rows whose column 12 is true are checked; other rows are skipped without a
            // query.
            if ((boolean) modelProdutos.getValueAt(row, 12) == true) { //controle de estoque por lote
                BigDecimal somaQuantLotes = BigDecimal.ZERO;
                estoqueAtualDoProduto = new BigDecimal(modelProdutos.getValueAt(row, 18).toString());
                this.idProduto = Integer.parseInt(modelProdutos.getValueAt(row, 0).toString());
                labelNomeProduto.setText("Produto: " + modelProdutos.getValueAt(row, 3).toString());
                labelEstoque.setText("Estoque Atual: " + estoqueAtualDoProduto);
                // A fresh connection is opened for each lot-controlled row.
                try (Connection cx = new ConexaoBD().conexao_2) {
                    PreparedStatement ps = cx.prepareStatement("SELECT (SUM(quant)) AS estoque FROM tbl_lote WHERE status = 1 AND id_produto = ?");
                    ps.setInt(1, idProduto);
                    ResultSet rs = ps.executeQuery();

                    if (rs.next()) {
                        // SUM over no rows yields NULL, which is turned into zero below. A query
                        // error is only printed, so it is also treated as zero.
                        somaQuantLotes = rs.getBigDecimal("estoque");
                    }
                } catch (Exception e) {
                    System.err.println(e.getMessage());
                }

                if (somaQuantLotes == null) {
                    somaQuantLotes = BigDecimal.ZERO;
                }

                // Negative stock ends the whole check with false, without showing the lots.
                if (estoqueAtualDoProduto.compareTo(BigDecimal.ZERO) == -1) {
                    JOptionPane.showMessageDialog(this, "Produto " + modelProdutos.getValueAt(row, 3).toString() + " com controle de Lote/validade com estoque negativo,\n"
                            + "por gentileza corrigir o estoque!");
                    this.dispose();
                    retorno(false);
                    return;
                }

                // compareTo ignores scale, so 5.0 and 5.000 count as equal.
                if (estoqueAtualDoProduto.compareTo(somaQuantLotes) != 0) {
                    JOptionPane.showMessageDialog(this, "Divergência de dados! \nAjuste as quantidades disponíveis em lote e validade do produto " + modelProdutos.getValueAt(row, 3).toString());
                    // Saved so that verificarQuantidade can resume from the following row.
                    contador = row;
                    // Loads the lots for the idProduto set above and sets quantidadeTotalNosLotes,
                    // which the close handler compares.
                    carregarLote();
                    this.setVisible(true);
                    return;
                }
            }
        }
        // Reached when every lot-controlled row matched, or when there were none, including an
        // empty model.
        this.dispose();
        retorno(true);
    }

    /**
     * Runs on window close and compares the lot total from carregarLote with the stock. In list
     * mode, a match advances contador and resumes the walk. The window is hidden rather than
     * disposed so it can be reused. A mismatch ends with false.
     */
    private void verificarQuantidade() {
        // Lots of 3 and 2 give 5, which matches a stock of 5.000, since compareTo ignores scale.
        if (quantidadeTotalNosLotes.compareTo(estoqueAtualDoProduto) == 0) {
            // True while rows remain after the current one.
            if (modelProdutos != null && (this.contador + 1) != modelProdutos.getRowCount()) {
                this.contador = this.contador + 1;
                // Hidden rather than disposed, so a later mismatch can show the same window again
                // with reloaded lots.
                this.setVisible(false);
                verificandoQuantListaProdutos();
                return;
            } else {
                this.dispose();
                retorno(true);
            }
        } else {
            // A mismatch at close ends checking in both modes, so the rest of the list is not
            // checked.
            JOptionPane.showMessageDialog(this, "Divergência de dados!\nAjuste as quantidades disponíveis em lote e validade");
            this.dispose();
            retorno(false);
        }
        // Reached only on the paths that end checking; the resume path returns above, so grid
        // stays disabled meanwhile.
        if (this.grid != null) {
            this.grid.setEnabled(true);
            this.grid.requestFocus();
        }
    }

    // Variables declaration - do not modify                     
    private javax.swing.JButton jButton1;
    private javax.swing.JLabel jLabelTotalEmEstoque;
    private javax.swing.JMenuItem jMenuItem5;
    private javax.swing.JMenuItem jMenuItem6;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPopupMenu jPopupMenu;
    private javax.swing.JScrollPane jScrollPane9;
    private javax.swing.JLabel labelEstoque;
    private javax.swing.JLabel labelNomeProduto;
    private javax.swing.JTable tabelaLote;
    // End of variables declaration                   
}
