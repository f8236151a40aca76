/*
 * JavaFX controller for a screen that lists active prescribers and lets the user add, edit and
 * inactivate them. After the fields, table and events are wired, the first load waits until the
 * scene exists. Each add, update or inactivation hands a job to LorlanexTaskRunner.executar with
 * success and error callbacks. On success the active list returned by the service replaces dados,
 * and the table shows that list through a filtered view. The field emEdicao decides whether the
 * next save carries an existing id, and exibirOcupado locks the controls while a job runs.
 * Separately, scene size changes drive a forced rem scale on the root pane.
 */
package lorlanex.prescritorLorlanex.construtor;

import norvotor.ui.responsivo.AlraRem;
import norvotor.ui.responsivo.AlraResponsivo;
import norvotor.ui.util.Alerta;
import norvotor.ui.util.Metodos;
import norvotor.ui.util.Texto;

import java.text.Normalizer;
import java.util.List;
import java.util.Locale;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.fxml.FXML;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import lorlanex.core.ValidacaoLorlanex;
import lorlanex.prescritorLorlanex.model.PrescritorLorlanexObj;
import lorlanex.prescritorLorlanex.service.PrescritorLorlanexService;
import lorlanex.ui.LorlanexTaskRunner;

public class PrescritorLorlanexController {

    @FXML private BorderPane raizPrescritor;

    @FXML private TextField txNome;
    @FXML private TextField txNumero;
    @FXML private ComboBox<String> txConselho;
    @FXML private ComboBox<String> txUF;
    @FXML private TextField txFiltro;
    @FXML private Button jButton1;
    @FXML private Button btEditar;
    @FXML private Button btInativar;

    @FXML private TableView<PrescritorLorlanexObj> tabela;
    @FXML private Label nCadastro;
    @FXML private Label lblStatusPrescritor;
    @FXML private ProgressIndicator progressoPrescritor;

    /**
     * Source list, replaced as a whole by setAll after every load or save; the table and the
     * counter read filtrados, which views it through the current filter predicate.
     */
    private final ObservableList<PrescritorLorlanexObj> dados = FXCollections.observableArrayList();
    private final FilteredList<PrescritorLorlanexObj> filtrados = new FilteredList<>(dados);
    private final PrescritorLorlanexService service;
    /**
     * Null means the next save builds a record without an id; otherwise the selected row's id is
     * copied onto the new object.
     */
    private PrescritorLorlanexObj emEdicao;

    /**
     * Assigned only inside the runLater in initialize, so any alert shown before then receives a
     * null owner.
     */
    private Stage stage;
    private Scene cenaEscalaPrescritor;

    /**
     * Kept as a field so the very same listener instance can be removed from a previous scene.
     */
    private final ChangeListener<Number> listenerDimensoesEscalaPrescritor =
            (obs, anterior, atual) -> atualizarEscalaTelaPrincipalPrescritor();

    public PrescritorLorlanexController() {
        this(new PrescritorLorlanexService());
    }

    /**
     * Package-visible so a service can be supplied; the public constructor builds a default
     * service.
     */
    PrescritorLorlanexController(PrescritorLorlanexService service) {
        this.service = service;
    }

    @FXML
    public void initialize() {
        instalarResponsivoComoCadastroProduto();

        iniciarCampos();
        configurarTabela();
        configurarEventos();
        tabela.setItems(filtrados);

        // Scene and window are not attached yet during initialize, so the owner stage is resolved
        // and data loaded on a later UI cycle.
        Platform.runLater(() -> {
            Scene scene = tabela.getScene();
            Window janela = scene == null ? null : scene.getWindow();
            stage = janela instanceof Stage janelaStage ? janelaStage : null;
            carregarDadosIniciais();
        });
    }

    private void instalarResponsivoComoCadastroProduto() {
        if (raizPrescritor == null) {
            return;
        }

        // Follows scene changes so scaling tracks whichever scene hosts the root; the direct call
        // covers a root that already has a scene.
        raizPrescritor.sceneProperty().addListener((obs, anterior, atual) -> conectarCenaEscalaPrescritor(atual));
        conectarCenaEscalaPrescritor(raizPrescritor.getScene());
        AlraResponsivo.instalar(raizPrescritor);
    }

    private void conectarCenaEscalaPrescritor(Scene novaCena) {
        // Identity check stops the same scene from getting duplicate width and height listeners.
        if (cenaEscalaPrescritor == novaCena) {
            return;
        }

        if (cenaEscalaPrescritor != null) {
            cenaEscalaPrescritor.widthProperty().removeListener(listenerDimensoesEscalaPrescritor);
            cenaEscalaPrescritor.heightProperty().removeListener(listenerDimensoesEscalaPrescritor);
        }

        cenaEscalaPrescritor = novaCena;

        if (cenaEscalaPrescritor != null) {
            cenaEscalaPrescritor.widthProperty().addListener(listenerDimensoesEscalaPrescritor);
            cenaEscalaPrescritor.heightProperty().addListener(listenerDimensoesEscalaPrescritor);
            atualizarEscalaTelaPrincipalPrescritor();
            // The size is applied at once, then computed again on a later UI cycle from whatever
            // size the scene has by then.
            Platform.runLater(this::atualizarEscalaTelaPrincipalPrescritor);
        }
    }

    private void atualizarEscalaTelaPrincipalPrescritor() {
        if (raizPrescritor == null || cenaEscalaPrescritor == null) {
            return;
        }

        AlraRem.definirEscalaForcada(raizPrescritor, escalaResponsivaPrescritor(
                cenaEscalaPrescritor.getWidth(),
                cenaEscalaPrescritor.getHeight()));
    }

    static double escalaResponsivaPrescritor(double largura, double altura) {
        return AlraRem.escalaTelaPrincipal(largura, altura);
    }

    private void iniciarCampos() {
        Texto.campoTextoMaiu(txNome);
        Texto.campoTextoMaiu(txNumero);

        txConselho.getItems().setAll("CRM", "CRMV", "CRO", "CRF", "RMS", "COREN");
        txConselho.getSelectionModel().selectFirst();

        // No UF is selected here; the choice is made after loading, from service.carregarUF.
        txUF.getItems().setAll("AC", "AL", "AM", "AP", "BA", "CE", "DF", "ES", "GO", "MA", "MG",
                "MS", "MT", "PA", "PB", "PE", "PI", "PR", "RJ", "RO", "RR", "RS", "RN", "SC",
                "SE", "SP", "TO");

        Metodos.transferenciaFocus(txNome);
        Metodos.transferenciaFocus(txNumero);
        // As the default button, pressing Enter in the form triggers salvar.
        jButton1.setDefaultButton(true);
        exibirOcupado(false, "");
    }

    private void configurarTabela() {
        // Drops any columns from the layout so only these four exist; each PropertyValueFactory
        // reads the row property by name, for example "nome" through getNome or nomeProperty.
        tabela.getColumns().clear();

        TableColumn<PrescritorLorlanexObj, String> nome = new TableColumn<>("Nome");
        nome.setCellValueFactory(new PropertyValueFactory<>("nome"));

        TableColumn<PrescritorLorlanexObj, String> registro = new TableColumn<>("Registro");
        registro.setCellValueFactory(new PropertyValueFactory<>("registro"));

        TableColumn<PrescritorLorlanexObj, String> conselho = new TableColumn<>("Conselho");
        conselho.setCellValueFactory(new PropertyValueFactory<>("conselho"));

        TableColumn<PrescritorLorlanexObj, String> uf = new TableColumn<>("UF");
        uf.setCellValueFactory(new PropertyValueFactory<>("uf"));

        nome.setMinWidth(280);
        registro.setMinWidth(130);
        conselho.setMinWidth(110);
        uf.setMinWidth(70);

        tabela.getColumns().addAll(nome, registro, conselho, uf);
        tabela.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);

        MenuItem editar = new MenuItem("Editar");
        editar.setOnAction(event -> iniciarEdicao());
        MenuItem inativar = new MenuItem("Inativar");
        inativar.setOnAction(event -> inativarSelecionado());
        tabela.setContextMenu(new ContextMenu(editar, inativar));
    }

    private void configurarEventos() {
        jButton1.setOnAction(event -> salvar());
        btEditar.setOnAction(event -> iniciarEdicao());
        btInativar.setOnAction(event -> inativarSelecionado());

        // Edit and Inactivate stay enabled only while a row is selected.
        tabela.getSelectionModel().selectedItemProperty().addListener((obs, anterior, atual) -> {
            btEditar.setDisable(atual == null);
            btInativar.setDisable(atual == null);
        });

        tabela.setOnMouseClicked(event -> {
            if (event.getClickCount() == 2) {
                iniciarEdicao();
            }
        });

        tabela.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.DELETE) {
                inativarSelecionado();
            }
        });

        // Every text change re-filters immediately.
        txFiltro.textProperty().addListener((obs, anterior, atual) -> aplicarFiltro(atual));
    }

    private void carregarDadosIniciais() {
        exibirOcupado(true, "Carregando prescritores...");
        // One job fetches the saved UF and the active list together, packed into DadosIniciais for
        // the success callback.
        LorlanexTaskRunner.executar("lorlanex-carregar-prescritores", () -> new DadosIniciais(
                service.carregarUF(),
                service.listarAtivos()), resultado -> {
            dados.setAll(resultado.prescritores());
            // The loaded UF is selected only if it is one of the listed codes; a null or unknown
            // value falls back to the first, "AC".
            if (resultado.uf() != null && txUF.getItems().contains(resultado.uf())) {
                txUF.getSelectionModel().select(resultado.uf());
            } else {
                txUF.getSelectionModel().selectFirst();
            }
            atualizarContador();
            exibirOcupado(false, "");
        }, erro -> {
            exibirOcupado(false, "Falha ao carregar.");
            Alerta.mostrarAlerta(stage, "Erro ao carregar prescritores:\n"
                    + LorlanexTaskRunner.mensagemSegura(erro));
        });
    }

    private void salvar() {
        PrescritorLorlanexObj obj;
        // Validation failures from textoObrigatorio surface as IllegalArgumentException; the
        // message is shown and the method returns before any busy state or job starts.
        try {
            obj = new PrescritorLorlanexObj();
            if (emEdicao != null) {
                obj.setIdPrescritor(emEdicao.getIdPrescritor());
            }
            // Locale.ROOT keeps upper-casing independent of the user's locale.
            obj.setNome(ValidacaoLorlanex.textoObrigatorio(txNome.getText(), "Nome")
                    .toUpperCase(Locale.ROOT));
            obj.setRegistro(ValidacaoLorlanex.textoObrigatorio(txNumero.getText(), "Registro")
                    .toUpperCase(Locale.ROOT));
            obj.setConselho(ValidacaoLorlanex.textoObrigatorio(txConselho.getValue(), "Conselho")
                    .toUpperCase(Locale.ROOT));
            obj.setUf(ValidacaoLorlanex.textoObrigatorio(txUF.getValue(), "UF")
                    .toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
            return;
        }

        exibirOcupado(true, emEdicao == null
                ? "Adicionando prescritor..."
                : "Salvando alterações...");

        // The job saves and then reloads the active list, so the table reflects the stored state
        // rather than the local object.
        LorlanexTaskRunner.executar("lorlanex-salvar-prescritor", () -> {
            service.salvar(obj);
            return service.listarAtivos();
        }, lista -> {
            dados.setAll(lista);
            // Edit state is cleared only on success; on failure emEdicao and the typed fields
            // remain, so the user can try again.
            limparEdicao();
            atualizarContador();
            exibirOcupado(false, "Dados salvos.");
        }, erro -> {
            exibirOcupado(false, "Falha ao salvar.");
            Alerta.mostrarAlerta(stage, "Erro ao salvar prescritor:\n"
                    + LorlanexTaskRunner.mensagemSegura(erro));
        });
    }

    private void iniciarEdicao() {
        PrescritorLorlanexObj selecionado = tabela.getSelectionModel().getSelectedItem();
        if (selecionado == null) {
            return;
        }

        // Keeps a reference to the selected row; only its id is reused when saving.
        emEdicao = selecionado;
        txNome.setText(selecionado.getNome());
        txNumero.setText(selecionado.getRegistro());
        txConselho.getSelectionModel().select(selecionado.getConselho());
        txUF.getSelectionModel().select(selecionado.getUf());
        jButton1.setText("Salvar alterações");
        txNome.requestFocus();
    }

    private void inativarSelecionado() {
        PrescritorLorlanexObj selecionado = tabela.getSelectionModel().getSelectedItem();
        // Rows without an id cannot be inactivated and are ignored silently.
        if (selecionado == null || selecionado.getIdPrescritor() == null) {
            return;
        }

        if (!Alerta.confirmar(stage, "Deseja inativar o prescritor " + selecionado.getNome() + "?")) {
            return;
        }

        exibirOcupado(true, "Inativando prescritor...");
        LorlanexTaskRunner.executar("lorlanex-inativar-prescritor", () -> {
            service.inativar(selecionado.getIdPrescritor());
            return service.listarAtivos();
        }, lista -> {
            dados.setAll(lista);
            limparEdicao();
            atualizarContador();
            exibirOcupado(false, "Prescritor inativado.");
        }, erro -> {
            exibirOcupado(false, "Falha ao inativar.");
            Alerta.mostrarAlerta(stage, "Erro ao inativar prescritor:\n"
                    + LorlanexTaskRunner.mensagemSegura(erro));
        });
    }

    private void aplicarFiltro(String texto) {
        String procurado = normalizar(texto);
        // A blank query matches every row; otherwise a row matches when the normalized query is a
        // substring of any of the four fields, for example typing "joão" becomes "joao" and
        // matches the name "JOAO SILVA".
        filtrados.setPredicate(item -> procurado.isBlank()
                || normalizar(item.getNome()).contains(procurado)
                || normalizar(item.getRegistro()).contains(procurado)
                || normalizar(item.getConselho()).contains(procurado)
                || normalizar(item.getUf()).contains(procurado));
        // The visible count changes with the predicate, so the counter is refreshed here.
        atualizarContador();
    }

    private String normalizar(String valor) {
        // NFD splits accented letters into base letter plus combining mark, and \p{M} removes the
        // marks, so "Ê" becomes "E" and then "e"; null becomes an empty string.
        return Normalizer.normalize(valor == null ? "" : valor, Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "")
                .toLowerCase(Locale.ROOT)
                .trim();
    }

    private void limparEdicao() {
        emEdicao = null;
        txNome.clear();
        txNumero.clear();
        jButton1.setText("Adicionar");
        // Clearing the selection also disables Edit and Inactivate through the selection listener;
        // Conselho and UF keep their last values.
        tabela.getSelectionModel().clearSelection();
        txNome.requestFocus();
    }

    private void atualizarContador() {
        // Counts filtered rows, not all loaded rows: 1 gives "1 prescritor", 0 or 2 give the
        // plural.
        nCadastro.setText(filtrados.size() + (filtrados.size() == 1 ? " prescritor" : " prescritores"));
    }

    private void exibirOcupado(boolean ocupado, String mensagem) {
        jButton1.setDisable(ocupado);
        tabela.setDisable(ocupado);
        txFiltro.setDisable(ocupado);

        // These nodes are null-checked, so the form still works when the layout does not define
        // them.
        if (progressoPrescritor != null) {
            progressoPrescritor.setVisible(ocupado);
            progressoPrescritor.setManaged(ocupado);
        }
        if (lblStatusPrescritor != null) {
            lblStatusPrescritor.setText(mensagem);
        }

        // Edit and Inactivate are recomputed from both the busy flag and the selection, so ending
        // a job does not enable them without a selected row.
        PrescritorLorlanexObj selecionado = tabela.getSelectionModel().getSelectedItem();
        btEditar.setDisable(ocupado || selecionado == null);
        btInativar.setDisable(ocupado || selecionado == null);
    }

    /**
     * Carries both results of the initial load job to its success callback.
     */
    private record DadosIniciais(String uf, List<PrescritorLorlanexObj> prescritores) {
    }
}
