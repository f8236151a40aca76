/*
 * Immutable row for one recorded execution in the history list, carrying who ran it, from where,
 * and how many items it produced.
 */
package cadastro.executarsubproduto.historico.model;

import java.math.BigDecimal;
import java.time.LocalDateTime;

public record HistoricoExecucao(
        long idExecucao,
        LocalDateTime executadoEm,
        int idNotaFiscal,
        String nomeConfiguracao,
        BigDecimal quantidadeBase,
        int idFuncionario,
        String funcionario,
        String origem,
        int totalItens) {
}
