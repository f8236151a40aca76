/*
 * Runs a modal dialog that splits an amount into installments and reports the user's choice back
 * through a ResultadoPospago. The opener calls init with the suggested amount, credit limit and
 * note, and may call setResultado and setStage; without a result set before the user confirms or
 * cancels, nothing is recorded. Any edit to the amount, installment count, first due date or
 * interval runs calculoParcela, which rebuilds listaParcelas through addParcela and
 * ajustarUltimaParcela, and the table shows that list. receber recomputes, checks the amount
 * against the suggested value and the credit limit, fills the result and closes the window.
 */
package pdv.pospago.controller;

import ajuste.parcelamento.model.ParcelamentoConfiguracao;
import ajuste.parcelamento.service.ParcelamentoConfiguracaoService;

import norvotor.ui.util.Alerta;
import norvotor.ui.util.FormatGeral;

import core.pdv.pagamento.ParcelaPospago;
import core.pdv.pagamento.ResultadoPospago;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

public class PospagoController {

    @FXML
    private Label lblTitulo6;
    @FXML
    private Label lblTitulo;
    @FXML
    private Label lblTitulo1;
    @FXML
    private Label lblTitulo2;
    @FXML
    private Label lblTitulo3;
    @FXML
    private Label lblTitulo4;
    @FXML
    private TextField txDuplicata;
    @FXML
    private DatePicker txAno;
    @FXML
    private ComboBox<String> cbParcela;
    @FXML
    private TextArea txObs;
    @FXML
    private TextField txValorDaParcelas;
    @FXML
    private RadioButton dia15;
    @FXML
    private RadioButton jRadioButton2;
    @FXML
    private RadioButton jRadioButton3;
    @FXML
    private Button bCancelar;
    @FXML
    private Button bReceber;

    @FXML
    private TableView<ParcelaPospago> tb2;

    /**
     * Must exist before inicializarTabela binds it to tb2; addParcela clears and refills this same
     * instance, so the table updates without rebinding.
     */
    private ObservableList<ParcelaPospago> listaParcelas;

    private ToggleGroup grupoDias;

    private BigDecimal parcela;
    private BigDecimal valorSugerido;
    /**
     * Null skips the credit check in receber.
     */
    private BigDecimal limiteCredito;

    private ResultadoPospago resultado;

    private Stage stage;
    /**
     * Guards atalho so the key filter is added to the scene only once, although atalho is called
     * from initialize, setStage and init.
     */
    private boolean atalhosRegistrados;

    @FXML
    public void initialize() {
        logPospagoModal("initialize");
        listaParcelas = FXCollections.observableArrayList();

        inicializarTabela();
        inicializarComboParcelas();
        inicializarRadios();

        iniciarEvento();

        // Deferred until after FXML loading, when the controls may be in a scene; if they are not
        // yet, atalho returns and a later call from setStage or init registers the keys.
        Platform.runLater(() -> {
            resolverStage();
            logPospagoModal("stage resolvido no initialize");
            atalho();
        });
    }

    public void setResultado(ResultadoPospago resultado) {
        this.resultado = resultado;
        logPospagoModal("setResultado resultadoOk=" + (resultado != null));
    }

    public void setStage(Stage stage) {
        this.stage = stage;
        logPospagoModal("setStage stageOk=" + (stage != null));
        atalho();
    }

    private void iniciarEvento() {

        cbParcela.setOnAction(e -> calculoParcela());
        dia15.setOnAction(e -> calculoParcela());
        jRadioButton2.setOnAction(e -> calculoParcela());
        jRadioButton3.setOnAction(e -> calculoParcela());

        txAno.valueProperty().addListener((obs, oldValue, newValue) -> calculoParcela());

        // On focus gain the text is reformatted to a plain two-decimal number for typing, and on
        // loss to money format; either way the installments are rebuilt.
        txDuplicata.focusedProperty().addListener((obs, oldVal, newVal) -> {
            if (newVal) {
                prepararValorDuplicataParaEdicao();
                txDuplicata.selectAll();
            } else {
                formatarValorDuplicata();
            }
            calculoParcela();
        });
        // Enter moves focus to the combo, which triggers the focus-loss branch above and so
        // formats the amount and recalculates.
        txDuplicata.setOnAction(e -> cbParcela.requestFocus());

        bCancelar.setOnAction(e -> cancelar());
        bReceber.setOnAction(e -> receber());

    }

    /**
     * valor must be non-null, since setScale is called on it. Rounding UP keeps any fraction, so
     * 10.001 becomes 10.01, and that is the ceiling receber allows for the typed amount. The first
     * due date defaults to one month from today and the count to one installment.
     */
    public void init(BigDecimal valor, BigDecimal limiteCredito, String obs) {
        logPospagoModal("init valor=" + valor + " limiteCredito=" + limiteCredito);
        this.limiteCredito = limiteCredito;
        this.parcela = BigDecimal.ONE;
        this.valorSugerido = valor.setScale(2, RoundingMode.UP);

        txDuplicata.setText(FormatGeral.formatoDecimal2(valorSugerido));
        txObs.setText(obs);

        txAno.setValue(LocalDate.now().plusMonths(1));

        cbParcela.getSelectionModel().select(0);

        calculoParcela();

        // Repeats the work after the dialog is shown, so the keys are bound, the table reflects
        // the final values and the amount field gets focus with its text selected.
        Platform.runLater(() -> {
            resolverStage();
            atalho();
            calculoParcela();
            txDuplicata.requestFocus();
            txDuplicata.selectAll();
        });
    }

    private void atalho() {

        Scene scene = bCancelar.getScene();
        // Without a scene there is nothing to attach to yet; the flag is set only once a filter is
        // actually added.
        if (scene == null || atalhosRegistrados) {
            return;
        }
        atalhosRegistrados = true;

        // A filter on the scene sees keys before the focused control does, so Escape, F1 and F10
        // work from any field. Escape and F1 call fechar directly and leave resultado untouched,
        // unlike the Cancel button.
        scene.addEventFilter(KeyEvent.KEY_PRESSED, e -> {
            if (e.getCode() == KeyCode.ESCAPE) {
                fechar();
                e.consume();
            }
            if (e.getCode() == KeyCode.F1) {
                fechar();
                e.consume();
            }

            if (e.getCode() == KeyCode.F10) {
                receber();
                e.consume();
            }
        });

    }

    private void inicializarRadios() {

        grupoDias = new ToggleGroup();

        dia15.setToggleGroup(grupoDias);
        jRadioButton2.setToggleGroup(grupoDias);
        jRadioButton3.setToggleGroup(grupoDias);

        // Exclusive group with the 30-day option selected by default, so addParcela normally has
        // an interval.
        jRadioButton2.setSelected(true);
    }

    private void inicializarComboParcelas() {
        int maximo = 12;
        try {
            // Falls back to 12 options when loading the configuration throws; exceptions from
            // opcoesParcelas below are not caught here.
            maximo = new ParcelamentoConfiguracaoService().carregar().maximoPospago();
        } catch (Exception e) {
            System.err.println("Não foi possível carregar o limite do pós-pago: " + e.getMessage());
        }
        cbParcela.getItems().setAll(opcoesParcelas(maximo));

        cbParcela.getSelectionModel().selectFirst();
    }

    /**
     * Builds the labels Parcela 1X to Parcela NX; for example, maximo 3 gives three labels.
     * addParcela and calculoParcela read the count as the selected index plus one, so the order
     * must stay 1..N. Validation runs first, so if validar throws, no list is built.
     */
    static List<String> opcoesParcelas(int maximo) {
        ParcelamentoConfiguracaoService.validar(new ParcelamentoConfiguracao(12, maximo));
        List<String> opcoes = new ArrayList<>(maximo);
        for (int i = 1; i <= maximo; i++) {
            opcoes.add("Parcela " + i + "X");
        }
        return opcoes;
    }

    private void inicializarTabela() {

        // Drops any columns defined in FXML, so only the three built here are shown.
        tb2.getColumns().clear();

        TableColumn<ParcelaPospago, Integer> colParcela
                = new TableColumn<>("Parcela");

        TableColumn<ParcelaPospago, LocalDate> colVencimento
                = new TableColumn<>("Vencimento");

        TableColumn<ParcelaPospago, BigDecimal> colValor
                = new TableColumn<>("Valor");

        // PropertyValueFactory looks up each named property on ParcelaPospago by reflection, so
        // these strings must match its getter names.
        colParcela.setCellValueFactory(new PropertyValueFactory<>("parcela"));
        colValor.setCellValueFactory(new PropertyValueFactory<>("valor"));
        colVencimento.setCellValueFactory(new PropertyValueFactory<>("vencimento"));
        FormatGeral.formatoColLocalDate(colVencimento);
        FormatGeral.formatoColDinheiro(colValor);

        colParcela.setPrefWidth(120);
        colVencimento.setPrefWidth(180);
        colValor.setPrefWidth(180);

        tb2.getColumns().addAll(
                colParcela,
                colVencimento,
                colValor
        );

        tb2.setItems(listaParcelas);

        tb2.setColumnResizePolicy(
                TableView.UNCONSTRAINED_RESIZE_POLICY
        );
    }

    private void receber() {

        logPospagoModal("receber inicio");
        // Rebuilds the installments from the current fields first, so the checks below see what
        // the user sees.
        calculoParcela();
        if (listaParcelas.isEmpty()) {
            Alerta.mostrarAlerta(resolverStage(), "Nenhuma parcela gerada.",
                    "Informe os dados para gerar as parcelas.");
            return;
        }

        BigDecimal valorTotal;
        try {
            // The amount is parsed again here and rounded HALF_EVEN to cents; unparsable text
            // stops with an alert. If calculoParcela could not parse the same text, listaParcelas
            // still holds the previous rows.
            valorTotal = lerValorMonetario(txDuplicata.getText())
                    .setScale(2, RoundingMode.HALF_EVEN);
        } catch (Exception e) {
            Alerta.mostrarAlerta(
                    resolverStage(),
                    "Valor inválido",
                    "Informe um valor válido para a duplicata."
            );
            return;
        }

        // Rounding can make the last installment negative: 0.01 split in 3 gives 0.01, 0.01 and
        // -0.01.
        for (ParcelaPospago p : listaParcelas) {
            if (p.getValor().compareTo(BigDecimal.ZERO) < 0) {

                Alerta.mostrarAlerta(
                        resolverStage(),
                        "Erro nas parcelas",
                        "Existe parcela com valor negativo."
                );
                return;
            }
        }

        // The credit check runs before the suggested-amount check.
        if (limiteCredito != null
                && limiteCredito.compareTo(valorTotal) < 0) {

            Alerta.mostrarAlerta(
                    resolverStage(),
                    "Crédito insuficiente",
                    "O valor da duplicata é maior que o crédito do cliente.\n"
                    + "CRÉDITO = " + limiteCredito
            );
            txDuplicata.requestFocus();
            return;
        }

        // Rejects zero and anything above the suggested amount: with 150.00 suggested, 200.00 is
        // refused and 150.00 is accepted.
        if (valorTotal.compareTo(valorSugerido) > 0
                || valorTotal.compareTo(BigDecimal.ZERO) == 0) {
            Alerta.mostrarAlerta(
                    resolverStage(),
                    "Valor inválido",
                    "O valor da duplicata é maior que o valor faturado ou é nulo."
            );

            txDuplicata.requestFocus();
            return;
        }

        // Without a result object nothing is recorded, but the window still closes.
        if (resultado != null) {

            resultado.setConfirmado(true);
            resultado.setCancelado(false);

            resultado.setValorRecebido(valorTotal);
            resultado.setObservacao(txObs.getText());
            // Copied because listaParcelas is cleared and refilled on later recalculations.
            resultado.setParcelas(new ArrayList<>(listaParcelas));
            logPospagoModal("receber confirmou valor=" + valorTotal + " parcelas=" + listaParcelas.size());
        }

        fechar();
    }

    private void fechar() {
        logPospagoModal("fechar");
        Stage janela = resolverStage();
        // No window could be found, so the dialog stays open.
        if (janela == null) {
            logPospagoModal("fechar sem stage resolvido");
            return;
        }
        this.stage = janela;
        stage.close();
        logPospagoModal("fechar apos stage.close");
    }

    /**
     * Rebuilds listaParcelas from the first due date, interval and count. It returns early,
     * leaving the list as it is, when no date or count is chosen; a parse failure after the clear
     * leaves the list empty.
     */
    private void addParcela() {

        if (txAno.getValue() == null) {
            return;
        }

        LocalDate dataBase = txAno.getValue();

        int dias = 0;

        // With no radio selected, dias stays 0 and all installments share the base date.
        if (dia15.isSelected()) {
            dias = 15;
        } else if (jRadioButton2.isSelected()) {
            dias = 30;
        } else if (jRadioButton3.isSelected()) {
            dias = 45;
        }

        int totalParcelas = cbParcela.getSelectionModel().getSelectedIndex() + 1;

        if (totalParcelas <= 0) {
            return;
        }

        listaParcelas.clear();

        BigDecimal valorTotal;

        try {
            valorTotal = lerValorMonetario(txDuplicata.getText());
        } catch (Exception e) {
            return;
        }

        // Rounding UP makes each installment cover its share: 100.00 split in 3 gives 33.34 each,
        // which ajustarUltimaParcela then corrects on the last row.
        BigDecimal valorParcela = valorTotal.divide(
                new BigDecimal(totalParcelas),
                2,
                RoundingMode.UP
        );

        LocalDate vencimento = dataBase;

        for (int i = 0; i < totalParcelas; i++) {

            if (i > 0) {

                // The 30-day option steps by calendar month rather than by 30 days. plusMonths
                // clamps to month end and the clamped day carries on, so Jan 31 gives Feb 28 (or
                // 29) and then Mar 28 (or 29).
                if (dias == 30) {
                    vencimento = vencimento.plusMonths(1);
                } else {
                    vencimento = vencimento.plusDays(dias);
                }

            }

            ParcelaPospago p = new ParcelaPospago();

            p.setParcela(i + 1);
            p.setVencimento(vencimento);
            p.setValor(valorParcela);

            listaParcelas.add(p);
        }

        ajustarUltimaParcela();
    }

    /**
     * Sets the last installment to the total minus the others, so the rows sum to the typed
     * amount: 100.00 split in 3 gives 33.34, 33.34 and 33.32. The parse below is not guarded
     * because addParcela has just parsed the same text.
     */
    private void ajustarUltimaParcela() {

        if (listaParcelas.isEmpty()) {
            return;
        }

        BigDecimal soma = BigDecimal.ZERO;

        for (int i = 0; i < listaParcelas.size() - 1; i++) {

            soma = soma.add(
                    listaParcelas.get(i).getValor()
            );
        }

        BigDecimal valorTotal = lerValorMonetario(txDuplicata.getText());

        BigDecimal ajuste = valorTotal.subtract(soma);

        ParcelaPospago ultima
                = listaParcelas.get(listaParcelas.size() - 1);

        ultima.setValor(
                ajuste.setScale(2, RoundingMode.UP)
        );

        // Redraws the cells, since the last row's value changed inside an item already in the list
        // rather than through a list change.
        tb2.refresh();
    }

    private void calculoParcela() {

        // Remembered because addParcela clears the list, which drops the table selection; it is
        // restored below if that row still exists.
        int rowSelecionada = tb2.getSelectionModel().getSelectedIndex();

        BigDecimal valorTotal;

        try {
            valorTotal = lerValorMonetario(txDuplicata.getText());

        } catch (Exception e) {

            return;
        }

        // An index of -1 (no selection) gives 0 and stops here.
        int totalParcelas = cbParcela.getSelectionModel().getSelectedIndex() + 1;

        if (totalParcelas <= 0) {
            return;
        }

        // The figure shown uses HALF_UP, so for 100.00 split in 3 it reads 33.33, while the rows
        // built by addParcela hold 33.34, 33.34 and 33.32.
        BigDecimal valorParcela = valorTotal.divide(
                new BigDecimal(totalParcelas),
                2,
                RoundingMode.HALF_UP
        );

        txValorDaParcelas.setText(
                FormatGeral.formatoDinheiro(
                        valorParcela.setScale(2, RoundingMode.HALF_UP)
                )
        );

        addParcela();

        if (rowSelecionada >= 0 && rowSelecionada < listaParcelas.size()) {
            tb2.getSelectionModel().select(rowSelecionada);
        }
    }

    private void cancelar() {

        logPospagoModal("cancelar");
        // Only this button path marks the result cancelled.
        if (resultado != null) {

            resultado.setConfirmado(false);
            resultado.setCancelado(true);
        }

        fechar();
    }

    /**
     * On a parse failure the text is left as typed; only NumberFormatException is caught, so any
     * other exception propagates.
     */
    private void prepararValorDuplicataParaEdicao() {
        try {
            txDuplicata.setText(FormatGeral.formatoDecimal2(lerValorMonetario(txDuplicata.getText())));
        } catch (NumberFormatException ignored) {
            // Deixa o erro final ser exibido apenas ao confirmar a conta.
        }
    }

    private void formatarValorDuplicata() {
        try {
            txDuplicata.setText(formatarValorMonetario(lerValorMonetario(txDuplicata.getText())));
        } catch (NumberFormatException ignored) {
            // Deixa o erro final ser exibido apenas ao confirmar a conta.
        }
    }

    static BigDecimal lerValorMonetario(String texto) {
        return FormatGeral.parseDinheiro(texto);
    }

    static String formatarValorMonetario(BigDecimal valor) {
        return FormatGeral.formatoDinheiro(
                valor.setScale(2, RoundingMode.HALF_UP)
        );
    }

    /**
     * Prefers the stage given to setStage, or else takes and caches the window of bReceber's
     * scene. It returns null when there is no scene or when that window is not a Stage.
     */
    private Stage resolverStage() {
        if (stage != null) {
            return stage;
        }
        if (bReceber != null && bReceber.getScene() != null) {
            Window window = bReceber.getScene().getWindow();
            if (window instanceof Stage stageAtual) {
                stage = stageAtual;
            }
            return stage;
        }
        return null;
    }

    /**
     * Prints to standard output with a timestamp and whether stage and resultado are set at that
     * moment.
     */
    private void logPospagoModal(String etapa) {
        System.out.println("[PDV_POSPAGO_MODAL] "
                + LocalDateTime.now()
                + " | " + etapa
                + " | stageOk=" + (stage != null)
                + " | resultadoOk=" + (resultado != null));
    }

}
