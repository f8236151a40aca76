/*
 * Edits which products are consumed and which are produced for one subproduct group, and stores
 * that composition in tbl_subprodutoitem. The combo box txSub lists the groups from
 * tbl_subproduto, and idsSubProduto maps each shown name back to its id. Choosing a group reloads
 * two tables: rows with status 0 go into the final-product table, and rows with status 1 go into
 * the raw-material/subproduct table. A product found through the txProd search fills the detail
 * labels, and the two add buttons copy it into one of the tables. Saving deletes every item of the
 * group and re-inserts both tables, turning the shown proportion text back into numbers according
 * to the percent/unit mode. That mode and the checkbox are persisted in one inf_versao row, which
 * is read on each load.
 */
package cadastro;

import conexao.ConexaoBD;

import core.model.TemaAplicacao;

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
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.WindowConstants;
import javax.swing.table.DefaultTableModel;

/**
 * Window that edits one group at a time. Its table contents live only in the two
 * DefaultTableModels until salva writes them. The fields porcentagem and go decide how proportions
 * are formatted and parsed, and when a combo box change may reload the tables.
 */
public class SubProduto extends JFrame {
    /**
     * Frame that opened this window; fechar enables it again and gives it focus when this window
     * closes.
     */
    private final JFrame grid;
    /**
     * Search helper whose result hook is overridden in the constructor to copy the found product
     * into the detail labels.
     */
    private final pPesquisa pPesquisa;
    /**
     * Model of tblProdutoFinal; salva writes its rows with status 0. Column 2 holds the proportion
     * as display text and column 3 holds the product id.
     */
    private final DefaultTableModel model;
    /**
     * Product id of the last search result, taken from pListaProdPesq.idProduto; add and add1 copy
     * it into column 3 of the new row.
     */
    private String id_pedido;
    /**
     * Model of tblSubProduto; salva writes its rows with status 1, using the same column layout as
     * model.
     */
    private final DefaultTableModel model1;
    /**
     * Pattern "0.##" shows at most two decimals and drops trailing zeros, using the default
     * locale's decimal separator. For example 25.00 becomes "25" and 0.3333 becomes "0.33" or
     * "0,33"; retornoPorporcao accepts either separator when reading the text back.
     */
    private final DecimalFormat decFormat;
    /**
     * Gate for carregarSalvar. It starts false and becomes true only at the end of
     * carrgarSubProduto, and btGrupo sets it false again while the group window is open. While it
     * is false, action events from txSub (including those fired while the combo box is being
     * refilled) do not reload the tables.
     */
    private boolean go;
    /**
     * 1 means proportions are shown and typed as percentages, 0 means plain units. It is read by
     * proporcao, retornoPorporcao and the two proportion dialogs, and persisted as informacao by
     * salvarOpcoes.
     */
    private int porcentagem = 1;
    /**
     * Maps each group name shown in txSub to its id_subproduto. If two groups share a name, the
     * later row overwrites the earlier one, so both combo entries resolve to the same id.
     */
    private final Map<String, String> idsSubProduto = new HashMap<>();

    /**
     * Order matters: initComponents must create the tables before their models are read, and
     * pPesquisa must exist before any search. carrgarSubProduto then loads the groups, the stored
     * options and the table rows before the window is shown with focus on the search field.
     */
    public SubProduto(JFrame grid) {
        initComponents();
        decFormat = new DecimalFormat("0.##");
        this.grid = grid;
        model = (DefaultTableModel) tblProdutoFinal.getModel();
        model1 = (DefaultTableModel) tblSubProduto.getModel();

        URL url = this.getClass().getResource("/imagens/icone da janela.png");
        Image iconeTitulo = Toolkit.getDefaultToolkit().getImage(url);
        this.setIconImage(iconeTitulo);

        // Opens maximized, replacing the size that pack gave the window in initComponents.
        this.setExtendedState(JFrame.MAXIMIZED_BOTH);

        // initComponents sets DO_NOTHING_ON_CLOSE, so the window's close button works only through
        // this listener, which routes it to fechar and so re-enables the parent frame.
        this.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                fechar();
            }
        });

        // Of the three hooks, only the result hook does work here: it fills the detail labels that
        // add and add1 later read. The focus and scale-code hooks are left empty.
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
        tema();
        carrgarSubProduto();
        // Search field gets focus so a code can be typed at once; pressing Enter there is handled
        // in txProdKeyReleased.
        txProd.requestFocus();
        setVisible(true);
    }

    /**
     * Replaces the design-time colours set in initComponents with the theme colours, so it must
     * run after initComponents. jPanel5 and the option controls on it share the highlight colour,
     * and the three inner panels share the inner colour.
     */
    private void tema() {
        jPanel5.setBackground(TemaAplicacao.corDestaque);
        jCheckBox1.setBackground(TemaAplicacao.corDestaque);
        propPorcentagem.setBackground(TemaAplicacao.corDestaque);
        propUni.setBackground(TemaAplicacao.corDestaque);

        jPanel2.setBackground(TemaAplicacao.corInterno);
        jPanel3.setBackground(TemaAplicacao.corInterno);
        jPanel4.setBackground(TemaAplicacao.corInterno);

    }

    /**
     * Refills the group list, reads the stored options into the checkbox and radio buttons, and
     * then loads the tables for the group that ends up selected. It runs from the constructor,
     * after the group window closes, and after a group is deleted.
     */
    private void carrgarSubProduto() {
        // Both the combo box and the map are cleared first so that repeated calls do not duplicate
        // entries.
        txSub.removeAllItems();
        idsSubProduto.clear();
        ConexaoBD cx = new ConexaoBD();
        cx.codSQL("select * from tbl_subproduto order by sub");
        try {
            while (cx.rs.next()) {
                String sub = cx.rs.getString("sub");
                idsSubProduto.put(sub, cx.rs.getString("id_subproduto"));
                // The first addItem into an empty combo box also selects that item, so after the
                // loop the first group in name order is selected.
                txSub.addItem(sub);
            }
            // Reads the single option row with key 549816: a versao of 1 ticks jCheckBox1, and an
            // informacao of 1 selects percent mode (any other value selects unit mode).
            // porcentagem is kept in step with the radio button that gets selected.
            cx.codSQL("select * from inf_versao where id_versao = 549816");
            if (cx.rs.next()) {
                if (cx.rs.getInt("versao") == 1) {
                    jCheckBox1.setSelected(true);
                } else {
                    jCheckBox1.setSelected(false);
                }
                if (cx.rs.getInt("informacao") == 1) {
                    propPorcentagem.setSelected(true);
                    porcentagem = 1;
                } else {
                    propUni.setSelected(true);
                    porcentagem = 0;
                }
            } else {
                // When the option row does not exist yet, it is created with both values 0 so that
                // later updates in salvarOpcoes have a row to change. The controls keep their
                // current state on this pass.
                cx.codSQL("insert into inf_versao (id_versao, versao, informacao) values (549816, 0, '0')");
            }
        } catch (Exception e) {

        }
        // Closed before carregarTabela, which opens its own connection.
        cx.closeConexao();
        carregarTabela();
        // Set only after the tables are filled, so combo events fired during the refill above do
        // not trigger carregarSalvar on the first load.
        go = true;
    }

    /**
     * Id of the group shown in txSub, or null when the combo box is empty or the name is not in
     * the map. Callers append the result directly into their SQL text.
     */
    private String idSubProdutoSelecionado() {
        return idsSubProduto.get((String) txSub.getSelectedItem());
    }

    /**
     * Disposes this window first, then enables the parent frame and gives it focus so the user can
     * carry on there.
     */
    private void fechar() {
        dispose();
        grid.setEnabled(true);
        grid.requestFocus();
    }

    /**
     * Copies the last search result, read through pListaProdPesq, into the detail labels and
     * id_pedido. A trailing space is appended to the product name, so that text is what add and
     * add1 store in column 1.
     */
    private void preencherDetalheProduto() {
        txProduto.setText(pListaProdPesq.grupProduto + " ");
        txCaracteristica.setText(pListaProdPesq.caracteristica);
        txCodigo1.setText(pListaProdPesq.codProduto);
        txCodBarras.setText(pListaProdPesq.codBarras);
        id_pedido = pListaProdPesq.idProduto;
    }

    /**
     * Creates every control, connects each listener to its handler method, and arranges the panels
     * with GroupLayout. The proportion and delete popups are attached to the two tables, and each
     * option control calls salvandoOpcoes.
     */
    private void initComponents() {

        jPopupMenu1 = new JPopupMenu();
        jMenuItem1 = new JMenuItem();
        jMenuItem2 = new JMenuItem();
        jPopupMenuTabele = new JPopupMenu();
        jproporçao = new JMenuItem();
        jdelete = new JMenuItem();
        jPopupMenuTabele1 = new JPopupMenu();
        jproporçao1 = new JMenuItem();
        jdelete1 = new JMenuItem();
        buttonGroup1 = new ButtonGroup();
        jPanel2 = new JPanel();
        salvar = new JButton();
        jPanel3 = new JPanel();
        jScrollPane1 = new JScrollPane();
        tblProdutoFinal = new JTable();
        addProdFinal = new JButton();
        jPanel4 = new JPanel();
        jScrollPane2 = new JScrollPane();
        tblSubProduto = new JTable();
        addSubProd = new JButton();
        jPanel5 = new JPanel();
        btGrupo = new JButton();
        txSub = new JComboBox<>();
        lblCod = new JLabel();
        txProd = new JTextField();
        F1 = new JLabel();
        txCodigo1 = new JLabel();
        F2 = new JLabel();
        txCodBarras = new JLabel();
        txCaracteristica = new JLabel();
        txProduto = new JLabel();
        F3 = new JLabel();
        jCheckBox1 = new JCheckBox();
        propPorcentagem = new JRadioButton();
        propUni = new JRadioButton();

        jMenuItem1.setText("Alterar");
        jMenuItem1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jMenuItem1ActionPerformed(evt);
            }
        });
        jPopupMenu1.add(jMenuItem1);

        jMenuItem2.setText("Deletar");
        jMenuItem2.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jMenuItem2ActionPerformed(evt);
            }
        });
        jPopupMenu1.add(jMenuItem2);

        // Proportion entry for the selected row of tblProdutoFinal; the matching item jproporçao1
        // serves tblSubProduto.
        jproporçao.setText("Proporção");
        jproporçao.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jproporçaoActionPerformed(evt);
            }
        });
        jPopupMenuTabele.add(jproporçao);

        jdelete.setText("Deletar");
        jdelete.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jdeleteActionPerformed(evt);
            }
        });
        jPopupMenuTabele.add(jdelete);

        jproporçao1.setText("Proporção");
        jproporçao1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jproporçao1ActionPerformed(evt);
            }
        });
        jPopupMenuTabele1.add(jproporçao1);

        jdelete1.setText("Deletar");
        jdelete1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jdelete1ActionPerformed(evt);
            }
        });
        jPopupMenuTabele1.add(jdelete1);

        // Closing is handled by the window listener registered in the constructor instead of by
        // the frame itself.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle("SubProduto em Produto Final");
        setBackground(new Color(204, 204, 204));

        jPanel2.setBackground(new Color(153, 255, 255));
        jPanel2.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));

        salvar.setFont(new Font("Tahoma", 1, 11)); // NOI18N
        salvar.setIcon(new ImageIcon(getClass().getResource("/imagens/salvar.png"))); // NOI18N
        salvar.setText("SALVAR CONFIGURAÇÃO");
        salvar.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                salvarActionPerformed(evt);
            }
        });
        salvar.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent evt) {
                salvarKeyPressed(evt);
            }
        });

        jPanel3.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Produto Final (Entrada)"));

        // Every column is read-only, so proportions can change only through the popup dialog.
        // Column 3 holds the product id that salva writes as id_produto.
        tblProdutoFinal.setModel(new DefaultTableModel(
                new Object[][]{

                },
                new String[]{
                        "Código Barras", "Produto", "Proporção", "id_produto"
                }) {
            boolean[] canEdit = new boolean[]{
                    false, false, false, false
            };

            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return canEdit[columnIndex];
            }
        });
        // The popup opens on the table's platform popup trigger; tblProdutoFinalMousePressed
        // selects the row under the pointer first, so the popup actions act on that row.
        tblProdutoFinal.setComponentPopupMenu(jPopupMenuTabele);
        tblProdutoFinal.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent evt) {
                tblProdutoFinalMousePressed(evt);
            }
        });
        jScrollPane1.setViewportView(tblProdutoFinal);

        addProdFinal.setFont(new Font("Tahoma", 1, 11)); // NOI18N
        addProdFinal.setIcon(new ImageIcon(getClass().getResource("/imagens/fim.png"))); // NOI18N
        addProdFinal.setText("ADD PRODUTO SELECIONADO AQUI");
        addProdFinal.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                addProdFinalActionPerformed(evt);
            }
        });
        addProdFinal.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent evt) {
                addProdFinalKeyPressed(evt);
            }
        });

        GroupLayout jPanel3Layout = new GroupLayout(jPanel3);
        jPanel3.setLayout(jPanel3Layout);
        jPanel3Layout.setHorizontalGroup(
                jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(jPanel3Layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addComponent(addProdFinal, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .addComponent(jScrollPane1))
                                .addContainerGap())
        );
        jPanel3Layout.setVerticalGroup(
                jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(GroupLayout.Alignment.TRAILING, jPanel3Layout.createSequentialGroup()
                                .addComponent(addProdFinal)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)
                                .addContainerGap())
        );

        jPanel4.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Matéria Prima ou subProduto"));

        // Same four read-only columns as tblProdutoFinal, but these rows are saved with status 1.
        tblSubProduto.setModel(new DefaultTableModel(
                new Object[][]{

                },
                new String[]{
                        "Código Barras", "Produto", "Proporção", "id_produto"
                }) {
            boolean[] canEdit = new boolean[]{
                    false, false, false, false
            };

            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return canEdit[columnIndex];
            }
        });
        tblSubProduto.setComponentPopupMenu(jPopupMenuTabele1);
        tblSubProduto.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent evt) {
                tblSubProdutoMousePressed(evt);
            }
        });
        jScrollPane2.setViewportView(tblSubProduto);

        addSubProd.setFont(new Font("Tahoma", 1, 11)); // NOI18N
        addSubProd.setIcon(new ImageIcon(getClass().getResource("/imagens/fim.png"))); // NOI18N
        addSubProd.setText("ADD PRODUTO SELECIONADO AQUI");
        addSubProd.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                addSubProdActionPerformed(evt);
            }
        });
        addSubProd.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent evt) {
                addSubProdKeyPressed(evt);
            }
        });

        GroupLayout jPanel4Layout = new GroupLayout(jPanel4);
        jPanel4.setLayout(jPanel4Layout);
        jPanel4Layout.setHorizontalGroup(
                jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(jPanel4Layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addComponent(addSubProd, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .addComponent(jScrollPane2))
                                .addContainerGap())
        );
        jPanel4Layout.setVerticalGroup(
                jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(GroupLayout.Alignment.TRAILING, jPanel4Layout.createSequentialGroup()
                                .addComponent(addSubProd)
                                .addGap(18, 18, 18)
                                .addComponent(jScrollPane2, GroupLayout.DEFAULT_SIZE, 445, Short.MAX_VALUE)
                                .addContainerGap())
        );

        // The subproduct panel sits on the left and the final-product panel on the right, with
        // equal stretch between them and the save button centred below both.
        GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
                jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(jPanel2Layout.createSequentialGroup()
                                .addGap(81, 81, 81)
                                .addComponent(jPanel4, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addGap(79, 79, 79)
                                .addComponent(jPanel3, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addGap(81, 81, 81))
                        .addGroup(GroupLayout.Alignment.TRAILING, jPanel2Layout.createSequentialGroup()
                                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addComponent(salvar, GroupLayout.PREFERRED_SIZE, 241, GroupLayout.PREFERRED_SIZE)
                                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        jPanel2Layout.setVerticalGroup(
                jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(GroupLayout.Alignment.TRAILING, jPanel2Layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addComponent(jPanel4, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .addComponent(jPanel3, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(salvar)
                                .addContainerGap())
        );

        jPanel4.getAccessibleContext().setAccessibleName("Matéria Prima ou subProduto (Saída)");
        jPanel4.getAccessibleContext().setAccessibleDescription("");

        jPanel5.setBackground(new Color(153, 153, 153));
        jPanel5.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));

        btGrupo.setFont(new Font("Tahoma", 1, 11)); // NOI18N
        btGrupo.setText("GRUPO");
        btGrupo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btGrupoActionPerformed(evt);
            }
        });
        btGrupo.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent evt) {
                btGrupoKeyPressed(evt);
            }
        });

        // Changing the group reloads both tables through carregarSalvar, but only while go is
        // true.
        txSub.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                txSubActionPerformed(evt);
            }
        });
        txSub.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent evt) {
                txSubKeyPressed(evt);
            }
        });

        lblCod.setFont(new Font("Tahoma", 1, 12)); // NOI18N
        lblCod.setForeground(new Color(240, 240, 240));
        lblCod.setText("Pesquisa/Código");

        txProd.setFont(new Font("Tahoma", 1, 16)); // NOI18N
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
        // Enter is acted on at key release, in txProdKeyReleased; the key-pressed handler is
        // empty.
        txProd.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent evt) {
                txProdKeyPressed(evt);
            }

            public void keyReleased(KeyEvent evt) {
                txProdKeyReleased(evt);
            }
        });

        F1.setFont(new Font("Tahoma", 1, 11)); // NOI18N
        F1.setForeground(new Color(240, 240, 240));
        F1.setText("CÓD PRODUTO: ");

        txCodigo1.setFont(new Font("Tahoma", 0, 12)); // NOI18N
        txCodigo1.setForeground(new Color(240, 240, 240));
        txCodigo1.setText(".");

        F2.setFont(new Font("Tahoma", 1, 11)); // NOI18N
        F2.setForeground(new Color(240, 240, 240));
        F2.setText("CÓD BARRAS:");

        txCodBarras.setFont(new Font("Tahoma", 0, 12)); // NOI18N
        txCodBarras.setForeground(new Color(240, 240, 240));
        txCodBarras.setText(".");

        txCaracteristica.setFont(new Font("Tahoma", 3, 11)); // NOI18N
        txCaracteristica.setForeground(new Color(240, 240, 240));
        txCaracteristica.setText(".");

        txProduto.setFont(new Font("Tahoma", 1, 14)); // NOI18N
        txProduto.setForeground(new Color(240, 240, 240));
        txProduto.setText("PRODUTO");

        F3.setFont(new Font("Tahoma", 1, 11)); // NOI18N
        F3.setForeground(new Color(240, 240, 240));
        F3.setText("CARACT");

        // Its state is stored as versao in the option row; each click saves it immediately through
        // salvandoOpcoes.
        jCheckBox1.setForeground(new Color(204, 204, 204));
        jCheckBox1.setText("Executar convenções dos produtos automáticamente");
        jCheckBox1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jCheckBox1ActionPerformed(evt);
            }
        });

        // Both radio buttons share buttonGroup1, so exactly one mode is selected. Percent is
        // selected at design time, matching the initial porcentagem of 1.
        buttonGroup1.add(propPorcentagem);
        propPorcentagem.setForeground(new Color(204, 204, 204));
        propPorcentagem.setSelected(true);
        propPorcentagem.setText("Proporção em porcentagem");
        propPorcentagem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                propPorcentagemActionPerformed(evt);
            }
        });

        buttonGroup1.add(propUni);
        propUni.setForeground(new Color(204, 204, 204));
        propUni.setText("Proporção em unidade");
        propUni.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                propUniActionPerformed(evt);
            }
        });

        GroupLayout jPanel5Layout = new GroupLayout(jPanel5);
        jPanel5.setLayout(jPanel5Layout);
        jPanel5Layout.setHorizontalGroup(
                jPanel5Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(jPanel5Layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(jPanel5Layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                                        .addComponent(lblCod)
                                        .addComponent(txProd)
                                        .addGroup(jPanel5Layout.createSequentialGroup()
                                                .addComponent(btGrupo, GroupLayout.PREFERRED_SIZE, 117, GroupLayout.PREFERRED_SIZE)
                                                .addGap(18, 18, 18)
                                                .addGroup(jPanel5Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                        .addGroup(jPanel5Layout.createSequentialGroup()
                                                                .addComponent(propPorcentagem)
                                                                .addGap(18, 18, 18)
                                                                .addComponent(propUni))
                                                        .addGroup(jPanel5Layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                                                                .addComponent(jCheckBox1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                                .addComponent(txSub, 0, 343, Short.MAX_VALUE)))))
                                .addGap(50, 50, 50)
                                .addGroup(jPanel5Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addGroup(jPanel5Layout.createSequentialGroup()
                                                .addComponent(F1)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                .addComponent(txCodigo1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                                        .addComponent(txProduto, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .addGroup(jPanel5Layout.createSequentialGroup()
                                                .addGroup(jPanel5Layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                                                        .addComponent(F2)
                                                        .addComponent(F3, GroupLayout.DEFAULT_SIZE, 87, Short.MAX_VALUE))
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                .addGroup(jPanel5Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                        .addComponent(txCaracteristica, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                        .addComponent(txCodBarras, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))))
                                .addContainerGap())
        );
        jPanel5Layout.setVerticalGroup(
                jPanel5Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(jPanel5Layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(jPanel5Layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                                        .addGroup(jPanel5Layout.createSequentialGroup()
                                                .addComponent(txProduto)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                .addGroup(jPanel5Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                                        .addComponent(txCaracteristica)
                                                        .addComponent(F3))
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                .addGroup(jPanel5Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                                        .addComponent(F2)
                                                        .addComponent(txCodBarras))
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                .addGroup(jPanel5Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                                        .addComponent(F1)
                                                        .addComponent(txCodigo1)))
                                        .addGroup(jPanel5Layout.createSequentialGroup()
                                                .addComponent(lblCod)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                .addComponent(txProd, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                .addGroup(jPanel5Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                                        .addComponent(btGrupo)
                                                        .addComponent(txSub, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                .addComponent(jCheckBox1)))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(jPanel5Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(propPorcentagem)
                                        .addComponent(propUni))
                                .addContainerGap(11, Short.MAX_VALUE))
        );

        // The option panel keeps its preferred height at the top, and the panel with the two
        // tables takes the remaining height.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(jPanel2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jPanel5, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addComponent(jPanel5, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(jPanel2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addGap(0, 0, 0))
        );

        pack();
    }

    private void addProdFinalActionPerformed(ActionEvent evt) {
        add();
    }

    /**
     * Adds the searched product to the final-product table only when the barcode label holds
     * exactly 13 characters. After each add the labels are reset to "." (length 1), so a second
     * click without a new search shows the message instead of adding. The new row's proportion is
     * "---", which retornoPorporcao cannot parse, so an unedited row is saved as 1; in percent
     * mode that later displays as "100%". Nothing checks for duplicate products.
     */
    private void add() {
        if (txCodBarras.getText().length() == 13) {
            int linha = model.getRowCount();
            model.addRow(new Object[]{});
            model.setValueAt(txCodBarras.getText(), linha, 0);
            model.setValueAt(txProduto.getText(), linha, 1);
            model.setValueAt("---", linha, 2);
            model.setValueAt(this.id_pedido, linha, 3);

            txProduto.setText("PRODUTO");
            txCaracteristica.setText(".");
            txCodBarras.setText(".");
            txCodigo1.setText(".");

        } else {
            JOptionPane.showMessageDialog(this, "Pesquise o produto que deseja add");
        }
    }

    /**
     * Same steps as add, but the row goes into the subproduct table model1.
     */
    private void add1() {
        if (txCodBarras.getText().length() == 13) {
            int linha = model1.getRowCount();
            model1.addRow(new Object[]{});
            model1.setValueAt(txCodBarras.getText(), linha, 0);
            model1.setValueAt(txProduto.getText(), linha, 1);
            model1.setValueAt("---", linha, 2);
            model1.setValueAt(this.id_pedido, linha, 3);

            txProduto.setText("PRODUTO");
            txCaracteristica.setText(".");
            txCodBarras.setText(".");
            txCodigo1.setText(".");

        } else {
            JOptionPane.showMessageDialog(this, "Pesquise o produto que deseja add");
        }
    }

    /**
     * Key code 10 is KeyEvent.VK_ENTER, so Enter on the focused button adds just like a click.
     */
    private void addProdFinalKeyPressed(KeyEvent evt) {
        if (evt.getKeyCode() == 10) {
            add();
        }
    }

    /**
     * Turns go off and disables this window before opening the group editor. The override runs
     * carrgarSubProduto when that editor closes, which refills the group list and sets go back to
     * true.
     */
    private void btGrupoActionPerformed(ActionEvent evt) {
        go = false;
        this.setEnabled(false);
        new Grupo(this) {
            @Override
            public void execultarAoFechar() {
                carrgarSubProduto();
            }
        };
    }

    /**
     * Formats the proporcao column of the current result row in the current mode. In percent mode
     * 0.125 is multiplied by 100 to 12.500, which formats as "12.5%" (or "12,5%" depending on the
     * locale); in unit mode 2.50 becomes "2.5". A NULL proporcao throws, which ends the caller's
     * read loop at that row.
     */
    private String proporcao(ConexaoBD cx) throws SQLException {
        if (porcentagem == 1) {
            return decFormat.format(cx.rs.getBigDecimal("proporcao").multiply(new BigDecimal("100"))) + "%";
        } else {
            return decFormat.format(cx.rs.getBigDecimal("proporcao"));
        }

    }

    /**
     * Clears both tables and fills them from tbl_subprodutoitem joined with tbl_produto for the
     * selected group: status 0 rows go to model and status 1 rows go to model1. Both queries use
     * one connection. An exception is printed and ends only the loop it occurs in.
     */
    private void carregarTabela() {
        int linha = model.getRowCount();

        // Row 0 is removed linha times because each removal shifts the remaining rows up; removing
        // by ascending index would skip rows.
        for (int i = 0; i < linha; i++) {
            model.removeRow(0);
        }
        ConexaoBD cx = new ConexaoBD();
        String grupo = idSubProdutoSelecionado();
        cx.codSQL("select codigobarra, grupoproduto, proporcao, tbl_subprodutoitem.id_produto as id from tbl_subprodutoitem inner join tbl_produto on tbl_produto.id_produto = tbl_subprodutoitem.id_produto where id_subproduto = " + grupo + " and status = 0");

        try {
            // linha is reused as the index of the row just appended, since addRow places it at the
            // end of a table that started empty.
            linha = 0;
            while (cx.rs.next()) {
                model.addRow(new Object[]{});
                model.setValueAt(cx.rs.getString("codigobarra"), linha, 0);
                model.setValueAt(cx.rs.getString("grupoproduto"), linha, 1);
                model.setValueAt(proporcao(cx), linha, 2);
                model.setValueAt(cx.rs.getString("id"), linha, 3);
                linha++;
            }
        } catch (Exception e) {
            System.err.println(e);
        }

        linha = model1.getRowCount();

        for (int i = 0; i < linha; i++) {
            model1.removeRow(0);
        }

        // The second query runs on the same connection, and its rows are read from cx.rs exactly
        // as in the first loop.
        cx.codSQL("select codigobarra, grupoproduto, proporcao, tbl_subprodutoitem.id_produto as id from tbl_subprodutoitem inner join tbl_produto on tbl_produto.id_produto = tbl_subprodutoitem.id_produto where id_subproduto = " + grupo + " and status = 1");

        linha = 0;

        try {
            while (cx.rs.next()) {
                model1.addRow(new Object[]{});
                model1.setValueAt(cx.rs.getString("codigobarra"), linha, 0);
                model1.setValueAt(cx.rs.getString("grupoproduto"), linha, 1);
                model1.setValueAt(proporcao(cx), linha, 2);
                model1.setValueAt(cx.rs.getString("id"), linha, 3);
                linha++;
            }

        } catch (Exception e) {
            System.err.println(e);
        }
        cx.closeConexao();
    }


    private void btGrupoKeyPressed(KeyEvent evt) {

    }

    /**
     * Needs at least one row in each table, then checks that the selected group still exists. It
     * deletes all of the group's items and inserts one row per table row, with status 0 for final
     * products and status 1 for subproducts. The options are then saved on the same connection. It
     * returns true only after every step succeeds; any exception is shown and returns false.
     */
    private boolean salva() {
        int x = model.getRowCount();

        if (x == 0) {
            JOptionPane.showMessageDialog(this, "Informe qual o produto final (Entrada)");
            return false;
        }

        x = model1.getRowCount();
        if (x == 0) {
            JOptionPane.showMessageDialog(this, "Informe qual a materia prima ou subProduto");
            return false;
        }

        // x was reused for the subproduct count above, so it is reset to the final-product count
        // before the first insert loop.
        x = model.getRowCount();

        boolean salvo = false;
        try (ConexaoBD cx = new ConexaoBD();) {

            cx.codSQL("select * from tbl_subproduto where  id_subproduto = " + idSubProdutoSelecionado());
            if (cx.rs.next()) {

                // The id used for the delete and inserts comes from the row just read, not from
                // the map.
                String s = cx.rs.getString("id_subproduto");
                // Deleting before the inserts makes the saved item set match the two tables
                // exactly, including rows removed with the popup.
                cx.codSQLExepion("delete from tbl_subprodutoitem where id_subproduto = " + s);
                for (int i = 0; i < x; i++) {

                    // The shown proportion text is converted back to a number, using the current
                    // porcentagem, before it goes into the SQL.
                    String var = (String) model.getValueAt(i, 2);
                    BigDecimal porpo = retornoPorporcao(var);
                    cx.codSQLExepion("insert into tbl_subprodutoitem (id_subproduto, id_produto, proporcao, status) values (" + s + "," + model.getValueAt(i, 3) + "," + porpo + ",0)");

                }
                x = model1.getRowCount();
                for (int i = 0; i < x; i++) {
                    String var = (String) model1.getValueAt(i, 2);
                    BigDecimal porpo = retornoPorporcao(var);
                    cx.codSQLExepion("insert into tbl_subprodutoitem (id_subproduto, id_produto, proporcao, status) values (" + s + "," + model1.getValueAt(i, 3) + "," + porpo + ",1)");
                }
                salvarOpcoes(cx);
                salvo = true;
            }
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, "Erro ao salvar: " + e.getMessage());
            return false;
        }

        // salvo stays false when no tbl_subproduto row matched, for example when the combo box is
        // empty or the group was deleted.
        if (!salvo) {
            JOptionPane.showMessageDialog(this, "Selecione um grupo válido");
            return false;
        }

        JOptionPane.showMessageDialog(this, "Configuração Salva");
        return true;
    }

    /**
     * Turns a shown proportion back into the stored number, falling back to 1 when parsing fails.
     * In percent mode "12,5%" becomes "12.5", which divided by 100 gives 0.125; the division by
     * 100 always terminates, so it needs no MathContext. In unit mode "2,5" becomes 2.5, while
     * text such as "---" or a leftover "25%" stays at 1.
     */
    private BigDecimal retornoPorporcao(String var) {
        BigDecimal porpo = BigDecimal.ONE;
        if (porcentagem == 1) {
            try {
                porpo = new BigDecimal(var.replace(",", ".").replace("%", ""));
                porpo = porpo.divide(new BigDecimal("100"));
            } catch (Exception e) {
            }

        } else {
            try {
                porpo = new BigDecimal(var.replace(",", "."));
            } catch (Exception e) {
            }
        }
        return porpo;
    }

    /**
     * The result of salva is ignored; salva has already shown its own message for each outcome.
     */
    private void salvarConfiguracao() {
        salva();
    }

    private void salvarActionPerformed(ActionEvent evt) {
        salvarConfiguracao();
    }

    /**
     * Enter (key code 10) on the save button saves, the same as a click.
     */
    private void salvarKeyPressed(KeyEvent evt) {
        if (evt.getKeyCode() == 10) {
            salvarConfiguracao();
        }
    }

    private void jMenuItem1ActionPerformed(ActionEvent evt) {

    }

    /**
     * Deletes the selected group's tbl_subproduto row and reloads the group list and tables. Its
     * items in tbl_subprodutoitem are not touched here.
     */
    private void jMenuItem2ActionPerformed(ActionEvent evt) {
        ConexaoBD cx = new ConexaoBD();
        cx.codSQL("delete from tbl_subproduto where id_subproduto = " + idSubProdutoSelecionado());
        cx.closeConexao();
        carrgarSubProduto();
    }

    /**
     * Asks for a value and writes it, in the current mode's format, into column 2 of the selected
     * final-product row. Input "12.50%" is read as 12.50 and stored as "12,50%", keeping the typed
     * scale. Cancelling the dialog (null text), non-numeric text, or having no selected row (index
     * -1) all end in the catch and its message.
     */
    private void jproporçaoActionPerformed(ActionEvent evt) {
        try {
            if (porcentagem == 1) {
                String x = JOptionPane.showInputDialog(this, "Informe o porcentual do subbroduto");
                BigDecimal y = new BigDecimal(x.replace("%", "").replace(",", "."));
                x = "" + y;
                model.setValueAt(x.replace(".", ",") + "%", tblProdutoFinal.getSelectedRow(), 2);
            } else {
                String x = JOptionPane.showInputDialog(this, "Informe a proporção do subbroduto");
                BigDecimal y = new BigDecimal(x.replace("%", "").replace(",", "."));

                x = "" + y;
                model.setValueAt(x.replace(".", ","), tblProdutoFinal.getSelectedRow(), 2);
            }

        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, "Digite apenas número");
        }

    }

    /**
     * On any mouse button, selects the cell under the pointer so the popup's proportion and delete
     * actions use that row. rowAtPoint returns -1 below the last row, and then the selection is
     * left unchanged.
     */
    private void tblProdutoFinalMousePressed(MouseEvent evt) {
        int col = tblProdutoFinal.columnAtPoint(evt.getPoint());
        int row = tblProdutoFinal.rowAtPoint(evt.getPoint());
        if (col != -1 && row != -1) {
            tblProdutoFinal.setColumnSelectionInterval(col, col);
            tblProdutoFinal.setRowSelectionInterval(row, row);
        }
    }

    private void txSubActionPerformed(ActionEvent evt) {
        carregarSalvar();
    }

    /**
     * Reloads both tables for the current group while go is true, then puts the remembered combo
     * selection back.
     */
    private void carregarSalvar() {
        if (go) {
            Object ob = this.txSub.getSelectedItem();
            carregarTabela();
            this.txSub.setSelectedItem(ob);
        }
    }

    /**
     * Removes the row only from the table; the database changes when salva rewrites the group.
     */
    private void jdeleteActionPerformed(ActionEvent evt) {
        model.removeRow(tblProdutoFinal.getSelectedRow());
    }

    /**
     * Same row selection on press as tblProdutoFinalMousePressed, for the subproduct table.
     */
    private void tblSubProdutoMousePressed(MouseEvent evt) {
        int col = tblSubProduto.columnAtPoint(evt.getPoint());
        int row = tblSubProduto.rowAtPoint(evt.getPoint());
        if (col != -1 && row != -1) {
            tblSubProduto.setColumnSelectionInterval(col, col);
            tblSubProduto.setRowSelectionInterval(row, row);
        }
    }

    private void addSubProdActionPerformed(ActionEvent evt) {
        add1();
    }

    /**
     * Left empty, so Enter on addSubProd does not add; only a click does.
     */
    private void addSubProdKeyPressed(KeyEvent evt) {

    }

    /**
     * Same input and conversion as jproporçaoActionPerformed, written into the selected row of
     * tblSubProduto.
     */
    private void jproporçao1ActionPerformed(ActionEvent evt) {
        try {
            if (porcentagem == 1) {
                String x = JOptionPane.showInputDialog(this, "Informe o porcentual do subbroduto");
                BigDecimal y = new BigDecimal(x.replace("%", "").replace(",", "."));
                x = "" + y;
                model1.setValueAt(x.replace(".", ",") + "%", tblSubProduto.getSelectedRow(), 2);
            } else {
                String x = JOptionPane.showInputDialog(this, "Informe a proporção do subbroduto");
                BigDecimal y = new BigDecimal(x.replace("%", "").replace(",", "."));
                x = "" + y;
                model1.setValueAt(x.replace(".", ","), tblSubProduto.getSelectedRow(), 2);
            }

        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, "Digite apenas número");
        }

    }

    /**
     * Table-only removal from the subproduct list; it is persisted by the next salva.
     */
    private void jdelete1ActionPerformed(ActionEvent evt) {
        model1.removeRow(tblSubProduto.getSelectedRow());
    }

    /**
     * Enter (key code 10) moves focus from the group list to the next component.
     */
    private void txSubKeyPressed(KeyEvent evt) {
        if (evt.getKeyCode() == 10) {
            txSub.transferFocus();
        }
    }

    private void txProdFocusGained(FocusEvent evt) {

    }

    private void txProdActionPerformed(ActionEvent evt) {
    }

    private void txProdKeyPressed(KeyEvent evt) {

    }

    /**
     * On Enter, non-empty text is passed to pPesquisa as the search text; the result then arrives
     * through the overridden hook. Empty text just keeps the focus in the field.
     */
    private void txProdKeyReleased(KeyEvent evt) {
        if (evt.getKeyCode() == 10) {
            if (!txProd.getText().equals("")) {
                pPesquisa.setTextoPesq(txProd.getText());
            } else {
                txProd.requestFocus();
            }
        }
    }

    /**
     * Takes the mode from the radio buttons, stores it together with the checkbox state, and
     * reloads both tables so the proportions are shown in the new format. The reload replaces any
     * table rows that have not been saved. Both the radio buttons and the checkbox call this
     * method.
     */
    private void salvandoOpcoes() {
        try (ConexaoBD cx = new ConexaoBD()) {
            if (propPorcentagem.isSelected()) {
                porcentagem = 1;
            } else {
                porcentagem = 0;
            }
            salvarOpcoes(cx);
            carregarSalvar();
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, e.getMessage());
        }

    }

    private void propPorcentagemActionPerformed(ActionEvent evt) {
        salvandoOpcoes();

    }

    private void propUniActionPerformed(ActionEvent evt) {
        salvandoOpcoes();

    }

    private void jCheckBox1ActionPerformed(ActionEvent evt) {
        salvandoOpcoes();
    }

    /**
     * Writes the checkbox as versao (1 or 0) and porcentagem as the quoted informacao into the
     * option row with key 549816. It only updates, relying on carrgarSubProduto having inserted
     * that row. The caller owns cx and closes it.
     */
    private void salvarOpcoes(ConexaoBD cx) {
        int versao = 0;
        if (jCheckBox1.isSelected()) {
            versao = 1;
        }
        cx.codSQL("update inf_versao set versao = " + versao + ", informacao = '" + porcentagem + "'  where id_versao = 549816");
    }


    private JLabel F1;
    private JLabel F2;
    private JLabel F3;
    private JButton addProdFinal;
    private JButton addSubProd;
    private JButton btGrupo;
    private ButtonGroup buttonGroup1;
    private JCheckBox jCheckBox1;
    private JMenuItem jMenuItem1;
    private JMenuItem jMenuItem2;
    private JPanel jPanel2;
    private JPanel jPanel3;
    private JPanel jPanel4;
    private JPanel jPanel5;
    private JPopupMenu jPopupMenu1;
    private JPopupMenu jPopupMenuTabele;
    private JPopupMenu jPopupMenuTabele1;
    private JScrollPane jScrollPane1;
    private JScrollPane jScrollPane2;
    private JMenuItem jdelete;
    private JMenuItem jdelete1;
    private JMenuItem jproporçao;
    private JMenuItem jproporçao1;
    private JLabel lblCod;
    private JRadioButton propPorcentagem;
    private JRadioButton propUni;
    private JButton salvar;
    private JTable tblProdutoFinal;
    private JTable tblSubProduto;
    private JLabel txCaracteristica;
    /**
     * Holds "." until a search fills it; add and add1 accept only when its text has 13 characters.
     */
    private JLabel txCodBarras;
    private JLabel txCodigo1;
    private JTextField txProd;
    private JLabel txProduto;
    /**
     * Lists group names in name order; idsSubProduto resolves the selected name to its id.
     */
    private JComboBox<String> txSub;

}
