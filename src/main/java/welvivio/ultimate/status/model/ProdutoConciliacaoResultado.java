/*
 * Reconciliation output: the list of items plus five counts, one for each Situacao constant.
 */
package welvivio.ultimate.status.model;

import java.util.List;

public record ProdutoConciliacaoResultado(
		List<ProdutoConciliacaoItem> itens,
		long correspondentes,
		long somenteRede,
		long somenteLoja,
		long duplicidades,
		long conflitos) {
}
