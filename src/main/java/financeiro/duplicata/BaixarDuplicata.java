/*
 * Shows a window for receiving payment of a customer's selected duplicatas. It computes the late
 * fee and interest from the due dates, lets the operator change fee, interest or discount, and
 * collects cash, card, bank or pós-pago payments before writing everything to the database in one
 * transaction. The constructor builds the components, loads the duplicatas into the table and into
 * a Carrinho, and shows the window; the Carrinho holds one item per duplicata plus every payment.
 * Each payment method calls PdvPagamentoService, adds the result to the Carrinho and refreshes the
 * summary fields through atualizarResumo. baixarTitulo(Connection) proceeds only when nothing is
 * left to receive: it marks the duplicatas, records the cash-flow, card, bank and pós-pago rows,
 * stores a serialized XML comprovante, commits, prints and closes. A subclass supplies apos(),
 * which runs after a successful receipt.
 */
package financeiro.duplicata;

import norvotor.ui.metodos.Datas;
import norvotor.ui.metodos.FabioUtil;
import norvotor.ui.metodos.FormatGeral;
import norvotor.ui.metodos.MeuJDialogo;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.StaxDriver;

import conexao.ConexaoBD;
import conexao.config.ArquivoConfiguracao;

import core.carrinho.model.Carrinho;
import core.carrinho.model.ListBanco;
import core.carrinho.model.ListCartao;
import core.carrinho.model.ListCartaoXML;
import core.carrinho.model.ListDup;
import core.carrinho.model.ListProd;
import core.extenso.Extenso;
import core.model.TemaAplicacao;
import core.pdv.PdvRetorno;
import core.pdv.pagamento.PagarBancoRetorno;
import core.pdv.pagamento.PagarCartaoResultado;
import core.pdv.pagamento.PdvPagamentoService;
import core.pdv.pagamento.PospagoListDupMapper;
import core.pdv.pagamento.ResultadoPagamento;
import core.pdv.pagamento.ResultadoPospago;
import core.permissao.ParametrosImpressora;
import core.permissao.Permissao;

import financeiro.FinanceiroContext;
import financeiro.PdvFinanceiroCallback;
import financeiro.duplicata.objeto.DuplicatasRenegociadasObjeto;
import financeiro.duplicata.objeto.DuplicatasSeremRenegociadasObjeto;

import impressao.compxml.Comprovante;
import impressao.compxml.Dest;
import impressao.compxml.Dup;
import impressao.compxml.Total;
import impressao.pdv.ImprimindoDuplicata;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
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
import java.math.MathContext;
import java.math.RoundingMode;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.time.ZoneId;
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
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.LayoutStyle;
import javax.swing.OverlayLayout;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.table.DefaultTableModel;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

/**
 * Abstract only because apos() has no body here. A subclass instance becomes visible as soon as
 * this constructor finishes, because the constructor itself calls setVisible(true).
 */
public abstract class BaixarDuplicata extends JFrame{
    /**
     * Model of jTable1, taken after initComponents has created the table. Rows are added in the
     * order of sRenegociadas.getListaDuplicatas(), so table row i always describes duplicata i of
     * that list.
     */
    private final DefaultTableModel model;
    /**
     * In-memory ledger for this receipt. It holds one item per duplicata (quantity 1, price equal
     * to the duplicata's value), which gives the total, and the payment methods add cash, card,
     * bank and pós-pago entries to it. Its getFaltaReceber decides whether baixarTitulo may write
     * anything.
     */
    private final Carrinho carrinho;
    /**
     * The selected duplicatas and the customer's data. The sum from retornoSomaDuplicatas is the
     * fixed base for every fee, interest and discount recalculation, so edits never compound on an
     * earlier result.
     */
    private final DuplicatasSeremRenegociadasObjeto sRenegociadas;
    /**
     * Text of the fee, interest or discount field at the moment that field gained focus. Each
     * focus-lost handler compares the current text against it and recalculates only when the
     * operator changed something. One variable serves all six inputs, which works because a field
     * always gains focus before it can lose it.
     */
    private String temporario;
    /**
     * Component that opened this window. fechar re-enables and refocuses it; when it is null,
     * closing only disposes this frame.
     */
    private Component duplicata;
    /**
     * Callback received from the caller; the constructor registers this window with it through
     * setGridPagamento before any data is loaded.
     */
    private final PdvFinanceiroCallback funcaoPDV;

    
    /**
     * initComponents must run first because every Swing field used below is created there. The
     * payment fields are set to zero before carregarDuplicatas so that the summary and the
     * BigDecimal casts never meet a null value. ParseException comes from parsing the duplicatas'
     * due-date texts.
     */
    public BaixarDuplicata(PdvFinanceiroCallback funcaoPDV,
            DuplicatasSeremRenegociadasObjeto sRenegociadas, Component duplicata) throws ParseException {
        initComponents();
        
        this.funcaoPDV = funcaoPDV;
        
        funcaoPDV.setGridPagamento(this);
                
        this.duplicata=duplicata;
        this.sRenegociadas=sRenegociadas;
        
        carrinho = new Carrinho();
        
        URL url = getClass().getResource("/imagens/icone da janela.png");
        Image iconeTitulo = Toolkit.getDefaultToolkit().getImage(url);
        setIconImage(iconeTitulo);    
        setLocationRelativeTo(duplicata);
        // initComponents sets the frame to do nothing on close, so this listener is what actually
        // closes it, through fechar, which also returns control to the calling component.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                try {
                    fechar();
                } catch (Exception ex) {
                    System.err.println("erro ao fechar: "+ex.getMessage());
                }            
            }
        });
        
        model=(DefaultTableModel)jTable1.getModel();
        
        txDinheiro.setValue(BigDecimal.ZERO);
        txCartao.setValue(BigDecimal.ZERO);
        txCheque.setValue(BigDecimal.ZERO);
        txPospago.setValue(BigDecimal.ZERO);
        txTroco.setValue(BigDecimal.ZERO);
        
        tema();
        atalho();
        
        carregarDuplicatas();
        bDuplicata.requestFocus();
        
        // The discount fields are editable only with the duplicata-discount permission. The fee
        // and interest fields stay editable until the first payment attempt, when
        // desabilirDescontos locks all of them.
        txDescontoPorc.setEnabled(Permissao.isPermDescDupRec());
        txDescValor.setEnabled(Permissao.isPermDescDupRec());
        
        // Because the window is shown last, the table, totals and the customer's credit label are
        // already filled when it first appears.
        setVisible(true);
    }
    /**
     * Applies the theme colours. jPanel2 is assigned twice and ends with corDestaque, because that
     * assignment comes last.
     */
    private void tema(){
        //primario
        jPanel1.setBackground(TemaAplicacao.corInterno);
        jPanel2.setBackground(TemaAplicacao.corInterno);
        jPanel3.setBackground(TemaAplicacao.corInterno);
        jPanel2.setBackground(TemaAplicacao.corDestaque);
    }
    /**
     * Runs after a receipt has been committed and the window closed. It is not called when
     * baixarTitulo fails, because the exception skips it.
     */
    public abstract void apos();

    /**
     * Clears the pós-pago amount in the Carrinho and shows the new value. It is public so that
     * code holding this window can undo a pós-pago entry. Only txPospago is refreshed here, not
     * falta receber or troco.
     */
    public void cancelarPospago() {
        carrinho.zerarPospago();
        txPospago.setValue(carrinho.getPospago());
    }
        
    /**
     * Binds function keys with WHEN_IN_FOCUSED_WINDOW so they fire whichever field has focus: F5
     * cash, F6 card, F7 bank, F10 receive and F8 pós-pago. The strings "2" to "6" only link each
     * input-map entry to its action-map entry, so each pair must match.
     */
    private void atalho(){
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F5,0),"2");
        getRootPane().getActionMap().put("2", new AbstractAction(){
            @Override
            public void actionPerformed(ActionEvent e) {
                pagamentoDinheiro();
            }
        });
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F6,0),"3");
        getRootPane().getActionMap().put("3", new AbstractAction(){
            @Override
            public void actionPerformed(ActionEvent e) {
                pagamentoCartao();
            }
        });
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F7,0),"4");
        getRootPane().getActionMap().put("4", new AbstractAction(){
            @Override
            public void actionPerformed(ActionEvent e) {
                pagamentoCheque();
            }
        });
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F10,0),"5");
        getRootPane().getActionMap().put("5", new AbstractAction(){
            @Override
            public void actionPerformed(ActionEvent e) {   
                baixarTitulo();
            }
        });
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F8,0),"6");
        getRootPane().getActionMap().put("6", new AbstractAction(){
            @Override
            public void actionPerformed(ActionEvent e) {
                pagarViaPospago();
            }
        });

        
    }
    /**
     * Entry point for the receive button, Enter on that button and F10. It opens a connection for
     * the whole transaction and, on success, closes the window and calls apos(). Any exception is
     * shown to the operator and the window stays open, including the "still to receive" refusal.
     * try-with-resources closes the connection either way, and the normal cursor is restored on
     * both paths.
     */
    private void baixarTitulo(){
        Cursor cursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
        setCursor(cursor); 
        try(Connection cx = new ConexaoBD().conexao_2;){
          baixarTitulo(cx);
          // An exception inside baixarTitulo(cx) skips these two calls, so apos only ever follows
          // a commit.
          fechar();
          apos();
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, e.getMessage());
        }
        cursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
        setCursor(cursor);        
    }    
    
    /**
     * Copies the Carrinho's totals into the disabled summary fields. Every payment method calls it
     * after changing the Carrinho, so these fields mirror the Carrinho and never hold amounts of
     * their own.
     */
    public void atualizarResumo() {
        txPospago.setValue(carrinho.getPospago());
        txCheque.setValue(carrinho.getBanco());
        txCartao.setValue(carrinho.getCartao());
        txDinheiro.setValue(carrinho.getDinheiro());
        txFaltaReceber.setValue(carrinho.getFaltaReceber());
        txTroco.setValue(carrinho.getTroco());
    }
    
    /**
     * Loads each duplicata twice: into the Carrinho as one item, and into the table. While filling
     * the table it computes a late fee and interest for each overdue duplicata. The accumulated
     * fee and interest then seed their fields, the net value and falta receber, and
     * ajustarDesconto spreads them over the Carrinho's items.
     */
    private void carregarDuplicatas() throws ParseException{
        //carrinho
        for (DuplicatasRenegociadasObjeto duplicata : sRenegociadas.getListaDuplicatas()) {
            // Each duplicata becomes an item of quantity 1 priced at its value, so the Carrinho's
            // total equals the sum of the duplicatas.
            ListProd listProd= new ListProd();
            carrinho.addListaProdutoVend(listProd);
            listProd.setQuantidade(BigDecimal.ONE);
            listProd.setPrecoUni(duplicata.getValor());
        }
        
        
        
        
        BigDecimal multa=BigDecimal.ZERO;
        BigDecimal juros=BigDecimal.ZERO;
        lblNome.setText(sRenegociadas.getNome()+" "+sRenegociadas.getCfp());
        for (int i = 0; i<sRenegociadas.getListaDuplicatas().size(); i++) {
            // An empty row is added and then filled cell by cell at index i, which relies on the
            // table starting with no rows.
            Object[] obj = new Object[0];
            model.addRow(obj);        
            
            Date d1 = new Date();
            // The due-date text is parsed with the application's view date format. A text that
            // this format rejects makes carregarDuplicatas, and so the constructor, throw
            // ParseException.
            Date d2 = Datas.getDataViewV().parse(sRenegociadas.getListaDuplicatas().get(i).getVencimento());
            // Milliseconds from the due date to now, plus one hour. Example: due at 00:00
            // yesterday and now 10:00 gives 34 h + 1 h = 35 h, which is 1 day. A gap of 23 h also
            // counts as a full day because of the added hour. A future due date gives a negative
            // count.
            long dt = d1.getTime()-d2.getTime()+3600000;//soma 1 hora antes de converter em dias
            int diasAtraso=0;
            try {
               // Integer division truncates, so 1.9 days of delay counts as 1 day and anything
               // under one day counts as 0.
               diasAtraso = (int)(dt/86400000);  
            } catch (Exception e) {
            }
            
            model.setValueAt(sRenegociadas.getListaDuplicatas().get(i).getDuplicata(),i,0);  
            model.setValueAt(sRenegociadas.getListaDuplicatas().get(i).getVencimento(),i,1); 
            model.setValueAt(FormatGeral.formatDinheiro().format(sRenegociadas.getListaDuplicatas().get(i).getValor()),i,2); 
            model.setValueAt(sRenegociadas.getListaDuplicatas().get(i).getObs(),i,3); 
            
            //MULTA E JUROS
            if(diasAtraso>0){
                // The late fee is value × FinanceiroContext.multaCred, charged once whatever the
                // number of days late. The running total is rounded to cents after each addition.
                multa = multa.add(sRenegociadas.getListaDuplicatas().get(i).getValor().multiply(FinanceiroContext.multaCred));//dupl * %multa
                multa = multa.setScale(2, RoundingMode.HALF_UP);
                // Interest is value × jurosCred × days ÷ 30, so jurosCred works as a rate per 30
                // days. Example with a rate of 0.02: 100.00 × 0.02 × 15 ÷ 30 = 1.00. The division
                // keeps the dividend's scale and rounds HALF_UP, and the running total is then
                // rounded to cents.
                juros = juros.add(sRenegociadas.getListaDuplicatas().get(i).getValor().multiply(FinanceiroContext.jurosCred).multiply(new BigDecimal(diasAtraso)).divide(new BigDecimal("30"),RoundingMode.HALF_UP));
                juros = juros.setScale(2, RoundingMode.HALF_UP);
            } 
        }
        
        txTotalDuplicatas.setValue(sRenegociadas.retornoSomaDuplicatas());
        
        txDescValor.setValue(BigDecimal.ZERO);
        txDescontoPorc.setValue(BigDecimal.ZERO);
        
        // The fee percentage is fee ÷ sum, kept at the fee's scale of 2, so it lands on a whole
        // percent. Example: 3.33 ÷ 100.00 = 0.0333, which becomes 0.03 and shows as 3.00% through
        // the percent formatter. The sum must be nonzero, because BigDecimal.divide throws
        // ArithmeticException on a zero divisor.
        txMultaPorc.setValue(multa.divide(sRenegociadas.retornoSomaDuplicatas(),RoundingMode.HALF_DOWN));
        txMultaValor.setValue(multa);
        
        txJurosPorc.setValue(juros.divide(sRenegociadas.retornoSomaDuplicatas(),RoundingMode.HALF_DOWN));
        txJurosReal.setValue(juros);

        // The net value and falta receber both start as sum + fee + interest, with the discount at
        // zero. Later edits recompute both from the fixed sum rather than from these values.
        txValorLiquido.setValue(sRenegociadas.retornoSomaDuplicatas().add(multa).add(juros));
        txFaltaReceber.setValue(sRenegociadas.retornoSomaDuplicatas().add(multa).add(juros));
        //chama os descontos proporcionais: Juros, Multa e Desconto.
        ajustarDesconto();

        // Comes last because it only fills the customer labels, and it opens its own connection
        // for that.
        setaValorTotalDevido();
    }
    /**
     * Spreads the current surcharge (fee + interest) over the Carrinho's items in proportion to
     * each item's total. When there is no positive surcharge, it spreads the discount instead.
     * Surcharge and discount are never spread together, which matches the focus handlers: editing
     * one side zeroes the other.
     */
    private void ajustarDesconto(){
        BigDecimal acrescimo = (BigDecimal)txMultaValor.getValue();
        BigDecimal juros = (BigDecimal)txJurosReal.getValue();
        BigDecimal desconto = (BigDecimal)txDescValor.getValue();
        
        //pego o acrescimo mais os juros
        acrescimo=acrescimo.add(juros);
        // compareTo returns 1 only when the left value is larger, so this branch runs only for a
        // positive surcharge.
        if(acrescimo.compareTo(BigDecimal.ZERO)==1){
            //razão = (total + acrescimo)/total
            BigDecimal razaoAcrecimo = carrinho.getValorTotal().add(acrescimo).divide(carrinho.getValorTotal(), MathContext.DECIMAL32);
            razaoAcrecimo = razaoAcrecimo.subtract(BigDecimal.ONE);
            for (int i = 0; i < carrinho.listProdSize(); i++) {
                carrinho.getListProd(i).setDescAcrescReal(carrinho.getListProd(i).getPrecoTotal().multiply(razaoAcrecimo).setScale(2, RoundingMode.HALF_UP));
            }
            // The last item's share is zeroed and then set to the surcharge minus the Carrinho's
            // surcharge total, so it absorbs the rounding difference. If getAcrescimo sums the
            // other shares to 0.66, the last item gets 0.34 and the shares total exactly 1.00.
            // This step needs at least one item in the Carrinho.
            carrinho.getListProd(carrinho.listProdSize()-1).setDescAcrescReal(BigDecimal.ZERO);
            BigDecimal ultimoItem = acrescimo.subtract(carrinho.getAcrescimo());
            carrinho.getListProd(carrinho.listProdSize()-1).setDescAcrescReal(ultimoItem);
        }else{
            //razão = (total - desconto)/total
            BigDecimal razaoDesconto = carrinho.getValorTotal().subtract(desconto).divide(carrinho.getValorTotal(),MathContext.DECIMAL32);
            razaoDesconto=razaoDesconto.subtract(BigDecimal.ONE);
            for (int i = 0; i < carrinho.listProdSize(); i++) {
                carrinho.getListProd(i).setDescAcrescReal(carrinho.getListProd(i).getPrecoTotal().multiply(razaoDesconto).setScale(2, RoundingMode.HALF_UP));
            }
            // Discount shares are stored as negative values, hence the negation of the remainder.
            // If getDesconto reports the other two shares as 0.66, the last item gets −(1.00 −
            // 0.66) = −0.34. A zero discount gives a ratio of zero and zero shares for the other
            // items.
            carrinho.getListProd(carrinho.listProdSize()-1).setDescAcrescReal(BigDecimal.ZERO);
            BigDecimal ultimoItem = desconto.subtract(carrinho.getDesconto());
            carrinho.getListProd(carrinho.listProdSize()-1).setDescAcrescReal(ultimoItem.multiply(new BigDecimal(-1)));
        }
    }
   
    /**
     * Looks up the customer's credito and obs, first in the person table and then in the company
     * table when no person row has this id. Errors are only printed to stderr, so the labels keep
     * the texts set in initComponents.
     */
    private void setaValorTotalDevido(){
        //estabelecer o pospago dentro de um try com recursos.
        try(Connection cx = new ConexaoBD().conexao_2;){
            PreparedStatement ps = cx.prepareStatement("select credito, obs from tbl_clientepf where id_clientepf = ?");
            ps.setInt(1, sRenegociadas.getIdCliente());
            ResultSet rs = ps.executeQuery();
            if(rs.next()){
                lblpospago.setText(FormatGeral.formatDinheiro().format(rs.getBigDecimal("credito")));
                lblObs.setText(rs.getString("obs"));
            }else{
                ps = cx.prepareStatement("select credito, obs from tbl_clientepj where id_clientepj = ?");
                ps.setInt(1, sRenegociadas.getIdCliente());
                rs = ps.executeQuery();
                if(rs.next()){
                    lblpospago.setText(FormatGeral.formatDinheiro().format(rs.getBigDecimal("credito")));
                    lblObs.setText(rs.getString("obs"));
                }
            }     
        } catch (Exception e) {
            System.err.println(e.getMessage());
        }
    }

    /**
     * Disposes this window and hands focus back to the component that opened it, which the caller
     * had disabled.
     */
    private void fechar() throws Exception {
        dispose();
        if(duplicata!=null){
            duplicata.setEnabled(true);
            duplicata.requestFocus();
        }
    }
    
    @SuppressWarnings("unchecked")
    private void initComponents() {
        //criação do Gerenciador___________________________________startgui
       jPanel3 = new JPanel();
       jScrollPane1 = new JScrollPane();
       jTable1 = new JTable();
       jLabel1 = new JLabel();
       jLabel2 = new JLabel();
       txTotalDuplicatas = new JFormattedTextField();
       jLabel3 = new JLabel();
       txMultaPorc = new JFormattedTextField();
       jLabel4 = new JLabel();
       txDescontoPorc = new JFormattedTextField();
       jLabel5 = new JLabel();
       txValorLiquido = new JFormattedTextField();
       jPanel1 = new JPanel();
       lblNome = new JLabel();
       jScrollPane2 = new JScrollPane();
       lblObs = new JTextPane();
       jLabel8 = new JLabel();
       lblpospago = new JLabel();
       jLabel12 = new JLabel();
       txMultaValor = new JFormattedTextField();
       txDescValor = new JFormattedTextField();
       jPanel2 = new JPanel();
       lblPedidoVinculado1 = new JLabel();
       jLabel7 = new JLabel();
       txDinheiro = new JFormattedTextField();
       jLabel11 = new JLabel();
       txFaltaReceber = new JFormattedTextField();
       jLabel13 = new JLabel();
       txTroco = new JFormattedTextField();
       jLabel14 = new JLabel();
       jLabel9 = new JLabel();
       txCartao = new JFormattedTextField();
       jLabel10 = new JLabel();
       txCheque = new JFormattedTextField();
       bDuplicata = new JButton();
       jLabel15 = new JLabel();
       txPospago = new JFormattedTextField();
       jButton1 = new JButton();
       jButton2 = new JButton();
       jButton3 = new JButton();
       jLabel6 = new JLabel();
       txJurosPorc = new JFormattedTextField();
       txJurosReal = new JFormattedTextField();
       jButton4 = new JButton();
       //fim da criação do Gerenciador___________________________________startgui
      
        
       setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
       setTitle("Recebendo Duplicatas");
       setResizable(false);
       // OverlayLayout stacks children on top of each other. Only jPanel3 is added, so it fills
       // the frame.
       getContentPane().setLayout(new OverlayLayout(getContentPane()));

       jTable1.setModel(new DefaultTableModel(
               new Object[][]{
               },
               new String[]{
                   "Duplicata", "Vencimento", "Valor", "Observação"
               }
               ) {
           // All four columns are read-only; the table only displays the duplicatas, and a double
           // click shows the observation.
           boolean[] canEdit = new boolean[]{
               false, false, false, false
           };

           public boolean isCellEditable(int rowIndex, int columnIndex) {
               return canEdit[columnIndex];
           }
       });
       jTable1.addMouseListener(new MouseAdapter() {
           public void mouseClicked(MouseEvent evt) {
               jTable1MouseClicked(evt);
           }
       });
       jScrollPane1.setViewportView(jTable1);

       jLabel1.setFont(new Font("Tahoma", Font.BOLD, 11)); // NOI18N
       jLabel1.setText("Duplicatas:");

       jLabel2.setFont(new Font("Tahoma", Font.BOLD, 11)); // NOI18N
       jLabel2.setText("Valor Total das Duplicatas");

       // The "¤ 0.00" pattern prints the currency symbol, a space and two decimals without digit
       // grouping. That is why the focus handlers can simply strip the symbol and swap the decimal
       // separator.
       txTotalDuplicatas.setFormatterFactory(new DefaultFormatterFactory(
               new NumberFormatter(new DecimalFormat("¤ 0.00"))));
       txTotalDuplicatas.setDisabledTextColor(new Color(0, 0, 0));
       txTotalDuplicatas.setEnabled(false);
       txTotalDuplicatas.setFont(new Font("Tahoma", Font.BOLD, 12)); // NOI18N

       jLabel3.setFont(new Font("Tahoma", Font.BOLD, 11)); // NOI18N
       jLabel3.setText("Multa");

       // The "#0.00%" pattern multiplies by 100 for display, so the field holds a fraction such as
       // 0.03 and shows 3.00%. The focus handlers divide typed numbers by 100 to keep that
       // convention.
       txMultaPorc.setFormatterFactory(new DefaultFormatterFactory(
               new NumberFormatter(new DecimalFormat("#0.00%"))));
       txMultaPorc.addFocusListener(new FocusAdapter() {
           public void focusGained(FocusEvent evt) {
               txMultaPorcFocusGained(evt);
           }
           public void focusLost(FocusEvent evt) {
               txMultaPorcFocusLost(evt);
           }
       });
       txMultaPorc.addKeyListener(new KeyAdapter() {
           public void keyPressed(KeyEvent evt) {
               txMultaPorcKeyPressed(evt);
           }
       });

       jLabel4.setFont(new Font("Tahoma", Font.BOLD, 11)); // NOI18N
       jLabel4.setText("Desconto");

       txDescontoPorc.setFormatterFactory(new DefaultFormatterFactory(
               new NumberFormatter(new DecimalFormat("#0.00%"))));
       txDescontoPorc.addFocusListener(new FocusAdapter() {
           public void focusGained(FocusEvent evt) {
               txDescontoPorcFocusGained(evt);
           }
           public void focusLost(FocusEvent evt) {
               txDescontoPorcFocusLost(evt);
           }
       });
       txDescontoPorc.addKeyListener(new KeyAdapter() {
           public void keyPressed(KeyEvent evt) {
               txDescontoPorcKeyPressed(evt);
           }
       });

       jLabel5.setFont(new Font("Tahoma", Font.BOLD, 11)); // NOI18N
       jLabel5.setText("Valor líquido");

       txValorLiquido.setFormatterFactory(new DefaultFormatterFactory(
               new NumberFormatter(new DecimalFormat("¤ 0.00"))));
       txValorLiquido.setDisabledTextColor(new Color(0, 0, 0));
       txValorLiquido.setEnabled(false);
       txValorLiquido.setFont(new Font("Tahoma", Font.BOLD, 12)); // NOI18N

       jPanel1.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Dados do Cliente"));

       lblNome.setFont(new Font("Tahoma", Font.BOLD, 12)); // NOI18N
       lblNome.setText("João Exemplo Silva");

       lblObs.setDisabledTextColor(new Color(0, 0, 0));
       lblObs.setEnabled(false);
       jScrollPane2.setViewportView(lblObs);

       jLabel8.setText("Total Pós-pago devido:");

       lblpospago.setFont(new Font("Tahoma", Font.BOLD, 12)); // NOI18N
       lblpospago.setText("Pós-pago:");

       jLabel12.setText("Obs:");

        // Customer panel: name on top, then the pós-pago credit label, then the read-only
        // observation pane.
        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
                jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(lblNome, GroupLayout.PREFERRED_SIZE, 497, GroupLayout.PREFERRED_SIZE)
                .addGroup(jPanel1Layout.createSequentialGroup()
                .addComponent(jLabel12)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane2, GroupLayout.PREFERRED_SIZE, 343, GroupLayout.PREFERRED_SIZE))
                .addGroup(jPanel1Layout.createSequentialGroup()
                        .addComponent(jLabel8)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(lblpospago)))
                        .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        jPanel1Layout.setVerticalGroup(
                jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(lblNome)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(jLabel8)
                .addComponent(lblpospago))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(jLabel12)
                .addComponent(jScrollPane2, GroupLayout.PREFERRED_SIZE, 50, GroupLayout.PREFERRED_SIZE))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        txMultaValor.setFormatterFactory(new DefaultFormatterFactory(
               new NumberFormatter(new DecimalFormat("¤ 0.00"))));
       txMultaValor.addFocusListener(new FocusAdapter() {
           public void focusGained(FocusEvent evt) {
               txMultaValorFocusGained(evt);
           }
           public void focusLost(FocusEvent evt) {
               txMultaValorFocusLost(evt);
           }
       });
       txMultaValor.addKeyListener(new KeyAdapter() {
           public void keyPressed(KeyEvent evt) {
               txMultaValorKeyPressed(evt);
           }
       });

       txDescValor.setFormatterFactory(new DefaultFormatterFactory(
               new NumberFormatter(new DecimalFormat("¤ 0.00"))));
       txDescValor.addFocusListener(new FocusAdapter() {
           public void focusGained(FocusEvent evt) {
               txDescValorFocusGained(evt);
           }
           public void focusLost(FocusEvent evt) {
               txDescValorFocusLost(evt);
           }
       });
       txDescValor.addKeyListener(new KeyAdapter() {
           public void keyPressed(KeyEvent evt) {
               txDescValorKeyPressed(evt);
           }
       });

       jPanel2.setBackground(new Color(153, 153, 153));
       jPanel2.setBorder(BorderFactory.createBevelBorder(0));

       lblPedidoVinculado1.setFont(new Font("Tahoma", Font.BOLD, 14)); // NOI18N
       lblPedidoVinculado1.setForeground(new Color(255, 255, 255));
       lblPedidoVinculado1.setHorizontalAlignment(SwingConstants.CENTER);
       lblPedidoVinculado1.setText("Pagamentos realizados");

       jLabel7.setFont(new Font("Tahoma", Font.BOLD, 11)); // NOI18N
       jLabel7.setForeground(new Color(204, 204, 204));
       jLabel7.setHorizontalAlignment(SwingConstants.CENTER);
       jLabel7.setText("Dinheiro");

       txDinheiro.setBackground(new Color(0, 0, 0));
       txDinheiro.setForeground(new Color(204, 0, 0));
       // The payment and summary fields use the locale currency format and are disabled: they only
       // show Carrinho totals written by atualizarResumo or the adjustment handlers, and the
       // operator never types into them.
       txDinheiro.setFormatterFactory(new DefaultFormatterFactory(
               new NumberFormatter(NumberFormat.getCurrencyInstance())));
       txDinheiro.setHorizontalAlignment(SwingConstants.CENTER);
       txDinheiro.setCaretColor(new Color(0, 0, 102));
       txDinheiro.setDisabledTextColor(new Color(255, 255, 255));
       txDinheiro.setEnabled(false);
       txDinheiro.setFont(new Font("Tahoma", Font.BOLD, 14)); // NOI18N
       txDinheiro.addFocusListener(new FocusAdapter() {
           public void focusGained(FocusEvent evt) {
               txDinheiroFocusGained(evt);
           }
           public void focusLost(FocusEvent evt) {
               txDinheiroFocusLost(evt);
           }
       });
       txDinheiro.addActionListener(new ActionListener() {
           public void actionPerformed(ActionEvent evt) {
               txDinheiroActionPerformed(evt);
           }
       });
       txDinheiro.addKeyListener(new KeyAdapter() {
           public void keyPressed(KeyEvent evt) {
               txDinheiroKeyPressed(evt);
           }
       });

       jLabel11.setFont(new Font("Tahoma", Font.BOLD, 11)); // NOI18N
       jLabel11.setForeground(new Color(204, 204, 204));
       jLabel11.setHorizontalAlignment(SwingConstants.CENTER);
       jLabel11.setText("Falta receber");

       txFaltaReceber.setBackground(new Color(102, 102, 102));
       txFaltaReceber.setFormatterFactory(new DefaultFormatterFactory(
               new NumberFormatter(NumberFormat.getCurrencyInstance())));
       txFaltaReceber.setHorizontalAlignment(SwingConstants.CENTER);
       txFaltaReceber.setCaretColor(new Color(0, 0, 102));
       txFaltaReceber.setDisabledTextColor(new Color(255, 255, 255));
       txFaltaReceber.setEnabled(false);
       txFaltaReceber.setFont(new Font("Tahoma", Font.BOLD, 14)); // NOI18N
       txFaltaReceber.addFocusListener(new FocusAdapter() {
           public void focusGained(FocusEvent evt) {
               txFaltaReceberFocusGained(evt);
           }
           public void focusLost(FocusEvent evt) {
               txFaltaReceberFocusLost(evt);
           }
       });
       txFaltaReceber.addActionListener(new ActionListener() {
           public void actionPerformed(ActionEvent evt) {
               txFaltaReceberActionPerformed(evt);
           }
       });
       txFaltaReceber.addKeyListener(new KeyAdapter() {
           public void keyPressed(KeyEvent evt) {
               txFaltaReceberKeyPressed(evt);
           }
       });

       jLabel13.setFont(new Font("Tahoma", Font.BOLD, 11)); // NOI18N
       jLabel13.setForeground(new Color(204, 204, 204));
       jLabel13.setHorizontalAlignment(SwingConstants.CENTER);
       jLabel13.setText("Troco");

       txTroco.setBackground(new Color(102, 102, 102));
       txTroco.setForeground(new Color(204, 0, 0));
       txTroco.setFormatterFactory(new DefaultFormatterFactory(
               new NumberFormatter(NumberFormat.getCurrencyInstance())));
       txTroco.setHorizontalAlignment(SwingConstants.CENTER);
       txTroco.setCaretColor(new Color(0, 0, 102));
       txTroco.setDisabledTextColor(new Color(255, 255, 255));
       txTroco.setEnabled(false);
       txTroco.setFont(new Font("Tahoma", Font.BOLD, 14)); // NOI18N
       txTroco.addFocusListener(new FocusAdapter() {
           public void focusGained(FocusEvent evt) {
               txTrocoFocusGained(evt);
           }
           public void focusLost(FocusEvent evt) {
               txTrocoFocusLost(evt);
           }
       });
       txTroco.addActionListener(new ActionListener() {
           public void actionPerformed(ActionEvent evt) {
               txTrocoActionPerformed(evt);
           }
       });
       txTroco.addKeyListener(new KeyAdapter() {
           public void keyPressed(KeyEvent evt) {
               txTrocoKeyPressed(evt);
           }
       });

       jLabel14.setFont(new Font("Tahoma", Font.BOLD, 14)); // NOI18N
       jLabel14.setForeground(new Color(255, 255, 255));
       jLabel14.setHorizontalAlignment(SwingConstants.CENTER);
       jLabel14.setText("Resumo");

       jLabel9.setFont(new Font("Tahoma", Font.BOLD, 11)); // NOI18N
       jLabel9.setForeground(new Color(204, 204, 204));
       jLabel9.setHorizontalAlignment(SwingConstants.CENTER);
       jLabel9.setText("Cartão");

       txCartao.setBackground(new Color(0, 0, 0));
       txCartao.setForeground(new Color(204, 0, 0));
       txCartao.setFormatterFactory(new DefaultFormatterFactory(
               new NumberFormatter(NumberFormat.getCurrencyInstance())));
       txCartao.setHorizontalAlignment(SwingConstants.CENTER);
       txCartao.setCaretColor(new Color(0, 0, 102));
       txCartao.setDisabledTextColor(new Color(255, 255, 255));
       txCartao.setEnabled(false);
       txCartao.setFont(new Font("Tahoma", Font.BOLD, 14)); // NOI18N
       txCartao.addFocusListener(new FocusAdapter() {
           public void focusGained(FocusEvent evt) {
               txCartaoFocusGained(evt);
           }
           public void focusLost(FocusEvent evt) {
               txCartaoFocusLost(evt);
           }
       });
       txCartao.addActionListener(new ActionListener() {
           public void actionPerformed(ActionEvent evt) {
               txCartaoActionPerformed(evt);
           }
       });
       txCartao.addKeyListener(new KeyAdapter() {
           public void keyPressed(KeyEvent evt) {
               txCartaoKeyPressed(evt);
           }
       });

       jLabel10.setFont(new Font("Tahoma", Font.BOLD, 11)); // NOI18N
       jLabel10.setForeground(new Color(204, 204, 204));
       jLabel10.setHorizontalAlignment(SwingConstants.CENTER);
       jLabel10.setText("Banco");

       txCheque.setBackground(new Color(0, 0, 0));
       txCheque.setForeground(new Color(204, 0, 0));
       txCheque.setFormatterFactory(new DefaultFormatterFactory(
               new NumberFormatter(NumberFormat.getCurrencyInstance())));
       txCheque.setHorizontalAlignment(SwingConstants.CENTER);
       txCheque.setCaretColor(new Color(0, 0, 102));
       txCheque.setDisabledTextColor(new Color(255, 255, 255));
       txCheque.setEnabled(false);
       txCheque.setFont(new Font("Tahoma", Font.BOLD, 14)); // NOI18N
       txCheque.addFocusListener(new FocusAdapter() {
           public void focusGained(FocusEvent evt) {
               txChequeFocusGained(evt);
           }
           public void focusLost(FocusEvent evt) {
               txChequeFocusLost(evt);
           }
       });
       txCheque.addActionListener(new ActionListener() {
           public void actionPerformed(ActionEvent evt) {
               txChequeActionPerformed(evt);
           }
       });
       txCheque.addKeyListener(new KeyAdapter() {
           public void keyPressed(KeyEvent evt) {
               txChequeKeyPressed(evt);
           }
       });

       // Receive button. A click and the Enter key both run baixarTitulo, and Enter in any
       // adjustment field moves focus here.
       bDuplicata.setFont(new Font("Tahoma", Font.BOLD, 11)); // NOI18N
       bDuplicata.setIcon(new ImageIcon(getClass().getResource("/imagens/fim.png"))); // NOI18N
       bDuplicata.setText("Receber<F10>");
       bDuplicata.addActionListener(new ActionListener() {
           public void actionPerformed(ActionEvent evt) {
               bDuplicataActionPerformed(evt);
           }
       });
       bDuplicata.addKeyListener(new KeyAdapter() {
           public void keyPressed(KeyEvent evt) {
               bDuplicataKeyPressed(evt);
           }
       });

       jLabel15.setFont(new Font("Tahoma", Font.BOLD, 11)); // NOI18N
       jLabel15.setForeground(new Color(204, 204, 204));
       jLabel15.setHorizontalAlignment(SwingConstants.CENTER);
       jLabel15.setText("Renegociar");

       txPospago.setBackground(new Color(0, 0, 0));
       txPospago.setForeground(new Color(204, 0, 0));
       txPospago.setFormatterFactory(new DefaultFormatterFactory(
               new NumberFormatter(NumberFormat.getCurrencyInstance())));
       txPospago.setHorizontalAlignment(SwingConstants.CENTER);
       txPospago.setCaretColor(new Color(0, 0, 102));
       txPospago.setDisabledTextColor(new Color(255, 255, 255));
       txPospago.setEnabled(false);
       txPospago.setFont(new Font("Tahoma", Font.BOLD, 14)); // NOI18N
       txPospago.addFocusListener(new FocusAdapter() {
           public void focusGained(FocusEvent evt) {
               txPospagoFocusGained(evt);
           }
           public void focusLost(FocusEvent evt) {
               txPospagoFocusLost(evt);
           }
       });
       txPospago.addActionListener(new ActionListener() {
           public void actionPerformed(ActionEvent evt) {
               txPospagoActionPerformed(evt);
           }
       });
       txPospago.addKeyListener(new KeyAdapter() {
           public void keyPressed(KeyEvent evt) {
               txPospagoKeyPressed(evt);
           }
       });

        // Summary panel: the four payment amounts are stacked above falta receber, troco and the
        // receive button.
        GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
                jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(lblPedidoVinculado1, GroupLayout.DEFAULT_SIZE,215, Short.MAX_VALUE)
                .addComponent(jLabel7, GroupLayout.DEFAULT_SIZE,GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(txDinheiro)
                .addComponent(jLabel9, GroupLayout.DEFAULT_SIZE,GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(txCartao)
                .addComponent(jLabel10, GroupLayout.DEFAULT_SIZE,GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(txCheque)
                .addComponent(jLabel11, GroupLayout.DEFAULT_SIZE,GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(txFaltaReceber)
                .addComponent(jLabel14, GroupLayout.Alignment.TRAILING,GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(txTroco)
                .addComponent(jLabel13, GroupLayout.DEFAULT_SIZE,GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(bDuplicata, GroupLayout.DEFAULT_SIZE,GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(jLabel15, GroupLayout.DEFAULT_SIZE,GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(txPospago))
                .addContainerGap())
        );
        jPanel2Layout.setVerticalGroup(
                jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(lblPedidoVinculado1)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jLabel7)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(txDinheiro, GroupLayout.PREFERRED_SIZE,GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jLabel9)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(txCartao, GroupLayout.PREFERRED_SIZE,GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jLabel10)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(txCheque, GroupLayout.PREFERRED_SIZE,GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jLabel15)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(txPospago, GroupLayout.PREFERRED_SIZE,GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(32, 32, 32)
                .addComponent(jLabel14)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jLabel11)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(txFaltaReceber, GroupLayout.PREFERRED_SIZE,GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jLabel13)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(txTroco, GroupLayout.PREFERRED_SIZE,GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(bDuplicata)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        jButton1.setFont(new Font("Tahoma", Font.BOLD, 11)); // NOI18N
       jButton1.setText("Dinheiro <F5>");
       jButton1.addActionListener(new ActionListener() {
           public void actionPerformed(ActionEvent evt) {
               jButton1ActionPerformed(evt);
           }
       });

       jButton2.setFont(new Font("Tahoma", Font.BOLD, 11)); // NOI18N
       jButton2.setText("Cartão <F6>");
       jButton2.addActionListener(new ActionListener() {
           public void actionPerformed(ActionEvent evt) {
               jButton2ActionPerformed(evt);
           }
       });

       jButton3.setFont(new Font("Tahoma", Font.BOLD, 11)); // NOI18N
       jButton3.setText("Banco <F7>");
       jButton3.addActionListener(new ActionListener() {
           public void actionPerformed(ActionEvent evt) {
               jButton3ActionPerformed(evt);
           }
       });

       jLabel6.setFont(new Font("Tahoma", Font.BOLD, 11)); // NOI18N
       jLabel6.setText("Juros");

       txJurosPorc.setFormatterFactory(new DefaultFormatterFactory(
               new NumberFormatter(new DecimalFormat("#0.00%"))));
       txJurosPorc.addFocusListener(new FocusAdapter() {
           public void focusGained(FocusEvent evt) {
               txJurosPorcFocusGained(evt);
           }
           public void focusLost(FocusEvent evt) {
               txJurosPorcFocusLost(evt);
           }
       });
       txJurosPorc.addKeyListener(new KeyAdapter() {
           public void keyPressed(KeyEvent evt) {
               txJurosPorcKeyPressed(evt);
           }
       });

       txJurosReal.setFormatterFactory(new DefaultFormatterFactory(
               new NumberFormatter(new DecimalFormat("¤ 0.00"))));
       txJurosReal.addFocusListener(new FocusAdapter() {
           public void focusGained(FocusEvent evt) {
               txJurosRealFocusGained(evt);
           }
           public void focusLost(FocusEvent evt) {
               txJurosRealFocusLost(evt);
           }
       });
       txJurosReal.addKeyListener(new KeyAdapter() {
           public void keyPressed(KeyEvent evt) {
               txJurosRealKeyPressed(evt);
           }
       });

       jButton4.setFont(new Font("Tahoma", Font.BOLD, 11)); // NOI18N
       jButton4.setText("Renegociar <F8>");
       jButton4.addActionListener(new ActionListener() {
           public void actionPerformed(ActionEvent evt) {
               jButton4ActionPerformed(evt);
           }
       });

        // Main panel: customer data, table and adjustment rows on the left, the summary panel in
        // the middle and the payment buttons on the right.
        GroupLayout jPanel3Layout = new GroupLayout(jPanel3);
        jPanel3.setLayout(jPanel3Layout);
        jPanel3Layout.setHorizontalGroup(
                jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup( jPanel3Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(jPanel3Layout.createSequentialGroup()
                .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(jLabel1)
                .addGroup(jPanel3Layout.createSequentialGroup()
                .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                .addComponent(jLabel5, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(jLabel4, GroupLayout.Alignment.LEADING,GroupLayout.PREFERRED_SIZE, 146, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                .addGroup(jPanel3Layout.createSequentialGroup()
                .addComponent(txDescontoPorc, GroupLayout.PREFERRED_SIZE, 67, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(txDescValor))
                .addComponent(txValorLiquido, GroupLayout.PREFERRED_SIZE, 168, GroupLayout.PREFERRED_SIZE)))
                .addGroup(jPanel3Layout.createSequentialGroup()
                .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                .addComponent(jLabel3, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(jLabel2, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addComponent(jLabel6))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                        .addGroup(jPanel3Layout.createSequentialGroup()
                        .addComponent(txJurosPorc, GroupLayout.PREFERRED_SIZE, 67, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(txJurosReal))
                        .addGroup(jPanel3Layout.createSequentialGroup()
                        .addComponent(txMultaPorc, GroupLayout.PREFERRED_SIZE, 67, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(txMultaValor, GroupLayout.DEFAULT_SIZE, 95, Short.MAX_VALUE))
                        .addComponent(txTotalDuplicatas))))
                        .addGap(0, 0, Short.MAX_VALUE))
                        .addComponent(jPanel1, GroupLayout.Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, 469, Short.MAX_VALUE)
                        .addComponent(jScrollPane1, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 444, Short.MAX_VALUE))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jPanel2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addGap(18, 18, 18)
                        .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                        .addComponent(jButton3, GroupLayout.Alignment.LEADING,GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jButton2, GroupLayout.Alignment.LEADING,GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jButton4, GroupLayout.Alignment.LEADING,GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jButton1, GroupLayout.Alignment.LEADING,GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                        .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))

        );
        jPanel3Layout.setVerticalGroup(
                jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(GroupLayout.Alignment.TRAILING,
                        jPanel3Layout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(jPanel3Layout.createSequentialGroup()
                        .addComponent(jPanel2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addGap(20, 20, 20))
                        .addGroup(jPanel3Layout.createSequentialGroup()
                        .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jLabel1)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, 98, GroupLayout.PREFERRED_SIZE)
                        .addGap(18, 18, 18)
                        .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                        .addComponent(jLabel2)
                        .addComponent(txTotalDuplicatas, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(jLabel3)
                        .addComponent(txMultaPorc, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(txMultaValor, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(jLabel6)
                        .addComponent(txJurosPorc, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(txJurosReal, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(jLabel4)
                        .addComponent(txDescontoPorc, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(txDescValor, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(jLabel5)
                        .addComponent(txValorLiquido, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                        .addGap(48, 48, 48))))
                        .addGroup(jPanel3Layout.createSequentialGroup()
                        .addGap(68, 68, 68)
                        .addComponent(jButton1)
                        .addGap(18, 18, 18)
                        .addComponent(jButton2)
                        .addGap(18, 18, 18)
                        .addComponent(jButton3)
                        .addGap(18, 18, 18)
                        .addComponent(jButton4)
                        .addContainerGap(GroupLayout.DEFAULT_SIZE,Short.MAX_VALUE))
        );
        // jPanel3 contains every other panel and control, so adding it alone fills the window.
        getContentPane().add(jPanel3);
        //FIM DA CRIAÇÃO DO GERENCIADOR________________________endgui

        pack();
    }

    /**
     * Removes the % sign so the operator edits a bare number such as 3.00, stores that text for
     * the change check and selects it for overtyping.
     */
    private void txMultaPorcFocusGained(FocusEvent evt) {
        temporario=txMultaPorc.getText().replace("%", "");
        txMultaPorc.setText(temporario);
        txMultaPorc.selectAll();
    }

    /**
     * Recomputes everything from a typed fee percentage, but only when the text changed. The
     * number is divided by 100 and rounded to two places, so only whole percents survive: 2.5
     * becomes 0.025 and then 0.03. A negative value, or text that does not parse, leaves zero.
     * Example: sum 200.00, fee 3 and interest 4.00 give a net value of 200.00 × 1.03 + 4.00 =
     * 210.00 and a fee of 6.00.
     */
    private void txMultaPorcFocusLost(FocusEvent evt) {
        BigDecimal valorBrutodasDuplicatasFixo = sRenegociadas.retornoSomaDuplicatas();

        if(!txMultaPorc.getText().equals(temporario)){
            BigDecimal x = BigDecimal.ZERO;
            try {
                x = new BigDecimal(txMultaPorc.getText().replace(",", "."));
                x = x.divide(new BigDecimal("100"), MathContext.DECIMAL32);
                x = x.setScale(2, RoundingMode.HALF_UP);
                if(x.compareTo(BigDecimal.ZERO)==-1){
                    x=BigDecimal.ZERO;
                }
            } catch (Exception e) {
                System.err.println(e);
            }
            
            BigDecimal valorLiquido = valorBrutodasDuplicatasFixo.multiply(BigDecimal.ONE.add(x)).add((BigDecimal)txJurosReal.getValue());
            txValorLiquido.setValue(valorLiquido.setScale(2, RoundingMode.HALF_UP));
            
            // This field is only the display and the amount offered to the payment dialogs. The
            // Carrinho keeps its own falta receber, which atualizarResumo writes back here after
            // the next payment.
            BigDecimal faltaReceber = valorBrutodasDuplicatasFixo.multiply(BigDecimal.ONE.add(x)).add((BigDecimal)txJurosReal.getValue());
            txFaltaReceber.setValue(faltaReceber.setScale(2, RoundingMode.HALF_UP));
            
            txMultaPorc.setValue(x);
            txMultaValor.setValue(valorBrutodasDuplicatasFixo.multiply(x).setScale(2, RoundingMode.HALF_UP));
            
            //zerar desconto
            txDescValor.setValue(BigDecimal.ZERO);
            // Editing the fee clears any discount, since surcharge and discount are never
            // combined. ajustarDesconto then spreads the new surcharge over the Carrinho's items.
            txDescontoPorc.setValue(BigDecimal.ZERO);
            ajustarDesconto();
        }
    }
    /**
     * Enter moves focus to the receive button, which makes this field lose focus and so triggers
     * its recalculation.
     */
    private void txMultaPorcKeyPressed(KeyEvent evt) {
        if(evt.getKeyCode()==KeyEvent.VK_ENTER){
            bDuplicata.requestFocus();
        }
    }
    /**
     * Strips the currency symbol and turns any point into a comma for editing, keeps that text for
     * the change check and selects it.
     */
    private void txMultaValorFocusGained(FocusEvent evt) {
        temporario = FabioUtil.tirarCifrao(txMultaValor.getText()).replace(".", ",");
        txMultaValor.setText(temporario);
        txMultaValor.selectAll();    
    }
    /**
     * Recomputes from a typed fee amount. The comma is turned back into a point for parsing, a
     * negative amount becomes zero, and the percentage is amount ÷ sum to 7 significant digits.
     * Example: 5,00 on a sum of 200.00 gives a net value of 205.00 plus interest and a rate of
     * 0.025, shown as 2.50%. The sum must be nonzero for this division.
     */
    private void multaValorFocusLost(){
        BigDecimal valorBrutodasDuplicatasFixo = sRenegociadas.retornoSomaDuplicatas();

        if(!txMultaValor.getText().equals(temporario)){
            BigDecimal x = BigDecimal.ZERO;
            try {
                x = new BigDecimal(txMultaValor.getText().replace(",", "."));
                if(x.compareTo(BigDecimal.ZERO)==-1){
                    x=BigDecimal.ZERO;
                }
            } catch (Exception e) {
                System.err.println(e);
            }
            txValorLiquido.setValue(valorBrutodasDuplicatasFixo.add(x).add((BigDecimal)txJurosReal.getValue()));
            txFaltaReceber.setValue(valorBrutodasDuplicatasFixo.add(x).add((BigDecimal)txJurosReal.getValue()));
            
            txMultaValor.setValue(x);
            x = x.divide(valorBrutodasDuplicatasFixo, MathContext.DECIMAL32);
            txMultaPorc.setValue(x);
            
            //zerar desconto
            txDescValor.setValue(BigDecimal.ZERO);
            txDescontoPorc.setValue(BigDecimal.ZERO);
            ajustarDesconto();
        }
    }
    /**
     * Delegates to multaValorFocusLost, which holds the calculation.
     */
    private void txMultaValorFocusLost(FocusEvent evt) {
        multaValorFocusLost();
    }
    private void txMultaValorKeyPressed(KeyEvent evt) {
        if (evt.getKeyCode()==KeyEvent.VK_ENTER) {
            bDuplicata.requestFocus();
        }
    }

    /**
     * Same editing preparation as the fee percentage: the % sign is removed and the text is stored
     * and selected.
     */
    private void txDescontoPorcFocusGained(FocusEvent evt) {
        temporario = txDescontoPorc.getText().replace("%", "");
        txDescontoPorc.setText(temporario);
        txDescontoPorc.selectAll();    
    }
    /**
     * Same editing preparation as the fee amount, for the discount amount.
     */
    private void txDescValorFocusGained(FocusEvent evt) {
        temporario = FabioUtil.tirarCifrao(txDescValor.getText()).replace(".", ",");
        txDescValor.setText(temporario);
        txDescValor.selectAll();
    }


    private void txDescontoPorcKeyPressed(KeyEvent evt) {
        if (evt.getKeyCode()==KeyEvent.VK_ENTER) {
            bDuplicata.requestFocus();
        }
    }
    private void txDescValorKeyPressed(KeyEvent evt) {
        if (evt.getKeyCode()==KeyEvent.VK_ENTER) {
            bDuplicata.requestFocus();
        }    
    }

    
    /**
     * Recomputes from a typed discount percentage. After dividing by 100 and rounding to two
     * places, anything below 0 or above 1 (100%) becomes zero. A discount replaces fee and
     * interest, which are both zeroed, and the net value becomes sum × (1 − rate); for example 10
     * on 200.00 gives 180.00 and a discount of 20.00. ajustarDesconto runs even when the text is
     * unchanged.
     */
    private void txDescontoPorcFocusLost(FocusEvent evt) {
        BigDecimal valorBrutodasDuplicatasFixo = sRenegociadas.retornoSomaDuplicatas();
        if(!txDescontoPorc.getText().equals(temporario)){
            BigDecimal x = BigDecimal.ZERO;
            try {
                x = new BigDecimal(txDescontoPorc.getText().replace(",", "."));
                x = x.divide(new BigDecimal("100"), MathContext.DECIMAL32);
                x = x.setScale(2, RoundingMode.HALF_UP);
                if(x.compareTo(BigDecimal.ZERO)==-1 || x.compareTo(BigDecimal.ONE)==1){
                    x=BigDecimal.ZERO;
                }
            } catch (Exception e) {
                System.err.println(e);
            }
            BigDecimal valorLiquido = valorBrutodasDuplicatasFixo.multiply(BigDecimal.ONE.subtract(x));
            txValorLiquido.setValue(valorLiquido.setScale(2, RoundingMode.HALF_UP));
            
            BigDecimal faltaReceber = valorBrutodasDuplicatasFixo.multiply(BigDecimal.ONE.subtract(x));
            txFaltaReceber.setValue(faltaReceber.setScale(2, RoundingMode.HALF_UP));
            txMultaPorc.setValue(BigDecimal.ZERO);
            txMultaValor.setValue(BigDecimal.ZERO);
            txJurosPorc.setValue(BigDecimal.ZERO);
            txJurosReal.setValue(BigDecimal.ZERO);
            
            txDescValor.setValue(valorBrutodasDuplicatasFixo.multiply(x).setScale(2, RoundingMode.HALF_UP));
            txDescontoPorc.setValue(x);
        }
        ajustarDesconto();
    }
    /**
     * Recomputes from a typed discount amount. An amount above the sum, or a negative one, becomes
     * zero, so the net value cannot drop below zero. The percentage is amount ÷ sum to 7 digits;
     * for example 30 on 200.00 gives 0.15, shown as 15.00%. Fee and interest are zeroed, as with
     * the percentage field.
     */
    private void txDescValorFocusLost(FocusEvent evt) {
        BigDecimal valorBrutodasDuplicatasFixo = sRenegociadas.retornoSomaDuplicatas();
        if(!txDescValor.getText().equals(temporario)){
            BigDecimal x = BigDecimal.ZERO;
            try {
                x = new BigDecimal(txDescValor.getText().replace(",", "."));
                if(valorBrutodasDuplicatasFixo.compareTo(x)==-1 || x.compareTo(BigDecimal.ZERO)==-1){
                    x=BigDecimal.ZERO;
                }
            } catch (Exception e) {
                System.err.println(e);
            }
            
            txValorLiquido.setValue(valorBrutodasDuplicatasFixo.subtract(x));
            txFaltaReceber.setValue(valorBrutodasDuplicatasFixo.subtract(x));
            
            txDescValor.setValue(x);
            x = x.divide(valorBrutodasDuplicatasFixo,MathContext.DECIMAL32);
            txDescontoPorc.setValue(x);
            //zerar acrescimo
            txMultaValor.setValue(BigDecimal.ZERO);
            txMultaPorc.setValue(BigDecimal.ZERO);
            txJurosPorc.setValue(BigDecimal.ZERO);
            txJurosReal.setValue(BigDecimal.ZERO);
        }
        ajustarDesconto();
    }

    /**
     * Asks PdvPagamentoService for a cash amount while this window is disabled, then adds that
     * amount to the Carrinho. A cancelled or null result clears all cash entered so far, not only
     * this attempt. The adjustment fields are locked from the first attempt on. The finally block
     * re-enables the window on every path, including the early return.
     */
    public void pagamentoDinheiro(){
        this.setEnabled(false);
        desabilirDescontos();
        try{
            ResultadoPagamento resultado = PdvPagamentoService.solicitarDinheiro(PdvRetorno.DUPLICATA);
            if (resultado == null || resultado.isCancelado()) {
                carrinho.zerarDinheiro();
                atualizarResumo();
                return;
            }

            carrinho.addDinheiro(resultado.getValor());
            atualizarResumo();
        }catch(Exception e){
            JOptionPane.showMessageDialog(BaixarDuplicata.this, e.getMessage());
        } finally {
            this.setEnabled(true);
        } 
    }
    /**
     * Turns the remaining balance into new pós-pago installments. Without the renegotiation
     * permission it only shows a dialog. The requested amount is the displayed falta receber. A
     * cancelled, unconfirmed or null result clears the pós-pago amount; otherwise the mapped
     * installments are appended to the Carrinho's duplicata list, which salvarFluxoPospago inserts
     * later. Every path returns true.
     */
    public boolean pagarViaPospago(){
        if(!Permissao.isPermRenegociarDuplicata()){
            new MeuJDialogo(BaixarDuplicata.this,"Restrição", "Acesso bloqueado pelo administrador!");
            return true;
        }
        this.setEnabled(false);
        try {
            ResultadoPospago resultado = PdvPagamentoService.solicitarPospago(
                    (BigDecimal) txFaltaReceber.getValue(), null, "");
            // The adjustment fields are locked only after the dialog returns, so they remain
            // editable if the service call throws.
            desabilirDescontos();
            if (resultado == null || resultado.isCancelado() || !resultado.isConfirmado()) {
                carrinho.zerarPospago();
                atualizarResumo();
                return true;
            }
            carrinho.getListDup().addAll(PospagoListDupMapper.paraListDup(resultado));
            atualizarResumo();
        } catch (Exception e) {
            JOptionPane.showMessageDialog(BaixarDuplicata.this, e.getMessage());
        } finally {
            this.setEnabled(true);
            this.requestFocus();
        }
        return true;
    }
    /**
     * Disables all six adjustment fields. Every payment method calls it, so fee, interest and
     * discount stay fixed once payment entry starts, and nothing in this class enables them again.
     */
    private void desabilirDescontos(){
        txDescontoPorc.setEnabled(false);
        txDescValor.setEnabled(false);
        
        txJurosPorc.setEnabled(false);
        txJurosReal.setEnabled(false);
        
        txMultaPorc.setEnabled(false);
        txMultaValor.setEnabled(false);
    }
    private void bDuplicataActionPerformed(ActionEvent evt) {
        baixarTitulo();
    }
    private void bDuplicataKeyPressed(KeyEvent evt) {
        if (evt.getKeyCode()==KeyEvent.VK_ENTER) {
            baixarTitulo();
        }
    }
    /**
     * A double click shows the observation (column 3) of the selected row in a dialog.
     */
    private void jTable1MouseClicked(MouseEvent evt) {
        if (evt.getClickCount()==2) {
            String obs ="Obs: ";
            obs+=model.getValueAt(jTable1.getSelectedRow(), 3);

            JOptionPane.showMessageDialog(this, obs);
        }
    }
    /**
     * These field handlers have empty bodies; their fields are disabled in initComponents and
     * change only through setValue.
     */
    private void txDinheiroFocusGained(FocusEvent evt) {

    }
    private void txDinheiroFocusLost(FocusEvent evt) {

    }
    private void txDinheiroActionPerformed(ActionEvent evt) {

    }
    private void txDinheiroKeyPressed(KeyEvent evt) {

    }
    private void txFaltaReceberFocusGained(FocusEvent evt) {

    }
    private void txFaltaReceberFocusLost(FocusEvent evt) {

    }
    private void txFaltaReceberActionPerformed(ActionEvent evt) {

    }
    private void txFaltaReceberKeyPressed(KeyEvent evt) {

    }
    private void txTrocoFocusGained(FocusEvent evt) {

    }
    private void txTrocoFocusLost(FocusEvent evt) {

    }
    private void txTrocoActionPerformed(ActionEvent evt) {

    }
    private void txTrocoKeyPressed(KeyEvent evt) {

    }
    private void txCartaoFocusGained(FocusEvent evt) {

    }
    private void txCartaoFocusLost(FocusEvent evt) {

    }
    private void txCartaoActionPerformed(ActionEvent evt) {

    }
    private void txCartaoKeyPressed(KeyEvent evt) {
      
    }
    private void txChequeFocusGained(FocusEvent evt) {

    }
    private void txChequeFocusLost(FocusEvent evt) {

    }
    private void txChequeActionPerformed(ActionEvent evt) {

    }
    private void txChequeKeyPressed(KeyEvent evt) {

    }
    /**
     * The three payment buttons call the same methods as the F5, F6 and F7 shortcuts.
     */
    private void jButton1ActionPerformed(ActionEvent evt) {
        pagamentoDinheiro();
    }
    private void jButton2ActionPerformed(ActionEvent evt) {
        pagamentoCartao();
    }
    private void jButton3ActionPerformed(ActionEvent evt) {
        pagamentoCheque();
    }
    /**
     * Same editing preparation as the fee percentage, for the interest percentage.
     */
    private void txJurosPorcFocusGained(FocusEvent evt) {
        temporario = txJurosPorc.getText().replace("%", "");
        txJurosPorc.setText(temporario);
        txJurosPorc.selectAll();    
    }
    /**
     * Recomputes from a typed interest percentage, like the fee version but adding the fee amount:
     * sum × (1 + rate) + fee. Example: 2 on 200.00 with a fee of 6.00 gives 210.00 and interest of
     * 4.00. Only whole percents survive, a negative value becomes zero, and any discount is
     * cleared.
     */
    private void txJurosPorcFocusLost(FocusEvent evt) {
        BigDecimal valorBrutodasDuplicatasFixo = sRenegociadas.retornoSomaDuplicatas();

        if(!txJurosPorc.getText().equals(temporario)){
            BigDecimal x = BigDecimal.ZERO;
            try {
                x = new BigDecimal(txJurosPorc.getText().replace(",", "."));
                x = x.divide(new BigDecimal("100"), MathContext.DECIMAL32);
                x = x.setScale(2, RoundingMode.HALF_UP);
                if(x.compareTo(BigDecimal.ZERO)==-1){
                    x=BigDecimal.ZERO;
                }
            } catch (Exception e) {
                System.err.println(e);
            }
            
            BigDecimal valorLiquido = valorBrutodasDuplicatasFixo.multiply(BigDecimal.ONE.add(x)).add((BigDecimal)txMultaValor.getValue());
            txValorLiquido.setValue(valorLiquido.setScale(2, RoundingMode.HALF_UP));
            
            BigDecimal faltaReceber = valorBrutodasDuplicatasFixo.multiply(BigDecimal.ONE.add(x)).add((BigDecimal)txMultaValor.getValue());
            txFaltaReceber.setValue(faltaReceber.setScale(2, RoundingMode.HALF_UP));
            
            
            txJurosPorc.setValue(x);
            txJurosReal.setValue(valorBrutodasDuplicatasFixo.multiply(x).setScale(2, RoundingMode.HALF_UP));
            //zerar desconto
            txDescValor.setValue(BigDecimal.ZERO);
            txDescontoPorc.setValue(BigDecimal.ZERO);
        }
        ajustarDesconto();
    }
    private void txJurosPorcKeyPressed(KeyEvent evt) {
        if (evt.getKeyCode()==KeyEvent.VK_ENTER) {
            bDuplicata.requestFocus();
        }        
    }
    /**
     * Same editing preparation as the fee amount, for the interest amount.
     */
    private void txJurosRealFocusGained(FocusEvent evt) {
        temporario = FabioUtil.tirarCifrao(txJurosReal.getText()).replace(".", ",");
        txJurosReal.setText(temporario);
        txJurosReal.selectAll();    
    }
    /**
     * Recomputes from a typed interest amount. The net value is sum + interest + fee, and the
     * percentage is interest ÷ sum to 7 digits; for example 4.00 on 200.00 gives 0.02. Text that
     * does not parse leaves zero. The discount is cleared whether or not the text changed, and
     * then ajustarDesconto runs.
     */
    private void txJurosRealFocusLost(FocusEvent evt) {
        BigDecimal valorBrutodasDuplicatasFixo = sRenegociadas.retornoSomaDuplicatas();

        if(!txJurosReal.getText().equals(temporario)){
            BigDecimal x = BigDecimal.ZERO;
            try {
                x = new BigDecimal(FabioUtil.tirarCifrao(txJurosReal.getText()));
                if(x.compareTo(BigDecimal.ZERO)==-1){
                    x=BigDecimal.ZERO;
                }
            } catch (Exception e) {
                System.err.println(e);
            }
           
            txValorLiquido.setValue(valorBrutodasDuplicatasFixo.add(x).add((BigDecimal)txMultaValor.getValue()));
            txFaltaReceber.setValue(valorBrutodasDuplicatasFixo.add(x).add((BigDecimal)txMultaValor.getValue()));
            
            txJurosReal.setValue(x);
            x = x.divide(valorBrutodasDuplicatasFixo, MathContext.DECIMAL32);
            
            txJurosPorc.setValue(x);
            //zerar desconto
            txDescValor.setValue(BigDecimal.ZERO);
            txDescontoPorc.setValue(BigDecimal.ZERO);
        }
        //zerar desconto
        txDescValor.setValue(BigDecimal.ZERO);
        txDescontoPorc.setValue(BigDecimal.ZERO);
        ajustarDesconto();
    }
    private void txJurosRealKeyPressed(KeyEvent evt) {
        if (evt.getKeyCode()==KeyEvent.VK_ENTER) {
            bDuplicata.requestFocus();
        }       
        
    }
    /**
     * The Renegociar button calls the same method as the F8 shortcut.
     */
    private void jButton4ActionPerformed(ActionEvent evt) {
        pagarViaPospago();
    }
    
    private void txPospagoFocusGained(FocusEvent evt) {

    }
    private void txPospagoFocusLost(FocusEvent evt) {

    }
    private void txPospagoActionPerformed(ActionEvent evt) {

    }
    private void txPospagoKeyPressed(KeyEvent evt) {     
       
    }
    /**
     * Records a bank payment, but only while something is still due; at zero or below it returns
     * after locking the adjustments. The requested amount is the displayed falta receber, and a
     * cancelled or null result clears every bank entry. Entries are merged by bank name: an
     * existing entry gains the new amount but keeps its earlier date and observation, while a new
     * name adds an entry.
     */
    public void pagamentoCheque(){
        desabilirDescontos();
        //só segue se ainda falta receber
        if(((BigDecimal)txFaltaReceber.getValue()).compareTo(BigDecimal.ZERO)!=1){
            return;
        }
        try {
            this.setEnabled(false);
            PagarBancoRetorno resultado = PdvPagamentoService.solicitarBanco(
                    (BigDecimal) txFaltaReceber.getValue(), PdvRetorno.DUPLICATA);

            if (resultado == null || resultado.isCancelado()) {
                carrinho.zerarBanco();
                txCheque.setValue(carrinho.getBanco());
                atualizarResumo();
                return;
            }

            // The returned date becomes a java.util.Date at midnight in the system time zone, the
            // form that ListBanco stores and salvarFluxoBanco writes.
            Date dataPagamento = Date.from(resultado.getData().atStartOfDay(ZoneId.systemDefault()).toInstant());
            boolean formaDePagamentoJaCadastrada = false;
            for (ListBanco banco : carrinho.getListBanco()) {
                if (banco.getBanco().equals(resultado.getBanco())) {
                    banco.setValor(banco.getValor().add(resultado.getValor()));
                    formaDePagamentoJaCadastrada = true;
                }
            }
            if (!formaDePagamentoJaCadastrada) {
                ListBanco list = new ListBanco();
                carrinho.getListBanco().add(list);
                list.setBanco(resultado.getBanco());
                list.setValor(resultado.getValor());
                list.setData(dataPagamento);
                list.setObs(resultado.getObservacao());
            }

            atualizarResumo();
        } catch (Exception e) {
            JOptionPane.showMessageDialog(BaixarDuplicata.this, e.getMessage());
        } finally {
            this.setEnabled(true);
        }
    }
    /**
     * Requests a card payment for the displayed falta receber; unlike the bank method, it runs
     * even when nothing is due. An unconfirmed or null result clears every card entry. Otherwise
     * the returned card list and its XML-side list go to the Carrinho together, and
     * salvarFluxoCartao later reads the two by matching index.
     */
    private void pagamentoCartao() {
        desabilirDescontos();
        try {
            this.setEnabled(false);
            PagarCartaoResultado resultado = PdvPagamentoService.solicitarCartao(
                    (BigDecimal) txFaltaReceber.getValue(), PdvRetorno.DUPLICATA);

            if (resultado == null || !resultado.isConfirmado()) {
                carrinho.zerarCartao();
                txCartao.setValue(carrinho.getCartao());
                atualizarResumo();
                return;
            }

            carrinho.adicionarCartao(resultado.getListaCartao(), resultado.getCartaoList());
            atualizarResumo();
        } catch (Exception e) {
            JOptionPane.showMessageDialog(BaixarDuplicata.this, e.getMessage());
        } finally {
            this.setEnabled(true);
        }
    }

    /**
     * Batch-updates each original duplicata within the open transaction: fee and paid value become
     * zero, status becomes 2 and the timestamp becomes now. In the same loop it adds one Dup per
     * duplicata to the comprovante and builds the observation. Example: "123 - N° NF 456  | 124 |
     * " for a first duplicata whose pedido has a nota and a second one without.
     */
    private void salvarBaixaDuplicata(Connection cx, Comprovante comprovante) throws SQLException {
        String observacao = "";
        PreparedStatement ps = cx.prepareStatement("update tbl_duplicata set multa = ? , valorpg = ? ,  status = 2, datahora=now() where id_duplicata = ?");
        for (int i = 0; i < sRenegociadas.getListaDuplicatas().size(); i++) {
            // zera a multa e o valor pago e passa a duplicata para o status 2
            ps.setBigDecimal(1, BigDecimal.ZERO);
            ps.setBigDecimal(2, BigDecimal.ZERO);
            ps.setInt(3, sRenegociadas.getListaDuplicatas().get(i).getDuplicata());
            ps.addBatch();

            //comprovante
            Dup dup = new Dup();
            dup.setNDuplicata("" + sRenegociadas.getListaDuplicatas().get(i).getDuplicata());
            dup.setValor("" + sRenegociadas.getListaDuplicatas().get(i).getValor());
            observacao = observacao + sRenegociadas.getListaDuplicatas().get(i).getRefPed() + " ";
            comprovante.addDup(dup);

            // Finds the invoice number through the linked pedido. A duplicata with no matching
            // pedido adds no NF text, only its separator.
            PreparedStatement ps2 = cx.prepareStatement("SELECT nota FROM tbl_duplicata INNER JOIN tbl_consultapedido ON tbl_consultapedido.pedido = tbl_duplicata.id_pedido  WHERE id_duplicata = ?");
            ps2.setInt(1, sRenegociadas.getListaDuplicatas().get(i).getDuplicata());
            ResultSet rs = ps2.executeQuery();
            if (rs.next()) {
                observacao += "- N\u00b0 NF " + rs.getString("nota") + "  ";
            }
            observacao += "| ";
        }
        ps.executeBatch();
        comprovante.setObservacao(observacao);
    }

    /**
     * Fills the comprovante's totals from the fields and the Carrinho. The printed total is
     * Carrinho total + fee + interest − discount, for example 200.00 + 6.00 + 4.00 − 0 = 210.00,
     * while devido is the plain sum of the duplicatas. This must run before baixarTitulo(cx)
     * serializes the comprovante.
     */
    private void informarTotalComprovante(Comprovante comprovante) {
        BigDecimal multa = (BigDecimal) txMultaValor.getValue();
        BigDecimal juros = (BigDecimal) txJurosReal.getValue();
        BigDecimal desconto = (BigDecimal) txDescValor.getValue();
        BigDecimal valorTotal = carrinho.getValorTotal();

        Total total = new Total();
        comprovante.addTotal(total);
        BigDecimal valorTotalBruto = valorTotal.add(multa).add(juros).subtract(desconto);
        total.setValorTotal("" + valorTotalBruto.toString());

        total.setDevido("" + txTotalDuplicatas.getValue());
        total.setDesconto("" + desconto);
        total.setMulta("" + multa);
        total.setJuros("" + juros);
        total.setDinheiro("" + carrinho.getDinheiro());
        total.setCartao("" + carrinho.getCartao());
        total.setPospago("" + carrinho.getPospago());
        total.setTroco("" + carrinho.getTroco());
        total.setListBanco(carrinho.getListBanco());

        Dest dest = new Dest();
        comprovante.addDest(dest);
        dest.setCpf(sRenegociadas.getCfp());
        dest.setNome(sRenegociadas.getNome());
    }

    /**
     * Subtracts the duplicatas' total from the customer's credito. The table follows the id range:
     * 1,000,000 to 1,999,999 updates the person table and 2,000,000 to 2,999,999 the company
     * table. It runs for every receipt, whatever the payment methods.
     */
    private void salvarDeducaoPospagoPGCliente(Connection cx) throws SQLException {
        String sqlDeducao = "";
        if (sRenegociadas.getIdCliente() >= 1000000 && sRenegociadas.getIdCliente() < 2000000) {
            sqlDeducao = "update tbl_clientepf set credito = credito - ? where id_clientepf = ?";
        } else if (sRenegociadas.getIdCliente() >= 2000000 && sRenegociadas.getIdCliente() < 3000000) {
            sqlDeducao = "update tbl_clientepj set credito = credito - ? where id_clientepj = ? ";
        }
        PreparedStatement ps = cx.prepareStatement(sqlDeducao);
        ps.setBigDecimal(1, sRenegociadas.somatoriaValorDuplicata());
        ps.setInt(2,sRenegociadas.getIdCliente());
        ps.execute();
    }
    /**
     * Writes one cash-flow row with the Carrinho's net cash (dinheiroPGLiquido) when it is
     * positive; no row is written for zero cash.
     */
    private void salvarFluxoDinheiro(Connection cx) throws SQLException {
        if (carrinho.dinheiroPGLiquido().compareTo(BigDecimal.ZERO) == 1) {
            PreparedStatement ps = cx.prepareStatement("insert into tbl_fluxocx (id_opcaopg,valor,id_funcionario,status,id_lanfluxocaixa) values (1,?,?,8,39)");
            ps.setBigDecimal(1, carrinho.dinheiroPGLiquido());
            ps.setInt(2, Integer.valueOf(FinanceiroContext.idFuncionario));
            ps.execute();
        }
    }
    /**
     * When the card total is positive, writes two batches: one cash-flow row per card entry, then
     * one card-flow row with fee, net value and payment form. Both loops read getListCartao and
     * getListCartaoXML at the same index, so the two lists must be in the same order, and the XML
     * list needs at least as many entries. The duplicata column receives retornaListaDuplicatas as
     * text.
     */
    private void salvarFluxoCartao(Connection cx) throws SQLException {
        
        PreparedStatement ps = null;
        
        if (carrinho.getCartao().compareTo(BigDecimal.ZERO) == 1) {
            ps = cx.prepareStatement("insert into tbl_fluxocx (status, id_opcaopg,valor,id_funcionario,texto,id_cartaocredito,vencimento) values (8, 2, ? ,?,?,?,?)");
            for (int i = 0; i < carrinho.getListCartao().size(); i++) {
                ps.setBigDecimal(1, carrinho.getListCartaoXML().get(i).getValorCartao());
                ps.setInt(2, Integer.valueOf(FinanceiroContext.idFuncionario));
                ps.setString(3, carrinho.getListCartao().get(i).getObs());
                ps.setInt(4, Integer.valueOf(carrinho.getListCartaoXML().get(i).getIdGrupocartao()));
                ps.setDate(5, new java.sql.Date(carrinho.getListCartaoXML().get(i).getDataVendCartao().getTime()));
                ps.addBatch();
            }
            ps.executeBatch();
            ps = cx.prepareStatement("insert into tbl_fluxocartao (valor,id_grupocartao,taxa,valorliquido,forma,lancamento,vencimento, id_duplicata) values (?,?,?,?,?,now(),?,?)");
            for (int i = 0; i < carrinho.getListCartao().size(); i++) {
                ps.setBigDecimal(1, carrinho.getListCartaoXML().get(i).getValorCartao());
                ps.setInt(2, Integer.valueOf(carrinho.getListCartaoXML().get(i).getIdGrupocartao()));
                ps.setBigDecimal(3, carrinho.getListCartao().get(i).getTaxa());
                ps.setBigDecimal(4, carrinho.getListCartao().get(i).getValorLiquido());
                ps.setString(5, carrinho.getListCartao().get(i).getFormaPagamento());
                ps.setDate(6, new java.sql.Date(carrinho.getListCartaoXML().get(i).getDataVendCartao().getTime()));
                ps.setString(7, sRenegociadas.retornaListaDuplicatas());
                ps.addBatch();
            }
            ps.executeBatch();
        }
    }
    /**
     * Handles a receipt paid partly or fully by pós-pago, and does nothing when that amount is
     * zero. It first adds the pós-pago amount back to the customer's credito, the reverse of
     * salvarDeducaoPospagoPGCliente. It then inserts each new installment as a duplicata with its
     * own comprovante, records the pós-pago receipt and prints when configured.
     */
    private void salvarFluxoPospago(Connection cx) throws SQLException {
        BigDecimal multa = (BigDecimal) txMultaValor.getValue();
        BigDecimal juros = (BigDecimal) txJurosReal.getValue();
        BigDecimal desconto = (BigDecimal) txDescValor.getValue();
        PreparedStatement ps;
        if (carrinho.getPospago().compareTo(BigDecimal.ZERO) == 1) {
            String xml = "";
            String SQL_CREDITAR_PG_CLIENTE = "";
            if (sRenegociadas.getIdCliente() >= 1000000 && sRenegociadas.getIdCliente() < 2000000) {
                SQL_CREDITAR_PG_CLIENTE = "update tbl_clientepf set credito = credito+ ? where id_clientepf = ?";
            } else if (sRenegociadas.getIdCliente() >= 2000000 && sRenegociadas.getIdCliente() < 3000000) {
                SQL_CREDITAR_PG_CLIENTE = "update tbl_clientepj set credito = credito+ ? where id_clientepj = ?";
            }
            ps = cx.prepareStatement(SQL_CREDITAR_PG_CLIENTE);
            ps.setBigDecimal(1, carrinho.getPospago());
            ps.setInt(2, sRenegociadas.getIdCliente());
            ps.execute();
            
            Comprovante comprovante = new Comprovante();
            comprovante.setDatahora(Datas.dataHoraView(new Date()));
            // Machine number padded to three digits, so 7 becomes "007".
            DecimalFormat formato = new DecimalFormat("000");
            String nCaixa = formato.format(ArquivoConfiguracao.getMaquina());
            comprovante.setCaixa(nCaixa);
            comprovante.setFuncionario(FinanceiroContext.nomeFuncionario);
            BigDecimal acres = ((BigDecimal) txMultaValor.getValue()).add((BigDecimal) txJurosReal.getValue());
            BigDecimal valorLiquid = (BigDecimal) txValorLiquido.getValue();
            
            if (acres.compareTo(BigDecimal.ZERO) != 0) {
                comprovante.setAcres("" + acres.setScale(2, RoundingMode.HALF_UP));
            }
            if (desconto.compareTo(BigDecimal.ZERO) != 0) {
                comprovante.setDesc("" + desconto.setScale(2, RoundingMode.HALF_UP));
            }
            comprovante.setValorTotal("" + ((BigDecimal) txTotalDuplicatas.getValue()).setScale(2, RoundingMode.HALF_UP));
            
            comprovante.setValorLiquido("" + valorLiquid);
            
            Dest dest = new Dest();
            comprovante.addDest(dest);
            dest.setCpf(sRenegociadas.getCfp());
            dest.setNome(sRenegociadas.getNome());
            Extenso extenso = new Extenso();
            
            // For each installment: insert it, read back its new id, add its Dup to the
            // comprovante and store the comprovante's XML so far in the new row. The comprovante
            // grows on each pass, so the first row stores only itself and the last stores every
            // installment; xml keeps that last, complete version for printing.
            for (int i = 0; i < carrinho.getListDup().size(); i++) {
                int idDuplicata;

                String SQL_DUPLICATA = "";
                if (sRenegociadas.getIdCliente() >= 1000000 && sRenegociadas.getIdCliente() < 2000000) {
                    SQL_DUPLICATA = "insert into tbl_duplicata (id_clientepf,status,vencimento,valor,obs,multa,parcela)values (? , 5 , ? , ? , ? ,0.00 , ? )   RETURNING id_duplicata";
                } else if (sRenegociadas.getIdCliente() >= 2000000 && sRenegociadas.getIdCliente() < 3000000) {
                    SQL_DUPLICATA = "insert into tbl_duplicata (id_clientepj,status,vencimento,valor,obs,multa,parcela)values (? , 5 , ? , ? , ? , 0.00 , ? )   RETURNING id_duplicata";
                }

                ps = cx.prepareStatement(SQL_DUPLICATA);
                ps.setInt(1, sRenegociadas.getIdCliente());
                Date data = carrinho.getListDup().get(i).getVencimento();
                ps.setDate(2, new java.sql.Date(data.getTime()));
                ps.setBigDecimal(3, carrinho.getListDup().get(i).getValor());
                ps.setString(4, "RENEGOCIAÇÃO DUPLICATA N." + sRenegociadas.retornaListaDuplicatas());
                ps.setString(5, carrinho.getListDup().get(i).getParcela());
                // executeQuery reads the id produced by the RETURNING clause, and rs.next() moves
                // to that single returned row.
                ResultSet rs = ps.executeQuery();
                rs.next();
                idDuplicata = rs.getInt("id_duplicata");

                //salvando dados para criar o arquivo XML
                Dup dup = new Dup();
                comprovante.addDup(dup);
                comprovante.setNumeroDuplicataRec("" + idDuplicata);
                // The written-out amount comes from Extenso.interpret, applied to the installment
                // value's plain string form.
                dup.setValorExtenso(extenso.interpret("" + carrinho.getListDup().get(i).getValor()));
                dup.setNDuplicata("" + idDuplicata);
                dup.setValor("" + carrinho.getListDup().get(i).getValor());
                dup.setDataVencimento(Datas.dataView(carrinho.getListDup().get(i).getVencimento()));
                dup.setObs("Ref. Pedido N.\n" + carrinho.getListDup().get(i).getObs());
                dup.setParcela(carrinho.getListDup().get(i).getParcela());

                XStream xStream = new XStream(new StaxDriver());
                xml = xStream.toXML(comprovante);
                // Removes the XML declaration line, so the stored and printed XML carries no
                // declaration.
                xml = xml.replace("<?xml version='1.0' encoding='UTF-8'?>", "");

                //salvando xml na tabela da duplicata.
                ps = cx.prepareStatement("update tbl_duplicata set xml = ? where id_duplicata = ?");
                ps.setString(1, xml);
                ps.setInt(2, idDuplicata);
                ps.execute();
            }
            //registrando o recebimento via pós-pago
            if (carrinho.getPospago().compareTo(BigDecimal.ZERO) == 1) {
                // The row records the pós-pago amount as gross, net and pós-pago value, with cash,
                // card and bank at zero and an empty pedido.
                ps = cx.prepareStatement("insert into tbl_recpospago (id_cliente,  xmlpg, valorbruto, desconto, acrescimo, valor, dinheiro, cartao, cheque, pospago, id_funcionario, duplicata, pedido, status) values (?,'',?,?,?,?,0,0,0,?,?,?,'',2)");
                ps.setInt(1, sRenegociadas.getIdCliente());
                ps.setBigDecimal(2, carrinho.getPospago());
                ps.setBigDecimal(3, desconto);
                ps.setBigDecimal(4, juros.add(multa));
                ps.setBigDecimal(5, carrinho.getPospago());
                ps.setBigDecimal(6, carrinho.getPospago());
                ps.setInt(7, Integer.valueOf(FinanceiroContext.idFuncionario));
                ps.setString(8, sRenegociadas.retornaListaDuplicatas());
            }
            ps.execute();
            // chamada para impressão de duplicata
            if (ParametrosImpressora.isImpressaoPromissoria() || ParametrosImpressora.isImpressaoPromissoriaCarne()
                    || ParametrosImpressora.isImpressaoDAV()) {
                // Prints the installments with the final XML, only when a promissory, carnê or DAV
                // printing option is on.
                new ImprimindoDuplicata(BaixarDuplicata.this, xml, "Duplicata",false);
            }
        }
    }

    /**
     * Stores the main comprovante XML in every original duplicata, then inserts one summary row.
     * That row holds gross total, discount, surcharge (interest + fee), net value and the amount
     * of each payment method, with cash taken as the net cash figure, as in the cash-flow row.
     */
    private void salvandoComprovanteNasDuplicatas(Connection cx, String xml) throws SQLException {
        BigDecimal multa = (BigDecimal) txMultaValor.getValue();
        BigDecimal juros = (BigDecimal) txJurosReal.getValue();
        BigDecimal desconto = (BigDecimal) txDescValor.getValue();
        //salvar em todas as duplicatas envolvidas
        PreparedStatement ps = cx.prepareStatement("update tbl_duplicata set xml =? where id_duplicata = ?");
        for (int i = 0; i < sRenegociadas.getListaDuplicatas().size(); i++) {
            ps.setString(1, xml);
            ps.setInt(2, sRenegociadas.getListaDuplicatas().get(i).getDuplicata());
            ps.addBatch();
        }
        ps.executeBatch();
        //comprovante geral
        ps = cx.prepareStatement("insert into tbl_recpospago (id_cliente,  xmlpg, valorbruto, desconto, acrescimo, valor, dinheiro, cartao, cheque, pospago, id_funcionario, duplicata, pedido) values (?,?,?,?,?,?,?,?,?,?,?,?,'')");
        ps.setInt(1, sRenegociadas.getIdCliente());
        ps.setString(2, xml);
        ps.setBigDecimal(3, carrinho.getValorTotal());
        ps.setBigDecimal(4, desconto);
        ps.setBigDecimal(5, juros.add(multa));
        ps.setBigDecimal(6, carrinho.getValorLiquido());
        ps.setBigDecimal(7, carrinho.dinheiroPGLiquido());
        ps.setBigDecimal(8, carrinho.getCartao());
        ps.setBigDecimal(9, carrinho.getBanco());
        ps.setBigDecimal(10, carrinho.getPospago());
        ps.setInt(11, Integer.valueOf(FinanceiroContext.idFuncionario));
        ps.setString(12, sRenegociadas.retornaListaDuplicatas());

        ps.execute();
    }

    /**
     * For each bank entry, inserts a cash-flow row and a cheque row holding bank, amount,
     * observation as holder, date and the duplicatas list. Both are skipped when the bank total is
     * not positive.
     */
    private void salvarFluxoBanco(Connection cx) throws SQLException {
        if (carrinho.getBanco().compareTo(BigDecimal.ZERO) == 1) {
            for (int i = 0; i < carrinho.getListBanco().size(); i++) {
                PreparedStatement ps = cx.prepareStatement("insert into tbl_fluxocx (status, id_opcaopg,valor,id_funcionario,vencimento) values (8,9,?,?,?)");
                ps.setBigDecimal(1, carrinho.getListBanco().get(i).getValor());
                ps.setInt(2, Integer.valueOf(FinanceiroContext.idFuncionario));
                ps.setDate(3, new java.sql.Date(carrinho.getListBanco().get(i).getData().getTime()));
                ps.execute();

                ps = cx.prepareStatement("insert into tbl_cheque (banco,valor,donocheque,data, id_duplicata) values (?,?,?,?,?)");
                ps.setString(1, carrinho.getListBanco().get(i).getBanco());
                ps.setBigDecimal(2, carrinho.getListBanco().get(i).getValor());
                ps.setString(3, carrinho.getListBanco().get(i).getObs());
                ps.setDate(4, new java.sql.Date(carrinho.getListBanco().get(i).getData().getTime()));
                ps.setString(5, sRenegociadas.retornaListaDuplicatas());
                ps.execute();
            }
        }
    }

    /**
     * Starts the main comprovante with the operator's name, the machine as "CAIXA 007" and today's
     * date. The pós-pago comprovante instead uses the bare number and a date with time.
     */
    private Comprovante retornarNovoComprovante(){
        Comprovante comprovante = new Comprovante();
        DecimalFormat formato = new DecimalFormat("000");
        String nCaixa = formato.format(ArquivoConfiguracao.getMaquina());
        
        comprovante.setFuncionario(FinanceiroContext.nomeFuncionario);
        comprovante.setCaixa("CAIXA "+nCaixa);
        comprovante.setDatahora(Datas.dataView(new Date()));
        return comprovante;
    }
    
    /**
     * Performs the receipt as one transaction. It refuses with an SQLException while falta receber
     * is positive; zero, or a negative value when there is troco, is allowed.
     */
    private void baixarTitulo(Connection cx) throws SQLException {
        if (carrinho.getFaltaReceber().compareTo(BigDecimal.ZERO) == 1) {
            throw new SQLException("Ainda falta receber");
        }

        // Auto-commit is off, so every write below commits together. An exception skips the commit
        // and propagates to baixarTitulo(), which shows its message.
        cx.setAutoCommit(false);

        Comprovante comprovante = retornarNovoComprovante();

        // Order matters: salvarBaixaDuplicata and informarTotalComprovante fill the comprovante
        // before it is serialized below. salvarFluxoPospago runs before the card and bank flows
        // but uses its own comprovante.
        salvarBaixaDuplicata(cx, comprovante);
        informarTotalComprovante(comprovante);
        salvarDeducaoPospagoPGCliente(cx);
        salvarFluxoDinheiro(cx);
        salvarFluxoPospago(cx);
        salvarFluxoCartao(cx);
        salvarFluxoBanco(cx);

        // The XML now holds the duplicatas, totals and customer. It is stored in every original
        // duplicata and in the summary row.
        XStream xStream = new XStream(new StaxDriver());
        String xml = xStream.toXML(comprovante);
        xml = xml.replace("<?xml version='1.0' encoding='UTF-8'?>", "");

        salvandoComprovanteNasDuplicatas(cx, xml);

        cx.commit();

        // Printing starts only after the commit, so a failure from here on does not undo the saved
        // receipt. It does stop baixarTitulo() from reaching apos.
        new ImprimindoDuplicata(BaixarDuplicata.this, xml, "Comprovante",true);

        try {
            // baixarTitulo() calls fechar again after this method returns and then calls apos.
            fechar();
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, e.getMessage());
        }

    }
   
    //////////////____________________________________________GERADORES
    private JButton bDuplicata;
    /**
     * Component fields created in initComponents. The handlers read the tx* fields by casting
     * getValue() to BigDecimal, which is why this class always sets them with BigDecimal values.
     */
    private JPanel jPanel3;
    private JLabel jLabel1;
    private JLabel jLabel10;
    private JLabel jLabel11;
    private JLabel jLabel12;
    private JLabel jLabel13;
    private JLabel jLabel14;
    private JLabel jLabel15;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JLabel jLabel5;
    private JLabel jLabel6;
    private JLabel jLabel7;
    private JLabel jLabel8;
    private JLabel jLabel9;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JScrollPane jScrollPane1;
    private JScrollPane jScrollPane2;
    private JTable jTable1;
    private JButton jButton4;
    private JLabel lblNome;
    private JTextPane lblObs;
    private JLabel lblPedidoVinculado1;
    private JLabel lblpospago;
    private JFormattedTextField txCartao;
    private JFormattedTextField txCheque;
    private JFormattedTextField txDescValor;
    private JFormattedTextField txDescontoPorc;
    private JFormattedTextField txDinheiro;
    private JFormattedTextField txFaltaReceber;
    private JFormattedTextField txJurosPorc;
    private JFormattedTextField txJurosReal;
    private JFormattedTextField txMultaPorc;
    private JFormattedTextField txMultaValor;
    private JFormattedTextField txPospago;
    private JFormattedTextField txTotalDuplicatas;
    private JFormattedTextField txTroco;
    private JFormattedTextField txValorLiquido;
    private JButton jButton1;
    private JButton jButton2;
    private JButton jButton3;
}
