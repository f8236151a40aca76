package financeiro.duplicatas.controller;

import ajuste.layout.service.BotoesTemaInvertido;

import norvotor.ui.util.Alerta;
import norvotor.ui.util.FormatGeral;

import core.carrinho.model.Carrinho;
import core.carrinho.model.ListBanco;
import core.pdv.PdvRetorno;
import core.pdv.pagamento.PagarBancoRetorno;
import core.pdv.pagamento.PagarCartaoResultado;
import core.pdv.pagamento.PdvPagamentoService;
import core.pdv.pagamento.PospagoListDupMapper;
import core.pdv.pagamento.ResultadoPagamento;
import core.pdv.pagamento.ResultadoPospago;
import core.permissao.Permissao;

import financeiro.duplicata.objeto.DuplicatasSeremRenegociadasObjeto;
import financeiro.duplicatas.model.ClienteCreditoObsModel;
import financeiro.duplicatas.model.DuplicataBaixaCalculoModel;
import financeiro.duplicatas.model.DuplicataBaixaItemModel;
import financeiro.duplicatas.service.BaixarDuplicataService;

import impressao.model.AlvoImpressao;
import impressao.model.ParametroImpressao;
import impressao.service.Imprimir;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.time.ZoneId;
import java.util.Date;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Controller da tela de baixa de duplicatas.
 *
 * <p>Esta classe mantém os eventos da tela, o uso do Carrinho e os ajustes de multa,
 * juros e desconto, mas delega a regra de cálculo para
 * {@link BaixarDuplicataService}.</p>
 */
public class BaixarDuplicataController {

    @FXML
    private AnchorPane root;
    @FXML
    private Label lblNome;
    @FXML
    private Label lblpospago;
    @FXML
    private Label lblCreditoLoja;
    @FXML
    private TextArea lblObs;
    @FXML
    private TableView<DuplicataBaixaItemModel> jTable1;
    @FXML
    private TextField txTotalDuplicatas;
    @FXML
    private TextField txMultaPorc;
    @FXML
    private TextField txMultaValor;
    @FXML
    private TextField txJurosPorc;
    @FXML
    private TextField txJurosReal;
    @FXML
    private TextField txDescontoPorc;
    @FXML
    private TextField txDescValor;
    @FXML
    private TextField txValorLiquido;
    @FXML
    private TextField txDinheiro;
    @FXML
    private TextField txCartao;
    @FXML
    private TextField txCheque;
    @FXML
    private TextField txPospago;
    @FXML
    private TextField txCreditoLoja;
    @FXML
    private TextField txFaltaReceber;
    @FXML
    private TextField txTroco;
    @FXML
    private Button jButton1;
    @FXML
    private Button jButton2;
    @FXML
    private Button jButton3;
    @FXML
    private Button jButton4;
    @FXML
    private Button jButton5;
    @FXML
    private Button bDuplicata;

    private final BaixarDuplicataService service = new BaixarDuplicataService();
    private final ObservableList<DuplicataBaixaItemModel> dadosDuplicatas = FXCollections.observableArrayList();

    private DuplicatasSeremRenegociadasObjeto selecionadas;
    private Carrinho carrinho;
    private Runnable apos;
    private Stage stage;

    private BigDecimal totalDuplicatas = BigDecimal.ZERO;
    private BigDecimal multaValor = BigDecimal.ZERO;
    private BigDecimal jurosValor = BigDecimal.ZERO;
    private BigDecimal descontoValor = BigDecimal.ZERO;
    private BigDecimal valorLiquido = BigDecimal.ZERO;
    private BigDecimal saldoCreditoLoja = BigDecimal.ZERO;
    private boolean baixandoTitulo;

    /** Prepara a tabela, os atalhos e os campos somente leitura. */
    @FXML
    private void initialize() {
        BotoesTemaInvertido.instalar(root);
        inicializarTabela();
        iniciarEventos();
        // These fields only display values derived from the calculation or the Carrinho. The
        // adjustment fields stay editable.
        deixarSomenteLeitura(txTotalDuplicatas, txValorLiquido, txDinheiro, txCartao, txCheque, txPospago, txCreditoLoja, txFaltaReceber, txTroco);
    }

    /**
     * Abre a baixa para o cliente pesquisado na tela principal.
     */
    public void init(DuplicatasSeremRenegociadasObjeto selecionadas, Runnable apos) throws Exception {
        this.selecionadas = selecionadas;
        this.apos = apos;

        // The Carrinho must exist before aplicarCalculo, which pushes the initial adjustment into
        // it, and before atualizarResumo, which reads it.
        carrinho = service.prepararCarrinho(selecionadas);

        lblNome.setText(selecionadas.getNome() + " " + FormatGeral.mascaraCpfCnpj(selecionadas.getCfp()));

        dadosDuplicatas.setAll(service.carregarItens(selecionadas));
        DuplicataBaixaCalculoModel calculo = service.calcularInicial(selecionadas);
        aplicarCalculo(calculo);

        ClienteCreditoObsModel dadosCliente = service.carregarCreditoObs(selecionadas.getIdCliente());

        lblpospago.setText(FormatGeral.formatoDinheiro(dadosCliente.getCredito()));
        lblObs.setText(dadosCliente.getObservacao());

        saldoCreditoLoja = service.carregarSaldoCreditoLoja(selecionadas.getIdCliente());
        lblCreditoLoja.setText(FormatGeral.formatoDinheiro(saldoCreditoLoja));

        // Habilita desconto, pós-pago e recebimento conforme as permissões do usuário.
        txDescontoPorc.setDisable(!Permissao.isPermDescDupRec());
        txDescValor.setDisable(!Permissao.isPermDescDupRec());
        jButton4.setDisable(!Permissao.isPermRenegociarDuplicata());
        bDuplicata.setDisable(!Permissao.isPermDuplicatas());

        atualizarResumo();
        // Deferred so focus is requested after the window has been shown.
        Platform.runLater(bDuplicata::requestFocus);
    }

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    /** Define a estrutura da tabela que mostra as duplicatas selecionadas. */
    @SuppressWarnings("unchecked")
    private void inicializarTabela() {
        jTable1.getColumns().clear();

        TableColumn<DuplicataBaixaItemModel, Integer> colDuplicata = new TableColumn<>("Duplicata");
        TableColumn<DuplicataBaixaItemModel, String> colVencimento = new TableColumn<>("Vencimento");
        TableColumn<DuplicataBaixaItemModel, BigDecimal> colValor = new TableColumn<>("Valor");
        TableColumn<DuplicataBaixaItemModel, String> colObs = new TableColumn<>("Observação");

        colDuplicata.setCellValueFactory(new PropertyValueFactory<>("duplicata"));
        colVencimento.setCellValueFactory(new PropertyValueFactory<>("vencimento"));
        colValor.setCellValueFactory(new PropertyValueFactory<>("valor"));
        colObs.setCellValueFactory(new PropertyValueFactory<>("observacao"));

        jTable1.getColumns().addAll(colDuplicata, colVencimento, colValor, colObs);
        FormatGeral.formatoColDinheiro(colValor);

        // Each of the four columns takes a quarter of the table width and follows it when the
        // table is resized.
        colDuplicata.prefWidthProperty().bind(jTable1.widthProperty().multiply(0.25));
        colVencimento.prefWidthProperty().bind(jTable1.widthProperty().multiply(0.25));
        colValor.prefWidthProperty().bind(jTable1.widthProperty().multiply(0.25));
        colObs.prefWidthProperty().bind(jTable1.widthProperty().multiply(0.25));

        jTable1.setItems(dadosDuplicatas);
    }

    /** Liga botões de pagamento, campos de ajuste, atalhos e duplo clique na lista. */
    private void iniciarEventos() {
        jButton1.setOnAction(e -> pagamentoDinheiro());
        jButton2.setOnAction(e -> pagamentoCartao());
        jButton3.setOnAction(e -> pagamentoBanco());
        jButton4.setOnAction(e -> pagarViaPospago());
        jButton5.setOnAction(e -> pagamentoCreditoLoja());
        bDuplicata.setOnAction(e -> baixarTitulo());

        configurarCampoPercentual(txMultaPorc, this::alterarMultaPorc);
        configurarCampoDinheiro(txMultaValor, this::alterarMultaValor);
        configurarCampoPercentual(txJurosPorc, this::alterarJurosPorc);
        configurarCampoDinheiro(txJurosReal, this::alterarJurosValor);
        configurarCampoPercentual(txDescontoPorc, this::alterarDescontoPorc);
        configurarCampoDinheiro(txDescValor, this::alterarDescontoValor);

        jTable1.setOnMouseClicked(e -> {
            if (e.getButton() == MouseButton.PRIMARY && e.getClickCount() == 2) {
                DuplicataBaixaItemModel linha = jTable1.getSelectionModel().getSelectedItem();
                if (linha != null) {
                    Alerta.mostrarInfo(janela(), "Obs: " + linha.getObservacao());
                }
            }
        });

        root.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.F5) {
                pagamentoDinheiro();
            } else if (e.getCode() == KeyCode.F6) {
                pagamentoCartao();
            } else if (e.getCode() == KeyCode.F7) {
                pagamentoBanco();
            } else if (e.getCode() == KeyCode.F8) {
                pagarViaPospago();
            } else if (e.isControlDown() && !e.isAltDown() && e.getCode() == KeyCode.L) {
                pagamentoCreditoLoja();
            } else if (e.getCode() == KeyCode.F10) {
                baixarTitulo();
            }
        });
    }

    /**
     * Copia o resultado calculado pelo service para os campos visuais.
     */
    private void aplicarCalculo(DuplicataBaixaCalculoModel calculo) {
        totalDuplicatas = calculo.getTotalDuplicatas();
        multaValor = calculo.getMultaValor();
        jurosValor = calculo.getJurosValor();
        descontoValor = calculo.getDescontoValor();
        valorLiquido = calculo.getValorLiquido();

        txTotalDuplicatas.setText(dinheiro(totalDuplicatas));
        txMultaPorc.setText(percentual(calculo.getMultaPorc()));
        txMultaValor.setText(dinheiro(multaValor));
        txJurosPorc.setText(percentual(calculo.getJurosPorc()));
        txJurosReal.setText(dinheiro(jurosValor));
        txDescontoPorc.setText(percentual(calculo.getDescontoPorc()));
        txDescValor.setText(dinheiro(descontoValor));
        txValorLiquido.setText(dinheiro(valorLiquido));

        // Every change to the adjustments is mirrored into the Carrinho, so its pending amount and
        // change follow the net value.
        service.aplicarAjusteCarrinho(carrinho, multaValor, jurosValor, descontoValor);
    }

    /** Atualiza os campos com o estado atual do carrinho. */
    private void atualizarResumo() {
        txDinheiro.setText(dinheiro(carrinho.getDinheiro()));
        txCartao.setText(dinheiro(carrinho.getCartao()));
        txCheque.setText(dinheiro(carrinho.getBanco()));
        txPospago.setText(dinheiro(carrinho.getPospago()));
        txCreditoLoja.setText(dinheiro(carrinho.getCreditoLoja()));
        txFaltaReceber.setText(dinheiro(carrinho.getFaltaReceber()));
        txTroco.setText(dinheiro(carrinho.getTroco()));
    }

    // ---------------------------------------------------------------------
    // Eventos de multa, juros e desconto
    // ---------------------------------------------------------------------

    /** Recalcula a multa quando o usuário altera o percentual. */
    private void alterarMultaPorc() {
        BigDecimal percentual = service.normalizarPercentualAcrescimo(lerPercentual(txMultaPorc));
        // Entering multa clears any desconto, and entering desconto clears multa and juros. The
        // two kinds of adjustment never coexist on screen or in the Carrinho.
        multaValor = totalDuplicatas.multiply(percentual);
        descontoValor = BigDecimal.ZERO;
        recalcularValores();
    }

    /** Recalcula a multa quando o usuário altera o valor em reais. */
    private void alterarMultaValor() {
        // Negative multa or juros is stored as zero. Desconto in reais is limited by the service
        // against the total instead.
        multaValor = positivo(lerDinheiro(txMultaValor));
        descontoValor = BigDecimal.ZERO;
        recalcularValores();
    }

    /** Recalcula os juros quando o usuário altera o percentual. */
    private void alterarJurosPorc() {
        BigDecimal percentual = service.normalizarPercentualAcrescimo(lerPercentual(txJurosPorc));
        jurosValor = totalDuplicatas.multiply(percentual);
        descontoValor = BigDecimal.ZERO;
        recalcularValores();
    }

    /** Recalcula os juros quando o usuário altera o valor em reais. */
    private void alterarJurosValor() {
        jurosValor = positivo(lerDinheiro(txJurosReal));
        descontoValor = BigDecimal.ZERO;
        recalcularValores();
    }

    /** Aplica desconto percentual somente quando a permissão permite. */
    private void alterarDescontoPorc() {
        // Both desconto fields are already disabled without the permission, but
        // confirmarAjusteEmEdicao can still reach this method, so the check is repeated here.
        if (!Permissao.isPermDescDupRec()) {
            bloquearDescontoSemPermissao();
            return;
        }

        BigDecimal percentual = service.normalizarPercentualDesconto(lerPercentual(txDescontoPorc));
        BigDecimal descontoAnterior = descontoValor;
        // The percentage is applied to the gross total of the duplicatas, not to the current net
        // value, so a discount does not compound with earlier adjustments.
        descontoValor = totalDuplicatas.multiply(percentual);
        if (descontoValor.setScale(2, RoundingMode.HALF_UP).compareTo(descontoAnterior) != 0) {
            multaValor = BigDecimal.ZERO;
            jurosValor = BigDecimal.ZERO;
        }
        recalcularValores();
    }

    /** Aplica desconto em reais somente quando a permissão permite. */
    private void alterarDescontoValor() {
        if (!Permissao.isPermDescDupRec()) {
            bloquearDescontoSemPermissao();
            return;
        }

        BigDecimal descontoAnterior = descontoValor;
        // The total is passed so the service can bound the discount by the amount owed.
        descontoValor = service.normalizarDescontoValor(lerDinheiro(txDescValor), totalDuplicatas);
        if (descontoValor.setScale(2, RoundingMode.HALF_UP).compareTo(descontoAnterior) != 0) {
            multaValor = BigDecimal.ZERO;
            jurosValor = BigDecimal.ZERO;
        }
        recalcularValores();
    }

    /** Retorna os percentuais/valores a zero quando o usuário tenta dar desconto sem permissão. */
    private void bloquearDescontoSemPermissao() {
        // Any discount entered is discarded and both fields are locked for the rest of this
        // screen.
        descontoValor = BigDecimal.ZERO;
        txDescontoPorc.setText(percentual(BigDecimal.ZERO));
        txDescValor.setText(dinheiro(BigDecimal.ZERO));
        txDescontoPorc.setDisable(true);
        txDescValor.setDisable(true);
        recalcularValores();
    }

    /** Recalcula todos os campos derivados e envia o ajuste ao Carrinho. */
    private void recalcularValores() {
        // Multa, juros and desconto are rounded to cents before the net value is computed, so the
        // net value and the Carrinho adjustment always use the amounts shown on screen. For
        // example, 10% of 33.33 gives 3.333, which is stored as 3.33.
        multaValor = multaValor.setScale(2, RoundingMode.HALF_UP);
        jurosValor = jurosValor.setScale(2, RoundingMode.HALF_UP);
        descontoValor = descontoValor.setScale(2, RoundingMode.HALF_UP);
        valorLiquido = totalDuplicatas.add(multaValor).add(jurosValor).subtract(descontoValor);

        txMultaValor.setText(dinheiro(multaValor));
        // The percentage fields are derived back from the rounded amounts, so a typed percentage
        // can come back slightly different: 3.33 / 33.33 shows as about 9.99%, not 10%.
        txMultaPorc.setText(percentual(dividir(multaValor, totalDuplicatas)));
        txJurosReal.setText(dinheiro(jurosValor));
        txJurosPorc.setText(percentual(dividir(jurosValor, totalDuplicatas)));
        txDescValor.setText(dinheiro(descontoValor));
        txDescontoPorc.setText(percentual(dividir(descontoValor, totalDuplicatas)));
        txValorLiquido.setText(dinheiro(valorLiquido));

        service.aplicarAjusteCarrinho(carrinho, multaValor, jurosValor, descontoValor);
        atualizarResumo();
    }

    // ---------------------------------------------------------------------
    // Pagamentos via Carrinho
    // ---------------------------------------------------------------------

    /** Coleta o recebimento em dinheiro e registra ou zera o pagamento dinheiro no Carrinho. */
    private void pagamentoDinheiro() {
        confirmarAjusteEmEdicao();
        executarPagamento(() -> {
            // Adjustments are locked before the dialog opens, so they stay locked even if the
            // payment is cancelled.
            desabilitarDescontos();
            ResultadoPagamento resultado = PdvPagamentoService.solicitarDinheiro(PdvRetorno.DUPLICATA);
            if (resultado == null || resultado.isCancelado()) {
                carrinho.zerarDinheiro();
            } else {
                carrinho.addDinheiro(resultado.getValor());
            }
            atualizarResumo();
        });
    }

    /** Coleta o recebimento em cartão e registra ou zera o pagamento cartão no Carrinho. */
    private void pagamentoCartao() {
        confirmarAjusteEmEdicao();
        executarPagamento(() -> {
            desabilitarDescontos();
            PagarCartaoResultado resultado = PdvPagamentoService.solicitarCartao(carrinho.getFaltaReceber(), PdvRetorno.DUPLICATA);
            if (resultado == null || !resultado.isConfirmado()) {
                carrinho.zerarCartao();
            } else {
                carrinho.adicionarCartao(resultado.getListaCartao(), resultado.getCartaoList());
            }
            atualizarResumo();
        });
    }

    /** Coleta dados bancários quando existe valor pendente para baixar. */
    private void pagamentoBanco() {
        confirmarAjusteEmEdicao();
        executarPagamento(() -> {
            desabilitarDescontos();
            // Nothing is recorded when nothing is pending; the adjustment fields are still locked
            // by the line above.
            if (carrinho.getFaltaReceber().compareTo(BigDecimal.ZERO) <= 0) {
                return;
            }
            PagarBancoRetorno resultado = PdvPagamentoService.solicitarBanco(carrinho.getFaltaReceber(), PdvRetorno.DUPLICATA);
            if (resultado == null || resultado.isCancelado()) {
                carrinho.zerarBanco();
                atualizarResumo();
                return;
            }

            // The payment date chosen in the dialog is stored as midnight in the machine's default
            // time zone.
            Date dataPagamento = Date.from(resultado.getData().atStartOfDay(ZoneId.systemDefault()).toInstant());
            boolean jaCadastrado = false;
            for (ListBanco banco : carrinho.getListBanco()) {
                // A payment to a bank already in the list is added to that entry's value. The
                // entry keeps its original date and observation, and the new date and observation
                // are dropped.
                if (banco.getBanco().equals(resultado.getBanco())) {
                    banco.setValor(banco.getValor().add(resultado.getValor()));
                    jaCadastrado = true;
                }
            }

            if (!jaCadastrado) {
                ListBanco banco = new ListBanco();
                banco.setBanco(resultado.getBanco());
                banco.setValor(resultado.getValor());
                banco.setData(dataPagamento);
                banco.setObs(resultado.getObservacao());
                carrinho.getListBanco().add(banco);
            }

            atualizarResumo();
        });
    }

    /**
     * Transfere o saldo pendente para a tela pos-pago e preenche a lista de
     * duplicatas geradas no Carrinho ao confirmar a operacao.
     */
    private void pagarViaPospago() {
        confirmarAjusteEmEdicao();

        if (!Permissao.isPermRenegociarDuplicata()) {
            Alerta.mostrarAlerta(janela(), "Acesso bloqueado pelo administrador!");
            return;
        }

        executarPagamento(() -> {
            ResultadoPospago resultado = PdvPagamentoService.solicitarPospago(
                    carrinho.getFaltaReceber(),
                    null,
                    "");

            desabilitarDescontos();

            // Only a confirmed, non-cancelled result adds the generated duplicatas. Any other
            // result clears the pós-pago amount from the Carrinho.
            if (resultado == null || resultado.isCancelado() || !resultado.isConfirmado()) {
                carrinho.zerarPospago();
            } else {
                carrinho.getListDup().addAll(PospagoListDupMapper.paraListDup(resultado));
            }

            atualizarResumo();
        });
    }

    /**
     * Abre a tela de crédito da loja quando o cliente possui saldo e há valor
     * pendente para baixar.
     */
    private void pagamentoCreditoLoja() {
        confirmarAjusteEmEdicao();
        executarPagamento(() -> {
            // The credit already applied is added back because setCreditoLoja replaces the
            // previous amount instead of adding to it. For example, with 50 pending and 30 already
            // applied, up to 80 may be suggested, capped by the store credit balance.
            BigDecimal pendenteSemCredito = carrinho.getFaltaReceber().add(carrinho.getCreditoLoja());
            BigDecimal valorSugerido = service.limitarCreditoLoja(saldoCreditoLoja, pendenteSemCredito);
            // A zero or negative suggestion covers both cases: no store credit balance, or nothing
            // left to receive.
            if (valorSugerido.compareTo(BigDecimal.ZERO) <= 0) {
                Alerta.mostrarInfo(janela(), "O cliente não possui crédito disponível na loja.");
                return;
            }

            ResultadoPagamento resultado = PdvPagamentoService.solicitarCreditoLoja(
                    selecionadas.getNome(),
                    saldoCreditoLoja,
                    valorSugerido);

            if (resultado == null || resultado.isCancelado()) {
                carrinho.zerarCreditoLoja();
            } else {
                // Here adjustments are locked only when the credit is confirmed. Dinheiro, cartão
                // and banco lock them before their dialog opens, and pós-pago locks them after its
                // dialog returns, whatever the outcome.
                desabilitarDescontos();
                carrinho.setCreditoLoja(resultado.getValor());
            }
            atualizarResumo();
        });
    }

    /**
     * Baixa as duplicatas em uma Task JavaFX em segundo plano.
     * Enquanto roda, desabilita a interface e troca o botão
     * "Receber" por "RECEBENDO...".
     */
    private void baixarTitulo() {
        confirmarAjusteEmEdicao();

        if (!Permissao.isPermDuplicatas()) {
            Alerta.mostrarAlerta(janela(), "Acesso bloqueado pelo administrador!");
            return;
        }

        // A second F10 or click while the background task is running is ignored.
        if (baixandoTitulo) {
            return;
        }

        // The whole screen is disabled before the task starts, so the amounts read by the task
        // cannot change while it runs.
        setBaixandoTitulo(true);

        Task<String> task = new Task<>() {
            @Override
            protected String call() throws Exception {
                // This runs on the background thread. The success and failure handlers below run
                // on the JavaFX thread, as Task guarantees, so they may touch controls.
                return service.baixar(
                        selecionadas,
                        carrinho,
                        totalDuplicatas,
                        multaValor,
                        jurosValor,
                        descontoValor,
                        valorLiquido);
            }
        };

        task.setOnSucceeded(e -> {
            setBaixandoTitulo(false);
            // The receipt is opened before the window closes, because stageImpressao resolves its
            // owner from this screen's stage or window.
            imprimirComprovanteAposBaixa(task.getValue());
            fechar();
            // The callback runs only after a successful baixa, never after a failure.
            if (apos != null) {
                apos.run();
            }
        });

        task.setOnFailed(e -> {
            setBaixandoTitulo(false);
            Alerta.mostrarAlerta(janela(), mensagemErro(task.getException()));
        });

        Thread thread = new Thread(task, "baixar-duplicata");
        // Daemon, so an unfinished baixa does not keep the JVM running after the application
        // exits.
        thread.setDaemon(true);
        thread.start();
    }

    // ---------------------------------------------------------------------
    // Regras de coordenação visual
    // ---------------------------------------------------------------------

    /** Executa uma operação travando a interface para evitar cliques duplicados. */
    private void executarPagamento(PagamentoAcao acao) {
        // The screen is disabled while the payment dialog is open, so a second click or shortcut
        // cannot start another payment. The finally block always re-enables it, even if the action
        // throws.
        root.setDisable(true);
        try {
            // Registration is repeated before every payment. A missing PDV class is tolerated, but
            // any other reflection failure is shown to the user and the payment is not opened.
            registrarDialogosPagamentoPdv();
            acao.executar();
        } catch (Exception e) {
            Alerta.mostrarAlerta(janela(), e.getMessage());
        } finally {
            root.setDisable(false);
            // Returning focus here also fires the focus-lost listener of any adjustment field that
            // was still focused.
            bDuplicata.requestFocus();
        }
    }

    /**
     * Registra, via reflexão, as telas de pagamento do pacote
     * {@code pdv.pagamento.*} quando ele está presente no classpath.
     */
    private void registrarDialogosPagamentoPdv() throws Exception {
        try {
            // Loaded by name so this screen works without a compile-time dependency on that class.
            Class<?> dialogs = Class.forName("pdv.pagamento.PdvPagamentoDialogs");
            dialogs.getMethod("registrarComoProvider").invoke(null);
        } catch (ClassNotFoundException ignored) {
            // Modulo pdv nao presente no classpath.
        } catch (ReflectiveOperationException e) {
            throw new Exception("Erro ao configurar as telas de pagamento do PDV.", e);
        }
    }

    /** Bloqueia os campos de multa, juros e desconto depois que um pagamento é iniciado. */
    private void desabilitarDescontos() {
        txDescontoPorc.setDisable(true);
        txDescValor.setDisable(true);
        txJurosPorc.setDisable(true);
        txJurosReal.setDisable(true);
        txMultaPorc.setDisable(true);
        txMultaValor.setDisable(true);
    }

    /** Controla o texto/estado do botão principal durante a baixa. */
    private void setBaixandoTitulo(boolean baixando) {
        baixandoTitulo = baixando;
        root.setDisable(baixando);
        bDuplicata.setText(baixando ? "RECEBENDO..." : "Receber<F10>");
    }

    /** Devolve uma mensagem amigável para o usuário quando a Task falha. */
    private String mensagemErro(Throwable throwable) {
        // The fallback order is: a generic message when there is no exception, then the
        // exception's message, then its class name when the message is empty.
        if (throwable == null) {
            return "Erro ao baixar duplicata.";
        }
        return throwable.getMessage() != null && !throwable.getMessage().isBlank()
                ? throwable.getMessage()
                : throwable.getClass().getSimpleName();
    }

    /**
     * Abre a impressão do comprovante da baixa quando o service devolve um XML.
     */
    private void imprimirComprovanteAposBaixa(String xml) {
        // A null or blank result means there is nothing to print. The baixa has still succeeded
        // and the screen still closes.
        if (xml == null || xml.isBlank()) {
            return;
        }
        try {
            ParametroImpressao parametro = new ParametroImpressao(AlvoImpressao.DUPLICATA_COMPROVANTE, xml);
            parametro.setTitulo("Comprovante");
            new Imprimir(stageImpressao(), "Impressão Comprovante", parametro);
        } catch (Exception e) {
            // Falha de impressao nao deve sobrescrever o sucesso da baixa ja concluida.
            Alerta.mostrarAlerta(janela(), "Baixa concluída, mas houve erro ao abrir impressão:\n" + e.getMessage());
        }
    }

    private Stage stageImpressao() {
        if (stage != null) {
            return stage;
        }
        Window janela = janela();
        // This may return null when the screen has no stage and is not inside a Stage.
        return janela instanceof Stage ? (Stage) janela : null;
    }

    /** Associa foco, seleção e confirmação com Enter aos campos percentuais. */
    private void configurarCampoPercentual(TextField campo, Runnable acao) {
        configurarCampoAjuste(campo, acao);
    }

    /** Associa foco, seleção e confirmação com Enter aos campos monetários. */
    private void configurarCampoDinheiro(TextField campo, Runnable acao) {
        configurarCampoAjuste(campo, acao);
    }

    /** Mantém os campos numéricos prontos para digitação e aciona o ajuste ao sair. */
    private void configurarCampoAjuste(TextField campo, Runnable acao) {
        // The adjustment runs when the field loses focus, not on every keystroke, so a partial
        // value is never applied while the user is typing.
        campo.focusedProperty().addListener((obs, antigo, focado) -> {
            if (focado) {
                campo.setText(valorParaEdicao(campo.getText()));
                // Selection is deferred so it runs after the focus change has finished. Otherwise
                // the text set on the line above could leave the caret in a different state.
                Platform.runLater(campo::selectAll);
            } else {
                acao.run();
            }
        });
        campo.addEventFilter(KeyEvent.KEY_PRESSED, evento -> {
            if (evento.getCode() == KeyCode.ENTER) {
                // Enter moves focus to the receive button instead of applying the value directly.
                // Losing focus fires the listener above, so Enter and Tab take the same path.
                bDuplicata.requestFocus();
                // The event is consumed so Enter is not also handled by the text field or a
                // default button.
                evento.consume();
            }
        });
    }

    /**
     * Quando o usuario clica direto em um botao de pagamento depois de editar um
     * campo, o ajuste ainda deve ser refletido no total antes de abrir a tela.
     */
    private void confirmarAjusteEmEdicao() {
        // The function keys trigger payments without moving focus, so a field being edited would
        // not yet have applied its value. The pending adjustment is applied here before the
        // payment screen reads getFaltaReceber.
        if (root.getScene() == null) {
            return;
        }
        // Only the six adjustment fields are handled; any other focus owner makes this a no-op.
        Object foco = root.getScene().getFocusOwner();
        if (foco == txMultaPorc) {
            alterarMultaPorc();
        } else if (foco == txMultaValor) {
            alterarMultaValor();
        } else if (foco == txJurosPorc) {
            alterarJurosPorc();
        } else if (foco == txJurosReal) {
            alterarJurosValor();
        } else if (foco == txDescontoPorc) {
            alterarDescontoPorc();
        } else if (foco == txDescValor) {
            alterarDescontoValor();
        }
    }

    // ---------------------------------------------------------------------
    // Utilitários numéricos
    // ---------------------------------------------------------------------

    /** Lê um percentual digitado pelo usuário e converte para fração decimal. */
    private BigDecimal lerPercentual(TextField campo) {
        // The typed value is converted from percent to a fraction using 7 significant digits
        // (DECIMAL32). For example, "2,5" becomes 0.025.
        return lerDecimal(campo.getText()).divide(new BigDecimal("100"), MathContext.DECIMAL32);
    }

    /** Lê um campo monetário digitado pelo usuário. */
    private BigDecimal lerDinheiro(TextField campo) {
        return lerDecimal(campo.getText());
    }

    /** Converte texto em número; texto vazio ou inválido resulta em zero. */
    static BigDecimal lerDecimal(String texto) {
        // Blank and unparsable text both give zero, so a cleared field removes its adjustment
        // instead of raising an error.
        if (texto == null || texto.isBlank()) {
            return BigDecimal.ZERO;
        }
        try {
            return FormatGeral.parseDinheiro(texto);
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    /** Prepara o valor calculado para edição com duas casas e vírgula decimal. */
    static String valorParaEdicao(String texto) {
        // The value is truncated to two decimals and given a comma separator for typing. For
        // example, 12.349 becomes "12,34". Blank or unparsable text becomes "0,00".
        return lerDecimal(texto).setScale(2, RoundingMode.DOWN).toPlainString().replace('.', ',');
    }

    /** Transforma números negativos em zero quando o usuário digita um acréscimo inválido. */
    private BigDecimal positivo(BigDecimal valor) {
        return valor.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : valor;
    }

    /** Divide valores devolvendo zero quando o total é zero. */
    private BigDecimal dividir(BigDecimal valor, BigDecimal total) {
        // A zero total shows every percentage as zero instead of dividing by zero.
        if (total.compareTo(BigDecimal.ZERO) == 0) {
            return BigDecimal.ZERO;
        }
        return valor.divide(total, MathContext.DECIMAL32);
    }

    /** Formata valores monetários; nulo é exibido como zero. */
    private String dinheiro(BigDecimal valor) {
        return FormatGeral.formatoDinheiro(valor == null ? BigDecimal.ZERO : valor);
    }

    /** Formata percentuais; nulo é exibido como zero. */
    private String percentual(BigDecimal valor) {
        return FormatGeral.formatoPercentual(valor == null ? BigDecimal.ZERO : valor);
    }

    /** Impede digitação direta nos campos calculados pela tela. */
    private void deixarSomenteLeitura(TextField... campos) {
        for (TextField campo : campos) {
            campo.setEditable(false);
        }
    }

    private Window janela() {
        // Returns null before the controller's root has been placed in a scene. Callers pass this
        // straight to the alerts.
        return root != null && root.getScene() != null ? root.getScene().getWindow() : null;
    }

    private void fechar() {
        // Prefers the stage given through setStage and falls back to the window that holds root.
        if (stage != null) {
            stage.close();
            return;
        }
        Window janela = janela();
        if (janela instanceof Stage) {
            ((Stage) janela).close();
        }
    }

    /** Marca operações de pagamento capazes de exibir caixas de diálogo ao usuário. */
    @FunctionalInterface
    private interface PagamentoAcao {
        void executar() throws Exception;
    }
}
