/*
 * Builds a SPED text file for a chosen date range in a Swing window, shows it, and lets the user
 * export it or store it in the sped table. A click on the load button runs validarDatas, which
 * writes the range into the static date fields. It then runs carregarInf, which fills the static
 * listNF map with incoming notes, outgoing NF-e and NFC-e from the database and joins the text of
 * every block object. setDefault then clears listNF and the other shared counters, so that state
 * holds data only while the block text is being built. Saving either inserts a new sped row or
 * overwrites an unvalidated row whose period overlaps the new one.
 */
package financeiro.sped;

import norvotor.ui.metodos.Datas;
import norvotor.ui.metodos.IconWindows;

import conexao.ConexaoBD;

import financeiro.FinanceiroContext;
import financeiro.sped.blocos.Bloco0;
import financeiro.sped.blocos.Bloco1;
import financeiro.sped.blocos.Bloco9;
import financeiro.sped.blocos.BlocoB;
import financeiro.sped.blocos.BlocoC001a165;
import financeiro.sped.blocos.BlocoC170a197;
import financeiro.sped.blocos.BlocoC300a495;
import financeiro.sped.blocos.BlocoC500a990;
import financeiro.sped.blocos.BlocoD;
import financeiro.sped.blocos.BlocoE;
import financeiro.sped.blocos.BlocoG;
import financeiro.sped.blocos.BlocoH;
import financeiro.sped.blocos.BlocoK;
import financeiro.sped.objeto.NotaFiscal;
import financeiro.sped.objeto.Participante;
import financeiro.sped.objeto.Produto;
import financeiro.sped.util.FuncaoSped;
import financeiro.sped.xml.LeituraXMLNF;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;

/**
 * Window that drives SPED generation: it holds one instance of each block object, the shared
 * static state those blocks are built from, and the date choosers that bound every query. The
 * constructor sets default dates from the last saved period. The load button builds the text and
 * enables export and save.
 */
public class GerarSped extends JFrame {

    /**
     * Block objects are created once per window and reused on every generation; the buttons show
     * them with setVisible and carregarInf reads their text with getInfSalvas.
     */
    private final Bloco0 bloco0 = new Bloco0();
    private final BlocoB blocoB = new BlocoB();
    private final BlocoC001a165 blocoC100 = new BlocoC001a165();
    private final BlocoC170a197 blocoC170 = new BlocoC170a197();
    private final BlocoC300a495 blocoC300 = new BlocoC300a495();
    private final BlocoC500a990 blocoC500 = new BlocoC500a990();
    private final BlocoD blocoD = new BlocoD();
    private final BlocoE blocoE = new BlocoE();
    private final BlocoG blocoG = new BlocoG();
    private final BlocoH blocoH = new BlocoH();
    private final BlocoK blocoK = new BlocoK();
    private final Bloco1 bloco1 = new Bloco1();
    private final Bloco9 bloco9 = new Bloco9();

    /**
     * Public static line counter; this class only resets it to zero in setDefault, after each
     * generation.
     */
    public static int qtdLinhaBlC = 0;
    /**
     * Next key for listNF; starts at 1 and grows by one after each put, across all three loaders.
     * Entries are therefore numbered in load order: incoming notes first, then outgoing NF-e, then
     * NFC-e. setDefault puts it back to 1.
     */
    private int countNF = 1;
    /**
     * Static map of every note loaded for the current range, keyed by countNF. carregarNfs fills
     * it and setDefault clears it right after the text is built, so it is empty between
     * generations.
     */
    public static HashMap<Integer,NotaFiscal> listNF = new HashMap<>();
    /**
     * Start and end of the range as database timestamps, made by Datas.dataHoraInicial and
     * Datas.dataHoraFinal in setDates; used as the bounds of every note query and written to the
     * sped row on save.
     */
    public static Timestamp dtInicialBD;
    public static Timestamp dtFinalBD;
    /**
     * Same range as eight-digit day-month-year strings with no separators, set together with the
     * timestamps in setDates.
     */
    public static String sDtInicial;
    public static String sDtFinal;

    /**
     * initComponents must run first because tema and setDateDefault touch the widgets it creates.
     * setDateDefault queries the sped table, so the window opens with dates already filled, and it
     * is made visible only at the end. The closing listener disposes the frame, which is the same
     * effect as the DISPOSE_ON_CLOSE set in initComponents.
     */
    public GerarSped() {
        initComponents();
        this.setLocationRelativeTo(FinanceiroContext.jMenuPrincipal);
        this.setExtendedState(JFrame.MAXIMIZED_BOTH);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                GerarSped.this.dispose();
            }
        });
        setDateDefault();
        tema();
        this.setVisible(true);
    }

    /**
     * Sets the window icon and paints the panels with the shared colours from FinanceiroContext;
     * it needs the panels from initComponents to exist.
     */
    private void tema() {
        IconWindows.setIconWindows(this);
        viewArquivo.setBackground(FinanceiroContext.corInterno);
        pBlocos.setBackground(FinanceiroContext.corInterno);
        bloco0000.setBackground(FinanceiroContext.corInterno);
        jPanelPrincipal.setBackground(FinanceiroContext.corDestaque);
    }

    /**
     * Loads the notes into listNF, then collects each block's text. A load error is shown by
     * carregarNfs and not rethrown, so the text is still built from whatever notes were loaded
     * before the failure.
     */
    private void carregarInf(){
        carregarNfs();

        String b0 = bloco0.getInfSalvas();
        String bb = blocoB.getInfSalvas();
        String bc100 = blocoC100.getInfSalvas();
        String bc170 = blocoC170.getInfSalvas();
        String bc300 = blocoC300.getInfSalvas();
        String bc500 = blocoC500.getInfSalvas();
        String bd = blocoD.getInfSalvas();
        String be = blocoE.getInfSalvas();
        String bg = blocoG.getInfSalvas();
        String bh = blocoH.getInfSalvas();
        String bk = blocoK.getInfSalvas();
        String b1 = bloco1.getInfSalvas();

        // Blocks are joined in a fixed order: 0, B, the four C ranges, D, E, G, H, K and 1.
        // Changing this order changes the order of the sections in the file.
        String arquivo = b0 + bb + bc100 + bc170 + bc300 + bc500 + bd + be + bg + bh + bk + b1;
        // Block 9 gets the whole joined text and its return value replaces it, so it has to run
        // after every other block.
        arquivo = bloco9.getInfSalvas(arquivo);

        jTextAreaArq.setText(arquivo);
    }

    /**
     * Creates and lays out every widget. The text area is read-only, and export and save stay
     * disabled until a successful load.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        jPanelPrincipal = new javax.swing.JPanel();
        btGerar = new javax.swing.JButton();
        jTabbedPane2 = new javax.swing.JTabbedPane();
        viewArquivo = new javax.swing.JPanel();
        jScrollPane1 = new javax.swing.JScrollPane();
        jTextAreaArq = new javax.swing.JTextArea();
        pBlocos = new javax.swing.JPanel();
        bloco0000 = new javax.swing.JPanel();
        bt0 = new javax.swing.JButton();
        btB = new javax.swing.JButton();
        btC100 = new javax.swing.JButton();
        btC170 = new javax.swing.JButton();
        btC300 = new javax.swing.JButton();
        btC500 = new javax.swing.JButton();
        bt9 = new javax.swing.JButton();
        bt1 = new javax.swing.JButton();
        btK = new javax.swing.JButton();
        btH = new javax.swing.JButton();
        btE = new javax.swing.JButton();
        btD = new javax.swing.JButton();
        jLabelBlocos = new javax.swing.JLabel();
        txDtInicial = new com.toedter.calendar.JDateChooser();
        jLabel2 = new javax.swing.JLabel();
        jLabel3 = new javax.swing.JLabel();
        txDtFinal = new com.toedter.calendar.JDateChooser();
        btExpArq = new JButton();
        btSalvar = new JButton();

        // Closing the window only disposes this frame; the rest of the application keeps running.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setBackground(new Color(255, 255, 255));
        btGerar.setFont(new Font("Segoe UI", 1, 12));
        btGerar.setText("Carregar Informações ");
        btGerar.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btGerarActionPerformed(evt);
            }
        });

        jTextAreaArq.setColumns(20);
        jTextAreaArq.setFont(new Font("Segoe UI", 0, 18));
        jTextAreaArq.setRows(5);
        // Disabled so the user cannot edit the generated text; export and save both read it
        // straight from this area.
        jTextAreaArq.setEnabled(false);
        jScrollPane1.setViewportView(jTextAreaArq);

        // The file view tab holds only the scrolling text area, stretched to fill the tab in both
        // directions.
        GroupLayout viewArquivoLayout = new GroupLayout(viewArquivo);
        viewArquivo.setLayout(viewArquivoLayout);
        viewArquivoLayout.setHorizontalGroup(viewArquivoLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 1007, Short.MAX_VALUE)
        );
        viewArquivoLayout.setVerticalGroup(viewArquivoLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(viewArquivoLayout.createSequentialGroup()
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 547, Short.MAX_VALUE)
                .addGap(0, 0, 0))
        );

        // First tab shows the generated file; the second, added below, holds the block buttons.
        jTabbedPane2.addTab("Visualização do Arquivo", viewArquivo);

        bt0.setText("0");
        bt0.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                bt0ActionPerformed(evt);
            }
        });

        btB.setText("B");
        btB.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btBActionPerformed(evt);
            }
        });

        btC100.setText("C100-165");
        btC100.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btC100ActionPerformed(evt);
            }
        });

        btC170.setText("C170-197");
        btC170.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btC170ActionPerformed(evt);
            }
        });

        btC300.setText("C300-495");
        btC300.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btC300ActionPerformed(evt);
            }
        });

        btC500.setText("C-500-900");
        btC500.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btC500ActionPerformed(evt);
            }
        });

        bt9.setText("9");
        bt9.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                bt9ActionPerformed(evt);
            }
        });

        bt1.setText("1");
        bt1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                bt1ActionPerformed(evt);
            }
        });

        btK.setText("K");
        btK.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btKActionPerformed(evt);
            }
        });

        btH.setText("H");
        btH.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btHActionPerformed(evt);
            }
        });

        btE.setText("E");
        btE.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btEActionPerformed(evt);
            }
        });

        btD.setText("D");
        btD.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btDActionPerformed(evt);
            }
        });

        jLabelBlocos.setText("Blocos");
        jLabelBlocos.setHorizontalTextPosition(SwingConstants.CENTER);

        // All block buttons sit in one column. The inner parallel group is not resizable and each
        // button may grow to the maximum size, so all buttons take the width of the widest one,
        // with the label above them.
        GroupLayout bloco0000Layout = new GroupLayout(bloco0000);
        bloco0000.setLayout(bloco0000Layout);
        bloco0000Layout.setHorizontalGroup(
            bloco0000Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(bloco0000Layout.createSequentialGroup()
                .addGap(42, 42, 42)
                .addGroup(bloco0000Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(bloco0000Layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                        .addComponent(btC500, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(btD, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(btE, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(btH, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(btK, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(bt1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(bt9, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(btC300, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(btC170, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(btC100, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(btB, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(bt0, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .addComponent(jLabelBlocos, GroupLayout.PREFERRED_SIZE, 83, GroupLayout.PREFERRED_SIZE))
                .addContainerGap(1377, Short.MAX_VALUE))
        );
        // Vertical order of the buttons follows the order in which carregarInf joins the blocks,
        // with button 9 last.
        bloco0000Layout.setVerticalGroup(
            bloco0000Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(bloco0000Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabelBlocos)
                .addGap(18, 18, 18)
                .addComponent(bt0)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(btB)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(btC100)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(btC170)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(btC300)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(btC500)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(btD)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(btE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(btH)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(btK)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(bt1)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(bt9)
                .addContainerGap(129, Short.MAX_VALUE))
        );

        GroupLayout pBlocosLayout = new GroupLayout(pBlocos);
        pBlocos.setLayout(pBlocosLayout);
        pBlocosLayout.setHorizontalGroup(
            pBlocosLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(pBlocosLayout.createSequentialGroup()
                .addGap(0, 0, 0)
                .addComponent(bloco0000, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        pBlocosLayout.setVerticalGroup(
            pBlocosLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(pBlocosLayout.createSequentialGroup()
                .addGap(0, 0, 0)
                .addComponent(bloco0000, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGap(0, 0, 0))
        );

        // Second tab with the column of block buttons.
        jTabbedPane2.addTab("Blocos", pBlocos);

        txDtInicial.setFont(new Font("Tahoma", 1, 14));
        jLabel2.setFont(new Font("Tahoma", 1, 12));
        jLabel2.setForeground(new Color(255, 255, 255));
        jLabel2.setText("Data Inicial");

        jLabel3.setFont(new Font("Tahoma", 1, 12));
        jLabel3.setForeground(new Color(255, 255, 255));
        jLabel3.setText("Data Final");

        txDtFinal.setFont(new Font("Tahoma", 1, 14));

        btExpArq.setFont(new Font("Segoe UI", 1, 12));
        btExpArq.setText("Exportar Arquivo .txt");
        // Export and save start disabled; only btGerarActionPerformed enables them, after the
        // dates pass validation and the text has been built.
        btExpArq.setEnabled(false);
        btExpArq.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btExpArqActionPerformed(evt);
            }
        });

        btSalvar.setFont(new Font("Segoe UI", 1, 12));
        btSalvar.setText("Salvar");
        btSalvar.setToolTipText("");
        btSalvar.setEnabled(false);
        btSalvar.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btSalvarActionPerformed(evt);
            }
        });

        // Top row holds both date fields, the load and export buttons, and save pushed to the
        // right edge, with the tabbed pane below taking the remaining space.
        GroupLayout jPanelPrincipalLayout = new GroupLayout(jPanelPrincipal);
        jPanelPrincipal.setLayout(jPanelPrincipalLayout);
        jPanelPrincipalLayout.setHorizontalGroup(
            jPanelPrincipalLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanelPrincipalLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanelPrincipalLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jTabbedPane2, GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)
                    .addGroup(jPanelPrincipalLayout.createSequentialGroup()
                        .addComponent(jLabel2)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(txDtInicial, GroupLayout.PREFERRED_SIZE, 136, GroupLayout.PREFERRED_SIZE)
                        .addGap(18, 18, 18)
                        .addComponent(jLabel3)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(txDtFinal, GroupLayout.PREFERRED_SIZE, 136, GroupLayout.PREFERRED_SIZE)
                        .addGap(50, 50, 50)
                        .addComponent(btGerar)
                        .addGap(18, 18, 18)
                        .addComponent(btExpArq)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 104, Short.MAX_VALUE)
                        .addComponent(btSalvar, GroupLayout.PREFERRED_SIZE, 95, GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );
        jPanelPrincipalLayout.setVerticalGroup(
            jPanelPrincipalLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanelPrincipalLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanelPrincipalLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(jLabel2)
                    .addComponent(txDtInicial, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel3)
                    .addComponent(txDtFinal, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addGroup(jPanelPrincipalLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(jPanelPrincipalLayout.createSequentialGroup()
                            .addGap(1, 1, 1)
                            .addGroup(jPanelPrincipalLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                .addComponent(btGerar)
                                .addComponent(btExpArq)))
                        .addComponent(btSalvar)))
                .addGap(20, 20, 20)
                .addComponent(jTabbedPane2)
                .addContainerGap())
        );

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(jPanelPrincipal, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGap(0, 0, 0))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(jPanelPrincipal, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGap(0, 0, 0))
        );

        // Sizes the frame to its preferred layout; the constructor maximizes it afterwards.
        pack();
    }

    /**
     * If the dates fail validation, nothing is loaded and the buttons keep their current state.
     * Otherwise the text is built, setDefault clears the shared note data so the next click starts
     * empty, and export and save become available.
     */
    private void btGerarActionPerformed(java.awt.event.ActionEvent evt) {
        boolean datasOK = validarDatas();
        if (!datasOK){
            return;
        }
        carregarInf();
        setDefault();
        btExpArq.setEnabled(true);
        btSalvar.setEnabled(true);
    }

    /**
     * Block buttons only show the matching block object; they do not rebuild the file text.
     */
    private void bt0ActionPerformed(java.awt.event.ActionEvent evt) {
        bloco0.setVisible(true);
    }

    private void btBActionPerformed(java.awt.event.ActionEvent evt) {
        blocoB.setVisible(true);
    }

    private void btC100ActionPerformed(java.awt.event.ActionEvent evt) {
        blocoC100.setVisible(true);
    }

    private void btC170ActionPerformed(java.awt.event.ActionEvent evt) {
        blocoC170.setVisible(true);
    }

    private void btC300ActionPerformed(java.awt.event.ActionEvent evt) {
        blocoC300.setVisible(true);
    }

    private void btC500ActionPerformed(java.awt.event.ActionEvent evt) {
        blocoC500.setVisible(true);
    }

    /**
     * Empty body: the 9 button has no action.
     */
    private void bt9ActionPerformed(java.awt.event.ActionEvent evt) {

    }

    private void btDActionPerformed(java.awt.event.ActionEvent evt) {
        blocoD.setVisible(true);
    }

    /**
     * Empty body, like the H and K handlers below.
     */
    private void btEActionPerformed(java.awt.event.ActionEvent evt) {

    }

    private void btHActionPerformed(java.awt.event.ActionEvent evt) {

    }

    private void btKActionPerformed(java.awt.event.ActionEvent evt) {

    }

    /**
     * Shows the block 1 object.
     */
    private void bt1ActionPerformed(java.awt.event.ActionEvent evt) {
            bloco1.setVisible(true);
    }

    /**
     * Exports exactly the text currently shown, so it reflects the last successful load.
     */
    private void btExpArqActionPerformed(ActionEvent evt){
        FuncaoSped.exportarArquivo(jTextAreaArq.getText());
    }

    /**
     * Stores the shown text with the chosen range. The user's answer about validation is saved in
     * the validado column, and a validated row can never be overwritten from here.
     */
    private void btSalvarActionPerformed(ActionEvent evt){
        int resposta = JOptionPane.showConfirmDialog(this,"O arquivo foi validado?", "Confirmação",JOptionPane.YES_NO_OPTION);
        boolean validado = resposta == JOptionPane.YES_OPTION;
        
        // Connection comes from ConexaoBD and is closed by try-with-resources on every path,
        // including the early returns.
        try (Connection cx = new ConexaoBD().conexao_2) {
            boolean insert = true;
            // Rows are grouped by id and sorted by their data_final, newest first, so the first
            // row read is the saved record with the latest end date.
            PreparedStatement ps = cx.prepareStatement("SELECT MAX(data_final) AS data_final, id, validado FROM sped GROUP BY id ORDER BY data_final DESC");
            ResultSet rs = ps.executeQuery();
            // An empty table or a null end date leaves insert true, so a new row is added.
            if (rs.next()){
                if (rs.getTimestamp("data_final") != null){
                    Date dtFinal = new Date(rs.getTimestamp("data_final").getTime());
                    // Overlap test: a saved period whose end falls after the chosen start date is
                    // treated as the same period. If it does not overlap, a new row is inserted;
                    // if it does, the update path below decides.
                    if (dtFinal.after(txDtInicial.getDate())){
                        insert = false;
                        boolean foiValidado = rs.getBoolean("validado");
                        int id = rs.getInt("id");
                        // A validated overlapping record blocks the save with an error and leaves
                        // the save button enabled.
                        if (foiValidado){
                            JOptionPane.showMessageDialog(this, "Já existe um arquivo relacionado ao ID "+id+", gerado na data inserida.", "ERRO", JOptionPane.ERROR_MESSAGE);
                            return;
                        }                    
                        int sobrescrever = JOptionPane.showConfirmDialog(this, "Já existe um arquivo relacionado ao ID "+id+", gerado na data inserida. Deseja sobrescrevê-lo?" ,"Confirmação", JOptionPane.YES_NO_OPTION);
                        // Any answer other than YES_OPTION (value 0), including closing the
                        // dialog, cancels the save.
                        if (sobrescrever != 0){
                            return;
                        }                    
                        // Overwrites the text, both dates and the validation flag of the
                        // overlapping row, keeping its id.
                        ps = cx.prepareStatement("UPDATE sped SET arquivo_txt = ?, data_inicial = ?, data_final = ?, validado = ? WHERE id = ?");
                        ps.setString(1,jTextAreaArq.getText());
                        ps.setTimestamp(2,dtInicialBD);
                        ps.setTimestamp(3,dtFinalBD);
                        ps.setBoolean(4, validado);
                        ps.setInt(5, id);
                        ps.execute(); 
                    }
                }                
            } 
            // Reached when no row overlaps; adds a new row and leaves id generation to the
            // database.
            if (insert){
                ps = cx.prepareStatement("INSERT INTO sped (arquivo_txt, data_inicial, data_final, validado) VALUES (?,?,?,?)");
                ps.setString(1,jTextAreaArq.getText());
                ps.setTimestamp(2,dtInicialBD);
                ps.setTimestamp(3,dtFinalBD);
                ps.setBoolean(4, validado);
                ps.execute();                
            }

            JOptionPane.showMessageDialog(this,"As informações foram salvas com sucesso!");
            // Disabled after a successful save, so saving again requires loading first, which
            // enables it again. Any exception shows its message and leaves the button enabled.
            btSalvar.setEnabled(false);

        } catch (Exception e){
            JOptionPane.showMessageDialog(this,"Erro ao salvar as informações: "+e.getMessage());
        }
    }

    /**
     * Uses one connection for both loaders, incoming notes first and then outgoing ones, which
     * fixes their key order in listNF. An exception in the first loader skips the second.
     */
    private void carregarNfs(){

        try (Connection cx = new ConexaoBD().conexao_2){
            carregarNFEntrada(cx);
            carregarNFSaida(cx);
        } catch (Exception e){
            JOptionPane.showMessageDialog(this, "Erro ao carregar nfs sped: "+e.getMessage());
        }
    }

    /**
     * Finds participant data for an outgoing note's document number. An 11-character value is
     * looked up as an individual client. Any other length is looked up as a company client and
     * then as a supplier. Null or empty input skips the database and goes straight to the fixed
     * values at the end.
     */
    private Participante retornarCodPart(String cnpjCpf){
        Participante part = new Participante();
        if (cnpjCpf != null && !cnpjCpf.equals("")){
            try (Connection cx = new ConexaoBD().conexao_2){
                //CPF: busca cliente pessoa física
                if (cnpjCpf.length() == 11){
                    PreparedStatement ps = cx.prepareStatement("SELECT id_clientepf, nome, cidade, uf, cpf, logadouro, numero, bairro, complemento FROM tbl_clientepf WHERE cpf = ?");
                    ps.setString(1, cnpjCpf);
                    ResultSet rs = ps.executeQuery();
                    if(rs.next()){
                        part.setId(rs.getString("id_clientepf"));
                        part.setNome(rs.getString("nome"));
                        part.setMunicipio(rs.getString("cidade"));
                        part.setUf(rs.getString("uf"));
                        part.setCnpjCpf(rs.getString("cpf"));
                        part.setIe("");
                        part.setEnd(rs.getString("logadouro"));
                        part.setNum(rs.getString("numero"));
                        part.setBairro(rs.getString("bairro"));
                        part.setCompl(rs.getString("complemento"));
                        part.setCodMun(FuncaoSped.getCodMun(part.getUf(), part.getMunicipio()));
                    }
                } else {
                    // Every length other than 11 comes here. The individual branch sets an empty
                    // IE, while this one reads the ie column.
                    PreparedStatement ps = cx.prepareStatement("SELECT id_clientepj, rsocial, cidade, uf, cnpj, ie, logadouro, numero, bairro, complemento FROM tbl_clientepj WHERE cnpj = ?");
                    ps.setString(1, cnpjCpf);
                    ResultSet rs = ps.executeQuery();
                    if(rs.next()){
                        part.setId(rs.getString("id_clientepj"));
                        part.setNome(rs.getString("rsocial"));
                        part.setMunicipio(rs.getString("cidade"));
                        part.setUf(rs.getString("uf"));
                        part.setCnpjCpf(rs.getString("cnpj"));
                        part.setIe(rs.getString("ie"));
                        part.setEnd(rs.getString("logadouro"));
                        part.setNum(rs.getString("numero"));
                        part.setBairro(rs.getString("bairro"));
                        part.setCompl(rs.getString("complemento"));
                        part.setCodMun(FuncaoSped.getCodMun(part.getUf(), part.getMunicipio()));
                    } else {
                        // When no company client matches, the document is searched among suppliers
                        // and getPart loads the full record on its own connection.
                        ps = cx.prepareStatement("SELECT id_fornecedorpj FROM tbl_fornecedorpj WHERE cnpj = ?");
                        ps.setString(1, cnpjCpf);
                        rs = ps.executeQuery();
                        if (rs.next()){
                            part = getPart(rs.getString("id_fornecedorpj"));
                        }                        
                    }
                }
            } catch (Exception e){
                // A query failure shows the message and falls through to the fixed values below,
                // because the id is still unset.
                JOptionPane.showMessageDialog(this,e.getMessage());
            }               
        }

        // Id is still null when nothing matched or the input was empty. The record then gets fixed
        // literal name and address values, and the searched document as both id and document, so
        // different documents keep different ids.
        if (part.getId() == null){
            part.setId(cnpjCpf);
            part.setNome("R SOCIAL");
            part.setMunicipio("ATIBAIA");
            part.setUf("SP");
            part.setCnpjCpf(cnpjCpf);
            part.setIe("");
            part.setEnd("END");
            part.setNum("123");
            part.setBairro("BAIRRO");
            part.setCompl("COMP");
            part.setCodMun(FuncaoSped.getCodMun(part.getUf(), part.getMunicipio()));
        }
        return part;
    }

    /**
     * Null or empty text becomes zero. Any other text is parsed and rounded to 2 places half-even:
     * "10.005" gives 10.00, "10.015" gives 10.02. Text with a decimal comma makes the BigDecimal
     * constructor throw, which is why the freight value has its comma replaced before the call.
     */
    private BigDecimal isNull(String obj){
        return  (obj != null && !obj.equals("")) ? new BigDecimal(obj).setScale(2, RoundingMode.HALF_EVEN) : BigDecimal.ZERO;
    }

    /**
     * Maps null to zero and returns any other value as it is, without rescaling.
     */
    private BigDecimal isNull(BigDecimal obj){
        return (obj == null) ? BigDecimal.ZERO : obj;
    }

    /**
     * Copies an item read from a note XML into a SPED Produto. The caller passes the note's
     * situation code and emitter indicator, so every item carries the same values as its note.
     * With nfEntrada false, which is the only way this class calls it, the CST ICMS, CFOP and CST
     * IPI come from the XML unchanged. With true, a 2-character CST gets the origin prefixed and
     * the CFOP is a fixed literal.
     */
    private Produto clonarObj(fiscal.importacao.produto.Produto obj, boolean nfEntrada, String codSit, int indEmit){
        Produto prod = new Produto();
        prod.setNumItem(obj.getNumitem());
        prod.setNome(obj.getProduto());
        prod.setCodItem(obj.getCProd());
        prod.setQtd(obj.getQuantidade());
        prod.setUnid(obj.getuCom());
        prod.setVlItem(obj.getValorBruto());
        prod.setVlDesc(obj.getvDesc());
        prod.setIndMov("1");
        prod.setOrigem(obj.getOrig());
        // CST ICMS falls back to the CSOSN field when the XML item has no CST.
        prod.setCstIcms((obj.getCstICMS() != null) ? obj.getCstICMS() : obj.getCSOSN());
        if (prod.getCstIcms().length() == 2 && nfEntrada){
            prod.setCstIcms(prod.getOrigem()+prod.getCstIcms());
        }
        if (nfEntrada){
            prod.setCfop("1102");
            System.out.println("***** VERIFICAR CFOP DE ENTRADA *****");
        } else {
            prod.setCfop(obj.getCFOP());
        }
        prod.setVlBcIcms(obj.getvBCICMS());
        prod.setAliqIcms(obj.getpICMS());
        prod.setVlIcms(obj.getvICMS());
        prod.setVlBcIcmsSt(obj.getvBCICMSST());
        prod.setAliqSt(obj.getpICMSST());
        prod.setVlIcmsSt(obj.getvICMSST());
        prod.setIndApur("0");
        prod.setCstIpi((nfEntrada) ? "" : obj.getCstIPI());
        System.out.println("***** VERIFICAR CST IPI DE ENTRADA *****");
        prod.setVlBcIpi(obj.getvBCIPI());
        prod.setVlIpi(obj.getvIPI());
        prod.setCstPis(obj.getCstPIS());
        prod.setVlBcPis(obj.getvBCPIS());
        prod.setAliqPisPercentual(obj.getpPIS());
        // Both the PIS per-unit rate and the PIS value are filled from vPIS, and COFINS follows
        // the same pattern below; the operation value copies the item value.
        prod.setAliqPisReais(obj.getvPIS());
        prod.setVlPis(obj.getvPIS());
        prod.setCstCofins(obj.getCstCOFINS());
        prod.setVlBcCofins(obj.getvBCCOFINS());
        prod.setAliqCofinsPercentual(obj.getpCOFINS());
        prod.setAliqCofinsReais(obj.getvCOFINS());
        prod.setVlCofins(obj.getvCOFINS());
        prod.setCodCta("");
        prod.setCodObs("");
        prod.setVlOpr(prod.getVlItem());
        prod.setVlRedBc(BigDecimal.ZERO);
        prod.setCodSit(codSit);
        prod.setIndEmit(indEmit);
        prod.setCodBarra(obj.getCodigoBarras());
        prod.setCodNcm(obj.getNcm());
        prod.setCest(obj.getCEST());
        return prod;
    }

    /**
     * Runs before any query. Both dates must be set, and the start must not be after the end;
     * equal dates pass because after is strict. The end must not be after yesterday. On success it
     * fills the static range fields through setDates, so those fields only ever hold a validated
     * range.
     */
    private boolean validarDatas(){
        if (txDtInicial.getDate() == null){
            JOptionPane.showMessageDialog(this,"Informe a data inicial","Erro",JOptionPane.ERROR_MESSAGE);
            txDtInicial.requestFocusInWindow();
            return false;
        }
        if (txDtFinal.getDate() == null){
            JOptionPane.showMessageDialog(this,"Informe a data final","Erro",JOptionPane.ERROR_MESSAGE);
            txDtFinal.requestFocusInWindow();
            return false;
        }
        if (txDtInicial.getDate().after(txDtFinal.getDate())){
            JOptionPane.showMessageDialog(this,"Data inicial maior que a data final","Erro",JOptionPane.ERROR_MESSAGE);
            return false;
        }

        // Yesterday is now minus one calendar day at the current time of day, and the message
        // shows it as day/month/year. The final date is compared with that instant, not with a
        // date alone.
        Date now = new Date();
        Calendar calendario = Calendar.getInstance();
        calendario.setTime(now);
        calendario.add(Calendar.DAY_OF_MONTH, -1);
        Date yesterday = calendario.getTime();
        if (txDtFinal.getDate().after(yesterday)){
            JOptionPane.showMessageDialog(this,"A data limite para a geração do SPED é "+new SimpleDateFormat("dd/MM/yyyy").format(yesterday)+".\nPor gentileza, fazer a correção da data final.","Erro",JOptionPane.ERROR_MESSAGE);
            return false;
        }
        setDates();
        return true;
    }

    /**
     * Loads outgoing notes for the range in two passes: NF-e with status 4 from tbl_nfe, then
     * NFC-e from tbl_consultapedido. Both passes add to listNF with keys continuing from the
     * incoming notes. The inner joins drop any NF-e that has no row in tbl_nfedadosnf or
     * tbl_nfetransporte.
     */
    private void carregarNFSaida(Connection cx) throws SQLException{
        PreparedStatement ps = cx.prepareStatement(
                "SELECT " +
                        "tbl_nfe.id_nfe, " +
                        "tbl_nfe.numero, " +
                        "nfe,datahoraautorizado, " +
                        "datahoraentsai, " +
                        "valornota, " +
                        "modalidade, " +
                        "valorservico, " +
                        "valoricms, " +
                        "tbl_nfe.cnpj, " +
                        "tbl_nfe.serie " +
                        "FROM tbl_nfe " +
                        "INNER JOIN tbl_nfedadosnf " +
                        "ON tbl_nfe.id_nfe = tbl_nfedadosnf.id_nfe " +
                        "INNER JOIN tbl_nfetransporte " +
                        "ON tbl_nfe.id_nfe = tbl_nfetransporte.id_nfe " +
                        "WHERE salvo >= ? AND salvo <= ? " +
                        "AND status = 4");

        ps.setTimestamp(1,dtInicialBD);
        ps.setTimestamp(2,dtFinalBD);
        ResultSet rs = ps.executeQuery();
        // Each outgoing NF-e is recorded as operation 1, emitter 0, model 55, situation 00; the
        // participant is resolved from the note's CNPJ/CPF and its id becomes the participant
        // code.
        while (rs.next()){
            //Preenchendo os dados do C100

            NotaFiscal nf = new NotaFiscal();
            nf.setIndOper(1);
            nf.setIndEmit(0);
            nf.setPart(retornarCodPart(rs.getString("cnpj")));
            nf.setCodPart(nf.getPart().getId());
            nf.setCodMod("55");
            nf.setCodSit("00");
            nf.setSer(rs.getString("serie"));
            nf.setNumDoc(rs.getString("numero"));
            String chaveDeAcesso = rs.getString("nfe");
            // Non-empty keys keep characters 3 to 46, which is 44 characters, dropping the first
            // three; an empty key is stored as empty.
            if (!chaveDeAcesso.equals("")){
                chaveDeAcesso = chaveDeAcesso.substring(3,47);
            }
            nf.setChvNfe(chaveDeAcesso);
            nf.setDtDoc(Datas.dataView(rs.getTimestamp("datahoraautorizado")));
            String dhEntSai = rs.getString("datahoraentsai");
            // Keeps only the first 10 characters of the entry/exit value, so a 19-character value
            // is cut to 10; shorter values are kept whole.
            nf.setDtES((dhEntSai.length() > 9) ? dhEntSai.substring(0,10) : dhEntSai);
            nf.setIndPgto("0");
            System.out.println("***** ARRUMAR FORMA DE PAGAMENTO *****");
            nf.setVlDoc(rs.getBigDecimal("valornota"));
            // Freight is stored as text and may use a decimal comma, so "12,5" becomes "12.5" and
            // then 12.50; null becomes zero.
            nf.setVlFrt(isNull(rs.getString("valorservico") == null ? null : rs.getString("valorservico").replaceAll(",", ".")));
            nf.setIndFrt(rs.getString("modalidade"));
            // Running totals for the note. Unlike incoming notes, the discount, merchandise,
            // insurance, other-expense and tax totals of outgoing NF-e are summed from their
            // items; the document value is still the stored valornota.
            BigDecimal desconto = BigDecimal.ZERO;
            BigDecimal valorTotalMerc = BigDecimal.ZERO;
            BigDecimal valorTotalSeguro = BigDecimal.ZERO;
            BigDecimal valorTotalDA = BigDecimal.ZERO;
            BigDecimal valorIcms = BigDecimal.ZERO;
            BigDecimal valorTotalBCIcms = BigDecimal.ZERO;
            BigDecimal valorTotalBCIcmsSt = BigDecimal.ZERO;
            BigDecimal valorIcmsSt = BigDecimal.ZERO;
            BigDecimal valorIpi = BigDecimal.ZERO;
            BigDecimal valorPis = BigDecimal.ZERO;
            BigDecimal valorCofins = BigDecimal.ZERO;
            int idNfe = rs.getInt("id_nfe");
            // Items are read in linha order, so the items of a note stay in line sequence.
            PreparedStatement ps2 = cx.prepareStatement("" +
                    "SELECT " +
                    "produto, " +
                    "linha, " +
                    "iditem, " +
                    "caracteristica, " +
                    "quantidade, " +
                    "unicomercial, " +
                    "valortotalbruto," +
                    "tbl_nfeprodutolist.desc, " +
                    "seguro, " +
                    "outrasdesp, " +
                    "grupoicms, " +
                    "cfop, " +
                    "bcicms, " +
                    "icmsaliq," +
                    "icmsvalor, " +
                    "bcicmsst, " +
                    "icmsaliqst, " +
                    "icmsvalorst, " +
                    "grupoipi, " +
                    "ipibc, " +
                    "ipivalor," +
                    "grupopis, " +
                    "pisbc, " +
                    "pisaliq, " +
                    "pisaliqreais, " +
                    "pisvalor," +
                    "grupocofins, " +
                    "cofinsbc, " +
                    "cofinsaliq, " +
                    "cofinsaliqreais, " +
                    "cofinsvalor, " +
                    "icmsredbc, " +
                    "codbarras, " +
                    "ncm, " +
                    "cest " +
                    "FROM tbl_nfeprodutolist " +
                    "WHERE id_nfe = ? " +
                    "ORDER BY linha");
            ps2.setInt(1,idNfe);
            ResultSet rs2 = ps2.executeQuery();
            while (rs2.next()){
                //Preenchendo os dados do C170
                Produto prod = new Produto();
                // Item numbers start at 1: linha 0 becomes item "1".
                prod.setNumItem(""+(rs2.getInt("linha")+1));
                prod.setNome(rs2.getString("produto"));
                prod.setCodItem(rs2.getString("iditem"));
                prod.setDescrCompl(rs2.getString("caracteristica"));
                // Quantity and gross value are parsed directly from text, without the isNull
                // defaulting used for the tax fields.
                prod.setQtd(new BigDecimal(rs2.getString("quantidade")));
                prod.setUnid(rs2.getString("unicomercial"));
                prod.setVlItem(new BigDecimal(rs2.getString("valortotalbruto")));
                prod.setVlDesc(isNull(rs2.getString("desc")));
                prod.setIndMov("1");
                prod.setCstIcms(rs2.getString("grupoicms"));
                prod.setCfop(rs2.getString("cfop"));
                prod.setVlBcIcms(isNull(rs2.getString("bcicms")));
                prod.setAliqIcms(isNull(rs2.getString("icmsaliq")));
                prod.setVlIcms(isNull(rs2.getString("icmsvalor")));
                prod.setVlBcIcmsSt(isNull(rs2.getString("bcicmsst")));
                prod.setAliqSt(isNull(rs2.getString("icmsaliqst")));
                prod.setVlIcmsSt(isNull(rs2.getString("icmsvalorst")));
                prod.setIndApur("0");
                prod.setCstIpi(rs2.getString("grupoipi"));
                prod.setVlBcIpi(isNull(rs2.getString("ipibc")));
                prod.setVlIpi(isNull(rs2.getString("ipivalor")));
                prod.setCstPis(rs2.getString("grupopis"));
                prod.setVlBcPis(isNull(rs2.getString("pisbc")));
                prod.setAliqPisPercentual(isNull(rs2.getString("pisaliq")));
                prod.setAliqPisReais(isNull(rs2.getString("pisaliqreais")));
                prod.setVlPis(isNull(rs2.getString("pisvalor")));
                prod.setCstCofins(rs2.getString("grupocofins"));
                prod.setVlBcCofins(isNull(rs2.getString("cofinsbc")));
                prod.setAliqCofinsPercentual(isNull(rs2.getString("cofinsaliq")));
                prod.setAliqCofinsReais(isNull(rs2.getString("cofinsaliqreais")));
                prod.setVlCofins(isNull(rs2.getString("cofinsvalor")));
                prod.setCodCta("");
                prod.setCodObs("");
                prod.setVlOpr(prod.getVlItem());
                // Reduced ICMS base may be stored as null, as the literal text "null" or as empty;
                // all three become zero, and any other value is parsed without rescaling.
                if (rs2.getString("icmsredbc") != null && !rs2.getString("icmsredbc").equals("null") && !rs2.getString("icmsredbc").equals("")){
                    prod.setVlRedBc(new BigDecimal(rs2.getString("icmsredbc")));
                } else {
                    prod.setVlRedBc(BigDecimal.ZERO);
                }
                prod.setCodSit(nf.getCodSit());
                prod.setIndEmit(nf.getIndEmit());
                prod.setCodBarra(rs2.getString("codbarras"));
                prod.setCodNcm(rs2.getString("ncm"));
                prod.setCest(rs2.getString("cest"));
                nf.getListProd().add(prod);
                // Insurance and other expenses are summed from the item row only; they are not
                // stored on the Produto.
                desconto = desconto.add(prod.getVlDesc());
                valorTotalMerc = valorTotalMerc.add(prod.getVlItem());
                valorTotalSeguro = valorTotalSeguro.add(isNull(rs2.getString("seguro")));
                valorTotalDA = valorTotalDA.add(isNull(rs2.getString("outrasdesp")));
                valorIcms = valorIcms.add(prod.getVlIcms());
                valorTotalBCIcms = valorTotalBCIcms.add(prod.getVlBcIcms());
                valorTotalBCIcmsSt = valorTotalBCIcmsSt.add(prod.getVlBcIcmsSt());
                valorIcmsSt = valorIcmsSt.add(prod.getVlIcmsSt());
                valorIpi = valorIpi.add(prod.getVlIpi());
                valorPis= valorPis.add(prod.getVlPis());
                valorCofins = valorCofins.add(prod.getVlCofins());
            }
            // Sums are rounded to 2 places half-even after the loop, so item values with more
            // decimals are rounded once per note: items of 1.005 and 2.000 total 3.005, which
            // becomes 3.00.
            nf.setVlDesc(desconto.setScale(2, RoundingMode.HALF_EVEN));
            nf.setVlMerc(valorTotalMerc.setScale(2, RoundingMode.HALF_EVEN));
            nf.setVlSeg(valorTotalSeguro.setScale(2, RoundingMode.HALF_EVEN));
            nf.setVlOutDa(valorTotalDA.setScale(2, RoundingMode.HALF_EVEN));
            nf.setVlIcms(valorIcms.setScale(2, RoundingMode.HALF_EVEN));
            nf.setVlBcIcms(valorTotalBCIcms.setScale(2, RoundingMode.HALF_EVEN));
            nf.setVlBcIcmsSt(valorTotalBCIcmsSt.setScale(2, RoundingMode.HALF_EVEN));
            nf.setVlIcmsSt(valorIcmsSt.setScale(2, RoundingMode.HALF_EVEN));
            nf.setVlIpi(valorIpi.setScale(2, RoundingMode.HALF_EVEN));
            nf.setVlPis(valorPis.setScale(2, RoundingMode.HALF_EVEN));
            nf.setVlCofins(valorCofins.setScale(2, RoundingMode.HALF_EVEN));

            // NF-e are added in query order, and each note takes the next key.
            listNF.put(countNF, nf);
            countNF++;
        }

        //Buscando as NFC-e dos pedidos
        ps = cx.prepareStatement("SELECT tbl_consultapedido.xml, arquivo, serie FROM tbl_consultapedido WHERE salvo >= ? AND salvo <= ?");
        ps.setTimestamp(1, dtInicialBD);
        ps.setTimestamp(2, dtFinalBD);
        rs = ps.executeQuery();
        while(rs.next()){
            //Verificando se não é um SAT
            if (!rs.getString("xml").substring(0,3).equals("CFe")){
                // The stored XML text in arquivo is parsed, and the NFC-e fields below come from
                // that parsed data, except the series and the key.
                LeituraXMLNF x = new LeituraXMLNF(rs.getString("arquivo"));
                
                //Construindo o objeto principal a NF
                NotaFiscal nf = new NotaFiscal();
                nf.setIndOper(1);
                nf.setIndEmit(0);
                // NFC-e use model 65, situation 00 and zero freight; the access key is the whole
                // xml column, with no substring cut as for NF-e.
                nf.setCodMod("65");
                nf.setSer((rs.getString("serie")));
                nf.setCodSit("00");
                nf.setVlFrt(BigDecimal.ZERO);
                nf.setChvNfe(rs.getString("xml"));
                nf.setNumDoc(x.getEntradaXML().getnNF());
                nf.setUf(x.getEntradaXML().getUf());
                // Document value is the products total from the XML, and the issue date-time fills
                // both the document and entry/exit dates.
                nf.setVlDoc(x.getEntradaXML().getvProd());
                nf.setDtDoc(x.getEntradaXML().getDhEmi());
                nf.setDtES(x.getEntradaXML().getDhEmi());
                nf.setIndFrt(x.getEntradaXML().getModFrete());
                // Payment indicator comes from the XML payment group when present, otherwise it is
                // "0".
                if (x.getEntradaXML().getPag() != null && x.getEntradaXML().getPag().getIndPag() != null){
                    nf.setIndPgto(x.getEntradaXML().getPag().getIndPag());
                } else {
                    nf.setIndPgto("0");
                }
                // Absent totals become zero through isNull. No participant or tax totals are set
                // at note level for NFC-e.
                nf.setVlDesc(isNull(x.getEntradaXML().getvDesc()));
                nf.setVlMerc(isNull(x.getEntradaXML().getvProd()));
                nf.setVlSeg(isNull(x.getEntradaXML().getvSeg()));
                nf.setVlOutDa(isNull(x.getEntradaXML().getvOutro()));
                
                //Construindo o objeto Produtos
                for (fiscal.importacao.produto.Produto obj : x.getEntradaXML().getListProduto())
                    nf.getListProd().add(clonarObj(obj, false, nf.getCodSit(), nf.getIndEmit()));
                
                //Adicionando o objeto Lista
                listNF.put(countNF, nf);
                countNF++;
            }
        }
        
    }


    /**
     * Loads incoming notes whose datahora falls in the range and that have both a number and an
     * XML, leaving out any note listed in tbl_estorno_entrada_estoque. Each note and its items are
     * added to listNF before the outgoing notes, so they take the lowest keys.
     */
    private void carregarNFEntrada(Connection cx) throws SQLException{
        PreparedStatement ps = cx.prepareStatement("" +
                "SELECT " +
                "id_notafiscal, " +
                "id_fornecedor, " +
                "xml, " +
                "serie, " +
                "notafiscal, " +
                "valornota, " +
                "vprod, " +
                "chnfe, " +
                "dataemissao, " +
                "dhsaient," +
                "indpag, " +
                "vdesc, " +
                "modfrete, " +
                "vfrete, " +
                "vseg, " +
                "voutro, " +
                "vbc, " +
                "vicms, " +
                "vbcst, " +
                "vst, " +
                "vipi, " +
                "vpis, " +
                "vcofins, " +
                "id_fornecedor, " +
                "pisst, " +
                "cofinsst " +
                "FROM tbl_notafiscal nf " +
                "WHERE datahora >= ? AND datahora <= ? " +
                "AND notafiscal NOTNULL "+
                "AND xml NOTNULL "+
                "AND NOT EXISTS (SELECT 1 FROM tbl_estorno_entrada_estoque estorno_entrada WHERE estorno_entrada.id_notafiscal = nf.id_notafiscal)"
        );

        ps.setTimestamp(1,dtInicialBD);
        ps.setTimestamp(2,dtFinalBD);
        ResultSet rs = ps.executeQuery();

        // Each incoming note is recorded as operation 0, emitter 1, model 55, with the supplier id
        // as participant code.
        while (rs.next()){
            NotaFiscal nf = new NotaFiscal();
            nf.setIndOper(0);
            nf.setIndEmit(1);
            nf.setCodPart(rs.getString("id_fornecedor"));
            nf.setCodMod("55");
            nf.setCodSit("00"); //Doc Regular
            // A missing series becomes "1", and a missing payment indicator below becomes "0".
            nf.setSer((rs.getString("serie") == null) ? "1" : rs.getString("serie"));
            nf.setNumDoc((rs.getString("notafiscal")));
            // The document value comes from valornota and the merchandise value from vprod, both
            // rounded to 2 places, half-even.
            nf.setVlDoc(rs.getBigDecimal("valornota").setScale(2, RoundingMode.HALF_EVEN));
            nf.setChvNfe(rs.getString("chnfe"));
            nf.setDtDoc(Datas.getDataViewV().format(rs.getDate("dataemissao")));
            // Entry/exit date stays null when the note has no dhsaient.
            nf.setDtES((rs.getDate("dhsaient") != null) ? Datas.getDataViewV().format(rs.getDate("dhsaient")) : null);
            nf.setIndPgto((rs.getString("indpag") == null) ? "0" : rs.getString("indpag"));
            // Header totals are read from the note row and rounded to 2 places half-even; they are
            // not summed from the items as they are for outgoing NF-e.
            nf.setVlDesc(rs.getBigDecimal("vdesc").setScale(2, RoundingMode.HALF_EVEN));
            nf.setVlAbatNt(BigDecimal.ZERO);
            nf.setVlMerc(rs.getBigDecimal("vprod").setScale(2, RoundingMode.HALF_EVEN));
            nf.setIndFrt(rs.getString("modfrete"));
            nf.setVlFrt(rs.getBigDecimal("vfrete").setScale(2, RoundingMode.HALF_EVEN));
            nf.setVlSeg(rs.getBigDecimal("vseg").setScale(2, RoundingMode.HALF_EVEN));
            nf.setVlOutDa(rs.getBigDecimal("voutro").setScale(2, RoundingMode.HALF_EVEN));
            nf.setVlBcIcms(rs.getBigDecimal("vbc").setScale(2, RoundingMode.HALF_EVEN));
            nf.setVlIcms(rs.getBigDecimal("vicms").setScale(2, RoundingMode.HALF_EVEN));
            nf.setVlBcIcmsSt(rs.getBigDecimal("vbcst").setScale(2, RoundingMode.HALF_EVEN));
            nf.setVlIcmsSt(rs.getBigDecimal("vst").setScale(2, RoundingMode.HALF_EVEN));
            nf.setVlIpi(rs.getBigDecimal("vipi").setScale(2, RoundingMode.HALF_EVEN));
            nf.setVlPis(rs.getBigDecimal("vpis").setScale(2, RoundingMode.HALF_EVEN));
            nf.setVlCofins(rs.getBigDecimal("vcofins").setScale(2, RoundingMode.HALF_EVEN));
            // PIS-ST and COFINS-ST may be null; they become zero but are not rescaled.
            nf.setVlPisSt(isNull(rs.getBigDecimal("pisst")));
            nf.setVlCofinsSt(isNull(rs.getBigDecimal("cofinsst")));
            // Participant comes from the supplier table using the supplier id; getPart opens its
            // own connection for each note.
            nf.setPart(getPart(nf.getCodPart()));
            int idNotaFiscal = rs.getInt("id_notafiscal");
            // Items join the product registry, so an entry item without a matching tbl_produto row
            // is left out.
            PreparedStatement ps2 = cx.prepareStatement("" +
                    "SELECT " +
                    "tbl_produto.id_produto, " +
                    "nitem, " +
                    "grupoproduto, " +
                    "codigofabricante, " +
                    "quantidade, " +
                    "ucom, " +
                    "valortotal, " +
                    "csticms, " +
                    "csosn, " +
                    "vbcicms, " +
                    "picms, " +
                    "vicms, " +
                    " vbcicmsst, " +
                    "picmsst, " +
                    "vicmsst, " +
                    "vipi, " +
                    "cstipi, " +
                    "vbcpis, " +
                    "ppis, " +
                    "vpis, " +
                    "cstcofins, " +
                    "vbccofins, " +
                    "pcofins, " +
                    "vcofins," +
                    "codigobarra, " +
                    "tbl_prod_entrada_estoque.ncm, " +
                    "tbl_prod_entrada_estoque.cest AS cest_entrada, " +
                    "tbl_produto.cest AS cest_cadastro, " +
                    "cfop_nota, " +
                    "cfop_entrada, " +
                    "vbcipi, " +
                    "cstpis, " +
                    "predbc, " +
                    "vdesc, " +
                    "vprod, " +
                    "tbl_prod_entrada_estoque.origem " +
                    "FROM tbl_prod_entrada_estoque " +
                    "INNER JOIN tbl_produto on tbl_produto.id_produto = tbl_prod_entrada_estoque.id_produto " +
                    "WHERE id_notafiscal = ?");
            ps2.setInt(1, idNotaFiscal);
            ResultSet rs2 = ps2.executeQuery();
            while (rs2.next()) {
                Produto prod = new Produto();
                prod.setIdProduto(rs2.getString("id_produto"));
                prod.setNumItem(rs2.getString("nitem"));
                prod.setNome(rs2.getString("grupoproduto"));
                prod.setCodItem(rs2.getString("codigofabricante"));
                prod.setQtd(rs2.getBigDecimal("quantidade"));
                prod.setUnid(rs2.getString("ucom"));
                prod.setVlItem(rs2.getBigDecimal("vprod"));
                prod.setVlDesc(rs2.getBigDecimal("vdesc"));
                prod.setIndMov("1");
                // CFOP is resolved by CfopEntradaSped from the note CFOP and the entry CFOP
                // columns. A label with the note id and item number is passed along, and the
                // returned value becomes the item CFOP.
                prod.setCfop(CfopEntradaSped.exigirValido(
                        rs2.getString("cfop_nota"),
                        rs2.getString("cfop_entrada"),
                        "nota " + idNotaFiscal + ", item " + rs2.getString("nitem")
                ));
                prod.setOrigem(rs2.getString("origem"));
                // CST ICMS falls back to CSOSN. A 2-character CST gets the item origin prefixed,
                // so origin "0" and CST "00" give "000"; 3-character values are kept.
                prod.setCstIcms((rs2.getString("csticms") == null) ? rs2.getString("csosn") : rs2.getString("csticms"));
                if (prod.getCstIcms().length() == 2){
                    prod.setCstIcms(prod.getOrigem()+prod.getCstIcms());
                }
                prod.setVlBcIcms(rs2.getBigDecimal("vbcicms"));
                prod.setAliqIcms(rs2.getBigDecimal("picms"));
                prod.setVlIcms(rs2.getBigDecimal("vicms"));
                prod.setVlBcIcmsSt(rs2.getBigDecimal("vbcicmsst"));
                prod.setAliqSt(rs2.getBigDecimal("picmsst"));
                prod.setVlIcmsSt(rs2.getBigDecimal("vicmsst"));
                prod.setIndApur("0");
                prod.setCstIpi("");
                System.out.println("***** VERIFICAR CST IPI DE ENTRADA *****");
                prod.setVlBcIpi(rs2.getBigDecimal("vbcipi"));
                prod.setVlIpi(rs2.getBigDecimal("vipi"));
                prod.setCstPis(rs2.getString("cstpis"));
                prod.setVlBcPis(rs2.getBigDecimal("vbcpis"));
                prod.setAliqPisPercentual(rs2.getBigDecimal("ppis"));
                // PIS and COFINS per-unit rates are filled from the value columns, matching what
                // clonarObj does for NFC-e items.
                prod.setAliqPisReais(rs2.getBigDecimal("vpis"));
                prod.setVlPis(rs2.getBigDecimal("vpis"));
                prod.setCstCofins(rs2.getString("cstcofins"));
                prod.setVlBcCofins(rs2.getBigDecimal("vbccofins"));
                prod.setAliqCofinsPercentual(rs2.getBigDecimal("pcofins"));
                prod.setAliqCofinsReais(rs2.getBigDecimal("vcofins"));
                prod.setVlCofins(rs2.getBigDecimal("vcofins"));
                prod.setCodCta("");
                prod.setCodObs("");
                prod.setVlOpr(prod.getVlItem());
                prod.setVlRedBc(rs2.getBigDecimal("predbc"));
                prod.setCodSit(nf.getCodSit());
                prod.setIndEmit(nf.getIndEmit());
                prod.setCodBarra(rs2.getString("codigobarra"));
                prod.setCodNcm(rs2.getString("ncm"));
                String cestEntrada = rs2.getString("cest_entrada");
                // CEST from the entry record wins; the product registry CEST is used only when the
                // entry has none.
                prod.setCest(cestEntrada != null ? cestEntrada : rs2.getString("cest_cadastro"));
                nf.getListProd().add(prod);
            }
            listNF.put(countNF, nf);
            countNF++;
        }
    }

    /**
     * Loads a supplier as a participant. The id is parsed with Integer.valueOf inside the try, so
     * a null or non-numeric id ends in the error dialog. Any failure or missing row returns an
     * empty Participante whose id is null.
     */
    private Participante getPart(String idFornecedor){
        Participante part = new Participante();

        try (Connection cx = new ConexaoBD().conexao_2){

            PreparedStatement ps = cx.prepareStatement("SELECT * FROM tbl_fornecedorpj WHERE id_fornecedorpj = ?");
            ps.setInt(1,Integer.valueOf(idFornecedor));
            ResultSet rs = ps.executeQuery();

            if(rs.next()){
                part.setId(rs.getString("id_fornecedorpj"));
                part.setNome(rs.getString("rsocial"));
                part.setMunicipio(rs.getString("cidade"));
                part.setUf(rs.getString("uf"));
                part.setCnpjCpf(rs.getString("cnpj"));
                part.setIe(rs.getString("ie"));
                part.setEnd(rs.getString("logadouro"));
                part.setNum(rs.getString("numero"));
                part.setBairro(rs.getString("bairro"));
                part.setCompl(rs.getString("complemento"));
                part.setCodMun(FuncaoSped.getCodMun(part.getUf(), part.getMunicipio()));
            }

        } catch (Exception e){
            JOptionPane.showMessageDialog(this,"Erro ao carregar nfs sped "+e.getMessage());
        }
        return part;
    }

    /**
     * Runs after the text has been built: resets the line counter and the note key, empties listNF
     * and the C190 list held statically by BlocoC170a197. The text area keeps the result, and the
     * next load starts from empty state.
     */
    private void setDefault(){
        qtdLinhaBlC = 0;
        countNF = 1;
        listNF.clear();
        BlocoC170a197.listC190.clear();
    }

    /**
     * Reads both choosers, so it is only called after validarDatas has checked they are set. It
     * stores each date twice: as a ddMMyyyy string and as the timestamps from
     * Datas.dataHoraInicial and Datas.dataHoraFinal.
     */
    private void setDates(){
        SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyy");
        Date date = txDtInicial.getDate();
        sDtInicial = sdf.format(date);
        dtInicialBD = Datas.dataHoraInicial(date);
        date = txDtFinal.getDate();
        sDtFinal = sdf.format(date);
        dtFinalBD = Datas.dataHoraFinal(date);
    }

    /**
     * Final date defaults to yesterday. The start date is the day after the latest saved end, or
     * yesterday when that end is later than yesterday, or 90 days before now when nothing is
     * saved. A query error shows a dialog and leaves the start date empty, so validarDatas will
     * ask for it.
     */
    private void setDateDefault(){
        Calendar calendario = Calendar.getInstance();
        calendario.setTime(new Date());
        calendario.add(Calendar.DAY_OF_MONTH, -1);
        Date diaAnterior = calendario.getTime();
        txDtFinal.setDate(diaAnterior);

        try (Connection cx = new ConexaoBD().conexao_2){
            PreparedStatement ps = cx.prepareStatement("SELECT MAX(data_final) AS data_final FROM sped");
            ResultSet rs = ps.executeQuery();
            if (rs.next() && rs.getTimestamp("data_final") != null){
                Date dataFinal = new Date(rs.getTimestamp("data_final").getTime());
                if (dataFinal.after(diaAnterior)){
                    txDtInicial.setDate(diaAnterior);
                } else {
                    calendario = Calendar.getInstance();
                    calendario.setTime(dataFinal);
                    calendario.add(Calendar.DAY_OF_MONTH, 1);                        
                    txDtInicial.setDate(calendario.getTime());
                }
            } else {
                calendario = Calendar.getInstance();
                calendario.add(Calendar.DAY_OF_MONTH, -90);                    
                txDtInicial.setDate(calendario.getTime());                    
            }
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this,"Erro ao carregar nfs sped: "+e.getMessage());
        }
    }

    private javax.swing.JButton bt0;
    private javax.swing.JButton bt1;
    private javax.swing.JButton bt9;
    private javax.swing.JButton btB;
    private javax.swing.JButton btC100;
    private javax.swing.JButton btC170;
    private javax.swing.JButton btC300;
    private javax.swing.JButton btC500;
    private javax.swing.JButton btD;
    private javax.swing.JButton btE;
    private JButton btExpArq;
    private javax.swing.JButton btGerar;
    private javax.swing.JButton btH;
    private javax.swing.JButton btK;
    private JButton btSalvar;
    private javax.swing.JPanel bloco0000;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jLabelBlocos;
    private javax.swing.JPanel jPanelPrincipal;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JTabbedPane jTabbedPane2;
    /**
     * Holds the generated file; export and save both read their content from here.
     */
    private javax.swing.JTextArea jTextAreaArq;
    private javax.swing.JPanel pBlocos;
    /**
     * Read by validarDatas, setDates and the overlap test in the save handler; setDateDefault
     * fills both at startup.
     */
    private com.toedter.calendar.JDateChooser txDtFinal;
    private com.toedter.calendar.JDateChooser txDtInicial;
    private javax.swing.JPanel viewArquivo;
    
}
