package financeiro;

import lombok.Getter;
import lombok.Setter;

/** Linha de orcamento de fornecedor da tela legada de importacao de orcamentos. */
@Getter
@Setter
public class OrcamentoObjeto {
    private String codigoDeBarras;
    private String produto;
    private int quantidade;
    private double preco;
    private String fornecedor;

    /** Preco unitario vezes quantidade. */
    public double getValorTotal() {
        return preco * quantidade;
    }
}
