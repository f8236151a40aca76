/*
 * Turns the text of a supplier NF-e into an EntradaXML. parse(File) drops a leading BOM and calls
 * parse(String). That method finds the single infNFe, resolves the access key, and walks the
 * direct children of infNFe in document order. Each known group goes to a handler that fills
 * header fields, appends one Produto per det, records totals or appends duplicatas. All handlers
 * share the EntradaXML being built and a LinkedHashSet of indPag values that is joined at the end.
 * Lookups go through filho, filhos and texto, which return null or empty for a null parent, so
 * nested optional groups chain without checks.
 */
package obdevia.xml;

import lorlanex.xml.XmlSeguro;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Lê o XML de uma NF-e de fornecedor (NFe ou nfeProc) para um EntradaXML: identificação, emitente,
 * itens com seus tributos, lotes e dados de medicamento, totais, frete, cobrança e pagamento.
 * Os nomes são comparados sem prefixo de namespace. Um campo ausente deixa o valor padrão do modelo.
 */
public class EntradaXmlParser {

    /**
     * Files.readString decodes the bytes as UTF-8 and throws on bytes that are not valid UTF-8.
     * The decoded text, minus any BOM, is what parse(String) parses and stores.
     */
    public EntradaXML parse(File arquivo) throws Exception {
        String xml = Files.readString(arquivo.toPath());
        // Um BOM UTF-8 no início do arquivo não faz parte do XML.
        return parse(xml.startsWith("\uFEFF") ? xml.substring(1) : xml);
    }

    /**
     * Accepts either a bare NFe or an nfeProc wrapper, because infNFe is searched at any depth.
     * The text is stored unchanged on the result through setXml.
     */
    public EntradaXML parse(String xml) throws Exception {
        Document documento = XmlSeguro.ler(xml);
        // The "*" wildcard matches infNFe whatever namespace it is declared in.
        NodeList infs = documento.getElementsByTagNameNS("*", "infNFe");
        // Uma NF-e tem exatamente um infNFe; nenhum ou vários indica outro documento.
        if (infs.getLength() != 1) {
            throw new IOException("XML corrompido: o arquivo nao e uma NF-e.");
        }
        Element infNFe = (Element) infs.item(0);
        EntradaXML entrada = new EntradaXML();
        entrada.setXml(xml);
        // The key is resolved before the children are walked and does not depend on them.
        entrada.setChNFe(chave(documento, infNFe));

        // Collects indPag from ide and from every detPag in first-seen order, without duplicates.
        // For example, ide giving 0 and two detPag giving 0 and 1 end up as "0,1".
        Set<String> indPag = new LinkedHashSet<>();
        // Only direct children of infNFe are visited, in document order, so det elements become
        // Produto entries in the order they appear. A repeated ide, emit or transp overwrites the
        // fields set by the earlier one.
        for (Element grupo : filhos(infNFe)) {
            switch (grupo.getLocalName()) {
                case "ide" -> ide(grupo, entrada, indPag);
                case "emit" -> emit(grupo, entrada);
                // det builds a new Produto, and it may also add PIS-ST and COFINS-ST amounts to
                // the note totals through entrada.
                case "det" -> entrada.addProduto(det(grupo, entrada));
                case "total" -> total(grupo, entrada);
                case "transp" -> entrada.setModFrete(texto(grupo, "modFrete"));
                case "cobr" -> cobr(grupo, entrada);
                case "pag" -> filhos(grupo, "detPag").forEach(det -> adicionar(indPag, texto(det, "indPag")));
                // Any other child of infNFe is skipped.
                default -> {
                }
            }
        }
        // With no indPag anywhere, the field is null rather than an empty string.
        entrada.setIndPagConsolidado(indPag.isEmpty() ? null : String.join(",", indPag));
        return entrada;
    }

    /** Id do infNFe sem o prefixo "NFe"; sem Id, o chNFe do protocolo. */
    private String chave(Document documento, Element infNFe) {
        // getAttribute returns an empty string when Id is missing, which does not start with
        // "NFe", so that case also falls through to the protocol lookup. An Id of "NFe123" yields
        // "123".
        String id = infNFe.getAttribute("Id");
        if (id.startsWith("NFe")) {
            return id.substring(3);
        }
        // chNFe is searched in the whole document, so one inside the protocol of an nfeProc is
        // found. The first one in document order wins, and none gives a null key.
        NodeList protocolo = documento.getElementsByTagNameNS("*", "chNFe");
        return protocolo.getLength() > 0 ? protocolo.item(0).getTextContent().trim() : null;
    }

    private void ide(Element ide, EntradaXML entrada, Set<String> indPag) {
        // serie, nNF and dhEmi are copied as trimmed text. Only dhSaiEnt is reformatted, and a
        // missing or non-ISO dhSaiEnt sets null.
        entrada.setSerie(texto(ide, "serie"));
        entrada.setnNF(texto(ide, "nNF"));
        entrada.setDhEmi(texto(ide, "dhEmi"));
        entrada.setDhSaiEnt(dataBrasileira(texto(ide, "dhSaiEnt")));
        // Leiautes anteriores ao 4.00 informam indPag na identificação.
        adicionar(indPag, texto(ide, "indPag"));
    }

    private void emit(Element emit, EntradaXML entrada) {
        // The CNPJ is preferred. The CPF is used only when there is no CNPJ element, and with
        // neither the value set is null.
        String cnpj = texto(emit, "CNPJ");
        entrada.setCnpj(cnpj != null ? cnpj : texto(emit, "CPF"));
        entrada.setRazaoSocial(texto(emit, "xNome"));
        entrada.setFantasia(texto(emit, "xFant"));
        entrada.setIe(texto(emit, "IE"));
        // Without enderEmit the address setters are never called, so those fields keep the model's
        // defaults.
        Element endereco = filho(emit, "enderEmit");
        if (endereco != null) {
            entrada.setLogradouro(texto(endereco, "xLgr"));
            entrada.setNumero(texto(endereco, "nro"));
            entrada.setComplemento(texto(endereco, "xCpl"));
            entrada.setBairro(texto(endereco, "xBairro"));
            entrada.setMunicipio(texto(endereco, "xMun"));
            entrada.setUf(texto(endereco, "UF"));
            entrada.setCep(texto(endereco, "CEP"));
            entrada.setFone(texto(endereco, "fone"));
        }
    }

    private Produto det(Element det, EntradaXML entrada) throws TransformerException {
        // nItem is an attribute, and getAttribute gives an empty string when it is absent.
        Produto produto = new Produto();
        produto.setNumitem(det.getAttribute("nItem"));
        Element prod = filho(det, "prod");
        if (prod != null) {
            prod(prod, produto);
        }
        Element imposto = filho(det, "imposto");
        if (imposto != null) {
            imposto(imposto, produto, entrada);
        }
        // filho returns null for a null parent, so this chain yields null when impostoDevol or its
        // IPI is missing, and the seTiver below then sets nothing.
        Element devolucao = filho(filho(det, "impostoDevol"), "IPI");
        seTiver(devolucao, "vIPIDevol", produto::setvIPIDevol);
        return produto;
    }

    private void prod(Element prod, Produto produto) {
        // The seTiver overloads differ by argument order: setter before the name passes trimmed
        // text, while name before the setter parses a BigDecimal.
        seTiver(prod, produto::setcProd, "cProd");
        seTiver(prod, produto::setcEAN, "cEAN");
        seTiver(prod, produto::setxProd, "xProd");
        seTiver(prod, produto::setNcm, "NCM");
        // Each NVE adds one entry in document order, with its text content not trimmed.
        filhos(prod, "NVE").forEach(nve -> produto.addNve(nve.getTextContent()));
        seTiver(prod, produto::setCEST, "CEST");
        seTiver(prod, produto::setIndEscala, "indEscala");
        seTiver(prod, produto::setCnpjFabricante, "CNPJFab");
        seTiver(prod, produto::setcBenef, "cBenef");
        // gCred may be absent, and a null parent makes seTiver a no-op.
        seTiver(filho(prod, "gCred"), produto::setcCredPresumido, "cCredPresumido");
        seTiver(prod, produto::setExtipi, "EXTIPI");
        seTiver(prod, produto::setCFOP, "CFOP");
        seTiver(prod, produto::setuCom, "uCom");
        seTiver(prod, "qCom", produto::setqCom);
        seTiver(prod, "vUnCom", produto::setvUnCom);
        seTiver(prod, "vProd", produto::setvProd);
        // vProd is read twice, once into vProd and once into the gross value.
        seTiver(prod, "vProd", produto::setValorBruto);
        // The taxable quantity and unit price (qTrib, vUnTrib) feed qUnid and vUnid.
        seTiver(prod, "qTrib", produto::setqUnid);
        seTiver(prod, "vUnTrib", produto::setvUnid);
        seTiver(prod, "vFrete", produto::setvFrete);
        seTiver(prod, "vSeg", produto::setvSeg);
        seTiver(prod, "vDesc", produto::setvDesc);
        seTiver(prod, "vOutro", produto::setvOutro);
        // Each rastro becomes one Rastro. A missing field or a date not in ISO yyyy-MM-dd form
        // gives null, but a non-numeric qLote makes BigDecimal throw NumberFormatException and
        // aborts the whole parse.
        for (Element rastro : filhos(prod, "rastro")) {
            produto.addRastro(new Rastro(texto(rastro, "nLote"), decimal(texto(rastro, "qLote")),
                    data(texto(rastro, "dFab")), data(texto(rastro, "dVal"))));
        }
        Element med = filho(prod, "med");
        if (med != null) {
            seTiver(med, produto::setcProdANVISA, "cProdANVISA");
            seTiver(med, produto::setxMotivoIsencaoAnvisa, "xMotivoIsencao");
            seTiver(med, produto::setvPMC, "vPMC");
        }
    }

    private void imposto(Element imposto, Produto produto, EntradaXML entrada) throws TransformerException {
        seTiver(imposto, "vTotTrib", produto::setvTotTrib);
        // ICMS traz um único grupo filho (ICMS00, ICMS10, ICMSSN101, ICMSST...) com os campos da tributação.
        for (Element icms : filhos(filho(imposto, "ICMS"))) {
            // If ICMS held more than one child, each would be applied in turn and later values
            // would overwrite earlier ones. An absent ICMS gives an empty loop.
            seTiver(icms, produto::setOrig, "orig");
            seTiver(icms, produto::setCstICMS, "CST");
            seTiver(icms, produto::setCSOSN, "CSOSN");
            // modBC and modBCST are integers; text that Integer.parseInt rejects throws
            // NumberFormatException and stops the parse.
            String modBC = texto(icms, "modBC");
            if (modBC != null) {
                produto.setModBC(Integer.parseInt(modBC));
            }
            String modBCST = texto(icms, "modBCST");
            if (modBCST != null) {
                produto.setModBCST(Integer.parseInt(modBCST));
            }
            seTiver(icms, "vBC", produto::setvBCICMS);
            seTiver(icms, "pRedBC", produto::setpRedBC);
            seTiver(icms, "pICMS", produto::setpICMS);
            seTiver(icms, "vICMS", produto::setvICMS);
            seTiver(icms, "pMVAST", produto::setpMVAST);
            seTiver(icms, "pRedBCST", produto::setpRedBCST);
            seTiver(icms, "vBCST", produto::setvBCICMSST);
            seTiver(icms, "pICMSST", produto::setpICMSST);
            seTiver(icms, "vICMSST", produto::setvICMSST);
            seTiver(icms, "vFCPST", produto::setvFCPST);
            seTiver(icms, "vBCSTRet", produto::setvBCSTRet);
            seTiver(icms, "pST", produto::setpST);
            seTiver(icms, "vICMSSubstituto", produto::setvICMSSubstituto);
            seTiver(icms, "vICMSSTRet", produto::setvICMSSTRet);
            seTiver(icms, "vBCFCPSTRet", produto::setvBCFCPSTRet);
            seTiver(icms, "pFCPSTRet", produto::setpFCPSTRet);
            seTiver(icms, "vFCPSTRet", produto::setvFCPSTRet);
            seTiver(icms, "pRedBCEfet", produto::setpRedBCEfet);
            seTiver(icms, "vBCEfet", produto::setvBCEfet);
            seTiver(icms, "pICMSEfet", produto::setpICMSEfet);
            seTiver(icms, "vICMSEfet", produto::setvICMSEfet);
            seTiver(icms, "vBCSTDest", produto::setvBCSTDest);
            seTiver(icms, "vICMSSTDest", produto::setvICMSSTDest);
        }

        Element ipi = filho(imposto, "IPI");
        if (ipi != null) {
            seTiver(ipi, produto::setcEnq, "cEnq");
            seTiver(ipi, produto::setClEnq, "clEnq");
            seTiver(ipi, produto::setCNPJProd, "CNPJProd");
            seTiver(ipi, produto::setcSelo, "cSelo");
            seTiver(ipi, "qSelo", produto::setqSelo);
            // This loop also visits cEnq, clEnq, CNPJProd, cSelo and qSelo. They have no CST, vBC,
            // pIPI or vIPI children, so only the tributação group sets values.
            for (Element tributacao : filhos(ipi)) {
                seTiver(tributacao, produto::setCstIPI, "CST");
                seTiver(tributacao, "vBC", produto::setvBCIPI);
                seTiver(tributacao, "pIPI", produto::setpIPI);
                seTiver(tributacao, "vIPI", produto::setvIPI);
            }
        }
        seTiver(filho(imposto, "II"), "vII", produto::setvII);

        // PIS and COFINS each wrap one group element whose CST, base, rate and value are read the
        // same way. A missing PIS or COFINS gives an empty loop.
        for (Element pis : filhos(filho(imposto, "PIS"))) {
            seTiver(pis, produto::setCstPIS, "CST");
            seTiver(pis, "vBC", produto::setvBCPIS);
            seTiver(pis, "pPIS", produto::setpPIS);
            seTiver(pis, "vPIS", produto::setvPIS);
        }
        for (Element cofins : filhos(filho(imposto, "COFINS"))) {
            seTiver(cofins, produto::setCstCOFINS, "CST");
            seTiver(cofins, "vBC", produto::setvBCCOFINS);
            seTiver(cofins, "pCOFINS", produto::setpCOFINS);
            seTiver(cofins, "vCOFINS", produto::setvCOFINS);
        }
        // PIS-ST e COFINS-ST não têm total no ICMSTot: o total da nota é a soma dos itens.
        seTiver(filho(imposto, "PISST"), "vPIS", valor -> entrada.somarTotal("vPISST", valor));
        seTiver(filho(imposto, "COFINSST"), "vCOFINS", valor -> entrada.somarTotal("vCOFINSST", valor));

        Element ibsCbs = filho(imposto, "IBSCBS");
        if (ibsCbs != null) {
            // The whole IBSCBS element is kept as serialized XML in addition to the fields read
            // below. A serialization failure propagates as TransformerException.
            produto.setIbsCbsXml(comoTexto(ibsCbs));
            seTiver(ibsCbs, produto::setCstIbsCbs, "CST");
            seTiver(ibsCbs, produto::setcClassTribIbsCbs, "cClassTrib");
            // gIBSCBS may be missing, in which case every lookup under grupo returns null and
            // nothing below is set.
            Element grupo = filho(ibsCbs, "gIBSCBS");
            seTiver(grupo, "vBC", produto::setvBcIbsCbs);
            seTiver(filho(grupo, "gIBSUF"), "pIBSUF", produto::setpIbsUf);
            seTiver(filho(grupo, "gIBSUF"), "vIBSUF", produto::setvIbsUf);
            seTiver(filho(grupo, "gIBSMun"), "pIBSMun", produto::setpIbsMun);
            seTiver(filho(grupo, "gIBSMun"), "vIBSMun", produto::setvIbsMun);
            seTiver(grupo, "vIBS", produto::setvIbs);
            seTiver(filho(grupo, "gCBS"), "pCBS", produto::setpCbs);
            seTiver(filho(grupo, "gCBS"), "vCBS", produto::setvCbs);
            Element monofasia = filho(ibsCbs, "gIBSCBSMono");
            seTiver(monofasia, "vTotIBSMonoItem", produto::setvIbsMono);
            seTiver(monofasia, "vTotCBSMonoItem", produto::setvCbsMono);
        }

        Element seletivo = filho(imposto, "IS");
        if (seletivo != null) {
            // As with IBSCBS, the IS element is stored as XML alongside its parsed fields.
            produto.setImpostoSeletivoXml(comoTexto(seletivo));
            seTiver(seletivo, produto::setCstIs, "CSTIS");
            seTiver(seletivo, produto::setcClassTribIs, "cClassTribIS");
            seTiver(seletivo, "vBCIS", produto::setvBcIs);
            seTiver(seletivo, "pIS", produto::setpIs);
            seTiver(seletivo, "pISEspec", produto::setpIsEspec);
            seTiver(seletivo, "vIS", produto::setvIs);
        }
    }

    private void total(Element total, EntradaXML entrada) {
        // Every child of ICMSTot becomes a total keyed by its local name, so a new field in that
        // group is stored without code changes. An empty value is stored as null, and non-numeric
        // text throws.
        for (Element campo : filhos(filho(total, "ICMSTot"))) {
            entrada.setTotal(campo.getLocalName(), decimal(campo.getTextContent()));
        }
        Element ibsCbs = filho(total, "IBSCBSTot");
        // These keys use setTotal, one value each. The PIS-ST and COFINS-ST totals coming from det
        // are accumulated with somarTotal instead.
        seTiver(ibsCbs, "vBCIBSCBS", valor -> entrada.setTotal("vBCIBSCBS", valor));
        seTiver(filho(ibsCbs, "gIBS"), "vIBS", valor -> entrada.setTotal("vIBS", valor));
        seTiver(filho(ibsCbs, "gCBS"), "vCBS", valor -> entrada.setTotal("vCBS", valor));
        seTiver(filho(total, "ISTot"), "vIS", valor -> entrada.setTotal("vIS", valor));
    }

    private void cobr(Element cobr, EntradaXML entrada) {
        // Each dup adds one Duplicata in document order, with nDup, dVenc and vDup kept as trimmed
        // text and no date or number parsing. A cobr without dup adds nothing.
        for (Element dup : filhos(cobr, "dup")) {
            Duplicata duplicata = new Duplicata();
            duplicata.setnDup(texto(dup, "nDup"));
            duplicata.setdVenc(texto(dup, "dVenc"));
            duplicata.setvDup(texto(dup, "vDup"));
            entrada.addDup(duplicata);
        }
    }

    private static void adicionar(Set<String> valores, String valor) {
        // Null values are ignored, and repeats are dropped by the set.
        if (valor != null) {
            valores.add(valor);
        }
    }

    /** AAAA-MM-DD... para dd/MM/yyyy; texto que não começa por uma data ISO dá null. */
    private static String dataBrasileira(String dataHora) {
        // Only the first ten characters are parsed, so any time and offset after the date are
        // ignored. Shorter text or an invalid date gives null, and day and month are padded to two
        // digits.
        LocalDate data = dataHora == null || dataHora.length() < 10 ? null : data(dataHora.substring(0, 10));
        return data == null ? null : String.format("%02d/%02d/%04d", data.getDayOfMonth(), data.getMonthValue(), data.getYear());
    }

    private static LocalDate data(String texto) {
        try {
            // LocalDate.parse expects ISO yyyy-MM-dd and rejects impossible dates. Any parse
            // failure becomes null instead of propagating.
            return texto == null ? null : LocalDate.parse(texto);
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    private static BigDecimal decimal(String texto) {
        // A blank or missing value gives null. The text must use a dot as decimal separator:
        // "1,50" throws NumberFormatException, while "1.50" keeps its scale of 2.
        return texto == null || texto.isBlank() ? null : new BigDecimal(texto.trim());
    }

    private static void seTiver(Element pai, Consumer<String> setter, String nome) {
        // The setter runs only when the element exists, so an absent field keeps whatever the
        // model held before. An empty element still passes an empty string.
        String valor = texto(pai, nome);
        if (valor != null) {
            setter.accept(valor);
        }
    }

    private static void seTiver(Element pai, String nome, Consumer<BigDecimal> setter) {
        // Here an empty element gives null from decimal, so the setter is skipped.
        BigDecimal valor = decimal(texto(pai, nome));
        if (valor != null) {
            setter.accept(valor);
        }
    }

    private static String texto(Element pai, String nome) {
        Element elemento = filho(pai, nome);
        // getTextContent includes the text of all descendants, and the result is trimmed.
        return elemento == null ? null : elemento.getTextContent().trim();
    }

    private static Element filho(Element pai, String nome) {
        // Only the first matching direct child is returned; later ones with the same name are
        // ignored.
        List<Element> encontrados = filhos(pai, nome);
        return encontrados.isEmpty() ? null : encontrados.get(0);
    }

    private static List<Element> filhos(Element pai, String nome) {
        List<Element> encontrados = new ArrayList<>();
        for (Element elemento : filhos(pai)) {
            // Local names are compared case-sensitively and only among direct children, so deeper
            // elements are never found here.
            if (nome.equals(elemento.getLocalName())) {
                encontrados.add(elemento);
            }
        }
        return encontrados;
    }

    /** Elementos filhos diretos; um pai null não tem filhos. */
    private static List<Element> filhos(Element pai) {
        List<Element> elementos = new ArrayList<>();
        // Only Element nodes are kept, so text, comments and whitespace between tags are skipped.
        for (Node no = pai == null ? null : pai.getFirstChild(); no != null; no = no.getNextSibling()) {
            if (no instanceof Element elemento) {
                elementos.add(elemento);
            }
        }
        return elementos;
    }

    private static String comoTexto(Element elemento) throws TransformerException {
        // A fresh identity Transformer is created per call. It writes the element and its
        // descendants without an XML declaration.
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter saida = new StringWriter();
        transformer.transform(new DOMSource(elemento), new StreamResult(saida));
        return saida.toString();
    }
}
