/*
 * Holds one incoming invoice of a supplier. nota, entrada and data are plain Strings, so any date
 * parsing or ordering is done outside this class.
 */
package cadastro.fornecedor.model;

import java.math.BigDecimal;

/**
 * Nota fiscal de entrada de um fornecedor, na aba de notas do cadastro.
 */
public class NotaEntrada {
    private int id;
    private String nota;
    private String entrada;
    private String data;
    /**
     * Only valor is a BigDecimal, which keeps the amount exact instead of passing it through
     * floating point.
     */
    private BigDecimal valor;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getNota() {
        return nota;
    }

    public void setNota(String nota) {
        this.nota = nota;
    }

    public String getEntrada() {
        return entrada;
    }

    public void setEntrada(String entrada) {
        this.entrada = entrada;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public BigDecimal getValor() {
        return valor;
    }

    public void setValor(BigDecimal valor) {
        this.valor = valor;
    }
}
