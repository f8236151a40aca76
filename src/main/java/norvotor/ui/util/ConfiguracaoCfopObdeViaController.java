package norvotor.ui.util;

/** Tela que precisa perguntar a CFOP antes de incluir itens no estoque. */
public interface ConfiguracaoCfopObdeViaController {

    /**
     * Receives the user name and the step that continues the stock entry.
     */
    void prepararFluxoEntrada(String nomeUsuario, Runnable continuarEntrada);
}
