/*
 * Drives a price lookup overlay. exibir resets the fields, hides the wholesale row and focuses the
 * product field. Enter there passes the text to the consumer given to configurar, and voltar runs
 * the return callback; both throw IllegalStateException if configurar was not called first. While
 * the overlay is open, Tab alternates focus between the product field and the back button, and
 * clicks outside the card are swallowed with a short fade. criarBindings exposes the fields so
 * PdvTelaBindings users can fill them.
 */
package pdv.controller;

import java.util.Objects;
import java.util.function.Consumer;

import javafx.animation.FadeTransition;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.geometry.Point2D;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import pdv.PdvTelaBindings;

/** Tela modal responsável apenas por apresentar a consulta de preço. */
public final class PdvConsultaPrecoController {

    @FXML private AnchorPane raizConsulta;
    @FXML private VBox cardConsulta;
    @FXML private TextField txProdutoConsulta;
    @FXML private TextField txPrecoConsulta;
    @FXML private Label tituloQuantidadeAtacado;
    @FXML private TextField txQuantidadeAtacado;
    @FXML private Label tituloPrecoAtacado;
    @FXML private TextField txPrecoAtacado;
    @FXML private HBox linhaAtacado;
    @FXML private Button btVoltarConsulta;

    private Consumer<String> consultador;
    private Runnable aoVoltar;
    private FadeTransition avisoCliqueFora;

    @FXML
    private void initialize() {
        raizConsulta.setFocusTraversable(true);
        // The wholesale row is visible exactly when its quantity title is, and takes no space when
        // hidden, so exibir hides the whole row by hiding that title.
        linhaAtacado.visibleProperty().bind(tituloQuantidadeAtacado.visibleProperty());
        linhaAtacado.managedProperty().bind(linhaAtacado.visibleProperty());
        // As an event filter on the root, this handler sees Tab before the focused control does.
        raizConsulta.addEventFilter(KeyEvent.KEY_PRESSED, this::conterFocoNaConsulta);

        txProdutoConsulta.setOnAction(evento -> consultar());
        txProdutoConsulta.focusedProperty().addListener((obs, anterior, focado) -> {
            if (focado) Platform.runLater(txProdutoConsulta::selectAll);
        });
    }

    public void configurar(Consumer<String> consultador, Runnable aoVoltar) {
        this.consultador = Objects.requireNonNull(consultador, "consultador");
        this.aoVoltar = Objects.requireNonNull(aoVoltar, "aoVoltar");
    }

    public PdvTelaBindings.ConsultaPreco criarBindings() {
        return new PdvTelaBindings.ConsultaPreco(
                txProdutoConsulta,
                txPrecoConsulta,
                tituloPrecoAtacado,
                tituloQuantidadeAtacado,
                txPrecoAtacado,
                txQuantidadeAtacado);
    }

    /**
     * Resets the overlay on every opening: it clears the product text, shows "0,00" as the price
     * and hides the wholesale fields. It then makes the root managed, visible and frontmost before
     * focusing.
     */
    public void exibir() {
        txProdutoConsulta.clear();
        txPrecoConsulta.setText("0,00");
        tituloQuantidadeAtacado.setVisible(false);
        txQuantidadeAtacado.setVisible(false);
        tituloPrecoAtacado.setVisible(false);
        txPrecoAtacado.setVisible(false);
        raizConsulta.setManaged(true);
        raizConsulta.setVisible(true);
        raizConsulta.toFront();
        focarCampo();
    }

    public void ocultar() {
        raizConsulta.setVisible(false);
        raizConsulta.setManaged(false);
        txProdutoConsulta.clear();
    }

    public boolean isAberta() {
        // Returns false before injection, while raizConsulta is still null.
        return raizConsulta != null && raizConsulta.isVisible();
    }

    public void focarCampo() {
        // Focus and selection are deferred to a later run on the FX thread, after the current
        // event, so they apply to the overlay that was just made visible.
        Platform.runLater(() -> {
            txProdutoConsulta.requestFocus();
            txProdutoConsulta.selectAll();
        });
    }

    @FXML
    private void consultar() {
        // configurar must be called first; otherwise this action fails with an exception.
        if (consultador == null) throw new IllegalStateException("Consulta de preco ainda nao foi configurada");
        consultador.accept(txProdutoConsulta.getText());
    }

    @FXML
    private void voltar() {
        if (aoVoltar == null) throw new IllegalStateException("Consulta de preco ainda nao foi configurada");
        aoVoltar.run();
    }

    @FXML
    private void tratarCliqueFora(MouseEvent evento) {
        // The click is converted into the card's local coordinates. Clicks inside the card pass
        // through; any other click is consumed and only flashes the card, so clicking outside does
        // not dismiss the overlay.
        Point2D pontoNoCard = cardConsulta.sceneToLocal(evento.getSceneX(), evento.getSceneY());
        if (cardConsulta.contains(pontoNoCard)) return;

        evento.consume();
        piscarCard();
    }

    private void piscarCard() {
        if (avisoCliqueFora == null) {
            // Created once and reused. Two 90 ms cycles with auto-reverse dim the card to 0.62 and
            // bring it back.
            avisoCliqueFora = new FadeTransition(Duration.millis(90), cardConsulta);
            avisoCliqueFora.setFromValue(1.0);
            avisoCliqueFora.setToValue(0.62);
            avisoCliqueFora.setCycleCount(2);
            avisoCliqueFora.setAutoReverse(true);
            avisoCliqueFora.setOnFinished(evento -> cardConsulta.setOpacity(1.0));
        }
        // Stopping and resetting the opacity first makes rapid repeat clicks restart from full
        // opacity instead of from a half-faded value.
        avisoCliqueFora.stop();
        cardConsulta.setOpacity(1.0);
        avisoCliqueFora.playFromStart();
    }

    private void conterFocoNaConsulta(KeyEvent evento) {
        if (!isAberta() || evento.getCode() != KeyCode.TAB) return;
        // Consuming Tab stops normal focus traversal, so while the overlay is open, focus moves
        // only between the product field and the back button.
        evento.consume();
        if (btVoltarConsulta.isFocused()) {
            txProdutoConsulta.requestFocus();
        } else {
            btVoltarConsulta.requestFocus();
        }
    }
}
