/*
 * Calls the NFeRetAutorizacao4 service: the constructor fixes its namespace, and
 * nfeRetAutorizacaoLote posts the given content under that operation name with no wrapper element.
 */
package br.inf.portalfiscal.www.nfe.wsdl.nferetautorizacao4;

import org.apache.axis2.AxisFault;

import br.inf.portalfiscal.www.nfe.wsdl.SefazStub;

/**
 * Cliente do web service NFeRetAutorizacao4 da SEFAZ.
 */
public class NfeRetAutorizacao4Stub extends SefazStub {

    public NfeRetAutorizacao4Stub(String endereco) throws AxisFault {
        super(endereco, "http://www.portalfiscal.inf.br/nfe/wsdl/NFeRetAutorizacao4");
    }

    public NfeResultMsg nfeRetAutorizacaoLote(NfeDadosMsg dados) throws AxisFault {
        return chamar("nfeRetAutorizacaoLote", null, dados);
    }
}
