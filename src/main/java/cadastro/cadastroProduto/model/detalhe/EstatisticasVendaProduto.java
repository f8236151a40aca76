package cadastro.cadastroProduto.model.detalhe;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Calcula indicadores auxiliares do produto a partir das saidas do trimestre.
 *
 * @param mediaMensal media mensal equivalente ao trimestre consultado
 * @param coberturaDias dias de cobertura com base no estoque atual
 */
public record EstatisticasVendaProduto(BigDecimal mediaMensal, BigDecimal coberturaDias) {

	/**
	 * Converte uma soma trimestral de vendas em media mensal e dias de cobertura.
	 *
	 * @param vendasLiquidas vendas liquidas acumuladas no trimestre; valores nulos
	 * ou negativos sao tratados como zero
	 * @param estoque estoque atual utilizado na projecao
	 */
	public static EstatisticasVendaProduto calcular(BigDecimal vendasLiquidas,
													BigDecimal estoque) {
		BigDecimal vendas = positivoOuZero(vendasLiquidas);
		// Turns the quarter into a monthly figure at 3 decimals, for example sales of 100 give
		// 33.333.
		BigDecimal media = vendas.divide(BigDecimal.valueOf(3), 3, RoundingMode.HALF_UP);

		// With no sales, coverage is null instead of a division by zero. For example, stock 50 and
		// sales 100 give 50 × 90 / 100 = 45.0 days; negative stock counts as 0.
		BigDecimal cobertura = vendas.signum() == 0 ? null
				: positivoOuZero(estoque).multiply(BigDecimal.valueOf(90))
					.divide(vendas, 1, RoundingMode.HALF_UP);

		return new EstatisticasVendaProduto(media, cobertura);
	}

	private static BigDecimal positivoOuZero(BigDecimal valor) {
		return valor == null ? BigDecimal.ZERO : valor.max(BigDecimal.ZERO);
	}
}
