/*
 * Static helpers that restyle JavaFX buttons and dialogs through CSS classes and inline style.
 */
package financeiro.ui;

import norvotor.ui.responsivo.EscalaJanelaOrigem;

import javafx.scene.control.ButtonBase;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.layout.Region;

public final class BotoesFinanceiros {

private BotoesFinanceiros() {
}

public static void ajustarLargura(ButtonBase... botoes) {
for (ButtonBase botao : botoes) {
if (!botao.getStyleClass().contains("alra-largura-conteudo")) {
botao.getStyleClass().add("alra-largura-conteudo");
}
botao.setMinWidth(Region.USE_PREF_SIZE);
botao.setPrefWidth(Region.USE_COMPUTED_SIZE);
botao.setMaxWidth(Region.USE_PREF_SIZE);

// Removes any inline min, pref or max width rule, e.g. -fx-pref-width: 80px; -fx-font-size: 12
// becomes -fx-font-size: 12, then a semicolon and -fx-pref-width: -1px are appended.
String estilo = botao.getStyle().replaceAll("(?i)-fx-(min|pref|max)-width\\s*:[^;]*(;|$)", "").trim();
botao.setStyle(estilo + (estilo.isEmpty() || estilo.endsWith(";") ? "" : ";")
+ " -fx-pref-width: -1px;");
}
}

public static void ajustarDialogo(Dialog<?> dialogo) {
DialogPane painel = dialogo.getDialogPane();
if (!painel.getStyleClass().contains("backdown-secundaria")) {
painel.getStyleClass().add("backdown-secundaria");
}
// Only buttons already on the pane are styled, so call this after the button types are set;
// buttons with botao-vermelho keep their own class.
for (ButtonType tipo : dialogo.getDialogPane().getButtonTypes()) {
if (dialogo.getDialogPane().lookupButton(tipo) instanceof ButtonBase botao
&& !botao.getStyleClass().contains("botao")
&& !botao.getStyleClass().contains("botao-vermelho")) {
botao.getStyleClass().add("botao");
}
}
EscalaJanelaOrigem.instalar(dialogo);
}
}
