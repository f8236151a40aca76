package schema.lorlanex;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java de tipo de complexo para ct_InsumoTransferencia complex type. Só o ObjectFactory o cria;
 * nenhuma mensagem gerada pelo sistema o preenche.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ct_InsumoTransferencia")
public class CtInsumoTransferencia {
}
