/*
 * Immutable record of one inventory item's codes, stock and price values, with equals, hashCode
 * and toString built from all twenty-two components; BigDecimal equality counts scale, so
 * quantities 1.0 and 1.00 make two otherwise identical items unequal.
 */
package administrativo.atualizacaoAgendada.objetos;

import java.math.BigDecimal;
import java.time.LocalDateTime;

public record InventarioSincronizacaoItem(
        Long idProdutoLocal,
        String codigoProduto,
        String codigoBarras,
        String produto,
        String grupo,
        String unidade,
        String ncm,
        String cest,
        String cfop,
        String localizacao,
        String segmento,
        String fabricante,
        BigDecimal comissao,
        String fornecedor,
        BigDecimal quantidade,
        BigDecimal custoMedio,
        BigDecimal precoVenda,
        LocalDateTime alteradoEm,
        boolean controlaEstoque,
        boolean ativo,
        boolean possuiVinculoEstoque,
        boolean excluido) {
}
