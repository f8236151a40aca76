/*
 * Builds the LORLANEX movement message XML from a movement result, a reporting period and lookup
 * maps of sale and invoice data, and also exposes the reversal reconciliation on its own. Items
 * first pass through reconciliarEstornos, which pairs each reversal with one matching original and
 * drops both. classificar then validates every remaining item and sorts it into entry, sale and
 * loss groups for medicamentos and insumos. corpo turns each group into JAXB schema objects,
 * fetching the invoice or sale record for the group key. serializar marshals the tree, prepends an
 * ISO-8859-1 declaration and runs structural validation. Every rule break surfaces as an
 * exception, so gerar returns a string only after all checks pass.
 */
package lorlanex.movimentacaoLorlanex.service;

import java.io.StringWriter;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.Marshaller;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.namespace.QName;

import schema.lorlanex.CtComprador;
import schema.lorlanex.CtEntradaInsumo;
import schema.lorlanex.CtEntradaMedicamento;
import schema.lorlanex.CtInsumo;
import schema.lorlanex.CtInsumoBasicoEntrada;
import schema.lorlanex.CtInsumoPerda;
import schema.lorlanex.CtMedicamento;
import schema.lorlanex.CtMedicamentoEntrada;
import schema.lorlanex.CtMedicamentoVenda;
import schema.lorlanex.CtMsgMovimentacao;
import schema.lorlanex.CtNotaFiscal;
import schema.lorlanex.CtPaciente;
import schema.lorlanex.CtPrescritor;
import schema.lorlanex.CtSaidaInsumoPerda;
import schema.lorlanex.CtSaidaMedicamentoPerda;
import schema.lorlanex.CtSaidaMedicamentoVendaAoConsumidor;
import schema.lorlanex.StOrgaoExpedidor;

import lorlanex.core.PeriodoLorlanex;
import lorlanex.core.ValidacaoLorlanex;
import lorlanex.movimentacaoLorlanex.model.MovimentacaoLorlanexObj;
import lorlanex.movimentacaoLorlanex.model.MovimentacaoLorlanexResult;
import lorlanex.movimentacaoLorlanex.model.NotaFiscalLorlanexDados;
import lorlanex.movimentacaoLorlanex.model.VendaLorlanexDados;
import lorlanex.xml.ValidadorEstruturalJaxbLorlanex;

/**
 * Holds only static final lookups, so one instance can serve repeated calls; each gerar call
 * builds its own JAXB context and marshaller.
 */
public final class MovimentacaoXmlService {

    /**
     * Namespace URI of the root element, used only through RAIZ.
     */
    private static final String NAMESPACE_LORLANEX = "urn:lorlanex-schema";
    /**
     * Prepended by serializar in place of the marshaller's own declaration, which JAXB_FRAGMENT
     * suppresses; gerarIso88591 encodes with the same charset, so the bytes agree with what this
     * line announces.
     */
    private static final String DECLARACAO_XML = "<?xml version=\"1.0\" encoding=\"iso-8859-1\"?>";
    private static final QName RAIZ = new QName(NAMESPACE_LORLANEX, "mensagemLORLANEX");
    /**
     * ISO yyyy-MM-dd format for the date fields that the schema classes take as strings; insumo
     * dates use dataXml instead.
     */
    private static final DateTimeFormatter DATA = DateTimeFormatter.ISO_LOCAL_DATE;
    /**
     * Shared factory for the XMLGregorianCalendar values built by dataXml.
     */
    private static final DatatypeFactory DATAS_XML = DatatypeFactory.newDefaultInstance();
    /**
     * Allowed prescription types; venda also requires type 5 for class 1 and one of 1 to 4 for
     * class 2.
     */
    private static final Set<String> TIPOS_RECEITUARIO = Set.of("1", "2", "3", "4", "5");
    /**
     * Allowed use codes; validarConselho ties code 2 to CRMV prescribers and code 1 to the
     * human-use councils.
     */
    private static final Set<String> TIPOS_USO = Set.of("1", "2");
    /**
     * Accepted buyer document type codes, matched exactly by valorPermitido.
     */
    private static final Set<String> TIPOS_DOCUMENTO = Set.of(
            "1", "2", "4", "5", "6", "7", "8", "10", "11", "13", "14", "19",
            "20", "21", "22", "38", "39", "40", "50", "62");
    /**
     * Councils accepted for a prescriber; validarConselho narrows this set by use code and class.
     */
    private static final Set<String> CONSELHOS =
            Set.of("CRM", "CRMV", "CRO", "CRF", "RMS", "COREN");
    /**
     * The 27 Brazilian federative unit codes, used for the council UF and the document issuing UF.
     */
    private static final Set<String> UFS = Set.of(
            "AC", "AL", "AP", "AM", "BA", "CE", "DF", "ES", "GO", "MA",
            "MT", "MS", "MG", "PA", "PB", "PR", "PE", "PI", "RJ", "RN",
            "RS", "RO", "RR", "SC", "SP", "SE", "TO");
    /**
     * Gives items inside one group a fixed order: product code, lot, quantity and unit, then lot
     * and stock ids as tie breakers. Null strings sort as empty and null quantities as zero, so
     * sorting does not fail on those fields. BigDecimal.compareTo ignores scale, so 2 and 2.00
     * compare equal here and fall through to the next key.
     */
    private static final Comparator<MovimentacaoLorlanexObj> ORDEM_ITEM = Comparator
            .comparing((MovimentacaoLorlanexObj item) -> seguro(item.getCodigoProduto()))
            .thenComparing(item -> seguro(item.getLote()))
            .thenComparing(item -> quantidadeOrdenacao(item.getQuantidade()))
            .thenComparing(item -> seguro(item.getUnidadeComercial()))
            .thenComparingInt(MovimentacaoLorlanexObj::getIdLote)
            .thenComparingInt(MovimentacaoLorlanexObj::getIdEstoque);

    /**
     * Convenience overload that takes the transmitter CPF from the movement result itself. The
     * null guard only avoids a NullPointerException at this point, so the five-argument version
     * can reject a null movimentacao with its own message.
     */
    public String gerar(
            MovimentacaoLorlanexResult movimentacao,
            PeriodoLorlanex periodo,
            Map<String, VendaLorlanexDados> vendas,
            Map<String, NotaFiscalLorlanexDados> notasFiscais) throws Exception {
        return gerar(movimentacao, periodo, vendas, notasFiscais, movimentacao == null ? null : movimentacao.getCpf());
    }

    /**
     * Builds the complete message text in a fixed order: argument checks, the result's own error,
     * emitter CNPJ and transmitter CPF validation, reconciliation and classification of items,
     * normalisation of the lookup maps, then assembly and serialisation. Any failure throws before
     * a string exists.
     */
    public String gerar(
            MovimentacaoLorlanexResult movimentacao,
            PeriodoLorlanex periodo,
            Map<String, VendaLorlanexDados> vendas,
            Map<String, NotaFiscalLorlanexDados> notasFiscais,
            String cpfTransmissor) throws Exception {

        Objects.requireNonNull(movimentacao, "Movimentacao obrigatoria");
        Objects.requireNonNull(periodo, "Periodo obrigatorio");
        Objects.requireNonNull(vendas, "Dados de vendas obrigatorios");
        Objects.requireNonNull(notasFiscais, "Dados de notas fiscais obrigatorios");

        // A result that already carries an error message is refused outright, and that message,
        // trimmed, becomes the exception text.
        if (movimentacao.getErroMensagem() != null && !movimentacao.getErroMensagem().isBlank()) {
            throw new IllegalArgumentException(movimentacao.getErroMensagem().trim());
        }

        String cnpj = ValidacaoLorlanex.cnpj(movimentacao.getCnpj());
        String cpf = ValidacaoLorlanex.cpf(cpfTransmissor);
        // A null list is treated as empty, which yields a message whose medicamento and insumo
        // sections have no elements; the copy keeps later steps independent of the caller's list.
        List<MovimentacaoLorlanexObj> itens = movimentacao.getLista() == null
                ? List.of()
                : List.copyOf(movimentacao.getLista());
        Grupos grupos = classificar(itens, periodo);
        // The lookup maps are normalised only after classification, so item-level errors are
        // reported before duplicate or null lookup entries.
        Map<String, VendaLorlanexDados> vendasNormalizadas = normalizarVendas(vendas);
        Map<String, NotaFiscalLorlanexDados> notasNormalizadas = normalizarNotas(notasFiscais);

        CtMsgMovimentacao mensagem = new CtMsgMovimentacao();
        mensagem.setCabecalho(cabecalho(cnpj, cpf, periodo));
        mensagem.setCorpo(corpo(cnpj, periodo, grupos, vendasNormalizadas, notasNormalizadas));
        return serializar(mensagem);
    }

    /**
     * Public entry to the reversal matching, letting callers see which items will be transmitted.
     * The input is copied before matching and the result comes back as an unmodifiable
     * List.copyOf, so neither the caller's list nor the returned list can be changed through the
     * other.
     */
    public List<MovimentacaoLorlanexObj> reconciliarParaTransmissao(
            List<MovimentacaoLorlanexObj> itens,
            PeriodoLorlanex periodo) {
        Objects.requireNonNull(itens, "Itens da movimentacao obrigatorios");
        Objects.requireNonNull(periodo, "Periodo obrigatorio");
        return List.copyOf(reconciliarEstornos(List.copyOf(itens), periodo));
    }

    /**
     * Returns the same XML as the four-argument gerar, encoded as ISO-8859-1 bytes.
     */
    public byte[] gerarIso88591(
            MovimentacaoLorlanexResult movimentacao,
            PeriodoLorlanex periodo,
            Map<String, VendaLorlanexDados> vendas,
            Map<String, NotaFiscalLorlanexDados> notasFiscais) throws Exception {
        String xml = gerar(movimentacao, periodo, vendas, notasFiscais);
        // String.getBytes would silently replace characters outside Latin-1 with a question mark,
        // so the text is tested first and rejected instead; for example, a name containing a Greek
        // letter fails here rather than being altered. A new encoder is created for each call
        // because CharsetEncoder instances are not thread safe.
        if (!StandardCharsets.ISO_8859_1.newEncoder().canEncode(xml)) {
            throw new IllegalArgumentException(
                    "O XML contem caracteres incompativeis com ISO-8859-1.");
        }
        return xml.getBytes(StandardCharsets.ISO_8859_1);
    }

    /**
     * Header with the emitter CNPJ, the transmitter CPF and the period bounds formatted as
     * yyyy-MM-dd.
     */
    private CtMsgMovimentacao.Cabecalho cabecalho(String cnpj, String cpf, PeriodoLorlanex periodo) {
        CtMsgMovimentacao.Cabecalho cabecalho = new CtMsgMovimentacao.Cabecalho();
        cabecalho.setCnpjEmissor(cnpj);
        cabecalho.setCpfTransmissor(cpf);
        cabecalho.setDataInicio(DATA.format(periodo.inicio()));
        cabecalho.setDataFim(DATA.format(periodo.fim()));
        return cabecalho;
    }

    /**
     * Fills the two sections in a fixed order: medicamento entries, sales and losses, then insumo
     * entries and losses. The group maps are TreeMaps, so entries and sales appear sorted by their
     * invoice or sale key, and the same input always yields the same XML.
     */
    private CtMsgMovimentacao.Corpo corpo(
            String cnpjEmissor,
            PeriodoLorlanex periodo,
            Grupos grupos,
            Map<String, VendaLorlanexDados> vendas,
            Map<String, NotaFiscalLorlanexDados> notasFiscais) {

        CtMsgMovimentacao.Corpo.Medicamentos medicamentos =
                new CtMsgMovimentacao.Corpo.Medicamentos();
        CtMsgMovimentacao.Corpo.Insumos insumos =
                new CtMsgMovimentacao.Corpo.Insumos();

        // Each entry group is keyed by its invoice id; a missing or mismatched invoice record
        // aborts the whole message.
        for (Map.Entry<String, List<MovimentacaoLorlanexObj>> grupo : grupos.entradas().entrySet()) {
            NotaFiscalLorlanexDados nota = exigirNota(grupo.getKey(), notasFiscais);
            medicamentos.getEntradaMedicamentos().add(entrada(cnpjEmissor, periodo, grupo.getValue(), nota));
        }
        // Each sale group shares one prescription record, so all of its items go into a single
        // sale element.
        for (Map.Entry<String, List<MovimentacaoLorlanexObj>> grupo : grupos.vendas().entrySet()) {
            VendaLorlanexDados venda = exigirVenda(grupo.getKey(), vendas);
            medicamentos.getSaidaMedicamentoVendaAoConsumidor().add(venda(periodo, grupo.getValue(), venda));
        }
        // Losses are not grouped: every loss item becomes its own element.
        for (MovimentacaoLorlanexObj item : grupos.perdas()) {
            medicamentos.getSaidaMedicamentoPerda().add(perda(periodo, item));
        }
        for (Map.Entry<String, List<MovimentacaoLorlanexObj>> grupo : grupos.entradasInsumo().entrySet()) {
            NotaFiscalLorlanexDados nota = exigirNota(grupo.getKey(), notasFiscais);
            insumos.getEntradaInsumos().add(entradaInsumo(cnpjEmissor, periodo, grupo.getValue(), nota));
        }
        for (MovimentacaoLorlanexObj item : grupos.perdasInsumo()) {
            insumos.getSaidaInsumoPerda().add(perdaInsumo(periodo, item));
        }

        CtMsgMovimentacao.Corpo corpo = new CtMsgMovimentacao.Corpo();
        corpo.setMedicamentos(medicamentos);
        corpo.setInsumos(insumos);
        return corpo;
    }

    /**
     * Splits the reconciled items into five buckets and validates each item along the way.
     * Reversed pairs are removed first by reconciliarParaTransmissao, so they never reach
     * validation or the XML. Each item is checked for date, type and its type-specific fields
     * before its status is examined, so a malformed item fails on its fields even when its status
     * is also unsupported.
     */
    private Grupos classificar(List<MovimentacaoLorlanexObj> itens, PeriodoLorlanex periodo) {
        Map<String, List<MovimentacaoLorlanexObj>> entradas = new TreeMap<>();
        Map<String, List<MovimentacaoLorlanexObj>> vendas = new TreeMap<>();
        List<MovimentacaoLorlanexObj> perdas = new ArrayList<>();
        Map<String, List<MovimentacaoLorlanexObj>> entradasInsumo = new TreeMap<>();
        List<MovimentacaoLorlanexObj> perdasInsumo = new ArrayList<>();

        for (MovimentacaoLorlanexObj item : reconciliarParaTransmissao(itens, periodo)) {
            Objects.requireNonNull(item, "Item de movimentacao nao pode ser nulo");
            String status = normalizar(item.getStatus());
            validarDataMovimento(item.getDataCadastro(), periodo, "Data do movimento");
            // tipo throws for anything other than MEDICAMENTO or INSUMO, so this flag is false
            // only for medicamentos.
            boolean insumo = "INSUMO".equals(tipo(item));

            // Insumo sales are rejected before field validation, with a message naming the data
            // the XML would need.
            if (insumo && ("VENDA".equals(status) || "SAIDA VENDA".equals(status))) {
                throw erroItem(item, "Venda de insumo bloqueada: o cadastro nao possui quantidade por unidade farmacotecnica, unidade farmacotecnica e quantidade de unidades exigidas pelo XML");
            }
            if (insumo) validarInsumo(item); else validarMedicamento(item);

            // Status values are compared in normalised form, so 'Saída  venda' becomes 'SAIDA
            // VENDA' and matches the sale case.
            switch (status) {
                // Entries are grouped by the order's invoice reference, which must be present;
                // medicamentos and insumos keep separate maps even when they share an invoice.
                case "ENTRADA", "ENTRADA ESTOQUE" -> adicionar(
                        insumo ? entradasInsumo : entradas,
                        ValidacaoLorlanex.textoObrigatorio(item.getPedido(), "Nota fiscal da entrada"),
                        item);
                // Sales are grouped by the LORLANEX id, so items sold together under one id share
                // one prescription record.
                case "VENDA", "SAIDA VENDA" -> adicionar(
                        vendas, ValidacaoLorlanex.textoObrigatorio(item.getIdLorlanex(), "Identificador LORLANEX da venda"), item);
                // All seven loss spellings land here. motivoPerda is called now only to reject a
                // missing or out-of-range reason; perda and perdaInsumo call it again later to
                // write the value.
                case "PERDA", "SAIDA PERDA", "PERDA VENCIMENTO", "PERDA_VENCIMENTO",
                        "SAIDA VENCIMENTO", "SAIDA MEDIC.VENC", "SAIDA MEDIC.VENC." -> {
                    validarDataMovimento(item.getDataCadastro(), periodo, "Data da perda");
                    motivoPerda(item);
                    (insumo ? perdasInsumo : perdas).add(item);
                }
                default -> throw erroItem(item, "Operacao LORLANEX nao suportada: " + item.getStatus());
            }
        }

        // Sorting runs after every item has been added, so each group ends up in ORDEM_ITEM order
        // regardless of input order.
        ordenarGrupos(entradas.values());
        ordenarGrupos(vendas.values());
        ordenarGrupos(entradasInsumo.values());
        // Losses are ordered first by their registration timestamp, then by ORDEM_ITEM for items
        // registered at the same instant.
        perdas.sort(Comparator.comparing(MovimentacaoLorlanexObj::getDataCadastro).thenComparing(ORDEM_ITEM));
        perdasInsumo.sort(Comparator.comparing(MovimentacaoLorlanexObj::getDataCadastro).thenComparing(ORDEM_ITEM));
        return new Grupos(entradas, vendas, perdas, entradasInsumo, perdasInsumo);
    }

    /**
     * Pairs each reversal with one original and drops both. The first pass queues originals by
     * ChaveEstorno in input order. The second pass rebuilds a key for every reversal from its own
     * fields and the operation it names, then takes the earliest queued original. Example: two
     * identical sales A and B plus one reversal of that sale leave only B. A reversal with no
     * usable key, or with no queued original left, aborts the whole run.
     */
    private List<MovimentacaoLorlanexObj> reconciliarEstornos(
            List<MovimentacaoLorlanexObj> itens,
            PeriodoLorlanex periodo) {
        Map<ChaveEstorno, Deque<Integer>> originais = new HashMap<>();
        // Removal is tracked by index rather than by equals, so two items with identical fields
        // are never confused.
        boolean[] removido = new boolean[itens.size()];

        for (int indice = 0; indice < itens.size(); indice++) {
            MovimentacaoLorlanexObj item = Objects.requireNonNull(itens.get(indice), "Item de movimentacao nao pode ser nulo");
            // Every item, reversals included, is date-checked in this pass, which also rejects
            // null items before the second pass reads them.
            validarDataMovimento(item.getDataCadastro(), periodo, "Data do movimento");
            // Reversals are skipped while indexing, so one reversal can never be taken as the
            // original of another.
            if (normalizar(item.getStatus()).contains("ESTORNO")) continue;
            String operacao = operacaoEstornavel(item.getStatus());
            // Only sale and loss statuses can be reversed. Entries and unknown statuses are never
            // indexed, so a reversal that names an entry gets no key and throws below.
            if (operacao == null) continue;
            ChaveEstorno chave = chaveEstorno(item, operacao);
            // An original without a usable reference is still transmitted; it just cannot be the
            // target of a reversal.
            if (chave != null) {
                originais.computeIfAbsent(chave, ignorada -> new ArrayDeque<>()).addLast(indice);
            }
        }

        for (int indice = 0; indice < itens.size(); indice++) {
            MovimentacaoLorlanexObj estorno = itens.get(indice);
            if (!normalizar(estorno.getStatus()).contains("ESTORNO")) continue;
            // The reversal's own status only marks it as a reversal; the operation it undoes comes
            // from getOperacaoEstornada, mapped to the same canonical name the originals use.
            String operacao = operacaoEstornavel(estorno.getOperacaoEstornada());
            ChaveEstorno chave = operacao == null ? null : chaveEstorno(estorno, operacao);
            if (chave == null) {
                throw erroItem(estorno, "Estorno sem referencia confiavel para a operacao original");
            }
            Deque<Integer> candidatos = originais.get(chave);
            if (candidatos == null || candidatos.isEmpty()) {
                throw new ConflitoEstornoLorlanexException(estorno);
            }
            // Each reversal consumes exactly one original: two reversals with the same key take
            // two originals, and a third with nothing left throws
            // ConflitoEstornoLorlanexException.
            removido[candidatos.removeFirst()] = true;
            removido[indice] = true;
        }

        // Surviving items keep their original relative order.
        List<MovimentacaoLorlanexObj> reconciliados = new ArrayList<>();
        for (int indice = 0; indice < itens.size(); indice++) {
            if (!removido[indice]) reconciliados.add(itens.get(indice));
        }
        return reconciliados;
    }

    /**
     * Builds the matching key from every field that must agree between an original and its
     * reversal: operation, reference, product id and code, lot, quantity, unit, type, class,
     * supplier and loss reason. A null return means the item carries no usable reference.
     */
    private ChaveEstorno chaveEstorno(MovimentacaoLorlanexObj item, String operacao) {
        String referencia;
        if ("SAIDA VENDA".equals(operacao)) {
            if (item.getIdLorlanex() == null || item.getIdLorlanex().isBlank()
                    || item.getReferenciaEstorno() == null || item.getReferenciaEstorno().isBlank()) {
                return null;
            }
            // A sale is identified by both its LORLANEX id and the reversal reference, so the same
            // reference under two different sales never matches across them.
            referencia = item.getIdLorlanex().trim() + "|" + item.getReferenciaEstorno().trim();
        } else {
            // Losses are matched on the reversal reference alone, together with the other key
            // fields.
            referencia = item.getReferenciaEstorno();
        }
        if (referencia == null || referencia.isBlank()) {
            return null;
        }
        // Trailing zeros are stripped because BigDecimal equality counts scale: 2.00 and 2.0 both
        // become 2, so an original and its reversal match whatever scale each was stored with.
        BigDecimal quantidade = item.getQuantidade() == null
                ? null
                : item.getQuantidade().stripTrailingZeros();
        String tipo = normalizar(item.getTipo());
        boolean insumo = "INSUMO".equals(tipo);
        // Product codes go through the validator matching the item's type, so an invalid code
        // fails here with that validator's exception before any matching happens.
        String codigoProduto = insumo
                ? ValidacaoLorlanex.codigoDcb(item.getCodigoProduto())
                : ValidacaoLorlanex.registroMedicamento(item.getCodigoProduto());
        // For insumos the supplier CNPJ always passes through validation. For medicamentos a blank
        // value is kept as an empty string, so an original and a reversal that both lack a
        // supplier still produce equal keys.
        String cnpjInformado = item.getCnpjFornecedor() == null ? "" : item.getCnpjFornecedor().trim();
        String cnpjFornecedor;
        if (insumo) {
            cnpjFornecedor = ValidacaoLorlanex.cnpj(cnpjInformado);
        } else {
            cnpjFornecedor = cnpjInformado.isEmpty() ? "" : ValidacaoLorlanex.cnpj(cnpjInformado);
        }
        return new ChaveEstorno(
                operacao,
                referencia.trim(),
                item.getIdProduto(),
                codigoProduto,
                normalizar(item.getLote()),
                quantidade,
                normalizar(item.getUnidadeComercial()),
                tipo,
                normalizar(item.getClasseTerapeutica()),
                cnpjFornecedor,
                item.getMotivoPerda());
    }

    /**
     * Maps every sale spelling to SAIDA VENDA and every loss spelling to SAIDA PERDA, so an
     * original and a reversal written with different spellings still share a key; anything else,
     * entries included, yields null.
     */
    private static String operacaoEstornavel(String status) {
        return switch (normalizar(status)) {
            case "VENDA", "SAIDA VENDA" -> "SAIDA VENDA";
            case "PERDA", "SAIDA PERDA", "PERDA VENCIMENTO", "PERDA_VENCIMENTO",
                    "SAIDA VENCIMENTO", "SAIDA MEDIC.VENC", "SAIDA MEDIC.VENC." -> "SAIDA PERDA";
            default -> null;
        };
    }

    /**
     * Builds one entry element for an invoice group. The receipt date must fall within the period
     * and the emission date may not come after it: emission on the day after receipt is refused,
     * while the same day passes.
     */
    private CtEntradaMedicamento entrada(
            String cnpjEmissor,
            PeriodoLorlanex periodo,
            List<MovimentacaoLorlanexObj> itens,
            NotaFiscalLorlanexDados dados) {

        LocalDate recebimento = dataObrigatoria(
                dados.dataRecebimento(), "Data de recebimento da nota");
        validarDataMovimento(recebimento.atStartOfDay(), periodo, "Data de recebimento da nota");
        LocalDate emissao = dataObrigatoria(dados.dataEmissao(), "Data de emissao da nota");
        if (emissao.isAfter(recebimento)) {
            throw new IllegalArgumentException("A data de emissao da nota nao pode ser posterior ao recebimento.");
        }

        CtEntradaMedicamento entrada = new CtEntradaMedicamento();
        entrada.setNotaFiscalEntradaMedicamento(notaFiscal(cnpjEmissor, dados, emissao));
        entrada.setDataRecebimentoMedicamento(DATA.format(recebimento));
        for (MovimentacaoLorlanexObj item : itens) {
            CtMedicamentoEntrada medicamento = new CtMedicamentoEntrada();
            medicamento.setClasseTerapeutica(classe(item));
            preencherMedicamentoEntrada(medicamento, item);
            entrada.getMedicamentoEntrada().add(medicamento);
        }
        return entrada;
    }

    /**
     * Insumo counterpart of entrada with the same date rules plus a per-lot supplier check. Here
     * the receipt date is written as an XMLGregorianCalendar, whereas the medicamento entry takes
     * a formatted string.
     */
    private CtEntradaInsumo entradaInsumo(
            String cnpjEmissor,
            PeriodoLorlanex periodo,
            List<MovimentacaoLorlanexObj> itens,
            NotaFiscalLorlanexDados dados) {
        LocalDate recebimento = dataObrigatoria(
                dados.dataRecebimento(), "Data de recebimento da nota");
        validarDataMovimento(recebimento.atStartOfDay(), periodo, "Data de recebimento da nota");
        LocalDate emissao = dataObrigatoria(dados.dataEmissao(), "Data de emissao da nota");
        if (emissao.isAfter(recebimento)) {
            throw new IllegalArgumentException("A data de emissao da nota nao pode ser posterior ao recebimento.");
        }
        String cnpjOrigem = ValidacaoLorlanex.cnpj(dados.cnpjOrigem());

        CtEntradaInsumo entrada = new CtEntradaInsumo();
        entrada.setNotaFiscalEntradaInsumo(notaFiscal(cnpjEmissor, dados, emissao));
        entrada.setDataRecebimentoInsumo(dataXml(recebimento));
        for (MovimentacaoLorlanexObj item : itens) {
            String fornecedor = cnpjFornecedor(item);
            // Both sides come from ValidacaoLorlanex.cnpj, so validated values are compared, and
            // any lot whose supplier differs from the invoice origin stops the message.
            if (!cnpjOrigem.equals(fornecedor)) {
                throw erroItem(item, "O CNPJ fornecedor do lote diverge do CNPJ de origem da nota fiscal");
            }
            entrada.getInsumoEntrada().add(insumoBasico(item));
        }
        return entrada;
    }

    /**
     * Invoice header shared by both entry kinds; the operation type is always written as "1" and
     * the destination is the emitting establishment.
     */
    private CtNotaFiscal notaFiscal(
            String cnpjEmissor,
            NotaFiscalLorlanexDados dados,
            LocalDate emissao) {
        CtNotaFiscal nota = new CtNotaFiscal();
        // numeroNota accepts only 1 to 9 digits and keeps leading zeros.
        nota.setNumeroNotaFiscal(numeroNota(dados.numeroNota()));
        nota.setTipoOperacaoNotaFiscal("1");
        nota.setDataNotaFiscal(DATA.format(emissao));
        nota.setCnpjOrigem(ValidacaoLorlanex.cnpj(dados.cnpjOrigem()));
        nota.setCnpjDestino(cnpjEmissor);
        return nota;
    }

    /**
     * Builds one sale element for a group of items sharing one prescription record. All validation
     * runs before any element is built: allowed codes, class agreement, council, the prescription
     * snapshot, prescription validity and the sale date.
     */
    private CtSaidaMedicamentoVendaAoConsumidor venda(
            PeriodoLorlanex periodo,
            List<MovimentacaoLorlanexObj> itens,
            VendaLorlanexDados dados) {

        String tipoReceituario = valorPermitido(
                dados.tipoReceituario(), TIPOS_RECEITUARIO, "Tipo de receituario");
        String tipoUso = valorPermitido(dados.tipoUso(), TIPOS_USO, "Tipo de uso");
        // classeVenda also requires every item's class to equal the class stored with the sale
        // data.
        int classe = classeVenda(itens, dados);
        Integer tipoEsperado = dados.tipoReceituarioEsperado();
        Integer validadeReceitaDias = dados.validadeReceitaDias();
        // The snapshot must exist and agree with the declared type; for example, a declared type 5
        // against an expected 3 throws.
        if (tipoEsperado == null || validadeReceitaDias == null
                || !tipoReceituario.equals(tipoEsperado.toString())) {
            throw new IllegalArgumentException("A venda nao possui snapshot valido da regra de receituario do produto.");
        }
        // Class 1 requires receituario type 5, and class 2 forbids it.
        if (classe == 1 && !"5".equals(tipoReceituario)
                || classe == 2 && "5".equals(tipoReceituario)) {
            throw new IllegalArgumentException("O tipo de receituario nao corresponde a classe terapeutica do medicamento.");
        }
        validarConselho(dados.conselho(), tipoUso, classe);
        LocalDate dataReceita = dataObrigatoria(dados.dataReceita(), "Data da receita");
        LocalDate dataVenda = dataObrigatoria(dados.dataVenda(), "Data da venda");
        // Snapshot limits per class: class 1 needs expected type 5 and exactly 90 validity days
        // when usoProlongado is S in any case, otherwise 10; class 2 needs expected type 1 to 4
        // and 1 to 30 days. A class 1 sale with usoProlongado N and 30 days is refused.
        if (classe == 1 && (tipoEsperado != 5
                || validadeReceitaDias != ("S".equalsIgnoreCase(dados.usoProlongado()) ? 90 : 10))
                || classe == 2 && (tipoEsperado < 1 || tipoEsperado > 4
                || validadeReceitaDias < 1 || validadeReceitaDias > 30)) {
            throw new IllegalArgumentException("Snapshot de tipo/validade do receituario inconsistente com a classe terapeutica.");
        }
        // The prolonged-use flag passed on can be true only for class 1.
        ValidacaoLorlanex.validadeReceita(dataReceita, dataVenda, classe, validadeReceitaDias,
                classe == 1 && "S".equalsIgnoreCase(dados.usoProlongado()));
        validarDataMovimento(dataVenda.atStartOfDay(), periodo, "Data da venda");

        CtSaidaMedicamentoVendaAoConsumidor saida =
                new CtSaidaMedicamentoVendaAoConsumidor();
        saida.setTipoReceituarioMedicamento(tipoReceituario);
        saida.setNumeroNotificacaoMedicamento(notificacao(dados.numeroNotificacao(), tipoReceituario));
        saida.setDataPrescricaoMedicamento(DATA.format(dataReceita));
        saida.setPrescritorMedicamento(prescritor(dados));
        saida.setUsoMedicamento(tipoUso);
        saida.setDataVendaMedicamento(DATA.format(dataVenda));
        // Patient data goes only on class 1 sales with use code 1, and buyer data only on class 2
        // sales; a class 1 sale with use code 2 carries neither.
        if (classe == 1 && "1".equals(tipoUso)) {
            saida.setPacienteMedicamento(paciente(dados));
        } else if (classe == 2) {
            saida.setCompradorMedicamento(comprador(dados));
        }

        for (MovimentacaoLorlanexObj item : itens) {
            CtMedicamentoVenda medicamento =
                    new CtMedicamentoVenda();
            // For class 1 each item gets S or N, and a missing or different value throws here;
            // class 2 items get an empty string.
            medicamento.setUsoProlongado(classe == 1
                    ? valorPermitido(dados.usoProlongado(), Set.of("S", "N"), "Uso prolongado")
                    : "");
            medicamento.setRegistroMSMedicamento(registroMs(item));
            medicamento.setNumeroLoteMedicamento(ValidacaoLorlanex.lote(item.getLote()));
            medicamento.setQuantidadeMedicamento(quantidade(item));
            medicamento.setUnidadeMedidaMedicamento(
                    ValidacaoLorlanex.unidadeMedicamento(item.getUnidadeComercial()));
            saida.getMedicamentoVenda().add(medicamento);
        }
        return saida;
    }

    /**
     * Builds one loss element per item. The date is checked again here so the method holds when
     * used on its own, and the loss date is the day part of the registration timestamp.
     */
    private CtSaidaMedicamentoPerda perda(
            PeriodoLorlanex periodo,
            MovimentacaoLorlanexObj item) {
        validarDataMovimento(item.getDataCadastro(), periodo, "Data da perda");

        CtMedicamento medicamento = new CtMedicamento();
        medicamento.setRegistroMSMedicamento(registroMs(item));
        medicamento.setNumeroLoteMedicamento(ValidacaoLorlanex.lote(item.getLote()));
        medicamento.setQuantidadeMedicamento(quantidade(item));
        medicamento.setUnidadeMedidaMedicamento(
                ValidacaoLorlanex.unidadeMedicamento(item.getUnidadeComercial()));

        CtSaidaMedicamentoPerda perda =
                new CtSaidaMedicamentoPerda();
        perda.setMotivoPerdaMedicamento(motivoPerda(item));
        perda.setMedicamentoPerda(medicamento);
        perda.setDataPerdaMedicamento(DATA.format(item.getDataCadastro().toLocalDate()));
        return perda;
    }

    /**
     * For an insumo loss, the supplier CNPJ is validated once and written both inside the lot
     * reference and on the loss itself.
     */
    private CtSaidaInsumoPerda perdaInsumo(
            PeriodoLorlanex periodo,
            MovimentacaoLorlanexObj item) {
        validarDataMovimento(item.getDataCadastro(), periodo, "Data da perda");
        String fornecedor = cnpjFornecedor(item);

        CtInsumoPerda substancia = new CtInsumoPerda();
        substancia.setInsumoPerda(insumoReferencia(item, fornecedor));
        substancia.setQuantidadeInsumoPerda(quantidadeInsumo(item));
        substancia.setTipoUnidadePerda(unidadeInsumo(item.getUnidadeComercial()));

        CtSaidaInsumoPerda perda = new CtSaidaInsumoPerda();
        perda.setMotivoPerdaInsumo(motivoPerda(item));
        perda.setSubstanciaInsumoPerda(substancia);
        perda.setDataPerdaInsumo(dataXml(item.getDataCadastro().toLocalDate()));
        perda.setInsumoCNPJFornecedor(fornecedor);
        return perda;
    }

    /**
     * Entry line for one insumo lot; validarInsumo already ran every converter used here, so bad
     * fields have already failed during classification.
     */
    private CtInsumoBasicoEntrada insumoBasico(MovimentacaoLorlanexObj item) {
        CtInsumoBasicoEntrada insumo = new CtInsumoBasicoEntrada();
        insumo.setClasseTerapeutica(classe(item));
        insumo.setCodigoInsumo(codigoDcb(item));
        insumo.setNumeroLoteInsumo(ValidacaoLorlanex.lote(item.getLote()));
        insumo.setInsumoCNPJFornecedor(cnpjFornecedor(item));
        insumo.setQuantidadeInsumo(quantidadeInsumo(item));
        insumo.setTipoUnidade(unidadeInsumo(item.getUnidadeComercial()));
        return insumo;
    }

    /**
     * Lot reference for a loss; the supplier is passed in so it matches the value set on the loss
     * element.
     */
    private CtInsumo insumoReferencia(MovimentacaoLorlanexObj item, String fornecedor) {
        CtInsumo insumo = new CtInsumo();
        insumo.setCodigoInsumo(codigoDcb(item));
        insumo.setNumeroLoteInsumo(ValidacaoLorlanex.lote(item.getLote()));
        insumo.setInsumoCNPJFornecedor(fornecedor);
        return insumo;
    }

    /**
     * Prescriber block: name up to 100 characters, registration up to 30, a council from CONSELHOS
     * and a valid UF.
     */
    private CtPrescritor prescritor(VendaLorlanexDados dados) {
        CtPrescritor prescritor = new CtPrescritor();
        prescritor.setNomePrescritor(texto(dados.nomePrescritor(), "Nome do prescritor", 100));
        prescritor.setNumeroRegistroProfissional(
                texto(dados.registroPrescritor(), "Registro do prescritor", 30));
        prescritor.setConselhoProfissional(valorPermitido(
                dados.conselho(), CONSELHOS, "Conselho profissional"));
        prescritor.setUFConselho(uf(dados.ufConselho(), "UF do conselho"));
        return prescritor;
    }

    /**
     * The class stored with the sale must be 1 or 2. Each item's class is mapped through classe,
     * which returns only "1" or "2", so any item whose class differs from the sale's aborts the
     * sale.
     */
    private int classeVenda(List<MovimentacaoLorlanexObj> itens, VendaLorlanexDados dados) {
        if (dados.classeTerapeutica() != 1 && dados.classeTerapeutica() != 2) {
            throw new IllegalArgumentException("Classe terapeutica ausente nos dados da venda.");
        }
        for (MovimentacaoLorlanexObj item : itens) {
            int classeItem = "1".equals(classe(item)) ? 1 : 2;
            if (classeItem != dados.classeTerapeutica()) {
                throw erroItem(item, "Classe terapeutica divergente dos dados regulatorios da venda");
            }
        }
        return dados.classeTerapeutica();
    }

    /**
     * Examples: use code 2 with CRM throws; use code 1 with COREN passes for class 1 but throws
     * for class 2; CRMV is never accepted with use code 1.
     */
    private void validarConselho(String valor, String tipoUso, int classe) {
        String conselho = valorPermitido(valor, CONSELHOS, "Conselho profissional");
        if ("2".equals(tipoUso) && !"CRMV".equals(conselho)) {
            throw new IllegalArgumentException("Medicamento veterinario exige prescritor CRMV.");
        }
        Set<String> conselhosHumanos = classe == 1
                ? Set.of("CRM", "CRO", "CRF", "RMS", "COREN")
                : Set.of("CRM", "CRO", "CRF", "RMS");
        if ("1".equals(tipoUso) && !conselhosHumanos.contains(conselho)) {
            throw new IllegalArgumentException("Conselho profissional invalido para medicamento de uso humano.");
        }
    }

    /**
     * The notification number is mandatory for receituario types 2, 3 and 4; for other types it is
     * validated only when present and is otherwise written as an empty string.
     */
    private String notificacao(String valor, String tipoReceituario) {
        if (Set.of("2", "3", "4").contains(tipoReceituario)) {
            return ValidacaoLorlanex.notificacao(valor);
        }
        if (valor != null && !valor.isBlank()) {
            return ValidacaoLorlanex.notificacao(valor);
        }
        return "";
    }

    /**
     * Buyer block for class 2 sales, with the same length limits and UF list as the prescriber.
     */
    private CtComprador comprador(VendaLorlanexDados dados) {
        CtComprador comprador = new CtComprador();
        comprador.setNomeComprador(texto(dados.nomeComprador(), "Nome do comprador", 100));
        comprador.setTipoDocumento(valorPermitido(
                dados.tipoDocumento(), TIPOS_DOCUMENTO, "Tipo do documento"));
        comprador.setNumeroDocumento(texto(dados.numeroDocumento(), "Numero do documento", 30));
        comprador.setOrgaoExpedidor(orgaoExpedidor(dados.orgaoExpedidor()));
        comprador.setUFEmissaoDocumento(uf(dados.ufExpedicao(), "UF de expedicao"));
        return comprador;
    }

    /**
     * Age must be 0 to 999, and unit and sex must each be 1 or 2. The patient name comes from the
     * buyer name field, and a blank CID becomes an empty string.
     */
    private CtPaciente paciente(VendaLorlanexDados dados) {
        if (dados.idade() < 0 || dados.idade() > 999) {
            throw new IllegalArgumentException("Idade do paciente invalida.");
        }
        if (dados.unidadeIdade() < 1 || dados.unidadeIdade() > 2) {
            throw new IllegalArgumentException("Unidade de idade do paciente invalida.");
        }
        if (dados.sexo() < 1 || dados.sexo() > 2) {
            throw new IllegalArgumentException("Sexo do paciente invalido.");
        }

        CtPaciente paciente = new CtPaciente();
        paciente.setNome(texto(dados.nomeComprador(), "Nome do paciente", 100));
        paciente.setIdade(dados.idade());
        paciente.setUnidadeIdade(dados.unidadeIdade());
        paciente.setSexo(dados.sexo());
        paciente.setCid(textoOpcional(dados.cid(), 4, "CID"));
        return paciente;
    }

    /**
     * Copies the four common medicamento fields into an entry line, using the same converters as
     * venda and perda.
     */
    private void preencherMedicamentoEntrada(
            CtMedicamentoEntrada medicamento,
            MovimentacaoLorlanexObj item) {
        medicamento.setRegistroMSMedicamento(registroMs(item));
        medicamento.setNumeroLoteMedicamento(ValidacaoLorlanex.lote(item.getLote()));
        medicamento.setQuantidadeMedicamento(quantidade(item));
        medicamento.setUnidadeMedidaMedicamento(
                ValidacaoLorlanex.unidadeMedicamento(item.getUnidadeComercial()));
    }

    /**
     * Runs the same converters as the XML builders and discards their results, so a bad field
     * fails during classification with the product name attached.
     */
    private void validarMedicamento(MovimentacaoLorlanexObj item) {
        registroMs(item);
        ValidacaoLorlanex.lote(item.getLote());
        quantidade(item);
        ValidacaoLorlanex.unidadeMedicamento(item.getUnidadeComercial());
    }

    /**
     * Insumo equivalent of validarMedicamento, covering class, DCB code, lot, supplier, quantity
     * and unit.
     */
    private void validarInsumo(MovimentacaoLorlanexObj item) {
        classe(item);
        codigoDcb(item);
        ValidacaoLorlanex.lote(item.getLote());
        cnpjFornecedor(item);
        quantidadeInsumo(item);
        unidadeInsumo(item.getUnidadeComercial());
    }

    private String tipo(MovimentacaoLorlanexObj item) {
        String tipo = normalizar(item.getTipo());
        if (!"MEDICAMENTO".equals(tipo) && !"INSUMO".equals(tipo)) {
            throw erroItem(item, "Tipo de item LORLANEX invalido: " + item.getTipo());
        }
        return tipo;
    }

    /**
     * Rethrows validator errors through erroItem so the message names the product; registroMs and
     * quantidade follow the same pattern.
     */
    private String codigoDcb(MovimentacaoLorlanexObj item) {
        try { return ValidacaoLorlanex.codigoDcb(item.getCodigoProduto()); }
        catch (IllegalArgumentException ex) { throw erroItem(item, ex.getMessage()); }
    }

    /**
     * The validator's message is replaced with a fixed text, which still gets the product name
     * appended.
     */
    private String cnpjFornecedor(MovimentacaoLorlanexObj item) {
        try { return ValidacaoLorlanex.cnpj(item.getCnpjFornecedor()); }
        catch (IllegalArgumentException ex) { throw erroItem(item, "CNPJ do fornecedor do insumo invalido"); }
    }

    /**
     * Insumo quantity must be below 1000000 with at most six decimals, and a failure is rethrown
     * with the product name. A negative scale is widened to zero so the value carries no exponent;
     * for example, 1E+2 becomes 100.
     */
    private BigDecimal quantidadeInsumo(MovimentacaoLorlanexObj item) {
        try {
            BigDecimal quantidade = ValidacaoLorlanex.quantidade(item.getQuantidade());
            if (quantidade.scale() > 6 || quantidade.compareTo(new BigDecimal("1000000")) >= 0) {
                throw new IllegalArgumentException("A quantidade de insumo deve ser menor que 1000000 e ter ate 6 casas decimais.");
            }
            return quantidade.scale() < 0 ? quantidade.setScale(0) : quantidade;
        } catch (IllegalArgumentException ex) { throw erroItem(item, ex.getMessage()); }
    }

    /**
     * Unit spellings are normalised before matching, so 'gramas', 'Gr' or 'und' all resolve. This
     * error is not wrapped by erroItem, so it names the raw input but not the product.
     */
    private String unidadeInsumo(String valor) {
        String unidade = normalizar(ValidacaoLorlanex.textoObrigatorio(valor, "Unidade do insumo"));
        return switch (unidade) {
            case "G", "GR", "GRAMA", "GRAMAS" -> "1";
            case "ML", "MILILITRO", "MILILITROS" -> "2";
            case "U", "UN", "UND", "UNIDADE", "UNIDADES" -> "3";
            default -> throw new IllegalArgumentException("Unidade de insumo nao suportada pelo LORLANEX: " + valor);
        };
    }

    /**
     * Accepts either the numeric code or its text name, ignoring accents and case; for example,
     * 'Antimicrobiano' gives "1" and 'controle especial' gives "2".
     */
    private String classe(MovimentacaoLorlanexObj item) {
        String classe = normalizar(item.getClasseTerapeutica());
        if ("1".equals(classe) || "ANTIMICROBIANO".equals(classe)) {
            return "1";
        }
        if ("2".equals(classe) || "SUJEITO A CONTROLE ESPECIAL".equals(classe)
                || "CONTROLE ESPECIAL".equals(classe)) {
            return "2";
        }
        throw erroItem(item, "Classe terapeutica invalida: " + item.getClasseTerapeutica());
    }

    private String registroMs(MovimentacaoLorlanexObj item) {
        try { return ValidacaoLorlanex.registroMedicamento(item.getCodigoProduto()); }
        catch (IllegalArgumentException ex) { throw erroItem(item, ex.getMessage()); }
    }

    /**
     * The validated quantity is written in plain notation, never with an exponent.
     */
    private String quantidade(MovimentacaoLorlanexObj item) {
        try { return ValidacaoLorlanex.quantidadeMedicamento(item.getQuantidade()).toPlainString(); }
        catch (IllegalArgumentException ex) { throw erroItem(item, ex.getMessage()); }
    }

    /**
     * A missing reason is refused rather than defaulted, only 1 to 10 is accepted, and the number
     * is written as its decimal text.
     */
    private String motivoPerda(MovimentacaoLorlanexObj item) {
        Integer motivo = item.getMotivoPerda();
        if (motivo == null) {
            throw erroItem(item, "Motivo regulatorio da perda nao informado; "
                    + "registro legado ambiguo nao pode ser classificado automaticamente como vencimento");
        }
        if (motivo < 1 || motivo > 10) {
            throw erroItem(item, "Motivo regulatorio da perda deve estar entre 1 e 10");
        }
        return motivo.toString();
    }

    /**
     * Compares only the calendar day, inclusive at both ends, so a movement at 23:59 on the
     * period's last day passes and one just after midnight on the next day fails.
     */
    private void validarDataMovimento(
            LocalDateTime data,
            PeriodoLorlanex periodo,
            String campo) {
        if (data == null) {
            throw new IllegalArgumentException(campo + " e obrigatoria.");
        }
        LocalDate dia = data.toLocalDate();
        if (dia.isBefore(periodo.inicio()) || dia.isAfter(periodo.fim())) {
            throw new IllegalArgumentException(campo + " esta fora do periodo informado.");
        }
    }

    /**
     * Builds the calendar from the ISO yyyy-MM-dd text, so it carries a date with no time or time
     * zone.
     */
    private static XMLGregorianCalendar dataXml(LocalDate data) {
        return DATAS_XML.newXMLGregorianCalendar(data.toString());
    }

    /**
     * Looks the invoice up by the group key, then checks that the record's own id names the same
     * invoice, so a record filed under the wrong key is rejected.
     */
    private NotaFiscalLorlanexDados exigirNota(
            String id,
            Map<String, NotaFiscalLorlanexDados> notasFiscais) {
        NotaFiscalLorlanexDados nota = notasFiscais.get(id);
        if (nota == null) {
            throw new IllegalArgumentException("Nota fiscal nao encontrada para a entrada: " + id);
        }
        if (!id.equals(chave(nota.idNota(), "Identificador da nota fiscal"))) {
            throw new IllegalArgumentException("A nota fiscal retornada nao corresponde a entrada " + id + ".");
        }
        return nota;
    }

    /**
     * Same two-step lookup as exigirNota, for sale records keyed by the LORLANEX id.
     */
    private VendaLorlanexDados exigirVenda(
            String id,
            Map<String, VendaLorlanexDados> vendas) {
        VendaLorlanexDados venda = vendas.get(id);
        if (venda == null) {
            throw new IllegalArgumentException("Dados regulatorios nao encontrados para a venda: " + id);
        }
        if (!id.equals(chave(venda.idLorlanex(), "Identificador LORLANEX da venda"))) {
            throw new IllegalArgumentException("Os dados regulatorios nao correspondem a venda " + id + ".");
        }
        return venda;
    }

    /**
     * Rebuilds the caller's map under validated keys; a null record, or two raw keys that end up
     * as the same key, throws.
     */
    private Map<String, VendaLorlanexDados> normalizarVendas(
            Map<String, VendaLorlanexDados> origem) {
        Map<String, VendaLorlanexDados> normalizado = new HashMap<>();
        origem.forEach((id, venda) -> {
            String chave = chave(id, "Identificador LORLANEX da venda");
            if (venda == null || normalizado.putIfAbsent(chave, venda) != null) {
                throw new IllegalArgumentException("Venda duplicada ou nula: " + chave);
            }
        });
        return normalizado;
    }

    /**
     * Invoice counterpart of normalizarVendas, with the same null and duplicate rules.
     */
    private Map<String, NotaFiscalLorlanexDados> normalizarNotas(
            Map<String, NotaFiscalLorlanexDados> origem) {
        Map<String, NotaFiscalLorlanexDados> normalizado = new HashMap<>();
        origem.forEach((id, nota) -> {
            String chave = chave(id, "Identificador da nota fiscal");
            if (nota == null || normalizado.putIfAbsent(chave, nota) != null) {
                throw new IllegalArgumentException("Nota fiscal duplicada ou nula: " + chave);
            }
        });
        return normalizado;
    }

    /**
     * Marshals the root element wrapped in a JAXBElement under RAIZ, unformatted and as a fragment
     * so no declaration is emitted. It then prepends DECLARACAO_XML and passes the full text to
     * ValidadorEstruturalJaxbLorlanex; any exception from that call propagates, and no XML is
     * returned.
     */
    private String serializar(CtMsgMovimentacao mensagem) throws Exception {
        JAXBContext context = JAXBContext.newInstance(CtMsgMovimentacao.class);
        Marshaller marshaller = context.createMarshaller();
        marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.FALSE);
        marshaller.setProperty(Marshaller.JAXB_FRAGMENT, Boolean.TRUE);

        JAXBElement<CtMsgMovimentacao> elemento =
                new JAXBElement<>(RAIZ, CtMsgMovimentacao.class, mensagem);
        StringWriter saida = new StringWriter();
        marshaller.marshal(elemento, saida);
        String xml = DECLARACAO_XML + saida;
        ValidadorEstruturalJaxbLorlanex.validar(xml, CtMsgMovimentacao.class);
        return xml;
    }

    /**
     * Group keys are trimmed, so ' 123 ' and '123' collect into the same group.
     */
    private static void adicionar(
            Map<String, List<MovimentacaoLorlanexObj>> grupos,
            String chave,
            MovimentacaoLorlanexObj item) {
        grupos.computeIfAbsent(chave.trim(), ignorada -> new ArrayList<>()).add(item);
    }

    /**
     * Sorts each group list in place by ORDEM_ITEM.
     */
    private static void ordenarGrupos(Collection<List<MovimentacaoLorlanexObj>> grupos) {
        grupos.forEach(itens -> itens.sort(ORDEM_ITEM));
    }

    /**
     * Upper-cases the required text with Locale.ROOT and returns that form, so 'crmv' is accepted
     * and written as CRMV; the error message repeats the raw input.
     */
    private static String valorPermitido(
            String valor,
            Set<String> permitidos,
            String campo) {
        String normalizado = ValidacaoLorlanex.textoObrigatorio(valor, campo)
                .toUpperCase(Locale.ROOT);
        if (!permitidos.contains(normalizado)) {
            throw new IllegalArgumentException(campo + " invalido: " + valor);
        }
        return normalizado;
    }

    private static String uf(String valor, String campo) {
        return valorPermitido(valor, UFS, campo);
    }

    /**
     * Looks the upper-cased value up in the StOrgaoExpedidor enumeration and returns its schema
     * value; an unknown value is rethrown with the raw input in the message.
     */
    private static String orgaoExpedidor(String valor) {
        String orgao = ValidacaoLorlanex.textoObrigatorio(valor, "Orgao expedidor")
                .toUpperCase(Locale.ROOT);
        try {
            return StOrgaoExpedidor.fromValue(orgao).value();
        } catch (IllegalArgumentException ex) {
            throw new IllegalArgumentException("Orgao expedidor invalido: " + valor);
        }
    }

    /**
     * Required text with a maximum length; a value of exactly the maximum length passes.
     */
    private static String texto(String valor, String campo, int maximo) {
        String texto = ValidacaoLorlanex.textoObrigatorio(valor, campo);
        if (texto.length() > maximo) {
            throw new IllegalArgumentException(campo + " deve ter no maximo " + maximo + " caracteres.");
        }
        return texto;
    }

    /**
     * Optional text: null becomes an empty string, and the trimmed value is length-checked.
     */
    private static String textoOpcional(String valor, int maximo, String campo) {
        String texto = valor == null ? "" : valor.trim();
        if (texto.length() > maximo) {
            throw new IllegalArgumentException(campo + " deve ter no maximo " + maximo + " caracteres.");
        }
        return texto;
    }

    /**
     * Requires exactly 1 to 9 ASCII digits after trimming; '000123' passes unchanged and a
     * ten-digit number throws.
     */
    private static String numeroNota(String valor) {
        String numero = valor == null ? "" : valor.trim();
        if (!numero.matches("[0-9]{1,9}")) {
            throw new IllegalArgumentException("Numero da nota fiscal deve conter de 1 a 9 digitos.");
        }
        return numero;
    }

    private static LocalDate dataObrigatoria(LocalDate data, String campo) {
        if (data == null) {
            throw new IllegalArgumentException(campo + " e obrigatoria.");
        }
        return data;
    }

    private static String chave(String valor, String campo) {
        return ValidacaoLorlanex.textoObrigatorio(valor, campo);
    }

    /**
     * Trims, upper-cases, strips combining accent marks after NFD decomposition and collapses
     * whitespace runs to one space. Example: '  saída  venda ' becomes 'SAIDA VENDA'. Null becomes
     * an empty string, which matches no status case.
     */
    private static String normalizar(String valor) {
        String texto = valor == null ? "" : valor.trim().toUpperCase(Locale.ROOT);
        return Normalizer.normalize(texto, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "")
                .replaceAll("\\s+", " ");
    }

    /**
     * Null-safe sort keys used by ORDEM_ITEM, together with quantidadeOrdenacao below.
     */
    private static String seguro(String valor) {
        return valor == null ? "" : valor;
    }

    private static BigDecimal quantidadeOrdenacao(BigDecimal quantidade) {
        return quantidade == null ? BigDecimal.ZERO : quantidade;
    }

    /**
     * Appends the product description in brackets, or 'item sem descricao' when it is blank, so
     * each error can be traced to its item.
     */
    private static IllegalArgumentException erroItem(
            MovimentacaoLorlanexObj item,
            String mensagem) {
        String produto = item.getProduto() == null || item.getProduto().isBlank()
                ? "item sem descricao"
                : item.getProduto().trim();
        return new IllegalArgumentException(mensagem + " [" + produto + "]");
    }

    /**
     * Validated items split by section; the map keys are invoice ids for entries and LORLANEX ids
     * for sales.
     */
    private record Grupos(
            Map<String, List<MovimentacaoLorlanexObj>> entradas,
            Map<String, List<MovimentacaoLorlanexObj>> vendas,
            List<MovimentacaoLorlanexObj> perdas,
            Map<String, List<MovimentacaoLorlanexObj>> entradasInsumo,
            List<MovimentacaoLorlanexObj> perdasInsumo) {
    }

    /**
     * Record equality compares every component, so a reversal matches only an original with the
     * same values in all of them; this is why the quantity has its trailing zeros stripped before
     * it is stored here.
     */
    private record ChaveEstorno(
            String operacao,
            String referencia,
            int idProduto,
            String codigoProduto,
            String lote,
            BigDecimal quantidade,
            String unidade,
            String tipo,
            String classe,
            String cnpjFornecedor,
            Integer motivoPerda) {
    }
}
