/*
 * Shows a window that links one supplier product row, taken from the table model of a
 * CadastroProdutoXML screen, to a product already registered, storing the proportion and supplier
 * code in tbl_distribuidor. The constructor copies the row's supplier code, name and barcode into
 * read-only fields and wires two search helpers: the quick search in pPesquisa and the advanced
 * panel in PesquisaDiferenciada. Both call preencherDetalheProduto when a product is picked, which
 * reads the chosen product from static fields of pListaProdPesq. The txProd box drives whichever
 * search is active, and focuPesquisa records which card of jPanel4 is showing. Confirming runs
 * mesclar, which writes the link and removes the row from the shared model, then fechar closes the
 * window and hands control back to the parent screen.
 */
package cadastro.produto;

import norvotor.ui.metodos.Validacao;

import cadastro.CadastroContext;
import cadastro.PesquisaDiferenciada;
import cadastro.pListaProdPesq;
import cadastro.pPesquisa;

import conexao.ConexaoBD;

import core.model.TemaAplicacao;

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
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.DecimalFormat;

import javax.swing.BoxLayout;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.OverlayLayout;
import javax.swing.table.DefaultTableModel;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

public class VincularProdutoXML extends javax.swing.JFrame {
    private ConexaoBD cx;

    private pPesquisa pPesquisa;

    /**
     * Id of the chosen registered product, kept as text because mesclar concatenates it into SQL;
     * it stays null until preencherDetalheProduto runs, and mesclar refuses to link while it is
     * null.
     */
    private String idProdutoSeg;
    private CadastroProdutoXML cadastroProdutoXML;
    /**
     * Index of the supplier row in model; it is read in the constructor and removed in mesclar, so
     * the row must still sit at this index when the link is confirmed.
     */
    private int linha;
    private DefaultTableModel model;
    /**
     * Supplier id written as the id_fornecedor column of every tbl_distribuidor row inserted here.
     */
    private int id_fornecedor;

    private PesquisaDiferenciada pesquisaDiferenciada;
    /**
     * True while the advanced search card is shown in jPanel4 and false while the detail card is
     * shown; txProdKeyReleased uses it to decide what typing in txProd does.
     */
    private boolean focuPesquisa;

    /**
     * Fields are assigned before initComponents, and the components are built before any of them
     * are touched. pPesquisa must exist before pesquisaDiferenciada, because its product list is
     * passed to that constructor.
     */
    public VincularProdutoXML(CadastroProdutoXML cadastroProdutoXML,DefaultTableModel model,int linha,int id) {
        id_fornecedor = id;
        this.linha =linha;
        this.model = model;
        this.cadastroProdutoXML = cadastroProdutoXML;
        initComponents();
        cx = new ConexaoBD();
        Image iconeTitulo = Toolkit.getDefaultToolkit().getImage(getClass().getResource("/imagens/icone da janela.png"));
        setIconImage(iconeTitulo);
        this.setExtendedState(MAXIMIZED_BOTH);
        // initComponents sets DO_NOTHING_ON_CLOSE, so this listener is the only way the title-bar
        // close takes effect, and it always goes through fechar.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
               fechar();
            }
        });
        // Quick search helper: only its end-of-search hook is used, and it fills the detail
        // fields; the focus and scale-code hooks do nothing here.
        pPesquisa = new pPesquisa() {
            @Override
            public void execultarAposPesquisaDinamicofinal() {
               preencherDetalheProduto();
            }

            @Override
            public void focusAposPesquisa() {
            }

            @Override
            public void codBalanca() {
            }
        };
        // Advanced search helper sharing pPesquisa's product list; after a pick it fills the
        // details, switches back to the detail card and puts focus on the proportion so it can be
        // typed straight away.
        pesquisaDiferenciada = new PesquisaDiferenciada(pPesquisa.getpListaProdPesq()) {
            @Override
            public void execAposPesquisaDinamico() {
                preencherDetalheProduto();
                painelPrinc();
                txProporc.requestFocus();
            }
        };
        // The advanced search panel lives inside jPainelEntrada, which painelPesq swaps into
        // jPanel4.
        jPainelEntrada.add(pesquisaDiferenciada.getPainelPesquisaAvançada());

        // Columns 16, 1 and 2 of the row are cast to String, so they must hold String values or
        // null, or the cast throws ClassCastException before the window appears.
        txCodigoFornecedor.setText((String)model.getValueAt(linha, 16));
        txProduto.setText((String)model.getValueAt(linha, 1));
        txCodBarras.setText((String)model.getValueAt(linha, 2));
        // The proportion starts at 1, so linking without editing it stores a 1 to 1 ratio.
        txProporc.setValue(1);

        // tema runs after initComponents so the theme colours replace the fixed greys set there.
        tema();
        setVisible(true);
    }

    /**
     * Shows only the detail card (jPanel5) by emptying jPanel4 and adding it back as the single
     * child; repaint and revalidate make the swap visible. The text is set to itself and then
     * selected, so the next keystroke replaces the search term.
     */
    private void painelPrinc(){
        focuPesquisa = false;
        jPanel4.removeAll();
        jPanel4.add(jPanel5);
        jPanel4.repaint();
        jPanel4.revalidate();
        txProd.transferFocus();
        txProd.requestFocus();
        txProd.setText(txProd.getText());
        txProd.selectAll();
    }
    /**
     * Shows only the advanced search card and sets focuPesquisa, so keys typed in txProd now
     * filter the advanced table instead of starting a quick search.
     */
    private void painelPesq(){
        focuPesquisa = true;
        jPanel4.removeAll();
        jPanel4.add(jPainelEntrada);
        jPanel4.repaint();
        jPanel4.revalidate();
        txProd.requestFocus();
    }
    /**
     * Applies the shared TemaAplicacao colours: the supplier header gets the highlight colour and
     * the inner panels get the inner colour.
     */
    private void tema(){
        jPanel3.setBackground(TemaAplicacao.corDestaque);
        jPanel1.setBackground(TemaAplicacao.corInterno);
        jPanel2.setBackground(TemaAplicacao.corInterno);
        jPainelEntrada.setBackground(TemaAplicacao.corInterno);
        jPanel5.setBackground(TemaAplicacao.corInterno);
    }
    /**
     * The parent is enabled and focused again only after this frame is disposed, and the advanced
     * search helper is disposed last. Both the window close and a successful link end here.
     */
    private void fechar(){
        cx.closeConexao();
        this.dispose();
        cadastroProdutoXML.setEnabled(true);
        cadastroProdutoXML.requestFocus();
        pesquisaDiferenciada.dispose();
    }
    /**
     * Reads the selection from static fields of pListaProdPesq rather than from an instance, so
     * the values are whatever the last search left there. The PRODUTO field shows grupProduto, not
     * the supplier's name.
     */
    public void preencherDetalheProduto(){
        idProdutoSeg = pListaProdPesq.idProduto;
        txCodBarras1.setText(pListaProdPesq.codBarras);
        txCodProduto1.setText(pListaProdPesq.codProduto);
        txProduto1.setText(pListaProdPesq.grupProduto);
        txProporc.requestFocus();
        
    }


    /**
     * Builds the UI: jPanel2 stacks the read-only supplier header (jPanel3), the search bar
     * (jPanel1) and the card area jPanel4. jPanel4 holds the link details in jPanel5 and the
     * advanced search host jPainelEntrada.
     */
    private void initComponents() {

        jPanel2 = new JPanel();
        jPanel3 = new JPanel();
        jLabel6 = new JLabel();
        txCodigoFornecedor = new JTextField();
        jLabel4 = new JLabel();
        txCodBarras = new JTextField();
        jLabel8 = new JLabel();
        txProduto = new JTextField();
        jPanel1 = new JPanel();
        txProd = new JTextField();
        lblCod = new JLabel();
        bVender1 = new JButton();
        jPanel4 = new JPanel();
        jPanel5 = new JPanel();
        jButton1 = new JButton();
        txProduto1 = new JTextField();
        jLabel14 = new JLabel();
        txCodProduto1 = new JTextField();
        jLabel7 = new JLabel();
        txCodBarras1 = new JTextField();
        jLabel5 = new JLabel();
        jLabel12 = new JLabel();
        txProporc = new JFormattedTextField();
        jLabel10 = new JLabel();
        jPainelEntrada = new JPanel();

        // Closing is left to the WindowAdapter added in the constructor, which calls fechar.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        setTitle("Vincular cadastro do produto");
        // jPanel2 is the only child of the content pane, so the overlay layout just makes it fill
        // the window.
        getContentPane().setLayout(new OverlayLayout(getContentPane()));

        jPanel2.setBackground(new Color(204, 204, 204));
        // The Y_AXIS box places the header, search bar and card area top to bottom, in the order
        // they are added further down.
        jPanel2.setLayout(new BoxLayout(jPanel2, BoxLayout.Y_AXIS));

        jPanel3.setBackground(new Color(153, 153, 153));

        jLabel6.setFont(new Font("Tahoma", 1, 12)); // NOI18N
        jLabel6.setForeground(new Color(255, 255, 255));
        jLabel6.setText("CÓDIGO DO FORNECEDOR");

        txCodigoFornecedor.setFont(new Font("Tahoma", 1, 12));
        // The supplier fields are disabled so they cannot be edited, and the black disabled-text
        // colour keeps the copied values readable.
        txCodigoFornecedor.setDisabledTextColor(new Color(0, 0, 0));
        txCodigoFornecedor.setEnabled(false);
        txCodigoFornecedor.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent evt) {
                txCodigoFornecedorFocusLost(evt);
            }
        });
        txCodigoFornecedor.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent evt) {
                txCodigoFornecedorKeyPressed(evt);
            }
        });

        jLabel4.setFont(new Font("Tahoma", 1, 12));
        jLabel4.setForeground(new Color(255, 255, 255));
        jLabel4.setText("CÓDIGO DE BARRAS FORNECEDOR");

        txCodBarras.setFont(new Font("Tahoma", 1, 12));
        txCodBarras.setDisabledTextColor(new Color(0, 0, 0));
        txCodBarras.setEnabled(false);
        txCodBarras.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent evt) {
                txCodBarrasFocusLost(evt);
            }
        });
        txCodBarras.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent evt) {
                txCodBarrasKeyPressed(evt);
            }
        });

        jLabel8.setFont(new Font("Tahoma", 1, 12));
        jLabel8.setForeground(new Color(255, 255, 255));
        jLabel8.setText("PRODUTO FORNECEDOR");

        txProduto.setFont(new Font("Tahoma", 1, 12));
        txProduto.setDisabledTextColor(new Color(0, 0, 0));
        txProduto.setEnabled(false);
        txProduto.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent evt) {
                txProdutoFocusLost(evt);
            }
        });
        txProduto.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent evt) {
                txProdutoKeyPressed(evt);
            }
        });

        GroupLayout jPanel3Layout = new GroupLayout(jPanel3);
        jPanel3.setLayout(jPanel3Layout);
        jPanel3Layout.setHorizontalGroup(
            jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel3Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(txProduto, GroupLayout.PREFERRED_SIZE, 660, GroupLayout.PREFERRED_SIZE)
                    .addGroup(jPanel3Layout.createSequentialGroup()
                        .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(jLabel6)
                            .addComponent(txCodigoFornecedor, GroupLayout.PREFERRED_SIZE, 204, GroupLayout.PREFERRED_SIZE))
                        .addGap(18, 18, 18)
                        .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(jLabel4)
                            .addComponent(txCodBarras, GroupLayout.PREFERRED_SIZE, 204, GroupLayout.PREFERRED_SIZE)))
                    .addComponent(jLabel8))
                .addContainerGap(150, Short.MAX_VALUE))
        );
        jPanel3Layout.setVerticalGroup(
            jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel3Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addGroup(jPanel3Layout.createSequentialGroup()
                        .addComponent(jLabel4)
                        .addGap(6, 6, 6)
                        .addComponent(txCodBarras, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addGroup(jPanel3Layout.createSequentialGroup()
                        .addComponent(jLabel6)
                        .addGap(6, 6, 6)
                        .addComponent(txCodigoFornecedor, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
                .addGap(11, 11, 11)
                .addComponent(jLabel8)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(txProduto, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(20, 20, 20))
        );

        jPanel2.add(jPanel3);

        txProd.setFont(new Font("Tahoma", 1, 16));
        txProd.addFocusListener(new FocusAdapter() {
            public void focusGained(FocusEvent evt) {
                txProdFocusGained(evt);
            }
        });
        txProd.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                txProdActionPerformed(evt);
            }
        });
        txProd.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent evt) {
                txProdKeyPressed(evt);
            }
            public void keyReleased(KeyEvent evt) {
                txProdKeyReleased(evt);
            }
        });

        lblCod.setFont(new Font("Tahoma", 1, 14)); // NOI18N
        lblCod.setText("Pesquisa/Código  selecione o produto para fazer o vínculo");

        bVender1.setFont(new Font("Tahoma", 1, 11));
        bVender1.setText("PESQUISA AVANÇADA");
        bVender1.setToolTipText("Pesquisa avançada <F3>");
        bVender1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                bVender1ActionPerformed(evt);
            }
        });
        bVender1.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent evt) {
                bVender1KeyPressed(evt);
            }
        });

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addComponent(txProd, GroupLayout.PREFERRED_SIZE, 576, GroupLayout.PREFERRED_SIZE)
                        .addGap(18, 18, 18)
                        .addComponent(bVender1, GroupLayout.PREFERRED_SIZE, 177, GroupLayout.PREFERRED_SIZE))
                    .addComponent(lblCod))
                .addGap(0, 39, Short.MAX_VALUE))
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addGap(23, 23, 23)
                .addComponent(lblCod)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(txProd, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(bVender1))
                .addGap(30, 30, 30))
        );

        jPanel2.add(jPanel1);

        // CardLayout shows one child at a time; painelPrinc and painelPesq pick the child by
        // leaving it as the only component.
        jPanel4.setLayout(new CardLayout());

        jButton1.setFont(new Font("Tahoma", 1, 11));
        jButton1.setIcon(new ImageIcon(getClass().getResource("/imagens/salvar.png")));
        jButton1.setText("FAZER O VÍNCULO AO PRODUTO CADASTRADO");
        jButton1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });
        jButton1.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent evt) {
                jButton1KeyPressed(evt);
            }
        });

        txProduto1.setFont(new Font("Tahoma", 1, 12));
        txProduto1.setDisabledTextColor(new Color(0, 0, 0));
        txProduto1.setEnabled(false);
        txProduto1.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent evt) {
                txProduto1FocusLost(evt);
            }
        });
        txProduto1.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent evt) {
                txProduto1KeyPressed(evt);
            }
        });

        jLabel14.setFont(new Font("Tahoma", 1, 12));
        jLabel14.setText("PRODUTO");

        txCodProduto1.setFont(new Font("Tahoma", 1, 12));
        txCodProduto1.setDisabledTextColor(new Color(0, 0, 0));
        txCodProduto1.setEnabled(false);
        txCodProduto1.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent evt) {
                txCodProduto1FocusLost(evt);
            }
        });
        txCodProduto1.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent evt) {
                txCodProduto1KeyPressed(evt);
            }
        });

        jLabel7.setFont(new Font("Tahoma", 1, 12));
        jLabel7.setText("CÓDIGO DO PRODUTO");

        txCodBarras1.setFont(new Font("Tahoma", 1, 12));
        txCodBarras1.setDisabledTextColor(new Color(0, 0, 0));
        txCodBarras1.setEnabled(false);
        txCodBarras1.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent evt) {
                txCodBarras1FocusLost(evt);
            }
        });
        txCodBarras1.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent evt) {
                txCodBarras1KeyPressed(evt);
            }
        });

        jLabel5.setFont(new Font("Tahoma", 1, 12));
        jLabel5.setText("CÓDIGO DE BARRAS");

        jLabel12.setFont(new Font("Tahoma", 1, 12));
        jLabel12.setText("1 PARA");

        txProporc.setBackground(new Color(0, 0, 0));
        txProporc.setForeground(new Color(255, 255, 255));
        // The #0 pattern formats the proportion as a whole number with no grouping or decimals, so
        // getValue gives the number that mesclar concatenates into the insert.
        txProporc.setFormatterFactory(new DefaultFormatterFactory(
                new NumberFormatter(new DecimalFormat("#0"))));
        txProporc.setFont(new Font("Tahoma", 1, 12));
        txProporc.addFocusListener(new FocusAdapter() {
            public void focusGained(FocusEvent evt) {
                txProporcFocusGained(evt);
            }
            public void focusLost(FocusEvent evt) {
                txProporcFocusLost(evt);
            }
        });
        txProporc.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent evt) {
                txProporcKeyPressed(evt);
            }
        });

        jLabel10.setFont(new Font("Tahoma", 1, 12));
        jLabel10.setText("PROPORÇÃO");

        GroupLayout jPanel5Layout = new GroupLayout(jPanel5);
        jPanel5.setLayout(jPanel5Layout);
        jPanel5Layout.setHorizontalGroup(
            jPanel5Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, jPanel5Layout.createSequentialGroup()
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(jButton1, GroupLayout.PREFERRED_SIZE, 338, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
            .addGroup(jPanel5Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel5Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel5Layout.createSequentialGroup()
                        .addComponent(jLabel14)
                        .addGap(632, 632, 632))
                    .addGroup(jPanel5Layout.createSequentialGroup()
                        .addGroup(jPanel5Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(jLabel7)
                            .addComponent(txCodProduto1, GroupLayout.PREFERRED_SIZE, 204, GroupLayout.PREFERRED_SIZE))
                        .addGap(18, 18, 18)
                        .addGroup(jPanel5Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(txCodBarras1, GroupLayout.PREFERRED_SIZE, 204, GroupLayout.PREFERRED_SIZE)
                            .addComponent(jLabel5))
                        .addGap(18, 18, 18)
                        .addGroup(jPanel5Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(jLabel10)
                            .addGroup(jPanel5Layout.createSequentialGroup()
                                .addComponent(jLabel12)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(txProporc, GroupLayout.PREFERRED_SIZE, 48, GroupLayout.PREFERRED_SIZE))))
                    .addComponent(txProduto1, GroupLayout.PREFERRED_SIZE, 691, GroupLayout.PREFERRED_SIZE))
                .addContainerGap(119, Short.MAX_VALUE))
        );
        jPanel5Layout.setVerticalGroup(
            jPanel5Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, jPanel5Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel5Layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addGroup(jPanel5Layout.createSequentialGroup()
                        .addGroup(jPanel5Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                            .addComponent(jLabel5)
                            .addComponent(jLabel10))
                        .addGap(6, 6, 6)
                        .addGroup(jPanel5Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                            .addComponent(txCodBarras1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addComponent(jLabel12)
                            .addComponent(txProporc, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
                    .addGroup(jPanel5Layout.createSequentialGroup()
                        .addComponent(jLabel7)
                        .addGap(6, 6, 6)
                        .addComponent(txCodProduto1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jLabel14)
                .addGap(6, 6, 6)
                .addComponent(txProduto1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 33, Short.MAX_VALUE)
                .addComponent(jButton1)
                .addContainerGap())
        );

        // jPanel5 is added first, so the detail card is the one visible when the window opens.
        jPanel4.add(jPanel5, "card2");

        // The overlay layout lets the advanced search panel added in the constructor fill
        // jPainelEntrada.
        jPainelEntrada.setLayout(new OverlayLayout(jPainelEntrada));
        jPanel4.add(jPainelEntrada, "card3");

        jPanel2.add(jPanel4);

        getContentPane().add(jPanel2);

        pack();
    }


    /**
     * Enter moves focus on to the next component, like Tab.
     */
    private void txCodBarrasKeyPressed(KeyEvent evt) {
        if(evt.getKeyCode() == KeyEvent.VK_ENTER){
           txCodBarras.transferFocus();
        }
    }

    /**
     * The window closes only when mesclar returns true; if no product is chosen or the user
     * answers no, it stays open.
     */
    private void jButton1ActionPerformed(ActionEvent evt) {
        if (mesclar()) {
            fechar();
        }
    }

    // Duplica as aspas simples para que o texto seja tratado como literal SQL
    private static String escapar(String texto) {
        // Every quote is doubled, for example O'BRIEN becomes O''BRIEN, so the quote stays inside
        // the single-quoted SQL text; other characters are unchanged.
        return texto.replace("'", "''");
    }

    /**
     * Returns true only after the link has been written and the row removed; it returns false with
     * no change when no product is chosen or the confirmation is declined.
     */
    private boolean mesclar() {
        if (idProdutoSeg == null) {
            JOptionPane.showMessageDialog(this, "Informe o produto");
            return false;
        }
        int cond =  JOptionPane.showConfirmDialog(this, "Deseja Vincular estes registros?",
                "Confirmação", JOptionPane.YES_NO_OPTION);
        // YES_OPTION is 0, so No and closing the dialog (CLOSED_OPTION, -1) both skip the writes.
        if (cond == 0) {
           // The registered product's barcode is replaced by the supplier's only when the current
           // one fails Validacao.isValidoSemZeroEAN13 and the supplier's passes; if both pass, or
           // the supplier's fails, the product keeps its own.
           boolean codigoCadastrado = Validacao.isValidoSemZeroEAN13(txCodBarras1.getText().trim());
           boolean codigoFornecedor = Validacao.isValidoSemZeroEAN13(txCodBarras.getText().trim());
           if(!codigoCadastrado && codigoFornecedor )
               cx.codSQL("update tbl_produto set codigobarra = '"+escapar(txCodBarras.getText().trim())+"' "
                    + "where id_produto = "+idProdutoSeg);

            // Both codigofornecedor and codigonf get the supplier code shown in the header. The
            // proportion is the formatted field's current value, and the unit is always UN.
            cx.codSQL("insert into tbl_distribuidor (id_fornecedor,codigofornecedor,id_produto,"
            + "codigonf,proporcao,unicomercial) values("+id_fornecedor+",'"+escapar(txCodigoFornecedor.getText())+"',"
            + ""+idProdutoSeg+",'"+escapar(txCodigoFornecedor.getText())+"',"
            + txProporc.getValue()+",'UN')");
            // This removes the row from the parent's own table model, so the linked supplier item
            // disappears from that screen immediately.
            model.removeRow(linha);
            JOptionPane.showMessageDialog(this, "Cadastro vinculado");
            return true;
        }
        return false;
    }
    private void txCodBarrasFocusLost(FocusEvent evt) {

    }

    private void txProdutoFocusLost(FocusEvent evt) {

    }

    private void txProdutoKeyPressed(KeyEvent evt) {

    }

    private void txCodBarras1FocusLost(FocusEvent evt) {

    }

    private void txCodBarras1KeyPressed(KeyEvent evt) {

    }

    private void txProduto1FocusLost(FocusEvent evt) {

    }

    private void txProduto1KeyPressed(KeyEvent evt) {

    }


    private void txCodigoFornecedorFocusLost(FocusEvent evt) {

    }

    private void txCodigoFornecedorKeyPressed(KeyEvent evt) {

    }

    private void txCodProduto1FocusLost(FocusEvent evt) {

    }

    private void txCodProduto1KeyPressed(KeyEvent evt) {

    }

   /**
    * Re-setting the text and then selecting it all means a new number typed after focus replaces
    * the old proportion instead of being added to it.
    */
   private void txProporcFocusGained(FocusEvent evt) {
      txProporc.setText(txProporc.getText());
      txProporc.selectAll();  
    }

    private void txProporcFocusLost(FocusEvent evt) {
        try {
            txProporc.setValue(Integer.valueOf(txProduto.getText()));
        } catch (Exception e) {
        }
    }
    
    /**
     * Same select-on-focus as the proportion field, so a new search replaces the previous term.
     */
    private void txProdFocusGained(FocusEvent evt) {
      txProd.setText(txProd.getText());
      txProd.selectAll();  
    }
    private void txProdActionPerformed(ActionEvent evt) {
      
    }
    
    private void txProdKeyPressed(KeyEvent evt) {
      
    }
    /**
     * Runs on key release, so txProd already contains the key just typed when its text is read.
     */
    private void txProdKeyReleased(KeyEvent evt) {
      if(focuPesquisa){
            // In advanced mode, Down moves focus into the result table; the refresh below still
            // runs for that key.
            if(evt.getKeyCode() == KeyEvent.VK_DOWN)
               pesquisaDiferenciada.tabelaRequerFoco();
             // With CadastroContext.maisMilItens set, the table is refreshed and filtered only on
             // Enter; otherwise every key release does it. For example, typing arr refreshes three
             // times, ending with the filter ARR.
             if(CadastroContext.maisMilItens){
               if(evt.getKeyCode() == KeyEvent.VK_ENTER){
                  pesquisaDiferenciada.atualizarTabela();
                  pesquisaDiferenciada.filtrado(txProd.getText().toUpperCase());
               }
            }else{
                pesquisaDiferenciada.atualizarTabela();
                pesquisaDiferenciada.filtrado(txProd.getText().toUpperCase());
            }
            }else{
          // In quick mode, Enter with non-empty text starts the search through
          // pPesquisa.setTextoPesq, whose end hook fills the details; empty text only keeps focus
          // in the box.
          if(evt.getKeyCode() == KeyEvent.VK_ENTER){
              if(!txProd.getText().equals(""))
              pPesquisa.setTextoPesq(txProd.getText());
              else
              txProd.requestFocus();
          }
      }
    }

    /**
     * Switches jPanel4 to the advanced search card; painelPrinc switches it back after a pick.
     */
    private void bVender1ActionPerformed(ActionEvent evt) {

        painelPesq();
    }

    private void bVender1KeyPressed(KeyEvent evt) {

    }

    /**
     * Enter moves focus on from the proportion, like Tab.
     */
    private void txProporcKeyPressed(KeyEvent evt) {
      if(evt.getKeyCode() == KeyEvent.VK_ENTER)
          txProporc.transferFocus();
    
    }

    /**
     * Enter on the focused button runs the same confirm, link and close sequence as clicking it.
     */
    private void jButton1KeyPressed(KeyEvent evt) {
       
      if(evt.getKeyCode() == KeyEvent.VK_ENTER){
         if(mesclar())
            fechar();
      }
       
       
    }


    private JButton bVender1;
    private JButton jButton1;
    private JLabel jLabel10;
    private JLabel jLabel12;
    private JLabel jLabel14;
    private JLabel jLabel4;
    private JLabel jLabel5;
    private JLabel jLabel6;
    private JLabel jLabel7;
    private JLabel jLabel8;
    private JPanel jPainelEntrada;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JPanel jPanel3;
    private JPanel jPanel4;
    private JPanel jPanel5;
    private JLabel lblCod;
    private JTextField txCodBarras;
    private JTextField txCodBarras1;
    private JTextField txCodProduto1;
    private JTextField txCodigoFornecedor;
    private JTextField txProd;
    private JTextField txProduto;
    private JTextField txProduto1;
    private JFormattedTextField txProporc;

}
