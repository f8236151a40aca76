package cadastro.produto;

import java.math.BigDecimal;

import javax.swing.JFrame;

/**
 * Janela Swing do cadastro de produto que abre as telas da grade (atributos e preço da grade).
 */
public abstract class CadastroProduto extends JFrame {

    /**
     * Aplica o preço escolhido em AlterarPrecoGrade a todos os itens da grade.
     */
    public abstract void precoGrade(BigDecimal preco);
}
