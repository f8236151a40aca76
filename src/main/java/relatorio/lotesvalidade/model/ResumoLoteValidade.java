/*
 * Results of resumir: distinct lots per expiry band, distinct inconsistent products, and distinct
 * visible lots.
 */
package relatorio.lotesvalidade.model;

public record ResumoLoteValidade(
        long vencidos,
        long ate7Dias,
        long de8A30Dias,
        long de31A60Dias,
        long de61A90Dias,
        long produtosInconsistentes,
        long lotesVisiveis) {
}
