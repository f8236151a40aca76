/*
 * Lombok generates a getter and setter for each field of this product line. valorTotal is stored
 * as given and is not computed from quantidade and valor.
 */
package financeiro.relatorioordemcompra.model;

import java.math.BigDecimal;

import lombok.Getter;
import lombok.Setter;

/** Item de produto de uma ordem de compra. */
@Getter
@Setter
public class OrdemCompraDetalhesItemModel {
    private String codBarras;
    private String codProduto;
    private String produto;
    private BigDecimal quantidade;
    private BigDecimal valor;
    private BigDecimal valorTotal;
}
