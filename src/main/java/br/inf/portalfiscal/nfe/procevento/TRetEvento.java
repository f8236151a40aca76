package br.inf.portalfiscal.nfe.procevento;

import javax.xml.bind.annotation.XmlType;

/**
 * retEvento dentro do procEventoNFe; mesmo leiaute do retorno do evento.
 */
@XmlType(name = "TRetEventoProc")
public class TRetEvento extends br.inf.portalfiscal.nfe.retevento.TRetEvento {
}
