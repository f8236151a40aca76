/*
 * Calls the NFeRecepcaoEvento4 service: the constructor fixes its namespace, and nfeRecepcaoEvento
 * posts the given content under that operation name with no wrapper element.
 */
package br.inf.portalfiscal.www.nfe.wsdl.nferecepcaoevento4;

import org.apache.axis2.AxisFault;

import br.inf.portalfiscal.www.nfe.wsdl.SefazStub;

/**
 * Cliente do web service NFeRecepcaoEvento4 da SEFAZ.
 */
public class RecepcaoEvento4Stub extends SefazStub {

    public RecepcaoEvento4Stub(String endereco) throws AxisFault {
        super(endereco, "http://www.portalfiscal.inf.br/nfe/wsdl/NFeRecepcaoEvento4");
    }

    public NfeResultMsg nfeRecepcaoEvento(NfeDadosMsg dados) throws AxisFault {
        return chamar("nfeRecepcaoEvento", null, dados);
    }
}
