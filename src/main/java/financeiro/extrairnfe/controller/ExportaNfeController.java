/*
 * Backs a JavaFX screen that lists the fiscal documents of a date range, exports their XML into
 * zip archives and sends them by e-mail to an accountant. initialize sets a month-long default
 * range, builds the columns, fills the e-mail fields from ExportaNfeService and loads the table,
 * and the buttons then trigger search, save, send and manual export. A search stores the per-type
 * counters and money totals in fields and text fields, and the export later reads those together
 * with the table rows, so an export reflects the last successful search. Export writes the rows
 * into folders by document type and splits the table into parts of 4000 rows. Each part is zipped,
 * the products of authorized notes are collected into a spreadsheet, and a text report is added to
 * the last part.
 */
package financeiro.extrairnfe.controller;

import ajuste.email.service.EnviarEmailContadorService;

import norvotor.ui.metodos.ZipHelper;
import norvotor.ui.util.Alerta;
import norvotor.ui.util.FormatGeral;
import norvotor.ui.util.Valor;

import financeiro.FinanceiroContext;
import financeiro.ProdutosNota;
import financeiro.extrairnfe.model.EmailConfiguracaoModel;
import financeiro.extrairnfe.model.NfeExportacaoModel;
import financeiro.extrairnfe.model.ResultadoExportaNfe;
import financeiro.extrairnfe.service.ExportaNfeService;

import fiscal.importacao.produto.EntradaXML;
import fiscal.nfe.ImportarXML;
import fiscal.nfe.Retorno;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Row;
import org.xml.sax.SAXException;

public class ExportaNfeController {

    /* ================= UI ================= */

    @FXML
    private TextField txEmailContador;
    @FXML
    private TextField txEmailCopia;
    @FXML
    private TextField txAssuntoEmail;
    @FXML
    private TextField txCorpoEmail;
    @FXML
    private Label txMensagem;
    @FXML
    private Button btSalvar;
    @FXML
    private Button btEnviarEmail;

    @FXML
    private DatePicker dtInicial;
    /**
     * End date of the search range, paired with dtInicial; both must be set for a search to run.
     */
    @FXML
    private DatePicker btFinal;

    @FXML
    private Button btExpNotas;
    @FXML
    private Button btPesqNotas;

    @FXML
    private TableView<NfeExportacaoModel> tabela;
    @FXML
    private TextField txNF;
    @FXML
    private TextField txNFCe;
    @FXML
    private Label txObs;

    /**
     * Window of this screen, set only once the scene is attached (see initialize); it owns the
     * dialogs and the file chooser and is null until then.
     */
    private Stage stage;

    /* ================= CONTADORES ================= */
    private int nfeE, nfeC, nfceE, nfceC, nfceEntrada, nfceI, nfeI;

    /* ================= DADOS ================= */
    private ArrayList<ProdutosNota> list;
    /**
     * dd/MM/yyyy formatter created in inicializarCampos; SimpleDateFormat is not thread-safe, and
     * here it is used only inside a runLater block on the FX thread.
     */
    private SimpleDateFormat formataSoData;

    /* ================= SERVICE ================= */
    private final ExportaNfeService service = new ExportaNfeService();

    /* ================= INIT ================= */

    @FXML
    private void initialize() {

        // The scene and window are not yet attached while FXML initialize runs, so fetching the
        // stage and maximising it is deferred to the FX event queue.
        Platform.runLater(() -> {
            this.stage = (Stage) btPesqNotas.getScene().getWindow();
            stage.setMaximized(true);
        });

        // Order matters: the date pickers get defaults first because carregarTabela returns early
        // when either is empty, and the columns must exist before rows are loaded.
        inicializarCampos();
        inicializarTabela();
        carregarEmail();
        carregarTabela();
        iniciarEvento();
    }

    /* ================= CONFIG ================= */

    private void inicializarCampos() {
        formataSoData = new SimpleDateFormat("dd/MM/yyyy");
        list = new ArrayList<>();

        // The default range is the current month, from day 1 to the last day that lengthOfMonth
        // gives (28, 29, 30 or 31), so a leap-year February ends on the 29th.
        LocalDate hoje = LocalDate.now();
        LocalDate inicioMes = hoje.withDayOfMonth(1);
        LocalDate fimMes = hoje.withDayOfMonth(hoje.lengthOfMonth());

        dtInicial.setValue(inicioMes);
        btFinal.setValue(fimMes);
    }

    private void inicializarTabela() {

        // Columns are rebuilt in code, so any columns declared in the FXML are dropped first.
        tabela.getColumns().clear();

        TableColumn<NfeExportacaoModel, String> colSerie = new TableColumn<>("Série");
        TableColumn<NfeExportacaoModel, String> colNumero = new TableColumn<>("Número");
        TableColumn<NfeExportacaoModel, String> colDocumento = new TableColumn<>("Documento");
        TableColumn<NfeExportacaoModel, String> colData = new TableColumn<>("Data");
        TableColumn<NfeExportacaoModel, BigDecimal> colValorNota = new TableColumn<>("Valor da Nota");
        TableColumn<NfeExportacaoModel, String> colPedido = new TableColumn<>("Pedido");
        TableColumn<NfeExportacaoModel, String> colOrigem = new TableColumn<>("Origem");
        TableColumn<NfeExportacaoModel, String> colXmlAux = new TableColumn<>();

        // PropertyValueFactory looks up each name as a property or getter on NfeExportacaoModel by
        // reflection; a misspelt name leaves the cells empty instead of failing.
        colSerie.setCellValueFactory(new PropertyValueFactory<>("serie"));
        colNumero.setCellValueFactory(new PropertyValueFactory<>("numero"));
        colDocumento.setCellValueFactory(new PropertyValueFactory<>("documento"));
        colData.setCellValueFactory(new PropertyValueFactory<>("data"));
        colValorNota.setCellValueFactory(new PropertyValueFactory<>("valorNota"));
        colPedido.setCellValueFactory(new PropertyValueFactory<>("pedido"));
        // The Origem column shows the main XML text itself, not a file name.
        colOrigem.setCellValueFactory(new PropertyValueFactory<>("xmlPrincipal"));

        colOrigem.setCellFactory(col -> new TableCell<>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                // Cells are reused as the table scrolls, so the empty case must clear the text or
                // a stale value would show.
                if (empty || item == null) {
                    setText(null);
                } else {
                    // Long XML is cut to 40 characters plus an ellipsis: a 100-character string
                    // shows as 43 characters, while one of exactly 40 is shown whole.
                    setText(item.length() > 40
                            ? item.substring(0, 40) + "..."
                            : item);
                }
            }
        });

        colXmlAux.setCellValueFactory(new PropertyValueFactory<>("xmlAuxiliar"));
        colXmlAux.setMinWidth(0);
        colXmlAux.setMaxWidth(0);
        colXmlAux.setPrefWidth(0);

        colSerie.setPrefWidth(100);
        colNumero.setPrefWidth(120);
        colDocumento.setPrefWidth(180);
        colData.setPrefWidth(120);
        colValorNota.setPrefWidth(150);
        colPedido.setPrefWidth(150);
        // Equal min, max and preferred widths pin this column at 150 so the resize policy cannot
        // stretch the XML text.
        colOrigem.setPrefWidth(150);      
        colOrigem.setMinWidth(150);
        colOrigem.setMaxWidth(150);

        FormatGeral.formatoColDinheiro(colValorNota);

        tabela.getColumns().addAll(
                colSerie,
                colNumero,
                colDocumento,
                colData,
                colValorNota,
                colPedido,
                colOrigem
        );

        // The constrained policy shares the table width among the columns, apart from Origem,
        // whose width is pinned.
        tabela.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
    }

    private void iniciarEvento() {
        // Handlers are wired in code after the data has been loaded.
        btSalvar.setOnAction(e -> botaoSalvar());
        btEnviarEmail.setOnAction(e -> EnviarEmail());
        btPesqNotas.setOnAction(e -> pesquisa());
        btExpNotas.setOnAction(e -> exportarNotasManual());
    }

    /* ================= EVENTOS ================= */

    private void pesquisa() {
        carregarTabela();
    }

    private void exportarNotasManual() {

        FileChooser fc = new FileChooser();
        fc.setTitle("Salvar como");

        // The chooser starts in the user's Desktop only when that folder exists; otherwise the
        // platform default is used.
        File dirPadrao = new File(System.getProperty("user.home") + File.separator + "Desktop");
        if (dirPadrao.exists()) {
            fc.setInitialDirectory(dirPadrao);
        }

        File destino = fc.showSaveDialog(stage);
        if (destino == null) {
            return;
        }

        // Only the folder of the chosen file is used: exportar writes a notas folder and its zip
        // there, and mode 0 sends nothing by e-mail.
        try {
            // força execução SINCRONA (MANUAL)
            exportar(destino.getParent(), 0); // 0 = manual
            Alerta.mostrarInfo(stage, "Notas exportadas com sucesso!");

        } catch (Exception e) {
            // Any failure in writing, parsing or zipping lands here, and its message is shown.
            Alerta.mostrarAlerta(stage, "Erro ao exportar", e.getMessage());
        }
    }

    private void carregarTabela() {

        // Both dates are required; with either missing, nothing is loaded and the current rows and
        // counters stay as they are.
        if (dtInicial.getValue() == null || btFinal.getValue() == null) {
            return;
        }

        try {
            ResultadoExportaNfe r
                    = service.carregarTabela(
                            dtInicial.getValue(),
                            btFinal.getValue()
                    );
            // The counters are kept in fields because exportar writes them into Relatorio.txt; the
            // totals put into txNF and txNFCe below are read there too.
            nfeE = r.getNfeE(); nfeC = r.getNfeC(); nfeI = r.getNfeI(); nfceEntrada = r.getNfceEntrada();
            nfceE = r.getNfceE(); nfceC = r.getNfceC(); nfceI = r.getNfceI();

            // A new observable list replaces the items, so the row order from the service is the
            // order exportar uses to split the parts.
            tabela.setItems(
                    FXCollections.observableArrayList(r.getLista())
            );

            txNF.setText(Valor.formataValor(r.getTotalNF()));
            txNFCe.setText(Valor.formataValor(r.getTotalNFCe()));
            txObs.setText(
                    "Obs: "
                    + r.getNfeE() + " NFe autorizada / "
                    + r.getNfeC() + " NFe canceladas / "
                    + r.getNfeI() + " NFe inutilizada / "
                    + r.getNfceE() + " NFCe autorizada / "
                    + r.getNfceC() + " NFCe cancelada / "
                    + r.getNfceI() + " NFCe inutilizada / "
                    + r.getNfceEntrada() + " Notas de Entrada"
            );

        } catch (Exception e) {
            // Failures are only printed; the table and counters keep the values of the previous
            // search.
            System.err.println(e.getMessage());
        }
    }

    /* ================= EMAIL ================= */

    private void carregarEmail() {
        try {
            EmailConfiguracaoModel email = service.carregarEmail();

            txEmailContador.setText(email.getEmailContador());
            txAssuntoEmail.setText(email.getAssunto());
            txCorpoEmail.setText(email.getCorpo());
            txMensagem.setText(email.getMensagem());
            txEmailCopia.setText(email.getEmailCopia());

        } catch (Exception e) {
            // A failure is only printed and leaves the e-mail fields unchanged.
            System.err.println(e.getMessage());
        }
    }

    private void botaoSalvar() {
        try {

            // Addresses are trimmed and lowercased before saving, while the subject and body are
            // stored exactly as typed.
            service.salvarEmailConfiguracao(
                    txEmailContador.getText().trim().toLowerCase(),
                    txAssuntoEmail.getText(),
                    txCorpoEmail.getText(),
                    txEmailCopia.getText().trim().toLowerCase()
            );

            Alerta.mostrarInfo(stage, "Informações atualizadas");

        } catch (Exception e) {
            System.err.println(e.getMessage());
            // The user only sees a generic message; the cause goes to standard error.
            Alerta.mostrarAlerta(stage, "Erro ao salvar informações");
        }
    }

    private void EnviarEmail() {

        int totalLinhas = tabela.getItems().size();
        String email = txEmailContador.getText().trim().toLowerCase();

        if (email.length() < 6) {
            Alerta.mostrarAlerta(stage, "E-mail não enviado", "E-mail não informado.");
            return;
        }

        // An empty table stops the send, since there would be nothing to export.
        if (totalLinhas <= 0) {
            Alerta.mostrarAlerta(stage, "Erro", "Não há notas");
            return;
        }

        try {

            // The settings are handed to the service before exporting, and finalizarEnvioManual
            // runs only when neither this call nor the export below threw.
            service.prepararEnvioEmail(
                    email,
                    txAssuntoEmail.getText(),
                    txCorpoEmail.getText(),
                    txEmailCopia.getText().trim().toLowerCase()
            );

            // Mode 2 builds the zips under the installation folder on drive C and, for each part,
            // constructs an EnviarEmailContadorService with the zip path and part name.
            exportar("C:\\" + FinanceiroContext.localInstalacao, 2);
            service.finalizarEnvioManual();

            // The label records the day of the manual send as dd/MM/yyyy.
            String data = new SimpleDateFormat("dd/MM/yyyy").format(new Date());
            txMensagem.setText("Envio Manual: " + data);
            Alerta.mostrarInfo(stage, "E-mail enviado com sucesso");

        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, "Erro ao enviar e-mail", e.getMessage());
        }
    }

    /**
     * Sends one zip through the service's automatic path; exportar calls this for each part when
     * dividir is 1.
     */
    private void envioEmailAut(String arquivo, String nomeArquivo) {
        try {
            service.envioAutomatico(arquivo, nomeArquivo);

            // The label update is posted to the FX thread, so this method can be called from any
            // thread.
            Platform.runLater(()
                    -> txMensagem.setText("Envio Automático: " + formataSoData.format(new Date()))
            );

        } catch (Exception e) {
            // A failed send is only printed, so exportar carries on with the next part.
            System.err.println(e.getMessage());
        }
    }

    /* ================= EXPORTAÇÃO REAL ================= */
    private void exportar(String destino, int dividir)
            throws Exception {

        // The table's row count decides the split, and dividir selects what happens to each zip: 0
        // leaves it on disk, 1 calls envioEmailAut, and 2 constructs an EnviarEmailContadorService
        // with its path and name.
        int row = tabela.getItems().size();
        String destino2 = "/notas";
        File file = null;
        // Part size in rows. For example, 5000 rows give part 1 with rows 0 to 3999 and part 2
        // with rows 4000 to 4999; 9500 rows give 0 to 3999, 4000 to 7999 and 8000 to 9499. The
        // third part takes every row from 8000 on, so 15000 rows give it 7000.
        int pasta = 4000;

        // Below 4000 rows, one "notas" folder holds everything. 4000 to 7999 rows give two parts,
        // and 8000 or more give three.
        if (row < pasta) { // cabe em uma única pasta
            file = exportandoParaPasta(row, destino, destino2, 0);
        } else if (row >= pasta && row < pasta * 2) { // dividido em duas partes
            destino2 = "/notas parte1 de 2";
            file = exportandoParaPasta(pasta, destino, destino2, 0);
            ZipHelper zipHelper = new ZipHelper();
            // Each non-final part is zipped and its folder deleted at once, leaving only the zip,
            // before its send step runs.
            zipHelper.zip(file.listFiles(), new File(destino + destino2 + ".zip"));
            limparPasta(file);

            if (dividir == 1) {
                // The part name is the folder name without the slash, for example notas parte1 de
                // 2.
                envioEmailAut(destino + destino2 + ".zip", destino2.replace("/", ""));
            }
            if (dividir == 2) {
                new EnviarEmailContadorService(destino + destino2 + ".zip", destino2.replace("/", ""));
            }

            destino2 = "/notas parte2 de 2";
            // The last part runs from row 4000 to the end and falls through to the report and
            // spreadsheet below, which only the last part receives.
            file = exportandoParaPasta(row, destino, destino2, pasta);

        } else {

            destino2 = "/notas parte1 de 3";
            file = exportandoParaPasta(pasta, destino, destino2, 0);
            ZipHelper zipHelper = new ZipHelper();
            zipHelper.zip(file.listFiles(), new File(destino + destino2 + ".zip"));
            limparPasta(file);
            if (dividir == 1) {
                envioEmailAut(destino + destino2 + ".zip", destino2.replace("/", ""));
            }
            if (dividir == 2) {
                new EnviarEmailContadorService(destino + destino2 + ".zip", destino2.replace("/", ""));
            }

            destino2 = "/notas parte2 de 3";
            // The middle part covers rows 4000 to 7999.
            file = exportandoParaPasta(pasta * 2, destino, destino2, pasta);
            zipHelper = new ZipHelper();
            zipHelper.zip(file.listFiles(), new File(destino + destino2 + ".zip"));
            limparPasta(file);
            if (dividir == 1) {
                envioEmailAut(destino + destino2 + ".zip", destino2.replace("/", ""));
            }
            if (dividir == 2) {
                new EnviarEmailContadorService(destino + destino2 + ".zip", destino2.replace("/", ""));
            }
            destino2 = "/notas parte3 de 3";
            file = exportandoParaPasta(row, destino, destino2, pasta * 2); // passa o quantitativo anterior para continuar de onde parou
        }

        // The period line reads the date pickers at export time. If the dates were changed without
        // a new search, this can differ from the range the table was loaded with.
        PrintWriter printWrit = new PrintWriter(new FileWriter(destino + destino2 + "/Relatorio.txt", false));
        // Company name, CNPJ, IE and phone come from a new Retorno instance.
        Retorno retorno = new Retorno();

        printWrit.println("Empresa: " + retorno.getRazaosocial());
        printWrit.println("CNPJ: " + retorno.getCNPJ());
        printWrit.println("IE: " + retorno.getIE());
        printWrit.println("Telefone: " + retorno.getTel1());
        printWrit.println("Período: " + dtInicial.getValue().toString() + " à " + btFinal.getValue().toString());
        printWrit.println(" ");
        // These counters and totals are the ones stored by the last successful carregarTabela, not
        // recounted from the rows.
        printWrit.println("Números de Notas NFe emitidas: " + nfeE);
        printWrit.println("Números de Notas NFe canceladas: " + nfeC);
        printWrit.println("Números de Notas NFe Inutilizadas: " + nfeI);
        printWrit.println("Números de Notas NFCe emitidas: " + nfceE);
        printWrit.println("Números de Notas NFCe Inutilizadas: " + nfceI);
        printWrit.println("Números de Notas NFCe canceladas: " + nfceC);
        printWrit.println("Números de Notas entrada manifesto: " + nfceEntrada);
        printWrit.println(" ");
        printWrit.println("Valor Total de NFe: " + txNF.getText());
        printWrit.println("Valor Total de NFCe: " + txNFCe.getText());
        // The writer is closed before zipping so the report's content is flushed into the file
        // that gets zipped.
        printWrit.close();

        // Written into the last part's folder before it is zipped, so only the last zip carries
        // Relatorio.txt and the product spreadsheet.
        planilhaComProdutos(new File(destino + destino2 + "/Relação Produtos.xls"));
        ZipHelper zipHelper = new ZipHelper();
        // The folder is zipped and then deleted, so after an export only the zip files remain
        // under destino.
        zipHelper.zip(file.listFiles(), new File(destino + destino2 + ".zip"));
        limparPasta(file);

        if (dividir == 1) {
            envioEmailAut(destino + destino2 + ".zip", destino2.replace("/", ""));
        }
        if (dividir == 2) {
            new EnviarEmailContadorService(destino + destino2 + ".zip", destino2.replace("/", ""));
        }

    }

    /**
     * Writes table rows inicio to row-1 into the folder destino plus destino2, making one pass per
     * document type, and returns that folder. row is an end index, not a count, and authorized NFe
     * and NFCe rows also have their products appended to list.
     */
    private File exportandoParaPasta(int row, String destino, String destino2, int inicio)
            throws FileNotFoundException, UnsupportedEncodingException, IOException,
            ParserConfigurationException, SAXException, SQLException {

        // list is replaced only when the first part starts, so after exportar the product
        // spreadsheet holds the products of every part.
        if (inicio == 0) {
            list = new ArrayList<>();
        }
        // Any leftover folder or zip with the same name from an earlier export is deleted first,
        // so a part never mixes old and new files.
        File file = new File(destino + destino2);
        limparPasta(file);

        limparPasta(new File(destino + destino2 + ".zip"));
        file.mkdirs();
        for (int i = inicio; i < row; i++) {
            NfeExportacaoModel m = tabela.getItems().get(i);
            String docum = m.getDocumento();
            String xml = m.getXmlPrincipal();
            String xmlCartaCorrecao = m.getXmlAuxiliar();
            String serie = m.getSerie();
            // File names are built from S plus serie, N plus numero and P plus pedido, leaving out
            // serie and pedido when empty: serie 1, number 123 and order 45 give S1N123P45.xml,
            // and no series or order gives N123.xml.
            serie = (serie != null && !serie.isEmpty()) ? ("S" + serie) : "";
            String numero = "N" + m.getNumero();
            String pedido = m.getPedido();
            pedido = (pedido != null && !pedido.isEmpty()) ? ("P" + pedido) : "";

            if ("NFe Autorizado".equals(docum)) {

                // A subfolder is created only when a row of its type exists, except NFCe Emitidos
                // below.
                File pastaNfe = new File(destino + destino2 + "/NFe Emitidos");
                if (!pastaNfe.exists()) {
                    pastaNfe.mkdir();
                }

                String path = pastaNfe + "/" + serie + numero + pedido + ".xml";
                try (OutputStream outXml = new FileOutputStream(path)) {
                    outXml.write(xml.getBytes("UTF-8"));
                }

                // The XML just written is read back from disk to get its product lines.
                ImportarXML importarXML = new ImportarXML(new File(path));
                EntradaXML importar = importarXML.getObjEntradaXML();

                for (int j = 0; j < importar.getListProduto().size(); j++) {
                    ProdutosNota pn = new ProdutosNota();
                    pn.setTipo("NFe");
                    pn.setSerie(serie);
                    // Stripping N gives back the bare number, so N123 becomes 123.
                    pn.setNota(numero.replace("N", ""));
                    pn.setCodigo(importar.get(j).getCProd());
                    pn.setProduto(importar.get(j).getProduto());
                    pn.setQuantidade("" + importar.get(j).getQuantidade());
                    pn.setValorUni("" + importar.get(j).getPrecoUnitario());
                    pn.setValorTotal("" + importar.get(j).getValorBruto());
                    pn.setNcm(importar.get(j).getNcm() == null ? "" : importar.get(j).getNcm());
                    pn.setCEST(importar.get(j).getCEST() == null ? "" : importar.get(j).getCEST());
                    pn.setCFOP(importar.get(j).getCFOP());
                    // For NFe, a null discount or extra becomes the text null here;
                    // planilhaComProdutos turns that into 0.
                    pn.setDesc("" + importar.get(j).getvDesc());
                    pn.setAcres("" + importar.get(j).getvOutro());
                    list.add(pn);
                }

                // A correction letter, when present in the auxiliary XML, is saved next to its
                // note under the same name plus a suffix.
                if (xmlCartaCorrecao != null && !xmlCartaCorrecao.isEmpty()) {
                    try (OutputStream outXml = new FileOutputStream(pastaNfe + "/" + serie + numero + pedido + " - Carta de Correcao.xml")) {
                        outXml.write(xmlCartaCorrecao.getBytes("UTF-8"));
                    }
                }
            }
        }

        for (int i = inicio; i < row; i++) {
            NfeExportacaoModel m = tabela.getItems().get(i);

            if ("NFe Cancelada".equals(m.getDocumento())) {
                String serie = m.getSerie();
                serie = (serie != null && !serie.isEmpty()) ? ("S" + serie) : "";
                String numero = "N" + m.getNumero();
                String pedido = m.getPedido();
                pedido = (pedido != null && !pedido.isEmpty()) ? ("P" + pedido) : "";

                File pasta = new File(destino + destino2 + "/NFe Cancelados");
                if (!pasta.exists()) {
                    pasta.mkdir();
                }

                // For a cancelled NFe, the main XML is the cancellation event and the auxiliary
                // XML the original issue, saved as two files with distinct suffixes.
                try (OutputStream outXml = new FileOutputStream(pasta + "/" + serie + numero + pedido + " - Evento Cancelado.xml")) {
                    outXml.write(m.getXmlPrincipal().getBytes("UTF-8"));
                }
                try (OutputStream outXml = new FileOutputStream(pasta + "/" + serie + numero + pedido + " - Emissao.xml")) {
                    outXml.write(m.getXmlAuxiliar().getBytes("UTF-8"));
                }
            }
        }

        for (int i = inicio; i < row; i++) {
            NfeExportacaoModel m = tabela.getItems().get(i);

            String serie = m.getSerie();
            serie = (serie != null && !serie.isEmpty()) ? ("S" + serie) : "";
            String numero = "N" + m.getNumero();
            String pedido = m.getPedido();
            pedido = (pedido != null && !pedido.isEmpty()) ? ("P" + pedido) : "";

            // This folder is created for each row in the range, whatever its type, so every part
            // has an NFCe Emitidos folder even when it holds no NFCe.
            File pasta = new File(destino + destino2 + "/NFCe Emitidos");
            if (!pasta.exists()) {
                pasta.mkdir();
            }

            if ("NFCe Autorizado".equals(m.getDocumento())) {

                File xmlFile = new File(pasta + "/" + serie + numero + pedido + ".xml");
                try (OutputStream outXml = new FileOutputStream(xmlFile)) {
                    outXml.write(m.getXmlPrincipal().getBytes("UTF-8"));
                }

                ImportarXML importarXML = new ImportarXML(xmlFile);
                EntradaXML importar = importarXML.getObjEntradaXML();

                for (int j = 0; j < importar.getListProduto().size(); j++) {
                    ProdutosNota pn = new ProdutosNota();
                    pn.setTipo("NFCe");
                    pn.setSerie(serie);
                    pn.setNota(numero.replace("N", ""));
                    pn.setCodigo(importar.get(j).getCProd());
                    pn.setProduto(importar.get(j).getProduto());
                    pn.setQuantidade("" + importar.get(j).getQuantidade());
                    pn.setValorUni("" + importar.get(j).getPrecoUnitario());
                    pn.setValorTotal("" + importar.get(j).getValorBruto());
                    pn.setNcm(importar.get(j).getNcm() == null ? "" : importar.get(j).getNcm());
                    pn.setCEST(importar.get(j).getCEST() == null ? "" : importar.get(j).getCEST());
                    pn.setCFOP(importar.get(j).getCFOP());
                    // Unlike NFe, a null discount or extra becomes 0 right away for NFCe.
                    pn.setDesc(importar.get(j).getvDesc() == null ? "0" : "" + importar.get(j).getvDesc());
                    pn.setAcres(importar.get(j).getvOutro() == null ? "0" : "" + importar.get(j).getvOutro());
                    list.add(pn);
                }

            } else if ("NFCe Inutilizado".equals(m.getDocumento())) {
                // Names of voided NFCe leave out the order part, for example S1N123
                // Inutilizado.xml.
                try (OutputStream outXml = new FileOutputStream(pasta + "/" + serie + numero
                        + " Inutilizado.xml")) {
                    outXml.write(m.getXmlPrincipal().getBytes("UTF-8"));
                }
            }
        }

        for (int i = inicio; i < row; i++) {
            NfeExportacaoModel m = tabela.getItems().get(i);

            if ("NFCe Cancelada".equals(m.getDocumento())) {
                String serie = m.getSerie();
                serie = (serie != null && !serie.isEmpty()) ? ("S" + serie) : "";
                String numero = "N" + m.getNumero();
                String pedido = m.getPedido();
                pedido = (pedido != null && !pedido.isEmpty()) ? ("P" + pedido) : "";

                File pasta = new File(destino + destino2 + "/NFCe Cancelados");
                if (!pasta.exists()) {
                    pasta.mkdir();
                }

                try (OutputStream outXml = new FileOutputStream(pasta + "/" + serie + numero + pedido + ".xml")) {
                    outXml.write(m.getXmlPrincipal().getBytes("UTF-8"));
                }
            }
        }

        for (int i = inicio; i < row; i++) {
            NfeExportacaoModel m = tabela.getItems().get(i);
            if ("Nota Entrada".equals(m.getDocumento())) {
                File pasta = new File(destino + destino2 + "/Nota Entrada");
                if (!pasta.exists()) {
                    pasta.mkdir();
                }
                // Entry notes are named by their table index, which keeps names unique within one
                // export; row 4005 becomes 4005.xml in part 2.
                try (OutputStream outXml = new FileOutputStream(pasta + "/" + i + ".xml")) {
                    outXml.write(m.getXmlPrincipal().getBytes("UTF-8"));
                }
            }
        }

        return file;
    }

    /* ================= UTIL ================= */
    private void limparPasta(File f) {
        // Deletes a file or a whole folder tree depth first, because a folder must be empty before
        // File.delete removes it; a missing path does nothing.
        if (f == null || !f.exists()) {
            return;
        }
        if (f.isDirectory()) {
            File[] files = f.listFiles();
            if (files != null) {
                for (File file : files) {
                    limparPasta(file);
                }
            }
        }
        // The result of delete is not checked, so a file that cannot be removed stays in place
        // without notice.
        f.delete();
    }

    /**
     * Builds an .xls sheet from list, with a header row and one row per product line; it reads
     * list as left by exportandoParaPasta, so it must run after the parts are exported.
     */
    private void planilhaComProdutos(File file) {
        HSSFWorkbook workbook = new HSSFWorkbook();
        CellStyle cellStylePorc = workbook.createCellStyle();
        CreationHelper createHelper = workbook.getCreationHelper();
        cellStylePorc.setDataFormat(createHelper.createDataFormat().getFormat("0.00%"));
        CellStyle cellStyle = workbook.createCellStyle();
        cellStyle.setDataFormat(createHelper.createDataFormat().getFormat("0.00"));
        CellStyle cellStyle2 = workbook.createCellStyle();
        // Quantities show up to three decimals and money values exactly two.
        cellStyle2.setDataFormat(createHelper.createDataFormat().getFormat("0.###"));

        HSSFSheet sheet = workbook.createSheet("Relatório");
        Row row = sheet.createRow(0);

        String[] cabecalho = {
            "Tipo", "Série", "Número", "Código", "Produto",
            "Quantidade", "Valor", "Subtotal", "Desconto",
            "Acrescimo", "NCM", "CEST", "CFOP"
        };

        for (int i = 0; i < cabecalho.length; i++) {
            row.createCell(i).setCellValue(cabecalho[i]);
        }

        for (int i = 0; i < list.size(); i++) {
            ProdutosNota p = list.get(i);
            // Data rows start at index 1 because row 0 holds the header.
            row = sheet.createRow(i + 1);

            row.createCell(0).setCellValue(p.getTipo());
            row.createCell(1).setCellValue(p.getSerie());
            row.createCell(2).setCellValue(p.getNota());
            row.createCell(3).setCellValue(p.getCodigo());
            row.createCell(4).setCellValue(p.getProduto());

            Cell cQtd = row.createCell(5);
            // Quantity, unit price and subtotal are parsed from text, and a value that is not a
            // number throws NumberFormatException, which is not caught here and ends the export.
            cQtd.setCellValue(Double.parseDouble(p.getQuantidade()));
            cQtd.setCellStyle(cellStyle2);

            Cell cValor = row.createCell(6);
            cValor.setCellValue(Double.parseDouble(p.getValorUni()));
            cValor.setCellStyle(cellStyle);

            Cell cSub = row.createCell(7);
            cSub.setCellValue(Double.parseDouble(p.getValorTotal()));
            cSub.setCellStyle(cellStyle);

            Cell cDesc = row.createCell(8);
            // A null or the literal text null, which "" + null produces for NFe, is written as 0.
            cDesc.setCellValue(p.getDesc() != null && !"null".equals(p.getDesc())
                    ? Double.parseDouble(p.getDesc()) : 0d);
            cDesc.setCellStyle(cellStyle);

            Cell cAcres = row.createCell(9);
            cAcres.setCellValue(p.getAcres() != null && !"null".equals(p.getAcres())
                    ? Double.parseDouble(p.getAcres()) : 0d);
            cAcres.setCellStyle(cellStyle);

            // Apostrophes are removed from NCM and CFOP before they are written.
            row.createCell(10).setCellValue(p.getNcm() == null ? "" : p.getNcm().replace("'", ""));
            row.createCell(11).setCellValue(p.getCEST());
            row.createCell(12).setCellValue(p.getCFOP() == null ? "" : p.getCFOP().replace("'", ""));
        }

        // A write failure is only printed, so exportar still goes on to zip the folder.
        try (FileOutputStream out = new FileOutputStream(file)) {
            workbook.write(out);
        } catch (Exception e) {
            System.err.println(e.getMessage());
        }
    }
}
