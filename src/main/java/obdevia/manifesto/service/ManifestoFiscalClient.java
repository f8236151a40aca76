/*
 * Contract for manifest operations against SEFAZ: a certificate precondition check, queries by NSU
 * or access key, and event submission, each query returning a RespostaSefaz.
 */
package obdevia.manifesto.service;

import fiscal.nfe.RespostaSefaz;

public interface ManifestoFiscalClient {

    void exigirCertificado() throws Exception;

    RespostaSefaz consultarManifestoPeloUltimoNSU(long nsuInicial) throws Exception;

    RespostaSefaz consultarManifestoPeloNSU(long nsu) throws Exception;

    RespostaSefaz consultarManifestoPelaChave(String chaveAcesso) throws Exception;

    RespostaSefaz manifestar(String chaveAcesso, String tipoEvento, String justificativa) throws Exception;
}
