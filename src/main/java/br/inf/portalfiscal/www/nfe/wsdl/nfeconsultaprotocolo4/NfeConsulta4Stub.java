/*
 * Calls the NFeConsultaProtocolo4 service: the constructor fixes its namespace, and nfeConsultaNF
 * posts the given content under that operation name with no wrapper element.
 */
package br.inf.portalfiscal.www.nfe.wsdl.nfeconsultaprotocolo4;

import org.apache.axis2.AxisFault;

import br.inf.portalfiscal.www.nfe.wsdl.SefazStub;

/**
 * Cliente do web service NFeConsultaProtocolo4 da SEFAZ.
 */
public class NfeConsulta4Stub extends SefazStub {

    public NfeConsulta4Stub(String endereco) throws AxisFault {
        super(endereco, "http://www.portalfiscal.inf.br/nfe/wsdl/NFeConsultaProtocolo4");
    }

    public NfeResultMsg nfeConsultaNF(NfeDadosMsg dados) throws AxisFault {
        return chamar("nfeConsultaNF", null, dados);
    }
}
