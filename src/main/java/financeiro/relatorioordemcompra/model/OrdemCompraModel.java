/*
 * Lombok generates a getter and setter for each field of this order row.
 */
package financeiro.relatorioordemcompra.model;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;

import lombok.Getter;
import lombok.Setter;

/** Ordem de compra listada no relatorio de ordens de compra. */
@Getter
@Setter
public class OrdemCompraModel {
    /**
     * A primitive int, so an order that has not been set reads as 0, not null.
     */
    private int id;
    private String fornecedor;
    private String obs;
    private BigDecimal valor;
    private LocalDate previsaoEntrada;
    private String cadastrado;
    private LocalDateTime ultimaModificacao;
}
