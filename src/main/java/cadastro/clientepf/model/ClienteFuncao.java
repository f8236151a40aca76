/*
 * Three fixed constants, CADASTRAR, ALTERAR and RESTAURAR, with no fields or methods.
 */
package cadastro.clientepf.model;

public enum ClienteFuncao {
    CADASTRAR,
    ALTERAR,
    RESTAURAR
}
