/*
 * Delivery lifecycle states with display labels, the moves allowed between them, and parsing from
 * stored text.
 */
package operacional.entrega.model;

import java.util.EnumSet;
import java.util.Set;

public enum SituacaoEntrega {
    RASCUNHO("Rascunho"),
    AGENDADA("Agendada"),
    EM_SEPARACAO("Em separação"),
    PRONTA("Pronta para sair"),
    EM_ROTA("Saiu para entrega"),
    PARCIAL("Entregue parcialmente"),
    NAO_ENTREGUE("Não entregue"),
    ENTREGUE("Entregue"),
    CANCELADA("Cancelada");

    private final String descricao;

    SituacaoEntrega(String descricao) {
        this.descricao = descricao;
    }

    public String getDescricao() {
        return descricao;
    }

    /**
     * Moving to null or to the same state is always refused, whatever the table below holds.
     */
    public boolean podeTransicionarPara(SituacaoEntrega destino) {
        if (destino == null || destino == this) {
            return false;
        }
        return transicoesPermitidas().contains(destino);
    }

    /**
     * ENTREGUE and CANCELADA have no way out; EM_ROTA can only end as PARCIAL, NAO_ENTREGUE or
     * ENTREGUE, while PARCIAL and NAO_ENTREGUE can return to PRONTA.
     */
    private Set<SituacaoEntrega> transicoesPermitidas() {
        return switch (this) {
            case RASCUNHO -> EnumSet.of(PRONTA, CANCELADA);
            case AGENDADA, EM_SEPARACAO -> EnumSet.of(EM_ROTA, CANCELADA);
            case PRONTA -> EnumSet.of(EM_ROTA, CANCELADA);
            case EM_ROTA -> EnumSet.of(PARCIAL, NAO_ENTREGUE, ENTREGUE);
            case PARCIAL -> EnumSet.of(PRONTA, ENTREGUE, CANCELADA);
            case NAO_ENTREGUE -> EnumSet.of(PRONTA, CANCELADA);
            case ENTREGUE, CANCELADA -> EnumSet.noneOf(SituacaoEntrega.class);
        };
    }

    /**
     * Null or blank text means RASCUNHO; otherwise the text is trimmed and upper-cased, so "
     * em_rota " yields EM_ROTA, and an unknown name throws IllegalArgumentException from valueOf.
     */
    public static SituacaoEntrega fromBanco(String valor) {
        if (valor == null || valor.isBlank()) {
            return RASCUNHO;
        }
        return SituacaoEntrega.valueOf(valor.trim().toUpperCase());
    }
}
