/*
 * Declares send and query calls that return the service's raw result string and may throw any
 * exception.
 */
package lorlanex.transmissao;

/**
 * Limite mínimo da integração SOAP.
 */
interface ClienteSoapLorlanex {

    String enviar(PacoteLorlanex pacote, CredenciaisLorlanex credenciais) throws Exception;

    String consultar(ConsultaLorlanex consulta, CredenciaisLorlanex credenciais) throws Exception;
}
