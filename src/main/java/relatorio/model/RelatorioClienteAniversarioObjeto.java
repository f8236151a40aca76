/*
 * Adds a birth date and a text field, creditario, to the inherited client-register bean, so both
 * reports share the base fields and accessors.
 */
package relatorio.model;

import java.time.LocalDate;

/**
 * Cliente do relatório de aniversariantes: os dados do relatório de cadastro, mais o nascimento e o crédito (creditario).
 */
public class RelatorioClienteAniversarioObjeto extends RelatorioClienteCadastroObjeto {
    /**
     * A LocalDate, without a time.
     */
    private LocalDate nascimento;
    private String creditario;

    //GETTERS e SETTERS
    public LocalDate getNascimento() {return nascimento;}

    public void setNascimento(LocalDate nascimento) {this.nascimento = nascimento;}

    public String getCreditario() {return creditario;}

    public void setCreditario(String creditario) {this.creditario = creditario;}
}
