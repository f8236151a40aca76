/*
 * Controller for the trial-warning layout. On load it writes the number of days left before the
 * trial blocks into the title label. It also wires the plans button to open a web page. The
 * remaining days are counted from the shared validation date plus a six-day tolerance and are
 * never negative.
 */
package administrativo.licenca.legacy;

import administrativo.AdministrativoContext;

import norvotor.ui.metodos.FabioUtil;
import norvotor.ui.util.Alerta;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.stage.Stage;

public class AvisoTesteController {

    private static final DateTimeFormatter DATA_BR = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    private static final int DIAS_TOLERANCIA_TESTE = 6;

    @FXML private Label lblTitulo;
    @FXML private Button btPlanos;

    @FXML
    private void initialize() {
        long diasRestantes = calcularDiasRestantes();
        lblTitulo.setText("Versão de Teste (" + diasRestantes + " " + textoDias(diasRestantes) + ")");
        btPlanos.setOnAction(e -> abrirPlanos());
    }

    private String textoDias(long dias) {
        // Only exactly 1 takes the singular, so 0 reads "0 dias".
        return dias == 1 ? "dia" : "dias";
    }

    /**
     * If the validation date was 4 days ago, the block date is 2 days ahead and 2 is returned. If
     * it was 8 days ago, the difference is -2, which is clamped to 0. A missing, blank or
     * unparseable date also gives 0.
     */
    private long calcularDiasRestantes() {
        String dataValidacao = AdministrativoContext.infDataValidacao;
        if (dataValidacao == null || dataValidacao.isBlank()) {
            return 0;
        }
        try {
            LocalDate data = LocalDate.parse(dataValidacao, DATA_BR);
            LocalDate dataBloqueio = data.plusDays(DIAS_TOLERANCIA_TESTE);
            long dias = ChronoUnit.DAYS.between(LocalDate.now(), dataBloqueio);
            return Math.max(0, dias);
        } catch (DateTimeParseException e) {
            return 0;
        }
    }

    private void abrirPlanos() {
        try {
            FabioUtil.abrirSite("https://empresa.example/planos/");
        } catch (Exception e) {
            // Any failure opening the page is shown as an alert. The alert has no owner when the
            // button is not yet in a shown window.
            Alerta.mostrarAlerta(getStageAtual(), e.getMessage());
        }
    }

    private Stage getStageAtual() {
        // Walks from the button to its window. Returns null when the button has no scene or the
        // window is not a Stage.
        if (btPlanos != null
                && btPlanos.getScene() != null
                && btPlanos.getScene().getWindow() instanceof Stage janela) {
            return janela;
        }
        return null;
    }
}
