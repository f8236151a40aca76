/*
 * Shows a one-time alert when an operational text file in the installation folder reports a TEF
 * transaction undone by a power loss, then deletes that file. The public entry point waits until
 * the given window is showing, resolves the file path and delegates to the package-level overload.
 * That overload reads all lines, parses them into a Notificacao and passes a title and formatted
 * message to a display callback. Parsing and message building are separate package-level methods
 * that need neither a window nor a file.
 */
package pdv;

import norvotor.ui.metodos.FormatGeral;
import norvotor.ui.util.Alerta;

import core.model.AppContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.math.BigDecimal;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.stage.Window;

/**
 * Exibe e limpa o arquivo operacional que informa desfazimento de TEF na queda de energia.
 */
public final class PdvNotificacaoTef {

    private static final String NOME_ARQUIVO = "notificacaoPDV.txt";
    private static final String TITULO = "Transação TEF desfeita";

    private PdvNotificacaoTef() {
    }

    public static void verificar(Window origem) {
        Objects.requireNonNull(origem, "Janela do PDV indisponivel.");
        if (!origem.isShowing()) {
            // One-shot listener: on the first change to showing it removes itself and defers the
            // check with runLater, re-testing isShowing in case the window closed in between.
            origem.showingProperty().addListener(new ChangeListener<>() {
                @Override
                public void changed(ObservableValue<? extends Boolean> valor, Boolean anterior, Boolean mostrando) {
                    if (Boolean.TRUE.equals(mostrando)) {
                        origem.showingProperty().removeListener(this);
                        Platform.runLater(() -> {
                            if (origem.isShowing()) {
                                verificar(origem);
                            }
                        });
                    }
                }
            });
            return;
        }
        verificar(arquivoDaInstalacao(), (titulo, mensagem) -> Alerta.mostrarAlerta(origem, titulo, mensagem));
    }

    static void verificar(File arquivo, BiConsumer<String, String> exibidor) {
        if (!arquivo.exists()) {
            return;
        }
        // FileReader decodes the file with the platform default charset.
        try (BufferedReader leitor = new BufferedReader(new FileReader(arquivo))) {
            LinkedList<String> parametros = leitor.lines().collect(Collectors.toCollection(LinkedList::new));
            Optional<Notificacao> notificacao = interpretar(parametros);
            if (notificacao.isEmpty()) {
                // An invalid file is left in place, so it is parsed again on the next check.
                System.err.println("Arquivo notificacaoPDV.txt inválido");
                return;
            }
            Notificacao dados = notificacao.get();
            exibidor.accept(TITULO, mensagem(dados));
            // Deletion happens only after the callback returns; a failure anywhere above,
            // including a non-numeric amount, is logged and keeps the file.
            arquivo.delete();
        } catch (Exception e) {
            System.err.println("Erro ao ler notificacaoPDV.txt: " + e.getMessage());
        }
    }

    static Optional<Notificacao> interpretar(List<String> parametros) {
        // List indexes 0 to 4 are ignored; index 5 is the order id and index 6 the amount, which
        // must parse as a BigDecimal such as "25.90".
        if (parametros.size() < 7) {
            return Optional.empty();
        }
        return Optional.of(new Notificacao(parametros.get(5), new BigDecimal(parametros.get(6))));
    }

    static String mensagem(Notificacao notificacao) {
        String valor = FormatGeral.formatDinheiro().format(notificacao.valor());
        return "A transação realizada no TEF no valor de " + valor + "\n"
                + "referente ao pedido " + notificacao.idPedido() + ",\n"
                + "foi DESFEITA devido à queda de energia.";
    }

    private static File arquivoDaInstalacao() {
        return new File("C:\\" + AppContext.localInstalacao + "\\" + NOME_ARQUIVO);
    }

    record Notificacao(String idPedido, BigDecimal valor) {
    }
}
