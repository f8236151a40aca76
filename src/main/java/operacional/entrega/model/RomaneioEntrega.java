/*
 * Bundles a delivery, the company's data and optional payment information for a romaneio.
 */
package operacional.entrega.model;

import java.util.List;
import java.util.Objects;

public record RomaneioEntrega(EntregaDetalhe entrega, DadosEmpresaRomaneio empresa, PagamentoEntrega pagamento) {

    public RomaneioEntrega(EntregaDetalhe entrega, DadosEmpresaRomaneio empresa) {
        this(entrega, empresa, null);
    }

    /**
     * The delivery is mandatory; a null company is replaced by DadosEmpresaRomaneio.vazio(), while
     * the payment may stay null, as it does through the two-argument constructor.
     */
    public RomaneioEntrega {
        entrega = Objects.requireNonNull(entrega, "entrega");
        empresa = empresa == null ? DadosEmpresaRomaneio.vazio() : empresa;
    }

    /**
     * Lists only the items flagged for transport; delivered and undelivered amounts are filled in
     * only once the delivery is PARCIAL, NAO_ENTREGUE or ENTREGUE.
     */
    public List<RomaneioEntregaItem> itensTransporte() {
        boolean mostrarResultado = switch (entrega.situacao()) {
            case PARCIAL, NAO_ENTREGUE, ENTREGUE -> true;
            default -> false;
        };
        return entrega.itens().stream()
                .filter(EntregaItemDetalhe::paraTransporte)
                .map(item -> RomaneioEntregaItem.de(item, mostrarResultado))
                .toList();
    }
}
