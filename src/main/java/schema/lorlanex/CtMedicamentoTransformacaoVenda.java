package schema.lorlanex;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java de tipo de complexo para ct_MedicamentoTransformacaoVenda complex type. Nenhuma mensagem
 * gerada pelo sistema preenche este item; a classe existe para a lista de
 * CtSaidaMedicamentoTransformacaoVendaAoConsumidor.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ct_MedicamentoTransformacaoVenda")
public class CtMedicamentoTransformacaoVenda {
}
