/*
 * Drives the print dialog. The caller passes either a print parameter, from which a report is
 * built and sent, or a ready-made print action; the buttons or F1/F2/Esc then start printing or
 * close the dialog. Each print runs on a daemon thread while the print buttons are disabled and a
 * flag blocks re-entry. Task callbacks on the JavaFX thread restore the title and buttons, then
 * close the dialog or show an alert. The report path loads the config, builds the entry, and then
 * saves a PDF, uses the generic printer or prints the Jasper report. cfg, entrada and jp persist
 * in fields between these steps.
 */
package impressao.controller;

import norvotor.ui.util.Alerta;

import impressao.config.ImpressaoConfigProvider;
import impressao.config.ImpressaoRuntimeConfig;
import impressao.model.DestinoImpressao;
import impressao.model.GerarArquivo;
import impressao.model.ImpressaoConfig;
import impressao.model.ImpressaoEntrada;
import impressao.model.ParametroImpressao;
import impressao.service.GenericPrinterProvider;
import impressao.service.ImpressaoGenericaService;
import impressao.service.ImpressaoService;
import impressao.service.ImprimirTEFService;
import impressao.service.impl.GenericPrinter;
import impressao.service.impl.ImpressaoServiceImpl;

import java.awt.Desktop;
import java.nio.file.Files;
import java.nio.file.Path;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Duration;

import net.sf.jasperreports.engine.JasperPrint;

public class ImprimindoController {

    @FXML private Button bImprimir;
    @FXML private Button bImprimirII;
    @FXML private Button bNaoImprimir;
    @FXML private Label lblPedido;

    private final ImpressaoConfigProvider provider = new ImpressaoConfigProvider();
    private final ImpressaoService service = new ImpressaoServiceImpl();
    private ImpressaoConfig cfg;
    private ImpressaoEntrada entrada;
    /**
     * Built in montarRelatorioSeguro and reused by acionarDestinoPadrao. It stays as it was (null
     * on a first print) when an early return skips the build, so printing checks it for null
     * first.
     */
    private JasperPrint jp;

    private Window window;
    private Stage stage;
    ParametroImpressao parametroImpressao;
    /**
     * When set, this action replaces the whole build-and-send path, and parametroImpressao is
     * never read.
     */
    private AcaoImpressao acaoImpressaoPreMontada;
    /**
     * Read and written only on the FX thread: in the button and key handlers, the pause callback
     * and the Task callbacks.
     */
    private boolean impressaoEmAndamento;

    @FunctionalInterface
    public interface AcaoImpressao {
        void imprimir() throws Exception;
    }

    @FXML
    public void initialize() {
        // runLater defers this because the controls may not be in a scene yet when FXML loading
        // calls initialize. fechar needs the stage set here.
        Platform.runLater(() -> {
            window = bImprimir.getScene().getWindow();
            stage = (Stage) bImprimir.getScene().getWindow();
            stage.setResizable(false);
        });

        Platform.runLater(this::atalho);

    }

    public void recebeDadosIMpresao(ParametroImpressao parametroImpressao) throws Exception {
        this.parametroImpressao = parametroImpressao;
        lblPedido.setText(parametroImpressao.getTitulo());
        iniciarEventos();
    }

    /**
     * Usa uma ação de impressão já montada no lugar do relatório gerado a partir
     * do parâmetro de impressão.
     */
    public void recebeJasperPronto(String titulo, AcaoImpressao acaoImpressao) {
        lblPedido.setText(titulo == null || titulo.isBlank() ? "Impressao" : titulo);
        acaoImpressaoPreMontada = acaoImpressao;
        iniciarEventos();
    }

    private void iniciarEventos() {
        bImprimir.setOnAction(e -> botaoImprimir());
        bImprimirII.setOnAction(e -> botaoImprimirMais());
        bNaoImprimir.setOnAction(e -> botaoNaoImprimir());
    }

    private void botaoNaoImprimir() {
        fechar();
    }

    private void botaoImprimirMais() {
        iniciarImpressao(false);
    }

    private void botaoImprimir() {
        iniciarImpressao(true);
    }

    /**
     * true for Imprimir/F1, which closes the dialog after a successful print. false for the second
     * button/F2, which keeps the dialog open for another copy.
     */
    private void iniciarImpressao(boolean fecharAposImprimir) {
        // The key handlers call the same methods and are not disabled with the buttons, so this
        // flag is what stops a second start.
        if (impressaoEmAndamento) {
            return;
        }
        impressaoEmAndamento = true;
        bImprimir.setDisable(true);
        bImprimirII.setDisable(true);
        // Saved before the label is overwritten so both callbacks can restore it.
        String tituloOriginal = lblPedido.getText();
        lblPedido.setText("Enviando \u00e0 impressora...");
        // After 15 s the label only shows a warning; the print task is not cancelled and keeps
        // running.
        PauseTransition avisoDemora = new PauseTransition(Duration.seconds(15));
        avisoDemora.setOnFinished(evento -> {
            if (impressaoEmAndamento) {
                lblPedido.setText("Impressora demorando. Confira a fila antes de repetir.");
            }
        });
        avisoDemora.play();

        Task<Void> tarefa = new Task<>() {
            @Override
            protected Void call() throws Exception {
                // call() runs on the background thread. Neither branch touches JavaFX nodes; all
                // label and button changes happen in the callbacks.
                if (acaoImpressaoPreMontada != null) {
                    acaoImpressaoPreMontada.imprimir();
                } else {
                    // Building first sets cfg and entrada, so acionarDestinoPadrao does not
                    // rebuild them.
                    montarRelatorioSeguro();
                    acionarDestinoPadrao();
                }
                return null;
            }
        };
        tarefa.setOnSucceeded(evento -> {
            avisoDemora.stop();
            impressaoEmAndamento = false;
            lblPedido.setText(tituloOriginal);
            bImprimir.setDisable(false);
            bImprimirII.setDisable(false);
            if (fecharAposImprimir) {
                fechar();
            }
        });
        tarefa.setOnFailed(evento -> {
            avisoDemora.stop();
            impressaoEmAndamento = false;
            lblPedido.setText(tituloOriginal);
            bImprimir.setDisable(false);
            bImprimirII.setDisable(false);
            Throwable erro = tarefa.getException();
            // Falls back to a fixed text when there is no exception or it carries no message.
            String detalhe = erro != null && erro.getMessage() != null
                    ? erro.getMessage()
                    : "O envio \u00e0 impressora falhou sem informar o motivo.";
            Alerta.mostrarAlerta(window, "N\u00e3o foi poss\u00edvel imprimir: " + detalhe);
        });

        Thread envio = new Thread(tarefa, "Impressao-SegundoPlano");
        // As a daemon, a print still running does not keep the JVM alive after the application
        // exits.
        envio.setDaemon(true);
        envio.start();
    }

    private void montarRelatorioSeguro() throws Exception {
        try {
            cfg = provider.carregarConfigDoSistema();
            entrada = provider.montarEntrada(parametroImpressao);

            // Runs before the null-xml check, so it happens even when there is no report to print.
            new ImprimirTEFService(parametroImpressao.getTefs());

            // A missing xml ends the build without error. acionarDestinoPadrao checks the same
            // condition and also prints nothing.
            if (entrada.getXml() == null) {
                return;
            }

            // Any mode other than NAO_GERAR forces the destination to PDF. For example, a DIRETA
            // setting with GERAR_ABRIR builds the report, saves it and opens it, and does not
            // print.
            boolean gerar = parametroImpressao.getGerarArquivo() != GerarArquivo.NAO_GERAR;
            if (gerar) {
                entrada = new ImpressaoEntrada(
                        entrada.getXml(),
                        entrada.getAlvoImpressao(),
                        entrada.getFormato(),
                        DestinoImpressao.PDF
                );
            } else if (entrada.getDestino() == DestinoImpressao.DIRETA && cfg.isUsarGeneric()) {
                // A impressão genérica não usa o relatório Jasper.
                return;
            }

            // Not reached for generic direct printing, so jp then keeps its earlier value.
            jp = service.montarRelatorio(entrada, cfg);

            if (gerar) {
                Path pdf = caminhoPadraoPdf();
                service.salvarPdf(jp, pdf);

                // Other generate modes save without opening. Opening is also skipped where Desktop
                // is unsupported.
                if (parametroImpressao.getGerarArquivo() == GerarArquivo.GERAR_ABRIR
                        && Desktop.isDesktopSupported()) {
                    Desktop.getDesktop().open(pdf.toFile());
                }
            }
        } catch (Exception e) {
            // Rewrapped with the same message, which the failure handler shows in the alert.
            throw new Exception(e.getMessage(), e);
        }
    }

    private void acionarDestinoPadrao() throws Exception {
        // From the task both fields are already set, because the build step assigns them first.
        if (entrada == null || cfg == null) {
            montarRelatorioSeguro();
        }

        if (entrada == null || cfg == null || entrada.getXml() == null) {
            return;
        }

        try {
            if (entrada.getDestino() == DestinoImpressao.PDF) {
                // In a generate mode the build step has already saved the PDF. Only when the
                // configured destination itself is PDF is the file saved here, and opening is
                // always attempted.
                boolean naoFoiProcessado = parametroImpressao.getGerarArquivo() == GerarArquivo.NAO_GERAR;
                if (naoFoiProcessado) {
                    Path pdf = caminhoPadraoPdf();
                    service.salvarPdf(jp, pdf);
                    if (Desktop.isDesktopSupported()) {
                        Desktop.getDesktop().open(pdf.toFile());
                    }
                }
                return;
            }

            // Generic direct printing sends entrada straight to the GenericPrinter and needs no
            // Jasper report.
            if (entrada.getDestino() == DestinoImpressao.DIRETA && cfg.isUsarGeneric()) {
                generic();
                return;
            }

            // Covers a jp left null when the build step returned early.
            if (jp == null) {
                jp = service.montarRelatorio(entrada, cfg);
            }
            service.imprimir(jp, entrada, cfg);
        } catch (Exception e) {
            throw new Exception(e.getMessage(), e);
        }
    }

    private Path caminhoPadraoPdf() {
        Path p = ImpressaoRuntimeConfig.arquivoPdf(parametroImpressao.getAlvoImpressao());
        try {
            // Errors creating the folder are swallowed, and the path is returned either way.
            Files.createDirectories(p.getParent());
        } catch (Exception ignored) {}
        return p;
    }

    private void generic() throws Exception {
        GenericPrinter printer = GenericPrinterProvider.criar();
        ImpressaoGenericaService.imprimir(entrada, printer);
    }

    private void fechar() {
        stage.close();
    }

    /**
     * F1 = Imprimir (e fecha) | F2 = Imprimir mais (mantem aberta) | Esc = Fechar.
     */
    private void atalho() {
        Scene scene = bImprimir.getScene();
        // The handler sits on the whole scene, so the keys work whichever control has focus, even
        // while the print buttons are disabled.
        scene.setOnKeyPressed(event -> {
            switch (event.getCode()) {
                case ESCAPE:
                    fechar();
                    break;
                case F1:
                    botaoImprimir();
                    break;
                case F2:
                    botaoImprimirMais();
                    break;
                default:
                    break;
            }
        });
    }

}
