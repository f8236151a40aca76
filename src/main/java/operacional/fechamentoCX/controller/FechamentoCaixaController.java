/*
 * JavaFX controller for the cash-closing screen. It shows totals computed by
 * FechamentoCaixaService, takes the amount the operator counted for each payment method, and
 * compares each count with the computed value. Each comparison sets an ok or x icon, a mismatch
 * flag and a difference ("quebra") on the shared FechamentoCaixaObjeto. The FXML loader calls
 * initialize, which binds fields and events, and the opener must then call inicializacao before
 * any handler runs, because handlers read service and fechamentoCaixa. Finalizing saves with the
 * typed login and password, prints and closes the window, and without the viewing permission the
 * computed values are masked.
 */
package operacional.fechamentoCX.controller;

import norvotor.ui.metodos.FabioUtil;
import norvotor.ui.metodos.FormatGeral;
import norvotor.ui.util.Alerta;
import norvotor.ui.util.Gaveta;
import norvotor.ui.util.JanelaAuxiliar;
import norvotor.ui.util.JanelaFx;
import norvotor.ui.util.JanelaNaoMinimizavel;
import norvotor.ui.util.Metodos;
import norvotor.ui.util.Texto;
import norvotor.ui.util.Valor;

import core.permissao.Permissao;

import impressao.caixa.FechamentoCaixaObjeto;

import java.math.BigDecimal;

import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

import operacional.fechamentoCX.model.TipoDeFechamento;
import operacional.fechamentoCX.service.FechamentoCaixaService;

import relatorio.fechamentocaixa.detalhe.controller.RelatorioController;
import relatorio.fechamentocaixa.detalhe.model.LinhaTabela;

/**
 * Controller for the closing window. Both the window close button and Escape go through fechar, so
 * the window is always removed from JanelaAuxiliar's registry before it closes.
 */
public class FechamentoCaixaController implements JanelaNaoMinimizavel {

    /**
     * System-computed values: the summary block and the per-method statement. carregar fills them,
     * travarCampo makes them read-only, and ocutarCampos may replace their text with a mask.
     */
    @FXML
    private TextField txFaturamento, txSemEntrada, txFaturamentoLiquido, txOutrasEntradas, txSaidas, txTotalEmCaixa,
    txCheque, txCartaoVR, txCartaoCredito, txDebito, txDinheiro;
    /**
     * Amounts the operator types, one per payment method. txCheque2 holds the bank transfer amount
     * (see chequeLostFocus). When each field loses focus, its value is sent to the service and
     * compared with its computed counterpart.
     */
    @FXML
    private TextField txCheque2, txCartaoVR2, txCartaoCredito2, txDebito2, txDinheiro2;
    /**
     * Prefilled by carregar with the reinforcement and sangria texts. botaoFinalizar stores its
     * edited content on the closing object.
     */
    @FXML
    private TextArea txOcorrencia;
    /**
     * Login typed by the approver; botaoFinalizar upper-cases it before passing it to
     * service.salvar.
     */
    @FXML
    private TextField txLogin;
    @FXML
    private PasswordField txSenha;
    /**
     * Detail buttons. Each opens a report window through mostrarJanelaDetalhes, and all of them
     * are hidden when the user lacks the viewing permission.
     */
    @FXML
    private Button btnResufat, btnResuSemEntrada, btnResuliqui, btnResuOutrasEntradas,
    btnResuSaidas, btnResutotalcaix, btnDemostrBanc, btnDemostrvr, btnDemostrCredi, btnDemostrDebiFF,
    btnDemostrDinhei;
    /**
     * Status buttons, one per payment method. atualizandoIcone and the focus-lost handlers set
     * their ok/x icon, and clicking one shows the stored difference when there is a mismatch.
     */
    @FXML
    private Button btnFechamBanc, btnFechamvr, btnFechamCre, btnFechamDebi, btnFechamDinh;
    @FXML
    private Button bFinalizar;

    /**
     * Object owned by the service and obtained in inicializacao. This controller writes the
     * informed amounts and differences directly into its getFechamento() part, so service and
     * screen share the same state.
     */
    private FechamentoCaixaObjeto fechamentoCaixa;
    private FechamentoCaixaService service;
     
    /**
     * Mismatch flags: v1 bank transfer, v2 debit, v3 cash, v4 VR/VA, v5 credit. Each is true when
     * the informed amount differs from the computed one, and the botao*FE handlers read them.
     */
    private boolean v1, v2, v3, v4, v5;

    /**
     * Assigned only inside the quandoDisponivel callback, so it stays null until the window
     * holding the fields exists.
     */
    private Stage stage;      
    
    /**
     * Runs when the FXML loads, before inicializacao. Nothing here touches service or
     * fechamentoCaixa, which are not set yet.
     */
    @FXML
    public void initialize() {
        // The Stage does not exist yet while the FXML is loading. Window setup is therefore
        // deferred to the callback, which receives the window that contains txCartaoCredito.
        JanelaFx.quandoDisponivel(txCartaoCredito, janela -> {
            this.stage = janela;

            stage.setResizable(false);

            // Atalhos de teclado específicos desta janela
            stage.getScene().setOnKeyPressed(e -> {
                // Shortcuts: Escape closes, F1 to F3 jump to the bank, debit and cash inputs, F4
                // goes to login, and F10 goes to Finalizar.
                if (e.getCode() == KeyCode.ESCAPE) {
                    fechar();
                } else if (e.getCode() == KeyCode.F1) {
                    txCheque2.requestFocus();
                } else if (e.getCode() == KeyCode.F2) {
                    txDebito2.requestFocus();
                } else if (e.getCode() == KeyCode.F3) {
                    txDinheiro2.requestFocus();
                } else if (e.getCode() == KeyCode.F4) {
                    txLogin.requestFocus();
                } else if (e.getCode() == KeyCode.F10) {
                    bFinalizar.requestFocus();
                }
            });

            // Consuming the event stops JavaFX from closing the window on its own. Closing then
            // always passes through fechar and its registry cleanup.
            stage.setOnCloseRequest(e -> {
                e.consume();
                fechar();
            });

            // Counting starts at the cash field, which is also the first step of the Enter chain
            // set in iniciarEventos.
            txDinheiro2.requestFocus();
        });

        // Order: masks and locks first, then handlers, then the cash drawer opens. The drawer
        // opens as soon as the screen loads, before any data is loaded.
        iniciarCampo();
        iniciarEventos();
        abrirGaveta();
    }

    /**
     * Must be called once after loading, with the operator and supervisor ids and the closing
     * type. carregar fills the computed fields, atualizandoIcone compares them with whatever
     * informed amounts the closing object already holds, and ocutarCampos runs last so the mask
     * overwrites the formatted text.
     */
    public void inicializacao(int idOperadorcx, int idSupervisor, TipoDeFechamento funcao, boolean pdv) throws Exception {
        this.service = new FechamentoCaixaService(idOperadorcx, idSupervisor, funcao);
        this.fechamentoCaixa = service.getFechamentoCaixa();
        carregar();  
        inicializarIcones();
        atualizandoIcone();
        ocutarCampos();
    } 

    /**
     * Without the viewing permission, every computed field shows "######" instead of its value.
     * All detail and status buttons are also hidden, so the operator counts blind.
     */
    private void ocutarCampos() {
        if (!Permissao.isPermVisualFechamento()) {
            txSemEntrada.setText("######");
            txCheque.setText("######");
            txDebito.setText("######");
            txDinheiro.setText("######");
            txFaturamento.setText("######");
            txOutrasEntradas.setText("######");
            txSaidas.setText("######");
            txTotalEmCaixa.setText("######");
           
            txCartaoCredito.setText("######");
            txCartaoVR.setText("######");
            txFaturamentoLiquido.setText("######");

            // Hiding these buttons, together with the permission check in mostrarJanelaDetalhes,
            // keeps the reports out of reach twice over.
            Button[] btnsAtivos = {
                btnResufat, btnResuSemEntrada, btnResuliqui, btnResuOutrasEntradas, btnResuSaidas, btnResutotalcaix
            };
            for (Button detalhe : btnsAtivos) {
                detalhe.setVisible(false);
            }
            btnDemostrDinhei.setVisible(false);
            btnDemostrDebiFF.setVisible(false);
            btnDemostrCredi.setVisible(false);
            btnDemostrvr.setVisible(false);
            btnDemostrBanc.setVisible(false);
            btnFechamBanc.setVisible(false);
            btnFechamvr.setVisible(false);
            btnFechamCre.setVisible(false);
            btnFechamDebi.setVisible(false);
            btnFechamDinh.setVisible(false);
        }
    }

    /**
     * Applies the currency input behaviour from Valor to every amount field. The computed fields
     * are then locked, and the helper buttons are taken out of the focus order.
     */
    private void iniciarCampo() {
        Valor.campoValor(txFaturamento);
        Valor.campoValor(txSemEntrada);
        Valor.campoValor(txFaturamentoLiquido);
        Valor.campoValor(txOutrasEntradas);
        Valor.campoValor(txSaidas);
        Valor.campoValor(txTotalEmCaixa);

        Valor.campoValor(txCheque);
        Valor.campoValor(txCartaoVR);
        Valor.campoValor(txCartaoCredito);
        Valor.campoValor(txDebito);
        Valor.campoValor(txDinheiro);

        Valor.campoValor(txCheque2);
        Valor.campoValor(txCartaoVR2);
        Valor.campoValor(txCartaoCredito2);
        Valor.campoValor(txDebito2);
        Valor.campoValor(txDinheiro2);
        Texto.campoTextoMaiuEMinu(txLogin);

        Metodos.transferenciaFocus(txSenha, bFinalizar);

        // Only the five "2" inputs and the credentials stay editable; the computed fields can't be
        // changed or reached by Tab.
        travarCampo(txFaturamento);
        travarCampo(txSemEntrada);
        travarCampo(txFaturamentoLiquido);
        travarCampo(txOutrasEntradas);
        travarCampo(txSaidas);
        travarCampo(txTotalEmCaixa);
        travarCampo(txCheque);
        travarCampo(txCartaoVR);
        travarCampo(txCartaoCredito);
        travarCampo(txDebito);
        travarCampo(txDinheiro);

        // Keeping buttons out of focus traversal keeps Tab moving between the inputs and does not
        // stop on the icon buttons.
        btnResufat.setFocusTraversable(false);
        btnResuSemEntrada.setFocusTraversable(false);
        btnResuliqui.setFocusTraversable(false);
        btnResuOutrasEntradas.setFocusTraversable(false);
        btnResuSaidas.setFocusTraversable(false);
        btnResutotalcaix.setFocusTraversable(false);

        btnDemostrBanc.setFocusTraversable(false);
        btnDemostrvr.setFocusTraversable(false);
        btnDemostrCredi.setFocusTraversable(false);
        btnDemostrDebiFF.setFocusTraversable(false);
        btnDemostrDinhei.setFocusTraversable(false);

        btnFechamBanc.setFocusTraversable(false);
        btnFechamvr.setFocusTraversable(false);
        btnFechamCre.setFocusTraversable(false);
        btnFechamDinh.setFocusTraversable(false);
        btnFechamDebi.setFocusTraversable(false);
    }

    /**
     * Makes a field read-only, unfocusable and deaf to the mouse. The filter consumes every
     * MouseEvent before the field sees it, so even text selection and copy by mouse are blocked.
     */
    private void travarCampo(TextInputControl campo) {
        campo.setEditable(false);
        campo.setFocusTraversable(false);
        campo.addEventFilter(MouseEvent.ANY, MouseEvent::consume);
    }

    /**
     * Wires the buttons to reports, difference alerts and finalizing. It also sets the
     * Enter-driven focus chain and the focus-lost recalculations of the informed amounts.
     */
    private void iniciarEventos() {
        btnResufat.setOnAction(e -> relatorioFaturamentoBruto());
        // These three calls reach the service outside a try block, unlike the relatorio* wrappers.
        // An exception from the service here is not turned into an alert.
        btnResuSemEntrada.setOnAction(e -> mostrarJanelaDetalhes(service.relatorioSemEntrada(), "Crediário e crédito em loja"));
        btnResuliqui.setOnAction(e -> relatorioFaturamentoLiquido());
        btnResuOutrasEntradas.setOnAction(e -> mostrarJanelaDetalhes(service.relatorioOutrasEntradas(), "Outras entradas"));
        btnResuSaidas.setOnAction(e -> mostrarJanelaDetalhes(service.relatorioSaidas(), "Saídas do caixa"));
        btnResutotalcaix.setOnAction(e -> relatorioTotalCaixa());

        btnDemostrBanc.setOnAction(e -> relatorioBanco());
        btnDemostrvr.setOnAction(e -> relatorioVR());
        btnDemostrCredi.setOnAction(e -> relatorioCredito());
        btnDemostrDebiFF.setOnAction(e -> relatorioDebito());
        btnDemostrDinhei.setOnAction(e -> relatorioDinheiro());

        
        btnFechamBanc.setOnAction(e -> botaoBancoFE());
        btnFechamvr.setOnAction(e -> botaoVRFE());
        btnFechamCre.setOnAction(e -> botaoCReditoFE());
        btnFechamDebi.setOnAction(e -> botaoDebitoFE());
        btnFechamDinh.setOnAction(e -> botaoDinheiroFE());
        bFinalizar.setOnAction(e -> botaoFinalizar());
        // Finalizar is the default button, so Enter triggers it when the scene does not consume
        // the key elsewhere.
        bFinalizar.setDefaultButton(true);
        // Fluxo sequencial de foco entre os campos informados.
        txDinheiro2.setOnAction(e -> txCheque2.requestFocus());
        txCheque2.setOnAction(e -> txDebito2.requestFocus());
        txDebito2.setOnAction(e -> txCartaoCredito2.requestFocus());
        txCartaoCredito2.setOnAction(e -> txCartaoVR2.requestFocus());
        txCartaoVR2.setOnAction(e -> txLogin.requestFocus());
        txLogin.setOnAction(e -> txSenha.requestFocus());
        // Na senha, transfere o foco para o botão Finalizar.
        txSenha.setOnAction(e -> bFinalizar.requestFocus());
 
        
        // Each listener reacts only when the field loses focus (newVal false). Gaining focus does
        // nothing, and the recalculation runs once per exit from the field.
        txDebito2.focusedProperty().addListener((obs, oldVal, newVal) -> {
            if (!newVal) debitoLostFocus();
        });

        txDinheiro2.focusedProperty().addListener((obs, oldVal, newVal) -> {
            if (!newVal) dinheiro2FocusLost();
        });

        txCartaoCredito2.focusedProperty().addListener((obs, oldVal, newVal) -> {
            if (!newVal) cartaoCredito2FocusLost();
        });

        txCartaoVR2.focusedProperty().addListener((obs, oldVal, newVal) -> {
            if (!newVal) cartaovr2LostFocus();
        });

        txCheque2.focusedProperty().addListener((obs, oldVal, newVal) -> {
            if (!newVal) chequeLostFocus();
        });
    }
    
    /**
     * Stores the occurrence text, then saves with the credentials. It refreshes the displayed
     * values when permitted, prints and closes. If anything throws, the message is shown and focus
     * goes back to login with the window still open; if printing fails after salvar succeeded, the
     * save is not undone by this method.
     */
    private void botaoFinalizar() {
        try {

            fechamentoCaixa.setOcorrencia(FabioUtil.textoSimples(txOcorrencia.getText()));
            // The login is upper-cased here, while the password is sent exactly as typed.
            service.salvar(txLogin.getText().toUpperCase(), txSenha.getText());
            if (Permissao.isPermVisualFechamento()) {
                exibeNaTelaOsCamposMesmoOculto();
            }
            service.imprimir(stage);
            fechar(); 

        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
            txLogin.requestFocus();
        }
    } 
    
    

    /**
     * Removes the window from JanelaAuxiliar's registry before closing it. Skipping this would
     * leave a registered window that no longer exists.
     */
    private void fechar() {
        JanelaAuxiliar.removerRegistro(stage);
        stage.close();

    }
    
    /**
     * The drawer opens only for users with the drawer permission; for others, loading the screen
     * has no hardware effect.
     */
    private void abrirGaveta() {
        if (Permissao.isPermGaveta()) {
            Gaveta.abrirGaveta();
        }
    }
    
    /**
     * Formats each computed BigDecimal with FormatGeral.formatDinheiro. Note that
     * txFaturamentoLiquido shows the sales receipts value and txCheque shows the bank transfer
     * value.
     */
    private void carregar() {
        txFaturamento.setText(FormatGeral.formatDinheiro().format(fechamentoCaixa.getResumo().getFaturamento())); 
        txSemEntrada.setText(FormatGeral.formatDinheiro().format(fechamentoCaixa.getResumo().getSemEntrada()));
        txFaturamentoLiquido.setText(FormatGeral.formatDinheiro().format(fechamentoCaixa.getResumo().getRecebimentoVendas()));
        txOutrasEntradas.setText(FormatGeral.formatDinheiro().format(fechamentoCaixa.getResumo().getOutrasEntradas()));
        txSaidas.setText(FormatGeral.formatDinheiro().format(fechamentoCaixa.getResumo().getSaidas()));
        txTotalEmCaixa.setText(FormatGeral.formatDinheiro().format(fechamentoCaixa.getResumo().getTotalEmCaixa()));

        txCheque.setText(FormatGeral.formatDinheiro().format(fechamentoCaixa.getDemonsCaixa().getTransfBancaria()));
        txCartaoVR.setText(FormatGeral.formatDinheiro().format(fechamentoCaixa.getDemonsCaixa().getVrva()));
        txCartaoCredito.setText(FormatGeral.formatDinheiro().format(fechamentoCaixa.getDemonsCaixa().getCredito()));
        txDebito.setText(FormatGeral.formatDinheiro().format(fechamentoCaixa.getDemonsCaixa().getDebito()));
        txDinheiro.setText(FormatGeral.formatDinheiro().format(fechamentoCaixa.getDemonsCaixa().getDinheiro()));

        // The two texts are joined directly, with no separator added between them.
        txOcorrencia.setText(fechamentoCaixa.getReforcoDeCaixa() + fechamentoCaixa.getInfSangria());
    } 
    
    /**
     * Puts a 16x16 question-mark icon on each detail button. The status buttons get their icons
     * from atualizandoIcone instead.
     */
    private void inicializarIcones() {
    setButtonIcon(btnResufat, "/icon/interrogacao.png", 16, 16);
    setButtonIcon(btnResuSemEntrada, "/icon/interrogacao.png", 16, 16);
    setButtonIcon(btnResuliqui, "/icon/interrogacao.png", 16, 16);
    setButtonIcon(btnResuOutrasEntradas, "/icon/interrogacao.png", 16, 16);
    setButtonIcon(btnResuSaidas, "/icon/interrogacao.png", 16, 16);
    setButtonIcon(btnResutotalcaix, "/icon/interrogacao.png", 16, 16);

    setButtonIcon(btnDemostrBanc, "/icon/interrogacao.png", 16, 16);
    setButtonIcon(btnDemostrvr, "/icon/interrogacao.png", 16, 16);
    setButtonIcon(btnDemostrCredi, "/icon/interrogacao.png", 16, 16);
    setButtonIcon(btnDemostrDebiFF, "/icon/interrogacao.png", 16, 16);
    setButtonIcon(btnDemostrDinhei, "/icon/interrogacao.png", 16, 16);

   
}

    /**
     * If the resource is missing, it logs to stderr and leaves the button without a graphic
     * instead of failing. Otherwise the icon is scaled to the given size and placed left of the
     * text.
     */
    private void setButtonIcon(Button button, String caminho, double largura, double altura) {
    if (getClass().getResource(caminho) == null) {
        System.err.println("Icone nao encontrado: " + caminho);
        return;
    }
    ImageView icon = new ImageView(new Image(getClass().getResource(caminho).toExternalForm()));
    icon.setFitWidth(largura);
    icon.setFitHeight(altura);
    button.setGraphic(icon);
    button.setContentDisplay(ContentDisplay.LEFT);
}
    
    /**
     * Compares each computed amount with the informed amount already on the closing object, sets
     * the icon and flag, and stores the difference as computed minus informed. compareTo ignores
     * scale, so 10.0 and 10.00 count as equal. Example: computed cash 150.00 and informed 120.00
     * give an x icon, v3 true and a difference of 30.00; informed 170.00 would give -20.00.
     */
    private void atualizandoIcone() {
if (fechamentoCaixa.getDemonsCaixa().getTransfBancaria().compareTo(fechamentoCaixa.getFechamento().getTransfBancariaInf()) != 0) {
    setIcon(btnFechamBanc, "/icon/x.png");
    v1 = true;
} else {
    setIcon(btnFechamBanc, "/icon/ok.png");
    v1 = false;
}
fechamentoCaixa.getFechamento().setTransfBancariaQuebra(fechamentoCaixa.getDemonsCaixa().getTransfBancaria().subtract(fechamentoCaixa.getFechamento().getTransfBancariaInf()));

if (fechamentoCaixa.getDemonsCaixa().getDebito().compareTo(fechamentoCaixa.getFechamento().getDebitoInf()) != 0) {
            setIcon(btnFechamDebi, "/icon/x.png");
            v2 = true;
        } else {
            setIcon(btnFechamDebi, "/icon/ok.png");
           v2 = false;
        } 
fechamentoCaixa.getFechamento().setDebitoQuebra(fechamentoCaixa.getDemonsCaixa().getDebito().subtract(fechamentoCaixa.getFechamento().getDebitoInf()));
        
        if (fechamentoCaixa.getDemonsCaixa().getDinheiro().compareTo(fechamentoCaixa.getFechamento().getDinheiroInf()) != 0) {
            setIcon(btnFechamDinh, "/icon/x.png");
            v3 = true;
        } else {
            setIcon(btnFechamDinh, "/icon/ok.png");
            v3 = false;
        } 
fechamentoCaixa.getFechamento().setDinheiroQuebra(fechamentoCaixa.getDemonsCaixa().getDinheiro().subtract(fechamentoCaixa.getFechamento().getDinheiroInf()));
        
        if (fechamentoCaixa.getDemonsCaixa().getVrva().compareTo(fechamentoCaixa.getFechamento().getVrInf()) != 0) {
            setIcon(btnFechamvr, "/icon/x.png");
            v4 = true;
        } else {
            setIcon(btnFechamvr, "/icon/ok.png");
            v4 = false;
        } 
fechamentoCaixa.getFechamento().setVrQuebra(fechamentoCaixa.getDemonsCaixa().getVrva().subtract(fechamentoCaixa.getFechamento().getVrInf()));
        
        if (fechamentoCaixa.getDemonsCaixa().getCredito().compareTo(fechamentoCaixa.getFechamento().getCreditoInf()) != 0) {
            setIcon(btnFechamCre, "/icon/x.png");
            v5 = true;
        } else {
            setIcon(btnFechamCre, "/icon/ok.png");
            v5 = false; 
        } 
fechamentoCaixa.getFechamento().setCreditoQuebra(fechamentoCaixa.getDemonsCaixa().getCredito().subtract(fechamentoCaixa.getFechamento().getCreditoInf())); 
}

    /**
     * Same loading rules as setButtonIcon, always 16x16, but it does not change the button's
     * content display.
     */
    private void setIcon(Button btn, String path) {
        java.net.URL recurso = getClass().getResource(path);

        if (recurso == null) {
            System.err.println("Icone nao encontrado: " + path);
            return;
        }

        javafx.scene.image.Image img = new javafx.scene.image.Image(recurso.toExternalForm());
        javafx.scene.image.ImageView imgView = new javafx.scene.image.ImageView(img);
        imgView.setFitWidth(16);
        imgView.setFitHeight(16);
        btn.setGraphic(imgView);
    }
    
    /**
     * Reads the debit text, applies FabioUtil.tirarCifrao and turns commas into dots, so a
     * remaining "45,50" becomes 45.50. If the result is not a valid decimal, new BigDecimal throws
     * NumberFormatException inside the focus listener and nothing below runs. The value returned
     * by the service, not the typed one, is shown again, compared, stored as the informed amount
     * and used for the difference.
     */
    private void debitoLostFocus() {
        BigDecimal retorno = service.atualizarDebitoInformado(new BigDecimal(FabioUtil.tirarCifrao(txDebito2.getText()).replace(",", ".")));
        txDebito2.setText(Valor.formataValor(retorno));

        if (fechamentoCaixa.getDemonsCaixa().getDebito().compareTo(retorno) != 0) {
            setIcon(btnFechamDebi, "/icon/x.png");
            v2 = true;
        } else {
            setIcon(btnFechamDebi, "/icon/ok.png");
            v2 = false;
        }
        fechamentoCaixa.getFechamento().setDebitoInf(retorno);
        fechamentoCaixa.getFechamento().setDebitoQuebra(fechamentoCaixa.getDemonsCaixa().getDebito().subtract(retorno));
        
    }

    /**
     * Same flow as debitoLostFocus for cash: the service's returned value drives the icon, flag
     * v3, the informed amount and the difference (computed minus informed).
     */
    private void dinheiro2FocusLost() {
        BigDecimal retorno = service.atualizarDinheiroInformado(new BigDecimal(FabioUtil.tirarCifrao(txDinheiro2.getText()).replace(",", ".")));
        txDinheiro2.setText(Valor.formataValor(retorno));

        if (fechamentoCaixa.getDemonsCaixa().getDinheiro().compareTo(retorno) != 0) {
            setIcon(btnFechamDinh, "/icon/x.png");
            v3 = true;
        } else {
            setIcon(btnFechamDinh, "/icon/ok.png");
            v3 = false;
        }
        fechamentoCaixa.getFechamento().setDinheiroInf(retorno);
        fechamentoCaixa.getFechamento().setDinheiroQuebra(fechamentoCaixa.getDemonsCaixa().getDinheiro().subtract(retorno));
    } 
    
    /**
     * Same flow for credit card, updating flag v5 and the credit difference.
     */
    private void cartaoCredito2FocusLost() {
        BigDecimal retorno = service.atualizarCreditoInformado(new BigDecimal(FabioUtil.tirarCifrao(txCartaoCredito2.getText()).replace(",", ".")));
        txCartaoCredito2.setText(Valor.formataValor(retorno));

        if (fechamentoCaixa.getDemonsCaixa().getCredito().compareTo(retorno) != 0) {
            setIcon(btnFechamCre, "/icon/x.png");
            v5 = true;
        } else {
            setIcon(btnFechamCre, "/icon/ok.png");
            v5 = false;
        }
        fechamentoCaixa.getFechamento().setCreditoInf(retorno);
        fechamentoCaixa.getFechamento().setCreditoQuebra(fechamentoCaixa.getDemonsCaixa().getCredito().subtract(retorno));
    }

    /**
     * Same flow for VR/VA, comparing with getVrva and updating flag v4.
     */
    private void cartaovr2LostFocus() {
        BigDecimal retorno = service.atualizarVRInformado(new BigDecimal(FabioUtil.tirarCifrao(txCartaoVR2.getText()).replace(",", ".")));
        txCartaoVR2.setText(Valor.formataValor(retorno));

        if (fechamentoCaixa.getDemonsCaixa().getVrva().compareTo(retorno) != 0) {
            setIcon(btnFechamvr, "/icon/x.png");
            v4 = true;
        } else {
            setIcon(btnFechamvr, "/icon/ok.png");
            v4 = false;
        }
        fechamentoCaixa.getFechamento().setVrInf(retorno);
        fechamentoCaixa.getFechamento().setVrQuebra(fechamentoCaixa.getDemonsCaixa().getVrva().subtract(retorno));
    } 
    
    /**
     * Despite the field name, this handles the bank transfer amount: it calls
     * atualizarTransferenciaBancariaInformada and updates flag v1.
     */
    private void chequeLostFocus() {
        BigDecimal retorno = service.atualizarTransferenciaBancariaInformada(new BigDecimal(FabioUtil.tirarCifrao(txCheque2.getText()).replace(",", ".")));
        txCheque2.setText(Valor.formataValor(retorno));

        if (fechamentoCaixa.getDemonsCaixa().getTransfBancaria().compareTo(retorno) != 0) {
            setIcon(btnFechamBanc, "/icon/x.png");
            v1 = true;
        } else {
            setIcon(btnFechamBanc, "/icon/ok.png");
            v1 = false;
        }
        fechamentoCaixa.getFechamento().setTransfBancariaInf(retorno);
        fechamentoCaixa.getFechamento().setTransfBancariaQuebra(fechamentoCaixa.getDemonsCaixa().getTransfBancaria().subtract(retorno));
    } 
    
    /**
     * A sangria of zero, checked with compareTo so the scale does not matter, shows a fixed "no
     * withdrawal" message. Any other value shows the stored sangria text.
     */
    private void relatorioSancria() {
        if (fechamentoCaixa.getResumo().getSangria().compareTo(BigDecimal.ZERO) == 0) {
            Alerta.mostrarInfo(stage, "Relatório de Sangria", "Não houve retirada de caixa");
        } else {
            Alerta.mostrarInfo(stage, "Relatório de Sangria", fechamentoCaixa.getInfSangria());
        }
    }
    
    /**
     * Catches the service's exception here, since mostrarJanelaDetalhes only guards the window
     * opening.
     */
    private void relatorioEstornoDinheiro() {
        try {
            mostrarJanelaDetalhes(service.relatorioEstornoDinheiro(), "Estornos em Dinheiro");
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
        }
    } 
    
    /**
     * Returns silently without the viewing permission. An empty list is turned into an exception
     * so the user sees "no records" instead of an empty window. Otherwise it opens a child window
     * from the shared FXML and passes the rows to its RelatorioController.
     */
    private void mostrarJanelaDetalhes(ObservableList<LinhaTabela> dados, String titulo) {
        if (!Permissao.isPermVisualFechamento()) {
            return;
        }
        try {
            if (dados.isEmpty()) {
                throw new Exception("Não há registros para exibir.");
            }
            JanelaAuxiliar janelaAuxiliar = new JanelaAuxiliar(stage);
            janelaAuxiliar.show(titulo, "/fxml/fechamentoCaixa/pedidoFechamento.fxml", (RelatorioController c) -> c.setDados(dados));
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
        }
    } 
    
    /**
     * Each relatorio* wrapper fetches rows from the service inside a try, so a query failure
     * becomes an alert. It then hands the rows and a title to mostrarJanelaDetalhes.
     */
    private void relatorioFaturamentoBruto() {
        try {
            ObservableList<LinhaTabela> dados = service.relatorioFaturamentoBruto();
            String titulo = "Total das vendas";
            mostrarJanelaDetalhes(dados, titulo);
        } catch (Exception e) {
            Alerta.mostrarAlerta (stage, e.getMessage());
        }
    }
    
    /**
     * Same pattern for the change (troco) in the register.
     */
    private void relatorioTrocoCaixa() {
        try {
            ObservableList<LinhaTabela> dados = service.relatorioTrocoCaixa();
            String titulo = "Troco no caixa";
            mostrarJanelaDetalhes(dados, titulo);
        } catch (Exception e) {
            Alerta.mostrarAlerta (stage, e.getMessage());
        }
    }
    
    /**
     * Same pattern for received crediário payments.
     */
    private void relatorioRecPospago() {
        try {
            ObservableList<LinhaTabela> dados = service.relatorioRecPospago();
            String titulo = "Recebimento Crediário";
            mostrarJanelaDetalhes(dados, titulo);
        } catch (Exception e) {
            Alerta.mostrarAlerta (stage, e.getMessage());
        }
    }
    
    /**
     * Same pattern for crediário sales.
     */
    private void relatorioVendaCrediario() {
        try {
            ObservableList<LinhaTabela> dados = service.relatorioVendaCrediario();
            String titulo = "Venda Crediário";
            mostrarJanelaDetalhes(dados, titulo);
        } catch (Exception e) {
            Alerta.mostrarAlerta (stage, e.getMessage());
        }
    }
    
    /**
     * Uses the sales-receipts report, matching carregar, which shows getRecebimentoVendas in
     * txFaturamentoLiquido.
     */
    private void relatorioFaturamentoLiquido() {
        try {
            ObservableList<LinhaTabela> dados = service.relatorioRecebimentoVendas();
            String titulo = "Recebimento das vendas";
            mostrarJanelaDetalhes(dados, titulo);
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
        }
    }

    /**
     * Public, unlike the other wrappers, but it follows the same fetch-and-show flow.
     */
    public void relatorioTotalCaixa() {
        try {
            ObservableList<LinhaTabela> dados = service.relatorioTotalCaixa();
            String titulo = "Total do fechamento";
            mostrarJanelaDetalhes(dados, titulo);
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
        }
    }

    /**
     * The "bank" report belongs to the bank transfer line (txCheque / txCheque2).
     */
    private void relatorioBanco() {
        try {
            ObservableList<LinhaTabela> dados = service.relatorioBanco();
            String titulo = "Informado Banco";
            mostrarJanelaDetalhes(dados, titulo);
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
        }
    }

    /**
     * Same pattern for VR/VA card sales.
     */
    private void relatorioVR() {
        try {
            ObservableList<LinhaTabela> dados = service.relatorioVR();
            String titulo = "Cartão VR e VA";
            mostrarJanelaDetalhes(dados, titulo);
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
        }
    }

    /**
     * Same pattern for credit card sales.
     */
    private void relatorioCredito() {
        try {
            ObservableList<LinhaTabela> dados = service.relatorioCredito();
            String titulo = "Cartão Crédido";
            mostrarJanelaDetalhes(dados, titulo);
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
        }
    }

    /**
     * Same pattern for debit card sales.
     */
    private void relatorioDebito() {
        try {
            ObservableList<LinhaTabela> dados = service.relatorioDebito();
            String titulo = "Cartão Débito";
            mostrarJanelaDetalhes(dados, titulo);
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
        }
    }

    /**
     * Same pattern for cash sales.
     */
    private void relatorioDinheiro() { 
        try {
            ObservableList<LinhaTabela> dados = service.relatorioDinheiro();
            String titulo = "Dinheiro";
            mostrarJanelaDetalhes(dados, titulo); 
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
        }
    }
    
    /**
     * Shows the stored difference only when the user may view values and the flag is true. A
     * matching count, or a user without permission, gets no dialog.
     */
    private void aletaDiferenca(boolean go, BigDecimal valor) {
        if (!Permissao.isPermVisualFechamento()) {
            return;
        }
        if (go) {
            Alerta.mostrarInfo(stage, "Diferença encontrada no caixa", "Diferença no valor de " + FormatGeral.formatDinheiro().format(valor));
        }
    }

    /**
     * Cash status button: reads v3 and the cash difference set by atualizandoIcone or
     * dinheiro2FocusLost.
     */
    private void botaoDinheiroFE() {
        aletaDiferenca(v3, fechamentoCaixa.getFechamento().getDinheiroQuebra());
    }

    /**
     * Debit status button, using v2.
     */
    private void botaoDebitoFE() {
        aletaDiferenca(v2, fechamentoCaixa.getFechamento().getDebitoQuebra());
    }

    /**
     * Credit status button, using v5.
     */
    private void botaoCReditoFE() {
        aletaDiferenca(v5, fechamentoCaixa.getFechamento().getCreditoQuebra());
    }

    /**
     * VR/VA status button, using v4.
     */
    private void botaoVRFE() {
        aletaDiferenca(v4, fechamentoCaixa.getFechamento().getVrQuebra());
    }

    /**
     * Bank transfer status button, using v1.
     */
    private void botaoBancoFE() {
        aletaDiferenca(v1, fechamentoCaixa.getFechamento().getTransfBancariaQuebra());
    }

    /**
     * Called after salvar, only for users with the viewing permission. It rewrites every computed
     * field from the closing object, so the screen shows the values as they stand after saving,
     * before printing.
     */
    private void exibeNaTelaOsCamposMesmoOculto() {
        txFaturamento.setText(FormatGeral.formatDinheiro().format(fechamentoCaixa.getResumo().getFaturamento()));
        txOutrasEntradas.setText(FormatGeral.formatDinheiro().format(fechamentoCaixa.getResumo().getOutrasEntradas()));
        txSaidas.setText(FormatGeral.formatDinheiro().format(fechamentoCaixa.getResumo().getSaidas()));
        txTotalEmCaixa.setText(FormatGeral.formatDinheiro().format(fechamentoCaixa.getResumo().getTotalEmCaixa()));
        txSemEntrada.setText(FormatGeral.formatDinheiro().format(fechamentoCaixa.getResumo().getSemEntrada()));

        txCheque.setText(FormatGeral.formatDinheiro().format(fechamentoCaixa.getDemonsCaixa().getTransfBancaria()));
        txDebito.setText(FormatGeral.formatDinheiro().format(fechamentoCaixa.getDemonsCaixa().getDebito()));
        txDinheiro.setText(FormatGeral.formatDinheiro().format(fechamentoCaixa.getDemonsCaixa().getDinheiro()));
        txCartaoCredito.setText(FormatGeral.formatDinheiro().format(fechamentoCaixa.getDemonsCaixa().getCredito()));
        txCartaoVR.setText(FormatGeral.formatDinheiro().format(fechamentoCaixa.getDemonsCaixa().getVrva()));

        txFaturamentoLiquido.setText(FormatGeral.formatDinheiro().format(fechamentoCaixa.getResumo().getRecebimentoVendas()));
    }

}
