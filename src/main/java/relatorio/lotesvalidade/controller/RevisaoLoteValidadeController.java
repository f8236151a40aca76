/*
 * Runs a JavaFX screen for correcting one invalid lot. setItem fills the form from a
 * RelatorioLoteAnaliseObjeto, gerarPrevia asks SaneamentoLoteValidadeService for a preview of the
 * change, and aplicar writes that preview on a background thread after the user confirms. Any edit
 * to a form field discards the stored preview and disables Apply, so Apply only acts on a preview
 * generated from the current field values. The screen also rescales itself from its scene size,
 * moving its size listeners whenever the root is placed in another scene.
 */
package relatorio.lotesvalidade.controller;

import ajuste.layout.service.BotoesTemaInvertido;

import norvotor.ui.responsivo.AlraRem;
import norvotor.ui.responsivo.AlraResponsivo;
import norvotor.ui.util.Alerta;

import java.math.BigDecimal;
import java.util.Objects;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import relatorio.lotesvalidade.model.ModoSaneamentoLote;
import relatorio.lotesvalidade.model.PreviaSaneamentoLote;
import relatorio.lotesvalidade.model.RelatorioLoteAnaliseObjeto;
import relatorio.lotesvalidade.service.SaneamentoLoteValidadeService;

/**
 * Revisão guiada do lote inválido. Nada é gravado sem o usuário gerar a
 * prévia e confirmar.
 */
public class RevisaoLoteValidadeController {
    /**
     * Preferred content size passed to AlraRem.escalaParaConteudo when the scale is computed.
     */
    static final double LARGURA_PREFERIDA_REVISAO = 940;
    static final double ALTURA_PREFERIDA_REVISAO = 820;
    @FXML private BorderPane raizRevisaoLote;
    @FXML private ScrollPane scrollRevisaoLote;
    @FXML private Label lblProduto;
    @FXML private Label lblDiagnostico;
    @FXML private Label lblExplicacaoModo;
    @FXML private Label lblEstoqueAntes;
    @FXML private Label lblEstoqueDepois;
    @FXML private Label lblTotalAntes;
    @FXML private Label lblTotalDepois;
    @FXML private Label lblAlteracoes;
    @FXML private Label lblPermissao;
    @FXML private Label lblStatus;
    @FXML private TextField txLote;
    @FXML private TextField txQuantidadeInicial;
    @FXML private TextField txSaldo;
    @FXML private DatePicker dpFabricacao;
    @FXML private DatePicker dpValidade;
    @FXML private ComboBox<ModoSaneamentoLote> cbModo;
    @FXML private TextArea txMotivo;
    @FXML private Button btGerarPrevia;
    @FXML private Button btAplicar;
    @FXML private Button btCancelar;
    @FXML private ProgressIndicator progresso;

    private final SaneamentoLoteValidadeService service;
    private RelatorioLoteAnaliseObjeto item;
    /**
     * Last preview produced by gerarPrevia; null means no preview matches the current fields, and
     * aplicar refuses to run.
     */
    private PreviaSaneamentoLote previa;
    /**
     * Starts as a no-op so the success handler can run it even if setItem never received a
     * callback.
     */
    private Runnable aoConcluir = () -> {};
    /**
     * Either set through setStage or found lazily by obterStage from the Cancel button's window.
     */
    private Stage stage;
    /**
     * Scene whose width and height currently carry the resize listener; kept so the listener can
     * be removed when the root changes scene.
     */
    private javafx.scene.Scene cenaEscalaRevisaoLote;
    private final javafx.beans.value.ChangeListener<Number> listenerDimensoesEscalaRevisaoLote =
            (obs, anterior, atual) -> atualizarEscalaTelaPrincipalRevisaoLote();

    /**
     * Builds its own service, for use when FXML instantiates the controller.
     */
    public RevisaoLoteValidadeController() {
        this(new SaneamentoLoteValidadeService());
    }

    RevisaoLoteValidadeController(SaneamentoLoteValidadeService service) {
        this.service = Objects.requireNonNull(service);
    }

    /**
     * FXMLLoader calls this after field injection. The mode combo starts on SOMENTE_CADASTRO, and
     * every editable field gets a listener that calls invalidarPrevia. The first explanation is
     * set directly because the mode listener is added after the first selection and does not fire
     * for it.
     */
    @FXML
    private void initialize() {
        BotoesTemaInvertido.instalar(raizRevisaoLote);
        instalarResponsivoComoTelaPrincipal();
        cbModo.setItems(FXCollections.observableArrayList(ModoSaneamentoLote.values()));
        cbModo.getSelectionModel().select(ModoSaneamentoLote.SOMENTE_CADASTRO);
        instalarFormatadorDecimal(txQuantidadeInicial);
        instalarFormatadorDecimal(txSaldo);
        cbModo.valueProperty().addListener((obs, antigo, novo) -> {
            lblExplicacaoModo.setText(novo == null ? "" : novo.getExplicacao());
            invalidarPrevia();
        });
        txLote.textProperty().addListener((obs, antigo, novo) -> invalidarPrevia());
        txQuantidadeInicial.textProperty().addListener((obs, antigo, novo) -> invalidarPrevia());
        txSaldo.textProperty().addListener((obs, antigo, novo) -> invalidarPrevia());
        dpFabricacao.valueProperty().addListener((obs, antigo, novo) -> invalidarPrevia());
        dpValidade.valueProperty().addListener((obs, antigo, novo) -> invalidarPrevia());
        txMotivo.textProperty().addListener((obs, antigo, novo) -> invalidarPrevia());

        btGerarPrevia.setOnAction(e -> gerarPrevia());
        btAplicar.setOnAction(e -> aplicar());
        btCancelar.setOnAction(e -> fechar());
        lblExplicacaoModo.setText(cbModo.getValue().getExplicacao());
        btAplicar.setDisable(true);
        reposicionarScrollNoTopo();
    }

    /**
     * Adds the scene listener before connecting the current scene, so a root that is already in a
     * scene and one added to a scene later are both scaled.
     */
    private void instalarResponsivoComoTelaPrincipal() {
        if (raizRevisaoLote == null) {
            return;
        }
        raizRevisaoLote.sceneProperty().addListener((obs, anterior, atual)
                -> conectarCenaEscalaRevisaoLote(atual));
        conectarCenaEscalaRevisaoLote(raizRevisaoLote.getScene());
        AlraResponsivo.instalar(raizRevisaoLote);
    }

    /**
     * Returns early for the same scene, so listeners are never added twice. The scale is computed
     * at once and again on a later pulse through Platform.runLater, which also covers a scene
     * whose size is still settling when it is attached.
     */
    private void conectarCenaEscalaRevisaoLote(javafx.scene.Scene novaCena) {
        if (cenaEscalaRevisaoLote == novaCena) {
            return;
        }
        if (cenaEscalaRevisaoLote != null) {
            cenaEscalaRevisaoLote.widthProperty().removeListener(listenerDimensoesEscalaRevisaoLote);
            cenaEscalaRevisaoLote.heightProperty().removeListener(listenerDimensoesEscalaRevisaoLote);
        }
        cenaEscalaRevisaoLote = novaCena;
        if (cenaEscalaRevisaoLote != null) {
            cenaEscalaRevisaoLote.widthProperty().addListener(listenerDimensoesEscalaRevisaoLote);
            cenaEscalaRevisaoLote.heightProperty().addListener(listenerDimensoesEscalaRevisaoLote);
            atualizarEscalaTelaPrincipalRevisaoLote();
            Platform.runLater(this::atualizarEscalaTelaPrincipalRevisaoLote);
        }
    }

    private void atualizarEscalaTelaPrincipalRevisaoLote() {
        if (raizRevisaoLote == null || cenaEscalaRevisaoLote == null) {
            return;
        }
        AlraRem.definirEscalaForcada(raizRevisaoLote, escalaResponsivaRevisaoLote(
                cenaEscalaRevisaoLote.getWidth(),
                cenaEscalaRevisaoLote.getHeight()));
    }

    /**
     * Takes the smaller of the two AlraRem scales for the given window size, so the result never
     * exceeds either one. Being static and package-visible, it can be called without a screen.
     */
    static double escalaResponsivaRevisaoLote(double larguraJanela,
            double alturaJanela) {
        return Math.min(
                AlraRem.escalaTelaPrincipal(larguraJanela, alturaJanela),
                AlraRem.escalaParaConteudo(LARGURA_PREFERIDA_REVISAO,
                        ALTURA_PREFERIDA_REVISAO, larguraJanela, alturaJanela));
    }

    /**
     * The item must not be null, and a null callback becomes a no-op. Setting the fields fires
     * their listeners, and the explicit invalidarPrevia at the end also resets the labels when no
     * value actually changed. Null dates leave the pickers empty, and null numbers show as 0.
     */
    public void setItem(RelatorioLoteAnaliseObjeto item, Runnable aoConcluir) {
        this.item = Objects.requireNonNull(item);
        this.aoConcluir = aoConcluir == null ? () -> {} : aoConcluir;
        lblProduto.setText(item.getGrupoProduto() + "  •  " + texto(item.getCodigoBarra()));
        lblDiagnostico.setText(item.getDetalhes());
        txLote.setText(texto(item.getLote()));
        txQuantidadeInicial.setText(decimal(item.getQuantidade()));
        txSaldo.setText(decimal(item.getQuant()));
        dpFabricacao.setValue(item.getFabricacao() == null ? null : item.getFabricacao().toLocalDate());
        dpValidade.setValue(item.getValidade() == null ? null : item.getValidade().toLocalDate());
        lblEstoqueAntes.setText(decimal(item.getEstoqueGlobal()));
        lblEstoqueDepois.setText("—");
        lblTotalAntes.setText(decimal(item.getTotalLotesAtivos()));
        lblTotalDepois.setText("—");
        // The permission is read here only to choose this message; the Apply button is enabled
        // separately, once a preview exists.
        lblPermissao.setText(service.podeAplicar()
                ? "Seu usuário pode aplicar a correção depois de conferir a prévia."
                : "Você pode gerar a prévia, mas só administrador ou usuário com ajuste de estoque pode aplicar.");
        invalidarPrevia();
        reposicionarScrollNoTopo();
    }

    private void reposicionarScrollNoTopo() {
        if (scrollRevisaoLote != null) {
            Platform.runLater(() -> scrollRevisaoLote.setVvalue(0));
        }
    }

    /**
     * Empty numeric fields reach the service as null. Any exception, from parsing or from the
     * service's checks, clears the preview and shows its message. Alterations are shown one per
     * line with a bullet, so ["a","b"] becomes "• a\n• b". Apply is enabled only if the user may
     * apply.
     */
    private void gerarPrevia() {
        try {
            previa = service.prever(item, txLote.getText(), numero(txQuantidadeInicial.getText()),
                    numero(txSaldo.getText()), dpFabricacao.getValue(), dpValidade.getValue(),
                    cbModo.getValue(), txMotivo.getText());
            lblEstoqueDepois.setText(decimal(previa.estoqueDepois()));
            lblTotalDepois.setText(decimal(previa.totalLotesAtivosDepois()));
            lblAlteracoes.setText("• " + String.join("\n• ", previa.alteracoes()));
            lblStatus.setText("Prévia pronta. Confira o antes/depois antes de aplicar.");
            btAplicar.setDisable(!service.podeAplicar());
        } catch (Exception e) {
            invalidarPrevia();
            Alerta.mostrarAlerta(obterStage(), e.getMessage());
        }
    }

    /**
     * Requires a preview and an explicit SIM in a confirmation dialog that lists the alterations
     * and the reason. The write runs in a Task on a daemon thread, so the UI stays responsive and
     * the thread does not keep the JVM alive. The Task's success and failure handlers run on the
     * FX thread, and only success closes the window and runs aoConcluir.
     */
    private void aplicar() {
        if (previa == null) {
            Alerta.mostrarAlerta(obterStage(), "Clique em Gerar prévia para conferir o antes/depois antes de aplicar.");
            return;
        }
        String resumo = String.join("\n", previa.alteracoes())
                + "\n\nMotivo informado: " + previa.solicitacao().motivo();
        if (Alerta.confirmar(obterStage(), "Confirmar correção do lote", resumo)
                != Alerta.RespostaUsuario.SIM) {
            return;
        }
        setOcupado(true, "Gravando a correção do lote...");
        Task<Void> tarefa = new Task<>() {
            @Override
            protected Void call() throws Exception {
                service.aplicar(previa);
                return null;
            }
        };
        tarefa.setOnSucceeded(e -> {
            setOcupado(false, "Correção aplicada e registrada no histórico.");
            Alerta.mostrarInfo(obterStage(), "Correção aplicada com sucesso.");
            fechar();
            aoConcluir.run();
        });
        // getException can return null, hence the fallback message.
        tarefa.setOnFailed(e -> {
            setOcupado(false, "A correção não foi aplicada.");
            Throwable falha = tarefa.getException();
            Alerta.mostrarAlerta(obterStage(), falha == null ? "Falha desconhecida." : falha.getMessage());
        });
        Thread t = new Thread(tarefa, "saneamento-lote-validade");
        t.setDaemon(true);
        t.start();
    }

    /**
     * The null check lets this run before the FXML fields are injected; the preview field is
     * cleared in every case.
     */
    private void invalidarPrevia() {
        previa = null;
        if (lblEstoqueDepois != null) {
            lblEstoqueDepois.setText("—");
            lblTotalDepois.setText("—");
            lblAlteracoes.setText("Clique em Gerar prévia para ver como ficará.");
            lblStatus.setText("Nada será gravado antes da prévia e da sua confirmação.");
            btAplicar.setDisable(true);
        }
    }

    /**
     * Apply stays disabled while busy, without a preview or without permission, so ending the busy
     * state never enables it by itself.
     */
    private void setOcupado(boolean ocupado, String mensagem) {
        progresso.setVisible(ocupado);
        progresso.setManaged(ocupado);
        btGerarPrevia.setDisable(ocupado);
        btAplicar.setDisable(ocupado || previa == null || !service.podeAplicar());
        btCancelar.setDisable(ocupado);
        lblStatus.setText(mensagem);
    }

    /**
     * Rejects any edit whose resulting text is not up to 12 digits followed by an optional comma
     * or dot and up to 6 digits. For example, "123,45" is accepted, while "1.2.3" and "12a" are
     * refused; empty text is accepted.
     */
    private void instalarFormatadorDecimal(TextField campo) {
        campo.setTextFormatter(new TextFormatter<String>(mudanca ->
                mudanca.getControlNewText().matches("\\d{0,12}([,.]\\d{0,6})?") ? mudanca : null));
    }

    /**
     * Blank input means null. A comma becomes a dot, so "12,5" becomes 12.5. A lone "," passes the
     * formatter but throws NumberFormatException here, and gerarPrevia catches it.
     */
    private java.math.BigDecimal numero(String valor) {
        if (valor == null || valor.isBlank()) {
            return null;
        }
        return new java.math.BigDecimal(valor.trim().replace(',', '.'));
    }

    /**
     * Removes trailing zeros, so 2.500 becomes "2.5". When that leaves a negative scale, as with
     * 100 becoming 1E+2, scale 0 is restored so the text is "100" rather than exponent form. Null
     * becomes "0".
     */
    private String decimal(java.math.BigDecimal valor) {
        if (valor == null) {
            return "0";
        }
        java.math.BigDecimal normalizado = valor.stripTrailingZeros();
        return normalizado.scale() < 0 ? normalizado.setScale(0).toPlainString() : normalizado.toPlainString();
    }

    private String texto(String valor) {
        return valor == null ? "" : valor;
    }

    /**
     * Caches the window of the Cancel button's scene the first time it is a Stage; returns null
     * while the form is not shown and setStage has not been called.
     */
    private Stage obterStage() {
        if (stage == null && btCancelar.getScene() != null && btCancelar.getScene().getWindow() instanceof Stage janela) {
            stage = janela;
        }
        return stage;
    }

    private void fechar() {
        Stage janela = obterStage();
        if (janela != null) {
            janela.close();
        }
    }

    /**
     * Overrides any stage that obterStage found earlier.
     */
    public void setStage(Stage stage) {
        this.stage = stage;
    }
}
