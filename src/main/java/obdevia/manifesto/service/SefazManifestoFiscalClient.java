/*
 * Implements the client by delegating each call to a new ManifestoFuncao, but only after checking
 * that FiscalContext holds both a certificate and emitter data.
 */
package obdevia.manifesto.service;

import fiscal.nfe.FiscalContext;
import fiscal.nfe.Metodos.ManifestoFuncao;
import fiscal.nfe.RespostaSefaz;

public class SefazManifestoFiscalClient implements ManifestoFiscalClient {

    /**
     * The certificate is checked before the emitter data, so when both are absent the caller gets
     * CertificadoNaoSelecionadoException.
     */
    @Override
    public void exigirCertificado() {
        if (FiscalContext.obterCertificado() == null) {
            throw new CertificadoNaoSelecionadoException();
        }
        if (FiscalContext.listDadosEmitente == null) {
            throw new IllegalStateException("Dados do emitente fiscal nao foram carregados.");
        }
    }

    @Override
    public RespostaSefaz consultarManifestoPeloUltimoNSU(long nsuInicial) throws Exception {
        return manifesto().consultarManifestoPeloUltimoNSU(nsuInicial);
    }

    @Override
    public RespostaSefaz consultarManifestoPeloNSU(long nsu) throws Exception {
        return manifesto().consultarManifestoPeloNSU(nsu);
    }

    @Override
    public RespostaSefaz consultarManifestoPelaChave(String chaveAcesso) throws Exception {
        return manifesto().consultarManifestoPelaChave(chaveAcesso);
    }

    @Override
    public RespostaSefaz manifestar(String chaveAcesso, String tipoEvento, String justificativa) throws Exception {
        ManifestoFuncao manifestoFuncao = manifesto();
        // The event is built with Manifestofuncao and sent with manifesto on the same instance.
        return manifestoFuncao.manifesto(
                manifestoFuncao.Manifestofuncao(chaveAcesso, tipoEvento, justificativa)
        );
    }

    /**
     * Every delegating method goes through here, so no SEFAZ call runs before the FiscalContext
     * checks pass.
     */
    private ManifestoFuncao manifesto() throws Exception {
        exigirCertificado();
        return new ManifestoFuncao();
    }
}
