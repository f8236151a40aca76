/*
 * Checks a token before it is saved; throwing any exception cancels the save.
 */
package administrativo.pluginApi.token.service;

interface TokenIbptValidator {
    void validar(String token) throws Exception;
}
