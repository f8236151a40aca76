package financeiro.extrairnfe.legacy;

import ajuste.email.service.EnviarEmailContadorService;

import norvotor.ui.metodos.Datas;
import norvotor.ui.metodos.ZipHelper;

import com.toedter.calendar.JDateChooser;

import conexao.ConexaoBD;

import core.model.AppContext;
import core.model.JanelaPrincipalContext;
import core.model.TemaAplicacao;

import financeiro.ProdutosNota;

import fiscal.importacao.produto.EntradaXML;
import fiscal.importacao.produto.Produto;
import fiscal.nfe.ImportarXML;
import fiscal.nfe.Retorno;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.border.BevelBorder;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumnModel;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Row;
import org.xml.sax.SAXException;

public class ExportarNFe extends JFrame {

    /**
     * Backing model of tabela. carregarTabela fills it and exportandoParaPasta reads rows back by
     * column index, so both depend on the column order set in initComponents: 0 series, 1 number,
     * 2 document label, 3 date, 4 value, 5 order, 6 main XML, 7 second XML.
     */
    private final DefaultTableModel model;
    /**
     * Day-only format used for the report's period line and the sending notes; the table uses its
     * own format with hours and minutes.
     */
    private final SimpleDateFormat formataSoData;
    /**
     * Product lines for the sheet, rebuilt when exportandoParaPasta starts the first part.
     */
    private ArrayList<ProdutosNota> list;
    /**
     * Per-type counts, reset and recounted by each carregarTabela call and printed by exportar
     * into Relatorio.txt. In order they count NFe authorized, NFe cancelled, NFCe authorized, NFCe
     * cancelled, incoming notes, NFCe voided and NFe voided.
     */
    private int nfeE, nfeC, nfceE, nfceC, nfceEntrada, nfceI, nfeI;

    public ExportarNFe() {
        // Must run first, because every component used below, including tabela and both date
        // choosers, is created there.
        initComponents();
        // Gives the total fields a formatted zero before the first load replaces them.
        txNF.setValue(BigDecimal.ZERO);
        txNFCe.setValue(BigDecimal.ZERO);
        // Clears the placeholder set in initComponents; carregarEmail may then fill it with the
        // last sending note stored in row 1377.
        txMensagem.setText("");
        formataSoData = new SimpleDateFormat("dd/MM/yyyy");
        // The JDateChooser patterns quote the slashes as literals and keep the same day-month-year
        // order as formataSoData.
        dtInicial.setDateFormatString("dd'/'MM'/'yyyy");
        btFinal.setDateFormatString("dd'/'MM'/'yyyy");
        Date agora = new Date();
        // The default range is the whole previous month. The code steps back one month from now,
        // sets the day to that month's last day for the end date, then to its first day for the
        // start date. Run on any day of a month, the range becomes day 1 through the last day (28
        // to 31) of the month before. Calendar.add clamps the day, so the 31st of a month lands
        // inside a shorter previous month.
        Calendar c = Calendar.getInstance();
        c.setTime(agora);
        c.add(Calendar.MONTH, -1);
        c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
        btFinal.setDate(c.getTime());
        c.set(Calendar.DAY_OF_MONTH, c.getActualMinimum(Calendar.DAY_OF_MONTH));
        dtInicial.setDate(c.getTime());
        URL url = getClass().getResource("/imagens/icone da janela.png");
        Image iconeTitulo = Toolkit.getDefaultToolkit().getImage(url);
        setIconImage(iconeTitulo);
        setExtendedState(MAXIMIZED_BOTH);
        // The frame does nothing on close by itself, so this listener is what routes the close
        // button through fechar.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                fechar();
            }
        });
        // Taken after initComponents installs the model and before carregarTabela, which is the
        // first code to use this field.
        model = (DefaultTableModel) tabela.getModel();
        // Runs after initComponents so the theme colors replace the gray backgrounds set there.
        tema();
        carregarEmail();
        carregarTabela();
        //ajustar a tabela
        TableColumnModel column = tabela.getColumnModel();
        // Column 7 holds a second XML per row (a correction letter or an emission XML). Zero
        // minimum, preferred and maximum widths hide it while its data stays in the model for the
        // export.
        column.getColumn(7).setMinWidth(0);
        column.getColumn(7).setPreferredWidth(0);
        column.getColumn(7).setMaxWidth(0);
    }

    /**
     * Paints the two top panels with the highlight color and the table panel with the inner color
     * from TemaAplicacao.
     */
    private void tema() {
        jPanel3.setBackground(TemaAplicacao.corDestaque);
        jPanel4.setBackground(TemaAplicacao.corDestaque);
        jPanel5.setBackground(TemaAplicacao.corInterno);
    }

    /**
     * Loads the mail settings from three inf_versao rows over one connection, creating any missing
     * row with defaults. Row 1376 holds the accountant address in informacao and the subject in
     * obs. Row 1377 holds the body in informacao and the last sending note in obs. Row 1378 holds
     * a date in informacao and the copy address in obs. The update statements elsewhere match
     * these rows by id_versao, so they only take effect once the rows exist.
     */
    private void carregarEmail() {
        ConexaoBD cx = new ConexaoBD();
        cx.codSQL("select * from inf_versao where id_versao = 1376");
        try {
            if (cx.rs.next()) {
                txEmailContador.setText(cx.rs.getString("informacao"));
                txAssuntoEmail.setText(cx.rs.getString("obs"));
            } else {
                txAssuntoEmail.setText("Notas fiscal XML");
                cx.codSQL("insert into inf_versao (informacao, obs,id_versao) values ('','" + txAssuntoEmail.getText() + "',1376)");
            }
        } catch (Exception ex) {
        }
        // Each of the three reads has its own try, so an error on one row still lets the following
        // settings load.
        cx.codSQL("select * from inf_versao where id_versao = 1377");
        try {
            if (cx.rs.next()) {
                txCorpoEmail.setText(cx.rs.getString("informacao"));
                txMensagem.setText(cx.rs.getString("obs"));
            } else {
                // The default body names the company and its CNPJ from Retorno. Quotes in it are
                // doubled because the text goes inside an SQL string literal.
                Retorno retorno = new Retorno();
                txCorpoEmail.setText("Segue em anexo notas, empresa " + retorno.getRazaosocial() + ", CNPJ: " + retorno.getCNPJ());
                cx.codSQL("insert into inf_versao (informacao, obs,id_versao) values ('" + txCorpoEmail.getText().replace("'", "''") + "','',1377)");
            }
        } catch (Exception ex) {
        }
        cx.codSQL("select * from inf_versao where id_versao = 1378");
        try {
            // Row 1378 is created with today's date in informacao. When the row exists, only its
            // obs, the copy address, is shown.
            if (cx.rs.next() == false) {
                cx.codSQL("insert into inf_versao (informacao, obs,id_versao) values ('" + Datas.dataBanco(new Date()) + "','',1378)");
            } else {
                txEmailCopia.setText(cx.rs.getString("obs"));
            }
        } catch (Exception ex) {
        }
        // Closed once, after all three reads and any inserts have used the same connection.
        cx.closeConexao();
    }

    /**
     * Re-enables the main window before disposing this one, then gives it focus back. This is the
     * path taken by the window's close button.
     */
    private void fechar() {
        JanelaPrincipalContext.setEnabled(true);
        dispose();
        JanelaPrincipalContext.requestFocus();
    }

    /**
     * Disposes the window without touching the main window's enabled state or focus, unlike
     * fechar.
     */
    public void fecharExterno() {
        dispose();
    }

    /**
     * Rebuilds the table from seven queries over the chosen range. Each query appends rows tagged
     * in column 2 with a Documento label that exportandoParaPasta later matches literally. Only
     * authorized NFe and authorized NFCe add to the two totals. All queries share one try, so an
     * exception stops the remaining ones, but the counts and totals gathered up to that point are
     * still shown.
     */
    private void carregarTabela() {
        ConexaoBD cx = new ConexaoBD();
        // Removing row 0 once per existing row empties the model. The count is read before the
        // loop because getRowCount shrinks as rows are removed.
        int i = model.getRowCount();
        for (int j = 0; j < i; j++) {
            model.removeRow(0);
        }
        // Fills column 3 with date and time for display; the export never reads this column back.
        SimpleDateFormat formata = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        // Counters restart so that a new search replaces the figures printed in the report instead
        // of adding to them.
        nfeE = 0;
        nfeC = 0;
        nfceE = 0;
        nfceC = 0;
        nfceI = 0;
        nfeI = 0;
        nfceEntrada = 0;
        BigDecimal totalNF = BigDecimal.ZERO;
        BigDecimal totalNFCe = BigDecimal.ZERO;
        // Shared write index for all seven result sets, so each query writes below the previous
        // one. Each row is added empty and then filled cell by cell at this index.
        int linhaServidor = 0;
        try {
            //NF Emitidas
            cx.codSQL("SELECT tbl_nfe.id_nfe, serie, numero, salvo, valornota, xmlenvio, xml AS xmlcartacorrecao "
                    + "FROM tbl_nfe "
                    + "LEFT JOIN tbl_nfeevento ON tbl_nfeevento.id_nfe = tbl_nfe.id_nfe "
                    + "WHERE salvo >= '" + Datas.dataBanco(dtInicial.getDate()) + " 00:00' "
                    + "AND salvo <= '" + Datas.dataBanco(btFinal.getDate()) + " 23:59' "
                    + "AND (tbl_nfe.status = 4 OR tbl_nfe.status = 8) AND tipo <> 7 ORDER BY salvo DESC");
            // This screen lists status 4 or 8 with tipo other than 7 as "NFe Autorizado". Status 4
            // with tipo 7 is listed as inutilização and status 5 as cancelled. The LEFT JOIN gives
            // one row per event, so only the first row of each note is kept.
            Set<String> nfeListadas = new HashSet<>();
            while (cx.rs.next()) {
                if (!nfeListadas.add(cx.rs.getString("id_nfe"))) {
                    continue;
                }
                nfeE++;
                Object[] obj = {};
                model.addRow(obj);
                model.setValueAt(cx.rs.getString("serie"), linhaServidor, 0);
                model.setValueAt(cx.rs.getString("numero"), linhaServidor, 1);
                model.setValueAt("NFe Autorizado", linhaServidor, 2);
                model.setValueAt(formata.format(cx.rs.getTimestamp("salvo")), linhaServidor, 3);
                model.setValueAt(cx.rs.getBigDecimal("valornota"), linhaServidor, 4);
                model.setValueAt("", linhaServidor, 5);
                // Column 6 gets the sent XML and column 7 the event XML from the join; the export
                // writes column 7 as a correction letter when it is non-empty.
                model.setValueAt(cx.rs.getString("xmlenvio"), linhaServidor, 6);
                model.setValueAt(cx.rs.getString("xmlcartacorrecao"), linhaServidor, 7);
                // The value is summed from the result set, and only for notes that passed the
                // duplicate check above.
                totalNF = totalNF.add(cx.rs.getBigDecimal("valornota"));
                linhaServidor++;
            }
            //NF inutilizadas emitidas
            cx.codSQL("select * from tbl_nfe where salvo >= '" + Datas.dataBanco(dtInicial.getDate()) + " 00:00' and salvo <= '" + Datas.dataBanco(btFinal.getDate()) + " 23:59' and status = 4 and tipo = 7 order by salvo desc");
            // Voided NFe rows leave the value and order columns empty and do not set column 7.
            while (cx.rs.next()) {
                nfeI++;
                Object[] obj = {};
                model.addRow(obj);
                model.setValueAt(cx.rs.getString("serie"), linhaServidor, 0);
                model.setValueAt(cx.rs.getString("numero"), linhaServidor, 1);
                model.setValueAt("NFe Inutilização", linhaServidor, 2);
                model.setValueAt(formata.format(cx.rs.getTimestamp("salvo")), linhaServidor, 3);
                model.setValueAt("", linhaServidor, 4);
                model.setValueAt("", linhaServidor, 5);
                model.setValueAt(cx.rs.getString("xmlenvio"), linhaServidor, 6);
                linhaServidor++;
            }
            //NF Canceladas
            cx.codSQL("SELECT salvo, xmlenvio, valornota, nfe, numero, tbl_nfe.id_nfe, xml "
                    + "FROM tbl_nfe LEFT JOIN tbl_nfeevento ON tbl_nfeevento.id_nfe = tbl_nfe.id_nfe "
                    + "WHERE salvo >= '" + Datas.dataBanco(dtInicial.getDate()) + " 00:00' "
                    + "AND salvo <= '" + Datas.dataBanco(btFinal.getDate()) + " 23:59' "
                    + "AND  tbl_nfe.status = 5 ORDER BY seguencia DESC");
            // Cancelled NFe swap the XML columns: column 6 takes the event XML and column 7 the
            // sent XML, matching the cancellation and emission files written by the second export
            // pass. Column 0 is left unset, so these file names get no series prefix.
            while (cx.rs.next()) {
                nfeC++;
                Object[] obj = {};
                model.addRow(obj);
                model.setValueAt(cx.rs.getString("numero"), linhaServidor, 1);
                model.setValueAt("NFe Cancelada", linhaServidor, 2);
                model.setValueAt(formata.format(cx.rs.getTimestamp("salvo")), linhaServidor, 3);
                model.setValueAt(cx.rs.getBigDecimal("valornota"), linhaServidor, 4);
                model.setValueAt("", linhaServidor, 5);
                model.setValueAt(cx.rs.getString("xml"), linhaServidor, 6);
                model.setValueAt(cx.rs.getString("xmlenvio"), linhaServidor, 7);
                linhaServidor++;
            }
            //NFCe inutilizadas
            cx.codSQL("select * from tbl_consultapedido where salvo >= '" + Datas.dataBanco(dtInicial.getDate()) + " 00:00' and salvo <= '" + Datas.dataBanco(btFinal.getDate()) + " 23:59' and status = 5 order by salvo desc");
            // The tbl_consultapedido rows are NFCe. This screen lists status 5 as voided, 1 as
            // authorized and 0 as cancelled. Their series cell is set empty and their number comes
            // from nota.
            while (cx.rs.next()) {
                nfceI++;
                Object[] obj = {};
                model.addRow(obj);
                model.setValueAt("", linhaServidor, 0);
                model.setValueAt(cx.rs.getString("nota"), linhaServidor, 1);
                model.setValueAt("NFCe Inutilizado", linhaServidor, 2);
                model.setValueAt(formata.format(cx.rs.getTimestamp("salvo")), linhaServidor, 3);
                // Column 4 stays unset for voided NFCe, so no value is shown or summed for them.
                model.setValueAt("", linhaServidor, 5);
                model.setValueAt(cx.rs.getString("arquivo"), linhaServidor, 6);
                linhaServidor++;
            }
            //NFCe emitidas
            cx.codSQL("select * from tbl_consultapedido where salvo >= '" + Datas.dataBanco(dtInicial.getDate()) + " 00:00' and salvo <= '" + Datas.dataBanco(btFinal.getDate()) + " 23:59' and status = 1 order by salvo desc");
            while (cx.rs.next()) {
                nfceE++;
                Object[] obj = {};
                model.addRow(obj);
                model.setValueAt("", linhaServidor, 0);
                model.setValueAt(cx.rs.getString("nota"), linhaServidor, 1);
                model.setValueAt("NFCe Autorizado", linhaServidor, 2);
                model.setValueAt(formata.format(cx.rs.getTimestamp("salvo")), linhaServidor, 3);
                model.setValueAt(cx.rs.getBigDecimal("valornota"), linhaServidor, 4);
                // The order number from pedido goes into column 5, which the export turns into a P
                // prefix in the file name.
                model.setValueAt(cx.rs.getString("pedido"), linhaServidor, 5);
                String arquivo = cx.rs.getString("arquivo");
                // Rewrites the stored NFCe XML so the infProt element is wrapped in a protNFe
                // element with versao 4.00. Both opening forms, with and without an Id attribute,
                // gain the protNFe start tag, and the infProt closing before nfeProc gains the
                // matching end tag. Text that matches none of the patterns is kept as stored.
                arquivo = arquivo.replace("</NFe><infProt xmlns=\"http://www.portalfiscal.inf.br/nfe\" Id=", "</NFe><protNFe xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"4.00\"><infProt Id=")
                        .replace("</NFe><infProt xmlns=\"http://www.portalfiscal.inf.br/nfe\">", "</NFe><protNFe xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"4.00\"><infProt>")
                        .replace("</xMotivo></infProt></nfeProc>", "</xMotivo></infProt></protNFe></nfeProc>");
                model.setValueAt(arquivo, linhaServidor, 6);
                // The NFCe total counts only these authorized rows, not cancelled or voided ones.
                totalNFCe = totalNFCe.add(cx.rs.getBigDecimal("valornota"));
                linhaServidor++;
            }
            //nfce canceladas
            cx.codSQL("select * from tbl_consultapedido where salvo >= '" + Datas.dataBanco(dtInicial.getDate()) + " 00:00' and salvo <= '" + Datas.dataBanco(btFinal.getDate()) + " 23:59' and  status = 0 order by salvo desc");
            while (cx.rs.next()) {
                nfceC++;
                Object[] obj = {};
                model.addRow(obj);
                model.setValueAt("", linhaServidor, 0);
                model.setValueAt(cx.rs.getString("nota"), linhaServidor, 1);
                model.setValueAt("NFCe Cancelada", linhaServidor, 2);
                model.setValueAt(formata.format(cx.rs.getTimestamp("salvo")), linhaServidor, 3);
                model.setValueAt(cx.rs.getBigDecimal("valornota"), linhaServidor, 4);
                model.setValueAt(cx.rs.getString("pedido"), linhaServidor, 5);
                model.setValueAt(cx.rs.getString("arquivo"), linhaServidor, 6);
                linhaServidor++;
            }
            //Notas de Entrada
            cx.codSQL("SELECT * FROM tbl_notafiscal nf WHERE datahora >= '" + Datas.dataBanco(dtInicial.getDate()) + " 00:00' "
                    + "AND datahora <= '" + Datas.dataBanco(btFinal.getDate()) + " 23:59' AND xml IS NOT null "
                    + "AND NOT EXISTS (SELECT 1 FROM tbl_estorno_entrada_estoque estorno_entrada "
                    + "WHERE estorno_entrada.id_notafiscal = nf.id_notafiscal) ORDER BY datahora DESC");
            // Incoming notes come from tbl_notafiscal by datahora. A note is listed only if it has
            // stored XML and no reversal row in tbl_estorno_entrada_estoque points to it.
            while (cx.rs.next()) {
                nfceEntrada++;
                Object[] obj = {};
                model.addRow(obj);
                model.setValueAt(cx.rs.getString("serie"), linhaServidor, 0);
                model.setValueAt(cx.rs.getString("notafiscal"), linhaServidor, 1);
                model.setValueAt("Nota Entrada", linhaServidor, 2);
                model.setValueAt(formata.format(cx.rs.getTimestamp("datahora")), linhaServidor, 3);
                model.setValueAt(cx.rs.getBigDecimal("valornota"), linhaServidor, 4);
                model.setValueAt("", linhaServidor, 5);
                model.setValueAt(cx.rs.getString("xml"), linhaServidor, 6);
                linhaServidor++;
            }
        } catch (Exception e) {
            // Only the message is printed; the table keeps the rows loaded before the failure.
            System.err.println(e.getMessage());
        }
        // Counts shown below the table; the same fields feed Relatorio.txt.
        txObs.setText("Obs: " + nfeE + " NFe autorizada / " + nfeC + " NFe canceladas / " + nfeI + " NFe inutilizada / "
                + nfceE + " NFCe autorizada / " + nfceC + " NFCe cancelada / " + nfceI + " NFCe inutilizada / " + nfceEntrada + " Notas de Entrada");
        // The totals pass through each field's currency formatter. exportar prints the field text,
        // so the report shows this formatted form.
        txNF.setValue(totalNF);
        txNFCe.setValue(totalNFCe);
        cx.closeConexao();
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jPanel1 = new JPanel();
        jPanel2 = new JPanel();
        jPanel4 = new JPanel();
        jLabel4 = new JLabel();
        txAssuntoEmail = new JTextField();
        txEmailContador = new JTextField();
        jLabel5 = new JLabel();
        jLabel6 = new JLabel();
        btEnviarEmail = new JButton();
        txMensagem = new JLabel();
        btSalvar = new JButton();
        jLabel7 = new JLabel();
        jLabel8 = new JLabel();
        txEmailCopia = new JTextField();
        txCorpoEmail = new JTextField();
        jPanel3 = new JPanel();
        jLabel1 = new JLabel();
        dtInicial = new JDateChooser();
        btFinal = new JDateChooser();
        btPesqNotas = new JButton();
        btExpNotas = new JButton();
        jPanel5 = new JPanel();
        jScrollPane1 = new JScrollPane();
        tabela = new JTable();
        txObs = new JLabel();
        jLabel2 = new JLabel();
        txNFCe = new JFormattedTextField();
        jLabel3 = new JLabel();
        txNF = new JFormattedTextField();

        // A JFrame hides on close by default, which would skip fechar and leave the main window
        // disabled. DO_NOTHING leaves closing to the listener added in the constructor.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle("Exportar NFe NFCe");

        jPanel1.setBackground(new Color(204, 204, 204));

        jPanel2.setLayout(new GridLayout(1, 0));

        jPanel4.setBackground(new Color(204, 204, 204));

        jLabel4.setFont(new Font("Tahoma", 1, 12)); // NOI18N
        jLabel4.setForeground(new Color(255, 255, 255));
        jLabel4.setText("Assunto do E-mail:");

        jLabel5.setFont(new Font("Tahoma", 1, 12)); // NOI18N
        jLabel5.setForeground(new Color(255, 255, 255));
        jLabel5.setText("E-mail do contador:");

        jLabel6.setFont(new Font("Tahoma", 1, 12)); // NOI18N
        jLabel6.setForeground(new Color(255, 255, 255));
        jLabel6.setText("Corpo do e-mail");

        btEnviarEmail.setFont(new Font("Tahoma", 1, 11)); // NOI18N
        btEnviarEmail.setIcon(new ImageIcon(getClass().getResource("/imagens/@.png"))); // NOI18N
        btEnviarEmail.setText("Enviar e-mail");
        btEnviarEmail.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                btEnviarEmailActionPerformed(evt);
            }
        });

        txMensagem.setFont(new Font("Tahoma", 1, 14)); // NOI18N
        txMensagem.setForeground(new Color(255, 255, 255));
        // Placeholder only; the constructor clears it and carregarEmail may replace it.
        txMensagem.setText("E-mail enviado: 15/02/2020");

        btSalvar.setFont(new Font("Tahoma", 1, 11)); // NOI18N
        btSalvar.setText("Salvar");
        btSalvar.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                btSalvarActionPerformed(evt);
            }
        });

        jLabel7.setForeground(new Color(255, 255, 255));
        jLabel7.setText("Salve o e-mail do contador, o sistema enviará as notas automaticamente, todos os meses!");

        jLabel8.setFont(new Font("Tahoma", 1, 12)); // NOI18N
        jLabel8.setForeground(new Color(255, 255, 255));
        jLabel8.setText("Copia para:");

        jPanel3.setBackground(new Color(204, 204, 204));
        jPanel3.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));
        jPanel3.setForeground(new Color(255, 255, 255));

        jLabel1.setFont(new Font("Tahoma", 1, 14)); // NOI18N
        jLabel1.setForeground(new Color(255, 255, 255));
        jLabel1.setHorizontalAlignment(SwingConstants.CENTER);
        jLabel1.setText("Período em que as notas foram emitidas");

        btPesqNotas.setFont(new Font("Tahoma", 1, 11)); // NOI18N
        btPesqNotas.setIcon(new ImageIcon(getClass().getResource("/imagens/lupa.png"))); // NOI18N
        btPesqNotas.setText("Pesquisar Notas");
        btPesqNotas.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                btPesqNotasActionPerformed(evt);
            }
        });

        btExpNotas.setFont(new Font("Tahoma", 1, 11)); // NOI18N
        btExpNotas.setIcon(new ImageIcon(getClass().getResource("/imagens/fim.png"))); // NOI18N
        btExpNotas.setText("Exportar Notas");
        btExpNotas.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                btExpNotasActionPerformed(evt);
            }
        });

        GroupLayout jPanel3Layout = new GroupLayout(jPanel3);
        jPanel3.setLayout(jPanel3Layout);
        // The start date sits above the export button and the end date above the search button,
        // with the title label spanning both columns.
        jPanel3Layout.setHorizontalGroup(jPanel3Layout.createParallelGroup(Alignment.LEADING)
            .addGroup(jPanel3Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel3Layout.createParallelGroup(Alignment.LEADING, false)
                    .addComponent(jLabel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(jPanel3Layout.createSequentialGroup()
                        .addGroup(jPanel3Layout.createParallelGroup(Alignment.LEADING, false)
                            .addComponent(dtInicial, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(btExpNotas, GroupLayout.PREFERRED_SIZE, 185, GroupLayout.PREFERRED_SIZE))
                        .addGap(18, 18, 18)
                        .addGroup(jPanel3Layout.createParallelGroup(Alignment.LEADING, false)
                            .addComponent(btFinal, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(btPesqNotas, GroupLayout.PREFERRED_SIZE, 185, GroupLayout.PREFERRED_SIZE))))
                .addContainerGap(20, Short.MAX_VALUE))
        );
        jPanel3Layout.setVerticalGroup(jPanel3Layout.createParallelGroup(Alignment.LEADING)
            .addGroup(jPanel3Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel1)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(jPanel3Layout.createParallelGroup(Alignment.LEADING)
                    .addComponent(dtInicial, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(btFinal, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(ComponentPlacement.UNRELATED)
                .addGroup(jPanel3Layout.createParallelGroup(Alignment.LEADING)
                    .addComponent(btPesqNotas, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE)
                    .addComponent(btExpNotas, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        GroupLayout jPanel4Layout = new GroupLayout(jPanel4);
        jPanel4.setLayout(jPanel4Layout);
        jPanel4Layout.setHorizontalGroup(jPanel4Layout.createParallelGroup(Alignment.LEADING)
            .addGroup(jPanel4Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel4Layout.createParallelGroup(Alignment.LEADING)
                    .addComponent(jLabel7, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(jPanel4Layout.createSequentialGroup()
                        .addGroup(jPanel4Layout.createParallelGroup(Alignment.LEADING)
                            .addComponent(jLabel5)
                            .addComponent(jLabel4)
                            .addComponent(jLabel6)
                            .addComponent(jLabel8))
                        .addPreferredGap(ComponentPlacement.UNRELATED)
                        .addGroup(jPanel4Layout.createParallelGroup(Alignment.LEADING)
                            .addComponent(txEmailContador)
                            .addComponent(txEmailCopia)
                            .addComponent(txAssuntoEmail)
                            .addComponent(txCorpoEmail))
                        .addGap(121, 121, 121)
                        .addComponent(jPanel3, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addContainerGap())
                    .addGroup(Alignment.TRAILING, jPanel4Layout.createSequentialGroup()
                        .addComponent(txMensagem, GroupLayout.DEFAULT_SIZE, 297, Short.MAX_VALUE)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(btSalvar)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(btEnviarEmail, GroupLayout.PREFERRED_SIZE, 146, GroupLayout.PREFERRED_SIZE)
                        .addGap(553, 553, 553))))
        );
        jPanel4Layout.setVerticalGroup(jPanel4Layout.createParallelGroup(Alignment.LEADING)
            .addGroup(jPanel4Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel4Layout.createParallelGroup(Alignment.LEADING, false)
                    .addGroup(jPanel4Layout.createSequentialGroup()
                        .addGroup(jPanel4Layout.createParallelGroup(Alignment.BASELINE)
                            .addComponent(jLabel5)
                            .addComponent(txEmailContador, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addGroup(jPanel4Layout.createParallelGroup(Alignment.BASELINE)
                            .addComponent(jLabel8)
                            .addComponent(txEmailCopia, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addGroup(jPanel4Layout.createParallelGroup(Alignment.BASELINE)
                            .addComponent(jLabel4)
                            .addComponent(txAssuntoEmail, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addGroup(jPanel4Layout.createParallelGroup(Alignment.BASELINE)
                            .addComponent(jLabel6)
                            .addComponent(txCorpoEmail, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                        .addGap(18, 18, 18)
                        .addGroup(jPanel4Layout.createParallelGroup(Alignment.BASELINE)
                            .addComponent(btEnviarEmail)
                            .addComponent(txMensagem)
                            .addComponent(btSalvar)))
                    .addComponent(jPanel3, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addPreferredGap(ComponentPlacement.UNRELATED)
                .addComponent(jLabel7)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // Only jPanel4 goes into jPanel2. The date and button panel jPanel3 is laid out inside
        // jPanel4, to the right of the mail fields.
        jPanel2.add(jPanel4);

        // This column order is the contract used by carregarTabela and exportandoParaPasta.
        // Reordering or inserting a column here shifts every index they use.
        tabela.setModel(new DefaultTableModel(
            new Object [][] {},
            new String [] {
                "Serie", "Número", "Documento", "Data", "Valor da nota", "Pedido", "Origem", "XML Emissao ou Cancelamento"
            }
        ) {
            // Every cell is read-only, so the XML held in columns 6 and 7 cannot be changed from
            // the table.
            boolean[] canEdit = new boolean [] {
                false, false, false, false, false, false, false, false
            };

            @Override
            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return canEdit [columnIndex];
            }
        });
        jScrollPane1.setViewportView(tabela);

        txObs.setFont(new Font("Tahoma", 1, 11)); // NOI18N
        txObs.setText("OBS:");

        jLabel2.setFont(new Font("Tahoma", 1, 11)); // NOI18N
        jLabel2.setText("Valor Total  NFCe");

        txNFCe.setBackground(new Color(0, 0, 0));
        // The ¤ in the pattern stands for the currency symbol of the default locale, followed by
        // the amount grouped by thousands with two decimals.
        txNFCe.setFormatterFactory(new DefaultFormatterFactory(new NumberFormatter(new DecimalFormat("¤#,##0.00"))));
        txNFCe.setHorizontalAlignment(SwingConstants.CENTER);
        txNFCe.setDisabledTextColor(new Color(255, 255, 255));
        // Disabled so the field is display-only; the white disabled text color keeps the value
        // readable on the black background.
        txNFCe.setEnabled(false);
        txNFCe.setFont(new Font("Tahoma", 1, 11)); // NOI18N

        jLabel3.setFont(new Font("Tahoma", 1, 11)); // NOI18N
        jLabel3.setText("Valor Total  NF");

        txNF.setBackground(new Color(0, 0, 0));
        txNF.setFormatterFactory(new DefaultFormatterFactory(new NumberFormatter(new DecimalFormat("¤#,##0.00"))));
        txNF.setHorizontalAlignment(SwingConstants.CENTER);
        txNF.setDisabledTextColor(new Color(255, 255, 255));
        txNF.setEnabled(false);
        txNF.setFont(new Font("Tahoma", 1, 11)); // NOI18N

        GroupLayout jPanel5Layout = new GroupLayout(jPanel5);
        jPanel5.setLayout(jPanel5Layout);
        jPanel5Layout.setHorizontalGroup(jPanel5Layout.createParallelGroup(Alignment.LEADING)
            .addGroup(jPanel5Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel5Layout.createParallelGroup(Alignment.LEADING)
                    .addComponent(jScrollPane1)
                    .addGroup(jPanel5Layout.createSequentialGroup()
                        .addGap(0, 0, Short.MAX_VALUE)
                        .addComponent(jLabel3)
                        .addPreferredGap(ComponentPlacement.UNRELATED)
                        .addComponent(txNF, GroupLayout.PREFERRED_SIZE, 149, GroupLayout.PREFERRED_SIZE)
                        .addGap(18, 18, 18)
                        .addComponent(jLabel2)
                        .addPreferredGap(ComponentPlacement.UNRELATED)
                        .addComponent(txNFCe, GroupLayout.PREFERRED_SIZE, 143, GroupLayout.PREFERRED_SIZE))
                    .addGroup(jPanel5Layout.createSequentialGroup()
                        .addGap(8, 8, 8)
                        .addComponent(txObs, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
                .addContainerGap())
        );
        jPanel5Layout.setVerticalGroup(jPanel5Layout.createParallelGroup(Alignment.LEADING)
            .addGroup(jPanel5Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 480, Short.MAX_VALUE)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(txObs)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(jPanel5Layout.createParallelGroup(Alignment.LEADING)
                    .addComponent(jLabel3, Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
                    .addComponent(txNF, Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel2, Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, 18, GroupLayout.PREFERRED_SIZE)
                    .addComponent(txNFCe, Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addContainerGap())
        );

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(jPanel1Layout.createParallelGroup(Alignment.LEADING)
            .addComponent(jPanel2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(jPanel5, Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        jPanel1Layout.setVerticalGroup(jPanel1Layout.createParallelGroup(Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addComponent(jPanel2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, 0)
                .addComponent(jPanel5, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGap(0, 0, 0))
        );

        getContentPane().add(jPanel1, BorderLayout.CENTER);

        // pack sizes the frame from the layouts; the constructor then maximizes it.
        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Reloads the table for the current date range. This is needed after changing the dates, since
     * exporting uses whatever rows the table holds.
     */
    private void btPesqNotasActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btPesqNotasActionPerformed
        carregarTabela();
    }//GEN-LAST:event_btPesqNotasActionPerformed

    /**
     * Asks for a folder, starting on the Desktop, and exports the current table there with dividir
     * 0. The zips stay in that folder and nothing is mailed. Cancelling the chooser does nothing.
     */
    private void btExpNotasActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btExpNotasActionPerformed
        // exportandoParaPasta also recreates list when it starts the first part.
        list = new ArrayList<>();
        JFileChooser fc = new JFileChooser();
        String diretorioPadrao = System.getProperty("user.home") + "/Desktop";  // inicia o diretório na área de trabalho
        File dir = new File(diretorioPadrao);
        fc.setCurrentDirectory(dir);
        fc.setAcceptAllFileFilterUsed(false);// não permite todos os tipos de arquivos
        fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY); // somente diretórios
        fc.setDialogTitle("Salvar como"); // título da janela
        fc.setApproveButtonText("Salvar"); // texto do botão para gravar
        fc.setApproveButtonToolTipText("Salvar como"); // dica de ferramenta
        int ret = fc.showOpenDialog(this);  // abre a janela e armazena a ação do OK ou Cancel
        if (ret == JFileChooser.APPROVE_OPTION) { // se o botão aprovar for apertado, pega o caminho e arquivo selecionado
            try {
                // Any failure in the export, including XML parsing, ends up here as a message.
                // Zips already written for earlier parts stay on disk.
                exportar(fc.getSelectedFile().getPath(), 0);
                JOptionPane.showMessageDialog(this, "Notas exportadas com sucesso!");
            } catch (Exception e) {
                JOptionPane.showMessageDialog(this, "Erro: " + e.getMessage());
            }
        }
    }//GEN-LAST:event_btExpNotasActionPerformed

    /**
     * Deletes a file or a whole folder tree depth-first, because File.delete only removes empty
     * folders. On a path that does not exist, isDirectory is false and delete just returns false,
     * so callers use it to clear old output before writing.
     */
    private void limparPasta(File f) {
        if (f.isDirectory()) {
            File[] files = f.listFiles();
            for (int i = 0; i < files.length; i++) {
                limparPasta(files[i]);
            }
        }
        f.delete();
    }

    private void exportar(String destino, int dividir) throws Exception {
        int row = model.getRowCount();
        // Part names start with a backslash so that destino + destino2 is a subfolder of destino
        // in Windows-style paths. The same name plus .zip is the archive, and the name without the
        // backslash is passed along with each zip to the mail calls.
        String destino2 = "\\notas";
        File file = null;
        // máximo de notas por pasta compactada
        int pasta = 4000;
        // Example: 5000 rows take the second branch, giving rows 0 to 3999 in part 1 and 4000 to
        // 4999 in part 2. 9000 rows take the third branch, giving 0 to 3999, 4000 to 7999 and 8000
        // to 8999. exportandoParaPasta takes the exclusive end index first and the start index
        // last.
        if (row <= pasta) {
            file = exportandoParaPasta(row, destino, destino2, 0);
        } else if (row > pasta && row < (pasta * 2)) {
            destino2 = "\\notas parte1 de 2";
            file = exportandoParaPasta(pasta, destino, destino2, 0);
            // The part is zipped from its folder's entries and the folder is then deleted, so only
            // the zip remains. With dividir 1 the zip goes through envioEmailAut, with 2 straight
            // to EnviarEmailContadorService.
            ZipHelper zipHelper = new ZipHelper();
            zipHelper.zip(file.listFiles(), new File(destino + destino2 + ".zip"));
            limparPasta(file);
            if (dividir == 1) {
                envioEmailAut(destino + destino2 + ".zip", destino2.replace("\\", ""));
            }
            if (dividir == 2) {
                new EnviarEmailContadorService(destino + destino2 + ".zip", destino2.replace("\\", ""));
            }
            destino2 = "\\notas parte2 de 2";
            // The last part is not zipped here; the shared code after the branches adds the report
            // and the sheet first.
            file = exportandoParaPasta(row, destino, destino2, pasta);
        } else {
            destino2 = "\\notas parte1 de 3";
            file = exportandoParaPasta(pasta, destino, destino2, 0);
            ZipHelper zipHelper = new ZipHelper();
            zipHelper.zip(file.listFiles(), new File(destino + destino2 + ".zip"));
            limparPasta(file);
            if (dividir == 1) {
                envioEmailAut(destino + destino2 + ".zip", destino2.replace("\\", ""));
            }
            if (dividir == 2) {
                new EnviarEmailContadorService(destino + destino2 + ".zip", destino2.replace("\\", ""));
            }
            destino2 = "\\notas parte2 de 3";
            // The second of three parts ends at pasta * 2, exclusive.
            file = exportandoParaPasta(pasta * 2, destino, destino2, pasta);
            zipHelper = new ZipHelper();
            zipHelper.zip(file.listFiles(), new File(destino + destino2 + ".zip"));
            limparPasta(file);
            if (dividir == 1) {
                envioEmailAut(destino + destino2 + ".zip", destino2.replace("\\", ""));
            }
            if (dividir == 2) {
                new EnviarEmailContadorService(destino + destino2 + ".zip", destino2.replace("\\", ""));
            }
            destino2 = "\\notas parte3 de 3";
            file = exportandoParaPasta(row, destino, destino2, pasta * 2);
        }
        // Relatorio.txt and the product sheet go only into the last part. Their counts and totals
        // come from the fields set by carregarTabela, so they cover the whole period. The sheet
        // lists the products of every part.
        PrintWriter printWrit = new PrintWriter(new FileWriter(destino + destino2 + "\\Relatorio.txt", false));// ARQUIVO ONDE SERA SALVO 
        Retorno retorno = new Retorno();
        printWrit.println("Empresa: " + retorno.getRazaosocial());
        printWrit.println("CNPJ: " + retorno.getCNPJ());
        printWrit.println("IE: " + retorno.getIE());
        printWrit.println("Telefone: " + retorno.getTel1());
        // The period is read from the date choosers as they are now. If the dates were changed
        // without a new search, it can differ from the range the table was loaded with.
        printWrit.println("Período: " + formataSoData.format(dtInicial.getDate()) + " à " + formataSoData.format(btFinal.getDate()));
        printWrit.println(" ");
        printWrit.println("Números de Notas NFe emitidas: " + nfeE);
        printWrit.println("Números de Notas NFe canceladas: " + nfeC);
        printWrit.println("Números de Notas NFe Inutilizadas: " + nfeI);
        printWrit.println("Números de Notas NFCe emitidas: " + nfceE);
        printWrit.println("Números de Notas NFCe Inutilizadas: " + nfceI);
        printWrit.println("Números de Notas NFCe canceladas: " + nfceC);
        printWrit.println("Números de Notas entrada manifesto: " + nfceEntrada);
        printWrit.println(" ");
        // The totals are copied as the formatted text of the two fields, not recomputed from the
        // rows.
        printWrit.println("Valor Total de NFe: " + txNF.getText());
        printWrit.println("Valor Total de NFCe: " + txNFCe.getText());
        printWrit.close();
        // Written into the last folder before zipping so that the sheet ends up inside the last
        // zip. It holds the product lines of all parts, because list is reset only for the part
        // that starts at row 0.
        planilhaComProdutos(new File(destino + destino2 + "\\Relação Produtos.xls"));
        ZipHelper zipHelper = new ZipHelper();
        // Zipping happens only after the report and the sheet exist; the folder is then removed
        // and, by dividir, the zip is mailed like the earlier parts.
        zipHelper.zip(file.listFiles(), new File(destino + destino2 + ".zip"));
        limparPasta(file);
        if (dividir == 1) {
            envioEmailAut(destino + destino2 + ".zip", destino2.replace("\\", ""));
        }
        if (dividir == 2) {
            new EnviarEmailContadorService(destino + destino2 + ".zip", destino2.replace("\\", ""));
        }
    }

    /**
     * Writes the XML of rows inicio up to row (exclusive) into a fresh folder destino + destino2
     * and returns that folder. It makes five passes over the same range, one per document family,
     * and each pass fills its own subfolder: NFe Emitidos, NFe Cancelados, NFCe Emitidos (which
     * also holds voided NFCe), NFCe Cancelados and Nota Entrada. Authorized NFe and NFCe files are
     * parsed back with ImportarXML to add one ProdutosNota per product to list. I/O, parse and SQL
     * exceptions propagate to exportar and stop the export.
     */
    private File exportandoParaPasta(int row, String destino, String destino2, int inicio) throws FileNotFoundException, UnsupportedEncodingException, IOException, ParserConfigurationException, SAXException, SQLException {
        // list restarts only for the first part, so later parts append to the products of the
        // earlier ones.
        if (inicio == 0) {
            list = new ArrayList<>();
        }
        File file = new File(destino + destino2);
        // Old output with the same name, both the folder and the zip, is deleted first so that
        // reruns do not mix files.
        limparPasta(file);
        limparPasta(new File(destino + destino2 + ".zip"));
        file.mkdir();// criação de pasta
        String docum = "", xml = "", numero = "", serie = "", pedido = "";
        //1
        for (int i = inicio; i < row; i++) {
            docum = (String) model.getValueAt(i, 2);
            xml = (String) model.getValueAt(i, 6);
            String xmlCartaCorrecao = (String) model.getValueAt(i, 7);
            // File names join prefixed parts: series with S, number with N, order with P, and an
            // empty series or order adds nothing. Example: series 1, number 123 and no order give
            // S1N123.xml; an NFCe with empty series, number 45 and order 900 gives N45P900.xml.
            serie = (String) model.getValueAt(i, 0);
            if (serie == null) {
                serie = "";
            } else if (serie.length() > 0) {
                serie = "S" + serie;
            }
            numero = "N" + model.getValueAt(i, 1);
            pedido = (String) model.getValueAt(i, 5);
            if (pedido == null) {
                pedido = "";
            } else if (pedido.length() > 0) {
                pedido = "P" + pedido;
            }
            //Notas de Venda Emitidas
            if (i == 30) {
                System.out.println(i);
            }
            // Matches the label set by carregarTabela exactly, so renaming a label there needs the
            // same change here.
            if (docum.equals("NFe Autorizado")) {
                if (new File(destino + destino2 + "\\NFe Emitidos").exists() == false) {
                    new File(destino + destino2 + "\\NFe Emitidos").mkdir();// criação de pasta
                }
                String path = destino + destino2 + "\\NFe Emitidos\\" + serie + numero + pedido + ".xml";
                OutputStream outXml = new FileOutputStream(new File(path));
                outXml.write(xml.getBytes("UTF-8"));
                // The written file is parsed back to get its product list. Each product becomes
                // one sheet line tagged NFe, with the note number stripped of its N prefix.
                ImportarXML importarXML = new ImportarXML(new File(path));
                EntradaXML importar = importarXML.getObjEntradaXML();
                for (int j = 0; j < importar.getListProduto().size(); j++) {
                    ProdutosNota produtonota = new ProdutosNota();
                    Produto produto = new Produto();
                    produtonota.setTipo("NFe");
                    produtonota.setSerie(serie);
                    produtonota.setNota(numero.replace("N", ""));
                    produtonota.setCodigo(importar.get(j).getCProd());
                    produtonota.setProduto(importar.get(j).getProduto());
                    produtonota.setQuantidade(importar.get(j).getQuantidade() + "");
                    produtonota.setValorUni(importar.get(j).getPrecoUnitario() + "");
                    produtonota.setValorTotal(importar.get(j).getValorBruto() + "");
                    if (importar.get(j).getNcm() == null) {
                        produtonota.setNcm("");
                    } else {
                        produtonota.setNcm(importar.get(j).getNcm());
                    }
                    if (importar.get(j).getCEST() == null) {
                        produtonota.setCEST("");
                    } else {
                        produtonota.setCEST(importar.get(j).getCEST());
                    }
                    produtonota.setCFOP(importar.get(j).getCFOP());
                    // Discount and extra values are concatenated with an empty string, so a null
                    // becomes the text null, which planilhaComProdutos writes as 0.
                    produtonota.setDesc(importar.get(j).getvDesc() + "");
                    produtonota.setAcres(importar.get(j).getvOutro() + "");
                    list.add(produtonota);
                }
                // A non-empty column 7 is the correction letter from the event join. The main
                // stream is closed first and reused for a second file ending in - Carta de
                // Correcao.
                if (xmlCartaCorrecao != null && xmlCartaCorrecao.equals("") == false) {
                    outXml.close();
                    outXml = new FileOutputStream(new File(destino + destino2 + "\\NFe Emitidos\\" + serie + numero + pedido + " - Carta de Correcao.xml"));
                    outXml.write(xmlCartaCorrecao.getBytes("UTF-8"));
                }
                outXml.close();
            }
        }
        //2
        for (int i = inicio; i < row; i++) {
            docum = (String) model.getValueAt(i, 2);
            // For cancelled NFe, column 6 is the cancellation event and column 7 the emission XML,
            // as loaded by carregarTabela. Both go to NFe Cancelados under one base name with
            // different suffixes.
            String xmlCancelado = (String) model.getValueAt(i, 6);
            String xmlEmissao = (String) model.getValueAt(i, 7);
            serie = (String) model.getValueAt(i, 0);
            if (serie == null) {
                serie = "";
            } else if (serie.length() > 0) {
                serie = "S" + serie;
            }
            numero = "N" + model.getValueAt(i, 1);
            pedido = (String) model.getValueAt(i, 5);
            if (pedido == null) {
                pedido = "";
            } else if (pedido.length() > 0) {
                pedido = "P" + pedido;
            }
            if (docum.equals("NFe Cancelada")) {
                if (new File(destino + destino2 + "\\NFe Cancelados").exists() == false) {
                    new File(destino + destino2 + "\\NFe Cancelados").mkdir();// criação de pasta
                }
                String path = destino + destino2 + "\\NFe Cancelados\\" + serie + numero + pedido + " - Evento Cancelado.xml";
                OutputStream outXml = new FileOutputStream(new File(path));
                outXml.write(xmlCancelado.getBytes("UTF-8"));
                outXml.close();
                path = destino + destino2 + "\\NFe Cancelados\\" + serie + numero + pedido + " - Emissao.xml";
                outXml = new FileOutputStream(new File(path));
                outXml.write(xmlEmissao.getBytes("UTF-8"));
                outXml.close();
            }
        }
        //3
        for (int i = inicio; i < row; i++) {
            docum = (String) model.getValueAt(i, 2);
            xml = (String) model.getValueAt(i, 6);
            serie = (String) model.getValueAt(i, 0);
            if (serie == null) {
                serie = "";
            } else if (serie.length() > 0) {
                serie = "S" + serie;
            }
            numero = "N" + model.getValueAt(i, 1);
            pedido = (String) model.getValueAt(i, 5);
            if (pedido == null) {
                pedido = "";
            } else if (pedido.length() > 0) {
                pedido = "P" + pedido;
            }
            //Notas de Consumidores Emitidas
            if (docum.equals("NFCe Autorizado")) {
                if (new File(destino + destino2 + "\\NFCe Emitidos").exists() == false) {
                    new File(destino + destino2 + "\\NFCe Emitidos").mkdir();// criação de pasta
                }
                OutputStream outXml = new FileOutputStream(new File(destino + destino2 + "\\NFCe Emitidos\\" + serie + numero + pedido + ".xml"));
                outXml.write(xml.getBytes("UTF-8"));
                outXml.close();
                ImportarXML importarXML = new ImportarXML(new File(destino + destino2 + "\\NFCe Emitidos\\" + serie + numero + pedido + ".xml"));
                EntradaXML importar = importarXML.getObjEntradaXML();
                for (int j = 0; j < importar.getListProduto().size(); j++) {
                    ProdutosNota produtonota = new ProdutosNota();
                    produtonota.setTipo("NFCe");
                    produtonota.setSerie(serie);
                    produtonota.setNota(numero.replace("N", ""));
                    produtonota.setCodigo(importar.get(j).getCProd());
                    produtonota.setProduto(importar.get(j).getProduto());
                    produtonota.setQuantidade(importar.get(j).getQuantidade() + "");
                    produtonota.setValorUni(importar.get(j).getPrecoUnitario() + "");
                    produtonota.setValorTotal(importar.get(j).getValorBruto() + "");
                    if (importar.get(j).getNcm() == null) {
                        produtonota.setNcm("");
                    } else {
                        produtonota.setNcm(importar.get(j).getNcm());
                    }
                    if (importar.get(j).getCEST() == null) {
                        produtonota.setCEST("");
                    } else {
                        produtonota.setCEST(importar.get(j).getCEST());
                    }
                    produtonota.setCFOP(importar.get(j).getCFOP());
                    // Here a null discount or extra value becomes 0 directly rather than the text
                    // null.
                    if (importar.get(j).getvDesc() == null) {
                        produtonota.setDesc("0");
                    } else {
                        produtonota.setDesc(importar.get(j).getvDesc() + "");
                    }
                    if (importar.get(j).getvOutro() == null) {
                        produtonota.setAcres("0");
                    } else {
                        produtonota.setAcres(importar.get(j).getvOutro() + "");
                    }
                    list.add(produtonota);
                }
            } else if (docum.equals("NFCe Inutilizado")) {
                if (new File(destino + destino2 + "\\NFCe Emitidos").exists() == false) {
                    new File(destino + destino2 + "\\NFCe Emitidos").mkdir();// criação de pasta
                }
                OutputStream outXml = new FileOutputStream(new File(destino + destino2 + "\\NFCe Emitidos\\" + serie + numero + " Inutilizado.xml"));
                outXml.write(xml.getBytes("UTF-8"));
                outXml.close();
            }

        }
        //4
        for (int i = inicio; i < row; i++) {
            docum = (String) model.getValueAt(i, 2);
            xml = (String) model.getValueAt(i, 6);
            serie = (String) model.getValueAt(i, 0);
            if (serie == null) {
                serie = "";
            } else if (serie.length() > 0) {
                serie = "S" + serie;
            }
            numero = "N" + model.getValueAt(i, 1);
            pedido = (String) model.getValueAt(i, 5);
            if (pedido == null) {
                pedido = "";
            } else if (pedido.length() > 0) {
                pedido = "P" + pedido;
            }
            // Cancelled NFCe are written from column 6 as stored and add no product lines.
            if (docum.equals("NFCe Cancelada")) {
                if (new File(destino + destino2 + "\\NFCe Cancelados").exists() == false) {
                    new File(destino + destino2 + "\\NFCe Cancelados").mkdir();// criação de pasta
                }
                OutputStream outXml = new FileOutputStream(new File(destino + destino2 + "\\NFCe Cancelados\\" + serie + numero + pedido + ".xml"));
                outXml.write(xml.getBytes("UTF-8"));
                outXml.close();
            }
        }
        //5
        for (int i = inicio; i < row; i++) {
            docum = (String) model.getValueAt(i, 2);
            xml = (String) model.getValueAt(i, 6);
            serie = (String) model.getValueAt(i, 0);
            if (serie == null) {
                serie = "";
            } else if (serie.length() > 0) {
                serie = "S" + serie;
            }
            numero = "N" + model.getValueAt(i, 1);
            pedido = (String) model.getValueAt(i, 5);
            if (pedido == null) {
                pedido = "";
            } else if (pedido.length() > 0) {
                pedido = "P" + pedido;
            }
            // Incoming notes are named by their table row index, for example row 57 gives 57.xml.
            // The names are unique within one export but change whenever the table contents
            // change.
            if (docum.equals("Nota Entrada")) {
                if (new File(destino + destino2 + "\\Nota Entrada").exists() == false) {
                    new File(destino + destino2 + "\\Nota Entrada").mkdir();// criação de pasta
                }
                OutputStream outXml = new FileOutputStream(new File(destino + destino2 + "\\Nota Entrada\\" + i + ".xml"));
                outXml.write(xml.getBytes("UTF-8"));
                outXml.close();
            }
        }
        return file;
    }

    /**
     * Exports the rows currently in the table to the AppContext.localInstalacao folder on drive C
     * and mails each part through envioEmailAut. Nothing happens when the table is empty, and
     * errors are only printed. Right after construction the table holds the previous month, so
     * that is the period sent.
     */
    public void enviarAutomatico() {
        int x = model.getRowCount();
        if (x > 0) {
            try {
                exportar("C:\\" + AppContext.localInstalacao, 1);
            } catch (Exception e) {
                System.err.println(e.getMessage());
            }
        }
    }

    /**
     * Mails one zip through EnviarEmailContadorService, then stores the sending note in row 1377
     * obs and today's date in row 1378 informacao in a single SQL batch. It is called once per
     * part, so a three-part export updates these rows three times. An exception from the mail
     * service skips the updates and is only printed.
     */
    private void envioEmailAut(String arquivo, String nomeArquivo) {
        ConexaoBD cx = new ConexaoBD();
        try {
            new EnviarEmailContadorService(arquivo, nomeArquivo);
            txMensagem.setText("Envio Manual: " + formataSoData.format(new Date()));
            cx.codSQL("update inf_versao set "
                    + " obs = 'Envio Automático " + formataSoData.format(new Date()) + "' where id_versao = 1377;"
                    + "update inf_versao set "
                    + " informacao = '" + Datas.dataBanco(new Date()) + "' where id_versao = 1378;");
        } catch (Exception e) {
            System.err.println(e.getMessage());
        }
        cx.closeConexao();
    }

    /**
     * Saves the four mail fields to rows 1376 to 1378 before anything else, then exports to the
     * install folder with dividir 2 and records the manual sending. Addresses are trimmed and
     * lowercased, and quotes in every field are doubled before going into the SQL literals.
     * Sending needs a trimmed address of at least six characters and a table with rows.
     */
    private void btEnviarEmailActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btEnviarEmailActionPerformed
        ConexaoBD cx = new ConexaoBD();
        //Atualizar e-mail
        cx.codSQL("update inf_versao set informacao = '" + txEmailContador.getText().trim().toLowerCase().replace("'", "''") + "', obs = '" + txAssuntoEmail.getText().replace("'", "''") + "' where id_versao = 1376;"
                + "update inf_versao set informacao = '" + txCorpoEmail.getText().replace("'", "''") + "' where id_versao = 1377;"
                + "update inf_versao set obs = '" + txEmailCopia.getText().trim().toLowerCase().replace("'", "''") + "' where id_versao = 1378");
        // Read after the settings were saved, so the address is stored even when no mail goes out.
        int x = model.getRowCount();
        String email = txEmailContador.getText().toLowerCase().trim();
        if (email.length() < 6) {
            JOptionPane.showMessageDialog(this, "E-mail não enviado, \ne-mail não informado.");
        }
        if (x > 0 && email.length() > 5) {
            try {
                exportar("C:\\" + AppContext.localInstalacao, 2);
                txMensagem.setText("Envio Manual: " + formataSoData.format(new Date()));
                // Runs only after exportar returns without an exception; if it throws, rows 1377
                // and 1378 keep the previous note and date.
                cx.codSQL(""
                        + "update inf_versao set "
                        + " obs = 'Envio Manual " + formataSoData.format(new Date()) + "' where id_versao = 1377;"
                        + "update inf_versao set "
                        + " informacao = '" + Datas.dataBanco(new Date()) + "' where id_versao = 1378");
                JOptionPane.showMessageDialog(this, "E-mail enviado com sucesso");
            } catch (Exception e) {
                JOptionPane.showMessageDialog(this, "Erro: " + e.getMessage());
            }
        } else {
            JOptionPane.showMessageDialog(this, "Não há notas");
        }
        cx.closeConexao();
    }//GEN-LAST:event_btEnviarEmailActionPerformed

    /**
     * Stores the mail fields the same way the send button does, and also writes today's date into
     * row 1378 informacao, without exporting anything.
     */
    private void btSalvarActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btSalvarActionPerformed
        ConexaoBD cx = new ConexaoBD();
        //Atualizar e-mail
        cx.codSQL("update inf_versao set informacao = '" + txEmailContador.getText().trim().toLowerCase().replace("'", "''") + "', obs = '" + txAssuntoEmail.getText().replace("'", "''") + "' where id_versao = 1376;"
                + "update inf_versao set informacao = '" + txCorpoEmail.getText().replace("'", "''") + "' where id_versao = 1377;"
                + "update inf_versao set obs = '" + txEmailCopia.getText().trim().toLowerCase().replace("'", "''") + "', informacao = '" + Datas.dataBanco(new Date()) + "' where id_versao = 1378");
        cx.closeConexao();
        JOptionPane.showMessageDialog(this, "Informações atualizadas");
    }//GEN-LAST:event_btSalvarActionPerformed

    /**
     * Writes list to a single-sheet .xls file with a header row 0 of 13 columns, then one row per
     * product at index i + 1, so two products fill rows 1 and 2. The numeric columns are parsed
     * from the stored strings with Double.valueOf. Quantity is shown with up to three decimals and
     * the money columns with two.
     */
    private void planilhaComProdutos(File file) {
        HSSFWorkbook workbook = new HSSFWorkbook();
        CellStyle cellStylePorc = workbook.createCellStyle();
        CreationHelper createHelper = workbook.getCreationHelper();
        cellStylePorc.setDataFormat(
                createHelper.createDataFormat().getFormat("0.00%"));
        CellStyle cellStyle = workbook.createCellStyle();
        createHelper = workbook.getCreationHelper();
        cellStyle.setDataFormat(
                createHelper.createDataFormat().getFormat("0.00"));
        CellStyle cellStyle2 = workbook.createCellStyle();
        createHelper = workbook.getCreationHelper();
        // The 0.### format shows up to three decimals and hides trailing zeros; it is used only
        // for quantity.
        cellStyle2.setDataFormat(
                createHelper.createDataFormat().getFormat("0.###"));
        HSSFSheet sheet = workbook.createSheet("Relatório");
        Row row = sheet.createRow(0);
        Cell cellRa = row.createCell(0);
        cellRa.setCellValue("Tipo");
        cellRa = row.createCell(1);
        cellRa.setCellValue("Série");
        cellRa = row.createCell(2);
        cellRa.setCellValue("Número");
        cellRa = row.createCell(3);
        cellRa.setCellValue("Código");
        cellRa = row.createCell(4);
        cellRa.setCellValue("Produto");
        cellRa = row.createCell(5);
        cellRa.setCellValue("Quantidade");
        cellRa = row.createCell(6);
        cellRa.setCellValue("Valor");
        cellRa = row.createCell(7);
        cellRa.setCellValue("Subtotal");
        cellRa = row.createCell(8);
        cellRa.setCellValue("Desconto");
        cellRa = row.createCell(9);
        cellRa.setCellValue("Acréscimo");
        cellRa = row.createCell(10);
        cellRa.setCellValue("NCM");
        cellRa = row.createCell(11);
        cellRa.setCellValue("CEST");
        cellRa = row.createCell(12);
        cellRa.setCellValue("CFOP");
        for (int i = 0; i < list.size(); i++) {
            row = sheet.createRow(i + 1);
            cellRa = row.createCell(0);
            cellRa.setCellValue(list.get(i).getTipo());
            cellRa = row.createCell(1);
            cellRa.setCellValue(list.get(i).getSerie());
            cellRa = row.createCell(2);
            cellRa.setCellValue(list.get(i).getNota());
            cellRa = row.createCell(3);
            cellRa.setCellValue(list.get(i).getCodigo());
            cellRa = row.createCell(4);
            cellRa.setCellValue(list.get(i).getProduto());
            cellRa = row.createCell(5);
            cellRa.setCellValue(Double.valueOf(list.get(i).getQuantidade()));
            cellRa.setCellStyle(cellStyle2);
            cellRa = row.createCell(6);
            cellRa.setCellValue(Double.valueOf(list.get(i).getValorUni()));
            cellRa.setCellStyle(cellStyle);
            cellRa = row.createCell(7);
            cellRa.setCellValue(Double.valueOf(list.get(i).getValorTotal()));
            cellRa.setCellStyle(cellStyle);
            cellRa = row.createCell(8);
            // The text null comes from the NFe pass concatenating a null value and is written as
            // 0.
            if (list.get(i).getDesc().equals("null")) {
                cellRa.setCellValue(Double.valueOf("0"));
            } else {
                cellRa.setCellValue(Double.valueOf(list.get(i).getDesc()));
            }
            cellRa.setCellStyle(cellStyle);
            cellRa = row.createCell(9);
            if (list.get(i).getAcres().equals("null")) {
                cellRa.setCellValue(Double.valueOf("0"));
            } else {
                cellRa.setCellValue(Double.valueOf(list.get(i).getAcres()));
            }
            cellRa.setCellStyle(cellStyle);
            cellRa = row.createCell(10);
            // Apostrophes are removed from NCM and CFOP before they are written.
            cellRa.setCellValue(list.get(i).getNcm().replace("'", ""));
            cellRa = row.createCell(11);
            cellRa.setCellValue(list.get(i).getCEST());
            cellRa = row.createCell(12);
            cellRa.setCellValue(list.get(i).getCFOP().replace("'", ""));
        }
        // Write errors are caught here and not passed on, so exportar still zips the folder even
        // if the sheet was not written.
        try {
            FileOutputStream out = new FileOutputStream(file);
            workbook.write(out);
            out.close();
        } catch (FileNotFoundException f) {
        } catch (IOException i) {
        }
    }
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton btEnviarEmail;
    private JButton btExpNotas;
    /**
     * End of the search range. Every query in carregarTabela and the report's period line read it
     * together with dtInicial.
     */
    private JDateChooser btFinal;
    private JButton btPesqNotas;
    private JButton btSalvar;
    private JDateChooser dtInicial;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JLabel jLabel5;
    private JLabel jLabel6;
    private JLabel jLabel7;
    private JLabel jLabel8;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JPanel jPanel3;
    private JPanel jPanel4;
    private JPanel jPanel5;
    private JScrollPane jScrollPane1;
    /**
     * Shows the rows of model; the constructor hides its column 7.
     */
    private JTable tabela;
    private JTextField txAssuntoEmail;
    private JTextField txCorpoEmail;
    private JTextField txEmailContador;
    private JTextField txEmailCopia;
    /**
     * Shows the last sending note. It is set from row 1377 on load and again after each send.
     */
    private JLabel txMensagem;
    /**
     * Formatted NFe total; its text, not a number, is copied into Relatorio.txt.
     */
    private JFormattedTextField txNF;
    private JFormattedTextField txNFCe;
    private JLabel txObs;
    // End of variables declaration//GEN-END:variables
}
