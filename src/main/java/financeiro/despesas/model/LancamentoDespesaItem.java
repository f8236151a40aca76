/*
 * Row of the expense listing that keeps raw dates and amounts as plain fields and every displayed
 * value as a JavaFX property, so table cells can observe changes. The raw fields and their text
 * counterparts are independent: setting valor does not refresh valorTexto, so whoever fills a row
 * must set both.
 */
package financeiro.despesas.model;

import java.math.BigDecimal;
import java.time.LocalDate;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import lombok.Getter;
import lombok.Setter;

/** Titulo de despesa da listagem, com os valores crus e os textos ja formatados para a tela. */
@Getter
@Setter
public class LancamentoDespesaItem {
    /**
     * Raw values used for calculations; Lombok generates plain accessors for them, and nothing
     * here ties them to the text properties below.
     */
    private LocalDate vencimento;
    private BigDecimal valor;
    private LocalDate pagamento;
    private BigDecimal valorPago;
    /**
     * Lombok accessors are switched off for the properties so that the hand-written get, set and
     * Property methods expose both the value and the property object itself.
     */
    @Getter(lombok.AccessLevel.NONE) @Setter(lombok.AccessLevel.NONE)
    private final IntegerProperty id = new SimpleIntegerProperty();
    /**
     * Each text property starts null until it is set; combinaFiltro treats a null observacao or
     * valorTexto as never matching.
     */
    @Getter(lombok.AccessLevel.NONE) @Setter(lombok.AccessLevel.NONE)
    private final StringProperty grupo = new SimpleStringProperty(), subGrupo = new SimpleStringProperty(),
            despesa = new SimpleStringProperty(), observacao = new SimpleStringProperty(),
            vencimentoTexto = new SimpleStringProperty(), valorTexto = new SimpleStringProperty(),
            pagamentoTexto = new SimpleStringProperty(), valorPagoTexto = new SimpleStringProperty();

    /**
     * The id property backs the default filter column of combinaFiltro, which compares its decimal
     * text.
     */
    public int getId() { return id.get(); }
    public void setId(int valor) { id.set(valor); }
    public IntegerProperty idProperty() { return id; }

    public String getGrupo() { return grupo.get(); }
    public void setGrupo(String texto) { grupo.set(texto); }
    public StringProperty grupoProperty() { return grupo; }

    public String getSubGrupo() { return subGrupo.get(); }
    public void setSubGrupo(String texto) { subGrupo.set(texto); }
    public StringProperty subGrupoProperty() { return subGrupo; }

    public String getDespesa() { return despesa.get(); }
    public void setDespesa(String texto) { despesa.set(texto); }
    public StringProperty despesaProperty() { return despesa; }

    public String getObservacao() { return observacao.get(); }
    public void setObservacao(String texto) { observacao.set(texto); }
    public StringProperty observacaoProperty() { return observacao; }

    /**
     * Formatted counterpart of vencimento; keep it in step with the raw date whenever either one
     * changes.
     */
    public String getVencimentoTexto() { return vencimentoTexto.get(); }
    public void setVencimentoTexto(String texto) { vencimentoTexto.set(texto); }
    public StringProperty vencimentoTextoProperty() { return vencimentoTexto; }

    public String getValorTexto() { return valorTexto.get(); }
    public void setValorTexto(String texto) { valorTexto.set(texto); }
    public StringProperty valorTextoProperty() { return valorTexto; }

    public String getPagamentoTexto() { return pagamentoTexto.get(); }
    public void setPagamentoTexto(String texto) { pagamentoTexto.set(texto); }
    public StringProperty pagamentoTextoProperty() { return pagamentoTexto; }

    public String getValorPagoTexto() { return valorPagoTexto.get(); }
    public void setValorPagoTexto(String texto) { valorPagoTexto.set(texto); }
    public StringProperty valorPagoTextoProperty() { return valorPagoTexto; }
}
