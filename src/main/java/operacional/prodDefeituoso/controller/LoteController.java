/*
 * Backs a lot-picker dialog. setParametros stores a product id and loads that product's lots from
 * BaixarProdDefeituosoService into the table. A primary double click or Enter records the selected
 * row and closes the window. The caller then reads getLoteSelecionado, which stays null if no row
 * was confirmed.
 */
package operacional.prodDefeituoso.controller;

import norvotor.ui.util.Alerta;
import norvotor.ui.util.FormatGeral;

import java.math.BigDecimal;
import java.time.LocalDate;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.MouseButton;
import javafx.stage.Stage;

import operacional.prodDefeituoso.model.LoteModel;
import operacional.prodDefeituoso.service.BaixarProdDefeituosoService;

public class LoteController {

    @FXML private TableView<LoteModel> jTable1;

    private Stage stage;
    private int idProduto;

    BaixarProdDefeituosoService service = new BaixarProdDefeituosoService();
    /**
     * Set only by selecionar(), and null until a row is confirmed.
     */
    private LoteModel loteSelecionado;

    @FXML
    public void initialize() {
        inicializarTabela();
        configurarEventosTabela();
    }

    // ==========================================
    // PARAMETROS
    // ==========================================
    public void setParametros(int idProduto) {
        this.idProduto = idProduto;
        // The stage is taken later because the table may not yet be in a window when setParametros
        // runs, while the lots are loaded right away.
        Platform.runLater(() -> {
            stage = (Stage) jTable1.getScene().getWindow();
        });
        carregarLotes();
    }

    // ==========================================
    // TABELA
    // ==========================================
    private void inicializarTabela() {
        jTable1.getColumns().clear();
        TableColumn<LoteModel, String> colLote = new TableColumn<>("Lote");
        TableColumn<LoteModel, BigDecimal> colQuant = new TableColumn<>("Quantidade Disponível");
        TableColumn<LoteModel, LocalDate> colValidade = new TableColumn<>("Validade");
        colLote.setCellValueFactory(new PropertyValueFactory<>("lote"));
        colQuant.setCellValueFactory(new PropertyValueFactory<>("quantidade"));
        colValidade.setCellValueFactory(new PropertyValueFactory<>("validade"));
        FormatGeral.formatoColLocalData(colValidade);
        FormatGeral.formatoColDecimalAte3(colQuant);
        jTable1.getColumns().addAll(colLote, colQuant, colValidade);
        // With the unconstrained policy, columns keep their own widths instead of sharing the
        // table width.
        jTable1.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
    }

    // ==========================================
    // CARREGAR LOTES
    // ==========================================
    private void carregarLotes() {
        try {
            // setAll replaces any earlier rows with the service result.
            jTable1.getItems().setAll(
                    service.carregarLotes(idProduto)
            );
        }
        catch (Exception e) {
            Alerta.mostrarAlerta(stage, "Erro ao carregar lotes:\n" + e.getMessage());
        }
    }

    // ==========================================
    // EVENTOS
    // ==========================================
    private void configurarEventosTabela() {
        jTable1.setOnMouseClicked(e -> {
            // Only a double click with the primary button confirms; a single click just moves the
            // selection.
            if (e.getButton() == MouseButton.PRIMARY && e.getClickCount() == 2) {
                selecionar();
            }
        });
        jTable1.setOnKeyPressed(e -> {
            switch (e.getCode()) {
                case ENTER:
                    selecionar();
                break;
            }
        });
    }

    // ==========================================
    // SELECIONAR
    // ==========================================
    private void selecionar() {
        loteSelecionado = jTable1.getSelectionModel().getSelectedItem();

        // With no row selected, the dialog stays open and loteSelecionado is null again.
        if (loteSelecionado == null) { return; }
        stage.close();
    }

    // ==========================================
    // RETORNO
    // ==========================================
    public LoteModel getLoteSelecionado() { return loteSelecionado; }
}
