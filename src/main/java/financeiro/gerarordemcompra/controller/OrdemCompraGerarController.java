/*
 * Controls a JavaFX dialog that creates or updates a purchase order (ordem de compra). After
 * loading the dialog, the caller must call either iniciarNovaOrdem or iniciarEdicao. A null id
 * selects insertion together with the item list from setLista; a non-null id selects an update of
 * that order. Only after the service call succeeds does salvar set salvo and close the stage, so
 * the caller checks isSalvo to decide whether to refresh. The value field is read-only: it is
 * parsed by valorDoCampo and reformatted as currency whenever it loses focus.
 */
package financeiro.gerarordemcompra.controller;

import norvotor.ui.metodos.FabioUtil;
import norvotor.ui.metodos.FormatGeral;
import norvotor.ui.util.Alerta;

import financeiro.FinanceiroContext;
import financeiro.gerarordemcompra.model.OrdemCompra;
import financeiro.gerarordemcompra.service.OrdemCompraGerarService;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

public class OrdemCompraGerarController {

    @FXML
    private DatePicker jDateChooser1;
    @FXML
    private TextField jTextField1;
    @FXML
    private TextField jTextField2;
    @FXML
    private TextField jFormattedTextField1;
    @FXML
    private Button jButton1;

    private Stage stage;
    private String id;
    private List<OrdemCompra> lista;
    private boolean salvo = false;

    OrdemCompraGerarService service = new OrdemCompraGerarService();

    @FXML
    public void initialize() {
        // The node is not yet attached to a scene while initialize runs, so the window is looked
        // up later on the FX thread; that later assignment replaces any stage passed earlier
        // through setStage.
        Platform.runLater(() -> stage = (Stage) jButton1.getScene().getWindow());
        // The user cannot type the order value; it comes only from iniciarNovaOrdem or
        // iniciarEdicao.
        jFormattedTextField1.setEditable(false);
        iniciarEvento();
    }

    public void setLista(List<OrdemCompra> lista) {
        this.lista = lista;
    }

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    public void iniciarNovaOrdem(String fornecedor, BigDecimal valor) {
        jDateChooser1.setValue(LocalDate.now());
        jTextField1.setText(fornecedor);
        // valor must be non-null here and in iniciarEdicao, or toString throws before the dialog
        // is filled.
        jFormattedTextField1.setText(valor.toString());
        jButton1.setText("Salvar Ordem de Compra");
    }

    public boolean isSalvo() {
        return salvo;
    }

    public void iniciarEdicao(String id, LocalDate data, String fornecedor,
            String obs, BigDecimal valor) {

        // Setting id switches salvar into update mode; it must hold a numeric string, because
        // salvar parses it with Integer.parseInt.
        this.id = id;
        jDateChooser1.setValue(data);
        jTextField1.setText(fornecedor);
        jTextField2.setText(obs);
        jFormattedTextField1.setText(valor.toString());

        jButton1.setText("Atualizar Ordem Compra");
    }

    private void iniciarEvento() {
        jButton1.setOnAction(e -> salvar());
        // newV is false when the field loses focus, and that is when the displayed text is
        // replaced by its currency-formatted form.
        jFormattedTextField1.focusedProperty().addListener((obs, oldV, newV) -> {
            if (!newV) {
                formatarValor();
            }
        });
    }

    private void salvar() {

        String fornecedor = jTextField1.getText().trim().toUpperCase();
        String obs = jTextField2.getText().trim().toUpperCase();
        // The field may hold either raw text or currency-formatted text, so it is converted back
        // to a number through valorDoCampo.
        BigDecimal valor = valorDoCampo(jFormattedTextField1.getText());
        LocalDate data = jDateChooser1.getValue();

        try {
            if (id == null) {

                // Only insertion sends the item list; the update call below changes the header
                // fields alone. A non-numeric FinanceiroContext.idFuncionario throws
                // NumberFormatException, which the catch below turns into the error alert.
                service.inserirOrdemCompra(
                        data,
                        fornecedor,
                        obs,
                        valor,
                        Integer.parseInt(FinanceiroContext.idFuncionario),
                        lista);

                Alerta.mostrarAlerta(stage, "Ordem de compra salva com sucesso");

            } else {

                service.atualizarOrdemCompra(
                        Integer.parseInt(id),
                        data,
                        fornecedor,
                        obs,
                        valor,
                        Integer.parseInt(FinanceiroContext.idFuncionario));

                Alerta.mostrarAlerta(stage, "Ordem de compra atualizada");
            }

            // Reached only when the service call did not throw, so isSalvo becomes true only after
            // a successful save.
            salvo = true;
            stage.close();

        } catch (Exception e) {
            e.printStackTrace();
            Alerta.mostrarAlerta(stage, "Erro ao salvar ordem de compra");
        }
    }

    private void formatarValor() {
        jFormattedTextField1.setText(FormatGeral.formatDinheiro()
                .format(valorDoCampo(jFormattedTextField1.getText())));
    }

    /**
     * Returns zero instead of failing for null, blank or unparseable text. After tirarCifrao,
     * commas are replaced by dots, so remaining text "12,50" becomes "12.50" and parses to 12.50.
     */
    static BigDecimal valorDoCampo(String texto) {
        try {
            String normalizado = FabioUtil.tirarCifrao(texto == null ? "" : texto)
                    .replace(",", ".")
                    .trim();
            return normalizado.isBlank() ? BigDecimal.ZERO : new BigDecimal(normalizado);
        } catch (Exception e) {
            return BigDecimal.ZERO;
        }
    }
}
