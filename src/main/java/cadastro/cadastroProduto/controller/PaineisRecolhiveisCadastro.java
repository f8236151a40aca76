/*
 * Turns VBox groups of a product form into collapsible panels: each group's heading label is
 * replaced by a toggle button with the same text, and the group's other children move into an
 * inner content box that is shown and laid out only while the toggle is selected. Every installed
 * panel is kept so later calls can expand the panels that contain a given field, focus a collapsed
 * panel's toggle instead of a hidden field, and expand all panels during a customization mode and
 * restore them after. instalar must run first; the other methods see only the panels it
 * registered.
 */
package cadastro.cadastroProduto.controller;

import norvotor.ui.util.EstadoPaineisSessao;

import java.util.ArrayList;
import java.util.List;

import javafx.event.ActionEvent;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

final class PaineisRecolhiveisCadastro {

    private final List<Painel> paineis = new ArrayList<>();
    private final EstadoPaineisSessao estadoSessao = new EstadoPaineisSessao("cadastro-produto");

    /**
     * Each group needs at least one child, and the first must be a Label or an HBox whose first
     * child is a Label, otherwise getFirst or the cast fails.
     */
    void instalar(VBox... grupos) {
        for (VBox grupo : grupos) {
            Node primeiro = grupo.getChildren().getFirst();
            // A bare label is wrapped in a new HBox, which takes it out of the group, so the later
            // remove of primeiro finds nothing and does no harm.
            HBox cabecalho = primeiro instanceof HBox linha ? linha : new HBox(primeiro);
            Label titulo = (Label) cabecalho.getChildren().getFirst();
            ToggleButton alternador = new ToggleButton(titulo.getText());
            // Panels start expanded; a group without an id is not registered with the session
            // state and its toggle id ends in "null".
            alternador.setId("recolher-" + grupo.getId());
            alternador.setSelected(true);
            if (grupo.getId() != null) {
                estadoSessao.registrar(grupo.getId(), alternador);
            }
            alternador.setMnemonicParsing(false);
            alternador.setMaxWidth(Double.MAX_VALUE);
            alternador.setMinWidth(0);
            alternador.setAlignment(Pos.CENTER_LEFT);
            alternador.setAccessibleText("Exibir ou recolher " + titulo.getText());
            alternador.setTooltip(new Tooltip("Clique para recolher ou expandir este painel"));
            alternador.getStyleClass().addAll("letra-secundaria-h1", "produto-alternador");

            Label seta = new Label("▾");
            seta.getStyleClass().addAll("letra-secundaria-h1", "produto-seta");
            alternador.setGraphic(seta);

            HBox.setHgrow(alternador, Priority.ALWAYS);
            // The toggle takes the label's slot at index zero, so other controls already in the
            // header row keep their places.
            cabecalho.getChildren().set(0, alternador);
            cabecalho.setAlignment(Pos.CENTER_LEFT);
            cabecalho.getStyleClass().addAll("backdown-secundaria", "produto-cabecalho");

            // The remaining children are copied before the group is cleared, so they can be moved
            // into the content box in their original order.
            List<Node> campos = new ArrayList<>(grupo.getChildren());
            campos.remove(primeiro);
            grupo.getChildren().clear();

            VBox conteudo = new VBox();
            conteudo.setMinWidth(0);
            conteudo.setSpacing(grupo.getSpacing());
            // The content box copies the group's spacing now and follows any later change through
            // this listener.
            grupo.spacingProperty().addListener((obs, antes, agora) ->
                    conteudo.setSpacing(agora.doubleValue()));
            conteudo.getChildren().setAll(campos);
            // Binding managed as well as visible makes a collapsed panel give up its space instead
            // of leaving a blank gap.
            conteudo.visibleProperty().bind(alternador.selectedProperty());
            conteudo.managedProperty().bind(alternador.selectedProperty());
            VBox.setVgrow(conteudo, Priority.ALWAYS);
            grupo.getChildren().setAll(cabecalho, conteudo);

            // Uma ação em outro controle do cabeçalho expande o painel
            cabecalho.addEventFilter(ActionEvent.ACTION, evento -> {
                // The toggle's own action is excluded, otherwise clicking it to collapse would
                // immediately expand the panel again.
                if (evento.getTarget() != alternador) {
                    alternador.setSelected(true);
                }
            });
            paineis.add(new Painel(conteudo, alternador));
        }
    }

    /**
     * Walks up from the field and expands every registered panel on the way, so nested panels all
     * open.
     */
    void revelar(Node campo) {
        for (Node atual = campo; atual != null; atual = atual.getParent()) {
            for (Painel painel : paineis) {
                if (painel.conteudo == atual) {
                    painel.alternador.setSelected(true);
                }
            }
        }
    }

    /**
     * Focuses the toggle of the innermost collapsed panel holding the field and stops there,
     * because a field inside a hidden panel cannot take focus; only when no enclosing panel is
     * collapsed does the field itself get focus.
     */
    void focarAoAbrir(Node campo) {
        for (Node atual = campo; atual != null; atual = atual.getParent()) {
            for (Painel painel : paineis) {
                if (painel.conteudo == atual && !painel.alternador.isSelected()) {
                    painel.alternador.requestFocus();
                    return;
                }
            }
        }
        campo.requestFocus();
    }

    /**
     * Saves each panel's expanded state and then expands all of them; a second call before
     * encerrarPersonalizacao overwrites the saved states with true.
     */
    void iniciarPersonalizacao() {
        for (Painel painel : paineis) {
            painel.expandidoAntesDaPersonalizacao = painel.alternador.isSelected();
            painel.alternador.setSelected(true);
        }
    }

    /**
     * Restores the states saved by iniciarPersonalizacao; without an earlier call the saved flag
     * is still false, so every panel collapses.
     */
    void encerrarPersonalizacao() {
        for (Painel painel : paineis) {
            painel.alternador.setSelected(painel.expandidoAntesDaPersonalizacao);
        }
    }

    /**
     * Pairs a panel's content box with its toggle; the saved flag only matters between
     * iniciarPersonalizacao and encerrarPersonalizacao.
     */
    private static final class Painel {
        private final VBox conteudo;
        private final ToggleButton alternador;
        private boolean expandidoAntesDaPersonalizacao;

        private Painel(VBox conteudo, ToggleButton alternador) {
            this.conteudo = conteudo;
            this.alternador = alternador;
        }
    }
}
