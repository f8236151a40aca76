/*
 * Controller of a window that lists reversal records. initialize builds the columns and links the
 * selected row to the detail area, which shows the full reason. init loads the rows, and setStage
 * supplies the window that fechar closes. Each column is made by coluna, which turns a record into
 * one string per cell.
 */
package financeiro.duplicatas.controller;

import ajuste.layout.service.BotoesTemaInvertido;

import norvotor.ui.util.FormatGeral;

import financeiro.duplicatas.model.EstornoDuplicataModel;
import financeiro.ui.BotoesFinanceiros;

import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.function.Function;

import javafx.beans.property.SimpleStringProperty;
import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.stage.Stage;

public final class HistoricoEstornosController {

    @FXML private Parent raizDuplicatas;
    @FXML private TableView<EstornoDuplicataModel> tabela;
    @FXML private TextArea detalhe;
    @FXML private Button fechar;
    private Stage stage;

    @FXML private void initialize() {

        BotoesTemaInvertido.instalar(raizDuplicatas);

        // Numeric fields go through String.valueOf, and money goes through
        // FormatGeral.formatoDinheiro. Date and time use dd/MM/yyyy HH:mm, so seconds are dropped;
        // 14:05:59 shows as 14:05.
        tabela.getColumns().addAll(
                coluna("Estorno", r -> String.valueOf(r.id()), 75),
                coluna("Recebimento", r -> String.valueOf(r.recebimento()), 95),
                coluna("Cliente", EstornoDuplicataModel::cliente, 200),
                coluna("Duplicatas", EstornoDuplicataModel::duplicatas, 130),
                coluna("Quem estornou", EstornoDuplicataModel::funcionario, 170),
                coluna("Terminal", r -> String.valueOf(r.terminal()), 70),
                coluna("Data / hora", r -> r.dataHora().format(
                        DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm")
                ), 140),
                coluna("Débito reposto", r -> FormatGeral.formatoDinheiro(r.debitoReposto()), 110),
                coluna("Motivo", EstornoDuplicataModel::motivo, 300)
        );

        // When the selection is cleared, atual is null and the detail area is emptied instead of
        // keeping the last reason.
        tabela.getSelectionModel().selectedItemProperty()
                .addListener((obs, anterior, atual) -> detalhe.setText(atual == null ? "" : atual.motivo()));

        BotoesFinanceiros.ajustarLargura(
                fechar
        );
    }

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    public void init(List<EstornoDuplicataModel> registros) {
        // Replaces any earlier rows with the elements of the given list.
        tabela.getItems().setAll(registros);
    }

    private TableColumn<EstornoDuplicataModel, String> coluna(
            String titulo,
            Function<EstornoDuplicataModel, String> valor,
            double largura
    ) {
        TableColumn<EstornoDuplicataModel, String> coluna = new TableColumn<>(titulo);
        // Each cell gets a fixed string computed from the record. Column sorting therefore
        // compares text, so an id of 100 sorts before 20.
        coluna.setCellValueFactory(c -> new SimpleStringProperty(valor.apply(c.getValue())));
        coluna.setPrefWidth(largura);
        return coluna;
    }

    /**
     * Does nothing until setStage has been called.
     */
    @FXML private void fechar() {
        if (stage != null) {
            stage.close();
        }
    }
}
