/*
 * Calls the NFeStatusServico4 service: the constructor fixes its namespace, and nfeStatusServicoNF
 * posts the given content under that operation name with no wrapper element.
 */
package br.inf.portalfiscal.www.nfe.wsdl.nfestatusservico4;

import org.apache.axis2.AxisFault;

import br.inf.portalfiscal.www.nfe.wsdl.SefazStub;

/**
 * Cliente do web service NFeStatusServico4 da SEFAZ.
 */
public class NfeStatusServico4Stub extends SefazStub {

    public NfeStatusServico4Stub(String endereco) throws AxisFault {
        super(endereco, "http://www.portalfiscal.inf.br/nfe/wsdl/NFeStatusServico4");
    }

    public NfeResultMsg nfeStatusServicoNF(NfeDadosMsg dados) throws AxisFault {
        return chamar("nfeStatusServicoNF", null, dados);
    }
}
