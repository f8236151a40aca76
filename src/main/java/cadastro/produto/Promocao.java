/*
 * Builds a maximized window for scheduling product promotions. It lists up to 500 rows of
 * tbl_precopromocao joined with tbl_produto, lets the user pick a product through a quick search
 * or an advanced search panel, and inserts or deletes promotion rows. Either search reports back
 * through an overridden callback that copies the chosen product from static fields of
 * pListaProdPesq into the header labels and price fields. The right-hand area swaps between the
 * promotion table and the advanced search panel, and focuPesquisa tells the search field's key
 * handler which one is shown. Every insert or delete is followed by carregar, which rebuilds the
 * table from the database.
 */
package cadastro.produto;

import norvotor.ui.metodos.Datas;
import norvotor.ui.metodos.FabioUtil;

import cadastro.CadastroContext;
import cadastro.PesquisaDiferenciada;
import cadastro.pListaProdPesq;
import cadastro.pPesquisa;

import com.toedter.calendar.JDateChooser;

import conexao.ConexaoBD;

import core.model.SessaoAplicacao;
import core.model.TemaAplicacao;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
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
import java.math.BigDecimal;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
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
import javax.swing.OverlayLayout;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumnModel;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

/**
 * Window that adds and removes promotions; it is built, filled and shown entirely by its
 * constructor, so callers only need to construct it.
 */
public class Promocao extends JFrame {

    /**
     * Frame passed in by the caller; fechar re-enables and refocuses it when this window closes.
     */
    private final JFrame grid;
    /**
     * Quick-search helper whose callback fills the selected product; its product list is shared
     * with pesquisaDiferenciada.
     */
    private final pPesquisa pPesquisa;
    /**
     * Id of the product last chosen by a search, copied from pListaProdPesq.idProduto and written
     * unquoted into the insert statement by add1; add1 does not reset it after an insert.
     */
    private String id_produto;
    /**
     * Model of tabela1, captured once after initComponents so carregar can clear and refill it in
     * place.
     */
    private final DefaultTableModel model1;
    /**
     * True while the advanced search panel is on screen; painelPesq sets it and painelPrinc clears
     * it, and txProdKeyReleased branches on it.
     */
    private boolean focuPesquisa;
    /**
     * Advanced search helper built over pPesquisa's product list; its panel is placed inside
     * painelPesquisa.
     */
    private final PesquisaDiferenciada pesquisaDiferenciada;

    /**
     * Wires up the window in a fixed order: components first, then the table model, search
     * helpers, data load, default values, shortcuts, colours and column widths, and finally
     * setVisible.
     */
    public Promocao(JFrame grid) {
        initComponents();
        this.grid = grid;
        // Both date choosers show day/month/year; the quotes make the slashes literal in the
        // pattern.
        data1.setDateFormatString("dd'/'MM'/'yyyy");
        data2.setDateFormatString("dd'/'MM'/'yyyy");
        // Must follow initComponents, because the table model is only created there.
        model1 = (DefaultTableModel) tabela1.getModel();

        URL url = getClass().getResource("/imagens/icone da janela.png");
        Image iconeTitulo = Toolkit.getDefaultToolkit().getImage(url);
        setIconImage(iconeTitulo);
        setExtendedState(MAXIMIZED_BOTH);

        // The frame is set to DO_NOTHING_ON_CLOSE, so this listener is what actually closes the
        // window, through fechar.
        addWindowListener(new WindowAdapter() {

            @Override
            public void windowClosing(WindowEvent e) {
                fechar();
            }

        });

        // Created before pesquisaDiferenciada, because that helper is built from this object's
        // getpListaProdPesq() list.
        pPesquisa = new pPesquisa() {
            @Override
            public void execultarAposPesquisaDinamicofinal() {
                // A finished quick search lands here and copies the chosen product into the form.
                preencherDetalheProduto();
            }

            @Override
            public void focusAposPesquisa() {

            }

            @Override
            public void codBalanca() {

            }
        };

        // When a row is chosen in the advanced search, the product is copied into the form, the
        // search text is cleared and the view goes back to the promotion table.
        pesquisaDiferenciada = new PesquisaDiferenciada(pPesquisa.getpListaProdPesq()) {
            @Override
            public void execAposPesquisaDinamico() {
                preencherDetalheProduto();
                txProd.setText("");
                painelPrinc();
            }

        };
        // painelPesquisa uses OverlayLayout, so the advanced search panel fills the whole card.
        painelPesquisa.add(pesquisaDiferenciada.getPainelPesquisaAvançada());

        addWindowListener(new WindowAdapter() {

            @Override
            public void windowClosing(WindowEvent e) {
                fechar();
            }

        });
        // Loads the table before the defaults below are set; carregar does not touch the date or
        // price fields.
        carregar();
        data1.setDate(new Date());
        data2.setDate(new Date());
        // Prices start at zero so the formatters always hold a number, even before any product is
        // chosen.
        txPreco.setValue(BigDecimal.ZERO);
        txPromocao.setValue(BigDecimal.ZERO);
        atalhos();
        tema();
        // Focus goes to the search field so the user can type a code straight away.
        txProd.requestFocus();
        // Columns 0 to 3 and 6 to 8 get capped widths, while columns 4 and 5 are left uncapped and
        // absorb the remaining width.
        TableColumnModel colunaModelo = tabela1.getColumnModel();
        colunaModelo.getColumn(0).setMinWidth(0);
        colunaModelo.getColumn(0).setPreferredWidth(100);
        colunaModelo.getColumn(0).setMaxWidth(120);
        colunaModelo.getColumn(1).setMinWidth(0);
        colunaModelo.getColumn(1).setPreferredWidth(100);
        colunaModelo.getColumn(1).setMaxWidth(120);
        colunaModelo.getColumn(2).setMinWidth(0);
        colunaModelo.getColumn(2).setPreferredWidth(120);
        colunaModelo.getColumn(2).setMaxWidth(150);
        colunaModelo.getColumn(3).setMinWidth(0);
        colunaModelo.getColumn(3).setPreferredWidth(120);
        colunaModelo.getColumn(3).setMaxWidth(150);
        colunaModelo.getColumn(6).setMinWidth(0);
        colunaModelo.getColumn(6).setPreferredWidth(120);
        colunaModelo.getColumn(6).setMaxWidth(120);
        colunaModelo.getColumn(7).setMinWidth(0);
        colunaModelo.getColumn(7).setPreferredWidth(120);
        colunaModelo.getColumn(7).setMaxWidth(120);
        colunaModelo.getColumn(8).setMinWidth(0);
        colunaModelo.getColumn(8).setPreferredWidth(120);
        colunaModelo.getColumn(8).setMaxWidth(120);
        // Min and max width of 0 hide column 9, which holds id_promocao; the Deletar menu still
        // reads it from the model.
        colunaModelo.getColumn(9).setMinWidth(0);
        colunaModelo.getColumn(9).setMaxWidth(0);
        setVisible(true);
    }

    /**
     * Registers window-wide key bindings: F1 returns to the promotion table and F3 opens the
     * advanced search. WHEN_IN_FOCUSED_WINDOW makes them work whatever component has focus.
     */
    private void atalhos() {
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("F1"), "1");
        getRootPane().getActionMap().put("1", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                painelPrinc();
            }
        });
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("F3"), "3");
        getRootPane().getActionMap().put("3", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                painelPesq();
            }
        });

    }

    /**
     * Replaces the colours set in initComponents with the application theme, so it must run after
     * initComponents: header panels get the highlight colour and content panels the inner colour.
     */
    private void tema() {
        jPanel3.setBackground(TemaAplicacao.corDestaque);
        jPanel1.setBackground(TemaAplicacao.corDestaque);
        PanelDireita.setBackground(TemaAplicacao.corInterno);
        jPanel2.setBackground(TemaAplicacao.corInterno);
        jPanel4.setBackground(TemaAplicacao.corInterno);
    }

    /**
     * Shows the promotion table card. It removes every child of the card container and re-adds
     * only jPanel2, so only one card is ever attached. It then repaints, revalidates and returns
     * focus to the search field with focuPesquisa off.
     */
    private void painelPrinc() {
        focuPesquisa = false;
        PanelDireita.removeAll();
        PanelDireita.add(jPanel2);
        PanelDireita.repaint();
        PanelDireita.revalidate();
        txProd.requestFocus();
    }

    /**
     * Rebuilds tabela1 from the database. It empties the model by removing row 0 as many times as
     * there were rows, then adds one row per result and fills columns 0 to 9 by index. If there
     * are no results the table stays empty.
     */
    private void carregar() {
        ConexaoBD cx = new ConexaoBD();
        int x = model1.getRowCount();
        for (int i = 0; i < x; i++) {
            model1.removeRow(0);
        }
        // x is reused as the index of the row being filled, since each addRow appends at the end.
        // For example, the third result goes to row 2.
        x = 0;
        // The query returns dates as dd/mm/yyyy text, orders by start date with the newest first,
        // and caps the list at 500 rows, which matches the label under the table.
        cx.codSQL("select TO_CHAR(data1, 'dd/mm/yyyy') as datai, TO_CHAR(data2, 'dd/mm/yyyy') as dataii, codigobarra, codigofabricante, grupoproduto, caracteristicaproduto, tbl_precopromocao.preco as precom, promocao, status, id_promocao from tbl_precopromocao  inner join tbl_produto on tbl_produto.id_produto = tbl_precopromocao.id_produto order by data1 desc limit 500");
        try {
            while (cx.rs.next()) {
                model1.addRow(new Object[]{});
                model1.setValueAt(cx.rs.getString("datai"), x, 0);
                model1.setValueAt(cx.rs.getString("dataii"), x, 1);
                model1.setValueAt(cx.rs.getString("codigobarra"), x, 2);
                model1.setValueAt(cx.rs.getString("codigofabricante"), x, 3);
                model1.setValueAt(cx.rs.getString("grupoproduto"), x, 4);
                model1.setValueAt(cx.rs.getString("caracteristicaproduto"), x, 5);
                model1.setValueAt(cx.rs.getString("precom"), x, 6);
                model1.setValueAt(cx.rs.getString("promocao"), x, 7);
                // Status codes map to text: 0, the value add1 inserts, shows as not started, 1 as
                // started and 2 as finished. Any other code leaves column 8 empty.
                int g = cx.rs.getInt("status");
                switch (g) {
                    case 0 -> model1.setValueAt("Não Inicializado", x, 8);
                    case 1 -> model1.setValueAt("Inicializado", x, 8);
                    case 2 -> model1.setValueAt("Finalizado", x, 8);
                    default -> {
                    }
                }
                // The promotion id is stored as a String in the hidden column;
                // jMenuItem2ActionPerformed casts it back to String.
                model1.setValueAt(cx.rs.getString("id_promocao"), x, 9);
                x++;
            }
        } catch (Exception e) {
        }
        // Reached whether or not reading the results threw, so the connection is closed and any
        // rows already added stay in the table.
        cx.closeConexao();
    }

    /**
     * Closes this window, re-enables and focuses the frame passed to the constructor, and also
     * disposes the advanced search helper, so nothing from it stays open.
     */
    private void fechar() {
        dispose();
        grid.setEnabled(true);
        grid.requestFocus();
        pesquisaDiferenciada.dispose();
    }

    /**
     * Copies the product chosen by a search from the static fields of pListaProdPesq, so the
     * search must have set them before calling back. Both price fields start at the product's
     * current price, so the user only has to edit the promotional one. It ends by showing the
     * table card.
     */
    private void preencherDetalheProduto() {
        // A trailing space is appended to the product group name.
        txProduto.setText(pListaProdPesq.grupProduto + " ");
        txCaracteristica.setText(pListaProdPesq.caracteristica);
        txCodigo1.setText(pListaProdPesq.codProduto);
        txCodBarras.setText(pListaProdPesq.codBarras);
        id_produto = pListaProdPesq.idProduto;
        txPreco.setValue(pListaProdPesq.preco);
        txPromocao.setValue(pListaProdPesq.preco);
        painelPrinc();
    }

    /**
     * Builds and lays out every component. The listeners only forward to the private handlers
     * below, and the header panel goes at the top of the frame while the card area fills the
     * centre.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {
        jPopupMenu1 = new JPopupMenu();
        jMenuItem2 = new JMenuItem();
        PanelDireita = new JPanel();
        jPanel2 = new JPanel();
        jPanel4 = new JPanel();
        jScrollPane2 = new JScrollPane();
        tabela1 = new JTable();
        F8 = new JLabel();
        painelPesquisa = new JPanel();
        jPanel3 = new JPanel();
        txProd = new JTextField();
        lblCod = new JLabel();
        txProduto = new JLabel();
        txCaracteristica = new JLabel();
        F2 = new JLabel();
        txCodBarras = new JLabel();
        F1 = new JLabel();
        txCodigo1 = new JLabel();
        bVender1 = new JButton();
        jPanel1 = new JPanel();
        bEstornar3 = new JButton();
        F5 = new JLabel();
        txPreco = new JFormattedTextField();
        F6 = new JLabel();
        txPromocao = new JFormattedTextField();
        F3 = new JLabel();
        data1 = new JDateChooser();
        F4 = new JLabel();
        data2 = new JDateChooser();

        // The table's popup holds a single Deletar item, handled by jMenuItem2ActionPerformed.
        jMenuItem2.setText("Deletar");
        jMenuItem2.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jMenuItem2ActionPerformed(evt);
            }
        });
        jPopupMenu1.add(jMenuItem2);

        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        setTitle("Promoção");
        setBackground(new Color(204, 204, 204));

        // The right-hand area is a CardLayout holding either the promotion table (jPanel2) or the
        // advanced search (painelPesquisa). painelPrinc and painelPesq swap them by removing and
        // re-adding.
        PanelDireita.setLayout(new CardLayout());

        jPanel2.setBackground(new Color(204, 204, 204));
        jPanel2.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));

        jPanel4.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "As configurações promocionais são verificadas todas as vezes que o sistema é ligado/ ou em cada 30 min"));

        tabela1.setModel(new DefaultTableModel(
            new Object [][] {

            },
            new String [] {
                "Data Inicio", "Data Final", "Código barras", "Código produto", "Produto", "Caracteristica", "Preço ", "Preço Promoção", "Status", "id_produto"
            }
        ) {
            // Every column is read-only, so rows can only change through carregar.
            boolean[] canEdit = new boolean [] {
                false, false, false, false, false, false, false, false, false, false
            };

            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return canEdit [columnIndex];
            }
        });
        // tabela1MousePressed selects the clicked cell, so the popup's delete acts on the row
        // under the pointer.
        tabela1.setComponentPopupMenu(jPopupMenu1);
        tabela1.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent evt) {
                tabela1MousePressed(evt);
            }
        });
        jScrollPane2.setViewportView(tabela1);

        GroupLayout jPanel4Layout = new GroupLayout(jPanel4);
        jPanel4.setLayout(jPanel4Layout);
        jPanel4Layout.setHorizontalGroup(jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel4Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane2, GroupLayout.DEFAULT_SIZE, 1065, Short.MAX_VALUE)
                .addContainerGap())
        );
        jPanel4Layout.setVerticalGroup(jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, jPanel4Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane2, GroupLayout.DEFAULT_SIZE, 303, Short.MAX_VALUE)
                .addContainerGap())
        );

        F8.setFont(new Font("Tahoma", 1, 11)); // NOI18N
        F8.setText("*Limitado a 500 registros");

        GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jPanel4, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(F8, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        jPanel2Layout.setVerticalGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jPanel4, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(F8))
        );

        // Both cards are added here, but painelPrinc and painelPesq later keep only one of them
        // attached at a time.
        PanelDireita.add(jPanel2, "card3");

        // OverlayLayout lets the advanced search panel added in the constructor take the whole
        // card.
        painelPesquisa.setLayout(new OverlayLayout(painelPesquisa));
        PanelDireita.add(painelPesquisa, "card2");

        getContentPane().add(PanelDireita, BorderLayout.CENTER);

        jPanel3.setBackground(new Color(102, 102, 102));
        jPanel3.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));

        txProd.setFont(new Font("Tahoma", 1, 16)); // NOI18N
        // The focus, action and key-press handlers of txProd are empty; only key release does
        // work.
        txProd.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent evt) {
                txProdFocusGained(evt);
            }
        });
        txProd.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                txProdActionPerformed(evt);
            }
        });
        txProd.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent evt) {
                txProdKeyPressed(evt);
            }
            @Override
            public void keyReleased(KeyEvent evt) {
                txProdKeyReleased(evt);
            }
        });

        lblCod.setFont(new Font("Tahoma", 1, 12)); // NOI18N
        lblCod.setForeground(new Color(240, 240, 240));
        lblCod.setText("Pesquisa/Código");

        txProduto.setFont(new Font("Tahoma", 1, 18)); // NOI18N
        txProduto.setForeground(new Color(240, 240, 240));
        txProduto.setText("PRODUTO");

        txCaracteristica.setFont(new Font("Tahoma", 3, 11)); // NOI18N
        txCaracteristica.setForeground(new Color(240, 240, 240));
        txCaracteristica.setText(".");

        F2.setFont(new Font("Tahoma", 1, 11)); // NOI18N
        F2.setForeground(new Color(240, 240, 240));
        F2.setText("CÓD BARRAS:");

        txCodBarras.setFont(new Font("Tahoma", 0, 12));
        txCodBarras.setForeground(new Color(240, 240, 240));
        txCodBarras.setText(".");

        F1.setFont(new Font("Tahoma", 1, 11));
        F1.setForeground(new Color(240, 240, 240));
        F1.setText("CÓD PRODUTO: ");

        txCodigo1.setFont(new Font("Tahoma", 0, 12));
        txCodigo1.setForeground(new Color(240, 240, 240));
        txCodigo1.setText(".");

        bVender1.setFont(new Font("Tahoma", 1, 10)); // NOI18N
        bVender1.setText("PESQUISA AVANÇADA");
        // The tooltip names F3, the same shortcut that atalhos binds to painelPesq.
        bVender1.setToolTipText("Pesquisa avançada <F3>");
        bVender1.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                bVender1ActionPerformed(evt);
            }
        });

        jPanel1.setBackground(new Color(51, 51, 51));

        bEstornar3.setFont(new Font("Tahoma", 1, 11)); // NOI18N
        bEstornar3.setIcon(new ImageIcon(getClass().getResource("/imagens/fim.png"))); // NOI18N
        bEstornar3.setText("ADD PROMOÇÃO");
        // The add button responds both to a click and to Enter while it has focus, and both paths
        // call add1.
        bEstornar3.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                bEstornar3ActionPerformed(evt);
            }
        });
        bEstornar3.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent evt) {
                bEstornar3KeyPressed(evt);
            }
        });

        F5.setFont(new Font("Tahoma", 1, 11)); // NOI18N
        F5.setForeground(new Color(240, 240, 240));
        F5.setText("Preço Normal");

        // The pattern shows the default locale's currency symbol and always two decimals. The
        // focus handlers strip the symbol for editing and parse the text back.
        txPreco.setFormatterFactory(new DefaultFormatterFactory(new NumberFormatter(new DecimalFormat("\u00A4 0.00"))));
        txPreco.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent evt) {
                txPrecoFocusGained(evt);
            }
            @Override
            public void focusLost(FocusEvent evt) {
                txPrecoFocusLost(evt);
            }
        });
        txPreco.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent evt) {
                txPrecoKeyPressed(evt);
            }
        });

        F6.setFont(new Font("Tahoma", 1, 11)); // NOI18N
        F6.setForeground(new Color(240, 240, 240));
        F6.setText("Preço Promocional");

        // Same money format as txPreco, so both price fields display alike.
        txPromocao.setFormatterFactory(new DefaultFormatterFactory(new NumberFormatter(new DecimalFormat("\u00A4 0.00"))));
        txPromocao.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent evt) {
                txPromocaoFocusGained(evt);
            }
            @Override
            public void focusLost(FocusEvent evt) {
                txPromocaoFocusLost(evt);
            }
        });
        txPromocao.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent evt) {
                txPromocaoKeyPressed(evt);
            }
        });

        F3.setFont(new Font("Tahoma", 1, 11)); // NOI18N
        F3.setForeground(new Color(240, 240, 240));
        F3.setText("Data Início");

        F4.setFont(new Font("Tahoma", 1, 11)); // NOI18N
        F4.setForeground(new Color(240, 240, 240));
        F4.setText("Data Final");

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addGap(20, 20, 20)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(F3, GroupLayout.PREFERRED_SIZE, 131, GroupLayout.PREFERRED_SIZE)
                    .addComponent(data1, GroupLayout.PREFERRED_SIZE, 131, GroupLayout.PREFERRED_SIZE))
                .addGap(20, 20, 20)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                    .addComponent(F4, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(data2, GroupLayout.PREFERRED_SIZE, 118, GroupLayout.PREFERRED_SIZE))
                .addGap(20, 20, 20)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                    .addComponent(txPreco)
                    .addComponent(F5, GroupLayout.PREFERRED_SIZE, 111, GroupLayout.PREFERRED_SIZE))
                .addGap(20, 20, 20)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                    .addComponent(txPromocao)
                    .addComponent(F6, GroupLayout.PREFERRED_SIZE, 107, GroupLayout.PREFERRED_SIZE))
                .addGap(30, 30, 30)
                .addComponent(bEstornar3)
                .addContainerGap(395, Short.MAX_VALUE))
        );
        jPanel1Layout.setVerticalGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(F3, GroupLayout.Alignment.TRAILING)
                            .addComponent(F4, GroupLayout.Alignment.TRAILING))
                        .addGap(11, 11, 11)
                        .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(data2, GroupLayout.Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addComponent(data1, GroupLayout.Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(F5, GroupLayout.Alignment.TRAILING)
                            .addComponent(F6, GroupLayout.Alignment.TRAILING))
                        .addGap(11, 11, 11)
                        .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(txPromocao, GroupLayout.Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addComponent(txPreco, GroupLayout.Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
                    .addComponent(bEstornar3))
                .addContainerGap())
        );

        // The header stacks the search field and the advanced search button on the left, the
        // chosen product's name, characteristic and codes on the right, and the promotion input
        // strip (jPanel1) beneath them.
        GroupLayout jPanel3Layout = new GroupLayout(jPanel3);
        jPanel3.setLayout(jPanel3Layout);
        jPanel3Layout.setHorizontalGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel3Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(lblCod)
                    .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(txProd, GroupLayout.Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, 515, GroupLayout.PREFERRED_SIZE)
                        .addComponent(bVender1, GroupLayout.Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, 213, GroupLayout.PREFERRED_SIZE)))
                .addGap(18, 18, 18)
                .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel3Layout.createSequentialGroup()
                        .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(jPanel3Layout.createSequentialGroup()
                                .addComponent(F2)
                                .addGap(17, 17, 17))
                            .addGroup(GroupLayout.Alignment.TRAILING, jPanel3Layout.createSequentialGroup()
                                .addComponent(F1, GroupLayout.PREFERRED_SIZE, 110, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)))
                        .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(txCodBarras, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(txCodigo1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
                    .addComponent(txCaracteristica, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(txProduto, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
            .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        jPanel3Layout.setVerticalGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, jPanel3Layout.createSequentialGroup()
                .addGap(20, 20, 20)
                .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel3Layout.createSequentialGroup()
                        .addComponent(lblCod)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(txProd, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(bVender1))
                    .addGroup(jPanel3Layout.createSequentialGroup()
                        .addComponent(txProduto)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(txCaracteristica, GroupLayout.PREFERRED_SIZE, 14, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                            .addComponent(F2)
                            .addComponent(txCodBarras))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(F1, GroupLayout.Alignment.TRAILING)
                            .addComponent(txCodigo1))))
                .addGap(10, 10, 10)
                .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );

        getContentPane().add(jPanel3, BorderLayout.PAGE_START);

        pack();
    }

    /**
     * Inserts a promotion for the selected product only when the barcode label holds exactly 13
     * characters. The "." placeholder fails that test, so a product must be searched first.
     */
    private void add1() {
        if (txCodBarras.getText().length() == 13) {
            ConexaoBD cx = new ConexaoBD();
            // Dates go through Datas.dataBanco, and status is inserted as 0. The price values and
            // the logged-in employee's id from SessaoAplicacao are concatenated straight into the
            // statement.
            cx.codSQL("insert into  tbl_precopromocao (data1,data2,id_produto, status, preco, promocao, id_funcionario) values "
                    + "('" + Datas.dataBanco(data1.getDate()) + "','" + Datas.dataBanco(data2.getDate()) + "'," + id_produto + ",0,"
                    + txPreco.getValue() + "," + txPromocao.getValue() + ", " + SessaoAplicacao.idFuncionario + ")");
            cx.closeConexao();
            // After the insert the table is reloaded and the header returns to its placeholders.
            // Resetting the barcode to "." means another insert needs a new search.
            carregar();
            txProduto.setText("PRODUTO");
            txCaracteristica.setText(".");
            txCodBarras.setText(".");
            txCodigo1.setText(".");
            txPreco.setValue(BigDecimal.ZERO);
            txPromocao.setValue(BigDecimal.ZERO);
        } else {
            JOptionPane.showMessageDialog(this, "Pesquise o produto que deseja add");
        }
    }

    /**
     * Deletes the promotion in the selected row using the id from hidden column 9, then reloads
     * the table. With no selection (-1) it does nothing.
     */
    private void jMenuItem2ActionPerformed(ActionEvent evt) {
        int linha = tabela1.getSelectedRow();
        if (linha == -1) {
            return;
        }
        String id = (String) tabela1.getValueAt(linha, 9);
        ConexaoBD cx = new ConexaoBD();
        cx.codSQL("delete from tbl_precopromocao where id_promocao = " + id);
        cx.closeConexao();
        carregar();
    }

    /**
     * JTable does not select on every mouse button by default, so any press selects the cell under
     * the pointer before the popup appears. Presses outside any cell (-1) leave the selection
     * alone.
     */
    private void tabela1MousePressed(MouseEvent evt) {
        int col = tabela1.columnAtPoint(evt.getPoint());
        int row = tabela1.rowAtPoint(evt.getPoint());
        if ((col != -1) && (row != -1)) {
            tabela1.setColumnSelectionInterval(col, col);
            tabela1.setRowSelectionInterval(row, row);
        }
    }

    /**
     * Click on the add button.
     */
    private void bEstornar3ActionPerformed(ActionEvent evt) {
        add1();
    }

    /**
     * Only Enter triggers the insert from the keyboard; other keys are ignored.
     */
    private void bEstornar3KeyPressed(KeyEvent evt) {
        if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
            add1();
        }
    }

    /**
     * On entering the field the text is passed through FabioUtil.tirarCifrao, points become commas
     * and everything is selected, so typing replaces the old price.
     */
    private void txPrecoFocusGained(FocusEvent evt) {
        txPreco.setText(FabioUtil.tirarCifrao(txPreco.getText()).replace(".", ","));
        txPreco.selectAll();
    }

    /**
     * Same as txPrecoFocusGained, plus a trim so the selection covers only the number.
     */
    private void txPromocaoFocusGained(FocusEvent evt) {
        txPromocao.setText(FabioUtil.tirarCifrao(txPromocao.getText()).replace(".", ",").trim());
        txPromocao.selectAll();
    }

    /**
     * Parses the text after FabioUtil.tirarCifrao into a BigDecimal and stores it as the field
     * value. If parsing throws, this handler leaves the value unchanged.
     */
    private void txPrecoFocusLost(FocusEvent evt) {
        try {
            txPreco.setValue(new BigDecimal(FabioUtil.tirarCifrao(txPreco.getText())));
        } catch (Exception e) {
        }
    }

    /**
     * Turns commas back into points before parsing, so "12,50" becomes 12.50 and the formatter
     * redisplays it with two decimals. Text that still fails to parse leaves the value unchanged.
     */
    private void txPromocaoFocusLost(FocusEvent evt) {
        try {
            txPromocao.setValue(new BigDecimal(txPromocao.getText().replace(",", ".")));
        } catch (Exception e) {
        }
    }

    /**
     * Enter moves focus to the next component in traversal order, letting the user tab through the
     * form with Enter.
     */
    private void txPrecoKeyPressed(KeyEvent evt) {
        if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
            txPreco.transferFocus();
        }
    }

    /**
     * Enter moves on from the promotional price, after which Enter on the add button runs add1.
     */
    private void txPromocaoKeyPressed(KeyEvent evt) {
        if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
            txPromocao.transferFocus();
        }
    }

    private void txProdFocusGained(FocusEvent evt) {

    }

    private void txProdActionPerformed(ActionEvent evt) {

    }

    private void txProdKeyPressed(KeyEvent evt) {

    }

    /**
     * Handles typing in the search field according to which card is shown. With the advanced panel
     * up, Down moves focus into the result table and the text, upper-cased, refilters the list. In
     * quick mode only Enter acts.
     */
    private void txProdKeyReleased(KeyEvent evt) {
        if (focuPesquisa) {
            if (evt.getKeyCode() == KeyEvent.VK_DOWN) {
                pesquisaDiferenciada.tabelaRequerFoco();
            }
            // When CadastroContext.maisMilItens is set, the list is refreshed and filtered only on
            // Enter instead of on every key release, for example typing "abc" triggers no
            // filtering until Enter.
            if (CadastroContext.maisMilItens) {
                if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
                    pesquisaDiferenciada.atualizarTabela();
                    pesquisaDiferenciada.filtrado(txProd.getText().toUpperCase());
                }
            } else {
                pesquisaDiferenciada.atualizarTabela();
                pesquisaDiferenciada.filtrado(txProd.getText().toUpperCase());
            }
        } else {
            // In quick mode a non-empty text is handed to pPesquisa.setTextoPesq, while empty text
            // just keeps focus in the field.
            if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
                if (!txProd.getText().equals("")) {
                    pPesquisa.setTextoPesq(txProd.getText());
                } else {
                    txProd.requestFocus();
                }
            }
        }
    }

    private void bVender1ActionPerformed(ActionEvent evt) {
        painelPesq();
    }

    /**
     * Shows the advanced search card and turns focuPesquisa on, so txProdKeyReleased filters the
     * list as the user types in txProd.
     */
    private void painelPesq() {
        focuPesquisa = true;
        PanelDireita.removeAll();
        PanelDireita.add(painelPesquisa);
        PanelDireita.repaint();
        PanelDireita.revalidate();
        txProd.requestFocus();
    }

    private JLabel F1;
    private JLabel F2;
    private JLabel F3;
    private JLabel F4;
    private JLabel F5;
    private JLabel F6;
    private JLabel F8;
    /**
     * Card container whose single attached child decides what the right-hand area shows.
     */
    private JPanel PanelDireita;
    private JButton bEstornar3;
    private JButton bVender1;
    private JDateChooser data1;
    private JDateChooser data2;
    private JMenuItem jMenuItem2;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JPanel jPanel3;
    private JPanel jPanel4;
    private JPopupMenu jPopupMenu1;
    private JScrollPane jScrollPane2;
    private JLabel lblCod;
    private JPanel painelPesquisa;
    /**
     * Promotion list; column 9 is hidden and holds the id used for deletion.
     */
    private JTable tabela1;
    private JLabel txCaracteristica;
    /**
     * Also serves as the gate for add1, which checks its length of 13.
     */
    private JLabel txCodBarras;
    private JLabel txCodigo1;
    /**
     * Normal price; its value goes into the preco column when a promotion is added.
     */
    private JFormattedTextField txPreco;
    private JTextField txProd;
    private JLabel txProduto;
    /**
     * Promotional price; its value goes into the promocao column when a promotion is added.
     */
    private JFormattedTextField txPromocao;
}
