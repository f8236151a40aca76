/*
 * Turns an InventarioLorlanexResult into an XML string rooted at mensagemLORLANEXInventario. gerar
 * checks the inventory and builds a header from the reference date, the transmitter CPF and the
 * emitter CNPJ. It then builds a body in which each item is routed by its tipo into a medicamento
 * or insumo entry, marshals the message with JAXB and passes the text to
 * ValidadorEstruturalJaxbLorlanex. Field checks are delegated to ValidacaoLorlanex, and any
 * invalid item aborts generation with an exception before serialization starts, so no partial XML
 * is returned. The class holds only immutable static constants.
 */
package lorlanex.inventarioLorlanex.service;

import java.io.StringWriter;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Objects;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.Marshaller;
import javax.xml.namespace.QName;

import schema.lorlanex.CtInsumoBasicoEntrada;
import schema.lorlanex.CtInsumoInventario;
import schema.lorlanex.CtMedicamentoEntrada;
import schema.lorlanex.CtMedicamentoInventario;
import schema.lorlanex.CtMsgInventario;

import lorlanex.core.ValidacaoLorlanex;
import lorlanex.inventarioLorlanex.model.InventarioLorlanexObj;
import lorlanex.inventarioLorlanex.model.InventarioLorlanexResult;
import lorlanex.xml.ValidadorEstruturalJaxbLorlanex;

/**
 * Gera o XML do inventário LORLANEX a partir dos dados do inventário.
 *
 * <p>Não realiza transmissão e não manipula componentes gráficos.</p>
 */
public class InventarioXmlService {
    /**
     * Writes the header date as year-month-day separated by dashes, with zero-padded month and
     * day.
     */
    private static final DateTimeFormatter DATA = DateTimeFormatter.ISO_LOCAL_DATE;
    /**
     * Qualified name given to the root element when serializar wraps the message in a JAXBElement.
     */
    private static final QName RAIZ = new QName("urn:lorlanex-schema", "mensagemLORLANEXInventario");

    /**
     * Uses the inventory's own CPF as transmitter; a null inventory passes null here and then
     * fails the requireNonNull check in the three-argument overload.
     */
    public String gerar(InventarioLorlanexResult inventario, LocalDate dataReferencia) throws Exception {
        return gerar(inventario, dataReferencia,
                inventario == null ? null : inventario.getCpf());
    }

    /**
     * Rejects, in this order, a null inventory or date, an empty item list, and a non-blank error
     * message carried by the inventory; that message itself becomes the exception text.
     */
    public String gerar(InventarioLorlanexResult inventario, LocalDate dataReferencia,
                        String cpfTransmissor) throws Exception {
        Objects.requireNonNull(inventario, "Inventário obrigatório");
        Objects.requireNonNull(dataReferencia, "Data de referência obrigatória");
        if (inventario.getLista().isEmpty()) {
            throw new IllegalArgumentException("Não há itens controlados para gerar o inventário.");
        }
        if (inventario.getErroMensagem() != null && !inventario.getErroMensagem().isBlank()) {
            throw new IllegalArgumentException(inventario.getErroMensagem());
        }
        CtMsgInventario mensagem = new CtMsgInventario();
        mensagem.setCabecalho(cabecalho(inventario, dataReferencia, cpfTransmissor));
        mensagem.setCorpo(corpo(inventario));
        return serializar(mensagem);
    }

    /**
     * Validates one item by building its XML entry and discarding it, so it applies exactly the
     * checks used during generation; a tipo other than Medicamento or Insumo, compared
     * case-insensitively, throws with the tipo and product in the message.
     */
    public void validarItem(InventarioLorlanexObj item) {
        Objects.requireNonNull(item, "Item do inventário obrigatório");
        if ("Medicamento".equalsIgnoreCase(item.getTipo())) {
            medicamento(item);
        } else if ("Insumo".equalsIgnoreCase(item.getTipo())) {
            insumo(item);
        } else {
            throw new IllegalArgumentException("Tipo de item LORLANEX inválido: "
                    + item.getTipo() + " [" + item.getProduto() + "]");
        }
    }

    /**
     * The CPF passed in, which may differ from the inventory's, goes into the header after
     * ValidacaoLorlanex.cpf, while the CNPJ always comes from the inventory.
     */
    private CtMsgInventario.Cabecalho cabecalho(InventarioLorlanexResult inventario,
                                                LocalDate dataReferencia,
                                                String cpfTransmissor) {
        CtMsgInventario.Cabecalho cabecalho = new CtMsgInventario.Cabecalho();
        cabecalho.setData(DATA.format(dataReferencia));
        cabecalho.setCpfTransmissor(ValidacaoLorlanex.cpf(cpfTransmissor));
        cabecalho.setCnpjEmissor(ValidacaoLorlanex.cnpj(inventario.getCnpj()));
        return cabecalho;
    }

    /**
     * Both containers are set on the body even when one of them ends up empty.
     */
    private CtMsgInventario.Corpo corpo(InventarioLorlanexResult inventario) {
        CtMsgInventario.Corpo corpo = new CtMsgInventario.Corpo();
        CtMsgInventario.Corpo.Insumos insumos = new CtMsgInventario.Corpo.Insumos();
        CtMsgInventario.Corpo.Medicamentos medicamentos =
                new CtMsgInventario.Corpo.Medicamentos();
        for (InventarioLorlanexObj item : inventario.getLista()) {
            if ("Medicamento".equalsIgnoreCase(item.getTipo())) {
                medicamentos.getEntradaMedicamentos().add(medicamento(item));
            } else if ("Insumo".equalsIgnoreCase(item.getTipo())) {
                insumos.getEntradaInsumos().add(insumo(item));
            } else {
                // Reached only for an unknown tipo, where validarItem always throws, so generation
                // stops at the first such item.
                validarItem(item);
            }
        }
        corpo.setInsumos(insumos);
        corpo.setMedicamentos(medicamentos);
        return corpo;
    }

    /**
     * Quantity is normalised by ValidacaoLorlanex and written with toPlainString, so it carries no
     * exponent; the registro is taken from the item's product code.
     */
    private CtMedicamentoInventario medicamento(InventarioLorlanexObj item) {
        CtMedicamentoEntrada medicamento = new CtMedicamentoEntrada();
        medicamento.setClasseTerapeutica(classe(item));
        medicamento.setNumeroLoteMedicamento(ValidacaoLorlanex.lote(item.getLote()));
        medicamento.setQuantidadeMedicamento(
                ValidacaoLorlanex.quantidadeMedicamento(item.getQuantidade()).toPlainString());
        medicamento.setRegistroMSMedicamento(ValidacaoLorlanex.registroMedicamento(item.getCodigoProduto()));
        medicamento.setUnidadeMedidaMedicamento(ValidacaoLorlanex.unidadeMedicamento(item.getUnidadeComercial()));
        CtMedicamentoInventario entrada = new CtMedicamentoInventario();
        entrada.setMedicamentoEntrada(medicamento);
        return entrada;
    }

    /**
     * Unlike medicamento, this reads the product code through codigoDcb, requires a supplier CNPJ,
     * and keeps quantity as a BigDecimal with its own limits.
     */
    private CtInsumoInventario insumo(InventarioLorlanexObj item) {
        CtInsumoBasicoEntrada dados = new CtInsumoBasicoEntrada();
        dados.setClasseTerapeutica(classe(item));
        dados.setCodigoInsumo(ValidacaoLorlanex.codigoDcb(item.getCodigoProduto()));
        dados.setNumeroLoteInsumo(ValidacaoLorlanex.lote(item.getLote()));
        dados.setInsumoCNPJFornecedor(cnpjFornecedor(item));
        dados.setQuantidadeInsumo(quantidadeInsumo(item.getQuantidade()));
        dados.setTipoUnidade(unidadeInsumo(item.getUnidadeComercial()));
        CtInsumoInventario entrada = new CtInsumoInventario();
        entrada.setInsumoEntrada(dados);
        return entrada;
    }

    /**
     * Compares case-insensitively and returns "1" or "2"; any other class, including null, throws
     * with the product name.
     */
    private String classe(InventarioLorlanexObj item) {
        if ("Antimicrobiano".equalsIgnoreCase(item.getClasseTerapeutica())) {
            return "1";
        }
        if ("Sujeito a controle Especial".equalsIgnoreCase(item.getClasseTerapeutica())) {
            return "2";
        }
        throw new IllegalArgumentException("Classe terapêutica inválida: " + item.getProduto());
    }

    /**
     * After ValidacaoLorlanex.quantidade, rejects more than six decimal places or values of
     * 1000000 and above; for example, 12.5 passes, while 0.1234567 and 1000000 fail.
     */
    private BigDecimal quantidadeInsumo(BigDecimal quantidade) {
        BigDecimal normalizada = ValidacaoLorlanex.quantidade(quantidade);
        if (normalizada.scale() > 6 || normalizada.compareTo(new BigDecimal("1000000")) >= 0) {
            throw new IllegalArgumentException("A quantidade de insumo deve ser positiva, "
                    + "menor que 1000000 e ter até 6 casas decimais.");
        }
        // A negative scale is reset to zero without rounding; for example, 1E+2 (scale -2) becomes
        // 100 with scale 0.
        return normalizada.scale() < 0 ? normalizada.setScale(0) : normalizada;
    }

    /**
     * Any IllegalArgumentException from the CNPJ check is replaced by one naming the product, and
     * the original message is dropped.
     */
    private String cnpjFornecedor(InventarioLorlanexObj item) {
        try {
            return ValidacaoLorlanex.cnpj(item.getCnpjFornecedor());
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("O CNPJ do fornecedor do insumo deve conter "
                    + "14 dígitos [" + item.getProduto() + "]");
        }
    }

    /**
     * Trims and upper-cases with Locale.ROOT, so " ml " maps to "2"; the error message echoes the
     * raw input.
     */
    private String unidadeInsumo(String unidade) {
        String normalizada = ValidacaoLorlanex.textoObrigatorio(unidade, "Unidade do insumo")
                .trim().toUpperCase(Locale.ROOT);
        return switch (normalizada) {
            case "U", "UN", "UND", "UNIDADE", "UNIDADES" -> "3";
            case "G", "GR", "GRAMA", "GRAMAS" -> "1";
            case "ML", "MILILITRO", "MILILITROS" -> "2";
            default -> throw new IllegalArgumentException("Unidade de insumo não suportada "
                    + "pelo LORLANEX: " + unidade);
        };
    }

    /**
     * A new JAXBContext is created on every call.
     */
    private String serializar(CtMsgInventario mensagem) throws Exception {
        JAXBContext context = JAXBContext.newInstance(CtMsgInventario.class);
        Marshaller marshaller = context.createMarshaller();
        JAXBElement<CtMsgInventario> element = new JAXBElement<>(RAIZ,
                CtMsgInventario.class, mensagem);
        marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.FALSE);
        // Fragment mode stops the marshaller from writing its own declaration, so the one
        // prepended below is the only one in the output.
        marshaller.setProperty(Marshaller.JAXB_FRAGMENT, Boolean.TRUE);
        StringWriter saida = new StringWriter();
        marshaller.marshal(element, saida);
        String xml = "<?xml version=\"1.0\" encoding=\"iso-8859-1\"?>" + saida;
        // The assembled text, declaration included, is checked against CtMsgInventario before
        // being returned.
        ValidadorEstruturalJaxbLorlanex.validar(xml, CtMsgInventario.class);
        return xml;
    }
}
