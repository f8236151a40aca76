package financeiro.compararorcamentos.model;

import java.math.BigDecimal;

import lombok.Getter;
import lombok.Setter;

/** Linha de um orcamento de fornecedor importado de planilha. */
@Getter
@Setter
public class OrcamentoObjeto {
    private String codBarras;
    private String produto;
    private BigDecimal quantidade;
    private BigDecimal custoUnitario;
    private String fornecedor;
    private BigDecimal custoTotal;

    /** Custo total: quantidade vezes custo unitario; nulo enquanto faltar um dos dois. */
    public void calcularTotal() {
        custoTotal = quantidade == null || custoUnitario == null ? null : quantidade.multiply(custoUnitario);
    }
}
