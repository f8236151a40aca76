/*
 * Maps the root movement message to and from XML through JAXB. A header carries two identifiers
 * and a start and end date, and a body splits records into a medicines section and a supplies
 * section, each made of typed record lists. Marshalling walks from this root through Corpo into
 * Medicamentos and Insumos and then into each record class in propOrder sequence. Unmarshalling
 * fills the same fields directly. To build a message, set the header and body objects, then append
 * records to the lists the section getters return; those getters create the lists on first use.
 */
package schema.lorlanex;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Field access makes JAXB read and write the fields themselves, so the getters and setters are
 * bypassed during marshalling and unmarshalling, and logic added to them would not affect the XML.
 * The root-element annotation lets this class be marshalled on its own, without a JAXBElement
 * wrapper, and cabecalho is always written before corpo.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ct_msgMovimentacao", propOrder = {
    "cabecalho",
    "corpo"
})
@XmlRootElement(name = "mensagemLORLANEX", namespace = "urn:lorlanex-schema")
public class CtMsgMovimentacao {

    // Both children are marked required, which maps to minOccurs of one in a generated schema. The
    // setters still accept null and nothing here checks it, so completeness rests on the caller or
    // on schema validation.
    @XmlElement(required = true)
    protected CtMsgMovimentacao.Cabecalho cabecalho;
    @XmlElement(required = true)
    protected CtMsgMovimentacao.Corpo corpo;

    public CtMsgMovimentacao.Cabecalho getCabecalho() {
        return cabecalho;
    }

    public void setCabecalho(CtMsgMovimentacao.Cabecalho value) {
        this.cabecalho = value;
    }

    public CtMsgMovimentacao.Corpo getCorpo() {
        return corpo;
    }

    public void setCorpo(CtMsgMovimentacao.Corpo value) {
        this.corpo = value;
    }

    // The empty type name makes this an anonymous type that exists only as the content of the
    // cabecalho element. Its four children are written in the listed order regardless of field
    // declaration order.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "cnpjEmissor",
        "cpfTransmissor",
        "dataInicio",
        "dataFim"
    })
    public static class Cabecalho {

        // Both identifiers are plain strings: no length, digit or format check is applied, and the
        // value is written exactly as set.
        @XmlElement(required = true)
        protected String cnpjEmissor;
        @XmlElement(required = true)
        protected String cpfTransmissor;
        // The period bounds are text, not XMLGregorianCalendar, so no date parsing or
        // normalisation happens. Whatever string is set is copied verbatim into the XML, unlike
        // the calendar-typed dates in record classes such as CtRetorno.
        @XmlElement(required = true)
        protected String dataInicio;
        @XmlElement(required = true)
        protected String dataFim;

        public String getCnpjEmissor() {
            return cnpjEmissor;
        }

        public void setCnpjEmissor(String value) {
            this.cnpjEmissor = value;
        }

        public String getCpfTransmissor() {
            return cpfTransmissor;
        }

        public void setCpfTransmissor(String value) {
            this.cpfTransmissor = value;
        }

        public String getDataInicio() {
            return dataInicio;
        }

        public void setDataInicio(String value) {
            this.dataInicio = value;
        }

        public String getDataFim() {
            return dataFim;
        }

        public void setDataFim(String value) {
            this.dataFim = value;
        }

    }

    // Also an anonymous type. propOrder writes medicamentos before insumos even though Insumos is
    // declared first in the source; only propOrder decides element order.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "medicamentos",
        "insumos"
    })
    public static class Corpo {

        // Both sections are required, so a message with no records in one section should still
        // carry an empty section object rather than null.
        @XmlElement(required = true)
        protected CtMsgMovimentacao.Corpo.Medicamentos medicamentos;
        @XmlElement(required = true)
        protected CtMsgMovimentacao.Corpo.Insumos insumos;

        public CtMsgMovimentacao.Corpo.Medicamentos getMedicamentos() {
            return medicamentos;
        }

        public void setMedicamentos(CtMsgMovimentacao.Corpo.Medicamentos value) {
            this.medicamentos = value;
        }

        public CtMsgMovimentacao.Corpo.Insumos getInsumos() {
            return insumos;
        }

        public void setInsumos(CtMsgMovimentacao.Corpo.Insumos value) {
            this.insumos = value;
        }

        // Holds four repeatable lists. They have no @XmlElement, so each item becomes one element
        // named after its field, and an empty list writes nothing. Two items in entradaInsumos
        // therefore produce two consecutive entradaInsumos elements.
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
            "entradaInsumos",
            "saidaInsumoVendaAoConsumidor",
            "saidaInsumoTransferencia",
            "saidaInsumoPerda"
        })
        public static class Insumos {

            // There are no setters for these lists. JAXB fills the fields directly on unmarshal,
            // and they stay null until then or until their getter runs.
            protected List<CtEntradaInsumo> entradaInsumos;
            protected List<CtSaidaInsumoVenda> saidaInsumoVendaAoConsumidor;
            protected List<CtSaidaInsumoTransferencia> saidaInsumoTransferencia;
            protected List<CtSaidaInsumoPerda> saidaInsumoPerda;

            // Returns the live list, never null, creating an empty one on first call. Adding to or
            // removing from the result changes what will be marshalled, and replacing the contents
            // means clear followed by addAll, since no setter exists.
            public List<CtEntradaInsumo> getEntradaInsumos() {
                if (entradaInsumos == null) {
                    entradaInsumos = new ArrayList<CtEntradaInsumo>();
                }
                return this.entradaInsumos;
            }

            public List<CtSaidaInsumoVenda> getSaidaInsumoVendaAoConsumidor() {
                if (saidaInsumoVendaAoConsumidor == null) {
                    saidaInsumoVendaAoConsumidor = new ArrayList<CtSaidaInsumoVenda>();
                }
                return this.saidaInsumoVendaAoConsumidor;
            }

            public List<CtSaidaInsumoTransferencia> getSaidaInsumoTransferencia() {
                if (saidaInsumoTransferencia == null) {
                    saidaInsumoTransferencia = new ArrayList<CtSaidaInsumoTransferencia>();
                }
                return this.saidaInsumoTransferencia;
            }

            public List<CtSaidaInsumoPerda> getSaidaInsumoPerda() {
                if (saidaInsumoPerda == null) {
                    saidaInsumoPerda = new ArrayList<CtSaidaInsumoPerda>();
                }
                return this.saidaInsumoPerda;
            }

        }

        // Seven repeatable lists, written in propOrder sequence: entries, consumer sales,
        // transfers and losses, then transformation entries followed by their sale and loss exits.
        // Every list is optional in the XML, because an empty list emits no elements.
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
            "entradaMedicamentos",
            "saidaMedicamentoVendaAoConsumidor",
            "saidaMedicamentoTransferencia",
            "saidaMedicamentoPerda",
            "entradaMedicamentoTransformacao",
            "saidaMedicamentoTransformacaoVendaAoConsumidor",
            "saidaMedicamentoTransformacaoPerda"
        })
        public static class Medicamentos {

            protected List<CtEntradaMedicamento> entradaMedicamentos;
            protected List<CtSaidaMedicamentoVendaAoConsumidor> saidaMedicamentoVendaAoConsumidor;
            protected List<CtSaidaMedicamentoTransferencia> saidaMedicamentoTransferencia;
            protected List<CtSaidaMedicamentoPerda> saidaMedicamentoPerda;
            protected List<CtEntradaMedicamentoTransformacao> entradaMedicamentoTransformacao;
            protected List<CtSaidaMedicamentoTransformacaoVendaAoConsumidor> saidaMedicamentoTransformacaoVendaAoConsumidor;
            protected List<CtSaidaMedicamentoTransformacaoPerda> saidaMedicamentoTransformacaoPerda;

            // Uses the same lazy-creation pattern as the Insumos getters. Each getter in this
            // class hands back the live list, so callers populate the section by adding to the
            // results.
            public List<CtEntradaMedicamento> getEntradaMedicamentos() {
                if (entradaMedicamentos == null) {
                    entradaMedicamentos = new ArrayList<CtEntradaMedicamento>();
                }
                return this.entradaMedicamentos;
            }

            public List<CtSaidaMedicamentoVendaAoConsumidor> getSaidaMedicamentoVendaAoConsumidor() {
                if (saidaMedicamentoVendaAoConsumidor == null) {
                    saidaMedicamentoVendaAoConsumidor = new ArrayList<CtSaidaMedicamentoVendaAoConsumidor>();
                }
                return this.saidaMedicamentoVendaAoConsumidor;
            }

            public List<CtSaidaMedicamentoTransferencia> getSaidaMedicamentoTransferencia() {
                if (saidaMedicamentoTransferencia == null) {
                    saidaMedicamentoTransferencia = new ArrayList<CtSaidaMedicamentoTransferencia>();
                }
                return this.saidaMedicamentoTransferencia;
            }

            public List<CtSaidaMedicamentoPerda> getSaidaMedicamentoPerda() {
                if (saidaMedicamentoPerda == null) {
                    saidaMedicamentoPerda = new ArrayList<CtSaidaMedicamentoPerda>();
                }
                return this.saidaMedicamentoPerda;
            }

            public List<CtEntradaMedicamentoTransformacao> getEntradaMedicamentoTransformacao() {
                if (entradaMedicamentoTransformacao == null) {
                    entradaMedicamentoTransformacao = new ArrayList<CtEntradaMedicamentoTransformacao>();
                }
                return this.entradaMedicamentoTransformacao;
            }

            public List<CtSaidaMedicamentoTransformacaoVendaAoConsumidor> getSaidaMedicamentoTransformacaoVendaAoConsumidor() {
                if (saidaMedicamentoTransformacaoVendaAoConsumidor == null) {
                    saidaMedicamentoTransformacaoVendaAoConsumidor = new ArrayList<CtSaidaMedicamentoTransformacaoVendaAoConsumidor>();
                }
                return this.saidaMedicamentoTransformacaoVendaAoConsumidor;
            }

            public List<CtSaidaMedicamentoTransformacaoPerda> getSaidaMedicamentoTransformacaoPerda() {
                if (saidaMedicamentoTransformacaoPerda == null) {
                    saidaMedicamentoTransformacaoPerda = new ArrayList<CtSaidaMedicamentoTransformacaoPerda>();
                }
                return this.saidaMedicamentoTransformacaoPerda;
            }

        }

    }

}
