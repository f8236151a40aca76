/*
 * Drives the client and supplier report: initialize wires the sort radios, table columns, context
 * menu and export buttons, then starts a background fetch from the endpoint. The fetched rows are
 * kept unfiltered in dadosCarregados, and each change to the filter text or the sort radio
 * rebuilds a filtered, sorted copy for the table and updates the record count. The stage field is
 * filled later through Platform.runLater, because the scene does not exist yet while initialize
 * runs. Loading state disables the search button and the table until the fetch succeeds or fails.
 */
package welvivio.ultimate.cliente.controller;

import norvotor.ui.util.Alerta;

import java.text.Normalizer;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.stage.Stage;

import welvivio.WelvivioContext;
import welvivio.ultimate.DetalhesRelatorioWelvivio;
import welvivio.ultimate.cliente.model.ClienteRelatorioObjeto;
import welvivio.ultimate.cliente.service.ClienteRelatorioEndpoint;
import welvivio.ultimate.relatorio.FiltroRelatorio;
import welvivio.ultimate.relatorio.RelatorioTabelaExportador;

import relatorio.cliente.clienteCadastro.controller.RelatorioClienteCadastroController;

public class ClienteRelatorioController extends RelatorioClienteCadastroController {

    @FXML private RadioButton radioNome;
    @FXML private RadioButton radioLogadouro;
    @FXML private RadioButton radioBairro;
    @FXML private RadioButton radioCidade;
    @FXML private RadioButton radioUF;
    @FXML private Button jButton2;
    @FXML private Button jButton3;
    @FXML private Button jButton1;
    @FXML private TextField txFiltro;
    @FXML private TableView<ClienteRelatorioObjeto> tabela;
    @FXML private Label label1;

    /**
     * Remote source of the report rows, called off the FX thread by pesquisar.
     */
    private final ClienteRelatorioEndpoint endpoint = new ClienteRelatorioEndpoint();
    /**
     * Full result of the last successful fetch; the table never shows this list directly, only
     * filtered and sorted copies of it.
     */
    private final ObservableList<ClienteRelatorioObjeto> dadosCarregados = FXCollections.observableArrayList();
    /**
     * Null until the deferred setup in configurarJanela runs; alerts, exports and the key handler
     * read it from then on.
     */
    private Stage stage;

    @Override
    @FXML
    public void initialize() {
        configurarOrdenacao();
        configurarTabela();
        configurarMenuContexto();

        // The search button refetches everything from the endpoint; filtering afterwards happens
        // locally on the loaded rows.
        jButton2.setOnAction(e -> pesquisar());
        txFiltro.textProperty().addListener((obs, anterior, atual) -> aplicarFiltroEOrdenacao());

        jButton2.setDisable(false);
        jButton1.setDisable(false);
        jButton3.setDisable(false);
        jButton1.setOnAction(e -> RelatorioTabelaExportador.exportarExcel(
                stage,
                tabela,
                "relatorio_clientes_fornecedores_welvivio.xls",
                "Clientes e fornecedores"));
        jButton3.setOnAction(e -> RelatorioTabelaExportador.exportarPdf(
                stage,
                tabela,
                "relatorio_clientes_fornecedores_welvivio.pdf",
                "RELATÓRIO DE CLIENTES E FORNECEDORES WELVIVIO"));

        // Window setup is queued before the first fetch so the F5 and Escape keys and the stage
        // reference are ready once the scene exists.
        configurarJanela();
        pesquisar();
    }

    private void configurarOrdenacao() {
        ToggleGroup grupo = new ToggleGroup();
        radioNome.setToggleGroup(grupo);
        radioLogadouro.setToggleGroup(grupo);
        radioBairro.setToggleGroup(grupo);
        radioCidade.setToggleGroup(grupo);
        radioUF.setToggleGroup(grupo);
        // Name order is selected before the listener is attached, so setup does not trigger a
        // filter pass.
        radioNome.setSelected(true);

        grupo.selectedToggleProperty().addListener((obs, anterior, atual) -> aplicarFiltroEOrdenacao());
    }

    private void configurarTabela() {
        // setAll replaces any columns defined in the FXML; each property name is resolved by
        // PropertyValueFactory against ClienteRelatorioObjeto, so "cidadeUf" reads getCidadeUf.
        tabela.getColumns().setAll(
                coluna("Tipo", "tipoPessoaDescricao", 125),
                coluna("Nome/Fantasia", "nomeExibicao", 210),
                coluna("Nome/Razão social", "nome", 210),
                coluna("CPF/CNPJ", "documento", 135),
                coluna("Inscrição estadual", "ie", 125),
                coluna("Endereço", "logradouro", 190),
                coluna("Bairro", "bairro", 130),
                coluna("Cidade/UF", "cidadeUf", 155),
                coluna("Telefone", "telefone1", 125),
                coluna("E-mail", "email", 190),
                coluna("Loja de origem", "lojaDescricao", 175),
                coluna("Situação", "statusDescricao", 90)
        );
        tabela.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
    }

    /**
     * Typed as Object so one helper serves columns of any value type.
     */
    private TableColumn<ClienteRelatorioObjeto, Object> coluna(String titulo, String propriedade, double largura) {
        TableColumn<ClienteRelatorioObjeto, Object> coluna = new TableColumn<>(titulo);
        coluna.setCellValueFactory(new PropertyValueFactory<>(propriedade));
        coluna.setPrefWidth(largura);
        return coluna;
    }

    /**
     * Shows the loading state, then runs the endpoint call on a background thread; Task delivers
     * the success and failure handlers on the FX thread, where the list and controls may be
     * touched.
     */
    private void pesquisar() {
        setCarregando(true);

        Task<List<ClienteRelatorioObjeto>> tarefa = new Task<>() {
            @Override
            protected List<ClienteRelatorioObjeto> call() throws Exception {
                return endpoint.listarPessoas(WelvivioContext.idSistema, null);
            }
        };

        tarefa.setOnSucceeded(e -> {
            // A null result is treated as an empty list, so the table is cleared and the count
            // reads "0 Registros".
            List<ClienteRelatorioObjeto> lista = tarefa.getValue() == null ? List.of() : tarefa.getValue();
            // Replaces the previous data entirely, then reapplies the current filter text and sort
            // order to the new rows.
            dadosCarregados.setAll(lista);
            aplicarFiltroEOrdenacao();
            setCarregando(false);
        });

        // On failure the previously loaded rows stay in the table and the controls are re-enabled.
        tarefa.setOnFailed(e -> {
            setCarregando(false);
            Alerta.mostrarAlerta(stage,
                    "Não foi possível consultar os clientes na nuvem.\n" + mensagem(tarefa.getException()));
        });

        executar(tarefa, "relatorio-clientes-welvivio");
    }

    private void aplicarFiltroEOrdenacao() {
        String filtro = txFiltro.getText();
        // The filtered view is copied into a new modifiable list because a filtered list cannot be
        // sorted in place; each call hands the table a fresh list.
        ObservableList<ClienteRelatorioObjeto> filtrada = FXCollections.observableArrayList(
                dadosCarregados.filtered(item -> FiltroRelatorio.corresponde(
                        filtro,
                        item.getTipoPessoaDescricao(),
                        item.getNomeExibicao(),
                        item.getNome(),
                        item.getFantasia(),
                        item.getDocumento(),
                        item.getIe(),
                        item.getIm(),
                        item.getNascimentoFormatado(),
                        item.getCep(),
                        item.getLogradouro(),
                        item.getNumero(),
                        item.getComplemento(),
                        item.getBairro(),
                        item.getCidade(),
                        item.getUf(),
                        item.getCidadeUf(),
                        item.getTelefone1(),
                        item.getTelefone2(),
                        item.getEmail(),
                        item.getObservacao(),
                        item.getLimiteCreditoFormatado(),
                        item.getStatusDescricao(),
                        item.getLojaDescricao(),
                        item.getCriadoEmFormatado())));

        Comparator<ClienteRelatorioObjeto> comparador;
        if (radioLogadouro.isSelected()) {
            comparador = comparando(ClienteRelatorioObjeto::getLogradouro);
        } else if (radioBairro.isSelected()) {
            comparador = comparando(ClienteRelatorioObjeto::getBairro);
        } else if (radioCidade.isSelected()) {
            comparador = comparando(ClienteRelatorioObjeto::getCidade);
        } else if (radioUF.isSelected()) {
            comparador = comparando(ClienteRelatorioObjeto::getUf);
        } else {
            comparador = comparando(ClienteRelatorioObjeto::getNomeExibicao);
        }

        FXCollections.sort(filtrada, comparador);

        tabela.setItems(filtrada);
        // Singular only for exactly one row: 1 gives "1 Registro", 0 or 2 gives "0 Registros" or
        // "2 Registros".
        label1.setText(filtrada.size() + (filtrada.size() == 1 ? " Registro" : " Registros"));
    }

    /**
     * Compares normalized keys, so accents and case are ignored: "Ávila" sorts before "Bruno" as
     * "avila", whereas raw text would put 'Á' after 'B'. Null or blank values become "" and sort
     * first.
     */
    private Comparator<ClienteRelatorioObjeto> comparando(Function<ClienteRelatorioObjeto, String> valor) {
        return Comparator.comparing(item -> normalizar(valor.apply(item)));
    }

    private void configurarMenuContexto() {
        MenuItem itemDetalhe = new MenuItem("Detalhe");
        itemDetalhe.setOnAction(e -> abrirDetalhe());

        // One shared menu serves every row.
        ContextMenu menu = new ContextMenu(itemDetalhe);

        tabela.setRowFactory(tv -> {
            TableRow<ClienteRelatorioObjeto> row = new TableRow<>();
            row.setOnMouseClicked(event -> {
                // A right-click on a filled row first selects it, so abrirDetalhe reads that row;
                // any other click, or a right-click on an empty row, hides the menu.
                if (event.getButton() == MouseButton.SECONDARY && !row.isEmpty()) {
                    tabela.getSelectionModel().select(row.getIndex());
                    menu.show(row, event.getScreenX(), event.getScreenY());
                } else {
                    menu.hide();
                }
            });
            return row;
        });
    }

    /**
     * Works from the current selection, so it also guards the case where nothing is selected.
     */
    private void abrirDetalhe() {
        ClienteRelatorioObjeto item = tabela.getSelectionModel().getSelectedItem();
        if (item == null) {
            Alerta.mostrarAlerta(stage, "Selecione um cliente ou fornecedor.");
            return;
        }

        DetalhesRelatorioWelvivio.mostrar(stage, "Detalhes de " + item.getNomeExibicao(), detalhes(item));
    }

    private String detalhes(ClienteRelatorioObjeto item) {
        return "Tipo: " + item.getTipoPessoaDescricao()
                + "\nNome/Razão social: " + valor(item.getNome())
                + "\nFantasia: " + valor(item.getFantasia())
                + "\nCPF/CNPJ: " + valor(item.getDocumento())
                + "\nInscrição estadual: " + valor(item.getIe())
                + "\nInscrição municipal: " + valor(item.getIm())
                + "\nEndereço: " + endereco(item)
                + "\nTelefone 1: " + valor(item.getTelefone1())
                + "\nTelefone 2: " + valor(item.getTelefone2())
                + "\nE-mail: " + valor(item.getEmail())
                + "\nLimite de crédito: " + item.getLimiteCreditoFormatado()
                + "\nSituação: " + item.getStatusDescricao()
                + "\nLoja de origem: " + item.getLojaDescricao()
                + "\nObservação: " + valor(item.getObservacao());
    }

    /**
     * Joins the non-blank address parts with " - ": logradouro "Rua A", numero "10", complemento
     * null, bairro "Centro", cidadeUf "X/SP" and a blank CEP give "Rua A - 10 - Centro - X/SP";
     * all parts blank give "".
     */
    private String endereco(ClienteRelatorioObjeto item) {
        return Stream.of(item.getLogradouro(), item.getNumero(), item.getComplemento(), item.getBairro(), item.getCidadeUf(), item.getCep())
                .filter(v -> v != null && !v.isBlank())
                .reduce((a, b) -> a + " - " + b)
                .orElse("");
    }

    private void configurarJanela() {
        // Deferred because the table has no scene while initialize runs inside the FXML load; the
        // scene is created only afterwards.
        Platform.runLater(() -> {
            stage = (Stage) tabela.getScene().getWindow();
            stage.setMaximized(true);
            // F5 triggers a full refetch and Escape closes the window.
            tabela.getScene().setOnKeyPressed(e -> {
                if (e.getCode() == KeyCode.F5) {
                    pesquisar();
                }
                if (e.getCode() == KeyCode.ESCAPE) {
                    stage.close();
                }
            });
        });
    }

    /**
     * NFD decomposition splits accented letters into base letter plus combining mark, \p{M}
     * removes the marks, and ROOT locale lowercasing avoids locale-specific rules: "São Paulo "
     * becomes "sao paulo".
     */
    private String normalizar(String valor) {
        if (valor == null || valor.isBlank()) return "";
        return Normalizer.normalize(valor, Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "")
                .toLowerCase(Locale.ROOT)
                .trim();
    }

    /**
     * Only the search button and the table are locked; the export buttons stay enabled during a
     * fetch.
     */
    private void setCarregando(boolean carregando) {
        jButton2.setDisable(carregando);
        tabela.setDisable(carregando);
    }

    private void executar(Task<?> tarefa, String nome) {
        Thread thread = new Thread(tarefa, nome);
        // Daemon so a pending fetch does not keep the JVM alive after the windows close.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * A null exception or a blank message gives "Erro desconhecido."; a plain message such as
     * "Token expirado" is shown as is.
     */
    private String mensagem(Throwable erro) {
        String mensagem = erro == null ? null : erro.getMessage();
        if (mensagem == null || mensagem.isBlank()) return "Erro desconhecido.";
        // Technical server or parsing details are replaced by a generic message
        if (mensagem.contains("HTTP ")
                || mensagem.contains("Body:")
                || mensagem.contains("Resposta:")
                || mensagem.contains("<html")
                || mensagem.contains("{\"timestamp\"")
                || mensagem.contains("Json")
                || mensagem.contains("Exception")) {
            return "Não foi possível comunicar com o servidor Welvivio. Verifique a conexão e tente novamente.";
        }
        return mensagem;
    }

    /**
     * Null becomes an empty string so the details text shows blanks instead of "null".
     */
    private String valor(Object valor) {
        return valor == null ? "" : valor.toString();
    }
}
