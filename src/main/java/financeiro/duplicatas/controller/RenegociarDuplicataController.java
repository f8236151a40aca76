/*
 * Drives a JavaFX screen that turns a customer's selected duplicates into a new set of
 * installments. FXML injection runs initialize first, which wires tables and events, and the
 * caller must then call init with the selection and an optional callback. Any change to the fine
 * or the discount, typed as a percent or as money, recomputes the net value through the service,
 * rewrites the fields and rebuilds the installments; the user may also edit single installments.
 * Renegotiating sends a snapshot of the installments and the current amounts to the service on a
 * background thread, prints any returned XML, closes the window and runs the callback.
 */
package financeiro.duplicatas.controller;

import ajuste.layout.service.BotoesTemaInvertido;

import norvotor.ui.util.Alerta;
import norvotor.ui.util.FormatGeral;

import financeiro.duplicata.objeto.DuplicatasSeremRenegociadasObjeto;
import financeiro.duplicatas.model.DuplicataBaixaItemModel;
import financeiro.duplicatas.model.DuplicataXmlImpressaoModel;
import financeiro.duplicatas.model.ParcelaRenegociadaModel;
import financeiro.duplicatas.service.RenegociarDuplicataService;

import impressao.model.AlvoImpressao;
import impressao.model.ParametroImpressao;
import impressao.service.Imprimir;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * The four BigDecimal amount fields hold the state that every handler shares; the text fields are
 * only inputs and displays that atualizarCampos rewrites from them.
 */
public class RenegociarDuplicataController {

    @FXML
    private AnchorPane root;

    @FXML
    private Label lblNome;

    @FXML
    private TableView<DuplicataBaixaItemModel> tabelaAntiga;

    @FXML
    private TableView<ParcelaRenegociadaModel> tabelaNova;

    @FXML
    private TextField txTotalDuplicatas;

    @FXML
    private TextField txMultaPorc;

    @FXML
    private TextField txMultaValor;

    @FXML
    private TextField txDescontoPorc;

    @FXML
    private TextField txDescValor;

    @FXML
    private TextField txValorLiquido;

    @FXML
    private ComboBox<Integer> cbParcela;

    @FXML
    private Button bDuplicata;

    /**
     * Loading, net value, percentages, installment generation and the final renegotiation all go
     * through this one instance.
     */
    private final RenegociarDuplicataService service = new RenegociarDuplicataService();

    private final ObservableList<DuplicataBaixaItemModel> dadosDuplicatas =
            FXCollections.observableArrayList();

    /**
     * Replaced wholesale by gerarParcelas, so manual installment edits are lost whenever the count
     * or any amount changes.
     */
    private final ObservableList<ParcelaRenegociadaModel> dadosParcelas =
            FXCollections.observableArrayList();

    /**
     * Stays null until init runs, so the handlers rely on init having been called.
     */
    private DuplicatasSeremRenegociadasObjeto selecionadas;

    /**
     * Optional; runs only after a successful renegotiation, once printing and closing are done.
     */
    private Runnable apos;

    /**
     * Optional; when null, closing and printing fall back to the window of root's scene.
     */
    private Stage stage;

    /**
     * Set once in init and used as the base for both percentages.
     */
    private BigDecimal totalDuplicatas = BigDecimal.ZERO;
    /**
     * After any edit handler, fine and discount are never both non-zero, since each handler zeroes
     * the other.
     */
    private BigDecimal multaValor = BigDecimal.ZERO;
    private BigDecimal descontoValor = BigDecimal.ZERO;
    /**
     * The amount the installments are generated from.
     */
    private BigDecimal valorLiquido = BigDecimal.ZERO;
    /**
     * Blocks a second submission while the background task is still running.
     */
    private boolean renegociando;

    /**
     * Runs after field injection and before init, so it builds structure but shows no data yet.
     */
    @FXML
    private void initialize() {
        BotoesTemaInvertido.instalar(root);

        inicializarTabelaAntiga();
        inicializarTabelaNova();
        iniciarEventos();

        // Total and net are derived values, so the user cannot type into them.
        deixarSomenteLeitura(txTotalDuplicatas, txValorLiquido);
        // Counts 1 to 12; selecting the first makes a single installment the default.
        cbParcela.setItems(FXCollections.observableArrayList(
                1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12));
        cbParcela.getSelectionModel().selectFirst();
    }

    /**
     * Call after the FXML is loaded. It fills the old-duplicates table, resets fine and discount,
     * and shows one installment for the full total.
     */
    public void init(DuplicatasSeremRenegociadasObjeto selecionadas, Runnable apos) {
        this.selecionadas = selecionadas;
        this.apos = apos;

        lblNome.setText(selecionadas.getNome() + " " +
                FormatGeral.mascaraCpfCnpj(selecionadas.getCfp()));

        dadosDuplicatas.setAll(service.carregarDuplicatasAntigas(selecionadas));

        // The total comes from the selection object's own sum, not from the rows loaded into the
        // table; net equals total until a fine or discount is entered.
        totalDuplicatas = selecionadas.somatoriaValorDuplicata();
        valorLiquido = totalDuplicatas;
        multaValor = BigDecimal.ZERO;
        descontoValor = BigDecimal.ZERO;

        // Fields first, then installments; both read valorLiquido, which must already be set.
        atualizarCampos();
        gerarParcelas();
    }

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    /**
     * Columns are built in code; clearing first discards any declared in the FXML.
     */
    private void inicializarTabelaAntiga() {
        tabelaAntiga.getColumns().clear();

        TableColumn<DuplicataBaixaItemModel, Integer> colDuplicata =
                new TableColumn<>("Duplicata");

        TableColumn<DuplicataBaixaItemModel, String> colVencimento =
                new TableColumn<>("Vencimento");

        TableColumn<DuplicataBaixaItemModel, java.math.BigDecimal> colValor =
                new TableColumn<>("Valor");

        TableColumn<DuplicataBaixaItemModel, String> colObs =
                new TableColumn<>("Obs");

        // PropertyValueFactory finds each value by name on the model, e.g. "observacao" reads
        // observacaoProperty or getObservacao.
        colDuplicata.setCellValueFactory(new PropertyValueFactory<>("duplicata"));
        colVencimento.setCellValueFactory(new PropertyValueFactory<>("vencimento"));
        colValor.setCellValueFactory(new PropertyValueFactory<>("valor"));
        colObs.setCellValueFactory(new PropertyValueFactory<>("observacao"));

        tabelaAntiga.getColumns().addAll(colDuplicata, colVencimento, colValor, colObs);
        FormatGeral.formatoColDinheiro(colValor);

        // Each of the four columns takes a quarter of the table width and follows resizes.
        colDuplicata.prefWidthProperty().bind(tabelaAntiga.widthProperty().multiply(0.25));
        colVencimento.prefWidthProperty().bind(tabelaAntiga.widthProperty().multiply(0.25));
        colValor.prefWidthProperty().bind(tabelaAntiga.widthProperty().multiply(0.25));
        colObs.prefWidthProperty().bind(tabelaAntiga.widthProperty().multiply(0.25));

        tabelaAntiga.setItems(dadosDuplicatas);
    }

    private void inicializarTabelaNova() {
        tabelaNova.getColumns().clear();

        TableColumn<ParcelaRenegociadaModel, Integer> colParcela =
                new TableColumn<>("Parcela");

        TableColumn<ParcelaRenegociadaModel, String> colVencimento =
                new TableColumn<>("Vencimento");

        TableColumn<ParcelaRenegociadaModel, BigDecimal> colValor =
                new TableColumn<>("Valor");

        colParcela.setCellValueFactory(new PropertyValueFactory<>("parcela"));
        colVencimento.setCellValueFactory(new PropertyValueFactory<>("vencimento"));
        colValor.setCellValueFactory(new PropertyValueFactory<>("valor"));

        tabelaNova.getColumns().addAll(colParcela, colVencimento, colValor);
        FormatGeral.formatoColDinheiro(colValor);

        // Each of the three columns is bound to a third of the table width.
        for (TableColumn<?, ?> col : tabelaNova.getColumns()) {
            col.prefWidthProperty().bind(tabelaNova.widthProperty().divide(3));
        }

        tabelaNova.setItems(dadosParcelas);
        // The "Alterar" menu item offers the same edit as a double-click.
        tabelaNova.setContextMenu(menuTabelaNova());
    }

    private void iniciarEventos() {
        // Changing the count regenerates installments from the current net value.
        cbParcela.setOnAction(e -> gerarParcelas());
        bDuplicata.setOnAction(e -> renegociar());

        configurarCampoPercentual(txMultaPorc, this::alterarMultaPorc);
        configurarCampoDinheiro(txMultaValor, this::alterarMultaValor);
        configurarCampoPercentual(txDescontoPorc, this::alterarDescontoPorc);
        configurarCampoDinheiro(txDescValor, this::alterarDescontoValor);

        tabelaAntiga.setOnMouseClicked(e -> {
            // Only a primary double-click counts; a double-click with no row selected does
            // nothing.
            if (e.getButton() == MouseButton.PRIMARY && e.getClickCount() == 2) {
                DuplicataBaixaItemModel linha =
                        tabelaAntiga.getSelectionModel().getSelectedItem();

                if (linha == null) {
                    return;
                }

                Alerta.mostrarInfo(janela(), "Obs: " + linha.getObservacao());
            }
        });

        tabelaNova.setOnMouseClicked(e -> {
            if (e.getButton() == MouseButton.PRIMARY && e.getClickCount() == 2) {
                alterarParcelaSelecionada();
            }
        });
    }

    private ContextMenu menuTabelaNova() {
        MenuItem alterar = new MenuItem("Alterar");

        alterar.setOnAction(e -> alterarParcelaSelecionada());

        return new ContextMenu(alterar);
    }

    /**
     * Percent path: with a total of 2000 and "5" typed, lerPercentual gives 0.05 and the fine
     * becomes 100; the discount is cleared.
     */
    private void alterarMultaPorc() {
        BigDecimal percentual = lerPercentual(txMultaPorc);
        multaValor = totalDuplicatas.multiply(percentual);
        descontoValor = BigDecimal.ZERO;

        recalcular();
    }

    /**
     * Negative typed amounts are clamped to zero.
     */
    private void alterarMultaValor() {
        multaValor = positivo(lerDinheiro(txMultaValor));
        descontoValor = BigDecimal.ZERO;

        recalcular();
    }

    /**
     * Mirror of alterarMultaPorc: discount from percent, fine cleared.
     */
    private void alterarDescontoPorc() {
        BigDecimal percentual = lerPercentual(txDescontoPorc);
        descontoValor = totalDuplicatas.multiply(percentual);
        multaValor = BigDecimal.ZERO;

        recalcular();
    }

    private void alterarDescontoValor() {
        descontoValor = positivo(lerDinheiro(txDescValor));
        multaValor = BigDecimal.ZERO;

        recalcular();
    }

    /**
     * The net value is recomputed first because both the displayed fields and the new installments
     * depend on it.
     */
    private void recalcular() {
        valorLiquido = service.valorLiquido(totalDuplicatas, multaValor, descontoValor);
        atualizarCampos();
        gerarParcelas();
    }

    private void atualizarCampos() {
        txTotalDuplicatas.setText(dinheiro(totalDuplicatas));

        txMultaValor.setText(dinheiro(multaValor));
        // The percent is recomputed from the money value, so typing an amount also updates the
        // percent field, and typing a percent reformats it.
        txMultaPorc.setText(percentual(service.percentual(totalDuplicatas, multaValor)));

        txDescValor.setText(dinheiro(descontoValor));
        txDescontoPorc.setText(percentual(service.percentual(totalDuplicatas, descontoValor)));

        txValorLiquido.setText(dinheiro(valorLiquido));
    }

    private void gerarParcelas() {
        Integer quantidade = cbParcela.getValue();

        // Guards against an empty combo value by falling back to a single installment.
        if (quantidade == null || quantidade <= 0) {
            quantidade = 1;
        }

        dadosParcelas.setAll(service.gerarParcelas(valorLiquido, quantidade));
    }

    /**
     * Asks for a due date and then a value; cancelling or leaving either blank returns before the
     * row is touched, so it is never half updated.
     */
    private void alterarParcelaSelecionada() {
        ParcelaRenegociadaModel linha =
                tabelaNova.getSelectionModel().getSelectedItem();

        if (linha == null) {
            Alerta.mostrarAlerta(janela(), "Selecione uma parcela.");
            return;
        }

        String vencimento = DialogosDuplicatas.pedirTexto(
                janela(),
                "Alterar vencimento da parcela",
                "Vencimento (dd/MM/aaaa)",
                linha.getVencimento()
        );

        if (vencimento == null || vencimento.isBlank()) {
            return;
        }

        String valor = DialogosDuplicatas.pedirTexto(
                janela(),
                "Alterar valor da parcela",
                "Valor (R$)",
                dinheiro(linha.getValor())
        );

        if (valor == null || valor.isBlank()) {
            return;
        }

        // The due date is stored as typed; this method does not validate the format.
        linha.setVencimento(vencimento);
        // Typed value goes through the same Brazilian parsing as the money fields and is clamped
        // to zero or more.
        linha.setValor(positivo(lerDecimal(valor)));

        // The edited list and the net value go to the service; refresh then makes the table
        // re-read rows, since the list itself was not replaced.
        service.ajustarUltimaParcela(dadosParcelas, valorLiquido);
        tabelaNova.refresh();
    }

    private void renegociar() {
        if (renegociando) {
            return;
        }

        setRenegociando(true);

        // Copies the installments so the background thread reads a fixed list rather than the
        // observable one the screen can change.
        final List<ParcelaRenegociadaModel> parcelas =
                new ArrayList<>(dadosParcelas);

        // call runs off the JavaFX thread and touches no controls; the amounts it passes are the
        // field values at submission.
        Task<List<DuplicataXmlImpressaoModel>> task = new Task<>() {
            @Override
            protected List<DuplicataXmlImpressaoModel> call() throws Exception {
                return service.renegociar(
                        selecionadas,
                        parcelas,
                        totalDuplicatas,
                        multaValor,
                        descontoValor,
                        valorLiquido
                );
            }
        };

        // Task handlers run on the JavaFX thread. The flag is reset, the returned XML printed, the
        // window closed, and only then the callback runs.
        task.setOnSucceeded(e -> {
            setRenegociando(false);
            imprimirDuplicatasRenegociadas(task.getValue());
            fechar();

            if (apos != null) {
                apos.run();
            }
        });

        // On failure the window stays open with the flag cleared, so the user can retry.
        task.setOnFailed(e -> {
            setRenegociando(false);

            Alerta.mostrarAlerta(
                    janela(),
                    mensagemErro(task.getException())
            );
        });

        Thread thread = new Thread(task, "renegociar-duplicata");
        // A daemon thread does not keep the JVM alive if the application exits mid-task.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Disabling root disables every control on the screen, including the button whose label shows
     * the state.
     */
    private void setRenegociando(boolean renegociando) {
        this.renegociando = renegociando;
        root.setDisable(renegociando);
        bDuplicata.setText(renegociando ? "RENEGOCIANDO..." : "Renegociar");
    }

    private void imprimirDuplicatasRenegociadas(List<DuplicataXmlImpressaoModel> xmls) {
        if (xmls == null || xmls.isEmpty()) {
            return;
        }

        // One try surrounds the whole loop, so an exception stops the remaining prints; the
        // renegotiation itself has already succeeded by this point.
        try {
            for (DuplicataXmlImpressaoModel duplicata : xmls) {
                // Entries without XML are skipped instead of opening an empty print.
                if (duplicata.getXml() == null ||
                    duplicata.getXml().isBlank()) {
                    continue;
                }

                ParametroImpressao parametro = new ParametroImpressao(
                        AlvoImpressao.DUPLICATA_RENEGOCIADA,
                        duplicata.getXml()
                );

                String titulo = "RENEGOCIACAO, Duplicata " + duplicata.getId();
                parametro.setTitulo(titulo);

                new Imprimir(stageImpressao(), titulo, parametro);
            }
        } catch (Exception e) {
            Alerta.mostrarAlerta(
                    janela(),
                    "Renegociacao concluida, mas houve erro ao abrir a impressao:\n" +
                    e.getMessage()
            );
        }
    }

    /**
     * Falls back to a generic message when the exception is missing or has no text.
     */
    private String mensagemErro(Throwable throwable) {
        if (throwable == null ||
            throwable.getMessage() == null ||
            throwable.getMessage().isBlank()) {
            return "Erro ao renegociar duplicatas.";
        }

        return throwable.getMessage();
    }

    /**
     * Prefers the injected stage; otherwise uses the scene's window if it is a Stage, else null.
     */
    private javafx.stage.Stage stageImpressao() {
        if (stage != null) {
            return stage;
        }

        javafx.stage.Window janela = janela();
        return janela instanceof javafx.stage.Stage ? (javafx.stage.Stage) janela : null;
    }

    private void configurarCampoPercentual(TextField campo, Runnable acao) {
        // The action runs on Enter and again when focus leaves with the text changed since focus
        // was gained, so it can run twice on the text that atualizarCampos has just rewritten. The
        // formatted money and percent text must therefore parse back to the same value.
        campo.setOnAction(e -> acao.run());

        // A one-element array lets the listener lambda store the text captured on focus gain.
        final String[] textoInicial = {null};
        campo.focusedProperty().addListener((obs, antigo, focado) -> {
            if (focado) {
                textoInicial[0] = campo.getText();
            } else if (!Objects.equals(campo.getText(), textoInicial[0])) {
                acao.run();
            }
        });
    }

    /**
     * Same Enter and focus-loss wiring as configurarCampoPercentual, with its own captured text
     * per field.
     */
    private void configurarCampoDinheiro(TextField campo, Runnable acao) {
        campo.setOnAction(e -> acao.run());

        final String[] textoInicial = {null};
        campo.focusedProperty().addListener((obs, antigo, focado) -> {
            if (focado) {
                textoInicial[0] = campo.getText();
            } else if (!Objects.equals(campo.getText(), textoInicial[0])) {
                acao.run();
            }
        });
    }

    /**
     * "10,5" becomes 10.5 and then 0.105; DECIMAL32 keeps seven significant digits with half-even
     * rounding.
     */
    private BigDecimal lerPercentual(TextField campo) {
        return lerDecimal(campo.getText())
                .divide(new BigDecimal("100"), MathContext.DECIMAL32);
    }

    private BigDecimal lerDinheiro(TextField campo) {
        return lerDecimal(campo.getText());
    }

    // Converte texto no formato brasileiro (ex.: "R$ 1.234,56" ou "10,5%") em BigDecimal.
    private BigDecimal lerDecimal(String texto) {
        if (texto == null || texto.isBlank()) {
            return BigDecimal.ZERO;
        }

        // Dots are dropped as thousands separators before the comma becomes the decimal point, so
        // "R$ 1.234,56" becomes "1234.56" and "1.5" reads as 15.
        String normalizado = texto
                .replace("R$", "")
                .replace("%", "")
                .replace(".", "")
                .replace(",", ".")
                .trim();

        try {
            return new BigDecimal(normalizado);
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    /**
     * Zero and positive values pass through unchanged.
     */
    private BigDecimal positivo(BigDecimal valor) {
        return valor.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : valor;
    }

    /**
     * Null formats as zero.
     */
    private String dinheiro(BigDecimal valor) {
        return FormatGeral.formatoDinheiro(valor == null ? BigDecimal.ZERO : valor);
    }

    private String percentual(BigDecimal valor) {
        return FormatGeral.formatoPercentual(valor == null ? BigDecimal.ZERO : valor);
    }

    private void deixarSomenteLeitura(TextField... campos) {
        for (TextField campo : campos) {
            campo.setEditable(false);
        }
    }

    private javafx.stage.Window janela() {
        // Null while root is not yet attached to a scene.
        return root == null || root.getScene() == null ? null : root.getScene().getWindow();
    }

    /**
     * Prefers the injected stage, otherwise closes the scene's window when it is a Stage.
     */
    private void fechar() {
        if (stage != null) {
            stage.close();
            return;
        }

        javafx.stage.Window janela = janela();

        if (janela instanceof javafx.stage.Stage) {
            ((javafx.stage.Stage) janela).close();
        }
    }
}
