package fiscal.xml.os;

import relatorio.objeto.EmitObjeto;

/**
 * Emitente da ordem de servico: os mesmos dados da empresa do cabecalho dos relatorios.
 */
public class Emit extends EmitObjeto {

}
