/*
 * Holds process-wide static settings and a replaceable permission callback. solicitarPermissao
 * forwards to whichever SolicitantePermissao was configured last, and until one is set it returns
 * null for every request.
 */
package lorlanex;

import javafx.stage.Stage;

public final class LorlanexContext {

    public static String localInstalacao = "ExemploSoft";
    public static String idFuncionario = "1";

    private static SolicitantePermissao solicitantePermissao =
            (stage, codigoPermissao) -> null;

    private LorlanexContext() {}

    public static void configurarSolicitantePermissao(SolicitantePermissao solicitante) {
        // A null argument puts back the default that returns null, so the field is never null and
        // solicitarPermissao always has something to call.
        solicitantePermissao = solicitante != null
                ? solicitante
                : (stage, codigoPermissao) -> null;
    }

    public static Integer solicitarPermissao(Stage stage, int codigoPermissao) throws Exception {
        return solicitantePermissao.solicitar(stage, codigoPermissao);
    }

    @FunctionalInterface
    public interface SolicitantePermissao {
        Integer solicitar(Stage stage, int codigoPermissao) throws Exception;
    }
}
