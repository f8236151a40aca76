/*
 * Runs a window that chooses a cash-drawer opening mode and a printer, saves that choice, and runs
 * a trial opening off the UI thread. At startup the mode radio buttons are grouped, and each
 * carries its mode number as user data. The printer list is filled, and the saved mode and printer
 * are selected from the service. Save and Test both first copy the screen into the shared cfg.
 * Test then applies the mode to GavetaSettings and hands a copy of cfg to a background Task. While
 * tarefaTeste is set, the controls stay disabled, a second trial is refused, and a 15-second timer
 * can cancel the running one.
 */
package ajuste.gavetadim.controller;

import ajuste.gaveta.model.GavetaConfig;
import ajuste.gaveta.service.GavetaService;
import ajuste.gaveta.service.GavetaSettings;

import norvotor.ui.util.Alerta;
import norvotor.ui.util.JanelaAuxiliar;

import java.util.List;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Duration;

public class GavetaDimController {

    /**
     * Upper bound for a trial: when it elapses with the task still running, tratarTempoLimite
     * cancels the task and frees the screen.
     */
    private static final Duration TEMPO_LIMITE_TESTE = Duration.seconds(15);

    @FXML
    private RadioButton cbDesabilitado;  // modo 0
    @FXML
    private ComboBox<String> cbImpressora;
    @FXML
    private RadioButton rbEpsonTanca; // modo 2
    @FXML
    private RadioButton rbBermatch;   // modo 3
    @FXML
    private RadioButton rbCtrl1;      // modo 4
    @FXML
    private RadioButton rbCtrl2;      // modo 5
    @FXML
    private Button btnadicionar;      // Testar
    @FXML
    private Button btnSalvar;         // Salvar

    /**
     * Lets at most one of the five mode buttons be selected, and the selected toggle's user data
     * is the mode written into cfg.
     */
    private ToggleGroup tgModo = new ToggleGroup();

    private GavetaService service = new GavetaService();

    private GavetaConfig cfg;         // config atual (em memória)

    /**
     * Filled by the runLater in initialize, because the controls have no scene yet while
     * initialize runs; it stays null if the scene had no Stage.
     */
    private Stage stage;
    /**
     * Non-null only while a trial runs. Each callback compares its own task with it, so late
     * events from a timed-out task change nothing.
     */
    private Task<Void> tarefaTeste;
    private PauseTransition limiteTeste;
    /**
     * Caption of the test button, captured the first time the controls are toggled and put back
     * when a trial ends.
     */
    private String textoBotaoTeste;

    // =====================================================================
    //                               INIT
    // =====================================================================

    @FXML
    private void initialize() {
        // pegar a stage depois que a cena carregou
        Platform.runLater(() -> {
            if (btnSalvar.getScene() != null) {
                Window janelaAtual = btnSalvar.getScene().getWindow();
                if (janelaAtual instanceof Stage janela) {
                    this.stage = janela;
                }
            }
        });

        // Order matters: buttons need their user data before carregarConfigInicial compares it
        // with the saved mode, and the printer list must be filled before a saved printer can be
        // selected in it.
        iniciarGrupoRadio();
        carregarImpressoras();
        carregarConfigInicial();
        iniciarEventos();
    }

    private void iniciarGrupoRadio() {
        cbDesabilitado.setToggleGroup(tgModo);
        rbEpsonTanca.setToggleGroup(tgModo);
        rbBermatch.setToggleGroup(tgModo);
        rbCtrl1.setToggleGroup(tgModo);
        rbCtrl2.setToggleGroup(tgModo);

        cbDesabilitado.setUserData(0);
        rbEpsonTanca.setUserData(2);
        rbBermatch.setUserData(3);
        rbCtrl1.setUserData(4);
        rbCtrl2.setUserData(5);
    }

    private void iniciarEventos() {
        // botão Salvar
        btnSalvar.setOnAction(e -> Salvar());

        // botão Testar (nome btnadicionar, mas é o teste)
        btnadicionar.setOnAction(e -> Testar());
    }

    private void Fechar() {
        JanelaAuxiliar.removerRegistro(this.stage);
        this.stage.close();
    }

    private void Salvar() {
        // Fechar runs only after service.salvar returns normally; any exception leaves the window
        // open and shows the message.
        try {
            setarInformacao(); // monta cfg a partir da tela
            service.salvar(cfg); // delega back-end
            Alerta.mostrarAlerta(stage, "Informações salvas.");
            Fechar();
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, "Erro ao salvar: " + e.getMessage());
        }
    }

    private void Testar() {
        try {
            setarInformacao(); // atualiza cfg com o modo escolhido

            testando();                // configura a gaveta conforme o modo
            // The mode is applied synchronously on the FX thread, and only the service call runs
            // in the background. It works on a copy, so later edits to cfg do not reach the
            // running task.
            iniciarTesteAssincrono(copiarConfig(cfg));
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, "Erro no teste: " + e.getMessage());
        }
    }

    private void iniciarTesteAssincrono(GavetaConfig configuracaoTeste) {
        // Refuses a new trial while one is still tracked.
        if (tarefaTeste != null) {
            return;
        }

        Task<Void> tarefa = new Task<>() {
            @Override
            protected Void call() {
                service.testar(configuracaoTeste, null);
                return null;
            }
        };

        // Assigned before the handlers and the timer exist, so their identity checks see this
        // task.
        this.tarefaTeste = tarefa;
        alternarTesteEmAndamento(true);

        tarefa.setOnSucceeded(evento -> concluirTeste(tarefa, null));
        tarefa.setOnFailed(evento -> concluirTeste(tarefa, tarefa.getException()));
        tarefa.setOnCancelled(evento -> concluirCancelamento(tarefa));

        // The timer runs on the FX thread; if the task ends first, finalizarEstadoTeste stops it.
        limiteTeste = new PauseTransition(TEMPO_LIMITE_TESTE);
        limiteTeste.setOnFinished(evento -> tratarTempoLimite(tarefa));
        limiteTeste.playFromStart();

        Thread thread = new Thread(tarefa, "teste-acionamento-gaveta");
        // A daemon thread, so a trial stuck waiting on the printer does not keep the JVM from
        // exiting.
        thread.setDaemon(true);
        thread.start();
    }

    private void concluirTeste(Task<Void> tarefa, Throwable erro) {
        // After a timeout, tarefaTeste is null or belongs to a newer trial, so a late result from
        // the old task shows nothing.
        if (tarefaTeste != tarefa) {
            return;
        }

        finalizarEstadoTeste();
        if (erro == null) {
            Alerta.mostrarInfo(stage, "Comando enviado para gaveta.");
            return;
        }

        Alerta.mostrarAlerta(stage, "Erro no teste: " + mensagemErro(erro));
    }

    private void concluirCancelamento(Task<Void> tarefa) {
        if (tarefaTeste == tarefa) {
            finalizarEstadoTeste();
        }
    }

    private void tratarTempoLimite(Task<Void> tarefa) {
        // The timer can fire just as the task finishes; in that case the normal completion handler
        // owns the cleanup.
        if (tarefaTeste != tarefa || !tarefa.isRunning()) {
            return;
        }

        // The fields are cleared before cancel(true). The cancelled event then fails the check in
        // concluirCancelamento, so the screen is reset only once and the timeout alert is the only
        // message.
        tarefaTeste = null;
        limiteTeste = null;
        tarefa.cancel(true);
        alternarTesteEmAndamento(false);
        Alerta.mostrarAlerta(stage,
                "A impressora não respondeu em 15 segundos. O sistema foi liberado; verifique a conexão, a fila de impressão e o driver antes de tentar novamente.");
    }

    private void finalizarEstadoTeste() {
        if (limiteTeste != null) {
            limiteTeste.stop();
        }
        limiteTeste = null;
        tarefaTeste = null;
        alternarTesteEmAndamento(false);
    }

    private void alternarTesteEmAndamento(boolean testando) {
        if (textoBotaoTeste == null) {
            textoBotaoTeste = btnadicionar.getText();
        }
        btnadicionar.setDisable(testando);
        btnadicionar.setText(testando ? "Testando..." : textoBotaoTeste);
        btnSalvar.setDisable(testando);
        cbImpressora.setDisable(testando);
        // Casts every toggle to RadioButton, which holds for the five buttons added in
        // iniciarGrupoRadio.
        tgModo.getToggles().forEach(toggle -> ((RadioButton) toggle).setDisable(testando));
    }

    private GavetaConfig copiarConfig(GavetaConfig origem) {
        // Copies the mode, the serial port index, the command and the printer into a fresh object
        // for the background thread.
        GavetaConfig copia = new GavetaConfig();
        copia.setModo(origem.getModo());
        copia.setPortaSerialIndex(origem.getPortaSerialIndex());
        copia.setComando(origem.getComando());
        copia.setImpressoraSelecionada(origem.getImpressoraSelecionada());
        return copia;
    }

    private String mensagemErro(Throwable erro) {
        String mensagem = erro == null ? null : erro.getMessage();
        // An exception without text, or with only blanks, falls back to a fixed sentence.
        return mensagem == null || mensagem.isBlank()
                ? "Não foi possível acionar a gaveta."
                : mensagem;
    }

    // =====================================================================
    //                  CARREGAR DADOS PARA A INTERFACE
    // =====================================================================

    private void carregarImpressoras() {
        List<String> lista = service.listarImpressoras();
        cbImpressora.getItems().setAll(lista);
    }

    private void carregarConfigInicial() {
        cfg = service.carregarConfigInicial();

        // marca o Radio correspondente
        tgModo.getToggles().forEach(t -> {
            // Compares the Integer user data with the saved mode through equals. A saved mode with
            // no button, such as 1, leaves every button unselected.
            if (t.getUserData().equals(cfg.getModo())) {
                tgModo.selectToggle(t);
            }
        });

        // A saved printer name wins. Otherwise the first listed printer is chosen, and an empty
        // list leaves the combo without a selection.
        if (cfg.getImpressoraSelecionada() != null
                && !cfg.getImpressoraSelecionada().isBlank()) {
            cbImpressora.getSelectionModel().select(cfg.getImpressoraSelecionada());
        } else if (!cbImpressora.getItems().isEmpty()) {
            cbImpressora.getSelectionModel().select(0);
        }
    }

    // Atualiza cfg com base na seleção da interface (modo + impressora)
    private void setarInformacao() {
        // With no toggle selected, getSelectedToggle returns null and this line throws. Salvar and
        // Testar catch that and show it in their alert.
        int modoSelecionado = (int) tgModo.getSelectedToggle().getUserData();

        // Only the mode and the printer are set here; the other fields keep whatever cfg already
        // holds.
        if (cfg == null) {
            cfg = new GavetaConfig();
        }

        cfg.setModo(modoSelecionado);
        // The printer is null when the combo has no selection.
        cfg.setImpressoraSelecionada(cbImpressora.getSelectionModel().getSelectedItem());
    }

    // =====================================================================
    //                          TESTE DA GAVETA
    // =====================================================================

    private void testando() {
        int modo = cfg.getModo(); // pega direto do cfg

        // Modes 2 to 5 all call configurarComando with their own number and an empty text, while 0
        // and any unknown value disable the drawer.
        switch (modo) {
            // cbDesabilitado (modo 0)
            case 0 -> {
                GavetaSettings.desabilitar();
            }
            // modo serial, sem opção na tela
            case 1 -> {
                try {
                    int index = 1;
                    GavetaSettings.configurarSerial(index);
                } catch (Exception e) {
                    // Rewraps any failure so that Testar's catch shows it with a serial-specific
                    // prefix.
                    throw new RuntimeException("Erro ao configurar gaveta serial: " + e.getMessage());
                }
            }
            // rbEpsonTanca
            case 2 -> {
                String texto = "";
                GavetaSettings.configurarComando(2, texto);
            }
            // rbBermatch
            case 3 -> {
                String texto = "";
                GavetaSettings.configurarComando(3, texto);
            }
            // rbCtrl1
            case 4 -> {
                GavetaSettings.configurarComando(4, "");
            }
            // rbCtrl2
            case 5 -> {
                GavetaSettings.configurarComando(5, "");
            }
            default -> {
                // fallback: se modo inválido → desabilitar
                GavetaSettings.desabilitar();
            }
        }
    }
}
