/*
 * Shows and edits one default tax setup: an ICMS rate, a PIS situation and rate, and a COFINS
 * situation and rate. Building the frame creates the widgets, loads the first row of
 * tbl_padraotributo into them, applies the theme colour, centres the frame over the main window
 * and shows it. The save button writes the form back with an UPDATE and then copies the same
 * values into DadosPadraoTributo, so other code reading that holder sees the new defaults without
 * querying the table again. Both situations are stored as positions in their combo-box lists, not
 * as the code numbers printed in the item text.
 */
package cadastro.padraotributacao.legacy;

import conexao.ConexaoBD;

import core.model.JanelaPrincipalContext;
import core.model.TemaAplicacao;
import core.tributacao.DadosPadraoTributo;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.DecimalFormat;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.OverlayLayout;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

/**
 * Frame for the default ICMS, PIS and COFINS settings; the connection used for loading or saving
 * lives only for that one call.
 */
public class TributacaoPadrao extends JFrame {
    
    /**
     * Order matters: initComponents must run before carregar, because carregar writes into fields
     * that are null until initComponents creates them. The window listener is the only close path,
     * since initComponents sets DO_NOTHING_ON_CLOSE. The frame makes itself visible, so callers
     * need only construct it.
     */
    public TributacaoPadrao() {
        initComponents();
        addWindowListener(new WindowAdapter(){
            public void windowClosing(WindowEvent e){
                fechar();
            }
        });
        carregar();
        tema();
        setLocationRelativeTo(JanelaPrincipalContext.getJanelaPrincipal());
        this.setVisible(true);
    }
    
    /**
     * Recolours only the inner panel; the labels keep their white text from initComponents.
     */
    private void tema(){
        jPanel1.setBackground(TemaAplicacao.corInterno);
    }
    
    /**
     * Releases the frame's native resources; no unsaved-change check is made, so edits not yet
     * saved are dropped.
     */
    private void fechar(){
        this.dispose();
    }
    
    /**
     * Reads the stored defaults into the form, using only the first row the query returns. If the
     * table has no rows the fields stay empty and the combo boxes stay on their first item. Any
     * failure, including an opening error from ConexaoBD, is shown as a dialog with the exception
     * message instead of being thrown out of the constructor.
     */
    private void carregar(){
        try(Connection cx = new ConexaoBD().conexao_2){
            PreparedStatement ps = cx.prepareStatement("SELECT * FROM tbl_padraotributo");
            ResultSet rs = ps.executeQuery();
            // Only one row is read; any further rows are ignored, which matches the UPDATE in the
            // save handler, which writes every row the same way.
            if(rs.next()){
                BigDecimal icms = rs.getBigDecimal("icms");
                int pisGrupo = rs.getInt("pisgrupo");
                BigDecimal pis = rs.getBigDecimal("pis");
                int cofinsGrupo = rs.getInt("cofinsgrupo");
                BigDecimal cofins = rs.getBigDecimal("cofins");
                
                // A null column value gives a null BigDecimal, and setValue(null) leaves the
                // formatted field blank.
                aliqIcms.setValue(icms);
                txPisPorcentual.setValue(pis);
                txCofinsPorcentual.setValue(cofins);
                
                // The stored group is a list position, not the code in the text: 0 selects "PIS
                // 01", 9 selects "PIS 49" and 32 selects "PIS 99". Each list has 33 items, so a
                // stored value outside 0 to 32 other than -1 makes JComboBox throw, and the catch
                // turns that into an error dialog. The COFINS value on the next line follows the
                // same rule.
                txSituacaoTributariaPis.setSelectedIndex(pisGrupo);
                txSituacaoTributariaCofins.setSelectedIndex(cofinsGrupo);
            }
        }catch(Exception e){
            JOptionPane.showMessageDialog(this, e.getMessage());
        }
    }

    /**
     * Builds every widget, wires each listener to its private handler and lays the panel out top
     * to bottom: the ICMS rate, the PIS situation and rate, the COFINS situation and rate, then
     * the save button.
     */
    private void initComponents() {
        jPanel1 = new JPanel();
        jLabel44 = new JLabel();
        aliqIcms = new JFormattedTextField();
        jLabel9 = new JLabel();
        txSituacaoTributariaPis = new JComboBox<>();
        jLabel13 = new JLabel();
        txPisPorcentual = new JFormattedTextField();
        jLabel22 = new JLabel();
        txSituacaoTributariaCofins = new JComboBox<>();
        jLabel24 = new JLabel();
        txCofinsPorcentual = new JFormattedTextField();
        jButton1 = new JButton();
        // Closing is routed to the WindowAdapter added in the constructor, which disposes the
        // frame.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        setTitle("Padrão da Tributação");
        // OverlayLayout holding only jPanel1 makes the panel fill the whole content pane.
        getContentPane().setLayout(new OverlayLayout(getContentPane()));
        
        jLabel44.setFont(new Font("Tahoma", 1, 11));
        jLabel44.setForeground(new Color(255, 255, 255));
        jLabel44.setText("Aliquota do ICMS");
        
        // "#0.00" shows at least one integer digit and exactly two decimals, so 7 shows as 7.00
        // and 18.5 as 18.50, using the default locale's decimal separator. Typed text is parsed
        // back with the same format when the edit is committed.
        aliqIcms.setFormatterFactory(new DefaultFormatterFactory(new NumberFormatter(new DecimalFormat("#0.00"))));
        aliqIcms.addFocusListener(new FocusAdapter() {
            @Override
			public void focusGained(FocusEvent evt) {
                aliqIcmsFocusGained(evt);
            }
        });
        aliqIcms.addKeyListener(new KeyAdapter() {
            @Override
			public void keyPressed(KeyEvent evt) {
                aliqIcmsKeyPressed(evt);
            }
        });
        
        jLabel9.setFont(new Font("Tahoma", 1, 11));
        jLabel9.setForeground(new Color(255, 255, 255));
        jLabel9.setText("Situação tributária ");
        
        // Both situation lists hold the same codes in the same order, so one index means the same
        // code for PIS and COFINS. The save handler stores the selected index, so reordering,
        // inserting or removing an item changes the meaning of every value already saved.
        txSituacaoTributariaPis.setModel(new DefaultComboBoxModel<String>(new String[] { 
        	"PIS 01 - Operação tributável - Base de cálculo = valor da Operação Alíquota normal (cumulado/não cumulado)", 
        	"PIS 02 - Operação Tributável - Base de cálculo = valor da Operação (Alíquota Diferenciada)", 
        	"PIS 03 - Operação Tributável - Base de cálculo = QUantidade vendida X Alíquota por unidade de produto", 
        	"PIS 04 - Operação Tributavel - Tributação monofásica - (Alíquota Zero)", 
            "PIS 05 - Operação Tributável (ST)", 
            "PIS 06 - Operação Tributável - Alíquota Zero", 
            "PIS 07 - Operação Isenta da Contribuição", 
            "PIS 08 - Operação sem Incidência da Contribuição", 
            "PIS 09 - Operação com Suspensão da contribuição", 
            "PIS 49 - Outras Operações de saida", 
            "PIS 50 Operação com Direito a crédito - vinculada exc. a Receita  tributada no mercado interno", 
            "PIS 51 - Operação com direito a crédito - vinculada exc. a Receita Não tributada no mercado interno", 
            "PIS 52 - Operação com direito a crédito - Vinculada exc. a receita de exportação", 
            "PIS 53 - Operação com direito a crédito - Vinculada a receita tributada e não-tributada no mercado interno", 
            "PIS 54 - Operação com direito a crédito - vinculada a receita tributada no mercado interno e de exportação", 
            "PIS 55 - Operação com direito a crédito - vinculada a receita não tributada no mercado interno e de exportação", 
            "PIS 56 - Operação com direito a crédito -  vinculada a receita tributada e não tributada no mercado interno e de exportaçao", 
            "PIS 60 - Crédito Presumido - Operação de aquisiçao vinculada exclusivamente a receita tributada no mercado interno", 
            "PIS 61 - Crédito Presumido - Operação de aquisição vinculada exclusivamente a receita não tributada no mercado interno", 
            "PIS 62 - Crédito Presumido - Operação de aquisiçao vinculada exclusivamente a receita de exportação", 
            "PIS 63 - Creédito Presumido - Operaçao de aquisiçao vinculada a receita tributada e nçao tributada no mercado interno",  
            "PIS 64 - Crédito Presumido - Operação de aquisiçao vinculada a Receita Tributadas no mercado interno e de exportaçao", 
            "PIS 65 - Crédito Presumido - Operação de Aquisiçao vinculada a Receita não tributada no mercado interno e de exportação", 
            "PIS 66 - Crédito Presumido - Operação de aquisiçao vinculada a receita tributada e não tributada no mercado interno e de exportação", 
            "PIS 67 - Crédito Presumido - Outras Operações", 
            "PIS 70 - Operação de aquisição sem direito a crédito", 
            "PIS 71 - Operação de aquisição com isençao", 
            "PIS 72- Operação de aquisição com suspensão", 
            "PIS 73 - Operação de Aquisição a allíquota zero", 
            "PIS 74 - Operação de aquisição sem incidência da contribuição", 
            "PIS 75 - Operação de aquisição por substituição tributária", 
            "PIS 98 - Outras Operações de entrada", 
            "PIS 99 - Outras Operações" 
        }));
        txSituacaoTributariaPis.addActionListener(new ActionListener() {
            @Override
			public void actionPerformed(ActionEvent evt) {
                txSituacaoTributariaPisActionPerformed(evt);
            }
        });
        
        jLabel13.setFont(new Font("Tahoma", 1, 11));
        jLabel13.setForeground(new Color(255, 255, 255));
        jLabel13.setText("Alíquota(percentual)");
        
        txPisPorcentual.setFormatterFactory(new DefaultFormatterFactory(new NumberFormatter(new DecimalFormat("#0.00"))));
        txPisPorcentual.setHorizontalAlignment(JTextField.CENTER);
        txPisPorcentual.addFocusListener(new FocusAdapter() {
            @Override
			public void focusGained(FocusEvent evt) {
                txPisPorcentualFocusGained(evt);
            }
        });
        txPisPorcentual.addActionListener(new ActionListener() {
            @Override
			public void actionPerformed(ActionEvent evt) {
                txPisPorcentualActionPerformed(evt);
            }
        });
        txPisPorcentual.addKeyListener(new KeyAdapter() {
            @Override
			public void keyPressed(KeyEvent evt) {
                txPisPorcentualKeyPressed(evt);
            }
        });
        
        jLabel22.setFont(new Font("Tahoma", 1, 11));
        jLabel22.setForeground(new Color(255, 255, 255));
        jLabel22.setText("Situação tributária ");
        
        txSituacaoTributariaCofins.setModel(new DefaultComboBoxModel<String>(new String[] { 
    		"COFINS 01 - Operação tributável - Base de cálculo = valor da Operação Alíquota normal (cumulado/não cumulado)", 
        	"COFINS 02 - Operação Tributável - Base de cálculo = valor da Operação (Alíquota Diferenciada)", 
        	"COFINS 03 - Operação Tributável - Base de cálculo = QUantidade vendida X Alíquota por unidade de produto", 
        	"COFINS 04 - Operação Tributavel - Tributação monofásica - (Alíquota Zero)", 
            "COFINS 05 - Operação Tributável (ST)", 
            "COFINS 06 - Operação Tributável - Alíquota Zero", 
            "COFINS 07 - Operação Isenta da Contribuição", 
            "COFINS 08 - Operação sem Incidência da Contribuição", 
            "COFINS 09 - Operação com Suspensão da contribuição", 
            "COFINS 49 - Outras Operações de saida", 
            "COFINS 50 Operação com Direito a crédito - vinculada exc. a Receita  tributada no mercado interno", 
            "COFINS 51 - Operação com direito a crédito - vinculada exc. a Receita Não tributada no mercado interno", 
            "COFINS 52 - Operação com direito a crédito - Vinculada exc. a receita de exportação", 
            "COFINS 53 - Operação com direito a crédito - Vinculada a receita tributada e não-tributada no mercado interno", 
            "COFINS 54 - Operação com direito a crédito - vinculada a receita tributada no mercado interno e de exportação", 
            "COFINS 55 - Operação com direito a crédito - vinculada a receita não tributada no mercado interno e de exportação", 
            "COFINS 56 - Operação com direito a crédito -  vinculada a receita tributada e não tributada no mercado interno e de exportaçao", 
            "COFINS 60 - Crédito Presumido - Operação de aquisiçao vinculada exclusivamente a receita tributada no mercado interno", 
            "COFINS 61 - Crédito Presumido - Operação de aquisição vinculada exclusivamente a receita não tributada no mercado interno", 
            "COFINS 62 - Crédito Presumido - Operação de aquisiçao vinculada exclusivamente a receita de exportação", 
            "COFINS 63 - Creédito Presumido - Operaçao de aquisiçao vinculada a receita tributada e nçao tributada no mercado interno",  
            "COFINS 64 - Crédito Presumido - Operação de aquisiçao vinculada a Receita Tributadas no mercado interno e de exportaçao", 
            "COFINS 65 - Crédito Presumido - Operação de Aquisiçao vinculada a Receita não tributada no mercado interno e de exportação", 
            "COFINS 66 - Crédito Presumido - Operação de aquisiçao vinculada a receita tributada e não tributada no mercado interno e de exportação", 
            "COFINS 67 - Crédito Presumido - Outras Operações", 
            "COFINS 70 - Operação de aquisição sem direito a crédito", 
            "COFINS 71 - Operação de aquisição com isençao", 
            "COFINS 72- Operação de aquisição com suspensão", 
            "COFINS 73 - Operação de Aquisição a allíquota zero", 
            "COFINS 74 - Operação de aquisição sem incidência da contribuição", 
            "COFINS 75 - Operação de aquisição por substituição tributária", 
            "COFINS 98 - Outras Operações de entrada", 
            "COFINS 99 - Outras Operações" 
        }));
        txSituacaoTributariaCofins.addActionListener(new ActionListener() {
            @Override
			public void actionPerformed(ActionEvent evt) {
                txSituacaoTributariaCofinsActionPerformed(evt);
            }
        });
        
        jLabel24.setFont(new Font("Tahoma", 1, 11));
        jLabel24.setForeground(new Color(255, 255, 255));
        jLabel24.setText("Alíquota(percentual)");
        
        txCofinsPorcentual.setFormatterFactory(new DefaultFormatterFactory(new NumberFormatter(new DecimalFormat("#0.00"))));
        txCofinsPorcentual.setHorizontalAlignment(JTextField.CENTER);
        txCofinsPorcentual.addFocusListener(new FocusAdapter() {
            @Override
			public void focusGained(FocusEvent evt) {
                txCofinsPorcentualFocusGained(evt);
            }
        });
        txCofinsPorcentual.addKeyListener(new KeyAdapter() {
            @Override
			public void keyPressed(KeyEvent evt) {
                txCofinsPorcentualKeyPressed(evt);
            }
        });
        
        jButton1.setText("SALVAR PADRÃO");
        jButton1.addActionListener(new ActionListener() {
            @Override
			public void actionPerformed(ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });
        
        // In the size arguments, -2 is GroupLayout.PREFERRED_SIZE and -1 is
        // GroupLayout.DEFAULT_SIZE. So (-2, 126, -2) pins a field at 126 pixels wide, while the
        // PIS combo box can stretch from its 812-pixel preferred width up to Short.MAX_VALUE.
        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        // All labels and inputs share one leading-aligned column with a 20-pixel left gap and a
        // 22-pixel right gap. The button sits in its own trailing group between two flexible gaps.
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addGap(20, 20, 20)
                        .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(txCofinsPorcentual, -2, 126, -2)
                            .addComponent(jLabel9, -2, 118, -2)
                            .addComponent(aliqIcms, -2, 126, -2)
                            .addComponent(jLabel44, -2, 112, -2)
                            .addComponent(jLabel22, -2, 118, -2)
                            .addComponent(jLabel13)
                            .addComponent(txPisPorcentual, -2, 126, -2)
                            .addComponent(jLabel24)
                            .addComponent(txSituacaoTributariaPis, 0, 812, Short.MAX_VALUE)
                            .addComponent(txSituacaoTributariaCofins, 0, 0, Short.MAX_VALUE)))
                    .addGroup(GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                        .addContainerGap(-1, Short.MAX_VALUE)
                        .addComponent(jButton1, -2, 161, -2)
                        .addGap(0, 0, Short.MAX_VALUE)))
                .addGap(22, 22, 22))
        );
        // The vertical order decides what the user sees: jLabel22 sits above the PIS combo box and
        // jLabel9 above the COFINS one, even though jLabel9 is created first.
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                .addGap(20, 20, 20)
                .addComponent(jLabel44)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(aliqIcms, -2, -1, -2)
                .addGap(18, 18, 18)
                .addComponent(jLabel22)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(txSituacaoTributariaPis, -2, -1, -2)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jLabel13)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(txPisPorcentual, -2, -1, -2)
                .addGap(18, 18, 18)
                .addComponent(jLabel9)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(txSituacaoTributariaCofins, -2, -1, -2)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jLabel24)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(txCofinsPorcentual, -2, -1, -2)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jButton1)
                .addGap(20, 20, 20))
        );
        
        getContentPane().add(jPanel1);
        
        // pack sizes the frame to the panel's preferred size; the constructor's
        // setLocationRelativeTo runs after this, so centring uses the packed size.
        pack();
    }

    /**
     * Rewriting the text with itself before selectAll puts the whole current text in the
     * selection, so typing replaces the old rate instead of inserting into it. The PIS and COFINS
     * rate fields use the same pair of calls.
     */
    private void aliqIcmsFocusGained(FocusEvent evt) {
        aliqIcms.setText(aliqIcms.getText());
        aliqIcms.selectAll();
    }

    /**
     * Enter moves focus to the next component. A JFormattedTextField by default commits valid
     * text, or reverts invalid text, when it loses focus, so this step updates getValue() before
     * the user reaches the save button.
     */
    private void aliqIcmsKeyPressed(KeyEvent evt) {
        if(evt.getKeyCode() == KeyEvent.VK_ENTER){
            aliqIcms.transferFocus();	
        }
    }

    private void txSituacaoTributariaPisActionPerformed(ActionEvent evt) {
        
    }

    /**
     * Same select-all-on-focus behaviour as the ICMS field, for the PIS rate.
     */
    private void txPisPorcentualFocusGained(FocusEvent evt) {
        txPisPorcentual.setText(txPisPorcentual.getText());
        txPisPorcentual.selectAll();
    }

    /**
     * Enter commits the PIS rate through the focus-lost handling and moves on to the next field in
     * focus order.
     */
    private void txPisPorcentualKeyPressed(KeyEvent evt) {
        if(evt.getKeyCode() == KeyEvent.VK_ENTER){
            txPisPorcentual.transferFocus();
        }
    }

    private void txSituacaoTributariaCofinsActionPerformed(ActionEvent evt) {
        
    }

    /**
     * Same select-all-on-focus behaviour as the ICMS field, for the COFINS rate.
     */
    private void txCofinsPorcentualFocusGained(FocusEvent evt) {
        txCofinsPorcentual.setText(txCofinsPorcentual.getText());
        txCofinsPorcentual.selectAll();
    }

    /**
     * Enter commits the COFINS rate through the focus-lost handling and moves on in focus order.
     */
    private void txCofinsPorcentualKeyPressed(KeyEvent evt) {
        if(evt.getKeyCode() == KeyEvent.VK_ENTER){
            txCofinsPorcentual.transferFocus();
        }
    }

    private void txPisPorcentualActionPerformed(ActionEvent evt) {
        
    }

    /**
     * Saves the form. It reads the three committed values and both selected indices, writes them
     * in one UPDATE, then mirrors them into DadosPadraoTributo and confirms. Any exception is
     * shown as a dialog with its message.
     */
    private void jButton1ActionPerformed(ActionEvent evt) {
        try(Connection cx = new ConexaoBD().conexao_2){
            // Each rate becomes text and then a BigDecimal. A committed Double of 17.5 gives
            // "17.5" and BigDecimal 17.5. A field with no value gives the text "null", which
            // throws NumberFormatException before the UPDATE runs, so the table and
            // DadosPadraoTributo are both left unchanged.
            BigDecimal icms = new BigDecimal(aliqIcms.getValue()+"");
            // getSelectedIndex returns the list position, for example 10 for "PIS 50", and that
            // position is what carregar later passes to setSelectedIndex.
            int pisGrupo = txSituacaoTributariaPis.getSelectedIndex();
            BigDecimal pis = new BigDecimal(txPisPorcentual.getValue()+"");
            int cofinsGrupo = txSituacaoTributariaCofins.getSelectedIndex();
            BigDecimal cofins = new BigDecimal(txCofinsPorcentual.getValue()+"");
            // The statement has no WHERE clause, so it sets every row of tbl_padraotributo to the
            // same values. If the table is empty it changes nothing, yet execution still goes on
            // to the in-memory update and the confirmation.
            PreparedStatement ps = cx.prepareStatement("UPDATE tbl_padraotributo SET icms = ?, pis = ?, cofins = ?, pisgrupo = ?, cofinsgrupo = ?");
            ps.setBigDecimal(1, icms);
            ps.setBigDecimal(2, pis);
            ps.setBigDecimal(3, cofins);
            ps.setInt(4, pisGrupo);
            ps.setInt(5, cofinsGrupo);
            // Runs before the DadosPadraoTributo setters, so a failed UPDATE jumps to the catch
            // and leaves the in-memory defaults as they were.
            ps.executeUpdate();
            
            // Publishes the saved values to the shared holder in the same form they were written:
            // BigDecimal rates and combo-box indices for the two situations.
            DadosPadraoTributo.setICMS(icms);
            DadosPadraoTributo.setPIS(pis);
            DadosPadraoTributo.setIndexPIS(pisGrupo);
            
            DadosPadraoTributo.setCOFINS(cofins);
            DadosPadraoTributo.setIndexCofins(cofinsGrupo);
            
            JOptionPane.showMessageDialog(this, "Informação Salva");
        }catch(Exception e){
            JOptionPane.showMessageDialog(this, e.getMessage());
        }
    }

    /**
     * Widgets created in initComponents. The three formatted fields and two combo boxes are the
     * only state read by carregar and the save handler; the labels, panel and button exist only
     * for display and layout.
     */
    private JFormattedTextField aliqIcms;
    private JButton jButton1;
    private JLabel jLabel13;
    private JLabel jLabel22;
    private JLabel jLabel24;
    private JLabel jLabel44;
    private JLabel jLabel9;
    private JPanel jPanel1;
    private JFormattedTextField txCofinsPorcentual;
    private JFormattedTextField txPisPorcentual;
    private JComboBox<String> txSituacaoTributariaCofins;
    private JComboBox<String> txSituacaoTributariaPis;
}
