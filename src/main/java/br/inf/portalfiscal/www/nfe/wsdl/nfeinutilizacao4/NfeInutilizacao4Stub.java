/*
 * Calls the NFeInutilizacao4 service: the constructor fixes its namespace, and nfeInutilizacaoNF
 * posts the given content under that operation name with no wrapper element.
 */
package br.inf.portalfiscal.www.nfe.wsdl.nfeinutilizacao4;

import org.apache.axis2.AxisFault;

import br.inf.portalfiscal.www.nfe.wsdl.SefazStub;

/**
 * Cliente do web service NFeInutilizacao4 da SEFAZ.
 */
public class NfeInutilizacao4Stub extends SefazStub {

    public NfeInutilizacao4Stub(String endereco) throws AxisFault {
        super(endereco, "http://www.portalfiscal.inf.br/nfe/wsdl/NFeInutilizacao4");
    }

    public NfeResultMsg nfeInutilizacaoNF(NfeDadosMsg dados) throws AxisFault {
        return chamar("nfeInutilizacaoNF", null, dados);
    }
}
