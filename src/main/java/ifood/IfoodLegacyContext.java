package ifood;

import java.awt.Color;
import java.awt.Component;

/**
 * Shared static state used by the iFood screens, including the main window
 * and how to restore it.
 */
public final class IfoodLegacyContext {

    /**
     * Base address of the iFood merchant API. The system property ifood.api.url overrides it, so
     * the calls can be pointed at another host.
     */
    public static final String URL_API = System.getProperty("ifood.api.url", "https://merchant-api.ifood.com.br");

    /**
     * VinculoProdutoComIfood reads this while it loads, so it must be assigned before that window
     * opens.
     */
    public static FuncaoIfood funcaoIfood;
    public static String idFuncionario = "1";
    public static Color corInterno = Color.WHITE;

    public static Component janelaPrincipal;
    /**
     * Starts as a no-op, and a null restorer is replaced by one, so restaurarJanelaPrincipal never
     * throws for lack of configuration.
     */
    private static Runnable restauradorJanelaPrincipal = () -> {};

    private IfoodLegacyContext() {
    }

    public static void configurarJanelaPrincipal(Component janela, Runnable restaurador) {
        janelaPrincipal = janela;
        restauradorJanelaPrincipal = restaurador != null ? restaurador : () -> {};
    }

    public static void restaurarJanelaPrincipal() {
        restauradorJanelaPrincipal.run();
    }
}
