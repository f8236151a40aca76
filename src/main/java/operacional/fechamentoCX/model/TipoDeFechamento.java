/*
 * Names the two roles under which a cash register close runs.
 */
package operacional.fechamentoCX.model;

public enum TipoDeFechamento {
        FECHAMENTO_SUPERVISOR, FECHAMENTO_OPERADOR_CAIXA;
}
