/*
 * JavaFX controller for a screen that lists entry invoices in a date range and reverses the one
 * selected. initialize sets up the date pickers and the table, then defers the first search.
 * pesquisar fetches the list through ConsultasLocais under ConsultaNotasEstorno.CHAVE and replaces
 * the table items. estornar checks the selection, its eligibility and the justification, asks for
 * confirmation, then calls the service and refreshes the list. Row colours and the button's
 * disabled state both come from each NotaEntradaEstorno's podeEstornar and situacaoEstorno.
 */
package relatorio.entradaestoque.estorno.controller;

import norvotor.ui.util.Alerta;
import norvotor.ui.util.FormatGeral;
import norvotor.ui.util.JanelaAuxiliar;

import consultas.execucao.ConsultasLocais;

import core.model.SessaoAplicacao;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import javafx.application.Platform;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.stage.Window;
import javafx.util.StringConverter;

import relatorio.consulta.ConsultaNotasEstorno;
import relatorio.entradaestoque.estorno.model.NotaEntradaEstorno;
import relatorio.entradaestoque.estorno.service.EstornoObdeViaService;

/**
 * Tela operacional para cancelar entradas de estoque sem apagar o histórico
 * fiscal/contábil original da nota.
 */
public final class EstornoObdeViaController {

    /**
     * One pattern both displays and parses the pickers' text, so typed dates must be
     * day/month/year with a four-digit year.
     */
    private static final DateTimeFormatter FORMATO_DATA = DateTimeFormatter.ofPattern("dd/MM/uuuu");
    /**
     * Background for rows blocked because the invoice is already reversed; COR_BLOQUEADA below
     * marks rows blocked for any other reason.
     */
    private static final String COR_ESTORNADA = "#dcfce7";
    private static final String COR_BLOQUEADA = "#ffe4e6";

    @FXML
    private DatePicker dataInicial;
    @FXML
    private DatePicker dataFinal;
    @FXML
    private TextField filtro;
    @FXML
    private TextArea justificativa;
    @FXML
    private TableView<NotaEntradaEstorno> tabela;
    @FXML
    private Button botaoEstornar;

    private final EstornoObdeViaService service = new EstornoObdeViaService();

    @FXML
    private void initialize() {
        configurarData(dataInicial);
        configurarData(dataFinal);
        // The default range runs from one month ago to today.
        dataInicial.setValue(LocalDate.now().minusMonths(1));
        dataFinal.setValue(LocalDate.now());
        configurarTabela();
        // Queued on the FX thread so the first search runs after initialize returns, not during
        // FXML loading.
        Platform.runLater(this::pesquisar);
    }

    @FXML
    private void pesquisar() {
        try {
            tabela.setItems(FXCollections.observableArrayList(
                    ConsultasLocais.exigir(ConsultaNotasEstorno.CHAVE, new ConsultaNotasEstorno.Parametros(
                            dataInicial.getValue(),
                            dataFinal.getValue(),
                            filtro.getText())).notas()));
        } catch (Exception e) {
            // Any exception from the query, including invalid parameters, reaches the user only as
            // its message.
            Alerta.mostrarAlerta(janela(), e.getMessage());
        }
    }

    @FXML
    private void estornar() {
        NotaEntradaEstorno nota = tabela.getSelectionModel().getSelectedItem();
        if (nota == null) {
            Alerta.mostrarAlerta(janela(), "Selecione a nota que será estornada.");
            return;
        }
        // Eligibility is rechecked here rather than relying only on the button being disabled, and
        // the blocking reason is shown as the alert text.
        if (!nota.podeEstornar()) {
            Alerta.mostrarAlerta(janela(), nota.situacaoEstorno());
            return;
        }
        // The text is trimmed before the length check, so padding spaces don't count: 14 letters
        // plus spaces is still rejected.
        String motivo = justificativa.getText() == null ? "" : justificativa.getText().trim();
        if (motivo.length() < 15) {
            Alerta.mostrarAlerta(janela(), "Informe uma justificativa com pelo menos 15 caracteres.");
            return;
        }

        Alert confirmacao = new Alert(Alert.AlertType.CONFIRMATION);
        confirmacao.initOwner(janela());
        confirmacao.setTitle("Confirmar estorno de entrada");
        confirmacao.setHeaderText("Estornar a nota " + nota.numeroNota() + "?");
        confirmacao.setContentText("A nota não será apagada. O sistema criará movimentos compensatórios e bloqueará a operação se houver venda, lote consumido ou período LORLANEX enviado.");
        JanelaAuxiliar.prepararDialogoComEscalaDaOrigem(confirmacao, janela());
        // Any result other than OK cancels the reversal with no further action.
        if (confirmacao.showAndWait().orElseThrow() != ButtonType.OK) {
            return;
        }

        try {
            // The logged-in employee from SessaoAplicacao is recorded as responsible. After
            // success, the justification is cleared and the list is reloaded so the row shows its
            // new situation.
            service.estornar(nota.idNotaFiscal(), SessaoAplicacao.idFunc, motivo);
            justificativa.clear();
            pesquisar();
            Alerta.mostrarInfo(janela(), "Estorno concluído", "A nota foi preservada e o estoque foi compensado com auditoria.");
        } catch (Exception e) {
            Alerta.mostrarAlerta(janela(), e.getMessage());
        }
    }

    /**
     * Columns are built in code, and setAll replaces any columns the FXML declared.
     */
    private void configurarTabela() {
        TableColumn<NotaEntradaEstorno, String> numero = new TableColumn<>("Nota fiscal");
        numero.setCellValueFactory(v -> new SimpleStringProperty(v.getValue().numeroNota()));
        TableColumn<NotaEntradaEstorno, String> fornecedor = new TableColumn<>("Fornecedor");
        fornecedor.setCellValueFactory(v -> new SimpleStringProperty(v.getValue().fornecedor()));
        TableColumn<NotaEntradaEstorno, LocalDateTime> data = new TableColumn<>("Data");
        data.setCellValueFactory(v -> new SimpleObjectProperty<>(v.getValue().dataHora()));
        FormatGeral.formatoColLocalDateTime(data);
        TableColumn<NotaEntradaEstorno, BigDecimal> valor = new TableColumn<>("Valor");
        valor.setCellValueFactory(v -> new SimpleObjectProperty<>(v.getValue().valorNota()));
        TableColumn<NotaEntradaEstorno, String> funcionario = new TableColumn<>("Lançado por");
        funcionario.setCellValueFactory(v -> new SimpleStringProperty(v.getValue().funcionario()));
        TableColumn<NotaEntradaEstorno, String> situacao = new TableColumn<>("Situação do estorno");
        situacao.setCellValueFactory(v -> new SimpleStringProperty(v.getValue().situacaoEstorno()));
        situacao.setPrefWidth(300);
        tabela.getColumns().setAll(numero, fornecedor, data, valor, funcionario, situacao);
        // A custom row recomputes its colour both when its item changes (rows are reused while
        // scrolling) and when its selection changes. Selected rows get no inline style, so the
        // normal selection highlight shows.
        tabela.setRowFactory(view -> {
            TableRow<NotaEntradaEstorno> linha = new TableRow<>() {
                @Override
                protected void updateItem(NotaEntradaEstorno nota, boolean vazio) {
                    super.updateItem(nota, vazio);
                    atualizarCorDaLinha(this, nota, vazio);
                }
            };
            linha.selectedProperty().addListener((obs, anterior, selecionada) ->
                    atualizarCorDaLinha(linha, linha.getItem(), linha.isEmpty()));
            return linha;
        });
        // The button is enabled only for a selected invoice whose podeEstornar is true. It starts
        // disabled because nothing is selected yet.
        tabela.getSelectionModel().selectedItemProperty().addListener((obs, anterior, selecionada) ->
                botaoEstornar.setDisable(selecionada == null || !selecionada.podeEstornar()));
        botaoEstornar.setDisable(true);
    }

    /**
     * Returns null while the table is not yet attached to a scene.
     */
    private Window janela() {
        return tabela.getScene() == null ? null : tabela.getScene().getWindow();
    }

    private void configurarData(DatePicker campo) {
        campo.setPromptText("dd/MM/aaaa");
        campo.setConverter(new StringConverter<>() {
            @Override
            public String toString(LocalDate data) {
                return data == null ? "" : FORMATO_DATA.format(data);
            }

            @Override
            public LocalDate fromString(String texto) {
                // Blank text clears the date to null; text that doesn't match the pattern makes
                // LocalDate.parse throw DateTimeParseException.
                return texto == null || texto.isBlank() ? null
                        : LocalDate.parse(texto.trim(), FORMATO_DATA);
            }
        });
    }

    /**
     * Classification depends on the wording of situacaoEstorno. A text starting "BLOQUEADA: nota "
     * and containing "estornada" counts as already reversed; any other blocking text does not.
     * Changing that message wording changes the row colour.
     */
    private boolean notaJaEstornada(NotaEntradaEstorno nota) {
        String situacao = nota.situacaoEstorno();
        return situacao.startsWith("BLOQUEADA: nota ")
                && situacao.contains("estornada");
    }

    /**
     * Checks run in order: selected, empty or eligible rows are cleared first. Of the remaining
     * blocked rows, already-reversed ones get COR_ESTORNADA and all others get COR_BLOQUEADA.
     */
    private void atualizarCorDaLinha(TableRow<NotaEntradaEstorno> linha, NotaEntradaEstorno nota, boolean vazio) {
        if (linha.isSelected() || vazio || nota == null || nota.podeEstornar()) {
            linha.setStyle("");
        } else if (notaJaEstornada(nota)) {
            linha.setStyle("-fx-background-color: " + COR_ESTORNADA + ";");
        } else {
            linha.setStyle("-fx-background-color: " + COR_BLOQUEADA + ";");
        }
    }
}
