/*
 * Lombok bean for one line of the settled, renegotiated or deleted duplicate reports. Amounts are
 * BigDecimal, split across dinheiro, cartao, banco and emHaver, and the order number is an int.
 */
package financeiro.duplicata.objeto;

import java.math.BigDecimal;

import lombok.Getter;
import lombok.Setter;

/** Linha dos relatorios de duplicatas compensadas, renegociadas e deletadas. */
@Getter
@Setter
public class DuplicatasCompensadasObjeto {
    private int id;
    private String cliente;
    private String cpf;
    private String data;
    private BigDecimal valorOriginal;
    private BigDecimal acrescimo;
    private BigDecimal desconto;
    private BigDecimal valorLiquido;
    private BigDecimal dinheiro;
    private BigDecimal cartao;
    private BigDecimal banco;
    private BigDecimal emHaver;
    private String funcionario;
    private String duplicata;
    private int pedido;
}
