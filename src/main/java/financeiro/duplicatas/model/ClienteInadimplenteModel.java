/*
 * Carries one client's outstanding-debt record: name, cpf, total debt, update date and employee.
 * Only the debt total is guarded; the other fields stay null until set and accept null.
 */
package financeiro.duplicatas.model;

import java.math.BigDecimal;
import java.time.LocalDate;

public class ClienteInadimplenteModel {
    private String cliente;
    private String cpf;
    private BigDecimal totalDebito = BigDecimal.ZERO;
    private LocalDate atualizacao;
    private String funcionario;

    public String getCliente() {
        return cliente;
    }

    public void setCliente(String cliente) {
        this.cliente = cliente;
    }

    public String getCpf() {
        return cpf;
    }

    public void setCpf(String cpf) {
        this.cpf = cpf;
    }

    public BigDecimal getTotalDebito() {
        return totalDebito;
    }

    public void setTotalDebito(BigDecimal totalDebito) {
        // A null total is stored as BigDecimal.ZERO, so getTotalDebito never returns null and can
        // be summed directly.
        this.totalDebito = totalDebito == null ? BigDecimal.ZERO : totalDebito;
    }

    public LocalDate getAtualizacao() {
        return atualizacao;
    }

    public void setAtualizacao(LocalDate atualizacao) {
        this.atualizacao = atualizacao;
    }

    public String getFuncionario() {
        return funcionario;
    }

    public void setFuncionario(String funcionario) {
        this.funcionario = funcionario;
    }
}
