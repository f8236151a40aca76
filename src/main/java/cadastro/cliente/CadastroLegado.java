/*
 * Bridges Swing callers to a JavaFX form. The constructor schedules the form to open, and
 * subclasses choose the mode through preparar before that happens. The chosen record then flows
 * back through devolver to retornoCliente on the Swing thread. Work moves from the Swing thread to
 * the JavaFX thread and back to Swing, and grid is re-enabled whatever the outcome.
 */
package cadastro.cliente;

import norvotor.ui.util.Alerta;
import norvotor.ui.util.JanelaAuxiliar;

import java.util.function.Consumer;

import javafx.application.Platform;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Base das janelas legadas (Swing) de cadastro de cliente e fornecedor: abre a tela JavaFX do
 * cadastro e devolve o registro salvo por retornoCliente. A janela que chamou (grid) é reabilitada
 * quando o cadastro fecha.
 */
abstract class CadastroLegado<C> {
    private final JFrame grid;
    private final String titulo;
    private final String fxml;
    /**
     * A no-op by default, which opens a blank form. Each preparar call replaces the previous
     * preparo rather than chaining to it.
     */
    private Consumer<C> preparo = c -> { };

    CadastroLegado(JFrame grid, String titulo, String fxml) {
        this.grid = grid;
        this.titulo = titulo;
        this.fxml = fxml;
        // altCadastro e os outros modos são chamados logo após o construtor, no mesmo evento Swing;
        // a tela só abre depois desse evento, já com o modo escolhido.
        SwingUtilities.invokeLater(() -> Platform.runLater(this::abrir));
    }

    void preparar(Consumer<C> preparo) {
        this.preparo = preparo;
    }

    private void abrir() {
        try {
            C controller = new JanelaAuxiliar().showComEscalaDaOrigem(titulo, fxml, preparo);
            if (controller != null) {
                aoFechar(controller);
            }
        } catch (Exception e) {
            Alerta.mostrarAlerta(null, e.getMessage());
        } finally {
            // Runs on the Swing event thread because Swing components must only be touched there.
            // If grid is null, nothing is re-enabled.
            SwingUtilities.invokeLater(() -> {
                if (grid != null) {
                    grid.setEnabled(true);
                    grid.requestFocus();
                }
            });
        }
    }

    /** Lê do controlador o registro salvo, se houver, e o entrega a retornoCliente. */
    abstract void aoFechar(C controller);

    void devolver(String nome, String obs, int id, String documento, String endereco, String email, String telefone, boolean atacado) {
        // abrir and aoFechar run on the JavaFX thread, so the result is handed back to the Swing
        // thread before retornoCliente sees it.
        SwingUtilities.invokeLater(() -> retornoCliente(nome, obs, id, documento, endereco, email, telefone, atacado));
    }

    public abstract void retornoCliente(String nome, String obs, int idClientePF, String cpf, String enderecoCliente, String email, String telefone, boolean clienteAtacado);
}
