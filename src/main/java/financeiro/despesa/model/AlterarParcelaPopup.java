/*
 * Opens a modal window pre-filled with one installment's due date, amount and competência month,
 * and checks the edits when Save is pressed. If they pass, it builds a new ParcelaView and hands
 * it to the caller's Callback, then closes. The installment number is carried over unchanged, and
 * the other three values come from the form. Because the window uses showAndWait, abrir blocks
 * until it closes, so any callback runs before abrir returns.
 */
package financeiro.despesa.model;

import norvotor.ui.util.Tema;
import norvotor.ui.util.Valor;

import financeiro.ui.BotoesFinanceiros;

import java.math.BigDecimal;
import java.time.LocalDate;

import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class AlterarParcelaPopup {

    /**
     * Abre a janela modal para alterar vencimento, valor e competência de uma parcela da despesa.
     */
    public static void abrir(ParcelaView parcelaOriginal, Callback callback) {
        Stage stage = new Stage();
        stage.setTitle("Alterar Parcela " + parcelaOriginal.getNumero());
        stage.initModality(Modality.APPLICATION_MODAL);

        // DatePicker para vencimento
        DatePicker dpVencimento = new DatePicker(parcelaOriginal.getVencimentoView());
        dpVencimento.getStyleClass().add("letra-campo");

        // Campo de valor
        TextField tfValor = new TextField(parcelaOriginal.getValor().toString().replace(".", ","));
        TextField tfCompetencia = new TextField(parcelaOriginal.getCompetenciaTexto());
        tfCompetencia.setPromptText("MM/AAAA");
        tfCompetencia.getStyleClass().add("letra-campo");
        Valor.campoValor(tfValor);

        // Botão salvar
        Button btnSalvar = new Button("Salvar");
        // Pressing Enter anywhere in the window fires Save.
        btnSalvar.setDefaultButton(true);
        btnSalvar.setOnAction(e -> {
            try {
                // For example, "150,50" becomes "150.50" and then 150.50. Text that is not a
                // number throws, is caught at 68 and shown as an error, and the window stays open.
                BigDecimal novoValor = new BigDecimal(tfValor.getText().replace(",", "."));
                LocalDate novaData = dpVencimento.getValue();

                // An empty date, or an amount of zero or less, only shows a warning and returns,
                // so the user can correct the fields without losing them.
                if (novaData == null || novoValor.compareTo(BigDecimal.ZERO) <= 0) {
                    new Alert(Alert.AlertType.WARNING, "Preencha corretamente os campos.", ButtonType.OK).showAndWait();
                    return;
                }

                // CompetenciaDespesa.ler rejects any text not in MM/AAAA form, including a blank
                // field, so a missing competência ends in the error alert with its format message.
                ParcelaView novaParcela = new ParcelaView(
                        parcelaOriginal.getNumero(),
                        novaData,
                        novoValor,
                        CompetenciaDespesa.ler(tfCompetencia.getText()));

                // The callback runs before close. If it throws, the error alert appears and the
                // window remains open.
                callback.onParcelaAlterada(novaParcela);
                stage.close();
            } catch (Exception ex) {
                new Alert(Alert.AlertType.ERROR, "Erro ao salvar: " + ex.getMessage(), ButtonType.OK).showAndWait();
            }
        });

        // Layout
        GridPane grid = new GridPane();
        grid.setPadding(new Insets(10));
        grid.setHgap(10);
        grid.setVgap(10);
        // Only the second column grows, so the input fields widen with the window while the labels
        // keep their natural width.
        ColumnConstraints col1 = new ColumnConstraints();
        col1.setHgrow(Priority.ALWAYS);
        grid.getColumnConstraints().addAll(new ColumnConstraints(), col1);

        grid.add(new Label("Vencimento:"), 0, 0);
        grid.add(dpVencimento, 1, 0);
        grid.add(new Label("Valor:"), 0, 1);
        grid.add(tfValor, 1, 1);
        BotoesFinanceiros.ajustarLargura(btnSalvar);
        grid.add(new Label("Competência (mês/ano):"), 0, 2);
        grid.add(tfCompetencia, 1, 2);
        grid.add(btnSalvar, 1, 3);

        Scene scene = new Scene(grid);
        Tema.aplicar(scene);
        stage.setScene(scene);
        stage.showAndWait();
    }

    /**
     * Interface de retorno com a parcela alterada.
     */
    public interface Callback {
        void onParcelaAlterada(ParcelaView parcela);
    }
}
