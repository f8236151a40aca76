/*
 * Maintains a window that lists products and recalculates their sale price from a cost and a
 * target margin. It has two tabs that work alike: "Custo da última compra" (jTabela, model) and
 * "Custo Médio" (jTabela1, model1), whose margin and cost lists read customedio. In each tab the
 * user narrows the list by a margin range, a cost range, a supplier or a category. The listing
 * method clears the table, runs a select through ConexaoBD and fills one row per product with
 * cost, current margin and price. The adjust button writes a target margin and the price cost × (1
 * + margin) into columns 9 and 10, the toggle marks column 8 on every row, and the save button
 * turns each row into an update of tbl_produto. The model fields are set only by the clear, load
 * and delete methods, so a tab must be listed before adjusting or saving has rows to work on, and
 * saving empties the table again.
 */
package cadastro.produto;

import norvotor.ui.metodos.Datas;
import norvotor.ui.metodos.FabioUtil;
import norvotor.ui.metodos.FormatGeral;

import cadastro.AlterarPreco;

import conexao.ConexaoBD;

import core.model.JanelaPrincipalContext;
import core.model.TemaAplicacao;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.math.BigDecimal;
import java.math.MathContext;
import java.net.URL;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.LayoutStyle;
import javax.swing.border.SoftBevelBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumnModel;

/**
 * A JFrame that is built, filled and shown by its own constructor, so callers only need new
 * DefinirPreco(). Both tabs share the per-row scratch fields below, and every loader overwrites
 * them on each row it reads.
 */
public class DefinirPreco extends JFrame {

    /**
     * Per-row scratch values written while a result set is read. aCodigoFabricante actually
     * receives grupoproduto, which ends up in column 3 under the header "Produto", while
     * codigofabricante goes straight from the result set into column 2.
     */
    private String aIdProduto, aCodigoFabricante;
    /**
     * Price and cost of the row being read. aCustoMedio holds custoultimacompra in every loader
     * except carregarTabela1, which fills it from customedio.
     */
    private BigDecimal aPreco, aCustoMedio;
    /**
     * Models behind jTabela and jTabela1. They stay null until a clear, load or delete method
     * copies the table's getModel() into them. ajustar, atualizar and the toggle handlers then
     * read these fields directly instead of asking the table again.
     */
    private DefaultTableModel model, model1;
    /**
     * Price computed for the current row in ajustar and ajustar1, equal to the cost in column 5
     * times (1 + target margin). It is formatted into column 10 right after it is computed.
     */
    private BigDecimal ppreco;
    /**
     * Scratch result of txAjustarFocusLost and txAjustar1FocusLost. It holds the typed percentage
     * as a fraction, floored at zero, before it is copied into the field's value.
     */
    private BigDecimal ajustar = BigDecimal.ZERO;
    /**
     * Answer to the last save confirmation. 0 is JOptionPane.YES_OPTION and is the only answer
     * that runs the updates.
     */
    private int intT1;
    /**
     * Two-decimal formatter for margins, built with the default locale, so its decimal separator
     * may be a comma. This is why the code that reads columns 6 and 9 back swaps ',' for '.'
     * before parsing.
     */
    private final DecimalFormat formatoDuasCasas;
    /**
     * Stored margin of the current row as text, or the empty string when the margem column is SQL
     * NULL. The empty string is what atualizar and atualizar1 later read in column 8 as "no margin
     * to save".
     */
    private String aMargem;

    /**
     * Builds the components, installs the renderers, zeroes the range fields and fills the
     * supplier and category combos from the database. It then wires the close handler, sizes the
     * columns, applies the theme and shows the window maximised. tema runs after initComponents so
     * its colours replace the greys set there, and setVisible comes last so the window appears
     * fully built.
     */
    public DefinirPreco() {
        initComponents();
        formatacaoTabela();
        formatacaoTabela1();
        // Each range field starts with a BigDecimal zero as its value, so the (BigDecimal) casts
        // in the listing methods and in the focus-lost comparisons have a value to work on even if
        // the user never edits that field.
        x1.setValue(BigDecimal.ZERO);
        x2.setValue(BigDecimal.ZERO);
        c1.setValue(BigDecimal.ZERO);
        c2.setValue(BigDecimal.ZERO);
        x4.setValue(BigDecimal.ZERO);
        x3.setValue(BigDecimal.ZERO);
        c3.setValue(BigDecimal.ZERO);
        c4.setValue(BigDecimal.ZERO);
        // The "0.00" pattern prints exactly two decimals. For example, 12.5 becomes 12.50, or
        // 12,50 under a comma locale.
        this.formatoDuasCasas = new DecimalFormat();
        formatoDuasCasas.applyPattern("0.00");
        //Icone da janela principal
        URL url = this.getClass().getResource("/imagens/icone da janela.png");
        Image iconeTitulo = Toolkit.getDefaultToolkit().getImage(url);
        this.setIconImage(iconeTitulo);
        //fim
        this.setExtendedState(MAXIMIZED_BOTH);
        // One connection serves both combo queries. Each codSQL call is followed by a loop over
        // cx.rs, so the category rows are fully read before the supplier query runs.
        ConexaoBD cx = new ConexaoBD();
        //-------------------categoria
        cx.codSQL("select * from tbl_categoria");
        try {
            // The same category names go into both tabs' combos in query order, so cbCategoria and
            // cbCategoria1 list identical items. A failure while reading is swallowed and leaves
            // whatever names were added before it.
            while (cx.rs.next()) {
                cbCategoria.addItem(cx.rs.getString("categoria"));
                cbCategoria1.addItem(cx.rs.getString("categoria"));
            }
        } catch (Exception e) {
        }
        //-----------------Fornecedor
        cx.codSQL("select * from tbl_fornecedorpj");
        try {
            // Only the fantasia name is kept in the combos. listarFornecedor and listarFornecedor1
            // later turn the chosen name back into id_fornecedorpj with a second query.
            while (cx.rs.next()) {
                cbFornecedor.addItem(cx.rs.getString("fantasia"));
                cbFornecedor1.addItem(cx.rs.getString("fantasia"));
            }
        } catch (Exception e) {
        }
        // Still reached when a row read fails, because both loops catch every Exception.
        cx.closeConexao();
        // setDefaultCloseOperation is DO_NOTHING_ON_CLOSE (set in initComponents), so this
        // listener is what actually closes the window, and it does so through fechar.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                fechar();
            }
        });
        // Column 0 holds id_produto. Zero minimum, preferred and maximum widths hide it while
        // keeping it in the model, where the save methods and the price editor read it. Columns
        // 1–10 get a 10 px minimum with fixed preferred and maximum widths, which AUTO_RESIZE_OFF
        // keeps as set. jTabela's twelfth column, the purchase date, is left at its default width.
        TableColumnModel colunaModelo = jTabela.getColumnModel();
        colunaModelo.getColumn(0).setMinWidth(0);
        colunaModelo.getColumn(0).setPreferredWidth(0);
        colunaModelo.getColumn(0).setMaxWidth(0);
        colunaModelo.getColumn(1).setMinWidth(10);
        colunaModelo.getColumn(1).setPreferredWidth(120);
        colunaModelo.getColumn(1).setMaxWidth(180);
        colunaModelo.getColumn(2).setMinWidth(10);
        colunaModelo.getColumn(2).setPreferredWidth(120);
        colunaModelo.getColumn(2).setMaxWidth(180);
        colunaModelo.getColumn(3).setMinWidth(10);
        colunaModelo.getColumn(3).setPreferredWidth(200);
        colunaModelo.getColumn(3).setMaxWidth(1200);
        colunaModelo.getColumn(4).setMinWidth(10);
        colunaModelo.getColumn(4).setPreferredWidth(120);
        colunaModelo.getColumn(4).setMaxWidth(1800);
        colunaModelo.getColumn(5).setMinWidth(10);
        colunaModelo.getColumn(5).setPreferredWidth(120);
        colunaModelo.getColumn(5).setMaxWidth(180);
        colunaModelo.getColumn(6).setMinWidth(10);
        colunaModelo.getColumn(6).setPreferredWidth(120);
        colunaModelo.getColumn(6).setMaxWidth(180);
        colunaModelo.getColumn(7).setMinWidth(10);
        colunaModelo.getColumn(7).setPreferredWidth(120);
        colunaModelo.getColumn(7).setMaxWidth(180);
        colunaModelo.getColumn(8).setMinWidth(10);
        colunaModelo.getColumn(8).setPreferredWidth(120);
        colunaModelo.getColumn(8).setMaxWidth(180);
        colunaModelo.getColumn(9).setMinWidth(10);
        colunaModelo.getColumn(9).setPreferredWidth(120);
        colunaModelo.getColumn(9).setMaxWidth(180);
        colunaModelo.getColumn(10).setMinWidth(10);
        colunaModelo.getColumn(10).setPreferredWidth(120);
        colunaModelo.getColumn(10).setMaxWidth(180);

        // Same widths for the Custo Médio table, which has columns 0–10 only.
        colunaModelo = jTabela1.getColumnModel();
        colunaModelo.getColumn(0).setMinWidth(0);
        colunaModelo.getColumn(0).setPreferredWidth(0);
        colunaModelo.getColumn(0).setMaxWidth(0);
        colunaModelo.getColumn(1).setMinWidth(10);
        colunaModelo.getColumn(1).setPreferredWidth(120);
        colunaModelo.getColumn(1).setMaxWidth(180);
        colunaModelo.getColumn(2).setMinWidth(10);
        colunaModelo.getColumn(2).setPreferredWidth(120);
        colunaModelo.getColumn(2).setMaxWidth(180);
        colunaModelo.getColumn(3).setMinWidth(10);
        colunaModelo.getColumn(3).setPreferredWidth(200);
        colunaModelo.getColumn(3).setMaxWidth(1200);
        colunaModelo.getColumn(4).setMinWidth(10);
        colunaModelo.getColumn(4).setPreferredWidth(120);
        colunaModelo.getColumn(4).setMaxWidth(1800);
        colunaModelo.getColumn(5).setMinWidth(10);
        colunaModelo.getColumn(5).setPreferredWidth(120);
        colunaModelo.getColumn(5).setMaxWidth(180);
        colunaModelo.getColumn(6).setMinWidth(10);
        colunaModelo.getColumn(6).setPreferredWidth(120);
        colunaModelo.getColumn(6).setMaxWidth(180);
        colunaModelo.getColumn(7).setMinWidth(10);
        colunaModelo.getColumn(7).setPreferredWidth(120);
        colunaModelo.getColumn(7).setMaxWidth(180);
        colunaModelo.getColumn(8).setMinWidth(10);
        colunaModelo.getColumn(8).setPreferredWidth(120);
        colunaModelo.getColumn(8).setMaxWidth(180);
        colunaModelo.getColumn(9).setMinWidth(10);
        colunaModelo.getColumn(9).setPreferredWidth(120);
        colunaModelo.getColumn(9).setMaxWidth(180);
        colunaModelo.getColumn(10).setMinWidth(10);
        colunaModelo.getColumn(10).setPreferredWidth(120);
        colunaModelo.getColumn(10).setMaxWidth(180);
        // Must follow initComponents, because it overrides the fixed grey backgrounds given there
        // to jPanel2 and jPanel13.
        tema();
        setVisible(true);
    }

    /**
     * Paints the two action panels (jPanel2 and jPanel13) with TemaAplicacao.corDestaque, and the
     * tab and filter panels with TemaAplicacao.corInterno.
     */
    private void tema() {
        jPanel2.setBackground(TemaAplicacao.corDestaque);
        jPanel13.setBackground(TemaAplicacao.corDestaque);
        jPanel5.setBackground(TemaAplicacao.corInterno);
        jPanel3.setBackground(TemaAplicacao.corInterno);
        jPanel4.setBackground(TemaAplicacao.corInterno);
        jPanel1.setBackground(TemaAplicacao.corInterno);
        jPanel1.setBackground(TemaAplicacao.corInterno);
        jPanel6.setBackground(TemaAplicacao.corInterno);
        jPanel8.setBackground(TemaAplicacao.corInterno);
        jPanel10.setBackground(TemaAplicacao.corInterno);
        jPanel9.setBackground(TemaAplicacao.corInterno);
        jPanel11.setBackground(TemaAplicacao.corInterno);
        jPanel12.setBackground(TemaAplicacao.corInterno);
    }

    /**
     * Disposes this window and hands focus back through JanelaPrincipalContext. The window
     * listener added in the constructor calls it when the user closes the window.
     */
    private void fechar() {
        this.dispose();
        JanelaPrincipalContext.requestFocus();
    }

    /**
     * Installs one renderer for every Object cell of jTabela. Columns 1–7, the values read from
     * the database, show white on red, and columns 9 and above show red on green. A selected cell
     * shows black on yellow because that check runs last and overrides the column colours. Columns
     * 0 and 8 get no colour of their own in this method.
     */
    private void formatacaoTabela() {
        jTabela.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                // super sets the text, font and default colours first, and the setters below then
                // override them, so this call has to stay at the top.
                super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                if (column < 8 && column > 0) {
                    setBackground(Color.RED);
                    setForeground(Color.WHITE);
                } else if (column > 8) {
                    setBackground(Color.GREEN);
                    setForeground(Color.RED);
                }
                if (isSelected) {
                    setBackground(Color.yellow);
                    setForeground(Color.black);
                }
                return this;
            }
        });
    }

    /**
     * Same colour bands and selection override as formatacaoTabela, applied to the Custo Médio
     * table.
     */
    private void formatacaoTabela1() {
        jTabela1.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                if (column < 8 && column > 0) {
                    setBackground(Color.RED);
                    setForeground(Color.WHITE);
                } else if (column > 8) {
                    setBackground(Color.GREEN);
                    setForeground(Color.RED);
                }
                if (isSelected) {
                    setBackground(Color.yellow);
                    setForeground(Color.black);
                }
                return this;
            }
        });
    }

    /**
     * Creates every component, attaches each listener to the handler method of the matching name,
     * and lays out both tabs with GroupLayout. The Custo Médio tab (jPanel8, jTabela1) is added
     * first, so it is tab 0, and the last-purchase tab (jPanel5, jTabela) is added second. Both
     * tables get non-editable models, so their cells change only through code.
     */
    private void initComponents() {

        jPopupMenu1 = new JPopupMenu();
        jMenuItem1 = new JMenuItem();
        jMenuItem2 = new JMenuItem();
        jPopupMenu2 = new JPopupMenu();
        jMenuItem3 = new JMenuItem();
        jMenuItem4 = new JMenuItem();
        jTabbedPane1 = new JTabbedPane();
        jPanel8 = new JPanel();
        jLabel2 = new JLabel();
        jPanel9 = new JPanel();
        c3 = new JFormattedTextField();
        c4 = new JFormattedTextField();
        blistar3 = new JButton();
        jPanel10 = new JPanel();
        blistar5 = new JButton();
        x3 = new JFormattedTextField();
        x4 = new JFormattedTextField();
        jPanel11 = new JPanel();
        blistar6 = new JButton();
        cbFornecedor1 = new JComboBox<>();
        jPanel12 = new JPanel();
        blistar7 = new JButton();
        cbCategoria1 = new JComboBox<>();
        jPanel13 = new JPanel();
        jButton4 = new JButton();
        jLabel12 = new JLabel();
        txAjustar1 = new JFormattedTextField();
        jButton6 = new JButton();
        bAjusteAutomatico1 = new JToggleButton();
        txRegistro1 = new JLabel();
        jScrollPane2 = new JScrollPane();
        jTabela1 = new JTable();
        jPanel5 = new JPanel();
        jLabel1 = new JLabel();
        jPanel4 = new JPanel();
        c1 = new JFormattedTextField();
        c2 = new JFormattedTextField();
        blistar1 = new JButton();
        jPanel3 = new JPanel();
        blistar = new JButton();
        x2 = new JFormattedTextField();
        x1 = new JFormattedTextField();
        jPanel1 = new JPanel();
        blistar2 = new JButton();
        cbFornecedor = new JComboBox<>();
        jPanel6 = new JPanel();
        blistar4 = new JButton();
        cbCategoria = new JComboBox<>();
        jPanel2 = new JPanel();
        jButton3 = new JButton();
        jLabel11 = new JLabel();
        txAjustar = new JFormattedTextField();
        jButton5 = new JButton();
        bAjusteAutomatico = new JToggleButton();
        txRegistro = new JLabel();
        jScrollPane1 = new JScrollPane();
        jTabela = new JTable();

        // Popup menu for jTabela: one item removes the chosen row from the list, the other opens
        // the single-row price editor. The <DEL> and <F5> in the labels are plain text, since no
        // accelerator is set on these items.
        jMenuItem1.setText("Excluir da lista <DEL>");
        jMenuItem1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItem1ActionPerformed(evt);
            }
        });
        jPopupMenu1.add(jMenuItem1);

        jMenuItem2.setText("Alterar o preço <F5>");
        jMenuItem2.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItem2ActionPerformed(evt);
            }
        });
        jPopupMenu1.add(jMenuItem2);

        // The same two actions for jTabela1, wired to the handlers ending in 3 and 4.
        jMenuItem3.setText("Excluir da lista <DEL>");
        jMenuItem3.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItem3ActionPerformed(evt);
            }
        });
        jPopupMenu2.add(jMenuItem3);

        jMenuItem4.setText("Alterar o preço <F5>");
        jMenuItem4.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItem4ActionPerformed(evt);
            }
        });
        jPopupMenu2.add(jMenuItem4);

        // Closing does nothing by itself. The WindowAdapter added in the constructor calls fechar
        // instead.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle("Ajustar Preço");

        jLabel2.setFont(new java.awt.Font("Tahoma", 2, 11)); // NOI18N
        jLabel2.setText("AJUSTE PREÇO POR INTERVALO, ESCOLHA O INTERVALO E CLIQUE EM LISTAR, APÓS AJUSTE TODOS A LISTA PARA A MARGEM DESEJADA");

        jPanel9.setBorder(javax.swing.BorderFactory.createTitledBorder(javax.swing.BorderFactory.createEtchedBorder(), "Intervalo CUSTO"));

        // Cost fields display through the default locale's currency format. c3FocusGained rewrites
        // the text through tirarCifrao for editing, and c3FocusLost rebuilds a BigDecimal value
        // from what was typed.
        c3.setFormatterFactory(new javax.swing.text.DefaultFormatterFactory(new javax.swing.text.NumberFormatter(NumberFormat.getCurrencyInstance())));
        c3.setFont(new java.awt.Font("Tahoma", 1, 12)); // NOI18N
        c3.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusGained(java.awt.event.FocusEvent evt) {
                c3FocusGained(evt);
            }
            public void focusLost(java.awt.event.FocusEvent evt) {
                c3FocusLost(evt);
            }
        });
        c3.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(java.awt.event.KeyEvent evt) {
                c3KeyPressed(evt);
            }
        });

        c4.setFormatterFactory(new javax.swing.text.DefaultFormatterFactory(new javax.swing.text.NumberFormatter(NumberFormat.getCurrencyInstance())));
        c4.setFont(new java.awt.Font("Tahoma", 1, 12)); // NOI18N
        c4.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusGained(java.awt.event.FocusEvent evt) {
                c4FocusGained(evt);
            }
            public void focusLost(java.awt.event.FocusEvent evt) {
                c4FocusLost(evt);
            }
        });
        c4.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(java.awt.event.KeyEvent evt) {
                c4KeyPressed(evt);
            }
        });

        blistar3.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        blistar3.setIcon(new ImageIcon(getClass().getResource("/imagens/fim.png"))); // NOI18N
        blistar3.setText("LISTAR");
        blistar3.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                blistar3ActionPerformed(evt);
            }
        });
        blistar3.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(java.awt.event.KeyEvent evt) {
                blistar3KeyPressed(evt);
            }
        });

        GroupLayout jPanel9Layout = new GroupLayout(jPanel9);
        jPanel9.setLayout(jPanel9Layout);
        jPanel9Layout.setHorizontalGroup(
            jPanel9Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel9Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(c3, GroupLayout.PREFERRED_SIZE, 86, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(c4, GroupLayout.PREFERRED_SIZE, 86, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(blistar3)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        jPanel9Layout.setVerticalGroup(
            jPanel9Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel9Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel9Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(c3, GroupLayout.Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(c4, GroupLayout.Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(blistar3, GroupLayout.Alignment.TRAILING))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        jPanel10.setBorder(javax.swing.BorderFactory.createTitledBorder(javax.swing.BorderFactory.createEtchedBorder(), "Intervalo MARGEM"));

        blistar5.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        blistar5.setIcon(new ImageIcon(getClass().getResource("/imagens/fim.png"))); // NOI18N
        blistar5.setText("LISTAR");
        blistar5.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                blistar5ActionPerformed(evt);
            }
        });
        blistar5.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(java.awt.event.KeyEvent evt) {
                blistar5KeyPressed(evt);
            }
        });

        // Percent fields hold a fraction and display it multiplied by 100. For example, a value of
        // 0.25 shows as 25.00% (separators per locale). In this tab, x4 is the lower bound and x3
        // the upper bound of listar1.
        x3.setFormatterFactory(new javax.swing.text.DefaultFormatterFactory(new javax.swing.text.NumberFormatter(new DecimalFormat("#0.00%"))));
        x3.setFont(new java.awt.Font("Tahoma", 1, 12)); // NOI18N
        x3.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusGained(java.awt.event.FocusEvent evt) {
                x3FocusGained(evt);
            }
            public void focusLost(java.awt.event.FocusEvent evt) {
                x3FocusLost(evt);
            }
        });
        x3.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(java.awt.event.KeyEvent evt) {
                x3KeyPressed(evt);
            }
        });

        x4.setFormatterFactory(new javax.swing.text.DefaultFormatterFactory(new javax.swing.text.NumberFormatter(new DecimalFormat("#0.00%"))));
        x4.setFont(new java.awt.Font("Tahoma", 1, 12)); // NOI18N
        x4.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusGained(java.awt.event.FocusEvent evt) {
                x4FocusGained(evt);
            }
            public void focusLost(java.awt.event.FocusEvent evt) {
                x4FocusLost(evt);
            }
        });
        x4.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(java.awt.event.KeyEvent evt) {
                x4KeyPressed(evt);
            }
        });

        // x4 is placed to the left of x3, matching its role as the minimum.
        GroupLayout jPanel10Layout = new GroupLayout(jPanel10);
        jPanel10.setLayout(jPanel10Layout);
        jPanel10Layout.setHorizontalGroup(
            jPanel10Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel10Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(x4, GroupLayout.PREFERRED_SIZE, 86, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(x3, GroupLayout.PREFERRED_SIZE, 86, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(blistar5)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        jPanel10Layout.setVerticalGroup(
            jPanel10Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel10Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel10Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(x4, GroupLayout.Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(x3, GroupLayout.Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(blistar5, GroupLayout.Alignment.TRAILING))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        jPanel11.setBorder(javax.swing.BorderFactory.createTitledBorder(javax.swing.BorderFactory.createEtchedBorder(), "Intervalo FORNECEDOR"));

        blistar6.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        blistar6.setIcon(new ImageIcon(getClass().getResource("/imagens/fim.png"))); // NOI18N
        blistar6.setText("LISTAR");
        blistar6.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                blistar6ActionPerformed(evt);
            }
        });
        blistar6.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(java.awt.event.KeyEvent evt) {
                blistar6KeyPressed(evt);
            }
        });

        GroupLayout jPanel11Layout = new GroupLayout(jPanel11);
        jPanel11.setLayout(jPanel11Layout);
        jPanel11Layout.setHorizontalGroup(
            jPanel11Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, jPanel11Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(cbFornecedor1, 0, GroupLayout.DEFAULT_SIZE, 32767)
                .addGap(18, 18, 18)
                .addComponent(blistar6)
                .addContainerGap())
        );
        jPanel11Layout.setVerticalGroup(
            jPanel11Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel11Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel11Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(cbFornecedor1, GroupLayout.Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(blistar6, GroupLayout.Alignment.TRAILING))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        jPanel12.setBorder(javax.swing.BorderFactory.createTitledBorder(javax.swing.BorderFactory.createEtchedBorder(), "Intervalo Categoria"));

        blistar7.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        blistar7.setIcon(new ImageIcon(getClass().getResource("/imagens/fim.png"))); // NOI18N
        blistar7.setText("LISTAR");
        blistar7.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                blistar7ActionPerformed(evt);
            }
        });
        blistar7.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(java.awt.event.KeyEvent evt) {
                blistar7KeyPressed(evt);
            }
        });

        GroupLayout jPanel12Layout = new GroupLayout(jPanel12);
        jPanel12.setLayout(jPanel12Layout);
        jPanel12Layout.setHorizontalGroup(
            jPanel12Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel12Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(cbCategoria1, 0, 153, 32767)
                .addGap(18, 18, 18)
                .addComponent(blistar7)
                .addContainerGap())
        );
        jPanel12Layout.setVerticalGroup(
            jPanel12Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel12Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel12Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(cbCategoria1, GroupLayout.Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(blistar7, GroupLayout.Alignment.TRAILING))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // This grey is replaced by TemaAplicacao.corDestaque when the constructor calls tema.
        jPanel13.setBackground(new Color(204, 204, 204));
        jPanel13.setBorder(new SoftBevelBorder(SoftBevelBorder.RAISED));

        jButton4.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        jButton4.setIcon(new ImageIcon(getClass().getResource("/imagens/salvar.png"))); // NOI18N
        jButton4.setText("SALVAR AJUSTE");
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

        jLabel12.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        jLabel12.setForeground(new Color(240, 240, 240));
        jLabel12.setText("Ajustar margem para");

        // Target margin for the Custo Médio tab, with the same percent display as x3 and x4. It is
        // not initialised in the constructor, so its value is null until txAjustar1FocusLost sets
        // it.
        txAjustar1.setFormatterFactory(new javax.swing.text.DefaultFormatterFactory(new javax.swing.text.NumberFormatter(new DecimalFormat("#0.00%"))));
        txAjustar1.setFont(new java.awt.Font("Tahoma", 1, 12)); // NOI18N
        txAjustar1.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusGained(java.awt.event.FocusEvent evt) {
                txAjustar1FocusGained(evt);
            }
            public void focusLost(java.awt.event.FocusEvent evt) {
                txAjustar1FocusLost(evt);
            }
        });
        txAjustar1.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(java.awt.event.KeyEvent evt) {
                txAjustar1KeyPressed(evt);
            }
        });

        jButton6.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        jButton6.setIcon(new ImageIcon(getClass().getResource("/imagens/fim.png"))); // NOI18N
        jButton6.setText("AJUSTAR");
        jButton6.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton6ActionPerformed(evt);
            }
        });
        jButton6.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(java.awt.event.KeyEvent evt) {
                jButton6KeyPressed(evt);
            }
        });

        // Toggle that marks or unmarks column 8 on every jTabela1 row. That mark decides in
        // atualizar1 whether a margin is saved for the row.
        bAjusteAutomatico1.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        bAjusteAutomatico1.setText("Ajuste automático para todos itens");
        bAjusteAutomatico1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                bAjusteAutomatico1ActionPerformed(evt);
            }
        });

        GroupLayout jPanel13Layout = new GroupLayout(jPanel13);
        jPanel13.setLayout(jPanel13Layout);
        jPanel13Layout.setHorizontalGroup(
            jPanel13Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel13Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel13Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(bAjusteAutomatico1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, 32767)
                    .addGroup(jPanel13Layout.createSequentialGroup()
                        .addGroup(jPanel13Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(jLabel12)
                            .addGroup(jPanel13Layout.createSequentialGroup()
                                .addComponent(txAjustar1, GroupLayout.PREFERRED_SIZE, 121, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(jButton6)))
                        .addGap(0, 0, 32767)))
                .addContainerGap())
            .addGroup(GroupLayout.Alignment.TRAILING, jPanel13Layout.createSequentialGroup()
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(jButton4, GroupLayout.PREFERRED_SIZE, 153, GroupLayout.PREFERRED_SIZE)
                .addGap(47, 47, 47))
        );
        jPanel13Layout.setVerticalGroup(
            jPanel13Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel13Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(bAjusteAutomatico1)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(jLabel12)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel13Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(txAjustar1, GroupLayout.Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jButton6, GroupLayout.Alignment.TRAILING))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jButton4)
                .addGap(19, 19, 19))
        );

        // Placeholder until a loader or deleteLinha1 writes the real row count.
        txRegistro1.setText("0 registro");

        jTabela1.setFont(new java.awt.Font("Arial", 1, 11)); // NOI18N
        // Eleven columns. Columns 0–7 are filled by the loaders, 8 holds the stored margin or the
        // toggle mark, and 9 and 10 receive the target margin and new price from ajustar1. Every
        // cell is marked non-editable.
        jTabela1.setModel(new javax.swing.table.DefaultTableModel(
            new Object [][] {

            },
            new String [] {
                "idProduto", "Código barras", "Código Produto", "Produto", "Caracteristica", "Custo Médio", "Margem %", "Preço Atual", "Ajuste automático Preço", "Atualizar Margem %", "Atualizar Preço"
            }
        ) {
            boolean[] canEdit = new boolean [] {
                false, false, false, false, false, false, false, false, false, false, false
            };

            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return canEdit [columnIndex];
            }
        });
        // With AUTO_RESIZE_OFF, the widths set in the constructor are kept and a horizontal
        // scrollbar appears instead of columns being squeezed.
        jTabela1.setAutoResizeMode(javax.swing.JTable.AUTO_RESIZE_OFF);
        // jTabela1MousePressed moves the selection to the pressed cell, and that selected row is
        // what the menu items then read.
        jTabela1.setComponentPopupMenu(jPopupMenu2);
        jTabela1.setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
        jTabela1.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                jTabela1MouseClicked(evt);
            }
            public void mousePressed(java.awt.event.MouseEvent evt) {
                jTabela1MousePressed(evt);
            }
        });
        jScrollPane2.setViewportView(jTabela1);

        GroupLayout jPanel8Layout = new GroupLayout(jPanel8);
        jPanel8.setLayout(jPanel8Layout);
        jPanel8Layout.setHorizontalGroup(
            jPanel8Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel8Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel8Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel8Layout.createSequentialGroup()
                        .addGroup(jPanel8Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(jPanel8Layout.createSequentialGroup()
                                .addComponent(jPanel9, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(jPanel12, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, 32767))
                            .addGroup(jPanel8Layout.createSequentialGroup()
                                .addComponent(jPanel10, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(jPanel11, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, 32767)))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 35, 32767)
                        .addComponent(jPanel13, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addGroup(jPanel8Layout.createSequentialGroup()
                        .addGroup(jPanel8Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(jLabel2)
                            .addComponent(txRegistro1))
                        .addGap(0, 0, 32767))
                    .addComponent(jScrollPane2))
                .addContainerGap())
        );
        jPanel8Layout.setVerticalGroup(
            jPanel8Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel8Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel2)
                .addGap(18, 18, 18)
                .addGroup(jPanel8Layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                    .addGroup(jPanel8Layout.createSequentialGroup()
                        .addGroup(jPanel8Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(jPanel10, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addComponent(jPanel11, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addGroup(jPanel8Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(jPanel9, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addComponent(jPanel12, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
                    .addComponent(jPanel13, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jScrollPane2, GroupLayout.DEFAULT_SIZE, 237, 32767)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(txRegistro1))
        );

        // Added first, this tab has index 0 and is the one shown when the window opens.
        jTabbedPane1.addTab("Custo Médio", jPanel8);

        jLabel1.setFont(new java.awt.Font("Tahoma", 2, 11)); // NOI18N
        jLabel1.setText("AJUSTE PREÇO POR INTERVALO, ESCOLHA O INTERVALO E CLIQUE EM LISTAR, APÓS AJUSTE TODOS A LISTA PARA A MARGEM DESEJADA");

        jPanel4.setBorder(javax.swing.BorderFactory.createTitledBorder(javax.swing.BorderFactory.createEtchedBorder(), "Intervalo CUSTO"));

        c1.setFormatterFactory(new javax.swing.text.DefaultFormatterFactory(new javax.swing.text.NumberFormatter(NumberFormat.getCurrencyInstance())));
        c1.setFont(new java.awt.Font("Tahoma", 1, 12)); // NOI18N
        c1.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusGained(java.awt.event.FocusEvent evt) {
                c1FocusGained(evt);
            }
            public void focusLost(java.awt.event.FocusEvent evt) {
                c1FocusLost(evt);
            }
        });
        c1.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(java.awt.event.KeyEvent evt) {
                c1KeyPressed(evt);
            }
        });

        c2.setFormatterFactory(new javax.swing.text.DefaultFormatterFactory(new javax.swing.text.NumberFormatter(NumberFormat.getCurrencyInstance())));
        c2.setFont(new java.awt.Font("Tahoma", 1, 12)); // NOI18N
        c2.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusGained(java.awt.event.FocusEvent evt) {
                c2FocusGained(evt);
            }
            public void focusLost(java.awt.event.FocusEvent evt) {
                c2FocusLost(evt);
            }
        });
        c2.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(java.awt.event.KeyEvent evt) {
                c2KeyPressed(evt);
            }
        });

        blistar1.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        blistar1.setIcon(new ImageIcon(getClass().getResource("/imagens/fim.png"))); // NOI18N
        blistar1.setText("LISTAR");
        blistar1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                blistar1ActionPerformed(evt);
            }
        });
        blistar1.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(java.awt.event.KeyEvent evt) {
                blistar1KeyPressed(evt);
            }
        });

        GroupLayout jPanel4Layout = new GroupLayout(jPanel4);
        jPanel4.setLayout(jPanel4Layout);
        jPanel4Layout.setHorizontalGroup(
            jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel4Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(c1, GroupLayout.PREFERRED_SIZE, 86, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(c2, GroupLayout.PREFERRED_SIZE, 86, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(blistar1)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        jPanel4Layout.setVerticalGroup(
            jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel4Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(c1, GroupLayout.Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(c2, GroupLayout.Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(blistar1, GroupLayout.Alignment.TRAILING))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        jPanel3.setBorder(javax.swing.BorderFactory.createTitledBorder(javax.swing.BorderFactory.createEtchedBorder(), "Intervalo MARGEM"));

        blistar.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        blistar.setIcon(new ImageIcon(getClass().getResource("/imagens/fim.png"))); // NOI18N
        blistar.setText("LISTAR");
        blistar.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                blistarActionPerformed(evt);
            }
        });
        blistar.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(java.awt.event.KeyEvent evt) {
                blistarKeyPressed(evt);
            }
        });

        x2.setFormatterFactory(new javax.swing.text.DefaultFormatterFactory(new javax.swing.text.NumberFormatter(new DecimalFormat("#0.00%"))));
        x2.setFont(new java.awt.Font("Tahoma", 1, 12)); // NOI18N
        x2.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusGained(java.awt.event.FocusEvent evt) {
                x2FocusGained(evt);
            }
            public void focusLost(java.awt.event.FocusEvent evt) {
                x2FocusLost(evt);
            }
        });
        x2.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(java.awt.event.KeyEvent evt) {
                x2KeyPressed(evt);
            }
        });

        x1.setFormatterFactory(new javax.swing.text.DefaultFormatterFactory(new javax.swing.text.NumberFormatter(new DecimalFormat("#0.00%"))));
        x1.setFont(new java.awt.Font("Tahoma", 1, 12)); // NOI18N
        x1.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusGained(java.awt.event.FocusEvent evt) {
                x1FocusGained(evt);
            }
            public void focusLost(java.awt.event.FocusEvent evt) {
                x1FocusLost(evt);
            }
        });
        x1.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(java.awt.event.KeyEvent evt) {
                x1KeyPressed(evt);
            }
        });

        GroupLayout jPanel3Layout = new GroupLayout(jPanel3);
        jPanel3.setLayout(jPanel3Layout);
        jPanel3Layout.setHorizontalGroup(
            jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel3Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(x1, GroupLayout.PREFERRED_SIZE, 86, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(x2, GroupLayout.PREFERRED_SIZE, 86, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(blistar)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        jPanel3Layout.setVerticalGroup(
            jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel3Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(x1, GroupLayout.Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(x2, GroupLayout.Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(blistar, GroupLayout.Alignment.TRAILING))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        jPanel1.setBorder(javax.swing.BorderFactory.createTitledBorder(javax.swing.BorderFactory.createEtchedBorder(), "Intervalo FORNECEDOR"));

        blistar2.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        blistar2.setIcon(new ImageIcon(getClass().getResource("/imagens/fim.png"))); // NOI18N
        blistar2.setText("LISTAR");
        blistar2.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                blistar2ActionPerformed(evt);
            }
        });
        blistar2.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(java.awt.event.KeyEvent evt) {
                blistar2KeyPressed(evt);
            }
        });

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(cbFornecedor, 0, GroupLayout.DEFAULT_SIZE, 32767)
                .addGap(18, 18, 18)
                .addComponent(blistar2)
                .addContainerGap())
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(cbFornecedor, GroupLayout.Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(blistar2, GroupLayout.Alignment.TRAILING))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        jPanel6.setBorder(javax.swing.BorderFactory.createTitledBorder(javax.swing.BorderFactory.createEtchedBorder(), "Intervalo Categoria"));

        blistar4.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        blistar4.setIcon(new ImageIcon(getClass().getResource("/imagens/fim.png"))); // NOI18N
        blistar4.setText("LISTAR");
        blistar4.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                blistar4ActionPerformed(evt);
            }
        });
        blistar4.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(java.awt.event.KeyEvent evt) {
                blistar4KeyPressed(evt);
            }
        });

        GroupLayout jPanel6Layout = new GroupLayout(jPanel6);
        jPanel6.setLayout(jPanel6Layout);
        jPanel6Layout.setHorizontalGroup(
            jPanel6Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel6Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(cbCategoria, 0, 153, 32767)
                .addGap(18, 18, 18)
                .addComponent(blistar4)
                .addContainerGap())
        );
        jPanel6Layout.setVerticalGroup(
            jPanel6Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel6Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel6Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(cbCategoria, GroupLayout.Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(blistar4, GroupLayout.Alignment.TRAILING))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // This grey is replaced by TemaAplicacao.corDestaque when the constructor calls tema.
        jPanel2.setBackground(new Color(204, 204, 204));
        jPanel2.setBorder(new SoftBevelBorder(SoftBevelBorder.RAISED));

        jButton3.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        jButton3.setIcon(new ImageIcon(getClass().getResource("/imagens/salvar.png"))); // NOI18N
        jButton3.setText("SALVAR AJUSTE");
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

        jLabel11.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        jLabel11.setForeground(new Color(240, 240, 240));
        jLabel11.setText("Ajustar margem para");

        txAjustar.setFormatterFactory(new javax.swing.text.DefaultFormatterFactory(new javax.swing.text.NumberFormatter(new DecimalFormat("#0.00%"))));
        txAjustar.setFont(new java.awt.Font("Tahoma", 1, 12)); // NOI18N
        txAjustar.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusGained(java.awt.event.FocusEvent evt) {
                txAjustarFocusGained(evt);
            }
            public void focusLost(java.awt.event.FocusEvent evt) {
                txAjustarFocusLost(evt);
            }
        });
        txAjustar.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(java.awt.event.KeyEvent evt) {
                txAjustarKeyPressed(evt);
            }
        });

        jButton5.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        jButton5.setIcon(new ImageIcon(getClass().getResource("/imagens/fim.png"))); // NOI18N
        jButton5.setText("Ajustar");
        jButton5.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton5ActionPerformed(evt);
            }
        });
        jButton5.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(java.awt.event.KeyEvent evt) {
                jButton5KeyPressed(evt);
            }
        });

        bAjusteAutomatico.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        bAjusteAutomatico.setText("Ajuste automático para todos itens");
        bAjusteAutomatico.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                bAjusteAutomaticoActionPerformed(evt);
            }
        });

        GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(bAjusteAutomatico, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, 32767)
                    .addGroup(jPanel2Layout.createSequentialGroup()
                        .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(jLabel11)
                            .addGroup(jPanel2Layout.createSequentialGroup()
                                .addComponent(txAjustar, GroupLayout.PREFERRED_SIZE, 121, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(jButton5)))
                        .addGap(0, 0, 32767))
                    .addGroup(GroupLayout.Alignment.TRAILING, jPanel2Layout.createSequentialGroup()
                        .addGap(0, 0, 32767)
                        .addComponent(jButton3, GroupLayout.PREFERRED_SIZE, 155, GroupLayout.PREFERRED_SIZE)
                        .addGap(0, 0, 32767)))
                .addContainerGap())
        );
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(bAjusteAutomatico)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(jLabel11)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(txAjustar, GroupLayout.Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jButton5, GroupLayout.Alignment.TRAILING))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jButton3)
                .addGap(19, 19, 19))
        );

        txRegistro.setText("0 registro");

        jTabela.setFont(new java.awt.Font("Arial", 1, 11)); // NOI18N
        // Same columns as jTabela1 plus column 11, the last purchase date, which only the
        // last-purchase loaders fill.
        jTabela.setModel(new javax.swing.table.DefaultTableModel(
            new Object [][] {

            },
            new String [] {
                "idProduto", "Código barras", "Código Produto", "Produto", "Caracteristica", "Custo Ultima compra", "Margem %", "Preço Atual", "Ajuste automático Preço", "Atualizar Margem %", "Atualizar Preço", "Data Ultima compra"
            }
        ) {
            boolean[] canEdit = new boolean [] {
                false, false, false, false, false, false, false, false, false, false, false, false
            };

            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return canEdit [columnIndex];
            }
        });
        jTabela.setAutoResizeMode(javax.swing.JTable.AUTO_RESIZE_OFF);
        // jTabelaMousePressed selects the pressed row, so the items of jPopupMenu1 act on the row
        // under the pointer.
        jTabela.setComponentPopupMenu(jPopupMenu1);
        jTabela.setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
        jTabela.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                jTabelaMouseClicked(evt);
            }
            public void mousePressed(java.awt.event.MouseEvent evt) {
                jTabelaMousePressed(evt);
            }
        });
        jScrollPane1.setViewportView(jTabela);
        GroupLayout jPanel5Layout = new GroupLayout(jPanel5);
        jPanel5.setLayout(jPanel5Layout);
        jPanel5Layout.setHorizontalGroup(
            jPanel5Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel5Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel5Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel5Layout.createSequentialGroup()
                        .addGroup(jPanel5Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(jPanel5Layout.createSequentialGroup()
                                .addComponent(jPanel4, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(jPanel6, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, 32767))
                            .addGroup(jPanel5Layout.createSequentialGroup()
                                .addComponent(jPanel3, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, 32767)))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 35, 32767)
                        .addComponent(jPanel2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addGroup(jPanel5Layout.createSequentialGroup()
                        .addGroup(jPanel5Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(jLabel1)
                            .addComponent(txRegistro))
                        .addGap(0, 0, 32767))
                    .addComponent(jScrollPane1))
                .addContainerGap())
        );
        jPanel5Layout.setVerticalGroup(
            jPanel5Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel5Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel1)
                .addGap(18, 18, 18)
                .addGroup(jPanel5Layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                    .addGroup(jPanel5Layout.createSequentialGroup()
                        .addGroup(jPanel5Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(jPanel3, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addGroup(jPanel5Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(jPanel4, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addComponent(jPanel6, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
                    .addComponent(jPanel2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 237, 32767)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(txRegistro))
        );

        // Second tab, index 1. It is backed by jTabela and the model field.
        jTabbedPane1.addTab("Custo da última compra", jPanel5);

        getContentPane().add(jTabbedPane1, BorderLayout.CENTER);

        // pack sizes the frame before the constructor maximises it with setExtendedState.
        pack();
    }

    /**
     * Save button of the last-purchase tab. The Enter key on it runs the same method through
     * jButton3KeyPressed.
     */
    private void jButton3ActionPerformed(ActionEvent evt) {
        atualizar();
    }

    /**
     * Writes the adjusted jTabela rows back to tbl_produto after a yes/no confirmation. For each
     * row, column 10 becomes preco and column 0 selects the product. margem is taken from column 9
     * when column 8 is non-empty, and is written as SQL null otherwise. Example: column 8 "ligado"
     * and column 9 "30,00%" give margem = 30.00, while column 8 "" gives margem = null. The table
     * is emptied afterwards, so the new prices only show after listing again.
     */
    private void atualizar() {
        boolean go = true;
        String margem = null;
        try {
            // Check on row 0 only. If its column 10 does not parse as a number, if the table is
            // empty (getValueAt(0, 10) then throws), or if model is still null, the catch shows
            // the message and nothing is saved.
            Float.valueOf(FabioUtil.tirarCifrao(String.valueOf(model.getValueAt(0, 10))));
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, "Defina a margem dos produtos que seram atualizados.");
            go = false;
        }
        if (go) {
            intT1 = JOptionPane.showConfirmDialog(this, "Deseja COMFIRMAR os novos PREÇO DE VENDA?", "Confirmação", JOptionPane.YES_NO_OPTION);
            // 0 is YES_OPTION. Choosing No or closing the dialog skips every update.
            if (0 == intT1) {
                int linha = model.getRowCount();
                // One connection for the whole batch, closed after the loop. Each row becomes its
                // own update statement, and this method does not handle transactions.
                ConexaoBD cx = new ConexaoBD();
                for (int linha0 = 0; linha0 < linha; linha0++) {
                    // The loaders write a String into column 8 of every row, with empty text for a
                    // null stored margin, so the cast and equals work for loaded rows. A non-empty
                    // stored margin counts the same as the toggle's "ligado".
                    if (!((String) model.getValueAt(linha0, 8)).equals("")) {
                        // Turns "30,00%" into "30.00" for the SQL literal. The margin is stored as
                        // a percentage number, not as a fraction, which matches how the loaders
                        // display margem with a % sign appended.
                        margem = String.valueOf(model.getValueAt(linha0, 9)).replace(",", ".").replace("%", "");
                    } else {
                        margem = null;
                    }
                    // The statement is assembled by string concatenation. When margem is null,
                    // concatenation inserts the text null, which sets the column to SQL NULL.
                    cx.codSQL("update tbl_produto set margem = " + margem + " , preco = " + FabioUtil.tirarCifrao(String.valueOf(model.getValueAt(linha0, 10))) + " where id_produto = " + model.getValueAt(linha0, 0));
                }
                // The list is emptied after saving, so pressing save again without listing finds
                // no row 0 and stops at the check above.
                cx.closeConexao();
                JOptionPane.showMessageDialog(this, "Registros atualizados.");
                limparTabela();
            }
        }
    }

    /**
     * Same check, confirmation and per-row update sequence as atualizar, but it reads model1 (the
     * Custo Médio table) and empties it with limparTabela1 afterwards.
     */
    private void atualizar1() {
        boolean go = true;
        String margem = null;
        try {
            Float.valueOf(FabioUtil.tirarCifrao(String.valueOf(model1.getValueAt(0, 10))));
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, "Defina a margem dos produtos que seram atualizados.");
            go = false;
        }
        if (go) {
            intT1 = JOptionPane.showConfirmDialog(this, "Deseja COMFIRMAR os novos PREÇO DE VENDA?", "Confirmação", JOptionPane.YES_NO_OPTION);
            if (0 == intT1) {
                int linha = model1.getRowCount();
                ConexaoBD cx = new ConexaoBD();
                for (int linha0 = 0; linha0 < linha; linha0++) {
                    if (!((String) model1.getValueAt(linha0, 8)).equals("")) {
                        margem = String.valueOf(model1.getValueAt(linha0, 9)).replace(",", ".").replace("%", "");
                    } else {
                        margem = null;
                    }
                    cx.codSQL("update tbl_produto set margem = " + margem + " , preco = " + FabioUtil.tirarCifrao(String.valueOf(model1.getValueAt(linha0, 10))) + " where id_produto = " + model1.getValueAt(linha0, 0));
                }
                cx.closeConexao();
                JOptionPane.showMessageDialog(this, "Registros atualizados.");
                limparTabela1();
            }
        }
    }

    /**
     * Fills jTabela from a join of tbl_produto and tbl_controleestoque, filtered by the caller's
     * condition seq plus estatistica = 1 and custoultimacompra > 0.01, and ordered by
     * grupoproduto. Callers clear the table first, because rows are written at the counter linha
     * starting from 0, which matches the model's row index only when the model starts empty.
     * Example: preco 13.00 and custoultimacompra 10.00 give porc 0.30 and "30.00%" in column 6.
     */
    private void carregarTabela(String seq) {
        ConexaoBD cx = new ConexaoBD();
        int linha = 0;
        // seq is inserted ahead of the fixed filters, so it must be a complete boolean expression.
        // listar and listarCusto build it from the range fields. The cost floor also keeps
        // preco/custoultimacompra away from a division by zero.
        cx.codSQL(""
                + "select b.dataultimacompra, a.caracteristicaproduto, a.codigobarra, a.codigofabricante, a.margem,"
                + "a.grupoproduto, a.id_produto, codigofabricante, preco, custoultimacompra  "
                + ",preco-custoultimacompra as margematualreais, preco/custoultimacompra-1  as porc "
                + "from tbl_produto as a inner join tbl_controleestoque as b on a.id_produto = b.id_produto where "
                + seq + " and estatistica = 1 and custoultimacompra>0.01 order by grupoproduto");
        try {
            while (cx.rs.next()) {
                aIdProduto = cx.rs.getString("id_produto");
                aCodigoFabricante = cx.rs.getString("grupoproduto");
                aPreco = cx.rs.getBigDecimal("preco");
                aCustoMedio = cx.rs.getBigDecimal("custoultimacompra");
                // getString is used only to test for SQL NULL. A non-null margin is formatted to
                // two decimals with a % sign, so 25 becomes "25.00%".
                if (cx.rs.getString("margem") == null) {
                    aMargem = "";
                } else {
                    aMargem = formatoDuasCasas.format(cx.rs.getBigDecimal("margem")) + "%";
                }
                // Fetched again on every row. Assigning it here also sets the model field that
                // ajustar and atualizar use later.
                model = (DefaultTableModel) jTabela.getModel(); // as colunas e lihanhas ficam dentro do TableModel
                Object[] obj = new Object[]{};
                // An empty array still gives a full-width row, because DefaultTableModel pads a
                // new row with nulls up to the column count. setValueAt then fills the row cell by
                // cell.
                model.addRow(obj);
                model.setValueAt(aIdProduto, linha, 0);
                model.setValueAt(cx.rs.getString("codigobarra"), linha, 1);
                model.setValueAt(cx.rs.getString("codigofabricante"), linha, 2);
                model.setValueAt(aCodigoFabricante, linha, 3);
                model.setValueAt(cx.rs.getString("caracteristicaproduto"), linha, 4);
                model.setValueAt(FormatGeral.formatDinheiro().format(aCustoMedio), linha, 5);
                // porc comes from the query as preco/custoultimacompra - 1 and is scaled by 100
                // for display, so 0.3 becomes "30.00%".
                model.setValueAt(formatoDuasCasas.format(cx.rs.getBigDecimal("porc").multiply(new BigDecimal("100"))) + "%", linha, 6);
                model.setValueAt(FormatGeral.formatDinheiro().format(aPreco), linha, 7);
                model.setValueAt(aMargem, linha, 8);
                // A failure reading or formatting the date is printed and only leaves column 11
                // empty. The row is still counted.
                try {
                    model.setValueAt(Datas.dataHoraView(cx.rs.getTimestamp("dataultimacompra")), linha, 11);
                } catch (Exception e) {
                    System.err.println(e);
                }

                linha++;
            }
            // Shows how many rows were added and moves focus to the target-margin field, ready for
            // ajustar.
            txRegistro.setText(linha + " Registro");
            txAjustar.requestFocus();
        } catch (SQLException | NumberFormatException e) {
            System.err.println(e);
        }
        cx.closeConexao();
    }

    /**
     * Custo Médio version of carregarTabela, using the same join and the same row layout for
     * columns 0–8 in jTabela1. Cost and current margin come from customedio, the query has no cost
     * floor, and no date is written because jTabela1 has no column 11. Callers clear jTabela1
     * first for the same row-index reason.
     */
    private void carregarTabela1(String seq) {
        ConexaoBD cx = new ConexaoBD();
        int linha = 0;
        cx.codSQL(""
                + "select a.caracteristicaproduto, a.codigobarra, a.codigofabricante, a.margem,"
                + "a.grupoproduto, a.id_produto, codigofabricante, preco, customedio  "
                + ",preco-customedio as margematualreais, preco/customedio-1  as porc "
                + "from tbl_produto as a inner join tbl_controleestoque as b on a.id_produto = b.id_produto where "
                + seq + " and estatistica = 1 order by grupoproduto");
        try {
            while (cx.rs.next()) {
                aIdProduto = cx.rs.getString("id_produto");
                aCodigoFabricante = cx.rs.getString("grupoproduto");
                aPreco = cx.rs.getBigDecimal("preco");
                aCustoMedio = cx.rs.getBigDecimal("customedio");
                if (cx.rs.getString("margem") == null) {
                    aMargem = "";
                } else {
                    aMargem = formatoDuasCasas.format(cx.rs.getBigDecimal("margem")) + "%";
                }
                model1 = (DefaultTableModel) jTabela1.getModel(); // as colunas e lihanhas ficam dentro do TableModel
                Object[] obj = new Object[]{};
                model1.addRow(obj);
                model1.setValueAt(aIdProduto, linha, 0);
                model1.setValueAt(cx.rs.getString("codigobarra"), linha, 1);
                model1.setValueAt(cx.rs.getString("codigofabricante"), linha, 2);
                model1.setValueAt(aCodigoFabricante, linha, 3);
                model1.setValueAt(cx.rs.getString("caracteristicaproduto"), linha, 4);
                model1.setValueAt(FormatGeral.formatDinheiro().format(aCustoMedio), linha, 5);
                model1.setValueAt(formatoDuasCasas.format(cx.rs.getBigDecimal("porc").multiply(new BigDecimal("100"))) + "%", linha, 6);
                model1.setValueAt(FormatGeral.formatDinheiro().format(aPreco), linha, 7);
                model1.setValueAt(aMargem, linha, 8);
                linha++;
            }
            txRegistro1.setText(linha + " Registro");
            txAjustar.requestFocus();
        } catch (SQLException | NumberFormatException e) {
            System.err.println(e);
        }
        cx.closeConexao();
    }

    /**
     * LISTAR button of the margin-range panel in the last-purchase tab.
     */
    private void blistarActionPerformed(ActionEvent evt) {
        listar();
    }

    /**
     * Lists products whose margin over the last purchase cost lies between x1 and x2, both
     * inclusive. The field values are fractions, so x1 = 0.2 and x2 = 0.5 give
     * "preco/custoultimacompra-1 >= 0.2 and preco/custoultimacompra-1 <= 0.5", which means margins
     * from 20% to 50%.
     */
    private void listar() {
        // Clearing first is required by carregarTabela's row counter, and it also sets the model
        // field.
        limparTabela();
        BigDecimal x = (BigDecimal)x1.getValue();
        String minimo = "preco/custoultimacompra-1 >= " + x;
        x = (BigDecimal)x2.getValue();
        String maximo = "preco/custoultimacompra-1 <= " + x;
        carregarTabela(minimo + " and " + maximo);
    }

    /**
     * Range listing for the Custo Médio tab against customedio. Here x4 is the minimum and x3 the
     * maximum. Example: x4 = 0.1 and x3 = 0.4 keep margins from 10% to 40%.
     */
    private void listar1() {
        limparTabela1();
        BigDecimal x = (BigDecimal)x4.getValue();
        String minimo = "preco/customedio-1 >= " + x;
        x = (BigDecimal)x3.getValue();
        String maximo = "preco/customedio-1 <= " + x;
        carregarTabela1(minimo + " and " + maximo);
    }

    /**
     * Empties jTabela1 and leaves model1 pointing at its model. i counts down from the starting
     * row count, and because each removal shifts the remaining rows up, removing index 0 that many
     * times drains the model.
     */
    public void limparTabela1() {
        model1 = (DefaultTableModel) jTabela1.getModel();//especifica a tabela qual tableModel sera carregado
        if (model1.getRowCount() > 0) {
            for (int i = model1.getRowCount(); i > 0; i--) {
                model1.removeRow(0);
            }
        }
    }

    /**
     * Lists the last-purchase tab for the supplier chosen in cbFornecedor. A first query maps the
     * chosen fantasia name to id_fornecedorpj. A second query selects products with that
     * a.id_fornecedor, joined through tbl_distribuidor, with estatistica = 1 and custoultimacompra
     * > 0.01. As with any inner join, a product with several matching tbl_distribuidor rows
     * appears once per match.
     */
    private void listarFornecedor() {
        ConexaoBD cx = new ConexaoBD();
        limparTabela();
        int linha = 0;
        String idFor = "";
        // Single quotes in the name are doubled so the name stays one SQL string literal. With
        // duplicate names, only the first matching row's id is used.
        cx.codSQL("select * from tbl_fornecedorpj where fantasia = '" + String.valueOf(cbFornecedor.getSelectedItem()).replace("'", "''") + "'");
        try {
            if(cx.rs.next()){
                idFor = cx.rs.getString("id_fornecedorpj");
            }
        } catch (Exception e) {
        }
        // idFor is placed in the query unquoted, as a number.
        cx.codSQL(""
                + "select dataultimacompra, a.caracteristicaproduto, a.codigobarra, a.codigofabricante, a.margem, a.grupoproduto, "
                + "a.id_produto, codigofabricante, preco, custoultimacompra      "
                + ",preco-custoultimacompra as margematualreais, preco/custoultimacompra-1  as porc "
                + "    from tbl_produto as a "
                + "    inner join tbl_controleestoque as b on a.id_produto = b.id_produto "
                + "    inner join tbl_distribuidor on tbl_distribuidor.id_produto =  b.id_produto  "
                + "  where  a.id_fornecedor = " + idFor + " and estatistica = 1 and custoultimacompra>0.01 order by grupoproduto");
        try {

            while (cx.rs.next()) {
                aIdProduto = cx.rs.getString("id_produto");
                aCodigoFabricante = cx.rs.getString("grupoproduto");
                aPreco = cx.rs.getBigDecimal("preco");
                aCustoMedio = cx.rs.getBigDecimal("custoultimacompra");
                if (cx.rs.getString("margem") == null) {
                    aMargem = "";
                } else {
                    // Unlike carregarTabela, the stored margin goes into column 8 without a %
                    // sign, for example "25.00". atualizar only tests column 8 for emptiness, so
                    // either form counts as marked.
                    aMargem = formatoDuasCasas.format(cx.rs.getBigDecimal("margem"));
                }
                model = (DefaultTableModel) jTabela.getModel(); // as colunas e lihanhas ficam dentro do TableModel
                Object[] obj = new Object[]{};
                model.addRow(obj);
                model.setValueAt(aIdProduto, linha, 0);
                model.setValueAt(cx.rs.getString("codigobarra"), linha, 1);
                model.setValueAt(cx.rs.getString("codigofabricante"), linha, 2);
                model.setValueAt(aCodigoFabricante, linha, 3);
                model.setValueAt(cx.rs.getString("caracteristicaproduto"), linha, 4);
                model.setValueAt(FormatGeral.formatDinheiro().format(aCustoMedio), linha, 5);
                model.setValueAt(formatoDuasCasas.format(cx.rs.getBigDecimal("porc").multiply(new BigDecimal("100"))) + "%", linha, 6);
                model.setValueAt(FormatGeral.formatDinheiro().format(aPreco), linha, 7);
                model.setValueAt(aMargem, linha, 8);
                try {
                    model.setValueAt(Datas.dataHoraView(cx.rs.getTimestamp("dataultimacompra")), linha, 11);
                } catch (Exception e) {
                    System.err.println(e);
                }
                linha++;
            }
            // Focus moves to the target-margin field, and the label then shows how many rows were
            // added.
            txAjustar.requestFocus();
            txRegistro.setText(linha + " Registro");
        } catch (SQLException | NumberFormatException e) {
            System.err.println(e);
        }
        cx.closeConexao();
    }

    /**
     * Supplier listing for the Custo Médio tab into jTabela1. It uses the same two-step name-to-id
     * lookup as listarFornecedor, reads custoultimacompra for cost and margin, applies no cost
     * floor and writes no date column.
     */
    private void listarFornecedor1() {
        limparTabela1();
        ConexaoBD cx = new ConexaoBD();
        int linha = 0;
        String idFor = "";
        // Quotes are doubled as in listarFornecedor, and only the first matching supplier row's id
        // is used.
        cx.codSQL("select * from tbl_fornecedorpj where fantasia = '" + String.valueOf(cbFornecedor1.getSelectedItem()).replace("'", "''") + "'");
        try {
            if(cx.rs.next()){
                idFor = cx.rs.getString("id_fornecedorpj");
            }
        } catch (Exception e) {
        }
        cx.codSQL(""
                + "select a.caracteristicaproduto, a.codigobarra, a.codigofabricante, a.margem, "
                + "a.grupoproduto, a.id_produto, codigofabricante, preco, custoultimacompra      "
                + ",preco-custoultimacompra as margematualreais, preco/custoultimacompra-1  as porc "
                + "    from tbl_produto as a "
                + "    inner join tbl_controleestoque as b on a.id_produto = b.id_produto "
                + "    inner join tbl_distribuidor on tbl_distribuidor.id_produto =  b.id_produto  "
                + "  where  a.id_fornecedor = " + idFor + " and estatistica = 1  order by grupoproduto ");
        try {
            while (cx.rs.next()) {
                aIdProduto = cx.rs.getString("id_produto");
                aCodigoFabricante = cx.rs.getString("grupoproduto");
                aPreco = cx.rs.getBigDecimal("preco");
                aCustoMedio = cx.rs.getBigDecimal("custoultimacompra");
                if (cx.rs.getString("margem") == null) {
                    aMargem = "";
                } else {
                    aMargem = formatoDuasCasas.format(cx.rs.getBigDecimal("margem"));
                }
                model1 = (DefaultTableModel) jTabela1.getModel(); // as colunas e lihanhas ficam dentro do TableModel
                Object[] obj = new Object[]{};
                model1.addRow(obj);
                model1.setValueAt(aIdProduto, linha, 0);
                model1.setValueAt(cx.rs.getString("codigobarra"), linha, 1);
                model1.setValueAt(cx.rs.getString("codigofabricante"), linha, 2);
                model1.setValueAt(aCodigoFabricante, linha, 3);
                model1.setValueAt(cx.rs.getString("caracteristicaproduto"), linha, 4);
                model1.setValueAt(FormatGeral.formatDinheiro().format(aCustoMedio), linha, 5);
                model1.setValueAt(formatoDuasCasas.format(cx.rs.getBigDecimal("porc").multiply(new BigDecimal("100"))) + "%", linha, 6);
                model1.setValueAt(FormatGeral.formatDinheiro().format(aPreco), linha, 7);
                model1.setValueAt(aMargem, linha, 8);
                linha++;
            }
            txAjustar.requestFocus();
            txRegistro1.setText(linha + " Registro");
        } catch (SQLException | NumberFormatException e) {
            System.err.println(e);
        }
        cx.closeConexao();
    }

    /**
     * Lists the last-purchase tab for the category chosen in cbCategoria. The category name is
     * first mapped to id_categoria, then products with that a.id_categoria are loaded with
     * estatistica = 1 and custoultimacompra > 0.01. Rows are laid out as in listarFornecedor,
     * including column 8 without a % sign and the date in column 11.
     */
    private void listarCategoria() {
        limparTabela();
        int linha = 0;
        String idCategoria = "";
        ConexaoBD cx = new ConexaoBD();
        // Quotes are doubled so the category name stays one SQL literal. With duplicate names, the
        // first matching id is taken.
        cx.codSQL("select * from tbl_categoria where categoria = '" + String.valueOf(cbCategoria.getSelectedItem()).replace("'", "''") + "'");
        try {
            if(cx.rs.next()){
                idCategoria = cx.rs.getString("id_categoria");
            }
        } catch (Exception e) {
        }
        cx.codSQL(""
                + "select dataultimacompra, a.caracteristicaproduto, a.codigobarra, a.codigofabricante, a.margem,"
                + "a.grupoproduto, a.id_produto, codigofabricante, preco, custoultimacompra      "
                + ",preco-custoultimacompra as margematualreais, preco/custoultimacompra-1  as porc "
                + "    from tbl_produto as a "
                + "    inner join tbl_controleestoque as b on a.id_produto = b.id_produto "
                + "    inner join tbl_categoria on tbl_categoria.id_categoria =  a.id_categoria  "
                + "  where  a.id_categoria = " + idCategoria + " and estatistica = 1 and custoultimacompra>0.01 order by grupoproduto");
        try {

            while (cx.rs.next()) {
                aIdProduto = cx.rs.getString("id_produto");
                aCodigoFabricante = cx.rs.getString("grupoproduto");
                aPreco = cx.rs.getBigDecimal("preco");
                aCustoMedio = cx.rs.getBigDecimal("custoultimacompra");
                if (cx.rs.getString("margem") == null) {
                    aMargem = "";
                } else {
                    aMargem = formatoDuasCasas.format(cx.rs.getBigDecimal("margem"));
                }
                model = (DefaultTableModel) jTabela.getModel(); // as colunas e lihanhas ficam dentro do TableModel
                Object[] obj = new Object[]{};
                model.addRow(obj);
                model.setValueAt(aIdProduto, linha, 0);
                model.setValueAt(cx.rs.getString("codigobarra"), linha, 1);
                model.setValueAt(cx.rs.getString("codigofabricante"), linha, 2);
                model.setValueAt(aCodigoFabricante, linha, 3);
                model.setValueAt(cx.rs.getString("caracteristicaproduto"), linha, 4);
                model.setValueAt(FormatGeral.formatDinheiro().format(aCustoMedio), linha, 5);
                model.setValueAt(formatoDuasCasas.format(cx.rs.getBigDecimal("porc").multiply(new BigDecimal("100"))) + "%", linha, 6);
                model.setValueAt(FormatGeral.formatDinheiro().format(aPreco), linha, 7);
                model.setValueAt(aMargem, linha, 8);
                try {
                    model.setValueAt(Datas.dataHoraView(cx.rs.getTimestamp("dataultimacompra")), linha, 11);
                } catch (Exception e) {
                    System.err.println(e);
                }
                linha++;
            }
            txAjustar.requestFocus();
            txRegistro.setText(linha + " Registro");
        } catch (SQLException | NumberFormatException e) {
            System.err.println(e);
        }
        cx.closeConexao();
    }

    /**
     * Category listing for the Custo Médio tab into jTabela1. It reads custoultimacompra for cost
     * and margin, applies no cost floor and has no date column.
     */
    private void listarCategoria1() {
        limparTabela1();
        int linha = 0;
        String idCategoria = "";
        ConexaoBD cx = new ConexaoBD();
        cx.codSQL("select * from tbl_categoria where categoria = '" + String.valueOf(cbCategoria1.getSelectedItem()).replace("'", "''") + "'");
        try {
            if(cx.rs.next()){
                idCategoria = cx.rs.getString("id_categoria");
            }
        } catch (Exception e) {
        }
        cx.codSQL(""
                + "select a.caracteristicaproduto, a.codigobarra, a.codigofabricante, a.margem,"
                + "a.grupoproduto, a.id_produto, codigofabricante, preco, custoultimacompra      "
                + ",preco-custoultimacompra as margematualreais, preco/custoultimacompra-1  as porc "
                + "    from tbl_produto as a "
                + "    inner join tbl_controleestoque as b on a.id_produto = b.id_produto "
                + "    inner join tbl_categoria on tbl_categoria.id_categoria =  a.id_categoria  "
                + "  where  a.id_categoria = " + idCategoria + " and estatistica = 1 order by grupoproduto");
        try {

            while (cx.rs.next()) {
                aIdProduto = cx.rs.getString("id_produto");
                aCodigoFabricante = cx.rs.getString("grupoproduto");
                aPreco = cx.rs.getBigDecimal("preco");
                aCustoMedio = cx.rs.getBigDecimal("custoultimacompra");
                if (cx.rs.getString("margem") == null) {
                    aMargem = "";
                } else {
                    aMargem = formatoDuasCasas.format(cx.rs.getBigDecimal("margem"));
                }
                model1 = (DefaultTableModel) jTabela1.getModel(); // as colunas e lihanhas ficam dentro do TableModel
                Object[] obj = new Object[]{};
                model1.addRow(obj);
                model1.setValueAt(aIdProduto, linha, 0);
                model1.setValueAt(cx.rs.getString("codigobarra"), linha, 1);
                model1.setValueAt(cx.rs.getString("codigofabricante"), linha, 2);
                model1.setValueAt(aCodigoFabricante, linha, 3);
                model1.setValueAt(cx.rs.getString("caracteristicaproduto"), linha, 4);
                model1.setValueAt(FormatGeral.formatDinheiro().format(aCustoMedio), linha, 5);
                model1.setValueAt(formatoDuasCasas.format(cx.rs.getBigDecimal("porc").multiply(new BigDecimal("100"))) + "%", linha, 6);
                model1.setValueAt(FormatGeral.formatDinheiro().format(aPreco), linha, 7);
                model1.setValueAt(aMargem, linha, 8);
                linha++;
            }
            txAjustar.requestFocus();
            txRegistro1.setText(linha + " Registro");
        } catch (SQLException | NumberFormatException e) {
            System.err.println(e);
        }
        cx.closeConexao();
    }

    /**
     * Lists products whose last purchase cost lies between c1 and c2 inclusive. For example, c1 =
     * 5 and c2 = 20 give "custoultimacompra >= 5 and custoultimacompra <= 20". carregarTabela
     * still adds its own floor of 0.01.
     */
    private void listarCusto() {
        limparTabela();
        BigDecimal x = (BigDecimal)c1.getValue();
        String minimo = "custoultimacompra >= " + x;
        x = (BigDecimal)c2.getValue();
        String maximo = "custoultimacompra <= " + x;
        carregarTabela(minimo + " and " + maximo);
    }

    /**
     * Cost-range listing for the Custo Médio tab. For example, c3 = 5 and c4 = 20 give "customedio
     * >= 5 and customedio <= 20" for carregarTabela1.
     */
    private void listarCusto1() {
        limparTabela1();
        BigDecimal x = (BigDecimal)c3.getValue();
        String minimo = "customedio >= " + x;
        x = (BigDecimal)c4.getValue();
        String maximo = "customedio <= " + x;
        carregarTabela1(minimo + " and " + maximo);
    }

    /**
     * Fills columns 9 and 10 of every jTabela row from the target margin in txAjustar. Column 9
     * shows the margin in percent, and column 10 shows cost × (1 + margin), with the cost parsed
     * from column 5. Example: cost 10.00 and target 0.30 give 13.00 in column 10 and "30.00%" in
     * column 9. Nothing is saved here; atualizar writes these columns later.
     */
    private void ajustar() {
        try {
            // A fraction, such as 0.30 for 30%, as stored by txAjustarFocusLost.
            BigDecimal margemDesejada = (BigDecimal)txAjustar.getValue();
            int linha = model.getRowCount();
            for (int l = 0; l < linha; l++) {
                // Column 5 holds text from FormatGeral.formatDinheiro. tirarCifrao has to turn it
                // into a string that new BigDecimal accepts, otherwise this row throws and the
                // loop ends in the catch.
                ppreco = new BigDecimal(FabioUtil.tirarCifrao(String.valueOf(model.getValueAt(l, 5)))).multiply(BigDecimal.ONE.add(margemDesejada));
                // The margin is re-read from the field and scaled to percent, so every row shows
                // the same target, for example "30.00%".
                model.setValueAt(formatoDuasCasas.format(((BigDecimal)txAjustar.getValue()).multiply(new BigDecimal("100"))) + "%", l, 9);
                model.setValueAt(FormatGeral.formatDinheiro().format(ppreco), l, 10);
            }
        } catch (Exception e) {
            // A failure, including a null target before txAjustar has been edited, is only
            // printed. Rows processed before the failure keep their new values.
            System.err.println(e);
        }
    }

    /**
     * Same computation as ajustar for jTabela1, reading the target from txAjustar1. A failure is
     * shown in a dialog with the exception message instead of being printed. Rows processed before
     * the failure keep their new columns 9 and 10.
     */
    private void ajustar1() {
        //margem / 100 + 1 = preco/custo
        //margem / 100 = preco/custo - 1
        //margem = (preco/custo - 1 ) * 100 "FORMULA FINAL"
        //custo = preco / (FORMULA FINAL / 100 + 1)
        try {
            BigDecimal margemDesejada = (BigDecimal)txAjustar1.getValue();
            int linha = model1.getRowCount();
            for (int l = 0; l < linha; l++) {
                ppreco = new BigDecimal(FabioUtil.tirarCifrao(String.valueOf(model1.getValueAt(l, 5)))).multiply(BigDecimal.ONE.add(margemDesejada));
                model1.setValueAt(formatoDuasCasas.format(((BigDecimal)txAjustar1.getValue()).multiply(new BigDecimal("100"))) + "%", l, 9);
                model1.setValueAt(FormatGeral.formatDinheiro().format(ppreco), l, 10);
            }
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, e.getMessage());
        }
    }

    /**
     * The Ajustar button only recalculates the table; saving is done separately by jButton3.
     */
    private void jButton5ActionPerformed(ActionEvent evt) {
        ajustar();
    }

    /**
     * Pressing Enter on the focused LISTAR button lists, just as a click does.
     */
    private void blistarKeyPressed(KeyEvent evt) {
        if(evt.getKeyCode() == KeyEvent.VK_ENTER){
            listar();
        }
    }

    /**
     * Removes the % sign so the number can be retyped, turning "30,00%" into "30,00", and selects
     * the text for overwriting.
     */
    private void txAjustarFocusGained(FocusEvent evt) {
        txAjustar.setText(txAjustar.getText().replace("%", ""));
        txAjustar.selectAll();
    }

    /**
     * Converts the typed percentage into a fraction and stores it as the field's value. Commas
     * become dots, the % sign is dropped, and the number is divided by 100 with DECIMAL32, which
     * keeps 7 significant digits. For example, "30,5" gives 0.305, displayed as "30,50%". Negative
     * input, empty text and anything unparsable all become zero.
     */
    private void txAjustarFocusLost(FocusEvent evt) {

        try {
            ajustar = new BigDecimal(txAjustar.getText().replace(",", ".").replace("%", "")).divide(new BigDecimal("100"),MathContext.DECIMAL32);
            if(ajustar.compareTo(BigDecimal.ZERO) == -1){
                ajustar = BigDecimal.ZERO;
            }
        } catch (Exception e) {
            ajustar = BigDecimal.ZERO;
        }
        txAjustar.setValue(ajustar);
    }

    /**
     * Enter moves focus on, which triggers the focus-lost conversion above.
     */
    private void txAjustarKeyPressed(KeyEvent evt) {
        if(evt.getKeyCode() == KeyEvent.VK_ENTER){
            txAjustar.transferFocus();
        }
    }

    /**
     * Pressing Enter on the focused Ajustar button recalculates, just as a click does.
     */
    private void jButton5KeyPressed(KeyEvent evt) {
        if(evt.getKeyCode() == KeyEvent.VK_ENTER){
            ajustar();
        }
    }

    /**
     * Click handler with no action. Cell selection happens on press in jTabelaMousePressed.
     */
    private void jTabelaMouseClicked(MouseEvent evt) {
    }

    /**
     * Pressing Enter on the focused save button runs the same confirmation and save as a click.
     */
    private void jButton3KeyPressed(KeyEvent evt) {
        if(evt.getKeyCode() == KeyEvent.VK_ENTER){
            atualizar();
        }
    }

    /**
     * Removes the % sign for editing and selects all, so a new value replaces the old one.
     */
    private void x1FocusGained(FocusEvent evt) {
        x1.setText(x1.getText().replace("%", ""));
        x1.selectAll();
    }

    /**
     * Same editing preparation for the upper margin bound.
     */
    private void x2FocusGained(FocusEvent evt) {
        x2.setText(x2.getText().replace("%", ""));
        x2.selectAll();
    }

    /**
     * Enter passes focus on, so x1FocusLost runs and normalises the value.
     */
    private void x1KeyPressed(KeyEvent evt) {
        if(evt.getKeyCode() == KeyEvent.VK_ENTER){
            x1.transferFocus();
        }
    }

    /**
     * Enter passes focus on, so x2FocusLost runs and normalises the value.
     */
    private void x2KeyPressed(KeyEvent evt) {
        if(evt.getKeyCode() == KeyEvent.VK_ENTER){
            x2.transferFocus();
        }
    }

    /**
     * Converts the lower margin bound. Empty text or a parse error gives 0; otherwise the percent
     * is divided by 100, so "15" becomes 0.15. If the new minimum is above x2, x2 is raised to
     * match, which keeps x1 ≤ x2 for listar.
     */
    private void x1FocusLost(FocusEvent evt) {

        if(x1.getText().equals("")){
            x1.setValue(BigDecimal.ZERO);
        }else{
            try {
                x1.setValue(new BigDecimal(x1.getText().replace("%", "").replace(",", ".")).divide(new BigDecimal("100"), MathContext.DECIMAL32));
            } catch (Exception e) {
                x1.setValue(BigDecimal.ZERO);
            }
        }
        if(((BigDecimal)x1.getValue()).compareTo((BigDecimal)x2.getValue()) == 1){
            x2.setValue(x1.getValue());
        }
    }

    /**
     * Same conversion for the upper bound. A typed maximum below x1 snaps up to x1 rather than
     * moving x1 down. Example: x1 = 0.30 and typed "20" give 0.20, so x2 becomes 0.30.
     */
    private void x2FocusLost(FocusEvent evt) {
        if(x2.getText().equals("")){
            x2.setValue(BigDecimal.ZERO);
        }else{
            try {
                x2.setValue(new BigDecimal(x2.getText().replace("%", "").replace(",", ".")).divide(new BigDecimal("100"), MathContext.DECIMAL32));
            } catch (Exception e) {
                x2.setValue(BigDecimal.ZERO);
            }
        }
        if(((BigDecimal)x1.getValue()).compareTo((BigDecimal)x2.getValue()) == 1){
            x2.setValue(x1.getValue());
        }
    }

    /**
     * Prepares the money text for editing: the tirarCifrao output with every "." removed, then all
     * of it selected.
     */
    private void c1FocusGained(FocusEvent evt) {
        c1.setText(FabioUtil.tirarCifrao(c1.getText()).replace(".", ""));
        c1.selectAll();
    }

    /**
     * Converts the lower last-purchase cost bound from the tirarCifrao text, with empty or
     * unparsable input becoming 0. If c2 is now below c1, c2 is raised to c1, which keeps c1 ≤ c2
     * for listarCusto.
     */
    private void c1FocusLost(FocusEvent evt) {
        if(c1.getText().equals("")){
            c1.setValue(BigDecimal.ZERO);
        }else{
            try {
                c1.setValue(new BigDecimal(FabioUtil.tirarCifrao(c1.getText())));
            } catch (Exception e) {
                c1.setValue(BigDecimal.ZERO);
            }
        }
        if(((BigDecimal)c2.getValue()).compareTo((BigDecimal)c1.getValue()) == -1){
            c2.setValue(c1.getValue());
        }
    }

    /**
     * Enter passes focus on, so c1FocusLost converts and clamps the value.
     */
    private void c1KeyPressed(KeyEvent evt) {
        if(evt.getKeyCode() == KeyEvent.VK_ENTER){
            c1.transferFocus();
        }
    }

    /**
     * Like c1FocusGained, except that "." is replaced by "," instead of removed.
     */
    private void c2FocusGained(FocusEvent evt) {
        c2.setText(FabioUtil.tirarCifrao(c2.getText()).replace(".", ","));
        c2.selectAll();
    }

    /**
     * Converts the upper cost bound. A value below c1 snaps up to c1. Example: c1 = 10 and typed 5
     * give c2 = 10.
     */
    private void c2FocusLost(FocusEvent evt) {
        if(c2.getText().equals("")){
            c2.setValue(BigDecimal.ZERO);
        }else{
            try {
                c2.setValue(new BigDecimal(FabioUtil.tirarCifrao(c2.getText())));
            } catch (Exception e) {
                c2.setValue(BigDecimal.ZERO);
            }
        }
        if(((BigDecimal)c2.getValue()).compareTo((BigDecimal)c1.getValue()) == -1){
            c2.setValue(c1.getValue());
        }
    }

    /**
     * Enter passes focus on, so c2FocusLost converts and clamps the value.
     */
    private void c2KeyPressed(KeyEvent evt) {
        if(evt.getKeyCode() == KeyEvent.VK_ENTER){
            c2.transferFocus();
        }
    }

    /**
     * LISTAR button of the cost-range panel in the last-purchase tab.
     */
    private void blistar1ActionPerformed(ActionEvent evt) {
        listarCusto();
    }

    /**
     * Pressing Enter on the focused button lists by cost range, just as a click does.
     */
    private void blistar1KeyPressed(KeyEvent evt) {
        if(evt.getKeyCode() == KeyEvent.VK_ENTER){
            listarCusto();
        }
    }

    /**
     * LISTAR button of the supplier panel in the last-purchase tab.
     */
    private void blistar2ActionPerformed(ActionEvent evt) {
        listarFornecedor();
    }

    /**
     * No action, so Enter on this button does nothing and only a click lists by supplier.
     */
    private void blistar2KeyPressed(KeyEvent evt) {
    }

    /**
     * LISTAR button of the category panel in the last-purchase tab.
     */
    private void blistar4ActionPerformed(ActionEvent evt) {
        listarCategoria();
    }

    /**
     * No action, so only a click lists by category.
     */
    private void blistar4KeyPressed(KeyEvent evt) {
    }

    /**
     * Removes the chosen row from the list only. The database is not touched, and a removed row is
     * simply not saved by atualizar.
     */
    private void jMenuItem1ActionPerformed(ActionEvent evt) {
        deleteLinha();
    }

    /**
     * Selects the cell under the pointer on any mouse press, including the right button, so the
     * popup actions that read getSelectedRow act on the pressed row.
     */
    private void jTabelaMousePressed(MouseEvent evt) {
        int col = jTabela.columnAtPoint(evt.getPoint());//verifica a coluna clicada
        int row = jTabela.rowAtPoint(evt.getPoint());//verifica a linha clicada
        if(col != -1 && row != -1){//verifica se a linha ou coluna é diferente de -1 para não causar erro
            jTabela.setColumnSelectionInterval(col, col);
            jTabela.setRowSelectionInterval(row, row);
        }
    }

    /**
     * Writes "ligado" into column 8 of every row when the toggle is on, or "" when it is off. This
     * replaces the stored margins shown there and is exactly what atualizar tests: non-empty means
     * column 9 is saved as the margin, empty means margem is saved as null. Rows listed afterwards
     * are not marked by this handler.
     */
    private void bAjusteAutomaticoActionPerformed(ActionEvent evt) {
        int x = model.getRowCount();
        boolean y = bAjusteAutomatico.isSelected();
        String ajust = "";
        if(y == true){
            ajust = "ligado";
        }
        for (int i = 0; i < x; i++) {
            model.setValueAt(ajust, i, 8);
        }

    }

    /**
     * Opens AlterarPreco for the selected row. It passes the cost, current margin and price
     * parsed from columns 5–7, the id from column 0, the row index, the model, and whether column
     * 8 is non-empty. Nothing happens without a selection.
     */
    private void jMenuItem2ActionPerformed(ActionEvent evt) {
        int i = jTabela.getSelectedRow();
        if(i>=0){
            // This window is disabled before AlterarPreco is built, and it is passed in as the
            // first argument.
            this.setEnabled(false);
            String custo = (String)model.getValueAt(i, 5);
            custo = FabioUtil.tirarCifrao(custo);
            String margem = (String)model.getValueAt(i, 6);
            // Column 6 is the current margin text, so "30,00%" becomes "30.00" before it is parsed
            // into a BigDecimal.
            margem = margem.replace(",", ".").replace("%", "").replace(" ", "");
            String preco = (String)model.getValueAt(i, 7);
            preco = FabioUtil.tirarCifrao(preco);
            String id = (String)model.getValueAt(i, 0);
            boolean go = !((String)model.getValueAt(i, 8)).equals("");
            new AlterarPreco(this, new BigDecimal(custo), new BigDecimal(margem), new BigDecimal(preco), id, i, model, go);
        }

    }

    /**
     * Prepares the Custo Médio lower cost bound for editing, using the tirarCifrao output with "."
     * turned into ",".
     */
    private void c3FocusGained(FocusEvent evt) {
        c3.setText(FabioUtil.tirarCifrao(c3.getText()).replace(".", ","));
        c3.selectAll();
    }

    /**
     * Converts the lower customedio bound for listarCusto1, with empty or unparsable input
     * becoming 0. If c4 is below the new c3, c4 is raised to c3.
     */
    private void c3FocusLost(FocusEvent evt) {
        if(c3.getText().equals("")){
            c3.setValue(BigDecimal.ZERO);
        }else{
            try {
                c3.setValue(new BigDecimal(FabioUtil.tirarCifrao(c3.getText())));
            } catch (Exception e) {
                c3.setValue(BigDecimal.ZERO);
            }
        }
        if(((BigDecimal)c4.getValue()).compareTo((BigDecimal)c3.getValue()) == -1){
            c4.setValue(c3.getValue());
        }
    }

    /**
     * Enter passes focus on, so c3FocusLost converts and clamps the value.
     */
    private void c3KeyPressed(KeyEvent evt) {
        if(evt.getKeyCode() == KeyEvent.VK_ENTER){
            c3.transferFocus();
        }
    }

    /**
     * Prepares the upper cost bound for editing in the same way as c3FocusGained.
     */
    private void c4FocusGained(FocusEvent evt) {
        c4.setText(FabioUtil.tirarCifrao(c4.getText()).replace(".", ","));
        c4.selectAll();
    }

    /**
     * Converts the upper customedio bound. A value below c3 snaps up to c3. Example: c3 = 8 and
     * typed 3 give c4 = 8.
     */
    private void c4FocusLost(FocusEvent evt) {
        if(c4.getText().equals("")){
            c4.setValue(BigDecimal.ZERO);
        }else{
            try {
                c4.setValue(new BigDecimal(FabioUtil.tirarCifrao(c4.getText())));
            } catch (Exception e) {
                c4.setValue(BigDecimal.ZERO);
            }
        }
        if(((BigDecimal)c4.getValue()).compareTo((BigDecimal)c3.getValue()) == -1){
            c4.setValue(c3.getValue());
        }
    }

    /**
     * Enter passes focus on, so c4FocusLost converts and clamps the value.
     */
    private void c4KeyPressed(KeyEvent evt) {
        if(evt.getKeyCode() == KeyEvent.VK_ENTER){
            c4.transferFocus();
        }
    }

    /**
     * LISTAR button of the cost-range panel in the Custo Médio tab.
     */
    private void blistar3ActionPerformed(ActionEvent evt) {
        listarCusto1();
    }

    /**
     * Pressing Enter on the focused button lists by cost range, just as a click does.
     */
    private void blistar3KeyPressed(KeyEvent evt) {
        if(evt.getKeyCode() == KeyEvent.VK_ENTER){
            listarCusto1();
        }
    }

    /**
     * LISTAR button of the margin-range panel in the Custo Médio tab.
     */
    private void blistar5ActionPerformed(ActionEvent evt) {
        listar1();
    }

    /**
     * Pressing Enter on the focused button lists by margin range, just as a click does.
     */
    private void blistar5KeyPressed(KeyEvent evt) {
        if(evt.getKeyCode() == KeyEvent.VK_ENTER){
            listar1();
        }
    }

    /**
     * Removes the % sign for editing the upper margin bound and selects all.
     */
    private void x3FocusGained(FocusEvent evt) {
        x3.setText(x3.getText().replace("%", ""));
        x3.selectAll();
    }

    /**
     * Converts the upper margin bound of the Custo Médio tab, since x3 is the maximum in listar1.
     * If x4, the minimum, is larger, x3 is raised to x4. Example: x4 = 0.40 and typed "25" give
     * 0.25, so x3 becomes 0.40.
     */
    private void x3FocusLost(FocusEvent evt) {

        if(x3.getText().equals("")){
            x3.setValue(BigDecimal.ZERO);
        }else{
            try {
                x3.setValue(new BigDecimal(x3.getText().replace("%", "").replace(",", ".")).divide(new BigDecimal("100"), MathContext.DECIMAL32));
            } catch (Exception e) {
                x3.setValue(BigDecimal.ZERO);
            }
        }
        if(((BigDecimal)x4.getValue()).compareTo((BigDecimal)x3.getValue()) == 1){
            x3.setValue(x4.getValue());
        }
    }

    /**
     * Enter passes focus on, so x3FocusLost converts and clamps the value.
     */
    private void x3KeyPressed(KeyEvent evt) {
        if(evt.getKeyCode() == KeyEvent.VK_ENTER){
            x3.transferFocus();
        }
    }

    /**
     * Removes the % sign for editing the lower margin bound and selects all.
     */
    private void x4FocusGained(FocusEvent evt) {
        x4.setText(x4.getText().replace("%", ""));
        x4.selectAll();
    }

    /**
     * Converts the lower margin bound. A minimum above x3 pushes x3 up to it, so x4 ≤ x3 holds for
     * listar1. Example: x3 = 0.20 and typed "35" give x4 = 0.35 and x3 = 0.35.
     */
    private void x4FocusLost(FocusEvent evt) {
        if(x4.getText().equals("")){
            x4.setValue(BigDecimal.ZERO);
        }else{
            try {
                x4.setValue(new BigDecimal(x4.getText().replace("%", "").replace(",", ".")).divide(new BigDecimal("100"), MathContext.DECIMAL32));
            } catch (Exception e) {
                x4.setValue(BigDecimal.ZERO);
            }
        }
        if(((BigDecimal)x4.getValue()).compareTo((BigDecimal)x3.getValue()) == 1){
            x3.setValue(x4.getValue());
        }
    }

    /**
     * Enter passes focus on, so x4FocusLost converts and clamps the value.
     */
    private void x4KeyPressed(KeyEvent evt) {
        if(evt.getKeyCode() == KeyEvent.VK_ENTER){
            x4.transferFocus();
        }
    }

    /**
     * LISTAR button of the supplier panel in the Custo Médio tab.
     */
    private void blistar6ActionPerformed(ActionEvent evt) {
        listarFornecedor1();
    }

    /**
     * Unlike blistar2, this button also lists on Enter.
     */
    private void blistar6KeyPressed(KeyEvent evt) {
        if(evt.getKeyCode() == KeyEvent.VK_ENTER){
            listarFornecedor1();
        }
    }

    /**
     * LISTAR button of the category panel in the Custo Médio tab.
     */
    private void blistar7ActionPerformed(ActionEvent evt) {
        listarCategoria1();
    }

    /**
     * Unlike blistar4, this button also lists on Enter.
     */
    private void blistar7KeyPressed(KeyEvent evt) {
        if(evt.getKeyCode() == KeyEvent.VK_ENTER){
            listarCategoria1();
        }
    }

    /**
     * Save button of the Custo Médio tab.
     */
    private void jButton4ActionPerformed(ActionEvent evt) {
        atualizar1();
    }

    /**
     * Pressing Enter on the focused save button runs the same confirmation and save as a click.
     */
    private void jButton4KeyPressed(KeyEvent evt) {
        if(evt.getKeyCode() == KeyEvent.VK_ENTER){
            atualizar1();
        }
    }

    /**
     * Removes the % sign so the target margin can be retyped, and selects all.
     */
    private void txAjustar1FocusGained(FocusEvent evt) {
        txAjustar1.setText(txAjustar1.getText().replace("%", ""));
        txAjustar1.selectAll();
    }

    /**
     * Same conversion as txAjustarFocusLost for the Custo Médio target. It also writes the shared
     * ajustar field: "12,5" gives 0.125, while negative or unparsable input gives 0.
     */
    private void txAjustar1FocusLost(FocusEvent evt) {
        try {
            ajustar = new BigDecimal(txAjustar1.getText().replace(",", ".").replace("%", "")).divide(new BigDecimal("100"),MathContext.DECIMAL32);
            if(ajustar.compareTo(BigDecimal.ZERO) == -1){
                ajustar = BigDecimal.ZERO;
            }
        } catch (Exception e) {
            ajustar = BigDecimal.ZERO;
        }
        txAjustar1.setValue(ajustar);
    }

    /**
     * Enter moves focus on, which triggers the conversion in txAjustar1FocusLost.
     */
    private void txAjustar1KeyPressed(KeyEvent evt) {
        if(evt.getKeyCode() == KeyEvent.VK_ENTER){
            txAjustar1.transferFocus();
        }
    }

    /**
     * Button that recalculates columns 9 and 10 of jTabela1 without saving.
     */
    private void jButton6ActionPerformed(ActionEvent evt) {
        ajustar1();
    }

    /**
     * Pressing Enter on the focused button recalculates, just as a click does.
     */
    private void jButton6KeyPressed(KeyEvent evt) {
        if(evt.getKeyCode() == KeyEvent.VK_ENTER){
            ajustar1();
        }
    }

    /**
     * Toggle for the Custo Médio tab. It marks column 8 of every jTabela1 row with "ligado" or
     * clears it, which decides in atualizar1 whether column 9 is saved as the margin or margem is
     * set to null.
     */
    private void bAjusteAutomatico1ActionPerformed(ActionEvent evt) {
        int x = model1.getRowCount();
        boolean y = bAjusteAutomatico1.isSelected();
        String ajust = "";
        if(y == true){
            ajust = "ligado";
        }
        for (int i = 0; i < x; i++) {
            model1.setValueAt(ajust, i, 8);
        }
    }

    /**
     * Click handler with no action. Selection happens on press in jTabela1MousePressed.
     */
    private void jTabela1MouseClicked(MouseEvent evt) {
    }

    /**
     * Selects the cell under the pointer on any press, including the right button, so
     * jPopupMenu2's items act on the pressed row.
     */
    private void jTabela1MousePressed(MouseEvent evt) {
        int col = jTabela1.columnAtPoint(evt.getPoint());//verifica a coluna clicada
        int row = jTabela1.rowAtPoint(evt.getPoint());//verifica a linha clicada
        if(col != -1 && row != -1){//verifica se a linha ou coluna é diferente de -1 para não causar erro
            jTabela1.setColumnSelectionInterval(col, col);
            jTabela1.setRowSelectionInterval(row, row);
        }
    }

    /**
     * Removes the chosen jTabela1 row from the list only; the database is not touched.
     */
    private void jMenuItem3ActionPerformed(ActionEvent evt) {
        deleteLinha1();
    }

    /**
     * Same hand-off to AlterarPreco as jMenuItem2ActionPerformed, but it reads model1 and the
     * Custo Médio table. This window is disabled first, and nothing happens without a selected
     * row.
     */
    private void jMenuItem4ActionPerformed(ActionEvent evt) {
        int i = jTabela1.getSelectedRow();
        if(i>=0){
            this.setEnabled(false);
            String custo = (String)model1.getValueAt(i, 5);
            custo = FabioUtil.tirarCifrao(custo);
            String margem = (String)model1.getValueAt(i, 6);
            // Column 6 margin text such as "30,00%" becomes "30.00" for new BigDecimal.
            margem = margem.replace(",", ".").replace("%", "").replace(" ", "");
            String preco = (String)model1.getValueAt(i, 7);
            preco = FabioUtil.tirarCifrao(preco);
            String id = (String)model1.getValueAt(i, 0);
            boolean go = !((String)model1.getValueAt(i, 8)).equals("");
            new AlterarPreco(this, new BigDecimal(custo), new BigDecimal(margem), new BigDecimal(preco), id, i, model1, go);
        }
    }

    /**
     * Empties jTabela and leaves model pointing at its model. The starting count is captured once,
     * and removing row 0 that many times drains the model because each removal shifts the rest up.
     */
    public void limparTabela() {
        model = (DefaultTableModel) jTabela.getModel();//especifica a tabela qual tableModel sera carregado
        if (model.getRowCount() > 0) {
            for (int i = model.getRowCount(); i > 0; i--) {//enquanto i maior que 0 faça
                model.removeRow(0);
            }
        }
    }

    /**
     * Removes the selected jTabela row from the model and refreshes the count label. The selection
     * is normally set by jTabelaMousePressed when the row is pressed.
     */
    private void deleteLinha() {
        model = (DefaultTableModel) jTabela.getModel();
        model.removeRow(jTabela.getSelectedRow());
        txRegistro.setText(model.getRowCount()+" Registro");
    }

    /**
     * Removes the selected jTabela1 row and refreshes txRegistro1 with the remaining row count.
     */
    private void deleteLinha1() {
        model1 = (DefaultTableModel) jTabela1.getModel();
        model1.removeRow(jTabela1.getSelectedRow());
        txRegistro1.setText(model1.getRowCount()+" Registro");
    }

    // Variables declaration - do not modify
    private JToggleButton bAjusteAutomatico;
    private JToggleButton bAjusteAutomatico1;
    private JButton blistar;
    private JButton blistar1;
    private JButton blistar2;
    private JButton blistar3;
    private JButton blistar4;
    private JButton blistar5;
    private JButton blistar6;
    private JButton blistar7;
    /**
     * Lower and upper last-purchase cost bounds (c1, c2) used by listarCusto. The focus-lost
     * handlers keep c1 ≤ c2.
     */
    private JFormattedTextField c1;
    private JFormattedTextField c2;
    /**
     * Lower and upper customedio bounds (c3, c4) used by listarCusto1. The focus-lost handlers
     * keep c3 ≤ c4.
     */
    private JFormattedTextField c3;
    private JFormattedTextField c4;
    private JComboBox<String> cbCategoria;
    private JComboBox<String> cbCategoria1;
    private JComboBox<String> cbFornecedor;
    private JComboBox<String> cbFornecedor1;
    private JButton jButton3;
    private JButton jButton4;
    private JButton jButton5;
    private JButton jButton6;
    private JLabel jLabel1;
    private JLabel jLabel11;
    private JLabel jLabel12;
    private JLabel jLabel2;
    private JMenuItem jMenuItem1;
    private JMenuItem jMenuItem2;
    private JMenuItem jMenuItem3;
    private JMenuItem jMenuItem4;
    private JPanel jPanel1;
    private JPanel jPanel10;
    private JPanel jPanel11;
    private JPanel jPanel12;
    private JPanel jPanel13;
    private JPanel jPanel2;
    private JPanel jPanel3;
    private JPanel jPanel4;
    private JPanel jPanel5;
    private JPanel jPanel6;
    private JPanel jPanel8;
    private JPanel jPanel9;
    private JPopupMenu jPopupMenu1;
    private JPopupMenu jPopupMenu2;
    private JScrollPane jScrollPane1;
    private JScrollPane jScrollPane2;
    private JTabbedPane jTabbedPane1;
    /**
     * Table of the last-purchase tab, backed by the model field. It has twelve columns, the last
     * one being the purchase date.
     */
    private JTable jTabela;
    /**
     * Table of the Custo Médio tab, backed by model1, with eleven columns.
     */
    private JTable jTabela1;
    /**
     * Target margin for the last-purchase tab, stored as a fraction by txAjustarFocusLost and read
     * by ajustar.
     */
    private JFormattedTextField txAjustar;
    private JFormattedTextField txAjustar1;
    private JLabel txRegistro;
    private JLabel txRegistro1;
    /**
     * Minimum (x1) and maximum (x2) margin fractions for listar.
     */
    private JFormattedTextField x1;
    private JFormattedTextField x2;
    /**
     * Maximum (x3) and minimum (x4) margin fractions for listar1, the reverse of the order used in
     * the other tab.
     */
    private JFormattedTextField x3;
    private JFormattedTextField x4;
    // End of variables declaration
}
