/*
 * Parses a cash-register closing XML document into an xmlFechamentoCx holder and prints it as a
 * text report through two abstract output methods that a subclass supplies. imprimirXML is the
 * public entry point: it calls lerXML, which reads the children of the single caixa element
 * (header text, resumo, demonstrativo, fechamento and three item lists) and hands the four desc*
 * groups to lerDemonstrativo. The filled holder is then walked in a fixed order, either as the
 * full closing report or as the short sangria slip, chosen by a boolean flag. The class has no
 * fields, so each call builds and discards its own holder.
 */
package impressao.caixa;

import norvotor.ui.metodos.FabioUtil;
import norvotor.ui.metodos.FormatGeral;

import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Subclasses choose where text goes by implementing the two output methods; the parsing and the
 * layout order stay in this class.
 */
public abstract class LeituraXMLFechamentoCX {

    /**
     * Output sink for one whole line; imprimirXML also passes "" and " " to it to space sections
     * apart.
     */
    public abstract void imprimir(String texto);

    /**
     * Output sink for a label and value pair; the labels passed in carry trailing spaces of
     * varying widths, and any alignment is left to the implementation.
     */
    public abstract void imprimirJustificado(String rotulo, String valor);


    /**
     * Builds the holder from the XML text by walking the DOM tree level by level and calling the
     * matching setter for each known tag name; unknown tags are ignored at every level.
     */
    private xmlFechamentoCx lerXML(String xml) throws SAXException, IOException, ParserConfigurationException {

        // A new factory is created on every call, so the feature settings below apply only to this
        // parse.
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // bloqueia DOCTYPE para evitar entidades externas
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        // Entity references are kept as reference nodes rather than replaced by their text; with
        // DOCTYPE blocked, a document that declares one makes parse throw SAXException, which
        // leaves imprimirXML before anything is printed.
        factory.setExpandEntityReferences(false);
        DocumentBuilder builder = factory.newDocumentBuilder();
        // The string is read as characters through a StringReader, so no byte decoding takes place
        // here and an encoding named in the XML prolog does not change how the text is read.
        Document doc = builder.parse(new InputSource(new StringReader(xml)));

        // getElementsByTagName searches every depth of the document, so a caixa element is found
        // whether or not it is the root.
        NodeList listaInfCFe = doc.getElementsByTagName("caixa");
        xmlFechamentoCx impressaoFechamentoCx = new xmlFechamentoCx();

        // Only exactly one caixa element is read; with zero or several matches the holder is
        // returned just as it was constructed.
        if (listaInfCFe.getLength() == 1) {
            Node noInfCFe = listaInfCFe.item(0);
            Element elementInfCFe = (Element) noInfCFe;
            NodeList nodeListFilhoInfCFe = elementInfCFe.getChildNodes();
            // Only the direct children of caixa are visited here; deeper levels are handled by the
            // nested loops below.
            for (int i = 0; i < nodeListFilhoInfCFe.getLength(); i++) {
                Node noFinhoInfCFe = nodeListFilhoInfCFe.item(i);
                // Every child node is cast to Element, so the input is expected to hold element
                // children only, with no indentation text between tags.
                Element elemtentFilhoInfCFe = (Element) noFinhoInfCFe;
                // Plain header fields take getTextContent, which joins all text beneath the
                // element. Tag names are matched exactly and case-sensitively.
                if (elemtentFilhoInfCFe.getNodeName().equals("titulo")) {
                    impressaoFechamentoCx.setTitulo(elemtentFilhoInfCFe.getTextContent());
                } else if (elemtentFilhoInfCFe.getNodeName().equals("ocorrencia")) {
                    impressaoFechamentoCx.setOcorrencia(elemtentFilhoInfCFe.getTextContent());
                } else if (elemtentFilhoInfCFe.getNodeName().equals("funcionario")) {
                    impressaoFechamentoCx.setFuncionario(elemtentFilhoInfCFe.getTextContent());
                } else if (elemtentFilhoInfCFe.getNodeName().equals("responsavel")) {
                    impressaoFechamentoCx.setResponsavel(elemtentFilhoInfCFe.getTextContent());
                } else if (elemtentFilhoInfCFe.getNodeName().equals("datahora")) {
                    impressaoFechamentoCx.setDatahora(elemtentFilhoInfCFe.getTextContent());
                } else if (elemtentFilhoInfCFe.getNodeName().equals("datahora2")) {
                    impressaoFechamentoCx.setDatahora2(elemtentFilhoInfCFe.getTextContent());
                } else if(elemtentFilhoInfCFe.getNodeName().equals("infDinheiro")){
                    impressaoFechamentoCx.setInfDinheiro(elemtentFilhoInfCFe.getTextContent());
                }
                // The group tags are tested in separate if blocks after the header chain; a name
                // can match at most one test, so the order of these blocks does not change the
                // result.
                if (elemtentFilhoInfCFe.getNodeName().equals("resumo")) {
                    // resumo children are all stored as raw text; amounts are not parsed as
                    // numbers here and are printed later as given.
                    NodeList listaFilhoResumo = elemtentFilhoInfCFe.getChildNodes();
                    for (int j = 0; j < listaFilhoResumo.getLength(); j++) {
                        Node noFinhoResumo = listaFilhoResumo.item(j);
                        Element elemtentFilhoResumo = (Element) noFinhoResumo;
                        if (elemtentFilhoResumo.getNodeName().equals("faturamento")) {
                            impressaoFechamentoCx.getResumo().setFaturamento(elemtentFilhoResumo.getTextContent());
                        } else if (elemtentFilhoResumo.getNodeName().equals("vendasPospago")) {
                            impressaoFechamentoCx.getResumo().setVendasPospago(elemtentFilhoResumo.getTextContent());
                        } else if (elemtentFilhoResumo.getNodeName().equals("faturamentoLiquido")) {
                            impressaoFechamentoCx.getResumo().setFaturamentoLiquido(elemtentFilhoResumo.getTextContent());
                        } else if (elemtentFilhoResumo.getNodeName().equals("troco")) {
                            impressaoFechamentoCx.getResumo().setTroco(elemtentFilhoResumo.getTextContent());
                        } else if (elemtentFilhoResumo.getNodeName().equals("recebimentoPospago")) {
                            impressaoFechamentoCx.getResumo().setRecebimentoPospago(elemtentFilhoResumo.getTextContent());
                        } else if (elemtentFilhoResumo.getNodeName().equals("sangria")) {
                            impressaoFechamentoCx.getResumo().setSangria(elemtentFilhoResumo.getTextContent());
                        } else if (elemtentFilhoResumo.getNodeName().equals("estornoDinheiro")) {
                            impressaoFechamentoCx.getResumo().setEstornoDinheiro(elemtentFilhoResumo.getTextContent());
                        } else if (elemtentFilhoResumo.getNodeName().equals("totalEmCaixa")) {
                            impressaoFechamentoCx.getResumo().setTotalEmCaixa(elemtentFilhoResumo.getTextContent());
                        }
                    }
                }
                // demonstrativo mixes two kinds of children: desc* groups that hold itemised
                // entries and plain totals such as banco or vr.
                if (elemtentFilhoInfCFe.getNodeName().equals("demonstrativo")) {
                    NodeList listaFilhoDemonstrativo = elemtentFilhoInfCFe.getChildNodes();
                    for (int j = 0; j < listaFilhoDemonstrativo.getLength(); j++) {
                        Node noFinhoDemonstrativo = listaFilhoDemonstrativo.item(j);
                        Element elemtentFilhoDemonstrativo = (Element) noFinhoDemonstrativo;
                        // For the four desc* groups the tag name itself is passed on, and
                        // lerDemonstrativo uses it to choose the list each entry joins.
                        if (elemtentFilhoDemonstrativo.getNodeName().equals("descBanco")
                                || elemtentFilhoDemonstrativo.getNodeName().equals("descVr")
                                || elemtentFilhoDemonstrativo.getNodeName().equals("descCredito")
                                || elemtentFilhoDemonstrativo.getNodeName().equals("descDebito")) {
                            NodeList listaFilhoDesc = elemtentFilhoDemonstrativo.getChildNodes();
                            lerDemonstrativo(listaFilhoDesc, elemtentFilhoDemonstrativo.getNodeName(), impressaoFechamentoCx);
                        } else if (elemtentFilhoDemonstrativo.getNodeName().equals("banco")) {
                            impressaoFechamentoCx.getDemonstrativo().setBanco(elemtentFilhoDemonstrativo.getTextContent());
                        } else if (elemtentFilhoDemonstrativo.getNodeName().equals("vr")) {
                            impressaoFechamentoCx.getDemonstrativo().setVr(elemtentFilhoDemonstrativo.getTextContent());
                        } else if (elemtentFilhoDemonstrativo.getNodeName().equals("credito")) {
                            impressaoFechamentoCx.getDemonstrativo().setCredito(elemtentFilhoDemonstrativo.getTextContent());
                        } else if (elemtentFilhoDemonstrativo.getNodeName().equals("debito")) {
                            impressaoFechamentoCx.getDemonstrativo().setDebito(elemtentFilhoDemonstrativo.getTextContent());
                        } else if (elemtentFilhoDemonstrativo.getNodeName().equals("dinheiro")) {
                            impressaoFechamentoCx.getDemonstrativo().setDinheiro(elemtentFilhoDemonstrativo.getTextContent());
                        }
                    }
                }
                // fechamento reuses the banco, vr, credito, debito and dinheiro tag names but
                // stores them on getFechamento(), and adds six quebra fields; the loop variable
                // keeps the demonstrativo name although it holds fechamento children.
                if (elemtentFilhoInfCFe.getNodeName().equals("fechamento")) {
                    NodeList listaFilhoFechamento = elemtentFilhoInfCFe.getChildNodes();
                    for (int j = 0; j < listaFilhoFechamento.getLength(); j++) {
                        Node noFinhoFechamento = listaFilhoFechamento.item(j);
                        Element elemtentFilhoDemonstrativo = (Element) noFinhoFechamento;
                        if (elemtentFilhoDemonstrativo.getNodeName().equals("banco")) {
                            impressaoFechamentoCx.getFechamento().setBanco(elemtentFilhoDemonstrativo.getTextContent());
                        } else if (elemtentFilhoDemonstrativo.getNodeName().equals("vr")) {
                            impressaoFechamentoCx.getFechamento().setVr(elemtentFilhoDemonstrativo.getTextContent());
                        } else if (elemtentFilhoDemonstrativo.getNodeName().equals("credito")) {
                            impressaoFechamentoCx.getFechamento().setCredito(elemtentFilhoDemonstrativo.getTextContent());
                        } else if (elemtentFilhoDemonstrativo.getNodeName().equals("debito")) {
                            impressaoFechamentoCx.getFechamento().setDebito(elemtentFilhoDemonstrativo.getTextContent());
                        } else if (elemtentFilhoDemonstrativo.getNodeName().equals("dinheiro")) {
                            impressaoFechamentoCx.getFechamento().setDinheiro(elemtentFilhoDemonstrativo.getTextContent());
                        } else if (elemtentFilhoDemonstrativo.getNodeName().equals("quebraDinheiro")) {
                            impressaoFechamentoCx.getFechamento().setQuebraDinheiro(elemtentFilhoDemonstrativo.getTextContent());
                        } else if (elemtentFilhoDemonstrativo.getNodeName().equals("quebraBanco")) {
                            impressaoFechamentoCx.getFechamento().setQuebraBanco(elemtentFilhoDemonstrativo.getTextContent());
                        } else if (elemtentFilhoDemonstrativo.getNodeName().equals("quebraCartao")) {
                            impressaoFechamentoCx.getFechamento().setQuebraCartao(elemtentFilhoDemonstrativo.getTextContent());
                        } else if (elemtentFilhoDemonstrativo.getNodeName().equals("quebraCredito")) {
                            impressaoFechamentoCx.getFechamento().setQuebraCredito(elemtentFilhoDemonstrativo.getTextContent());
                        } else if (elemtentFilhoDemonstrativo.getNodeName().equals("quebraVR")) {
                            impressaoFechamentoCx.getFechamento().setQuebraVR(elemtentFilhoDemonstrativo.getTextContent());
                        } else if (elemtentFilhoDemonstrativo.getNodeName().equals("quebraTotal")) {
                            impressaoFechamentoCx.getFechamento().setQuebraTotal(elemtentFilhoDemonstrativo.getTextContent());
                        }
                    }
                }
                // Each produto child of xmlProduto becomes one xmlProdutos entry; other children
                // are skipped.
                if (elemtentFilhoInfCFe.getNodeName().equals("xmlProduto")) {
                    NodeList listaFilhoXMLProduto = elemtentFilhoInfCFe.getChildNodes();
                    for (int j = 0; j < listaFilhoXMLProduto.getLength(); j++) {
                        Node noFinhoXMLProduto = listaFilhoXMLProduto.item(j);
                        Element elemtentFilhoXMLProduto = (Element) noFinhoXMLProduto;
                        if (noFinhoXMLProduto.getNodeName().equals("produto")) {
                            NodeList listaFilhoProduto = elemtentFilhoXMLProduto.getChildNodes();
                            // The entry is created and passed to addProduto before its fields are
                            // set by the inner loop.
                            xmlProdutos produto = new xmlProdutos();
                            impressaoFechamentoCx.addProduto(produto);
                            for (int k = 0; k < listaFilhoProduto.getLength(); k++) {
                                Node noFinhoProduto = listaFilhoProduto.item(k);
                                Element elemtentFilhoProduto = (Element) noFinhoProduto;
                                if (elemtentFilhoProduto.getNodeName().equals("codigobarra")) {
                                    produto.setCodigobarra(elemtentFilhoProduto.getTextContent());
                                } else if (elemtentFilhoProduto.getNodeName().equals("produto")) {
                                    produto.setProduto(elemtentFilhoProduto.getTextContent());
                                } else if (elemtentFilhoProduto.getNodeName().equals("quantidade")) {
                                    produto.setQuantidade(elemtentFilhoProduto.getTextContent());
                                } else if (elemtentFilhoProduto.getNodeName().equals("valor")) {
                                    produto.setValor(elemtentFilhoProduto.getTextContent());
                                }
                            }
                        }
                    }
                }
                // Same pattern as xmlProduto, with produtosdeletados as the entry tag and an extra
                // funcionario field.
                if (elemtentFilhoInfCFe.getNodeName().equals("xmlProdutosDeletado")) {
                    NodeList listaFilhoXMLProdutosDeletados = elemtentFilhoInfCFe.getChildNodes();
                    for (int j = 0; j < listaFilhoXMLProdutosDeletados.getLength(); j++) {
                        Node noFinhoXMLProdutosDeletados = listaFilhoXMLProdutosDeletados.item(j);
                        Element elemtentFilhoXMLProduto = (Element) noFinhoXMLProdutosDeletados;
                        if (elemtentFilhoXMLProduto.getNodeName().equals("produtosdeletados")) {
                            NodeList listaFilhoProduto = elemtentFilhoXMLProduto.getChildNodes();
                            // Added to the holder before the inner loop sets its fields, as with
                            // the product entries.
                            xmlProdutosDeletado produto = new xmlProdutosDeletado();
                            impressaoFechamentoCx.addProdutosDeletado(produto);
                            for (int k = 0; k < listaFilhoProduto.getLength(); k++) {
                                Node noFinhoProduto = listaFilhoProduto.item(k);
                                Element elemtentFilhoProduto = (Element) noFinhoProduto;
                                if (elemtentFilhoProduto.getNodeName().equals("codigobarra")) {
                                    produto.setCodigobarra(elemtentFilhoProduto.getTextContent());
                                } else if (elemtentFilhoProduto.getNodeName().equals("produto")) {
                                    produto.setProduto(elemtentFilhoProduto.getTextContent());
                                } else if (elemtentFilhoProduto.getNodeName().equals("quantidade")) {
                                    produto.setQuantidade(elemtentFilhoProduto.getTextContent());
                                } else if (elemtentFilhoProduto.getNodeName().equals("valor")) {
                                    produto.setValor(elemtentFilhoProduto.getTextContent());
                                } else if (elemtentFilhoProduto.getNodeName().equals("funcionario")) {
                                    produto.setFuncionario(elemtentFilhoProduto.getTextContent());
                                }
                            }
                        }
                    }
                }
                // Each faturamentodeletado child becomes one xmlFaturamentoDeletado entry; the
                // local variable is named produto but holds this entry type.
                if (elemtentFilhoInfCFe.getNodeName().equals("xmlFaturamentoDeletado")) {
                    NodeList listaFilhoXMLFaturamentoDeletado = elemtentFilhoInfCFe.getChildNodes();
                    for (int j = 0; j < listaFilhoXMLFaturamentoDeletado.getLength(); j++) {
                        Node noFinhoXMLFaturamentoDeletado = listaFilhoXMLFaturamentoDeletado.item(j);
                        Element elemtentFilhoFaturamentoDeletado = (Element) noFinhoXMLFaturamentoDeletado;
                        if (elemtentFilhoFaturamentoDeletado.getNodeName().equals("faturamentodeletado")) {
                            NodeList listaFilhoFaturamentoDeletado = elemtentFilhoFaturamentoDeletado.getChildNodes();
                            xmlFaturamentoDeletado produto = new xmlFaturamentoDeletado();
                            impressaoFechamentoCx.addFaturamentoDeletado(produto);
                            for (int k = 0; k < listaFilhoFaturamentoDeletado.getLength(); k++) {
                                Node noFinhoProduto = listaFilhoFaturamentoDeletado.item(k);
                                Element elemtentFilhoProduto = (Element) noFinhoProduto;
                                if (elemtentFilhoProduto.getNodeName().equals("valor")) {
                                    produto.setValor(elemtentFilhoProduto.getTextContent());
                                } else if (elemtentFilhoProduto.getNodeName().equals("datahora")) {
                                    produto.setDatahora(elemtentFilhoProduto.getTextContent());
                                } else if (elemtentFilhoProduto.getNodeName().equals("funcionario")) {
                                    produto.setFuncionario(elemtentFilhoProduto.getTextContent());
                                } else if (elemtentFilhoProduto.getNodeName().equals("id__pedido")) {
                                    produto.setId_pedido(elemtentFilhoProduto.getTextContent());
                                } else if (elemtentFilhoProduto.getNodeName().equals("observacao")) {
                                    produto.setObservacao(elemtentFilhoProduto.getTextContent());
                                }
                            }
                        }
                    }
                }

            }
        }
        // Returned even when nothing matched, so callers get a holder object in every case where
        // parsing did not throw.
        return impressaoFechamentoCx;
    }

    /**
     * Reads one desc* group: each descricao child becomes a DescricaoDemonstrativoCaixa attached
     * to the list chosen by nomeDesc, then filled from its nome, valor and id children.
     */
    private void lerDemonstrativo(NodeList listDesc, String nomeDesc, xmlFechamentoCx impressaoFechamentoCx) {
        for (int k = 0; k < listDesc.getLength(); k++) {
            Node noFinhoDesc = listDesc.item(k);
            Element elemtentFilhoDesc = (Element) noFinhoDesc;
            // Only descricao children produce entries; any other child of the group is ignored.
            if (elemtentFilhoDesc.getNodeName().equals("descricao")) {
                NodeList listaFilhoDescricao = elemtentFilhoDesc.getChildNodes();
                DescricaoDemonstrativoCaixa desc = new DescricaoDemonstrativoCaixa();

                // The entry is attached before its fields are filled. A nomeDesc outside the four
                // names would attach it nowhere, though lerXML only passes descBanco, descVr,
                // descCredito or descDebito.
                if (nomeDesc.equals("descBanco")) {
                    impressaoFechamentoCx.getDemonstrativo().addDescBanco(desc);
                } else if (nomeDesc.equals("descVr")) {
                    impressaoFechamentoCx.getDemonstrativo().addVr(desc);
                } else if (nomeDesc.equals("descCredito")) {
                    impressaoFechamentoCx.getDemonstrativo().addCredito(desc);
                } else if (nomeDesc.equals("descDebito")) {
                    impressaoFechamentoCx.getDemonstrativo().addDebito(desc);
                }

                // Each field child is cast to Element like the other loops, so a descricao is
                // expected to hold element children only.
                for (int l = 0; l < listaFilhoDescricao.getLength(); l++) {
                    Node noFinhoDescricao = listaFilhoDescricao.item(l);
                    Element elemtentFilhoDescricao = (Element) noFinhoDescricao;
                    if (elemtentFilhoDescricao.getNodeName().equals("nome")) {
                        desc.setNome(elemtentFilhoDescricao.getTextContent());
                    } else if (elemtentFilhoDescricao.getNodeName().equals("valor")) {
                        // new BigDecimal needs plain numeric text with a dot separator: "12.50"
                        // gives 12.50, while "12,50" throws NumberFormatException, which is
                        // unchecked and leaves imprimirXML.
                        desc.setValor(new BigDecimal(elemtentFilhoDescricao.getTextContent()));
                    } else if (elemtentFilhoDescricao.getNodeName().equals("id")) {
                        // id must be a whole number in int range, such as "7"; other text makes
                        // parseInt throw NumberFormatException.
                        desc.setId(Integer.parseInt(elemtentFilhoDescricao.getTextContent()));
                    }
                }
            }
        }
    }

    /**
     * With fechamento true the full closing report is printed; with false only the short sangria
     * slip is printed from the same parsed holder.
     */
    public void imprimirXML(boolean fechamento, String xml) throws SAXException, ParserConfigurationException, IOException {

        // Parsing finishes before the first output call, so a parse exception prints nothing at
        // all.
        xmlFechamentoCx impressaoFechamentoCx = lerXML(xml);
        // Closing report order: header, RESUMO, DEMONSTRATIVO with itemised lines and totals per
        // payment type, then FECHAMENTO amounts followed by the six quebra lines.
        if (fechamento) {
            imprimir(impressaoFechamentoCx.getTitulo());
            // "" and " " are both used as spacer lines between sections.
            imprimir("");
            imprimir(impressaoFechamentoCx.getOcorrencia());
            imprimirJustificado("OPERADOR DE CAIXA:      ", impressaoFechamentoCx.getFuncionario());
            imprimirJustificado("RESPONSAVEL:      ", impressaoFechamentoCx.getResponsavel());
            imprimirJustificado("ABERTURA :         ", impressaoFechamentoCx.getDatahora());
            imprimirJustificado("FECHAMENTO:       ", impressaoFechamentoCx.getDatahora2());

            imprimir(" ");
            imprimir("RESUMO");
            imprimir(" ");
            // Every resumo amount has each "$" turned into "S" before printing, so "R$ 150,00"
            // prints as "RS 150,00"; the text is otherwise printed as read.
            imprimirJustificado("FATURAMENTO BRUTO:      ", impressaoFechamentoCx.getResumo().getFaturamento().replace("$", "S"));
            // Both the label and the value are wrapped in angle brackets here, so "RS 30,00"
            // prints as "<RS 30,00>"; sangria and estorno below use the same form.
            imprimirJustificado("<VENDAS CREDIARIO>:       ", "<" + impressaoFechamentoCx.getResumo().getVendasPospago().replace("$", "S") + ">");
            imprimirJustificado("FATURAMENTO LIQUIDO:    ", impressaoFechamentoCx.getResumo().getFaturamentoLiquido().replace("$", "S"));
            imprimirJustificado("ABERTURA DE CAIXA:         ", impressaoFechamentoCx.getResumo().getTroco().replace("$", "S"));
            imprimirJustificado("RECEB CREDIARIO :       ", impressaoFechamentoCx.getResumo().getRecebimentoPospago().replace("$", "S"));
            imprimirJustificado("<SANGRIA>:                ", "<" + impressaoFechamentoCx.getResumo().getSangria().replace("$", "S") + ">");
            // estornoDinheiro is the only resumo field checked for null, so its line appears only
            // when the XML supplied it.
            String estornoDinheiro = impressaoFechamentoCx.getResumo().getEstornoDinheiro();
            if (estornoDinheiro != null) {
                imprimirJustificado("<ESTORNO DINHEIRO>:      ", "<" + estornoDinheiro.replace("$", "S") + ">");
            }
            imprimirJustificado("TOTAL NO CAIXA:         ", impressaoFechamentoCx.getResumo().getTotalEmCaixa().replace("$", "S"));
            imprimir("");
            imprimir("DEMONSTRATIVO");
            imprimir("DEM. BANCO:     ");
            // One line per banco entry: the name passes through textoSemAcento and the BigDecimal
            // value through formatoDinheiro, in the order the holder returns the list.
            for (DescricaoDemonstrativoCaixa desc : impressaoFechamentoCx.getDemonstrativo().getDescBanco()) {
                imprimirJustificado(FabioUtil.textoSemAcento(desc.getNome()), formatoDinheiro(desc.getValor()));
            }
            // The total after each list is the XML's own text for that group, not a sum of the
            // lines printed above it.
            imprimirJustificado("TOTAL BANCO:     ", impressaoFechamentoCx.getDemonstrativo().getBanco().replace("$", "S"));
            imprimir("");
            imprimir("DEM. VR E VA:     ");
            for (DescricaoDemonstrativoCaixa desc : impressaoFechamentoCx.getDemonstrativo().getDescVr()) {
                imprimirJustificado(FabioUtil.textoSemAcento(desc.getNome()), formatoDinheiro(desc.getValor()));

            }
            imprimirJustificado("TOTAL VR E VA:     ", impressaoFechamentoCx.getDemonstrativo().getVr().replace("$", "S"));
            imprimir("");
            imprimir("DEM. CREDITO:     ");
            for (DescricaoDemonstrativoCaixa desc : impressaoFechamentoCx.getDemonstrativo().getDescCredito()) {
                imprimirJustificado(FabioUtil.textoSemAcento(desc.getNome()), formatoDinheiro(desc.getValor()));

            }
            imprimirJustificado("TOTAL CREDITO:     ", impressaoFechamentoCx.getDemonstrativo().getCredito().replace("$", "S"));
            imprimir("");
            imprimir("DEM. DEBITO:     ");
            for (DescricaoDemonstrativoCaixa desc : impressaoFechamentoCx.getDemonstrativo().getDescDebito()) {
                imprimirJustificado(FabioUtil.textoSemAcento(desc.getNome()), formatoDinheiro(desc.getValor()));

            }
            imprimirJustificado("TOTAL DEBITO:     ", impressaoFechamentoCx.getDemonstrativo().getDebito().replace("$", "S"));
            imprimir("");
            // Dinheiro has a total but no itemised list, because lerXML reads no descDinheiro
            // group.
            imprimirJustificado("TOTAL DINHEIRO:    ", impressaoFechamentoCx.getDemonstrativo().getDinheiro().replace("$", "S"));
            imprimir("");
            imprimir("FECHAMENTO");
            // The FECHAMENTO amounts come from getFechamento(), separate from the demonstrativo
            // totals printed above even though the tag names match.
            imprimirJustificado("BANCO:            ", impressaoFechamentoCx.getFechamento().getBanco().replace("$", "S"));
            imprimirJustificado("VR E VA:          ", impressaoFechamentoCx.getFechamento().getVr().replace("$", "S"));
            imprimirJustificado("CREDITO:          ", impressaoFechamentoCx.getFechamento().getCredito().replace("$", "S"));
            imprimirJustificado("DEBITO:           ", impressaoFechamentoCx.getFechamento().getDebito().replace("$", "S"));
            imprimirJustificado("DINHEIRO:         ", impressaoFechamentoCx.getFechamento().getDinheiro().replace("$", "S"));

            imprimir("");
            imprimirJustificado("QUEBRA DINHEIRO:  ", impressaoFechamentoCx.getFechamento().getQuebraDinheiro().replace("$", "S"));
            imprimirJustificado("QUEBRA BANCO:     ", impressaoFechamentoCx.getFechamento().getQuebraBanco().replace("$", "S"));
            // The "QUEBRA DEBITO" label prints the value read from the quebraCartao tag; no
            // quebraDebito tag is read.
            imprimirJustificado("QUEBRA DEBITO:    ", impressaoFechamentoCx.getFechamento().getQuebraCartao().replace("$", "S"));
            imprimirJustificado("QUEBRA CREDITO:   ", impressaoFechamentoCx.getFechamento().getQuebraCredito().replace("$", "S"));
            imprimirJustificado("QUEBRA VR E VA:   ", impressaoFechamentoCx.getFechamento().getQuebraVR().replace("$", "S"));
            imprimirJustificado("QUEBRA TOTAL:     ", impressaoFechamentoCx.getFechamento().getQuebraTotal().replace("$", "S"));
        } else {
            imprimir(impressaoFechamentoCx.getTitulo());
            imprimir("");
            String ocorrencia = impressaoFechamentoCx.getOcorrencia();
            // Here ocorrencia is skipped when it is null or only whitespace, whereas the closing
            // report prints it unconditionally.
            if(ocorrencia != null && !ocorrencia.isBlank()){
                imprimir(ocorrencia);
            }
            // The "Sangria" line shows the datahora2 value; datahora is not printed in this
            // branch.
            imprimirJustificado("Sangria:     ", impressaoFechamentoCx.getDatahora2());
            imprimirJustificado("Operador de Caixa: ", impressaoFechamentoCx.getFuncionario());
            imprimirJustificado("Responsavel: ", impressaoFechamentoCx.getResponsavel());
            imprimir(" ");
            // infDinheiro is read from the header tags but printed only in this branch, with the
            // same "$" to "S" swap.
            imprimirJustificado("Dinheiro:    ", impressaoFechamentoCx.getInfDinheiro().replace("$", "S"));
            imprimir("");
            // Final line of the slip; nothing follows it.
            imprimir("Ass:");
        }
    }
    
    /**
     * Formats a BigDecimal with the formatter from FormatGeral.formatDinheiro() and applies the
     * same "$" to "S" swap as the text amounts, so itemised lines match the totals, for example
     * "R$ 12,50" becomes "RS 12,50".
     */
    private String formatoDinheiro(BigDecimal valor){
        return FormatGeral.formatDinheiro().format(valor).replace("$", "S");
    }
}
