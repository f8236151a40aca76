/*
 * Static registry through which the host application plugs windows, colours, credentials and
 * callbacks into the module. Each configurar method replaces one hook, and the matching getter or
 * action method calls whatever hook is current at that moment. A null argument to any configurar
 * method restores the do-nothing default rather than storing null. The fields are plain statics
 * without volatile or locking, so a value set on one thread has no visibility guarantee on
 * another.
 */
package welvivio;

import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.function.Supplier;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import javafx.stage.Stage;

/**
 * Ponte mínima entre a aplicação principal e o módulo welvivio (central multiloja).
 */
public final class WelvivioContext {
    /**
     * Mutable static defaults shared by the module until the main application overwrites them.
     */
    public static String localInstalacao = "DemoSoft";
    /**
     * idSistema and chaveSistema start as empty strings, not null. MultiLojaIdentidadeService
     * trims idSistema and also treats null as empty.
     */
    public static String idSistema = "";
    public static String chaveSistema = "";

    /**
     * The colours are shared mutable references; assigning a new Color affects only windows that
     * read the field afterwards.
     */
    public static Color corDestaque = new Color(0, 51, 153);
    public static Color corInterno = new Color(204, 204, 204);
    public static Color corLetra1 = Color.BLACK;
    public static Color corLetra2 = Color.BLACK;

    private static Component janelaPrincipal;
    /**
     * This is run from the windowClosed listener that exibirNaFrente installs, so it must never be
     * null.
     */
    private static Runnable reativarJanelaPrincipal = () -> {
    };
    /**
     * Bounds of the JavaFX main stage; null until configurarJanelaPrincipalBounds is called.
     */
    private static double[] boundsJanelaPrincipal;

    /**
     * The providers and hooks start as harmless defaults, so calls made before configuration
     * give empty values or do nothing instead of throwing.
     */
    private static Supplier<String> tokenApiProvider = () -> null;
    private static Supplier<String> statusWelvivioProvider = () -> null;
    private static Supplier<String> horarioWelvivioProvider = () -> null;
    private static CupomViewer cupomViewer = (xml, parent) -> {
    };
    private static PedidoPrinter pedidoPrinter = (parent, xml, titulo, funcao) -> {
    };
    private static PedidoFxPrinter pedidoFxPrinter = (owner, xml, titulo) -> {
    };

    private WelvivioContext() {
    }

    public static void configurarJanelaPrincipal(Component janela, Runnable reativar) {
        janelaPrincipal = janela;
        // A null reactivation hook becomes a no-op, so the listener in exibirNaFrente never calls
        // run on null.
        reativarJanelaPrincipal = reativar != null ? reativar : () -> {
        };
    }

    public static void configurarJanelaPrincipalBounds(double x, double y, double largura, double altura) {
        // Stored as {x, y, largura, altura}. exibirNaFrente uses only the first two, cast to int,
        // so x = 120.7 places the window at 120.
        boundsJanelaPrincipal = new double[]{x, y, largura, altura};
    }

    /**
     * Shows a Swing window of the module over the main window and brings it to the front; when
     * it closes, the main window is reactivated.
     */
    public static void exibirNaFrente(JFrame janela) {
        // Once bounds are set they take priority over janelaPrincipal. With neither set,
        // setLocationRelativeTo(null) centres the window on the screen.
        if (boundsJanelaPrincipal != null) {
            janela.setLocation((int) boundsJanelaPrincipal[0], (int) boundsJanelaPrincipal[1]);
        } else {
            janela.setLocationRelativeTo(janelaPrincipal);
        }
        // windowClosed fires only when the frame is disposed. A frame whose close operation merely
        // hides it never triggers the reactivation hook.
        janela.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                reativarJanelaPrincipal.run();
            }
        });
        // toFront and requestFocus come after setVisible because a window that is not yet showing
        // cannot be raised or focused.
        janela.setVisible(true);
        janela.toFront();
        janela.requestFocus();
    }

    public static void configurarTokenApiProvider(Supplier<String> provider) {
        // getTokenApi returns null until a provider is configured, so every caller has to handle a
        // missing token.
        tokenApiProvider = provider != null ? provider : () -> null;
    }

    public static String getTokenApi() {
        return tokenApiProvider.get();
    }

    public static void configurarStatusWelvivioProvider(Supplier<String> status, Supplier<String> horario) {
        statusWelvivioProvider = status != null ? status : () -> null;
        horarioWelvivioProvider = horario != null ? horario : () -> null;
    }

    public static String getStatusWelvivio() {
        return statusWelvivioProvider.get();
    }

    public static String getHorarioWelvivio() {
        return horarioWelvivioProvider.get();
    }

    public static void configurarCupomViewer(CupomViewer viewer) {
        cupomViewer = viewer != null ? viewer : (xml, parent) -> {
        };
    }

    /**
     * Unlike imprimirPedido, this lets any exception from the viewer propagate to the caller.
     */
    public static void exibirCupomXml(String xml, Frame parent) throws Exception {
        cupomViewer.exibir(xml, parent);
    }

    public static void configurarPedidoPrinter(PedidoPrinter printer) {
        pedidoPrinter = printer != null ? printer : (parent, xml, titulo, funcao) -> {
        };
    }

    /**
     * Prints an order from a Swing window; a failure is shown to the user over that window.
     */
    public static void imprimirPedido(JFrame parent, String xml, String titulo, int funcao) {
        // Any Exception from the printer is turned into a dialog over parent, so the caller never
        // sees the failure; Errors are not caught.
        try {
            pedidoPrinter.imprimir(parent, xml, titulo, funcao);
        } catch (Exception e) {
            JOptionPane.showMessageDialog(parent, "Erro ao imprimir o pedido: " + e.getMessage());
        }
    }

    public static void configurarPedidoFxPrinter(PedidoFxPrinter printer) {
        pedidoFxPrinter = printer != null ? printer : (owner, xml, titulo) -> {
        };
    }

    /**
     * There is no catch here: the JavaFX variant leaves error handling to its caller.
     */
    public static void imprimirPedidoFx(Stage owner, String xml, String titulo) throws Exception {
        pedidoFxPrinter.imprimir(owner, xml, titulo);
    }

    /**
     * The hook interfaces declare throws Exception, so implementations can call printing or
     * parsing code directly. The wrapper methods above decide whether those exceptions escape.
     */
    @FunctionalInterface
    public interface CupomViewer {
        void exibir(String xml, Frame parent) throws Exception;
    }

    @FunctionalInterface
    public interface PedidoPrinter {
        void imprimir(JFrame parent, String xml, String titulo, int funcao) throws Exception;
    }

    @FunctionalInterface
    public interface PedidoFxPrinter {
        void imprimir(Stage owner, String xml, String titulo) throws Exception;
    }
}
