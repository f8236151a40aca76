/*
 * Shows the store's order transfers that are still waiting to be printed in a JavaFX table and
 * lets the user print one or mark it as printed. Loading and status updates run on daemon threads
 * through Task. Their results come back on the FX thread to update pedidosPendentes, the full
 * pending list, and pedidos, the part of it shown in the table. Footer labels, the context menu
 * and F1, F5, F6 and Escape all call the same handlers.
 */
package welvivio.ultimate.controller;

import norvotor.ui.util.Alerta;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.Scene;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.stage.Stage;

import welvivio.WelvivioContext;
import welvivio.ultimate.model.TransferenciaPedidoObjeto;
import welvivio.ultimate.service.TransferenciaPedidoEndpoint;

public class TransferenciaPedidoController {

    /**
     * Status 1 marks the orders listed as pending; marking one as printed sends status 2, and the
     * order is then dropped from both lists.
     */
    private static final int STATUS_IMPRESSAO_CUPOM = 1;
    private static final int STATUS_IMPRESSAO_CUPOM_OK = 2;

    @FXML
    private Label lblBtDireito;

    @FXML
    private TableView<TransferenciaPedidoObjeto> tabela;

    @FXML
    private Label lblRegistros;

    @FXML
    private Label lblMais;

    @FXML
    private Label lblImprimir;

    @FXML
    private Label lblRemover;

    @FXML
    private Label lblSair;

    /**
     * Set once the table is in a scene whose window is a Stage, and null until then; fechar looks
     * the window up from the scene when it is null.
     */
    private Stage stage;

    private final TransferenciaPedidoEndpoint endpoint = new TransferenciaPedidoEndpoint();
    private final ObservableList<TransferenciaPedidoObjeto> pedidos = FXCollections.observableArrayList();

    /**
     * The whole filtered result of the last load; pedidos holds at most quantidade of its first
     * entries.
     */
    private List<TransferenciaPedidoObjeto> pedidosPendentes = new ArrayList<>();
    /**
     * Maximum number of rows shown, changed through mais; it limits only the display, not what is
     * fetched.
     */
    private int quantidade = 250;

    @FXML
    public void initialize() {

        tabela.sceneProperty().addListener((obs, oldScene, newScene) -> {
            if (newScene != null) {

                var janela = newScene.getWindow();
                if (janela instanceof Stage sceneStage) {
                    stage = sceneStage;
                }

                // A scene may get its window after it is attached, so the window property is
                // watched as well and stage follows later changes.
                newScene.windowProperty().addListener((windowObs, oldWindow, newWindow) -> {
                    if (newWindow instanceof Stage janelaNova) {
                        stage = janelaNova;
                    }
                });

                configurarAtalhos(newScene);
            }
        });

        inicializarTabela();
        configurarMenuContexto();
        configurarAtalhosRodape();
        // The table is bound to pedidos before loading starts, so later setAll and remove calls
        // show up without more wiring.
        tabela.setItems(pedidos);
        carregarTabela();
    }

    private void configurarAtalhosRodape() {
        lblMais.setOnMouseClicked(e -> mais());
        lblImprimir.setOnMouseClicked(e -> imprimir());
        lblRemover.setOnMouseClicked(e -> marcarComoImpresso());
        lblSair.setOnMouseClicked(e -> fechar());
    }

    private void inicializarTabela() {

        tabela.getColumns().clear();

        TableColumn<TransferenciaPedidoObjeto, Integer> colNumero =
                new TableColumn<>("Número do pedido");
        TableColumn<TransferenciaPedidoObjeto, String> colEmissao =
                new TableColumn<>("Emissão");
        TableColumn<TransferenciaPedidoObjeto, String> colStatus =
                new TableColumn<>("Status");
        TableColumn<TransferenciaPedidoObjeto, String> colValor =
                new TableColumn<>("Valor líquido");
        TableColumn<TransferenciaPedidoObjeto, String> colEmpresa =
                new TableColumn<>("Empresa");

        colNumero.setCellValueFactory(new PropertyValueFactory<>("numeroPedido"));
        colEmissao.setCellValueFactory(new PropertyValueFactory<>("emissaoFormatada"));
        colStatus.setCellValueFactory(new PropertyValueFactory<>("statusDescricao"));
        colValor.setCellValueFactory(new PropertyValueFactory<>("valorLiquidoFormatado"));
        colEmpresa.setCellValueFactory(new PropertyValueFactory<>("empresa"));

        colNumero.setPrefWidth(170);
        colEmissao.setPrefWidth(160);
        colStatus.setPrefWidth(190);
        colValor.setPrefWidth(170);
        colEmpresa.setPrefWidth(180);

        tabela.getColumns().addAll(colNumero, colEmissao, colStatus, colValor, colEmpresa);

        tabela.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
    }

    private void carregarTabela() {

        // Checked on the FX thread before any request; with no idSistema nothing is loaded and the
        // label keeps its previous text.
        if (WelvivioContext.idSistema == null || WelvivioContext.idSistema.isBlank()) {
            Alerta.mostrarAlerta(stage, "ID do sistema não encontrado para consultar transferências.");
            return;
        }

        lblRegistros.setText("Carregando...");

        Task<List<TransferenciaPedidoObjeto>> task = new Task<>() {
            @Override
            protected List<TransferenciaPedidoObjeto> call() throws Exception {
                // The permission check runs on the worker thread together with the listing, so
                // neither call blocks the UI.
                if (!endpoint.podeConsultar(WelvivioContext.idSistema)) {
                    throw new IllegalStateException("Loja sem permissão para consultar transferência de pedido.");
                }

                return endpoint.listar(WelvivioContext.idSistema);
            }
        };

        // Mantém apenas os pedidos que ainda aguardam impressão
        task.setOnSucceeded(e -> {
            // The null check comes first because comparing with an int would unbox a null status
            // and throw; statuses 1, 2, null and 1 leave two pending orders.
            pedidosPendentes = new ArrayList<>(task.getValue()
                    .stream()
                    .filter(pedido -> pedido.getStatus() != null && pedido.getStatus() == STATUS_IMPRESSAO_CUPOM)
                    .toList());

            atualizarTabelaVisivel();
        });

        task.setOnFailed(e -> {
            // Replaces the Carregando... text with the current count before the error is shown.
            atualizarQuantidade();
            Alerta.mostrarAlerta(stage, mensagemErro(task.getException()));
        });

        Thread thread = new Thread(task, "transferencia-pedido-welvivio");
        // Daemon threads do not keep the JVM alive if the window closes while a request is still
        // running.
        thread.setDaemon(true);
        thread.start();
    }

    private void configurarMenuContexto() {

        ContextMenu menu = new ContextMenu();

        MenuItem itemImprimir = new MenuItem("Imprimir pedido");
        MenuItem itemRemover = new MenuItem("Remover pedido");

        itemImprimir.setOnAction(e -> imprimir());
        itemRemover.setOnAction(e -> marcarComoImpresso());

        menu.getItems().addAll(itemImprimir, itemRemover);

        tabela.setContextMenu(menu);

        // Clique com o botão direito também seleciona a linha
        tabela.setRowFactory(table -> {
            TableRow<TransferenciaPedidoObjeto> row = new TableRow<>();

            row.setOnMousePressed(event -> {
                if (!row.isEmpty() && event.getButton() == MouseButton.SECONDARY) {
                    tabela.getSelectionModel().clearAndSelect(row.getIndex());
                }
            });

            return row;
        });
    }

    private void configurarAtalhos(Scene scene) {

        // Deferred with runLater. The filter sees keys before focused controls do, and consume
        // stops them from going further. Each scene the table joins gets its own filter.
        Platform.runLater(() -> {
            scene.addEventFilter(KeyEvent.KEY_PRESSED, e -> {

                if (e.getCode() == KeyCode.ESCAPE) {
                    fechar();
                    e.consume();
                }

                if (e.getCode() == KeyCode.F1) {
                    mais();
                    e.consume();
                }

                if (e.getCode() == KeyCode.F5) {
                    imprimir();
                    e.consume();
                }

                if (e.getCode() == KeyCode.F6) {
                    marcarComoImpresso();
                    e.consume();
                }
            });
        });
    }

    /**
     * Does nothing without a selection; the order's XML is printed under the name
     * Pedido.<numeroPedido>, and any failure is shown as an alert through mensagemErro.
     */
    private void imprimir() {

        TransferenciaPedidoObjeto pedido = tabela.getSelectionModel().getSelectedItem();

        if (pedido == null) {
            return;
        }

        try {
            WelvivioContext.imprimirPedidoFx(
                    stage,
                    pedido.getXml(),
                    "Pedido." + pedido.getNumeroPedido()
            );
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, mensagemErro(e));
        }
    }

    private void marcarComoImpresso() {
        TransferenciaPedidoObjeto pedido = tabela.getSelectionModel().getSelectedItem();

        if (pedido == null) {
            return;
        }

        // The order is captured before the thread starts, so the one removed on success is the one
        // that was updated, even if the selection changes meanwhile.
        Task<Void> task = new Task<>() {
            @Override
            protected Void call() throws Exception {
                endpoint.atualizarStatus(pedido.getIdTransfPedido(), STATUS_IMPRESSAO_CUPOM_OK);
                return null;
            }
        };

        task.setOnSucceeded(e -> {
            // Removed from both lists, so the visible list shrinks by one; the next pending order
            // past the limit appears only after atualizarTabelaVisivel runs again.
            pedidosPendentes.remove(pedido);
            pedidos.remove(pedido);
            atualizarQuantidade();
        });

        task.setOnFailed(e -> Alerta.mostrarAlerta(stage, mensagemErro(task.getException())));

        Thread thread = new Thread(task, "transferencia-pedido-status-welvivio");
        thread.setDaemon(true);
        thread.start();
    }

    private void mais() {

        String quant = Alerta.pedirTexto(
                stage,
                "Quantidade de registros",
                "Informe a quantidade",
                "Quantidade:",
                String.valueOf(quantidade)
        );

        // null means the dialog was cancelled, and the limit stays as it was.
        if (quant == null) {
            return;
        }

        try {
            // Input is trimmed first, so " 300 " sets 300; zero, negatives and non-numbers keep
            // the old value and show an alert.
            int novaQuantidade = Integer.parseInt(quant.trim());
            if (novaQuantidade <= 0) {
                Alerta.mostrarAlerta(stage, "Informe um número maior que zero.");
                return;
            }

            quantidade = novaQuantidade;
            atualizarTabelaVisivel();
        } catch (NumberFormatException e) {
            Alerta.mostrarAlerta(stage, "Valor inválido. Digite apenas números.");
        }
    }

    private void atualizarTabelaVisivel() {
        // Shows the first quantidade pending orders in loaded order; with 400 pending and the
        // default 250, rows 251 to 400 stay hidden until the limit is raised.
        pedidos.setAll(pedidosPendentes
                .stream()
                .limit(quantidade)
                .toList());

        atualizarQuantidade();
    }

    private void atualizarQuantidade() {
        lblRegistros.setText(pedidos.size() + " registros");
    }

    /**
     * The specific 401, 403 and 404 checks must come before the general HTTP check, or they would
     * get the connection message. Messages with none of these markers, such as the permission
     * error thrown in carregarTabela, are shown unchanged.
     */
    private String mensagemErro(Throwable erro) {
        String mensagem = erro == null ? null : erro.getMessage();

        if (mensagem == null || mensagem.isBlank()) {
            return "Não foi possível concluir a operação.";
        }

        if (mensagem.contains("HTTP 401")) {
            return "Sessão expirada. Atualize o token e tente novamente.";
        }

        if (mensagem.contains("HTTP 403")) {
            return "Esta loja não possui permissão para executar esta ação.";
        }

        if (mensagem.contains("HTTP 404")) {
            return "As informações solicitadas não foram encontradas no Welvivio.";
        }

        // Não exibe ao usuário respostas brutas do servidor
        if (mensagem.contains("HTTP ")
                || mensagem.contains("Body:")
                || mensagem.contains("Resposta:")
                || mensagem.contains("<html")
                || mensagem.contains("{\"timestamp\"")) {
            return "Não foi possível comunicar com o servidor Welvivio. Verifique a conexão e tente novamente.";
        }

        return mensagem;
    }

    private void fechar() {
        // Uses the captured stage first and otherwise looks it up from the table's scene; if
        // neither exists, nothing is closed.
        Stage janela = stage;

        if (janela == null
                && tabela.getScene() != null
                && tabela.getScene().getWindow() instanceof Stage sceneStage) {
            janela = sceneStage;
        }

        if (janela != null) {
            janela.close();
        }
    }
}
