/*
 * Callback contract through which an EntradaXML is handed to an implementer.
 */
package obdevia.service;

import obdevia.xml.EntradaXML;

public interface ObdeViaImportacaoRetorno {

    void carregarImportacao(EntradaXML entradaXML);
}
