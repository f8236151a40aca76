/*
 * Immutable correction row holding a key, origin, stock and lot ids, status, corrected values and
 * update time, plus checks and a one-line summary.
 */
package lorlanex.movimentacaoLorlanex.model;

import java.math.BigDecimal;
import java.time.LocalDateTime;

public record CorrecaoLegadaLorlanex(
        String chave,
        String origem,
        Integer idEstoque,
        Integer idLote,
        Integer status,
        BigDecimal quantidade,
        String unidadeComercial,
        String lote,
        String registroMs,
        Integer motivoPerda,
        LocalDateTime atualizadoEm) {

    /**
     * Returns false only when origem is ESTOQUE with a positive idEstoque and a null idLote, or
     * LOTE with a positive idLote and a null idEstoque; ESTOQUE with both ids set, or a null
     * origem, counts as ambiguous.
     */
    public boolean origemAmbigua() {
        return !(("ESTOQUE".equals(origem) && idEstoque != null
                && idEstoque > 0 && idLote == null)
                || ("LOTE".equals(origem) && idLote != null
                && idLote > 0 && idEstoque == null));
    }

    /**
     * Blank strings do not count as values, but a zero quantidade or motivoPerda does, since only
     * null is checked.
     */
    public boolean possuiValorRegulatorio() {
        return quantidade != null
                || (unidadeComercial != null && !unidadeComercial.isBlank())
                || (lote != null && !lote.isBlank())
                || (registroMs != null && !registroMs.isBlank())
                || motivoPerda != null;
    }

    /**
     * Absent values print as "-", and an ambiguous origin prints as AMBIGUA instead of its stored
     * value.
     */
    public String resumo() {
        return chave
                + " | origem=" + (origemAmbigua() ? "AMBIGUA" : origem)
                + " | status=" + status
                + " | qtd=" + texto(quantidade)
                + " | un=" + texto(unidadeComercial)
                + " | lote=" + texto(lote)
                + " | registro=" + texto(registroMs)
                + " | motivoPerda=" + texto(motivoPerda);
    }

    private static String texto(Object valor) {
        return valor == null ? "-" : valor.toString();
    }

    @Override
    public String toString() {
        return resumo();
    }
}
