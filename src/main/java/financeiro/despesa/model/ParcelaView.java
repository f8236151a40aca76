/*
 * Read-only row for one installment: its number, due date, amount and an optional competência
 * date. The three-argument constructor leaves competencia null.
 */
package financeiro.despesa.model;

import java.math.BigDecimal;
import java.time.LocalDate;

public class ParcelaView {
    private final Integer numero;
    private final LocalDate vencimentoView;
    private final BigDecimal valor;
    private final LocalDate competencia;

    public ParcelaView(Integer numero, LocalDate vencimentoView, BigDecimal valor) {
        this(numero, vencimentoView, valor, null);
    }

    public ParcelaView(
            Integer numero,
            LocalDate vencimentoView,
            BigDecimal valor,
            LocalDate competencia) {
        this.numero = numero;
        this.vencimentoView = vencimentoView;
        this.valor = valor;
        this.competencia = competencia;
    }

    public Integer getNumero() {
        return numero;
    }

    public LocalDate getVencimentoView() {
        return vencimentoView;
    }

    public BigDecimal getValor() {
        return valor;
    }

    public LocalDate getCompetencia() {
        return competencia;
    }

    /**
     * A null competência gives ""; otherwise the result is MM/AAAA, for example 2026-03-01 gives
     * "03/2026".
     */
    public String getCompetenciaTexto() {
        return CompetenciaDespesa.formatar(competencia);
    }
}
