/*
 * Calls the NFeDistribuicaoDFe service; nfeDistDFeInteresse passes its own name as the wrapper, so
 * nfeDadosMsg is sent inside an nfeDistDFeInteresse element.
 */
package br.inf.portalfiscal.www.nfe.wsdl.nfedistribuicaodfe;

import org.apache.axis2.AxisFault;

import br.inf.portalfiscal.www.nfe.wsdl.SefazStub;

/**
 * Cliente do web service NFeDistribuicaoDFe do Ambiente Nacional.
 */
public class NFeDistribuicaoDFeStub extends SefazStub {

    public NFeDistribuicaoDFeStub(String endereco) throws AxisFault {
        super(endereco, "http://www.portalfiscal.inf.br/nfe/wsdl/NFeDistribuicaoDFe");
    }

    public NfeResultMsg nfeDistDFeInteresse(NfeDadosMsg dados) throws AxisFault {
        return chamar("nfeDistDFeInteresse", "nfeDistDFeInteresse", dados);
    }
}
