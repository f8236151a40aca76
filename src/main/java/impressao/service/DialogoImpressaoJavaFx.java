/*
 * Prints one or more filled Jasper reports: a JavaFX dialog asks for the printer, copies and page
 * range, and the reports then go to the chosen Java print service with no further dialogs.
 * imprimirLote counts the pages, gets a selection through a SelecaoLote and hands the batch to an
 * EnvioLote. The public overloads plug in selecionarImpressora and exportarLote. The dialog is
 * opened on the JavaFX thread, and a caller on any other thread waits until it closes. A page
 * range chosen over the whole batch is split into one range for each report before export.
 */
package impressao.service;

import norvotor.ui.util.JanelaAuxiliar;

import impressao.controller.SelecionarImpressoraController;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import javafx.application.Platform;
import javafx.stage.Stage;
import javafx.stage.Window;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.PrintServiceAttribute;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.Destination;
import javax.print.attribute.standard.PageRanges;
import javax.print.attribute.standard.PrinterInfo;
import javax.print.attribute.standard.PrinterIsAcceptingJobs;
import javax.print.attribute.standard.PrinterLocation;
import javax.print.attribute.standard.PrinterMakeAndModel;
import javax.print.attribute.standard.PrinterState;
import javax.print.attribute.standard.SheetCollate;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.export.JRPrintServiceExporter;
import net.sf.jasperreports.export.SimpleExporterInput;
import net.sf.jasperreports.export.SimplePrintServiceExporterConfiguration;

public final class DialogoImpressaoJavaFx {

    /**
     * FXML for the selection screen, loaded through JanelaAuxiliar in abrirDialogo.
     */
    private static final String FXML = "/fxml/impressao/selecionarImpressora.fxml";

    private DialogoImpressaoJavaFx() {
    }

    public static boolean imprimir(JasperPrint relatorio) throws JRException {
        // A null report returns false without opening the dialog.
        return relatorio != null && imprimirLote(List.of(relatorio));
    }

    public static boolean imprimirLote(List<JasperPrint> relatorios) throws JRException {
        return imprimirLote(relatorios,
                DialogoImpressaoJavaFx::selecionarImpressora,
                DialogoImpressaoJavaFx::exportarLote);
    }

    /**
     * Returns true only after the batch has been handed to envio. It returns false for a null,
     * empty or all-null list, or when the selection comes back null. Nulls inside the list are
     * dropped, so [a, null] prints only a.
     */
    static boolean imprimirLote(List<JasperPrint> relatorios,
            SelecaoLote selecao,
            EnvioLote envio) throws JRException {
        if (relatorios == null || relatorios.isEmpty()) {
            return false;
        }
        List<JasperPrint> lote = relatorios.stream().filter(Objects::nonNull).toList();
        if (lote.isEmpty()) {
            return false;
        }
        // Each report counts as at least one page here, so reports of 3 and 0 pages give a total
        // of 4; exportarLote uses the real page counts instead.
        int totalPaginas = lote.stream().mapToInt(relatorio -> Math.max(1, relatorio.getPages().size())).sum();
        SelecionarImpressoraController.Resultado resultado = selecao.selecionar(totalPaginas);
        if (resultado == null) {
            return false;
        }

        // Exceptions from envio propagate as JRException, so after a selection the caller gets
        // either true or an error.
        envio.enviar(lote, resultado);
        return true;
    }

    private static void exportarLote(List<JasperPrint> relatorios,
            SelecionarImpressoraController.Resultado resultado) throws JRException {
        // The printer is looked up again by name, so a printer removed after the dialog listed it
        // produces the exception below.
        PrintService servico = localizarImpressora(resultado.impressora());
        if (servico == null) {
            throw new JRException("A impressora selecionada não está mais disponível.");
        }

        // With all pages selected the whole batch goes out as one export job; otherwise each
        // report is exported on its own with its share of the range.
        if (resultado.todasPaginas()) {
            exportar(relatorios, resultado, servico);
            return;
        }

        int paginasAnteriores = 0;
        for (JasperPrint relatorio : relatorios) {
            int paginas = relatorio.getPages().size();
            SelecionarImpressoraController.Resultado local =
                    resultadoParaRelatorio(resultado, paginasAnteriores, paginas);
            if (local != null) {
                exportar(List.of(relatorio), local, servico);
            }
            // The offset grows by each report's real page count, including reports that printed
            // nothing.
            paginasAnteriores += paginas;
        }
    }

    /**
     * Maps a page range over the whole batch to one report's own range, or returns null when they
     * don't overlap. Example: range 3 to 5 over reports of 2 and 4 pages. The first gives start
     * max(1,3)=3 and end min(2,5)=2, so null. The second, after 2 earlier pages, gives start
     * max(1,1)=1 and end min(4,3)=3, so its pages 1 to 3 print. All other choices are copied
     * unchanged.
     */
    static SelecionarImpressoraController.Resultado resultadoParaRelatorio(
            SelecionarImpressoraController.Resultado resultado, int paginasAnteriores, int paginas) {
        int inicio = Math.max(1, resultado.paginaInicial() - paginasAnteriores);
        int fim = Math.min(paginas, resultado.paginaFinal() - paginasAnteriores);
        if (inicio > fim) {
            return null;
        }
        return new SelecionarImpressoraController.Resultado(
                resultado.impressora(),
                resultado.copias(),
                inicio,
                fim,
                resultado.agrupar(),
                resultado.arquivoDestino());
    }

    private static void exportar(List<JasperPrint> relatorios,
            SelecionarImpressoraController.Resultado resultado,
            PrintService servico) throws JRException {
        JRPrintServiceExporter exporter = new JRPrintServiceExporter();
        exporter.setExporterInput(SimpleExporterInput.getInstance(relatorios));
        PrintRequestAttributeSet atributos = criarAtributos(resultado);

        SimplePrintServiceExporterConfiguration configuracao =
                new SimplePrintServiceExporterConfiguration();
        configuracao.setPrintService(servico);
        configuracao.setPrintRequestAttributeSet(atributos);
        // Both Jasper dialogs are turned off because the JavaFX screen has already made these
        // choices.
        configuracao.setDisplayPageDialog(false);
        configuracao.setDisplayPrintDialog(false);
        exporter.setConfiguration(configuracao);
        exporter.exportReport();
    }

    private static SelecionarImpressoraController.Resultado selecionarImpressora(int totalPaginas) throws JRException {
        // On the JavaFX thread the dialog opens directly; waiting on the latch there would block
        // the very thread that must run it.
        if (Platform.isFxApplicationThread()) {
            return abrirDialogo(totalPaginas);
        }
        AtomicReference<SelecionarImpressoraController.Resultado> resultado = new AtomicReference<>();
        AtomicReference<Throwable> erro = new AtomicReference<>();
        CountDownLatch espera = new CountDownLatch(1);
        try {
            // Platform.runLater throws IllegalStateException when the JavaFX toolkit is not
            // running; the catch below converts it.
            Platform.runLater(() -> {
                try {
                    resultado.set(abrirDialogo(totalPaginas));
                } catch (Throwable ex) {
                    erro.set(ex);
                } finally {
                    // Counting down in finally releases the waiting caller even when abrirDialogo
                    // throws.
                    espera.countDown();
                }
            });
            // Blocks the caller until the dialog closes, and the atomics carry its result or error
            // back across threads.
            espera.await();
        } catch (InterruptedException ex) {
            // Restores the interrupt flag before reporting the interruption.
            Thread.currentThread().interrupt();
            throw new JRException("A seleção de impressora foi interrompida.", ex);
        } catch (IllegalStateException ex) {
            throw new JRException("A tela JavaFX de impressão não está disponível.", ex);
        }
        // A failure raised on the JavaFX thread is rethrown here with the original as its cause.
        if (erro.get() != null) {
            throw new JRException("Não foi possível abrir a seleção de impressora.", erro.get());
        }
        return resultado.get();
    }

    private static SelecionarImpressoraController.Resultado abrirDialogo(int totalPaginas) throws JRException {
        try {
            Window owner = janelaAtiva();
            // Only a Stage can own the dialog; any other kind of window, or no showing window,
            // leaves the dialog without an owner.
            Stage ownerStage = owner instanceof Stage ? (Stage) owner : null;
            SelecionarImpressoraController controller = new JanelaAuxiliar(ownerStage)
                    .showComPerfilTelaPrincipal(
                            "Imprimir",
                    FXML,
                    tela -> tela.carregarImpressoras(informacoesImpressoras(),
                            nomeImpressoraPadrao(),
                            totalPaginas,
                            DialogoImpressaoJavaFx::abrirPropriedadesWindows));
            // A null controller gives a null result, which imprimirLote treats as no selection.
            return controller == null ? null : controller.getResultado();
        } catch (Exception ex) {
            throw new JRException("Não foi possível abrir a seleção de impressora.", ex);
        }
    }

    /**
     * Queries every print service on each call, drops those whose name is null or blank, and sorts
     * the rest by name ignoring case.
     */
    static List<SelecionarImpressoraController.ImpressoraInfo> informacoesImpressoras() {
        return Arrays.stream(PrintServiceLookup.lookupPrintServices(null, null))
                .map(DialogoImpressaoJavaFx::informacaoImpressora)
                .filter(info -> info.nome() != null && !info.nome().isBlank())
                .sorted((a, b) -> String.CASE_INSENSITIVE_ORDER.compare(a.nome(), b.nome()))
                .toList();
    }

    static PrintRequestAttributeSet criarAtributos(SelecionarImpressoraController.Resultado resultado) {
        HashPrintRequestAttributeSet atributos = new HashPrintRequestAttributeSet();
        // A copy count below 1, including 0, becomes 1.
        atributos.add(new Copies(Math.max(1, resultado.copias())));
        atributos.add(resultado.agrupar() ? SheetCollate.COLLATED : SheetCollate.UNCOLLATED);
        if (!resultado.todasPaginas()) {
            // For a result made by resultadoParaRelatorio, these page numbers count within that
            // single report.
            atributos.add(new PageRanges(resultado.paginaInicial(), resultado.paginaFinal()));
        }
        if (resultado.imprimirEmArquivo()) {
            // A relative file name is resolved against the current working directory and passed on
            // as a file URI.
            atributos.add(new Destination(Path.of(resultado.arquivoDestino()).toAbsolutePath().toUri()));
        }
        return atributos;
    }

    static List<String> comandoPropriedades(String nomeImpressora) {
        // The printer name is a separate list element, so ProcessBuilder passes it as one argument
        // even when it contains spaces.
        return List.of("rundll32.exe", "printui.dll,PrintUIEntry", "/p", "/n", nomeImpressora);
    }

    private static SelecionarImpressoraController.ImpressoraInfo informacaoImpressora(PrintService servico) {
        // Make and model fall back to the printer name, location to "Não informado" and info to an
        // empty string when the service reports none.
        return new SelecionarImpressoraController.ImpressoraInfo(
                servico.getName(),
                statusImpressora(servico),
                atributo(servico, PrinterMakeAndModel.class, servico.getName()),
                atributo(servico, PrinterLocation.class, "Não informado"),
                atributo(servico, PrinterInfo.class, ""));
    }

    private static String statusImpressora(PrintService servico) {
        PrinterIsAcceptingJobs aceitando = servico.getAttribute(PrinterIsAcceptingJobs.class);
        // A printer that refuses jobs reads as unavailable whatever its state; any state other
        // than stopped or processing, or no state at all, reads as ready.
        if (PrinterIsAcceptingJobs.NOT_ACCEPTING_JOBS.equals(aceitando)) {
            return "Indisponível";
        }
        PrinterState estado = servico.getAttribute(PrinterState.class);
        if (PrinterState.STOPPED.equals(estado)) {
            return "Parada";
        }
        if (PrinterState.PROCESSING.equals(estado)) {
            return "Imprimindo";
        }
        return "Pronta";
    }

    private static <T extends PrintServiceAttribute> String atributo(PrintService servico,
            Class<T> tipo,
            String padrao) {
        T atributo = servico.getAttribute(tipo);
        // A missing attribute, or one whose text is blank, gives the default.
        return atributo == null || atributo.toString().isBlank() ? padrao : atributo.toString();
    }

    private static void abrirPropriedadesWindows(String nomeImpressora) throws Exception {
        // The check is a substring test on the lower-cased os.name, which is empty when the
        // property is absent.
        if (!System.getProperty("os.name", "").toLowerCase().contains("win")) {
            throw new IllegalStateException("Propriedades do driver disponíveis somente no Windows.");
        }
        // The process is started but not waited on, so its exit status is never read.
        new ProcessBuilder(comandoPropriedades(nomeImpressora)).start();
    }

    private static String nomeImpressoraPadrao() {
        PrintService padrao = PrintServiceLookup.lookupDefaultPrintService();
        // Null when the system has no default printer.
        return padrao == null ? null : padrao.getName();
    }

    private static PrintService localizarImpressora(String nome) {
        if (nome == null || nome.isBlank()) {
            return null;
        }
        for (PrintService servico : PrintServiceLookup.lookupPrintServices(null, null)) {
            // Names match after trimming and ignoring case, and the first match wins.
            if (servico.getName().trim().equalsIgnoreCase(nome.trim())) {
                return servico;
            }
        }
        return null;
    }

    /**
     * Prefers a window that is showing and focused, then any showing window, in the order
     * Window.getWindows returns them.
     */
    private static Window janelaAtiva() {
        for (Window window : Window.getWindows()) {
            if (window.isShowing() && window.isFocused()) {
                return window;
            }
        }
        for (Window window : Window.getWindows()) {
            if (window.isShowing()) {
                return window;
            }
        }
        return null;
    }

    /**
     * The selection step: a null result ends the batch with false and nothing is sent.
     */
    @FunctionalInterface
    interface SelecaoLote {
        SelecionarImpressoraController.Resultado selecionar(int totalPaginas) throws JRException;
    }

    /**
     * The sending step, which receives only the non-null reports and the user's selection.
     */
    @FunctionalInterface
    interface EnvioLote {
        void enviar(List<JasperPrint> relatorios, SelecionarImpressoraController.Resultado resultado)
                throws JRException;
    }
}
