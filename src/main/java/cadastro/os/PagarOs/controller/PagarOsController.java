/*
 * Drives the JavaFX screen that receives payment for an OS. configurar loads the amounts and
 * customer into a PagarOsEstado, and each payment button or F5–F8 key first applies the typed
 * discount. It then checks that something is still owed, opens the matching gateway dialog, and
 * has the service either record or cancel that payment form. After that it redraws every field
 * from the state. receber closes the window only when the service says nothing is owed, and sets
 * recebimentoConfirmado for the caller to read.
 */
package cadastro.os.PagarOs.controller;

import norvotor.ui.util.Alerta;
import norvotor.ui.util.Valor;

import cadastro.os.PagarOs.model.ClienteCredito;
import cadastro.os.PagarOs.model.FormaPagamento;
import cadastro.os.PagarOs.model.PagarOsEstado;
import cadastro.os.PagarOs.model.PospagoSituacao;
import cadastro.os.PagarOs.service.PagarOsPagamentoGateway;
import cadastro.os.PagarOs.service.PagarOsService;

import core.pdv.pagamento.PagarBancoRetorno;
import core.pdv.pagamento.PagarCartaoResultado;
import core.pdv.pagamento.ResultadoPagamento;
import core.pdv.pagamento.ResultadoPospago;

import java.math.BigDecimal;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

public class PagarOsController {

    @FXML
    private Label lblPedidoVinculado;
    @FXML
    private Label jLabel5;
    @FXML
    private Label jLabel1;
    @FXML
    private Label jLabel3;
    @FXML
    private Label jLabel6;
    @FXML
    private Label jLabel9;
    @FXML
    private Label jLabel4;
    @FXML
    private TextField txValorPedidoV;
    @FXML
    private TextField txDesconto;
    @FXML
    private TextField txValorLiq;
    @FXML
    private TextField txBruto;
    @FXML
    private Label lblPedidoVinculado1;
    @FXML
    private Label jLabel7;
    @FXML
    private Label jLabel8;
    @FXML
    private Label jLabel10;
    @FXML
    private Label jLabel14;
    @FXML
    private Label jLabel13;
    @FXML
    private TextField cDinheiro;
    @FXML
    private TextField cCartao;
    @FXML
    private TextField cBanco;
    @FXML
    private TextField cPospago;
    @FXML
    private TextField fReceber;
    @FXML
    private TextField fTroco;
    @FXML
    private Button bLancamento;
    @FXML
    private Button jButton1;
    @FXML
    private Button jButton2;
    @FXML
    private Button jButton3;
    @FXML
    private Button jButton4;

    /**
     * The service holds the payment rules and changes estado in place; the gateway opens the
     * payment dialogs for each form.
     */
    private final PagarOsService service;
    private final PagarOsPagamentoGateway pagamentoGateway;
    /**
     * The single source for every number on screen; each handler changes it through the service
     * and then calls atualizarTela.
     */
    private PagarOsEstado estado;
    private ClienteCredito cliente;
    /**
     * Stays null until the scene is attached to a Stage window; dialogs and alerts receive it as
     * their owner even while it is null.
     */
    private Stage stage;

    /**
     * Remembers which scene already has the key filter so the same scene is not given a second
     * one.
     */
    private Scene sceneComAtalho;
    /**
     * Set only in receber, so a window closed with Escape or any other way leaves it false.
     */
    private boolean recebimentoConfirmado;

    public PagarOsController() {
        this(new PagarOsService(), new PagarOsPagamentoGateway());
    }

    /**
     * Package-private constructor, so other code in this package can supply its own service and
     * gateway.
     */
    PagarOsController(PagarOsService service, PagarOsPagamentoGateway pagamentoGateway) {
        this.service = service;
        this.pagamentoGateway = pagamentoGateway;
    }

    @FXML
    public void initialize() {
        // Zero amounts and empty ids keep atualizarTela working before configurar supplies the
        // real OS data.
        estado = service.criarEstadoInicial(BigDecimal.ZERO, "", BigDecimal.ZERO, "");
        cliente = ClienteCredito.naoIdentificado("");

        configurarCampos();
        configurarEventos();
        observarStage();
        atualizarTela();

        // The focus request is posted with runLater, so it runs after initialize has returned.
        Platform.runLater(txDesconto::requestFocus);
    }

    /**
     * FXMLLoader calls initialize while loading, so this runs afterwards and replaces the
     * placeholder state and the unidentified customer.
     */
    public void configurar(BigDecimal valorBruto,
            String idOS,
            BigDecimal valorTotalPedidos,
            String idCliente,
            String idsPedidosSeparadosPorVirgula) {
        estado = service.criarEstadoInicial(valorBruto, idOS, valorTotalPedidos, idsPedidosSeparadosPorVirgula);
        cliente = service.carregarCliente(idCliente);
        atualizarTela();
    }

    public boolean isRecebimentoConfirmado() {
        return recebimentoConfirmado;
    }

    public PagarOsEstado getEstado() {
        return estado;
    }

    /**
     * Every computed field goes through Valor.campoDesabilitar; txDesconto is left out and is the
     * only field here meant for typing.
     */
    private void configurarCampos() {
        Valor.campoDesabilitar(txValorPedidoV);
        Valor.campoDesabilitar(txValorLiq);
        Valor.campoDesabilitar(txBruto);
        Valor.campoDesabilitar(cDinheiro);
        Valor.campoDesabilitar(cCartao);
        Valor.campoDesabilitar(cBanco);
        Valor.campoDesabilitar(cPospago);
        Valor.campoDesabilitar(fReceber);
        Valor.campoDesabilitar(fTroco);
    }

    private void configurarEventos() {
        // Leaving the discount field applies the typed value, so a discount counts even when the
        // user tabs away without pressing Enter.
        txDesconto.focusedProperty().addListener((obs, oldValue, focused) -> {
            if (focused) {
                Platform.runLater(txDesconto::selectAll);
            } else {
                aplicarDesconto();
            }
        });
        // Moving focus to bLancamento also fires the focus-loss branch above, so the discount is
        // applied a second time with the same text.
        txDesconto.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                aplicarDesconto();
                bLancamento.requestFocus();
            }
        });

        bLancamento.setOnAction(event -> receber());
        bLancamento.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                receber();
            }
        });

        jButton1.setOnAction(event -> pagamentoDinheiro());
        jButton2.setOnAction(event -> pagamentoCartao());
        jButton3.setOnAction(event -> pagamentoBanco());
        jButton4.setOnAction(event -> pagamentoPospago());

        // Enter or Space on a focused payment button starts that payment form, just as clicking it
        // does.
        jButton1.setOnKeyPressed(event -> atalhoPagamento(event.getCode(), FormaPagamento.DINHEIRO));
        jButton2.setOnKeyPressed(event -> atalhoPagamento(event.getCode(), FormaPagamento.CARTAO));
        jButton3.setOnKeyPressed(event -> atalhoPagamento(event.getCode(), FormaPagamento.BANCO));
        jButton4.setOnKeyPressed(event -> atalhoPagamento(event.getCode(), FormaPagamento.POSPAGO));
    }

    private void observarStage() {
        // During initialize the field is usually not in a scene yet, so this listener catches the
        // later attach and the direct call covers a scene that already exists.
        txDesconto.sceneProperty().addListener((obs, oldScene, scene) -> observarScene(scene));
        observarScene(txDesconto.getScene());
    }

    private void observarScene(Scene scene) {
        if (scene == null) {
            return;
        }
        // The window is tracked the same way, because a scene can exist before it is shown in a
        // Stage.
        scene.windowProperty().addListener((obs, oldWindow, window) -> setWindow(window));
        setWindow(scene.getWindow());
        configurarAtalhos(scene);
    }

    private void setWindow(Window window) {
        if (window instanceof Stage stageAtual) {
            stage = stageAtual;
        }
    }

    /**
     * Compared by identity: a scene reported again is skipped, while a new scene gets its own
     * filter.
     */
    private void configurarAtalhos(Scene scene) {
        if (scene == sceneComAtalho) {
            return;
        }
        sceneComAtalho = scene;
        // An event filter on the scene runs before the focused control's handlers, so Escape and
        // F5–F8 work from any field; consuming the event stops it going further.
        scene.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            // Escape closes without setting recebimentoConfirmado; while stage is null, Escape
            // falls through and maps to no payment form.
            if (event.getCode() == KeyCode.ESCAPE && stage != null) {
                stage.close();
                event.consume();
                return;
            }

            FormaPagamento formaPagamento = formaPagamentoAtalho(event.getCode());
            if (formaPagamento != null) {
                executarPagamento(formaPagamento);
                event.consume();
            }
        });
    }

    /**
     * F5 cash, F6 card, F7 bank, F8 post-paid; any other key, or null, returns null so the filter
     * lets the event pass.
     */
    static FormaPagamento formaPagamentoAtalho(KeyCode code) {
        if (code == null) {
            return null;
        }
        return switch (code) {
            case F5 ->
                FormaPagamento.DINHEIRO;
            case F6 ->
                FormaPagamento.CARTAO;
            case F7 ->
                FormaPagamento.BANCO;
            case F8 ->
                FormaPagamento.POSPAGO;
            default ->
                null;
        };
    }

    /**
     * The service reads the raw text into estado, then atualizarTela writes the stored discount
     * back formatted, replacing whatever was typed.
     */
    private void aplicarDesconto() {
        service.aplicarDesconto(estado, txDesconto.getText());
        atualizarTela();
    }

    private void atalhoPagamento(KeyCode code, FormaPagamento formaPagamento) {
        if (code == KeyCode.ENTER || code == KeyCode.SPACE) {
            executarPagamento(formaPagamento);
        }
    }

    private void executarPagamento(FormaPagamento formaPagamento) {
        switch (formaPagamento) {
            case DINHEIRO -> pagamentoDinheiro();
            case CARTAO -> pagamentoCartao();
            case BANCO -> pagamentoBanco();
            case POSPAGO -> pagamentoPospago();
            default -> {
            }
        }
    }

    /**
     * The discount is applied first so faltaReceber reflects the field's current text; for
     * example, a total of 100 with 100 already paid gives 0 and shows the warning instead of a
     * dialog.
     */
    private boolean temValorAReceber() {
        aplicarDesconto();
        BigDecimal faltaReceber = estado.getFaltaReceber();
        if (faltaReceber.compareTo(BigDecimal.ZERO) <= 0) {
            mostrarAviso("Não existe valor em aberto para receber.");
            return false;
        }
        return true;
    }

    private void pagamentoDinheiro() {
        if (!temValorAReceber()) {
            return;
        }

        try {
            // The cash dialog gets only the owner window; a null result, a cancel or a missing
            // value all go to cancelarPagamento for DINHEIRO.
            ResultadoPagamento resultado = pagamentoGateway.receberDinheiro(stage);
            if (resultado != null && !resultado.isCancelado() && resultado.getValor() != null) {
                service.registrarPagamento(estado, FormaPagamento.DINHEIRO, resultado.getValor());
            } else {
                service.cancelarPagamento(estado, FormaPagamento.DINHEIRO);
            }
            atualizarTela();
        } catch (Exception e) {
            mostrarAviso(e.getMessage());
        }
    }

    private void pagamentoCartao() {
        if (!temValorAReceber()) {
            return;
        }

        try {
            // The card dialog is given the amount still owed; it counts only when confirmed and a
            // value is present.
            PagarCartaoResultado resultado = pagamentoGateway.receberCartao(stage, estado.getFaltaReceber());
            if (resultado != null && resultado.isConfirmado() && resultado.getValor() != null) {
                service.registrarPagamentoCartao(estado, resultado);
            } else {
                service.cancelarPagamento(estado, FormaPagamento.CARTAO);
            }
            atualizarTela();
        } catch (Exception e) {
            mostrarAviso(e.getMessage());
        }
    }

    private void pagamentoBanco() {
        if (!temValorAReceber()) {
            return;
        }

        try {
            // The bank dialog works like cash, but also gets the amount still owed and passes the
            // whole result object to the service.
            PagarBancoRetorno resultado = pagamentoGateway.receberBanco(stage, estado.getFaltaReceber());
            if (resultado != null && !resultado.isCancelado() && resultado.getValor() != null) {
                service.registrarPagamentoBanco(estado, resultado);
            } else {
                service.cancelarPagamento(estado, FormaPagamento.BANCO);
            }
            atualizarTela();
        } catch (Exception e) {
            mostrarAviso(e.getMessage());
        }
    }

    private void pagamentoPospago() {
        if (!temValorAReceber()) {
            return;
        }

        // Credit rules are checked before the dialog opens; any result other than OK shows that
        // situation's message and stops here.
        PospagoSituacao situacao = service.validarPospago(cliente, estado.getFaltaReceber(), estado.getPospago(), true);
        if (situacao != PospagoSituacao.OK) {
            mostrarAviso(situacao.getMensagem());
            return;
        }

        try {
            // The post-paid amount already in estado goes into creditoDisponivel, so the dialog is
            // offered credit that reflects what this OS already used.
            BigDecimal creditoDisponivel = cliente.creditoDisponivel(estado.getPospago());
            ResultadoPospago resultado = pagamentoGateway.receberPospago(stage,
                    estado.getFaltaReceber(),
                    creditoDisponivel,
                    "OS " + estado.getIdOs());
            if (resultado != null && resultado.isConfirmado() && resultado.getValorRecebido() != null) {
                service.registrarPagamentoPospago(estado, resultado);
            } else {
                service.cancelarPagamento(estado, FormaPagamento.POSPAGO);
            }
            atualizarTela();
        } catch (Exception e) {
            mostrarAviso(e.getMessage());
        }
    }

    /**
     * The discount is applied again so podeReceber judges the current field value; if it says no,
     * the window stays open with a warning.
     */
    private void receber() {
        aplicarDesconto();
        if (!service.podeReceber(estado)) {
            mostrarAviso("Ainda há valor a receber.");
            return;
        }
        recebimentoConfirmado = true;
        // With no Stage yet the flag is still set, but nothing is closed.
        if (stage != null) {
            stage.close();
        }
    }

    /**
     * Rewrites every label and field from estado on each call, so the screen never keeps values
     * the service did not store.
     */
    private void atualizarTela() {
        lblPedidoVinculado.setText("Pedidos vinculados - IDs: " + estado.getIdsPedidosVinculados());
        jLabel1.setText("OS - ID: " + estado.getIdOs());

        txValorPedidoV.setText(Valor.formataValor(estado.getValorTotalPedidos()));
        txDesconto.setText(Valor.formataValor(estado.getDesconto()));
        txValorLiq.setText(Valor.formataValor(estado.getValorLiquidoOs()));
        txBruto.setText(Valor.formataValor(estado.getValorTotalAReceber()));
        cDinheiro.setText(Valor.formataValor(estado.getDinheiro()));
        cCartao.setText(Valor.formataValor(estado.getCartao()));
        cBanco.setText(Valor.formataValor(estado.getBanco()));
        cPospago.setText(Valor.formataValor(estado.getPospago()));
        fReceber.setText(Valor.formataValor(estado.getFaltaReceber()));
        fTroco.setText(Valor.formataValor(estado.getTroco()));
    }

    /**
     * The alert uses stage as its owner, which is null until a window is attached.
     */
    private void mostrarAviso(String mensagem) {
        Alerta.mostrarAlerta(stage, "Atenção", mensagem);
    }
}
