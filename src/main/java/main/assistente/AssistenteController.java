/*
 * Runs a JavaFX chat screen: the user types a question, and the controller sends it with recent
 * conversation turns to an Assistente on a single background thread, then shows the reply with its
 * charts and the queries it used. A generation counter and a per-request cancellation flag turn
 * callbacks from stale tasks into no-ops, and they let a cancel stop report queries mid-flight.
 * When the Assistente also implements Historico, a side panel lists saved conversations and can
 * replay one read-only, then prepare a re-run of a chosen question. configurar must run before
 * sending, while moduloDesativado and indisponivel switch the screen into warning or blocked
 * states. fechar, also triggered when the window hides, tears everything down; layout sizes are
 * recomputed per viewport band throughout.
 */
package main.assistente;

import norvotor.ui.responsivo.AlraRem;
import norvotor.ui.responsivo.AlraResponsivo;
import norvotor.ui.responsivo.ViewportResponsivo;
import norvotor.ui.util.Alerta;

import assistente.contrato.Assistente;
import assistente.contrato.FalhaAssistente;
import assistente.historico.Historico;

import java.io.File;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.concurrent.Task;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Tooltip;
import javafx.scene.image.WritableImage;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.shape.SVGPath;
import javafx.stage.FileChooser;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import javax.imageio.ImageIO;

/** Controlador do assistente IA. */
public final class AssistenteController {

    /**
     * Caps the turns sent as context, counting user and assistant messages separately. Turns are
     * always added and removed in pairs, so the list keeps starting with a user message. For
     * example, after a seventh exchange the size is 14, and one trim of two brings it back to 12.
     */
    private static final int MAXIMO_MENSAGENS_HISTORICO = 12;

    @FXML private VBox raiz;
    @FXML private VBox conversa;
    @FXML private VBox conteudo;
    @FXML private VBox compositor;
    @FXML private VBox boasVindas;
    @FXML private VBox lateralHistorico;
    @FXML private HBox avisoSalvo;
    @FXML private HBox cabecalho;
    @FXML private HBox barraStatus;
    @FXML private FlowPane acoesTopo;
    @FXML private FlowPane sugestoes;
    @FXML private VBox avisoModulo;
    @FXML private Button atualizarSalvo;
    /**
     * Exists only when the assistant also implements Historico; rebuilt by each configurar call.
     */
    private HistoricoLateral painelHistorico;
    /**
     * Holds the fire action of the last enabled "Atualizar esta pergunta" button of a replayed
     * conversation, run by the atualizarSalvo button; null outside a replay.
     */
    private Runnable atualizarUltima;
    @FXML private ScrollPane rolagem;
    @FXML private ScrollPane acolhimento;
    @FXML private Label status;
    @FXML private TextArea pergunta;
    @FXML private CheckBox consentimento;
    @FXML private Button enviar;
    @FXML private Button cancelar;
    @FXML private Button nova;
    @FXML private Button btHistorico;
    private Historico armazenamento;
    /**
     * True while a saved conversation is shown; it blocks enviar and sugerir until the user
     * prepares a question to update or starts a new conversation.
     */
    private boolean visualizandoHistorico;
    /**
     * When non-null, ocupado keeps enviar disabled and novaConversa shows this text instead of the
     * greeting.
     */
    private String motivoIndisponivel;
    private boolean moduloIaDesativado;
    /**
     * Defaults to a dialog and can be replaced through definirExibidorAvisoModuloInativo.
     */
    private Consumer<String> exibidorAvisoModuloInativo = this::mostrarAvisoModuloInativo;
    @FXML private ProgressIndicator progresso;

    private Assistente assistente;
    private Assistente.Consultas consultas;
    /**
     * Context passed with each question; it only grows when an answer succeeds.
     */
    private final List<Assistente.Mensagem> historico = new ArrayList<>();
    /**
     * One thread runs assistant requests one at a time, and the same executor is handed to
     * HistoricoLateral. The thread is a daemon, so it does not keep the JVM alive.
     */
    private final java.util.concurrent.ExecutorService executor = java.util.concurrent.Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "assistente-relatorios");
        t.setDaemon(true);
        return t;
    });
    private Task<Assistente.Resposta> tarefa;
    /**
     * Incremented by each send and each cancel. Every task callback compares it with the value
     * captured at submission and does nothing on mismatch, so a late result from a cancelled or
     * superseded request never reaches the screen.
     */
    private long geracao;
    private boolean fechado;
    private boolean emAndamento;
    /**
     * Prevents queuing more than one runLater reapplication at a time.
     */
    private boolean reaplicacaoResponsivaAgendada;
    /**
     * Fractions of the conversation width allowed for user and assistant bubbles;
     * aplicarPerfilResponsivo overwrites both.
     */
    private double larguraMensagemUsuario = 0.68;
    private double larguraMensagemAssistente = 0.92;
    /**
     * Replaced for every request, so cancelling an old request's token never affects a newer one.
     */
    private java.util.concurrent.atomic.AtomicBoolean cancelamento = new java.util.concurrent.atomic.AtomicBoolean();

    @FXML
    private void initialize() {
        // aplicarPerfilResponsivo runs after each responsive pass on raiz.
        AlraResponsivo.registrarAjustePosterior(raiz, this::aplicarPerfilResponsivo);
        // Stays disabled until configurar succeeds.
        enviar.setDisable(true);
        // As boas-vindas e o seu ScrollPane só aparecem enquanto a conversa estiver vazia.
        boasVindas.visibleProperty().bind(Bindings.isEmpty(conversa.getChildren()));
        boasVindas.managedProperty().bind(boasVindas.visibleProperty());
        acolhimento.visibleProperty().bind(boasVindas.visibleProperty());
        acolhimento.managedProperty().bind(boasVindas.visibleProperty());
        // Unchecking consent while a request runs cancels it through the same path as the Cancel
        // button.
        consentimento.selectedProperty().addListener((o, anterior, selecionado) -> {
            // Desmarcar o consentimento cancela a consulta em andamento.
            if (!selecionado && emAndamento) cancelar();
        });
        // With the module disabled, the click is reverted at once and the warning is shown
        // instead.
        consentimento.setOnAction(e -> {
            if (avisarSeModuloInativo()) {
                consentimento.setSelected(false);
                e.consume();
            }
        });
        // Exibe o aviso do módulo inativo ao pressionar o mouse sobre a pergunta.
        pergunta.addEventFilter(MouseEvent.MOUSE_PRESSED, e -> {
            if (avisarSeModuloInativo()) e.consume();
        });
        // Enter sends the question; Shift+Enter falls through to the TextArea and inserts a
        // newline.
        pergunta.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ENTER && !e.isShiftDown()) {
                enviar();
                e.consume();
            }
        });
        sugestoes.widthProperty().addListener((o, anterior, atual) ->
                ajustarCartoesSugestoes(atual.doubleValue()));
        // Garante limpeza também se o usuário fechar pelo X, sem passar pelo botão.
        raiz.sceneProperty().addListener((o, antiga, cena) -> {
            if (cena == null) return;
            cena.windowProperty().addListener((obs, anterior, janela) -> {
                if (janela != null) janela.addEventHandler(WindowEvent.WINDOW_HIDDEN, e -> fechar());
            });
            if (cena.getWindow() != null) {
                cena.getWindow().addEventHandler(WindowEvent.WINDOW_HIDDEN, e -> fechar());
            }
        });
    }

    // Recalcula escala rem, larguras máximas, espaçamentos e alturas conforme o viewport.
    private void aplicarPerfilResponsivo() {
        if (raiz == null) return;
        // Prefers the viewport applied by AlraResponsivo, falling back to AlraRem.viewport when
        // none was applied.
        var viewport = AlraResponsivo.viewportAplicado(raiz)
                .orElseGet(() -> AlraRem.viewport(raiz));
        double escala = AlraRem.escala(raiz);
        boolean estreita = viewport.faixaLargura() == ViewportResponsivo.FaixaLargura.ESTREITA;

        // Content width by width band, converted with AlraRem.rem at the current escala; the same
        // width caps every main column region.
        double larguraConteudo = AlraRem.rem(escala, switch (viewport.faixaLargura()) {
            case ESTREITA -> 920;
            case PADRAO -> 960;
            case LARGA -> 1040;
            case EXTRA_LARGA -> 1120;
        });
        definirLarguraMaxima(larguraConteudo, conversa, boasVindas, compositor,
                avisoModulo, avisoSalvo, barraStatus);

        // The sidebar gets a band-dependent preferred width inside narrower min/max limits on
        // ESTREITA.
        double larguraHistorico = AlraRem.rem(escala, switch (viewport.faixaLargura()) {
            case ESTREITA -> 250;
            case PADRAO -> 280;
            case LARGA, EXTRA_LARGA -> 300;
        });
        lateralHistorico.setMinWidth(AlraRem.rem(escala, estreita ? 220 : 240));
        lateralHistorico.setPrefWidth(larguraHistorico);
        lateralHistorico.setMaxWidth(AlraRem.rem(escala, estreita ? 280 : 340));

        // Narrow screens let bubbles use more of the row: 0.84 and 1.00 instead of 0.70 and 0.96.
        larguraMensagemUsuario = estreita ? 0.84 : 0.70;
        larguraMensagemAssistente = estreita ? 1.00 : 0.96;
        // Applies the new fractions to bubbles already in the conversation.
        ajustarLargurasMensagens();

        cabecalho.setSpacing(AlraRem.rem(escala, estreita ? 10 : 14));
        conteudo.setSpacing(AlraRem.rem(escala,
                viewport.faixaAltura() == ViewportResponsivo.FaixaAltura.BAIXA ? 8 : 12));

        // Os FlowPanes quebram em linhas; estes limites controlam a largura de quebra.
        acoesTopo.setPrefWrapLength(AlraRem.rem(escala, estreita ? 260 : 350));
        double larguraSugestoes = AlraRem.rem(escala, switch (viewport.faixaLargura()) {
            case ESTREITA -> 620;
            case PADRAO -> 760;
            case LARGA -> 860;
            case EXTRA_LARGA -> 920;
        });
        sugestoes.setMaxWidth(larguraSugestoes);
        sugestoes.setPrefWrapLength(larguraSugestoes);
        // Called directly because the width listener only fires when the width actually changes.
        ajustarCartoesSugestoes(sugestoes.getWidth());
        // Question field height follows the height band: BAIXA, NORMAL or ALTA.
        double alturaPergunta = AlraRem.rem(escala, switch (viewport.faixaAltura()) {
            case BAIXA -> 40;
            case NORMAL -> 44;
            case ALTA -> 50;
        });
        pergunta.setPrefHeight(alturaPergunta);
    }

    /**
     * Chooses columns = floor((W + gap) / (min + gap)), clamped to 1..3, and gives every Region
     * card that exact width. For example, with W = 600, gap = 10 and a minimum that resolves to
     * 260, (610 / 270) = 2.26 gives 2 columns of (600 - 10) / 2 = 295. Fixing min, pref and max to
     * the same value makes the FlowPane wrap at exactly that column count.
     */
    private void ajustarCartoesSugestoes(double larguraDisponivel) {
        // Skips before layout, when the width is zero or not finite.
        if (sugestoes == null || !Double.isFinite(larguraDisponivel)
                || larguraDisponivel <= 0) return;

        double escala = AlraRem.escala(raiz);
        double espacamento = sugestoes.getHgap();
        double larguraMinimaCartao = AlraRem.rem(escala, 260);
        int colunas = (int) Math.floor(
                (larguraDisponivel + espacamento) / (larguraMinimaCartao + espacamento));
        colunas = Math.max(1, Math.min(3, colunas));

        double larguraCartao = (larguraDisponivel - espacamento * (colunas - 1)) / colunas;
        for (Node filho : sugestoes.getChildren()) {
            if (filho instanceof Region cartao) {
                cartao.setMinWidth(larguraCartao);
                cartao.setPrefWidth(larguraCartao);
                cartao.setMaxWidth(larguraCartao);
            }
        }
    }

    // Limita a largura de cada balão conforme o autor da mensagem.
    private void ajustarLargurasMensagens() {
        // Before the first layout the width is 0, so it falls back to the max width from
        // aplicarPerfilResponsivo; if both are unusable, nothing changes.
        double larguraDisponivel = conversa.getWidth() > 0
                ? conversa.getWidth()
                : conversa.getMaxWidth();
        if (!Double.isFinite(larguraDisponivel) || larguraDisponivel <= 0) return;

        for (Node linha : conversa.getChildren()) {
            // Only rows built by adicionarTexto match (an HBox whose first child is a VBox). Plain
            // labels and buttons added during a replay are skipped.
            if (linha instanceof HBox caixa && !caixa.getChildren().isEmpty()
                    && caixa.getChildren().getFirst() instanceof VBox mensagem) {
                boolean usuario = mensagem.getStyleClass().contains("ia-mensagem-usuario");
                mensagem.setMaxWidth(larguraDisponivel *
                        (usuario ? larguraMensagemUsuario : larguraMensagemAssistente));
            }
        }
    }

    /**
     * Returns Double.MAX_VALUE when no width is known, leaving the bubble unconstrained until
     * ajustarLargurasMensagens runs.
     */
    private double larguraInicialMensagem(boolean usuario) {
        double larguraDisponivel = conversa.getWidth() > 0
                ? conversa.getWidth()
                : conversa.getMaxWidth();
        if (!Double.isFinite(larguraDisponivel) || larguraDisponivel <= 0) {
            return Double.MAX_VALUE;
        }
        return larguraDisponivel *
                (usuario ? larguraMensagemUsuario : larguraMensagemAssistente);
    }

    private static void definirLarguraMaxima(double largura, Region... regioes) {
        for (Region regiao : regioes) {
            if (regiao != null) regiao.setMaxWidth(largura);
        }
    }

    // Agenda uma única reaplicação do layout responsivo no próximo pulso da UI.
    private void reaplicarResponsivoDepois() {
        // Coalesces many calls in the same pulse into one reaplicar.
        if (fechado || reaplicacaoResponsivaAgendada) return;
        reaplicacaoResponsivaAgendada = true;
        Platform.runLater(() -> {
            // Cleared before the checks, so a later call can schedule again even if this run is
            // skipped.
            reaplicacaoResponsivaAgendada = false;
            // Skips when closed, detached from a scene, or when responsiveness is not installed on
            // raiz.
            if (!fechado && raiz.getScene() != null && AlraResponsivo.estaInstalado(raiz)) {
                AlraResponsivo.reaplicar(raiz);
            }
        });
    }

    /**
     * Both arguments must be non-null. The method can run again: it closes any previous panel,
     * clears the sidebar and resets the module-disabled and unavailable states.
     */
    public void configurar(Assistente novoAssistente, Assistente.Consultas consultas) {
        assistente = Objects.requireNonNull(novoAssistente);
        this.consultas = Objects.requireNonNull(consultas);
        // History features exist only when the assistant itself implements Historico.
        armazenamento = novoAssistente instanceof Historico h ? h : null;
        if (painelHistorico != null) painelHistorico.fechar();
        painelHistorico = null;
        lateralHistorico.getChildren().clear();
        if (armazenamento != null) {
            // The panel may load only while the screen is open and idle, and it calls back into
            // mostrarHistorico and recolherHistorico.
            painelHistorico = new HistoricoLateral(lateralHistorico, armazenamento,
                    consultas::verificarContexto,
                    executor, () -> !fechado && !emAndamento, this::mostrarHistorico,
                    this::recolherHistorico);
            exibirHistorico();
        } else {
            lateralHistorico.setVisible(false);
            lateralHistorico.setManaged(false);
            btHistorico.setText("Histórico");
        }
        btHistorico.setDisable(armazenamento == null);
        moduloIaDesativado = false;
        motivoIndisponivel = null;
        avisoModulo.setVisible(false);
        avisoModulo.setManaged(false);
        consentimento.setDisable(false);
        pergunta.setEditable(true);
        enviar.setDisable(false);
        status.setText("Pronto. Consulta seus relat\u00f3rios e salva esta conversa no hist\u00f3rico.");
        reaplicarResponsivoDepois();
        focarPerguntaDepois();
    }

    /**
     * Only blocks sending and sets the status; ocupado keeps enviar disabled afterwards because
     * motivoIndisponivel is set.
     */
    public void indisponivel(String mensagem) {
        motivoIndisponivel = mensagem;
        enviar.setDisable(true);
        status.setText(mensagem);
    }

    // Com o módulo desativado os controles continuam habilitados para que
    // qualquer tentativa de uso exiba o aviso do módulo inativo.
    public void moduloDesativado() {
        moduloIaDesativado = true;
        avisoModulo.setVisible(true);
        avisoModulo.setManaged(true);
        consentimento.setSelected(false);
        consentimento.setDisable(false);
        // The field stays enabled but read-only, so the mouse filter still fires and shows the
        // warning.
        pergunta.setEditable(false);
        indisponivel("M\u00f3dulo IA desativado. Voc\u00ea pode conhecer a tela; o envio de perguntas est\u00e1 indispon\u00edvel.");
        // O handler de envio exibe o aviso em vez de enviar.
        enviar.setDisable(false);
        btHistorico.setDisable(false);
    }

    @FXML
    private void enviar() {
        // The module warning is checked before every other guard, so it shows even while other
        // conditions would silently ignore the send.
        if (avisarSeModuloInativo()) return;
        // The isDisabled check also covers the Enter-key path, which calls this method directly.
        if (fechado || assistente == null || emAndamento || visualizandoHistorico
                || enviar.isDisabled()) return;
        if (!consentimento.isSelected()) {
            status.setText("Confirme a autoriza\u00e7\u00e3o de envio para iniciar o teste.");
            return;
        }
        String texto = pergunta.getText().trim();
        // The limit applies to the trimmed text; a blank question is rejected with the same
        // message.
        if (texto.isEmpty() || texto.length() > 4000) {
            status.setText("Escreva uma pergunta de at\u00e9 4.000 caracteres.");
            return;
        }

        // A failing context check resets the conversation and blocks further sends.
        try {
            consultas.verificarContexto();
        } catch (RuntimeException e) {
            novaConversa();
            indisponivel("A sess\u00e3o mudou. Feche e reabra o assistente.");
            return;
        }

        // List.copyOf gives the background thread an unmodifiable snapshot, unaffected by later
        // changes to historico.
        Assistente.Pergunta pedido = new Assistente.Pergunta(texto, List.copyOf(historico), LocalDate.now());
        // Captured by the callbacks below so they can detect a superseded request.
        long atual = ++geracao;
        if (painelHistorico != null) painelHistorico.interromper();
        avisoSalvo.setVisible(false);
        avisoSalvo.setManaged(false);
        adicionarTexto("Voc\u00ea", texto);
        pergunta.clear();
        ocupado(true);
        status.setText("Consultando seus relat\u00f3rios...");

        cancelamento = new java.util.concurrent.atomic.AtomicBoolean();
        var token = cancelamento;
        // Every call checks the cancellation token before delegating, and executar checks again
        // afterwards. A cancelled request therefore stops before its next query and discards a
        // result that finished after the cancel, by throwing CancellationException.
        Assistente.Consultas protegidas = new Assistente.Consultas() {
            @Override public void verificarContexto() {
                if (token.get()) { throw new java.util.concurrent.CancellationException(); }
                consultas.verificarContexto();
            }
            @Override public List<Assistente.Ferramenta> ferramentas() {
                verificarContexto();
                return consultas.ferramentas();
            }
            @Override public Assistente.Resultado executar(String nome, com.fasterxml.jackson.databind.JsonNode parametros)
                    throws Exception {
                verificarContexto();
                Assistente.Resultado resultado = consultas.executar(nome, parametros);
                verificarContexto(); // verifica novamente após a consulta
                return resultado;
            }
        };
        // responder runs on the executor thread; the Task's event handlers run on the FX
        // application thread.
        tarefa = new Task<>() {
            @Override
            protected Assistente.Resposta call() throws Exception {
                return assistente.responder(pedido, protegidas);
            }
        };
        tarefa.setOnSucceeded(e -> {
            // Stale or closed: the result is dropped without touching the screen.
            if (atual != geracao || fechado) return;
            try {
                consultas.verificarContexto();
            } catch (RuntimeException ex) {
                novaConversa();
                indisponivel("A sess\u00e3o mudou. Feche e reabra o assistente.");
                return;
            }
            Assistente.Resposta resposta = tarefa.getValue();
            ocupado(false);
            mostrarResposta(resposta);
            // Only successful exchanges become context; failed or cancelled questions are never
            // resent.
            historico.add(new Assistente.Mensagem("user", texto));
            historico.add(new Assistente.Mensagem("assistant", resposta.texto()));
            while (historico.size() > MAXIMO_MENSAGENS_HISTORICO) {
                historico.removeFirst();
                historico.removeFirst();
            }
            // Reloads the sidebar only while it is visible.
            if (painelHistorico != null && lateralHistorico.isVisible()) painelHistorico.carregar();
        });
        tarefa.setOnFailed(e -> {
            if (atual != geracao || fechado) return;
            ocupado(false);
            Throwable erro = tarefa.getException();
            // FalhaAssistente messages are shown as they are; any other error gets a generic text.
            status.setText(erro instanceof FalhaAssistente
                    ? erro.getMessage()
                    : "N\u00e3o foi poss\u00edvel concluir a consulta. Tente novamente ou abra uma nova conversa.");
        });
        tarefa.setOnCancelled(e -> {
            if (atual != geracao || fechado) return;
            ocupado(false);
            status.setText("Solicita\u00e7\u00e3o cancelada.");
        });
        // With one thread, a new request waits behind a cancelled task that has not yet finished.
        executor.submit(tarefa);
    }

    /**
     * Used both for live answers and for replays. Charts and a collapsed "Consultas utilizadas"
     * pane are appended to the assistant bubble.
     */
    public void mostrarResposta(Assistente.Resposta resposta) {
        VBox mensagem = adicionarTexto("ALRA", resposta.texto());
        for (Assistente.Grafico grafico : resposta.graficos()) mensagem.getChildren().add(criarGrafico(grafico));
        if (!resposta.fontes().isEmpty()) {
            VBox fontes = new VBox(6);
            for (Assistente.Fonte fonte : resposta.fontes()) {
                fontes.getChildren().add(rotulo(fonte.consulta() + " \u2014 filtros: " + fonte.filtros()
                        + (fonte.parcial() ? " \u2014 RESULTADO PARCIAL" : "")));
            }
            TitledPane painel = new TitledPane("Consultas utilizadas", fontes);
            painel.getStyleClass().add("letra-campo");
            painel.setExpanded(false);
            mensagem.getChildren().add(painel);
        }
        // Priority: any partial source wins, then no sources, otherwise a complete answer.
        status.setText(resposta.fontes().stream().anyMatch(Assistente.Fonte::parcial)
                ? "Resposta com dados parciais. Confira os filtros e limites."
                : resposta.fontes().isEmpty()
                ? "Resposta sem consulta de dados nesta pergunta."
                : "Resposta concluída com dados dos relatórios.");
        reaplicarResponsivoDepois();
        // Deferred so the scroll happens after the new content has been laid out.
        Platform.runLater(() -> rolagem.setVvalue(1));
    }

    /**
     * Builds one bubble with an author header and a copy button that copies the raw text. It
     * returns the inner VBox so callers can append more nodes.
     */
    private VBox adicionarTexto(String autor, String texto) {
        Label titulo = rotulo(autor);
        // Replaces the base style class that rotulo adds.
        titulo.getStyleClass().remove("letra-secundaria-h2");
        titulo.getStyleClass().add("letra-painel-h1");
        titulo.getStyleClass().add("ia-autor");
        Label corpo = rotulo(texto);
        corpo.getStyleClass().remove("letra-secundaria-h2");
        corpo.getStyleClass().add("letra-painel-h1");
        var icone = new SVGPath();
        icone.setContent("M 5 5 H 16 V 18 H 5 Z M 2 14 H 1 V 1 H 12 V 2");
        icone.getStyleClass().add("ia-icone-copiar");
        Button copiar = new Button();
        copiar.setGraphic(icone);
        copiar.getStyleClass().add("ia-copiar");
        copiar.setAccessibleText("Copiar texto");
        copiar.setTooltip(new Tooltip("Copiar texto"));
        copiar.setMinSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
        copiar.setOnAction(e -> {
            ClipboardContent c = new ClipboardContent();
            c.putString(texto);
            Clipboard.getSystemClipboard().setContent(c);
        });
        Region espaco = new Region();
        HBox.setHgrow(espaco, Priority.ALWAYS);
        HBox cabecalho = new HBox(10, titulo, espaco, copiar);
        cabecalho.setAlignment(Pos.CENTER_LEFT);
        VBox mensagem = new VBox(10, cabecalho, corpo);
        // Largura mínima zero permite que o texto quebre dentro do balão.
        mensagem.setMinWidth(0);
        // Both "Você" and "Você — date" count as user messages, so replayed questions also align
        // right.
        boolean usuario = autor.startsWith("Voc\u00ea");
        mensagem.getStyleClass().add(usuario ? "ia-mensagem-usuario" : "ia-mensagem-assistente");
        // A linha envolve a mensagem para alinhá-la à direita ou à esquerda.
        HBox linha = new HBox(mensagem);
        linha.setMinWidth(0);
        linha.setAlignment(usuario ? Pos.CENTER_RIGHT : Pos.CENTER_LEFT);
        // Assistant bubbles grow up to their max width; user bubbles keep their content size.
        HBox.setHgrow(mensagem, usuario ? Priority.NEVER : Priority.ALWAYS);
        mensagem.setMaxWidth(larguraInicialMensagem(usuario));
        conversa.getChildren().add(linha);
        reaplicarResponsivoDepois();
        return mensagem;
    }

    private Label rotulo(String texto) {
        Label l = new Label(texto);
        l.setWrapText(true);
        // Using the preferred height as the minimum stops wrapped text from being cut off when
        // space is tight.
        l.setMinHeight(Region.USE_PREF_SIZE);
        l.setMaxWidth(Double.MAX_VALUE);
        l.getStyleClass().add("letra-secundaria-h2");
        return l;
    }

    /**
     * GraficoRelatorioView receives a check that throws once the window is closed or when
     * consultas.verificarContexto fails, plus salvarGrafico as its save action.
     */
    private Node criarGrafico(Assistente.Grafico g) {
        return GraficoRelatorioView.criar(g, () -> {
            if (fechado) throw new IllegalStateException("Janela encerrada");
            if (consultas != null) consultas.verificarContexto();
        }, this::salvarGrafico);
    }

    private void salvarGrafico(Node grafico) {
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Salvar gr\u00e1fico");
        chooser.setInitialFileName("grafico.png");
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Imagem PNG", "*.png"));
        // Uses the chart's own window when it is attached to one, otherwise the controller's.
        Window janela = grafico.getScene() != null && grafico.getScene().getWindow() != null
                ? grafico.getScene().getWindow() : raiz.getScene().getWindow();
        File arquivo = chooser.showSaveDialog(janela);
        if (arquivo == null) return;
        try {
            // The PNG is a snapshot of the node as currently rendered; any failure is reported
            // only through the status text.
            WritableImage imagem = grafico.snapshot(null, null);
            ImageIO.write(SwingFXUtils.fromFXImage(imagem, null), "png", arquivo);
            status.setText("Gr\u00e1fico salvo.");
        } catch (Exception e) {
            status.setText("N\u00e3o foi poss\u00edvel salvar o gr\u00e1fico.");
        }
    }

    @FXML
    private void abrirHistorico() {
        if (avisarSeModuloInativo()) return;
        // Ignored while a request runs or when there is no history support.
        if (fechado || emAndamento || painelHistorico == null) return;
        if (lateralHistorico.isVisible()) {
            recolherHistorico();
            return;
        }
        exibirHistorico();
    }

    private void exibirHistorico() {
        lateralHistorico.setVisible(true);
        lateralHistorico.setManaged(true);
        btHistorico.setText("Ocultar hist\u00f3rico");
        painelHistorico.carregar();
        reaplicarResponsivoDepois();
    }

    private void recolherHistorico() {
        // Stops pending history loads before the panel is hidden.
        if (painelHistorico != null) painelHistorico.interromper();
        lateralHistorico.setVisible(false);
        lateralHistorico.setManaged(false);
        btHistorico.setText("Histórico");
        reaplicarResponsivoDepois();
    }

    @FXML
    private void sugerir(ActionEvent evento) {
        if (avisarSeModuloInativo()) return;
        if (fechado || emAndamento || visualizandoHistorico) return;
        // The suggestion text comes from the button's userData and only fills the field; nothing
        // is sent.
        if (evento.getSource() instanceof Button botao && botao.getUserData() instanceof String sugestao) {
            pergunta.setText(sugestao);
            pergunta.requestFocus();
            pergunta.positionCaret(pergunta.getLength());
        }
    }

    @FXML
    private void atualizarUltimaPergunta() {
        // Replays the fire action of the last updatable question from the current replay.
        if (atualizarUltima != null && !emAndamento && !fechado) atualizarUltima.run();
    }

    /**
     * Formats as day/month/year hour:minute in the system default time zone.
     */
    private static String dataHistorico(java.time.Instant instante) {
        return java.time.format.DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm")
                .withZone(java.time.ZoneId.systemDefault()).format(instante);
    }

    /**
     * Calls verificarContexto first without catching, so a changed context propagates to the
     * caller before anything is cleared. It then replaces the live conversation with the saved
     * one, shown read-only.
     */
    public void mostrarHistorico(Historico.Conversa salva) {
        consultas.verificarContexto();
        atualizarUltima = null;
        avisoSalvo.setVisible(true);
        avisoSalvo.setManaged(true);
        // The live context is dropped so saved turns never mix with it.
        historico.clear();
        conversa.getChildren().clear();
        pergunta.clear();
        visualizandoHistorico = true;
        conversa.getChildren().add(rotulo("Histórico — " + salva.titulo()));
        if (salva.anterioresOmitidas()) {
            conversa.getChildren().add(rotulo("Exibindo as 50 execuções mais recentes desta conversa. As anteriores continuam preservadas no banco."));
        }
        // Each execution shows its question, then either the saved answer or a status text, then
        // an update button.
        for (Historico.Execucao execucao : salva.execucoes()) {
            adicionarTexto("Você — " + dataHistorico(execucao.iniciadaEm()), execucao.pergunta());
            if (execucao.resposta() != null) {
                mostrarResposta(execucao.resposta());
            } else {
                conversa.getChildren().add(rotulo(switch (execucao.status()) {
                    case "CANCELADA" -> "Solicitação cancelada.";
                    case "INTERROMPIDA" -> "Processamento interrompido antes de concluir.";
                    case "EM_ANDAMENTO" -> "Esta pergunta ainda está em processamento.";
                    default -> "Não foi possível concluir esta pergunta.";
                }));
            }
            Button atualizar = new Button("Atualizar esta pergunta");
            atualizar.getStyleClass().add("botao");
            atualizar.setMinSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
            // An execution still in processing cannot be updated.
            atualizar.setDisable("EM_ANDAMENTO".equals(execucao.status()));
            atualizar.setOnAction(e -> {
                if (emAndamento || fechado) return;
                try {
                    consultas.verificarContexto();
                } catch (RuntimeException ex) {
                    novaConversa();
                    indisponivel("A sess\u00e3o mudou. Feche e reabra o assistente.");
                    return;
                }
                armazenamento.atualizar(salva.id(), execucao.id());
                historico.clear();
                // Rebuilds context from the executions before the chosen one, stopping at it by
                // id. Executions without an answer are skipped, so pairs stay aligned.
                for (var anterior : salva.execucoes()) {
                    if (anterior.id() == execucao.id()) break;
                    if (anterior.resposta() != null) {
                        historico.add(new Assistente.Mensagem("user", anterior.pergunta()));
                        historico.add(new Assistente.Mensagem("assistant", anterior.resposta().texto()));
                    }
                }
                // Trims in pairs, as in the live path.
                while (historico.size() > MAXIMO_MENSAGENS_HISTORICO) { historico.removeFirst(); historico.removeFirst(); }
                visualizandoHistorico = false;
                // Only prepares the question; the user still has to send it.
                pergunta.setText(execucao.pergunta());
                ocupado(false);
                status.setText("Pergunta preparada. Envie para gerar uma nova execução, preservando a resposta original.");
            });
            conversa.getChildren().add(atualizar);
            // After the loop this holds the last enabled button in list order.
            if (!atualizar.isDisabled()) atualizarUltima = atualizar::fire;
        }
        atualizarSalvo.setDisable(atualizarUltima == null);
        ocupado(false);
        status.setText("Resultado original salvo. Para consultar dados atuais, use Atualizar esta pergunta ou Nova conversa.");
        reaplicarResponsivoDepois();
    }

    @FXML
    private void cancelar() {
        // Bumping the generation makes callbacks of the running task ignore themselves even if it
        // completes anyway.
        geracao++;
        cancelamento.set(true);
        // cancel(true) also interrupts the executor thread. Safe to call with no task, as
        // novaConversa and fechar do.
        if (tarefa != null) tarefa.cancel(true);
        ocupado(false);
        status.setText("Solicita\u00e7\u00e3o cancelada. Uma consulta já iniciada pode levar um tempo para encerrar.");
    }

    @FXML
    private void novaConversa() {
        if (avisarSeModuloInativo()) return;
        // Any running request is stopped before the screen is cleared.
        cancelar();
        historico.clear();
        conversa.getChildren().clear();
        pergunta.clear();
        if (painelHistorico != null) painelHistorico.interromper();
        atualizarUltima = null;
        avisoSalvo.setVisible(false);
        avisoSalvo.setManaged(false);
        visualizandoHistorico = false;
        // The store is told to start a new conversation.
        if (armazenamento != null) armazenamento.novaConversa();
        ocupado(false);
        // An unavailability reason, when set, stays on screen instead of the greeting.
        status.setText(motivoIndisponivel == null ? "Nova conversa. Como posso ajudar?" : motivoIndisponivel);
        focarPerguntaDepois();
    }

    // Devolve o foco ao campo de pergunta para que o usuário possa digitar sem clicar antes.
    private void focarPerguntaDepois() {
        // Deferred to the next pulse; skipped after close or while the field is disabled by a
        // running request.
        Platform.runLater(() -> {
            if (!fechado && !pergunta.isDisabled()) {
                pergunta.requestFocus();
                pergunta.positionCaret(pergunta.getLength());
            }
        });
    }

    /**
     * Returns true and shows the warning only when the module is disabled and the screen is open;
     * callers stop when it returns true.
     */
    private boolean avisarSeModuloInativo() {
        if (!moduloIaDesativado || fechado) return false;
        exibidorAvisoModuloInativo.accept("O Assistente ALRA é um módulo adicional por assinatura e não está ativo neste sistema. Para habilitar as consultas com IA, entre em contato com nosso atendimento.");
        return true;
    }

    private void mostrarAvisoModuloInativo(String mensagem) {
        Window owner = raiz.getScene() == null ? null : raiz.getScene().getWindow();
        Alerta.mostrarInfo(owner, "Módulo de IA não está ativo", mensagem);
    }

    /**
     * Package-private hook that replaces the warning dialog; a null argument is rejected.
     */
    void definirExibidorAvisoModuloInativo(Consumer<String> exibidor) {
        exibidorAvisoModuloInativo = Objects.requireNonNull(exibidor);
    }

    /**
     * Single place that sets the busy state. enviar also stays disabled without an assistant, when
     * unavailable, or during a replay.
     */
    private void ocupado(boolean ativo) {
        emAndamento = ativo;
        enviar.setDisable(ativo || assistente == null || motivoIndisponivel != null || visualizandoHistorico);
        cancelar.setDisable(!ativo);
        cancelar.setVisible(ativo);
        cancelar.setManaged(ativo);
        atualizarSalvo.setDisable(ativo || atualizarUltima == null);
        if (painelHistorico != null) painelHistorico.bloquear(ativo);
        btHistorico.setDisable(ativo || armazenamento == null);
        progresso.setVisible(ativo);
        progresso.setManaged(ativo);
        pergunta.setDisable(ativo);
    }

    /**
     * Idempotent. fechado is set before cancelling so pending callbacks see it. shutdownNow
     * interrupts the running task, and after it the executor accepts no new work.
     */
    public void fechar() {
        if (fechado) return;
        if (painelHistorico != null) painelHistorico.fechar();
        fechado = true;
        cancelar();
        historico.clear();
        conversa.getChildren().clear();
        executor.shutdownNow();
    }
}
