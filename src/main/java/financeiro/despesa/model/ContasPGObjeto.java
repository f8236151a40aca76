/*
 * Lombok bean for one payable bill that combines its expense category names, supplier, original
 * and paid amounts, dates and reconciliation flag. Two derived getters compute the paid difference
 * and the competence label.
 */
package financeiro.despesa.model;

import java.math.BigDecimal;
import java.time.LocalDate;

import lombok.Getter;
import lombok.Setter;

/** Conta a pagar (tbl_contaspg) com a categoria de despesa e os dados do pagamento. */
@Getter
@Setter
public class ContasPGObjeto {

    /**
     * Payment state of the bill; nothing in this class derives it from the dates.
     */
    public enum Status { VENCIDO, AVENCER, PAGO }

    private int id;
    private int idDespesa;
    private int idFornecedor;
    private String grupo;
    private String subGrupo;
    private String despesa;
    private String observacao;
    private String fantasia;
    private String cnpj;
    private BigDecimal valor;
    private BigDecimal valorPg;
    private LocalDate vencimento;
    private LocalDate competencia;
    private LocalDate dtPagamento;
    private Status status;
    private boolean conciliado;
    private String dadosConciliacao;

    /** Juros, multa (positivo) ou desconto (negativo) do pagamento: valor pago menos o original. */
    public BigDecimal getAcrescimoDescontoPago() {
        // Example: valor 100.00 with valorPg 102.50 gives 2.50, and valorPg 95.00 gives -5.00;
        // either one null gives null.
        return valorPg == null || valor == null ? null : valorPg.subtract(valor);
    }

    public String getCompetenciaTexto() {
        return CompetenciaDespesa.formatar(competencia);
    }
}
