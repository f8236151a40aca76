/*
 * Dialog that asks for one price and checks it against a cost supplied by the owner window. After
 * a yes/no confirmation it hands the price back to the owner through precoGrade and closes. The
 * price field is a formatted text field whose value is kept as a BigDecimal: gaining focus shows
 * the number ready for editing, and losing focus parses it back into a value. Enter in the field
 * moves focus to the button, and Enter or a click on the button runs fazer. The window closing and
 * a confirmed change both go through fechar, which re-enables and refocuses the owner.
 */
package cadastro.produto;

import norvotor.ui.metodos.FabioUtil;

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
import java.net.URL;
import java.text.DecimalFormat;

import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

public class AlterarPrecoGrade extends JFrame {

    /**
     * Owner window; it receives the chosen price and is re-enabled when this one closes.
     */
    private final CadastroProduto estancia;
    /**
     * Lowest accepted price; fazer refuses anything below it.
     */
    private final BigDecimal custo;

    public AlterarPrecoGrade(CadastroProduto estancia, BigDecimal custo) {
        initComponents();
        this.estancia = estancia;
        this.custo = custo;
        URL url = this.getClass().getResource("/imagens/icone da janela.png");// pega o endereço
        Image iconeTitulo = Toolkit.getDefaultToolkit().getImage(url);// transforma o url em imagem
        this.setIconImage(iconeTitulo);// adiciona o icone no cabeçalho da janela
        this.setLocationRelativeTo(estancia);// abre a janela centralizada sobre a estância
        this.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                fechar();
            }
        });
        // Starting value of zero, so fazer finds a value to read even if the user never edits the
        // field.
        txValor.setValue(BigDecimal.ZERO);
        txValor.requestFocus();
        this.setVisible(true);
    }

    /**
     * The close button is routed here by the listener above because the default close operation
     * does nothing; the owner is enabled again only after this window is gone.
     */
    private void fechar() {
        this.dispose();
        estancia.setEnabled(true);
        estancia.requestFocus();
    }

    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {

        txValor = new JFormattedTextField();
        jLabel1 = new JLabel();
        bFazer = new JButton();

        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle("Alterar preço");
        setResizable(false);

        // The pattern puts the locale's currency symbol before a number with two decimals, so a
        // value of 12.5 displays as that symbol followed by 12.50.
        txValor.setFormatterFactory(new DefaultFormatterFactory(new NumberFormatter(new DecimalFormat("¤ 0.00"))));
        txValor.setHorizontalAlignment(JTextField.CENTER);
        txValor.setFont(new Font("Tahoma", 1, 12)); // NOI18N
        txValor.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent evt) {
                txValorFocusGained(evt);
            }
            @Override
            public void focusLost(FocusEvent evt) {
                txValorFocusLost(evt);
            }
        });
        txValor.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent evt) {
                txValorKeyPressed(evt);
            }
        });

        jLabel1.setHorizontalAlignment(SwingConstants.CENTER);
        jLabel1.setText("Alterar o preço de todos os itens da grade");

        bFazer.setFont(new Font("Tahoma", 1, 11)); // NOI18N
        bFazer.setIcon(new ImageIcon(getClass().getResource("/imagens/alterar.png"))); // NOI18N
        bFazer.setText("Fazer alteração");
        bFazer.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                bFazerActionPerformed(evt);
            }
        });
        bFazer.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent evt) {
                bFazerKeyPressed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(layout.createSequentialGroup().addContainerGap().addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(layout.createSequentialGroup().addGap(0, 0, Short.MAX_VALUE).addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false).addComponent(bFazer, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addComponent(txValor, GroupLayout.PREFERRED_SIZE, 143, GroupLayout.PREFERRED_SIZE)).addGap(0, 0, Short.MAX_VALUE)).addComponent(jLabel1, GroupLayout.DEFAULT_SIZE, 227, Short.MAX_VALUE)).addContainerGap()));
        layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(layout.createSequentialGroup().addContainerGap().addComponent(jLabel1).addGap(18, 18, 18).addComponent(txValor, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addGap(18, 18, 18).addComponent(bFazer).addContainerGap(35, Short.MAX_VALUE)));

        pack();
    }// </editor-fold>

    private void txValorFocusGained(FocusEvent evt) {
        // Replaces the displayed text with the helper's result for it, then selects it all so
        // typing overwrites the old amount.
        txValor.setText(FabioUtil.tirarCifrao(txValor.getText()));
        txValor.selectAll();
    }

    private void txValorFocusLost(FocusEvent evt) {
        try {
            // Commas become dots so either decimal separator parses, e.g. "12,5" becomes 12.5;
            // text that BigDecimal rejects leaves the previous value in place. Storing a
            // BigDecimal here is what lets fazer cast the value.
            txValor.setValue(new BigDecimal(txValor.getText().replace(",", ".")));
        } catch (Exception e) {
            
        }
    }

    private void txValorKeyPressed(KeyEvent evt) {
        if(evt.getKeyCode()==KeyEvent.VK_ENTER){
            // Moving focus off the field fires focusLost first, so the typed amount is committed
            // before the button can act on it.
            bFazer.requestFocus();
        }
    }

    private void bFazerActionPerformed(ActionEvent evt) {
        fazer();
    }

    private void bFazerKeyPressed(KeyEvent evt) {
        if(evt.getKeyCode()==KeyEvent.VK_ENTER){
            fazer();
        }
    }

    private void fazer() {
        BigDecimal x = (BigDecimal) txValor.getValue();
        // compareTo returns -1 only when x is below custo, so an equal price passes: with custo
        // 10.00, a value of 10.00 or 10.0 is accepted and 9.99 is refused.
        if (x.compareTo(custo) > -1) {
            int opcao = JOptionPane.showConfirmDialog(this, "Deseja alterar o preço de todos os itens da grade?");
            // Zero is the yes option; no, cancel or closing the dialog leaves this window open
            // with nothing changed.
            if(opcao==0){
                estancia.precoGrade(x);
                fechar();
            }
        }else{
            JOptionPane.showMessageDialog(this, "Preço deve ser maior que o custo do itens");
            // Focus goes back to the field, whose focus handler selects the text for retyping.
            txValor.requestFocus();
        }
    }

    // Variables declaration - do not modify
    private JButton bFazer;
    private JLabel jLabel1;
    private JFormattedTextField txValor;
    // End of variables declaration
}
