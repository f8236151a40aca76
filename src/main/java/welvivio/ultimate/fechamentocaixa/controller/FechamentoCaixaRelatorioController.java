/*
 * Serves as the cloud-backed controller for the legacy cash-closing report layout. It lists
 * closings for a period and an optional operator, then shows one closing in detail. When the
 * controller starts, it fills in default filters, wires the buttons and runs a first search. Every
 * server call runs in a `Task` on its own daemon thread, and the success and failure handlers
 * update the UI on the FX thread. Opening a row loads its detail, stores it in
 * `detalheSelecionado`, renders it as 40-column text lines in the list and swaps the visible
 * panel. The detail buttons then read that stored record.
 */
package welvivio.ultimate.fechamentocaixa.controller;

import norvotor.ui.util.Alerta;
import norvotor.ui.util.JanelaAuxiliar;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.time.LocalDate;
import java.util.List;
import java.util.Locale;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DatePicker;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;

import welvivio.WelvivioContext;
import welvivio.ultimate.fechamentocaixa.model.FechamentoCaixaRelatorioObjeto;
import welvivio.ultimate.fechamentocaixa.service.FechamentoCaixaRelatorioEndpoint;

import relatorio.fechamentocaixa.controller.RelatorioFechamentoCxController;
import relatorio.fechamentocaixa.detalhe.controller.RelatorioController;
import relatorio.fechamentocaixa.detalhe.model.LinhaTabela;

/**
 * Reproduz a tabela analítica e os relatórios detalhados do legado a partir dos
 * fechamentos consultados na nuvem.
 */
public class FechamentoCaixaRelatorioController extends RelatorioFechamentoCxController {

    /**
     * One shared pt-BR currency formatter, with comma decimals and dot grouping, such as R$
     * 1.234,50. It is only reached through `mostrarDetalhe`, which runs from a task's success
     * handler on the FX thread.
     */
    private static final NumberFormat MOEDA = NumberFormat.getCurrencyInstance(new Locale("pt", "BR"));

    @FXML
    private ComboBox<String> txFuncionario;
    /**
     * Start of the period sent to the endpoint. It is validated against `txAno2` before every
     * search.
     */
    @FXML
    private DatePicker txAno1;
    @FXML
    private DatePicker txAno2;
    /**
     * Search button. It is disabled while a search is running and enabled again when the search
     * succeeds or fails.
     */
    @FXML
    private Button jButton1;
    @FXML
    private TableView<FechamentoCaixaRelatorioObjeto> tabela1;

    /**
     * Main panel holding the results table. Only one of `jPanel3` and `jPanel4` is visible and
     * managed at a time.
     */
    @FXML
    private AnchorPane jPanel3;
    @FXML
    private AnchorPane jPanel4;
    /**
     * List of preformatted text lines that show the selected closing as a receipt.
     */
    @FXML
    private ListView<String> tabela;
    @FXML
    private Button jButton3;
    /**
     * `jButton4` through `jButton16` each open a small value window for one field of
     * `detalheSelecionado`. The button-to-field mapping is in `configurarPainelDetalhe` and does
     * not follow the button numbering.
     */
    @FXML
    private Button jButton4;
    @FXML
    private Button jButton5;
    @FXML
    private Button jButton6;
    @FXML
    private Button jButton7;
    @FXML
    private Button jButton8;
    @FXML
    private Button jButton9;
    @FXML
    private Button jButton10;
    @FXML
    private Button jButton13;
    @FXML
    private Button jButton14;
    @FXML
    private Button jButton15;
    @FXML
    private Button jButton16;

    /**
     * Used from background task threads, never from the FX thread.
     */
    private final FechamentoCaixaRelatorioEndpoint endpoint = new FechamentoCaixaRelatorioEndpoint();
    /**
     * Stays null until the deferred code in `configurarJanela` runs. Alerts raised before that get
     * no owner window.
     */
    private Stage stage;
    /**
     * Last detail record loaded successfully. A new search does not clear it, and a detail lookup
     * that returns null leaves the previous one in place.
     */
    private FechamentoCaixaRelatorioObjeto detalheSelecionado;

    /**
     * Called by the `FXMLLoader` after field injection, replacing the legacy setup. The defaults
     * must be set before `pesquisar`, because the search validates the dates and reads the
     * operator. `painelPrincipal` makes sure the detail panel starts hidden.
     */
    @Override
    @FXML
    protected void initialize() {
        txAno2.setValue(LocalDate.now());
        txAno1.setValue(LocalDate.now().minusMonths(1));
        txFuncionario.setEditable(false);
        txFuncionario.setPromptText("Nome do operador");
        txFuncionario.getItems().setAll("TODOS");
        txFuncionario.setValue("TODOS");
        jButton1.setOnAction(event -> pesquisar());

        jButton1.setDisable(false);
        configurarTabela();
        configurarMenuContexto();
        configurarPainelDetalhe();
        configurarJanela();
        painelPrincipal();

        // The first search runs right away with the default one-month period, so the table is
        // filled when the window opens.
        pesquisar();
    }

    private void configurarTabela() {
        // `setAll` replaces any columns declared in the FXML. `PropertyValueFactory` resolves each
        // property name through its getter, such as `getFechamentoFormatado`. A name with no
        // matching getter yields empty cells instead of an error.
        tabela1.getColumns().setAll(
                coluna("Fechamento", "fechamentoFormatado", 145),
                coluna("Código", "idFechamentoLocal", 80),
                coluna("Loja", "lojaDescricao", 170),
                coluna("Operador", "nomeOperador", 160),
                coluna("Responsável", "nomeResponsavel", 160),
                coluna("Faturamento", "faturamentoFormatado", 115),
                coluna("Líquido", "faturamentoLiquidoFormatado", 125),
                coluna("Sangria", "sangriaFormatada", 105),
                coluna("Total em caixa", "totalEmCaixaFormatado", 120),
                coluna("Ocorrência", "ocorrencia", 230)
        );
        // With the constrained policy, the preferred widths only act as starting proportions, and
        // the columns share the table's full width.
        tabela1.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
    }

    private TableColumn<FechamentoCaixaRelatorioObjeto, Object> coluna(
            String titulo,
            String propriedade,
            double largura
    ) {
        TableColumn<FechamentoCaixaRelatorioObjeto, Object> coluna = new TableColumn<>(titulo);
        coluna.setCellValueFactory(new PropertyValueFactory<>(propriedade));
        coluna.setPrefWidth(largura);
        return coluna;
    }

    /**
     * Validation runs first and returns silently after showing its own alert. The operator is
     * computed on the FX thread before the task starts; null means all operators.
     */
    private void pesquisar() {
        if (!periodoValido()) {
            return;
        }
        final String operador = operador();

        // Blocks a second search and row interaction until this search finishes. Both handlers
        // below restore the state.
        setCarregando(true);
        Task<List<FechamentoCaixaRelatorioObjeto>> tarefa = new Task<>() {
            @Override
            protected List<FechamentoCaixaRelatorioObjeto> call() throws Exception {
                return endpoint.listar(WelvivioContext.idSistema, txAno1.getValue(), txAno2.getValue(), operador);
            }
        };
        // Success handlers run on the FX thread. A null result is treated as an empty list, so the
        // table is cleared instead of failing.
        tarefa.setOnSucceeded(event -> {
            List<FechamentoCaixaRelatorioObjeto> lista = tarefa.getValue() == null
                    ? List.of() : tarefa.getValue();
            tabela1.setItems(FXCollections.observableArrayList(lista));
            preencherOperadores(lista);
            setCarregando(false);
        });
        // Restores the controls first, so a failed search never leaves the button disabled.
        tarefa.setOnFailed(event -> {
            setCarregando(false);
            Alerta.mostrarAlerta(stage, "Não foi possível consultar os fechamentos na nuvem.\n" + mensagem(tarefa.getException()));
        });
        executar(tarefa, "relatorio-fechamentos-welvivio");
    }

    /**
     * The context menu and a double-click both open the detail. A double-click is ignored while
     * nothing is selected, whereas the menu item reaches the "select a closing" alert.
     */
    private void configurarMenuContexto() {
        MenuItem itemDetalhe = new MenuItem("Detalhe");
        itemDetalhe.setOnAction(event -> abrirDetalhe());
        tabela1.setContextMenu(new ContextMenu(itemDetalhe));
        tabela1.setOnMouseClicked(event -> {
            if (event.getClickCount() == 2 && !tabela1.getSelectionModel().isEmpty()) {
                abrirDetalhe();
            }
        });
    }

    /**
     * Fetches the closing again by its cloud id, and on success renders it through
     * `mostrarDetalhe`. Unlike `pesquisar`, it does not disable any controls while loading.
     */
    private void abrirDetalhe() {
        FechamentoCaixaRelatorioObjeto selecionado =
                tabela1.getSelectionModel().getSelectedItem();
        if (selecionado == null) {
            Alerta.mostrarAlerta(stage, "Selecione um fechamento.");
            return;
        }
        Task<FechamentoCaixaRelatorioObjeto> tarefa = new Task<>() {
            @Override
            protected FechamentoCaixaRelatorioObjeto call() throws Exception {
                // `selecionado` is captured on the FX thread, so the background thread never reads
                // the table selection.
                return endpoint.buscarDetalhes(WelvivioContext.idSistema, selecionado.getIdFechamentoCaixa());
            }
        };
        tarefa.setOnSucceeded(event -> mostrarDetalhe(tarefa.getValue()));
        tarefa.setOnFailed(event -> Alerta.mostrarAlerta(stage,
                "Não foi possível carregar os detalhes.\n" + mensagem(tarefa.getException())));
        executar(tarefa, "detalhe-fechamento-welvivio");
    }

    /**
     * Each handler reads `detalheSelecionado` at click time, so it reflects the most recently
     * loaded detail. Single-value buttons pass null for the reported value and the difference,
     * which gives a one-row window. Payment-method buttons pass the demonstrated, reported and
     * difference values in that order.
     */
    private void configurarPainelDetalhe() {
        jButton3.setOnAction(event -> painelPrincipal());
        jButton4.setOnAction(event -> mostrarValores("Faturamento",
                detalheSelecionado == null ? null : detalheSelecionado.getFaturamento(), null, null));
        jButton6.setOnAction(event -> mostrarValores("Troco no caixa",
                detalheSelecionado == null ? null : detalheSelecionado.getTrocoNoCaixa(), null, null));
        jButton5.setOnAction(event -> mostrarValores("Recebimento pós-pago",
                detalheSelecionado == null ? null : detalheSelecionado.getRecPospago(), null, null));
        jButton7.setOnAction(event -> mostrarValores("Sangria",
                detalheSelecionado == null ? null : detalheSelecionado.getSangria(), null, null));
        jButton8.setOnAction(event -> mostrarValores("Total em caixa",
                detalheSelecionado == null ? null : detalheSelecionado.getTotalEmCaixa(), null, null));
        jButton9.setOnAction(event -> mostrarValores("Pós-pago",
                detalheSelecionado == null ? null : detalheSelecionado.getCrediario(), null, null));
        // The getters prefixed d, f and q feed the demonstrated, reported and difference
        // parameters of `mostrarForma`, respectively.
        jButton10.setOnAction(event -> mostrarForma("Transferência bancária",
                detalheSelecionado == null ? null : detalheSelecionado.getdBanco(),
                detalheSelecionado == null ? null : detalheSelecionado.getfBanco(),
                detalheSelecionado == null ? null : detalheSelecionado.getqBanco()));
        jButton16.setOnAction(event -> mostrarForma("Cartão VR/VA",
                detalheSelecionado == null ? null : detalheSelecionado.getdVr(),
                detalheSelecionado == null ? null : detalheSelecionado.getfVr(),
                detalheSelecionado == null ? null : detalheSelecionado.getqVr()));
        jButton15.setOnAction(event -> mostrarForma("Cartão crédito",
                detalheSelecionado == null ? null : detalheSelecionado.getdCredito(),
                detalheSelecionado == null ? null : detalheSelecionado.getfCredito(),
                detalheSelecionado == null ? null : detalheSelecionado.getqCredito()));
        jButton14.setOnAction(event -> mostrarForma("Cartão débito",
                detalheSelecionado == null ? null : detalheSelecionado.getdDebito(),
                detalheSelecionado == null ? null : detalheSelecionado.getfDebito(),
                detalheSelecionado == null ? null : detalheSelecionado.getqDebito()));
        jButton13.setOnAction(event -> mostrarForma("Dinheiro",
                detalheSelecionado == null ? null : detalheSelecionado.getdDinheiro(),
                detalheSelecionado == null ? null : detalheSelecionado.getfDinheiro(),
                detalheSelecionado == null ? null : detalheSelecionado.getqDinheiro()));
    }

    /**
     * Builds a fixed-width text receipt: a header, an optional occurrence note, people and times,
     * then a summary, the demonstrated totals, the reported values and the shortfalls. Null money
     * values are shown as zero.
     */
    private void mostrarDetalhe(FechamentoCaixaRelatorioObjeto item) {
        if (item == null) {
            Alerta.mostrarAlerta(stage, "Fechamento não encontrado.");
            return;
        }
        // Stored only once the item is known to be non-null, so the detail buttons never point at
        // a missing record.
        detalheSelecionado = item;
        var linhas = FXCollections.<String>observableArrayList();
        linhas.add(centralizar("FECHAMENTO CAIXA N." + item.getIdFechamentoLocal()));
        linhas.add(centralizar(item.getLojaDescricao()));
        linhas.add("");
        // The occurrence line is included only when it has visible text. Otherwise the operator
        // line follows the blank line directly.
        if (item.getOcorrencia() != null && !item.getOcorrencia().isBlank()) {
            linhas.add(item.getOcorrencia());
        }
        linhas.add(justificar("OPERADOR DE CAIXA:", item.getNomeOperador()));
        linhas.add(justificar("RESPONSÁVEL:", item.getNomeResponsavel()));
        linhas.add(justificar("ABERTURA:", item.getAberturaFormatada()));
        linhas.add(justificar("FECHAMENTO:", item.getFechamentoFormatado()));
        linhas.add("");
        linhas.add("RESUMO");
        linhas.add("");
        linhas.add(justificar("FATURAMENTO BRUTO:", moeda(item.getFaturamento())));
        // Deductions are wrapped in angle brackets. For example, a sangria of 50 becomes "<R$
        // 50,00>".
        linhas.add(justificar("<VENDAS CREDIÁRIO>:", entreSinais(item.getCrediario())));
        linhas.add(justificar("FATURAMENTO LÍQUIDO:", moeda(item.getFaturamentoLiquido())));
        linhas.add(justificar("ABERTURA DE CAIXA:", moeda(item.getTrocoNoCaixa())));
        linhas.add(justificar("RECEB. CREDIÁRIO:", moeda(item.getRecPospago())));
        linhas.add(justificar("<SANGRIA>:", entreSinais(item.getSangria())));
        linhas.add(justificar("TOTAL NO CAIXA:", moeda(item.getTotalEmCaixa())));
        linhas.add("");
        linhas.add("DEMONSTRATIVO");
        adicionarDemonstrativo(linhas, "BANCO", item.getdBanco());
        adicionarDemonstrativo(linhas, "VR E VA", item.getdVr());
        adicionarDemonstrativo(linhas, "CRÉDITO", item.getdCredito());
        adicionarDemonstrativo(linhas, "DÉBITO", item.getdDebito());
        linhas.add("");
        // Cash is listed on its own after the four demonstrated payment methods, not through
        // `adicionarDemonstrativo`.
        linhas.add(justificar("TOTAL DINHEIRO:", moeda(item.getdDinheiro())));
        linhas.add("");
        linhas.add("FECHAMENTO");
        linhas.add(justificar("BANCO:", moeda(item.getfBanco())));
        linhas.add(justificar("VR E VA:", moeda(item.getfVr())));
        linhas.add(justificar("CRÉDITO:", moeda(item.getfCredito())));
        linhas.add(justificar("DÉBITO:", moeda(item.getfDebito())));
        linhas.add(justificar("DINHEIRO:", moeda(item.getfDinheiro())));
        linhas.add("");
        linhas.add(justificar("QUEBRA DINHEIRO:", moeda(item.getqDinheiro())));
        linhas.add(justificar("QUEBRA BANCO:", moeda(item.getqBanco())));
        linhas.add(justificar("QUEBRA DÉBITO:", moeda(item.getqDebito())));
        linhas.add(justificar("QUEBRA CRÉDITO:", moeda(item.getqCredito())));
        linhas.add(justificar("QUEBRA VR E VA:", moeda(item.getqVr())));
        // The total is computed here from the five shortfall fields, with nulls counted as zero.
        // For example, 1.50 plus -2.00 plus three nulls gives -0.50.
        linhas.add(justificar("QUEBRA TOTAL:", moeda(somarQuebras(item))));
        // Replaces any previously rendered detail before switching to the detail panel.
        tabela.setItems(linhas);
        painelSecundario();
    }

    /**
     * Appends three lines per method. For "BANCO" they are a blank line, "DEM. BANCO:" and "TOTAL
     * BANCO:" justified against the formatted total.
     */
    private void adicionarDemonstrativo(
            ObservableList<String> linhas,
            String titulo,
            BigDecimal total
    ) {
        linhas.add("");
        linhas.add("DEM. " + titulo + ":");
        linhas.add(justificar("TOTAL " + titulo + ":", moeda(total)));
    }

    private String entreSinais(BigDecimal valor) {
        return "<" + moeda(valor) + ">";
    }

    private BigDecimal somarQuebras(FechamentoCaixaRelatorioObjeto item) {
        return valor(item.getqDinheiro())
                .add(valor(item.getqBanco()))
                .add(valor(item.getqDebito()))
                .add(valor(item.getqCredito()))
                .add(valor(item.getqVr()));
    }

    /**
     * Passes the same arguments straight to `mostrarValores`; the separate name only marks the
     * payment-method buttons.
     */
    private void mostrarForma(String titulo, BigDecimal demonstrado, BigDecimal informado, BigDecimal diferenca) {
        mostrarValores(titulo, demonstrado, informado, diferenca);
    }

    /**
     * Does nothing until a detail has been loaded. The first row is labelled with the title when
     * no reported value is given, and "Demonstrado" otherwise. The reported and difference rows
     * appear only when those values are non-null. For example, "Sangria" yields one row, while
     * "Dinheiro" with all three values yields three.
     */
    private void mostrarValores(String titulo, BigDecimal demonstrado, BigDecimal informado, BigDecimal diferenca) {
        if (detalheSelecionado == null) {
            return;
        }
        ObservableList<LinhaTabela> dados = FXCollections.observableArrayList();
        dados.add(new LinhaTabela(informado == null ? titulo : "Demonstrado", null, valor(demonstrado)));
        if (informado != null) {
            dados.add(new LinhaTabela("Informado", null, valor(informado)));
        }
        if (diferenca != null) {
            dados.add(new LinhaTabela("Diferença", null, valor(diferenca)));
        }
        // The auxiliary window loads its layout with a `RelatorioController` and hands it the
        // rows. Any failure to open the window becomes an alert instead of propagating.
        try {
            JanelaAuxiliar janela = new JanelaAuxiliar(stage);
            janela.showComEscalaDaOrigem(titulo, "/fxml/fechamentoCaixa/pedidoFechamento.fxml",
                    (RelatorioController controller) -> controller.setDados(dados));
        } catch (Exception exception) {
            Alerta.mostrarAlerta(stage, mensagem(exception));
        }
    }

    private BigDecimal valor(BigDecimal valor) {
        return valor == null ? BigDecimal.ZERO : valor;
    }

    /**
     * `setManaged(false)` takes the hidden panel out of layout, so the visible panel gets all the
     * space. `painelSecundario` mirrors this.
     */
    private void painelPrincipal() {
        jPanel3.setVisible(true);
        jPanel3.setManaged(true);
        jPanel4.setVisible(false);
        jPanel4.setManaged(false);
    }

    private void painelSecundario() {
        jPanel3.setVisible(false);
        jPanel3.setManaged(false);
        jPanel4.setVisible(true);
        jPanel4.setManaged(true);
    }

    /**
     * Pads text on the left only, for a 40-column line, and truncates longer text to 40
     * characters. A 4-character name gets (40-4)/2 = 18 spaces, and a 5-character one gets 17,
     * because the division rounds down.
     */
    private String centralizar(String valor) {
        String texto = valor == null ? "" : valor;
        if (texto.length() >= 40) {
            return texto.substring(0, 40);
        }
        int esquerda = (40 - texto.length()) / 2;
        return " ".repeat(esquerda) + texto;
    }

    /**
     * Fills the gap so that label plus value spans 40 characters. "SANGRIA:" and "R$ 10,00", 8
     * characters each, get 24 spaces. When the two together reach 40 or more, one space is kept
     * and the line runs past 40.
     */
    private String justificar(String titulo, Object valor) {
        String esquerda = titulo == null ? "" : titulo;
        String direita = valor == null ? "" : valor.toString();
        int espacos = Math.max(1, 40 - esquerda.length() - direita.length());
        return esquerda + " ".repeat(espacos) + direita;
    }

    private String separador() {
        return "-".repeat(40);
    }

    /**
     * Formats null as zero, so missing server fields show as R$ 0,00.
     */
    private String moeda(BigDecimal valor) {
        return MOEDA.format(valor == null ? BigDecimal.ZERO : valor);
    }

    /**
     * During `initialize`, the table has no scene or window yet. The stage is created and given
     * the scene after `load()` returns, so the lookup is deferred with `runLater`. The scene-level
     * handler makes F5 repeat the search and Escape close the window.
     */
    private void configurarJanela() {
        Platform.runLater(() -> {
            stage = (Stage) tabela1.getScene().getWindow();
            tabela1.getScene().setOnKeyPressed(event -> {
                if (event.getCode() == KeyCode.F5) {
                    pesquisar();
                }
                if (event.getCode() == KeyCode.ESCAPE) {
                    stage.close();
                }
            });
        });
    }

    /**
     * Both dates are required, and equal dates are accepted. Only a start date after the end date
     * is rejected.
     */
    private boolean periodoValido() {
        if (txAno1.getValue() == null || txAno2.getValue() == null) {
            Alerta.mostrarAlerta(stage, "Informe o período.");
            return false;
        }
        if (txAno1.getValue().isAfter(txAno2.getValue())) {
            Alerta.mostrarAlerta(stage, "A data inicial não pode ser posterior à data final.");
            return false;
        }
        return true;
    }

    private String operador() {
        String valor = txFuncionario.getValue();
        return valor == null || valor.isBlank() || "TODOS".equalsIgnoreCase(valor.trim())
                ? null : valor.trim();
    }

    /**
     * Keeps the user's choice across the rebuild. Names are deduplicated case-sensitively, so
     * "Ana" and "ana" both appear, and then sorted ignoring case. A selected name missing from the
     * results is appended again, so the filter survives a search that returned no rows for it.
     */
    private void preencherOperadores(List<FechamentoCaixaRelatorioObjeto> lista) {
        String selecionado = txFuncionario.getValue();
        List<String> nomes = lista.stream()
                .map(FechamentoCaixaRelatorioObjeto::getNomeOperador)
                .filter(nome -> nome != null && !nome.isBlank())
                .distinct()
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .toList();
        txFuncionario.getItems().setAll("TODOS");
        txFuncionario.getItems().addAll(nomes);
        if (selecionado != null && !selecionado.isBlank()
                && !txFuncionario.getItems().contains(selecionado)) {
            txFuncionario.getItems().add(selecionado);
        }
        txFuncionario.setValue(
                selecionado == null || selecionado.isBlank() ? "TODOS" : selecionado);
    }

    /**
     * Disabling the table as well blocks double-clicks and the context menu during a search.
     */
    private void setCarregando(boolean carregando) {
        jButton1.setDisable(carregando);
        tabela1.setDisable(carregando);
    }

    /**
     * One new thread per task. Daemon threads do not keep the JVM alive if the window closes
     * mid-request.
     */
    private void executar(Task<?> tarefa, String nome) {
        Thread thread = new Thread(tarefa, nome);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Messages that look technical are replaced with one generic connection message: an HTTP
     * status, a response body, HTML, a JSON error object, or text containing "Exception" or
     * "Json". For example, "HTTP 500 ..." becomes the generic text, while a plain message is shown
     * as is. Null or blank messages become "Erro desconhecido."
     */
    private String mensagem(Throwable erro) {
        String mensagem = erro == null ? null : erro.getMessage();
        if (mensagem == null || mensagem.isBlank()) {
            return "Erro desconhecido.";
        }
        if (mensagem.contains("HTTP ")
                || mensagem.contains("Body:")
                || mensagem.contains("Resposta:")
                || mensagem.contains("<html")
                || mensagem.contains("{\"timestamp\"")
                || mensagem.contains("Json")
                || mensagem.contains("Exception")) {
            return "Não foi possível comunicar com o servidor Welvivio. "
                    + "Verifique a conexão e tente novamente.";
        }
        return mensagem;
    }
}
