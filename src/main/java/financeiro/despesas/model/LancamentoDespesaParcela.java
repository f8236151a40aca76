/*
 * One installment row of the expense entry dialog, held entirely in JavaFX properties so an
 * editable table can bind to it. The installment number is fixed at construction and has no
 * setter, while due date and amount are editable texts. The due date is kept twice, as displayed
 * text and as yyyy-MM-dd text, so an edit to one must be mirrored into the other.
 */
package financeiro.despesas.model;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * Parcela do lancamento de despesa. Vencimento e valor ficam no texto da tela; o vencimento no
 * formato do banco (yyyy-MM-dd) e o que se grava.
 */
public class LancamentoDespesaParcela {
    private final IntegerProperty parcela = new SimpleIntegerProperty();
    private final StringProperty vencimento = new SimpleStringProperty();
    private final StringProperty valor = new SimpleStringProperty();
    private final StringProperty vencimentoBanco = new SimpleStringProperty();
    /**
     * Starts as an empty string rather than null, unlike the other texts, so a row built by the
     * constructor carries a blank competence until one is set.
     */
    private final StringProperty competencia = new SimpleStringProperty("");

    public LancamentoDespesaParcela(int parcela, String vencimento, String valor, String vencimentoBanco) {
        this.parcela.set(parcela);
        this.vencimento.set(vencimento);
        this.valor.set(valor);
        this.vencimentoBanco.set(vencimentoBanco);
    }

    public int getParcela() { return parcela.get(); }
    public IntegerProperty parcelaProperty() { return parcela; }

    public String getVencimento() { return vencimento.get(); }
    public void setVencimento(String valor) { vencimento.set(valor); }
    public StringProperty vencimentoProperty() { return vencimento; }

    public String getValor() { return valor.get(); }
    public void setValor(String texto) { valor.set(texto); }
    public StringProperty valorProperty() { return valor; }

    public String getVencimentoBanco() { return vencimentoBanco.get(); }
    public void setVencimentoBanco(String texto) { vencimentoBanco.set(texto); }
    public StringProperty vencimentoBancoProperty() { return vencimentoBanco; }

    public String getCompetencia() { return competencia.get(); }
    public void setCompetencia(String texto) { competencia.set(texto); }
    public StringProperty competenciaProperty() { return competencia; }
}
