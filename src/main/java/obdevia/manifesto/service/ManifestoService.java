/*
 * Keeps a local table of manifest entries in step with responses from SEFAZ, and turns stored
 * entries into imports, XML files or DANFE PDFs. Queries go through the fiscal client. Each
 * returned item is decoded, parsed into a DocumentoConsulta and merged into the repository by key,
 * with a status computed by ManifestoStatus. Event methods send a manifest event and write the new
 * status code only when the response code is accepted. Import and download paths first re-read the
 * stored status by key, then either use the stored XML or fetch it again by key; the repository,
 * decoder, parser and fiscal client are fixed at construction and shared by every call.
 */
package obdevia.manifesto.service;

import core.impressao.PreparacaoJasper;
import core.model.SessaoAplicacao;

import obdevia.manifesto.dao.ManifestoDAO;
import obdevia.manifesto.dao.ManifestoRepository;
import obdevia.manifesto.model.ManifestoDownloadPreparo;
import obdevia.manifesto.model.ManifestoImportacao;
import obdevia.manifesto.model.ManifestoNota;
import obdevia.manifesto.model.ManifestoOperacaoResultado;
import obdevia.manifesto.model.ManifestoRegistro;
import obdevia.manifesto.model.ManifestoStatus;
import obdevia.xml.EntradaXML;
import obdevia.xml.EntradaXmlParser;

import fiscal.nfe.ListRespostaSefaz;
import fiscal.nfe.RespostaSefaz;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.data.JRXmlDataSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ManifestoService {

    /**
     * Upper bound for any NSU accepted here, the largest 15-digit number; validarNota, validarNsu
     * and confirmarAposEntrada reject anything above it.
     */
    private static final long NSU_MAXIMO = 999_999_999_999_999L;

    private final ManifestoRepository repository;
    private final ManifestoXmlDecoder decoder;
    private final EntradaXmlParser parser;
    private final ManifestoFiscalClient fiscalClient;

    /**
     * Wires the repository DAO, the decoder, the parser and the SEFAZ client.
     */
    public ManifestoService() {
        this(new ManifestoDAO(), new ManifestoXmlDecoder(), new EntradaXmlParser(),
                new SefazManifestoFiscalClient());
    }

    /**
     * Lets callers replace storage and parsing while still using the SEFAZ client.
     */
    public ManifestoService(ManifestoRepository repository, ManifestoXmlDecoder decoder,
                            EntradaXmlParser parser) {
        this(repository, decoder, parser, new SefazManifestoFiscalClient());
    }

    public ManifestoService(ManifestoRepository repository, ManifestoXmlDecoder decoder,
                            EntradaXmlParser parser, ManifestoFiscalClient fiscalClient) {
        this.repository = repository;
        this.decoder = decoder;
        this.parser = parser;
        this.fiscalClient = fiscalClient;
    }

    /**
     * A zero or negative limit becomes 200 before reaching the repository.
     */
    public List<ManifestoNota> carregar(int limite) throws Exception {
        return repository.carregar(normalizarLimite(limite));
    }

    /**
     * A negative offset is clamped to 0, so offset -10 reads the first page.
     */
    public List<ManifestoNota> carregarPagina(int limite, int offset) throws Exception {
        return repository.carregarPagina(normalizarLimite(limite), Math.max(0, offset));
    }

    /**
     * A null filter reaches the repository as an empty string, and surrounding spaces are dropped.
     */
    public List<ManifestoNota> carregarPagina(int limite, int offset, String filtro) throws Exception {
        return repository.carregarPagina(normalizarLimite(limite), Math.max(0, offset), seguro(filtro).trim());
    }

    public long ultimoNSU() throws Exception {
        return repository.ultimoNSU();
    }

    /**
     * Filters an already loaded list in memory without touching the repository; the list returned
     * by toList cannot be modified.
     */
    public List<ManifestoNota> filtrar(List<ManifestoNota> notas, String filtro) {
        return notas.stream().filter(nota -> nota.contem(filtro)).toList();
    }

    /**
     * Example: 0 or -5 gives 200, while 50 stays 50.
     */
    public int normalizarLimite(int limite) {
        return limite <= 0 ? 200 : limite;
    }

    /**
     * Parses user text for a new page size. Null, blank, non-numeric, zero and negative values all
     * end as the same IllegalArgumentException, because the zero case is thrown as
     * NumberFormatException so it shares the catch.
     */
    public int alterarLimite(String texto) {
        try {
            int limite = Integer.parseInt(texto == null ? "" : texto.trim());
            if (limite <= 0) {
                throw new NumberFormatException();
            }
            return limite;
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Erro na quantidade informada.");
        }
    }

    /**
     * Blank text queries from NSU 0; any other text must parse and lie between 0 and NSU_MAXIMO.
     * Only this query passes gravarNSU true, so it alone moves the stored last NSU, and it leaves
     * out the per-key messages.
     */
    public String consultarUltimoNSU(String textoNsu) throws Exception {
        fiscalClient.exigirCertificado();
        long nsu = longOuZero(textoNsu);
        RespostaSefaz resposta = fiscalClient.consultarManifestoPeloUltimoNSU(nsu);
        return salvarDados(resposta, mensagemSefaz(resposta), true);
    }

    /**
     * The certificate check runs before key validation, so a missing certificate is reported even
     * for a bad key. The key must be exactly 44 digits after trimming.
     */
    public String consultarPorChave(String chave) throws Exception {
        fiscalClient.exigirCertificado();
        String chaveNormalizada = chave == null ? "" : chave.trim();
        if (!chaveNormalizada.matches("\\d{44}")) {
            throw new IllegalArgumentException("Chave incorreta.");
        }
        RespostaSefaz resposta = fiscalClient.consultarManifestoPelaChave(chaveNormalizada);
        return salvarDados(resposta, mensagemSefaz(resposta), false);
    }

    /**
     * Unlike consultarUltimoNSU, empty text or 0 is rejected here, because validarNsu is called
     * with permiteZero false.
     */
    public String consultarPorNSU(String textoNsu) throws Exception {
        fiscalClient.exigirCertificado();
        long nsu = longObrigatorio(textoNsu, "NSU incorreto.");
        RespostaSefaz resposta = fiscalClient.consultarManifestoPeloNSU(nsu);
        return salvarDados(resposta, mensagemSefaz(resposta), false);
    }

    /**
     * Only notes with status 1 or 7 get event 210210. Any other status returns an empty string
     * without contacting the fiscal client. The status read here is the note's own code, not the
     * stored one.
     */
    public String cienciaOperacao(ManifestoNota nota) throws Exception {
        validarNota(nota);
        int status = nota.getStatusCodigo();
        if (status != 1 && status != 7) {
            return "";
        }
        return enviarEvento(nota, "210210", 2);
    }

    /**
     * Re-reads the stored status by key and refuses status 8. The status written on acceptance
     * depends on what is stored: 5 when the stored XML parses to a full document (an nfeProc or
     * NFe root, or any infNFe element), otherwise 4.
     */
    public String confirmarOperacao(ManifestoNota nota) throws Exception {
        validarNota(nota);
        int statusAtual = statusAtualizadoPeloNsu(nota);
        if (statusAtual == 8) {
            throw new IllegalStateException("Nota cancelada ou denegada; confirmacao da operacao nao permitida.");
        }
        int statusConfirmado = xmlCompletoDisponivel(nota.getNsu()) ? 5 : 4;
        return enviarEvento(nota, "210200", statusConfirmado);
    }

    /**
     * Has no status precondition: event 210220 is sent for any valid note, and status 6 is set
     * when it is accepted.
     */
    public String desconhecimentoOperacao(ManifestoNota nota) throws Exception {
        validarNota(nota);
        return enviarEvento(nota, "210220", 6);
    }

    /**
     * The reason is validated before the certificate check and the network call, so a reason that
     * is too short fails without contacting SEFAZ.
     */
    public String operacaoNaoRealizada(ManifestoNota nota, String motivo) throws Exception {
        validarNota(nota);
        String justificativa = validarJustificativa(motivo);
        return enviarEvento(nota, "210240", 7,
                justificativa);
    }

    /**
     * Runs for an entry already parsed from a manifest; only entries whose origin status is 3 are
     * confirmed, and others return an empty string. The NSU and key carried on the entry must both
     * be valid before the event is sent.
     */
    public String confirmarAposEntrada(EntradaXML xml) throws Exception {
        if (xml == null) {
            throw new IllegalArgumentException("XML da entrada nao informado.");
        }
        if (xml.getManifestoStatusOrigem() != 3) {
            return "";
        }
        Long nsuContexto = xml.getManifestoNsu();
        String chave = seguro(xml.getChNFe()).trim();
        if (nsuContexto == null || nsuContexto <= 0 || nsuContexto > NSU_MAXIMO
                || !chave.matches("\\d{44}")) {
            throw new IllegalArgumentException("Contexto do Manifesto incompleto para confirmar a operacao.");
        }
        fiscalClient.exigirCertificado();
        RespostaSefaz resposta = fiscalClient.manifestar(chave,
                "210200", null);
        String mensagem = mensagemSefaz(resposta);
        // Unlike enviarEvento, a rejected response throws, with the SEFAZ message flattened to one
        // line, so a caller cannot mistake a rejection for success.
        if (!statusAceito(resposta)) {
            throw new IllegalStateException(
                    "Confirmacao da operacao rejeitada pela SEFAZ. " + mensagem.replace('\n', ' ').trim());
        }
        // Status 5 is written only after acceptance, against the NSU carried on the entry rather
        // than one looked up in the repository.
        repository.atualizarStatus(nsuContexto, 5);
        return mensagem;
    }

    /**
     * Chooses the import path from the stored status. A note that still needs the Ciencia da
     * Operacao event returns a message and no import. One with the full XML is parsed from the
     * database, and one in reduced form is fetched again by key. Any other status yields an empty
     * message and a null import.
     */
    public ManifestoOperacaoResultado importarPeloFluxoFiscal(ManifestoNota nota) throws Exception {
        validarNota(nota);
        fiscalClient.exigirCertificado();
        int status = statusAtualizadoPeloNsu(nota);
        if (ManifestoStatus.precisaCienciaParaProsseguir(status)) {
            return new ManifestoOperacaoResultado(
                    "Envie explicitamente o evento de Ciencia da Operacao antes de importar.", null);
        }
        if (ManifestoStatus.disponivelParaImportar(status)) {
            return new ManifestoOperacaoResultado("", importarXmlCompleto(nota, status));
        }
        if (ManifestoStatus.formaReduzidaManifestada(status)) {
            return importarFormaReduzida(nota);
        }
        return new ManifestoOperacaoResultado("", null);
    }

    /**
     * Stricter than importarPeloFluxoFiscal: it never contacts SEFAZ and throws unless the stored
     * status already allows import.
     */
    public ManifestoImportacao importar(ManifestoNota nota) throws Exception {
        validarNota(nota);
        int status = statusAtualizadoPeloNsu(nota);
        if (!ManifestoStatus.disponivelParaImportar(status)) {
            throw new IllegalStateException(
                    "Nota ainda nao esta disponivel para importacao. Consulte a SEFAZ e tente novamente.");
        }
        return importarXmlCompleto(nota, status);
    }

    /**
     * Returns true only when the full XML can be saved. For the reduced form it refreshes the
     * record by key, then checks both that XML is stored and that the re-read status allows
     * import. The SEFAZ message is shown only when that check fails.
     */
    public ManifestoDownloadPreparo prepararDownload(ManifestoNota nota) throws Exception {
        validarNota(nota);
        fiscalClient.exigirCertificado();
        int status = statusAtualizadoPeloNsu(nota);
        if (ManifestoStatus.disponivelParaImportar(status)) {
            return new ManifestoDownloadPreparo(true, "");
        }
        if (ManifestoStatus.precisaCienciaParaProsseguir(status)) {
            return new ManifestoDownloadPreparo(false,
                    "Envie explicitamente o evento de Ciencia da Operacao antes de baixar o documento.");
        }
        if (ManifestoStatus.formaReduzidaManifestada(status)) {
            String mensagem = atualizarXmlPorChave(nota);
            boolean completo = repository.buscarXmlPorNsu(nota.getNsu()).isPresent()
                    && ManifestoStatus.disponivelParaImportar(statusAtualizadoPeloNsu(nota));
            return new ManifestoDownloadPreparo(completo, completo ? "" : mensagem);
        }
        return new ManifestoDownloadPreparo(false, "");
    }

    /**
     * Decodes the stored XML for the NSU and writes it as UTF-8, creating missing parent folders;
     * an NSU with no stored XML throws IllegalStateException.
     */
    public void salvarXml(long nsu, Path destino) throws Exception {
        String xml = xmlCompletoDoBanco(nsu);
        criarDiretorioPai(destino);
        Files.writeString(destino, xml, StandardCharsets.UTF_8);
    }

    public void salvarDanfe(long nsu, Path destino) throws Exception {
        String xml = xmlCompletoDoBanco(nsu);
        criarDiretorioPai(destino);
        // All three streams are closed by try-with-resources, even when filling the report fails.
        try (InputStream stream = new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
             InputStream relatorio = getClass().getResourceAsStream("/ireport/danfeR.jasper");
             OutputStream out = Files.newOutputStream(destino)) {
            if (relatorio == null) {
                throw new IOException("Relatorio DANFE nao encontrado: /ireport/danfeR.jasper");
            }
            // Each det element under /nfeProc/NFe/infNFe becomes one report row, so the XML needs
            // an nfeProc root for item rows to appear.
            JRXmlDataSource dataSource = new JRXmlDataSource(stream, "/nfeProc/NFe/infNFe/det");
            JasperPrint print = JasperFillManager.fillReport(
                    PreparacaoJasper.antesDoRelatorio(relatorio), null, dataSource);
            out.write(JasperExportManager.exportReportToPdf(print));
        }
    }

    /**
     * Merges one query response into the repository and builds the text shown to the user. A null
     * response, or a cStat other than 137 or 138, returns the SEFAZ message unchanged. Documents
     * arrive sorted by ascending NSU, so for the same key a later document is applied on top of
     * the status left by an earlier one.
     */
    private String salvarDados(RespostaSefaz resposta, String mensagemRetorno, boolean gravarNSU)
            throws Exception {
        String mensagem = mensagemRetorno;
        if (resposta == null) {
            return mensagem;
        }
        if (!statusConsultaAceito(resposta)) {
            return mensagem;
        }
        // Valida toda a consulta antes de alterar o estado local ou o último NSU.
        List<DocumentoConsulta> documentos = prepararDocumentos(resposta);
        for (DocumentoConsulta documento : documentos) {
            if (!documento.relevante()) {
                continue;
            }
            String chave = documento.chave();
            ManifestoRegistro existente = repository.buscarRegistroPorChave(chave).orElse(null);
            // A key not yet stored starts from status 1 when the new status is computed.
            int statusAtual = existente == null ? 1 : existente.status();
            int status = ManifestoStatus.aplicarDocumento(documento.schema(), statusAtual,
                    documento.situacaoNfe(), documento.tipoEvento());
            // Skips a document older than the stored one unless it moves the note to status 8.
            // Example: with stored NSU 500, an incoming summary at NSU 480 is skipped, but an
            // incoming event at NSU 480 that yields 8 is applied.
            if (existente != null && existente.nsu() > documento.nsu()
                    && status != 8) {
                continue;
            }
            if (existente != null) {
                repository.atualizarConsultaPorChave(chave, documento.nsu(), status,
                        documento.xmlCompactado());
                if (!gravarNSU) {
                    // Messages are prepended, so the last processed key is listed first and the
                    // SEFAZ message stays at the end. A record is reported as added only when both
                    // its status and its NSU went up.
                    if (existente.status() < status && existente.nsu() < documento.nsu()) {
                        mensagem = "Chave " + chave + " add BD\n" + mensagem;
                    } else {
                        mensagem = "Nota ja add anteriormente Banco de dado\n" + mensagem;
                    }
                }
                continue;
            }
            // Inserting a new key needs a session employee id, and idFuncionario throws when none
            // is set.
            repository.inserirConsulta(documento.nsu(), status, documento.xmlCompactado(),
                    idFuncionario(), chave, documento.cnpj(), documento.fantasia(),
                    dataEmissao(documento.emissao()), documento.valorNota());
            if (!gravarNSU) {
                mensagem = "Chave " + chave + " add BD\n" + mensagem;
            }
        }
        // The last NSU is saved only after every document has been stored, so a failure above
        // leaves it unchanged and the next query repeats the same range. Text that is not a number
        // throws NumberFormatException from parseLong.
        if (resposta.getUltNSU() != null && gravarNSU) {
            repository.atualizarUltimoNSU(validarNsu(Long.parseLong(resposta.getUltNSU()), true,
                    "Ultimo NSU retornado pela SEFAZ e invalido."));
        }
        return mensagem;
    }

    /**
     * Decodes the stored XML, parses it into an entry and tags the entry with the manifest NSU and
     * the status it came from.
     */
    private ManifestoImportacao importarXmlCompleto(ManifestoNota nota, int status) throws Exception {
        String xml = xmlCompletoDoBanco(nota.getNsu());
        EntradaXML entradaXML = parser.parse(xml);
        return criarImportacao(entradaXML, xml, nota.getNsu(), status);
    }

    /**
     * Fetches the key again and scans the matching relevant documents in NSU order. The status is
     * recomputed from the stored value on each pass, because the previous pass may have written a
     * new one. The XML is parsed before the repository update, so an unparsable document leaves
     * the stored record untouched.
     */
    private ManifestoOperacaoResultado importarFormaReduzida(ManifestoNota nota) throws Exception {
        RespostaSefaz resposta = fiscalClient.consultarManifestoPelaChave(nota.getChave());
        if (resposta == null || resposta.size() == 0) {
            return new ManifestoOperacaoResultado(mensagemSefaz(resposta), null);
        }
        for (DocumentoConsulta documento : prepararDocumentos(resposta)) {
            if (!documento.relevante() || !nota.getChave().equals(documento.chave())) {
                continue;
            }
            int statusAtual = statusAtualizadoPeloNsu(nota);
            int status = ManifestoStatus.aplicarDocumento(documento.schema(), statusAtual,
                    documento.situacaoNfe(), documento.tipoEvento());
            if (ManifestoStatus.disponivelParaImportar(status)) {
                EntradaXML entradaXML = parser.parse(documento.xmlDecodificado());
                repository.atualizarXmlStatusFuncionario(nota.getNsu(), status,
                        documento.xmlCompactado(), idFuncionario());
                return new ManifestoOperacaoResultado("",
                        criarImportacao(entradaXML, documento.xmlDecodificado(), nota.getNsu(), status));
            }
            // A document that does not yet allow import still has its status and XML saved. The
            // loop then tries the next document, unless the note has reached status 8.
            repository.atualizarXmlStatusFuncionario(nota.getNsu(), status,
                    documento.xmlCompactado(), idFuncionario());
            if (status == 8) {
                return new ManifestoOperacaoResultado(
                        "Nota cancelada ou denegada; importacao nao permitida.", null);
            }
        }
        return new ManifestoOperacaoResultado(
                "XML ainda nao disponivel na base nacional, tente novamente mais tarde.", null);
    }

    /**
     * Writes the NSU and origin status onto the parsed entry; confirmarAposEntrada later reads
     * them back to decide whether to confirm.
     */
    private ManifestoImportacao criarImportacao(EntradaXML entradaXML, String xml, long nsu, int statusOrigem) {
        entradaXML.setManifestoNsu(nsu);
        entradaXML.setManifestoStatusOrigem(statusOrigem);
        return new ManifestoImportacao(entradaXML, xml, nsu, statusOrigem);
    }

    /**
     * Works like importarFormaReduzida but never builds an entry, and it processes every matching
     * document. The returned message reflects only the last one, and it is empty when that
     * document allows import.
     */
    private String atualizarXmlPorChave(ManifestoNota nota) throws Exception {
        RespostaSefaz resposta = fiscalClient.consultarManifestoPelaChave(nota.getChave());
        if (resposta == null || resposta.size() == 0) {
            return mensagemSefaz(resposta);
        }
        String mensagem = "XML ainda nao disponivel na base nacional, tente novamente mais tarde.";
        for (DocumentoConsulta documento : prepararDocumentos(resposta)) {
            if (!documento.relevante() || !nota.getChave().equals(documento.chave())) {
                continue;
            }
            int statusAtual = statusAtualizadoPeloNsu(nota);
            int status = ManifestoStatus.aplicarDocumento(documento.schema(), statusAtual,
                    documento.situacaoNfe(), documento.tipoEvento());
            repository.atualizarXmlStatusFuncionario(nota.getNsu(), status,
                    documento.xmlCompactado(), idFuncionario());
            mensagem = ManifestoStatus.disponivelParaImportar(status) ? ""
                    : status == 8 ? "Nota cancelada ou denegada; download nao permitido." : mensagem;
        }
        return mensagem;
    }

    /**
     * Reads the status by key from the repository, and falls back to the note's own code when no
     * record exists.
     */
    private int statusAtualizadoPeloNsu(ManifestoNota nota) throws Exception {
        return repository.buscarRegistroPorChave(nota.getChave())
                .map(ManifestoRegistro::status).orElse(nota.getStatusCodigo());
    }

    /**
     * Shorthand for events that carry no justification.
     */
    private String enviarEvento(ManifestoNota nota, String evento, int statusSeAceito) throws Exception {
        return enviarEvento(nota, evento, statusSeAceito, null);
    }

    /**
     * The response is returned as text whether it was accepted or not. The stored status changes
     * only on an accepted code, so a rejection leaves the record as it was.
     */
    private String enviarEvento(ManifestoNota nota, String evento, int statusSeAceito,
                                String justificativa) throws Exception {
        fiscalClient.exigirCertificado();
        RespostaSefaz resposta = fiscalClient.manifestar(nota.getChave(), evento, justificativa);
        if (statusAceito(resposta)) {
            repository.atualizarStatus(nota.getNsu(), statusSeAceito);
        }
        return mensagemSefaz(resposta);
    }

    /**
     * Event responses count as accepted only for cStat 135 or 573, compared without trimming; a
     * null response is rejected.
     */
    private boolean statusAceito(RespostaSefaz resposta) {
        String cStat = resposta == null ? "" : resposta.getcStat();
        return "135".equals(cStat) || "573".equals(cStat);
    }

    /**
     * Query responses count as accepted only for cStat 137 or 138, after trimming; a null response
     * or null code is rejected.
     */
    private boolean statusConsultaAceito(RespostaSefaz resposta) {
        String cStat = resposta == null ? "" : seguro(resposta.getcStat()).trim();
        return "137".equals(cStat) || "138".equals(cStat);
    }

    /**
     * Decodes every item before anything is written, so one bad item aborts the whole response
     * with an IOException naming its NSU. The list is then sorted by ascending NSU, whatever order
     * the service returned.
     */
    private List<DocumentoConsulta> prepararDocumentos(RespostaSefaz resposta) throws Exception {
        List<DocumentoConsulta> documentos = new ArrayList<>();
        for (int i = 0; i < resposta.size(); i++) {
            ListRespostaSefaz item = resposta.get(i);
            try {
                documentos.add(lerDocumento(item));
            } catch (Exception e) {
                throw new IOException("Falha ao decodificar ou interpretar documento do Manifesto no NSU "
                        + item.getNSU() + ". O ultimo NSU nao foi atualizado.", e);
            }
        }
        documentos.sort(Comparator.comparingLong(DocumentoConsulta::nsu));
        return documentos;
    }

    /**
     * Sorts an item into a kind by its root element name or its schema text. Summaries take the
     * key and issuer data from anywhere in the document. Full documents take the key from the
     * infNFe Id. Events are kept only when tpEvento is 110111, and everything else becomes an
     * ignored entry with no key.
     */
    private DocumentoConsulta lerDocumento(ListRespostaSefaz item) throws Exception {
        String xmlCompactado = item.getgZipToXml();
        String xml = decoder.decodificar(xmlCompactado);
        Document documento = parseXmlSeguro(xml);
        String raiz = nomeLocal(documento.getDocumentElement());
        String schema = seguro(item.getSchema());

        if ("resNFe".equals(raiz) || schema.contains("resNFe")) {
            return documentoRelevante(item, schema, xmlCompactado, xml, texto(documento, "chNFe"),
                    texto(documento, "CNPJ"), texto(documento, "xNome"), texto(documento, "dhEmi"),
                    decimalOuZero(texto(documento, "vNF")), texto(documento, "cSitNFe"), "");
        }
        // The procEventoNFe check keeps event schemas, whose text also contains procNFe, out of
        // this branch.
        if ("nfeProc".equals(raiz) || "NFe".equals(raiz)
                || (schema.contains("procNFe") && !schema.contains("procEventoNFe"))) {
            Element infNFe = primeiroElemento(documento, "infNFe");
            String chave = infNFe == null ? "" : seguro(infNFe.getAttribute("Id"));
            // An Id of "NFe" followed by 44 digits becomes just the 44 digits; with no Id, the
            // chNFe element is used instead.
            if (chave.startsWith("NFe")) {
                chave = chave.substring(3);
            }
            if (chave.isBlank()) {
                chave = texto(documento, "chNFe");
            }
            // The issuer CNPJ and name are read inside emit, so a CNPJ or xNome element outside
            // emit cannot be taken.
            Element emitente = primeiroElemento(documento, "emit");
            return documentoRelevante(item, schema, xmlCompactado, xml, chave,
                    texto(emitente, "CNPJ"), texto(emitente, "xNome"), texto(documento, "dhEmi"),
                    decimalOuZero(texto(documento, "vNF")), "", "");
        }
        if ((raiz.contains("Evento") || schema.contains("Evento"))
                && "110111".equals(texto(documento, "tpEvento").trim())) {
            return documentoRelevante(item, schema, xmlCompactado, xml, texto(documento, "chNFe"),
                    "", "", "", BigDecimal.ZERO, "", texto(documento, "tpEvento"));
        }
        return DocumentoConsulta.ignorado(item.getNSU(), schema, xmlCompactado, xml);
    }

    /**
     * Every relevant document must have a key: a blank key throws IOException, which
     * prepararDocumentos turns into a failure of the whole batch. Text fields are trimmed, nulls
     * become empty strings, and a null value becomes zero.
     */
    private DocumentoConsulta documentoRelevante(ListRespostaSefaz item, String schema,
                                                 String xmlCompactado, String xml, String chave,
                                                 String cnpj, String fantasia, String emissao,
                                                 BigDecimal valorNota, String situacaoNfe,
                                                 String tipoEvento) throws IOException {
        String chaveNormalizada = seguro(chave).trim();
        if (chaveNormalizada.isBlank()) {
            throw new IOException("Documento do Manifesto sem chave de acesso.");
        }
        return new DocumentoConsulta(item.getNSU(), schema, xmlCompactado, xml, chaveNormalizada,
                seguro(cnpj).trim(), seguro(fantasia).trim(), seguro(emissao).trim(),
                valorNota == null ? BigDecimal.ZERO : valorNota, seguro(situacaoNfe).trim(),
                seguro(tipoEvento).trim(), true);
    }

    /**
     * Parses with namespaces on, rejects any DOCTYPE, expands no entities, ignores XInclude and
     * blocks external DTD and schema access.
     */
    private Document parseXmlSeguro(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setXIncludeAware(false);
        factory.setExpandEntityReferences(false);
        factory.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
        return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    /**
     * Searches any namespace first and falls back to the plain tag name, so elements are found
     * with or without a namespace; it returns the first match in document order, or null.
     */
    private Element primeiroElemento(Document documento, String nome) {
        if (documento == null) {
            return null;
        }
        NodeList elementos = documento.getElementsByTagNameNS("*", nome);
        if (elementos.getLength() == 0) {
            elementos = documento.getElementsByTagName(nome);
        }
        return elementos.getLength() == 0 ? null : (Element) elementos.item(0);
    }

    /**
     * Same lookup, limited to descendants of the given element; a null parent gives null.
     */
    private Element primeiroElemento(Element elemento, String nome) {
        if (elemento == null) {
            return null;
        }
        NodeList elementos = elemento.getElementsByTagNameNS("*", nome);
        if (elementos.getLength() == 0) {
            elementos = elemento.getElementsByTagName(nome);
        }
        return elementos.getLength() == 0 ? null : (Element) elementos.item(0);
    }

    /**
     * A missing element gives an empty string rather than null.
     */
    private String texto(Document documento, String nome) {
        Element elemento = primeiroElemento(documento, nome);
        return elemento == null ? "" : seguro(elemento.getTextContent()).trim();
    }

    private String texto(Element pai, String nome) {
        Element elemento = primeiroElemento(pai, nome);
        return elemento == null ? "" : seguro(elemento.getTextContent()).trim();
    }

    /**
     * getLocalName can be null when a node was built without namespace support, so the tag name is
     * used in that case.
     */
    private String nomeLocal(Element elemento) {
        if (elemento == null) {
            return "";
        }
        return elemento.getLocalName() == null ? elemento.getTagName() : elemento.getLocalName();
    }

    /**
     * A blank or missing value counts as zero, but a malformed number throws IOException, so the
     * whole batch fails rather than storing a wrong amount.
     */
    private BigDecimal decimalOuZero(String valor) throws IOException {
        if (valor == null || valor.isBlank()) {
            return BigDecimal.ZERO;
        }
        try {
            return new BigDecimal(valor.trim());
        } catch (NumberFormatException e) {
            throw new IOException("Valor da nota invalido no documento do Manifesto.", e);
        }
    }

    /**
     * Throws IllegalStateException when no XML is stored for the NSU; otherwise it returns the
     * decoded text.
     */
    private String xmlCompletoDoBanco(long nsu) throws Exception {
        String xmlManifesto = repository.buscarXmlPorNsu(nsu)
                .orElseThrow(() -> new IllegalStateException("XML do manifesto nao foi encontrado."));
        return decoder.decodificar(xmlManifesto);
    }

    /**
     * A missing or blank stored value counts as not available. Otherwise the decoded XML is parsed
     * and checked for a full-document root or an infNFe element.
     */
    private boolean xmlCompletoDisponivel(long nsu) throws Exception {
        Optional<String> xmlArmazenado = repository.buscarXmlPorNsu(nsu);
        if (xmlArmazenado.isEmpty() || xmlArmazenado.get().isBlank()) {
            return false;
        }
        Document documento = parseXmlSeguro(decoder.decodificar(xmlArmazenado.get()));
        String raiz = nomeLocal(documento.getDocumentElement());
        return "nfeProc".equals(raiz) || "NFe".equals(raiz)
                || primeiroElemento(documento, "infNFe") != null;
    }

    /**
     * Formats the code and the reason on one line under a header; a null response or null field
     * shows as an empty string.
     */
    private String mensagemSefaz(RespostaSefaz resposta) {
        return "***Retorno SEFAZ***\nCod " + seguro(resposta == null ? null : resposta.getcStat())
                + " : " + seguro(resposta == null ? null : resposta.getxMotivo()) + "\n";
    }

    /**
     * Checks the NSU range from 1 to NSU_MAXIMO and a 44-digit key after trimming; the note's key
     * itself is left as it is.
     */
    private void validarNota(ManifestoNota nota) {
        if (nota == null) {
            throw new IllegalArgumentException("Selecione um manifesto.");
        }
        if (nota.getNsu() <= 0 || nota.getNsu() > NSU_MAXIMO) {
            throw new IllegalArgumentException("NSU do manifesto invalido.");
        }
        if (nota.getChave() == null || !nota.getChave().trim().matches("\\d{44}")) {
            throw new IllegalArgumentException("Chave do manifesto invalida.");
        }
    }

    /**
     * Length is counted in code points, so a character outside the Basic Multilingual Plane counts
     * once, and both 15 and 255 are accepted. Each code point must also be a valid XML character.
     */
    private String validarJustificativa(String motivo) {
        String justificativa = motivo == null ? "" : motivo.trim();
        int caracteres = justificativa.codePointCount(0, justificativa.length());
        if (caracteres < 15 || caracteres > 255) {
            throw new IllegalArgumentException(
                    "A justificativa deve conter entre 15 e 255 caracteres.");
        }
        justificativa.codePoints().forEach(codigo -> {
            if (!caractereXmlValido(codigo)) {
                throw new IllegalArgumentException("A justificativa contem caractere invalido para envio.");
            }
        });
        return justificativa;
    }

    /**
     * Matches the characters XML 1.0 allows: tab, line feed, carriage return and the ranges shown,
     * which leave out surrogates, 0xFFFE and 0xFFFF.
     */
    private boolean caractereXmlValido(int codigo) {
        return codigo == 0x9 || codigo == 0xA || codigo == 0xD
                || (codigo >= 0x20 && codigo <= 0xD7FF)
                || (codigo >= 0xE000 && codigo <= 0xFFFD)
                || (codigo >= 0x10000 && codigo <= 0x10FFFF);
    }

    /**
     * Unparsable or null text gives 0, which idFuncionario then rejects.
     */
    private int inteiroOuZero(String texto) {
        try {
            return Integer.parseInt(texto == null ? "" : texto.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Blank text means 0. Any other text must parse and pass validarNsu with zero allowed, so "-1"
     * or a 16-digit value is rejected.
     */
    private long longOuZero(String texto) {
        if (texto == null || texto.isBlank()) {
            return 0L;
        }
        try {
            return validarNsu(Long.parseLong(texto.trim()), true, "NSU incorreto.");
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("NSU incorreto.");
        }
    }

    /**
     * Null or blank text fails parsing here, and validarNsu rejects 0.
     */
    private long longObrigatorio(String texto, String mensagemErro) {
        try {
            return validarNsu(Long.parseLong(texto == null ? "" : texto.trim()), false, mensagemErro);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(mensagemErro);
        }
    }

    /**
     * Example: 0 passes only when permiteZero is true, and 1000000000000000 exceeds NSU_MAXIMO and
     * fails in both modes.
     */
    private long validarNsu(long nsu, boolean permiteZero, String mensagemErro) {
        if (nsu < 0 || (!permiteZero && nsu == 0) || nsu > NSU_MAXIMO) {
            throw new IllegalArgumentException(mensagemErro);
        }
        return nsu;
    }

    /**
     * Reads the employee id from the session as text; a missing, unparsable or non-positive id
     * stops the write with IllegalStateException.
     */
    private int idFuncionario() {
        int idFuncionario = inteiroOuZero(SessaoAplicacao.idFuncionario);
        if (idFuncionario <= 0) {
            throw new IllegalStateException(
                    "Funcionario da sessao nao identificado para registrar o Manifesto.");
        }
        return idFuncionario;
    }

    /**
     * Tries an offset timestamp, then a local timestamp, then the first ten characters as a plain
     * date. Text that none of these accept gives null rather than an error.
     */
    private LocalDate dataEmissao(String emissao) {
        if (emissao == null || emissao.isBlank()) {
            return null;
        }
        String texto = emissao.trim();
        try {
            return OffsetDateTime.parse(texto).toLocalDate();
        } catch (DateTimeParseException ignored) {
            // Continua para o formato local quando o fuso não é informado.
        }
        try {
            return LocalDateTime.parse(texto).toLocalDate();
        } catch (DateTimeParseException ignored) {
            // Continua para interpretar apenas a data inicial.
        }
        try {
            return LocalDate.parse(texto.length() >= 10 ? texto.substring(0, 10) : texto);
        } catch (DateTimeParseException ignored) {
            return null;
        }
    }

    /**
     * A bare file name has no parent, so no folder is created for it.
     */
    private void criarDiretorioPai(Path destino) throws IOException {
        Path parent = destino.getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
    }

    /**
     * Turns null into an empty string, so later trim and contains calls do not fail.
     */
    private String seguro(String texto) {
        return texto == null ? "" : texto;
    }

    /**
     * Holds one decoded item of a query response, with both the compressed and the decoded XML, so
     * callers can store one and parse the other.
     */
    private record DocumentoConsulta(long nsu, String schema, String xmlCompactado,
                                     String xmlDecodificado, String chave, String cnpj, String fantasia,
                                     String emissao, BigDecimal valorNota, String situacaoNfe,
                                     String tipoEvento, boolean relevante) {
        /**
         * Builds an entry with relevante false and an empty key, which salvarDados and the
         * key-based refresh methods skip.
         */
        private static DocumentoConsulta ignorado(long nsu, String schema, String xmlCompactado,
                                                  String xmlDecodificado) {
            return new DocumentoConsulta(nsu, schema, xmlCompactado, xmlDecodificado,
                    "", "", "", "", BigDecimal.ZERO, "", "", false);
        }
    }
}
