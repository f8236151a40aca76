/*
 * Shows TEF prompts (text input, option choice and plain notices) as JavaFX dialogs owned by the
 * PDV window. Every public method moves its work onto the JavaFX application thread and blocks the
 * calling thread until the user answers. The Swing panels embedded in the dialog are built, read
 * and detached on the Swing event thread. Failures on either thread reach the caller either as the
 * original runtime exception or wrapped in IllegalStateException.
 */
package pdv.pagamento;

import norvotor.ui.util.Alerta;
import norvotor.ui.util.JanelaAuxiliar;

import br.com.velmeno.ui.DialogosTef;
import br.com.velmeno.ui.InputTextPanel;
import br.com.velmeno.ui.RadioGroupPanel;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.embed.swing.SwingNode;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.stage.Modality;
import javafx.stage.Window;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Avisos e entradas auxiliares exibidos pelo VelmeNo.
 */
public final class PdvDialogosTef implements DialogosTef {

    /**
     * Owner of every dialog and alert; each dialog checks that it is still showing before it
     * opens.
     */
    private final Window origem;

    public PdvDialogosTef(Window origem) {
        this.origem = Objects.requireNonNull(origem, "Janela do PDV indisponivel para o TEF.");
    }

    @Override
    public String solicitarParametro(
            String titulo,
            String mensagem,
            String mascara,
            String valorInicial,
            byte ocultarDados
    ) {
        return naThreadFx(() -> {
            InputTextPanel painel = naThreadSwing(() ->
                    new InputTextPanel(mensagem, mascara, valorInicial, ocultarDados)
            );
            // A cancelled or closed dialog yields the string "-1" instead of the typed value. The
            // value is read on the Swing thread because the panel is a Swing component.
            return confirmar(titulo, painel) ? naThreadSwing(painel::getValue) : "-1";
        });
    }

    @Override
    public int selecionar(String titulo, List<String> opcoes, int selecaoInicial) {
        return naThreadFx(() -> {
            RadioGroupPanel painel = naThreadSwing(() ->
                    new RadioGroupPanel(new ArrayList<>(opcoes), selecaoInicial)
            );
            // Returns -1 when the dialog is not confirmed, otherwise the option selected in the
            // panel.
            return confirmar(titulo, painel) ? naThreadSwing(painel::getSelectedOption) : -1;
        });
    }

    @Override
    public void avisar(String mensagem) {
        // The null result is discarded; naThreadFx only puts the alert on the JavaFX thread and
        // waits for it to end.
        naThreadFx(() -> {
            verificarOrigem();
            Alerta.mostrarAlerta(origem, "TEF", mensagem);
            return null;
        });
    }

    /**
     * Runs on the JavaFX thread because it builds and shows a JavaFX dialog. Returns true only
     * when the user presses OK, and false for Cancel or for closing the dialog.
     */
    private boolean confirmar(String titulo, JPanel painel) {
        verificarOrigem();
        SwingNode conteudo = new SwingNode();
        naThreadSwing(() -> {
            conteudo.setContent(painel);
            return null;
        });

        Dialog<ButtonType> dialogo = new Dialog<>();
        dialogo.setTitle(titulo);
        dialogo.initOwner(origem);
        dialogo.initModality(Modality.WINDOW_MODAL);
        dialogo.getDialogPane().setContent(conteudo);
        dialogo.getDialogPane().getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);
        JanelaAuxiliar.prepararDialogoComEscalaDaOrigem(dialogo, origem);
        // Once shown, focus goes to the first text component found directly inside the panel,
        // scheduled on the Swing thread. Nested children are not searched, and a panel without one
        // gets no focus change.
        dialogo.setOnShown(evento -> SwingUtilities.invokeLater(() -> {
            for (Component componente : painel.getComponents()) {
                if (componente instanceof JTextComponent) {
                    componente.requestFocusInWindow();
                    break;
                }
            }
        }));

        try {
            return dialogo.showAndWait()
                    .filter(ButtonType.OK::equals)
                    .isPresent();
        } finally {
            // Detaches the Swing panel from the node whether the dialog ended normally or threw,
            // so the node no longer holds the panel afterwards.
            naThreadSwing(() -> {
                conteudo.setContent(null);
                return null;
            });
        }
    }

    private void verificarOrigem() {
        if (!origem.isShowing()) {
            throw new IllegalStateException("A janela do PDV foi fechada durante a comunicacao com o TEF.");
        }
    }

    /**
     * Runs inline when already on the JavaFX thread, otherwise posts the task and blocks until it
     * ends. A call from the Swing event thread is refused, because the posted dialog work itself
     * waits on Swing-thread tasks and the two threads would wait on each other.
     */
    private static <T> T naThreadFx(Callable<T> acao) {
        if (Platform.isFxApplicationThread()) {
            return chamar(acao);
        }
        if (SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("O TEF deve ser iniciado pela rotina de pagamento do PDV.");
        }

        FutureTask<T> tarefa = new FutureTask<>(acao);
        Platform.runLater(tarefa);
        return aguardar(tarefa);
    }

    private static <T> T naThreadSwing(Callable<T> acao) {
        if (SwingUtilities.isEventDispatchThread()) {
            return chamar(acao);
        }

        FutureTask<T> tarefa = new FutureTask<>(acao);
        SwingUtilities.invokeLater(tarefa);
        return aguardar(tarefa);
    }

    /**
     * Runtime exceptions pass through unchanged, and checked exceptions are wrapped in
     * IllegalStateException.
     */
    private static <T> T chamar(Callable<T> acao) {
        try {
            return acao.call();
        } catch (RuntimeException runtimeException) {
            throw runtimeException;
        } catch (Exception e) {
            throw new IllegalStateException("Nao foi possivel abrir o aviso do TEF.", e);
        }
    }

    /**
     * Blocks until the task ends. On interrupt, the thread's interrupt flag is set again before
     * failing. A runtime exception thrown inside the task is rethrown as is, not left wrapped in
     * ExecutionException.
     */
    private static <T> T aguardar(FutureTask<T> tarefa) {
        try {
            return tarefa.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interacao com o TEF interrompida.", e);
        } catch (ExecutionException e) {
            if (e.getCause() instanceof RuntimeException runtimeException) {
                throw runtimeException;
            }
            throw new IllegalStateException("Nao foi possivel abrir o aviso do TEF.", e.getCause());
        }
    }
}
