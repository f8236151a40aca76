package financeiro;

import javax.swing.JFrame;

/**
 * Janela legada (Swing) de ordens de compra que abre {@link OrdemCompraDetalhes}: fica
 * desabilitada enquanto os detalhes estao abertos e volta ao foco quando eles fecham.
 */
public class OrdemCompra extends JFrame {
}
