/*
 * Lists fifteen style slots. Reordering them changes what ordinal() and values() return.
 */
package ajuste.layout.model;

public enum PosicaoCSS {
    COR_DESTAQUE,
    LETRA_DESTAQUE_1,
    LETRA_DESTAQUE_2,
    COR_SECUNDARIA,
    LETRA_SECUNDARIA_1,
    LETRA_SECUNDARIA_2,
    BOTAO_GERAL,
    BOTAO_CONFIRMACAO,
    BOTAO_NEGACAO,
    CAMPO,
    PAINEL,
    PAINEL_LETRA_1,
    PAINEL_LETRA_2,
    TABELA,
    SELECAO_OPCAO
}
