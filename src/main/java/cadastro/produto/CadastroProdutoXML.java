package cadastro.produto;

import javax.swing.JFrame;

/**
 * Janela Swing da entrada de produtos pelo XML que abre VincularProdutoXML.
 */
public abstract class CadastroProdutoXML extends JFrame {
}
