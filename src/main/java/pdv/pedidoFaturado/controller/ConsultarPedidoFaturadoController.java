/*
 * Lists orders with status 3 or 4 from tbl_pedido in a sortable, number-filterable JavaFX table
 * and lets the user print, cancel, deliver, convert, export, e-mail or queue the selected order.
 * carregarTabela resets the shared state (lista, listaFiltrada, versaoConsulta and the end and
 * loading flags) and fetches the first page on the calling thread. Scrolling near the bottom calls
 * carregarMaisAoRolar, which fetches the next page off the FX thread and appends it back on it.
 * Actions come from scene shortcuts and a context menu; printing, cancelling and converting check
 * the user's right through Permissao and otherwise ask PdvContext for an authorizer.
 */
package pdv.pedidoFaturado.controller;

import norvotor.ui.util.Alerta;

import conexao.ConexaoBD;

import core.model.SessaoAplicacao;
import core.model.TipoPermissao;
import core.permissao.Modulos;
import core.permissao.Permissao;
import core.lorlanex.PoliticaCancelamentoLorlanex;

import impressao.model.AlvoImpressao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.fxml.FXML;
import javafx.scene.Scene;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.stage.Stage;

import operacional.MetodosEstornoPDV;
import operacional.entrega.controller.AberturaEntregaPedido;
import operacional.entrega.service.CancelamentoPedidoEntrega;

import pdv.PdvContext;
import pdv.welvivio.service.TransferenciaPedidoOutboxService;
import pdv.pedido.service.PedidoPdvImpressaoService;
import pdv.pedidoFaturado.model.ConsultarPedidoFaturado;
import pdv.util.ConfirmacaoCancelamentoPedido;

public class ConsultarPedidoFaturadoController {

    /**
     * Status value passed with every Welvivio outbox entry; sqlBuscarPedidoTransferencia supplies
     * the other fields.
     */
    private static final int STATUS_IMPRESSAO_CUPOM = 1;

    /**
     * Rows fetched per scroll page and the initial first-page size; mais() can change the
     * first-page size, but later scroll pages always use this value.
     */
    private static final int TAMANHO_PAGINA_SCROLL = 250;

    @FXML
    private Label lblFiltro;

    @FXML
    private TextField txFiltro;

    @FXML
    private Label lblBtDireito;

    @FXML
    private TableView<ConsultarPedidoFaturado> jTabela;

    @FXML
    private Label lblRegistros;

    @FXML
    private Label lblAtalhos;

    /**
     * First-page row count, starting at 250 and changed through F1; each carregarTabela asks for
     * this many rows at offset 0.
     */
    private int quantidade;
    /**
     * Owner for alerts and dialogs and the window closed by ESC; null until the table joins a
     * scene hosted by a Stage.
     */
    private Stage stage;
    private final PedidoPdvImpressaoService service = new PedidoPdvImpressaoService();
    private final TransferenciaPedidoOutboxService transferenciaOutboxService = new TransferenciaPedidoOutboxService();

    /**
     * Backing list that pages are appended to; replaced on every reload, so its size is the offset
     * for the next scroll page.
     */
    private ObservableList<ConsultarPedidoFaturado> lista;
    /**
     * Filtered view over lista whose predicate the text filter swaps; rebuilt with an accept-all
     * predicate on every reload.
     */
    private FilteredList<ConsultarPedidoFaturado> listaFiltrada;

    /**
     * True while a background page fetch is running, so further scroll events don't start a second
     * one.
     */
    private boolean carregandoMais;
    /**
     * Set once a page returns fewer rows than asked for, or a fetch fails; blocks scroll loads
     * until the next reload.
     */
    private boolean fimDosRegistros;
    /**
     * Bumped by each reload so a background page finishing afterwards can tell it belongs to an
     * older list and drop it.
     */
    private long versaoConsulta;
    /**
     * Bar that already carries the scroll listener, kept so the same bar never gets a second
     * listener.
     */
    private ScrollBar barraRolagemVertical;

    @FXML
    public void initialize() {
        // The scene is still null while initialize runs, so the Stage and the scene-level
        // shortcuts are hooked up when the table is attached to one.
        jTabela.sceneProperty().addListener((obs, oldScene, newScene) -> {
            if (newScene != null) {
                vincularJanela(newScene);
                atalhos();
            }
        });
        // Must be set before carregarTabela, which uses it as the LIMIT of the first query.
        quantidade = tamanhoPaginaScroll();

        inicializarTabela();
        carregarTabela();

        configurarFiltro();
        configurarMenuContexto();
        configurarScrollInfinito();
    }

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    void vincularJanela(Scene scene) {
        // The window may already exist or be set later; both cases are covered so stage follows
        // whichever Stage ends up hosting the scene.
        if (scene.getWindow() instanceof Stage janela) {
            setStage(janela);
        }

        scene.windowProperty().addListener((obs, anterior, atual) -> {
            if (atual instanceof Stage janela) {
                setStage(janela);
            }
        });
    }

    private void inicializarTabela() {

        jTabela.getColumns().clear(); // evita duplicar

        TableColumn<ConsultarPedidoFaturado, Integer> colNumero =
                new TableColumn<>("Número Pedido");
        TableColumn<ConsultarPedidoFaturado, String> colEmissao =
                new TableColumn<>("Emissão");
        TableColumn<ConsultarPedidoFaturado, String> colStatus =
                new TableColumn<>("Status");
        TableColumn<ConsultarPedidoFaturado, String> colValor =
                new TableColumn<>("Valor Líquido");

        // PropertyValueFactory resolves each name to the matching getter on
        // ConsultarPedidoFaturado, e.g. numeroPedido to getNumeroPedido.
        colNumero.setCellValueFactory(new PropertyValueFactory<>("numeroPedido"));
        colEmissao.setCellValueFactory(new PropertyValueFactory<>("emissao"));
        colStatus.setCellValueFactory(new PropertyValueFactory<>("status"));
        colValor.setCellValueFactory(new PropertyValueFactory<>("valorLiquido"));

        // Largura manual - Alinhar tamanho
        colNumero.setPrefWidth(180);
        colEmissao.setPrefWidth(180);
        colStatus.setPrefWidth(180);
        colValor.setPrefWidth(200);

        jTabela.getColumns().addAll(colNumero, colEmissao, colStatus, colValor);

        // Unconstrained resizing keeps the preferred widths above instead of stretching columns to
        // fill the table.
        jTabela.setColumnResizePolicy(
                javafx.scene.control.TableView.UNCONSTRAINED_RESIZE_POLICY
        );
    }

    /**
     * Invalidates any background page in flight, clears the flags and binds a new empty list
     * before querying, so a failed query leaves an empty table rather than the old rows.
     */
    private void carregarTabela() {
        versaoConsulta++;
        carregandoMais = false;
        fimDosRegistros = false;
        lista = FXCollections.observableArrayList();
        configurarItensTabela();

        try {
            List<ConsultarPedidoFaturado> pedidos = consultarPedidos(quantidade, 0);
            lista.addAll(pedidos);
            // A short page means the query is exhausted: 180 rows for a limit of 250 stops scroll
            // loading, while exactly 250 lets the next scroll ask for offset 250.
            fimDosRegistros = pedidos.size() < quantidade;
            atualizarQuantidadeRegistros();

        } catch (Exception e) {
            // After a failed first query no scroll page is attempted until the next reload.
            fimDosRegistros = true;
            Alerta.mostrarAlerta(stage, e.getMessage());
        }
    }

    /**
     * Runs one page of sqlConsultaPedidosFaturados with LIMIT limite and OFFSET deslocamento and
     * maps each row to a table model; it touches no UI state, so carregarMaisAoRolar can call it
     * off the FX thread, and SQL errors propagate to the caller.
     */
    private List<ConsultarPedidoFaturado> consultarPedidos(int limite, int deslocamento) throws Exception {
        List<ConsultarPedidoFaturado> pedidos = new ArrayList<>();

        try (Connection cx = new ConexaoBD().conexao_2;
             PreparedStatement ps = cx.prepareStatement(sqlConsultaPedidosFaturados())) {

            ps.setInt(1, limite);
            ps.setInt(2, deslocamento);
            try (ResultSet rs = ps.executeQuery()) {

                while (rs.next()) {

                    ConsultarPedidoFaturado pedido = new ConsultarPedidoFaturado();
                    pedido.setNumeroPedido(rs.getInt("id_pedido"));
                    pedido.setEmissao(rs.getString("datahora"));

                    // The query returns only status 3 or 4, so anything but 3 shows as cancelled;
                    // the actions later compare this label text to decide what is allowed.
                    if (rs.getInt("status") == 3)
                        pedido.setStatus("Pedido Faturado");
                    else
                        pedido.setStatus("Pedido Cancelado");

                    pedido.setXml(rs.getString("xml"));

                    // Always two decimals, e.g. 12.5 becomes R$ 12.50 or R$ 12,50 depending on the
                    // default locale's decimal separator.
                    String valorFormatado = new DecimalFormat("R$ 0.00").format(rs.getBigDecimal("valorliq"));
                    pedido.setValorLiquido(valorFormatado);

                    pedidos.add(pedido);
                }
            }
        }

        return pedidos;
    }

    /**
     * Chains lista into a FilteredList and a SortedList whose comparator follows the table's
     * column sort, so clicking a header sorts the filtered rows without reordering lista.
     */
    private void configurarItensTabela() {
        listaFiltrada = new FilteredList<>(lista, p -> true);

        SortedList<ConsultarPedidoFaturado> sorted =
                new SortedList<>(listaFiltrada);

        sorted.comparatorProperty().bind(jTabela.comparatorProperty());

        jTabela.setItems(sorted);
    }

    /**
     * Starts at most one background fetch at a time; with 250 rows loaded the offset is 250, so
     * rows 251 to 500 are asked for.
     */
    private void carregarMaisAoRolar() {

        if (carregandoMais || fimDosRegistros || lista == null) {
            return;
        }

        carregandoMais = true;
        // Captured before going async so the callback can compare it with versaoConsulta after a
        // possible reload.
        long consultaAtual = versaoConsulta;
        // Read here on the FX thread so the worker never reads lista.
        int deslocamento = lista.size();

        CompletableFuture
                .supplyAsync(() -> {
                    try {
                        return consultarPedidos(TAMANHO_PAGINA_SCROLL, deslocamento);
                    } catch (Exception e) {
                        // supplyAsync takes no checked exceptions, so the SQL failure is wrapped
                        // and arrives as erro in whenComplete.
                        throw new CompletionException(e);
                    }
                })
                .whenComplete((pedidos, erro) -> Platform.runLater(() -> {
                    // descarta o resultado se a tabela foi recarregada nesse meio tempo
                    if (consultaAtual != versaoConsulta) {
                        // This return sits outside the try, so the finally is skipped;
                        // carregarTabela has already reset carregandoMais in that case.
                        return;
                    }

                    try {
                        if (erro != null) {
                            // A failed page stops further scroll loads so the error isn't repeated
                            // on every scroll movement.
                            fimDosRegistros = true;
                            Alerta.mostrarAlerta(stage, "Falha ao carregar mais pedidos: " + mensagemErro(erro));
                            return;
                        }

                        if (pedidos.isEmpty()) {
                            fimDosRegistros = true;
                            return;
                        }

                        lista.addAll(pedidos);
                        // Same short-page rule as the first load, but against the fixed scroll
                        // size: 90 rows back ends loading.
                        fimDosRegistros = pedidos.size() < TAMANHO_PAGINA_SCROLL;
                        atualizarQuantidadeRegistros();

                    } finally {
                        // Cleared whether the result was data, empty or an error, so the guard
                        // never stays set after this fetch is handled.
                        carregandoMais = false;
                    }
                }));
    }

    /**
     * The vertical ScrollBar exists only once the table's skin is built, so the lookup is deferred
     * at start and repeated whenever a new skin is set.
     */
    private void configurarScrollInfinito() {
        jTabela.skinProperty().addListener((obs, anterior, atual) -> {
            if (atual != null) {
                Platform.runLater(this::vincularBarraRolagem);
            }
        });

        Platform.runLater(this::vincularBarraRolagem);
    }

    private void vincularBarraRolagem() {
        ScrollBar barra = (ScrollBar) jTabela.lookup(".scroll-bar:vertical");
        if (barra != null && barra != barraRolagemVertical) {
            barraRolagemVertical = barra;
            barra.valueProperty().addListener((obs, anterior, atual) -> {
                // Fires on every value change at or past 0.85, so repeated movements near the
                // bottom call carregarMaisAoRolar and its flags drop the extra calls.
                if (atual.doubleValue() >= 0.85) {
                    carregarMaisAoRolar();
                }
            });
        }
    }

    /**
     * Walks to the innermost cause so the user sees the database message rather than the
     * CompletionException wrapper; a cause without a message is shown by its simple class name.
     */
    private static String mensagemErro(Throwable erro) {
        Throwable causa = erro;
        while (causa.getCause() != null) {
            causa = causa.getCause();
        }

        return causa.getMessage() == null ? causa.getClass().getSimpleName() : causa.getMessage();
    }

    private void atualizarQuantidadeRegistros() {
        // Counts the table's items, the sorted and filtered view, so the label shows what is
        // visible after filtering rather than everything loaded.
        int quantidadeExibida = jTabela.getItems() == null ? 0 : jTabela.getItems().size();
        lblRegistros.setText(quantidadeExibida + " Registros");
    }

    private void configurarFiltro() {
        txFiltro.textProperty().addListener((obs, oldValue, newValue) -> {

            // Guards against text changes before carregarTabela has built the filtered view.
            if (listaFiltrada == null) return;

            // Typing " 1.234 " filters with "1234", which matches orders 1234 and 51234 as a
            // substring of the number; an empty result shows all rows.
            String filtro = normalizarFiltroPedido(newValue);

            if (filtro.isEmpty()) {
                listaFiltrada.setPredicate(p -> true);
            } else {
                listaFiltrada.setPredicate(p ->
                        String.valueOf(p.getNumeroPedido()).contains(filtro)
                );
            }

            atualizarQuantidadeRegistros();
        });

        txFiltro.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ENTER) {
                // ENTER moves focus to the table so the keyboard can go on to the rows.
                jTabela.requestFocus();
            }
        });
    }

    /**
     * Deferred so the scene is read after the attachment that triggered it; setOnKeyPressed
     * replaces any earlier scene handler, so repeated scene changes don't stack handlers.
     */
    private void atalhos() {

        Platform.runLater(() -> {

            Scene scene = jTabela.getScene();
            if (scene == null) return;

            // ESC closes, F1 resizes the first page, F5 prints and F6 cancels; delivery,
            // conversion, PDF, e-mail and Welvivio are reached only through the context menu.
            scene.setOnKeyPressed(e -> {

                if (e.getCode() == KeyCode.ESCAPE) {
                    fechar();
                }

                if (e.getCode() == KeyCode.F1) {
                    mais();
                }

                if (e.getCode() == KeyCode.F5) {
                    verificarPermImpressao();
                }

                if (e.getCode() == KeyCode.F6) {
                    cancelarPedido();
                }
            });
        });
    }

    /**
     * Only a selected order labelled as faturado can be cancelled; the reason is asked first, and
     * a null from that dialog ends before any permission prompt.
     */
    private void cancelarPedido() {
        ConsultarPedidoFaturado pedido = jTabela.getSelectionModel().getSelectedItem();
        if (pedido == null) return;

        int id = pedido.getNumeroPedido();
        String status = pedido.getStatus();

        if (!status.equals("Pedido Faturado")) {
            Alerta.mostrarAlerta(stage, "Pedido já cancelado anteriormente.");
            return;
        }

        // Null means the user declined or closed the dialog, or the confirmation text failed; an
        // empty string is accepted and passed on.
        String observacao = pedirObservacaoCancelamento(id);
        if (observacao == null) {
            return;
        }

        // Without the user's own permission, an authorizer is requested for that same right
        // (code 43, the one behind isPermCancelarPedidoFaturado). A null id means no
        // authorization, and nothing is reversed.
        if (!Permissao.isPermCancelarPedidoFaturado()) {
            try {
                Integer idResponsavel =
                        PdvContext.solicitarPermissao(
                                stage,
                                TipoPermissao.ABRIR_PEDIDO,
                                "Permissao"
                        );

                if (idResponsavel != null) {
                    estornarProdutos(id, idResponsavel, observacao);
                }

            } catch (Exception e) {
                Alerta.mostrarAlerta(stage, e.getMessage());
            }

            return;
        }

        // With the user's own right, the logged-in employee is passed as both operator and
        // authorizer.
        estornarProdutos(id, SessaoAplicacao.idFunc, observacao);
    }

    /**
     * Returns the trimmed reason when Sim is pressed and null for Nao, a closed dialog or a failed
     * confirmation text, so the caller needs only a null check.
     */
    private String pedirObservacaoCancelamento(int idPedido) {
        Dialog<String> dialog = new Dialog<>();
        dialog.setTitle("Confirmacao");
        dialog.setHeaderText(null);

        ButtonType btnSim = new ButtonType("Sim", ButtonBar.ButtonData.OK_DONE);
        ButtonType btnNao = new ButtonType("Nao", ButtonBar.ButtonData.CANCEL_CLOSE);
        dialog.getDialogPane().getButtonTypes().setAll(btnSim, btnNao);

        final String mensagem;
        try {
            // Fetched before the dialog is prepared so a failure aborts without showing an empty
            // confirmation.
            mensagem = CancelamentoPedidoEntrega.mensagemConfirmacao(idPedido);
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
            return null;
        }

        TextArea observacao = new TextArea();
        observacao.setPromptText("Motivo do cancelamento");
        observacao.setPrefColumnCount(50);
        observacao.setPrefRowCount(6);
        ConfirmacaoCancelamentoPedido.preparar(dialog, stage, mensagem, observacao);

        dialog.setResultConverter(bt -> bt == btnSim
                ? normalizarObservacaoCancelamento(observacao.getText())
                : null);

        // showAndWait blocks this handler until the dialog closes; a null result from the
        // converter comes back empty and is mapped to null.
        return dialog.showAndWait().orElse(null);
    }

    /**
     * Null becomes "" so the cancellation always gets a non-null reason, e.g. "  troca  " becomes
     * "troca".
     */
    static String normalizarObservacaoCancelamento(String observacao) {
        return observacao == null ? "" : observacao.trim();
    }
    /**
     * Prints at once with the user's own right; otherwise an authorizer must be granted, and a
     * null id ends silently.
     */
    private void verificarPermImpressao() {

        if (Permissao.isPermImprimirSegViaCupom()) {
            imprimir();
            return;
        }

        try {
            Integer idResponsavel =
                    PdvContext.solicitarPermissao(
                            stage,
                            TipoPermissao.IMPRIMIR_SEGUNDA_VIA_CUPOM,
                            "Permissao"
                    );

            if (idResponsavel == null) return;

            imprimir();

        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
        }
    }

    /**
     * Prints the selected row whatever its status, using its stored XML and a "PEDIDO: number"
     * title; no selection does nothing.
     */
    private void imprimir() {

        ConsultarPedidoFaturado pedido =
                jTabela.getSelectionModel().getSelectedItem();

        if (pedido == null) return;

        try {
            service.imprimir(
                    stage,
                    pedido.getNumeroPedido(),
                    pedido.getXml(),
                    AlvoImpressao.PEDIDO,
                    "PEDIDO: " + pedido.getNumeroPedido()
            );
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
        }
    }

    /**
     * Asks for a new first-page size prefilled with the current one; a positive number reloads
     * from offset 0, e.g. 1000 shows the newest 1000 orders and scroll pages of 250 follow them.
     */
    private void mais() {

        String quant = Alerta.pedirTexto(
                stage,
                "Quantidade de Registros",
                "Informe a quantidade",
                "Quantidade:",
                String.valueOf(quantidade)
        );

        if (quant == null) return;

        try {
            // Surrounding spaces are tolerated; letters, decimals or values past the int range
            // land in the NumberFormatException branch.
            int novaQuantidade = Integer.parseInt(quant.trim());

            if (novaQuantidade <= 0) {
                Alerta.mostrarAlerta(stage, "Informe um número maior que zero.");
                return;
            }

            quantidade = novaQuantidade;
            carregarTabela();

        } catch (NumberFormatException e) {
            Alerta.mostrarAlerta(stage, "Valor inválido. Digite apenas números.");
        }
    }

    /**
     * Runs the reversal as one transaction on a single connection; any exception inside is rolled
     * back and rethrown to the outer catch, which shows its message, and the ConexaoBD is closed
     * by try-with-resources either way.
     */
    private void estornarProdutos(int numeroPedido, int idResponsavel, String observacao) {

        try (ConexaoBD banco = new ConexaoBD()) {

            Connection cx = banco.conexao_2;
            // Auto-commit is off so every change the reversal makes through cx is committed or
            // rolled back together.
            cx.setAutoCommit(false);

            try {
                // SessaoAplicacao.idFunc goes in as operator and idResponsavel as authorizer,
                // which may be the same employee.
                PoliticaCancelamentoLorlanex.ResultadoCancelamento resultado = new MetodosEstornoPDV()
                        .estornarProdutosFaturamento(
                                cx,
                                numeroPedido,
                                SessaoAplicacao.idFunc,
                                idResponsavel,
                                observacao
                        );

                cx.commit();

                // The result's extra message is appended directly after the fixed text.
                Alerta.mostrarInfo(
                        stage,
                        "Pedido cancelado com sucesso." + resultado.mensagemAposSucesso()
                );

                // The reload replaces the cancelled order's old status label and resets paging to
                // the first page.
                carregarTabela();

            } catch (Exception e) {
                cx.rollback();
                throw e;
            }

        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
        }
    }

    private void fechar() {
        // stage stays null if the table never reached a scene hosted by a Stage, and ESC then does
        // nothing.
        if (stage != null) {
            stage.close();
        }
    }

    /**
     * Reached only from the context menu: a faturado order is confirmed first, then the conversion
     * right is checked, asking for an authorizer when it is missing.
     */
    private void verificarPermTransformar() {

        ConsultarPedidoFaturado pedido =
                jTabela.getSelectionModel().getSelectedItem();

        if (pedido == null) return;

        if (!pedido.getStatus().equals("Pedido Faturado")) {
            Alerta.mostrarAlerta(stage, "Pedido não pode ser convertido.");
            return;
        }

        boolean confirmar =
                Alerta.confirmar(
                        stage,
                        "Deseja converter em Cupom Fiscal pedido ID: "
                                + pedido.getNumeroPedido() + "?"
                );

        if (!confirmar) return;

        if (!Permissao.isTransfPedEmCupomFiscal()) {

            try {
                Integer idResponsavel =
                        PdvContext.solicitarPermissao(
                                stage,
                                TipoPermissao.TRANSFORMAR_PEDIDO_EM_CUPOM,
                                "Permissao"
                        );

                if (idResponsavel != null) {
                    transformarEmCupomFiscal(pedido.getNumeroPedido());
                }

            } catch (Exception e) {
                Alerta.mostrarAlerta(stage, e.getMessage());
            }

            return;
        }

        transformarEmCupomFiscal(pedido.getNumeroPedido());
    }

    private void transformarEmCupomFiscal(int idPedido) {

        // The window closes before the conversion; the stage reference is kept and still passed as
        // owner below.
        fechar();

        try {
            PdvContext.transformarPedidoFaturadoEmCupom(stage, idPedido);
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
        }
    }

    /**
     * configurarSelecaoComBotaoDireito runs first so a right click selects the row the menu then
     * acts on.
     */
    private void configurarMenuContexto() {

        ContextMenu menu = new ContextMenu();
        configurarSelecaoComBotaoDireito();

        MenuItem itemImprimir = new MenuItem("Imprimir Cupom");
        MenuItem itemCancelar = new MenuItem("Cancelar Pedido");
        MenuItem itemEntregar = new MenuItem("Entregar pedido");
        MenuItem itemTransformar = new MenuItem("Transformar em Cupom Fiscal");
        MenuItem itemPdf = new MenuItem("Abrir PDF");
        MenuItem itemEmail = new MenuItem("Enviar por Email");
        MenuItem itemMultiloja = new MenuItem("Welvivio Impressao");
        // Visibility is set once when the menu is built, from the module check at that moment.
        itemMultiloja.setVisible(deveExibirMultiloja());

        itemImprimir.setOnAction(e -> verificarPermImpressao());
        itemCancelar.setOnAction(e -> cancelarPedido());
        itemEntregar.setOnAction(e -> entregarPedido());
        itemTransformar.setOnAction(e -> verificarPermTransformar());
        itemPdf.setOnAction(e -> abrirPdf());
        itemEmail.setOnAction(e -> enviarEmail());
        itemMultiloja.setOnAction(e -> transferirMultiloja());

        menu.getItems().addAll(
                itemImprimir,
                itemEntregar,
                itemCancelar,
                itemTransformar,
                itemPdf,
                itemEmail,
                itemMultiloja
        );

        // Re-evaluated on every opening, so Entregar is enabled only for a selected faturado
        // order; the other items stay enabled and check the selection themselves.
        menu.setOnShowing(event -> {
            ConsultarPedidoFaturado pedido =
                    jTabela.getSelectionModel().getSelectedItem();
            itemEntregar.setDisable(pedido == null || !"Pedido Faturado".equals(pedido.getStatus()));
        });

        jTabela.setContextMenu(menu);
    }

    private void entregarPedido() {

        ConsultarPedidoFaturado pedido =
                jTabela.getSelectionModel().getSelectedItem();

        // The same rule as the menu, checked again at call time.
        if (pedido == null || !"Pedido Faturado".equals(pedido.getStatus())) {
            return;
        }

        int idPedido = pedido.getNumeroPedido();

        try {
            // carregarTabela is handed to AberturaEntregaPedido as a callback.
            new AberturaEntregaPedido().abrir(stage, idPedido, this::carregarTabela);

        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, "Não foi possível abrir o cadastro de entrega: " + e.getMessage());
        }
    }

    private void abrirPdf() {

        ConsultarPedidoFaturado pedido = jTabela.getSelectionModel().getSelectedItem();
        if (pedido == null) return;

        try {
            service.PDF(pedido.getXml(), AlvoImpressao.PEDIDO, "Pedido");
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
        }
    }

    private void enviarEmail() {

        ConsultarPedidoFaturado pedido = jTabela.getSelectionModel().getSelectedItem();
        if (pedido == null) return;

        String email = Alerta.pedirTexto(
                stage,
                "Enviar Email",
                "Informe o email do destinatário",
                "Email:",
                ""
        );

        // A cancelled prompt or blank address stops before anything is sent.
        if (email == null || email.isBlank()) return;

        try {
            service.email(pedido.getXml(), email, AlvoImpressao.PEDIDO);
            Alerta.mostrarInfo(stage, "E-mail enviado com sucesso.");
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
        }
    }

    /**
     * Unlike the other actions, no selection shows a message instead of returning silently.
     */
    private void transferirMultiloja() {
        ConsultarPedidoFaturado pedido = jTabela.getSelectionModel().getSelectedItem();
        if (pedido == null) {
            Alerta.mostrarAlerta(stage, "Selecione um pedido.");
            return;
        }

        // The ConexaoBD is closed once the order is queued or the step fails.
        try (ConexaoBD cx = new ConexaoBD()) {
            enviarPedidoTransferenciaWelvivio(cx, pedido.getNumeroPedido());
            Alerta.mostrarInfo(stage, "Impressao adicionada a fila Welvivio.");
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
        }
    }

    /**
     * Rows select themselves on a right press; empty rows are skipped, so right-clicking below the
     * data keeps the current selection.
     */
    private void configurarSelecaoComBotaoDireito() {

        jTabela.setRowFactory(table -> {
            TableRow<ConsultarPedidoFaturado> row = new TableRow<>();

            row.setOnMousePressed(event -> {
                if (!row.isEmpty() && event.getButton() == MouseButton.SECONDARY) {
                    jTabela.getSelectionModel().clearAndSelect(row.getIndex());
                }
            });

            return row;
        });
    }

    /**
     * Re-reads the order by id because the table holds only the formatted date and value, while
     * the outbox takes the raw timestamp and BigDecimal; a missing row throws and nothing is
     * queued.
     */
    private void enviarPedidoTransferenciaWelvivio(ConexaoBD cx, int numeroPedido) throws Exception {
        try (PreparedStatement buscarPedido = cx.conexao_2.prepareStatement(sqlBuscarPedidoTransferencia())) {
            buscarPedido.setInt(1, numeroPedido);
            try (ResultSet rs = buscarPedido.executeQuery()) {
                if (!rs.next()) {
                    throw new IllegalStateException("Pedido nao encontrado para transferencia Welvivio.");
                }

                transferenciaOutboxService.enfileirar(
                        PdvContext.getIdSistema(),
                        rs.getInt("id_pedido"),
                        STATUS_IMPRESSAO_CUPOM,
                        rs.getTimestamp("datahora"),
                        rs.getBigDecimal("valorliq"),
                        rs.getString("xml")
                );
            }
        }
    }

    static boolean deveExibirMultiloja() {
        return Modulos.isWELVIVIO();
    }

    /**
     * Null becomes ""; after trimming, dots, hyphens and slashes are removed, e.g. "12-34/5"
     * becomes "12345".
     */
    static String normalizarFiltroPedido(String filtro) {
        return filtro == null ? "" : filtro.trim()
                .replace(".", "")
                .replace("-", "")
                .replace("/", "");
    }

    static String sqlBuscarPedidoTransferencia() {
        return "SELECT id_pedido, xml, datahora, valorliq FROM tbl_pedido WHERE id_pedido = ?";
    }

    /**
     * Gives initialize the page size as the starting quantidade.
     */
    static int tamanhoPaginaScroll() {
        return TAMANHO_PAGINA_SCROLL;
    }

    /**
     * Returns only status 3 or 4 orders with no row in tbl_consultapedido, through the LEFT JOIN
     * with IS NULL; id_pedido breaks ties between equal timestamps so consecutive LIMIT and OFFSET
     * pages follow one order, and the date comes back as DD/MM/YYYY HH24:MI text.
     */
    static String sqlConsultaPedidosFaturados() {
        return """
                    SELECT valorliq,
                           tbl_pedido.id_pedido,
                           TO_CHAR(tbl_pedido.datahora, 'DD/MM/YYYY HH24:MI') AS datahora,
                           tbl_pedido.xml,
                           tbl_pedido.status
                    FROM tbl_pedido
                    LEFT JOIN tbl_consultapedido
                           ON tbl_consultapedido.pedido = tbl_pedido.id_pedido
                    WHERE tbl_consultapedido.pedido IS NULL
                      AND (tbl_pedido.status = 3 OR tbl_pedido.status = 4)
                    ORDER BY tbl_pedido.datahora DESC, tbl_pedido.id_pedido DESC
                    LIMIT ? OFFSET ?
                """;
    }
}
