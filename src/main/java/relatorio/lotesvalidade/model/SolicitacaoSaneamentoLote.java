/*
 * Before-and-after snapshot of one lot correction. The lot code, initial quantity, balance,
 * fabrication date and expiry date each come as an Antes/Depois pair, alongside current stock, the
 * active-lot total, the chosen mode and a reason.
 */
package relatorio.lotesvalidade.model;

import java.math.BigDecimal;
import java.time.LocalDate;

public record SolicitacaoSaneamentoLote(
        int idProduto,
        Integer idLote,
        String produto,
        String diagnostico,
        int controlaLote,
        int statusLote,
        String loteAntes,
        String loteDepois,
        BigDecimal quantidadeInicialAntes,
        BigDecimal quantidadeInicialDepois,
        BigDecimal saldoAntes,
        BigDecimal saldoDepois,
        LocalDate fabricacaoAntes,
        LocalDate fabricacaoDepois,
        LocalDate validadeAntes,
        LocalDate validadeDepois,
        BigDecimal estoqueAntes,
        BigDecimal totalLotesAtivosAntes,
        ModoSaneamentoLote modo,
        String motivo) {
}
