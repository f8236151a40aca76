/*
 * Shows the documents stored in tbl_manifesto in a Swing table and lets the user query the
 * national base through ManifestoFuncao, record what comes back, send the four manifest events,
 * and save or import a document's XML or a PDF. Every query ends in salvandoDados. It decompresses
 * and parses each returned entry, inserts or updates the row with that cvnfe, optionally stores
 * the returned last NSU in inf_versao, and then reloads the table through carregar. Event and
 * download actions read the row selected in jTable1 and map its hidden column 7 through
 * retornarIntEnum to statusManifesto. They write the new status back by nsu. Each SEFAZ action
 * started from the window first checks FiscalContext.obterCertificado() and opens
 * SelecionaCertificado instead when it is null.
 */
package obdevia.legacy;

import norvotor.ui.metodos.Datas;
import norvotor.ui.metodos.FormatGeral;

import conexao.ConexaoBD;

import core.impressao.PreparacaoJasper;
import core.model.AppContext;
import core.model.SessaoAplicacao;
import core.model.TemaAplicacao;

import fiscal.nfe.FiscalContext;
import fiscal.nfe.Metodos.ManifestoFuncao;
import fiscal.nfe.Metodos.detalheXMLResumido;
import fiscal.nfe.Metodos.lerXMLManifesto;
import fiscal.nfe.RespostaSefaz;
import fiscal.nfe.SelecionaCertificado;

import java.awt.Cursor;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.regex.PatternSyntaxException;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.RowFilter;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;
import javax.xml.parsers.ParserConfigurationException;

import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.data.JRXmlDataSource;

import org.xml.sax.SAXException;

/**
 * Abstract so that a subclass supplies acaoImportar, the step importar runs after it has written
 * manifesto.xml and closed this window; all other behaviour is handled here.
 */
public abstract class Manifesto extends javax.swing.JFrame {

    /**
     * Frame that opened this window; fechar re-enables it and gives it focus after disposing this
     * one.
     */
    private final JFrame grid;
    /**
     * The jTable1 model, cast once in the constructor; the cast holds because initComponents
     * installs an anonymous DefaultTableModel subclass. carregar empties and refills it.
     */
    private final DefaultTableModel model;
    /**
     * Shared helper for gZipToXml and the three query calls; the event methods create their own
     * ManifestoFuncao instead of using this one.
     */
    private final ManifestoFuncao manifesto;
    /**
     * Row cap used as the LIMIT in carregar's query; it starts at 200 to match jLabel2's initial
     * text and is changed by jLabel2MouseClicked.
     */
    private Integer quantidadeRegistro;
   
    /**
     * Order matters: initComponents must run before jTable1's model is read, quantidadeRegistro
     * must be set before carregar puts it into the SQL, and carregar also fills lblNSU through
     * ultNSU before the window is shown.
     */
    public Manifesto(JFrame grid) {
        initComponents();
        this.grid = grid;
        this.quantidadeRegistro = 200;
        manifesto = new ManifestoFuncao();
        model = (DefaultTableModel) jTable1.getModel();
        URL url = getClass().getResource("/imagens/icone da janela.png");
        Image iconeTitulo = Toolkit.getDefaultToolkit().getImage(url);
        this.setIconImage(iconeTitulo);
        this.setExtendedState(MAXIMIZED_BOTH);
        // initComponents sets DO_NOTHING_ON_CLOSE, so this listener makes the title-bar close
        // button go through fechar, which also re-enables grid.
        this.addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosing(java.awt.event.WindowEvent e) {
                fechar();
            }
        });
        carregar();
        carregarTamanhoColuna();
        tema();
        setVisible(true);
    }

    /**
     * Metodo abstrato para conter a Açao para importar o xml via tela de
     * manifesto
     */
    public abstract void acaoImportar();

    /**
     * Fixes min, preferred and max widths for columns 0 to 8; because the table uses
     * AUTO_RESIZE_OFF, these widths are kept instead of being stretched to fill the viewport.
     */
    private void carregarTamanhoColuna() {
        TableColumnModel colunaModelo = jTable1.getColumnModel();

        colunaModelo.getColumn(0).setMinWidth(100);
        colunaModelo.getColumn(0).setPreferredWidth(120);
        colunaModelo.getColumn(0).setMaxWidth(180);

        colunaModelo.getColumn(1).setMinWidth(100);
        colunaModelo.getColumn(1).setPreferredWidth(120);
        colunaModelo.getColumn(1).setMaxWidth(180);

        colunaModelo.getColumn(2).setMinWidth(20);
        colunaModelo.getColumn(2).setPreferredWidth(120);
        colunaModelo.getColumn(2).setMaxWidth(580);

        colunaModelo.getColumn(3).setMinWidth(10);
        colunaModelo.getColumn(3).setPreferredWidth(150);
        colunaModelo.getColumn(3).setMaxWidth(200);

        colunaModelo.getColumn(4).setMinWidth(10);
        colunaModelo.getColumn(4).setPreferredWidth(100);
        colunaModelo.getColumn(4).setMaxWidth(200);

        colunaModelo.getColumn(5).setMinWidth(20);
        colunaModelo.getColumn(5).setPreferredWidth(320);
        colunaModelo.getColumn(5).setMaxWidth(350);

        colunaModelo.getColumn(6).setMinWidth(20);
        colunaModelo.getColumn(6).setPreferredWidth(200);
        colunaModelo.getColumn(6).setMaxWidth(520);

        // Min, preferred and max all set to 0 hide the raw status column on screen while its value
        // stays in the model, where cienciaOperacao, importar and baixarXMLouPDF read it.
        colunaModelo.getColumn(7).setMinWidth(0);  //id_status
        colunaModelo.getColumn(7).setPreferredWidth(0);
        colunaModelo.getColumn(7).setMaxWidth(0);

        colunaModelo.getColumn(8).setMinWidth(20);
        colunaModelo.getColumn(8).setPreferredWidth(100);
        colunaModelo.getColumn(8).setMaxWidth(200);
    }

    /**
     * Overrides the fixed colors set in initComponents with TemaAplicacao colors, so it must run
     * after the panels exist.
     */
    private void tema() {
        jPanel1.setBackground(TemaAplicacao.corDestaque);
        jPanel2.setBackground(TemaAplicacao.corDestaque);
        jPanel3.setBackground(TemaAplicacao.corInterno);
    }

    /**
     * Text for the visible Status column, derived from the stored code. Pairs share a label: 2 and
     * 3 both show ciência, and 4 and 5 both show confirmação. Code 0, negatives and anything above
     * 7 give an empty string, so a status 0 row shows a blank Status cell.
     */
    private String status(int x) {
        switch (x) {
            case 1:
                return "PENDENTE DE MANIFESTO";
            case 2:
            case 3:
                return "CIENTE DA OPERAÇÃO";
            case 4:
            case 5:
                return "CONFIRMAÇÃO DA OPERAÇÃO";
            case 6:
                return "DESCONHECIMENTO DA OPERAÇÃO";
            case 7:
                return "OPERAÇÃO NÃO REALIZADA";
            default:
                return "";
        }
    }

    /**
     * Metodo carregar as informações do banco de dados para exibir na tabela
     */
    private void carregar() {

        // Empties the model before refilling it: removing index 0 once per row works because each
        // removal shifts the remaining rows up. row is then reused as the index of the next
        // appended row.
        int row = model.getRowCount();
        for (int i = 0; i < row; i++) {
            model.removeRow(0);
        }
        row = 0;
        // The connection is closed by try-with-resources; only SQLException is caught and printed,
        // so a failed load leaves the table empty and lblNSU unchanged.
        try (Connection cx = new ConexaoBD().conexao_2) {
            // Newest emission first, capped by quantidadeRegistro; the field is an Integer, so the
            // concatenated LIMIT is always a number.
            PreparedStatement ps = cx.prepareStatement("select nsu, emissao, fantasia, cnpj, vnf, cvnfe, status, ok from tbl_manifesto order by emissao desc limit " + quantidadeRegistro);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                // DefaultTableModel pads an empty array to the column count with nulls, so each
                // cell can then be filled by index; row equals the new row's index because rows
                // are only appended.
                Object[] ob = {};
                model.addRow(ob);
                model.setValueAt(rs.getString("nsu"), row, 0);
                model.setValueAt(Datas.dataView(rs.getDate("emissao")), row, 1);
                model.setValueAt(rs.getString("fantasia"), row, 2);
                model.setValueAt(rs.getString("cnpj"), row, 3);
                model.setValueAt(FormatGeral.formatDinheiro().format(rs.getBigDecimal("vnf")), row, 4);
                model.setValueAt(rs.getString("cvnfe"), row, 5);
                model.setValueAt(status(rs.getInt("status")), row, 6);
                // Column 7 keeps the raw status code as text; readers recover it with
                // Integer.valueOf on its string form.
                model.setValueAt(rs.getString("status"), row, 7);
                // Columns 8 and 9 are declared Boolean in initComponents, so these values render
                // as checkboxes.
                model.setValueAt(rs.getInt("ok") == 1, row, 8);
                // Column 9 is true only for status 3 or 5, the two COMPLETA_ codes for which
                // importar and baixarXMLouPDF use the stored XML without querying again.
                model.setValueAt((rs.getInt("status") == 5 || rs.getInt("status") == 3), row, 9);
                row++;
            }
            // Runs on the same open connection before it closes; see ultNSU for how a missing
            // counter row is seeded.
            lblNSU.setText(String.valueOf(ultNSU(cx)));
        } catch (SQLException e) {
            System.err.println(e);
        }
    }

    /**
     * Returns the last NSU kept in inf_versao under id_versao 31052023. When that row is missing,
     * it seeds it with the highest nsu in tbl_manifesto; for example, stored nsu values 40, 41 and
     * 57 give 57, which is inserted and returned. When tbl_manifesto is also empty, nothing is
     * inserted and 0 is returned, so the next call repeats the lookup.
     */
    private long ultNSU(Connection cx) throws SQLException {
        long nsu = 0;
        PreparedStatement ps = cx.prepareStatement("select versao from inf_versao where id_versao = 31052023");
        ResultSet rs = ps.executeQuery();
        if (rs.next()) {
            nsu = rs.getLong("versao");
        } else {
            ps = cx.prepareStatement("select nsu from tbl_manifesto order by nsu desc  limit 1");
            rs = ps.executeQuery();
            if (rs.next()) {
                nsu = rs.getLong("nsu");
                ps = cx.prepareStatement("insert into inf_versao (id_versao, versao) values (31052023, ?)");
                ps.setLong(1, nsu);
                ps.execute();
            }
        }

        return nsu;
    }

    /**
     * Stores every entry of a SEFAZ response and reports the outcome. Each entry's schema gives a
     * status, its compressed XML is decompressed and parsed into a detalheXMLResumido, and the row
     * with that key (cvnfe) is updated or inserted. With gravarNSU true, the returned ultNSU is
     * stored and shown and per-key lines stay out of the message. With false, each stored key is
     * prepended to mensagemRetorno. It ends with a dialog and carregar.
     */
    private void salvandoDados(RespostaSefaz resposta, String mensagemRetorno, boolean gravarNSU) {
        // cx holds psUpdate and psInsert for all entries and stays open until the final reload.
        try (Connection cx = new ConexaoBD().conexao_2) {
            detalheXMLResumido resp;
            // Matches an ISO-style timestamp ending in an offset such as -03:00; an emission text
            // in another form throws ParseException, caught per entry below.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
            PreparedStatement psUpdate
                    = cx.prepareStatement("update tbl_manifesto set nsu = ?, xml = ? , status = ? where cvnfe = ?");
            PreparedStatement psInsert
                    = cx.prepareStatement("insert into tbl_manifesto (nsu,status,xml,id_funcionario,cvnfe,cnpj,fantasia,emissao,vnf)"
                            + " values (?,?,?,?,?,?,?,?,?) ");
            PreparedStatement ps = cx.prepareStatement("select nsu, status from tbl_manifesto where cvnfe = ?");

            // Failures are contained per entry: a parse error only leaves resp null and a database
            // error shows a dialog, so the loop goes on with the next entry.
            for (int i = 0; i < resposta.size(); i++) {
                System.out.println(i);
                // Starting from 1, schema yields 1 for a resNFe entry, 3 for a procNFe entry (x is
                // not 4) and 1 for any other name. x is both the status stored for the row and the
                // parser selector below: 1 maps to FORMA_REDUZIDA_PENDENTE_MANIFESTO and is read
                // with lerXMLResumido, 3 maps to COMPLETA_CIENCIA_MANIFESTO and is read with
                // lerXMLCompleto.
                int x = schema(resposta.get(i).getSchema(), 1);
                statusManifesto retorno = retornarIntEnum(x);
                resp = null;

                try {
                    if (retorno == statusManifesto.FALTA_MANIFESTO
                            || retorno == statusManifesto.FORMA_REDUZIDA_PENDENTE_MANIFESTO
                            || retorno == statusManifesto.FORMA_REDUZIDA_CIENCIA_MANIFESTO) {
                        lerXMLManifesto lerXMLManifesto1 = new lerXMLManifesto();
                        // If decompression or parsing throws, resp stays null, and the check below
                        // skips the entry with only a printed error.
                        resp = (lerXMLManifesto1.lerXMLResumido(manifesto.gZipToXml(resposta.get(i).getgZipToXml())));
                    } else {
                        lerXMLManifesto lerXMLManifesto1 = new lerXMLManifesto();
                        resp = (lerXMLManifesto1.lerXMLCompleto(manifesto.gZipToXml(resposta.get(i).getgZipToXml())));
                    }
                } catch (IOException | ParserConfigurationException | SAXException e) {
                    System.err.println(e);
                }

                // An entry whose parsed key is empty is not stored. A second connection is opened
                // per entry for the existence lookup, while cx keeps the prepared insert and
                // update.
                if (resp != null && !resp.getChave().equals("")) {

                    try (Connection cx2 = new ConexaoBD().conexao_2) {
                        PreparedStatement psTeste = cx2.prepareStatement("select nsu, status from tbl_manifesto where cvnfe = ?");
                        psTeste.setString(1, resp.getChave());
                        ResultSet rsTeste = psTeste.executeQuery();

                        // An existing row has its nsu, xml and status overwritten with this
                        // document's values only when the stored status is not higher. The
                        // comparison further below only selects the message text.
                        if (rsTeste.next()) {
                            //ATUALIZANDO NOTA JA EXISTENTE
                            if (rsTeste.getInt("status") <= x) {
                                psUpdate.setLong(1, resposta.get(i).getNSU());
                                psUpdate.setString(2, resposta.get(i).getgZipToXml());
                                psUpdate.setInt(3, x);
                                psUpdate.setString(4, resp.getChave());
                                psUpdate.execute();
                            }
                            // Example: stored status 1 with nsu 10 and an incoming procNFe entry
                            // (x = 3) with NSU 12 rewrites the row with 12, the new XML and 3, and
                            // reports the key as added. An incoming x = 1 against stored status 3
                            // changes nothing and reports the note as already present. Equal
                            // statuses update the row but still take the already-present text.
                            if (rsTeste.getInt("status") < x
                                    && rsTeste.getLong("nsu") < resposta.get(i).getNSU()) {
                                if (!gravarNSU) {
                                    mensagemRetorno = "Chave " + resp.getChave() + " add BD\n" + mensagemRetorno;
                                }
                            } else {
                                if (!gravarNSU) {
                                    mensagemRetorno = "Nota já add anteriormente Banco de dado" + mensagemRetorno;
                                }
                            }
                        } else {
                            // INSERINDO NOTA NOVA
                            psInsert.setLong(1, resposta.get(i).getNSU());
                            // New rows get the compressed XML as received, status x, the logged-in
                            // employee id and the parsed key, CNPJ, name, emission and value; ok
                            // is not in the column list.
                            psInsert.setInt(2, x);
                            psInsert.setString(3, resposta.get(i).getgZipToXml());
                            psInsert.setInt(4, Integer.valueOf(SessaoAplicacao.idFuncionario));
                            psInsert.setString(5, resp.getChave());
                            psInsert.setString(6, resp.getCnpj());
                            psInsert.setString(7, resp.getFantasia());
                            // Bound with setDate, a date-only SQL type; a ParseException from df
                            // lands in the per-entry catch and this entry is not inserted.
                            psInsert.setDate(8, new Date(df.parse(resp.getEmissao()).getTime()));
                            psInsert.setBigDecimal(9, resp.getvNf());
                            psInsert.execute();
                            if (!gravarNSU) {
                                mensagemRetorno = "Chave " + resp.getChave() + " add BD\n" + mensagemRetorno;
                            }
                        }
                    } catch (Exception e) {
                        JOptionPane.showMessageDialog(this, e.getMessage());
                    }
                }
            }

            //UPDATE ULTIMO NSU
            if (resposta.getUltNSU() != null && gravarNSU) {
                // Only an UPDATE: the inf_versao row it needs is created by ultNSU when carregar
                // runs with at least one stored row. getUltNSU is text, so a non-numeric value
                // throws NumberFormatException into the outer catch, which skips the dialog and
                // reload below.
                ps = cx.prepareStatement("update inf_versao set versao = ? where id_versao = 31052023");
                ps.setLong(1, Long.parseLong(resposta.getUltNSU()));
                ps.execute();
                lblNSU.setText("" + Long.parseLong(resposta.getUltNSU()));

            }

            // Shows the accumulated message, then carregar reloads the table so that new and
            // changed rows appear.
            JOptionPane.showMessageDialog(this, mensagemRetorno);
            carregar();

        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, e.getMessage());
        }

    }

    /**
     * Queries the national base from the last NSU shown in lblNSU; an empty or non-numeric field
     * falls back to 0. Without a certificate, only SelecionaCertificado is opened and the query
     * must be started again. salvandoDados runs with gravarNSU true, so lblNSU and inf_versao move
     * to the returned ultNSU when there is one.
     */
    private void consultarNFeBaseNac() {
        long NSU = 0;
        try {
            NSU = Long.parseLong(lblNSU.getText());
        } catch (Exception e) {
        }

        String mensagemRetorno = "";
        try {
            if (FiscalContext.obterCertificado() == null) {
                new SelecionaCertificado(this);
            } else {
                RespostaSefaz resposta = manifesto.consultarManifestoPeloUltimoNSU(NSU);
                mensagemRetorno += "***Retorno SEFAZ***\n";
                mensagemRetorno += "Cód " + resposta.getcStat()
                        + " : " + resposta.getxMotivo() + "\n";
                salvandoDados(resposta, mensagemRetorno, true);
            }

        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, e.getMessage());
        }
    }

    /**
     * Metodo retornar um numero de status conforme o schema: resNFe mantem o
     * status atual, procNFe retorna 5 se o status atual for 4, senao 3
     *
     * @param schema resposta do retorno de cada schema
     * @param x status atual
     */
    private int schema(String schema, int x) {

        // Detects the schema by substring: replace returns an equal string only when the name
        // doesn't contain the token. resNFe is tested first and keeps the current status. procNFe
        // gives 5 when x is 4 and 3 otherwise, so x = 2 gives 3 and x = 4 gives 5. Any other name
        // keeps x.
        String sc = schema.replace("resNFe", "");
        if (!schema.equals(sc)) {
            return x;
        }
        sc = schema.replace("procNFe", "");
        if (!schema.equals(sc)) {
            if (x == 4) {
                return 5;
            } else {
                return 3;
            }
        }
        return x;
    }

    /**
     * Disposes this window and hands control back to grid. importar calls it before acaoImportar,
     * so the subclass action runs after this window is gone.
     */
    private void fechar() {
        this.dispose();
        this.grid.setEnabled(true);
        this.grid.requestFocus();
    }

    /**
     * Sends the event coded 210210 for the selected row, but only when its stored status is 7
     * (OPERACAO_NAO_REALIZADA) or 1 (FORMA_REDUZIDA_PENDENTE_MANIFESTO). Any other status,
     * including the 0 passed on by importar and baixarXMLouPDF, only toggles the wait cursor. On
     * cStat 135 or 573, the row's status becomes 2.
     */
    private void cienciaOperacao() {
        if (FiscalContext.obterCertificado() == null) {
            new SelecionaCertificado(this);
        } else {
            Cursor cursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
            this.setCursor(cursor);

            String mensagemRetorno = "";
            int x = jTable1.getSelectedRow();
            // jTable1.getValueAt takes view indexes, so with the txChave filter active it still
            // reads the row as displayed.
            int v = Integer.valueOf("" + jTable1.getValueAt(x, 7));
            statusManifesto retorno = retornarIntEnum(v);
            if (retorno == statusManifesto.OPERACAO_NAO_REALIZADA
                    || retorno == statusManifesto.FORMA_REDUZIDA_PENDENTE_MANIFESTO) {
                String chave = String.valueOf(jTable1.getValueAt(x, 5));
                String numero = String.valueOf(jTable1.getValueAt(x, 0));

                try (Connection cx = new ConexaoBD().conexao_2) {
                    ManifestoFuncao funcao = new ManifestoFuncao();

                    // The local String named manifesto hides the manifesto field inside this
                    // block; the third argument is the justification text, which only
                    // opNaoRealizada fills.
                    String manifesto = funcao.Manifestofuncao(chave, "210210", null);
                    RespostaSefaz resposta
                            = funcao.manifesto(manifesto);

                    // The status is written only for cStat 135 or 573; any other code still shows
                    // the SEFAZ message and reloads without changing the row.
                    if (resposta.getcStat().equals("135") || resposta.getcStat().equals("573")) {
                        statusUpdate(cx, 2, numero);
                    }
                    mensagemRetorno += "***Retorno SEFAZ***\n";
                    mensagemRetorno += "Cód " + resposta.getcStat()
                            + " : " + resposta.getxMotivo() + "\n";

                } catch (Exception e) {
                    mensagemRetorno = e.getMessage();
                }
                JOptionPane.showMessageDialog(this, mensagemRetorno);
                carregar();
            }
            cursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
            this.setCursor(cursor);
        }
    }

    /**
     * Sends event 210200 for the selected row whatever its stored status, and on cStat 135 or 573
     * sets it to 5, the code retornarIntEnum maps to COMPLETA_CONFIRMACAO. An exception replaces
     * the message text, which is shown before the reload.
     */
    private void confirmarOperacao() {
        if (FiscalContext.obterCertificado() == null) {
            new SelecionaCertificado(this);
        } else {
            Cursor cursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
            this.setCursor(cursor);

            String mensagemRetorno = "";
            int x = jTable1.getSelectedRow();
            String chave = String.valueOf(jTable1.getValueAt(x, 5));
            String numero = String.valueOf(jTable1.getValueAt(x, 0));

            try (Connection cx = new ConexaoBD().conexao_2) {
                ManifestoFuncao funcao = new ManifestoFuncao();
                String manifesto = funcao.Manifestofuncao(chave, "210200", null);
                RespostaSefaz resposta
                        = funcao.manifesto(manifesto);
                if (resposta.getcStat().equals("135") || resposta.getcStat().equals("573")) {
                    statusUpdate(cx, 5, numero);
                }
                mensagemRetorno += "***Retorno SEFAZ***\n";
                mensagemRetorno += "Cód " + resposta.getcStat()
                        + " : " + resposta.getxMotivo() + "\n";

            } catch (Exception e) {
                mensagemRetorno = e.getMessage();
            }

            JOptionPane.showMessageDialog(this, mensagemRetorno);
            carregar();

            cursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
            this.setCursor(cursor);
        }
    }

    /**
     * Same event and status write as confirmarOperacao, but with no certificate check, wait
     * cursor, dialog or reload; errors are only printed. importar calls it for status 3 rows after
     * the XML file has been written.
     */
    private void confirmarOperacaoResumida() {
        String mensagemRetorno = "";
        int x = jTable1.getSelectedRow();
        String chave = String.valueOf(jTable1.getValueAt(x, 5));
        String numero = String.valueOf(jTable1.getValueAt(x, 0));

        try (Connection cx = new ConexaoBD().conexao_2) {
            ManifestoFuncao funcao = new ManifestoFuncao();
            String manifesto = funcao.Manifestofuncao(chave, "210200", null);
            RespostaSefaz resposta
                    = funcao.manifesto(manifesto);
            if (resposta.getcStat().equals("135") || resposta.getcStat().equals("573")) {
                statusUpdate(cx, 5, numero);
            }
            mensagemRetorno += "***Retorno SEFAZ***\n";
            mensagemRetorno += "Cód " + resposta.getcStat()
                    + " : " + resposta.getxMotivo() + "\n";
        } catch (Exception e) {
            mensagemRetorno = e.getMessage();
            System.err.println(e.getMessage() + "\n" + mensagemRetorno);
        }
    }

    /**
     * Sends event 210220 for the selected row and, on cStat 135 or 573, sets status 6
     * (DESCONHECIMENTO); any stored status is accepted.
     */
    private void desconhecimentoOperacao() {
        if (FiscalContext.obterCertificado() == null) {
            new SelecionaCertificado(this);
        } else {
            Cursor cursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
            this.setCursor(cursor);

            String mensagemRetorno = "";
            int x = jTable1.getSelectedRow();
            String chave = String.valueOf(jTable1.getValueAt(x, 5));
            String numero = String.valueOf(jTable1.getValueAt(x, 0));

            try (Connection cx = new ConexaoBD().conexao_2) {
                ManifestoFuncao funcao = new ManifestoFuncao();
                String manifesto = funcao.Manifestofuncao(chave, "210220", null);
                RespostaSefaz resposta
                        = funcao.manifesto(manifesto);

                if (resposta.getcStat().equals("135") || resposta.getcStat().equals("573")) {
                    statusUpdate(cx, 6, numero);
                }
                mensagemRetorno += "***Retorno SEFAZ***\n";
                mensagemRetorno += "Cód " + resposta.getcStat()
                        + " : " + resposta.getxMotivo() + "\n";

            } catch (Exception e) {
                mensagemRetorno = e.getMessage();
            }
            JOptionPane.showMessageDialog(this, mensagemRetorno);
            carregar();

            cursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
            this.setCursor(cursor);

        }
    }

    /**
     * Keys the row by nsu, parsed from column 0's text, while salvandoDados keys by cvnfe; a
     * non-numeric nsu throws NumberFormatException, and with no matching row the update changes
     * nothing.
     */
    private void statusUpdate(Connection cx, int status, String numero) throws SQLException {
        PreparedStatement ps = cx.prepareStatement("update tbl_manifesto set status = ? where nsu = ? ");
        ps.setInt(1, status);
        ps.setLong(2, Long.parseLong(numero));
        ps.execute();
    }

    /**
     * Asks for a justification and sends event 210240 with it; Cancel returns null, and then
     * nothing is sent or reloaded. On cStat 135 or 573, the status becomes 7. Unlike the other
     * event methods, errors are only printed.
     */
    private void opNaoRealizada() {
        if (FiscalContext.obterCertificado() == null) {
            new SelecionaCertificado(this);
        } else {

            Cursor cursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
            this.setCursor(cursor);

            String mensagemRetorno = "";
            int x = jTable1.getSelectedRow();
            String chave = String.valueOf(jTable1.getValueAt(x, 5));
            String numero = String.valueOf(jTable1.getValueAt(x, 0));
            try (Connection cx = new ConexaoBD().conexao_2) {
                ManifestoFuncao funcao = new ManifestoFuncao();
                // The prompt asks for 15 to 255 characters, but the text is passed on as typed
                // with no check here.
                String motivo = JOptionPane
                        .showInputDialog(this, "Justificativa, digite 15-255 caracteres)");

                if (motivo != null) {
                    String manifesto = funcao.Manifestofuncao(chave, "210240", motivo);
                    RespostaSefaz resposta
                            = funcao.manifesto(manifesto);
                    if (resposta.getcStat().equals("135") || resposta.getcStat().equals("573")) {
                        statusUpdate(cx, 7, numero);
                    }
                    mensagemRetorno += "***Retorno SEFAZ***\n";
                    mensagemRetorno += "Cód " + resposta.getcStat()
                            + " : " + resposta.getxMotivo() + "\n";
                    JOptionPane.showMessageDialog(this, mensagemRetorno);
                    carregar();
                }
            } catch (Exception e) {
                System.err.println(e.getMessage());
            }
            cursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
            this.setCursor(cursor);
        }
    }

    /**
     * Prepares the selected document for the subclass's acaoImportar: it writes the decompressed
     * XML to manifesto.xml under C: and the AppContext.localInstalacao folder, then closes this
     * window. The path taken depends on the stored status, as the branches below show.
     */
    private void importar() {
        if (FiscalContext.obterCertificado() == null) {
            new SelecionaCertificado(this);
        } else {
            //Ficar esperando ate importar nota
            Cursor cursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
            this.setCursor(cursor);

            // Read once from column 7; the status 2 and 4 branch reassigns it from each returned
            // schema.
            statusManifesto retornoEnum = retornarIntEnum(Integer.valueOf(jTable1.getValueAt(jTable1.getSelectedRow(), 7) + ""));
            // Status 0 and 1 only send the ciência event, and cienciaOperacao itself ignores 0. A
            // row that moves to 2 follows the query branch below on a later import.
            if (retornoEnum == statusManifesto.FALTA_MANIFESTO
                    || retornoEnum == statusManifesto.FORMA_REDUZIDA_PENDENTE_MANIFESTO) {
                cienciaOperacao();
            }
            // Status 3 and 5 already hold the complete XML, so nothing is queried. The row is
            // marked ok = 1 and the file is written. A status 3 row is also confirmed through
            // confirmarOperacaoResumida, and then the window closes and acaoImportar runs.
            if (retornoEnum == statusManifesto.COMPLETA_CIENCIA_MANIFESTO
                    || retornoEnum == statusManifesto.COMPLETA_CONFIRMACAO) {
                try (Connection cx = new ConexaoBD().conexao_2) {

                    PreparedStatement ps = cx.prepareStatement("select * from tbl_manifesto where nsu = ?");
                    ps.setLong(1, Long.parseLong(jTable1.getValueAt(jTable1.getSelectedRow(), 0) + ""));
                    ResultSet rs = ps.executeQuery();
                    if (rs.next()) {
                        String xml = rs.getString("xml");

                        // ok = 1 is what column 8 shows as Importado after the next carregar.
                        PreparedStatement psUpdate2 = cx.prepareStatement("update tbl_manifesto set ok =1  where nsu = ?");
                        psUpdate2.setLong(1, Long.parseLong(jTable1.getValueAt(jTable1.getSelectedRow(), 0) + ""));
                        psUpdate2.execute();

                        String xmlString = manifesto.gZipToXml(xml);
                        // Criando o arquivo de saida
                        OutputStream outXml = new FileOutputStream(new File("C:\\" + AppContext.localInstalacao + "/manifesto.xml"));
                        // Converte a string em um array de bytes 
                        outXml.write(xmlString.getBytes("UTF8"));
                        // FileOutputStream truncates by default, so each import overwrites the
                        // previous manifesto.xml.
                        outXml.close();

                        if (retornoEnum == statusManifesto.COMPLETA_CIENCIA_MANIFESTO) {
                            confirmarOperacaoResumida();
                        }
                        fechar();
                        acaoImportar();
                    }
                } catch (Exception e) {
                    // Any exception in this branch, including a write error, is reported with the
                    // same not-yet-available text followed by the exception message.
                    JOptionPane.showMessageDialog(this, "Nota ainda não esta disponivel para download\n"
                            + "Tente novamente em 15 minutos\n" + e.getMessage());
                }
            }

            // Status 2 and 4 hold only the summary, so the document is requested again by key, and
            // an empty response shows the SEFAZ code. Each returned entry updates the row by nsu
            // with the schema-derived status and the entry's XML. Only when that status is 3 or 5
            // is the file written and the import carried out.
            if (retornoEnum == statusManifesto.FORMA_REDUZIDA_CIENCIA_MANIFESTO
                    || retornoEnum == statusManifesto.FORMA_REDUZIDA_CONFIRMACAO) {
                String chave = String.valueOf(jTable1.getValueAt(jTable1.getSelectedRow(), 5));
                String nsu = String.valueOf(jTable1.getValueAt(jTable1.getSelectedRow(), 0));

                try (Connection cx = new ConexaoBD().conexao_2) {
                    RespostaSefaz resposta
                            = manifesto.consultarManifestoPelaChave(chave);
                    if (resposta.size() == 0) {
                        String mensagemRetorno = "***Retorno SEFAZ***\n";
                        mensagemRetorno += "Cód " + resposta.getcStat()
                                + " : " + resposta.getxMotivo() + "\n";
                        JOptionPane.showMessageDialog(this, mensagemRetorno);
                    }
                    for (int i = 0; i < resposta.size(); i++) {
                        // Example: stored 4 with a procNFe entry gives 5, so the file is written
                        // without another confirmation. Stored 2 with procNFe gives 3, so
                        // confirmarOperacaoResumida also runs. A resNFe entry keeps 2 or 4 and
                        // shows the not-available message.
                        int intSchema = schema(resposta.get(i).getSchema(), retornarEnumInt(retornoEnum));
                        retornoEnum = retornarIntEnum(intSchema);
                        PreparedStatement psUpdate1
                                = cx.prepareStatement("update tbl_manifesto set  status = ?,xml = ?,id_funcionario = ?  where nsu = ?");

                        psUpdate1.setInt(1, intSchema);
                        psUpdate1.setString(2, resposta.get(i).getgZipToXml());
                        psUpdate1.setInt(3, Integer.valueOf(SessaoAplicacao.idFuncionario));
                        psUpdate1.setLong(4, Long.parseLong(nsu));
                        psUpdate1.execute();

                        if (retornoEnum != statusManifesto.COMPLETA_CIENCIA_MANIFESTO
                                && retornoEnum != statusManifesto.COMPLETA_CONFIRMACAO) {
                            JOptionPane.showMessageDialog(this, "XML ainda não disponivel na base nacional, tente novamente mais tarde.");
                        } else {
                            PreparedStatement psUpdate2 = cx.prepareStatement("update tbl_manifesto set ok =1  where nsu = ?");
                            psUpdate2.setLong(1, Long.parseLong(jTable1.getValueAt(jTable1.getSelectedRow(), 0) + ""));
                            psUpdate2.execute();

                            // Decompresses the XML from the response entry, the same text just
                            // stored in the row.
                            String xmlString = manifesto.gZipToXml(resposta.get(i).getgZipToXml());
                            // Criando o arquivo de saida
                            OutputStream outXml = new FileOutputStream(new File("C:\\" + AppContext.localInstalacao + "/manifesto.xml"));
                            // Converte a string em um array de bytes 
                            outXml.write(xmlString.getBytes("UTF8"));
                            outXml.close();
                            if (retornoEnum == statusManifesto.COMPLETA_CIENCIA_MANIFESTO) {
                                confirmarOperacaoResumida();
                            }
                            fechar();
                            acaoImportar();
                        }
                    }

                } catch (Exception e) {
                    JOptionPane.showMessageDialog(this, "Nota ainda não esta disponivel para download\n"
                            + "Tente novamente em 15 minutos\n" + e.getMessage());
                }

            }

            cursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
            this.setCursor(cursor);
        }

    }

    /**
     * Asks for a target file and hands its path to baixarXML; showOpenDialog is given Save labels
     * and a title so it reads as a save dialog, starting in the user's Desktop folder.
     */
    private void gerarXML() {
        FileNameExtensionFilter fn = new FileNameExtensionFilter("Arquivo XML (*.xml)", "xml");
        JFileChooser fc = new JFileChooser();
        String diretorioPadrao = System.getProperty("user.home") + "/Desktop";
        File dir = new File(diretorioPadrao);
        fc.setCurrentDirectory(dir);
        fc.setAcceptAllFileFilterUsed(false);
        fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        fc.setFileFilter(fn);
        fc.setDialogTitle("Salvar como");
        fc.setApproveButtonText("Salvar");
        fc.setApproveButtonToolTipText("Salvar como");

        int ret = fc.showOpenDialog(this);
        if (ret == JFileChooser.APPROVE_OPTION) {
            // .xml is always appended, so choosing nota writes nota.xml, and choosing nota.xml
            // writes nota.xml.xml.
            baixarXML(fc.getSelectedFile().getAbsolutePath() + ".xml");
        }
    }

    /**
     * Same dialog as gerarXML but filtered to PDF, and .pdf is always appended before calling
     * baixarPDF.
     */
    private void gerarPDF() {
        FileNameExtensionFilter fn = new FileNameExtensionFilter("Arquivo PDF (*.pdf)", "pdf");
        JFileChooser fc = new JFileChooser();
        String diretorioPadrao = System.getProperty("user.home") + "/Desktop";
        File dir = new File(diretorioPadrao);
        fc.setCurrentDirectory(dir);
        fc.setAcceptAllFileFilterUsed(false);
        fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        fc.setFileFilter(fn);
        fc.setDialogTitle("Salvar como");
        fc.setApproveButtonText("Salvar");
        fc.setApproveButtonToolTipText("Salvar como");

        int ret = fc.showOpenDialog(this);
        if (ret == JFileChooser.APPROVE_OPTION) {
            baixarPDF(fc.getSelectedFile().getAbsolutePath() + ".pdf");
        }
    }

    /**
     * Reads the selected row's stored XML by nsu, decompresses it with gZipToXml and writes it as
     * UTF-8 to xmlDestino, replacing any existing file; when no row has that nsu, no file is
     * written and no message appears.
     */
    private void baixarXML(String xmlDestino) {
        try (Connection cx = new ConexaoBD().conexao_2) {

            PreparedStatement ps = cx.prepareStatement("select xml from tbl_manifesto where nsu =?");
            ps.setLong(1, Long.parseLong(jTable1.getValueAt(jTable1.getSelectedRow(), 0) + ""));
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                String xml = rs.getString("xml");
                xml = manifesto.gZipToXml(xml);
                // Criando o arquivo de saida
                OutputStream outXml = new FileOutputStream(new File(xmlDestino));

                // Converte a string em um array de bytes 
                outXml.write(xml.getBytes("UTF8"));

                outXml.close();
                JOptionPane.showMessageDialog(this, "Arquivo XML salvo");
            }
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, e.getMessage());
        }

    }

    /**
     * Builds a PDF from the selected row's decompressed XML with the danfeR.jasper report;
     * xmlDestino is the PDF output path here.
     */
    private void baixarPDF(String xmlDestino) {
        try (Connection cx = new ConexaoBD().conexao_2) {
            PreparedStatement ps = cx.prepareStatement("select * from tbl_manifesto where nsu = ?");
            ps.setLong(1, Long.parseLong(jTable1.getValueAt(jTable1.getSelectedRow(), 0) + ""));
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                String xml = rs.getString("xml");

                xml = manifesto.gZipToXml(xml);
                InputStream stream = new ByteArrayInputStream(xml.getBytes("UTF8"));
                // Each /nfeProc/NFe/infNFe/det element of the XML becomes one report record; XML
                // with a different root path yields no records.
                JRXmlDataSource jrXmlDataSource = new JRXmlDataSource(stream, "/nfeProc/NFe/infNFe/det");

                // Filled with no parameters; PreparacaoJasper.antesDoRelatorio receives the
                // compiled report stream before filling.
                JasperPrint jp = JasperFillManager.fillReport(PreparacaoJasper.antesDoRelatorio(getClass().getResourceAsStream("/ireport/danfeR.jasper")), null, jrXmlDataSource);
                // Criando o arquivo de saida

                OutputStream outPdf = new FileOutputStream(new File(xmlDestino));

                outPdf.write(JasperExportManager.exportReportToPdf(jp));
                outPdf.close();
                JOptionPane.showMessageDialog(this, "Arquivo PDF salvo");
            }

        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, e.getMessage());
        }

    }

    /**
     * Asks for an access key and queries it. Cancel returns, and any length other than 44 is
     * rejected before the certificate check. salvandoDados runs with gravarNSU false, so the
     * stored last NSU is untouched and each stored key is listed in the message.
     */
    private void consultarchave() {
        String chave = JOptionPane.showInputDialog(this, "Chave");
        if (chave == null) {
            return;
        }
        if (chave.length() != 44) {
            JOptionPane.showMessageDialog(this, "Chave incorreta");
            return;
        }

        String mensagemRetorno = "";
        try {
            if (FiscalContext.obterCertificado() == null) {
                new SelecionaCertificado(this);
            } else {
                RespostaSefaz resposta = manifesto.consultarManifestoPelaChave(chave);
                mensagemRetorno += "***Retorno SEFAZ***\n";
                mensagemRetorno += "Cód " + resposta.getcStat()
                        + " : " + resposta.getxMotivo() + "\n";
                salvandoDados(resposta, mensagemRetorno, false);
                // setText fires no key event, so the key appears in the filter field but the table
                // is not filtered until a key is released there.
                txChave.setText(chave);
            }
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, e.getMessage());
        }
    }

    /**
     * Asks for one NSU and queries that entry alone; here the certificate is checked before
     * prompting. Non-numeric input is rejected with a message, and results are stored with
     * gravarNSU false.
     */
    private void consultarNSU() {
        try {
            if (FiscalContext.obterCertificado() == null) {
                new SelecionaCertificado(this);
                return;
            }

            String nsu = JOptionPane.showInputDialog(this, "NSU");
            if (nsu == null) {
                return;
            }
            long numeroChave = 0;
            try {
                numeroChave = Long.parseLong(nsu);
            } catch (Exception e) {
                JOptionPane.showMessageDialog(this, "NSU incorreto");
                return;
            }

            String mensagemRetorno = "";
            RespostaSefaz resposta = manifesto.consultarManifestoPeloNSU(numeroChave);
            mensagemRetorno += "***Retorno SEFAZ***\n";
            mensagemRetorno += "Cód " + resposta.getcStat()
                    + " : " + resposta.getxMotivo() + "\n";
            salvandoDados(resposta, mensagemRetorno, false);

        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, e.getMessage());
        }
    }

    /**
     * Saves the selected document as XML (true) or PDF (false), provided its full XML is stored.
     * Status 3 and 5 go straight to the file dialog, and 0 and 1 only run cienciaOperacao. Status
     * 2 and 4 re-query by key, update the row with each entry and open the dialog only once the
     * status reaches 3 or 5.
     */
    private void baixarXMLouPDF(boolean parametroBaixarXML) {
        // Kept as an int because the 2 and 4 branch passes it to schema as the current status.
        int x = Integer.valueOf(jTable1.getValueAt(jTable1.getSelectedRow(), 7) + "");
        statusManifesto retornar = retornarIntEnum(x);
        if (FiscalContext.obterCertificado() == null) {
            new SelecionaCertificado(this);
        } else {
            if (statusManifesto.COMPLETA_CIENCIA_MANIFESTO == retornar
                    || statusManifesto.COMPLETA_CONFIRMACAO == retornar) {
                if (parametroBaixarXML) {
                    gerarXML();
                } else {
                    gerarPDF();
                }
            } else if (statusManifesto.FALTA_MANIFESTO == retornar
                    || statusManifesto.FORMA_REDUZIDA_PENDENTE_MANIFESTO == retornar) {
                cienciaOperacao();
            } else if (statusManifesto.FORMA_REDUZIDA_CIENCIA_MANIFESTO == retornar
                    || statusManifesto.FORMA_REDUZIDA_CONFIRMACAO == retornar) {
                String chave = String.valueOf(jTable1.getValueAt(jTable1.getSelectedRow(), 5));
                String nsu = String.valueOf(jTable1.getValueAt(jTable1.getSelectedRow(), 0));
                try (Connection cx = new ConexaoBD().conexao_2) {
                    RespostaSefaz resposta
                            = manifesto.consultarManifestoPelaChave(chave);
                    for (int i = 0; i < resposta.size(); i++) {
                        // The stored x, not the value from a previous entry, is passed each time,
                        // so every entry is judged against the row's stored status.
                        int status = schema(resposta.get(i).getSchema(), x);
                        retornar = retornarIntEnum(status);
                        PreparedStatement psUpdate1
                                = cx.prepareStatement("update tbl_manifesto set  status = ?,xml = ?,id_funcionario = ?  where nsu = ?");

                        psUpdate1.setInt(1, status);
                        psUpdate1.setString(2, resposta.get(i).getgZipToXml());
                        psUpdate1.setInt(3, Integer.valueOf(SessaoAplicacao.idFuncionario));
                        psUpdate1.setLong(4, Long.parseLong(nsu));
                        psUpdate1.execute();

                        if (statusManifesto.COMPLETA_CIENCIA_MANIFESTO == retornar
                                || statusManifesto.COMPLETA_CONFIRMACAO == retornar) {
                            PreparedStatement psUpdate2 = cx.prepareStatement("update tbl_manifesto set ok =1  where nsu = ?");
                            psUpdate2.setLong(1, Long.parseLong(jTable1.getValueAt(jTable1.getSelectedRow(), 0) + ""));
                            psUpdate2.execute();

                            if (parametroBaixarXML) {
                                gerarXML();
                            } else {
                                gerarPDF();
                            }
                        } else {
                            JOptionPane.showMessageDialog(this, "XML ainda não disponivel na base nacional, tente novamente mais tarde.");
                        }
                    }
                } catch (Exception e) {
                    JOptionPane.showMessageDialog(this, "Erro: " + e.getMessage());
                }

            }
        }
    }

    /**
     * Builds the widgets, popup menu and layouts and wires each listener to the handler methods
     * below; the table model defined here fixes the column order that carregar and the actions
     * index by number.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jPopupMenu1 = new javax.swing.JPopupMenu();
        jMenuImportar = new javax.swing.JMenuItem();
        jMenuItemDanfe = new javax.swing.JMenuItem();
        jMenuItemBaixarXML = new javax.swing.JMenuItem();
        jMenuItem1 = new javax.swing.JMenuItem();
        jMenuItem2 = new javax.swing.JMenuItem();
        jMenuItem3 = new javax.swing.JMenuItem();
        jMenuItem4 = new javax.swing.JMenuItem();
        jPanel2 = new javax.swing.JPanel();
        jPanel1 = new javax.swing.JPanel();
        bConsultarNFeBase = new javax.swing.JButton();
        txChave = new javax.swing.JTextField();
        jLabel1 = new javax.swing.JLabel();
        jLabel3 = new javax.swing.JLabel();
        bAjuda1 = new javax.swing.JButton();
        lblNSU = new javax.swing.JTextField();
        bAjuda2 = new javax.swing.JButton();
        jPanel3 = new javax.swing.JPanel();
        jScrollPane1 = new javax.swing.JScrollPane();
        jTable1 = new javax.swing.JTable();
        jLabel2 = new javax.swing.JLabel();

        jMenuImportar.setText("Importar Nota Fiscal");
        jMenuImportar.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuImportarActionPerformed(evt);
            }
        });
        jPopupMenu1.add(jMenuImportar);

        jMenuItemDanfe.setText("Baixar Danfe");
        jMenuItemDanfe.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItemDanfeActionPerformed(evt);
            }
        });
        jPopupMenu1.add(jMenuItemDanfe);

        jMenuItemBaixarXML.setText("Baixar XML");
        jMenuItemBaixarXML.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItemBaixarXMLActionPerformed(evt);
            }
        });
        jPopupMenu1.add(jMenuItemBaixarXML);

        jMenuItem1.setText("STATUS: Ciência da operação");
        jMenuItem1.setToolTipText("");
        jMenuItem1.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItem1ActionPerformed(evt);
            }
        });
        jPopupMenu1.add(jMenuItem1);

        jMenuItem2.setText("STATUS: Confirmação da operação");
        jMenuItem2.setToolTipText("");
        jMenuItem2.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItem2ActionPerformed(evt);
            }
        });
        jPopupMenu1.add(jMenuItem2);

        jMenuItem3.setText("STATUS: Desconhecimento da operação");
        jMenuItem3.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItem3ActionPerformed(evt);
            }
        });
        jPopupMenu1.add(jMenuItem3);

        jMenuItem4.setText("STATUS: Operação não realizada");
        jMenuItem4.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItem4ActionPerformed(evt);
            }
        });
        jPopupMenu1.add(jMenuItem4);

        // Closing is left to the window listener added in the constructor, which routes it through
        // fechar.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle("Manifesto");

        jPanel2.setBackground(new java.awt.Color(153, 153, 153));

        jPanel1.setBackground(new java.awt.Color(102, 102, 102));
        jPanel1.setBorder(javax.swing.BorderFactory.createTitledBorder(javax.swing.BorderFactory.createEtchedBorder(), "Via consulta a base nacional", javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, new java.awt.Font("Tahoma", 1, 11), new java.awt.Color(240, 240, 240))); // NOI18N
        jPanel1.setForeground(new java.awt.Color(153, 153, 153));

        bConsultarNFeBase.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        bConsultarNFeBase.setIcon(new javax.swing.ImageIcon(getClass().getResource("/imagens/atualiza.png"))); // NOI18N
        bConsultarNFeBase.setText("CONSULTAR  NFe ÚLTIMO NSU");
        bConsultarNFeBase.setToolTipText("Exibe todas as notas destinadas a sua empresa");
        bConsultarNFeBase.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                bConsultarNFeBaseActionPerformed(evt);
            }
        });

        txChave.addFocusListener(new java.awt.event.FocusAdapter() {
            @Override
            public void focusGained(java.awt.event.FocusEvent evt) {
                txChaveFocusGained(evt);
            }
        });
        txChave.addKeyListener(new java.awt.event.KeyAdapter() {
            @Override
            public void keyPressed(java.awt.event.KeyEvent evt) {
                txChaveKeyPressed(evt);
            }

            @Override
            public void keyReleased(java.awt.event.KeyEvent evt) {
                txChaveKeyReleased(evt);
            }
        });

        jLabel1.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        jLabel1.setForeground(new java.awt.Color(240, 240, 240));
        jLabel1.setText("Filtro: Fornecedor /  CNPJ / Chave NFe");

        jLabel3.setFont(new java.awt.Font("Tahoma", 1, 14)); // NOI18N
        jLabel3.setForeground(new java.awt.Color(240, 240, 240));
        jLabel3.setText("Último NSU:");

        bAjuda1.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        bAjuda1.setIcon(new javax.swing.ImageIcon(getClass().getResource("/imagens/atualiza.png"))); // NOI18N
        bAjuda1.setText("CONSULTA NFe  PELA CHAVE");
        bAjuda1.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                bAjuda1ActionPerformed(evt);
            }
        });

        lblNSU.addFocusListener(new java.awt.event.FocusAdapter() {
            @Override
            public void focusLost(java.awt.event.FocusEvent evt) {
                lblNSUFocusLost(evt);
            }
        });

        bAjuda2.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        bAjuda2.setIcon(new javax.swing.ImageIcon(getClass().getResource("/imagens/atualiza.png"))); // NOI18N
        bAjuda2.setText("CONSULTA NFe  POR NSU");
        bAjuda2.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                bAjuda2ActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addComponent(txChave, javax.swing.GroupLayout.PREFERRED_SIZE, 515, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jLabel3)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(lblNSU, javax.swing.GroupLayout.PREFERRED_SIZE, 123, javax.swing.GroupLayout.PREFERRED_SIZE))
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(jLabel1)
                            .addGroup(jPanel1Layout.createSequentialGroup()
                                .addComponent(bConsultarNFeBase, javax.swing.GroupLayout.PREFERRED_SIZE, 246, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addGap(18, 18, 18)
                                .addComponent(bAjuda1, javax.swing.GroupLayout.PREFERRED_SIZE, 251, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addGap(18, 18, 18)
                                .addComponent(bAjuda2, javax.swing.GroupLayout.PREFERRED_SIZE, 230, javax.swing.GroupLayout.PREFERRED_SIZE)))
                        .addGap(0, 0, Short.MAX_VALUE)))
                .addContainerGap())
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(bConsultarNFeBase)
                    .addComponent(bAjuda1)
                    .addComponent(bAjuda2))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jLabel1)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(txChave, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addComponent(lblNSU, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addComponent(jLabel3, javax.swing.GroupLayout.Alignment.TRAILING)))
                .addContainerGap(9, Short.MAX_VALUE))
        );

        javax.swing.GroupLayout jPanel2Layout = new javax.swing.GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jPanel1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addContainerGap())
        );
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jPanel1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // Ten columns, indexed 0 to 9 as carregar fills them; the actions read back 0 (nsu), 5
        // (key) and 7 (raw status).
        jTable1.setModel(new javax.swing.table.DefaultTableModel(
            new Object [][] {

            },
            new String [] {
                "Núm.Seq.Único", "Data emissão", "Fornecedor", "CNPJ", "Valor Nota", "Chave", "Status", "id_status", "Importado", "Disponível"
            }
        ) {
            // Columns 8 and 9 are Boolean, so JTable draws them as checkboxes; the rest render as
            // plain objects.
            Class[] types = new Class [] {
                java.lang.Object.class, java.lang.Object.class, java.lang.Object.class, java.lang.Object.class, java.lang.Object.class, java.lang.Object.class, java.lang.Object.class, java.lang.Object.class, java.lang.Boolean.class, java.lang.Boolean.class
            };
            // No cell is editable, so values change only through carregar.
            boolean[] canEdit = new boolean [] {
                false, false, false, false, false, false, false, false, false, false
            };

            @Override
            public Class getColumnClass(int columnIndex) {
                return types [columnIndex];
            }

            @Override
            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return canEdit [columnIndex];
            }
        });
        // With auto-resize off, the widths from carregarTamanhoColuna are kept, and the scroll
        // pane scrolls horizontally when they exceed the view.
        jTable1.setAutoResizeMode(javax.swing.JTable.AUTO_RESIZE_OFF);
        // The popup's actions use getSelectedRow; jTable1MousePressed selects the pressed cell so
        // that the right-clicked row is the one they act on.
        jTable1.setComponentPopupMenu(jPopupMenu1);
        jTable1.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mousePressed(java.awt.event.MouseEvent evt) {
                jTable1MousePressed(evt);
            }
            @Override
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                jTable1MouseClicked(evt);
            }
        });
        jTable1.addKeyListener(new java.awt.event.KeyAdapter() {
            @Override
            public void keyPressed(java.awt.event.KeyEvent evt) {
                jTable1KeyPressed(evt);
            }
        });
        jScrollPane1.setViewportView(jTable1);

        // 200 matches quantidadeRegistro's initial value; jLabel2MouseClicked rewrites this text.
        jLabel2.setText("*200 últimos registros, Clique aqui para mais");
        jLabel2.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                jLabel2MouseClicked(evt);
            }
        });

        javax.swing.GroupLayout jPanel3Layout = new javax.swing.GroupLayout(jPanel3);
        jPanel3.setLayout(jPanel3Layout);
        jPanel3Layout.setHorizontalGroup(
            jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel3Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jScrollPane1, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, 1154, Short.MAX_VALUE)
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanel3Layout.createSequentialGroup()
                        .addGap(0, 0, Short.MAX_VALUE)
                        .addComponent(jLabel2)))
                .addContainerGap())
        );
        jPanel3Layout.setVerticalGroup(
            jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel3Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 368, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jLabel2)
                .addContainerGap())
        );

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jPanel2, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(jPanel3, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addComponent(jPanel2, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, 0)
                .addComponent(jPanel3, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGap(0, 0, 0))
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void bConsultarNFeBaseActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_bConsultarNFeBaseActionPerformed
        consultarNFeBaseNac();
    }//GEN-LAST:event_bConsultarNFeBaseActionPerformed

    private void jTable1KeyPressed(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_jTable1KeyPressed

        // Key code 10 is KeyEvent.VK_ENTER: Enter in the table runs the last-NSU query, not an
        // action on the selected row.
        if (evt.getKeyCode() == 10) {
            consultarNFeBaseNac();
        }
    }//GEN-LAST:event_jTable1KeyPressed

    private void jTable1MousePressed(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_jTable1MousePressed
        int col = jTable1.columnAtPoint(evt.getPoint());
        int row = jTable1.rowAtPoint(evt.getPoint());
        // A point outside any cell gives -1, and the selection stays as it was.
        if (col == -1 || row == -1) {
            return;
        } else {
            // Selecting the pressed cell makes a right click select the row like a left click
            // does.
            jTable1.setColumnSelectionInterval(col, col);
            jTable1.setRowSelectionInterval(row, row);
        }
    }//GEN-LAST:event_jTable1MousePressed

    private void jMenuItem1ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItem1ActionPerformed
        cienciaOperacao();
    }//GEN-LAST:event_jMenuItem1ActionPerformed

    private void jMenuImportarActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuImportarActionPerformed
        importar();
    }//GEN-LAST:event_jMenuImportarActionPerformed

    /**
     * Empty handler; filtering happens on key release in txChaveKeyReleased.
     */
    private void txChaveFocusGained(java.awt.event.FocusEvent evt) {//GEN-FIRST:event_txChaveFocusGained

    }//GEN-LAST:event_txChaveFocusGained

    private void txChaveKeyPressed(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_txChaveKeyPressed

    }//GEN-LAST:event_txChaveKeyPressed

    /**
     * A double-click imports the clicked row, which the first press already selected through
     * jTable1MousePressed.
     */
    private void jTable1MouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_jTable1MouseClicked
        if (evt.getClickCount() > 1) {
            importar();
        }
    }//GEN-LAST:event_jTable1MouseClicked

    private void jMenuItemBaixarXMLActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItemBaixarXMLActionPerformed
        baixarXMLouPDF(true);
    }//GEN-LAST:event_jMenuItemBaixarXMLActionPerformed

    private void jMenuItemDanfeActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItemDanfeActionPerformed
        baixarXMLouPDF(false);
    }//GEN-LAST:event_jMenuItemDanfeActionPerformed

    private void jMenuItem2ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItem2ActionPerformed
        confirmarOperacao();
    }//GEN-LAST:event_jMenuItem2ActionPerformed

    private void jMenuItem3ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItem3ActionPerformed
        desconhecimentoOperacao();
    }//GEN-LAST:event_jMenuItem3ActionPerformed

    private void jMenuItem4ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItem4ActionPerformed
        opNaoRealizada();
    }//GEN-LAST:event_jMenuItem4ActionPerformed

    /**
     * Filters the loaded rows on every key release in txChave; Enter additionally moves focus to
     * the table.
     */
    private void txChaveKeyReleased(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_txChaveKeyReleased
        DefaultTableModel tabela_clientes = (DefaultTableModel) jTable1.getModel();
        // A fresh sorter replaces the previous one each time, so an earlier filter or sort order
        // does not carry over.
        TableRowSorter<TableModel> sorter = new TableRowSorter<>(tabela_clientes);
        jTable1.setRowSorter(sorter);
        // Upper-cased and stripped of dots, dashes and slashes, so typing 12.345/6-7 searches for
        // 1234567; the result is used as a regular expression matched against every column.
        String text = txChave.getText()
                .toUpperCase()
                .replace(".", "")
                .replace("-", "")
                .replace("/", "");
        // Empty text removes filtering, so all loaded rows show.
        if (text.length() == 0) {
            sorter.setRowFilter(null);
        } else {
            try {

                // Text that is not a valid regex, such as an unbalanced (, throws before
                // setRowFilter runs; the new sorter then has no filter and all rows stay visible.
                sorter.setRowFilter(RowFilter.regexFilter(text));

            } catch (PatternSyntaxException pse) {
                System.err.println("Erro");
            }
        }

        if (evt.getKeyCode() == 10) {
            jTable1.requestFocus();
        }

    }//GEN-LAST:event_txChaveKeyReleased

    private void bAjuda1ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_bAjuda1ActionPerformed
        consultarchave();
    }//GEN-LAST:event_bAjuda1ActionPerformed

    /**
     * Normalizes the field on focus loss: 00123 becomes 123, and anything non-numeric becomes 0.
     * consultarNFeBaseNac then starts from that value, while inf_versao is not changed here.
     */
    private void lblNSUFocusLost(java.awt.event.FocusEvent evt) {//GEN-FIRST:event_lblNSUFocusLost
        try {
            lblNSU.setText(String.valueOf(Long.parseLong(lblNSU.getText())));
        } catch (Exception e) {
            lblNSU.setText("0");
        }
    }//GEN-LAST:event_lblNSUFocusLost

    private void bAjuda2ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_bAjuda2ActionPerformed
        consultarNSU();
    }//GEN-LAST:event_bAjuda2ActionPerformed

    /**
     * Sets the row cap and reloads; Cancel changes nothing, and a non-integer shows an error and
     * keeps the old cap and label.
     */
    private void jLabel2MouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_jLabel2MouseClicked
        try {

            String quantidade = JOptionPane.showInputDialog(this, "Informe a quantidade registro");
            if (quantidade != null) {
                // Stored before the label update and reload so carregar uses the new LIMIT; the
                // label echoes the text as typed.
                this.quantidadeRegistro = Integer.valueOf(quantidade);
                jLabel2.setText("*" + quantidade + " últimos registros, Clique aqui para mais");
                carregar();
            }
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, "Erro na quantidade Informado");
        }
    }//GEN-LAST:event_jLabel2MouseClicked
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton bAjuda1;
    private javax.swing.JButton bAjuda2;
    private javax.swing.JButton bConsultarNFeBase;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JMenuItem jMenuImportar;
    private javax.swing.JMenuItem jMenuItem1;
    private javax.swing.JMenuItem jMenuItem2;
    private javax.swing.JMenuItem jMenuItem3;
    private javax.swing.JMenuItem jMenuItem4;
    private javax.swing.JMenuItem jMenuItemBaixarXML;
    private javax.swing.JMenuItem jMenuItemDanfe;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JPanel jPanel3;
    private javax.swing.JPopupMenu jPopupMenu1;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JTable jTable1;
    private javax.swing.JTextField lblNSU;
    private javax.swing.JTextField txChave;
    // End of variables declaration//GEN-END:variables
    
    public enum statusManifesto {
        /**
         * Each constant's position matches a stored status code from 0 to 7, but the mapping is
         * written out case by case in retornarIntEnum and retornarEnumInt, so reordering these
         * constants alone does not change stored codes.
         */
        FALTA_MANIFESTO,//0
        FORMA_REDUZIDA_PENDENTE_MANIFESTO,//1
        FORMA_REDUZIDA_CIENCIA_MANIFESTO,//2
        COMPLETA_CIENCIA_MANIFESTO,//3
        FORMA_REDUZIDA_CONFIRMACAO,//4
        COMPLETA_CONFIRMACAO,//5
        DESCONHECIMENTO,//6
        OPERACAO_NAO_REALIZADA//7
    }

    /**
     * Maps a stored code to its constant. Codes outside 0 to 7 give null, which matches none of
     * the callers' comparisons, so such rows take no branch.
     */
    private statusManifesto retornarIntEnum(int enumerador) {

        switch (enumerador) {
            case 0:
                return statusManifesto.FALTA_MANIFESTO;
            case 1:
                return statusManifesto.FORMA_REDUZIDA_PENDENTE_MANIFESTO;
            case 2:
                return statusManifesto.FORMA_REDUZIDA_CIENCIA_MANIFESTO;
            case 3:
                return statusManifesto.COMPLETA_CIENCIA_MANIFESTO;
            case 4:
                return statusManifesto.FORMA_REDUZIDA_CONFIRMACAO;
            case 5:
                return statusManifesto.COMPLETA_CONFIRMACAO;
            case 6:
                return statusManifesto.DESCONHECIMENTO;
            case 7:
                return statusManifesto.OPERACAO_NAO_REALIZADA;
            default:
                return null;
        }
    }

    /**
     * Inverse of retornarIntEnum, used by importar to pass the current status to schema; since the
     * switch covers all eight constants, 99 comes back only for null.
     */
    private int retornarEnumInt(statusManifesto enumerador) {
        if (null != enumerador) {
            switch (enumerador) {
                case FALTA_MANIFESTO:
                    return 0;
                case FORMA_REDUZIDA_PENDENTE_MANIFESTO:
                    return 1;
                case FORMA_REDUZIDA_CIENCIA_MANIFESTO:
                    return 2;
                case COMPLETA_CIENCIA_MANIFESTO:
                    return 3;
                case FORMA_REDUZIDA_CONFIRMACAO:
                    return 4;
                case COMPLETA_CONFIRMACAO:
                    return 5;
                case DESCONHECIMENTO:
                    return 6;
                case OPERACAO_NAO_REALIZADA:
                    return 7;
                default:
                    break;
            }
        }
        return 99;

    }

}
