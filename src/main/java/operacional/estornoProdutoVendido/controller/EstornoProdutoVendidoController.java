/*
 * Runs the screen for returning items from a sold order: the user loads an order by number, marks
 * how much of each item comes back, and submits the return. initialize builds the fields, the
 * table and the event handlers. buscarPedido and listarPedidos both end in carregarPedido, which
 * fills `dados` from the service. Selecting a row copies that item into the edit panel through
 * selecionarItem, and aplicarItem writes the typed quantity and total back onto the same
 * ItemEstorno object. estornar checks the form, builds an EstoqueModel in retornaDados, calls the
 * service, prints, notifies aoConcluir and closes the window; `stage` stays null until
 * initialize's deferred step finds the window.
 */
package operacional.estornoProdutoVendido.controller;

import ajuste.layout.service.BotoesTemaInvertido;

import norvotor.ui.util.Alerta;
import norvotor.ui.util.FormatGeral;
import norvotor.ui.util.JanelaAuxiliar;
import norvotor.ui.util.Texto;
import norvotor.ui.util.Valor;
import norvotor.ui.util.model.VendedorModel;

import cadastro.informarcliente.controller.InformarClienteController;
import cadastro.informarcliente.model.InformaCliente;
import cadastro.informarcliente.model.ModoInformarCliente;
import cadastro.informarcliente.model.TipoCliente;
import cadastro.informarcliente.model.TipoPesquisa;

import core.permissao.Permissao;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.stage.Stage;

import operacional.OperacionalContext;
import operacional.estornoProdutoVendido.dao.ConsultaDevolucaoDAO;
import operacional.estornoProdutoVendido.model.DevolucaoResultado;
import operacional.estornoProdutoVendido.model.EstoqueModel;
import operacional.estornoProdutoVendido.model.ItemEstorno;
import operacional.estornoProdutoVendido.model.PedidoDevolucaoModel;
import operacional.estornoProdutoVendido.model.TipoRessarcimento;
import operacional.estornoProdutoVendido.service.EstornoProdutoVendidoService;

/**
 * The static helpers read only their arguments, so the rules for situation, labels, quantities and
 * client data can be followed without the JavaFX fields.
 */
public class EstornoProdutoVendidoController {

    @FXML private Parent raiz;
    @FXML private Label txProduto;
    @FXML private Label txCodigo;
    @FXML private TextField txPesquisa;
    @FXML private TextField txQuantidade;
    @FXML private TextField txValor;
    @FXML private TextField txValorTotal;
    @FXML private Label tituloQuantidade;
    @FXML private Label tituloValorPedido;
    @FXML private Label campoValorPedido;
    @FXML private TextField campoTotalEstorno;
    @FXML private TextField campoJustificativa;
    @FXML private Button bADD;
    @FXML private Button bSalvar;
    @FXML private Label campoVendedorPedido;
    @FXML private ComboBox<TipoRessarcimento> comboRessarcimento;
    @FXML private Label campoClientePedido;
    @FXML private Button bInformarCliente;
    @FXML private Button bBuscarPedidos;
    @FXML private TableView<ItemEstorno> jTable1;

    private Stage stage;
    /**
     * Backing list of the table; aplicarItem changes the ItemEstorno objects in place, which is
     * why it calls jTable1.refresh() afterwards.
     */
    private final ObservableList<ItemEstorno> dados = FXCollections.observableArrayList();
    private final EstornoProdutoVendidoService service = new EstornoProdutoVendidoService();
    /**
     * The row shown in the edit panel; set only by selecionarItem and set to null by
     * limparEdicaoItem.
     */
    private ItemEstorno itemEstorno;
    /**
     * Null until a load succeeds and again after a failed load; informarCliente, estornar and
     * retornaDados depend on it being set.
     */
    private PedidoDevolucaoModel pedidoCarregado;
    /**
     * Assigned only when service.estornar returns; getResultado exposes it to the caller of this
     * screen.
     */
    private DevolucaoResultado resultado;
    /**
     * Starts as a no-op and setAoConcluir never stores null, so notificarConclusao can call it
     * without a check.
     */
    private Consumer<DevolucaoResultado> aoConcluir = resultado -> {};

    @FXML
    private void initialize() {
        BotoesTemaInvertido.instalar(raiz);
        inicializarCampos();
        acompanharFontePainelNoValorPedido();
        iniciarTabela();
        iniciarEventos();
        // The scene and window exist only after the FXML is attached, so the lookup is deferred;
        // if there is still no window, no shortcuts are installed and `stage` stays null.
        Platform.runLater(() -> {
            if (jTable1.getScene() == null || jTable1.getScene().getWindow() == null) {
                return;
            }
            stage = (Stage) jTable1.getScene().getWindow();
            // Replaces any key handler already on the scene: F1 focuses the search field, F2 the
            // quantity and F3 opens the order list.
            stage.getScene().setOnKeyPressed(e -> {
                if (e.getCode() == KeyCode.F1) txPesquisa.requestFocus();
                else if (e.getCode() == KeyCode.F2) txQuantidade.requestFocus();
                else if (e.getCode() == KeyCode.F3) listarPedidos();
            });
            txPesquisa.requestFocus();
        });
    }

    private void inicializarCampos() {
        Valor.campoQuantidadeSemNavegacao(txQuantidade);
        Valor.campoDesabilitar(txValor);
        Valor.campoDesabilitar(txValorTotal);
        // Kept focus-traversable so calcularPreviaValorTotal can move focus here, after which
        // Enter fires aplicarItem through this field's action.
        txValorTotal.setFocusTraversable(true);
        Valor.campoDesabilitar(campoTotalEstorno);
        Texto.campoTextoMaiuEMinu(campoJustificativa);
        // With null this shows "Não informado".
        campoVendedorPedido.setText(nomeVendedorPedido(null));
        ObservableList<TipoRessarcimento> tipos = FXCollections.observableArrayList(
                TipoRessarcimento.CREDITO,
                TipoRessarcimento.DINHEIRO
        );
        comboRessarcimento.setItems(tipos);
        // CREDITO is the default, and with it estornar refuses to save unless the order has a PF
        // or PJ client id.
        comboRessarcimento.getSelectionModel().select(TipoRessarcimento.CREDITO);
        txQuantidade.setText("0");
        txValor.setText("0,00");
        txValorTotal.setText("0,00");
        campoValorPedido.setText(FormatGeral.formatoDinheiro(BigDecimal.ZERO));
        campoTotalEstorno.setText("0,00");
        // Saving stays off until carregarPedido loads an order and the user has the completion
        // permission.
        bSalvar.setDisable(true);
    }

    private void iniciarTabela() {
        // Clears any columns from the FXML so the table holds exactly the nine built here.
        jTable1.getColumns().clear();
        TableColumn<ItemEstorno, String> colCodigo = new TableColumn<ItemEstorno, String>("Código");
        TableColumn<ItemEstorno, String> colProduto = new TableColumn<ItemEstorno, String>("Produto");
        TableColumn<ItemEstorno, String> colSituacao = new TableColumn<ItemEstorno, String>("Situação");
        TableColumn<ItemEstorno, BigDecimal> colVendida = new TableColumn<ItemEstorno, BigDecimal>("Qtd. vendida");
        TableColumn<ItemEstorno, BigDecimal> colDevolvida = new TableColumn<ItemEstorno, BigDecimal>("Já devolvida");
        TableColumn<ItemEstorno, BigDecimal> colDisponivel = new TableColumn<ItemEstorno, BigDecimal>("Disponível");
        TableColumn<ItemEstorno, BigDecimal> colSelecionada = new TableColumn<ItemEstorno, BigDecimal>("A devolver");
        TableColumn<ItemEstorno, BigDecimal> colValor = new TableColumn<ItemEstorno, BigDecimal>("Valor líquido");
        TableColumn<ItemEstorno, BigDecimal> colTotal = new TableColumn<ItemEstorno, BigDecimal>("Total");
        colCodigo.setCellValueFactory(new PropertyValueFactory<ItemEstorno, String>("codigoBarras"));
        colProduto.setCellValueFactory(new PropertyValueFactory<ItemEstorno, String>("produto"));
        // Situação is not a model property; each cell computes it from the row's quantities
        // through situacaoVisual.
        colSituacao.setCellValueFactory(item -> new ReadOnlyStringWrapper(situacaoVisual(item.getValue())));
        colSituacao.setCellFactory(coluna -> new TableCell<ItemEstorno, String>() {
            @Override
            protected void updateItem(String situacao, boolean vazio) {
                super.updateItem(situacao, vazio);
                setText(vazio ? null : situacao);
                // The table reuses cells, so the previous style class has to be removed before the
                // one for the new value is added; "DISPONÍVEL" and empty cells get no class.
                getStyleClass().removeAll("situacao-no-estorno", "situacao-devolvido", "situacao-parcial");
                if (vazio || situacao == null) {
                    return;
                }
                if ("NO ESTORNO".equals(situacao)) {
                    getStyleClass().add("situacao-no-estorno");
                } else if ("JÁ DEVOLVIDO".equals(situacao)) {
                    getStyleClass().add("situacao-devolvido");
                } else if ("DEVOLVIDO PARCIAL".equals(situacao)) {
                    getStyleClass().add("situacao-parcial");
                }
            }
        });
        colVendida.setCellValueFactory(new PropertyValueFactory<ItemEstorno, BigDecimal>("quantidadeVendida"));
        colDevolvida.setCellValueFactory(new PropertyValueFactory<ItemEstorno, BigDecimal>("quantidadeDevolvida"));
        colDisponivel.setCellValueFactory(new PropertyValueFactory<ItemEstorno, BigDecimal>("quantidadeDisponivel"));
        // "A devolver" shows the quantity marked in this return, and Total shows the precoTotal
        // that aplicarItem sets.
        colSelecionada.setCellValueFactory(new PropertyValueFactory<ItemEstorno, BigDecimal>("quantidade"));
        colValor.setCellValueFactory(new PropertyValueFactory<ItemEstorno, BigDecimal>("preco"));
        colTotal.setCellValueFactory(new PropertyValueFactory<ItemEstorno, BigDecimal>("precoTotal"));
        colCodigo.setPrefWidth(95);
        colProduto.setPrefWidth(220);
        colSituacao.setPrefWidth(125);
        colVendida.setPrefWidth(70);
        colDevolvida.setPrefWidth(85);
        colDisponivel.setPrefWidth(75);
        colSelecionada.setPrefWidth(80);
        colValor.setPrefWidth(90);
        colTotal.setPrefWidth(90);
        FormatGeral.formatoColDecimalAte3(colVendida);
        FormatGeral.formatoColDecimalAte3(colDevolvida);
        FormatGeral.formatoColDecimalAte3(colDisponivel);
        FormatGeral.formatoColDecimalAte3(colSelecionada);
        FormatGeral.formatoColDinheiro(colValor);
        FormatGeral.formatoColDinheiro(colTotal);
        jTable1.getColumns().addAll(colCodigo, colProduto, colSituacao, colVendida, colDevolvida, colDisponivel, colSelecionada, colValor, colTotal);
        jTable1.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        jTable1.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
        // Rows get their own "item-" classes from the same situation text that the Situação cell
        // uses, cleared on each reuse for the same reason.
        jTable1.setRowFactory(tabela -> new TableRow<ItemEstorno>() {
            @Override
            protected void updateItem(ItemEstorno item, boolean vazio) {
                super.updateItem(item, vazio);
                getStyleClass().removeAll("item-no-estorno", "item-ja-devolvido", "item-devolvido-parcial");
                if (vazio || item == null) {
                    return;
                }
                String situacao = situacaoVisual(item);
                if ("NO ESTORNO".equals(situacao)) {
                    getStyleClass().add("item-no-estorno");
                } else if ("JÁ DEVOLVIDO".equals(situacao)) {
                    getStyleClass().add("item-ja-devolvido");
                } else if ("DEVOLVIDO PARCIAL".equals(situacao)) {
                    getStyleClass().add("item-devolvido-parcial");
                }
            }
        });
        jTable1.setItems(dados);
    }

    /**
     * Being marked in the current return wins over history. Example: sold 5, returned 2, available
     * 3, marked 0 gives "DEVOLVIDO PARCIAL"; returned 5, available 0 gives "JÁ DEVOLVIDO"; any
     * marked quantity above 0 gives "NO ESTORNO". A null item gives "", which matches no style
     * class.
     */
    static String situacaoVisual(ItemEstorno item) {
        if (item == null) {
            return "";
        }
        if (positivo(item.getQuantidade())) {
            return "NO ESTORNO";
        }
        if (positivo(item.getQuantidadeDevolvida()) && !positivo(item.getQuantidadeDisponivel())) {
            return "JÁ DEVOLVIDO";
        }
        if (positivo(item.getQuantidadeDevolvida())) {
            return "DEVOLVIDO PARCIAL";
        }
        return "DISPONÍVEL";
    }

    /**
     * Null counts as not positive, so missing quantities behave like zero in every check that uses
     * this.
     */
    private static boolean positivo(BigDecimal valor) {
        return valor != null && valor.compareTo(BigDecimal.ZERO) > 0;
    }

    private void iniciarEventos() {
        txPesquisa.setOnAction(e -> buscarPedido());
        bADD.setOnAction(e -> aplicarItem());
        bSalvar.setOnAction(e -> estornar());
        bInformarCliente.setOnAction(e -> informarCliente());
        bBuscarPedidos.setOnAction(e -> listarPedidos());
        txQuantidade.setOnAction(e -> calcularPreviaValorTotal());
        // Each keystroke recomputes the preview silently, while Enter (setOnAction) validates with
        // alerts and moves focus.
        txQuantidade.textProperty().addListener((obs, antes, depois) -> atualizarPreviaValorTotal(depois));
        txValorTotal.setOnAction(e -> aplicarItem());
        // A selection change refills the edit panel; a primary double-click applies the selected
        // row using the quantity already in the field.
        jTable1.getSelectionModel().selectedItemProperty().addListener((obs, antes, depois) -> selecionarItem(depois));
        jTable1.setOnMouseClicked(event -> {
            if (event.getButton() == MouseButton.PRIMARY && event.getClickCount() == 2) {
                aplicarItem(jTable1.getSelectionModel().getSelectedItem());
            }
        });
    }

    /**
     * Text that is not an integer, including empty text or numbers beyond int range, is rejected
     * with an alert before any lookup.
     */
    private void buscarPedido() {
        int idPedido;
        try {
            idPedido = Integer.parseInt(txPesquisa.getText().trim());
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, "Informe um número de pedido válido.");
            return;
        }
        carregarPedido(idPedido);
    }

    /**
     * Rebuilds the whole screen from the service result, and on any exception resets it to the
     * empty state with saving disabled. The search field is rewritten so an order picked from the
     * list also shows its number. limparEdicaoItem runs before selectFirst, and the selection
     * change then refills the panel with the first row.
     */
    private void carregarPedido(int idPedido) {
        try {
            txPesquisa.setText(String.valueOf(idPedido));
            pedidoCarregado = service.buscarPedido(idPedido);
            dados.setAll(pedidoCarregado.getItens());
            atualizarValorPedido();
            atualizarClientePedido();
            campoVendedorPedido.setText(nomeVendedorPedido(pedidoCarregado));
            limparEdicaoItem();
            // The total is recomputed from the quantities the loaded items already carry.
            setarCamposTotal();
            bSalvar.setDisable(!Permissao.isPermConcluirDevolucao());
            if (!dados.isEmpty()) {
                jTable1.getSelectionModel().selectFirst();
            }
        } catch (Exception e) {
            pedidoCarregado = null;
            dados.clear();
            atualizarValorPedido();
            campoClientePedido.setText("Não identificado");
            campoVendedorPedido.setText(nomeVendedorPedido(null));
            limparEdicaoItem();
            bSalvar.setDisable(true);
            Alerta.mostrarAlerta(stage, "Falha ao buscar pedido: " + e.getMessage());
        }
    }

    /**
     * A seller id of 0 or less means no seller; the null returned is passed on to the EstoqueModel
     * as-is.
     */
    static VendedorModel vendedorDoPedido(PedidoDevolucaoModel pedido) {
        if (pedido == null || pedido.getIdVendedor() <= 0) {
            return null;
        }
        VendedorModel vendedor = new VendedorModel();
        vendedor.setIdVendedor(pedido.getIdVendedor());
        vendedor.setNome(texto(pedido.getNomeVendedor()).trim());
        return vendedor;
    }

    /**
     * Example: seller id 7 with a blank name gives "Vendedor #7"; id 0 gives "Não informado".
     */
    static String nomeVendedorPedido(PedidoDevolucaoModel pedido) {
        if (pedido == null || pedido.getIdVendedor() <= 0) {
            return "Não informado";
        }
        String nome = texto(pedido.getNomeVendedor()).trim();
        return nome.isEmpty() ? "Vendedor #" + pedido.getIdVendedor() : nome;
    }

    static String nomeClientePedido(PedidoDevolucaoModel pedido) {
        if (pedido == null || pedido.getNomeCliente() == null || pedido.getNomeCliente().isBlank()) {
            return "Não identificado";
        }
        return pedido.getNomeCliente();
    }

    /**
     * The client is read from the dialog's controller once the call returns; a null client leaves
     * the order unchanged. The choice changes only pedidoCarregado in memory and reaches the save
     * through retornaDados.
     */
    private void informarCliente() {
        if (pedidoCarregado == null) {
            Alerta.mostrarInfo(stage, "Busque o pedido antes de informar o cliente.");
            return;
        }
        try {
            JanelaAuxiliar janelaCliente = new JanelaAuxiliar(stage);
            InformarClienteController controller = janelaCliente.showComPerfilTelaPrincipal(
                    "Informar cliente",
                    "/fxml/main/informarcliente.fxml",
                    c -> {
                        c.pegarStageJanelaPrincipal(janelaCliente, stage);
                        c.setModo(ModoInformarCliente.INFORMAR_CLIENTE);
                        c.setTipoPesquisa(TipoPesquisa.ClIENTE);
                    }
            );
            InformaCliente cliente = controller.getCliente();
            if (cliente == null) {
                return;
            }
            aplicarClienteSelecionado(pedidoCarregado, cliente);
            atualizarClientePedido();
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, "Falha ao informar cliente: " + e.getMessage());
        }
    }

    /**
     * An order picked here goes through carregarPedido, the same path as typing its number.
     */
    private void listarPedidos() {
        try {
            JanelaAuxiliar janela = new JanelaAuxiliar(stage);
            BuscarPedidoDevolucaoController controller = janela.showComPerfilTelaPrincipal(
                    "Pedidos disponíveis para devolução",
                    "/fxml/operacional/estorno/buscarPedidoDevolucao.fxml",
                    c -> {}
            );
            if (controller.getSelecionado() != null) {
                carregarPedido(controller.getSelecionado().getIdPedido());
            }
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, "Falha ao abrir a lista de pedidos: " + e.getMessage());
        }
    }

    /**
     * Only one of the two ids is kept: a PF client sets idClientePf and clears idClientePj, a PJ
     * client the reverse, and any other type clears both while still copying the name.
     */
    static void aplicarClienteSelecionado(PedidoDevolucaoModel pedido, InformaCliente cliente) {
        pedido.setIdClientePf(cliente.getTipo() == TipoCliente.CLIENTE_PF ? cliente.getIdCliente() : null);
        pedido.setIdClientePj(cliente.getTipo() == TipoCliente.CLIENTE_PJ ? cliente.getIdCliente() : null);
        pedido.setNomeCliente(cliente.getNome());
    }

    private void atualizarClientePedido() {
        campoClientePedido.setText(nomeClientePedido(pedidoCarregado));
        // "Alterar cliente" is shown only when a PF or PJ id is present; a name alone does not
        // count.
        boolean identificado = pedidoCarregado != null && (pedidoCarregado.getIdClientePf() != null || pedidoCarregado.getIdClientePj() != null);
        bInformarCliente.setText(identificado ? "Alterar cliente" : "Informar cliente");
    }

    /**
     * itemEstorno is assigned before txQuantidade is changed, because that change fires
     * atualizarPreviaValorTotal, which reads itemEstorno; the total and button text set after it
     * end up consistent with that listener.
     */
    private void selecionarItem(ItemEstorno item) {
        itemEstorno = item;
        if (item == null) {
            limparEdicaoItem();
            return;
        }
        txProduto.setText(item.getProduto());
        // Bar code and product code are joined with " | ", with null shown as empty.
        txCodigo.setText(texto(item.getCodigoBarras()) + " | " + texto(item.getCodigoProduto()));
        tituloQuantidade.setText(textoQuantidadeDisponivel(item.getQuantidadeDisponivel()));
        BigDecimal quantidadeEdicao = quantidadeInicial(item.getQuantidade(), item.getQuantidadeDisponivel());
        txQuantidade.setText(Valor.formataQuantidade(quantidadeEdicao));
        txValor.setText(Valor.formataValor(item.getPreco()));
        txValorTotal.setText(Valor.formataValor(ConsultaDevolucaoDAO.valorDevolucao(item.getPreco(), quantidadeEdicao)));
        bADD.setText(textoAcaoItem(item));
    }

    static String textoQuantidadeDisponivel(BigDecimal quantidadeDisponivel) {
        return "Quantidade a devolver — disponível: " + Valor.formataQuantidade(quantidadeDisponivel);
    }

    static String textoAcaoItem(ItemEstorno item) {
        return textoAcaoItem(item, item == null ? null : item.getQuantidade());
    }

    /**
     * Not yet marked gives "Adicionar". Marked with a different positive quantity gives
     * "Atualizar". Otherwise it gives "Remover", matching quantidadeAplicada. Example: marked 2,
     * typed 3 gives "Atualizar"; typed 2 or 0 gives "Remover".
     */
    static String textoAcaoItem(ItemEstorno item, BigDecimal quantidadeInformada) {
        if (item == null || !positivo(item.getQuantidade())) {
            return "Adicionar à devolução";
        }
        if (positivo(quantidadeInformada) && item.getQuantidade().compareTo(quantidadeInformada) != 0) {
            return "Atualizar devolução";
        }
        return "Remover da devolução";
    }

    private void atualizarValorPedido() {
        // Without a loaded order the value shown is zero.
        BigDecimal valorPedido = pedidoCarregado == null ? BigDecimal.ZERO : pedidoCarregado.getValorPedido();
        campoValorPedido.setText(FormatGeral.formatoDinheiro(valorPedido));
    }

    /**
     * The listener keeps the order value 10 units larger than its title whenever the title's font
     * changes; the direct call covers the font the title already has.
     */
    private void acompanharFontePainelNoValorPedido() {
        tituloValorPedido.fontProperty().addListener((observavel, fonteAnterior, fonteAtual) -> {
            if (fonteAtual != null) {
                aplicarTamanhoFonte(campoValorPedido, tamanhoFonteValorPedido(fonteAtual.getSize()));
            }
        });
        aplicarDestaqueValorPedido();
    }

    void aplicarDestaqueValorPedido() {
        if (tituloValorPedido.getFont() == null) {
            return;
        }
        aplicarTamanhoFonte(campoValorPedido, tamanhoFonteValorPedido(tituloValorPedido.getFont().getSize()));
    }

    /**
     * Example: a 14 px title gives a 24 px value.
     */
    static double tamanhoFonteValorPedido(double tamanhoBase) {
        return tamanhoBase + 10.0;
    }

    // Substitui um -fx-font-size existente no estilo inline, mantendo as demais regras.
    private static void aplicarTamanhoFonte(Label label, double tamanho) {
        // Every -fx-font-size declaration is removed case-insensitively before the new one is
        // added. Example: "-fx-text-fill: red; -fx-font-size: 12px;" becomes "-fx-text-fill: red;
        // -fx-font-size: 24.0px;".
        String estilo = label.getStyle() == null ? "" : label.getStyle().replaceAll("(?i)-fx-font-size\\s*:\\s*[^;]+;?", "").trim();
        if (!estilo.isEmpty() && !estilo.endsWith(";")) {
            estilo += ";";
        }
        label.setStyle((estilo + " -fx-font-size: " + tamanho + "px;").trim());
    }

    /**
     * Example: already marked 2 returns 2; available 0.5 returns 0.5; available 3 returns 1;
     * nothing marked and nothing available returns 0.
     */
    static BigDecimal quantidadeInicial(BigDecimal quantidade, BigDecimal disponivel) {
        if (quantidade != null && quantidade.compareTo(BigDecimal.ZERO) > 0) {
            return quantidade;
        }
        if (disponivel != null && disponivel.compareTo(BigDecimal.ZERO) > 0) {
            return disponivel.min(BigDecimal.ONE);
        }
        return BigDecimal.ZERO;
    }

    private void aplicarItem() {
        aplicarItem(itemEstorno);
    }

    /**
     * Runs on Enter in the quantity field: a comma is accepted as the decimal mark, errors are
     * shown as alerts, and focus moves to the total so the next Enter applies the item.
     */
    private void calcularPreviaValorTotal() {
        if (itemEstorno == null) {
            Alerta.mostrarAlerta(stage, "Selecione um item do pedido.");
            return;
        }
        BigDecimal quantidade;
        try {
            quantidade = new BigDecimal(txQuantidade.getText().replace(",", "."));
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, "Informe uma quantidade válida.");
            return;
        }
        String erro = validarQuantidade(quantidade, itemEstorno.getQuantidadeDisponivel(), itemEstorno.getProduto());
        if (erro != null) {
            Alerta.mostrarAlerta(stage, erro);
            return;
        }
        txValorTotal.setText(Valor.formataValor(valorTotalItem(quantidade, itemEstorno.getPreco())));
        txValorTotal.requestFocus();
    }

    /**
     * Silent version for each keystroke: text that does not parse, or a quantity that fails
     * validation, shows 0,00 instead of an alert. Only a quantity that parses updates the button
     * text.
     */
    private void atualizarPreviaValorTotal(String textoQuantidade) {
        if (itemEstorno == null) {
            txValorTotal.setText(Valor.formataValor(BigDecimal.ZERO));
            return;
        }
        BigDecimal quantidade;
        try {
            quantidade = new BigDecimal(textoQuantidade.replace(",", "."));
        } catch (Exception e) {
            txValorTotal.setText(Valor.formataValor(BigDecimal.ZERO));
            return;
        }
        String erro = validarQuantidade(quantidade, itemEstorno.getQuantidadeDisponivel(), itemEstorno.getProduto());
        BigDecimal total = erro == null ? valorTotalItem(quantidade, itemEstorno.getPreco()) : BigDecimal.ZERO;
        txValorTotal.setText(Valor.formataValor(total));
        bADD.setText(textoAcaoItem(itemEstorno, quantidade));
    }

    static BigDecimal valorTotalItem(BigDecimal quantidade, BigDecimal valorUnitario) {
        // The arguments are swapped here to match valorDevolucao's order of price, then quantity.
        return ConsultaDevolucaoDAO.valorDevolucao(valorUnitario, quantidade);
    }

    /**
     * The quantity always comes from the text field, not from the item. Through
     * quantidadeAplicada, retyping the marked amount removes the item. Example: marked 2, field 2
     * stores 0; field 3 stores 3. Zero passes validation and means the item is out of the return.
     */
    private void aplicarItem(ItemEstorno item) {
        if (item == null) {
            Alerta.mostrarAlerta(stage, "Selecione um item do pedido.");
            return;
        }
        BigDecimal quantidadeInformada;
        try {
            quantidadeInformada = new BigDecimal(txQuantidade.getText().replace(",", "."));
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, "Informe uma quantidade válida.");
            return;
        }
        BigDecimal quantidade = quantidadeAplicada(item.getQuantidade(), quantidadeInformada);
        String erro = validarQuantidade(quantidade, item.getQuantidadeDisponivel(), item.getProduto());
        if (erro != null) {
            Alerta.mostrarAlerta(stage, erro);
            return;
        }
        item.setQuantidade(quantidade);
        item.setPrecoTotal(ConsultaDevolucaoDAO.valorDevolucao(item.getPreco(), quantidade));
        // The cells re-read the changed item, so quantity, total, situation and row color follow
        // the new value.
        jTable1.refresh();
        setarCamposTotal();
        // After adding, the selection moves to the next free item; after removing, it stays on the
        // same row.
        focarTabelaAposAplicar(item, positivo(quantidade));
    }

    /**
     * If the item is not in `dados`, indexOf gives -1 and nothing happens. selecionarItem is
     * called directly because selecting the row that is already selected fires no change event,
     * and the panel must still show the new state. Focus is deferred until the current event is
     * done.
     */
    private void focarTabelaAposAplicar(ItemEstorno item, boolean adicionado) {
        int indiceAtual = dados.indexOf(item);
        int indiceDestino = adicionado ? indiceProximoItemDisponivel(dados, indiceAtual) : indiceAtual;
        if (indiceDestino < 0 || indiceDestino >= dados.size()) {
            return;
        }
        ItemEstorno destino = dados.get(indiceDestino);
        jTable1.getSelectionModel().clearAndSelect(indiceDestino);
        jTable1.scrollTo(indiceDestino);
        selecionarItem(destino);
        Platform.runLater(jTable1::requestFocus);
    }

    /**
     * Searches forward only, with no wrap-around, for a row that still has stock to return and is
     * not marked; if there is none it returns the current index. Example: from 0 over [marked,
     * available 0, available 2 unmarked] it returns 2.
     */
    static int indiceProximoItemDisponivel(List<ItemEstorno> itens, int indiceAtual) {
        if (itens == null || indiceAtual < 0 || indiceAtual >= itens.size()) {
            return indiceAtual;
        }
        for (int indice = indiceAtual + 1; indice < itens.size(); indice++) {
            ItemEstorno item = itens.get(indice);
            if (item != null
                    && positivo(item.getQuantidadeDisponivel())
                    && !positivo(item.getQuantidade())) {
                return indice;
            }
        }
        return indiceAtual;
    }

    // Informar de novo a mesma quantidade já aplicada retira o item da devolução.
    static BigDecimal quantidadeAplicada(BigDecimal quantidadeAtual, BigDecimal quantidadeInformada) {
        if (positivo(quantidadeAtual) && quantidadeInformada != null
                && quantidadeAtual.compareTo(quantidadeInformada) == 0) {
            return BigDecimal.ZERO;
        }
        return quantidadeInformada;
    }

    /**
     * Zero is allowed, since it means remove. A null available amount rejects every quantity.
     * Example: available 3 and quantity 3.5 return the excess message with the product name.
     */
    static String validarQuantidade(BigDecimal quantidade, BigDecimal disponivel, String produto) {
        if (quantidade == null || quantidade.compareTo(BigDecimal.ZERO) < 0) {
            return "A quantidade não pode ser negativa.";
        }
        if (disponivel == null || quantidade.compareTo(disponivel) > 0) {
            return "A quantidade de " + texto(produto) + " excede o saldo disponível para devolução.";
        }
        return null;
    }

    /**
     * Needs pedidoCarregado to be non-null, which estornar checks first. The filtered view of
     * selected items is copied into a new ArrayList so the model holds a fixed list instead of a
     * live view of `dados`.
     */
    private EstoqueModel retornaDados() {
        EstoqueModel estoqueModel = new EstoqueModel();
        estoqueModel.setIdPedidoOriginal(pedidoCarregado.getIdPedido());
        estoqueModel.setPedidoRef(String.valueOf(pedidoCarregado.getIdPedido()));
        estoqueModel.setVendedor(vendedorDoPedido(pedidoCarregado));
        estoqueModel.setTipoRessarcimento(comboRessarcimento.getValue());
        estoqueModel.setNomeCliente(pedidoCarregado.getNomeCliente());
        estoqueModel.setIdClientePf(pedidoCarregado.getIdClientePf());
        estoqueModel.setIdClientePj(pedidoCarregado.getIdClientePj());
        estoqueModel.setJustificativa(campoJustificativa.getText());
        estoqueModel.setLista(new ArrayList<>(itensSelecionados()));
        estoqueModel.setValorTotal(somaTotalEstornos());
        estoqueModel.setIdFuncionario(OperacionalContext.idFunc);
        return estoqueModel;
    }

    /**
     * The checks run in order: permission, loaded order, at least one marked item, a non-blank
     * justification, and a client when the refund is CREDITO. Save is disabled during the call to
     * block a second click and re-enabled according to the permission if anything in the try block
     * throws. On success the window closes after printing and notifying.
     */
    private void estornar() {
        if (!Permissao.isPermConcluirDevolucao()) {
            Alerta.mostrarInfo(stage, "Usuário sem permissão para concluir devoluções.");
            return;
        }
        if (pedidoCarregado == null) {
            Alerta.mostrarInfo(stage, "Busque o pedido original.");
            return;
        }
        if (itensSelecionados().isEmpty()) {
            Alerta.mostrarInfo(stage, "Informe a quantidade dos itens que serão devolvidos.");
            return;
        }
        if (campoJustificativa.getText() == null || campoJustificativa.getText().isBlank()) {
            Alerta.mostrarInfo(stage, "Informe a justificativa da devolução.");
            return;
        }
        if (clienteObrigatorio(comboRessarcimento.getValue())
                && pedidoCarregado.getIdClientePf() == null
                && pedidoCarregado.getIdClientePj() == null) {
            Alerta.mostrarInfo(stage, "Informe o cliente para gerar crédito da loja.");
            return;
        }
        bSalvar.setDisable(true);
        try {
            resultado = service.estornar(retornaDados());
            Alerta.mostrarInfo(stage, "Devolução realizada com sucesso.");
            service.imprimir(stage, resultado.getXml());
            notificarConclusao(resultado);
            stage.close();
        } catch (Exception e) {
            bSalvar.setDisable(!Permissao.isPermConcluirDevolucao());
            Alerta.mostrarAlerta(stage, "Falha ao realizar devolução: " + e.getMessage());
        }
    }

    private ObservableList<ItemEstorno> itensSelecionados() {
        // A live view of `dados` holding only items with a marked quantity above zero.
        return dados.filtered(item -> item.getQuantidade() != null && item.getQuantidade().compareTo(BigDecimal.ZERO) > 0);
    }

    private void setarCamposTotal() {
        campoTotalEstorno.setText(Valor.formataValor(somaTotalEstornos()));
    }

    /**
     * Adds the precoTotal of the marked items; with none marked the result is zero.
     */
    private BigDecimal somaTotalEstornos() {
        return itensSelecionados().stream()
                .map(ItemEstorno::getPrecoTotal)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    private void limparEdicaoItem() {
        // itemEstorno is cleared first so that the "0" written to txQuantidade below makes the
        // listener show 0,00 for no item.
        itemEstorno = null;
        txProduto.setText("");
        txCodigo.setText("");
        tituloQuantidade.setText(textoQuantidadeDisponivel(BigDecimal.ZERO));
        txQuantidade.setText("0");
        txValor.setText("0,00");
        txValorTotal.setText("0,00");
        bADD.setText(textoAcaoItem(null));
    }

    /**
     * Returns the product text trimmed, with null treated as empty.
     */
    public static String nomeProduto(String produto, String caracteristica) {
        return texto(produto).trim();
    }

    private static String texto(String texto) {
        return texto == null ? "" : texto;
    }

    /**
     * Only CREDITO requires a client on the order.
     */
    static boolean clienteObrigatorio(TipoRessarcimento tipo) {
        return tipo == TipoRessarcimento.CREDITO;
    }

    public DevolucaoResultado getResultado() {
        return resultado;
    }

    public void setAoConcluir(Consumer<DevolucaoResultado> aoConcluir) {
        // Null is replaced by a no-op so the stored callback is never null.
        this.aoConcluir = aoConcluir == null ? resultado -> {} : aoConcluir;
    }

    /**
     * Called by estornar after printing and before the window closes.
     */
    void notificarConclusao(DevolucaoResultado resultado) {
        aoConcluir.accept(resultado);
    }
}
