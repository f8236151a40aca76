/*
 * Records how a delivery was closed: who received it, a note and the per-item quantities. The
 * totals and the final situation count only items for which paraTransporte holds. Call
 * validarMotivoNaoEntrega before accepting the record; it requires a note when any such item has
 * an undelivered amount.
 */
package operacional.entrega.model;

import java.math.BigDecimal;
import java.util.List;

public record ConclusaoEntrega(
        int idEntrega,
        String recebedorNome,
        String recebedorDocumento,
        String observacao,
        List<EntregaItemDetalhe> itens) {

    public ConclusaoEntrega {
        recebedorNome = texto(recebedorNome);
        recebedorDocumento = texto(recebedorDocumento);
        observacao = texto(observacao);
        // List.copyOf throws on a null list or null elements, and later changes to the caller's
        // list do not reach the totals. The items themselves are still shared.
        itens = List.copyOf(itens);
    }

    public BigDecimal totalCarregado() {
        return itens.stream()
                .filter(EntregaItemDetalhe::paraTransporte)
                .map(EntregaItemDetalhe::getQuantidadeCarregada)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    public BigDecimal totalEntregue() {
        return itens.stream()
                .filter(EntregaItemDetalhe::paraTransporte)
                .map(EntregaItemDetalhe::getQuantidadeEntregue)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    public SituacaoEntrega situacaoFinal() {
        BigDecimal carregado = totalCarregado();
        BigDecimal entregue = totalEntregue();
        // A delivery with nothing delivered is NAO_ENTREGUE even when nothing was loaded:
        // carregado 0 and entregue 0 give NAO_ENTREGUE, not ENTREGUE.
        if (entregue.signum() == 0) {
            return SituacaoEntrega.NAO_ENTREGUE;
        }
        // compareTo ignores scale, so 5 and 5.00 count as equal. For example, carregado 10 and
        // entregue 4 fall through to PARCIAL.
        if (entregue.compareTo(carregado) == 0) {
            return SituacaoEntrega.ENTREGUE;
        }
        return SituacaoEntrega.PARCIAL;
    }

    public void validarMotivoNaoEntrega() {
        boolean naoEntregue = itens.stream()
                .filter(EntregaItemDetalhe::paraTransporte)
                .anyMatch(item -> item.getQuantidadeNaoEntregue().signum() > 0);
        if (naoEntregue && observacao.isBlank()) {
            throw new IllegalArgumentException(
                    "Informe o motivo da não entrega na observação "
                            + "(ex.: cliente ausente, endereço incorreto ou recusa).");
        }
    }

    private static String texto(String valor) {
        return valor == null ? "" : valor.trim();
    }
}
