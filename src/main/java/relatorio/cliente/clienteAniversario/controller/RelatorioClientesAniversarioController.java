/*
 * Shows, filters and exports the client list returned by the ANIVERSARIANTES query for one month,
 * in a JavaFX screen. initialize builds the table, month combo, sort radio group, context menu,
 * button handlers and text filter, then runs a first search for the current month. Each search
 * picks a sort key from the radio buttons and a month from the combo, runs the query and puts the
 * rows into a FilteredList wrapped in a SortedList. The filter field changes that FilteredList's
 * predicate, and the PDF and Excel exports read the table's items, so they export the rows as
 * currently filtered and sorted. The shared fields stage and listaFiltrada are both null at first
 * and are set later.
 */
package relatorio.cliente.clienteAniversario.controller;

import ajuste.layout.service.BotoesTemaInvertido;

import norvotor.ui.metodos.PDF;
import norvotor.ui.util.Alerta;
import norvotor.ui.util.FormatGeral;

import consultas.execucao.ConsultasLocais;

import java.awt.Desktop;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioButton;
import javafx.scene.control.SelectionMode;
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
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Row;

import relatorio.consulta.ConsultasClientes;
import relatorio.model.RelatorioClienteAniversarioObjeto;
import relatorio.service.RelatorioClienteAniversarioService;

public class RelatorioClientesAniversarioController {

    @FXML
    private Parent jPanel2;
    @FXML
    private TableView<RelatorioClienteAniversarioObjeto> tabela;

    @FXML
    private ComboBox<String> jComboBoxMes;

    @FXML
    private RadioButton radioNome, radioLogadouro, radioBairro, radioCidade, radioUF;

    @FXML
    private TextField txFiltro;

    /**
     * Runs the query for the month chosen in the combo, not the current month.
     */
    @FXML
    private Button jButton2;

    @FXML
    private Button jButton3;

    /**
     * Besides exporting to Excel, it is the node used to reach the window in initialize.
     */
    @FXML
    private Button jButton1;

    /**
     * Shows "<n> Registros" after a load or "Consulta não disponível" after a failed query.
     */
    @FXML
    private Label label1;

    /**
     * Still null while initialize runs its first search, because it is only set in the runLater
     * block, so dialogs raised by that first search get a null owner.
     */
    private Stage stage;
    private final RelatorioClienteAniversarioService service = new RelatorioClienteAniversarioService();
    /**
     * Null before the first successful load and after a failed one; the filter listener does
     * nothing while it is null.
     */
    private FilteredList<RelatorioClienteAniversarioObjeto> listaFiltrada;

    @FXML
    public void initialize() {
        BotoesTemaInvertido.instalar(jPanel2);
        // While FXML loads the controller the nodes are not yet in a shown window, so the stage is
        // fetched on a later pulse, and the null checks skip maximizing if the scene or window is
        // still missing.
        Platform.runLater(() -> {
            if (jButton1.getScene() != null && jButton1.getScene().getWindow() != null) {
                stage = (Stage) jButton1.getScene().getWindow();
                stage.setMaximized(true);
            }
        });
        // Columns are created before the first search fills the table, and the months are loaded
        // before pesquisar(true) selects the current month in the combo.
        inicializarTabela();
        carregarMeses();
        // Must run before pesquisar(true): it selects radioNome, so the first query is ordered by
        // nome.
        configurarRadioButtons();
        criarMenuContexto();
        iniciarEventos();
        configurarFiltro();
        // true forces the current month whatever the combo holds, and the combo is then set to
        // match.
        pesquisar(true);

        clicarTabela();

    }

    /**
     * Sets single selection and a row factory in which a click on a non-empty row selects that
     * row, which is the selection abrirWhatsapp reads.
     */
    private void clicarTabela() {
        tabela.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
        tabela.setRowFactory(tv -> {
            TableRow<RelatorioClienteAniversarioObjeto> row = new TableRow<>();
            row.setOnMouseClicked(e -> {
                if (!row.isEmpty()) {
                    tabela.getSelectionModel().select(row.getIndex());
                }
            });
            return row;
        });

    }

    private void iniciarEventos() {

        jButton2.setOnAction(e -> chamaGerarRelatorio());

        jButton3.setOnAction(e -> exportarPdf());

        jButton1.setOnAction(e -> exportarExcel());

    }

    /**
     * Each PropertyValueFactory name must match a property or getter on
     * RelatorioClienteAniversarioObjeto, or that column shows empty cells; the column order is
     * repeated in the colunas array of exportarPlanilha.
     */
    private void inicializarTabela() {

        tabela.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);  // Permite que as colunas não se estendam para preencher o espaço da tabela

        // Drops any columns declared in the FXML so only the 17 columns built here remain.
        tabela.getColumns().clear();

        TableColumn<RelatorioClienteAniversarioObjeto, Integer> colId = new TableColumn<>("ID");
        colId.setCellValueFactory(new PropertyValueFactory<>("idCliente"));
        colId.setPrefWidth(60);

        TableColumn<RelatorioClienteAniversarioObjeto, LocalDate> colNascimento = new TableColumn<>("NASCIMENTO");
        colNascimento.setCellValueFactory(new PropertyValueFactory<>("nascimento"));
        colNascimento.setPrefWidth(100);

        TableColumn<RelatorioClienteAniversarioObjeto, String> colNome = new TableColumn<>("NOME");
        colNome.setCellValueFactory(new PropertyValueFactory<>("nome"));
        colNome.setPrefWidth(200);

        TableColumn<RelatorioClienteAniversarioObjeto, String> colCpfCnpj = new TableColumn<>("CPF/CNPJ");
        colCpfCnpj.setCellValueFactory(new PropertyValueFactory<>("cpf"));
        colCpfCnpj.setPrefWidth(120);

        TableColumn<RelatorioClienteAniversarioObjeto, String> colTel1 = new TableColumn<>("TEL1");
        colTel1.setCellValueFactory(new PropertyValueFactory<>("tel1"));
        colTel1.setPrefWidth(100);

        TableColumn<RelatorioClienteAniversarioObjeto, String> colTel2 = new TableColumn<>("TEL2");
        colTel2.setCellValueFactory(new PropertyValueFactory<>("tel2"));
        colTel2.setPrefWidth(100);

        TableColumn<RelatorioClienteAniversarioObjeto, String> colEmail = new TableColumn<>("EMAIL");
        colEmail.setCellValueFactory(new PropertyValueFactory<>("email"));
        colEmail.setPrefWidth(200);

        TableColumn<RelatorioClienteAniversarioObjeto, String> colRua = new TableColumn<>("RUA");
        colRua.setCellValueFactory(new PropertyValueFactory<>("logadouro"));
        colRua.setPrefWidth(150);

        TableColumn<RelatorioClienteAniversarioObjeto, String> colNumero = new TableColumn<>("NÚMERO");
        colNumero.setCellValueFactory(new PropertyValueFactory<>("numero"));
        colNumero.setPrefWidth(80);

        TableColumn<RelatorioClienteAniversarioObjeto, String> colComplemento = new TableColumn<>("COMPLEMENTO");
        colComplemento.setCellValueFactory(new PropertyValueFactory<>("complemento"));
        colComplemento.setPrefWidth(120);

        TableColumn<RelatorioClienteAniversarioObjeto, String> colBairro = new TableColumn<>("BAIRRO");
        colBairro.setCellValueFactory(new PropertyValueFactory<>("bairro"));
        colBairro.setPrefWidth(120);

        TableColumn<RelatorioClienteAniversarioObjeto, String> colCidade = new TableColumn<>("CIDADE");
        colCidade.setCellValueFactory(new PropertyValueFactory<>("cidade"));
        colCidade.setPrefWidth(120);

        TableColumn<RelatorioClienteAniversarioObjeto, String> colUf = new TableColumn<>("UF");
        colUf.setCellValueFactory(new PropertyValueFactory<>("uf"));
        colUf.setPrefWidth(50);

        TableColumn<RelatorioClienteAniversarioObjeto, String> colCep = new TableColumn<>("CEP");
        colCep.setCellValueFactory(new PropertyValueFactory<>("cep"));
        colCep.setPrefWidth(90);

        TableColumn<RelatorioClienteAniversarioObjeto, LocalDate> colDataCadastro = new TableColumn<>("DATA CADASTRO");
        colDataCadastro.setCellValueFactory(new PropertyValueFactory<>("data"));
        colDataCadastro.setPrefWidth(120);

        TableColumn<RelatorioClienteAniversarioObjeto, String> colCredito = new TableColumn<>("CRÉDITO");
        colCredito.setCellValueFactory(new PropertyValueFactory<>("creditario"));
        colCredito.setPrefWidth(100);

        TableColumn<RelatorioClienteAniversarioObjeto, LocalDateTime> colUltimaCompra = new TableColumn<>("DATA DA ÚLTIMA COMPRA");
        colUltimaCompra.setCellValueFactory(new PropertyValueFactory<>("ultCompra"));
        colUltimaCompra.setPrefWidth(160);

        FormatGeral.formatoColLocalDate(colDataCadastro);
        FormatGeral.formatoColLocalDate(colNascimento);
        FormatGeral.formatoColLocalDateTime(colUltimaCompra);

        tabela.getColumns().addAll(colId, colNascimento, colNome, colCpfCnpj, colTel1,
                colTel2, colEmail, colRua, colNumero, colComplemento,
                colBairro, colCidade, colUf, colCep, colDataCadastro,
                colCredito, colUltimaCompra);
    }

    /**
     * Joins the five sort options into one group so selecting one clears the others, with nome as
     * the default.
     */
    private void configurarRadioButtons() {
        ToggleGroup group = new ToggleGroup();
        radioNome.setToggleGroup(group);
        radioLogadouro.setToggleGroup(group);
        radioBairro.setToggleGroup(group);
        radioCidade.setToggleGroup(group);
        radioUF.setToggleGroup(group);
        radioNome.setSelected(true);
    }

    private void chamaGerarRelatorio() {
        pesquisar(false);
    }

    /**
     * Any exception from the query empties the table, clears listaFiltrada so the filter stops
     * acting, shows the unavailable text and displays the exception message.
     */
    private void pesquisar(boolean mesAtual) {
        try {
            retornaClienteAniversario(mesAtual, radioLogadouro.isSelected(),
                    radioNome.isSelected(),
                    radioBairro.isSelected(),
                    radioCidade.isSelected(),
                    radioUF.isSelected());
        } catch (Exception e) {
            tabela.setItems(FXCollections.observableArrayList());
            listaFiltrada = null;
            label1.setText("Consulta não disponível");
            norvotor.ui.util.Alerta.mostrarAlerta(stage, e.getMessage());
        }
    }

    /**
     * The flags are tested in a fixed order, logradouro first; the group allows only one to be
     * true, so the order only matters for which flag wins. With none selected the key stays a
     * single space. Example: radioBairro selected gives " bairro", leading space included, which
     * Ordem.doLegado turns into the query's sort order.
     */
    private void retornaClienteAniversario(boolean mesAtual,
            boolean rLogradouro,
            boolean rnome,
            boolean rbairro,
            boolean rcidade,
            boolean rUf) throws Exception {

        String orderBy = " ";

        if (rLogradouro) {
            orderBy = " logadouro";
        } else if (rnome) {
            orderBy = " nome";
        } else if (rbairro) {
            orderBy = " bairro";
        } else if (rcidade) {
            orderBy = " cidade";
        } else if (rUf) {
            orderBy = " uf";
        }

        int mes = verificarMes(mesAtual);

        List<RelatorioClienteAniversarioObjeto> lista = ConsultasLocais.exigir(
                ConsultasClientes.ANIVERSARIANTES,
                new ConsultasClientes.AniversarioParametros(
                        ConsultasClientes.Ordem.doLegado(orderBy), mes
                )
        ).clientes();
        // The table is reloaded before the empty-result notice, so an empty result still clears
        // the rows of the previous search.
        carregarTabela(lista);
        if (lista.isEmpty()) {
            norvotor.ui.util.Alerta.mostrarInfo(stage, "Nenhum registro encontrado.");
        }
    }

    /**
     * Each load builds a new FilteredList with an accept-all predicate, so text already in
     * txFiltro has no effect until it is edited again. The count in label1 is the size of the
     * whole result, not of the filtered view.
     */
    private void carregarTabela(List<RelatorioClienteAniversarioObjeto> lista) {
        listaFiltrada = new FilteredList<>(FXCollections.observableArrayList(lista), p -> true);
        SortedList<RelatorioClienteAniversarioObjeto> sortedList = new SortedList<>(listaFiltrada);
        // Binding to the table's comparator lets header clicks sort the view without reordering
        // the list underneath.
        sortedList.comparatorProperty().bind(tabela.comparatorProperty());
        tabela.setItems(sortedList);
        label1.setText(lista.size() + " Registros");
    }

    private int verificarMes(boolean mesAtual) {

        if (mesAtual) {
            int mesAtualInt = LocalDate.now().getMonthValue();
            setComboBoxMes(mesAtualInt);
            return mesAtualInt;
        }

        String mesSelecionado = jComboBoxMes.getSelectionModel().getSelectedItem();

        if (mesSelecionado == null) {
            return 0;
        }

        return switch (mesSelecionado) {
            case "JANEIRO" ->
                1;
            case "FEVEREIRO" ->
                2;
            case "MARÇO" ->
                3;
            case "ABRIL" ->
                4;
            case "MAIO" ->
                5;
            case "JUNHO" ->
                6;
            case "JULHO" ->
                7;
            case "AGOSTO" ->
                8;
            case "SETEMBRO" ->
                9;
            case "OUTUBRO" ->
                10;
            case "NOVEMBRO" ->
                11;
            case "DEZEMBRO" ->
                12;
            default ->
                0;
        };
    }

    private void setComboBoxMes(int mes) {
        switch (mes) {
            case 1 ->
                jComboBoxMes.getSelectionModel().select("JANEIRO");
            case 2 ->
                jComboBoxMes.getSelectionModel().select("FEVEREIRO");
            case 3 ->
                jComboBoxMes.getSelectionModel().select("MARÇO");
            case 4 ->
                jComboBoxMes.getSelectionModel().select("ABRIL");
            case 5 ->
                jComboBoxMes.getSelectionModel().select("MAIO");
            case 6 ->
                jComboBoxMes.getSelectionModel().select("JUNHO");
            case 7 ->
                jComboBoxMes.getSelectionModel().select("JULHO");
            case 8 ->
                jComboBoxMes.getSelectionModel().select("AGOSTO");
            case 9 ->
                jComboBoxMes.getSelectionModel().select("SETEMBRO");
            case 10 ->
                jComboBoxMes.getSelectionModel().select("OUTUBRO");
            case 11 ->
                jComboBoxMes.getSelectionModel().select("NOVEMBRO");
            case 12 ->
                jComboBoxMes.getSelectionModel().select("DEZEMBRO");
            default ->
                jComboBoxMes.getSelectionModel().select("TODOS");
        }
    }

    /**
     * Case-insensitive substring match against nome, CPF, both phones, email, cidade, bairro and
     * UF; street, number, complement, CEP and dates are not searched. Example: typing "sp" becomes
     * "SP" and keeps rows whose UF or any of those fields contains "SP". Null fields never match.
     */
    private void configurarFiltro() {
        txFiltro.textProperty().addListener((obs, oldValue, newValue) -> {
            if (listaFiltrada == null) {
                return;
            }

            String filtro = newValue.toUpperCase();

            listaFiltrada.setPredicate(cliente -> {

                // An empty field shows every row again.
                if (filtro.isEmpty()) {
                    return true;
                }

                return (cliente.getNome() != null && cliente.getNome().toUpperCase().contains(filtro))
                        || (cliente.getCpf() != null && cliente.getCpf().toUpperCase().contains(filtro))
                        || (cliente.getTel1() != null && cliente.getTel1().toUpperCase().contains(filtro))
                        || (cliente.getTel2() != null && cliente.getTel2().toUpperCase().contains(filtro))
                        || (cliente.getEmail() != null && cliente.getEmail().toUpperCase().contains(filtro))
                        || (cliente.getCidade() != null && cliente.getCidade().toUpperCase().contains(filtro))
                        || (cliente.getBairro() != null && cliente.getBairro().toUpperCase().contains(filtro))
                        || (cliente.getUf() != null && cliente.getUf().toUpperCase().contains(filtro));
            });
        });

    }

    /**
     * The table's context menu has a single entry, which opens WhatsApp for the selected row.
     */
    private void criarMenuContexto() {
        MenuItem menuWhatsapp = new MenuItem("WhatsApp");
        menuWhatsapp.setOnAction(e -> abrirWhatsapp());

        ContextMenu contextMenu = new ContextMenu(menuWhatsapp);
        tabela.setContextMenu(contextMenu);
    }

    /**
     * Only tel1 is used. It is stripped of every non-digit and must keep at least 8 digits, then
     * prefixed with country code 55. Example: "(11) 98765-4321" becomes "11987654321" and opens
     * phone=5511987654321 in the default browser. A null selection, a null tel1 or a short number
     * does nothing, and a failure from Desktop or URI is only printed.
     */
    private void abrirWhatsapp() {

        RelatorioClienteAniversarioObjeto cliente
                = tabela.getSelectionModel().getSelectedItem();

        if (cliente == null || cliente.getTel1() == null) {
            return;
        }

        String telefone = cliente.getTel1().replaceAll("\\D", "");

        if (telefone.length() < 8) {
            return;
        }

        try {
            Desktop.getDesktop().browse(
                    new URI("https://api.whatsapp.com/send?phone=55" + telefone)
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void carregarMeses() {
        jComboBoxMes.setItems(FXCollections.observableArrayList(
                "TODOS",
                "JANEIRO",
                "FEVEREIRO",
                "MARÇO",
                "ABRIL",
                "MAIO",
                "JUNHO",
                "JULHO",
                "AGOSTO",
                "SETEMBRO",
                "OUTUBRO",
                "NOVEMBRO",
                "DEZEMBRO"
        ));
    }

    /**
     * The warning is built as a plain Alert here, whereas exportarExcel uses Alerta.
     */
    private void exportarPdf() {

        if (tabela.getItems() == null || tabela.getItems().isEmpty()) {
            Alert alert = new Alert(Alert.AlertType.WARNING);
            alert.setTitle("Aviso");
            alert.setHeaderText(null);
            alert.setContentText("Não há registros para exportar.");
            alert.showAndWait();
            return;
        }

        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Salvar PDF");
        fileChooser.getExtensionFilters().add(
                new FileChooser.ExtensionFilter("Arquivo PDF (*.pdf)", "*.pdf"));
        fileChooser.setInitialFileName("relatorio-clientes-aniversario.pdf");

        // Null when the user cancels, and then nothing is written.
        File file = fileChooser.showSaveDialog(stage);

        if (file != null) {
            gerarPdf(file.getAbsolutePath());
        }
    }

    /**
     * The document is created and given its title before carregarPdf adds the rows and closes it,
     * so carregarPdf must not be called on a PDF without this setup.
     */
    private void gerarPdf(String destino) {

        PDF pdf = new PDF();
        pdf.criarPDF(destino);

        pdf.cabecalho("RELATÓRIO DE ANIVERSARIANTES");

        carregarPdf(pdf);
    }

    /**
     * Writes a blank line and a header, then two lines per client in the table's current filtered
     * and sorted order: padded contact fields, then the address.
     */
    private void carregarPdf(PDF pdf) {

        pdf.addTexto("", pdf.font2);
        pdf.addTexto("NOME | CPF | TEL1 | TEL2 | EMAIL | ENDEREÇO", pdf.font2);

        for (RelatorioClienteAniversarioObjeto cliente : tabela.getItems()) {

            // Widths are minimums only; a 40-character name stays 40 characters long and pushes
            // the following fields to the right.
            String nome = ajustar(cliente.getNome(), 30);
            String cpf = ajustar(cliente.getCpf(), 15);
            String tel1 = ajustar(cliente.getTel1(), 12);
            String tel2 = ajustar(cliente.getTel2(), 12);
            String email = ajustar(cliente.getEmail(), 30);

            // Joined by plain concatenation, so a null part is written as the text "null", and the
            // CEP is not included.
            String rua = cliente.getLogadouro() + ", "
                    + cliente.getNumero() + " "
                    + cliente.getComplemento()
                    + " - " + cliente.getBairro()
                    + " - " + cliente.getCidade()
                    + " - " + cliente.getUf();

            pdf.addTexto(
                    nome + " |" +
                    cpf + " |" +
                    tel1 + " |" +
                    tel2 + " |" +
                    email,
                    pdf.font3
            );

            pdf.addTexto(rua, pdf.font3);
        }

        // Called only after every row is added; the success notice follows without checking the
        // result.
        pdf.finalizarPDF();
        norvotor.ui.util.Alerta.mostrarInfo(stage, "Arquivo PDF foi criado com sucesso");
    }

    /**
     * Left-justifies and pads with spaces to the given width, with null treated as empty. Example:
     * ajustar("ANA", 5) gives "ANA  ", and ajustar(null, 3) gives three spaces; longer text is not
     * cut.
     */
    private String ajustar(String texto, int tamanho) {
        if (texto == null) {
            texto = "";
        }
        return String.format("%-" + tamanho + "s", texto);
    }

    private void exportarExcel() {

        if (tabela.getItems() == null || tabela.getItems().isEmpty()) {
            norvotor.ui.util.Alerta.mostrarAlerta(stage, "Não há registros para exportar.");
            return;
        }

        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Salvar Excel");
        fileChooser.getExtensionFilters().add(
                new FileChooser.ExtensionFilter("Planilha Excel (*.xls)", "*.xls"));
        fileChooser.setInitialFileName("relatorio-clientes-aniversario.xls");

        File file = fileChooser.showSaveDialog(stage);

        if (file != null) {
            exportarPlanilha(file);
        }
    }

    /**
     * Writes an .xls (HSSF) workbook with one sheet, a header row and one row per table item in
     * its current filtered and sorted order. Any failure, including in the write, prints the stack
     * trace and shows a generic error.
     */
    private void exportarPlanilha(File arquivo) {

        DateTimeFormatter fmtData = DateTimeFormatter.ofPattern("dd/MM/yyyy");
        DateTimeFormatter fmtDataHora = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");

        try (HSSFWorkbook workbook = new HSSFWorkbook()) {

            HSSFSheet sheet = workbook.createSheet("Clientes");
            CreationHelper createHelper = workbook.getCreationHelper();

            CellStyle estiloData = workbook.createCellStyle();
            estiloData.setDataFormat(createHelper
                    .createDataFormat().getFormat("dd/MM/yyyy"));

            CellStyle estiloDataHora = workbook.createCellStyle();
            estiloDataHora.setDataFormat(createHelper
                    .createDataFormat().getFormat("dd/MM/yyyy HH:mm"));

            // =====================================================
            // CABEÇALHO
            // =====================================================
            Row header = sheet.createRow(0);

            // One counter serves both the header and the data rows, and it is reset to 0 at the
            // start of each data row.
            int col = 0;

            // Same titles and order as the table columns, and its length drives the autosize loop
            // below.
            String[] colunas = {
                "ID",
                "NASCIMENTO",
                "NOME",
                "CPF/CNPJ",
                "TEL1",
                "TEL2",
                "EMAIL",
                "RUA",
                "NÚMERO",
                "COMPLEMENTO",
                "BAIRRO",
                "CIDADE",
                "UF",
                "CEP",
                "DATA CADASTRO",
                "CRÉDITO",
                "DATA DA ÚLTIMA COMPRA"
            };

            for (String titulo : colunas) {
                header.createCell(col++).setCellValue(titulo);
            }

            // =====================================================
            // DADOS
            // =====================================================
            int linha = 1;

            for (RelatorioClienteAniversarioObjeto c : tabela.getItems()) {

                Row row = sheet.createRow(linha++);

                col = 0;

                row.createCell(col++).setCellValue(c.getIdCliente());

                // Dates are written as dd/MM/yyyy text cells, or empty strings when null, so the
                // spreadsheet sees them as text rather than as dates.
                row.createCell(col++)
                        .setCellValue(c.getNascimento() != null
                                ? c.getNascimento().format(fmtData)
                                : "");

                row.createCell(col++).setCellValue(c.getNome());
                row.createCell(col++).setCellValue(c.getCpf());
                row.createCell(col++).setCellValue(c.getTel1());
                row.createCell(col++).setCellValue(c.getTel2());
                row.createCell(col++).setCellValue(c.getEmail());

                row.createCell(col++).setCellValue(c.getLogadouro());
                row.createCell(col++).setCellValue(c.getNumero());
                row.createCell(col++).setCellValue(c.getComplemento());
                row.createCell(col++).setCellValue(c.getBairro());
                row.createCell(col++).setCellValue(c.getCidade());
                row.createCell(col++).setCellValue(c.getUf());
                row.createCell(col++).setCellValue(c.getCep());

                row.createCell(col++)
                        .setCellValue(c.getData() != null
                                ? c.getData().format(fmtData)
                                : "");

                row.createCell(col++).setCellValue(c.getCreditario());

                // The last purchase keeps its time as dd/MM/yyyy HH:mm, for example 05/03/2024
                // 14:30.
                row.createCell(col++)
                        .setCellValue(c.getUltCompra() != null
                                ? c.getUltCompra().format(fmtDataHora)
                                : "");
            }

            // =====================================================
            // AJUSTA COLUNAS
            // =====================================================
            for (int i = 0; i < colunas.length; i++) {
                // Runs after all rows exist so each width fits the longest value in its column,
                // not only the header.
                sheet.autoSizeColumn(i);
            }

            // =====================================================
            // SALVA
            // =====================================================
            try (FileOutputStream out = new FileOutputStream(arquivo)) {
                // The inner try closes the file before the success notice, and an error while
                // writing jumps to the outer catch instead of showing success.
                workbook.write(out);
            }

            norvotor.ui.util.Alerta.mostrarInfo(stage, "Arquivo Excel criado com sucesso!");

        } catch (Exception e) {
            e.printStackTrace();
            norvotor.ui.util.Alerta.mostrarAlerta(stage, "Erro ao exportar Excel.");
        }
    }

}
