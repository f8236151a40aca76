/*
 * Runs the settlement window for a service order (OS) and any orders linked to it. The cash, card,
 * bank and post-paid buttons each open a PdvPagamentoService dialog, add the result to an instance
 * field, and call atualizarResumo to refresh the "falta receber" and change fields. The "Receber"
 * button calls salvarBD. salvarBD builds one batch of SQL. It splits each payment between the
 * linked orders and the OS by weight, builds a coupon XML per order, and lets the owning OS append
 * its statements. It then runs the batch, prints duplicates and coupons, and closes the window.
 */
package cadastro.os;

import norvotor.ui.metodos.Datas;
import norvotor.ui.metodos.FabioUtil;
import norvotor.ui.util.Gaveta;

import cadastro.os.objeto.PedidoOSObjeto;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.StaxDriver;

import conexao.ConexaoBD;
import conexao.config.ArquivoConfiguracao;

import core.carrinho.model.ListCartao;
import core.carrinho.model.ListCartaoXML;
import core.carrinho.model.ListDup;
import core.extenso.Extenso;
import core.model.SessaoAplicacao;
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

import fiscal.xml.cupom.CFe;
import fiscal.xml.cupom.Dest;
import fiscal.xml.cupom.Det;
import fiscal.xml.cupom.Emit;
import fiscal.xml.cupom.Ide;
import fiscal.xml.cupom.InfCFe;
import fiscal.xml.cupom.MP;
import fiscal.xml.cupom.Pgto;
import fiscal.xml.cupom.Prod;
import fiscal.xml.cupom.Total;

import impressao.compxml.Comprovante;
import impressao.compxml.Dup;
import impressao.pdv.ImprimindoCupom;
import impressao.pdv.ImprimindoDuplicata;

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
import java.math.BigDecimal;
import java.math.MathContext;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.util.ArrayList;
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
import javax.swing.KeyStroke;
import javax.swing.LayoutStyle;
import javax.swing.OverlayLayout;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

/**
 * The window shows itself at the end of its constructor, so creating it is enough to open it.
 * fechar always re-enables the owning OS window before disposing this one.
 */
public class PagarOS extends javax.swing.JFrame {

    /**
     * The caller window: it positions this frame, is re-enabled on close, and receives the
     * salvarPedido and salvarOS calls that append its statements to the batch.
     */
    private final OS os;
    /**
     * The OS's own share before any discount: the gross amount minus the linked orders' total. The
     * discount field can never take more than this.
     */
    private final BigDecimal liquidoOS;
    /**
     * Sum of the linked orders' values. It is added back onto the discounted OS value to give the
     * amount due, and a positive value switches on the per-order weight calculation in salvarBD.
     */
    private final BigDecimal valorTotalPedidos;
    /**
     * Running totals per payment method, each grown by repeated dialog confirmations. A cancelled
     * dialog resets that method's total to zero, not just the last entry.
     */
    public BigDecimal pgDinheiro = BigDecimal.ZERO, pgPospago = BigDecimal.ZERO, pgCheque = BigDecimal.ZERO, pgDebito = BigDecimal.ZERO;
    /**
     * Amount the payments must cover. It starts as the gross value and is recomputed whenever the
     * discount field loses focus.
     */
    private BigDecimal valorTotalAReceber;
    /**
     * Card details as returned by the card dialog. pagamentoCartao(String, BigDecimal) reads entry
     * i here alongside entry i of listCartaoXML, so both lists must stay in step.
     */
    public ArrayList<ListCartao> listCartao; 
    /**
     * One entry is added per confirmed card dialog. Its size drives the loop that writes card
     * rows.
     */
    public ArrayList<ListCartaoXML> listCartaoXML; 
    /**
     * Method used last: 1 cash, 2 card, 9 bank, 12 post-paid. atualizarResumo only refreshes the
     * display field of the method whose code is stored here.
     */
    public int formaPg = 1;
    /**
     * Amount due minus all four payment totals. A negative value means overpayment and is shown as
     * change.
     */
    private BigDecimal faltaReceber;
    /**
     * Set only in the cash branch of atualizarResumo. It holds the negative surplus when cash
     * overpays, otherwise zero.
     */
    private BigDecimal troco;
    /**
     * Cash actually kept: pgDinheiro plus the negative troco. For example, 100 handed over against
     * 70 still due gives 70. Only this value, not pgDinheiro, is written to the cash flow.
     */
    private BigDecimal pgDinheiroReal = BigDecimal.ZERO;
    /**
     * Instalments returned by the post-paid dialog, converted by PospagoListDupMapper. Each
     * becomes one tbl_duplicata row when saving.
     */
    private ArrayList<ListDup> listDup;
    

    /**
     * Number of cheque slots filled in the four parallel arrays below. It is also the next index
     * to write, and is reset to 0 when a bank dialog is cancelled.
     */
    public int controleBanco;
    /**
     * The parallel arrays have 20 slots. A 21st cheque would raise an index exception, which
     * pagamentoBanco catches and shows as a message.
     */
    public String banco[];
    public BigDecimal valorCheque[];
    public String donoCheque[];
    public Date bomPara[];
    /**
     * Only one of the two client ids is set by carregarCliente, depending on the id range. The
     * post-paid save methods write rows only for the one that is non-null and non-empty.
     */
    private String idClientePF;
    private String idClientePJ;
    private String nomeCliente;
    /**
     * Both stay null when no client row was loaded. credito is treated as the amount already used:
     * the available credit is limiteCredito minus credito, and saving post-paid adds to credito.
     */
    private BigDecimal limiteCredito;
    private BigDecimal credito;
    private final String idOS;
    /**
     * Goes into the coupon's Dest CPF field as given. Its length (11 or not) decides whether
     * duplicataXML looks up a PF or a PJ client.
     */
    private final String cpfcnpj;
    /**
     * Issuer block shared by every order coupon built in criarXMLPedido. The constructor fills it
     * from the company table.
     */
    private final fiscal.xml.cupom.Emit emit;
    /**
     * Pattern "0.00" formats with the default locale's decimal separator. The mp helpers therefore
     * replace a comma with a dot before storing the value.
     */
    private final DecimalFormat formatoDuasCasas;
    /**
     * Payment block for the OS itself. salvarBD recreates it on each save attempt, so MP entries
     * from an earlier attempt do not accumulate.
     */
    private Pgto pgto;
    private final SimpleDateFormat formata;
    /**
     * Register number, zero-padded to three digits for the coupons.
     */
    private String nCaixa;
    /**
     * Sold items for the OS and its orders. criarXMLPedido uses only size(), get(i) and the
     * getters on each item, keeping those whose getIdPedido matches the order being built.
     */
    private ProdutoVendSeraDeletado produtoVend;
    /**
     * Count of statements appended to the batch, passed to codSQLMulti together with the SQL.
     * Because it is static, it is shared by every PagarOS instance and reset at the start of each
     * salvarBD.
     */
    public static int controleSQL;
    /**
     * Linked orders. Each one receives a weight, its own MP entries and its coupon XML during
     * salvarBD; an empty list sends every payment entirely to the OS.
     */
    private ArrayList<PedidoOSObjeto> listaPedidos;

    /**
     * Creates new form PagarOS
     * @param os
     * @param valorBruto
     * @param idOS
     * @param valorTotalPedidos
     * @param idCliente
     * @param cpfcnpj
     * @param nome
     * @throws java.lang.Exception
     */
    
    public PagarOS(OS os, BigDecimal valorBruto, String idOS, BigDecimal valorTotalPedidos, String idCliente, String cpfcnpj, String nome, ProdutoVendSeraDeletado produtoVend, ArrayList<PedidoOSObjeto> listaPedidos, String idPedidosSeparadosPorVirgula) throws Exception {
        // initComponents must run first, because every later line writes to the components it
        // creates.
        initComponents();
        this.produtoVend = produtoVend;
        this.nomeCliente = nome;
        this.cpfcnpj = cpfcnpj;
        this.idOS = idOS;
        // Pads the machine number to three digits: 7 becomes "007", 42 becomes "042", and 123
        // stays "123".
        int x = ArquivoConfiguracao.getMaquina();
        if (x < 10) {
            nCaixa = "00" + x;
        } else if (x < 100) {
            nCaixa = "0" + x;
        } else {
            nCaixa = "" + x;
        }
        
        formatoDuasCasas = new DecimalFormat();
        formatoDuasCasas.applyPattern("0.00");
        
        
        // SimpleDateFormat pattern used for the coupon and duplicate timestamps. Lowercase hh is
        // the 1–12 hour field.
        formata = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss");
        
        // Fresh, empty payment stores, so every window starts with no recorded payments.
        listDup = new ArrayList<>();
        banco = new String[20];
        valorCheque = new BigDecimal[20];
        donoCheque = new String[20];
        bomPara = new Date[20];
        listCartao = new ArrayList<>();
        listCartaoXML = new ArrayList<>();
        
        this.listaPedidos = listaPedidos;
        this.os = os;
        txValorPedidoV.setValue(valorTotalPedidos);
        
        //Guardando no memo o ID do pedido Vinculado
        lblPedidoVinculado.setText("ID dos Pedido(s) Vinculado(s): " + idPedidosSeparadosPorVirgula);
        
        // For example, gross 500 with linked orders worth 200 gives an OS share of 300, which is
        // shown as the OS net value.
        liquidoOS = valorBruto.subtract(valorTotalPedidos);
        
        this.valorTotalPedidos = valorTotalPedidos;
        txValorLiq.setValue(liquidoOS);
        
        jLabel1.setText("OS ID: "+idOS);
        txBruto.setValue(valorBruto);
        fReceber.setValue(valorBruto);
       
        // Until a discount is entered, the amount due equals the gross value shown in the "falta
        // receber" field.
        valorTotalAReceber = valorBruto;
        
        // The frame's close operation is DO_NOTHING_ON_CLOSE, so this listener is what closes it,
        // through fechar, which also re-enables the owner.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                fechar();
            }
        });
        URL url = getClass().getResource("/imagens/icone da janela.png");
        Image iconeTitulo = Toolkit.getDefaultToolkit().getImage(url);
        setIconImage(iconeTitulo);
        // Needs os to be a Component, since it positions this frame relative to the caller window.
        setLocationRelativeTo(os);
        atalho();
        // Every formatted field gets a BigDecimal value here. The later casts of getValue() to
        // BigDecimal rely on this until the code itself replaces the values.
        txDesconto.setValue(BigDecimal.ZERO);

        cDinheiro.setValue(BigDecimal.ZERO);
        cCartao.setValue(BigDecimal.ZERO);
        cBanco.setValue(BigDecimal.ZERO);
        cPospago.setValue(BigDecimal.ZERO);
        fTroco.setValue(BigDecimal.ZERO);

        // Must run before any post-paid attempt, since pagarViaPospago reads the credit values and
        // client ids it sets.
        carregarCliente(idCliente);
        
        emit = new fiscal.xml.cupom.Emit();
        // Copies the first row of the company table into the issuer block. Any failure is
        // swallowed, leaving emit with whatever fields were already set.
        try {
            try (ConexaoBD cx = new ConexaoBD()) {
                cx.codSQLExepion("select * from tbl_dadosdaempresa");
                if(cx.rs.next()){
                    emit.setxNome(cx.rs.getString("razaosocial"));
                    emit.setxFat(cx.rs.getString("fantasia"));
                    emit.setCNPJ(cx.rs.getString("cnpj"));
                    emit.setIE(cx.rs.getString("ie"));
                    emit.setxLgr(cx.rs.getString("endereco"));
                    emit.setNro(cx.rs.getString("numero"));
                    emit.setxBairro(cx.rs.getString("bairro"));
                    emit.setxMun(cx.rs.getString("cidade"));
                    emit.setFone(cx.rs.getString("tel1"));
                    emit.setFone2(cx.rs.getString("tel2"));
                }
            }
        } catch (Exception e) {
        }
        // Runs after initComponents so the theme colours replace the fixed greys set there.
        tema();
        setVisible(true);
    }

    /**
     * TEMA
     */
    private void tema() {
        jPanel2.setBackground(TemaAplicacao.corDestaque);
        jPanel1.setBackground(TemaAplicacao.corDestaque);

        jPanel3.setBackground(TemaAplicacao.corInterno);
        jLabel2.setForeground(TemaAplicacao.corLetra1);
    }
    
    /**
     * Adds one payment entry to the given payment block. For example, 12.5 formats as "12,50"
     * under a comma-decimal locale and is stored as "12.50". Adding before setting fields works
     * because pgto keeps the same object.
     */
    private void mp(String codPagamento, BigDecimal pagamento, Pgto pgto) {
        MP MP = new MP();
        pgto.addMP(MP);
        MP.setcMP(codPagamento);
        MP.setvMP(formatoDuasCasas.format(pagamento).replace(",", "."));
    }
    
    /**
     * Same as mp but targets the order's own payment block, so that the order's coupon lists only
     * its share of each payment.
     */
    private void mpPedido(String codPagamento, BigDecimal pagamento, PedidoOSObjeto pedido) {
        MP MP = new MP();
        
        MP.setcMP(codPagamento);
        MP.setvMP(formatoDuasCasas.format(pagamento).replace(",", "."));
        pedido.getPgto().addMP(MP);
    }
    
    /**
     * Builds the coupon XML for one order from the issuer, the client, the order's items and the
     * MP entries already added to its payment block. It must run after the payment builders have
     * distributed the payments. It returns null when anything throws, and the order's stored XML
     * then stays as it was.
     */
    private String criarXMLPedido(PedidoOSObjeto pedido) {
        try {
            CFe cfe = new CFe();
            InfCFe infCFe = new InfCFe();
            cfe.addInfCFe(infCFe);
            infCFe.addEmit(emit);
            Dest dest = new Dest();
            dest.setCPF(cpfcnpj);
            dest.setxNome(nomeCliente);
            infCFe.addDest(dest);

            // Items are numbered from 1 within each order, so two orders each start at item 1 even
            // when their items are interleaved in produtoVend.
            int countItem = 1;
            for (int i = 0; i < produtoVend.size(); i++) {
                if (pedido.getId().equals(produtoVend.get(i).getIdPedido())) {
                    fiscal.xml.cupom.Det det = new fiscal.xml.cupom.Det();
                    det.setnItem(String.valueOf(countItem));    
                    countItem++;      
                    infCFe.addIde(det);  
                    Prod prod = new Prod();                     
                    det.addProd(prod); 
                    // Discount and surcharge are written only when strictly positive; otherwise
                    // those XML fields are left unset.
                    if (produtoVend.get(i).getDesc().compareTo(BigDecimal.ZERO) == 1) {
                        prod.setvDesc("" + produtoVend.get(i).getDesc());
                    }
                    if (produtoVend.get(i).getAcresc().compareTo(BigDecimal.ZERO) == 1) {
                        prod.setvOutro("" + produtoVend.get(i).getAcresc());
                    }

                    prod.setcProd(produtoVend.get(i).getCodProduto());
                    prod.setxProd(produtoVend.get(i).getProduto());                    
                    prod.setqCom("" + produtoVend.get(i).getQuantidade());
                    prod.setvUnCom("" + produtoVend.get(i).getPrecoUni());
                    prod.setuCom(produtoVend.get(i).getUnComerc());
                    prod.setvTotal("" + produtoVend.get(i).getPrecoTotal());
                    prod.setvLiquido("" + produtoVend.get(i).getValorLiquido());
                    prod.setcProd(produtoVend.get(i).getCodProduto());
                    prod.setxProd(produtoVend.get(i).getProduto());
                    prod.setqCom("" + produtoVend.get(i).getQuantidade());
                    prod.setvUnCom("" + produtoVend.get(i).getPrecoUni());
                    prod.setuCom(produtoVend.get(i).getUnComerc());
                    prod.setvTotal("" + produtoVend.get(i).getPrecoTotal());
                    prod.setvLiquido("" + produtoVend.get(i).getValorLiquido());
                }
            }
            
            // An empty Total block is attached. The order total is carried by the payment block
            // through vTotal below.
            Total total = new Total();
            infCFe.addTotal(total);
            infCFe.addPgto(pedido.getPgto());

            // Change is always zero on an order coupon; any change belongs to the OS cash row.
            pedido.getPgto().setvTroco("0.00");
            pedido.getPgto().setvTotal("" + pedido.getValor());

            infCFe.setPedido(pedido.getId());
            infCFe.setDatahora(formata.format(new Date()));
            infCFe.setCaixa(nCaixa);
            
            
            // The operator's name and the extra message are printed only when the printer
            // parameters ask for them. The message needs more than three characters.
            if (ParametrosImpressora.isOperadorCaixa()) {
                infCFe.setFuncionario(SessaoAplicacao.nomeFuncionario);
            }
            if (ParametrosImpressora.getImpressaoMensagem().length()>3) {
                infCFe.setInfAdic(ParametrosImpressora.getImpressaoMensagem());
            }
            
            // Annotations and aliases set the element names. The XML declaration is stripped so
            // the text can be embedded as-is when printed or saved.
            XStream xStream = new XStream(new StaxDriver());
            xStream.autodetectAnnotations(true);
            
            xStream.alias("CFe", CFe.class);
            xStream.alias("ide", Ide.class);
            xStream.alias("emit", Emit.class);           
            xStream.alias("det", Det.class);         
            xStream.alias("MP", MP.class); 
            xStream.alias("dest", Dest.class);
                        
            String xml = xStream.toXML(cfe).replace("<?xml version='1.0' encoding='UTF-8'?>", "");
            
            // Salvando o XML no objeto do pedido
            pedido.setXml(xml);
            return xml;
        } catch (Exception e) {
            System.err.println("Erro ao gerar o XML do pedido: " + e.getMessage());
            return null;
        }
    }

    // CANCELAR POSPAGO
    public void cancelarPospago() {
        pgPospago = BigDecimal.ZERO;
        listDup = new ArrayList<>();
    }
    
    /**
     * Carregar Informações de cliente para o banco
     * @param idCliente 
     */
    
    private void carregarCliente(String idCliente) {
        int idC = 0;
        try {
            idC = Integer.valueOf(idCliente);
        } catch (Exception e) {
            System.err.println("Erro ao carregar cliente : " + e.getMessage());
        }
        try (ConexaoBD cx = new ConexaoBD()) {
            if (idC > 1000000 && idC < 2000000) { // CARREGA CREDITO CLIENTE PF
                cx.codSQLExepion("select * from tbl_clientepf where id_clientepf = " + idCliente);
                if (cx.rs.next()) {
                    credito = cx.rs.getBigDecimal("credito");
                    limiteCredito = cx.rs.getBigDecimal("limite");
                    idClientePF = idCliente;
                }
            } else if (idC > 2000000) { // CARREGA CREDITO CLIENTE PJ
                cx.codSQLExepion("select * from tbl_clientepj where id_clientepj = " + idCliente);
                if (cx.rs.next()) {
                    credito = cx.rs.getBigDecimal("credito");
                    limiteCredito = cx.rs.getBigDecimal("limite");
                    idClientePJ = idCliente;
                }
            }
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, e.getMessage());
        }
    }
    
    
    /**
     * PAGAR VIA POSPAGO
     */
    
    public void pagarViaPospago() {
        try {
            if (!Permissao.isPermDuplicatas()) {
                JOptionPane.showMessageDialog(this, "Acesso bloqueado pelo administrador!");
                return;
            }
            // Nothing is done when nothing is left to receive.
            if (((BigDecimal)fReceber.getValue()).compareTo(BigDecimal.ZERO) != 1) {
                return;
            }
            if ((idClientePF == null || "".equals(idClientePF)) && (idClientePJ == null || "".equals(idClientePJ))) {
                JOptionPane.showMessageDialog(this, "INFORME O CLIENTE PÓS-PAGO");
                return;
            }
            // Free credit is limit minus used credit minus what this window has already put on
            // post-paid. For example, 1000 − 700 − 100 = 200 may still be charged.
            BigDecimal cred = limiteCredito.subtract(credito).subtract(pgPospago);
            if (cred.compareTo(BigDecimal.ZERO) != 1) {
                JOptionPane.showMessageDialog(this, "Cliente sem crédito na loja, atualize o cadastro do cliente.");
                return;
            }
            // Set before the dialog so that atualizarResumo, on either outcome, refreshes the
            // post-paid field.
            formaPg = 12;
            // The frame is disabled while the dialog is open; the finally block always re-enables
            // it and takes focus back, even after an error.
            setEnabled(false);
            ResultadoPospago resultado = PdvPagamentoService.solicitarPospago((BigDecimal) fReceber.getValue(), cred, "");
            if (resultado == null || resultado.isCancelado() || !resultado.isConfirmado()) {
                cancelarPospago();
                atualizarResumo();
                return;
            }
            pgPospago = resultado.getValorRecebido().add(pgPospago);
            listDup.addAll(PospagoListDupMapper.paraListDup(resultado));
            atualizarResumo();
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, e.getMessage(), "AVISO", JOptionPane.WARNING_MESSAGE);
        }finally{
            setEnabled(true);
            requestFocus();
        }
        
    }
    
    /**
     * ATUALIZA RESUMO
     */
    public void atualizarResumo() {

        if (formaPg == 12) {
            cPospago.setValue(pgPospago);
            faltaReceber = valorTotalAReceber.subtract(pgPospago.add(pgCheque).add(pgDebito).add(pgDinheiro));
            // A negative remainder shows as zero to receive; only its absolute value is displayed
            // as change.
            if (faltaReceber.compareTo(BigDecimal.ZERO) == 1) {
                fReceber.setValue(faltaReceber);
            } else {
                fReceber.setValue(BigDecimal.ZERO);
            }
            if (faltaReceber.compareTo(BigDecimal.ZERO) == -1) {
                fTroco.setValue(BigDecimal.ZERO.subtract(faltaReceber));
            } else {
                fTroco.setValue(BigDecimal.ZERO);
            }
        }
        if (formaPg == 9) {
            cBanco.setValue(pgCheque);
            faltaReceber = valorTotalAReceber.subtract(pgPospago.add(pgCheque).add(pgDebito).add(pgDinheiro));
            // compareTo returns exactly -1, 0 or 1 for BigDecimal, so these three cases cover
            // every outcome.
            switch (faltaReceber.compareTo(BigDecimal.ZERO)) {
                case -1:
                    fReceber.setValue(BigDecimal.ZERO);
                    fTroco.setValue(BigDecimal.ZERO.subtract(faltaReceber));
                    break;
                case 1:
                    fReceber.setValue(faltaReceber);
                    fTroco.setValue(BigDecimal.ZERO);
                    break;
                default:
                    fReceber.setValue(BigDecimal.ZERO);
                    fTroco.setValue(BigDecimal.ZERO);
                    break;
            }
        }
        if (formaPg == 2) {
            cCartao.setValue(pgDebito);
            faltaReceber = valorTotalAReceber.subtract(pgPospago.add(pgCheque).add(pgDebito).add(pgDinheiro));
            switch (faltaReceber.compareTo(BigDecimal.ZERO)) {
                case -1:
                    fReceber.setValue(BigDecimal.ZERO);
                    fTroco.setValue(BigDecimal.ZERO.subtract(faltaReceber));
                    break;
                case 1:
                    fReceber.setValue(faltaReceber);
                    fTroco.setValue(BigDecimal.ZERO);
                    break;
                default:
                    fTroco.setValue(BigDecimal.ZERO);
                    fReceber.setValue(BigDecimal.ZERO);
                    break;
            }
        }
        if (formaPg == 1) {
            cDinheiro.setValue(pgDinheiro);
            faltaReceber = valorTotalAReceber.subtract(pgPospago.add(pgCheque).add(pgDebito).add(pgDinheiro));
            // troco is reset on every cash refresh, so pgDinheiroReal equals pgDinheiro when there
            // is no overpayment.
            troco = BigDecimal.ZERO;
            switch (faltaReceber.compareTo(BigDecimal.ZERO)) {
                case -1:
                    troco = faltaReceber;
                    fReceber.setValue(BigDecimal.ZERO);
                    fTroco.setValue(BigDecimal.ZERO.subtract(faltaReceber));
                    break;
                case 1:
                    fReceber.setValue(faltaReceber);
                    fTroco.setValue(BigDecimal.ZERO);
                    break;
                default:
                    fTroco.setValue(BigDecimal.ZERO);
                    fReceber.setValue(BigDecimal.ZERO);
                    break;
            }
            // The negative troco takes the change out of the cash kept. This is the value the cash
            // save method writes and puts on the coupons.
            pgDinheiroReal = pgDinheiro.add(troco);
        }
    }
    

    /**
     * FECHAR
     */
    
    private void fechar() {
        os.setEnabled(true);
        this.dispose();
    }
    
    /**
     * Opens the card dialog for the amount still due and accumulates the returned value and card
     * details. Unlike bank and post-paid, there is no check that something is still due.
     */
    private void pagamentoCartao() {
        formaPg = 2;
        try {
            this.setEnabled(false);
            PagarCartaoResultado resultado = PdvPagamentoService.solicitarCartao((BigDecimal) fReceber.getValue(), PdvRetorno.PDV);
            // An unconfirmed dialog clears every card recorded in this window: the total and both
            // detail lists.
            if (resultado == null || !resultado.isConfirmado()) {
                pgDebito = BigDecimal.ZERO;
                atualizarResumo();
                listCartaoXML = new ArrayList<>();
                listCartao = new ArrayList<>();
                return;
            }
            pgDebito = resultado.getValor().add(pgDebito);
            // One XML entry is added per confirmation, while listCartao receives every detail
            // entry returned. The save loop pairs them by position.
            listCartaoXML.add(resultado.getCartaoList());
            listCartao.addAll(resultado.getListaCartao());
            atualizarResumo();
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, e.getMessage());
        }finally{
            this.setEnabled(true);
        }
    }

    /**
     * PAGAMENTO VIA CHEQUE
     */
    
    public void pagamentoBanco() {
        try {
            if (((BigDecimal) fReceber.getValue()).compareTo(BigDecimal.ZERO) != 1) {
                return;
            }
            formaPg = 9;
            this.setEnabled(false);
            PagarBancoRetorno resultado = PdvPagamentoService.solicitarBanco((BigDecimal) fReceber.getValue(), PdvRetorno.PDV);
            if (resultado == null || resultado.isCancelado()) {
                pgCheque = BigDecimal.ZERO;
                atualizarResumo();
                // A cancel resets the count, so cheques already stored in the arrays are ignored
                // when saving.
                controleBanco = 0;
                return;
            }
            // Turns the dialog's date into a Date at midnight in the system time zone, which is
            // what bomPara stores.
            Date dataPagamento = Date.from(resultado.getData().atStartOfDay(ZoneId.systemDefault()).toInstant());
            pgCheque = resultado.getValor().add(pgCheque);
            banco[controleBanco] = resultado.getBanco();
            donoCheque[controleBanco] = resultado.getObservacao();
            valorCheque[controleBanco] = resultado.getValor();
            bomPara[controleBanco] = dataPagamento;
            controleBanco++;
            atualizarResumo();
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, e.getMessage());
        }finally{
            this.setEnabled(true);
        }
    }

    /**
     * PAGAMENTO VIA DINHEIRO
     */
    
    public void pagamentoDinheiro() {
        formaPg = 1;
        try {
            this.setEnabled(false);
            ResultadoPagamento resultado = PdvPagamentoService.solicitarDinheiro(PdvRetorno.PDV);
            if (resultado == null || resultado.isCancelado()) {
                pgDinheiro = BigDecimal.ZERO;
                atualizarResumo();
                return;
            }
            pgDinheiro = resultado.getValor().add(pgDinheiro);
            atualizarResumo();
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, e.getMessage());
        }finally{
            this.setEnabled(true);
        }
    }

    /**
     * Maps Escape, anywhere in the focused window, to fechar.
     */
    private void atalho() {
        //ESCAPAR
        this.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "evento1");
        this.getRootPane().getActionMap().put("evento1", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                fechar();
            }
        });
    }

    
    /**
     * Builds and lays out the window. Most value fields are disabled and only written by code; the
     * discount field is the only editable amount. OverlayLayout holds the single main panel, which
     * contains the two side panels and the four payment buttons.
     */
    private void initComponents() {

        jPanel3 = new JPanel();
        jLabel2 = new JLabel();
        jPanel1 = new JPanel();
        lblPedidoVinculado = new JLabel();
        jLabel5 = new JLabel();
        txValorPedidoV = new JFormattedTextField();
        jLabel1 = new JLabel();
        jLabel3 = new JLabel();
        txDesconto = new JFormattedTextField();
        jLabel6 = new JLabel();
        txValorLiq = new JFormattedTextField();
        jLabel4 = new JLabel();
        txBruto = new JFormattedTextField();
        jLabel9 = new JLabel();
        jPanel2 = new JPanel();
        lblPedidoVinculado1 = new JLabel();
        jLabel7 = new JLabel();
        cDinheiro = new JFormattedTextField();
        jLabel11 = new JLabel();
        fReceber = new JFormattedTextField();
        jLabel12 = new JLabel();
        fTroco = new JFormattedTextField();
        jLabel13 = new JLabel();
        jLabel8 = new JLabel();
        cCartao = new JFormattedTextField();
        jLabel10 = new JLabel();
        cBanco = new JFormattedTextField();
        jLabel14 = new JLabel();
        cPospago = new JFormattedTextField();
        bLancamento = new JButton();
        jButton1 = new JButton();
        jButton2 = new JButton();
        jButton3 = new JButton();
        jButton4 = new JButton();

        // With this setting, closing is left entirely to the window listener added in the
        // constructor.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        setTitle("Compensação");
        setResizable(false);
        getContentPane().setLayout(new OverlayLayout(getContentPane()));

        jLabel2.setFont(new Font("Tahoma", 1, 18)); 
        jLabel2.setHorizontalAlignment(SwingConstants.CENTER);
        jLabel2.setText("FATURAMENTO DA OS / PEDIDO");

        jPanel1.setBackground(new Color(153, 153, 153));
        jPanel1.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));

        lblPedidoVinculado.setFont(new Font("Tahoma", 1, 14)); 
        lblPedidoVinculado.setForeground(new Color(240, 240, 240));
        lblPedidoVinculado.setHorizontalAlignment(SwingConstants.CENTER);
        lblPedidoVinculado.setText("Pedido Vinculado ID:");

        jLabel5.setFont(new Font("Tahoma", 1, 11)); 
        jLabel5.setForeground(new Color(240, 240, 240));
        jLabel5.setHorizontalAlignment(SwingConstants.CENTER);
        jLabel5.setText("Valor Pedido Vinculado");

        txValorPedidoV.setForeground(new Color(204, 0, 0));
        // The currency formatter makes the field display the locale's money format; the code reads
        // and writes the underlying value through setValue and getValue.
        txValorPedidoV.setFormatterFactory(new DefaultFormatterFactory(new NumberFormatter(NumberFormat.getCurrencyInstance())));
        txValorPedidoV.setHorizontalAlignment(SwingConstants.CENTER);
        txValorPedidoV.setCaretColor(new Color(0, 0, 102));
        txValorPedidoV.setDisabledTextColor(new Color(0, 0, 0));
        txValorPedidoV.setEnabled(false);
        txValorPedidoV.setFont(new Font("Tahoma", 1, 14)); 
        txValorPedidoV.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent evt) {
                txValorPedidoVFocusGained(evt);
            }
            @Override
            public void focusLost(FocusEvent evt) {
                txValorPedidoVFocusLost(evt);
            }
        });
        txValorPedidoV.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                txValorPedidoVActionPerformed(evt);
            }
        });
        txValorPedidoV.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent evt) {
                txValorPedidoVKeyPressed(evt);
            }
        });

        jLabel1.setFont(new Font("Tahoma", 1, 14)); 
        jLabel1.setForeground(new Color(240, 240, 240));
        jLabel1.setHorizontalAlignment(SwingConstants.CENTER);
        jLabel1.setText("OS ID:");

        jLabel3.setFont(new Font("Tahoma", 1, 11)); 
        jLabel3.setForeground(new Color(240, 240, 240));
        jLabel3.setHorizontalAlignment(SwingConstants.CENTER);
        jLabel3.setText("Desconto");

        txDesconto.setFormatterFactory(new DefaultFormatterFactory(new NumberFormatter(NumberFormat.getCurrencyInstance())));
        txDesconto.setHorizontalAlignment(SwingConstants.CENTER);
        txDesconto.setDisabledTextColor(new Color(0, 0, 0));
        txDesconto.setFont(new Font("Tahoma", 1, 14)); 
        txDesconto.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent evt) {
                txDescontoFocusGained(evt);
            }
            @Override
            public void focusLost(FocusEvent evt) {
                txDescontoFocusLost(evt);
            }
        });
        txDesconto.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                txDescontoActionPerformed(evt);
            }
        });
        txDesconto.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent evt) {
                txDescontoKeyPressed(evt);
            }
        });

        jLabel6.setFont(new Font("Tahoma", 1, 11)); 
        jLabel6.setForeground(new Color(240, 240, 240));
        jLabel6.setHorizontalAlignment(SwingConstants.CENTER);
        jLabel6.setText("Valor líquido da OS");

        txValorLiq.setFormatterFactory(new DefaultFormatterFactory(new NumberFormatter(NumberFormat.getCurrencyInstance())));
        txValorLiq.setHorizontalAlignment(SwingConstants.CENTER);
        txValorLiq.setDisabledTextColor(new Color(0, 0, 0));
        txValorLiq.setEnabled(false);
        txValorLiq.setFont(new Font("Tahoma", 1, 14)); 
        txValorLiq.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent evt) {
                txValorLiqFocusGained(evt);
            }
            @Override
            public void focusLost(FocusEvent evt) {
                txValorLiqFocusLost(evt);
            }
        });
        txValorLiq.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                txValorLiqActionPerformed(evt);
            }
        });
        txValorLiq.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent evt) {
                txValorLiqKeyPressed(evt);
            }
        });

        jLabel4.setFont(new Font("Tahoma", 1, 11)); 
        jLabel4.setForeground(new Color(240, 240, 240));
        jLabel4.setHorizontalAlignment(SwingConstants.CENTER);
        jLabel4.setText("Valor a ser faturado");

        txBruto.setForeground(new Color(204, 0, 0));
        txBruto.setFormatterFactory(new DefaultFormatterFactory(new NumberFormatter(NumberFormat.getCurrencyInstance())));
        txBruto.setHorizontalAlignment(SwingConstants.CENTER);
        txBruto.setCaretColor(new Color(0, 0, 102));
        txBruto.setDisabledTextColor(new Color(0, 0, 0));
        txBruto.setEnabled(false);
        txBruto.setFont(new Font("Tahoma", 1, 14)); 
        txBruto.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent evt) {
                txBrutoFocusGained(evt);
            }
            @Override
            public void focusLost(FocusEvent evt) {
                txBrutoFocusLost(evt);
            }
        });
        txBruto.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                txBrutoActionPerformed(evt);
            }
        });
        txBruto.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent evt) {
                txBrutoKeyPressed(evt);
            }
        });

        jLabel9.setFont(new Font("Tahoma", 1, 14)); 
        jLabel9.setForeground(new Color(240, 240, 240));
        jLabel9.setHorizontalAlignment(SwingConstants.CENTER);
        jLabel9.setText("Valor total a ser faturado");

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(lblPedidoVinculado, GroupLayout.PREFERRED_SIZE, 234, GroupLayout.PREFERRED_SIZE)
                            .addComponent(jLabel5, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(txValorPedidoV)
                            .addComponent(jLabel1, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addGap(20, 20, 20)
                        .addComponent(jLabel3, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(txDesconto))
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(jLabel6, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(txValorLiq))
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(jLabel9, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(txBruto)
                            .addComponent(jLabel4, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))))
                .addContainerGap())
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(lblPedidoVinculado, GroupLayout.PREFERRED_SIZE,17,GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jLabel5)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(txValorPedidoV, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jLabel1)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jLabel3)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(txDesconto, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jLabel6)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(txValorLiq, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(20,20,20)
                .addComponent(jLabel9)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jLabel4)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(txBruto, GroupLayout.PREFERRED_SIZE,GroupLayout.DEFAULT_SIZE,GroupLayout.PREFERRED_SIZE)
                .addGap(134,134,134))
        );

        jPanel2.setBackground(new Color(153, 153, 153));
        jPanel2.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));

        lblPedidoVinculado1.setFont(new Font("Tahoma", 1, 14)); 
        lblPedidoVinculado1.setForeground(new Color(240, 240, 240));
        lblPedidoVinculado1.setHorizontalAlignment(SwingConstants.CENTER);
        lblPedidoVinculado1.setText("Pagamentos realizados");

        jLabel7.setFont(new Font("Tahoma", 1, 11)); 
        jLabel7.setForeground(new Color(240, 240, 240));
        jLabel7.setHorizontalAlignment(SwingConstants.CENTER);
        jLabel7.setText("Dinheiro");

        cDinheiro.setBackground(new Color(0, 0, 0));
        cDinheiro.setForeground(new Color(204, 0, 0));
        cDinheiro.setFormatterFactory(new DefaultFormatterFactory(new NumberFormatter(NumberFormat.getCurrencyInstance())));
        cDinheiro.setHorizontalAlignment(SwingConstants.CENTER);
        cDinheiro.setCaretColor(new Color(0, 0, 102));
        cDinheiro.setDisabledTextColor(new Color(240, 240, 240));
        cDinheiro.setEnabled(false);
        cDinheiro.setFont(new Font("Tahoma", 1, 14)); 
        cDinheiro.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent evt) {
                cDinheiroFocusGained(evt);
            }
            @Override
            public void focusLost(FocusEvent evt) {
                cDinheiroFocusLost(evt);
            }
        });
        cDinheiro.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                cDinheiroActionPerformed(evt);
            }
        });
        cDinheiro.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent evt) {
                cDinheiroKeyPressed(evt);
            }
        });

        jLabel11.setFont(new Font("Tahoma", 1, 11)); 
        jLabel11.setForeground(new Color(240, 240, 240));
        jLabel11.setHorizontalAlignment(SwingConstants.CENTER);
        jLabel11.setText("Falta receber");

        fReceber.setBackground(new Color(102, 102, 102));
        fReceber.setFormatterFactory(new DefaultFormatterFactory(new NumberFormatter(NumberFormat.getCurrencyInstance())));
        fReceber.setHorizontalAlignment(SwingConstants.CENTER);
        fReceber.setCaretColor(new Color(0, 0, 102));
        fReceber.setDisabledTextColor(new Color(240, 240, 240));
        fReceber.setEnabled(false);
        fReceber.setFont(new Font("Tahoma", 1, 14)); 
        fReceber.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent evt) {
                fReceberFocusGained(evt);
            }
            @Override
            public void focusLost(FocusEvent evt) {
                fReceberFocusLost(evt);
            }
        });
        fReceber.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                fReceberActionPerformed(evt);
            }
        });
        fReceber.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent evt) {
                fReceberKeyPressed(evt);
            }
        });

        jLabel12.setFont(new Font("Tahoma", 1, 11)); 
        jLabel12.setForeground(new Color(240, 240, 240));
        jLabel12.setHorizontalAlignment(SwingConstants.CENTER);
        jLabel12.setText("Troco");

        fTroco.setBackground(new Color(102, 102, 102));
        fTroco.setForeground(new Color(204, 0, 0));
        fTroco.setFormatterFactory(new DefaultFormatterFactory(new NumberFormatter(NumberFormat.getCurrencyInstance())));
        fTroco.setHorizontalAlignment(SwingConstants.CENTER);
        fTroco.setCaretColor(new Color(0, 0, 102));
        fTroco.setDisabledTextColor(new Color(240, 240, 240));
        fTroco.setEnabled(false);
        fTroco.setFont(new Font("Tahoma", 1, 14)); 
        fTroco.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent evt) {
                fTrocoFocusGained(evt);
            }
            @Override
            public void focusLost(FocusEvent evt) {
                fTrocoFocusLost(evt);
            }
        });
        fTroco.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                fTrocoActionPerformed(evt);
            }
        });
        fTroco.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent evt) {
                fTrocoKeyPressed(evt);
            }
        });

        jLabel13.setFont(new Font("Tahoma", 1, 14)); 
        jLabel13.setForeground(new Color(240, 240, 240));
        jLabel13.setHorizontalAlignment(SwingConstants.CENTER);
        jLabel13.setText("Resumo");

        jLabel8.setFont(new Font("Tahoma", 1, 11)); 
        jLabel8.setForeground(new Color(240, 240, 240));
        jLabel8.setHorizontalAlignment(SwingConstants.CENTER);
        jLabel8.setText("Cartão");

        cCartao.setBackground(new Color(0, 0, 0));
        cCartao.setForeground(new Color(204, 0, 0));
        cCartao.setFormatterFactory(new DefaultFormatterFactory(new NumberFormatter(NumberFormat.getCurrencyInstance())));
        cCartao.setHorizontalAlignment(SwingConstants.CENTER);
        cCartao.setCaretColor(new Color(0, 0, 102));
        cCartao.setDisabledTextColor(new Color(240, 240, 240));
        cCartao.setEnabled(false);
        cCartao.setFont(new Font("Tahoma", 1, 14)); 
        cCartao.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent evt) {
                cCartaoFocusGained(evt);
            }
            @Override
            public void focusLost(FocusEvent evt) {
                cCartaoFocusLost(evt);
            }
        });
        cCartao.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                cCartaoActionPerformed(evt);
            }
        });
        cCartao.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent evt) {
                cCartaoKeyPressed(evt);
            }
        });

        jLabel10.setFont(new Font("Tahoma", 1, 11)); 
        jLabel10.setForeground(new Color(240, 240, 240));
        jLabel10.setHorizontalAlignment(SwingConstants.CENTER);
        jLabel10.setText("Banco");

        cBanco.setBackground(new Color(0, 0, 0));
        cBanco.setForeground(new Color(204, 0, 0));
        cBanco.setFormatterFactory(new DefaultFormatterFactory(new NumberFormatter(NumberFormat.getCurrencyInstance())));
        cBanco.setHorizontalAlignment(SwingConstants.CENTER);
        cBanco.setCaretColor(new Color(0, 0, 102));
        cBanco.setDisabledTextColor(new Color(240, 240, 240));
        cBanco.setEnabled(false);
        cBanco.setFont(new Font("Tahoma", 1, 14)); 
        cBanco.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent evt) {
                cBancoFocusGained(evt);
            }
            @Override
            public void focusLost(FocusEvent evt) {
                cBancoFocusLost(evt);
            }
        });
        cBanco.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                cBancoActionPerformed(evt);
            }
        });
        cBanco.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent evt) {
                cBancoKeyPressed(evt);
            }
        });

        jLabel14.setFont(new Font("Tahoma", 1, 11)); 
        jLabel14.setForeground(new Color(240, 240, 240));
        jLabel14.setHorizontalAlignment(SwingConstants.CENTER);
        jLabel14.setText("Pós-pago");

        cPospago.setBackground(new Color(0, 0, 0));
        cPospago.setForeground(new Color(204, 0, 0));
        cPospago.setFormatterFactory(new DefaultFormatterFactory(new NumberFormatter(NumberFormat.getCurrencyInstance())));
        cPospago.setHorizontalAlignment(SwingConstants.CENTER);
        cPospago.setCaretColor(new Color(0, 0, 102));
        cPospago.setDisabledTextColor(new Color(240, 240, 240));
        cPospago.setEnabled(false);
        cPospago.setFont(new Font("Tahoma", 1, 14)); 
        cPospago.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent evt) {
                cPospagoFocusGained(evt);
            }
            @Override
            public void focusLost(FocusEvent evt) {
                cPospagoFocusLost(evt);
            }
        });
        cPospago.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                cPospagoActionPerformed(evt);
            }
        });
        cPospago.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent evt) {
                cPospagoKeyPressed(evt);
            }
        });

        bLancamento.setFont(new Font("Tahoma", 1, 11)); 
        bLancamento.setIcon(new ImageIcon(getClass().getResource("/imagens/fim.png"))); 
        bLancamento.setText("Receber");
        bLancamento.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                bLancamentoActionPerformed(evt);
            }
        });
        bLancamento.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent evt) {
                bLancamentoKeyPressed(evt);
            }
        });

        GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(bLancamento, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(lblPedidoVinculado1, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 215, Short.MAX_VALUE)
                    .addComponent(jLabel7, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(cDinheiro, GroupLayout.Alignment.LEADING)
                    .addComponent(jLabel8, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(cCartao, GroupLayout.Alignment.LEADING)
                    .addComponent(jLabel10, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(cBanco, GroupLayout.Alignment.LEADING)
                    .addComponent(jLabel14, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(cPospago, GroupLayout.Alignment.LEADING)
                    .addComponent(jLabel11, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(fReceber, GroupLayout.Alignment.LEADING)
                    .addComponent(jLabel13, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(fTroco, GroupLayout.Alignment.LEADING)
                    .addComponent(jLabel12, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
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
                .addComponent(cDinheiro, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jLabel8)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(cCartao, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jLabel10)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(cBanco, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jLabel14)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(cPospago, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(32,32,32)
                .addComponent(jLabel13)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jLabel11)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(fReceber, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jLabel12)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(fTroco, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(bLancamento)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        jButton1.setFont(new Font("Tahoma", 1, 11)); 
        jButton1.setText("DINHEIRO <F5>");
        jButton1.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });

        jButton2.setFont(new Font("Tahoma", 1, 11)); 
        jButton2.setText("CARTÃO <F6>");
        jButton2.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButton2ActionPerformed(evt);
            }
        });

        jButton3.setFont(new Font("Tahoma", 1, 11)); 
        jButton3.setText("BANCO <F7>");
        jButton3.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButton3ActionPerformed(evt);
            }
        });

        jButton4.setFont(new Font("Tahoma", 1, 11)); 
        jButton4.setText("PÓS-PAGO <F8>");
        jButton4.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButton4ActionPerformed(evt);
            }
        });

        GroupLayout jPanel3Layout = new GroupLayout(jPanel3);
        jPanel3.setLayout(jPanel3Layout);
        jPanel3Layout.setHorizontalGroup(
            jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel3Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addComponent(jPanel2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jButton4)
                    .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                        .addComponent(jButton3, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jButton2, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jButton1, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
            .addComponent(jLabel2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        jPanel3Layout.setVerticalGroup(
            jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel3Layout.createSequentialGroup()
                .addComponent(jLabel2, GroupLayout.PREFERRED_SIZE, 21, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel3Layout.createSequentialGroup()
                        .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(jPanel2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                        .addGap(23, 23, 23))
                    .addGroup(jPanel3Layout.createSequentialGroup()
                        .addGap(63, 63, 63)
                        .addComponent(jButton1)
                        .addGap(25, 25, 25)
                        .addComponent(jButton2)
                        .addGap(27, 27, 27)
                        .addComponent(jButton3)
                        .addGap(27, 27, 27)
                        .addComponent(jButton4)
                        .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))))
        );

        getContentPane().add(jPanel3);

        pack();
    }

    /**
     * Shows "Falta receber" when salvarBD refuses because an amount is still due. Any exception
     * from saving is shown as a message.
     */
    private void bLancamentoActionPerformed(java.awt.event.ActionEvent evt) {
        try {
            if(!salvarBD()){
                JOptionPane.showMessageDialog(this, "Falta receber");
            }
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, e.getMessage());
        }
    }

    private void txBrutoActionPerformed(java.awt.event.ActionEvent evt) {

    }

    /**
     * Enter on the button saves too, but a refusal because an amount is still due produces no
     * message here.
     */
    private void bLancamentoKeyPressed(java.awt.event.KeyEvent evt) {                                       
        if (evt.getKeyCode() == '\n') {
            try {
                salvarBD();
            } catch (Exception e) {
                JOptionPane.showMessageDialog(this, e.getMessage());
            }
        }
    }

    private void txBrutoKeyPressed(java.awt.event.KeyEvent evt) {

    }

    /**
     * Shows the bare number with a comma decimal, passed through tirarCifrao, and selects it for
     * overwriting.
     */
    private void txBrutoFocusGained(FocusEvent evt) {
        txBruto.setText(FabioUtil.tirarCifrao(txBruto.getText()).replace(".", ","));
        txBruto.selectAll();
    }

    private void txBrutoFocusLost(FocusEvent evt) {

    }

    private void txDescontoFocusGained(FocusEvent evt) {
        txDesconto.setText(FabioUtil.tirarCifrao(txDesconto.getText()).replace(".", ","));
        txDesconto.selectAll();
    }

    /**
     * Applies the discount entered. Invalid text, or a value above liquidoOS, becomes zero. For
     * example, with liquidoOS 300 and orders worth 200, "50,00" gives net 250 and amount due 450.
     * atualizarResumo then recomputes what is left against payments already made.
     */
    private void txDescontoFocusLost(FocusEvent evt) {
        // Handle empty or invalid input
        BigDecimal desc = BigDecimal.ZERO;
        try {
            // The comma is turned into a dot because BigDecimal parsing only accepts a dot as the
            // decimal separator.
            desc = new BigDecimal(txDesconto.getText().replace(",", "."));
            if (desc.compareTo(liquidoOS) == 1) {
                desc = BigDecimal.ZERO;
            }
        } catch (Exception e) {
            // If parsing fails, keep desc as ZERO
        }
        txDesconto.setValue(desc);
        // Subtract the discount from liquidoOS to get the new value
        txValorLiq.setValue(liquidoOS.subtract(desc));
        // Add the new value to valorTotalPedidos to get the final total
        valorTotalAReceber = valorTotalPedidos.add(liquidoOS.subtract(desc));
        txBruto.setValue(valorTotalPedidos.add(liquidoOS.subtract(desc)));
        atualizarResumo();
    }

    private void txDescontoActionPerformed(java.awt.event.ActionEvent evt) {

    }

    /**
     * Moving focus to the save button on Enter triggers the focus-lost handler first, so the
     * discount is applied before a save can start.
     */
    private void txDescontoKeyPressed(java.awt.event.KeyEvent evt) {                                      
        if (evt.getKeyCode() == '\n') {
            bLancamento.requestFocus();
        }
    }

    private void txValorLiqFocusGained(FocusEvent evt) {

    }

    private void txValorLiqFocusLost(FocusEvent evt) {

    }

    private void txValorLiqActionPerformed(ActionEvent evt) {

    }

    private void txValorLiqKeyPressed(KeyEvent evt) {

    }

    private void txValorPedidoVFocusGained(FocusEvent evt) {

    }

    private void txValorPedidoVFocusLost(FocusEvent evt) {

    }

    private void txValorPedidoVActionPerformed(ActionEvent evt) {

    }

    private void txValorPedidoVKeyPressed(KeyEvent evt) {

    }


    private void cDinheiroFocusGained(FocusEvent evt) {

    }

    private void cDinheiroFocusLost(FocusEvent evt) {

    }

    private void cDinheiroActionPerformed(ActionEvent evt) {

    }

    private void cDinheiroKeyPressed(KeyEvent evt) {
    }

    private void fReceberFocusGained(FocusEvent evt) {
    }

    private void fReceberFocusLost(FocusEvent evt) {
    }

    private void fReceberActionPerformed(ActionEvent evt) {
    }

    private void fReceberKeyPressed(KeyEvent evt) {
    }

    private void fTrocoFocusGained(FocusEvent evt) {
    }

    private void fTrocoFocusLost(FocusEvent evt) {
    }

    private void fTrocoActionPerformed(ActionEvent evt) {
    }

    private void fTrocoKeyPressed(KeyEvent evt) {
    }

    private void cCartaoFocusGained(FocusEvent evt) {
    }

    private void cCartaoFocusLost(FocusEvent evt) {
    }

    private void cCartaoActionPerformed(ActionEvent evt) {
    }

    private void cCartaoKeyPressed(KeyEvent evt) {
    }

    private void cBancoFocusGained(FocusEvent evt) {
    }

    private void cBancoFocusLost(FocusEvent evt) {
    }

    private void cBancoActionPerformed(ActionEvent evt) {
    }

    private void cBancoKeyPressed(KeyEvent evt) {
    }

    private void cPospagoFocusGained(FocusEvent evt) {
    }

    private void cPospagoFocusLost(FocusEvent evt) {
    }

    private void cPospagoActionPerformed(ActionEvent evt) {
    }

    private void cPospagoKeyPressed(KeyEvent evt) {
    }

    /**
     * The four payment buttons each open the matching dialog method.
     */
    private void jButton1ActionPerformed(ActionEvent evt) {
        pagamentoDinheiro();
    }

    private void jButton2ActionPerformed(ActionEvent evt) {
        pagamentoCartao();
    }
    
    private void jButton3ActionPerformed(ActionEvent evt) {
        pagamentoBanco();
    }
        
    private void jButton4ActionPerformed(ActionEvent evt) {
        pagarViaPospago();
    }

    /**
     * Appends the cash rows (option 1), using pgDinheiroReal. Each order with a nonzero weight
     * gets pgDinheiroReal × weight, and the OS gets the rest. For example, 100 with one order at
     * weight 0.4 gives 40 to the order and 60 to the OS. The OS payment block always records the
     * full amount.
     */
    private String pagamentoDinheiro(String sql){
        if (pgDinheiroReal.compareTo(BigDecimal.ZERO) == 1) {
            if(!listaPedidos.isEmpty()){ 
                BigDecimal valorPedidoTotalDinheiro = BigDecimal.ZERO;
                for (PedidoOSObjeto pedido : listaPedidos) {
                    // Orders with a zero weight get no row and no MP entry, unlike the other
                    // methods, which write a row for every order.
                    if (pedido.getPesoReferenteAoValorTotalOS().compareTo(BigDecimal.ZERO) != 0) {
                        BigDecimal valorPedidoEmDinheiro = pgDinheiroReal.multiply(pedido.getPesoReferenteAoValorTotalOS());
                        valorPedidoTotalDinheiro = valorPedidoTotalDinheiro.add(valorPedidoEmDinheiro);
                        sql += "insert into tbl_fluxocx (id_opcaopg,valor,id_funcionario,id_pedido) values (1," + valorPedidoEmDinheiro + "," + SessaoAplicacao.idFuncionario + "," + pedido.getId() + ");";
                        controleSQL++;  
                        mpPedido("01", valorPedidoEmDinheiro, pedido);               
                    }
                }
                BigDecimal valorOSDinheiro = pgDinheiroReal.subtract(valorPedidoTotalDinheiro);
                sql += "insert into tbl_fluxocx (id_opcaopg,valor,id_funcionario,id_OS) values (1," + valorOSDinheiro + "," + SessaoAplicacao.idFuncionario + "," + idOS + ");";
                controleSQL++;        
            } else {
                sql += "insert into tbl_fluxocx (id_opcaopg,valor,id_funcionario,id_OS) values (1," + pgDinheiroReal + "," + SessaoAplicacao.idFuncionario + "," + idOS + ");";
                controleSQL++;
            }
            mp("01", pgDinheiroReal, pgto);
        }
        return sql;
    }

    /**
     * Appends rows for each stored cheque (option 9). Every order gets cheque × weight in both the
     * cash-flow and cheque tables, and the OS gets the remainder. The due date is written using
     * the Date's toString text. The OS payment block receives each full cheque under code "02".
     */
    private String pagamentoBanco(String sql, BigDecimal Banco) {
        if (Banco.compareTo(BigDecimal.ZERO) == 1) {
            for (int i = 0; i < controleBanco; i++) {                
                if (!listaPedidos.isEmpty()) {              
                BigDecimal valorOSCheque = valorCheque[i];
                    for (PedidoOSObjeto pedido : listaPedidos) {                       
                        BigDecimal valorTotalCheques = valorCheque[i];
                        BigDecimal valorPedido = valorTotalCheques.multiply(pedido.getPesoReferenteAoValorTotalOS());   
                        valorOSCheque = valorOSCheque.subtract(valorPedido);                                       
                        sql += "insert into tbl_fluxocx (id_opcaopg,valor,id_funcionario,vencimento,id_pedido) values (9,"
                                + valorPedido + "," + SessaoAplicacao.idFuncionario + ",'" + bomPara[i]+ "'," + pedido.getId() + ");";
                        controleSQL++;
                        sql += "insert into tbl_cheque (banco,valor,donocheque,data,id_pedido, id_OS) values ('" + textoSQL(banco[i]) + "',"
                                + valorPedido + ",'" + textoSQL(donoCheque[i]) + "','" + bomPara[i] + "'," + pedido.getId() + "," + idOS +");";
                        controleSQL++;
                        mpPedido("02", valorPedido, pedido);
                    }
                    sql += "insert into tbl_fluxocx (id_opcaopg,valor,id_OS,id_funcionario,vencimento) values (9," + valorOSCheque + ","+idOS+"," + SessaoAplicacao.idFuncionario + ",'" + bomPara[i] + "');";
                    controleSQL++;
                        
                    // Re-expresses the OS remainder as a fraction of the cheque, rounded to 7
                    // significant digits (DECIMAL32), then multiplies back. For example, a cheque
                    // of 200 with one order at 0.25 leaves 150, the fraction is 0.75, and 150 is
                    // written.
                    BigDecimal pesoOSValor = valorOSCheque.divide(valorCheque[i], MathContext.DECIMAL32);
                    sql += "insert into tbl_cheque (banco,valor,donocheque,data,id_OS) values ('" + textoSQL(banco[i]) + "'," + pesoOSValor.multiply(valorCheque[i]) + ",'" + textoSQL(donoCheque[i]) + "','" + bomPara[i] + "'," + idOS + ");";
                    controleSQL++;
                } else {                
                    sql += "insert into tbl_fluxocx (id_opcaopg,valor,id_OS,id_funcionario,vencimento) values (9," + valorCheque[i] + ","+idOS+"," + SessaoAplicacao.idFuncionario + ",'" + bomPara[i] + "');";
                    controleSQL++;
                    sql += "insert into tbl_cheque (banco,valor,donocheque,data,id_OS) values ('" + textoSQL(banco[i]) + "',"+valorCheque[i]+",'" + textoSQL(donoCheque[i]) + "','" + bomPara[i] + "'," + idOS + ");";   
                    controleSQL++;
                }  
                mp("02", valorCheque[i], pgto);
            }
        }
        return sql;
    }
    
    /**
     * Appends rows for each card entry (option 2). Every order gets card value × weight in the
     * cash flow, plus gross × weight and net × weight in the card flow. The OS gets the rest.
     * Entry i of listCartaoXML and listCartao must describe the same card.
     */
    private String pagamentoCartao(String sql, BigDecimal Cartao) {
        if (Cartao.compareTo(BigDecimal.ZERO) == 1) {
            for (int i = 0; i < listCartaoXML.size(); i++) { 
                if (!listaPedidos.isEmpty()) {              
                BigDecimal valorOSCartao = listCartaoXML.get(i).getValorCartao();
                    for (PedidoOSObjeto pedido : listaPedidos) {                       
                        BigDecimal valorTotalBanco = listCartaoXML.get(i).getValorCartao();
                        BigDecimal valorPedidoCartao = valorTotalBanco.multiply(pedido.getPesoReferenteAoValorTotalOS());   
                        valorOSCartao = valorOSCartao.subtract(valorPedidoCartao);                                       
                        sql += "insert into tbl_fluxocx (id_opcaopg,valor,id_funcionario,texto,id_cartaocredito,vencimento,id_pedido) values (2," + valorPedidoCartao + "," + 
                                SessaoAplicacao.idFuncionario + ",'" + textoSQL(listCartaoXML.get(i).getObserCartao())+ "'," + 
                                listCartaoXML.get(i).getIdGrupocartao() + ",'" + listCartaoXML.get(i).getDataVendCartao() + "'," + 
                                pedido.getId() + ");";                        
                        controleSQL++;                        
                        // Adds the order's card share to its own payment block, with the code
                        // chosen by cartaoPedido.
                        cartaoPedido(valorPedidoCartao, listCartaoXML.get(i).getIdGrupocartao(), pedido);                                           
                        sql += "insert into tbl_fluxocartao (valor,id_grupocartao,taxa,valorliquido,forma,lancamento,vencimento,ok,texto,id_OS,id_pedido) "
                                + "values ("+listCartao.get(i).getValorBruto().multiply(pedido.getPesoReferenteAoValorTotalOS())+","
                                    +listCartao.get(i).getMaquina()+","
                                    +listCartao.get(i).getTaxa()+","
                                    +listCartao.get(i).getValorLiquido().multiply(pedido.getPesoReferenteAoValorTotalOS())+","
                                    +"'"+textoSQL(listCartao.get(i).getFormaPagamento())+"',"
                                    +"now(),"
                                    +"'"+listCartao.get(i).getDataVencimento()+"',"
                                    +"0,"
                                    +"'"+textoSQL(listCartao.get(i).getObs())+"',"
                                    +idOS+","
                                    +pedido.getId()+""
                                + ");";
                        controleSQL++;
                    }           
                    sql += "insert into tbl_fluxocx (id_opcaopg,valor,id_OS,id_funcionario,texto,id_cartaocredito,vencimento) values (2," 
                            + valorOSCartao + "," + idOS + "," + SessaoAplicacao.idFuncionario + ",'" + textoSQL(listCartaoXML.get(i).getObserCartao()) + "'," + 
                                    listCartaoXML.get(i).getIdGrupocartao() + ",'" + listCartaoXML.get(i).getDataVendCartao() + "');";
                    controleSQL++;
                    
                    // Both fractions divide the OS remainder by the gross value. For example,
                    // value 100, gross 100, net 97 and an order at 0.3 give the order 30 gross and
                    // 29.1 net. The remainder 70 gives a fraction of 0.7, so the OS row gets 70
                    // gross and 67.9 net.
                    BigDecimal pesoOSValorBruto = valorOSCartao.divide(listCartao.get(i).getValorBruto(), MathContext.DECIMAL32);
                    BigDecimal pesoOSValorLiquido = valorOSCartao.divide(listCartao.get(i).getValorBruto(), MathContext.DECIMAL32);
                    
                    sql += "insert into tbl_fluxocartao (valor,id_grupocartao,taxa,valorliquido,forma,lancamento,vencimento,ok,texto,id_OS) "
                        + "values ("+(pesoOSValorBruto.multiply(
                                listCartao.get(i).getValorBruto()))+","
                            +listCartao.get(i).getMaquina()+","
                            +listCartao.get(i).getTaxa()+","
                            +pesoOSValorLiquido.multiply(
                                    listCartao.get(i).getValorLiquido())+","
                            +"'"+textoSQL(listCartao.get(i).getFormaPagamento())+"',"
                            +"now(),"
                            +"'"+listCartao.get(i).getDataVencimento()+"',"
                            +"0,"
                            +"'"+textoSQL(listCartao.get(i).getObs())+"',"
                            +idOS+""
                        + ");";
                    controleSQL++;

                } else {                
                    sql += "insert into tbl_fluxocx (id_opcaopg,valor,id_OS,id_funcionario,texto,id_cartaocredito,vencimento) values (2,"
                            + listCartaoXML.get(i).getValorCartao() + "," + idOS + ","
                            + SessaoAplicacao.idFuncionario + ",'" + textoSQL(listCartaoXML.get(i).getObserCartao()) + "'," + 
                            listCartaoXML.get(i).getIdGrupocartao() + ",'" + listCartaoXML.get(i).getDataVendCartao() + "');";
                    controleSQL++;
                    sql += "insert into tbl_fluxocartao (valor,id_grupocartao,taxa,valorliquido,forma,lancamento,vencimento,ok,texto,id_OS) "
                        + "values ("+listCartao.get(i).getValorBruto()+","
                            +listCartao.get(i).getMaquina()+","
                            +listCartao.get(i).getTaxa()+","
                            +listCartao.get(i).getValorLiquido()+","
                            +"'"+textoSQL(listCartao.get(i).getFormaPagamento())+"',"
                            +"now(),"
                            +"'"+listCartao.get(i).getDataVencimento()+"',"
                            +"0,"
                            +"'"+textoSQL(listCartao.get(i).getObs())+"',"
                            +idOS+""
                        + ");";
                    controleSQL++;
                }                 
                // The OS payment block gets the full card value once per entry, after the order
                // split.
                cartao(listCartaoXML.get(i).getValorCartao(), listCartaoXML.get(i).getIdGrupocartao());
            }
        }
        return sql;
    }
    
    /**
     * For a PF client only: splits pgPospago by order weight (option 12, code "05") and gives the
     * OS the rest. It then raises the client's used credit by the full post-paid amount and
     * inserts one duplicate per stored instalment. An absent PF id appends nothing.
     */
    private String pagamentoPospagoPF(String sql) throws Exception {
        if (idClientePF != null && !"".equals(idClientePF)) {
        
            if(!listaPedidos.isEmpty()){
                BigDecimal valorOSPospago = pgPospago;
                for (PedidoOSObjeto pedido : listaPedidos) {
                    BigDecimal valorPedidopospago = pgPospago.multiply(pedido.getPesoReferenteAoValorTotalOS());  
                    valorOSPospago = valorOSPospago.subtract(valorPedidopospago);      
                    sql += "insert into tbl_fluxocx (id_opcaopg,valor, id_funcionario,id_cliente,id_pedido) values (12,"
                            + valorPedidopospago + "," + SessaoAplicacao.idFuncionario + "," + idClientePF + "," + pedido.getId() + ");";
                    controleSQL++;    
                    mpPedido("05", valorPedidopospago, pedido);
                }
                sql += "insert into tbl_fluxocx (id_opcaopg,valor,id_OS,id_funcionario,id_cliente) values (12,"
                        + valorOSPospago + "," + idOS + "," + SessaoAplicacao.idFuncionario + "," + idClientePF + ");";
                controleSQL++;       
            } else {
                sql += "insert into tbl_fluxocx (id_opcaopg,valor, id_OS,id_funcionario,id_cliente) values (12," 
                        + pgPospago + "," + idOS + "," + SessaoAplicacao.idFuncionario + "," + idClientePF + ");";
                controleSQL++;    
            }
            mp("05", pgPospago, pgto);            
            // Raising credito lowers the free credit that pagarViaPospago computes next time as
            // limit minus credito.
            sql += "update tbl_clientepf set credito = credito+" + pgPospago + " where id_clientepf = " + idClientePF + ";";
            controleSQL++;
            for (int i = 0; i < listDup.size(); i++) {
                // Each instalment gets its own printable XML. xmlDuplicataSQL escapes it so that
                // only the sequence expression stays live SQL inside the quoted literal.
                String xmlDup = duplicataXML("" + listDup.get(i).getValor(), "Ref. Pedido N." + idOS + "\n" + listDup.get(i).getObs(), listDup.get(i).getParcela(), listDup.get(i).getVencimento());
                sql += "insert into tbl_duplicata (id_clientepf,status,vencimento,valor,obs,multa,id_OS,parcela, xml)"
                        + "values (" + idClientePF + ",1,'" + listDup.get(i).getVencimento() + "'," + listDup.get(i).getValor() + ",'" + textoSQL(listDup.get(i).getObs()) + "',0.00," + idOS + ",'"+ textoSQL(listDup.get(i).getParcela()) +"', '"+xmlDuplicataSQL(xmlDup)+"');";
                controleSQL++;
            }
        }
        return sql;
    }
    
    /**
     * Same as the PF version but for a PJ client and its tables. It appends nothing when no PJ id
     * is set.
     */
    private String pagamentoPospagoPJ(String sql) throws Exception {
        if (idClientePJ != null && !"".equals(idClientePJ)) {
        
            if(!listaPedidos.isEmpty()){
                BigDecimal valorOSPospago = pgPospago;
                for (PedidoOSObjeto pedido : listaPedidos) {
                    BigDecimal valorPedidopospago = pgPospago.multiply(pedido.getPesoReferenteAoValorTotalOS()); 
                    valorOSPospago = valorOSPospago.subtract(valorPedidopospago);     
                    sql += "insert into tbl_fluxocx (id_opcaopg,valor,id_funcionario,id_cliente,id_pedido) values (12,"
                            + valorPedidopospago + "," + SessaoAplicacao.idFuncionario + "," + idClientePJ + "," + pedido.getId() + ");";
                    controleSQL++;    
                    mpPedido("05", valorPedidopospago, pedido);
                }
                sql += "insert into tbl_fluxocx (id_opcaopg,valor,id_OS,id_funcionario,id_cliente) values (12,"
                        + valorOSPospago + "," + idOS + "," + SessaoAplicacao.idFuncionario + "," + idClientePJ + ");";
                controleSQL++;       
            } else {
                sql += "insert into tbl_fluxocx (id_opcaopg,valor,id_OS,id_funcionario,id_cliente) values (12,"
                        + pgPospago + "," + idOS + "," + SessaoAplicacao.idFuncionario + "," + idClientePJ + ");";
                controleSQL++;    
            }
            mp("05", pgPospago, pgto);  
            sql += "update tbl_clientepj set credito = credito+" + pgPospago + " where id_clientepj = " + idClientePJ + ";";
            controleSQL++;
            for (int i = 0; i < listDup.size(); i++) {
                String xmlDup = duplicataXML("" + listDup.get(i).getValor(), "Ref. Pedido N." + idOS + "\n" + listDup.get(i).getObs(), listDup.get(i).getParcela(), listDup.get(i).getVencimento());
                sql += "insert into tbl_duplicata (id_clientepj,status,vencimento,valor,obs,multa,id_OS,parcela,xml)"
                        + "values (" + idClientePJ + ",1,'" + listDup.get(i).getVencimento() + "'," + listDup.get(i).getValor() + ",'" + textoSQL(listDup.get(i).getObs()) + "',0.00," + idOS + ",'"+ textoSQL(listDup.get(i).getParcela()) +"','"+xmlDuplicataSQL(xmlDup)+"');";
                controleSQL++;
            }
        }
        return sql;
    }
    
    /**
     * Runs only when the post-paid field is positive. Both client types are tried, but
     * carregarCliente sets at most one id, so at most one appends rows. The amounts come from
     * pgPospago, not from the value passed in.
     */
    private String pagamentoPospago(String sql, BigDecimal Pospago) throws Exception {
        if (Pospago.compareTo(BigDecimal.ZERO) == 1) {
            sql = pagamentoPospagoPF(sql);
            sql = pagamentoPospagoPJ(sql);
        }
        return sql;
    }
    
    
    
    /**
     * Saves the settlement. It refuses (returns false) while anything is left to receive. Order
     * matters: weights first, then the payment builders fill both the SQL and each order's MP
     * entries, then the order XML, then the OS update. The batch runs as one call, and the
     * printing and closing follow.
     */
    private boolean salvarBD() throws Exception {
        controleSQL = 0;
        String sql = "";

        BigDecimal trocoX = (BigDecimal) fReceber.getValue();
        // Any positive remainder blocks saving. Overpayment is allowed because it has already been
        // turned into change.
        if (trocoX.compareTo(BigDecimal.ZERO) == 1) {
            return false;
        }
        
        pgto = new Pgto();
        BigDecimal valorBruto = (BigDecimal) txBruto.getValue();
        BigDecimal banco = (BigDecimal) cBanco.getValue();
        BigDecimal cartao = (BigDecimal) cCartao.getValue();
        BigDecimal pospago = (BigDecimal) cPospago.getValue();

        // Calculando os pesos dos pedidos em relacao ao valor total do pagamento
        if(valorTotalPedidos.compareTo(BigDecimal.ZERO) == 1){
            for (PedidoOSObjeto pedido : listaPedidos) {
                // Weight = order value ÷ discounted gross, with 7 significant digits. For example,
                // an order of 90 in a total of 450 gets 0.2. The remainder after all orders is
                // what the OS rows receive.
                pedido.setPesoReferenteAoValorTotalOS(pedido.getValor().divide(valorBruto, MathContext.DECIMAL32));
            }
        }

        // PAGAMENTO DINHEIRO
        sql = pagamentoDinheiro(sql);

        // PAGAMENTO BANCO (cheque)
        sql = pagamentoBanco(sql, banco);

        // PAGAMENTO CARTAO (credito/debito)
        sql = pagamentoCartao(sql, cartao);

        // PAGAMENTO POSPAGO
        sql = pagamentoPospago(sql, pospago);
        
        // INSERINDO UPDATE DO PEDIDO
        if (!listaPedidos.isEmpty()) {                       
            for (PedidoOSObjeto pedido : listaPedidos) {
                // Gerar o XML para este pedido 
                String xmlPedido = criarXMLPedido(pedido);
                // Atualizar o pedido com o XML gerado
                sql = os.salvarPedido(sql, xmlPedido, pedido.getId());
            }
        }

        // The OS receives the discount, net value, the cash actually kept and the other three
        // method totals, and appends its own statements to the batch.
        sql = os.salvarOS(sql, (BigDecimal) txDesconto.getValue(), (BigDecimal) txValorLiq.getValue(), pgDinheiroReal, (BigDecimal) cCartao.getValue(), (BigDecimal) cBanco.getValue(), (BigDecimal) cPospago.getValue(), (BigDecimal) txBruto.getValue());

        // Verificar e imprimir duplicatas se existirem
        try (ConexaoBD cx = new ConexaoBD()) {
            // The duplicate lookup is appended last, so after the batch runs, cx.rs holds the
            // duplicates just inserted for this OS.
            sql += "select * from tbl_duplicata where id_OS = " + idOS + ";";
            controleSQL++;
            cx.codSQLMulti(sql, controleSQL);
            while (cx.rs.next()) {
                // Printing is skipped whenever the first character of the printer parameter is
                // "3". The same check guards the coupons below.
                if (!ParametrosImpressora.getParametro2().substring(0, 1).equals("3")) {
                   new ImprimindoDuplicata(this, cx.rs.getString("xml"), "Duplicata N." + cx.rs.getString("id_duplicata") + "   Parcela: " + cx.rs.getString("parcela"), false);
                }
            }
        } catch (Exception e) {
            // Any database or printing failure is rethrown with only its message, and the window
            // stays open.
            throw new Exception(e.getMessage());
        }
       
        // Imprimir cupons dos pedidos
        for (PedidoOSObjeto pedido : listaPedidos) {                        
            if (!ParametrosImpressora.getParametro2().substring(0, 1).equals("3")) {
                if (ParametrosImpressora.isRapida1()) {
                    // Both print paths open the cash drawer after printing. The first path gets no
                    // parent window and no title.
                    new ImprimindoCupom(pedido.getXml(), 1) {
                        @Override
                        public void aposImpressao() {
                            Gaveta.abrirGaveta();
                        }
                    };
                } else {
                    new ImprimindoCupom(this, pedido.getXml(), "CUPOM NÃO FISCAL N." + pedido.getId(), 1) {
                        @Override
                        public void aposImpressao() {
                            Gaveta.abrirGaveta();
                        }
                    };
                }
            }
        }

        // Closing happens before the confirmation, so the caller is re-enabled behind the message.
        fechar();
        JOptionPane.showMessageDialog(this, "Registro efetuado");
        return true;
    }

    /**
     * Adds a card entry to the OS payment block, but only if some card amount was recorded. Groups
     * in the list get code "04" and every other group gets "03". For example, "14" gives "04" and
     * "2" gives "03".
     */
    private void cartao(BigDecimal valor, String grupocartao) {
        if (pgDebito.compareTo(BigDecimal.ZERO) == 1) {
            if (grupocartao.equals("1")
                    || grupocartao.equals("14")
                    || grupocartao.equals("27")
                    || grupocartao.equals("40")
                    || grupocartao.equals("53")
                    || grupocartao.equals("66")
                    || grupocartao.equals("79")
                    || grupocartao.equals("92")
                    || grupocartao.equals("105")
                    || grupocartao.equals("118")
                    || grupocartao.equals("131")
                    || grupocartao.equals("144")
                    || grupocartao.equals("157")
                    || grupocartao.equals("170")
                    || grupocartao.equals("183")
                    || grupocartao.equals("196")
                    || grupocartao.equals("209")
                    || grupocartao.equals("222")
                    || grupocartao.equals("235")) {
                mp("04", valor, pgto);
            } else {
                mp("03", valor, pgto);
            }
        }
    }
    
    /**
     * Same code choice as cartao but applied to an order's payment block. It also requires a
     * positive card total.
     */
    private void cartaoPedido(BigDecimal valor, String grupocartao, PedidoOSObjeto pedido) {
        if (pgDebito.compareTo(BigDecimal.ZERO) == 1) {
            if (grupocartao.equals("1")
                    || grupocartao.equals("14")
                    || grupocartao.equals("27")
                    || grupocartao.equals("40")
                    || grupocartao.equals("53")
                    || grupocartao.equals("66")
                    || grupocartao.equals("79")
                    || grupocartao.equals("92")
                    || grupocartao.equals("105")
                    || grupocartao.equals("118")
                    || grupocartao.equals("131")
                    || grupocartao.equals("144")
                    || grupocartao.equals("157")
                    || grupocartao.equals("170")
                    || grupocartao.equals("183")
                    || grupocartao.equals("196")
                    || grupocartao.equals("209")
                    || grupocartao.equals("222")
                    || grupocartao.equals("235")) {
                mpPedido("04", valor, pedido);
            } else {
                mpPedido("03", valor, pedido);
            }
        }
    }

    /**
     * Turns any value into SQL literal text by doubling single quotes: it's becomes it''s. A null
     * becomes the text "null".
     */
    private static String textoSQL(Object valor) {
        return String.valueOf(valor).replace("'", "''");
    }

    /**
     * Escapes the whole XML, then restores the sequence marker unescaped. Inside the quoted
     * literal, the marker closes the string, concatenates currval of the duplicate sequence, and
     * reopens the string, so the stored XML carries the sequence's value when the statement runs.
     */
    private static String xmlDuplicataSQL(String xml) {
        String numero = "'||currval('tbl_duplicata_id_duplicata_seq')||'";
        return textoSQL(xml).replace(textoSQL(numero), numero);
    }

    /**
     * Builds the printable duplicate XML. It looks up the client's address by the CPF/CNPJ, fills
     * the recipient, and puts the amount (also passed through Extenso.interpret), due date, note
     * and instalment into a Dup. The number fields hold the sequence marker that xmlDuplicataSQL
     * later keeps live. On failure it shows the message and rethrows.
     */
    public String duplicataXML(String valor, String obs, String parcela, Date vencimento) throws Exception {
        try (ConexaoBD cx = new ConexaoBD()) {
            String Xcep = null;
            String Xcomp = null;
            String Xbairro = null;
            String Xcidade = null;
            String Xnumero = null;
            String Xendereco = null;
            String Xcpf = null;
            String Xnome = null;
            String Xuf = null;
            
            // An 11-character document selects the PF table; any other length selects the PJ
            // table. When no row matches, the address fields stay null in the XML.
            if (cpfcnpj.length() == 11) {
                cx.codSQLExepion("select * from tbl_clientepf where cpf = '" + textoSQL(cpfcnpj) + "'");
                if (cx.rs.next()) {
                    Xnome = cx.rs.getString("nome");
                    Xuf = cx.rs.getString("uf");
                    Xcpf = cx.rs.getString("cpf");
                    Xendereco = cx.rs.getString("logadouro");
                    Xnumero = cx.rs.getString("numero");
                    Xcomp = cx.rs.getString("complemento");
                    Xcidade = cx.rs.getString("cidade");
                    Xbairro = cx.rs.getString("bairro");
                    Xcep = cx.rs.getString("cep");
                }
            } else {
                cx.codSQLExepion("select * from tbl_clientepj where cnpj = '" + textoSQL(cpfcnpj) + "'");
                if (cx.rs.next()) {
                    Xnome = cx.rs.getString("rsocial");
                    Xuf = cx.rs.getString("uf");
                    Xcpf = cx.rs.getString("cnpj");
                    Xendereco = cx.rs.getString("logadouro");
                    Xnumero = cx.rs.getString("numero");
                    Xcomp = cx.rs.getString("complemento");
                    Xcidade = cx.rs.getString("cidade");
                    Xbairro = cx.rs.getString("bairro");
                    Xcep = cx.rs.getString("cep");
                }
            }
            Comprovante comprovante = new Comprovante();
            comprovante.setDatahora(formata.format(new Date()));
            // Uses the raw machine number here, without the three-digit padding used on the
            // coupons.
            comprovante.setCaixa("" + ArquivoConfiguracao.getMaquina());
            comprovante.setFuncionario(SessaoAplicacao.nomeFuncionario);
            
            impressao.compxml.Dest dest = new impressao.compxml.Dest();
            comprovante.addDest(dest);

            dest.setCpf(cpfcnpj);
            dest.setNome(Xnome);
            dest.setNumero(Xnumero);
            dest.setLogadouro(Xendereco);
            dest.setBairro(Xbairro);
            dest.setCidade(Xcidade);
            dest.setComplemento(Xcomp);
            dest.setCep(Xcep);
            dest.setUf(Xuf);

            Extenso e = new Extenso();
            Dup dup = new Dup();
            comprovante.addDup(dup);
            // The marker is written verbatim into both number fields and only becomes SQL once
            // embedded by xmlDuplicataSQL.
            comprovante.setNumeroDuplicataRec("'||currval('tbl_duplicata_id_duplicata_seq')||'");
            dup.setValorExtenso(e.interpret(valor));
            dup.setNDuplicata("'||currval('tbl_duplicata_id_duplicata_seq')||'");
            dup.setValor(valor);
            dup.setDataVencimento(Datas.dataView(vencimento));
            dup.setObs(obs);

            dup.setParcela(parcela);
            XStream xStream = new XStream(new StaxDriver());
            String xml = xStream.toXML(comprovante);
            // The declaration is removed to match the coupon XML format before the text is stored.
            xml = xml.replace("<?xml version='1.0' encoding='UTF-8'?>", "");
            return xml;
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, e.getMessage());
            throw new Exception(e.getMessage());
        }

    }

    private JButton bLancamento;
    private JFormattedTextField cBanco;
    private JFormattedTextField cCartao;
    private JFormattedTextField cDinheiro;
    private JFormattedTextField cPospago;
    private JFormattedTextField fReceber;
    private JFormattedTextField fTroco;
    private JButton jButton1;
    private JButton jButton2;
    private JButton jButton3;
    private JButton jButton4;
    private JLabel jLabel1;
    private JLabel jLabel10;
    private JLabel jLabel11;
    private JLabel jLabel12;
    private JLabel jLabel13;
    private JLabel jLabel14;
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
    private JPanel jPanel3;
    private JLabel lblPedidoVinculado;
    private JLabel lblPedidoVinculado1;
    private JFormattedTextField txBruto;
    private JFormattedTextField txDesconto;
    private JFormattedTextField txValorLiq;
    private JFormattedTextField txValorPedidoV;

}
