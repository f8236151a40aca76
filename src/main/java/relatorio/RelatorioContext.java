/*
 * Keeps process-wide static settings and callbacks that report screens can reach without a
 * reference to the main application: installation name, employee identity, theme colours, the main
 * window, and two pluggable actions for showing a receipt XML and printing a closing. Each
 * callback starts as a no-op lambda. The configure methods replace it and turn a null argument
 * into a fresh no-op, so the reactivate, show and print wrappers can run in any order without null
 * checks. The main window has no such default and stays null until configurarJanelaPrincipal runs.
 */
package relatorio;

import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;

import javafx.stage.Stage;

/**
 * Ponte mínima entre a aplicação principal e os relatórios JavaFX.
 */
public final class RelatorioContext {
    /**
     * These are public mutable statics with placeholder defaults; any code can overwrite them, and
     * readers see whatever was assigned last.
     */
    public static String localInstalacao = "DemoSoft";
    public static String idFuncionario = "1";
    public static String nomeFuncionario = "";

    public static Color corDestaque = new Color(0, 51, 153);
    public static Color corInterno = new Color(204, 204, 204);
    public static Color corLetra1 = Color.BLACK;
    public static Color corLetra2 = Color.BLACK;

    private static Component janelaPrincipal;
    private static Runnable reativarJanelaPrincipal = () -> {
    };
    private static CupomViewer cupomViewer = (xml, parent) -> {
    };
    private static FechamentoPrinter fechamentoPrinter = (stage, parent, xml, titulo, fechamento) -> {
    };

    private RelatorioContext() {
    }

    public static void configurarJanelaPrincipal(Component janela, Runnable reativar) {
        janelaPrincipal = janela;
        reativarJanelaPrincipal = reativar != null ? reativar : () -> {
        };
    }

    public static Component getJanelaPrincipal() {
        return janelaPrincipal;
    }

    public static void reativarJanelaPrincipal() {
        reativarJanelaPrincipal.run();
    }

    public static void configurarCupomViewer(CupomViewer viewer) {
        cupomViewer = viewer != null ? viewer : (xml, parent) -> {
        };
    }

    public static void exibirCupomXml(String xml, Frame parent) throws Exception {
        cupomViewer.exibir(xml, parent);
    }

    public static void configurarFechamentoPrinter(FechamentoPrinter printer) {
        fechamentoPrinter = printer != null ? printer : (stage, parent, xml, titulo, fechamento) -> {
        };
    }

    /**
     * Passes all five arguments unchanged to the installed printer and lets its checked exception
     * reach the caller; with the default printer, nothing happens.
     */
    public static void imprimirFechamento(Stage stage, Frame parent, String xml, String titulo,
            boolean fechamento) throws Exception {
        fechamentoPrinter.imprimir(stage, parent, xml, titulo, fechamento);
    }

    @FunctionalInterface
    public interface CupomViewer {
        void exibir(String xml, Frame parent) throws Exception;
    }

    @FunctionalInterface
    public interface FechamentoPrinter {
        void imprimir(Stage stage, Frame parent, String xml, String titulo, boolean fechamento)
                throws Exception;
    }
}
