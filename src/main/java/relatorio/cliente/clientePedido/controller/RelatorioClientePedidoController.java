/*
 * Shows a customer-orders report in a JavaFX table. The user picks a date range and an order
 * option, and can then filter the rows and export them as PDF or Excel. initialize wires
 * everything. A search asks ConsultasLocais for the rows, wraps them in a FilteredList inside a
 * SortedList, and shows them. The filter text field, the WhatsApp context menu and both exports
 * all work on that same listaFiltrada/table state. Until the first successful search, and after a
 * failed one, listaFiltrada is null, so the filter listener does nothing.
 */
package relatorio.cliente.clientePedido.controller;

import ajuste.layout.service.BotoesTemaInvertido;

import norvotor.ui.metodos.Datas;
import norvotor.ui.metodos.FabioUtil;
import norvotor.ui.metodos.PDF;
import norvotor.ui.util.Alerta;
import norvotor.ui.util.JanelaFx;

import consultas.execucao.ConsultasLocais;

import java.awt.Desktop;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.time.LocalDate;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Row;

import relatorio.consulta.ConsultasVendasCliente;
import relatorio.model.RelatorioClientePedidoObjeto;
import relatorio.service.RelatorioClientePedidoService;
import relatorio.util.TabelaOrdenavel;

public class RelatorioClientePedidoController {

    // ================= FXML =================
    @FXML private Parent jPanel2;

    /**
     * Start of the report period; set to the first day of the current month on startup and printed
     * in the PDF heading.
     */
    @FXML private DatePicker txAno1;
    /**
     * End of the report period; set to today on startup.
     */
    @FXML private DatePicker txAno2;

    /**
     * The three buttons trigger search (jButton2), PDF export (jButton3) and Excel export
     * (jButton1). jButton1 is also the node used to find the window.
     */
    @FXML private Button jButton2;
    @FXML private Button jButton3;
    @FXML private Button jButton1;

    /**
     * These four buttons share one ToggleGroup, so at most one is selected. Their states are
     * passed to ConsultasVendasCliente.Ordem.daTela to choose the query order.
     */
    @FXML private RadioButton radioNome;
    @FXML private RadioButton radioData;
    @FXML private RadioButton radioProduto;
    @FXML private RadioButton radioValor;

    @FXML private TextField txFiltro;

    @FXML private TableView<RelatorioClientePedidoObjeto> tabela;

    @FXML private Label label1;

    /**
     * Set only once jButton1 is attached to a window, so it can still be null when an alert is
     * shown early. It is the owner for alerts and file dialogs.
     */
    private Stage stage;

    private final RelatorioClientePedidoService service =
            new RelatorioClientePedidoService();

    /**
     * The filter layer under the table's sorted list. It is replaced on each successful search and
     * set to null after a failed one.
     */
    private FilteredList<RelatorioClientePedidoObjeto> listaFiltrada;

    @FXML
    public void initialize() {

        // The setup steps run in this order so that the dates, columns and toggle group exist
        // before any event can fire.
        BotoesTemaInvertido.instalar(jPanel2);
        // The callback gets the window once jButton1 is shown in one. The stage is stored for
        // dialogs and maximized at that moment, not during initialize.
        JanelaFx.quandoDisponivel(jButton1, janela -> {
            stage = janela;
            stage.setMaximized(true);
        });

        inicializarDatas();
        inicializarTabela();
        configurarRadioButtons();
        configurarFiltro();
        configurarMenuContexto();
        iniciarEvento();
    }

    private void iniciarEvento() {
        jButton2.setOnAction(e -> pesquisar());
        jButton3.setOnAction(e -> exportarPdf());
        jButton1.setOnAction(e -> exportarExcel());
    }

    // ================= TABELA =================

    private void inicializarTabela() {

        // Drops any columns from the FXML so that only the nine columns built here, in this order,
        // are shown.
        tabela.getColumns().clear();
        tabela.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);

        TableColumn<RelatorioClientePedidoObjeto, Integer> colId = new TableColumn<>("ID");
        // PropertyValueFactory finds the getter or property by the name given here, so each string
        // must match a member of RelatorioClientePedidoObjeto exactly, e.g. "tell2" for the TEL2
        // column.
        colId.setCellValueFactory(new PropertyValueFactory<>("idcliente"));
        colId.setPrefWidth(80);

        TableColumn<RelatorioClientePedidoObjeto, String> colNome = new TableColumn<>("NOME");
        colNome.setCellValueFactory(new PropertyValueFactory<>("nome"));
        colNome.setPrefWidth(250);

        TableColumn<RelatorioClientePedidoObjeto, String> colCpf = new TableColumn<>("CPF/CNPJ");
        colCpf.setCellValueFactory(new PropertyValueFactory<>("cpf"));
        colCpf.setPrefWidth(180);

        TableColumn<RelatorioClientePedidoObjeto, String> colTel1 = new TableColumn<>("TEL1");
        colTel1.setCellValueFactory(new PropertyValueFactory<>("tel1"));
        colTel1.setPrefWidth(150);

        TableColumn<RelatorioClientePedidoObjeto, String> colTel2 = new TableColumn<>("TEL2");
        colTel2.setCellValueFactory(new PropertyValueFactory<>("tell2"));
        colTel2.setPrefWidth(150);

        TableColumn<RelatorioClientePedidoObjeto, String> colEmail = new TableColumn<>("EMAIL");
        colEmail.setCellValueFactory(new PropertyValueFactory<>("email"));
        colEmail.setPrefWidth(250);

        TableColumn<RelatorioClientePedidoObjeto, String> colData = new TableColumn<>("DATA");
        colData.setCellValueFactory(new PropertyValueFactory<>("data"));
        // DATA and VALOR hold strings, so they get comparators from TabelaOrdenavel instead of
        // plain alphabetical order when the header is clicked.
        colData.setComparator(TabelaOrdenavel.comparadorDataHora());
        colData.setPrefWidth(120);

        TableColumn<RelatorioClientePedidoObjeto, Integer> colPedido = new TableColumn<>("PEDIDO");
        colPedido.setCellValueFactory(new PropertyValueFactory<>("idpedido"));
        colPedido.setPrefWidth(120);

        TableColumn<RelatorioClientePedidoObjeto, String> colValor = new TableColumn<>("VALOR");
        colValor.setCellValueFactory(new PropertyValueFactory<>("valorLiquido"));
        colValor.setComparator(TabelaOrdenavel.comparadorNumeroFormatado());
        colValor.setPrefWidth(120);

        tabela.getColumns().addAll(
                colId,
                colNome,
                colCpf,
                colTel1,
                colTel2,
                colEmail,
                colData,
                colPedido,
                colValor
        );
    }

    // ================= RADIOBUTTON =================

    private void configurarRadioButtons() {

        ToggleGroup grupo = new ToggleGroup();

        radioNome.setToggleGroup(grupo);
        radioData.setToggleGroup(grupo);
        radioProduto.setToggleGroup(grupo);
        radioValor.setToggleGroup(grupo);

        // Name is the default order, so a search with no click on an order option still sends
        // exactly one selected option.
        radioNome.setSelected(true);
    }

    // ================= PESQUISA =================

    private void pesquisar() {

        try {

            // Passes the four order flags and the raw picker values unchanged; the dates can be
            // null if a picker was cleared.
            carregarTabela(
                    radioData.isSelected(),
                    radioNome.isSelected(),
                    radioProduto.isSelected(),
                    radioValor.isSelected(),
                    txAno1.getValue(),
                    txAno2.getValue()
            );

        } catch (Exception e) {
            // On any failure, the table is emptied and listaFiltrada is set to null. The filter
            // listener then returns early instead of acting on stale rows.
            tabela.setItems(javafx.collections.FXCollections.observableArrayList());
            listaFiltrada = null;
            label1.setText("Consulta não disponível");
            Alerta.mostrarAlerta(stage, e.getMessage());
        }
    }

    private void carregarTabela(
            boolean rData,
            boolean rNome,
            boolean rProduto,
            boolean rValor,
            LocalDate data1,
            LocalDate data2
    ) throws Exception {

        // One call to ConsultasLocais.exigir with the PEDIDOS query and the period plus order. Any
        // failure it throws goes back to pesquisar.
        ConsultasVendasCliente.Pedidos resultado = ConsultasLocais.exigir(
                ConsultasVendasCliente.PEDIDOS,
                new ConsultasVendasCliente.Parametros(
                        data1,
                        data2,
                        ConsultasVendasCliente.Ordem.daTela(rData, rNome, rProduto, rValor)
                )
        );

        List<RelatorioClientePedidoObjeto> listaFinal = resultado.itens();

        colocarObjNaTabela(listaFinal);
    }

    private void colocarObjNaTabela(List<RelatorioClientePedidoObjeto> lista) {

        // The rows are copied into a new observable list, and the starting predicate accepts every
        // row. Text already typed in txFiltro is not applied to the new list until that text
        // changes.
        listaFiltrada = new FilteredList<>(
                FXCollections.observableArrayList(lista),
                p -> true
        );

        SortedList<RelatorioClientePedidoObjeto> listaOrdenada =
                new SortedList<>(listaFiltrada);

        // Binding to the table's comparator makes header clicks re-sort the view without touching
        // the filtered data. Because of this layering, exports read rows in the current filter and
        // sort order.
        listaOrdenada.comparatorProperty().bind(tabela.comparatorProperty());

        tabela.setItems(listaOrdenada);

        // The count is the full result size, so it does not change when the filter hides rows.
        label1.setText(lista.size() + " Registro");

        if (lista.isEmpty()) {
            // An empty result still replaces the table and then shows a notice.
            Alerta.mostrarAlerta(stage, "Sem registro");
        }
    }

    // ================= DATAS =================

    private void inicializarDatas() {

        LocalDate hoje = LocalDate.now();
        // Example: on the 17th of a month, the range runs from the 1st to the 17th of that month.
        LocalDate primeiroDiaMes = hoje.withDayOfMonth(1);

        txAno2.setValue(hoje);
        txAno1.setValue(primeiroDiaMes);
    }

    // ================= FILTRO =================

    private void configurarFiltro() {
        // The listener runs on every keystroke and swaps in a new predicate, which makes the
        // FilteredList check every row again.
        txFiltro.textProperty().addListener((obs, oldValue, newValue) -> {

            if (listaFiltrada == null) return;

            // The filter is lowercased and trimmed once. The row fields are lowercased through
            // texto, so the match ignores case.
            String filtro = newValue == null ? "" : newValue.toLowerCase().trim();
            // A digit-only copy of the filter lets formatted numbers match. For example, typing
            // "(11) 9" gives "119", which matches a phone stored as "11 98765-4321" because its
            // digits "11987654321" contain "119".
            String filtroNumerico = somenteDigitos(filtro);

            listaFiltrada.setPredicate(obj -> {

                // An empty or blank filter shows every row.
                if (filtro.isEmpty()) {
                    return true;
                }

                String nome = texto(obj.getNome());
                String cpf = texto(obj.getCpf());
                String tel1 = texto(obj.getTel1());
                String tel2 = texto(obj.getTell2());
                String email = texto(obj.getEmail());
                String data = texto(obj.getData());
                // The order id is an int, so String.valueOf never yields null here.
                String pedido = String.valueOf(obj.getIdpedido());
                String valor = texto(obj.getValorLiquido());

                return nome.contains(filtro)
                        || cpf.contains(filtro)
                        || tel1.contains(filtro)
                        || tel2.contains(filtro)
                        || email.contains(filtro)
                        || data.contains(filtro)
                        || pedido.contains(filtro)
                        || valor.contains(filtro)
                        || (!filtroNumerico.isEmpty()
                        && (
                        somenteDigitos(cpf).contains(filtroNumerico)
                                || somenteDigitos(tel1).contains(filtroNumerico)
                                || somenteDigitos(tel2).contains(filtroNumerico)
                ));
            });
        });
    }

    private String texto(String valor) {
        // Null becomes an empty string, so contains() can run on rows with missing fields.
        return valor == null ? "" : valor.toLowerCase();
    }

    private String somenteDigitos(String valor) {
        // Removes every non-digit character, so "123.456-78" becomes "12345678".
        return valor == null ? "" : valor.replaceAll("\\D", "");
    }

    // ================= WHATSAPP =================

    private void configurarMenuContexto() {

        // One menu item, and one ContextMenu shared by all rows.
        MenuItem itemWhats = new MenuItem("WhatsApp");

        itemWhats.setOnAction(e -> {

            RelatorioClientePedidoObjeto obj =
                    tabela.getSelectionModel().getSelectedItem();

            // Only TEL1 is used; a row with only TEL2 filled gets the no-phone notice.
            if (obj == null || obj.getTel1() == null || obj.getTel1().isEmpty()) {
                Alerta.mostrarAlerta(stage, "Não há telefone cadastrado");
                return;
            }

            // Strips formatting and adds the fixed prefix 55 before opening the WhatsApp send page
            // in the system browser.
            String telefone = obj.getTel1().replaceAll("\\D", "");
            try {
                Desktop.getDesktop().browse(
                        new URI("https://api.whatsapp.com/send?phone=55" + telefone)
                );
            } catch (Exception ex) {
                // A failure to build the URI or to open the browser shows the same message.
                Alerta.mostrarAlerta(stage, "Erro ao abrir WhatsApp");
            }
        });

        ContextMenu menu = new ContextMenu(itemWhats);

        tabela.setRowFactory(tv -> {
            // Each row handles its own right-click so that it can select itself first. The menu
            // action reads the selection, not the clicked row.
            TableRow<RelatorioClientePedidoObjeto> row = new TableRow<>();

            row.setOnContextMenuRequested(e -> {
                // Right-clicking empty filler rows shows no menu.
                if (!row.isEmpty()) {
                    tabela.getSelectionModel().select(row.getIndex());
                    menu.show(row, e.getScreenX(), e.getScreenY());
                }
            });

            return row;
        });
    }

    // ================= PDF =================

    private void exportarPdf() {

        FileChooser fileChooser = new FileChooser();

        fileChooser.setTitle("Salvar PDF");
        fileChooser.getExtensionFilters().add(
                new FileChooser.ExtensionFilter("Arquivo PDF (*.pdf)", "*.pdf")
        );

        fileChooser.setInitialFileName("relatorio_cliente_pedido.pdf");

        File arquivo = fileChooser.showSaveDialog(stage);

        // Cancelling the dialog returns null, and then nothing is written.
        if (arquivo != null) {
            gerarPdf(arquivo.getAbsolutePath());
        }
    }

    private void gerarPdf(String destino) {

        PDF pdf = new PDF();

        // Both picker values are converted to java.sql.Date and formatted by Datas.dataView for
        // the heading.
        String dataInicial = norvotor.ui.metodos.Datas.dataView(java.sql.Date.valueOf(txAno1.getValue()));
        String dataFinal = norvotor.ui.metodos.Datas.dataView(java.sql.Date.valueOf(txAno2.getValue()));

        // The calls must stay in this order: create the file, write the heading, then rows and
        // finalizarPDF in carregarPdf.
        pdf.criarPDF(destino);
        pdf.cabecalho("RELATÓRIO (" + dataInicial + " À " + dataFinal + ")");
        carregarPdf(pdf);
    }

    private void carregarPdf(PDF pdf) {

        // A blank line separates the heading from the column titles.
        pdf.addTexto("", pdf.font2);
        pdf.addTexto("NOME | CPF/CNPJ | DATA | PEDIDO | VALOR TOTAL", pdf.font2);

        // Uses the table's items, so hidden rows are left out and the column order follows the
        // current sort.
        for (RelatorioClientePedidoObjeto obj : tabela.getItems()) {

            // Each field is padded or cut to a fixed width to line up the columns in plain text.
            // The ID and phone columns are not exported here.
            String nome = ajustar(obj.getNome(), 45);
            String cpf = ajustar(obj.getCpf(), 18);
            String data = ajustar(obj.getData(), 18);
            String pedido = ajustar(String.valueOf(obj.getIdpedido()), 10);
            String valor = ajustar(obj.getValorLiquido(), 8);

            pdf.addTexto(nome + " | " + cpf + " | " + data + " | " + pedido + " | " + valor, pdf.font3);
        }

        // The success alert follows finalizarPDF, which is called even when no rows were written.
        pdf.finalizarPDF();
        Alerta.mostrarAlerta(stage, "Arquivo PDF foi criado com sucesso");
    }

    // Completa com espaços ou corta o texto para ficar com exatamente "tamanho" caracteres
    private String ajustar(String texto, int tamanho) {

        // Null is treated as empty, so a missing field becomes all spaces.
        if (texto == null) {
            texto = "";
        }

        // Adding tamanho spaces guarantees the string is long enough to cut. For example,
        // ajustar("Ana", 5) gives "Ana" plus 5 spaces, cut to "Ana  ", and ajustar("123456789", 8)
        // gives "12345678".
        texto = texto + " ".repeat(tamanho);

        return texto.substring(0, tamanho);
    }

    // ================= EXCEL =================

    private void exportarExcel() {

        // Unlike the PDF export, the Excel export refuses to run when the table shows no rows.
        if (tabela.getItems().isEmpty()) {
            Alerta.mostrarAlerta(stage, "Não há dados para exportar");
            return;
        }

        FileChooser fileChooser = new FileChooser();

        fileChooser.setTitle("Salvar Excel");
        fileChooser.getExtensionFilters().add(
                new FileChooser.ExtensionFilter("Planilha Excel (*.xls)", "*.xls")
        );

        fileChooser.setInitialFileName("relatorio_cliente_pedido.xls");

        File arquivo = fileChooser.showSaveDialog(stage);

        if (arquivo != null) {
            gerarExcel(arquivo);
        }
    }

    private void gerarExcel(File arquivo) {

        // The .xls format is written with HSSF. try-with-resources closes the workbook even when
        // writing fails.
        try (HSSFWorkbook workbook = new HSSFWorkbook()) {

            HSSFSheet sheet = workbook.createSheet("Venda");

            CreationHelper createHelper = workbook.getCreationHelper();

            // Each style is created once and reused on every cell.
            CellStyle styleData = workbook.createCellStyle();
            styleData.setDataFormat(
                    createHelper.createDataFormat().getFormat("dd/MM/yyyy HH:mm")
            );

            CellStyle styleValor = workbook.createCellStyle();
            styleValor.setDataFormat(
                    createHelper.createDataFormat().getFormat("0.00")
            );

            String[] colunas = {
                    "ID", "NOME", "CPF/CNPJ", "TEL1", "TEL2",
                    "EMAIL", "DATA", "PEDIDO", "VALOR TOTAL"
            };

            // Row 0 holds the nine titles, and data starts at row 1. The column indexes below must
            // match this array.
            Row header = sheet.createRow(0);
            for (int i = 0; i < colunas.length; i++) {
                header.createCell(i).setCellValue(colunas[i]);
            }

            int linha = 1;

            for (RelatorioClientePedidoObjeto obj : tabela.getItems()) {

                Row row = sheet.createRow(linha++);

                row.createCell(0).setCellValue(obj.getIdcliente());
                row.createCell(1).setCellValue(valor(obj.getNome()));
                row.createCell(2).setCellValue(valor(obj.getCpf()));
                row.createCell(3).setCellValue(valor(obj.getTel1()));
                row.createCell(4).setCellValue(valor(obj.getTell2()));
                row.createCell(5).setCellValue(valor(obj.getEmail()));

                try {
                    // The DATA text is parsed with Datas.getDataViewV() so that the cell holds a
                    // real date with styleData. If parsing fails, the original text is written
                    // instead, so one bad value does not stop the export.
                    java.util.Date data = Datas.getDataViewV().parse(obj.getData());

                    Cell cData = row.createCell(6);
                    cData.setCellValue(data);
                    cData.setCellStyle(styleData);

                } catch (Exception e) {
                    row.createCell(6).setCellValue(valor(obj.getData()));
                }

                row.createCell(7).setCellValue(obj.getIdpedido());

                try {
                    // VALOR is passed through FabioUtil.tirarCifrao and parsed as a double, so the
                    // cell holds a number in 0.00 format. If parsing fails, the raw text is
                    // stored.
                    double valor = Double.parseDouble(
                            FabioUtil.tirarCifrao(obj.getValorLiquido())
                    );

                    Cell cValor = row.createCell(8);
                    cValor.setCellValue(valor);
                    cValor.setCellStyle(styleValor);

                } catch (Exception e) {
                    row.createCell(8).setCellValue(valor(obj.getValorLiquido()));
                }
            }

            // Columns are auto-sized only after all rows exist, because the width is measured from
            // the cells present.
            for (int i = 0; i < colunas.length; i++) {
                sheet.autoSizeColumn(i);
            }

            // The file is written only after the whole sheet is built, and the stream is closed
            // before the success alert.
            try (FileOutputStream out = new FileOutputStream(arquivo)) {
                workbook.write(out);
            }

            Alerta.mostrarAlerta(stage, "Arquivo Excel criado com sucesso!");

        } catch (Exception e) {
            // Any failure while building or writing the sheet ends in a single error alert with
            // the exception message.
            Alerta.mostrarAlerta(stage, "Erro ao gerar Excel: " + e.getMessage());
        }
    }

    private String valor(String texto) {
        // Null fields become empty text cells instead of being passed to setCellValue as null.
        return texto != null ? texto : "";
    }
}
