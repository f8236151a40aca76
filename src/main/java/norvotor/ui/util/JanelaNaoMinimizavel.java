package norvotor.ui.util;

/**
 * Marca janelas ou dialogos desta aplicacao que nao devem exibir o botao minimizar.
 */
public interface JanelaNaoMinimizavel {
}
