/*
 * Lets the tab pane's minimum height grow to fit the selected tab. The result is the larger of the
 * default minimum and the content's minimum plus the header height and the top and bottom insets.
 */
package relatorio.pedidorell.controller;

import javafx.scene.Node;
import javafx.scene.control.TabPane;
import javafx.scene.layout.Region;

/** Ajusta a altura mínima do painel ao conteúdo da aba selecionada. */
public final class PedidoAbas extends TabPane {
	@Override
	protected double computeMinHeight(final double largura) {
		final var minimo = super.computeMinHeight(largura);
		final var selecionada = getSelectionModel().getSelectedItem();
		if (selecionada == null || !(selecionada.getContent() instanceof Region conteudo))
			return minimo;
		final Node cabecalho = lookup(".tab-header-area");
		// The header counts as 0 when lookup finds no Region.
		final var alturaCabecalho = cabecalho instanceof Region regiao ? regiao.prefHeight(largura) : 0.0;
		final var alturaConteudo = conteudo.minHeight(largura - getInsets().getLeft() - getInsets().getRight());
		return Math.max(minimo, alturaConteudo + alturaCabecalho + getInsets().getTop() + getInsets().getBottom());
	}
}
