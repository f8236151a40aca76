/*
 * Swing window for entering one sale item: the quantity, the unit price, an optional addition or
 * discount (each as a percentage or a money amount) and a free-text note, which it passes to
 * OperacionalContext.inserirItemCallback. The BigDecimal values held by the formatted fields are
 * the shared state: gross is quantity times price, and net is gross plus addition minus discount.
 * Focus-lost handlers parse and clamp what was typed, then recompute through atualizar,
 * acrescimoReal or descontoReal. Setting an addition zeroes the discount, and setting a discount
 * zeroes the addition. A discount above the user's maximum percentage needs a confirmation and
 * another employee's login, whose own limit is then read from tbl_funcionario.
 */
package operacional;

import norvotor.ui.metodos.FabioUtil;
import norvotor.ui.metodos.FormatGeral;

import cadastro.pListaProdPesq;

import conexao.ConexaoBD;

import core.model.JanelaPrincipalContext;
import core.model.SessaoAplicacao;
import core.model.TemaAplicacao;
import core.permissao.Permissao;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import javax.swing.AbstractAction;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

/**
 * Builds and shows itself from its constructor; its only output is the inserir call made in
 * realizarVenda.
 */
public class jQuantidadeProduto extends javax.swing.JFrame {

    /**
     * Regular unit price, put back in wholesale mode when the quantity drops below quantidadeA.
     */
    private final BigDecimal preco;
    /**
     * Quantity at or above which precoA replaces preco; only read when atacado is true.
     */
    private final BigDecimal quantidadeA;
    private final BigDecimal precoA;
    /**
     * Not used by this window itself; forwarded unchanged to the insert callback.
     */
    private final BigDecimal estoque;
    /**
     * Enables the wholesale price switch in txQuantidadeFocusLost.
     */
    private final boolean atacado;

    /**
     * Order matters: initComponents must build the fields before any value is set, and every field
     * atualizar reads must hold a BigDecimal value before it runs, because it casts getValue
     * results directly. The window is shown before tema, atualizar and atalhos run.
     */
    public jQuantidadeProduto(boolean atacado, final BigDecimal quant, BigDecimal preco, BigDecimal quantidadeA, BigDecimal precoA, BigDecimal estoque) {
        this.atacado = atacado;
        this.estoque = estoque;
        this.quantidadeA = quantidadeA;
        this.precoA = precoA;
        this.preco = preco;
        URL url = this.getClass().getResource("/imagens/icone da janela.png");
        Image iconeTitulo = Toolkit.getDefaultToolkit().getImage(url);
        this.setIconImage(iconeTitulo);
        initComponents();
        txQuantidade.setValue(quant);
        // The opening price is always preco, even in wholesale mode; precoA is only chosen once
        // the quantity field loses focus.
        txPreco.setValue(preco);
        // When editing is not permitted the field is disabled and shows the disabled text colour
        // set in initComponents.
        txPreco.setEnabled(Permissao.isEditarPreço());
        // Both start at zero, so the first atualizar gives net equal to gross.
        txRAcrescimo.setValue(BigDecimal.ZERO);
        txRDesconto.setValue(BigDecimal.ZERO);

        // Needed because initComponents sets DO_NOTHING_ON_CLOSE; without this listener the
        // title-bar close button would neither dispose the window nor give control back to the
        // main window.
        this.addWindowListener(new WindowAdapter() {

            @Override
            public void windowClosing(WindowEvent e) {
                fechar();
            }
        });
        this.setLocationRelativeTo(JanelaPrincipalContext.getJanelaPrincipal());
        this.setVisible(true);
        // Runs after initComponents, so the theme colour replaces the fixed panel colour set
        // there.
        tema();
        atualizar();
        atalhos();
    }

    private void tema() {
        jPanel1.setBackground(TemaAplicacao.corInterno);
    }

    /**
     * Reads the field values rather than their text, so anything typed but not yet handled by a
     * focus-lost handler is not counted. Example: quantity 3 and price 2.50 give gross 7.50, and
     * with addition 1.00 and discount 0.50 the net is 7.50 + 1.00 − 0.50 = 8.00.
     */
    private void atualizar() {
        BigDecimal quantidade = (BigDecimal) txQuantidade.getValue();
        BigDecimal precoVenda = (BigDecimal) txPreco.getValue();

        BigDecimal precoBruto = quantidade.multiply(precoVenda);
        txTotal.setValue(precoBruto);

        BigDecimal acrescimo = (BigDecimal) txRAcrescimo.getValue();
        BigDecimal desconto = (BigDecimal) txRDesconto.getValue();

        txLiquido.setValue(precoBruto.add(acrescimo).subtract(desconto));
    }

    /**
     * Used by the close listener and by realizarVenda in the normal case; it re-enables and
     * focuses the main window after this one is gone.
     */
    private void fechar() {
        this.dispose();
        JanelaPrincipalContext.setEnabled(true);
        JanelaPrincipalContext.requestFocus();
    }

    /**
     * Each binding uses WHEN_IN_FOCUSED_WINDOW, so the keys work whichever field has focus.
     */
    private void atalhos() {
        // <F1> - quantidade
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0), "evento0");
        getRootPane().getActionMap().put("evento0", new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                txQuantidade.requestFocus();
            }
        });

        // <F10> - vender
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F10, 0), "evento1");
        getRootPane().getActionMap().put("evento1", new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                realizarVenda();
            }
        });

        // <esc> - fechar janela
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "evento7");
        // Same steps as fechar, except that the main window is re-enabled before this one is
        // disposed.
        getRootPane().getActionMap().put("evento7", new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                JanelaPrincipalContext.setEnabled(true);
                jQuantidadeProduto.this.dispose();
                JanelaPrincipalContext.requestFocus();
            }
        });

        //<F2> foco no campo preço
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0), "0");
        // The action name is simply "0"; it must stay different from the other names in this
        // action map, or one binding would replace another.
        getRootPane().getActionMap().put("0", new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                txPreco.requestFocus();
            }
        });
    }

    /**
     * Creates the fields, their formatters and listeners, and the layout; each listener only
     * forwards to a private handler below. pack at the end sizes the window from the layout's
     * preferred sizes.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        jPanel1 = new JPanel();
        jLabel1 = new JLabel();
        txQuantidade = new JFormattedTextField();
        bReceber = new JButton();
        jLabel5 = new JLabel();
        txPreco = new JFormattedTextField();
        lblValorTotal9 = new JLabel();
        lblValorTotal10 = new JLabel();
        txTotal = new JFormattedTextField();
        txPAcrescimo = new JFormattedTextField();
        txRAcrescimo = new JFormattedTextField();
        txPDesconto = new JFormattedTextField();
        lblValorTotal11 = new JLabel();
        txRDesconto = new JFormattedTextField();
        lblValorTotal8 = new JLabel();
        txLiquido = new JFormattedTextField();
        jLabel2 = new JLabel();
        lblValorTotal12 = new JLabel();
        txObservacao = new JTextField();

        // Closing is left to the WindowListener added in the constructor.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle("Vender");
        setResizable(false);

        // Replaced by tema() once construction finishes.
        jPanel1.setBackground(new Color(102, 102, 255));

        jLabel1.setFont(new Font("Tahoma", 1, 11)); // NOI18N
        jLabel1.setHorizontalAlignment(SwingConstants.LEFT);
        jLabel1.setText("QUANTIDADE");

        txQuantidade.setBackground(new Color(0, 0, 0));
        txQuantidade.setForeground(new Color(51, 255, 0));
        // Quantity is shown with up to three decimal places and no grouping.
        txQuantidade.setFormatterFactory(new DefaultFormatterFactory(new NumberFormatter(new DecimalFormat("0.###"))));
        txQuantidade.setHorizontalAlignment(SwingConstants.CENTER);
        txQuantidade.setText("0");
        txQuantidade.setFont(new Font("Tahoma", 1, 24)); // NOI18N
        txQuantidade.addFocusListener(new FocusAdapter() {

            @Override
            public void focusGained(FocusEvent evt) {
                txQuantidadeFocusGained(evt);
            }

            @Override
            public void focusLost(FocusEvent evt) {
                txQuantidadeFocusLost(evt);
            }
        });
        txQuantidade.addKeyListener(new KeyAdapter() {

            @Override
            public void keyPressed(KeyEvent evt) {
                txQuantidadeKeyPressed(evt);
            }
        });

        bReceber.setFont(new Font("Tahoma", 1, 11)); // NOI18N
        bReceber.setIcon(new ImageIcon(getClass().getResource("/imagens/preco.png"))); // NOI18N
        bReceber.setText("VENDER");
        bReceber.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                bReceberActionPerformed(evt);
            }
        });
        bReceber.addKeyListener(new KeyAdapter() {

            @Override
            public void keyPressed(KeyEvent evt) {
                bReceberKeyPressed(evt);
            }
        });

        jLabel5.setFont(new Font("Tahoma", 1, 11)); // NOI18N
        jLabel5.setText("PREÇO UNITÁRIO");

        txPreco.setBackground(new Color(0, 0, 0));
        txPreco.setForeground(new Color(51, 255, 0));
        // The currency format follows the default locale and includes the currency symbol, which
        // is why the focus-gained handlers run the text through tirarCifrao before editing.
        txPreco.setFormatterFactory(new DefaultFormatterFactory(new NumberFormatter(NumberFormat.getCurrencyInstance())));
        txPreco.setHorizontalAlignment(SwingConstants.CENTER);
        txPreco.setText("0");
        txPreco.setDisabledTextColor(new Color(0, 102, 0));
        txPreco.setFont(new Font("Tahoma", 1, 24)); // NOI18N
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

        lblValorTotal9.setFont(new Font("Tahoma", 1, 12));
        lblValorTotal9.setText("Valor Bruto");

        lblValorTotal10.setFont(new Font("Tahoma", 2, 10)); // NOI18N
        lblValorTotal10.setText("Acréscimo ");

        txTotal.setBackground(new Color(0, 0, 0));
        txTotal.setForeground(new Color(255, 102, 0));
        txTotal.setFormatterFactory(new DefaultFormatterFactory(new NumberFormatter(NumberFormat.getCurrencyInstance())));
        txTotal.setHorizontalAlignment(SwingConstants.CENTER);
        txTotal.setText("0,00");
        txTotal.setCaretColor(new Color(51, 51, 51));
        txTotal.setDisabledTextColor(new Color(255, 102, 0));
        // Not editable; atualizar fills it, and the addition and discount calculations use its
        // value as their base amount.
        txTotal.setEnabled(false);
        txTotal.setFont(new Font("Tahoma", 1, 18)); // NOI18N
        txTotal.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                txTotalActionPerformed(evt);
            }
        });

        txPAcrescimo.setBackground(new Color(0, 0, 0));
        txPAcrescimo.setForeground(new Color(51, 255, 0));
        // The value is a fraction displayed times 100, so a value of 0.05 shows as 5.00% with the
        // locale's decimal separator.
        txPAcrescimo.setFormatterFactory(new DefaultFormatterFactory(new NumberFormatter(new DecimalFormat("#0.00%"))));
        txPAcrescimo.setText("0,00%");
        txPAcrescimo.setFont(new Font("Arial", 1, 10)); // NOI18N
        txPAcrescimo.setPreferredSize(new Dimension(109, 23));
        txPAcrescimo.addFocusListener(new FocusAdapter() {

            @Override
            public void focusGained(FocusEvent evt) {
                txPAcrescimoFocusGained(evt);
            }

            @Override
            public void focusLost(FocusEvent evt) {
                txPAcrescimoFocusLost(evt);
            }
        });
        txPAcrescimo.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                txPAcrescimoActionPerformed(evt);
            }
        });
        txPAcrescimo.addKeyListener(new KeyAdapter() {

            @Override
            public void keyPressed(KeyEvent evt) {
                txPAcrescimoKeyPressed(evt);
            }
        });

        txRAcrescimo.setBackground(new Color(0, 0, 0));
        txRAcrescimo.setForeground(new Color(51, 255, 0));
        txRAcrescimo.setFormatterFactory(new DefaultFormatterFactory(new NumberFormatter(NumberFormat.getCurrencyInstance())));
        txRAcrescimo.setText("0,00");
        txRAcrescimo.setFocusTraversalPolicyProvider(true);
        txRAcrescimo.setFont(new Font("Arial", 1, 11)); // NOI18N
        txRAcrescimo.setPreferredSize(new Dimension(109, 23));
        txRAcrescimo.addFocusListener(new FocusAdapter() {

            @Override
            public void focusGained(FocusEvent evt) {
                txRAcrescimoFocusGained(evt);
            }

            @Override
            public void focusLost(FocusEvent evt) {
                txRAcrescimoFocusLost(evt);
            }
        });
        txRAcrescimo.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                txRAcrescimoActionPerformed(evt);
            }
        });
        txRAcrescimo.addKeyListener(new KeyAdapter() {

            @Override
            public void keyPressed(KeyEvent evt) {
                txRAcrescimoKeyPressed(evt);
            }
        });

        txPDesconto.setBackground(new Color(0, 0, 0));
        txPDesconto.setForeground(new Color(51, 255, 0));
        txPDesconto.setFormatterFactory(new DefaultFormatterFactory(new NumberFormatter(new DecimalFormat("#0.00%"))));
        txPDesconto.setText("0,00%");
        txPDesconto.setFont(new Font("Arial", 1, 10)); // NOI18N
        txPDesconto.setPreferredSize(new Dimension(109, 23));
        txPDesconto.addFocusListener(new FocusAdapter() {

            @Override
            public void focusGained(FocusEvent evt) {
                txPDescontoFocusGained(evt);
            }

            @Override
            public void focusLost(FocusEvent evt) {
                txPDescontoFocusLost(evt);
            }
        });
        txPDesconto.addKeyListener(new KeyAdapter() {

            @Override
            public void keyPressed(KeyEvent evt) {
                txPDescontoKeyPressed(evt);
            }
        });

        lblValorTotal11.setFont(new Font("Tahoma", 2, 10)); // NOI18N
        lblValorTotal11.setText("Desconto ");

        txRDesconto.setBackground(new Color(0, 0, 0));
        txRDesconto.setForeground(new Color(51, 255, 0));
        txRDesconto.setFormatterFactory(new DefaultFormatterFactory(new NumberFormatter(NumberFormat.getCurrencyInstance())));
        txRDesconto.setText("0,00");
        txRDesconto.setFocusTraversalPolicyProvider(true);
        txRDesconto.setFont(new Font("Arial", 1, 11)); // NOI18N
        txRDesconto.setPreferredSize(new Dimension(109, 23));
        txRDesconto.addFocusListener(new FocusAdapter() {

            @Override
            public void focusGained(FocusEvent evt) {
                txRDescontoFocusGained(evt);
            }

            @Override
            public void focusLost(FocusEvent evt) {
                txRDescontoFocusLost(evt);
            }
        });
        txRDesconto.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                txRDescontoActionPerformed(evt);
            }
        });
        txRDesconto.addKeyListener(new KeyAdapter() {

            @Override
            public void keyPressed(KeyEvent evt) {
                txRDescontoKeyPressed(evt);
            }
        });

        lblValorTotal8.setFont(new Font("Tahoma", 3, 12));
        lblValorTotal8.setText("Valor Líquido");

        txLiquido.setBackground(new Color(0, 0, 0));
        txLiquido.setForeground(new Color(51, 51, 51));
        txLiquido.setFormatterFactory(new DefaultFormatterFactory(new NumberFormatter(NumberFormat.getCurrencyInstance())));
        txLiquido.setHorizontalAlignment(SwingConstants.CENTER);
        txLiquido.setText("0,00");
        txLiquido.setCaretColor(new Color(51, 51, 51));
        txLiquido.setDisabledTextColor(new Color(255, 102, 0));
        // Read-only result; realizarVenda only sells when this value is above zero.
        txLiquido.setEnabled(false);
        txLiquido.setFont(new Font("Tahoma", 1, 18)); // NOI18N
        txLiquido.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                txLiquidoActionPerformed(evt);
            }
        });

        jLabel2.setFont(new Font("Tahoma", 0, 9)); // NOI18N
        jLabel2.setText("Sair<ESC>|Foco quant<F1>Foco preço<F2>");

        lblValorTotal12.setFont(new Font("Tahoma", 3, 12));
        lblValorTotal12.setText("Observação adicional no item");

        txObservacao.setFont(new Font("Tahoma", 1, 18)); // NOI18N
        txObservacao.addFocusListener(new FocusAdapter() {

            @Override
            public void focusGained(FocusEvent evt) {
                txObservacaoFocusGained(evt);
            }

            @Override
            public void focusLost(FocusEvent evt) {
                txObservacaoFocusLost(evt);
            }
        });
        txObservacao.addKeyListener(new KeyAdapter() {

            @Override
            public void keyReleased(KeyEvent evt) {
                txObservacaoKeyReleased(evt);
            }
        });

        // All fields share one column 38 pixels from the left edge and 50 from the right, with
        // quantity at least 382 wide. Labels stack in a left-aligned sub-column, and each
        // percentage field is fixed at 44 pixels beside its money field.
        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel2)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
            .addGroup(GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(bReceber, GroupLayout.PREFERRED_SIZE, 204, GroupLayout.PREFERRED_SIZE)
                .addGap(132, 132, 132))
            .addGroup(GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                .addGap(38, 38, 38)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(txObservacao)
                    .addComponent(lblValorTotal12, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(txQuantidade, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 382, Short.MAX_VALUE)
                    .addComponent(txPreco, GroupLayout.Alignment.LEADING)
                    .addComponent(txLiquido, GroupLayout.Alignment.LEADING)
                    .addGroup(GroupLayout.Alignment.LEADING, jPanel1Layout.createSequentialGroup()
                        .addComponent(txPDesconto, GroupLayout.PREFERRED_SIZE, 44, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(txRDesconto, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .addGroup(GroupLayout.Alignment.LEADING, jPanel1Layout.createSequentialGroup()
                        .addComponent(txPAcrescimo, GroupLayout.PREFERRED_SIZE, 44, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(txRAcrescimo, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .addComponent(txTotal, GroupLayout.Alignment.LEADING)
                    .addGroup(GroupLayout.Alignment.LEADING, jPanel1Layout.createSequentialGroup()
                        .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(jLabel1, GroupLayout.PREFERRED_SIZE, 121, GroupLayout.PREFERRED_SIZE)
                            .addComponent(jLabel5, GroupLayout.PREFERRED_SIZE, 121, GroupLayout.PREFERRED_SIZE)
                            .addComponent(lblValorTotal8)
                            .addComponent(lblValorTotal10)
                            .addComponent(lblValorTotal11)
                            .addComponent(lblValorTotal9))
                        .addGap(0, 0, Short.MAX_VALUE)))
                .addGap(50, 50, 50))
        );
        // Top to bottom: quantity, price, gross, addition, discount, net, note, the sell button
        // and the shortcut hint.
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addGap(19, 19, 19)
                .addComponent(jLabel1)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(txQuantidade, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jLabel5)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(txPreco, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addComponent(lblValorTotal9)
                .addGap(1, 1, 1)
                .addComponent(txTotal, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(15, 15, 15)
                .addComponent(lblValorTotal10)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(txRAcrescimo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(txPAcrescimo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGap(3, 3, 3)
                .addComponent(lblValorTotal11)
                .addGap(0, 0, 0)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(txRDesconto, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(txPDesconto, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addGap(18, 18, 18)
                .addComponent(lblValorTotal8)
                .addGap(1, 1, 1)
                .addComponent(txLiquido, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(lblValorTotal12, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(txObservacao, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addComponent(bReceber, GroupLayout.PREFERRED_SIZE, 36, GroupLayout.PREFERRED_SIZE)
                .addGap(35, 35, 35)
                .addComponent(jLabel2)
                .addContainerGap())
        );

        // The content pane holds only the panel at its preferred size; together with
        // setResizable(false) and pack, this fixes the window size.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addGap(0, 0, Short.MAX_VALUE)
                        .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
        );

        pack();
    }

    private void txQuantidadeFocusGained(FocusEvent evt) {
        txQuantidade.setText(txQuantidade.getText());
        // Selecting everything lets the first keystroke replace the whole quantity.
        txQuantidade.selectAll();
    }

    /**
     * Falls back to 1 whenever the text cannot be parsed, because the exception is swallowed and
     * the default stays.
     */
    private void txQuantidadeFocusLost(FocusEvent evt) {
        BigDecimal quantidade = BigDecimal.ONE;
        try {
            // The comma becomes a dot, so "2,5" parses as 2.5.
            quantidade = new BigDecimal(txQuantidade.getText().replace(",", "."));
            // Only negative numbers are replaced by 1; zero is kept.
            if (quantidade.compareTo(BigDecimal.ZERO) == -1) {
                quantidade = BigDecimal.ONE;
            }
        } catch (Exception ex) {
        }
        // Setting the value explicitly keeps it a BigDecimal, which atualizar and realizarVenda
        // cast to.
        txQuantidade.setValue(quantidade);

        // In wholesale mode this runs on every focus loss, so it overwrites any price typed by
        // hand. Example with quantidadeA 10: quantity 10 gives precoA, and 9.999 gives preco.
        if (atacado) {
            try {

                // If quantidadeA is null, compareTo throws, the exception is ignored and the price
                // stays as it was.
                if (quantidade.compareTo(quantidadeA) != -1) {
                    txPreco.setValue(precoA);
                } else {
                    txPreco.setValue(preco);
                }
            } catch (Exception e) {
            }
        }
        // Recomputes gross and net with the new quantity and, possibly, the new price.
        atualizar();
    }

    /**
     * Sells only when net is strictly above zero; otherwise an error dialog is shown and the
     * window stays open.
     */
    private void realizarVenda() {
        if (((BigDecimal) txLiquido.getValue()).compareTo(BigDecimal.ZERO) == 1) {
            // The callback takes discount before addition, matching txRDesconto then txRAcrescimo;
            // the note is passed as typed after txObservacaoFocusLost normalised it.
            OperacionalContext.inserirItemCallback.inserir((BigDecimal) txQuantidade.getValue(), (BigDecimal) txPreco.getValue(), (BigDecimal) txRDesconto.getValue(), (BigDecimal) txRAcrescimo.getValue(),
                    txObservacao.getText(), estoque);
            // When pListaProdPesq.classesngpc is above zero, only dispose runs, so the main window
            // is not re-enabled or focused from here.
            if (pListaProdPesq.classesngpc > 0) {
                dispose();
            } else {
                fechar();
            }
        } else {
            JOptionPane.showMessageDialog(this, "ERRO: Valor da venda está negativo");
        }
    }

    private void bReceberActionPerformed(ActionEvent evt) {
        realizarVenda();
    }

    private void txPrecoFocusGained(FocusEvent evt) {
        // The text after tirarCifrao has its dots turned into commas, so the user edits a plain
        // number with a comma decimal separator.
        txPreco.setText(FabioUtil.tirarCifrao(txPreco.getText()).replace(".", ","));
        txPreco.selectAll();
    }

    /**
     * The price never goes below 0.01: "0" or unparseable text both become 0.01, and "12,50"
     * becomes 12.50.
     */
    private void txPrecoFocusLost(FocusEvent evt) {
        BigDecimal preco;
        try {
            preco = new BigDecimal(txPreco.getText().replace(",", "."));
            if (preco.compareTo(new BigDecimal("0.01")) == -1) {
                preco = new BigDecimal("0.01");
            }
        } catch (Exception e) {
            preco = new BigDecimal("0.01");
        }
        txPreco.setValue(preco);
        atualizar();
    }

    /**
     * Enter moves focus to the sell button. The move fires this field's focus-lost handler, so the
     * totals are recomputed before a second Enter sells.
     */
    private void txPrecoKeyPressed(KeyEvent evt) {
        if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
            bReceber.requestFocus();
        }
    }

    /**
     * A second Enter on the button sells, the same as a click or F10.
     */
    private void bReceberKeyPressed(KeyEvent evt) {
        if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
            realizarVenda();
        }
    }

    private void txQuantidadeKeyPressed(KeyEvent evt) {
        if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
            bReceber.requestFocus();
        }
    }

    private void txTotalActionPerformed(ActionEvent evt) {
    }

    private void txPAcrescimoFocusGained(FocusEvent evt) {
        // Only the "%" sign is removed, so "5,00%" becomes "5,00" for editing.
        txPAcrescimo.setText(txPAcrescimo.getText().replaceAll("%", ""));
        txPAcrescimo.selectAll();
    }

    private void txPAcrescimoFocusLost(FocusEvent evt) {
        // infAcrescimo only recalculates when the edited text differs from the stored value.
        infAcrescimo();
    }

    private void txPAcrescimoActionPerformed(ActionEvent evt) {
    }

    private void txPAcrescimoKeyPressed(KeyEvent evt) {
        if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
            bReceber.requestFocus();
        }
    }

    private void txRAcrescimoFocusGained(FocusEvent evt) {
        // Same preparation as the price field: tirarCifrao, then dots turned into commas.
        txRAcrescimo.setText(FabioUtil.tirarCifrao(txRAcrescimo.getText()).replace(".", ","));
        txRAcrescimo.selectAll();
    }

    private void txRAcrescimoFocusLost(FocusEvent evt) {
        // acrescimoReal checks for a change itself.
        acrescimoReal();
    }

    private void txRAcrescimoActionPerformed(ActionEvent evt) {
    }

    private void txRAcrescimoKeyPressed(KeyEvent evt) {
        if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
            bReceber.requestFocus();
        }
    }

    private void txPDescontoFocusGained(FocusEvent evt) {
        txPDesconto.setText(txPDesconto.getText().replaceAll("%", ""));
        txPDesconto.selectAll();
    }

    private void txPDescontoFocusLost(FocusEvent evt) {
        infDesconto();
    }

    private void txPDescontoKeyPressed(KeyEvent evt) {
        if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
            bReceber.requestFocus();
        }
    }

    private void txRDescontoFocusGained(FocusEvent evt) {
        // Same preparation as the price and addition fields.
        txRDesconto.setText(FabioUtil.tirarCifrao(txRDesconto.getText()).replace(".", ","));
        txRDesconto.selectAll();
    }

    private void txRDescontoFocusLost(FocusEvent evt) {
        // Example: value 0.50 and text "0,50" compare equal, so leaving the field unchanged does
        // not reset the addition.
        if (alteracaoNoCampo(txRDesconto)) {
            descontoReal(true);
        }
    }

    private void txRDescontoActionPerformed(ActionEvent evt) {
    }

    private void txRDescontoKeyPressed(KeyEvent evt) {
        if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
            bReceber.requestFocus();
        }
    }

    private void txLiquidoActionPerformed(ActionEvent evt) {
    }

    private void txObservacaoFocusGained(FocusEvent evt) {
        txObservacao.selectAll();
    }

    /**
     * Upper-cases and trims the note, then passes it through textoSimples before it is sent with
     * the item.
     */
    private void txObservacaoFocusLost(FocusEvent evt) {
        txObservacao.setText(FabioUtil.textoSimples(txObservacao.getText().toUpperCase().trim()));
    }

    /**
     * Uses key release rather than key press; Enter then moves focus to the sell button.
     */
    private void txObservacaoKeyReleased(KeyEvent evt) {
        if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
            bReceber.requestFocus();
        }
    }

    /**
     * Turns the typed percentage into a money amount on gross. Example: "10" gives 0.10, and gross
     * 7.50 gives 0.75 after HALF_UP rounding to two places.
     */
    private void infAcrescimo() {
        if (alteracaoNoCampo(txPAcrescimo)) {
            // The parse is outside any try, so text that is not a number throws out of this
            // method.
            BigDecimal PAcrescimo = new BigDecimal(txPAcrescimo.getText().replace(",", ".").replace("%", "")).divide(new BigDecimal("100"), MathContext.DECIMAL64);
            BigDecimal valorAcres = ((BigDecimal) txTotal.getValue()).multiply(PAcrescimo).setScale(2, RoundingMode.HALF_UP);
            // Only the text is set, not the value, so the text now differs from the stored value
            // and acrescimoReal's change check lets the recalculation run.
            txRAcrescimo.setText(FormatGeral.formatDinheiro().format(valorAcres));
            acrescimoReal();
        }
    }

    /**
     * Reports whether the visible text, with commas as dots, differs numerically from the stored
     * value. Any exception, such as unparseable text or a value that is not a BigDecimal, counts
     * as a change, so the caller recalculates.
     */
    private Boolean alteracaoNoCampo(JFormattedTextField jformat) {
        try {
            BigDecimal val = (BigDecimal) jformat.getValue();
            BigDecimal val2 = new BigDecimal(jformat.getText().replace(",", "."));
            return !(val.compareTo(val2) == 0);
        } catch (Exception e) {
            return true;
        }
    }

    private boolean infDesconto() {
        // Empty text becomes "0" so the parses below have a number.
        if (txPDesconto.getText().equals("")) {
            txPDesconto.setText("0");
        }
        if (alteracaoNoCampo(txPDesconto)) {
            BigDecimal PDesconto;
            PDesconto = new BigDecimal(txPDesconto.getText().replace(",", ".").replace("%", "")).divide(new BigDecimal("100"), MathContext.DECIMAL64);
            BigDecimal descontoProp = new BigDecimal(txPDesconto.getText().replace(",", "."));
            descontoProp = descontoProp.divide(new BigDecimal("100"), MathContext.DECIMAL32).setScale(4, RoundingMode.HALF_UP);
            PDesconto = new BigDecimal(txPDesconto.getText().replace(",", ".").replace("%", "")).divide(new BigDecimal("100"), MathContext.DECIMAL64);
            // Discount amount is gross times the fraction; for example, 5 on gross 7.50 gives
            // 0.375, rounded HALF_UP to 0.38.
            BigDecimal valorDesconto = ((BigDecimal) txTotal.getValue()).multiply(PDesconto).setScale(2, RoundingMode.HALF_UP);
            txRDesconto.setValue(valorDesconto);
            // false tells descontoReal to take the percentage from txPDesconto's text rather than
            // derive it from the amount.
            descontoReal(false);
        }
        return true;
    }

    /**
     * Applies a money addition, and its percentage, to the net; it does not call atualizar, so net
     * is set directly as gross plus addition.
     */
    private void acrescimoReal() {
        if (alteracaoNoCampo(txRAcrescimo)) {
            try {
                // Addition and discount are exclusive, so setting an addition clears both discount
                // fields first.
                txRDesconto.setValue(BigDecimal.ZERO);
                txPDesconto.setValue(BigDecimal.ZERO);
                BigDecimal acresc = new BigDecimal(FabioUtil.tirarCifrao(txRAcrescimo.getText()));
                // Zero or negative means no addition: net falls back to gross.
                if (acresc.compareTo(BigDecimal.ZERO) <= 0) {
                    txRAcrescimo.setValue(BigDecimal.ZERO);
                    txLiquido.setValue((BigDecimal) txTotal.getValue());
                    txPAcrescimo.setValue(BigDecimal.ZERO);
                } else {
                    txRAcrescimo.setValue(acresc);
                    // Example: addition 0.75 on gross 7.50 gives fraction 0.1000 and net 8.25.
                    // When gross is zero the division throws, and the catch below resets
                    // everything to zero.
                    txPAcrescimo.setValue(acresc.divide(((BigDecimal) txTotal.getValue()), MathContext.DECIMAL32).setScale(4, RoundingMode.HALF_UP));
                    txLiquido.setValue(acresc.add((BigDecimal) txTotal.getValue()));
                }
            } catch (Exception e) {
                System.err.println(e);
                txRAcrescimo.setValue(BigDecimal.ZERO);
                txLiquido.setValue((BigDecimal) txTotal.getValue());
                txPAcrescimo.setValue(BigDecimal.ZERO);
            }
            // When the fraction is strictly between 0 and 1, the amount is rebuilt from the
            // rounded fraction. Example: gross 3.00 and addition 1.00 give fraction 0.3333, so the
            // amount becomes 3.00 × 0.3333 = 0.9999, rounded to 1.00. An addition at least equal
            // to gross skips this step.
            try {
                BigDecimal PAcrescimo = (BigDecimal) txPAcrescimo.getValue();
                if (PAcrescimo.compareTo(BigDecimal.ZERO) == 1 && PAcrescimo.compareTo(BigDecimal.ONE) == -1) {
                    BigDecimal valorAcres = ((BigDecimal) txTotal.getValue()).multiply(PAcrescimo).setScale(2, RoundingMode.HALF_UP);
                    txPAcrescimo.setValue(PAcrescimo);
                    txRAcrescimo.setValue(valorAcres);
                    txLiquido.setValue(valorAcres.add((BigDecimal) txTotal.getValue()));
                }
            } catch (Exception e) {
                System.err.println(e);
                txPAcrescimo.setValue(BigDecimal.ZERO);
                txRAcrescimo.setValue(BigDecimal.ZERO);
                txLiquido.setValue((BigDecimal) txTotal.getValue());
            }
        }
    }

    /**
     * Applies a discount after clearing the addition. go is true when the amount was typed, so the
     * percentage is derived from it; it is false when infDesconto already set the amount from a
     * typed percentage, which is then re-read from txPDesconto's text.
     */
    private void descontoReal(boolean go) {
        txPAcrescimo.setValue(BigDecimal.ZERO);
        txRAcrescimo.setValue(BigDecimal.ZERO);
        try {
            BigDecimal desconto = new BigDecimal(FabioUtil.tirarCifrao(txRDesconto.getText()));
            // A discount above gross, or a negative one, is rejected and both discount fields are
            // cleared, leaving net equal to gross.
            if (desconto.compareTo((BigDecimal) txTotal.getValue()) == 1 || desconto.compareTo(BigDecimal.ZERO) < 0) {
                JOptionPane.showMessageDialog(this, "ERRO: Valor do desconto maior que o valor da venda");
                txRDesconto.setValue(BigDecimal.ZERO);
                txPDesconto.setValue(BigDecimal.ZERO);
                txLiquido.setValue((BigDecimal) txTotal.getValue());
            } else {
                BigDecimal descontoProp;
                if (go) {
                    // Example: discount 1.50 on gross 7.50 gives 0.2000.
                    descontoProp = desconto.divide((BigDecimal) txTotal.getValue(), MathContext.DECIMAL32).setScale(4, RoundingMode.HALF_UP);
                } else {
                    descontoProp = new BigDecimal(txPDesconto.getText().replace(",", "."));
                    descontoProp = descontoProp.divide(new BigDecimal("100"), MathContext.DECIMAL32).setScale(4, RoundingMode.HALF_UP);
                }
                // The user's maximum is a percentage, so it is divided by 100 to compare with the
                // fraction; a maximum of 10 means 0.1, and 0.2000 exceeds it.
                if (descontoProp.compareTo(Permissao.getDescontoMax().divide(new BigDecimal("100"), MathContext.DECIMAL32)) == 1) {
                    final BigDecimal variavelDesconto = descontoProp;
                    int x = JOptionPane.showConfirmDialog(this, "Valor máximo permitido " + FormatGeral.format2CasasVirgula(Permissao.getDescontoMax()) + "%,\nDeseja habilitar um desconto maior?");
                    // 0 is the YES answer of the confirm dialog; any other answer drops the
                    // discount.
                    if (x == 0) {
                        this.setEnabled(false);
                        // This window is disabled while another employee logs in. autorizado or
                        // cancelar then decides the discount, and that may happen after this
                        // method has returned, so the fields stay as reset above until then.
                        new loginESenha(this, SessaoAplicacao.idFuncionario, 0) {

                            @Override
                            public void autorizado(String idResponsavel, String id) {
                                BigDecimal descontoMaximo = BigDecimal.ZERO;
                                ConexaoBD cx = new ConexaoBD();
                                try {
                                    // idResponsavel is trimmed and parsed as a long before going
                                    // into the query. Text that is not a number throws, the
                                    // exception is ignored, and descontoMaximo stays zero, which
                                    // rejects any positive discount below.
                                    cx.codSQL("select * from tbl_funcionario where tbl_funcionario.id_funcionario = " + Long.parseLong(idResponsavel.trim()));
                                    if (cx.rs.next()) {
                                        descontoMaximo = cx.rs.getBigDecimal("descontomax");
                                    }
                                } catch (Exception e) {
                                }
                                cx.closeConexao();
                                // Allowed when the fraction does not exceed the authorising
                                // employee's limit. Example: 0.2000 against descontomax 25 (0.25)
                                // passes, while against 15 (0.15) it fails.
                                if (variavelDesconto.compareTo(descontoMaximo.divide(new BigDecimal("100"), MathContext.DECIMAL32)) != 1) {
                                    BigDecimal valorDesconto = ((BigDecimal) txTotal.getValue()).multiply(variavelDesconto).setScale(2, RoundingMode.HALF_UP);
                                    txRDesconto.setValue(valorDesconto);
                                    txPDesconto.setValue(variavelDesconto);
                                    // Net is gross minus the discount, written as 0 − discount +
                                    // gross.
                                    txLiquido.setValue(BigDecimal.ZERO.subtract(valorDesconto).add(((BigDecimal) txTotal.getValue())));
                                } else {
                                    // Inside the anonymous class, this is the loginESenha
                                    // instance, so the message is parented to it rather than to
                                    // this frame.
                                    JOptionPane.showMessageDialog(this, "Desconto maior que o permitido.");
                                    txRDesconto.setValue(BigDecimal.ZERO);
                                    txLiquido.setValue((BigDecimal) txTotal.getValue());
                                    txPDesconto.setValue(BigDecimal.ZERO);
                                }
                            }

                            // Cancelling the login drops the discount and puts net back to gross.
                            @Override
                            public void cancelar() {
                                txRDesconto.setValue(BigDecimal.ZERO);
                                txLiquido.setValue((BigDecimal) txTotal.getValue());
                                txPDesconto.setValue(BigDecimal.ZERO);
                            }
                        };
                    } else {
                        txRDesconto.setValue(BigDecimal.ZERO);
                        txLiquido.setValue((BigDecimal) txTotal.getValue());
                        txPDesconto.setValue(BigDecimal.ZERO);
                    }

                } else {
                    // Within the limit: stores the amount and the fraction, and net becomes gross
                    // minus the discount.
                    txRDesconto.setValue(desconto);
                    txPDesconto.setValue(descontoProp);
                    txLiquido.setValue(BigDecimal.ZERO.subtract(desconto).add(((BigDecimal) txTotal.getValue())));
                }
            }
        } catch (Exception e) {
            // Any failure, such as unparseable text or a zero gross in the division, clears the
            // discount and puts net back to gross.
            System.err.println(e);
            txRDesconto.setValue(BigDecimal.ZERO);
            txLiquido.setValue((BigDecimal) txTotal.getValue());
            txPDesconto.setValue(BigDecimal.ZERO);
        }

    }

    private JButton bReceber;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel5;
    private JPanel jPanel1;
    private JLabel lblValorTotal10;
    private JLabel lblValorTotal11;
    private JLabel lblValorTotal12;
    private JLabel lblValorTotal8;
    private JLabel lblValorTotal9;
    /**
     * Net amount checked by realizarVenda before selling.
     */
    private JFormattedTextField txLiquido;
    private JTextField txObservacao;
    /**
     * Addition percentage held as a fraction; 0.05 means 5%.
     */
    private JFormattedTextField txPAcrescimo;
    /**
     * Discount percentage held as a fraction, like txPAcrescimo.
     */
    private JFormattedTextField txPDesconto;
    private JFormattedTextField txPreco;
    private JFormattedTextField txQuantidade;
    /**
     * Addition money amount, passed to the insert callback.
     */
    private JFormattedTextField txRAcrescimo;
    /**
     * Discount money amount, passed to the insert callback.
     */
    private JFormattedTextField txRDesconto;
    /**
     * Gross amount, quantity times price; the base for every percentage calculation.
     */
    private JFormattedTextField txTotal;
}
