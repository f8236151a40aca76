/*
 * Runs a Callable on a new daemon thread, wrapped in a JavaFX Task, and hands the result or the
 * failure to optional callbacks. A failure is first reduced by causaRaiz, so the handler gets a
 * FalhaTecnicaLorlanex rather than its wrapper. The static chain helpers can also be used alone,
 * for example to produce a message for display.
 */
package lorlanex.ui;

import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import javafx.concurrent.Task;

import lorlanex.transmissao.FalhaTecnicaLorlanex;

public final class LorlanexTaskRunner {

    private LorlanexTaskRunner() {
    }

    public static <T> Task<T> executar(
            String nome,
            Callable<T> trabalho,
            Consumer<T> sucesso,
            Consumer<Throwable> falha
    ) {
        Objects.requireNonNull(trabalho, "Trabalho obrigatório");
        Task<T> task = new Task<>() {
            @Override
            protected T call() throws Exception {
                return trabalho.call();
            }
        };
        // Both handlers are set before the thread starts, so no completion is missed. JavaFX runs
        // them on the FX application thread, so the callbacks may update the UI.
        task.setOnSucceeded(event -> {
            if (sucesso != null) {
                sucesso.accept(task.getValue());
            }
        });
        task.setOnFailed(event -> {
            if (falha != null) {
                falha.accept(causaRaiz(task.getException()));
            }
        });
        // A null or blank name falls back to "lorlanex-task". As a daemon, the thread does not
        // keep the JVM alive.
        Thread thread = new Thread(task, nome == null || nome.isBlank() ? "lorlanex-task" : nome);
        thread.setDaemon(true);
        thread.start();
        return task;
    }

    /**
     * A FalhaTecnicaLorlanex anywhere in the chain wins over the deepest cause, which keeps the
     * domain message. Null input yields IllegalStateException.
     */
    public static Throwable causaRaiz(Throwable erro) {
        FalhaTecnicaLorlanex falhaDominio = encontrarNaCadeia(erro, FalhaTecnicaLorlanex.class);
        if (falhaDominio != null) {
            return falhaDominio;
        }

        Throwable atual = erro;
        // This loop follows causes to the deepest one, stopping at a cause that points to itself.
        // For A → B → C it returns C.
        while (atual != null && atual.getCause() != null && atual.getCause() != atual) {
            atual = atual.getCause();
        }
        return atual == null ? new IllegalStateException("Falha desconhecida") : atual;
    }

    public static <T extends Throwable> T encontrarNaCadeia(Throwable erro, Class<T> tipo) {
        Objects.requireNonNull(tipo, "Tipo de falha obrigatorio");
        Throwable atual = erro;
        while (atual != null) {
            if (tipo.isInstance(atual)) {
                return tipo.cast(atual);
            }
            Throwable proxima = atual.getCause();
            // A throwable that names itself as its cause ends the walk instead of looping forever.
            if (proxima == atual) {
                break;
            }
            atual = proxima;
        }
        // The result is null when erro is null or no link in the chain matches.
        return null;
    }

    public static String mensagemSegura(Throwable erro) {
        Throwable causa = causaRaiz(erro);
        String mensagem = causa.getMessage();
        // Without a usable message, the simple class name is returned. For example, a
        // NullPointerException with no message yields "NullPointerException".
        return mensagem == null || mensagem.isBlank() ? causa.getClass().getSimpleName() : mensagem;
    }
}
