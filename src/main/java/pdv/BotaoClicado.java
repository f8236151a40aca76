/*
 * Lists four button outcomes as plain constants: FINALIZAR, SALVAR_ORCAMENTO, IMPRIMIR_ORCAMENTO
 * and OUTRO.
 */
package pdv;

public enum BotaoClicado {
    FINALIZAR,
    SALVAR_ORCAMENTO,
    IMPRIMIR_ORCAMENTO,
    OUTRO
    
}
