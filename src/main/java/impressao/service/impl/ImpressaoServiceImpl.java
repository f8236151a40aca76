/*
 * Turns a print request into a filled JasperReports print and then sends it to a printer, a JavaFX
 * dialog or a PDF file. montarRelatorio builds the report parameters from the global printer
 * settings. It chooses a compiled template by target and sheet format, or for renegotiated
 * duplicates merges several templates page by page, and fills them from the request's XML.
 * imprimir routes the finished print by destination and looks up a print service by the name
 * configured for the document type. Callers build first, then pass the result to imprimir or to
 * salvarPdf, because imprimir refuses the PDF destination.
 */
package impressao.service.impl;

import core.impressao.PreparacaoJasper;
import core.permissao.ParametrosImpressora;

import impressao.model.AlvoImpressao;
import impressao.model.DestinoImpressao;
import impressao.model.FormatoFolha;
import impressao.model.ImpressaoConfig;
import impressao.model.ImpressaoEntrada;
import impressao.service.DialogoImpressaoJavaFx;
import impressao.service.ImpressaoService;
import impressao.service.JasperImpressaoService;
import impressao.service.ObservacaoCarnePromissoriaImpressao;
import impressao.service.TituloDocumentoImpressao;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperPrintManager;
import net.sf.jasperreports.engine.data.JRXmlDataSource;
import net.sf.jasperreports.engine.export.JRPrintServiceExporter;
import net.sf.jasperreports.export.SimpleExporterInput;
import net.sf.jasperreports.export.SimplePrintServiceExporterConfiguration;

public class ImpressaoServiceImpl implements ImpressaoService {

    /**
     * Every failure, checked or not, is rethrown as a RuntimeException whose message carries the
     * cause's message. Renegotiated duplicates must bypass resolverTemplate, which has no case for
     * them and would throw IllegalArgumentException.
     */
    @Override
    public net.sf.jasperreports.engine.JasperPrint montarRelatorio(ImpressaoEntrada in, ImpressaoConfig cfg) {
        try {
            Map<String, Object> params = parametros(cfg);

            JasperPrint jp;
            if (in.getAlvoImpressao() == AlvoImpressao.DUPLICATA_RENEGOCIADA) {
                jp = montarRelatorioDuplicataRenegociada(in, params);
                // Applied to the merged print only on this branch, after all templates have been
                // filled and combined.
                ObservacaoCarnePromissoriaImpressao.aplicarConfigurada(jp);
            } else {
                // Comprovante and renegotiated XML is rewritten; every other target's XML is
                // passed through unchanged.
                String xml = xmlCompativelComTemplate(in);
                String jasperPath = resolverTemplate(in.getAlvoImpressao(), in.getFormato());
                jp = preencherTemplate(jasperPath, xml, params);

                if (in.getAlvoImpressao() == AlvoImpressao.ORCAMENTO && in.getFormato() == FormatoFolha.A4) {
                    // Receives the same XML string the template was filled from, and runs only for
                    // A4 quotations.
                    TituloDocumentoImpressao.ajustarOrcamentoA4(jp, xml);
                }
            }

            if (usarAlturaContinua(in)) {
                // The height is set after filling, so the content the template already laid out is
                // kept as filled; only direct prints that pass usarAlturaContinua get it.
                jp.setPageHeight(4_000_000);
            }
            return jp;
        } catch (Exception e) {
            throw new RuntimeException("Erro ao montar relatório: " + e.getMessage(), e);
        }
    }

    /**
     * The logo is added only when the global logo flag is on and cfg supplies one; otherwise the
     * key is absent. The three PDV flags are always present and read from global state at call
     * time, so changing the settings between calls changes the output.
     */
    private Map<String, Object> parametros(ImpressaoConfig cfg) {
        Map<String, Object> params = new HashMap<>();
        if (ParametrosImpressora.isLogo() && cfg.getLogo() != null) {
            params.put("logo", cfg.getLogo());
        }
        params.put("PDV1", ParametrosImpressora.isFaturadosCancelados());
        params.put("PDV2", ParametrosImpressora.isProdutosCancelados());
        params.put("PDV3", ParametrosImpressora.isDetalhesProdutosVendidoFechamento());
        params.put("tituloAcres", cfg.getTituloAcrescimo());
        return params;
    }

    /**
     * The first filled print becomes the container and later prints only append their pages in
     * template order, so the first template's page size governs the whole result. An empty
     * template list throws IllegalStateException.
     */
    private JasperPrint montarRelatorioDuplicataRenegociada(ImpressaoEntrada in, Map<String, Object> params) throws JRException {
        String xml = normalizarXmlComprovanteDuplicata(in.getXml());
        JasperPrint combinado = null;
        for (String template : templatesDuplicataRenegociada(in.getFormato())) {
            JasperPrint atual = preencherTemplate(template, xml, params);
            if (combinado == null) {
                combinado = atual;
                continue;
            }
            for (JRPrintPage page : atual.getPages()) {
                combinado.addPage(page);
            }
        }
        if (combinado == null) {
            throw new IllegalStateException("Nenhum modelo de duplicata habilitado para impressao.");
        }
        return combinado;
    }

    /**
     * Order matters because it becomes page order. For example, CUPOM_80 with both flags yields
     * NotaPromissoria then Duplicata, while A4 with only the promissory flag and DAV yields
     * NotaPromissoriaA4 then DavA4. On A4, both flags together select one combined template
     * instead of two.
     */
    private List<String> templatesDuplicataRenegociada(FormatoFolha formato) {
        List<String> templates = new ArrayList<>();
        switch (formato) {
            case CUPOM_80:
                if (ParametrosImpressora.isImpressaoPromissoria()) {
                    templates.add("/ireport/NotaPromissoria.jasper");
                }
                if (ParametrosImpressora.isImpressaoPromissoriaCarne()) {
                    templates.add("/ireport/Duplicata.jasper");
                }
                break;
            case CUPOM_71:
                if (ParametrosImpressora.isImpressaoPromissoria()) {
                    templates.add("/ireport/NotaPromissoriaV.jasper");
                }
                if (ParametrosImpressora.isImpressaoPromissoriaCarne()) {
                    templates.add("/ireport/DuplicataV.jasper");
                }
                break;
            case CUPOM_57:
                if (ParametrosImpressora.isImpressaoPromissoria()) {
                    templates.add("/ireport/NotaPromissoria57.jasper");
                }
                if (ParametrosImpressora.isImpressaoPromissoriaCarne()) {
                    templates.add("/ireport/Duplicata57.jasper");
                }
                break;
            case A4:
                if (ParametrosImpressora.isImpressaoPromissoria() && ParametrosImpressora.isImpressaoPromissoriaCarne()) {
                    templates.add("/ireport/NotaPromissoriaDuplicataA4.jasper");
                } else {
                    if (ParametrosImpressora.isImpressaoPromissoriaCarne()) {
                        templates.add("/ireport/DuplicataA4.jasper");
                    }
                    if (ParametrosImpressora.isImpressaoPromissoria()) {
                        templates.add("/ireport/NotaPromissoriaA4.jasper");
                    }
                }
                if (ParametrosImpressora.isImpressaoDAV()) {
                    templates.add("/ireport/DavA4.jasper");
                }
                break;
            default:
                break;
        }
        return templates;
    }

    /**
     * Each fill wraps the XML in a fresh UTF-8 byte stream because the data source consumes it,
     * which lets one string feed several templates in turn. The leading slash makes the template
     * path absolute on the classpath.
     */
    private JasperPrint preencherTemplate(String jasperPath, String xml, Map<String, Object> params) throws JRException {
        InputStream stream = new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
        JRXmlDataSource ds = new JRXmlDataSource(stream);
        return JasperFillManager.fillReport(PreparacaoJasper.antesDoRelatorio(getClass().getResourceAsStream(jasperPath)), params, ds);
    }

    /**
     * A null request yields an empty string rather than null.
     */
    private String xmlCompativelComTemplate(ImpressaoEntrada in) {
        if (in == null) {
            return "";
        }
        if (in.getAlvoImpressao() != AlvoImpressao.DUPLICATA_COMPROVANTE
                && in.getAlvoImpressao() != AlvoImpressao.DUPLICATA_RENEGOCIADA) {
            return in.getXml();
        }
        return normalizarXmlComprovanteDuplicata(in.getXml());
    }

    /**
     * Plain text replacement, so any matching occurrence in the XML is rewritten, values included,
     * and only prefixes need to match. For example "impressao.compxml.Duplicata" becomes
     * "CompXml.Duplicata". Null input returns null.
     */
    static String normalizarXmlComprovanteDuplicata(String xml) {
        if (xml == null) {
            return null;
        }
        return xml
                .replace("impressao.compxml.Comprovante", "CompXml.Comprovante")
                .replace("impressao.compxml.Emit", "CompXml.Emit")
                .replace("impressao.compxml.Dest", "CompXml.Dest")
                .replace("impressao.compxml.Total", "CompXml.Total")
                .replace("impressao.compxml.Dup", "CompXml.Dup")
                .replace("impressao.compxml.Prod", "CompXml.Prod")
                .replace("core.carrinho.model.ListBanco", "pedido.ListBanco");
    }

    // Altura contínua apenas para impressão DIRETA, exceto ORDEM_SERVICO e DUPLICATA_RENEGOCIADA.
    static boolean usarAlturaContinua(ImpressaoEntrada in) {
        // A null request returns false, so no page height is changed.
        return in != null && in.getDestino() == DestinoImpressao.DIRETA
                && in.getAlvoImpressao() != AlvoImpressao.ORDEM_SERVICO
                && in.getAlvoImpressao() != AlvoImpressao.DUPLICATA_RENEGOCIADA;
    }

    /**
     * The generic flag, or a configured printer that cannot be found, falls back to
     * JasperPrintManager with its dialog suppressed. Otherwise the print goes straight to the
     * resolved service with both page and print dialogs disabled.
     */
    @Override
    public void imprimir(net.sf.jasperreports.engine.JasperPrint jp, ImpressaoEntrada in, ImpressaoConfig cfg) {
        try {
            switch (in.getDestino()) {
                case DIRETA -> {
                    if (cfg.isUsarGeneric()) {
                        JasperPrintManager.printReport(jp, false);
                        return;
                    }
                    // Null means the configured name matched no installed service, or no default
                    // exists when the name asks for the default.
                    PrintService svc = localizarImpressora(in.getAlvoImpressao(), cfg);
                    if (svc == null) {
                        JasperPrintManager.printReport(jp, false);
                        return;
                    }
                    // Only 57 and 80 mm renegotiated duplicates take this path; CUPOM_71 uses the
                    // normal exporter below.
                    if (imprimirDuplicataHorizontalEmBobina(in)) {
                        JasperImpressaoService.printJobEmBobinaHorizontal(List.of(jp), svc);
                        return;
                    }
                    JRPrintServiceExporter exporter = new JRPrintServiceExporter();
                    exporter.setExporterInput(new SimpleExporterInput(jp));
                    SimplePrintServiceExporterConfiguration conf = new SimplePrintServiceExporterConfiguration();
                    conf.setPrintService(svc);
                    conf.setDisplayPageDialog(false);
                    conf.setDisplayPrintDialog(false);
                    exporter.setConfiguration(conf);
                    exporter.exportReport();
                }
                case DIALOGO_SISTEMA -> DialogoImpressaoJavaFx.imprimir(jp);
                // Thrown inside the try, so the caller actually sees a RuntimeException reading
                // "Erro na impressão: Use salvarPdf para PDF.".
                case PDF -> throw new IllegalStateException("Use salvarPdf para PDF.");
                // Deliberately does nothing, so a print may be built and then discarded.
                case NAO_IMPRIMIR -> { }
            }
        } catch (Exception e) {
            throw new RuntimeException("Erro na impressão: " + e.getMessage(), e);
        }
    }

    static boolean imprimirDuplicataHorizontalEmBobina(ImpressaoEntrada in) {
        return in != null
                && in.getAlvoImpressao() == AlvoImpressao.DUPLICATA_RENEGOCIADA
                && (in.getFormato() == FormatoFolha.CUPOM_57 || in.getFormato() == FormatoFolha.CUPOM_80);
    }

    /**
     * Parent directories are created first. A bare file name has no parent and is written to the
     * working directory. Files.write with default options replaces an existing file.
     */
    @Override
    public void salvarPdf(net.sf.jasperreports.engine.JasperPrint jp, Path destinoPdf) {
        try {
            byte[] pdf = JasperExportManager.exportReportToPdf(jp);
            if (destinoPdf.getParent() != null) {
                Files.createDirectories(destinoPdf.getParent());
            }
            Files.write(destinoPdf, pdf);
        } catch (Exception e) {
            throw new RuntimeException("Erro ao salvar PDF: " + e.getMessage(), e);
        }
    }

    /**
     * Targets with no case here, such as DUPLICATA_RENEGOCIADA and COZINHA, reach the final throw.
     * Each inner switch covers all four formats, and several formats share a file; SANGRIA uses
     * sangria.jasper for CUPOM_80, CUPOM_71 and A4.
     */
    static String resolverTemplate(AlvoImpressao tipo, FormatoFolha f) {
        switch (tipo) {
            case ORCAMENTO -> {
                return switch (f) {
                    case CUPOM_80 -> "/ireport/Orcamento.jasper";
                    case CUPOM_71 -> "/ireport/Orcamento71.jasper";
                    case CUPOM_57 -> "/ireport/Orcamento57.jasper";
                    case A4 -> "/ireport/OrcamentoA4.jasper";
                };
            }
            case PEDIDO -> {
                return switch (f) {
                    case CUPOM_80 -> "/ireport/CupomNaoFiscal.jasper";
                    case CUPOM_71 -> "/ireport/CupomNaoFiscal71.jasper";
                    case CUPOM_57 -> "/ireport/CupomNaoFiscal57.jasper";
                    case A4 -> "/ireport/CupomNaoFiscaA4.jasper";
                };
            }
            case CUPOM_FISCAL -> {
                return switch (f) {
                    case CUPOM_80 -> "/ireport/DanfeNFCe.jasper";
                    case CUPOM_71 -> "/ireport/DanfeNFCe71.jasper";
                    case CUPOM_57 -> "/ireport/DanfeNFCe57.jasper";
                    case A4 -> "/ireport/DanfeNFCeA4.jasper";
                };
            }
            case SANGRIA -> {
                return switch (f) {
                    case CUPOM_80 -> "/ireport/sangria.jasper";
                    case CUPOM_71 -> "/ireport/sangria.jasper";
                    case CUPOM_57 -> "/ireport/sangria57.jasper";
                    case A4 -> "/ireport/sangria.jasper";
                };
            }
            case FECHAMENTO_CAIXA -> {
                return switch (f) {
                    case CUPOM_80 -> "/ireport/fechementocx.jasper";
                    case CUPOM_71 -> "/ireport/fechementocx.jasper";
                    case CUPOM_57 -> "/ireport/fechementocx57.jasper";
                    case A4 -> "/ireport/fechementocxA4.jasper";
                };
            }
            case ESTORNO_PRODUTO -> {
                return switch (f) {
                    case CUPOM_80 -> "/ireport/Estorno.jasper";
                    case CUPOM_71 -> "/ireport/Estorno71.jasper";
                    case CUPOM_57 -> "/ireport/Estorno57.jasper";
                    case A4 -> "/ireport/EstornoA4.jasper";
                };
            }
            case DUPLICATA_COMPROVANTE -> {
                return switch (f) {
                    case CUPOM_80 -> "/ireport/CompPagamento.jasper";
                    case CUPOM_71 -> "/ireport/CompPagamento71.jasper";
                    case CUPOM_57 -> "/ireport/CompPagamento57.jasper";
                    case A4 -> "/ireport/CompPagamentoA4.jasper";
                };
            }
            case ORDEM_SERVICO -> {
                return switch (f) {
                    case CUPOM_80 -> "/ireport/OS80.jasper";
                    case CUPOM_71 -> "/ireport/OS71.jasper";
                    case CUPOM_57 -> "/ireport/OS.jasper";
                    case A4 -> "/ireport/OSA4.jasper";
                };
            }
        }
        throw new IllegalArgumentException("Template não encontrado para " + tipo + " " + f);
    }

    /**
     * Any target not listed, such as PEDIDO or SANGRIA, uses the non-fiscal printer name. The
     * system print services are queried again on every call.
     */
    private PrintService localizarImpressora(AlvoImpressao tipo, ImpressaoConfig cfg) {
        String alvo = switch (tipo) {
            case ORCAMENTO -> cfg.getImpressoraOrcamento();
            case CUPOM_FISCAL -> cfg.getImpressoraFiscal();
            case ORDEM_SERVICO -> cfg.getImpressoraOrdemServico();
            case DUPLICATA_RENEGOCIADA -> cfg.getImpressoraDuplicatasCarne();
            case COZINHA -> cfg.getImpressoraCozinha();
            default -> cfg.getImpressoraNaoFiscal();
        };
        return localizarImpressora(alvo,
                PrintServiceLookup.lookupDefaultPrintService(),
                PrintServiceLookup.lookupPrintServices(null, null));
    }

    /**
     * A null or blank name, or one whose trimmed upper-case form starts with "IMPRESSORA PADR",
     * returns the default service, which may itself be null. For example " impressora padrão "
     * becomes "IMPRESSORA PADRÃO" and selects the default. Otherwise names are compared trimmed
     * and case-insensitively, and the first match wins, so "Caixa 1" matches a service named
     * "CAIXA 1 ". No match returns null.
     */
    static PrintService localizarImpressora(String alvo, PrintService impressoraPadrao, PrintService[] impressorasDisponiveis) {
        if (alvo == null || alvo.isBlank() || alvo.trim().toUpperCase(Locale.ROOT).startsWith("IMPRESSORA PADR")) {
            return impressoraPadrao;
        }
        if (impressorasDisponiveis == null) {
            return null;
        }
        for (PrintService s : impressorasDisponiveis) {
            if (s.getName().trim().equalsIgnoreCase(alvo.trim())) {
                return s;
            }
        }
        return null;
    }
}
