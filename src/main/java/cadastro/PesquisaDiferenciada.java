/*
 * Shows a maximized product search window whose table is filled once, at construction, from the
 * products joined to their stock rows. Typing in the text field filters rows with a regex on a
 * hidden search column. Enter, or a double click on the table, passes the selected product id to
 * pLista and then runs the subclass hook. A right-click menu can open the product register or list
 * per-system quantities and prices. Closing or ESC only hides the window, so it is reused through
 * start(), and atualizarTabela() reloads it from the database.
 */
package cadastro;

import norvotor.ui.metodos.FormatGeral;
import norvotor.ui.metodos.MeuJDialogo;

import conexao.ConexaoBD;
import conexao.conexaoWelviVio;

import core.model.JanelaPrincipalContext;
import core.permissao.Modulos;
import core.permissao.Permissao;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.regex.PatternSyntaxException;

import javax.swing.AbstractAction;
import javax.swing.GroupLayout;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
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

import welvivio.WelvivioContext;

/**
 * Subclasses supply only execAposPesquisaDinamico(); everything else, from loading to selection,
 * is handled here.
 */
public abstract class PesquisaDiferenciada extends JFrame {

    /**
     * Model row index that the next addItensTabela call writes to. It stays equal to the model's
     * row count only while rows are added solely through addItensTabela and removed solely through
     * limparTabela, which resets it to 0.
     */
    private int linha;
    private final DefaultTableModel model;
    /**
     * Created once over the model but attached to the table only by start, filtrado and
     * atualizarTabela, because limparTabela detaches it.
     */
    private final TableRowSorter<TableModel> sorter;
    public final TableColumnModel colunaModelo;

    private final pListaProdPesq pLista;

    /**
     * initComponents must run first, because tabela, txProduto and the labels read below are
     * created there.
     */
    public PesquisaDiferenciada(pListaProdPesq pLista) {
        initComponents();

        this.pLista = pLista;
        model = (DefaultTableModel) tabela.getModel();
        sorter = new TableRowSorter<>(model);

        // Loads the rows before any sorter is attached, so the item count it writes is the full
        // model count.
        atualizar();

        URL url = getClass().getResource("/imagens/icone da janela.png");
        Image iconeTitulo = Toolkit.getDefaultToolkit().getImage(url);
        setIconImage(iconeTitulo);

        setExtendedState(JFrame.MAXIMIZED_BOTH);

        // With DO_NOTHING_ON_CLOSE set in initComponents, the close button only hides the frame,
        // so its rows and sorter survive for the next start().
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                setVisible(false);
            }
        });

        txProduto.requestFocus();

        // Columns 1 to 4 may be resized freely. Columns 5 (internal id) and 6 (combined search
        // text) are pinned to zero width, so they stay hidden but readable by selection and
        // filtering.
        colunaModelo = tabela.getColumnModel();
        colunaModelo.getColumn(1).setMinWidth(5);
        colunaModelo.getColumn(1).setMaxWidth(10000);
        colunaModelo.getColumn(2).setMinWidth(5);
        colunaModelo.getColumn(2).setMaxWidth(10000);
        colunaModelo.getColumn(3).setMinWidth(5);
        colunaModelo.getColumn(3).setMaxWidth(10000);
        colunaModelo.getColumn(4).setMinWidth(5);
        colunaModelo.getColumn(4).setMaxWidth(10000);
        colunaModelo.getColumn(5).setMinWidth(0);
        colunaModelo.getColumn(5).setPreferredWidth(0);
        colunaModelo.getColumn(5).setMaxWidth(0);
        colunaModelo.getColumn(6).setMinWidth(0);
        colunaModelo.getColumn(6).setPreferredWidth(0);
        colunaModelo.getColumn(6).setMaxWidth(0);

        // The quantity column is shown, up to 150 pixels wide, only when this permission is
        // granted; otherwise it is collapsed to zero width like the hidden columns.
        if (Permissao.isBuscaAvancadaQuantidade()) {
            colunaModelo.getColumn(7).setMinWidth(0);
            colunaModelo.getColumn(7).setPreferredWidth(50);
            colunaModelo.getColumn(7).setMaxWidth(150);
        } else {
            colunaModelo.getColumn(7).setMinWidth(0);
            colunaModelo.getColumn(7).setPreferredWidth(0);
            colunaModelo.getColumn(7).setMaxWidth(0);
        }

        // Runs after the table exists. It replaces the table's own Enter action so that Enter can
        // select a result, handled in tabelaKeyReleased.
        createKeybindings(tabela);
        jMenuWelvivio.setVisible(Modulos.isWELVIVIO());
        atalhos();

    }

    /**
     * Called after the chosen product has been passed to pLista and before the window hides. If it
     * throws, retornandoResultado catches the exception and the window stays open.
     */
    public abstract void execAposPesquisaDinamico();

    /**
     * Empties the model before the frame's resources are released.
     */
    @Override
    public void dispose() {
        limparTabela();
        super.dispose();
    }

    /**
     * ESC is bound at WHEN_IN_FOCUSED_WINDOW, so it hides the window whichever child has focus.
     */
    private void atalhos() {
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).
                put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "5");
        getRootPane().getActionMap().put("5", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                setVisible(false);
            }
        });
    }

    /**
     * Builds the popup menu, search field, table and layouts, and wires each listener to the
     * private handlers below.
     */
    private void initComponents() {
        jPopupMenu1 = new JPopupMenu();
        jMenuItem1 = new JMenuItem();
        jMenuWelvivio = new JMenuItem();
        lblTitulo = new JLabel();
        txProduto = new JTextField();
        painelPesquisaAvançada = new JPanel();
        jScrollPane1 = new JScrollPane();
        tabela = new JTable();
        lblQuantItens = new JLabel();
        jLabel1 = new JLabel();
        jMenuItem1.setText("Alterar o cadastro");
        jMenuItem1.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jMenuItem1ActionPerformed(evt);
            }
        });
        jPopupMenu1.add(jMenuItem1);

        jMenuWelvivio.setText("Welvivio");
        jMenuWelvivio.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jMenuWelvivioActionPerformed(evt);
            }
        });
        jPopupMenu1.add(jMenuWelvivio);

        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle("Pesquisa avançada");

        lblTitulo.setFont(new java.awt.Font("Times New Roman", 1, 18)); // NOI18N
        lblTitulo.setForeground(new java.awt.Color(0, 0, 153));
        lblTitulo.setText("Pesquisar avançada de produtos:");

        txProduto.setFont(new java.awt.Font("Tahoma", 1, 12)); // NOI18N
        txProduto.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                txProdutoActionPerformed(evt);
            }
        });
        txProduto.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent evt) {
                txProdutoKeyPressed(evt);
            }
            @Override
            public void keyReleased(KeyEvent evt) {
                txProdutoKeyReleased(evt);
            }
        });

        tabela.setModel(new DefaultTableModel(
            new Object [][] {

            },
            new String [] {
                "Produto", "Característica", "Fabricante", "Preço", "Cód Fabricante", "Cód interno", "PCAF1", "Quant"
            }
        ) {
            // Every column is read-only, so double clicks and Enter never start cell editing and
            // always reach the selection handlers.
            boolean[] canEdit = new boolean [] {
                false, false, false, false, false, false, false, false
            };
            @Override
            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return canEdit [columnIndex];
            }
        });
        tabela.setComponentPopupMenu(jPopupMenu1);
        // Column reordering is disabled, so view column 5 always equals model column 5, which the
        // id lookups read through tabela.getValueAt.
        tabela.getTableHeader().setReorderingAllowed(false);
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
        tabela.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent evt) {
                tabelaKeyPressed(evt);
            }
            @Override
            public void keyReleased(KeyEvent evt) {
                tabelaKeyReleased(evt);
            }
        });
        jScrollPane1.setViewportView(tabela);

        lblQuantItens.setText("Itens");

        GroupLayout painelPesquisaAvançadaLayout = new GroupLayout(painelPesquisaAvançada);
        painelPesquisaAvançada.setLayout(painelPesquisaAvançadaLayout);
        painelPesquisaAvançadaLayout.setHorizontalGroup(
            painelPesquisaAvançadaLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 486, Short.MAX_VALUE)
            .addGroup(painelPesquisaAvançadaLayout.createSequentialGroup()
                .addComponent(lblQuantItens)
                .addGap(0, 0, Short.MAX_VALUE))
        );
        painelPesquisaAvançadaLayout.setVerticalGroup(
            painelPesquisaAvançadaLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(painelPesquisaAvançadaLayout.createSequentialGroup()
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 309, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(lblQuantItens)
                .addGap(6, 6, 6))
        );

        jLabel1.setText("Sair<ESC>");

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                            .addComponent(lblTitulo, GroupLayout.Alignment.LEADING)
                            .addComponent(txProduto, GroupLayout.Alignment.LEADING, GroupLayout.PREFERRED_SIZE, 455, GroupLayout.PREFERRED_SIZE))
                        .addGap(0, 31, Short.MAX_VALUE))
                    .addComponent(painelPesquisaAvançada, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
            .addGroup(layout.createSequentialGroup()
                .addComponent(jLabel1)
                .addGap(0, 0, Short.MAX_VALUE))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(14, 14, 14)
                .addComponent(lblTitulo)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(txProduto, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addComponent(painelPesquisaAvançada, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jLabel1))
        );
        pack();
    }

    private void txProdutoActionPerformed(ActionEvent evt) {

    }

    public JPanel getPainelPesquisaAvançada() {
        return painelPesquisaAvançada;
    }

    /**
     * Filters on every key release, using the upper-cased text. Key code 10 (Enter) or 40 (down
     * arrow) then moves focus into the table, so the user can pick a row without the mouse.
     */
    private void txProdutoKeyReleased(KeyEvent evt) {
        filtrado(txProduto.getText().toUpperCase());
        if (evt.getKeyCode() == 10 || evt.getKeyCode() == 40) {
            tabela.requestFocus();
        }
    }

    public void tabelaRequerFoco() {
        tabela.requestFocus();
    }

    /**
     * Opens the product register for the selected row by reflection, passing the main frame and
     * false to the constructor and the column-5 id to carregarProduto. On success it refreshes the
     * main panel, disables the main window and hides this search. Reflection and cast failures are
     * unwrapped by causaReal and shown in a dialog.
     */
    private void abrirCadastroProduto() {
        if (Permissao.isPermEditarCadProd()) {
            try {
                JFrame janelaPrincipal = JanelaPrincipalContext.getJanelaPrincipalFrame();
                Class<?> cadastroProdutoClass = Class.forName("cadastro.produto.CadastroProduto");
                Object cadastroProduto = cadastroProdutoClass.getConstructor(JFrame.class, boolean.class)
                        .newInstance(janelaPrincipal, false);
                cadastroProdutoClass.getMethod("carregarProduto", String.class)
                        .invoke(cadastroProduto, String.valueOf(tabela.getValueAt(tabela.getSelectedRow(), 5)));
                ((Window) cadastroProduto).setVisible(true);
                chamarPainelPrincipalSeExistir();

                JanelaPrincipalContext.setEnabled(false);
                setVisible(false);
            } catch (ReflectiveOperationException | ClassCastException e) {
                Throwable causa = causaReal(e);
                causa.printStackTrace(System.err);
                new MeuJDialogo(null,"Erro","Não foi possível abrir o cadastro de produto: " + mensagemErro(causa));
            }
        } else {
            new MeuJDialogo(null,"Restrição","Acesso bloqueado pelo administrador!");
        }
    }

    /**
     * Calls painelPrinc on the main window only if one is registered. Any reflection failure is
     * ignored, so a main window without that method does not stop the register from opening.
     */
    private void chamarPainelPrincipalSeExistir() {
        try {
            Object janelaPrincipal = JanelaPrincipalContext.getJanelaPrincipal();
            if (janelaPrincipal != null) {
                janelaPrincipal.getClass().getMethod("painelPrinc").invoke(janelaPrincipal);
            }
        } catch (ReflectiveOperationException ignored) {
        }
    }

    /**
     * Returns the exception worth reporting. It first unwraps an InvocationTargetException to the
     * exception thrown inside the invoked code, then follows causes while the message is null or
     * blank. Example: an InvocationTargetException wrapping a RuntimeException with no message,
     * which wraps an SQLException with the message "x", returns the SQLException.
     */
    private Throwable causaReal(Throwable erro) {
        Throwable atual = erro;
        if (erro instanceof java.lang.reflect.InvocationTargetException
                && ((java.lang.reflect.InvocationTargetException) erro).getCause() != null) {
            atual = ((java.lang.reflect.InvocationTargetException) erro).getCause();
        }
        while (atual.getCause() != null
                && (atual.getMessage() == null || atual.getMessage().isBlank())) {
            atual = atual.getCause();
        }
        return atual;
    }

    /**
     * Falls back to the exception's class name, so the dialog text never ends with an empty
     * message.
     */
    private String mensagemErro(Throwable erro) {
        String mensagem = erro.getMessage();
        if (mensagem == null || mensagem.isBlank()) {
            return erro.getClass().getName();
        }
        return mensagem;
    }

    private void tabelaMouseClicked(MouseEvent evt) {
        // Only a left-button double click selects a result. Consuming the event keeps a second
        // listener, or a repeated delivery of the same event, from returning the result twice.
        if (evt.getButton() == MouseEvent.BUTTON1 && evt.getClickCount() == 2 && !evt.isConsumed()) {
            evt.consume();
            retornandoResultado();
        }
    }

    /**
     * Acts on release, because the Enter press itself is bound to a no-op in createKeybindings and
     * so does not move the selection to the next row first.
     */
    private void tabelaKeyReleased(KeyEvent evt) {
        if (evt.getKeyCode() == 10) {
            retornandoResultado();
        }
    }

    private void tabelaKeyPressed(KeyEvent evt) {

    }

    private void txProdutoKeyPressed(KeyEvent evt) {

    }

    private void jMenuItem1ActionPerformed(ActionEvent evt) {
        abrirCadastroProduto();
    }

    /**
     * Selects the cell under the pointer on any button press, including a right-click. This way
     * the popup menu actions, which read getSelectedRow, act on the row that was clicked. Presses
     * outside any row or column leave the selection as it was.
     */
    private void tabelaMousePressed(MouseEvent evt) {
        int col = tabela.columnAtPoint(evt.getPoint());
        int row = tabela.rowAtPoint(evt.getPoint());
        if (col != -1 && row != -1) {
            tabela.setColumnSelectionInterval(col, col);
            tabela.setRowSelectionInterval(row, row);
        }
    }

    /**
     * Lists, for the selected product, the quantity and price held by each system in the same
     * group as WelvivioContext.idSistema. The outer query walks the group's rel_ultimate rows on
     * cx; for each one, the product's rel_produto row is looked up on cx2. Only the first
     * rel_produto row per system is used.
     */
    private void jMenuWelvivioActionPerformed(ActionEvent evt) {
        try (conexaoWelviVio cx = new conexaoWelviVio()) {
            // The inner lookup runs on its own connection, so cx.rs, which is still being
            // iterated, is not touched.
            try (conexaoWelviVio cx2 = new conexaoWelviVio()) {
                String idProduto = String.valueOf(tabela.getValueAt(tabela.getSelectedRow(), 5));
                String detalhe = "";
                cx.codSQLExepion("select obs, id_ultimate "
                        + "from rel_ultimate "
                        + "where id_grupo_ultimate =(select id_grupo_ultimate from rel_ultimate where chave = '"
                        + WelvivioContext.idSistema
                        + "')");
                while (cx.rs.next()) {
                    cx2.codSQLExepion("select * from rel_produto "
                            + "where id_produto = " + idProduto
                            + " and id_ultimate = " + cx.rs.getString("id_ultimate"));
                    // Systems with no row for this product add nothing. Example line: "LOJA -
                    // QUANT: 2,000 - PREÇO: R$10,50".
                    if (cx2.rs.next()) {
                        detalhe += cx.rs.getString("obs").toUpperCase() + " - QUANT: " + FormatGeral.format3CasasVirgula(cx2.rs.getBigDecimal("quantidade")) + " - PREÇO: R$" + FormatGeral.format2CasasVirgula(cx2.rs.getBigDecimal("preco")) + "\n";
                    }
                }
                // The dialog appears only if at least one system has the product; otherwise
                // nothing is shown.
                if (!detalhe.equals("")) {
                    JOptionPane.showMessageDialog(this, detalhe);
                }
            } catch (Exception e) {
                // Failures inside the inner block are rethrown with the same message, so the outer
                // catch prints every error to standard error.
                throw new Exception(e.getMessage());
            }
        } catch (Exception e) {
            System.err.println(e.getMessage());
        }
    }

    private JLabel jLabel1;
    private JMenuItem jMenuItem1;
    private JMenuItem jMenuWelvivio;
    private JPopupMenu jPopupMenu1;
    private JScrollPane jScrollPane1;
    private JLabel lblQuantItens;
    private JLabel lblTitulo;
    private JPanel painelPesquisaAvançada;
    private JTable tabela;
    private JTextField txProduto;

    /**
     * Appends one table row per product with estatistica = 1 that has a stock-control row, ordered
     * by grupoproduto. Any failure is printed, and the rows added so far are kept.
     */
    private void atualizar() {
        try (ConexaoBD cx = new ConexaoBD()) {
            cx.codSQLExepion("select id_grupo, grupoproduto, caracteristicaproduto,fabricante, codigofabricante, tbl_produto.id_produto, preco, quantidade "
                    + "from tbl_produto "
                    + "inner join tbl_controleestoque  on tbl_controleestoque.id_produto = tbl_produto.id_produto "
                    + " where tbl_produto.estatistica = 1  order by grupoproduto ");
            while (cx.rs.next()) {
                String estoque;
                // Only products whose id_grupo is 15 show their formatted stock quantity; every
                // other group shows "S/C" in the quantity column.
                if (cx.rs.getInt("id_grupo") != 15) {
                    estoque = "S/C";
                } else {
                    estoque = FormatGeral.format3CasasVirgula(cx.rs.getBigDecimal("quantidade"));
                }
                addItensTabela(cx.rs.getString("grupoproduto"),
                        cx.rs.getString("caracteristicaproduto"),
                        cx.rs.getString("fabricante"),
                        cx.rs.getString("codigofabricante"),
                        cx.rs.getString("id_produto"),
                        cx.rs.getString("preco"),
                        estoque);
            }
            lblQuantItens.setText(tabela.getRowCount() + " Itens");
        } catch (Exception e) {
            System.err.println(e);
        }
    }

    /**
     * Detaches the sorter before removing rows, then always removes row 0 once per existing row. A
     * table that is already empty only resets linha.
     */
    public void limparTabela() {
        linha = 0;
        tabela.setRowSorter(null);
        if (model.getRowCount() > 0) {
            for (int x = model.getRowCount(); x > 0; x--) {
                model.removeRow(0);
            }
        }
    }

    /**
     * Prepares the reused window for a new search: clears the text, reattaches the sorter without
     * a filter so all rows show, and then shows and focuses the field.
     */
    public void start() {
        txProduto.setText("");
        tabela.setRowSorter(sorter);
        sorter.setRowFilter(null);
        setVisible(true);
        txProduto.requestFocus();
    }

    /**
     * Each space becomes ".*" and ".*" is appended, so words must appear in the typed order inside
     * column 6, and regexFilter finds the pattern anywhere in the cell. Example: "PARAF 10"
     * becomes "PARAF.*10.*", which matches any search text containing "PARAF" followed later by
     * "10".
     */
    public void filtrado(String text) {
        tabela.setRowSorter(sorter);
        if (text.length() == 0) {
            sorter.setRowFilter(null);
        } else {
            // The typed text is used as a regex, so characters such as "(" or "[" can make an
            // invalid pattern. In that case the previous filter stays in place.
            try {
                // Matching is case-sensitive. Callers pass upper-case text, so letters match only
                // upper-case text in column 6.
                text = text.replaceAll(" ", ".*") + ".*";
                sorter.setRowFilter(RowFilter.regexFilter(text, 6));
            } catch (PatternSyntaxException pse) {
                System.err.println("Erro");
            }
        }
        // Counts the visible rows, so the label reflects the filter just applied.
        lblQuantItens.setText(tabela.getRowCount() + " Itens");
    }

    /**
     * Reloads from the database. Clearing detaches the sorter, so atualizar counts every row; the
     * next filtrado or start attaches the sorter again.
     */
    public void atualizarTabela() {
        txProduto.setText("");
        tabela.setRowSorter(sorter);
        sorter.setRowFilter(null);
        limparTabela();
        atualizar();
    }

    private void addItensTabela(String produto, String caracteristica,
            String fabricante, String codigoproduto, String idProduto,
            String preco, String quantidade) {
        // Appends an empty row and then fills each cell at index linha, which is the new row's
        // index only while linha matches the model's row count. Example: with 3 rows, addRow
        // creates index 3 and linha is 3.
        Object[] obj = new Object[]{};
        model.addRow(obj);
        model.setValueAt(produto, linha, 0);
        model.setValueAt(caracteristica, linha, 1);
        model.setValueAt(fabricante, linha, 2);
        model.setValueAt(preco, linha, 3);
        model.setValueAt(codigoproduto, linha, 4);
        model.setValueAt(idProduto, linha, 5);
        // Hidden column 6 joins name, characteristic, manufacturer code and manufacturer with
        // spaces. This is the only column that filtrado searches.
        model.setValueAt(produto + " " + caracteristica + " " + codigoproduto + " " + fabricante, linha, 6);
        model.setValueAt(quantidade, linha, 7);
        linha++;
    }

    /**
     * Passes the selected row's column-5 id, with an open connection, to pLista.setProduto, then
     * runs the subclass hook and hides the window. If any step throws, the window stays visible
     * and the error is printed.
     */
    private void retornandoResultado() {
        try (ConexaoBD cx = new ConexaoBD()) {
            pLista.setProduto(String.valueOf(tabela.getValueAt(tabela.getSelectedRow(), 5)), cx);
            execAposPesquisaDinamico();
            setVisible(false);
        } catch (Exception e) {
            System.err.println("Error " + e.getMessage());
        }
    }

    /**
     * Every show or hide also sets always-on-top, so the window stays above the main window
     * whenever it is visible.
     */
    @Override
    public void setVisible(boolean bln) {
        super.setVisible(bln);
        super.setAlwaysOnTop(true);
    }

    /**
     * Maps Enter on the table to an action that does nothing. This overrides JTable's default
     * Enter action, which moves the selection to the next row, so tabelaKeyReleased picks the row
     * the user highlighted.
     */
    private void createKeybindings(JTable table) {
        table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "Enter");
        table.getActionMap().put("Enter", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent ae) {
            }
        });
    }
}
