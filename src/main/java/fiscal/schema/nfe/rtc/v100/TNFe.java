/*
 * Java object model for an XML document, mapped with JAXB annotations so a marshaller can turn a
 * filled TNFe tree into XML and an unmarshaller can turn XML back into the tree. Callers build the
 * tree from the top down. They create each nested static class, fill it through its setters or by
 * adding to the lists its getters return, then pass it to the parent's setter. Fields are bound
 * directly, so setters only store values and check nothing. Each class's propOrder fixes the
 * element order; null fields and empty lists produce no element; every String is written exactly
 * as given.
 */
package fiscal.schema.nfe.rtc.v100;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementRefs;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TNFe", propOrder = {"infNFe"})
public class TNFe {

    // Null until setInfNFe is called. While it is null, marshalling writes an empty TNFe element
    // with no infNFe child, because a null element is skipped rather than written as nil.
    @XmlElement(name = "infNFe")
    protected InfNFe infNFe;

    // Replaces any earlier InfNFe outright. The object is kept by reference, so changes the caller
    // makes to it afterwards still appear when the tree is marshalled.
    public void setInfNFe(InfNFe value) {
        this.infNFe = value;
    }

    // Main body of the document. The propOrder lists fourteen child elements and fixes their
    // output order whatever order the setters were called in. For example, calling setPag before
    // setIde still writes ide first, then the rest in list order, with pag near the end. The two
    // attributes, versao and Id, are not in propOrder because attributes have no element position.
    // Reordering the list changes the output order, so it must match the element order the XML's
    // consumer expects.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"ide", "emit", "dest", "retirada", "entrega", "autXML", "det", "total", "transp", "cobr", "pag", "infIntermed", "infAdic", "infRespTec"})
    public static class InfNFe {

        // ide, emit and dest each hold one nested object, and a null one is simply left out of the
        // output. Nothing at this level checks that any of them was set before marshalling.
        @XmlElement(name = "ide")
        protected Ide ide;
        @XmlElement(name = "emit")
        protected Emit emit;
        @XmlElement(name = "dest")
        protected Dest dest;
        // retirada and entrega share the TLocal type. Only the field an instance is assigned to
        // decides which element name it is written under. One instance assigned to both fields
        // would be written twice, once under each name.
        @XmlElement(name = "retirada")
        protected TLocal retirada;
        @XmlElement(name = "entrega")
        protected TLocal entrega;
        // autXML and det are lists with no setter, so the only way to fill them is through
        // getAutXML and getDet, which create the list on first use. Each list entry becomes one
        // repeated element, written in list order.
        @XmlElement(name = "autXML")
        protected List<AutXML> autXML;
        @XmlElement(name = "det")
        protected List<Det> det;
        @XmlElement(name = "total")
        protected Total total;
        @XmlElement(name = "transp")
        protected Transp transp;
        @XmlElement(name = "cobr")
        protected Cobr cobr;
        @XmlElement(name = "pag")
        protected Pag pag;
        @XmlElement(name = "infIntermed")
        protected InfIntermed infIntermed;
        @XmlElement(name = "infAdic")
        protected InfAdic infAdic;
        @XmlElement(name = "infRespTec")
        protected TInfRespTec infRespTec;
        // Bound as an XML attribute on the infNFe element rather than as a child element. A null
        // value leaves the attribute out entirely.
        @XmlAttribute(name = "versao")
        protected String versao;
        // The field's capitalised name matches the attribute name, but the explicit name in
        // @XmlAttribute is what reaches the XML. Renaming the Java field would not change the
        // attribute; changing the name string would.
        @XmlAttribute(name = "Id")
        protected String Id;

        // Stores the reference as given. One Ide instance assigned to two InfNFe objects would
        // therefore be shared, and a change made through either would show in both outputs.
        public void setIde(Ide value) {
            this.ide = value;
        }

        public void setEmit(Emit value) {
            this.emit = value;
        }

        public void setDest(Dest value) {
            this.dest = value;
        }

        public void setRetirada(TLocal value) {
            this.retirada = value;
        }

        public void setEntrega(TLocal value) {
            this.entrega = value;
        }

        // Creates an empty ArrayList on the first call and returns that same live list afterwards,
        // so callers write getAutXML().add(x) instead of using a setter. Calling it only to read
        // still leaves an empty list in place, which marshals to nothing. Example: two add calls
        // produce two autXML elements, in the order they were added.
        public List<AutXML> getAutXML() {
            if (autXML == null) {
                autXML = new ArrayList<>();
            }
            return autXML;
        }

        // Same lazy pattern as getAutXML. Items are written as det elements in list order, so list
        // position, not the nItem attribute, decides where an item appears. Adding an item with
        // nItem "2" and then one with "1" writes the "2" item first. Keeping nItem in step with
        // list position is up to the caller.
        public List<Det> getDet() {
            if (det == null) {
                det = new ArrayList<>();
            }
            return det;
        }

        public void setTotal(Total value) {
            this.total = value;
        }

        public void setTransp(Transp value) {
            this.transp = value;
        }

        public void setCobr(Cobr value) {
            this.cobr = value;
        }

        public void setPag(Pag value) {
            this.pag = value;
        }

        public void setInfIntermed(InfIntermed value) {
            this.infIntermed = value;
        }

        public void setInfAdic(InfAdic value) {
            this.infAdic = value;
        }

        public void setInfRespTec(TInfRespTec value) {
            this.infRespTec = value;
        }

        public void setVersao(String value) {
            this.versao = value;
        }

        public void setId(String value) {
            this.Id = value;
        }

        // Twenty-three single-value String fields followed by the repeating NFref list, all
        // written in propOrder order. Every value is a String, so any numeric padding, date or
        // code formatting must be applied before the setter is called. JAXB writes the text
        // unchanged.
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {"cUF", "cNF", "natOp", "mod", "serie", "nNF", "dhEmi", "dhSaiEnt", "tpNF", "idDest", "cMunFG", "tpImp", "tpEmis", "cDV", "tpAmb", "finNFe", "indFinal", "indPres", "indIntermed", "procEmi", "verProc", "dhCont", "xJust", "NFref"})
        public static class Ide {

            // No getters exist for these fields in this class, so after a setter runs the value is
            // read only by JAXB during marshalling. Code that needs a value again must keep its
            // own copy or read the produced XML.
            @XmlElement(name = "cUF")
            protected String cUF;
            @XmlElement(name = "cNF")
            protected String cNF;
            @XmlElement(name = "natOp")
            protected String natOp;
            @XmlElement(name = "mod")
            protected String mod;
            @XmlElement(name = "serie")
            protected String serie;
            @XmlElement(name = "nNF")
            protected String nNF;
            @XmlElement(name = "dhEmi")
            protected String dhEmi;
            @XmlElement(name = "dhSaiEnt")
            protected String dhSaiEnt;
            @XmlElement(name = "tpNF")
            protected String tpNF;
            @XmlElement(name = "idDest")
            protected String idDest;
            @XmlElement(name = "cMunFG")
            protected String cMunFG;
            @XmlElement(name = "tpImp")
            protected String tpImp;
            @XmlElement(name = "tpEmis")
            protected String tpEmis;
            // cDV is stored exactly as passed. No field in this class is computed from the others,
            // so whatever value it must hold has to be produced by the caller.
            @XmlElement(name = "cDV")
            protected String cDV;
            @XmlElement(name = "tpAmb")
            protected String tpAmb;
            @XmlElement(name = "finNFe")
            protected String finNFe;
            @XmlElement(name = "indFinal")
            protected String indFinal;
            @XmlElement(name = "indPres")
            protected String indPres;
            @XmlElement(name = "indIntermed")
            protected String indIntermed;
            @XmlElement(name = "procEmi")
            protected String procEmi;
            @XmlElement(name = "verProc")
            protected String verProc;
            @XmlElement(name = "dhCont")
            protected String dhCont;
            @XmlElement(name = "xJust")
            protected String xJust;
            // The field shares its name with its element type. Java separates type names from
            // variable names by context, so the declaration resolves NFref as the type and the
            // expressions in getNFref resolve it as the field. It stays null until getNFref is
            // first called.
            @XmlElement(name = "NFref")
            protected List<NFref> NFref;

            public void setCUF(String value) {
                this.cUF = value;
            }

            public void setCNF(String value) {
                this.cNF = value;
            }

            public void setNatOp(String value) {
                this.natOp = value;
            }

            public void setMod(String value) {
                this.mod = value;
            }

            public void setSerie(String value) {
                this.serie = value;
            }

            public void setNNF(String value) {
                this.nNF = value;
            }

            public void setDhEmi(String value) {
                this.dhEmi = value;
            }

            public void setDhSaiEnt(String value) {
                this.dhSaiEnt = value;
            }

            public void setTpNF(String value) {
                this.tpNF = value;
            }

            public void setIdDest(String value) {
                this.idDest = value;
            }

            public void setCMunFG(String value) {
                this.cMunFG = value;
            }

            public void setTpImp(String value) {
                this.tpImp = value;
            }

            public void setTpEmis(String value) {
                this.tpEmis = value;
            }

            public void setCDV(String value) {
                this.cDV = value;
            }

            public void setTpAmb(String value) {
                this.tpAmb = value;
            }

            public void setFinNFe(String value) {
                this.finNFe = value;
            }

            public void setIndFinal(String value) {
                this.indFinal = value;
            }

            public void setIndPres(String value) {
                this.indPres = value;
            }

            public void setIndIntermed(String value) {
                this.indIntermed = value;
            }

            public void setProcEmi(String value) {
                this.procEmi = value;
            }

            public void setVerProc(String value) {
                this.verProc = value;
            }

            public void setDhCont(String value) {
                this.dhCont = value;
            }

            public void setXJust(String value) {
                this.xJust = value;
            }

            // Lazy accessor like the others. Each added NFref becomes one NFref element after
            // xJust, which is the last position in Ide's propOrder. An empty or never-touched list
            // writes nothing.
            public List<NFref> getNFref() {
                if (NFref == null) {
                    NFref = new ArrayList<>();
                }
                return NFref;
            }

            // One referenced entry, carrying only refNFe. Because it has a single field, an NFref
            // whose refNFe was never set still marshals as an empty NFref element once it is in
            // the list.
            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlType(name = "", propOrder = {"refNFe"})
            public static class NFref {

                @XmlElement(name = "refNFe")
                protected String refNFe;

                public void setRefNFe(String value) {
                    this.refNFe = value;
                }
            }
        }

        // CNPJ and CPF are separate fields, and JAXB writes every non-null one. Which of them
        // appears therefore depends only on which setter the caller used, and setting both writes
        // both, CNPJ first. The capitalised fields (CNPJ, CPF, IE, IEST, IM, CNAE, CRT) keep their
        // exact element spelling through their @XmlElement names, not their field names.
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {"CNPJ", "CPF", "xNome", "xFant", "enderEmit", "IE", "IEST", "IM", "CNAE", "CRT"})
        public static class Emit {

            @XmlElement(name = "CNPJ")
            protected String CNPJ;
            @XmlElement(name = "CPF")
            protected String CPF;
            @XmlElement(name = "xNome")
            protected String xNome;
            @XmlElement(name = "xFant")
            protected String xFant;
            // The only non-String child of Emit. Its inner elements come from TEnderEmi's own
            // annotations, and the block sits between xFant and IE in the output.
            @XmlElement(name = "enderEmit")
            protected TEnderEmi enderEmit;
            @XmlElement(name = "IE")
            protected String IE;
            @XmlElement(name = "IEST")
            protected String IEST;
            @XmlElement(name = "IM")
            protected String IM;
            @XmlElement(name = "CNAE")
            protected String CNAE;
            @XmlElement(name = "CRT")
            protected String CRT;

            public void setCNPJ(String value) {
                this.CNPJ = value;
            }

            public void setCPF(String value) {
                this.CPF = value;
            }

            public void setXNome(String value) {
                this.xNome = value;
            }

            public void setXFant(String value) {
                this.xFant = value;
            }

            public void setEnderEmit(TEnderEmi value) {
                this.enderEmit = value;
            }

            public void setIE(String value) {
                this.IE = value;
            }

            public void setIEST(String value) {
                this.IEST = value;
            }

            public void setIM(String value) {
                this.IM = value;
            }

            public void setCNAE(String value) {
                this.CNAE = value;
            }

            public void setCRT(String value) {
                this.CRT = value;
            }
        }

        // Same CNPJ and CPF arrangement as Emit, plus idEstrangeiro. All three are independent
        // nullable fields, so each one that is set gets written, in the order CNPJ, CPF,
        // idEstrangeiro. The address uses TEndereco where Emit uses TEnderEmi, so the two are
        // distinct Java types, and changing one type's fields leaves the other address block
        // untouched.
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {"CNPJ", "CPF", "idEstrangeiro", "xNome", "enderDest", "indIEDest", "IE", "ISUF", "IM", "email"})
        public static class Dest {

            @XmlElement(name = "CNPJ")
            protected String CNPJ;
            @XmlElement(name = "CPF")
            protected String CPF;
            @XmlElement(name = "idEstrangeiro")
            protected String idEstrangeiro;
            @XmlElement(name = "xNome")
            protected String xNome;
            @XmlElement(name = "enderDest")
            protected TEndereco enderDest;
            @XmlElement(name = "indIEDest")
            protected String indIEDest;
            @XmlElement(name = "IE")
            protected String IE;
            @XmlElement(name = "ISUF")
            protected String ISUF;
            @XmlElement(name = "IM")
            protected String IM;
            @XmlElement(name = "email")
            protected String email;

            public void setCNPJ(String value) {
                this.CNPJ = value;
            }

            public void setCPF(String value) {
                this.CPF = value;
            }

            public void setIdEstrangeiro(String value) {
                this.idEstrangeiro = value;
            }

            public void setXNome(String value) {
                this.xNome = value;
            }

            public void setEnderDest(TEndereco value) {
                this.enderDest = value;
            }

            public void setIndIEDest(String value) {
                this.indIEDest = value;
            }

            public void setIE(String value) {
                this.IE = value;
            }

            public void setISUF(String value) {
                this.ISUF = value;
            }

            public void setIM(String value) {
                this.IM = value;
            }

            public void setEmail(String value) {
                this.email = value;
            }
        }

        // One entry of the autXML list, holding CNPJ and CPF. Unlike most classes here it has
        // getters as well as setters, so entries can be read back after they are added. The list
        // itself accepts duplicate entries and writes each one.
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {"CNPJ", "CPF"})
        public static class AutXML {

            @XmlElement(name = "CNPJ")
            protected String CNPJ;
            @XmlElement(name = "CPF")
            protected String CPF;

            public String getCNPJ() {
                return CNPJ;
            }

            public void setCNPJ(String value) {
                this.CNPJ = value;
            }

            public String getCPF() {
                return CPF;
            }

            public void setCPF(String value) {
                this.CPF = value;
            }
        }

        // One repeated item. Its two child elements, prod then imposto, are always written in that
        // order, and nItem is an XML attribute on the det element itself. Example: setNItem("3")
        // with both children set marshals as a det element with nItem="3" containing prod followed
        // by imposto.
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {"prod", "imposto"})
        public static class Det {

            @XmlElement(name = "prod")
            protected Prod prod;
            @XmlElement(name = "imposto")
            protected Imposto imposto;
            // Held as a String, so the attribute text is exactly what was passed. No numbering and
            // no uniqueness across the det list is produced or checked here.
            @XmlAttribute(name = "nItem")
            protected String nItem;

            public void setProd(Prod value) {
                this.prod = value;
            }

            public void setImposto(Imposto value) {
                this.imposto = value;
            }

            public void setNItem(String value) {
                this.nItem = value;
            }

            // Twenty String fields plus the optional comb group, written in propOrder order. No
            // field is derived from another. For example, vProd is stored exactly as set and is
            // not computed from qCom or vUnCom here. Any relation between the values is neither
            // applied nor checked by this class.
            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlType(name = "", propOrder = {"cProd", "cEAN", "xProd", "NCM", "CEST", "cBenef", "CFOP", "uCom", "qCom", "vUnCom", "vProd", "cEANTrib", "uTrib", "qTrib", "vUnTrib", "vFrete", "vSeg", "vDesc", "vOutro", "indTot", "comb"})
            public static class Prod {

                @XmlElement(name = "cProd")
                protected String cProd;
                // cEAN and cEANTrib are separate fields, so setting one does not fill the other.
                // Each is written at its own place in propOrder, with cEANTrib coming after vProd.
                @XmlElement(name = "cEAN")
                protected String cEAN;
                @XmlElement(name = "xProd")
                protected String xProd;
                @XmlElement(name = "NCM")
                protected String NCM;
                @XmlElement(name = "CEST")
                protected String CEST;
                @XmlElement(name = "cBenef")
                protected String cBenef;
                @XmlElement(name = "CFOP")
                protected String CFOP;
                @XmlElement(name = "uCom")
                protected String uCom;
                @XmlElement(name = "qCom")
                protected String qCom;
                @XmlElement(name = "vUnCom")
                protected String vUnCom;
                @XmlElement(name = "vProd")
                protected String vProd;
                @XmlElement(name = "cEANTrib")
                protected String cEANTrib;
                @XmlElement(name = "uTrib")
                protected String uTrib;
                @XmlElement(name = "qTrib")
                protected String qTrib;
                @XmlElement(name = "vUnTrib")
                protected String vUnTrib;
                @XmlElement(name = "vFrete")
                protected String vFrete;
                @XmlElement(name = "vSeg")
                protected String vSeg;
                @XmlElement(name = "vDesc")
                protected String vDesc;
                @XmlElement(name = "vOutro")
                protected String vOutro;
                @XmlElement(name = "indTot")
                protected String indTot;
                // Optional nested group written after indTot, the last element of Prod. A null
                // value omits it.
                @XmlElement(name = "comb")
                protected Comb comb;

                public void setCProd(String value) {
                    this.cProd = value;
                }

                // The only getter in Prod. It returns whatever was last passed to setCEAN, or null
                // if setCEAN was never called.
                public String getCEAN() {
                    return cEAN;
                }

                public void setCEAN(String value) {
                    this.cEAN = value;
                }

                public void setXProd(String value) {
                    this.xProd = value;
                }

                public void setNCM(String value) {
                    this.NCM = value;
                }

                public void setCEST(String value) {
                    this.CEST = value;
                }

                public void setCBenef(String value) {
                    this.cBenef = value;
                }

                public void setCFOP(String value) {
                    this.CFOP = value;
                }

                public void setUCom(String value) {
                    this.uCom = value;
                }

                public void setQCom(String value) {
                    this.qCom = value;
                }

                public void setVUnCom(String value) {
                    this.vUnCom = value;
                }

                public void setVProd(String value) {
                    this.vProd = value;
                }

                public void setCEANTrib(String value) {
                    this.cEANTrib = value;
                }

                public void setUTrib(String value) {
                    this.uTrib = value;
                }

                public void setQTrib(String value) {
                    this.qTrib = value;
                }

                public void setVUnTrib(String value) {
                    this.vUnTrib = value;
                }

                public void setVFrete(String value) {
                    this.vFrete = value;
                }

                public void setVSeg(String value) {
                    this.vSeg = value;
                }

                public void setVDesc(String value) {
                    this.vDesc = value;
                }

                public void setVOutro(String value) {
                    this.vOutro = value;
                }

                public void setIndTot(String value) {
                    this.indTot = value;
                }

                public void setComb(Comb value) {
                    this.comb = value;
                }

                // Nested group with two String fields and a TUf field. An empty Comb object still
                // marshals as an empty comb element, so the field should stay null rather than
                // hold an unfilled Comb when the group is not wanted.
                @XmlAccessorType(XmlAccessType.FIELD)
                @XmlType(name = "", propOrder = {"cProdANP", "descANP", "UFCons"})
                public static class Comb {

                    @XmlElement(name = "cProdANP")
                    protected String cProdANP;
                    @XmlElement(name = "descANP")
                    protected String descANP;
                    // Typed as TUf rather than String, so the value written comes from that type's
                    // own JAXB mapping, not from text the caller supplies.
                    @XmlElement(name = "UFCons")
                    protected TUf UFCons;

                    public void setCProdANP(String value) {
                        this.cProdANP = value;
                    }

                    public void setDescANP(String value) {
                        this.descANP = value;
                    }

                    public void setUFCons(TUf value) {
                        this.UFCons = value;
                    }
                }
            }

            // Instead of one field per group, this class keeps a single mixed list of JAXBElement
            // values. The XML order of the groups is therefore the list order and is not fixed by
            // propOrder, whose only entry is content.
            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlType(name = "", propOrder = {"content"})
            public static class Imposto {

                // Declares the six element names the list may carry, all in the same namespace.
                // Each entry's JAXBElement name selects which element it is written as, and its
                // value is marshalled by its own class's mapping. With required set to false, any
                // of them may be absent. Example: a list holding an ICMS entry and then a PIS
                // entry writes ICMS before PIS; reversing the list reverses the output.
                @XmlElementRefs({
                    @XmlElementRef(name = "ICMS", namespace = "http://www.portalfiscal.inf.br/nfe", type = JAXBElement.class, required = false),
                    @XmlElementRef(name = "IPI", namespace = "http://www.portalfiscal.inf.br/nfe", type = JAXBElement.class, required = false),
                    @XmlElementRef(name = "PIS", namespace = "http://www.portalfiscal.inf.br/nfe", type = JAXBElement.class, required = false),
                    @XmlElementRef(name = "COFINS", namespace = "http://www.portalfiscal.inf.br/nfe", type = JAXBElement.class, required = false),
                    @XmlElementRef(name = "IS", namespace = "http://www.portalfiscal.inf.br/nfe", type = JAXBElement.class, required = false),
                    @XmlElementRef(name = "IBSCBS", namespace = "http://www.portalfiscal.inf.br/nfe", type = JAXBElement.class, required = false)
                })
                protected List<JAXBElement<?>> content;

                /** Grupos de tributos do item, na ordem do leiaute; cada um e criado pelo ObjectFactory. */
                public List<JAXBElement<?>> getContent() {
                    // Created on first access like the other lazy lists. The returned list is the
                    // live field, so adding, removing or reordering entries all change what is
                    // marshalled.
                    if (content == null) {
                        content = new ArrayList<>();
                    }
                    return content;
                }

                // Fifteen variant slots. JAXB writes every non-null slot in propOrder order, so
                // the variant that appears is whichever setter was called. The class does not stop
                // more than one slot from being set, and each one set is written. Calling the same
                // setter again replaces the earlier object. The ICMSxx variants carry a CST field
                // and the ICMSSNxxx variants a CSOSN field.
                @XmlAccessorType(XmlAccessType.FIELD)
                @XmlType(name = "", propOrder = {"ICMS00", "ICMS10", "ICMS20", "ICMS30", "ICMS40", "ICMS51", "ICMS60", "ICMS70", "ICMS90", "ICMSSN101", "ICMSSN102", "ICMSSN201", "ICMSSN202", "ICMSSN500", "ICMSSN900"})
                public static class ICMS {

                    // Each field shares its name with its own nested class, as NFref does. Java
                    // resolves the type in declarations and the field in expressions.
                    @XmlElement(name = "ICMS00")
                    protected ICMS00 ICMS00;
                    @XmlElement(name = "ICMS10")
                    protected ICMS10 ICMS10;
                    @XmlElement(name = "ICMS20")
                    protected ICMS20 ICMS20;
                    @XmlElement(name = "ICMS30")
                    protected ICMS30 ICMS30;
                    @XmlElement(name = "ICMS40")
                    protected ICMS40 ICMS40;
                    @XmlElement(name = "ICMS51")
                    protected ICMS51 ICMS51;
                    @XmlElement(name = "ICMS60")
                    protected ICMS60 ICMS60;
                    @XmlElement(name = "ICMS70")
                    protected ICMS70 ICMS70;
                    @XmlElement(name = "ICMS90")
                    protected ICMS90 ICMS90;
                    @XmlElement(name = "ICMSSN101")
                    protected ICMSSN101 ICMSSN101;
                    @XmlElement(name = "ICMSSN102")
                    protected ICMSSN102 ICMSSN102;
                    @XmlElement(name = "ICMSSN201")
                    protected ICMSSN201 ICMSSN201;
                    @XmlElement(name = "ICMSSN202")
                    protected ICMSSN202 ICMSSN202;
                    @XmlElement(name = "ICMSSN500")
                    protected ICMSSN500 ICMSSN500;
                    @XmlElement(name = "ICMSSN900")
                    protected ICMSSN900 ICMSSN900;

                    // Plain replacing setter, and passing null removes the ICMS00 element from the
                    // output. The fourteen setters that follow behave the same way for their own
                    // slots, and setting one slot never clears another.
                    public void setICMS00(ICMS00 value) {
                        this.ICMS00 = value;
                    }

                    public void setICMS10(ICMS10 value) {
                        this.ICMS10 = value;
                    }

                    public void setICMS20(ICMS20 value) {
                        this.ICMS20 = value;
                    }

                    public void setICMS30(ICMS30 value) {
                        this.ICMS30 = value;
                    }

                    public void setICMS40(ICMS40 value) {
                        this.ICMS40 = value;
                    }

                    public void setICMS51(ICMS51 value) {
                        this.ICMS51 = value;
                    }

                    public void setICMS60(ICMS60 value) {
                        this.ICMS60 = value;
                    }

                    public void setICMS70(ICMS70 value) {
                        this.ICMS70 = value;
                    }

                    public void setICMS90(ICMS90 value) {
                        this.ICMS90 = value;
                    }

                    public void setICMSSN101(ICMSSN101 value) {
                        this.ICMSSN101 = value;
                    }

                    public void setICMSSN102(ICMSSN102 value) {
                        this.ICMSSN102 = value;
                    }

                    public void setICMSSN201(ICMSSN201 value) {
                        this.ICMSSN201 = value;
                    }

                    public void setICMSSN202(ICMSSN202 value) {
                        this.ICMSSN202 = value;
                    }

                    public void setICMSSN500(ICMSSN500 value) {
                        this.ICMSSN500 = value;
                    }

                    public void setICMSSN900(ICMSSN900 value) {
                        this.ICMSSN900 = value;
                    }

                    // Six String fields, from orig through vICMS, all written as given. No
                    // arithmetic happens here: vICMS is stored exactly as passed and is not
                    // computed from vBC and pICMS.
                    @XmlAccessorType(XmlAccessType.FIELD)
                    @XmlType(name = "", propOrder = {"orig", "CST", "modBC", "vBC", "pICMS", "vICMS"})
                    public static class ICMS00 {

                        @XmlElement(name = "orig")
                        protected String orig;
                        @XmlElement(name = "CST")
                        protected String CST;
                        @XmlElement(name = "modBC")
                        protected String modBC;
                        @XmlElement(name = "vBC")
                        protected String vBC;
                        @XmlElement(name = "pICMS")
                        protected String pICMS;
                        @XmlElement(name = "vICMS")
                        protected String vICMS;

                        public void setOrig(String value) {
                            this.orig = value;
                        }

                        public void setCST(String value) {
                            this.CST = value;
                        }

                        public void setModBC(String value) {
                            this.modBC = value;
                        }

                        public void setVBC(String value) {
                            this.vBC = value;
                        }

                        public void setPICMS(String value) {
                            this.pICMS = value;
                        }

                        public void setVICMS(String value) {
                            this.vICMS = value;
                        }
                    }

                    // Takes the ICMS00 field list and adds six more, modBCST through vICMSST,
                    // written after vICMS. The first six fields match ICMS00 by name, but the two
                    // classes are unrelated Java types, so a value cannot be moved across by
                    // casting and each field must be copied by hand.
                    @XmlAccessorType(XmlAccessType.FIELD)
                    @XmlType(name = "", propOrder = {"orig", "CST", "modBC", "vBC", "pICMS", "vICMS", "modBCST", "pMVAST", "pRedBCST", "vBCST", "pICMSST", "vICMSST"})
                    public static class ICMS10 {

                        @XmlElement(name = "orig")
                        protected String orig;
                        @XmlElement(name = "CST")
                        protected String CST;
                        @XmlElement(name = "modBC")
                        protected String modBC;
                        @XmlElement(name = "vBC")
                        protected String vBC;
                        @XmlElement(name = "pICMS")
                        protected String pICMS;
                        @XmlElement(name = "vICMS")
                        protected String vICMS;
                        @XmlElement(name = "modBCST")
                        protected String modBCST;
                        @XmlElement(name = "pMVAST")
                        protected String pMVAST;
                        @XmlElement(name = "pRedBCST")
                        protected String pRedBCST;
                        @XmlElement(name = "vBCST")
                        protected String vBCST;
                        @XmlElement(name = "pICMSST")
                        protected String pICMSST;
                        @XmlElement(name = "vICMSST")
                        protected String vICMSST;

                        public void setOrig(String value) {
                            this.orig = value;
                        }

                        public void setCST(String value) {
                            this.CST = value;
                        }

                        public void setModBC(String value) {
                            this.modBC = value;
                        }

                        public void setVBC(String value) {
                            this.vBC = value;
                        }

                        public void setPICMS(String value) {
                            this.pICMS = value;
                        }

                        public void setVICMS(String value) {
                            this.vICMS = value;
                        }

                        public void setModBCST(String value) {
                            this.modBCST = value;
                        }

                        public void setPMVAST(String value) {
                            this.pMVAST = value;
                        }

                        public void setPRedBCST(String value) {
                            this.pRedBCST = value;
                        }

                        public void setVBCST(String value) {
                            this.vBCST = value;
                        }

                        public void setPICMSST(String value) {
                            this.pICMSST = value;
                        }

                        public void setVICMSST(String value) {
                            this.vICMSST = value;
                        }
                    }

                    // Same fields as ICMS00 plus pRedBC, which propOrder places between modBC and
                    // vBC. ICMS90 and ICMSSN900 put pRedBC after vBC instead, so each class's
                    // order list has to stay as it is rather than be shared.
                    @XmlAccessorType(XmlAccessType.FIELD)
                    @XmlType(name = "", propOrder = {"orig", "CST", "modBC", "pRedBC", "vBC", "pICMS", "vICMS"})
                    public static class ICMS20 {

                        @XmlElement(name = "orig")
                        protected String orig;
                        @XmlElement(name = "CST")
                        protected String CST;
                        @XmlElement(name = "modBC")
                        protected String modBC;
                        @XmlElement(name = "pRedBC")
                        protected String pRedBC;
                        @XmlElement(name = "vBC")
                        protected String vBC;
                        @XmlElement(name = "pICMS")
                        protected String pICMS;
                        @XmlElement(name = "vICMS")
                        protected String vICMS;

                        public void setOrig(String value) {
                            this.orig = value;
                        }

                        public void setCST(String value) {
                            this.CST = value;
                        }

                        public void setModBC(String value) {
                            this.modBC = value;
                        }

                        public void setPRedBC(String value) {
                            this.pRedBC = value;
                        }

                        public void setVBC(String value) {
                            this.vBC = value;
                        }

                        public void setPICMS(String value) {
                            this.pICMS = value;
                        }

                        public void setVICMS(String value) {
                            this.vICMS = value;
                        }
                    }

                    // Holds only orig, CST and the six ST-suffixed fields that ICMS10 also has,
                    // modBCST through vICMSST. It has no modBC, vBC, pICMS or vICMS, so those
                    // elements can never appear inside ICMS30.
                    @XmlAccessorType(XmlAccessType.FIELD)
                    @XmlType(name = "", propOrder = {"orig", "CST", "modBCST", "pMVAST", "pRedBCST", "vBCST", "pICMSST", "vICMSST"})
                    public static class ICMS30 {

                        @XmlElement(name = "orig")
                        protected String orig;
                        @XmlElement(name = "CST")
                        protected String CST;
                        @XmlElement(name = "modBCST")
                        protected String modBCST;
                        @XmlElement(name = "pMVAST")
                        protected String pMVAST;
                        @XmlElement(name = "pRedBCST")
                        protected String pRedBCST;
                        @XmlElement(name = "vBCST")
                        protected String vBCST;
                        @XmlElement(name = "pICMSST")
                        protected String pICMSST;
                        @XmlElement(name = "vICMSST")
                        protected String vICMSST;

                        public void setOrig(String value) {
                            this.orig = value;
                        }

                        public void setCST(String value) {
                            this.CST = value;
                        }

                        public void setModBCST(String value) {
                            this.modBCST = value;
                        }

                        public void setPMVAST(String value) {
                            this.pMVAST = value;
                        }

                        public void setPRedBCST(String value) {
                            this.pRedBCST = value;
                        }

                        public void setVBCST(String value) {
                            this.vBCST = value;
                        }

                        public void setPICMSST(String value) {
                            this.pICMSST = value;
                        }

                        public void setVICMSST(String value) {
                            this.vICMSST = value;
                        }
                    }

                    // ICMS40, ICMS51 and ICMS60 each hold only orig and CST, in that order, and
                    // have identical shape. Their field types differ, so each class fits only its
                    // own slot of ICMS, and that slot decides the element name it is written
                    // under.
                    @XmlAccessorType(XmlAccessType.FIELD)
                    @XmlType(name = "", propOrder = {"orig", "CST"})
                    public static class ICMS40 {

                        @XmlElement(name = "orig")
                        protected String orig;
                        @XmlElement(name = "CST")
                        protected String CST;

                        public void setOrig(String value) {
                            this.orig = value;
                        }

                        public void setCST(String value) {
                            this.CST = value;
                        }
                    }

                    @XmlAccessorType(XmlAccessType.FIELD)
                    @XmlType(name = "", propOrder = {"orig", "CST"})
                    public static class ICMS51 {

                        @XmlElement(name = "orig")
                        protected String orig;
                        @XmlElement(name = "CST")
                        protected String CST;

                        public void setOrig(String value) {
                            this.orig = value;
                        }

                        public void setCST(String value) {
                            this.CST = value;
                        }
                    }

                    @XmlAccessorType(XmlAccessType.FIELD)
                    @XmlType(name = "", propOrder = {"orig", "CST"})
                    public static class ICMS60 {

                        @XmlElement(name = "orig")
                        protected String orig;
                        @XmlElement(name = "CST")
                        protected String CST;

                        public void setOrig(String value) {
                            this.orig = value;
                        }

                        public void setCST(String value) {
                            this.CST = value;
                        }
                    }

                    // Combines ICMS20's fields with the six ST-suffixed fields of ICMS10, thirteen
                    // in all. pRedBC sits before vBC here, as in ICMS20.
                    @XmlAccessorType(XmlAccessType.FIELD)
                    @XmlType(name = "", propOrder = {"orig", "CST", "modBC", "pRedBC", "vBC", "pICMS", "vICMS", "modBCST", "pMVAST", "pRedBCST", "vBCST", "pICMSST", "vICMSST"})
                    public static class ICMS70 {

                        @XmlElement(name = "orig")
                        protected String orig;
                        @XmlElement(name = "CST")
                        protected String CST;
                        @XmlElement(name = "modBC")
                        protected String modBC;
                        @XmlElement(name = "pRedBC")
                        protected String pRedBC;
                        @XmlElement(name = "vBC")
                        protected String vBC;
                        @XmlElement(name = "pICMS")
                        protected String pICMS;
                        @XmlElement(name = "vICMS")
                        protected String vICMS;
                        @XmlElement(name = "modBCST")
                        protected String modBCST;
                        @XmlElement(name = "pMVAST")
                        protected String pMVAST;
                        @XmlElement(name = "pRedBCST")
                        protected String pRedBCST;
                        @XmlElement(name = "vBCST")
                        protected String vBCST;
                        @XmlElement(name = "pICMSST")
                        protected String pICMSST;
                        @XmlElement(name = "vICMSST")
                        protected String vICMSST;

                        public void setOrig(String value) {
                            this.orig = value;
                        }

                        public void setCST(String value) {
                            this.CST = value;
                        }

                        public void setModBC(String value) {
                            this.modBC = value;
                        }

                        public void setPRedBC(String value) {
                            this.pRedBC = value;
                        }

                        public void setVBC(String value) {
                            this.vBC = value;
                        }

                        public void setPICMS(String value) {
                            this.pICMS = value;
                        }

                        public void setVICMS(String value) {
                            this.vICMS = value;
                        }

                        public void setModBCST(String value) {
                            this.modBCST = value;
                        }

                        public void setPMVAST(String value) {
                            this.pMVAST = value;
                        }

                        public void setPRedBCST(String value) {
                            this.pRedBCST = value;
                        }

                        public void setVBCST(String value) {
                            this.vBCST = value;
                        }

                        public void setPICMSST(String value) {
                            this.pICMSST = value;
                        }

                        public void setVICMSST(String value) {
                            this.vICMSST = value;
                        }
                    }

                    // Same thirteen field names as ICMS70, but propOrder puts vBC before pRedBC.
                    // Example: with modBC, vBC and pRedBC all set, ICMS70 writes modBC, pRedBC,
                    // vBC while ICMS90 writes modBC, vBC, pRedBC. Copying values between the two
                    // classes keeps the correct order automatically, because order comes from the
                    // annotation and not from the order of setter calls.
                    @XmlAccessorType(XmlAccessType.FIELD)
                    @XmlType(name = "", propOrder = {"orig", "CST", "modBC", "vBC", "pRedBC", "pICMS", "vICMS", "modBCST", "pMVAST", "pRedBCST", "vBCST", "pICMSST", "vICMSST"})
                    public static class ICMS90 {

                        @XmlElement(name = "orig")
                        protected String orig;
                        @XmlElement(name = "CST")
                        protected String CST;
                        @XmlElement(name = "modBC")
                        protected String modBC;
                        @XmlElement(name = "vBC")
                        protected String vBC;
                        @XmlElement(name = "pRedBC")
                        protected String pRedBC;
                        @XmlElement(name = "pICMS")
                        protected String pICMS;
                        @XmlElement(name = "vICMS")
                        protected String vICMS;
                        @XmlElement(name = "modBCST")
                        protected String modBCST;
                        @XmlElement(name = "pMVAST")
                        protected String pMVAST;
                        @XmlElement(name = "pRedBCST")
                        protected String pRedBCST;
                        @XmlElement(name = "vBCST")
                        protected String vBCST;
                        @XmlElement(name = "pICMSST")
                        protected String pICMSST;
                        @XmlElement(name = "vICMSST")
                        protected String vICMSST;

                        public void setOrig(String value) {
                            this.orig = value;
                        }

                        public void setCST(String value) {
                            this.CST = value;
                        }

                        public void setModBC(String value) {
                            this.modBC = value;
                        }

                        public void setVBC(String value) {
                            this.vBC = value;
                        }

                        public void setPRedBC(String value) {
                            this.pRedBC = value;
                        }

                        public void setPICMS(String value) {
                            this.pICMS = value;
                        }

                        public void setVICMS(String value) {
                            this.vICMS = value;
                        }

                        public void setModBCST(String value) {
                            this.modBCST = value;
                        }

                        public void setPMVAST(String value) {
                            this.pMVAST = value;
                        }

                        public void setPRedBCST(String value) {
                            this.pRedBCST = value;
                        }

                        public void setVBCST(String value) {
                            this.vBCST = value;
                        }

                        public void setPICMSST(String value) {
                            this.pICMSST = value;
                        }

                        public void setVICMSST(String value) {
                            this.vICMSST = value;
                        }
                    }

                    // First of the CSOSN variants, with orig, CSOSN, pCredSN and vCredICMSSN. As
                    // elsewhere, vCredICMSSN is stored as passed and is not derived from pCredSN.
                    @XmlAccessorType(XmlAccessType.FIELD)
                    @XmlType(name = "", propOrder = {"orig", "CSOSN", "pCredSN", "vCredICMSSN"})
                    public static class ICMSSN101 {

                        @XmlElement(name = "orig")
                        protected String orig;
                        @XmlElement(name = "CSOSN")
                        protected String CSOSN;
                        @XmlElement(name = "pCredSN")
                        protected String pCredSN;
                        @XmlElement(name = "vCredICMSSN")
                        protected String vCredICMSSN;

                        public void setOrig(String value) {
                            this.orig = value;
                        }

                        public void setCSOSN(String value) {
                            this.CSOSN = value;
                        }

                        public void setPCredSN(String value) {
                            this.pCredSN = value;
                        }

                        public void setVCredICMSSN(String value) {
                            this.vCredICMSSN = value;
                        }
                    }

                    // Two-field variant, orig then CSOSN. ICMSSN500 has the same shape and differs
                    // only in the slot of ICMS it fills.
                    @XmlAccessorType(XmlAccessType.FIELD)
                    @XmlType(name = "", propOrder = {"orig", "CSOSN"})
                    public static class ICMSSN102 {

                        @XmlElement(name = "orig")
                        protected String orig;
                        @XmlElement(name = "CSOSN")
                        protected String CSOSN;

                        public void setOrig(String value) {
                            this.orig = value;
                        }

                        public void setCSOSN(String value) {
                            this.CSOSN = value;
                        }
                    }

                    // Ten fields: orig and CSOSN, then the six ST-suffixed fields shared with
                    // ICMSSN202, then the pCredSN and vCredICMSSN pair last. In ICMSSN101 that
                    // pair follows CSOSN directly, so the same two elements sit at different
                    // positions in the two variants.
                    @XmlAccessorType(XmlAccessType.FIELD)
                    @XmlType(name = "", propOrder = {"orig", "CSOSN", "modBCST", "pMVAST", "pRedBCST", "vBCST", "pICMSST", "vICMSST", "pCredSN", "vCredICMSSN"})
                    public static class ICMSSN201 {

                        @XmlElement(name = "orig")
                        protected String orig;
                        @XmlElement(name = "CSOSN")
                        protected String CSOSN;
                        @XmlElement(name = "modBCST")
                        protected String modBCST;
                        @XmlElement(name = "pMVAST")
                        protected String pMVAST;
                        @XmlElement(name = "pRedBCST")
                        protected String pRedBCST;
                        @XmlElement(name = "vBCST")
                        protected String vBCST;
                        @XmlElement(name = "pICMSST")
                        protected String pICMSST;
                        @XmlElement(name = "vICMSST")
                        protected String vICMSST;
                        @XmlElement(name = "pCredSN")
                        protected String pCredSN;
                        @XmlElement(name = "vCredICMSSN")
                        protected String vCredICMSSN;

                        public void setOrig(String value) {
                            this.orig = value;
                        }

                        public void setCSOSN(String value) {
                            this.CSOSN = value;
                        }

                        public void setModBCST(String value) {
                            this.modBCST = value;
                        }

                        public void setPMVAST(String value) {
                            this.pMVAST = value;
                        }

                        public void setPRedBCST(String value) {
                            this.pRedBCST = value;
                        }

                        public void setVBCST(String value) {
                            this.vBCST = value;
                        }

                        public void setPICMSST(String value) {
                            this.pICMSST = value;
                        }

                        public void setVICMSST(String value) {
                            this.vICMSST = value;
                        }

                        public void setPCredSN(String value) {
                            this.pCredSN = value;
                        }

                        public void setVCredICMSSN(String value) {
                            this.vCredICMSSN = value;
                        }
                    }

                    // Same fields and order as ICMSSN201 without the pCredSN and vCredICMSSN pair.
                    @XmlAccessorType(XmlAccessType.FIELD)
                    @XmlType(name = "", propOrder = {"orig", "CSOSN", "modBCST", "pMVAST", "pRedBCST", "vBCST", "pICMSST", "vICMSST"})
                    public static class ICMSSN202 {

                        @XmlElement(name = "orig")
                        protected String orig;
                        @XmlElement(name = "CSOSN")
                        protected String CSOSN;
                        @XmlElement(name = "modBCST")
                        protected String modBCST;
                        @XmlElement(name = "pMVAST")
                        protected String pMVAST;
                        @XmlElement(name = "pRedBCST")
                        protected String pRedBCST;
                        @XmlElement(name = "vBCST")
                        protected String vBCST;
                        @XmlElement(name = "pICMSST")
                        protected String pICMSST;
                        @XmlElement(name = "vICMSST")
                        protected String vICMSST;

                        public void setOrig(String value) {
                            this.orig = value;
                        }

                        public void setCSOSN(String value) {
                            this.CSOSN = value;
                        }

                        public void setModBCST(String value) {
                            this.modBCST = value;
                        }

                        public void setPMVAST(String value) {
                            this.pMVAST = value;
                        }

                        public void setPRedBCST(String value) {
                            this.pRedBCST = value;
                        }

                        public void setVBCST(String value) {
                            this.vBCST = value;
                        }

                        public void setPICMSST(String value) {
                            this.pICMSST = value;
                        }

                        public void setVICMSST(String value) {
                            this.vICMSST = value;
                        }
                    }

                    @XmlAccessorType(XmlAccessType.FIELD)
                    @XmlType(name = "", propOrder = {"orig", "CSOSN"})
                    public static class ICMSSN500 {

                        @XmlElement(name = "orig")
                        protected String orig;
                        @XmlElement(name = "CSOSN")
                        protected String CSOSN;

                        public void setOrig(String value) {
                            this.orig = value;
                        }

                        public void setCSOSN(String value) {
                            this.CSOSN = value;
                        }
                    }

                    // Largest variant, with fifteen fields. It has the ICMS90 field list with
                    // CSOSN in place of CST, followed by pCredSN and vCredICMSSN. Its pRedBC
                    // follows vBC, matching ICMS90 rather than ICMS70.
                    @XmlAccessorType(XmlAccessType.FIELD)
                    @XmlType(name = "", propOrder = {"orig", "CSOSN", "modBC", "vBC", "pRedBC", "pICMS", "vICMS", "modBCST", "pMVAST", "pRedBCST", "vBCST", "pICMSST", "vICMSST", "pCredSN", "vCredICMSSN"})
                    public static class ICMSSN900 {

                        @XmlElement(name = "orig")
                        protected String orig;
                        @XmlElement(name = "CSOSN")
                        protected String CSOSN;
                        @XmlElement(name = "modBC")
                        protected String modBC;
                        @XmlElement(name = "vBC")
                        protected String vBC;
                        @XmlElement(name = "pRedBC")
                        protected String pRedBC;
                        @XmlElement(name = "pICMS")
                        protected String pICMS;
                        @XmlElement(name = "vICMS")
                        protected String vICMS;
                        @XmlElement(name = "modBCST")
                        protected String modBCST;
                        @XmlElement(name = "pMVAST")
                        protected String pMVAST;
                        @XmlElement(name = "pRedBCST")
                        protected String pRedBCST;
                        @XmlElement(name = "vBCST")
                        protected String vBCST;
                        @XmlElement(name = "pICMSST")
                        protected String pICMSST;
                        @XmlElement(name = "vICMSST")
                        protected String vICMSST;
                        @XmlElement(name = "pCredSN")
                        protected String pCredSN;
                        @XmlElement(name = "vCredICMSSN")
                        protected String vCredICMSSN;

                        public void setOrig(String value) {
                            this.orig = value;
                        }

                        public void setCSOSN(String value) {
                            this.CSOSN = value;
                        }

                        public void setModBC(String value) {
                            this.modBC = value;
                        }

                        public void setVBC(String value) {
                            this.vBC = value;
                        }

                        public void setPRedBC(String value) {
                            this.pRedBC = value;
                        }

                        public void setPICMS(String value) {
                            this.pICMS = value;
                        }

                        public void setVICMS(String value) {
                            this.vICMS = value;
                        }

                        public void setModBCST(String value) {
                            this.modBCST = value;
                        }

                        public void setPMVAST(String value) {
                            this.pMVAST = value;
                        }

                        public void setPRedBCST(String value) {
                            this.pRedBCST = value;
                        }

                        public void setVBCST(String value) {
                            this.vBCST = value;
                        }

                        public void setPICMSST(String value) {
                            this.pICMSST = value;
                        }

                        public void setVICMSST(String value) {
                            this.vICMSST = value;
                        }

                        public void setPCredSN(String value) {
                            this.pCredSN = value;
                        }

                        public void setVCredICMSSN(String value) {
                            this.vCredICMSSN = value;
                        }
                    }
                }

                // Four variant slots, handled like the ICMS slots: each non-null one is written in
                // the order PISAliq, PISQtde, PISNT, PISOutr. The variant that appears is
                // whichever setter was called. Imposto has no PIS field of its own, so an instance
                // reaches the XML only once it is wrapped in a JAXBElement and added to Imposto's
                // content list.
                @XmlAccessorType(XmlAccessType.FIELD)
                @XmlType(name = "", propOrder = {"PISAliq", "PISQtde", "PISNT", "PISOutr"})
                public static class PIS {

                    @XmlElement(name = "PISAliq")
                    protected PISAliq PISAliq;
                    @XmlElement(name = "PISQtde")
                    protected PISQtde PISQtde;
                    @XmlElement(name = "PISNT")
                    protected PISNT PISNT;
                    @XmlElement(name = "PISOutr")
                    protected PISOutr PISOutr;

                    // Setting a slot to null removes that variant from the output. Setting a
                    // different slot leaves this one as it was, so switching variants means
                    // clearing the old slot too.
                    public void setPISAliq(PISAliq value) {
                        this.PISAliq = value;
                    }

                    public void setPISQtde(PISQtde value) {
                        this.PISQtde = value;
                    }

                    public void setPISNT(PISNT value) {
                        this.PISNT = value;
                    }

                    public void setPISOutr(PISOutr value) {
                        this.PISOutr = value;
                    }

                    // CST, vBC, pPIS and vPIS, all Strings written as given. None is computed from
                    // the others.
                    @XmlAccessorType(XmlAccessType.FIELD)
                    @XmlType(name = "", propOrder = {"CST", "vBC", "pPIS", "vPIS"})
                    public static class PISAliq {

                        @XmlElement(name = "CST")
                        protected String CST;
                        @XmlElement(name = "vBC")
                        protected String vBC;
                        @XmlElement(name = "pPIS")
                        protected String pPIS;
                        @XmlElement(name = "vPIS")
                        protected String vPIS;

                        public void setCST(String value) {
                            this.CST = value;
                        }

                        public void setVBC(String value) {
                            this.vBC = value;
                        }

                        public void setPPIS(String value) {
                            this.pPIS = value;
                        }

                        public void setVPIS(String value) {
                            this.vPIS = value;
                        }
                    }

                    // Uses qBCProd and vAliqProd in place of vBC and pPIS, and still ends with
                    // vPIS.
                    @XmlAccessorType(XmlAccessType.FIELD)
                    @XmlType(name = "", propOrder = {"CST", "qBCProd", "vAliqProd", "vPIS"})
                    public static class PISQtde {

                        @XmlElement(name = "CST")
                        protected String CST;
                        @XmlElement(name = "qBCProd")
                        protected String qBCProd;
                        @XmlElement(name = "vAliqProd")
                        protected String vAliqProd;
                        @XmlElement(name = "vPIS")
                        protected String vPIS;

                        public void setCST(String value) {
                            this.CST = value;
                        }

                        public void setQBCProd(String value) {
                            this.qBCProd = value;
                        }

                        public void setVAliqProd(String value) {
                            this.vAliqProd = value;
                        }

                        public void setVPIS(String value) {
                            this.vPIS = value;
                        }
                    }

                    // Holds only CST. An instance whose CST was never set still marshals as an
                    // empty PISNT element.
                    @XmlAccessorType(XmlAccessType.FIELD)
                    @XmlType(name = "", propOrder = {"CST"})
                    public static class PISNT {

                        @XmlElement(name = "CST")
                        protected String CST;

                        public void setCST(String value) {
                            this.CST = value;
                        }
                    }

                    // Holds both field sets in one order: vBC and pPIS, then qBCProd and
                    // vAliqProd, then vPIS. A null field is skipped, so the pair the caller fills
                    // is the pair that appears.
                    @XmlAccessorType(XmlAccessType.FIELD)
                    @XmlType(name = "", propOrder = {"CST", "vBC", "pPIS", "qBCProd", "vAliqProd", "vPIS"})
                    public static class PISOutr {

                        @XmlElement(name = "CST")
                        protected String CST;
                        @XmlElement(name = "vBC")
                        protected String vBC;
                        @XmlElement(name = "pPIS")
                        protected String pPIS;
                        @XmlElement(name = "qBCProd")
                        protected String qBCProd;
                        @XmlElement(name = "vAliqProd")
                        protected String vAliqProd;
                        @XmlElement(name = "vPIS")
                        protected String vPIS;

                        public void setCST(String value) {
                            this.CST = value;
                        }

                        public void setVBC(String value) {
                            this.vBC = value;
                        }

                        public void setPPIS(String value) {
                            this.pPIS = value;
                        }

                        public void setQBCProd(String value) {
                            this.qBCProd = value;
                        }

                        public void setVAliqProd(String value) {
                            this.vAliqProd = value;
                        }

                        public void setVPIS(String value) {
                            this.vPIS = value;
                        }
                    }
                }

                // Mirrors PIS with COFINS names: four variant slots written in the order
                // COFINSAliq, COFINSQtde, COFINSNT, COFINSOutr. An instance likewise must be
                // wrapped in a JAXBElement before it can enter Imposto's content list. The two
                // families share no Java types, so a PIS variant cannot be placed in a COFINS
                // slot.
                @XmlAccessorType(XmlAccessType.FIELD)
                @XmlType(name = "", propOrder = {"COFINSAliq", "COFINSQtde", "COFINSNT", "COFINSOutr"})
                public static class COFINS {

                    @XmlElement(name = "COFINSAliq")
                    protected COFINSAliq COFINSAliq;
                    @XmlElement(name = "COFINSQtde")
                    protected COFINSQtde COFINSQtde;
                    @XmlElement(name = "COFINSNT")
                    protected COFINSNT COFINSNT;
                    @XmlElement(name = "COFINSOutr")
                    protected COFINSOutr COFINSOutr;

                    public void setCOFINSAliq(COFINSAliq value) {
                        this.COFINSAliq = value;
                    }

                    public void setCOFINSQtde(COFINSQtde value) {
                        this.COFINSQtde = value;
                    }

                    public void setCOFINSNT(COFINSNT value) {
                        this.COFINSNT = value;
                    }

                    public void setCOFINSOutr(COFINSOutr value) {
                        this.COFINSOutr = value;
                    }

                    // Same layout as PISAliq, with pCOFINS and vCOFINS in place of pPIS and vPIS.
                    @XmlAccessorType(XmlAccessType.FIELD)
                    @XmlType(name = "", propOrder = {"CST", "vBC", "pCOFINS", "vCOFINS"})
                    public static class COFINSAliq {

                        @XmlElement(name = "CST")
                        protected String CST;
                        @XmlElement(name = "vBC")
                        protected String vBC;
                        @XmlElement(name = "pCOFINS")
                        protected String pCOFINS;
                        @XmlElement(name = "vCOFINS")
                        protected String vCOFINS;

                        public void setCST(String value) {
                            this.CST = value;
                        }

                        public void setVBC(String value) {
                            this.vBC = value;
                        }

                        public void setPCOFINS(String value) {
                            this.pCOFINS = value;
                        }

                        public void setVCOFINS(String value) {
                            this.vCOFINS = value;
                        }
                    }

                    // Same layout as PISQtde, ending with vCOFINS.
                    @XmlAccessorType(XmlAccessType.FIELD)
                    @XmlType(name = "", propOrder = {"CST", "qBCProd", "vAliqProd", "vCOFINS"})
                    public static class COFINSQtde {

                        @XmlElement(name = "CST")
                        protected String CST;
                        @XmlElement(name = "qBCProd")
                        protected String qBCProd;
                        @XmlElement(name = "vAliqProd")
                        protected String vAliqProd;
                        @XmlElement(name = "vCOFINS")
                        protected String vCOFINS;

                        public void setCST(String value) {
                            this.CST = value;
                        }

                        public void setQBCProd(String value) {
                            this.qBCProd = value;
                        }

                        public void setVAliqProd(String value) {
                            this.vAliqProd = value;
                        }

                        public void setVCOFINS(String value) {
                            this.vCOFINS = value;
                        }
                    }

                    // Holds only CST and mirrors PISNT, including writing an empty element when
                    // CST is unset.
                    @XmlAccessorType(XmlAccessType.FIELD)
                    @XmlType(name = "", propOrder = {"CST"})
                    public static class COFINSNT {

                        @XmlElement(name = "CST")
                        protected String CST;

                        public void setCST(String value) {
                            this.CST = value;
                        }
                    }

                    // Same six-field layout and order as PISOutr, with COFINS names.
                    @XmlAccessorType(XmlAccessType.FIELD)
                    @XmlType(name = "", propOrder = {"CST", "vBC", "pCOFINS", "qBCProd", "vAliqProd", "vCOFINS"})
                    public static class COFINSOutr {

                        @XmlElement(name = "CST")
                        protected String CST;
                        @XmlElement(name = "vBC")
                        protected String vBC;
                        @XmlElement(name = "pCOFINS")
                        protected String pCOFINS;
                        @XmlElement(name = "qBCProd")
                        protected String qBCProd;
                        @XmlElement(name = "vAliqProd")
                        protected String vAliqProd;
                        @XmlElement(name = "vCOFINS")
                        protected String vCOFINS;

                        public void setCST(String value) {
                            this.CST = value;
                        }

                        public void setVBC(String value) {
                            this.vBC = value;
                        }

                        public void setPCOFINS(String value) {
                            this.pCOFINS = value;
                        }

                        public void setQBCProd(String value) {
                            this.qBCProd = value;
                        }

                        public void setVAliqProd(String value) {
                            this.vAliqProd = value;
                        }

                        public void setVCOFINS(String value) {
                            this.vCOFINS = value;
                        }
                    }
                }
            }
        }

        // Three groups in fixed order: ICMSTot, ISTot, IBSCBSTot. ICMSTot is a nested class here,
        // while the other two use the types TISTot and TIBSCBSMonoTot. The element name IBSCBSTot
        // comes from the annotation, not from the type's name.
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {"ICMSTot", "ISTot", "IBSCBSTot"})
        public static class Total {

            @XmlElement(name = "ICMSTot")
            protected ICMSTot ICMSTot;
            @XmlElement(name = "ISTot")
            protected TISTot ISTot;
            @XmlElement(name = "IBSCBSTot")
            protected TIBSCBSMonoTot IBSCBSTot;

            public void setICMSTot(ICMSTot value) {
                this.ICMSTot = value;
            }

            public void setISTot(TISTot value) {
                this.ISTot = value;
            }

            public void setIBSCBSTot(TIBSCBSMonoTot value) {
                this.IBSCBSTot = value;
            }

            // Twenty-one String fields. Nothing here reads the det items: every value, vNF
            // included, is stored as passed, so any figure meant to reflect the items must be
            // worked out by the caller. Example: setVProd("15.50") writes the text 15.50, while
            // setVProd("15.5") writes 15.5, because no decimal formatting is applied.
            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlType(name = "", propOrder = {"vBC", "vICMS", "vICMSDeson", "vICMSUFDest", "vFCP", "vBCST", "vST", "vFCPST", "vFCPSTRet", "vProd", "vFrete", "vSeg", "vDesc", "vII", "vIPI", "vIPIDevol", "vPIS", "vCOFINS", "vOutro", "vNF", "vTotTrib"})
            public static class ICMSTot {

                @XmlElement(name = "vBC")
                protected String vBC;
                @XmlElement(name = "vICMS")
                protected String vICMS;
                @XmlElement(name = "vICMSDeson")
                protected String vICMSDeson;
                @XmlElement(name = "vICMSUFDest")
                protected String vICMSUFDest;
                @XmlElement(name = "vFCP")
                protected String vFCP;
                @XmlElement(name = "vBCST")
                protected String vBCST;
                @XmlElement(name = "vST")
                protected String vST;
                @XmlElement(name = "vFCPST")
                protected String vFCPST;
                @XmlElement(name = "vFCPSTRet")
                protected String vFCPSTRet;
                @XmlElement(name = "vProd")
                protected String vProd;
                @XmlElement(name = "vFrete")
                protected String vFrete;
                @XmlElement(name = "vSeg")
                protected String vSeg;
                @XmlElement(name = "vDesc")
                protected String vDesc;
                @XmlElement(name = "vII")
                protected String vII;
                @XmlElement(name = "vIPI")
                protected String vIPI;
                @XmlElement(name = "vIPIDevol")
                protected String vIPIDevol;
                @XmlElement(name = "vPIS")
                protected String vPIS;
                @XmlElement(name = "vCOFINS")
                protected String vCOFINS;
                @XmlElement(name = "vOutro")
                protected String vOutro;
                @XmlElement(name = "vNF")
                protected String vNF;
                @XmlElement(name = "vTotTrib")
                protected String vTotTrib;

                public void setVBC(String value) {
                    this.vBC = value;
                }

                public void setVICMS(String value) {
                    this.vICMS = value;
                }

                public void setVICMSDeson(String value) {
                    this.vICMSDeson = value;
                }

                public void setVICMSUFDest(String value) {
                    this.vICMSUFDest = value;
                }

                public void setVFCP(String value) {
                    this.vFCP = value;
                }

                public void setVBCST(String value) {
                    this.vBCST = value;
                }

                public void setVST(String value) {
                    this.vST = value;
                }

                public void setVFCPST(String value) {
                    this.vFCPST = value;
                }

                public void setVFCPSTRet(String value) {
                    this.vFCPSTRet = value;
                }

                public void setVProd(String value) {
                    this.vProd = value;
                }

                public void setVFrete(String value) {
                    this.vFrete = value;
                }

                public void setVSeg(String value) {
                    this.vSeg = value;
                }

                public void setVDesc(String value) {
                    this.vDesc = value;
                }

                public void setVII(String value) {
                    this.vII = value;
                }

                public void setVIPI(String value) {
                    this.vIPI = value;
                }

                public void setVIPIDevol(String value) {
                    this.vIPIDevol = value;
                }

                public void setVPIS(String value) {
                    this.vPIS = value;
                }

                public void setVCOFINS(String value) {
                    this.vCOFINS = value;
                }

                public void setVOutro(String value) {
                    this.vOutro = value;
                }

                public void setVNF(String value) {
                    this.vNF = value;
                }

                public void setVTotTrib(String value) {
                    this.vTotTrib = value;
                }
            }
        }

        // modFrete comes first, then the transporta and retTransp groups, veicTransp, the
        // repeating reboque list, vagao, balsa and the repeating vol list. Single-value fields are
        // set through setters and the two lists through their lazy getters. veicTransp, reboque,
        // vagao and balsa are independent fields, so whatever combination of them is set is
        // written.
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {"modFrete", "transporta", "retTransp", "veicTransp", "reboque", "vagao", "balsa", "vol"})
        public static class Transp {

            @XmlElement(name = "modFrete")
            protected String modFrete;
            @XmlElement(name = "transporta")
            protected Transporta transporta;
            @XmlElement(name = "retTransp")
            protected RetTransp retTransp;
            @XmlElement(name = "veicTransp")
            protected TVeiculo veicTransp;
            // Uses the same TVeiculo type as veicTransp. Each list entry becomes its own reboque
            // element, written after veicTransp.
            @XmlElement(name = "reboque")
            protected List<TVeiculo> reboque;
            @XmlElement(name = "vagao")
            protected String vagao;
            @XmlElement(name = "balsa")
            protected String balsa;
            @XmlElement(name = "vol")
            protected List<Vol> vol;

            public void setModFrete(String value) {
                this.modFrete = value;
            }

            public void setTransporta(Transporta value) {
                this.transporta = value;
            }

            public void setRetTransp(RetTransp value) {
                this.retTransp = value;
            }

            public void setVeicTransp(TVeiculo value) {
                this.veicTransp = value;
            }

            // Lazy accessor. A fresh empty list is created once and then reused, so repeated calls
            // return the same list instance.
            public List<TVeiculo> getReboque() {
                if (reboque == null) {
                    reboque = new ArrayList<>();
                }
                return reboque;
            }

            public void setVagao(String value) {
                this.vagao = value;
            }

            public void setBalsa(String value) {
                this.balsa = value;
            }

            // Same pattern as getReboque. Each Vol added becomes one vol element in insertion
            // order, as the last part of Transp.
            public List<Vol> getVol() {
                if (vol == null) {
                    vol = new ArrayList<>();
                }
                return vol;
            }

            // Seven fields written in propOrder order. UF is typed as TUf, while xEnder and xMun
            // are free Strings, so only UF's written form comes from another type's mapping. CNPJ
            // and CPF are independent, and both are written if both are set.
            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlType(name = "", propOrder = {"CNPJ", "CPF", "xNome", "IE", "xEnder", "xMun", "UF"})
            public static class Transporta {

                @XmlElement(name = "CNPJ")
                protected String CNPJ;
                @XmlElement(name = "CPF")
                protected String CPF;
                @XmlElement(name = "xNome")
                protected String xNome;
                @XmlElement(name = "IE")
                protected String IE;
                @XmlElement(name = "xEnder")
                protected String xEnder;
                @XmlElement(name = "xMun")
                protected String xMun;
                @XmlElement(name = "UF")
                protected TUf UF;

                public void setCNPJ(String value) {
                    this.CNPJ = value;
                }

                public void setCPF(String value) {
                    this.CPF = value;
                }

                public void setXNome(String value) {
                    this.xNome = value;
                }

                public void setIE(String value) {
                    this.IE = value;
                }

                public void setXEnder(String value) {
                    this.xEnder = value;
                }

                public void setXMun(String value) {
                    this.xMun = value;
                }

                public void setUF(TUf value) {
                    this.UF = value;
                }
            }

            // Six String fields. Its CFOP and cMunFG are separate from Prod's CFOP and Ide's
            // cMunFG, so setting one never fills the other.
            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlType(name = "", propOrder = {"vServ", "vBCRet", "pICMSRet", "vICMSRet", "CFOP", "cMunFG"})
            public static class RetTransp {

                @XmlElement(name = "vServ")
                protected String vServ;
                @XmlElement(name = "vBCRet")
                protected String vBCRet;
                @XmlElement(name = "pICMSRet")
                protected String pICMSRet;
                @XmlElement(name = "vICMSRet")
                protected String vICMSRet;
                @XmlElement(name = "CFOP")
                protected String CFOP;
                @XmlElement(name = "cMunFG")
                protected String cMunFG;

                public void setVServ(String value) {
                    this.vServ = value;
                }

                public void setVBCRet(String value) {
                    this.vBCRet = value;
                }

                public void setPICMSRet(String value) {
                    this.pICMSRet = value;
                }

                public void setVICMSRet(String value) {
                    this.vICMSRet = value;
                }

                public void setCFOP(String value) {
                    this.CFOP = value;
                }

                public void setCMunFG(String value) {
                    this.cMunFG = value;
                }
            }

            // One entry of the vol list, with six String fields. All are optional here, so a Vol
            // with nothing set marshals as an empty vol element.
            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlType(name = "", propOrder = {"qVol", "esp", "marca", "nVol", "pesoL", "pesoB"})
            public static class Vol {

                @XmlElement(name = "qVol")
                protected String qVol;
                @XmlElement(name = "esp")
                protected String esp;
                @XmlElement(name = "marca")
                protected String marca;
                @XmlElement(name = "nVol")
                protected String nVol;
                @XmlElement(name = "pesoL")
                protected String pesoL;
                @XmlElement(name = "pesoB")
                protected String pesoB;

                public void setQVol(String value) {
                    this.qVol = value;
                }

                public void setEsp(String value) {
                    this.esp = value;
                }

                public void setMarca(String value) {
                    this.marca = value;
                }

                public void setNVol(String value) {
                    this.nVol = value;
                }

                public void setPesoL(String value) {
                    this.pesoL = value;
                }

                public void setPesoB(String value) {
                    this.pesoB = value;
                }
            }
        }

        // fat is a single optional child and dup a repeating list written after it. No field of
        // Fat is derived from the Dup list, and none of the Dup list from Fat.
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {"fat", "dup"})
        public static class Cobr {

            @XmlElement(name = "fat")
            protected Fat fat;
            @XmlElement(name = "dup")
            protected List<Dup> dup;

            public void setFat(Fat value) {
                this.fat = value;
            }

            // Lazy accessor. Each Dup added yields one dup element in insertion order, and a list
            // that is never touched or left empty writes none.
            public List<Dup> getDup() {
                if (dup == null) {
                    dup = new ArrayList<>();
                }
                return dup;
            }

            // Four String fields in the order nFat, vOrig, vDesc, vLiq. vLiq is stored as passed
            // and is not computed from vOrig and vDesc here.
            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlType(name = "", propOrder = {"nFat", "vOrig", "vDesc", "vLiq"})
            public static class Fat {

                @XmlElement(name = "nFat")
                protected String nFat;
                @XmlElement(name = "vOrig")
                protected String vOrig;
                @XmlElement(name = "vDesc")
                protected String vDesc;
                @XmlElement(name = "vLiq")
                protected String vLiq;

                public void setNFat(String value) {
                    this.nFat = value;
                }

                public void setVOrig(String value) {
                    this.vOrig = value;
                }

                public void setVDesc(String value) {
                    this.vDesc = value;
                }

                public void setVLiq(String value) {
                    this.vLiq = value;
                }
            }

            // One entry of the dup list, with three String fields nDup, dVenc and vDup, each
            // written exactly as supplied.
            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlType(name = "", propOrder = {"nDup", "dVenc", "vDup"})
            public static class Dup {

                @XmlElement(name = "nDup")
                protected String nDup;
                @XmlElement(name = "dVenc")
                protected String dVenc;
                @XmlElement(name = "vDup")
                protected String vDup;

                public void setNDup(String value) {
                    this.nDup = value;
                }

                public void setDVenc(String value) {
                    this.dVenc = value;
                }

                public void setVDup(String value) {
                    this.vDup = value;
                }
            }
        }

        // detPag is a repeating list filled through getDetPag, followed by the single vTroco
        // field. vTroco is a plain String and is not derived from the detPag entries.
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {"detPag", "vTroco"})
        public static class Pag {

            @XmlElement(name = "detPag")
            protected List<DetPag> detPag;
            @XmlElement(name = "vTroco")
            protected String vTroco;

            // Lazy accessor. Entries are written in the order added, and with no entries no detPag
            // element appears, because JAXB writes nothing for an empty list.
            public List<DetPag> getDetPag() {
                if (detPag == null) {
                    detPag = new ArrayList<>();
                }
                return detPag;
            }

            public void setVTroco(String value) {
                this.vTroco = value;
            }

            // One entry of detPag, holding the Strings tPag, xPag and vPag, then an optional Card
            // group that is left out when null.
            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlType(name = "", propOrder = {"tPag", "xPag", "vPag", "card"})
            public static class DetPag {

                @XmlElement(name = "tPag")
                protected String tPag;
                @XmlElement(name = "xPag")
                protected String xPag;
                @XmlElement(name = "vPag")
                protected String vPag;
                @XmlElement(name = "card")
                protected Card card;

                public void setTPag(String value) {
                    this.tPag = value;
                }

                public void setXPag(String value) {
                    this.xPag = value;
                }

                public void setVPag(String value) {
                    this.vPag = value;
                }

                public void setCard(Card value) {
                    this.card = value;
                }

                // Four String fields in the order tpIntegra, CNPJ, tBand, cAut. Its CNPJ field is
                // separate from every other CNPJ in the tree and is never filled from Emit or
                // Dest.
                @XmlAccessorType(XmlAccessType.FIELD)
                @XmlType(name = "", propOrder = {"tpIntegra", "CNPJ", "tBand", "cAut"})
                public static class Card {

                    @XmlElement(name = "tpIntegra")
                    protected String tpIntegra;
                    @XmlElement(name = "CNPJ")
                    protected String CNPJ;
                    @XmlElement(name = "tBand")
                    protected String tBand;
                    @XmlElement(name = "cAut")
                    protected String cAut;

                    public void setTpIntegra(String value) {
                        this.tpIntegra = value;
                    }

                    public void setCNPJ(String value) {
                        this.CNPJ = value;
                    }

                    public void setTBand(String value) {
                        this.tBand = value;
                    }

                    public void setCAut(String value) {
                        this.cAut = value;
                    }
                }
            }
        }

        // Two optional String fields, CNPJ then idCadIntTran. The whole group is left out while
        // InfNFe's infIntermed field is null.
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {"CNPJ", "idCadIntTran"})
        public static class InfIntermed {

            @XmlElement(name = "CNPJ")
            protected String CNPJ;
            @XmlElement(name = "idCadIntTran")
            protected String idCadIntTran;

            public void setCNPJ(String value) {
                this.CNPJ = value;
            }

            public void setIdCadIntTran(String value) {
                this.idCadIntTran = value;
            }
        }

        // Two String fields written in the order infAdFisco, infCpl. The marshaller escapes markup
        // characters such as < and & on output, so callers pass plain text rather than pre-escaped
        // content.
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {"infAdFisco", "infCpl"})
        public static class InfAdic {

            @XmlElement(name = "infAdFisco")
            protected String infAdFisco;
            @XmlElement(name = "infCpl")
            protected String infCpl;

            public void setInfAdFisco(String value) {
                this.infAdFisco = value;
            }

            public void setInfCpl(String value) {
                this.infCpl = value;
            }
        }
    }
}
