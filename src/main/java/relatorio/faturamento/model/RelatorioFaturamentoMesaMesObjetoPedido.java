/*
 * Plain holder for a date string, an integer count and an amount, each set through a setter;
 * unlike the totals classes, valor starts as null rather than zero, so calling add on getValor
 * before setValor throws.
 */
package relatorio.faturamento.model;

import java.math.BigDecimal;

public class RelatorioFaturamentoMesaMesObjetoPedido {
  
    private String data;
    private int quantMes;
    private BigDecimal valor;
    
    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
    
    public int getQuantMes() {
        return quantMes;
    }

    public void setQuantMes(int quantMes) {
        this.quantMes = quantMes;
    } 

    public BigDecimal getValor() {
        return valor;
    }

    public void setValor(BigDecimal valor) {
        this.valor = valor;
    }
    
}
