/*
 * Pairs a correction request with the active-lot total and stock it would produce, plus readable
 * change lines.
 */
package relatorio.lotesvalidade.model;

import java.math.BigDecimal;
import java.util.List;

public record PreviaSaneamentoLote(
        SolicitacaoSaneamentoLote solicitacao,
        BigDecimal totalLotesAtivosDepois,
        BigDecimal estoqueDepois,
        List<String> alteracoes) {
    /**
     * True when the request carries no lot id.
     */
    public boolean novoLote() {
        return solicitacao.idLote() == null;
    }
}
