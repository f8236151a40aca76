/*
 * Drives a JavaFX printer dialog. The caller loads it once with the printers, the page count and a
 * properties action. Confirming validates the choices into a Resultado and closes the window,
 * while cancelling or closing leaves resultado null. The list and page count kept at load time
 * feed the label lookup and the range check.
 */
package impressao.controller;

import norvotor.ui.util.Alerta;

import java.util.List;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.stage.Stage;

/**
 * Escolha da impressora, cópias e páginas antes de enviar relatórios. getResultado é nulo quando
 * a janela fecha sem confirmar.
 */
public class SelecionarImpressoraController {

    @FXML private ComboBox<String> cbImpressora;
    @FXML private Label lblStatus;
    @FXML private Label lblModelo;
    @FXML private Label lblLocal;
    @FXML private Label lblComentario;
    @FXML private Spinner<Integer> spCopias;
    @FXML private RadioButton rbTodas;
    @FXML private RadioButton rbIntervalo;
    @FXML private TextField txPaginaInicial;
    @FXML private TextField txPaginaFinal;
    @FXML private CheckBox ckAgrupar;
    @FXML private CheckBox ckArquivo;
    @FXML private TextField txArquivo;
    @FXML private Button btImprimir;
    @FXML private Button btCancelar;
    @FXML private Button btPropriedades;

    private List<ImpressoraInfo> impressoras = List.of();
    private int totalPaginas;
    private Resultado resultado;

    /**
     * Páginas 0 a 0 valem todas; arquivoDestino preenchido imprime em arquivo.
     */
    public record Resultado(String impressora, int copias, int paginaInicial, int paginaFinal, boolean agrupar,
            String arquivoDestino) {

        /**
         * Relies on confirmar storing 0 when all pages are chosen; a real interval always starts
         * at 1 or more.
         */
        public boolean todasPaginas() {
            return paginaInicial <= 0;
        }

        public boolean imprimirEmArquivo() {
            return arquivoDestino != null && !arquivoDestino.isBlank();
        }
    }

    public record ImpressoraInfo(String nome, String status, String modelo, String local, String comentario) {
    }

    @FunctionalInterface
    public interface AcaoPropriedades {
        void abrir(String nomeImpressora) throws Exception;
    }

    /**
     * Must run after FXML injection, since it touches every control; it replaces the list, sets
     * defaults and wires all buttons.
     */
    public void carregarImpressoras(List<ImpressoraInfo> impressoras, String impressoraPadrao, int totalPaginas,
            AcaoPropriedades propriedades) {
        this.impressoras = impressoras;
        this.totalPaginas = totalPaginas;
        cbImpressora.getItems().setAll(impressoras.stream().map(ImpressoraInfo::nome).toList());
        cbImpressora.setOnAction(e -> mostrarInformacoes());
        // A default printer missing from the list falls back to the first entry; an empty list
        // leaves nothing selected.
        if (impressoraPadrao != null && cbImpressora.getItems().contains(impressoraPadrao)) {
            cbImpressora.setValue(impressoraPadrao);
        } else if (!cbImpressora.getItems().isEmpty()) {
            cbImpressora.getSelectionModel().selectFirst();
        }
        // Also called directly, so the labels are filled for the initial selection and cleared
        // when the list is empty.
        mostrarInformacoes();

        spCopias.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 999, 1));
        ToggleGroup paginas = new ToggleGroup();
        rbTodas.setToggleGroup(paginas);
        rbIntervalo.setToggleGroup(paginas);
        rbTodas.setSelected(true);
        txPaginaInicial.setText("1");
        // The range defaults to the whole document, e.g. 1 to 12 for a 12-page report.
        txPaginaFinal.setText(String.valueOf(totalPaginas));
        // These disable properties are bound, so calling setDisable on the fields elsewhere would
        // throw.
        txPaginaInicial.disableProperty().bind(rbTodas.selectedProperty());
        txPaginaFinal.disableProperty().bind(rbTodas.selectedProperty());
        txArquivo.disableProperty().bind(ckArquivo.selectedProperty().not());

        btPropriedades.setOnAction(e -> {
            try {
                propriedades.abrir(cbImpressora.getValue());
            } catch (Exception ex) {
                Alerta.mostrarAlerta(stage(), ex.getMessage());
            }
        });
        btCancelar.setOnAction(e -> stage().close());
        btImprimir.setOnAction(e -> confirmar());
    }

    public Resultado getResultado() {
        return resultado;
    }

    private void mostrarInformacoes() {
        ImpressoraInfo info = impressoras.stream()
                .filter(i -> i.nome().equals(cbImpressora.getValue()))
                .findFirst().orElse(null);
        lblStatus.setText(info == null ? "" : info.status());
        lblModelo.setText(info == null ? "" : info.modelo());
        lblLocal.setText(info == null ? "" : info.local());
        lblComentario.setText(info == null ? "" : info.comentario());
    }

    /**
     * Validation stops at the first problem, shows an alert and keeps the window open; resultado
     * is set only when every check passes.
     */
    private void confirmar() {
        if (cbImpressora.getValue() == null) {
            Alerta.mostrarAlerta(stage(), "Selecione uma impressora.");
            return;
        }
        int inicial = 0;
        int fim = 0;
        // With all pages selected both bounds stay 0, which Resultado reads as every page.
        if (rbIntervalo.isSelected()) {
            try {
                inicial = Integer.parseInt(txPaginaInicial.getText().trim());
                fim = Integer.parseInt(txPaginaFinal.getText().trim());
            } catch (NumberFormatException e) {
                // A non-number in either field forces inicial to 0, so the range check below
                // rejects it.
                inicial = 0;
            }
            // Example with 10 pages: 3 to 7 passes, while 0 to 4, 5 to 2 and 3 to 11 are rejected.
            // A document of 0 pages rejects every interval.
            if (inicial < 1 || fim < inicial || fim > totalPaginas) {
                Alerta.mostrarAlerta(stage(), "Intervalo de páginas inválido: 1 a " + totalPaginas + ".");
                return;
            }
        }
        String arquivo = ckArquivo.isSelected() ? txArquivo.getText() : null;
        if (ckArquivo.isSelected() && (arquivo == null || arquivo.isBlank())) {
            Alerta.mostrarAlerta(stage(), "Informe o arquivo de destino.");
            return;
        }
        resultado = new Resultado(cbImpressora.getValue(), spCopias.getValue(), inicial, fim,
                ckAgrupar.isSelected(), arquivo);
        stage().close();
    }

    /**
     * Works only once the dialog is shown in a Stage; the cast assumes the button's window is one.
     */
    private Stage stage() {
        return (Stage) btImprimir.getScene().getWindow();
    }
}
