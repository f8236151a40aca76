/*
 * Drives a JavaFX screen that loads the controlled-stock inventory, diagnoses each item, lets the
 * user filter and correct items, and then either writes a validated ZIP file or transmits it.
 * Loading, file generation and sending each hand a supplier plus a success callback and a failure
 * callback to LorlanexTaskRunner.executar. Every result passes through atualizarInventarioNaTela,
 * which recomputes diagnostics, refills the source list and reapplies the filter. definirOcupado
 * toggles the controls around each task and keeps the export and send buttons disabled while any
 * item is inconsistent. Sending runs in a fixed order: justification check, confirmation, package
 * and hash, reservation, hash recheck, transmission, history save.
 */
package lorlanex.inventarioLorlanex.controller;

import norvotor.ui.responsivo.AlraRem;
import norvotor.ui.responsivo.AlraResponsivo;
import norvotor.ui.util.Alerta;
import norvotor.ui.util.JanelaAuxiliar;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Optional;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.fxml.FXML;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.BorderPane;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.Window;

import relatorio.lotesvalidade.controller.RevisaoLoteValidadeController;
import relatorio.lotesvalidade.model.RelatorioLoteAnaliseObjeto;
import relatorio.lotesvalidade.service.RelatorioLoteAnaliseService;

import lorlanex.cadastroLorlanex.model.FarmaceuticoLorlanexDados;
import lorlanex.cadastroLorlanex.service.CadastroFarmaceuticoService;
import lorlanex.core.DataLorlanex;
import lorlanex.inventarioLorlanex.model.InventarioLorlanexObj;
import lorlanex.inventarioLorlanex.model.InventarioLorlanexResult;
import lorlanex.inventarioLorlanex.service.InventarioLorlanexService;
import lorlanex.inventarioLorlanex.service.InventarioXmlService;
import lorlanex.service.ResultadoOperacaoLorlanex;
import lorlanex.service.TransmissaoLorlanexFacade;
import lorlanex.transmissao.CategoriaFalhaLorlanex;
import lorlanex.transmissao.CredenciaisLorlanex;
import lorlanex.transmissao.DiagnosticoLorlanex;
import lorlanex.transmissao.EstadoTransmissao;
import lorlanex.transmissao.FalhaTecnicaLorlanex;
import lorlanex.transmissao.PacoteLorlanex;
import lorlanex.transmissao.ResultadoTransmissao;
import lorlanex.ui.LorlanexTaskRunner;
import lorlanex.xml.PacoteXmlLorlanex;

public class InventarioLorlanexController {
    /**
     * Fields filled by FXMLLoader from matching fx:id values. raizInventario is checked for null
     * before the responsive setup uses it.
     */
    @FXML private BorderPane raizInventario;
    @FXML private TableView<InventarioLorlanexObj> tabela;
    @FXML private Button jButton1;
    @FXML private Button btEnviarInv;
    @FXML private Button btCorrigirDivergencia;
    @FXML private Label nCadastro;
    @FXML private DatePicker dpDataReferencia;
    @FXML private TextField txFiltro;
    @FXML private ComboBox<String> cbTipo;
    @FXML private ComboBox<String> cbSituacao;
    @FXML private ProgressIndicator progressoInventario;
    @FXML private Label lblResumo;

    /**
     * Source list that holds the last loaded inventory. It is replaced wholesale by
     * atualizarInventarioNaTela and never edited row by row.
     */
    private final ObservableList<InventarioLorlanexObj> itens =
            FXCollections.observableArrayList();
    /**
     * The view the table actually shows. aplicarFiltros swaps its predicate, and any change to
     * itens is reflected here automatically.
     */
    private final FilteredList<InventarioLorlanexObj> filtrados =
            new FilteredList<>(itens);
    private final InventarioLorlanexService service;
    private final InventarioXmlService xmlService;
    private final RelatorioLoteAnaliseService loteAnaliseService =
            new RelatorioLoteAnaliseService();
    private final TransmissaoLorlanexFacade transmissao;
    private final CadastroFarmaceuticoService credenciaisService;
    /**
     * Last inventory shown on screen, or null before the first load. validarInventario and
     * definirOcupado treat null as "nothing to export or send".
     */
    private InventarioLorlanexResult inventarioAtual;
    private Stage stage;
    /**
     * True while a task runs. atualizarBotaoCorrecaoDivergencia reads it so the correction button
     * stays disabled during work.
     */
    private boolean ocupado;
    /**
     * Scene whose size listeners are currently attached. It is kept so the same listener can be
     * detached when the root moves to another scene.
     */
    private Scene cenaEscalaInventario;
    /**
     * Held in a field so the exact same instance can be passed to removeListener; a fresh lambda
     * would not match and would leave the old scene listening.
     */
    private final ChangeListener<Number> listenerDimensoesEscalaInventario =
            (obs, anterior, atual) -> atualizarEscalaTelaPrincipalInventario();

    /**
     * No-argument constructor used by FXMLLoader, which creates controllers this way by default.
     * It builds the real services.
     */
    public InventarioLorlanexController() {
        this(new InventarioLorlanexService(), new InventarioXmlService(),
                new TransmissaoLorlanexFacade(), new CadastroFarmaceuticoService());
    }

    /**
     * Lets callers inject the three services while still creating the default credentials service.
     */
    InventarioLorlanexController(
            InventarioLorlanexService service, InventarioXmlService xmlService,
            TransmissaoLorlanexFacade transmissao) {
        this(service, xmlService, transmissao, new CadastroFarmaceuticoService());
    }

    InventarioLorlanexController(
            InventarioLorlanexService service, InventarioXmlService xmlService,
            TransmissaoLorlanexFacade transmissao,
            CadastroFarmaceuticoService credenciaisService) {
        this.service = service; this.xmlService = xmlService;
        this.transmissao = transmissao;
        this.credenciaisService = credenciaisService;
    }

    /**
     * Wiring order matters: the columns and combo values must exist before listeners fire, and the
     * table is bound to the filtered view only after that.
     */
    @FXML
    public void initialize() {
        instalarResponsivoComoCadastroProduto();
        inicializarTabela();
        inicializarFiltros();
        iniciarEventos();
        tabela.setItems(filtrados);
        // Deferred because the table is normally not yet attached to a scene or window while
        // initialize runs. The stage stays null if the window is not a Stage, and obterStage
        // retries later. The first load starts only after this point.
        Platform.runLater(() -> {
            Scene scene = tabela.getScene();
            Window janela = scene == null ? null : scene.getWindow();
            stage = janela instanceof Stage janelaStage ? janelaStage : null;
            carregar();
        });
    }

    private void instalarResponsivoComoCadastroProduto() {
        if (raizInventario == null) return;
        // Follows later scene changes too, so scale tracking moves with the root if it is placed
        // in another scene.
        raizInventario.sceneProperty().addListener((obs, anterior, atual) ->
                conectarCenaEscalaInventario(atual));
        conectarCenaEscalaInventario(raizInventario.getScene());
        AlraResponsivo.instalar(raizInventario);
    }

    // Acompanha as dimensões da cena atual para recalcular a escala da tela.
    private void conectarCenaEscalaInventario(Scene novaCena) {
        // Returns early for the same scene so the listeners are not added twice. Each duplicate
        // would trigger one more rescale per resize.
        if (cenaEscalaInventario == novaCena) return;
        if (cenaEscalaInventario != null) {
            cenaEscalaInventario.widthProperty()
                    .removeListener(listenerDimensoesEscalaInventario);
            cenaEscalaInventario.heightProperty()
                    .removeListener(listenerDimensoesEscalaInventario);
        }
        cenaEscalaInventario = novaCena;
        if (cenaEscalaInventario != null) {
            cenaEscalaInventario.widthProperty()
                    .addListener(listenerDimensoesEscalaInventario);
            cenaEscalaInventario.heightProperty()
                    .addListener(listenerDimensoesEscalaInventario);
            // Applies the scale now and again on a later pulse, when the scene may have its final
            // size after layout.
            atualizarEscalaTelaPrincipalInventario();
            Platform.runLater(this::atualizarEscalaTelaPrincipalInventario);
        }
    }

    private void atualizarEscalaTelaPrincipalInventario() {
        // Does nothing until both the root and a scene exist. The forced scale is derived from the
        // scene's current width and height.
        if (raizInventario != null && cenaEscalaInventario != null) {
            AlraRem.definirEscalaForcada(raizInventario,
                    escalaResponsivaInventario(cenaEscalaInventario.getWidth(),
                            cenaEscalaInventario.getHeight()));
        }
    }

    /**
     * Static and package-visible so the scale rule can be called without a controller or scene. It
     * only delegates to AlraRem.escalaTelaPrincipal.
     */
    static double escalaResponsivaInventario(double largura, double altura) {
        return AlraRem.escalaTelaPrincipal(largura, altura);
    }

    private void inicializarFiltros() {
        // The reference date is always today and the picker stays disabled. dataReferenciaAtual
        // re-syncs it before each use in case the day has changed.
        dpDataReferencia.setValue(DataLorlanex.hoje());
        dpDataReferencia.setDisable(true);
        cbTipo.getItems().setAll("Todos", "Medicamento", "Insumo");
        cbTipo.getSelectionModel().selectFirst();
        cbSituacao.getItems().setAll(
                "Todos", "Consistentes", "Com inconsistência");
        cbSituacao.getSelectionModel().selectFirst();
        // Hidden and unmanaged, so the indicator takes no layout space until definirOcupado shows
        // it.
        progressoInventario.setVisible(false);
        progressoInventario.setManaged(false);
    }

    private void iniciarEventos() {
        btEnviarInv.setOnAction(event -> enviar());
        jButton1.setOnAction(event -> gerarArquivo());
        // Each of these listeners rebuilds the whole predicate from the current text and combo
        // values.
        txFiltro.textProperty().addListener((obs, anterior, atual) ->
                aplicarFiltros());
        cbTipo.valueProperty().addListener((obs, anterior, atual) ->
                aplicarFiltros());
        cbSituacao.valueProperty().addListener((obs, anterior, atual) ->
                aplicarFiltros());
        tabela.getSelectionModel().selectedItemProperty().addListener(
                (obs, anterior, atual) -> atualizarBotaoCorrecaoDivergencia());
        btCorrigirDivergencia.setOnAction(event -> abrirCorrecaoDivergencia());
        // A double click opens the correction window only for an inconsistent selected row. A
        // double click on a consistent row does nothing.
        tabela.setOnMouseClicked(event -> {
            if (event.getButton() == MouseButton.PRIMARY
                    && event.getClickCount() == 2
                    && itemInconsistente(tabela.getSelectionModel()
                    .getSelectedItem())) {
                abrirCorrecaoDivergencia();
            }
        });
    }

    private void inicializarTabela() {
        // Drops any columns declared in the FXML so only the columns built below are shown, in
        // this order.
        tabela.getColumns().clear();
        TableColumn<InventarioLorlanexObj, BigDecimal> quantidade =
                coluna("Quant.", "quantidade", 90);
        TableColumn<InventarioLorlanexObj, String> unidade =
                coluna("Unid. com.", "unidadeComercial", 100);
        TableColumn<InventarioLorlanexObj, String> lote =
                coluna("Lote", "lote", 130);
        TableColumn<InventarioLorlanexObj, String> barras =
                coluna("Código de barras", "codigoBarras", 150);
        TableColumn<InventarioLorlanexObj, String> registro =
                coluna("Registro MS / DCB", "codigoProduto", 160);
        TableColumn<InventarioLorlanexObj, String> fornecedor =
                coluna("CNPJ fornecedor", "cnpjFornecedor", 150);
        TableColumn<InventarioLorlanexObj, String> produto =
                coluna("Produto", "produto", 300);
        TableColumn<InventarioLorlanexObj, String> diagnostico =
                coluna("Diagnóstico", "diagnostico", 300);
        TableColumn<InventarioLorlanexObj, String> tipo =
                coluna("Tipo", "tipo", 120);
        TableColumn<InventarioLorlanexObj, String> classe = coluna(
                "Classe terapêutica", "classeTerapeutica", 210);
        tabela.getColumns().addAll(quantidade, unidade, lote, barras, registro,
                fornecedor, produto, diagnostico, tipo, classe);
        // Renders quantities without trailing zeros and never in exponent form: 10.500 becomes
        // "10.5", and 100.00 becomes 1E+2 after stripping, which toPlainString prints as "100".
        quantidade.setCellFactory(coluna -> new TableCell<>() {
            @Override
            protected void updateItem(BigDecimal valor, boolean vazio) {
                super.updateItem(valor, vazio);
                setText(vazio || valor == null
                        ? null : valor.stripTrailingZeros().toPlainString());
            }
        });
        unidade.setCellFactory(coluna -> new TableCell<>() {
            @Override
            protected void updateItem(String valor, boolean vazio) {
                super.updateItem(valor, vazio);
                // The unit text depends on the item type, so the row's item is read here.
                // getTableRow can be null while the cell is not attached to a row.
                InventarioLorlanexObj item = getTableRow() == null
                        ? null : getTableRow().getItem();
                setText(vazio ? null : unidadeComercialVisual(item, valor));
            }
        });
        // Rows are reused for different items, so the inconsistency style is removed first.
        // Without that, a recycled row would keep the highlight after showing a consistent item.
        tabela.setRowFactory(tv -> new TableRow<>() {
            @Override
            protected void updateItem(
                    InventarioLorlanexObj item, boolean vazio) {
                super.updateItem(item, vazio);
                getStyleClass().remove("lorlanex-linha-inconsistente");
                if (!vazio && itemInconsistente(item)) {
                    getStyleClass().add("lorlanex-linha-inconsistente");
                }
            }
        });
        // Columns keep their own widths and the table scrolls horizontally instead of squeezing
        // them.
        tabela.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
        tabela.setPlaceholder(new Label("Nenhum item controlado encontrado."));
    }

    /**
     * Only medicamento items are rewritten, and the type check ignores case. For example, "
     * frascos " trims and uppercases to FRASCOS and shows "FR", "UN" shows "CX", and a null unit
     * becomes "" and also shows "CX". Any other type returns the unit unchanged, including null.
     */
    static String unidadeComercialVisual(InventarioLorlanexObj item, String unidade) {
        if (item == null
                || !"Medicamento".equalsIgnoreCase(item.getTipo())) {
            return unidade;
        }
        // Medicamentos são exibidos como FR quando em frascos e CX nos demais casos.
        String normalizada = unidade == null
                ? "" : unidade.trim().toUpperCase(Locale.ROOT);
        return switch (normalizada) {
            case "FR", "FRASCO", "FRASCOS" -> "FR";
            default -> "CX";
        };
    }

    /**
     * The value type T is inferred from the variable the result is assigned to.
     * PropertyValueFactory looks the value up by property name, so "unidadeComercial" reads
     * getUnidadeComercial or a unidadeComercialProperty on the item. Minimum and preferred width
     * are set to the same value.
     */
    private <T> TableColumn<InventarioLorlanexObj, T> coluna(
            String titulo, String propriedade, double largura) {
        TableColumn<InventarioLorlanexObj, T> coluna =
                new TableColumn<>(titulo);
        coluna.setCellValueFactory(
                new PropertyValueFactory<>(
                        propriedade));
        coluna.setMinWidth(largura);
        coluna.setPrefWidth(largura);
        return coluna;
    }

    private void carregar() {
        // The screen is locked before the task starts and unlocked in both callbacks. A load whose
        // result has an error message still fills the table, and that message is then also shown
        // as an alert.
        definirOcupado(true, "Carregando inventário...");
        LorlanexTaskRunner.executar("lorlanex-carregar-inventario",
                service::carregar, resultado -> {
                    atualizarInventarioNaTela(resultado);
                    definirOcupado(false, resumo(resultado));
                    if (resultado.getErroMensagem() != null
                            && !resultado.getErroMensagem().isBlank()) {
                        Alerta.mostrarAlerta(stage,
                                resultado.getErroMensagem());
                    }
                }, erro -> {
                    // An exception from service.carregar leaves the previous inventory on screen
                    // and only reports the failure.
                    definirOcupado(false, "Falha ao carregar o inventário.");
                    Alerta.mostrarAlerta(stage,
                            LorlanexTaskRunner.mensagemSegura(erro));
                });
    }

    private void gerarArquivo() {
        // Stops with an alert if nothing is loaded. It also re-syncs the reference date to today.
        if (!validarInventario()) {
            return;
        }
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Salvar arquivo de inventário LORLANEX");
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(
                "Arquivo ZIP (*.zip)", "*.zip"));
        // The suggested name embeds the picker's date text. The chooser starts in the Desktop
        // folder under the user's home when that folder exists, otherwise in the home folder
        // itself.
        chooser.setInitialFileName("inventario-lorlanex-"
                + dpDataReferencia.getValue() + ".zip");
        File desktop = new File(
                System.getProperty("user.home"), "Desktop");
        chooser.setInitialDirectory(desktop.isDirectory()
                ? desktop : new File(System.getProperty("user.home")));
        File selecionado = chooser.showSaveDialog(stage);
        if (selecionado == null) {
            return;
        }
        // Appends .zip when the chosen name lacks it, and the date is fixed before the task
        // starts.
        Path destino = garantirZip(selecionado.toPath());
        LocalDate dataReferencia = dataReferenciaAtual();
        definirOcupado(true, "Gerando arquivo validado...");
        // Reloads the inventory inside the task instead of using the table contents, so the file
        // reflects stock at generation time. The reloaded data then replaces what the screen
        // shows.
        LorlanexTaskRunner.executar("lorlanex-gerar-inventario", () -> {
            InventarioLorlanexResult atualizado = service.carregar();
            String xml = xmlService.gerar(atualizado, dataReferencia);
            Path arquivo = PacoteXmlLorlanex.gravarZip(destino, xml);
            return new ArquivoGerado(arquivo, atualizado);
        }, gerado -> {
            atualizarInventarioNaTela(gerado.inventario());
            definirOcupado(false, resumo(inventarioAtual));
            Alerta.mostrarInfo(stage,
                    "Arquivo criado com sucesso:\n" + gerado.arquivo());
        }, erro -> {
            definirOcupado(false, "Falha ao gerar o arquivo.");
            Alerta.mostrarAlerta(stage,
                    "Erro ao gerar inventário:\n"
                            + LorlanexTaskRunner.mensagemSegura(erro));
        });
    }

    private void enviar() {
        if (!validarInventario()) {
            return;
        }
        // Only asks the service whether a restart justification is needed. Controls are released
        // before any dialog opens, so the dialogs in continuarEnvio are not shown over a locked
        // screen.
        definirOcupado(true,
                "Verificando o ciclo de escrituração LORLANEX...");
        LorlanexTaskRunner.executar("lorlanex-verificar-ciclo-inventario",
                service::exigeJustificativaReinicio, exigeJustificativa -> {
                    definirOcupado(false, resumo(inventarioAtual));
                    continuarEnvio(exigeJustificativa);
                }, erro -> {
                    definirOcupado(false, resumo(inventarioAtual));
                    Alerta.mostrarAlerta(stage,
                            "Não foi possível verificar o ciclo LORLANEX:\n"
                                    + LorlanexTaskRunner.mensagemSegura(erro));
                });
    }

    private void continuarEnvio(boolean exigeJustificativa) {
        // Returns "" when no justification is required and null when the user cancels or gives an
        // invalid length; only null aborts the send.
        String justificativaReinicio =
                solicitarJustificativaReinicio(exigeJustificativa);
        if (justificativaReinicio == null) return;
        if (!Alerta.confirmar(stage,
                "Deseja validar e enviar este inventário para a Anvisa?"
                        + "\n\nAo reservar o envio, o estoque de produtos controlados "
                        + "fica fechado para novas movimentações até o fim do dia.")) {
            return;
        }
        // The credentials argument is evaluated inside the supplier, so loading them runs as part
        // of the task and any failure reaches the error callback.
        LocalDate dataReferencia = dataReferenciaAtual();
        definirOcupado(true, "Preparando e enviando uma única vez...");
        LorlanexTaskRunner.executar("lorlanex-enviar-inventario",
                () -> enviarEmSegundoPlano(
                        dataReferencia,
                        credenciaisService.carregarCredenciaisPadrao(),
                        justificativaReinicio), envio -> {
                    atualizarInventarioNaTela(envio.inventario());
                    definirOcupado(false, resumo(inventarioAtual));
                    exibirResultado(envio);
                }, erro -> {
                    definirOcupado(false, resumo(inventarioAtual));
                    exibirFalhaEnvio(erro);
                });
    }

    /**
     * Runs the send pipeline and returns the remote result, any history-save failure message and
     * the inventory loaded after reservation. Local failures before transmission are wrapped by
     * falhaLocal, and once a reservation exists every later failure first updates that
     * reservation.
     */
    private EnvioConcluido enviarEmSegundoPlano(LocalDate dataReferencia,
                                                CredenciaisLorlanex credenciais,
                                                String justificativaReinicio) throws Exception {
        DiagnosticoLorlanex.etapa("inventario", "validacao-local", "");
        InventarioLorlanexResult atualizado;
        String xml;
        try {
            atualizado = service.carregar();
            xml = xmlService.gerar(atualizado, dataReferencia,
                    credenciais.cpfTransmissor());
        } catch (Exception falhaPreparacao) {
            credenciais.close();
            throw falhaLocal("validacao-e-geracao-do-xml", "",
                    falhaPreparacao);
        }
        FarmaceuticoLorlanexDados transmissor = credenciais.responsavelTecnico();
        DiagnosticoLorlanex.etapa("inventario", "xml-validado", "");
        // From here on both the credentials and the temporary package are closed on every exit
        // path, normal or exceptional, in reverse order: package first, then credentials.
        try (credenciais; PacoteXmlLorlanex pacote =
                     PacoteXmlLorlanex.temporario(xml)) {
            String payloadHash;
            try {
                // The identification hash is computed over the zipped bytes together with the
                // CNPJ. The same calculation is repeated after the reservation, and the two
                // results are compared.
                payloadHash = new PacoteLorlanex(
                        Files.readAllBytes(pacote.arquivoZip()),
                        atualizado.getCnpj()).hashIdentificacao();
            } catch (Exception falhaPacote) {
                throw falhaLocal("compactacao-e-hash", "", falhaPacote);
            }
            DiagnosticoLorlanex.etapa("inventario", "pacote-pronto",
                    payloadHash);
            // A false result means the service refused to reserve this hash. The exception thrown
            // here is not wrapped, and no reservation update is attempted because this attempt
            // holds none.
            if (!service.reservarEnvio(payloadHash, dataReferencia,
                    transmissor, justificativaReinicio)) {
                throw new IllegalStateException("Este mesmo inventário já possui "
                        + "uma tentativa registrada. Consulte o Histórico LORLANEX "
                        + "antes de qualquer novo envio.");
            }
            DiagnosticoLorlanex.etapa("inventario", "reserva-gravada",
                    payloadHash);
            InventarioLorlanexResult fechado;
            try {
                // Regera o pacote após a reserva para confirmar que o estoque não mudou.
                fechado = service.carregar();
                // Builds a second temporary package from a fresh load. Equal hashes mean the stock
                // did not change between the first build and the reservation; any difference
                // aborts before transmission.
                try (PacoteXmlLorlanex conferencia = PacoteXmlLorlanex.temporario(
                        xmlService.gerar(fechado, dataReferencia,
                                credenciais.cpfTransmissor()))) {
                    String hashConferencia = new PacoteLorlanex(
                            Files.readAllBytes(conferencia.arquivoZip()),
                            fechado.getCnpj()).hashIdentificacao();
                    if (!payloadHash.equals(hashConferencia)) {
                        throw new IllegalStateException(
                                "O estoque controlado mudou durante o "
                                        + "fechamento do inventário. A tentativa foi "
                                        + "cancelada antes do envio; atualize e gere "
                                        + "novamente.");
                    }
                }
            } catch (Exception falhaAntesDoPost) {
                // Any failure in this recheck, including a hash mismatch, first releases or marks
                // the reservation and then turns into a local failure that carries the hash.
                atualizarReservaAposFalha(payloadHash, falhaAntesDoPost);
                throw falhaLocal("conferencia-final", payloadHash,
                        falhaAntesDoPost);
            }
            ResultadoOperacaoLorlanex resultado;
            try {
                DiagnosticoLorlanex.etapa("inventario", "iniciando-soap",
                        payloadHash);
                // The package built before the reservation is the one sent, which the recheck has
                // just shown to be identical to current stock.
                resultado = transmissao.enviar(pacote.arquivoZip(),
                        atualizado.getCnpj(), credenciais);
            } catch (Exception falhaEnvio) {
                // Transmission failures are rethrown as they are, not wrapped by falhaLocal,
                // because by this point the request may already have reached the remote side.
                atualizarReservaAposFalha(payloadHash, falhaEnvio);
                throw falhaEnvio;
            }
            DiagnosticoLorlanex.etapa("inventario", "resposta-interpretada",
                    payloadHash);
            // A history-save failure must not hide a transmission that happened. Its message is
            // kept and shown by exibirResultado instead of being thrown, and an empty string means
            // the save succeeded.
            String falhaHistorico = "";
            try {
                service.salvarHistorico(resultado, dataReferencia, transmissor);
            } catch (Exception e) {
                falhaHistorico = LorlanexTaskRunner.mensagemSegura(e);
            }
            return new EnvioConcluido(resultado, falhaHistorico, fechado);
        }
    }

    /**
     * Logs the failed step and builds a technical failure whose message says nothing was sent. The
     * hash sentence is added only when the hash is non-blank, so for the compression step, which
     * passes "", the message has no hash part.
     */
    private FalhaTecnicaLorlanex falhaLocal(
            String etapa, String payloadHash, Exception causa) {
        DiagnosticoLorlanex.falha("inventario", etapa, payloadHash, false, causa);
        String hash = payloadHash == null || payloadHash.isBlank()
                ? ""
                : " Hash do pacote: " + payloadHash + ".";
        return new FalhaTecnicaLorlanex(CategoriaFalhaLorlanex.REQUISICAO_INVALIDA,
                "Falha local na etapa " + etapa
                        + ". Nada foi enviado à Anvisa." + hash
                        + " Detalhe técnico: "
                        + DiagnosticoLorlanex.detalheTecnico(causa),
                false, causa);
    }

    /**
     * The answer is trimmed and must be 10 to 500 characters inclusive. For example, nine
     * characters after trimming shows an alert and returns null, exactly like closing the dialog.
     */
    private String solicitarJustificativaReinicio(boolean exigeJustificativa) {
        if (!exigeJustificativa) return "";
        TextInputDialog dialogo = new TextInputDialog();
        dialogo.initOwner(stage);
        dialogo.setTitle("Reinício do ciclo LORLANEX");
        dialogo.setHeaderText("Já existe inventário ou movimentação aceita no histórico local.");
        dialogo.setContentText("Informe o protocolo e a justificativa da finalização feita no portal da Anvisa:");
        JanelaAuxiliar.prepararDialogoComEscalaDaOrigem(dialogo, stage);
        Optional<String> resposta = dialogo.showAndWait();
        if (resposta.isEmpty()) return null;
        String justificativa = resposta.get().trim();
        if (justificativa.length() < 10 || justificativa.length() > 500) {
            Alerta.mostrarAlerta(stage, "A justificativa do reinício deve conter entre 10 e 500 caracteres.");
            return null;
        }
        return justificativa;
    }

    /**
     * When the root cause says the send may have been received, the reservation is marked
     * indeterminate with a note that includes the technical detail; otherwise it is cancelled. A
     * failure while doing either is attached as suppressed to the original exception, so the
     * original still propagates.
     */
    private void atualizarReservaAposFalha(String payloadHash, Exception falhaEnvio) {
        try {
            Throwable causa = LorlanexTaskRunner.causaRaiz(falhaEnvio);
            if (causa instanceof FalhaTecnicaLorlanex falha
                    && falha.envioPossivelmenteRecebido()) {
                service.marcarReservaIndeterminada(payloadHash,
                        "Falha amb" + "\u00ED" + "gua ap" + "\u00F3"
                                + "s o in" + "\u00ED"
                                + "cio da transmiss" + "\u00E3"
                                + "o. N" + "\u00E3"
                                + "o reenviar automaticamente. Detalhe t" + "\u00E9"
                                + "cnico: "
                                + DiagnosticoLorlanex.detalheParaHistorico(falhaEnvio));
            } else {
                service.cancelarReserva(payloadHash);
            }
        } catch (Exception falhaHistorico) {
            falhaEnvio.addSuppressed(falhaHistorico);
        }
    }

    private void exibirResultado(EnvioConcluido envio) {
        ResultadoTransmissao resultado = envio.operacao().resultado();
        // Appended to whichever message is shown below whenever the history save failed, telling
        // the user not to resend.
        String complemento = envio.falhaHistorico().isBlank()
                ? "" : "\n\nA transmissão ocorreu, mas o histórico local não foi salvo. "
                + "NÃO reenvie; reconcilie pelo portal da Anvisa. Detalhe: "
                + envio.falhaHistorico();
        // RECEBIDO and PROCESSANDO are reported as received but not yet accepted. ACEITO is
        // reported as accepted, RECUSADO as refused, and any other state as undetermined, with a
        // warning not to resend.
        if (resultado.estado() == EstadoTransmissao.RECEBIDO
                || resultado.estado() == EstadoTransmissao.PROCESSANDO) {
            Alerta.mostrarInfo(stage,
                    "Arquivo recebido pela Anvisa. Isso ainda não significa aceite.\n"
                            + resultado.mensagem() + complemento);
        } else if (resultado.estado() == EstadoTransmissao.ACEITO) {
            Alerta.mostrarInfo(stage,
                    "Inventário aceito pela Anvisa.\n" + resultado.mensagem()
                            + complemento);
        } else if (resultado.estado() == EstadoTransmissao.RECUSADO) {
            Alerta.mostrarAlerta(stage,
                    "Inventário recusado pela Anvisa:\n" + resultado.mensagem()
                            + complemento);
        } else {
            Alerta.mostrarAlerta(stage,
                    "A resposta da Anvisa foi indeterminada. Não reenvie "
                            + "automaticamente; consulte o histórico antes de tentar "
                            + "novamente.\n" + resultado.mensagem() + complemento);
        }
    }

    private void exibirFalhaEnvio(Throwable erro) {
        // Unwraps to the root cause before choosing a message, so a technical failure wrapped by
        // the task runner is still recognized.
        Throwable causa = LorlanexTaskRunner.causaRaiz(erro);
        // A possibly received failure adds a warning not to resend. Other technical failures
        // already carry a user-facing message, and anything else gets a generic prefix.
        if (causa instanceof FalhaTecnicaLorlanex falha
                && falha.envioPossivelmenteRecebido()) {
            Alerta.mostrarAlerta(stage, falha.getMessage()
                    + "\nO recebimento é incerto. Não reenvie antes de conferir o portal/histórico.");
        } else if (causa instanceof FalhaTecnicaLorlanex falhaTecnica) {
            Alerta.mostrarAlerta(stage, falhaTecnica.getMessage());
        } else {
            Alerta.mostrarAlerta(stage, "Falha ao enviar inventário:\n"
                    + LorlanexTaskRunner.mensagemSegura(causa));
        }
    }

    private boolean validarInventario() {
        try {
            if (inventarioAtual == null) {
                throw new IllegalArgumentException(
                        "Carregue o inventário antes de continuar.");
            }
            // Called only for its side effect of forcing the picker back to today; it does not
            // throw here.
            dataReferenciaAtual();
            return true;
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage,
                    LorlanexTaskRunner.mensagemSegura(e));
            return false;
        }
    }

    private void aplicarFiltros() {
        // The search text is lowercased with Locale.ROOT and trimmed once, outside the predicate.
        // A blank text matches every row.
        String texto = txFiltro.getText() == null ? ""
                : txFiltro.getText().toLowerCase(Locale.ROOT).trim();
        String tipo = cbTipo.getValue();
        String situacao = cbSituacao.getValue();
        filtrados.setPredicate(item -> {
            // A row passes when the text is a substring of any of the five fields; a null field
            // never matches.
            boolean textoOk = texto.isBlank()
                    || contem(item.getProduto(), texto)
                    || contem(item.getLote(), texto)
                    || contem(item.getCodigoProduto(), texto)
                    || contem(item.getCodigoBarras(), texto)
                    || contem(item.getCnpjFornecedor(), texto);
            boolean tipoOk = tipo == null || "Todos".equals(tipo)
                    || tipo.equalsIgnoreCase(item.getTipo());
            boolean inconsistente = itemInconsistente(item);
            boolean situacaoOk = situacao == null || "Todos".equals(situacao)
                    || ("Consistentes".equals(situacao) && !inconsistente)
                    || ("Com inconsistência".equals(situacao) && inconsistente);
            return textoOk && tipoOk && situacaoOk;
        });
        // Shows visible over total; for example, 3 of 12 rows matching shows "3 de 12 itens".
        nCadastro.setText(filtrados.size() + " de " + itens.size() + " itens");
        // The selected row may have just been filtered out, so the correction button state is
        // recomputed.
        atualizarBotaoCorrecaoDivergencia();
    }

    private boolean consistente(InventarioLorlanexObj item) {
        return !itemInconsistente(item);
    }

    /**
     * An item counts as inconsistent when it has a non-blank diagnostic or when validarItem throws
     * any RuntimeException. A null item counts as consistent, which keeps the correction button
     * disabled when nothing is selected.
     */
    private boolean itemInconsistente(InventarioLorlanexObj item) {
        if (item == null) return false;
        if (item.getDiagnostico() != null
                && !item.getDiagnostico().isBlank()) {
            return true;
        }
        try {
            xmlService.validarItem(item);
            return false;
        } catch (RuntimeException e) {
            return true;
        }
    }

    private boolean contem(String valor, String texto) {
        return valor != null
                && valor.toLowerCase(Locale.ROOT).contains(texto);
    }

    private String resumo(InventarioLorlanexResult resultado) {
        if (resultado == null) return "";
        // Counts inconsistent rows across the whole inventory, not just the filtered view. A
        // non-blank error message replaces the summary entirely; otherwise 40 lines with 2
        // problems read "40 itens; 2 inconsistência(s).".
        long inconsistentes = resultado.getLista().stream()
                .filter(item -> !consistente(item)).count();
        if (resultado.getErroMensagem() != null
                && !resultado.getErroMensagem().isBlank()) {
            return resultado.getErroMensagem();
        }
        return resultado.getQuantidadeLinhas() + " itens; "
                + inconsistentes + " inconsistência(s).";
    }

    private void definirOcupado(boolean valor, String mensagem) {
        // Stores the busy flag that the correction button reads.
        ocupado = valor;
        progressoInventario.setVisible(valor);
        progressoInventario.setManaged(valor);
        tabela.setDisable(valor);
        // The export button is disabled while busy, with no inventory, with an empty list or with
        // any inconsistent item. The send button adds one more condition, a non-blank load error
        // message.
        boolean possuiInconsistencia = inventarioAtual != null
                && itens.stream().anyMatch(this::itemInconsistente);
        jButton1.setDisable(valor || inventarioAtual == null
                || itens.isEmpty() || possuiInconsistencia);
        // The error-message check runs only when inventarioAtual is non-null, because the earlier
        // null test short-circuits the expression.
        btEnviarInv.setDisable(valor || inventarioAtual == null
                || itens.isEmpty() || possuiInconsistencia
                || (inventarioAtual.getErroMensagem() != null
                && !inventarioAtual.getErroMensagem().isBlank()));
        txFiltro.setDisable(valor);
        cbTipo.setDisable(valor);
        cbSituacao.setDisable(valor);
        // The date picker stays disabled in every state, busy or not.
        dpDataReferencia.setDisable(true);
        lblResumo.setText(mensagem == null ? "" : mensagem);
        atualizarBotaoCorrecaoDivergencia();
    }

    /**
     * Always returns today from DataLorlanex and rewrites the picker only when it shows another
     * day, so a screen left open past midnight uses the new date.
     */
    private LocalDate dataReferenciaAtual() {
        LocalDate hoje = DataLorlanex.hoje();
        if (!hoje.equals(dpDataReferencia.getValue())) {
            dpDataReferencia.setValue(hoje);
        }
        return hoje;
    }

    private void atualizarInventarioNaTela(InventarioLorlanexResult resultado) {
        // The diagnostics are recomputed before the list is refilled, so the row styles and the
        // filter already see the new values.
        inventarioAtual = resultado;
        resultado.getLista().forEach(this::atualizarDiagnostico);
        itens.setAll(resultado.getLista());
        aplicarFiltros();
    }

    private void atualizarDiagnostico(InventarioLorlanexObj item) {
        // Collects lot-analysis details and the validation message. The LinkedHashSet keeps their
        // order and drops an exact duplicate: details "A" and validation "B" give "A; B", while
        // "A" twice gives "A". With no problems the diagnostic becomes "".
        LinkedHashSet<String> problemas = new LinkedHashSet<>();
        RelatorioLoteAnaliseObjeto analise = paraAnaliseLote(item);
        // Analysis runs against today's date and writes its result into the analysis object's
        // details.
        loteAnaliseService.diagnosticar(analise, DataLorlanex.hoje());
        if (analise.getDetalhes() != null
                && !analise.getDetalhes().isBlank()) {
            problemas.add(analise.getDetalhes());
        }
        try {
            xmlService.validarItem(item);
        } catch (RuntimeException e) {
            if (e.getMessage() != null && !e.getMessage().isBlank()) {
                problemas.add(e.getMessage());
            }
        }
        item.setDiagnostico(String.join("; ", problemas));
    }

    private void atualizarBotaoCorrecaoDivergencia() {
        // Guards against the button being absent from the FXML.
        if (btCorrigirDivergencia == null) return;
        InventarioLorlanexObj selecionado =
                tabela.getSelectionModel().getSelectedItem();
        btCorrigirDivergencia.setDisable(ocupado
                || !itemInconsistente(selecionado));
    }

    private void abrirCorrecaoDivergencia() {
        InventarioLorlanexObj selecionado =
                tabela.getSelectionModel().getSelectedItem();
        // Checked again here because this method is also reached from the button handler.
        if (!itemInconsistente(selecionado)) {
            Alerta.mostrarAlerta(obterStage(),
                    "Selecione um produto marcado com divergência.");
            return;
        }
        try {
            JanelaAuxiliar janela = new JanelaAuxiliar(obterStage());
            // Opens the lot revision view for the selected item and passes carregar as the second
            // argument of setItem. A failure while opening is reported instead of propagating.
            janela.showComEscalaDaOrigem(
                    "Revisar inconsistência de lote",
                    "/fxml/relatorio/lotesvalidade/revisao.fxml",
                    (RevisaoLoteValidadeController controller) ->
                            controller.setItem(paraAnaliseLote(selecionado),
                                    this::carregar));
        } catch (Exception e) {
            Alerta.mostrarAlerta(obterStage(),
                    "Não foi possível abrir a revisão de lote.\n"
                            + LorlanexTaskRunner.mensagemSegura(e));
        }
    }

    /**
     * Resolves the stage lazily when the deferred lookup in initialize found none. It can still
     * return null if the window is not a Stage.
     */
    private Stage obterStage() {
        if (stage == null && tabela.getScene() != null
                && tabela.getScene().getWindow() instanceof Stage janela) {
            stage = janela;
        }
        return stage;
    }

    /**
     * Copies inventory fields into a lot-analysis object. A null item yields an empty object. The
     * lot id is converted to text, quantidadeInicial goes to setQuantidade, quantidade goes to
     * setQuant, the invoice is blank, and the current diagnostic is copied into the details.
     */
    static RelatorioLoteAnaliseObjeto paraAnaliseLote(InventarioLorlanexObj item) {
        RelatorioLoteAnaliseObjeto analise =
                new RelatorioLoteAnaliseObjeto();
        if (item == null) return analise;
        analise.setIdProduto(item.getIdProduto());
        analise.setCodigoBarra(item.getCodigoBarras());
        analise.setGrupoProduto(item.getProduto());
        analise.setCategoria(item.getClasseTerapeutica());
        analise.setControlaLote(item.getControlaLote());
        analise.setEstoqueGlobal(item.getEstoqueGlobal());
        analise.setTotalLotesAtivos(item.getTotalLotesAtivos());
        analise.setIdLote(item.getIdLote() == null
                ? null : item.getIdLote().toString());
        analise.setLote(item.getLote());
        analise.setQuantidade(item.getQuantidadeInicial());
        analise.setQuant(item.getQuantidade());
        analise.setStatusLote(item.getStatusLote());
        analise.setFabricacao(item.getFabricacao());
        analise.setValidade(item.getValidade());
        analise.setFornecedor(item.getCnpjFornecedor());
        analise.setNotaFiscal("");
        analise.setDetalhes(item.getDiagnostico());
        return analise;
    }

    /**
     * Adds the extension only when missing, checking case-insensitively: "inventario" becomes
     * "inventario.zip" in the same folder, and "INV.ZIP" is kept as is.
     */
    private Path garantirZip(Path caminho) {
        return caminho.getFileName().toString()
                .toLowerCase(Locale.ROOT).endsWith(".zip")
                ? caminho : caminho.resolveSibling(
                caminho.getFileName() + ".zip");
    }

    /**
     * Result of file generation: the written path plus the inventory that was reloaded to build
     * it.
     */
    private record ArquivoGerado(Path arquivo, InventarioLorlanexResult inventario) {}
    /**
     * Result of a send: the remote operation, the history-save failure message ("" on success) and
     * the inventory reloaded after the reservation.
     */
    private record EnvioConcluido(ResultadoOperacaoLorlanex operacao,
                                  String falhaHistorico,
                                  InventarioLorlanexResult inventario) {}
}
