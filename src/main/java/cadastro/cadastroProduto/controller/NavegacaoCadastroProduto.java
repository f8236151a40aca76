/*
 * Makes Enter move focus forward through a form: on each plain Enter it gathers the form's
 * visible, enabled text fields and combo boxes in child order, finds the one holding focus and
 * focuses the next, or the given end node after the last. After the focus change settles, it
 * scrolls the scroll pane just enough to show the newly focused field. The field list is rebuilt
 * on every key press, so fields shown, hidden or disabled later are taken into account.
 */
package cadastro.cadastroProduto.controller;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

final class NavegacaoCadastroProduto {

    private NavegacaoCadastroProduto() {
    }

    /**
     * ativa is asked on each key press, so navigation can be switched on and off without
     * reinstalling; each node in excecoes is skipped together with its whole subtree.
     */
    static void instalar(Parent formulario, ScrollPane rolagem, Node fim,
            BooleanSupplier ativa, Node... excecoes) {
        List<Node> ignorados = List.of(excecoes);
        // A filter runs before the focused control's own handlers, which lets it consume Enter
        // before a field reacts to it.
        formulario.addEventFilter(KeyEvent.KEY_PRESSED, evento -> {
            // Enter with any modifier, a switched-off navigator or a form not yet in a scene is
            // left for the normal handlers.
            if (evento.getCode() != KeyCode.ENTER || evento.isShiftDown()
                    || evento.isControlDown() || evento.isAltDown()
                    || evento.isMetaDown() || !ativa.getAsBoolean()
                    || formulario.getScene() == null) {
                return;
            }
            List<Node> campos = new ArrayList<>();
            coletarCampos(formulario, ignorados, campos);
            // The focus owner can be a node inside a field, so pertence walks up from it; if focus
            // is in no collected field, Enter passes through untouched.
            Node foco = formulario.getScene().getFocusOwner();
            int indice = -1;
            for (int i = 0; i < campos.size(); i++) {
                if (pertence(foco, campos.get(i))) {
                    indice = i;
                    break;
                }
            }
            if (indice < 0) {
                return;
            }
            Node atual = campos.get(indice);
            // With a combo box popup open, Enter must stay with the combo to commit the
            // highlighted choice.
            if (atual instanceof ComboBox<?> combo && combo.isShowing()) {
                return;
            }
            // The event is consumed before the target is checked, so Enter on the last field is
            // swallowed even when the end node is null, disabled or hidden.
            evento.consume();
            Node proximo = indice + 1 < campos.size() ? campos.get(indice + 1) : fim;
            if (proximo == null || proximo.isDisabled() || !proximo.isVisible()) {
                return;
            }
            proximo.requestFocus();
            // Scrolling is deferred to a later pulse and only done if focus really landed in the
            // target, since requestFocus can be refused or moved elsewhere.
            Platform.runLater(() -> {
                if (formulario.getScene() != null
                        && pertence(formulario.getScene().getFocusOwner(), proximo)) {
                    revelarCampo(rolagem, proximo);
                }
            });
        });
    }

    /**
     * Walks depth-first in child order; a hidden, unmanaged, disabled or excepted node prunes its
     * whole subtree, read-only text fields are skipped, and no Control is descended into, so
     * fields nested in, for instance, a TitledPane or inner ScrollPane are not collected.
     */
    private static void coletarCampos(Node node, List<Node> ignorados, List<Node> campos) {
        if (!node.isVisible() || !node.isManaged() || node.isDisabled() || ignorados.contains(node)) {
            return;
        }
        if (node instanceof TextField texto) {
            if (texto.isEditable() && texto.isFocusTraversable()) {
                campos.add(texto);
            }
            return;
        }
        if (node instanceof ComboBox<?> combo) {
            if (combo.isFocusTraversable()) {
                campos.add(combo);
            }
            return;
        }
        if (node instanceof Parent pai && !(node instanceof Control)) {
            for (Node filho : pai.getChildrenUnmodifiable()) {
                coletarCampos(filho, ignorados, campos);
            }
        }
    }

    /**
     * True when node is the ancestor itself or lies beneath it; a null node gives false.
     */
    private static boolean pertence(Node node, Node ancestral) {
        for (Node atual = node; atual != null; atual = atual.getParent()) {
            if (atual == ancestral) {
                return true;
            }
        }
        return false;
    }

    /**
     * Converts the viewport and field bounds into content coordinates and shifts vvalue in
     * proportion to the hidden height, with an 8-pixel margin. Example: content 1000 high,
     * viewport 400, so excesso is 600; with vmin 0 and vmax 1, a field ending at 450 when the view
     * ends at 400 gives 58, and vvalue rises by 58/600, about 0.097.
     */
    private static void revelarCampo(ScrollPane rolagem, Node campo) {
        Node conteudo = rolagem.getContent();
        if (conteudo == null || !pertence(campo, conteudo)) {
            return;
        }
        // CSS and layout are applied so the viewport node exists and the bounds read below are
        // current.
        rolagem.applyCss();
        rolagem.layout();
        Node viewport = rolagem.lookup(".viewport");
        if (viewport == null) {
            return;
        }
        Bounds area = conteudo.sceneToLocal(viewport.localToScene(viewport.getBoundsInLocal()));
        Bounds alvo = conteudo.sceneToLocal(campo.localToScene(campo.getBoundsInLocal()));
        double excesso = conteudo.getLayoutBounds().getHeight() - area.getHeight();
        double intervalo = rolagem.getVmax() - rolagem.getVmin();
        // Content that fits in the viewport, or an empty value range, leaves nothing to scroll.
        if (excesso <= 0 || intervalo <= 0) {
            return;
        }
        double deslocamento = 0;
        if (alvo.getMinY() < area.getMinY()) {
            deslocamento = alvo.getMinY() - area.getMinY() - 8;
        } else if (alvo.getMaxY() > area.getMaxY()) {
            deslocamento = alvo.getMaxY() - area.getMaxY() + 8;
        }
        double valor = rolagem.getVvalue() + (deslocamento / excesso) * intervalo;
        rolagem.setVvalue(Math.max(rolagem.getVmin(), Math.min(rolagem.getVmax(), valor)));
    }
}
