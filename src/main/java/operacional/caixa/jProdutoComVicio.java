/*
 * Records defective stock as write-offs. The user looks up a product, either through pPesquisa or
 * through the advanced PesquisaDiferenciada panel, and the form shows the selection read from the
 * static fields of pListaProdPesq together with the active lote that expires first. The user edits
 * the quantity, cost and occurrence text and adds the item as a row of a table, then baixar turns
 * every row into inserts into tbl_produtovicio and tbl_estoque. These are sent as one SQL string
 * over one ConexaoBD. The fields idProduto, id_lote and custo carry the current selection from
 * preencherDetalheProduto or setarLote into add, and reset clears them after each add or new
 * search. Items whose LORLANEX class is positive are refused at add and again at baixar.
 */
package operacional.caixa;

import norvotor.ui.metodos.FabioUtil;

import cadastro.CadastroContext;
import cadastro.Lote;
import cadastro.PesquisaDiferenciada;
import cadastro.pListaProdPesq;
import cadastro.pPesquisa;

import conexao.ConexaoBD;

import core.model.JanelaPrincipalContext;
import core.model.SessaoAplicacao;
import core.model.TemaAplicacao;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumnModel;

public class jProdutoComVicio extends javax.swing.JFrame {

    /**
     * Text shared by two refusals: add shows it in a dialog, and baixar throws it as an
     * IllegalStateException whose message the catch block shows. It is package-private, so other
     * code in the package can show the same text.
     */
    static final String MENSAGEM_CONTROLADO = "Produto controlado nao pode ser baixado nesta tela legada. Use a tela Baixar Produto Defeituoso e informe o lote e o motivo LORLANEX.";

    /**
     * Product id of the current selection. It is set by preencherDetalheProduto, copied into
     * hidden column 7 by add, and is an empty string after reset.
     */
    String idProduto;
    private final pPesquisa pPesquisa;
    /**
     * Display values for the current selection: produto comes from grupProduto and preco is the
     * sale price already formatted as "R$ 0.00".
     */
    private String produto;
    private String preco;
    private final DecimalFormat formatoDuasCasas;
    /**
     * Prints up to three decimals and drops trailing zeros, using the default locale's separator.
     * For example 2.500 prints as 2.5, or as 2,5 under a comma locale. It is used for the stock
     * and lote quantities.
     */
    private final DecimalFormat formatoQuantidade;
    /**
     * Unit average cost of the selected product. txQuantidadeFocusLost multiplies it by the
     * quantity, and txCustoFocusLost falls back to it when the typed cost can't be parsed.
     */
    private BigDecimal custo;
    private final PesquisaDiferenciada pesquisaDiferenciada;
    /**
     * True while the advanced search card is shown. txProdKeyReleased reads it to decide whether
     * keys filter the advanced table or go to pPesquisa.
     */
    private boolean focuPesquisa;
    /**
     * Pending write-offs, one row each. add and baixar read and write its columns by index, so the
     * column order in initComponents must stay in step with both methods.
     */
    private final DefaultTableModel model;
    /**
     * Database id of the lote in use, taken from the first lote query or from setarLote. An empty
     * string means no lote, and idLoteSql turns it into SQL null when baixar runs.
     */
    private String id_lote;
    private final SimpleDateFormat format;

    /**
     * initComponents must run first because the model, the formatters and every component call
     * below need the generated components to exist.
     */
    public jProdutoComVicio() {
        initComponents();
        model = (DefaultTableModel) jTable1.getModel();
        format = new SimpleDateFormat("dd/MM/yyyy");
        java.net.URL url = this.getClass().getResource("/imagens/icone da janela.png");
        Image iconeTitulo = Toolkit.getDefaultToolkit().getImage(url);
        this.setIconImage(iconeTitulo);
        this.setExtendedState(JFrame.MAXIMIZED_BOTH);

        txQuantidade.setValue(BigDecimal.ONE);
        txCusto.setValue(BigDecimal.ZERO);

        formatoDuasCasas = new DecimalFormat();
        formatoDuasCasas.applyPattern("0.00");

        formatoQuantidade = new DecimalFormat();
        formatoQuantidade.applyPattern("0.###");

        // reset runs before preencherDetalheProduto so that lote, cost and code fields from the
        // previous product don't remain when the new product has no lote. The codBalanca hook is
        // left empty.
        pPesquisa = new pPesquisa() {
            @Override
            public void execultarAposPesquisaDinamicofinal() {
                jProdutoComVicio.this.reset();
                jProdutoComVicio.this.preencherDetalheProduto();
            }

            @Override
            public void focusAposPesquisa() {
                jProdutoComVicio.this.txQuantidade.requestFocus();
            }

            @Override
            public void codBalanca() {
            }
        };

        // initComponents sets DO_NOTHING_ON_CLOSE, so the close button only takes effect through
        // this listener, which calls fechar to restore the main window.
        addWindowListener(new WindowAdapter() {

            @Override
            public void windowClosing(WindowEvent e) {
                fechar();
            }
        });

        txQuantidade.setValue(1);
        atalhos();
        txProd.requestFocus();
        tema();
        // This is built over the same pListaProdPesq object that pPesquisa exposes, so it must be
        // created after pPesquisa. A selection made here also switches the card back to the main
        // panel with painelPrinc.
        pesquisaDiferenciada = new PesquisaDiferenciada(pPesquisa.getpListaProdPesq()) {

            @Override
            public void execAposPesquisaDinamico() {
                jProdutoComVicio.this.reset();
                jProdutoComVicio.this.preencherDetalheProduto();
                jProdutoComVicio.this.painelPrinc();
            }
        };
        // jPanel4 is the card that painelPesq swaps in, so the advanced search UI appears only in
        // search mode.
        this.jPanel4.add(pesquisaDiferenciada.getPainelPesquisaAvançada());
        reset();

        // Columns 7, 8 and 9 (id_produto, classe_lorlanex, id_lote) are given zero width. They stay
        // in the model and are read by index.
        TableColumnModel colunaModelo = jTable1.getColumnModel();
        //ESCONDE AS COLUNAS INTERNAS E LIMITA A LARGURA DAS DEMAIS
        colunaModelo.getColumn(7).setMinWidth(0);
        colunaModelo.getColumn(7).setPreferredWidth(0);
        colunaModelo.getColumn(7).setMaxWidth(0);
        colunaModelo.getColumn(8).setMinWidth(0);
        colunaModelo.getColumn(8).setPreferredWidth(0);
        colunaModelo.getColumn(8).setMaxWidth(0);
        colunaModelo.getColumn(9).setMinWidth(0);
        colunaModelo.getColumn(9).setPreferredWidth(0);
        colunaModelo.getColumn(9).setMaxWidth(0);
        // Code, quantity, cost, lote and validade are capped at 200 pixels wide. Columns 1 and 4,
        // product and occurrence, have no limit and take the remaining width.
        colunaModelo.getColumn(0).setMinWidth(0);
        colunaModelo.getColumn(0).setPreferredWidth(100);
        colunaModelo.getColumn(0).setMaxWidth(200);
        colunaModelo.getColumn(2).setMinWidth(0);
        colunaModelo.getColumn(2).setPreferredWidth(100);
        colunaModelo.getColumn(2).setMaxWidth(200);
        colunaModelo.getColumn(3).setMinWidth(0);
        colunaModelo.getColumn(3).setPreferredWidth(100);
        colunaModelo.getColumn(3).setMaxWidth(200);
        colunaModelo.getColumn(5).setMinWidth(0);
        colunaModelo.getColumn(5).setPreferredWidth(100);
        colunaModelo.getColumn(5).setMaxWidth(200);
        colunaModelo.getColumn(6).setMinWidth(0);
        colunaModelo.getColumn(6).setPreferredWidth(100);
        colunaModelo.getColumn(6).setMaxWidth(200);

    }

    /**
     * Clears the selection so that add sees an empty txCodigo and refuses until a new product is
     * picked. bLote stays disabled until preencherDetalheProduto finds a lote. The table rows are
     * not touched.
     */
    private void reset() {
        id_lote = "";
        idProduto = "";
        txProduto.setText("");
        txCodigo.setText("");
        txQuantidade.setValue(1);
        // Placeholder text in the same shape as a formatted price.
        txPreco.setText("R$ 0,00");
        txPreco1.setText("R$ 0,00");
        txEstoque.setText("0");
        txObs.setText("");
        txCusto.setValue(BigDecimal.ZERO);
        txLote.setText("");
        txValidade.setText("");
        txCodProduto.setText("");
        txQuantidadeLote.setText("");
        txProd.setText("");
        bLote.setEnabled(false);
    }

    /**
     * WHEN_IN_FOCUSED_WINDOW makes the keys work from any field. F1 returns to the main panel and
     * focuses the search field. F3 opens the advanced search.
     */
    private void atalhos() {
        // The strings "11" and "66" only link the InputMap to the ActionMap entry, so each put
        // pair must use the same key.
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0), "11");
        getRootPane().getActionMap().put("11", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                painelPrinc();
                txProd.requestFocus();
            }
        });

        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0), "66");
        getRootPane().getActionMap().put("66", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                painelPesq();
            }
        });
    }

    /**
     * jPanel2 uses a CardLayout. After removeAll it holds only jPanel1, so that panel is the one
     * displayed, and revalidate and repaint are needed for Swing to lay out the change. Moving
     * focus off txProd and back makes it gain focus again, and selecting its text lets the next
     * keystroke replace the old search.
     */
    private void painelPrinc() {
        focuPesquisa = false;
        jPanel2.removeAll();
        jPanel2.add(jPanel1);
        jPanel2.repaint();
        jPanel2.revalidate();
        txProd.transferFocus();
        txProd.requestFocus();
        txProd.setText(txProd.getText());
        txProd.selectAll();
    }

    /**
     * Switches to the advanced search card and sets focuPesquisa. From then on, typing in txProd
     * filters that card's table instead of starting a pPesquisa lookup.
     */
    private void painelPesq() {
        focuPesquisa = true;
        jPanel2.removeAll();
        jPanel2.add(jPanel4);
        jPanel2.repaint();
        jPanel2.revalidate();
        txProd.requestFocus();
    }

    /**
     * Re-enables the main window before disposing this one, then returns focus to it. It also
     * disposes the advanced search object that belongs to this window.
     */
    private void fechar() {
        JanelaPrincipalContext.setEnabled(true);
        this.dispose();
        JanelaPrincipalContext.requestFocus();
        pesquisaDiferenciada.dispose();
    }

    /**
     * Fills the form from the current pListaProdPesq selection. A stock of zero or below is
     * refused: compareTo < 1 is true for "0", which shows "Produto sem estoque". Stock text that
     * can't be parsed as a number ends in the second message. Both refusals return false before
     * any field is set, and because callers run reset first, the form stays blank.
     */
    private boolean preencherDetalheProduto() {
        //PEGA O QUE ESTA SELECIONADO NA PESQUISA E MOSTRA NA TELA, JUNTO COM O PRIMEIRO LOTE DISPONIVEL
        BigDecimal quantidade;
        try {
            quantidade = new BigDecimal(pListaProdPesq.estoque);
            if (quantidade.compareTo(BigDecimal.ZERO) < 1) {
                JOptionPane.showMessageDialog(this, "Produto sem estoque");
                return false;
            }
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, "Estoque do Item não controlado");
            return false;
        }
        txCodigo.setText(pListaProdPesq.codBarras);
        idProduto = pListaProdPesq.idProduto;
        produto = pListaProdPesq.grupProduto;
        // The "R$ " in the pattern is a literal prefix, and the decimal separator follows the
        // default locale.
        preco = new DecimalFormat("R$ 0.00").format(pListaProdPesq.preco);
        custo = pListaProdPesq.custoMedio;
        txPreco1.setText(new DecimalFormat("R$ 0.00").format(custo));
        txCusto.setValue(custo);
        // The padding spaces are part of the label text, so add copies them into table column 1 as
        // well.
        txProduto.setText(produto + "        ");
        txCodProduto.setText(pListaProdPesq.codProduto);
        txEstoque.setText(formatoQuantidade.format(quantidade));
        txPreco.setText(preco);
        // Picks the first active lote (status = 1) of this product whose quantity is not zero. The
        // rows are ordered by validade, so the earliest expiry comes first. idProdutoSql lets only
        // a digit string into the SQL. Any other id throws IllegalArgumentException, which the
        // catch below shows.
        try (ConexaoBD cx = new ConexaoBD()) {
            cx.codSQLExepion("select * from tbl_lote where status = 1 and id_produto = "
                    + idProdutoSql(pListaProdPesq.idProduto) + " and quant <> 0  order by validade ");
            // When no row matches, the lote fields stay as reset left them, id_lote stays empty,
            // and bLote stays disabled. The method still returns true, so the product can be added
            // without a lote.
            if (cx.rs.next()) {
                txQuantidadeLote.setText(formatoQuantidade.format(cx.rs.getBigDecimal("quant")));
                txLote.setText(cx.rs.getString("lote"));
                id_lote = cx.rs.getString("id_lote");
                // A null validade leaves the field blank, and add then stores an empty string in
                // column 6.
                if (cx.rs.getDate("validade") != null) {
                    txValidade.setText(format.format(cx.rs.getDate("validade")));
                }
                bLote.setEnabled(true);
            }
            return true;
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, e.getMessage());
            return false;
        }
    }

    /**
     * Applies the TemaAplicacao colours over the fixed grey set in initComponents. The constructor
     * calls it after initComponents, so these colours win.
     */
    private void tema() {
        //CARREGANDO AS COR PARA A TELA
        panel.setBackground(TemaAplicacao.corDestaque);
        jPanel1.setBackground(TemaAplicacao.corInterno);
        jPanel4.setBackground(TemaAplicacao.corInterno);
    }

    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jPopupMenu1 = new javax.swing.JPopupMenu();
        jMenuItem1 = new javax.swing.JMenuItem();
        panel = new javax.swing.JPanel();
        lblCod = new javax.swing.JLabel();
        txProd = new javax.swing.JTextField();
        bVender1 = new javax.swing.JButton();
        txProduto = new javax.swing.JLabel();
        F7 = new javax.swing.JLabel();
        F8 = new javax.swing.JLabel();
        txCodProduto = new javax.swing.JLabel();
        F3 = new javax.swing.JLabel();
        txEstoque = new javax.swing.JLabel();
        F4 = new javax.swing.JLabel();
        txPreco = new javax.swing.JLabel();
        F5 = new javax.swing.JLabel();
        txPreco1 = new javax.swing.JLabel();
        jLabel3 = new javax.swing.JLabel();
        txQuantidade = new javax.swing.JFormattedTextField();
        jLabel4 = new javax.swing.JLabel();
        txCusto = new javax.swing.JFormattedTextField();
        jLabel5 = new javax.swing.JLabel();
        F9 = new javax.swing.JLabel();
        txCodigo = new javax.swing.JLabel();
        txObs = new javax.swing.JTextField();
        bADD = new javax.swing.JButton();
        jLabel6 = new javax.swing.JLabel();
        jLabel7 = new javax.swing.JLabel();
        bLote = new javax.swing.JButton();
        txLote = new javax.swing.JTextField();
        txValidade = new javax.swing.JTextField();
        jLabel8 = new javax.swing.JLabel();
        txQuantidadeLote = new javax.swing.JTextField();
        jPanel2 = new javax.swing.JPanel();
        jPanel1 = new javax.swing.JPanel();
        jLabel2 = new javax.swing.JLabel();
        jScrollPane2 = new javax.swing.JScrollPane();
        jTable1 = new javax.swing.JTable();
        bBaixar = new javax.swing.JButton();
        jPanel4 = new javax.swing.JPanel();

        jMenuItem1.setText("Deletar");
        jMenuItem1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItem1ActionPerformed(evt);
            }
        });
        jPopupMenu1.add(jMenuItem1);

        // Closing is routed through the WindowAdapter added in the constructor instead of the
        // default hide or dispose.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle("Baixar produto defeituoso");
        getContentPane().setLayout(new javax.swing.BoxLayout(getContentPane(), javax.swing.BoxLayout.PAGE_AXIS));

        panel.setBackground(new java.awt.Color(102, 102, 102));

        lblCod.setFont(new java.awt.Font("Tahoma", 1, 14)); // NOI18N
        lblCod.setForeground(new java.awt.Color(240, 240, 240));
        lblCod.setText("Pesquisa/C\u00f3digo");

        txProd.setFont(new java.awt.Font("Tahoma", 1, 16)); // NOI18N
        txProd.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusGained(java.awt.event.FocusEvent evt) {
                txProdFocusGained(evt);
            }
        });
        txProd.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                txProdActionPerformed(evt);
            }
        });
        txProd.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(java.awt.event.KeyEvent evt) {
                txProdKeyPressed(evt);
            }
            public void keyReleased(java.awt.event.KeyEvent evt) {
                txProdKeyReleased(evt);
            }
        });

        bVender1.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        bVender1.setText("PESQUISA AVAN\u00c7ADA");
        bVender1.setToolTipText("Pesquisa avan\u00e7ada <F3>");
        bVender1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                bVender1ActionPerformed(evt);
            }
        });
        bVender1.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(java.awt.event.KeyEvent evt) {
                bVender1KeyPressed(evt);
            }
        });

        txProduto.setFont(new java.awt.Font("Tahoma", 1, 18)); // NOI18N
        txProduto.setForeground(new java.awt.Color(255, 255, 255));
        txProduto.setText("-");

        F7.setFont(new java.awt.Font("Tahoma", 1, 18)); // NOI18N
        F7.setForeground(new java.awt.Color(240, 240, 240));
        F7.setText("PRODUTO: ");

        F8.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        F8.setForeground(new java.awt.Color(240, 240, 240));
        F8.setText("C\u00d3D PRODUTO: ");

        txCodProduto.setFont(new java.awt.Font("Tahoma", 1, 12)); // NOI18N
        txCodProduto.setForeground(new java.awt.Color(255, 255, 255));
        txCodProduto.setText("-");

        F3.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        F3.setForeground(new java.awt.Color(255, 255, 255));
        F3.setText("UNIDADE EM ESTOQUE:");

        txEstoque.setFont(new java.awt.Font("Tahoma", 1, 14)); // NOI18N
        txEstoque.setForeground(new java.awt.Color(255, 255, 255));
        txEstoque.setText("0");

        F4.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        F4.setForeground(new java.awt.Color(255, 255, 255));
        F4.setText("PRE\u00c7O UNIT\u00c1RIO:");

        txPreco.setFont(new java.awt.Font("Tahoma", 1, 14)); // NOI18N
        txPreco.setForeground(new java.awt.Color(255, 255, 255));
        txPreco.setText("R$ 0,00");

        F5.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        F5.setForeground(new java.awt.Color(255, 255, 255));
        F5.setText("CUSTO PRODUTO:");

        txPreco1.setFont(new java.awt.Font("Tahoma", 1, 14)); // NOI18N
        txPreco1.setForeground(new java.awt.Color(255, 255, 255));
        txPreco1.setText("R$ 0,00");

        jLabel3.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        jLabel3.setForeground(java.awt.Color.white);
        jLabel3.setText("QUANTIDADE");

        // The quantity is shown with up to three decimals, matching formatoQuantidade.
        txQuantidade.setFormatterFactory(new javax.swing.text.DefaultFormatterFactory(new javax.swing.text.NumberFormatter(new DecimalFormat("0.###"))));
        txQuantidade.setFont(new java.awt.Font("Tahoma", 1, 14)); // NOI18N
        txQuantidade.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusGained(java.awt.event.FocusEvent evt) {
                txQuantidadeFocusGained(evt);
            }
            public void focusLost(java.awt.event.FocusEvent evt) {
                txQuantidadeFocusLost(evt);
            }
        });
        txQuantidade.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                txQuantidadeActionPerformed(evt);
            }
        });
        txQuantidade.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyReleased(java.awt.event.KeyEvent evt) {
                txQuantidadeKeyReleased(evt);
            }
        });

        jLabel4.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        jLabel4.setForeground(java.awt.Color.white);
        jLabel4.setText("CUSTO");

        // In a DecimalFormat pattern, ¤ stands for the locale's currency symbol. The cost text
        // therefore carries that symbol, which txCustoFocusGained strips for editing and baixar
        // removes as "R$".
        txCusto.setFormatterFactory(new javax.swing.text.DefaultFormatterFactory(new javax.swing.text.NumberFormatter(new DecimalFormat("¤ 0.00"))));
        txCusto.setFont(new java.awt.Font("Tahoma", 1, 14)); // NOI18N
        txCusto.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusGained(java.awt.event.FocusEvent evt) {
                txCustoFocusGained(evt);
            }
            public void focusLost(java.awt.event.FocusEvent evt) {
                txCustoFocusLost(evt);
            }
        });
        txCusto.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                txCustoActionPerformed(evt);
            }
        });
        txCusto.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyReleased(java.awt.event.KeyEvent evt) {
                txCustoKeyReleased(evt);
            }
        });

        jLabel5.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        jLabel5.setForeground(java.awt.Color.white);
        jLabel5.setText("OCORR\u00caNCIA");

        F9.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        F9.setForeground(new java.awt.Color(240, 240, 240));
        F9.setText("C\u00d3D Barras: ");

        txCodigo.setFont(new java.awt.Font("Tahoma", 1, 12)); // NOI18N
        txCodigo.setForeground(new java.awt.Color(255, 255, 255));
        txCodigo.setText("-");

        bADD.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        bADD.setText("ADD");
        bADD.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                bADDActionPerformed(evt);
            }
        });
        bADD.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(java.awt.event.KeyEvent evt) {
                bADDKeyPressed(evt);
            }
        });

        jLabel6.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        jLabel6.setForeground(java.awt.Color.white);
        jLabel6.setText("LOTE");

        jLabel7.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        jLabel7.setForeground(java.awt.Color.white);
        jLabel7.setText("VALIDADE");

        bLote.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        bLote.setText("LOTE");
        // Enabled only by preencherDetalheProduto after it finds a lote, and disabled again by
        // reset.
        bLote.setEnabled(false);
        bLote.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                bLoteActionPerformed(evt);
            }
        });
        bLote.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(java.awt.event.KeyEvent evt) {
                bLoteKeyPressed(evt);
            }
        });

        // The lote, validade and available-quantity fields are read-only. Code fills them through
        // preencherDetalheProduto or setarLote only.
        txLote.setEditable(false);

        txValidade.setEditable(false);

        jLabel8.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        jLabel8.setForeground(java.awt.Color.white);
        jLabel8.setText("QUANT. DISPON\u00cdVEL");

        txQuantidadeLote.setEditable(false);

        javax.swing.GroupLayout panelLayout = new javax.swing.GroupLayout(panel);
        panel.setLayout(panelLayout);
        panelLayout.setHorizontalGroup(
            panelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(panelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(panelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(F4, javax.swing.GroupLayout.PREFERRED_SIZE, 102, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(F9, javax.swing.GroupLayout.PREFERRED_SIZE, 103, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(F7))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(panelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(panelLayout.createSequentialGroup()
                        .addGroup(panelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                            .addComponent(txPreco, javax.swing.GroupLayout.DEFAULT_SIZE, 151, Short.MAX_VALUE)
                            .addComponent(txCodigo, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                        .addGap(0, 0, Short.MAX_VALUE))
                    .addComponent(txProduto, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
            .addGroup(panelLayout.createSequentialGroup()
                .addGap(10, 10, 10)
                .addGroup(panelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(panelLayout.createSequentialGroup()
                        .addComponent(txProd, javax.swing.GroupLayout.PREFERRED_SIZE, 576, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addGap(18, 18, 18)
                        .addComponent(bVender1, javax.swing.GroupLayout.PREFERRED_SIZE, 193, javax.swing.GroupLayout.PREFERRED_SIZE))
                    .addGroup(panelLayout.createSequentialGroup()
                        .addGroup(panelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addGroup(panelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                                .addComponent(jLabel3, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addComponent(txQuantidade, javax.swing.GroupLayout.PREFERRED_SIZE, 112, javax.swing.GroupLayout.PREFERRED_SIZE))
                            .addComponent(jLabel8)
                            .addComponent(txQuantidadeLote, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.PREFERRED_SIZE, 112, javax.swing.GroupLayout.PREFERRED_SIZE))
                        .addGap(31, 31, 31)
                        .addGroup(panelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                            .addGroup(panelLayout.createSequentialGroup()
                                .addGroup(panelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                    .addComponent(jLabel6, javax.swing.GroupLayout.PREFERRED_SIZE, 112, javax.swing.GroupLayout.PREFERRED_SIZE)
                                    .addComponent(txLote, javax.swing.GroupLayout.PREFERRED_SIZE, 121, javax.swing.GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addComponent(bADD, javax.swing.GroupLayout.PREFERRED_SIZE, 117, javax.swing.GroupLayout.PREFERRED_SIZE))
                            .addGroup(panelLayout.createSequentialGroup()
                                .addGroup(panelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                    .addComponent(jLabel4)
                                    .addComponent(txCusto, javax.swing.GroupLayout.PREFERRED_SIZE, 121, javax.swing.GroupLayout.PREFERRED_SIZE))
                                .addGap(31, 31, 31)
                                .addGroup(panelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                    .addComponent(jLabel5)
                                    .addGroup(panelLayout.createSequentialGroup()
                                        .addGroup(panelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                            .addComponent(F5)
                                            .addComponent(F8, javax.swing.GroupLayout.PREFERRED_SIZE, 103, javax.swing.GroupLayout.PREFERRED_SIZE))
                                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                        .addGroup(panelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                            .addComponent(txCodProduto, javax.swing.GroupLayout.PREFERRED_SIZE, 382, javax.swing.GroupLayout.PREFERRED_SIZE)
                                            .addComponent(txPreco1, javax.swing.GroupLayout.PREFERRED_SIZE, 107, javax.swing.GroupLayout.PREFERRED_SIZE)))
                                    .addGroup(panelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                                        .addGroup(panelLayout.createSequentialGroup()
                                            .addComponent(F3)
                                            .addGap(18, 18, 18)
                                            .addComponent(txEstoque, javax.swing.GroupLayout.PREFERRED_SIZE, 97, javax.swing.GroupLayout.PREFERRED_SIZE))
                                        .addComponent(txObs, javax.swing.GroupLayout.PREFERRED_SIZE, 491, javax.swing.GroupLayout.PREFERRED_SIZE))
                                    .addGroup(panelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                        .addComponent(jLabel7)
                                        .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, panelLayout.createSequentialGroup()
                                            .addComponent(txValidade, javax.swing.GroupLayout.PREFERRED_SIZE, 121, javax.swing.GroupLayout.PREFERRED_SIZE)
                                            .addGap(148, 148, 148)))
                                    .addGroup(panelLayout.createSequentialGroup()
                                        .addGap(152, 152, 152)
                                        .addComponent(bLote, javax.swing.GroupLayout.PREFERRED_SIZE, 117, javax.swing.GroupLayout.PREFERRED_SIZE))))))
                    .addComponent(lblCod))
                .addContainerGap(266, Short.MAX_VALUE))
        );
        panelLayout.setVerticalGroup(
            panelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(panelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(lblCod)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(panelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addComponent(txProd, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(bVender1))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(panelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(F7)
                    .addComponent(txProduto))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(panelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(F8)
                    .addComponent(txCodProduto)
                    .addComponent(F9)
                    .addComponent(txCodigo))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(panelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(F4)
                    .addComponent(txPreco)
                    .addComponent(F5)
                    .addComponent(txPreco1)
                    .addComponent(F3)
                    .addComponent(txEstoque))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(panelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jLabel3, javax.swing.GroupLayout.Alignment.TRAILING)
                    .addComponent(jLabel4, javax.swing.GroupLayout.Alignment.TRAILING)
                    .addComponent(jLabel5, javax.swing.GroupLayout.Alignment.TRAILING))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(panelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(txQuantidade, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(txCusto, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(txObs, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(panelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jLabel8, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jLabel6, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jLabel7, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(panelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(txQuantidadeLote, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(txLote, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(txValidade, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(bLote, javax.swing.GroupLayout.Alignment.TRAILING)
                    .addComponent(bADD, javax.swing.GroupLayout.Alignment.TRAILING))
                .addContainerGap())
        );

        getContentPane().add(panel);

        // Two cards, the main panel and the advanced search, are added below. painelPrinc and
        // painelPesq then swap the content directly.
        jPanel2.setLayout(new java.awt.CardLayout());

        jLabel2.setText("Sair <Esc> | foco pesquisa <F1> | foco Quantidade<F2> | pesquisa avan\u00e7ada<F3> |  Baixar <F10>");

        // Ten columns, addressed by index in add, baixar and the constructor. Columns 7, 8 and 9
        // hold id_produto, the LORLANEX class and id_lote. Columns 2 and 3 hold the quantity and
        // cost as display text, not as numbers.
        jTable1.setModel(new javax.swing.table.DefaultTableModel(
            new Object [][] {

            },
            new String [] {
                "C\u00d3DIGO", "PRODUTO", "QUANT. BAIXAR", "CUSTO TOTAL", "OCORR\u00caNCIA", "LOTE", "VALIDADE", "id_produto", "classe_lorlanex", "id_lote"
            }
        ) {
            // Only column 9 reports itself editable. The constructor gives it zero width, so users
            // can't see it.
            boolean[] canEdit = new boolean [] {
                false, false, false, false, false, false, false, false, false, true
            };

            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return canEdit [columnIndex];
            }
        });
        // The popup offers one item, Deletar, which removes the selected row. jTable1MousePressed
        // makes sure the clicked row is the selected one.
        jTable1.setComponentPopupMenu(jPopupMenu1);
        jTable1.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                jTable1MouseClicked(evt);
            }
            public void mousePressed(java.awt.event.MouseEvent evt) {
                jTable1MousePressed(evt);
            }
        });
        jScrollPane2.setViewportView(jTable1);

        bBaixar.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        bBaixar.setText("BAIXAR");
        bBaixar.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                bBaixarActionPerformed(evt);
            }
        });
        bBaixar.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(java.awt.event.KeyEvent evt) {
                bBaixarKeyPressed(evt);
            }
        });

        javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jScrollPane2)
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addComponent(jLabel2)
                        .addGap(0, 545, Short.MAX_VALUE))
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addGap(0, 0, Short.MAX_VALUE)
                        .addComponent(bBaixar, javax.swing.GroupLayout.PREFERRED_SIZE, 271, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addGap(0, 0, Short.MAX_VALUE)))
                .addContainerGap())
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane2, javax.swing.GroupLayout.DEFAULT_SIZE, 222, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(bBaixar)
                .addGap(7, 7, 7)
                .addComponent(jLabel2))
        );

        jPanel2.add(jPanel1, "card2");

        jPanel4.setLayout(new javax.swing.OverlayLayout(jPanel4));
        jPanel2.add(jPanel4, "card3");

        getContentPane().add(jPanel2);

        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Re-setting the text and selecting all of it means the user's next keystroke replaces the
     * previous search term.
     */
    private void txProdFocusGained(java.awt.event.FocusEvent evt) {//GEN-FIRST:event_txProdFocusGained
        txProd.setText(txProd.getText());
        txProd.selectAll();
    }//GEN-LAST:event_txProdFocusGained

    private void txProdActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_txProdActionPerformed

    }//GEN-LAST:event_txProdActionPerformed

    private void txProdKeyPressed(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_txProdKeyPressed

    }//GEN-LAST:event_txProdKeyPressed

    /**
     * In search mode, Down moves focus into the results table. When CadastroContext.maisMilItens
     * is true, the table is refreshed and filtered only on Enter. Otherwise this happens on every
     * key release, using the upper-cased text. In normal mode, Enter with text hands it to
     * pPesquisa.setTextoPesq, and Enter on an empty field keeps focus there.
     */
    private void txProdKeyReleased(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_txProdKeyReleased
        if (focuPesquisa) {
            if (evt.getKeyCode() == KeyEvent.VK_DOWN) {
                pesquisaDiferenciada.tabelaRequerFoco();
            }
            if (CadastroContext.maisMilItens) {
                if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
                    pesquisaDiferenciada.atualizarTabela();
                    pesquisaDiferenciada.filtrado(txProd.getText().toUpperCase());
                }
            } else {
                pesquisaDiferenciada.atualizarTabela();
                pesquisaDiferenciada.filtrado(txProd.getText().toUpperCase());
            }
        } else if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
            if (!txProd.getText().equals("")) {
                pPesquisa.setTextoPesq(txProd.getText());
            } else {
                txProd.requestFocus();
            }
        }
    }//GEN-LAST:event_txProdKeyReleased

    /**
     * Same action as the F3 shortcut: shows the advanced search card.
     */
    private void bVender1ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_bVender1ActionPerformed
        painelPesq();
    }//GEN-LAST:event_bVender1ActionPerformed

    private void bVender1KeyPressed(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_bVender1KeyPressed

    }//GEN-LAST:event_bVender1KeyPressed

    /**
     * Enter on the focused BAIXAR button runs the same write-off as a click.
     */
    private void bBaixarKeyPressed(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_bBaixarKeyPressed
        if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
            baixar();
        }
    }//GEN-LAST:event_bBaixarKeyPressed

    private void bBaixarActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_bBaixarActionPerformed
        baixar();
    }//GEN-LAST:event_bBaixarActionPerformed

    /**
     * Moving focus on Enter also fires txCustoFocusLost, which normalises the typed cost.
     */
    private void txCustoKeyReleased(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_txCustoKeyReleased
        if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
            txCusto.transferFocus();
        }
    }//GEN-LAST:event_txCustoKeyReleased

    private void txCustoActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_txCustoActionPerformed

    }//GEN-LAST:event_txCustoActionPerformed

    /**
     * Parses the edited text after turning commas into dots, so "12,50" becomes 12.50 and is shown
     * again with the ¤ format. Text that doesn't parse, such as an empty field, falls back to
     * custo, the unit cost and not the quantity total.
     */
    private void txCustoFocusLost(java.awt.event.FocusEvent evt) {//GEN-FIRST:event_txCustoFocusLost
        try {
            txCusto.setValue(new BigDecimal(txCusto.getText().replace(",", ".")));
        } catch (Exception e) {
            txCusto.setValue(custo);
        }
    }//GEN-LAST:event_txCustoFocusLost

    /**
     * Shows the value in a form that is easy to edit: the text goes through FabioUtil.tirarCifrao,
     * dots become commas, and everything is selected for overwrite. txCustoFocusLost reverses the
     * comma conversion.
     */
    private void txCustoFocusGained(java.awt.event.FocusEvent evt) {//GEN-FIRST:event_txCustoFocusGained
        txCusto.setText(FabioUtil.tirarCifrao(txCusto.getText()).replace(".", ","));
        txCusto.selectAll();
    }//GEN-LAST:event_txCustoFocusGained

    private void txQuantidadeKeyReleased(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_txQuantidadeKeyReleased
        if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
            txQuantidade.transferFocus();
        }
    }//GEN-LAST:event_txQuantidadeKeyReleased

    /**
     * Enter in the quantity field moves focus on, which fires txQuantidadeFocusLost and recomputes
     * the cost.
     */
    private void txQuantidadeActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_txQuantidadeActionPerformed
        txQuantidade.transferFocus();
    }//GEN-LAST:event_txQuantidadeActionPerformed

    /**
     * Parses the quantity with commas turned into dots. A negative value silently becomes 1. Zero
     * passes, because compareTo == -1 is true only below zero. Text that can't be parsed becomes 1
     * and shows a message. The cost is then recomputed as quantity × custo, for example 3 × 4.20 =
     * 12.60, and this overwrites any cost typed by hand earlier.
     */
    private void txQuantidadeFocusLost(java.awt.event.FocusEvent evt) {//GEN-FIRST:event_txQuantidadeFocusLost
        BigDecimal quantidade = BigDecimal.ONE;
        try {
            quantidade = new BigDecimal(txQuantidade.getText().replace(",", "."));
            if (quantidade.compareTo(BigDecimal.ZERO) == -1) {
                quantidade = BigDecimal.ONE;
            }
        } catch (Exception e) {
            quantidade = BigDecimal.ONE;
            JOptionPane.showMessageDialog(this, "ERRO: Quantidade não pode ser negativo.");
        }
        txQuantidade.setValue(quantidade);
        txCusto.setValue(quantidade.multiply(custo));;
    }//GEN-LAST:event_txQuantidadeFocusLost

    /**
     * Selecting the whole value lets a new number replace it with one keystroke.
     */
    private void txQuantidadeFocusGained(java.awt.event.FocusEvent evt) {//GEN-FIRST:event_txQuantidadeFocusGained
        txQuantidade.setText(txQuantidade.getText());
        txQuantidade.selectAll();
    }//GEN-LAST:event_txQuantidadeFocusGained

    private void bADDActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_bADDActionPerformed
        add();
    }//GEN-LAST:event_bADDActionPerformed

    /**
     * Validates the form and appends it as one table row. It needs a searched product (a non-empty
     * txCodigo) and a LORLANEX class of zero or below. The quantity must not exceed what the lote
     * has available: a lote of 5 refuses 6 but accepts 5. If the available or typed quantity can't
     * be parsed, for example when there is no lote and the field is empty, this check is skipped
     * entirely. On success the form is reset for the next item.
     */
    private boolean add() {
        if (txCodigo.getText().equals("")) {
            JOptionPane.showMessageDialog(this, "Pesquise o Item que pretende dar baixa");
            return false;
        }
        if (!baixaLegadaPermitida(pListaProdPesq.classesngpc)) {
            JOptionPane.showMessageDialog(this, MENSAGEM_CONTROLADO);
            return false;
        }
        BigDecimal quantidadeLoteDisponivel = new BigDecimal("1000000");
        try {
            quantidadeLoteDisponivel = new BigDecimal(txQuantidadeLote.getText().replace(",", "."));
            BigDecimal quant = new BigDecimal(txQuantidade.getText().replace(",", "."));
            if (quant.compareTo(quantidadeLoteDisponivel) == 1) {
                JOptionPane.showMessageDialog(this, "Quantidade insuficiente para o lote selecionado");
                return false;
            }
        } catch (Exception e) {
            //do nothing ok.
        }
        // The same barcode may appear once per lote id. Two lotes of one product are allowed, but
        // the same product twice with no lote is refused, because both rows carry an empty
        // id_lote.
        int y = model.getRowCount();
        for (int i = 0; i < y; i++) {
            String codigo = "" + model.getValueAt(i, 0);
            String lote = "" + model.getValueAt(i, 9);
            if (codigo.equals(txCodigo.getText()) && id_lote.equals(lote)) {
                JOptionPane.showMessageDialog(this, "ERRO: Produto selecionado com o mesmo lote");
                return false;
            }
        }
        // Appends an empty row and fills it by index. The row's index is the new row count minus
        // one.
        model.addRow(new Object[]{});
        int x = model.getRowCount();
        x--;
        model.setValueAt(txCodigo.getText(), x, 0);
        model.setValueAt(txProduto.getText(), x, 1);
        // Quantity and cost are stored as formatted text, such as "2,5" and a currency string.
        // baixar strips and parses these back into numbers.
        model.setValueAt(txQuantidade.getText(), x, 2);
        model.setValueAt(txCusto.getText(), x, 3);
        model.setValueAt(txObs.getText(), x, 4);
        model.setValueAt(txLote.getText(), x, 5);
        model.setValueAt(txValidade.getText(), x, 6);
        model.setValueAt(idProduto, x, 7);
        // The raw class value is stored so that baixar can check it again per row, independently
        // of this add.
        model.setValueAt(pListaProdPesq.classesngpc, x, 8);
        model.setValueAt(id_lote, x, 9);
        reset();
        return true;
    }

    private void bADDKeyPressed(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_bADDKeyPressed
        if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
            add();
        }
    }//GEN-LAST:event_bADDKeyPressed

    /**
     * Disables this window and opens Lote for the selected product, passing setarLote as the
     * callback that receives the chosen lote.
     */
    private void bLoteActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_bLoteActionPerformed
        setEnabled(false);
        new Lote(this, pListaProdPesq.idProduto, this::setarLote);
    }//GEN-LAST:event_bLoteActionPerformed

    /**
     * Callback from Lote: it replaces the shown lote data and id_lote with the chosen lote.
     * Quantity, cost and occurrence are left unchanged, so add compares the quantity against this
     * lote's amount.
     */
    public void setarLote(String quantidade, String Lote, String validade, String idlote) {
        txQuantidadeLote.setText(quantidade);
        txLote.setText(Lote);
        txValidade.setText(validade);
        id_lote = idlote;
    }

    private void bLoteKeyPressed(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_bLoteKeyPressed

    }//GEN-LAST:event_bLoteKeyPressed

    /**
     * Removes the row at the selection index, which jTable1MousePressed sets on the press that
     * opens the popup.
     */
    private void jMenuItem1ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItem1ActionPerformed
        model.removeRow(jTable1.getSelectedRow());
    }//GEN-LAST:event_jMenuItem1ActionPerformed

    private void jTable1MouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_jTable1MouseClicked

    }//GEN-LAST:event_jTable1MouseClicked

    /**
     * Any mouse press, including the right click that opens the popup, selects the cell under the
     * pointer, so Deletar acts on the clicked row. A press outside any cell returns -1 and leaves
     * the selection unchanged.
     */
    private void jTable1MousePressed(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_jTable1MousePressed
        int col = jTable1.columnAtPoint(evt.getPoint());
        int row = jTable1.rowAtPoint(evt.getPoint());
        if (col != -1 && row != -1) {
            jTable1.setColumnSelectionInterval(col, col);
            jTable1.setRowSelectionInterval(row, row);
        }
    }//GEN-LAST:event_jTable1MousePressed

    /**
     * Checks and converts every row before anything runs, building one SQL string with two inserts
     * per row. A bad row therefore throws before codSQLExepion is called, and nothing is sent.
     * With an empty table nothing is sent and no message is shown. On success the user is told and
     * the window closes.
     */
    private void baixar() {
        try (ConexaoBD cx = new ConexaoBD()) {
            String sql = "";
            int row = model.getRowCount();
            for (int i = 0; i < row; i++) {
                // Column 8 holds the LORLANEX class copied at add time. It is parsed again here so a
                // controlled item is refused even if it reached the table. A cell that is not an
                // integer, including a null shown as "null", throws NumberFormatException, and its
                // message is shown.
                int classeLorlanex = Integer.parseInt(String.valueOf(model.getValueAt(i, 8)));
                if (!baixaLegadaPermitida(classeLorlanex)) {
                    throw new IllegalStateException(MENSAGEM_CONTROLADO);
                }
                // A cell of "2,5" becomes "2.5". numeroSql then throws NumberFormatException for
                // anything that isn't a number, which stops the whole batch.
                String quant = numeroSql(("" + model.getValueAt(i, 2)).replace(",", "."));
                // A cell of "R$ 12,60" becomes "R$ 12.60", then " 12.60", then "12.60" once the
                // symbol and spaces are removed, and numeroSql accepts it.
                String custo = numeroSql(("" + model.getValueAt(i, 3)).replace(",", ".").replace("R$", "").replace(" ", ""));
                String idLoteSql = idLoteSql(model.getValueAt(i, 9));
                String idProdutoSql = idProdutoSql(model.getValueAt(i, 7));
                // aspas simples duplicadas para o texto da ocorrencia nao quebrar o SQL
                String relatorio = ("" + model.getValueAt(i, 4)).replace("'", "''");
                // One write-off record per row, with status 1, the row's total cost as prejuizo
                // and the logged-in employee from SessaoAplicacao.
                sql += "insert into tbl_produtovicio (id_produto,quantidade,relatorio,id_funcionario,status,prejuizo)values ("
                        + idProdutoSql + "," + quant + ",'" + relatorio + "',"
                        + SessaoAplicacao.idFuncionario + ",1," + custo + ");";
                // One stock record per row, with the same quantity and the current employee id.
                // The lote id is either digits or null. The stock movement trigger takes the
                // quantity off the product's balance and off the lote, so no other update is needed.
                sql += "insert into tbl_estoque (id_produto,quantidade,funcao, id_func, id_lote)values ("
                        + idProdutoSql + "," + quant + ",2," + SessaoAplicacao.idFuncionario + "," + idLoteSql + ");";
            }

            // SQL is sent only when at least one row was built.
            if (row > 0) {
                cx.codSQLExepion(sql);
                JOptionPane.showMessageDialog(this, "Produto baixado do estoque");
                fechar();
            }
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, e.getMessage());
        }
    }

    /**
     * A class of zero or below is allowed and a positive class is refused: 0 gives true and 2
     * gives false. It is static and package-private, and both add and baixar call it.
     */
    static boolean baixaLegadaPermitida(int classeLorlanex) {
        return classeLorlanex <= 0;
    }

    /**
     * Trims the text and re-prints it through BigDecimal, so only a plain decimal reaches the SQL.
     * For example "1E+3" becomes "1000". Text that isn't a number throws NumberFormatException.
     */
    private static String numeroSql(String valor) {
        return new BigDecimal(valor.trim()).toPlainString();
    }

    /**
     * Accepts only one or more ASCII digits after trimming, so " 42 " gives "42". A null value,
     * signs, decimals and any other text throw IllegalArgumentException.
     */
    private static String idProdutoSql(Object valor) {
        String normalizado = valor == null ? "" : valor.toString().trim();
        if (!normalizado.matches("\\d+")) {
            throw new IllegalArgumentException("Identificador de produto invalido.");
        }
        return normalizado;
    }

    /**
     * null or blank becomes the SQL literal null, for an item with no lote. Digits pass through,
     * so "17" gives "17", and anything else, such as "A1", throws IllegalArgumentException.
     */
    static String idLoteSql(Object valor) {
        String normalizado = valor == null ? "" : valor.toString().trim();
        if (normalizado.isEmpty()) {
            return "null";
        }
        if (!normalizado.matches("\\d+")) {
            throw new IllegalArgumentException("Identificador de lote invalido.");
        }
        return normalizado;
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JLabel F3;
    private javax.swing.JLabel F4;
    private javax.swing.JLabel F5;
    private javax.swing.JLabel F7;
    private javax.swing.JLabel F8;
    private javax.swing.JLabel F9;
    private javax.swing.JButton bADD;
    private javax.swing.JButton bBaixar;
    private javax.swing.JButton bLote;
    private javax.swing.JButton bVender1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jLabel4;
    private javax.swing.JLabel jLabel5;
    private javax.swing.JLabel jLabel6;
    private javax.swing.JLabel jLabel7;
    private javax.swing.JLabel jLabel8;
    private javax.swing.JMenuItem jMenuItem1;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JPanel jPanel4;
    private javax.swing.JPopupMenu jPopupMenu1;
    private javax.swing.JScrollPane jScrollPane2;
    /**
     * Its model is the model field, and rows are deleted through the popup menu.
     */
    private javax.swing.JTable jTable1;
    private javax.swing.JLabel lblCod;
    private javax.swing.JPanel panel;
    private javax.swing.JLabel txCodProduto;
    private javax.swing.JLabel txCodigo;
    /**
     * After a quantity change this holds the row's total cost (quantity × unit cost), not the unit
     * cost. add copies its text into column 3.
     */
    private javax.swing.JFormattedTextField txCusto;
    private javax.swing.JLabel txEstoque;
    private javax.swing.JTextField txLote;
    private javax.swing.JTextField txObs;
    private javax.swing.JLabel txPreco;
    private javax.swing.JLabel txPreco1;
    private javax.swing.JTextField txProd;
    private javax.swing.JLabel txProduto;
    /**
     * Read as text by add for the lote check and for column 2, so the displayed format is what
     * gets stored.
     */
    private javax.swing.JFormattedTextField txQuantidade;
    private javax.swing.JTextField txQuantidadeLote;
    private javax.swing.JTextField txValidade;
    // End of variables declaration//GEN-END:variables
}
