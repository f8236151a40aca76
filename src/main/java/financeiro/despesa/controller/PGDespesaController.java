/*
 * Runs the payment dialog for one payable entry. The caller fills it through setDadosIniciais or
 * alterarLancamento, and must hand over the table controller with passarGrid before either button
 * is used, because both save paths update that table. Gross, adjustment and paid amounts are shown
 * with a decimal comma. Every time the paid field loses focus with text in it, the adjustment is
 * worked out again from the other two. One button records only the payment through DespesaDAO. The
 * other records the payment, creates a bank movement through ConciliacaoTransacaoDAO and pushes it
 * to an optional reconciliation table.
 */
package financeiro.despesa.controller;

import norvotor.ui.metodos.FormatGeral;
import norvotor.ui.util.Alerta;
import norvotor.ui.util.Tempo;
import norvotor.ui.util.Valor;

import financeiro.conciliacao.controller.ConciliacaoController;
import financeiro.conciliacao.dao.ConciliacaoMovDAO;
import financeiro.conciliacao.dao.ConciliacaoTransacaoDAO;
import financeiro.conciliacao.model.ExtratoBancario;
import financeiro.despesa.dao.DespesaDAO;
import financeiro.despesa.model.ContasPGObjeto;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.util.List;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.robot.Robot;

public class PGDespesaController {

    @FXML
    private DatePicker txData;

    @FXML
    private TextField txObs;

    @FXML
    private TextField txValorBruto;

    @FXML
    private TextField txDescAcres;

    @FXML
    private TextField txValorPago;

    @FXML
    private Button bCompensarTitulo;

    @FXML
    private TextField txDescricao;

    @FXML
    private Button bConciliar;

    @FXML
    private ComboBox<String> txBanco;

    private int idContasPg;
    private DespesaController grid;

    /**
     * Used to send a synthetic TAB keystroke, so that pressing Enter in a value field moves focus
     * to the next control.
     */
    private final Robot robot = new Robot();
    private final ConciliacaoMovDAO dao = new ConciliacaoMovDAO();
    private final ConciliacaoTransacaoDAO transacaoDAO = new ConciliacaoTransacaoDAO();
    private final int ESCOLHA = 1;
    private ConciliacaoController conciliacaoController;

    @FXML
    private void initialize() {
        iniciarEvento();
        iniciarCampo();
    }

    private void iniciarBanco() {
        // If the list is empty, selectFirst selects nothing, and txBanco.getValue() in salvar then
        // returns null.
        List<String> bancos = dao.listarBancos(ESCOLHA);
        txBanco.setItems(FXCollections.observableArrayList(bancos));
        // 🔹 Seleciona automaticamente o primeiro item
        txBanco.getSelectionModel().selectFirst();
    }

    /**
     * Optional. While this is null, salvar records the payment but adds no movement to a
     * reconciliation table.
     */
    public void setConciliacaoController(ConciliacaoController conciliacaoController) {
        this.conciliacaoController = conciliacaoController;
    }

    private void iniciarCampo() {
        Tempo.inicializarDataHoje(txData);
        Valor.campoTextoSemTratamento(txObs);
        Valor.campoValor(txValorBruto);
        Valor.campoValor(txDescAcres);
        cpValor(txValorPago);
        iniciarBanco();
        // The gross and adjustment fields are read-only. Gross comes from setDadosIniciais, and
        // the adjustment is always derived in calcularDescontoOuJuros.
        txDescAcres.setEditable(false);
        txValorBruto.setEditable(false);
    }

    private void cpValor(TextField txValor) {
        campoValorInterno(txValor, "0,00", true);
    }

    /**
     * Writes the initial text, then adds a focus listener. On focus gain it selects all the text,
     * deferred with runLater so the selection is made after the focus change is handled. On focus
     * loss it normalizes the text and then recalculates the adjustment.
     */
    private void campoValorInterno(TextField txValor, String texto, boolean positivo) {
        txValor.setText(texto);

        txValor.focusedProperty().addListener((obs, oldVal, newVal) -> {

            if (newVal) {
                Platform.runLater(txValor::selectAll);

            } else {

                String textoV = txValor.getText();
                // Blank text returns here, so neither normalization nor the recalculation runs.
                if (textoV == null || textoV.isBlank()) return;

                // Converte formato brasileiro para padrão americano
                textoV = textoV.replace(".", "").replace(",", ".");

                try {
                    // Cria BigDecimal e força 2 casas decimais
                    BigDecimal valor = new BigDecimal(textoV)
                            .setScale(2, RoundingMode.DOWN);

                    // When positivo is true the sign is dropped, so "-5,5" ends up as "5,50".
                    String txFinal = positivo ? valor.toString().replace(".", ",").replace("-", "")
                            : valor.toString().replace(".", ",");
                            // Converte pra formato brasileiro
                    txValor.setText(txFinal);

                } catch (NumberFormatException e) {
                    // Só acontece se o usuário digitar lixo tipo "abc"
                    txValor.setText(texto);
                }
                // The recalculation also rewrites all three fields through FormatGeral. Example:
                // gross 100,00 and paid 95,50 give an adjustment of -4,50.
                calcularDescontoOuJuros(toBigDecimal(txValorBruto.getText()), toBigDecimal(txValorPago.getText()));
            }
        });

        transferenciaFocus(txValor);
    }
    private void transferenciaFocus(TextField txField) {
        txField.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            // Enter is turned into TAB and consumed, so it goes no further.
            if (event.getCode() == KeyCode.ENTER) {
                robot.keyType(KeyCode.TAB);
                event.consume(); // Impede o ENTER de fazer mais algo
            }
        });
    }

    private void iniciarEvento() {
        bCompensarTitulo.setOnAction(e -> onCompensarTitulo());
        bConciliar.setOnAction(e -> salvar());
    }

    /**
     * Inicializa os campos e renderização da tela
     *
     * @param id
     * @param obs
     * @param valor
     * @param valorPago
     * @param data
     */
    public void setDadosIniciais(int id, String obs, BigDecimal valor, BigDecimal valorPago, LocalDate data) {
        // An obs that holds the literal text "null" (in any letter case) is shown as empty. valor
        // must not be null, because toString is called on it.
        this.idContasPg = id;
        txObs.setText("null".equalsIgnoreCase(obs) ? "" : obs);
        txValorBruto.setText(valor.toString().replace(".", ","));
        // A null date defaults the picker to today. A non-null date also relabels the compensation
        // button to "Atualizar título".
        if (data == null) {
            txData.setValue(LocalDate.now());
        } else {
            txData.setValue(data);
            bCompensarTitulo.setText("Atualizar título");
        }
        // Overwrites the gross text set just above with the FormatGeral format, and fills the
        // adjustment and paid fields.
        calcularDescontoOuJuros(valor, valorPago);
    }

    /**
     * A null gross counts as zero, and a null paid amount copies the gross, so the adjustment is
     * then zero. The adjustment is paid minus gross: gross 100 with paid 110 gives 10,00, and with
     * paid 90 gives -10,00.
     */
    private void calcularDescontoOuJuros(BigDecimal valorBruto, BigDecimal valorPago) {
        if (valorBruto == null) {
            valorBruto = BigDecimal.ZERO;
        }
        if (valorPago == null) {
            valorPago = valorBruto;
        }

        BigDecimal acresDesc = BigDecimal.ZERO;
        if (valorPago.compareTo(valorBruto) != 0) {
            acresDesc = valorPago.subtract(valorBruto);
        }

        // Atualiza os campos
        txValorBruto.setText(FormatGeral.format2CasasVirgula(valorBruto));
        txDescAcres.setText(FormatGeral.format2CasasVirgula(acresDesc));
        txValorPago.setText(FormatGeral.format2CasasVirgula(valorPago));
    }

    //  Converter texto com vírgula para BigDecimal limpo
    private BigDecimal toBigDecimal(String valor) {
        try {
            // Swaps the comma for a dot, then strips every character except digits, dots and minus
            // signs. Example: "95,50" becomes 95.50. A null argument or unparseable text falls
            // into the catch and yields zero.
            return new BigDecimal(valor.replace(",", ".").replaceAll("[^0-9.-]", ""));
        } catch (Exception e) {
            return BigDecimal.ZERO;
        }
    }

    /**
     * Saves the payment only. On success it updates the grid row and hides the window. On failure
     * it shows an alert and keeps the dialog open for another try.
     */
    private void onCompensarTitulo() {
        BigDecimal valorBruto = toBigDecimal(txValorBruto.getText());
        BigDecimal valorFinal = toBigDecimal(txValorPago.getText());
        String obs = txObs.getText();
        LocalDate data = txData.getValue();
        DespesaDAO dao = new DespesaDAO();
        boolean sucesso = dao.atualizarPagamento(idContasPg, valorBruto, valorFinal, obs, data);
        if (sucesso) {
            grid.atualizarObjetoTabela(idContasPg, valorFinal, data);
            bCompensarTitulo.getScene().getWindow().hide();
        } else {
            Alerta.mostrarAlerta(null, "Falha ao atualizar o título.");
        }
    }

    /**
     * Must be called before either button is pressed, because both save paths dereference grid.
     */
    void passarGrid(DespesaController grid) {
        this.grid = grid;
    }

    void alterarLancamento(ContasPGObjeto selecionado) {
        setDadosIniciais(selecionado.getId(), selecionado.getObservacao(), selecionado.getValor(), selecionado.getValorPg(), selecionado.getDtPagamento());
    }

    /**
     * Pays the entry and creates a bank movement in one DAO call. conciliado is always true here,
     * so the reconciled flag sent to the grid depends only on the returned transaction id.
     */
    private void salvar() {
        boolean conciliado = true;
        BigDecimal valorBruto = toBigDecimal(txValorBruto.getText());
        BigDecimal valorFinal = toBigDecimal(txValorPago.getText());
        String obs = txObs.getText();
        LocalDate data = txData.getValue();
        String banco = txBanco.getValue();
        String descricao = txDescricao.getText().trim();
        // The movement value is the paid amount negated, to match the outgoing type. Example:
        // 95,50 becomes -95.50.
        BigDecimal textoValor = toBigDecimal(txValorPago.getText());
        textoValor = textoValor.multiply(new BigDecimal(-1));
        String tipo = "SAÍDA";
        ExtratoBancario novoMov = new ExtratoBancario();
        novoMov.setBanco(banco);
        novoMov.setDescricao(descricao);
        novoMov.setValor(textoValor);
        novoMov.setData(data);
        novoMov.setTipo(tipo);
        novoMov.setStatus(ExtratoBancario.StatusConciliacaoBancaria.CONCILIADO);
        // The bank id is looked up by the selected name, which can be null when the combo is
        // empty.
        novoMov.setIdBanco(dao.SelectIDBanco(banco));

        int idTransacao;
        try {
            // If this throws, the message is shown and the method returns. The grid is left
            // unchanged and the window stays open.
            idTransacao = transacaoDAO.pagarECriarMovimento(idContasPg, valorBruto, valorFinal, obs, data, novoMov.getIdBanco(), descricao);
        } catch (Exception e) {
            Alerta.mostrarAlerta(null, "Não foi possível pagar e conciliar o título", e.getMessage());
            return;
        }

        // Only a positive transaction id marks the row as reconciled.
        grid.atualizarObjetoTabela(idContasPg, valorFinal, data, idTransacao > 0 && conciliado);
        // Links this payable entry to the movement before it is handed to the reconciliation
        // table.
        novoMov.setId_despesa(new Integer[]{idContasPg});
        novoMov.setIdRegistro(idTransacao);
        // An id of 0 pushes nothing and shows the import notice below. In every case that reaches
        // this point the window is then closed.
        if (conciliacaoController != null && idTransacao > 0) {
            conciliacaoController.adicionarObjetoTabela(novoMov);
        }
        if (idTransacao == 0) {
            Alerta.mostrarAlerta(null, "Pagamento registrado",
                    "A conta usa importação. Concilie o pagamento quando o movimento chegar pelo extrato.");
        }
        // Fecha a janela atual
        bCompensarTitulo.getScene().getWindow().hide();
    }
}
