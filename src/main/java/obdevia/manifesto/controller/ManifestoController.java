/*
 * Drives a JavaFX screen that lists manifest notes from ManifestoService in a table. Notes load in
 * pages of 50 as the user scrolls down or types a filter. Service actions run on the selected row
 * from buttons, a context menu, double-click or Enter. Every service call runs on a daemon thread
 * through novaTarefa and iniciarTarefa, and its success or failure handlers run back on the FX
 * thread. Paged loads share proximoOffset, possuiMaisRegistros, carregandoPagina and versaoCarga,
 * so a new carregar or recarregarFiltro makes any result still in flight be ignored. User actions
 * go through executarEmSegundoPlano, which runs one at a time and greys out the controls
 * meanwhile; many of them end by calling carregar to rebuild the list from offset zero.
 */
package obdevia.manifesto.controller;

import norvotor.ui.util.Alerta;
import norvotor.ui.util.JanelaAuxiliar;

import core.model.AppContext;

import obdevia.controller.ObdeViaController;
import obdevia.manifesto.model.ManifestoImportacao;
import obdevia.manifesto.model.ManifestoNota;
import obdevia.manifesto.model.ManifestoOperacaoResultado;
import obdevia.manifesto.service.CertificadoNaoSelecionadoException;
import obdevia.manifesto.service.ManifestoService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.scene.input.ScrollEvent;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Duration;

public class ManifestoController {
    /**
     * Rows requested per page; a page shorter than this marks the end of the list in
     * carregarProximaPagina.
     */
    private static final int TAMANHO_PAGINA = 50;
    /**
     * Width taken off the table width before spare space is shared out, so 18 pixels stay
     * unassigned inside the table.
     */
    private static final double RESPIRO_INTERNO_TABELA = 18;
    /**
     * Base widths of the nine visible columns, in the order passed to configurarLarguraResponsiva;
     * the hidden id_status column has no entry. They sum to 1430, and only indexes 2, 5 and 6
     * receive spare width.
     */
    private static final double[] LARGURAS_BASE_COLUNAS = {
        120, 120, 200, 150, 100, 320, 200, 110, 110
    };

    @FXML private Button btnConsultarUltimoNFe;
    @FXML private Button btnConsultarNFePelaChave;
    @FXML private Button btnConsultarNFePorNSU;
    @FXML private TextField txFiltro;
    @FXML private TextField txUltimoNSU;
    @FXML private TableView<ManifestoNota> tabelamanifesto;
    @FXML private Label lb200ultimos;

    private final ManifestoService service = new ManifestoService();
    private final ObservableList<ManifestoNota> registros = FXCollections.observableArrayList();
    /**
     * Debounce for the filter box: each keystroke restarts this 350 ms pause, and only when it
     * runs out does recarregarFiltro query, so typing three letters quickly causes one reload
     * rather than three.
     */
    private final PauseTransition atrasoFiltro = new PauseTransition(Duration.millis(350));

    /**
     * May stay null; imports then write manifesto.xml to disk instead of handing the XML to this
     * controller.
     */
    private ObdeViaController obdeViaController;
    /**
     * Second window closed by fecharJanelas after a successful hand-off import; may be null.
     */
    private Stage importacaoStage;
    /**
     * Rows received so far for the current load, sent as the offset of the next page request;
     * reset to 0 by carregar and recarregarFiltro.
     */
    private int proximoOffset;
    /**
     * Stops overlapping page requests; set while a page or the initial last-NSU query is in
     * flight.
     */
    private boolean carregandoPagina;
    /**
     * Becomes false once a page comes back shorter than TAMANHO_PAGINA, which stops further
     * scroll-triggered loads.
     */
    private boolean possuiMaisRegistros = true;
    /**
     * Vertical scroll bar found inside the table skin; stays null until a lookup succeeds.
     */
    private ScrollBar barraVertical;
    /**
     * True while an executarEmSegundoPlano action runs; further actions requested meanwhile are
     * dropped without notice.
     */
    private boolean operacaoEmAndamento;
    // Incrementada a cada nova carga; respostas de cargas anteriores sao descartadas
    private long versaoCarga;

    @FXML
    private void initialize() {
        inicializarTabela();
        inicializarEventos();
        // Deferred to a later pulse, so the table skin whose scroll bars are looked up by CSS
        // selector has had a chance to be built before the first load.
        Platform.runLater(() -> {
            configurarPaginacaoNoScroll();
            carregar();
        });
    }

    /**
     * A non-null controller switches imports to the in-app hand-off and lets fecharJanelas close
     * importacaoStage too.
     */
    public void setObdeViaController(ObdeViaController obdeViaController, Stage importacaoStage) {
        this.obdeViaController = obdeViaController;
        this.importacaoStage = importacaoStage;
    }

    private void inicializarTabela() {
        // Removes any columns declared in FXML, so only the columns built here remain.
        tabelamanifesto.getColumns().clear();

        TableColumn<ManifestoNota, String> colNumSeq = new TableColumn<>("NSU");
        TableColumn<ManifestoNota, String> colDataEmissao = new TableColumn<>("Emissão");
        TableColumn<ManifestoNota, String> colFornecedor = new TableColumn<>("Fornecedor");
        TableColumn<ManifestoNota, String> colCNPJ = new TableColumn<>("CNPJ");
        TableColumn<ManifestoNota, String> colValorNota = new TableColumn<>("Valor");
        TableColumn<ManifestoNota, String> colChave = new TableColumn<>("Chave da NF-e");
        TableColumn<ManifestoNota, String> colStatus = new TableColumn<>("Status");
        TableColumn<ManifestoNota, Integer> colStatusCodigo = new TableColumn<>("id_status");
        TableColumn<ManifestoNota, String> colImportado = new TableColumn<>("Importado");
        TableColumn<ManifestoNota, String> colDisponivel = new TableColumn<>("Disponível");

        colNumSeq.setPrefWidth(120);
        colDataEmissao.setPrefWidth(120);
        colFornecedor.setPrefWidth(200);
        colCNPJ.setPrefWidth(150);
        colValorNota.setPrefWidth(100);
        colChave.setPrefWidth(320);
        colStatus.setPrefWidth(200);
        // id_status carries the numeric status code; pinning min, pref and max width at 0 keeps it
        // in the table but invisible, and it is left out of the responsive width list.
        colStatusCodigo.setPrefWidth(0);
        colStatusCodigo.setMinWidth(0);
        colStatusCodigo.setMaxWidth(0);
        colImportado.setPrefWidth(100);
        colDisponivel.setPrefWidth(100);

        // PropertyValueFactory finds getters or property methods on ManifestoNota by these names
        // at run time, so renaming a getter leaves its column empty without a compile error.
        colNumSeq.setCellValueFactory(new PropertyValueFactory<>("numSeq"));
        colDataEmissao.setCellValueFactory(new PropertyValueFactory<>("dataEmissao"));
        colFornecedor.setCellValueFactory(new PropertyValueFactory<>("fornecedor"));
        colCNPJ.setCellValueFactory(new PropertyValueFactory<>("cnpj"));
        colValorNota.setCellValueFactory(new PropertyValueFactory<>("valorNota"));
        colChave.setCellValueFactory(new PropertyValueFactory<>("chave"));
        colStatus.setCellValueFactory(new PropertyValueFactory<>("status"));
        colStatusCodigo.setCellValueFactory(new PropertyValueFactory<>("statusCodigo"));
        colImportado.setCellValueFactory(new PropertyValueFactory<>("importado"));
        colDisponivel.setCellValueFactory(new PropertyValueFactory<>("disponivel"));

        // These two columns hold text that is parsed as a boolean and shown as coloured badges.
        configurarIndicadorVisual(colImportado, "✓ IMPORTADO", "NÃO IMPORTADO");
        configurarIndicadorVisual(colDisponivel, "✓ DISPONÍVEL", "AGUARDANDO");

        tabelamanifesto.getColumns().addAll(
            colNumSeq,
            colDataEmissao,
            colFornecedor,
            colCNPJ,
            colValorNota,
            colChave,
            colStatus,
            colStatusCodigo,
            colImportado,
            colDisponivel
        );
        // Order here must match LARGURAS_BASE_COLUNAS index by index, because
        // aplicarLargurasColunas assigns widths by position.
        configurarLarguraResponsiva(List.of(
            colNumSeq, colDataEmissao, colFornecedor, colCNPJ,
            colValorNota, colChave, colStatus, colImportado, colDisponivel
        ));
        tabelamanifesto.setItems(registros);

        // Custom rows add right-click selection, so context-menu actions apply to the row under
        // the pointer, plus double-click import.
        tabelamanifesto.setRowFactory(table -> {
            TableRow<ManifestoNota> row = new TableRow<>();
            row.setOnMousePressed(event -> {
                // Empty filler rows have no item, hence the isEmpty checks.
                if (!row.isEmpty() && event.getButton() == MouseButton.SECONDARY) {
                    tabelamanifesto.getSelectionModel().select(row.getItem());
                }
            });
            row.setOnMouseClicked(event -> {
                if (event.getClickCount() == 2 && !row.isEmpty()) {
                    importarSelecionado();
                }
            });
            return row;
        });
        configurarMenuContexto();
    }

    private void configurarLarguraResponsiva(List<TableColumn<ManifestoNota, ?>> colunasVisiveis) {
        tabelamanifesto.widthProperty().addListener((obs, anterior, atual) ->
            aplicarLargurasColunas(atual.doubleValue(), colunasVisiveis));
        // The unconstrained policy keeps the table from rescaling the widths set here to fit.
        tabelamanifesto.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
        // If the table width is still 0, the spare width is 0 and the base widths apply until the
        // listener fires.
        aplicarLargurasColunas(tabelamanifesto.getWidth(), colunasVisiveis);
    }

    /**
     * colunasVisiveis must hold at most nine entries, the length of the computed array.
     */
    private void aplicarLargurasColunas(double largura, List<TableColumn<ManifestoNota, ?>> colunasVisiveis) {
        double[] larguras = calcularLargurasColunas(largura);
        for (int indice = 0; indice < colunasVisiveis.size(); indice++) {
            colunasVisiveis.get(indice).setPrefWidth(larguras[indice]);
        }
    }

    /**
     * Static and package-visible, so the width math runs without any UI. It clones the base array,
     * so the constant itself is never changed.
     */
    static double[] calcularLargurasColunas(double larguraTabela) {
        double[] larguras = LARGURAS_BASE_COLUNAS.clone();
        double larguraBase = 0;
        for (double largura : larguras) {
            larguraBase += largura;
        }

        // Example: for a 1648 px table, 1648 − 18 − 1430 = 200 spare, so Fornecedor gets +60
        // (260), Chave +90 (410) and Status +50 (250). Below 1448 px the spare is floored at 0, so
        // no column grows or shrinks.
        double excedente = Math.max(0, larguraTabela - RESPIRO_INTERNO_TABELA - larguraBase);
        larguras[2] += excedente * 0.30; // Fornecedor
        larguras[5] += excedente * 0.45; // Chave da NF-e
        larguras[6] += excedente * 0.25; // Status
        return larguras;
    }

    private void configurarIndicadorVisual(
            TableColumn<ManifestoNota, String> coluna,
            String textoPositivo,
            String textoNegativo) {
        // Each cell owns one Label that is reused; updateItem only changes its text and style.
        coluna.setCellFactory(ignorada -> new TableCell<>() {
            private final Label indicador = new Label();

            {
                setAlignment(Pos.CENTER);
                indicador.setAlignment(Pos.CENTER);
                indicador.setMaxWidth(Double.MAX_VALUE);
            }

            @Override
            protected void updateItem(String valor, boolean vazio) {
                super.updateItem(valor, vazio);
                // Clearing the graphic matters because cells are recycled while scrolling and
                // would otherwise keep a stale badge.
                if (vazio || valor == null) {
                    setGraphic(null);
                    return;
                }

                // parseBoolean is true only for "true" in any case; any other text shows the
                // negative label.
                boolean positivo = Boolean.parseBoolean(valor);
                indicador.setText(positivo ? textoPositivo : textoNegativo);
                indicador.setStyle(positivo
                    ? "-fx-background-color: #dff3e4; -fx-text-fill: #176b2c; "
                        + "-fx-border-color: #6bbf7a; -fx-border-radius: 4; "
                        + "-fx-background-radius: 4; -fx-padding: 4 8 4 8; -fx-font-weight: bold;"
                    : "-fx-background-color: #eceff3; -fx-text-fill: #53606f; "
                        + "-fx-border-color: #b8c0cc; -fx-border-radius: 4; "
                        + "-fx-background-radius: 4; -fx-padding: 4 8 4 8;");
                setGraphic(indicador);
            }
        });
    }

    private void inicializarEventos() {
        // Leaving the last-NSU field rewrites it as a plain number, or 0.
        txUltimoNSU.focusedProperty().addListener((obs, estavaFocado, estaFocado) -> {
            if (!estaFocado) {
                normalizarUltimoNsu();
            }
        });
        atrasoFiltro.setOnFinished(event -> recarregarFiltro());
        // Each text change restarts the debounce instead of reloading at once.
        txFiltro.textProperty().addListener((obs, oldValue, newValue) -> atrasoFiltro.playFromStart());

        btnConsultarUltimoNFe.setOnAction(e -> consultarUltimoNFe());
        btnConsultarNFePelaChave.setOnAction(e -> consultarNFePelaChave());
        btnConsultarNFePorNSU.setOnAction(e -> consultarNFePorNSU());

        tabelamanifesto.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                importarSelecionado();
                // Consuming Enter keeps it from propagating further.
                event.consume();
            }
        });
        // An event filter sees wheel scrolls before the table's own handling; negative deltaY is a
        // downward scroll. The check runs later, after the event has been processed, before
        // estaProximoDoFim reads the bar.
        tabelamanifesto.addEventFilter(ScrollEvent.SCROLL, event -> {
            if (event.getDeltaY() < 0) {
                Platform.runLater(this::carregarSeProximoDoFim);
            }
        });
    }

    private void configurarMenuContexto() {
        MenuItem importar = new MenuItem("Importar Nota Fiscal");
        importar.setOnAction(e -> importarSelecionado());

        MenuItem baixarDanfe = new MenuItem("Baixar Danfe");
        baixarDanfe.setOnAction(e -> baixarDanfeSelecionado());

        MenuItem baixarXml = new MenuItem("Baixar XML");
        baixarXml.setOnAction(e -> baixarXmlSelecionado());

        MenuItem ciencia = new MenuItem("STATUS: Ciencia da operacao");
        // selecionado() is evaluated inside the background task, so a missing selection shows up
        // as a task failure reported by tratarErro.
        ciencia.setOnAction(e -> executarEventoConfirmado(
            "Ciencia da operacao",
            "Sera enviado o evento de Ciencia da Operacao para a SEFAZ. Deseja continuar?",
            () -> service.cienciaOperacao(selecionado())));

        MenuItem confirmacao = new MenuItem("STATUS: Confirmacao da operacao");
        confirmacao.setOnAction(e -> executarEventoConfirmado(
            "Confirmacao da operacao",
            "Esta acao declara que a operacao ocorreu e que a mercadoria foi recebida. "
                + "Apos a confirmacao, o emitente fica impedido de cancelar a NF-e.\n\n"
                + "Confirme somente se o recebimento estiver conferido. Deseja continuar?",
            () -> service.confirmarOperacao(selecionado())));

        MenuItem desconhecimento = new MenuItem("STATUS: Desconhecimento da operacao");
        desconhecimento.setOnAction(e -> executarEventoConfirmado(
            "Desconhecimento da operacao",
            "Sera enviado o evento de Desconhecimento da Operacao para a SEFAZ. Deseja continuar?",
            () -> service.desconhecimentoOperacao(selecionado())));

        MenuItem naoRealizada = new MenuItem("STATUS: Operacao nao realizada");
        naoRealizada.setOnAction(e -> operacaoNaoRealizadaSelecionada());

        ContextMenu menu = new ContextMenu(
            importar,
            baixarDanfe,
            baixarXml,
            ciencia,
            confirmacao,
            desconhecimento,
            naoRealizada
        );
        // Enablement is recomputed from the current selection each time the menu opens. Status
        // code 8 disables every item, ciência is allowed only for codes 1 and 7, and import is
        // also off once the note reports it is imported.
        menu.setOnShowing(event -> {
            ManifestoNota nota = tabelamanifesto.getSelectionModel().getSelectedItem();
            boolean semSelecao = nota == null;
            // -1 is only a placeholder; semSelecao short-circuits each check below before nota is
            // dereferenced.
            int status = semSelecao ? -1 : nota.getStatusCodigo();
            boolean cancelada = status == 8;

            importar.setDisable(semSelecao || cancelada || nota.isImportadoBoolean());
            baixarDanfe.setDisable(semSelecao || cancelada);
            baixarXml.setDisable(semSelecao || cancelada);
            ciencia.setDisable(semSelecao || (status != 1 && status != 7));
            confirmacao.setDisable(semSelecao || cancelada);
            desconhecimento.setDisable(semSelecao || cancelada);
            naoRealizada.setDisable(semSelecao || cancelada);
        });
        tabelamanifesto.setContextMenu(menu);
    }

    private void carregar() {
        // Full reload: it empties the table, asks the service for the last NSU to fill
        // txUltimoNSU, and only then requests the first page. carregandoPagina stays true
        // meanwhile, so scroll events cannot start a page with an old offset.
        long versao = ++versaoCarga;
        registros.clear();
        proximoOffset = 0;
        possuiMaisRegistros = true;
        carregandoPagina = true;
        lb200ultimos.setText("Carregando manifestos...");

        Task<Long> tarefa = novaTarefa(service::ultimoNSU);
        tarefa.setOnSucceeded(event -> {
            if (versao != versaoCarga) {
                return;
            }
            txUltimoNSU.setText(String.valueOf(tarefa.getValue()));
            // Must be cleared first, since carregarProximaPagina returns early while it is set.
            carregandoPagina = false;
            carregarProximaPagina(versao);
        });
        tarefa.setOnFailed(event -> {
            if (versao != versaoCarga) {
                return;
            }
            carregandoPagina = false;
            lb200ultimos.setText("Falha ao carregar manifestos");
            tratarErro(comoException(tarefa.getException()));
        });
        iniciarTarefa(tarefa, "manifesto-ultimo-nsu");
    }

    private void recarregarFiltro() {
        // Like carregar but without the last-NSU query. Clearing carregandoPagina here lets a new
        // page start even while an older page is loading; that older result is then dropped by the
        // version check.
        long versao = ++versaoCarga;
        registros.clear();
        proximoOffset = 0;
        possuiMaisRegistros = true;
        carregandoPagina = false;
        carregarProximaPagina(versao);
    }

    private void configurarPaginacaoNoScroll() {
        // applyCss makes the skin build now, so lookupAll can find the scroll bars.
        tabelamanifesto.applyCss();
        for (Node node : tabelamanifesto.lookupAll(".scroll-bar")) {
            if (node instanceof ScrollBar scrollBar
                    && scrollBar.getOrientation() == Orientation.VERTICAL) {
                barraVertical = scrollBar;
                // Listening to the bar value also catches dragging and keyboard scrolling, not
                // only the wheel.
                barraVertical.valueProperty().addListener((obs, anterior, atual) ->
                    carregarSeProximoDoFim());
                return;
            }
        }
    }

    private void carregarSeProximoDoFim() {
        if (carregandoPagina || !possuiMaisRegistros || !estaProximoDoFim()) {
            return;
        }
        // Passes the current version, so the page is tied to the latest load.
        carregarProximaPagina(versaoCarga);
    }

    private boolean estaProximoDoFim() {
        if (barraVertical == null) {
            configurarPaginacaoNoScroll();
        }
        if (barraVertical == null) {
            return false;
        }

        double intervalo = barraVertical.getMax() - barraVertical.getMin();
        // Near the end means the last 10% of the range: with min 0 and max 1, values from 0.9 up
        // count. A zero or negative range counts as the end as well.
        return intervalo <= 0 || barraVertical.getValue() >= barraVertical.getMax() - intervalo * 0.10;
    }

    private void carregarProximaPagina(long versao) {
        if (carregandoPagina || !possuiMaisRegistros) {
            return;
        }
        carregandoPagina = true;
        lb200ultimos.setText("Carregando mais manifestos...");

        // Offset and filter text are read on the FX thread before the task starts, so the worker
        // reads no controls and later typing cannot change this request.
        int offset = proximoOffset;
        String filtro = txFiltro.getText();
        Task<List<ManifestoNota>> tarefa = novaTarefa(() ->
            service.carregarPagina(TAMANHO_PAGINA, offset, filtro));
        tarefa.setOnSucceeded(event -> {
            if (versao != versaoCarga) {
                return;
            }

            List<ManifestoNota> pagina = tarefa.getValue();
            // The offset grows by every row returned, duplicates included, so it follows the
            // service's row count rather than the table size.
            proximoOffset += pagina.size();
            for (ManifestoNota nota : pagina) {
                // Notes whose NSU is already listed, compared with ==, are skipped; this is a
                // linear scan per incoming row.
                boolean jaCarregado = registros.stream()
                    .anyMatch(atual -> atual.getNsu() == nota.getNsu());
                if (!jaCarregado) {
                    registros.add(nota);
                }
            }

            // A full page of 50 means more may follow; 49 or fewer ends paging. If the total is an
            // exact multiple of 50, one more request returns an empty page and then stops.
            possuiMaisRegistros = pagina.size() == TAMANHO_PAGINA;
            atualizarTextoPaginacao();
            carregandoPagina = false;
        });
        tarefa.setOnFailed(event -> {
            if (versao != versaoCarga) {
                return;
            }
            carregandoPagina = false;
            lb200ultimos.setText("Falha ao carregar mais registros");
            tratarErro(comoException(tarefa.getException()));
        });
        iniciarTarefa(tarefa, "manifesto-pagina");
    }

    private void atualizarTextoPaginacao() {
        String complemento = possuiMaisRegistros
            ? " - role para carregar mais"
            : " - fim da lista";
        lb200ultimos.setText(registros.size() + " registros carregados" + complemento);
    }

    private void consultarUltimoNFe() {
        // Normalizing first makes the service receive the parsed long value, or 0 for text that
        // does not parse.
        normalizarUltimoNsu();
        executarMensagem(() -> service.consultarUltimoNSU(txUltimoNSU.getText()), true);
    }

    private void consultarNFePelaChave() {
        String chave = Alerta.pedirTexto(owner(), "Chave", null, "Chave", "");
        // A null reply stops here before any service call.
        if (chave == null) {
            return;
        }
        executarEmSegundoPlano("manifesto-consulta-chave",
            () -> service.consultarPorChave(chave),
            mensagem -> {
                // The key becomes the filter. Stopping atrasoFiltro cancels the debounce that
                // setText just started, so only carregar runs, filtered by that key.
                txFiltro.setText(chave.trim());
                atrasoFiltro.stop();
                mostrarMensagem(mensagem);
                carregar();
            });
    }

    private void consultarNFePorNSU() {
        String nsu = Alerta.pedirTexto(owner(), "NSU", null, "NSU", "");
        if (nsu == null) {
            return;
        }
        executarMensagem(() -> service.consultarPorNSU(nsu), true);
    }

    private void importarSelecionado() {
        ManifestoNota nota;
        try {
            nota = selecionado();
            // Notes with status code 1 are not imported here: after confirmation only ciência is
            // sent and the method stops, so importing takes a later attempt.
            if (nota.getStatusCodigo() == 1) {
                if (Alerta.confirmar(
                        owner(),
                        "Ciencia da operacao",
                        "Para solicitar o XML completo sera enviado o evento de Ciencia da Operacao para a SEFAZ. Deseja continuar?")
                    != Alerta.RespostaUsuario.SIM) {
                    return;
                }
                executarMensagem(() -> service.cienciaOperacao(nota), true);
                return;
            }
        } catch (Exception e) {
            tratarErro(e);
            return;
        }

        // Effectively final copy for the lambdas, since nota is assigned inside the try.
        ManifestoNota notaSelecionada = nota;
        // The service import, and the XML file write when there is no obdeViaController, both run
        // on the worker thread. The FX-thread handler then shows the message, reports the file, or
        // closes the windows and hands entradaXML over.
        executarEmSegundoPlano("manifesto-importar", () -> {
            ManifestoOperacaoResultado resultado = service.importarPeloFluxoFiscal(notaSelecionada);
            if (resultado.temImportacao() && obdeViaController == null) {
                salvarXmlPadrao(resultado.importacao().xmlOriginal());
            }
            return resultado;
        }, resultado -> {
            if (!resultado.temImportacao()) {
                mostrarMensagem(resultado.mensagem());
                carregar();
                return;
            }

            ManifestoImportacao importacao = resultado.importacao();
            if (obdeViaController == null) {
                Alerta.mostrarInfo(
                    owner(),
                    "XML disponibilizado em manifesto.xml. Para jogar os itens na entrada, abra pelo botao Importar da tela Entrada de Estoque.");
                carregar();
                return;
            }

            // Windows close before the hand-off, and no carregar follows on this path.
            fecharJanelas();
            obdeViaController.importarXmlPeloCadastroProduto(importacao.entradaXML());
        });
    }

    private void baixarXmlSelecionado() {
        // The name is built when the action fires; with no selection nsuSelecionado gives an empty
        // string, and selecionado() in prepararESalvarArquivo then reports the error.
        prepararESalvarArquivo(
            "Salvar XML do manifesto",
            "manifesto-" + nsuSelecionado() + ".xml",
            new FileChooser.ExtensionFilter("Arquivo XML", "*.xml"),
            destino -> service.salvarXml(selecionado().getNsu(), destino));
    }

    private void baixarDanfeSelecionado() {
        prepararESalvarArquivo(
            "Salvar DANFE do manifesto",
            "manifesto-" + nsuSelecionado() + ".pdf",
            new FileChooser.ExtensionFilter("Arquivo PDF", "*.pdf"),
            destino -> service.salvarDanfe(selecionado().getNsu(), destino));
    }

    /**
     * Three stages: the ciência gate for status code 1, then prepararDownload in the background,
     * then a save dialog on the FX thread followed by a second background task that writes the
     * file through operacao.
     */
    private void prepararESalvarArquivo(
            String titulo,
            String nomeInicial,
            FileChooser.ExtensionFilter filtro,
            OperacaoArquivo operacao) {
        ManifestoNota nota;
        try {
            nota = selecionado();
            if (nota.getStatusCodigo() == 1) {
                if (Alerta.confirmar(
                        owner(),
                        "Ciencia da operacao",
                        "Para solicitar o documento completo sera enviado o evento de Ciencia da Operacao para a SEFAZ. Deseja continuar?")
                    != Alerta.RespostaUsuario.SIM) {
                    return;
                }
                executarMensagem(() -> service.cienciaOperacao(nota), true);
                return;
            }
        } catch (Exception e) {
            tratarErro(e);
            return;
        }

        ManifestoNota notaSelecionada = nota;
        executarEmSegundoPlano("manifesto-preparar-download",
            () -> service.prepararDownload(notaSelecionada),
            preparo -> {
                // When the service is not ready, its message is shown and the list reloads instead
                // of opening the dialog.
                if (!preparo.prontoParaSalvar()) {
                    mostrarMensagem(preparo.mensagem());
                    carregar();
                    return;
                }

                FileChooser chooser = new FileChooser();
                chooser.setTitle(titulo);
                chooser.setInitialFileName(nomeInicial);
                chooser.getExtensionFilters().add(filtro);
                File destino = chooser.showSaveDialog(owner());
                if (destino == null) {
                    return;
                }

                // A nested background action can start here because finalizarOperacao has already
                // cleared operacaoEmAndamento before this success handler runs.
                executarEmSegundoPlano("manifesto-salvar-arquivo",
                    () -> {
                        // operacao calls selecionado() again on the worker thread, at save time
                        // rather than when the menu was opened.
                        operacao.executar(destino.toPath());
                        return destino.toPath();
                    },
                    caminho -> {
                        // Strips the "Arquivo " prefix from the filter description, so "Arquivo
                        // XML" gives "XML salvo.".
                        Alerta.mostrarInfo(owner(), filtro.getDescription().replace("Arquivo ", "") + " salvo.");
                        carregar();
                    });
            });
    }

    private void operacaoNaoRealizadaSelecionada() {
        String motivo = Alerta.pedirTextoLongo(
            owner(),
            "Justificativa",
            "Justificativa, digite 15-255 caracteres",
            "");
        if (motivo == null) {
            return;
        }
        // The justification text is sent as typed, together with the note selected when the task
        // runs.
        executarMensagem(() -> service.operacaoNaoRealizada(selecionado(), motivo), true);
    }

    /**
     * The service's String result is shown as an info alert, and null or blank results show
     * nothing. Every caller here passes true, so each such action ends with a full reload.
     */
    private void executarMensagem(OperacaoMensagem operacao, boolean recarregar) {
        executarEmSegundoPlano("manifesto-operacao", operacao::executar, mensagem -> {
            mostrarMensagem(mensagem);
            if (recarregar) {
                carregar();
            }
        });
    }

    private void executarEventoConfirmado(String titulo, String mensagem, OperacaoMensagem operacao) {
        // Any answer other than SIM aborts before the service is called.
        if (Alerta.confirmar(owner(), titulo, mensagem) != Alerta.RespostaUsuario.SIM) {
            return;
        }
        executarMensagem(operacao, true);
    }

    /**
     * Throws instead of returning null; callers rely on the exception reaching tratarErro, through
     * a catch or as a task failure.
     */
    private ManifestoNota selecionado() {
        ManifestoNota nota = tabelamanifesto.getSelectionModel().getSelectedItem();
        if (nota == null) {
            throw new IllegalArgumentException("Selecione um manifesto.");
        }
        return nota;
    }

    private String nsuSelecionado() {
        ManifestoNota nota = tabelamanifesto.getSelectionModel().getSelectedItem();
        return nota == null ? "" : String.valueOf(nota.getNsu());
    }

    private Path salvarXmlPadrao(String xml) throws IOException {
        // Writes under the C drive root in the folder named by AppContext.localInstalacao,
        // creating folders as needed and replacing any existing manifesto.xml.
        Path destino = Path.of("C:\\", AppContext.localInstalacao, "manifesto.xml");
        Files.createDirectories(destino.getParent());
        Files.writeString(destino, xml);
        return destino;
    }

    private void fecharJanelas() {
        Stage manifestoStage = stageAtual();
        if (manifestoStage != null) {
            manifestoStage.close();
        }
        if (importacaoStage != null) {
            importacaoStage.close();
        }
    }

    private void normalizarUltimoNsu() {
        try {
            // Any parse failure, including an empty field, resets it to 0; spaces and leading
            // zeros are dropped, so " 007 " becomes 7.
            txUltimoNSU.setText(String.valueOf(Long.parseLong(txUltimoNSU.getText().trim())));
        } catch (Exception e) {
            txUltimoNSU.setText("0");
        }
    }

    private void mostrarMensagem(String mensagem) {
        if (mensagem == null || mensagem.isBlank()) {
            return;
        }
        Alerta.mostrarInfo(owner(), mensagem);
    }

    /**
     * The wait cursor and disabled controls cover a background action; disabling the table also
     * blocks its context menu, Enter and double-click.
     */
    private void setWait(boolean wait) {
        if (tabelamanifesto != null && tabelamanifesto.getScene() != null) {
            tabelamanifesto.getScene().setCursor(wait ? Cursor.WAIT : Cursor.DEFAULT);
        }
        btnConsultarUltimoNFe.setDisable(wait);
        btnConsultarNFePelaChave.setDisable(wait);
        btnConsultarNFePorNSU.setDisable(wait);
        txFiltro.setDisable(wait);
        txUltimoNSU.setDisable(wait);
        tabelamanifesto.setDisable(wait);
    }

    private <T> void executarEmSegundoPlano(String nome, Operacao<T> operacao, ResultadoOperacao<T> aoConcluir) {
        // A second call while one action is active returns without running or notifying.
        if (operacaoEmAndamento) {
            return;
        }
        operacaoEmAndamento = true;
        setWait(true);

        Task<T> tarefa = novaTarefa(operacao);
        tarefa.setOnSucceeded(event -> {
            // Clearing the busy state before the callback lets the callback start another
            // background action; exceptions thrown by the callback go to tratarErro.
            finalizarOperacao();
            try {
                aoConcluir.aceitar(tarefa.getValue());
            } catch (Exception e) {
                tratarErro(e);
            }
        });
        tarefa.setOnFailed(event -> {
            finalizarOperacao();
            tratarErro(comoException(tarefa.getException()));
        });
        iniciarTarefa(tarefa, nome);
    }

    private void finalizarOperacao() {
        operacaoEmAndamento = false;
        setWait(false);
    }

    private <T> Task<T> novaTarefa(Operacao<T> operacao) {
        // call() runs on the worker thread; Task delivers the success and failure handlers on the
        // FX thread.
        return new Task<>() {
            @Override
            protected T call() throws Exception {
                return operacao.executar();
            }
        };
    }

    private void iniciarTarefa(Task<?> tarefa, String nome) {
        Thread thread = new Thread(tarefa, nome);
        // As daemon threads they do not keep the JVM alive after the UI exits; each task gets a
        // new thread.
        thread.setDaemon(true);
        thread.start();
    }

    private Exception comoException(Throwable erro) {
        // Task failures may be Errors; wrapping them lets tratarErro take a single Exception type.
        return erro instanceof Exception exception ? exception : new RuntimeException(erro);
    }

    private void tratarErro(Exception e) {
        // A missing certificate opens the certificate window instead of showing an alert.
        if (e instanceof CertificadoNaoSelecionadoException) {
            abrirTelaCertificado();
            return;
        }
        Alerta.mostrarAlerta(owner(), mensagem(e));
    }

    private void abrirTelaCertificado() {
        try {
            new JanelaAuxiliar(stageAtual()).show("Certificado digital", "/fxml/nfe/certificado.fxml");
        } catch (Exception e) {
            // A failure with a blank message shows no alert.
            if (mensagem(e).isBlank()) {
                return;
            }
            Alerta.mostrarAlerta(owner(), "Erro ao abrir certificado digital: " + mensagem(e));
        }
    }

    private Window owner() {
        // Returns null while the table is not in a scene.
        return tabelamanifesto == null || tabelamanifesto.getScene() == null
            ? null
            : tabelamanifesto.getScene().getWindow();
    }

    private Stage stageAtual() {
        Window window = owner();
        return window instanceof Stage stage ? stage : null;
    }

    private String mensagem(Exception e) {
        // Falls back to toString, which includes the exception class name, when there is no
        // message.
        return e.getMessage() == null ? e.toString() : e.getMessage();
    }

    @FunctionalInterface
    private interface Operacao<T> {
        T executar() throws Exception;
    }

    @FunctionalInterface
    private interface ResultadoOperacao<T> {
        void aceitar(T resultado) throws Exception;
    }

    @FunctionalInterface
    private interface OperacaoMensagem {
        String executar() throws Exception;
    }

    @FunctionalInterface
    private interface OperacaoArquivo {
        void executar(Path destino) throws Exception;
    }
}
