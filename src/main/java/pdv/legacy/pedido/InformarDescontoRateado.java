/*
 * Lets the operator apply a discount or a surcharge to a cart's gross total, typed either as an
 * amount or as a percentage, and shows the resulting net value. Each edit recomputes the other
 * fields and zeroes the opposite pair, so a discount and a surcharge are not both kept. Confirming
 * re-applies the first positive input, checks the discount against the session's limit, and may
 * ask another employee to authorise a larger one. It then hands both amounts to the abstract
 * receber hook and closes. Every exit goes through fechar, which re-enables and refocuses the
 * calling grid and clears the shared PdvLegacyContext reference.
 */
package pdv.legacy.pedido;

import norvotor.ui.metodos.FabioUtil;
import norvotor.ui.metodos.FormatGeral;

import conexao.ConexaoBD;

import core.carrinho.model.Carrinho;
import core.model.SessaoAplicacao;
import core.model.TemaAplicacao;
import core.permissao.Permissao;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

import operacional.loginESenha;

import pdv.FuncaoPDV;
import pdv.PdvLegacyContext;

/**
 * Abstract so the caller supplies what happens on confirmation (receber) and on explicit
 * cancellation (cancelarRecebimento); the window only computes and validates the two amounts.
 */
public abstract class InformarDescontoRateado extends javax.swing.JFrame {

    /**
     * Source of the gross total, the starting surcharge, discount and net values, and the
     * trocoNoDesconto check; the window reads it but never writes it.
     */
    private final Carrinho carrinho;
    /**
     * Stays false until the last statement of the constructor, and acrescimoReal and descontoReal
     * do nothing while it is false.
     */
    private final boolean go;
    /**
     * Error text set by descontoReal; receberDinheiro clears it before recalculating and, if it is
     * non-empty afterwards, shows it and keeps the window open instead of calling receber.
     */
    private String retornoString;
    /**
     * Supplies the grid this window is centred on and refocuses on close, and its go flag is reset
     * to false in fechar.
     */
    private final FuncaoPDV funcaoPDV;
    /**
     * PDV means the sale grid owns this window; any other value means the payment grid does, both
     * for positioning and for the focus returned on close.
     */
    private FuncaoPDV.PDVRetorno retorno;
 
    /**
     * funcao picks the colour scheme; retorno picks the owning grid. The steps run in order: build
     * components, install formatters, seed zeros, wire close handling and shortcuts, load the cart
     * values, choose the initial focus, show, and only then set go.
     */
    public InformarDescontoRateado(FuncaoPDV funcaoPDV, Carrinho carro, int funcao, FuncaoPDV.PDVRetorno retorno) {
        carrinho = carro;
        this.funcaoPDV = funcaoPDV;
        this.retorno = retorno;
        carro.getCartao();
        initComponents();
        setAlwaysOnTop(true);
        // These FormatGeral factories replace the currency and percent formatters installed in
        // initComponents, so FormatGeral decides how amounts and percentages are displayed.
        txRDesconto.setFormatterFactory(FormatGeral.getDFFDinheiro());
        txRAcrescimo.setFormatterFactory(FormatGeral.getDFFDinheiro());
        txTotal.setFormatterFactory(FormatGeral.getDFFDinheiro());
        txLiquido.setFormatterFactory(FormatGeral.getDFFDinheiro());
        txPAcrescimo.setFormatterFactory(FormatGeral.getDFFPorcentagem());
        txPDesconto.setFormatterFactory(FormatGeral.getDFFPorcentagem());
        // Seeds every editable field with a BigDecimal value before the cart values arrive, since
        // alteracaoNoCampo casts getValue to BigDecimal.
        txRDesconto.setValue(BigDecimal.ZERO);
        txRAcrescimo.setValue(BigDecimal.ZERO);
        txPDesconto.setValue(BigDecimal.ZERO);
        txPAcrescimo.setValue(BigDecimal.ZERO);
        // initComponents sets DO_NOTHING_ON_CLOSE, so closing the window only runs fechar; it does
        // not call cancelarRecebimento.
        this.addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosing(java.awt.event.WindowEvent e) {
                fechar();
            }
        });
        URL url = getClass().getResource("/imagens/icone da janela.png");
        Image iconeTitulo = Toolkit.getDefaultToolkit().getImage(url);
        this.setIconImage(iconeTitulo);
        // Centres the frame over whichever grid opened it.
        if (FuncaoPDV.PDVRetorno.PDV == retorno) {
            this.setLocationRelativeTo(funcaoPDV.getGrid());
        } else {
            this.setLocationRelativeTo(funcaoPDV.getGridPagamento());
        }
        tema(funcao);
        atalho();

        // Loads the cart's current figures so a previously applied surcharge or discount reappears
        // for editing.
        txTotal.setValue(carrinho.getValorTotal());
        txRAcrescimo.setValue(carrinho.getAcrescimo());
        txRDesconto.setValue(carrinho.getDesconto());
        txLiquido.setValue(carrinho.getValorLiquido());
        // while the constructor runs "go" is still false, so these calls leave the fields untouched
        if (carrinho.getAcrescimo().compareTo(BigDecimal.ZERO) == 1) {
            acrescimoReal();
            txRAcrescimo.requestFocus();
        } else {
            descontoReal(true, false);
            txRDesconto.requestFocus();
        }
        // The frame is shown before go becomes true, so everything above runs with the
        // recalculation guard closed.
        this.setVisible(true);
        go = true;
    }

    /**
     * funcao 1 selects the corInternoFrente colour; any other value selects corInterno. Only the
     * two panels and the title-bar close button are recoloured.
     */
    private void tema(int funcao) {
        if (funcao == 1) {
            jPanel3.setBackground(TemaAplicacao.corInternoFrente);
            jPanel1.setBackground(TemaAplicacao.corInternoFrente);
            bCancelar1.setBackground(TemaAplicacao.corInternoFrente);
        } else {
            jPanel3.setBackground(TemaAplicacao.corInterno);
            jPanel1.setBackground(TemaAplicacao.corInterno);
            bCancelar1.setBackground(TemaAplicacao.corInterno);
        }
    }

    /**
     * Called by receberDinheiro with the BigDecimal values held in the surcharge and discount
     * amount fields, immediately before fechar.
     */
    abstract public void receber(BigDecimal valorAcrescimo, BigDecimal valorDesconto);

    /**
     * Called only through cancelar (F1 or the Cancelar button); Esc, the close button and window
     * closing skip it.
     */
    abstract public void cancelarRecebimento();

    /**
     * Shared exit path: it disposes the frame, re-enables and refocuses the owning grid, and
     * resets the PDV go flag. It also clears the static reference so another instance can be
     * registered.
     */
    private void fechar() {
        this.dispose();
        if (FuncaoPDV.PDVRetorno.PDV == retorno) {
            funcaoPDV.getGrid().setEnabled(true);
            funcaoPDV.getGrid().requestFocus();
        } else {
            funcaoPDV.getGridPagamento().setEnabled(true);
            funcaoPDV.getGridPagamento().requestFocus();
        }
        funcaoPDV.setGo(false);
        PdvLegacyContext.informarDescontoRateado = null;
    }

    /**
     * Registers the window-wide shortcuts: Esc closes without cancelling, F1 cancels and closes,
     * and F10 moves focus to Receber so Enter there confirms.
     */
    private void atalho() {
        this.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "evento1");
        this.getRootPane().getActionMap().put("evento1", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                fechar();
            }
        });
        // Binds Esc in the button's own focused-component map as well, giving the same fechar
        // outcome when Receber has focus.
        bReceber.getInputMap().put(KeyStroke.getKeyStroke("ESCAPE"), "evento2");
        bReceber.getActionMap().put("evento2", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                fechar();
            }
        });
        this.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("F1"), "evento3");
        this.getRootPane().getActionMap().put("evento3", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                cancelar();
            }
        });
        this.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("F10"), "evento4");
        this.getRootPane().getActionMap().put("evento4", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                bReceber.requestFocus();
            }
        });
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jPanel1 = new javax.swing.JPanel();
        jLabel1 = new javax.swing.JLabel();
        jPanel3 = new javax.swing.JPanel();
        lblValorTotal10 = new javax.swing.JLabel();
        txPAcrescimo = new javax.swing.JFormattedTextField();
        txRAcrescimo = new javax.swing.JFormattedTextField();
        txPDesconto = new javax.swing.JFormattedTextField();
        lblValorTotal11 = new javax.swing.JLabel();
        txRDesconto = new javax.swing.JFormattedTextField();
        lblValorTotal8 = new javax.swing.JLabel();
        txLiquido = new javax.swing.JFormattedTextField();
        bCancelar = new javax.swing.JButton();
        bReceber = new javax.swing.JButton();
        lblValorTotal9 = new javax.swing.JLabel();
        txTotal = new javax.swing.JFormattedTextField();
        bCancelar1 = new javax.swing.JButton();

        // Leaves closing entirely to the windowClosing listener registered in the constructor.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle("Desconto/Acréscimo");
        // With no title bar, bCancelar1 is the on-screen close control.
        setUndecorated(true);
        setResizable(false);
        getContentPane().setLayout(new javax.swing.OverlayLayout(getContentPane()));

        jPanel1.setBackground(new java.awt.Color(51, 51, 255));
        jPanel1.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));

        jLabel1.setFont(new java.awt.Font("Tahoma", 0, 10)); // NOI18N
        jLabel1.setForeground(new java.awt.Color(255, 255, 255));
        jLabel1.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        // Lists the shortcuts wired in atalho and the Enter handling of the fields and the Receber
        // button.
        jLabel1.setText(" Sair <Esc>| Cancelar <F1> | Receber <ENTER> ");

        lblValorTotal10.setFont(new java.awt.Font("Tahoma", 2, 10)); // NOI18N
        lblValorTotal10.setText("Acréscimo ");

        txPAcrescimo.setBackground(new java.awt.Color(0, 0, 0));
        txPAcrescimo.setForeground(new java.awt.Color(51, 255, 0));
        // Replaced in the constructor by FormatGeral's percentage factory; the same applies to the
        // other formatter factories set here.
        txPAcrescimo.setFormatterFactory(new javax.swing.text.DefaultFormatterFactory(new javax.swing.text.NumberFormatter(new java.text.DecimalFormat("#0.00%"))));
        txPAcrescimo.setText("0,00%");
        txPAcrescimo.setFont(new java.awt.Font("Arial", 1, 10)); // NOI18N
        txPAcrescimo.setPreferredSize(new java.awt.Dimension(109, 23));
        txPAcrescimo.addFocusListener(new java.awt.event.FocusAdapter() {
            @Override
            public void focusGained(java.awt.event.FocusEvent evt) {
                txPAcrescimoFocusGained(evt);
            }
            @Override
            public void focusLost(java.awt.event.FocusEvent evt) {
                txPAcrescimoFocusLost(evt);
            }
        });
        txPAcrescimo.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                txPAcrescimoActionPerformed(evt);
            }
        });
        txPAcrescimo.addKeyListener(new java.awt.event.KeyAdapter() {
            @Override
            public void keyPressed(java.awt.event.KeyEvent evt) {
                txPAcrescimoKeyPressed(evt);
            }
        });

        txRAcrescimo.setBackground(new java.awt.Color(0, 0, 0));
        txRAcrescimo.setForeground(new java.awt.Color(51, 255, 0));
        txRAcrescimo.setFormatterFactory(new javax.swing.text.DefaultFormatterFactory(new javax.swing.text.NumberFormatter(java.text.NumberFormat.getCurrencyInstance())));
        txRAcrescimo.setText("0,00");
        txRAcrescimo.setFocusTraversalPolicyProvider(true);
        txRAcrescimo.setFont(new java.awt.Font("Arial", 1, 11)); // NOI18N
        txRAcrescimo.setPreferredSize(new java.awt.Dimension(109, 23));
        txRAcrescimo.addFocusListener(new java.awt.event.FocusAdapter() {
            @Override
            public void focusGained(java.awt.event.FocusEvent evt) {
                txRAcrescimoFocusGained(evt);
            }
            @Override
            public void focusLost(java.awt.event.FocusEvent evt) {
                txRAcrescimoFocusLost(evt);
            }
        });
        txRAcrescimo.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                txRAcrescimoActionPerformed(evt);
            }
        });
        txRAcrescimo.addKeyListener(new java.awt.event.KeyAdapter() {
            @Override
            public void keyPressed(java.awt.event.KeyEvent evt) {
                txRAcrescimoKeyPressed(evt);
            }
        });

        txPDesconto.setBackground(new java.awt.Color(0, 0, 0));
        txPDesconto.setForeground(new java.awt.Color(51, 255, 0));
        txPDesconto.setFormatterFactory(new javax.swing.text.DefaultFormatterFactory(new javax.swing.text.NumberFormatter(new java.text.DecimalFormat("#0.00%"))));
        txPDesconto.setText("0,00%");
        txPDesconto.setFont(new java.awt.Font("Arial", 1, 10)); // NOI18N
        txPDesconto.setPreferredSize(new java.awt.Dimension(109, 23));
        txPDesconto.addFocusListener(new java.awt.event.FocusAdapter() {
            @Override
            public void focusGained(java.awt.event.FocusEvent evt) {
                txPDescontoFocusGained(evt);
            }
            @Override
            public void focusLost(java.awt.event.FocusEvent evt) {
                txPDescontoFocusLost(evt);
            }
        });
        txPDesconto.addKeyListener(new java.awt.event.KeyAdapter() {
            @Override
            public void keyPressed(java.awt.event.KeyEvent evt) {
                txPDescontoKeyPressed(evt);
            }
        });

        lblValorTotal11.setFont(new java.awt.Font("Tahoma", 2, 10)); // NOI18N
        lblValorTotal11.setText("Desconto ");

        txRDesconto.setBackground(new java.awt.Color(0, 0, 0));
        txRDesconto.setForeground(new java.awt.Color(51, 255, 0));
        txRDesconto.setFormatterFactory(new javax.swing.text.DefaultFormatterFactory(new javax.swing.text.NumberFormatter(java.text.NumberFormat.getCurrencyInstance())));
        txRDesconto.setText("0,00");
        txRDesconto.setFocusTraversalPolicyProvider(true);
        txRDesconto.setFont(new java.awt.Font("Arial", 1, 11)); // NOI18N
        txRDesconto.setPreferredSize(new java.awt.Dimension(109, 23));
        txRDesconto.addFocusListener(new java.awt.event.FocusAdapter() {
            @Override
            public void focusGained(java.awt.event.FocusEvent evt) {
                txRDescontoFocusGained(evt);
            }
            @Override
            public void focusLost(java.awt.event.FocusEvent evt) {
                txRDescontoFocusLost(evt);
            }
        });
        txRDesconto.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                txRDescontoActionPerformed(evt);
            }
        });
        txRDesconto.addKeyListener(new java.awt.event.KeyAdapter() {
            @Override
            public void keyPressed(java.awt.event.KeyEvent evt) {
                txRDescontoKeyPressed(evt);
            }
        });

        lblValorTotal8.setFont(new java.awt.Font("Tahoma", 3, 12)); // NOI18N
        lblValorTotal8.setText("Valor Líquido");

        txLiquido.setBackground(new java.awt.Color(0, 0, 0));
        txLiquido.setForeground(new java.awt.Color(51, 51, 51));
        txLiquido.setFormatterFactory(new javax.swing.text.DefaultFormatterFactory(new javax.swing.text.NumberFormatter(java.text.NumberFormat.getCurrencyInstance())));
        txLiquido.setHorizontalAlignment(javax.swing.JTextField.CENTER);
        txLiquido.setText("0,00");
        txLiquido.setCaretColor(new java.awt.Color(51, 51, 51));
        txLiquido.setDisabledTextColor(new java.awt.Color(255, 102, 0));
        // Disabled because the net value is only computed, never typed; the disabled text colour
        // is the one the operator sees.
        txLiquido.setEnabled(false);
        txLiquido.setFont(new java.awt.Font("Tahoma", 1, 24)); // NOI18N
        txLiquido.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                txLiquidoActionPerformed(evt);
            }
        });

        bCancelar.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        bCancelar.setIcon(new javax.swing.ImageIcon(getClass().getResource("/imagens/x.png"))); // NOI18N
        bCancelar.setText("Cancelar");
        bCancelar.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                bCancelarActionPerformed(evt);
            }
        });

        bReceber.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        bReceber.setIcon(new javax.swing.ImageIcon(getClass().getResource("/imagens/fim.png"))); // NOI18N
        bReceber.setText("Receber");
        bReceber.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                bReceberActionPerformed(evt);
            }
        });
        bReceber.addKeyListener(new java.awt.event.KeyAdapter() {
            @Override
            public void keyPressed(java.awt.event.KeyEvent evt) {
                bReceberKeyPressed(evt);
            }
        });

        lblValorTotal9.setFont(new java.awt.Font("Tahoma", 1, 12)); // NOI18N
        lblValorTotal9.setText("Valor Bruto");

        txTotal.setBackground(new java.awt.Color(0, 0, 0));
        txTotal.setForeground(new java.awt.Color(51, 255, 0));
        txTotal.setFormatterFactory(new javax.swing.text.DefaultFormatterFactory(new javax.swing.text.NumberFormatter(java.text.NumberFormat.getCurrencyInstance())));
        txTotal.setHorizontalAlignment(javax.swing.JTextField.CENTER);
        txTotal.setText("0,00");
        txTotal.setCaretColor(new java.awt.Color(51, 51, 51));
        txTotal.setDisabledTextColor(new java.awt.Color(51, 255, 0));
        // Display-only gross total taken from the cart.
        txTotal.setEnabled(false);
        txTotal.setFont(new java.awt.Font("Tahoma", 1, 24)); // NOI18N
        txTotal.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                txTotalActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout jPanel3Layout = new javax.swing.GroupLayout(jPanel3);
        jPanel3.setLayout(jPanel3Layout);
        jPanel3Layout.setHorizontalGroup(
            jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel3Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(txLiquido)
                    .addGroup(jPanel3Layout.createSequentialGroup()
                        .addComponent(bCancelar)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 143, Short.MAX_VALUE)
                        .addComponent(bReceber))
                    .addGroup(jPanel3Layout.createSequentialGroup()
                        .addComponent(txPDesconto, javax.swing.GroupLayout.PREFERRED_SIZE, 44, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(txRDesconto, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .addGroup(jPanel3Layout.createSequentialGroup()
                        .addComponent(txPAcrescimo, javax.swing.GroupLayout.PREFERRED_SIZE, 44, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(txRAcrescimo, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .addComponent(txTotal)
                    .addGroup(jPanel3Layout.createSequentialGroup()
                        .addGroup(jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(lblValorTotal8)
                            .addComponent(lblValorTotal10)
                            .addComponent(lblValorTotal11)
                            .addComponent(lblValorTotal9))
                        .addGap(0, 265, Short.MAX_VALUE)))
                .addContainerGap())
        );
        jPanel3Layout.setVerticalGroup(
            jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel3Layout.createSequentialGroup()
                .addGap(23, 23, 23)
                .addComponent(lblValorTotal9)
                .addGap(1, 1, 1)
                .addComponent(txTotal, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(15, 15, 15)
                .addComponent(lblValorTotal10)
                .addGroup(jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(txRAcrescimo, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(txPAcrescimo, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGap(3, 3, 3)
                .addComponent(lblValorTotal11)
                .addGap(0, 0, 0)
                .addGroup(jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(txRDesconto, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(txPDesconto, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addGap(18, 18, 18)
                .addComponent(lblValorTotal8)
                .addGap(1, 1, 1)
                .addComponent(txLiquido, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addGroup(jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(bCancelar)
                    .addComponent(bReceber))
                .addContainerGap())
        );

        bCancelar1.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        bCancelar1.setIcon(new javax.swing.ImageIcon(getClass().getResource("/imagens/cancelar.png"))); // NOI18N
        bCancelar1.setToolTipText("fechar");
        bCancelar1.setBorder(null);
        // Not focusable, so clicking it does not move focus away from an edited field and does not
        // trigger that field's focusLost recalculation before closing.
        bCancelar1.setFocusable(false);
        bCancelar1.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                bCancelar1ActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addGap(20, 20, 20)
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jLabel1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addComponent(jPanel3, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addGap(18, 18, 18)
                        .addComponent(bCancelar1, javax.swing.GroupLayout.PREFERRED_SIZE, 25, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addContainerGap())))
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(bCancelar1)
                    .addComponent(jPanel3, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 15, Short.MAX_VALUE)
                .addComponent(jLabel1)
                .addGap(10, 10, 10))
        );

        getContentPane().add(jPanel1);

        // Sizes the undecorated frame to the preferred sizes of the GroupLayout panels.
        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void bReceberActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_bReceberActionPerformed
        receberDinheiro();
    }//GEN-LAST:event_bReceberActionPerformed

    private void bCancelarActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_bCancelarActionPerformed
        cancelar();
    }//GEN-LAST:event_bCancelarActionPerformed

    /**
     * Enter on the focused Receber button confirms, matching the hint in jLabel1.
     */
    private void bReceberKeyPressed(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_bReceberKeyPressed
        if (evt.getKeyCode() == java.awt.event.KeyEvent.VK_ENTER) {
            receberDinheiro();
        }
    }//GEN-LAST:event_bReceberKeyPressed

    /**
     * Title-bar close: leaves without calling cancelarRecebimento.
     */
    private void bCancelar1ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_bCancelar1ActionPerformed
        fechar();
    }//GEN-LAST:event_bCancelar1ActionPerformed

    /**
     * Removes the "%" sign and selects all, so typing replaces the whole percentage with a bare
     * number such as "2,5".
     */
    private void txPAcrescimoFocusGained(java.awt.event.FocusEvent evt) {//GEN-FIRST:event_txPAcrescimoFocusGained
        txPAcrescimo.setText(txPAcrescimo.getText().replaceAll("%", ""));
        txPAcrescimo.selectAll();
    }//GEN-LAST:event_txPAcrescimoFocusGained

    private void txPAcrescimoFocusLost(java.awt.event.FocusEvent evt) {//GEN-FIRST:event_txPAcrescimoFocusLost
        infAcrescimo();
    }//GEN-LAST:event_txPAcrescimoFocusLost

    /**
     * Converts a typed surcharge percentage into an amount and then lets acrescimoReal derive the
     * rest. For example, a total of 200.00 and text "2,5" give 0.025, then 5.00. Any exception
     * (for example, letters in the field) is only logged, and the fields keep their previous
     * values.
     */
    private void infAcrescimo() {
        try {
            if (alteracaoNoCampo(txPAcrescimo)) {
                // BigDecimal needs a dot as decimal separator, so the comma is swapped; division
                // by 100 uses 16 significant digits.
                BigDecimal PAcrescimo = new BigDecimal(txPAcrescimo.getText().replace(",", ".").replace("%", "")).divide(new BigDecimal("100"), MathContext.DECIMAL64);
                // Rounded to cents half-up; for example, 199.99 × 0.0333 = 6.659667 becomes 6.66.
                BigDecimal valorAcres = carrinho.getValorTotal().multiply(PAcrescimo).setScale(2, RoundingMode.HALF_UP);
                // Uses setText rather than setValue, so the amount field's text no longer matches
                // its stored value and the alteracaoNoCampo check inside acrescimoReal lets the
                // recalculation run.
                txRAcrescimo.setText(FormatGeral.formatDinheiro().format(valorAcres));
                acrescimoReal();
            }

        } catch (Exception e) {
            System.err.println("Digitou algum caracter invalido");
        }
    }

    private void txPAcrescimoActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_txPAcrescimoActionPerformed
    }//GEN-LAST:event_txPAcrescimoActionPerformed

    /**
     * Enter applies the typed percentage first and then confirms, so the value being received
     * includes it.
     */
    private void txPAcrescimoKeyPressed(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_txPAcrescimoKeyPressed
        if (evt.getKeyCode() == java.awt.event.KeyEvent.VK_ENTER) {
            infAcrescimo();
            receberDinheiro();
        }
    }//GEN-LAST:event_txPAcrescimoKeyPressed

    /**
     * Reduces the displayed currency text through FabioUtil.tirarCifrao and turns dots into
     * commas, then selects all for replacement typing.
     */
    private void txRAcrescimoFocusGained(java.awt.event.FocusEvent evt) {//GEN-FIRST:event_txRAcrescimoFocusGained
        txRAcrescimo.setText(FabioUtil.tirarCifrao(txRAcrescimo.getText()).replace(".", ","));
        txRAcrescimo.selectAll();
    }//GEN-LAST:event_txRAcrescimoFocusGained

    private void txRAcrescimoFocusLost(java.awt.event.FocusEvent evt) {//GEN-FIRST:event_txRAcrescimoFocusLost
        acrescimoReal();
    }//GEN-LAST:event_txRAcrescimoFocusLost

    /**
     * Recomputes from the surcharge amount only after construction and only when the text differs
     * from the stored value. The discount pair is zeroed first. A positive amount gives percentage
     * = amount / total (4 decimals) and net = total + amount; for example, 5 on 200 gives 0.0250
     * and 205.00. Zero, negative or unparseable input, or a zero total (divide throws
     * ArithmeticException), resets the surcharge to zero and net to total. No upper limit or error
     * message applies here.
     */
    private void acrescimoReal() {
        if (go) {
            if (alteracaoNoCampo(txRAcrescimo)) {
                try {
                    txRDesconto.setValue(BigDecimal.ZERO);
                    txPDesconto.setValue(BigDecimal.ZERO);
                    BigDecimal acresc = new BigDecimal(FabioUtil.tirarCifrao(txRAcrescimo.getText()));

                    if (acresc.compareTo(BigDecimal.ZERO) <= 0) {
                        txRAcrescimo.setValue(BigDecimal.ZERO);
                        txLiquido.setValue(carrinho.getValorTotal());
                        txPAcrescimo.setValue(BigDecimal.ZERO);
                    } else {
                        txRAcrescimo.setValue(acresc);
                        txPAcrescimo.setValue(acresc.divide(carrinho.getValorTotal(), MathContext.DECIMAL32).setScale(4, RoundingMode.HALF_UP));
                        txLiquido.setValue(acresc.add(carrinho.getValorTotal()));
                    }
                } catch (Exception e) {
                    System.err.println(e);
                    txRAcrescimo.setValue(BigDecimal.ZERO);
                    txLiquido.setValue(carrinho.getValorTotal());
                    txPAcrescimo.setValue(BigDecimal.ZERO);
                }
            }
        }
    }

    private void txRAcrescimoActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_txRAcrescimoActionPerformed
    }//GEN-LAST:event_txRAcrescimoActionPerformed

    /**
     * Enter goes straight to confirmation; receberDinheiro calls acrescimoReal itself when this
     * amount is positive, so an unblurred edit is still applied.
     */
    private void txRAcrescimoKeyPressed(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_txRAcrescimoKeyPressed
        if (evt.getKeyCode() == java.awt.event.KeyEvent.VK_ENTER) {
            receberDinheiro();
        }
    }//GEN-LAST:event_txRAcrescimoKeyPressed

    private void txPDescontoFocusGained(java.awt.event.FocusEvent evt) {//GEN-FIRST:event_txPDescontoFocusGained
        txPDesconto.setText(txPDesconto.getText().replaceAll("%", ""));
        txPDesconto.selectAll();
    }//GEN-LAST:event_txPDescontoFocusGained

    /**
     * Passes botaoreceber = false, so a percentage above the allowed maximum is shown as typed on
     * focus change; the limit prompt only appears on confirmation.
     */
    private void txPDescontoFocusLost(java.awt.event.FocusEvent evt) {//GEN-FIRST:event_txPDescontoFocusLost
        infDesconto(false);
    }//GEN-LAST:event_txPDescontoFocusLost

    /**
     * Reports whether the field's text differs from its committed value, with commas read as
     * decimal points; compareTo ignores scale, so a value of 5.00 and text "5,00" or "5" count as
     * unchanged. Any exception — null value, a non-BigDecimal value, or text with a currency
     * symbol, "%" or thousands separators — returns true, so recalculation proceeds.
     */
    private Boolean alteracaoNoCampo(JFormattedTextField jformat) {
        try {
            BigDecimal val = (BigDecimal) jformat.getValue();
            BigDecimal val2 = new BigDecimal(jformat.getText().replace(",", "."));
            return val.compareTo(val2) != 0;
        } catch (Exception e) {
            return true;
        }

    }

    /**
     * Turns the discount percentage into an amount, then runs descontoReal with go = false so the
     * percentage field stays as typed. Empty text is first treated as "0". Returns false only when
     * an exception escapes the conversion.
     */
    private boolean infDesconto(boolean botaoreceber) {
        try {
            if (txPDesconto.getText().equals("")) {
                txPDesconto.setText("0");
            }
            if (alteracaoNoCampo(txPDesconto)) {
                BigDecimal PDesconto = new BigDecimal(txPDesconto.getText().replace(",", ".").replace("%", "")).divide(new BigDecimal("100"), MathContext.DECIMAL64);

                BigDecimal descontoProp = new BigDecimal(txPDesconto.getText().replace(",", "."));
                descontoProp = descontoProp.divide(new BigDecimal("100"), MathContext.DECIMAL32).setScale(4, RoundingMode.HALF_UP);

                PDesconto = new BigDecimal(txPDesconto.getText().replace(",", ".").replace("%", "")).divide(new BigDecimal("100"), MathContext.DECIMAL64);
                // Amount = total × fraction, rounded to cents half-up; for example, 150.00 at "10"
                // gives 0.10 and 15.00.
                BigDecimal valorDesconto = carrinho.getValorTotal().multiply(PDesconto).setScale(2, RoundingMode.HALF_UP);

                // descontoReal re-reads this amount from the field's formatted text rather than
                // from a variable.
                txRDesconto.setValue(valorDesconto);

                // go = false makes descontoReal take the proportion from the typed percentage
                // instead of from the rounded amount. For example, 10% of 33.33 stores 3.33 but
                // keeps 0.1000, where 3.33 / 33.33 would give 0.0999.
                descontoReal(false, botaoreceber);
            }
            return true;
        } catch (Exception e) {
            System.err.println("Caracter invalido no campo");
            return false;
        }
    }

    /**
     * Enter applies the percentage and confirms; the confirmation re-runs infDesconto with
     * botaoreceber = true when no amount field is positive.
     */
    private void txPDescontoKeyPressed(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_txPDescontoKeyPressed
        if (evt.getKeyCode() == java.awt.event.KeyEvent.VK_ENTER) {
            infDesconto(false);
            receberDinheiro();
        }
    }//GEN-LAST:event_txPDescontoKeyPressed

    private void txRDescontoFocusGained(java.awt.event.FocusEvent evt) {//GEN-FIRST:event_txRDescontoFocusGained
        txRDesconto.setText(FabioUtil.tirarCifrao(txRDesconto.getText()).replace(".", ","));
        txRDesconto.selectAll();
    }//GEN-LAST:event_txRDescontoFocusGained

    /**
     * go = true: the proportion is derived from the typed amount, with no permission prompt.
     */
    private void txRDescontoFocusLost(java.awt.event.FocusEvent evt) {//GEN-FIRST:event_txRDescontoFocusLost
        descontoReal(true, false);
    }//GEN-LAST:event_txRDescontoFocusLost

    /**
     * The parameter go shadows the field; the field this.go gates the whole method, while the
     * parameter chooses where the proportion comes from (amount ÷ total when true, percentage text
     * ÷ 100 when false). botaoreceber enables the maximum-discount check. The surcharge pair is
     * zeroed first. Every failure path resets the discount fields and sets net back to total.
     */
    private void descontoReal(boolean go, boolean botaoreceber) {
        if (this.go) {
            txPAcrescimo.setValue(BigDecimal.ZERO);
            txRAcrescimo.setValue(BigDecimal.ZERO);
            try {
                BigDecimal desconto = new BigDecimal(FabioUtil.tirarCifrao(txRDesconto.getText()));

                // Accepts 0 ≤ discount ≤ total inclusive, so a discount equal to the total is
                // allowed and yields a net of 0.00.
                if (desconto.compareTo(carrinho.getValorTotal()) != 1 && desconto.compareTo(BigDecimal.ZERO) != -1) {
                    // When the cart reports that this discount would require change, the discount
                    // is refused with an error message that blocks receiving.
                    if (carrinho.trocoNoDesconto(desconto)) {
                        retornoString = "ERRO: Não é possivel dar troco para pagamento via CARTÃO E POSPAGO";
                        txRDesconto.setValue(BigDecimal.ZERO);
                        txPDesconto.setValue(BigDecimal.ZERO);
                        txLiquido.setValue(carrinho.getValorTotal());
                    } else {
                        BigDecimal descontoProp;
                        if (go) {
                            descontoProp = desconto.divide(carrinho.getValorTotal(), MathContext.DECIMAL32).setScale(4, RoundingMode.HALF_UP);
                        } else {
                            descontoProp = new BigDecimal(txPDesconto.getText().replace(",", "."));
                            descontoProp = descontoProp.divide(new BigDecimal("100"), MathContext.DECIMAL32).setScale(4, RoundingMode.HALF_UP);
                        }
                        // Compares fractions, for example 0.1500 against a limit of 10 ÷ 100 =
                        // 0.10; the prompt only appears while confirming (botaoreceber true).
                        if (descontoProp.compareTo(Permissao.getDescontoMax().divide(new BigDecimal("100"), MathContext.DECIMAL32)) == 1 && botaoreceber) {
                            BigDecimal variavelDesconto = descontoProp;
                            // Any answer other than YES, including Cancel or closing the prompt,
                            // goes to the reset branch; retornoString stays empty, so
                            // receberDinheiro then receives with a zero discount.
                            int x = JOptionPane.showConfirmDialog(this, "Valor máximo permitido " + FormatGeral.format2CasasVirgula(Permissao.getDescontoMax()) + "%,\n" + "Deseja habilitar um desconto maior?");
                            if (x == JOptionPane.YES_OPTION) {
                                // The frame is disabled while the login prompt is open, and the
                                // prompt is built with the current session employee.
                                this.setEnabled(false);
                                new loginESenha(this, SessaoAplicacao.idFuncionario, 0) {
                                    @Override
                                    public void autorizado(String idResponsavel, String id) {
                                        BigDecimal descontoMaximo = BigDecimal.ZERO;
                                        try (ConexaoBD cx = new ConexaoBD()) {
                                            // consulta o desconto de esta tabela
                                            cx.codSQLExepion("select * from tbl_funcionario  where tbl_funcionario.id_funcionario = " + Long.parseLong(idResponsavel.trim()));
                                            if (cx.rs.next()) {
                                                descontoMaximo = cx.rs.getBigDecimal("descontomax");
                                            }
                                        } catch (Exception e) {
                                            JOptionPane.showMessageDialog(this, e.getMessage());
                                        }
                                        // Within that employee's limit, it applies total ×
                                        // proportion; for example, 100.00 × 0.1500 gives a
                                        // discount of 15.00 and a net of 85.00. The percentage
                                        // field receives the fraction, like the other branches.
                                        if (variavelDesconto.compareTo(descontoMaximo.divide(new BigDecimal("100"), MathContext.DECIMAL32)) != 1) {
                                            BigDecimal valorDesconto = carrinho.getValorTotal().multiply(variavelDesconto).setScale(2, RoundingMode.HALF_UP);

                                            txRDesconto.setValue(valorDesconto);
                                            txPDesconto.setValue(variavelDesconto);
                                            txLiquido.setValue(BigDecimal.ZERO.subtract(valorDesconto).add(carrinho.getValorTotal()));
                                        } else {
                                            JOptionPane.showMessageDialog(this, "Desconto maior que o permitido.");
                                        }
                                    }

                                    @Override
                                    public void cancelar() {
                                        txRDesconto.setValue(BigDecimal.ZERO);
                                        txLiquido.setValue(carrinho.getValorTotal());
                                        txPDesconto.setValue(BigDecimal.ZERO);

                                    }
                                };
                            } else {
                                txRDesconto.setValue(BigDecimal.ZERO);
                                txLiquido.setValue(carrinho.getValorTotal());
                                txPDesconto.setValue(BigDecimal.ZERO);
                            }

                        } else {
                            // Accepted as entered: the net is total − discount; for example,
                            // 150.00 − 15.00 = 135.00.
                            txRDesconto.setValue(desconto);
                            txPDesconto.setValue(descontoProp);
                            txLiquido.setValue(BigDecimal.ZERO.subtract(desconto).add(carrinho.getValorTotal()));
                        }
                    }
                } else {
                    // A negative discount, or one above the gross total, blocks receiving with
                    // this message.
                    retornoString = "ERRO: Valor do desconto maior que o valor da venda";
                    txRDesconto.setValue(BigDecimal.ZERO);
                    txPDesconto.setValue(BigDecimal.ZERO);
                    txLiquido.setValue(carrinho.getValorTotal());
                }
            } catch (Exception e) {
                // Parse failures and division by a zero total end here; the fields are reset, but
                // no retornoString is set, so confirmation does not block.
                System.err.println(e);
                txRDesconto.setValue(BigDecimal.ZERO);
                txLiquido.setValue(carrinho.getValorTotal());
                txPDesconto.setValue(BigDecimal.ZERO);
            }

        }
    }

    private void txRDescontoActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_txRDescontoActionPerformed
    }//GEN-LAST:event_txRDescontoActionPerformed

    /**
     * Enter confirms; receberDinheiro re-runs descontoReal with the limit check when this amount
     * is positive.
     */
    private void txRDescontoKeyPressed(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_txRDescontoKeyPressed
        if (evt.getKeyCode() == java.awt.event.KeyEvent.VK_ENTER) {
            receberDinheiro();
        }
    }//GEN-LAST:event_txRDescontoKeyPressed

    private void txLiquidoActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_txLiquidoActionPerformed
    }//GEN-LAST:event_txLiquidoActionPerformed

    private void txTotalActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_txTotalActionPerformed
    }//GEN-LAST:event_txTotalActionPerformed

    /**
     * Parses all four fields (the percentages as fractions, for example "2,50%" gives 0.025) and
     * re-applies only the first positive one in this priority: discount amount, surcharge amount,
     * discount percentage, surcharge percentage. Then it either shows the accumulated error and
     * stays open, or passes the stored values to receber and closes. A parse failure anywhere
     * shows a generic dialog and keeps the window open.
     */
    private void receberDinheiro() {
        try {
            retornoString = "";
            BigDecimal desconto = new BigDecimal(FabioUtil.tirarCifrao(txRDesconto.getText()));
            BigDecimal acresc = new BigDecimal(FabioUtil.tirarCifrao(txRAcrescimo.getText()));
            BigDecimal PDesconto = new BigDecimal(txPDesconto.getText().replace(",", ".").replace("%", "")).divide(new BigDecimal("100"), MathContext.DECIMAL64);
            BigDecimal PAcrescimo = new BigDecimal(txPAcrescimo.getText().replace(",", ".").replace("%", "")).divide(new BigDecimal("100"), MathContext.DECIMAL64);

            if (desconto.compareTo(BigDecimal.ZERO) > 0) {
                // botaoreceber true: the discount-limit prompt can appear from here.
                descontoReal(true, true);
            } else if (acresc.compareTo(BigDecimal.ZERO) > 0) {
                acrescimoReal();
            } else if (PDesconto.compareTo(BigDecimal.ZERO) > 0) {
                infDesconto(true);
            } else if (PAcrescimo.compareTo(BigDecimal.ZERO) > 0) {
                infAcrescimo();
            }
            // Only descontoReal sets retornoString, so a surcharge never blocks confirmation.
            if (!retornoString.equals("")) {
                JOptionPane.showMessageDialog(this, retornoString);
            } else {
                // Passes the committed field values rather than the typed text.
                receber((BigDecimal) txRAcrescimo.getValue(), (BigDecimal) txRDesconto.getValue());
                fechar();
            }
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, "Erro ao preencher o campo");
        }
    }

    /**
     * Lets the subclass undo or abandon the pending receipt before the window closes.
     */
    private void cancelar() {
        cancelarRecebimento();
        fechar();
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton bCancelar;
    private javax.swing.JButton bCancelar1;
    private javax.swing.JButton bReceber;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel3;
    private javax.swing.JLabel lblValorTotal10;
    private javax.swing.JLabel lblValorTotal11;
    private javax.swing.JLabel lblValorTotal8;
    private javax.swing.JLabel lblValorTotal9;
    /**
     * Net result field, only ever set by the recalculation methods.
     */
    private javax.swing.JFormattedTextField txLiquido;
    private javax.swing.JFormattedTextField txPAcrescimo;
    /**
     * Percentage fields are given fractions (0.0250 for 2.5%) whenever the code sets their value.
     */
    private javax.swing.JFormattedTextField txPDesconto;
    private javax.swing.JFormattedTextField txRAcrescimo;
    private javax.swing.JFormattedTextField txRDesconto;
    private javax.swing.JFormattedTextField txTotal;
    // End of variables declaration//GEN-END:variables
}
