/*
 * Holds one statement line as three independent fields with no validation; callers set them one by
 * one.
 */
package impressao.caixa;

import java.math.BigDecimal;

/**
 * Uma linha do demonstrativo do caixa: cartão ou banco (id), nome e valor recebido.
 */
public class DescricaoDemonstrativoCaixa {

    private int id;
    private String nome;
    /**
     * BigDecimal keeps money exact; it stays null until setValor is called, while id defaults to
     * 0.
     */
    private BigDecimal valor;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public BigDecimal getValor() {
        return valor;
    }

    public void setValor(BigDecimal valor) {
        this.valor = valor;
    }
}
