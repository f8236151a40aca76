package impressao.service;

import norvotor.ui.util.Alerta;

import core.permissao.ParametrosImpressora;

import impressao.config.ImpressaoConfigProvider;
import impressao.config.ImpressaoRuntimeConfig;
import impressao.controller.ImprimindoController;
import impressao.model.DestinoImpressao;
import impressao.model.GerarArquivo;
import impressao.model.ImpressaoConfig;
import impressao.model.ImpressaoEntrada;
import impressao.model.ParametroImpressao;
import impressao.service.impl.GenericPrinter;
import impressao.service.impl.ImpressaoServiceImpl;

import java.awt.Desktop;
import java.io.File;
import java.net.URL;
import java.nio.file.Path;
import java.util.Objects;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Modality;
import javafx.stage.Stage;

import net.sf.jasperreports.engine.JasperPrint;

public class Imprimir {

  // Evita imprimir em paralelo
  private static final Object PRINT_LOCK = new Object();

  public Imprimir(ParametroImpressao p) throws Exception {
    // The created instance is discarded because all the work happens in the constructor. It runs
    // with no stage and an empty title.
    new Imprimir(null, "", p);
  }

  public Imprimir(Stage s, String titulo, ParametroImpressao p) throws Exception {

    // 1) Config + entrada
    ImpressaoConfigProvider provider = new ImpressaoConfigProvider();
    ImpressaoConfig cfg = provider.carregarConfigDoSistema();
    ImpressaoEntrada entrada = provider.montarEntrada(p);

    // 1.1) Se não gerar arquivo e não imprimir, imprime apenas os TEFs
    boolean gerar = (p.getGerarArquivo() != GerarArquivo.NAO_GERAR);
    // With no file and no printing, only the TEF receipts are printed and no report is built.
    if (!gerar && entrada.getDestino() == DestinoImpressao.NAO_IMPRIMIR) {
      new ImprimirTEFService(p.getTefs());
      return;
    }

    // Se é pra gerar, força PDF pra montar relatório + salvar arquivo
    if (gerar) {
      // Keeps the XML, target and format, and changes only the destination.
      entrada = new ImpressaoEntrada(
          entrada.getXml(),
          entrada.getAlvoImpressao(),
          entrada.getFormato(),
          DestinoImpressao.PDF
      );
    }

    final ImpressaoEntrada entradaFinal = entrada; // pra lambda

    // 2) Serviço que monta o Jasper e imprime
    ImpressaoService service = new ImpressaoServiceImpl();

    JasperPrint jasper = service.montarRelatorio(entradaFinal, cfg);

    // 3) Se for pra gerar arquivo: salvar PDF e abrir — NÃO entra na fila de impressão
    if (gerar) {
      // The path depends on the print target. This branch returns before any printing.
      Path pdf = ImpressaoRuntimeConfig.arquivoPdf(entradaFinal.getAlvoImpressao());
      service.salvarPdf(jasper, pdf);

      if (deveAbrirPdfAutomaticamente(entradaFinal.getDestino(), p.getGerarArquivo())
          && Desktop.isDesktopSupported()) {
        abrirArquivo(pdf.toFile());
      }
      return;
    }

    // 4) Impressão: ASYNC quando rapida=1 (thread + serialização + service.imprimir)
    //    senão abre o diálogo de impressão
    if (ParametrosImpressora.isRapida1()) {

      // Fast mode prints on a new thread and the constructor returns at once. PRINT_LOCK makes
      // concurrent prints run one after another.
      new Thread(() -> {
        synchronized (PRINT_LOCK) {
          try {
            // gerar is false here, so a PDF destination can only come from the entry itself.
            if (entradaFinal.getDestino() == DestinoImpressao.PDF) {
              Path pdf = ImpressaoRuntimeConfig.arquivoPdf(entradaFinal.getAlvoImpressao());
              service.salvarPdf(jasper, pdf);
              if (deveAbrirPdfAutomaticamente(entradaFinal.getDestino(), p.getGerarArquivo())
                  && Desktop.isDesktopSupported()) {
                Desktop.getDesktop().open(pdf.toFile());
              }
            } else if (entradaFinal.getDestino() == DestinoImpressao.DIRETA && cfg.isUsarGeneric()) {
              GenericPrinter printer = GenericPrinterProvider.criar();
              ImpressaoGenericaService.imprimir(entradaFinal, printer);
            } else {
              service.imprimir(jasper, entradaFinal, cfg);
            }
          } catch (Exception e) {
            e.printStackTrace();
            // Se não conseguiu imprimir no modo rápido, mostra o diálogo
            Platform.runLater(() -> {
              try {
                abrirJanelaImpressao(s, titulo, p);
              } catch (Exception ex) {
                ex.printStackTrace();
              }
            });
          }
        }
      }).start();

      return;
    }

    // 5) rapida=0 => abre o diálogo JavaFX
    abrirJanelaImpressao(s, titulo, p);
  }

    /**
     * Para as telas Swing: a impressão roda no thread do JavaFX, onde a janela de impressão pode
     * abrir, e depois chama a ação dada. Um erro aparece num alerta.
     */
    public static void imprimirNoFx(String titulo, ParametroImpressao p, Runnable depois) {
        Runnable tarefa = () -> {
            try {
                new Imprimir(null, titulo, p);
                depois.run();
            } catch (Exception e) {
                Alerta.mostrarAlerta(null, "Erro ao imprimir: " + e.getMessage());
            }
        };
        if (Platform.isFxApplicationThread()) {
            tarefa.run();
        } else {
            Platform.runLater(tarefa);
        }
    }

    /**
     * Monta o relatório do parâmetro e o salva em PDF com o nome dado, na pasta do sistema.
     */
    public static Path salvarPdf(ParametroImpressao p, String nomeArquivo) throws Exception {
        ImpressaoConfigProvider provider = new ImpressaoConfigProvider();
        ImpressaoEntrada entrada = provider.montarEntrada(p);
        entrada = new ImpressaoEntrada(entrada.getXml(), entrada.getAlvoImpressao(), entrada.getFormato(),
                DestinoImpressao.PDF);
        ImpressaoService service = new ImpressaoServiceImpl();
        Path arquivo = ImpressaoRuntimeConfig.arquivoSistema(nomeArquivo);
        service.salvarPdf(service.montarRelatorio(entrada, provider.carregarConfigDoSistema()), arquivo);
        return arquivo;
    }

    static boolean deveAbrirPdfAutomaticamente(DestinoImpressao destino, GerarArquivo gerarArquivo) {
        // Opens only for a PDF destination, and not when GERAR_NAO_ABRIR was chosen.
        return destino == DestinoImpressao.PDF && gerarArquivo != GerarArquivo.GERAR_NAO_ABRIR;
    }

    private void abrirJanelaImpressao(Stage s, String titulo, ParametroImpressao p) throws Exception {

    final String fxmlPath = "/fxml/main/imprimir.fxml";

    // With no stage given, a new stage that is never shown becomes the owner.
    if (s == null) s = new Stage();

    // A missing icon fails with this message before any window is built.
    Image appIcon = new Image(
            Objects.requireNonNull(
                    getClass().getResourceAsStream("/imagens/icone da janela.png"),
                    "Ícone não encontrado em /imagens/icone da janela.png"
            )
    );
    s.getIcons().setAll(appIcon);

    URL resource = getClass().getResource(fxmlPath);
    if (resource == null) throw new IllegalStateException("FXML não encontrado: " + fxmlPath);

    FXMLLoader loader = new FXMLLoader(resource);
    Parent root = loader.load();

    Consumer<ImprimindoController> init = c -> {
        try {
            // Errors while passing data are only printed to stderr, and the dialog still opens.
            c.recebeDadosIMpresao(p);
        } catch (Exception e) {
            System.err.println(e.getMessage());
        }
    };

    ImprimindoController controller = loader.getController();
    if (controller == null)
        throw new IllegalStateException("Controller não resolvido no FXML: " + fxmlPath);

    init.accept(controller);

    Stage modal = new Stage();
    modal.setTitle(titulo);
    modal.setScene(new Scene(root));
    modal.getIcons().setAll(appIcon);
    // Fixed before showing: the controller fixes it only once the window is on screen, and under a
    // window manager the window is by then at the manager's default size (200x200), not the scene's.
    modal.setResizable(false);

    // The dialog is window-modal over s. showAndWait must run on the FX thread, so the rapida=0
    // path needs the constructor to be called there.
    modal.initModality(Modality.WINDOW_MODAL);
    modal.initOwner(s);

    modal.showAndWait();
}

  /**
   * Abre o arquivo no programa padrão do sistema num thread próprio: no Linux o Desktop chamado no
   * thread do JavaFX trava a tela.
   */
  public static void abrirArquivo(File arquivo) {
    new Thread(() -> {
      try {
        Desktop.getDesktop().open(arquivo);
      } catch (Exception e) {
        System.err.println("Erro ao abrir " + arquivo + ": " + e.getMessage());
      }
    }).start();
  }
}
