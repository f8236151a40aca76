/*
 * Acts as the registry JAXB reads to find this package's classes and global elements, and supplies
 * factory methods for them. The two methods with @XmlElementDecl wrap a value in a JAXBElement
 * that carries a fixed element name, so the value can be marshalled as that top-level element.
 * Every other method just calls a no-argument constructor.
 */
package schema.lorlanex;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

@XmlRegistry
public class ObjectFactory {

    private final static QName _CtMsgInventario_QNAME = new QName("urn:lorlanex-schema", "mensagemLORLANEXInventario");
    private final static QName _CtMsgMovimentacao_QNAME = new QName("urn:lorlanex-schema", "mensagemLORLANEX");

    @XmlElementDecl(namespace = "urn:lorlanex-schema", name = "mensagemLORLANEXInventario")
    public JAXBElement<CtMsgInventario> createCtMsgInventario(CtMsgInventario value) {
        // A null scope marks a global element declaration. With a CtMsgInventario value, the
        // marshaller writes element mensagemLORLANEXInventario in that namespace.
        return new JAXBElement<CtMsgInventario>(_CtMsgInventario_QNAME, CtMsgInventario.class, null, value);
    }

    @XmlElementDecl(namespace = "urn:lorlanex-schema", name = "mensagemLORLANEX")
    public JAXBElement<CtMsgMovimentacao> createCtMsgMovimentacao(CtMsgMovimentacao value) {
        // Same wrapping as above, using the element name mensagemLORLANEX for CtMsgMovimentacao
        // values.
        return new JAXBElement<CtMsgMovimentacao>(_CtMsgMovimentacao_QNAME, CtMsgMovimentacao.class, null, value);
    }

    public MensagemRetornoLORLANEX createMensagemRetornoLORLANEX() {
        return new MensagemRetornoLORLANEX();
    }

    /**
     * Each remaining method returns a new instance with no further setup.
     */
    public CtRetorno createCtRetorno() {
        return new CtRetorno();
    }

    public CtMedicamentoTransformacao createCtMedicamentoTransformacao() {
        return new CtMedicamentoTransformacao();
    }

    public CtMedicamentoTransformacaoVenda createCtMedicamentoTransformacaoVenda() {
        return new CtMedicamentoTransformacaoVenda();
    }

    public CtInsumoVendaAoConsumidor createCtInsumoVendaAoConsumidor() {
        return new CtInsumoVendaAoConsumidor();
    }

    public CtInsumoEntrada createCtInsumoEntrada() {
        return new CtInsumoEntrada();
    }

    public CtComprador createCtComprador() {
        return new CtComprador();
    }

    public CtPrescritor createCtPrescritor() {
        return new CtPrescritor();
    }

    public CtMedicamentoEntrada createCtMedicamentoEntrada() {
        return new CtMedicamentoEntrada();
    }

    public CtPaciente createCtPaciente() {
        return new CtPaciente();
    }

    public CtInsumo createCtInsumo() {
        return new CtInsumo();
    }

    public CtInsumosEntrada createCtInsumosEntrada() {
        return new CtInsumosEntrada();
    }

    public CtInsumoPerda createCtInsumoPerda() {
        return new CtInsumoPerda();
    }

    public CtMedicamentoSaidaTransformacao createCtMedicamentoSaidaTransformacao() {
        return new CtMedicamentoSaidaTransformacao();
    }

    public CtInsumoBasico createCtInsumoBasico() {
        return new CtInsumoBasico();
    }

    public CtMedicamento createCtMedicamento() {
        return new CtMedicamento();
    }

    public CtMedicamentoVenda createCtMedicamentoVenda() {
        return new CtMedicamentoVenda();
    }

    public CtNotaFiscal createCtNotaFiscal() {
        return new CtNotaFiscal();
    }

    public CtInsumoBasicoEntrada createCtInsumoBasicoEntrada() {
        return new CtInsumoBasicoEntrada();
    }

    public CtInsumoTransferencia createCtInsumoTransferencia() {
        return new CtInsumoTransferencia();
    }

}
