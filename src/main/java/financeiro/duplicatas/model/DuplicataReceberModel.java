/*
 * Row model for the receivable duplicate tables. Lombok covers the data fields, while selection is
 * a JavaFX property with hand-written accessors. The static contem method holds the text filter
 * shared with the deleted and renegotiated models.
 */
package financeiro.duplicatas.model;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

import lombok.Getter;
import lombok.Setter;

/**
 * Duplicata a receber das tabelas de duplicatas. filtroStatus e o padrao de sete posicoes que os
 * filtros de status comparam; selecionado e a marca da linha na tabela.
 */
@Getter
@Setter
public class DuplicataReceberModel {
    private int idDuplicata;
    private String cliente;
    private String cpf;
    private String parcela;
    private BigDecimal valor;
    private LocalDate vencimento;
    private String status;
    private String filtroStatus;
    private LocalDate dataPagamento;
    private BigDecimal valorPagamento;
    private int idCliente;
    private String referencia;
    private LocalDateTime emissao;
    private String obs;
    /**
     * Lombok is suppressed here so the accessors expose both the boolean and its property object
     * under JavaFX naming.
     */
    @Getter(lombok.AccessLevel.NONE) @Setter(lombok.AccessLevel.NONE)
    private final BooleanProperty selecionado = new SimpleBooleanProperty();

    public boolean isSelecionado() { return selecionado.get(); }
    public void setSelecionado(boolean marcado) { selecionado.set(marcado); }
    public BooleanProperty selecionadoProperty() { return selecionado; }

    /** Filtro ja normalizado contra cliente, CPF/CNPJ, numero da duplicata e referencia. */
    public boolean contemNormalizado(String filtro) {
        // The duplicate number is compared as decimal text, so filter 12 also matches 112 and
        // 1200.
        return contem(filtro, cliente, cpf, String.valueOf(idDuplicata), referencia);
    }

    /**
     * Filtro em branco aceita tudo; senao algum campo, em maiusculas e sem '.', '-' e '/', contem
     * o filtro. Campo nulo nunca contem.
     */
    static boolean contem(String filtro, String... campos) {
        if (filtro == null || filtro.isBlank()) return true;
        for (String campo : campos) {
            // Only the fields are uppercased, using the default locale, and stripped; the filter
            // is used as given. So CPF "123.456.789-00" becomes "12345678900" and matches "4567",
            // but not "456.7" or any lowercase text.
            if (campo != null && campo.toUpperCase().replace(".", "").replace("-", "").replace("/", "")
                    .contains(filtro)) return true;
        }
        return false;
    }
}
