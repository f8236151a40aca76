/*
 * One stock entry invoice as listed for reversal, with its reversal status and whether it may be
 * reversed.
 */
package relatorio.entradaestoque.estorno.model;

import java.math.BigDecimal;
import java.time.LocalDateTime;

public record NotaEntradaEstorno(
    int idNotaFiscal, LocalDateTime dataHora, String fornecedor, String numeroNota,
    BigDecimal valorNota, String funcionario, String situacaoEstorno, boolean podeEstornar) {}
