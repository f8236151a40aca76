/*
 * Shows a list of order lines (order, date, amount) in a table and exports the same rows to an
 * .xls spreadsheet. The FXML loader calls initialize, which builds the three columns, binds them
 * to the shared dados list and wires the export button. The caller then fills the list through
 * setDados. The button opens a save dialog, and exportarPlanilha writes one header row plus one
 * row per item, then shows a success or error alert. The window's Stage is captured later, for
 * fecharJanela.
 */
package relatorio.fechamentocaixa.detalhe.controller;

import norvotor.ui.util.FormatGeral;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.time.LocalDateTime;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;

import relatorio.fechamentocaixa.detalhe.model.LinhaTabela;
import relatorio.util.TabelaOrdenavel;

public class RelatorioController {



    @FXML
    private TableView<LinhaTabela> tabela;

    @FXML
    private Button btnExportar;


    /**
     * Shared by the table and the export: it is bound to the table once and only refilled in
     * place, so both always see the same items.
     */
    private final ObservableList<LinhaTabela> dados = FXCollections.observableArrayList();

    /**
     * Null until the runLater task in initialize has run.
     */
    private Stage stage;


    public void initialize() {
        // Deferred because during initialize the table is not yet attached to a scene, so
        // getScene() would return null.
        Platform.runLater(() -> {
            stage = (Stage) tabela.getScene().getWindow();
        });
        this.iniciarCampos();
        this.iniciarEventos();
    }


    private void iniciarCampos() {
        this.tabela.getColumns().clear();

        TableColumn<LinhaTabela, String> colunaPedido = new TableColumn<>("Pedido");
        TableColumn<LinhaTabela, LocalDateTime> colunaData = new TableColumn<>("Data");
        TableColumn<LinhaTabela, BigDecimal> colunaValor = new TableColumn<>("Valor");

        tabela.setColumnResizePolicy((TableView.ResizeFeatures param) -> true);


        colunaPedido.setCellValueFactory(new PropertyValueFactory<>("pedido"));
        // The order values are Strings, so without this comparator the column would sort them as
        // plain text.
        colunaPedido.setComparator(TabelaOrdenavel.comparadorNumeroFormatado());
        colunaData.setCellValueFactory(new PropertyValueFactory<>("data"));
        colunaValor.setCellValueFactory(new PropertyValueFactory<>("valor"));

        FormatGeral.formatoColLocalDateTime(colunaData);
        FormatGeral.formatoColDinheiroVermelho(colunaValor);

        tabela.getColumns().addAll(colunaPedido, colunaData, colunaValor);
        // Binding the field list here means later setDados calls refresh the table without
        // rebinding.
        this.tabela.setItems(dados);
    }

    private void iniciarEventos() {
        btnExportar.setOnAction(e -> this.botaoExportarExcel());
    }


    private void botaoExportarExcel() {
        FileChooser fc = new FileChooser();
        fc.setTitle("Salvar planilha de fechamento");
        fc.getExtensionFilters().add(
                new FileChooser.ExtensionFilter("Planilha Excel (*.xls)", "*.xls")
        );
        // The Desktop folder is used as the starting point only when it exists; otherwise the
        // chooser keeps its default.
        File desktop = new File(System.getProperty("user.home") + "/Desktop");
        if (desktop.isDirectory()) fc.setInitialDirectory(desktop);

        // Returns null when the user cancels, in which case nothing is written.
        File arquivo = fc.showSaveDialog(btnExportar.getScene().getWindow());

        if (arquivo != null) exportarPlanilha(arquivo.getAbsolutePath());
    }


    /**
     * Row 0 holds the headers, and item i goes to row i + 1; for example, three items fill rows 1
     * to 3. The order and date cells get their typed values, while the amount is written as its
     * text form.
     */
    public void exportarPlanilha(String origem) {
        HSSFWorkbook workbook = new HSSFWorkbook();
        HSSFSheet sheet = workbook.createSheet("Fechamento caixa");

        Row header = sheet.createRow(0);
        header.createCell(0).setCellValue("Pedido");
        header.createCell(1).setCellValue("Data");
        header.createCell(2).setCellValue("Valor");


        for (int i = 0; i < dados.size(); i++) {
            LinhaTabela linha = dados.get(i);

            Row row = sheet.createRow(i + 1);
            row.createCell(0).setCellValue(linha.getPedido());
            row.createCell(1).setCellValue(linha.getData());
            row.createCell(2).setCellValue(linha.getValor()+"");
        }

        // Try-with-resources closes the stream even on failure; any IOException from opening or
        // writing reaches the error alert, and the success alert appears only after write and
        // close both return.
        try (FileOutputStream out = new FileOutputStream(new File(origem))) {
            workbook.write(out);
            workbook.close();
            this.mostrarExportacaoConcluida();
        } catch (IOException e) {
            this.mostrarErroExportacao(e);
        }
    }


    void mostrarExportacaoConcluida() {
        Alert alerta = new Alert(Alert.AlertType.INFORMATION);
        alerta.setTitle("Exportação concluída");
        alerta.setHeaderText(null);
        alerta.setContentText("Arquivo Excel criado com sucesso!");
        alerta.showAndWait();
    }


    void mostrarErroExportacao(IOException e) {
        Alert alerta = new Alert(Alert.AlertType.ERROR);
        alerta.setTitle("Erro ao exportar");
        alerta.setHeaderText("Falha ao gerar o arquivo Excel");
        alerta.setContentText(e.getMessage());
        alerta.showAndWait();
    }


    /**
     * setAll copies the given elements into the existing bound list rather than replacing the
     * field, so the table keeps observing it.
     */
    public void setDados(ObservableList<LinhaTabela> dados) {
        this.dados.setAll(dados);
    }


    /**
     * Relies on stage having been set by the deferred task in initialize.
     */
    public void fecharJanela() {
        stage.close();
    }

}
