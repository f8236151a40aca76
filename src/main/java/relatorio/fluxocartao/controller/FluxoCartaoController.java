/*
 * Drives a JavaFX screen that lists card settlement flows for a date range and a card machine, and
 * shows their totals. When the FXML loader calls initialize, it builds the twelve table columns,
 * wires the controls, fills the machine list and sets defaults, then runs a first query. Every
 * later reload goes through carregarPesquisa: it blanks the screen, then carregarTabela queries
 * ConsultasLocais and writes both the rows and the totals fields. A double-click on a row passes
 * that row's id to the service and reloads the table. The Excel and PDF exports both read
 * tabela.getItems(), so they write exactly the rows from the last successful load.
 */
package relatorio.fluxocartao.controller;

import ajuste.layout.service.BotoesTemaInvertido;

import norvotor.ui.metodos.Datas;
import norvotor.ui.metodos.PDF;
import norvotor.ui.util.Alerta;
import norvotor.ui.util.FormatGeral;

import consultas.execucao.ConsultasLocais;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.MouseButton;
import javafx.stage.FileChooser;
import javafx.stage.Window;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;

import relatorio.consulta.ConsultaFluxoCartoes;
import relatorio.fluxocartao.service.RelatorioCartaoService;
import relatorio.model.RelatorioCartaoFluxoObjeto;
import relatorio.model.RelatorioCartaoTotalObjeto;

public class FluxoCartaoController {

    // ======================
    // FXML
    // ======================
    @FXML private Parent raizMenuRevisada;
    /**
     * After the first load its items are the shared listaObservable, so clearing that list empties
     * the table.
     */
    @FXML private TableView<RelatorioCartaoFluxoObjeto> tabela;
    @FXML private DatePicker txData1;
    @FXML private DatePicker txData2;
    /**
     * When selected, the query filters by the VENCIMENTO date; otherwise (jRadioButton2, the
     * default) it filters by LANCAMENTO.
     */
    @FXML private RadioButton jRadioButton1;
    @FXML private RadioButton jRadioButton2;
    @FXML private ComboBox<String> cbMaquina;
    @FXML private Button jButton1;
    @FXML private Button jButton2;
    @FXML private Button jButton3;
    /**
     * These totals fields show money text after a load and the dash "—" after limparTabela.
     */
    @FXML private TextField txDebito;
    @FXML private TextField tx1;
    @FXML private TextField tx2;
    @FXML private TextField tx3;
    @FXML private TextField tx4;
    @FXML private TextField tx5;
    @FXML private TextField tx6;
    @FXML private TextField tx7;
    @FXML private TextField tx8;
    @FXML private TextField tx9;
    @FXML private TextField tx10;
    @FXML private TextField tx11;
    @FXML private TextField tx12;
    @FXML private TextField txvr;
    @FXML private TextField txValorBruto;
    @FXML private TextField txTaxa;
    @FXML private TextField txValorLiquido;
    @FXML private Label lbl;

    // ======================
    // SERVICES
    // ======================
    private final RelatorioCartaoService service = new RelatorioCartaoService();
    private ToggleGroup grupoRadio;
    /**
     * One list instance is kept for the controller's lifetime and refilled in place on each load
     * rather than replaced.
     */
    private ObservableList<RelatorioCartaoFluxoObjeto> listaObservable = FXCollections.observableArrayList();

    // Utilitários
    private Window stage;

    // ======================
    // INITIALIZE
    // ======================
    @FXML
    private void initialize() {
        BotoesTemaInvertido.instalar(raizMenuRevisada);
        // Columns must exist before any data is set, because carregarTabela only swaps the items.
        inicializarTabela();
        iniciarEventos();
        carregarGrupo();
        inicializarDatas();
        iniciarGrupoRadio();
        // Runs last so the first query sees the default date range, the default radio choice and
        // the combo selection.
        carregarTabelaInicial();
    }

    // ======================
    // GRUPOS
    // ======================
    private void carregarGrupo() {
        cbMaquina.getItems().clear();
        cbMaquina.getItems().add("TODOS");
        try {
            cbMaquina.getItems().addAll(ConsultasLocais.exigir(
                    ConsultaFluxoCartoes.GRUPOS,
                    new ConsultaFluxoCartoes.SemParametros()
            ).nomes());
        } catch (Exception e) {
            System.err.println("Nao foi possivel carregar grupos de cartao: " + e.getMessage());
        }
        cbMaquina.getSelectionModel().selectFirst();
    }

    // ======================
    // RADIO BUTTON
    // ======================
    private void iniciarGrupoRadio() {
        grupoRadio = new ToggleGroup();
        jRadioButton1.setToggleGroup(grupoRadio);
        jRadioButton2.setToggleGroup(grupoRadio);
        // Default basis is the launch date, because jRadioButton1 is unselected.
        jRadioButton2.setSelected(true);
    }

    // ======================
    // DATAS
    // ======================
    private void inicializarDatas() {
        LocalDate hoje = LocalDate.now();
        txData2.setValue(hoje);
        // The default range runs from the 1st of the current month through today, so on the 17th
        // the range covers the 1st to the 17th.
        txData1.setValue(hoje.withDayOfMonth(1));
    }

    // ======================
    // EVENTOS
    // ======================
    private void iniciarEventos() {
        jButton1.setOnAction(e -> carregarPesquisa());
        jRadioButton1.setOnAction(e -> carregarPesquisa());
        jRadioButton2.setOnAction(e -> carregarPesquisa());


        // Changing the machine reloads at once; no button press is needed.
        cbMaquina.setOnAction(e -> carregarPesquisa());
        jButton2.setOnAction(e -> exportarExcel());
        jButton3.setOnAction(e -> exportarPDF());
        tabela.setOnMouseClicked(e -> {
            // Only a left-button double-click counts, so single clicks just select rows.
            if (e.getButton() == MouseButton.PRIMARY && e.getClickCount() == 2) {
                marcarFluxoCompensadoSelecionado();
            }
        });
    }

    private void marcarFluxoCompensadoSelecionado() {
        RelatorioCartaoFluxoObjeto item = tabela.getSelectionModel().getSelectedItem();
        // Nothing happens when no row is selected or when the row's id is null or blank.
        if (item == null || item.getIdFluxoCartao() == null || item.getIdFluxoCartao().isBlank()) {
            return;
        }
        try {
            // The id is held as text and parsed here; on success the table reloads so it reflects
            // the service's change.
            service.updateFluxoCartao(Integer.parseInt(item.getIdFluxoCartao()));
            carregarPesquisa();
        } catch (NumberFormatException e) {
            // The scene check keeps the alert from failing when the table is not attached to a
            // window.
            Alerta.mostrarAlerta(tabela.getScene() == null ? null : tabela.getScene().getWindow(),
                    "ID do fluxo de cartão inválido: " + item.getIdFluxoCartao());
        }
    }

    // ======================
    // TABELA
    // ======================
    private void inicializarTabela() {
        // Removes any columns declared in the FXML so that exactly the twelve columns below are
        // shown.
        tabela.getColumns().clear();

        // Criar colunas
        TableColumn<RelatorioCartaoFluxoObjeto, String> colId = new TableColumn<>("ID");
        TableColumn<RelatorioCartaoFluxoObjeto, String> colMaquina = new TableColumn<>("Máquina");
        TableColumn<RelatorioCartaoFluxoObjeto, String> colOperacao = new TableColumn<>("Operação");
        TableColumn<RelatorioCartaoFluxoObjeto, LocalDate> colLancamento = new TableColumn<>("Lançamento");
        TableColumn<RelatorioCartaoFluxoObjeto, LocalDate> colCompensamento = new TableColumn<>("Compensamento");
        TableColumn<RelatorioCartaoFluxoObjeto, BigDecimal> colValorBruto = new TableColumn<>("Valor Bruto");
        TableColumn<RelatorioCartaoFluxoObjeto, BigDecimal> colTaxa = new TableColumn<>("Taxa");
        TableColumn<RelatorioCartaoFluxoObjeto, BigDecimal> colValorLiquido = new TableColumn<>("Valor Líquido");
        TableColumn<RelatorioCartaoFluxoObjeto, String> colPedido = new TableColumn<>("Pedido");
        TableColumn<RelatorioCartaoFluxoObjeto, String> colOs = new TableColumn<>("OS");
        TableColumn<RelatorioCartaoFluxoObjeto, String> colDuplicatas = new TableColumn<>("Duplicatas");
        TableColumn<RelatorioCartaoFluxoObjeto, LocalDateTime> colDataHora = new TableColumn<>("DataHora");


// Configurar CellValueFactory
        colId.setCellValueFactory(new PropertyValueFactory<>("idFluxoCartao"));
        colMaquina.setCellValueFactory(new PropertyValueFactory<>("grupo"));
        colOperacao.setCellValueFactory(new PropertyValueFactory<>("forma"));
        colLancamento.setCellValueFactory(new PropertyValueFactory<>("lancamento"));
        colCompensamento.setCellValueFactory(new PropertyValueFactory<>("vencimento"));
        colValorBruto.setCellValueFactory(new PropertyValueFactory<>("valor"));
        colTaxa.setCellValueFactory(new PropertyValueFactory<>("taxa"));
        colValorLiquido.setCellValueFactory(new PropertyValueFactory<>("valorLiquido"));
        colPedido.setCellValueFactory(new PropertyValueFactory<>("idPedido"));
        colOs.setCellValueFactory(new PropertyValueFactory<>("idOs"));
        colDuplicatas.setCellValueFactory(new PropertyValueFactory<>("idDuplicata"));
        colDataHora.setCellValueFactory(new PropertyValueFactory<>("dataHora"));


// Adiciona colunas
        tabela.getColumns().addAll(
                colId, colMaquina, colOperacao, colLancamento, colCompensamento,
                colValorBruto, colTaxa, colValorLiquido, colPedido, colOs, colDuplicatas, colDataHora
        );

// Formatações
        FormatGeral.formatoColLocalData(colLancamento);
        // Date, money and date-time columns get display formatting; the id and text columns show
        // raw values.
        FormatGeral.formatoColLocalData(colCompensamento);
        FormatGeral.formatoColDinheiro(colValorBruto);
        FormatGeral.formatoColDinheiro(colTaxa);
        FormatGeral.formatoColDinheiro(colValorLiquido);
        FormatGeral.formatoColLocalDateTime(colDataHora);



// Bind largura de colunas
        for (TableColumn<?, ?> col : tabela.getColumns()) {
            // Each column takes one twelfth of the table width, so a 1200 px table gives 100 px
            // per column. The divisor must change if a column is added or removed.
            col.prefWidthProperty().bind(tabela.widthProperty().divide(12));
        }
    }

    // ======================
    // EXPORTAÇÕES
    // ======================
    private void exportarExcel() {
        FileChooser fc = new FileChooser();
        fc.setTitle("Salvar planilha Excel");
        fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("Planilha Excel (*.xls)", "*.xls"));
        File desktop = new File(System.getProperty("user.home") + "/Desktop");
        // The Desktop folder is used as the start directory only if it exists; otherwise the
        // chooser uses its own default.
        if (desktop.isDirectory()) fc.setInitialDirectory(desktop);

        // showSaveDialog returns null when the user cancels, and then nothing is written.
        File arquivo = fc.showSaveDialog(tabela.getScene().getWindow());
        if (arquivo != null) {
            String caminho = arquivo.getAbsolutePath();
            // The extension check ignores case, so "mapa.XLS" is kept as typed while "mapa"
            // becomes "mapa.xls".
            if (!caminho.toLowerCase().endsWith(".xls")) caminho += ".xls";
            exportarPlanilhaExcel(caminho);
        }
    }

    private void exportarPlanilhaExcel(String origem) {
        // HSSFWorkbook writes the binary .xls format; try-with-resources closes the workbook even
        // if writing fails.
        try (HSSFWorkbook workbook = new HSSFWorkbook()) {

            CreationHelper createHelper = workbook.getCreationHelper();

            // Both styles are created once and shared by every cell that needs them, rather than
            // made per cell.
            CellStyle styleDecimal = workbook.createCellStyle();
            styleDecimal.setDataFormat(
                    createHelper.createDataFormat().getFormat("0.00")
            );

            CellStyle styleData = workbook.createCellStyle();
            styleData.setDataFormat(
                    createHelper.createDataFormat().getFormat("dd/MM/yyyy")
            );

            org.apache.poi.hssf.usermodel.HSSFSheet sheet =
                    workbook.createSheet("Fluxo compensação cartão");

            // ===== Cabeçalho =====
            org.apache.poi.ss.usermodel.Row row = sheet.createRow(0);
            // The header order sets the cell index of each field below, and its length also drives
            // the autosize loop.
            String[] colunas = {
                    "ID","MÁQUINA","OPERAÇÃO","LANÇAMENTO","COMPENSAMENTO",
                    "VALOR BRUTO","TAXA","VALOR LIQUIDO","PEDIDO","OS","DUPLICATAS","DATA HORA"
            };
            for (int i = 0; i < colunas.length; i++) {
                row.createCell(i).setCellValue(colunas[i]);
            }

            // ===== Dados =====
            int linha = 1;
            // Exports the rows currently held by the table, which are the results of the last
            // load.
            for (RelatorioCartaoFluxoObjeto item : tabela.getItems()) {

                row = sheet.createRow(linha++);

                row.createCell(0).setCellValue(item.getIdFluxoCartao());
                row.createCell(1).setCellValue(item.getGrupo());
                row.createCell(2).setCellValue(item.getForma());

                // LocalDate -> setCellValue(Date)
                Cell cLanc = row.createCell(3);
                // A null date leaves an empty, unstyled cell instead of failing.
                if (item.getLancamento() != null) {
                    // Date.valueOf turns the LocalDate into a java.sql.Date, which POI stores as
                    // an Excel date shown with the dd/MM/yyyy style.
                    cLanc.setCellValue(Date.valueOf(item.getLancamento()));
                    cLanc.setCellStyle(styleData);
                }

                Cell cComp = row.createCell(4);
                if (item.getVencimento() != null) {
                    cComp.setCellValue(Date.valueOf(item.getVencimento()));
                    cComp.setCellStyle(styleData);
                }

                // Valores
                Cell cBruto = row.createCell(5);
                if (item.getValor() != null) {
                    // BigDecimal is converted to double, because POI numeric cells hold doubles;
                    // the 0.00 style shows two decimals.
                    cBruto.setCellValue(item.getValor().doubleValue());
                    cBruto.setCellStyle(styleDecimal);
                }

                Cell cTaxa = row.createCell(6);
                if (item.getTaxa() != null) {
                    cTaxa.setCellValue(item.getTaxa().doubleValue());
                    cTaxa.setCellStyle(styleDecimal);
                }

                Cell cLiquido = row.createCell(7);
                if (item.getValorLiquido() != null) {
                    cLiquido.setCellValue(item.getValorLiquido().doubleValue());
                    cLiquido.setCellStyle(styleDecimal);
                }

                // The three id cells are created only when the value is non-null, so missing ids
                // leave no cell at all.
                if (item.getIdPedido() != null) row.createCell(8).setCellValue(item.getIdPedido());
                if (item.getIdOs() != null) row.createCell(9).setCellValue(item.getIdOs());
                if (item.getIdDuplicata() != null) row.createCell(10).setCellValue(item.getIdDuplicata());

                Cell cDataHora = row.createCell(11);
                if (item.getDataHora() != null) {
                    // Timestamp.valueOf converts the LocalDateTime so POI can store it as a date
                    // value.
                    cDataHora.setCellValue(Timestamp.valueOf(item.getDataHora()));
                }
            }

            // Ajuste de colunas
            for (int i = 0; i < colunas.length; i++) {
                // Autosizing runs after all rows exist, because it measures the cell contents.
                sheet.autoSizeColumn(i);
            }

            // The file is opened only after the whole sheet is built, so an error while filling
            // cells creates no file.
            try (FileOutputStream out = new FileOutputStream(origem)) {
                workbook.write(out);
            }

            Alerta.mostrarInfo(stage, "Arquivo Excel criado com sucesso!");

        } catch (Exception e) {
            // Any failure while building or writing is reported in an alert with the exception
            // message.
            Alerta.mostrarAlerta(stage, "Erro ao gerar Excel:\n" + e.getMessage());
        }
    }

    private void exportarPDF() {
        FileChooser fc = new FileChooser();
        fc.setTitle("Salvar arquivo PDF");
        fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("Arquivo PDF (*.pdf)", "*.pdf"));
        File desktop = new File(System.getProperty("user.home") + "/Desktop");
        if (desktop.isDirectory()) fc.setInitialDirectory(desktop);

        // Like the Excel export, cancelling the dialog returns null and skips generation.
        File arquivo = fc.showSaveDialog(tabela.getScene().getWindow());
        if (arquivo != null) {
            String caminho = arquivo.getAbsolutePath();
            // Appends ".pdf" unless the name already ends with it in any case.
            if (!caminho.toLowerCase().endsWith(".pdf")) caminho += ".pdf";
            gerarPDF(caminho);
        }
    }

    private void gerarPDF(String arquivo) {
        try {
            PDF pdf = new PDF();
            pdf.criarPDF(arquivo);
            // The title uses the date pickers' current values, which may differ from the range of
            // the last load if the user changed the dates without reloading.
            pdf.cabecalho("FLUXO COMPENSAÇÃO CARTÃO (" + Datas.dataView(toDate(txData1.getValue())) + " À " + Datas.dataView(toDate(txData2.getValue())) + ")");
            pdf.addTexto(" ");
            // The header spacing matches the pad widths below (5, 15, 12, 10, 10, 12, 8, 10). The
            // columns line up only if font3 is monospaced.
            pdf.addTexto("ID   Máquina        Forma        Lanç.     Comp.     Vlr Bruto   Taxa   Vlr Líq", pdf.font3);

            for (RelatorioCartaoFluxoObjeto item : tabela.getItems()) {
                // Each field is cut or padded to a fixed width, so a 19-character machine name
                // "MAQUINA PRINCIPAL X" prints as "MAQUINA PRINCIP". The id, order, OS and
                // duplicate fields and the date-time are not printed.
                String linha =
                        pad(String.valueOf(item.getIdFluxoCartao()), 5) +
                                pad(texto(item.getGrupo()), 15) +
                                pad(texto(item.getForma()), 12) +
                                pad(data(item.getLancamento()), 10) +
                                pad(data(item.getVencimento()), 10) +
                                pad(valor(item.getValor()), 12) +
                                pad(valor(item.getTaxa()), 8) +
                                pad(valor(item.getValorLiquido()), 10);
                pdf.addTexto(linha, pdf.font3);
            }

            pdf.addTexto(" ");
            // The totals are copied from the text fields, so after a failed load they read "—".
            pdf.addTexto("Valor Bruto (A): " + txValorBruto.getText(), pdf.font2);
            pdf.addTexto("Taxa (B): " + txTaxa.getText(), pdf.font2);
            pdf.addTexto("Valor Líquido (C): " + txValorLiquido.getText(), pdf.font2);

            pdf.finalizarPDF();
            Alerta.mostrarInfo(tabela.getScene().getWindow(), "Arquivo PDF criado com sucesso!");
        } catch (Exception e) {
            Alerta.mostrarAlerta(tabela.getScene().getWindow(), "Erro ao gerar PDF:\n" + e.getMessage());
        }
    }

    // ======================
    // UTILITÁRIOS
    // ======================
    private java.util.Date toDate(LocalDate localDate) {
        // A null date returns null.
        if (localDate == null) {
            return null;
        }
        return Date.valueOf(localDate);
    }

    /**
     * Turns null into an empty string so pad never receives null.
     */
    private String texto(String v) { return v == null ? "" : v; }

    private String data(LocalDate d) {
        // A null date becomes an empty string; otherwise it is formatted through Datas.dataView.
        return d == null ? "" : Datas.dataView(toDate(d));
    }

    private String valor(BigDecimal v) {
        // A null amount becomes an empty string instead of formatted zero.
        return v == null ? "" : FormatGeral.formatoDinheiro(v);
    }

    private String pad(String texto, int tamanho) {
        // Longer text is truncated and shorter text is left-justified with spaces, so pad("12", 5)
        // gives "12   ". A null argument would throw, which is why callers pass it through texto,
        // data or valor first.
        if (texto.length() > tamanho) return texto.substring(0, tamanho);
        return String.format("%-" + tamanho + "s", texto);
    }

    // ======================
// METODOS PARA INICIALIZACAO
// ======================
    public void carregarPesquisa() {
        // The screen is blanked before querying, so if the query throws, the user sees "Consulta
        // não disponível" and dashes rather than old figures, plus an alert with the message.
        try {
            limparTabela();
            carregarTabela();
        } catch (Exception e) {
            Alerta.mostrarAlerta(tabela.getScene() == null ? null : tabela.getScene().getWindow(), e.getMessage());
        }
    }

    private void carregarTabelaInicial() {
        try {
            // Errors on the first load are only logged, since the view may not be in a window yet
            // while initialize runs.
            carregarTabela();
        } catch (Exception e) {
            System.err.println("Nao foi possivel carregar fluxo de cartao: " + e.getMessage());
        }
    }

// ======================
// EXIBINDO DADOS NA TELA
// ======================
    private void carregarTabela() {
        String maquina = cbMaquina.getValue();

        RelatorioCartaoTotalObjeto total = ConsultasLocais.exigir(
                ConsultaFluxoCartoes.CHAVE,
                new ConsultaFluxoCartoes.Parametros(
                        txData1.getValue(),
                        txData2.getValue(),
                        jRadioButton1.isSelected() ? ConsultaFluxoCartoes.DataBase.VENCIMENTO : ConsultaFluxoCartoes.DataBase.LANCAMENTO,
                        maquina != null && !"TODOS".equals(maquina) ? maquina : null
                )
        );

        listaObservable.clear();
        // The list is refilled in place; setItems below passes the same list each time.
        listaObservable.addAll(total.getListaClientes());
        tabela.setItems(listaObservable);
        // The count comes from the returned list, so "0 Itens" means the query succeeded but found
        // no rows.
        lbl.setText(total.getListaClientes().size() + " Itens");

        // Aqui injeta os valores
        txValorBruto.setText(FormatGeral.formatoDinheiro(total.getValor()));
        txTaxa.setText(FormatGeral.formatoDinheiro(total.getTaxa()));
        txValorLiquido.setText(FormatGeral.formatoDinheiro(total.getValorLiquido()));
        txDebito.setText(FormatGeral.formatoDinheiro(total.getDebito()));
        // Credit totals 1 to 12 go to tx1 through tx12 in order, and the meal-voucher total goes
        // to txvr.
        tx1.setText(FormatGeral.formatoDinheiro(total.getCredito1()));
        tx2.setText(FormatGeral.formatoDinheiro(total.getCredito2()));
        tx3.setText(FormatGeral.formatoDinheiro(total.getCredito3()));
        tx4.setText(FormatGeral.formatoDinheiro(total.getCredito4()));
        tx5.setText(FormatGeral.formatoDinheiro(total.getCredito5()));
        tx6.setText(FormatGeral.formatoDinheiro(total.getCredito6()));
        tx7.setText(FormatGeral.formatoDinheiro(total.getCredito7()));
        tx8.setText(FormatGeral.formatoDinheiro(total.getCredito8()));
        tx9.setText(FormatGeral.formatoDinheiro(total.getCredito9()));
        tx10.setText(FormatGeral.formatoDinheiro(total.getCredito10()));
        tx11.setText(FormatGeral.formatoDinheiro(total.getCredito11()));
        tx12.setText(FormatGeral.formatoDinheiro(total.getCredito12()));
        txvr.setText(FormatGeral.formatoDinheiro(total.getValeAlimentacao()));
    }

    private void limparTabela(){
        // Clearing the shared list also empties the table shown on screen.
        listaObservable.clear();
        lbl.setText("Consulta não disponível");
        // Every totals field has to be listed here, or a failed reload would leave its old value
        // showing.
        List.of(txValorBruto, txTaxa, txValorLiquido, txDebito, tx1, tx2, tx3, tx4, tx5, tx6, tx7, tx8, tx9, tx10, tx11, tx12, txvr)
                .forEach(campo -> campo.setText("—"));
    }
}
