/*
 * Adjustment mode chosen by callers and passed unchanged to the lot DAO.
 */
package obdevia.service;

public enum ModoAjusteLote {
    AJUSTAR_ESTOQUE,
    RECONCILIAR_SALDO_EXISTENTE
}
