/*
 * Holds mutable static settings shared across the financeiro module: installation and employee
 * identity, a boleto token, credit interest and fine rates, UI colors and the main frame. A
 * replaceable supplier answers isCaixaFechado, which reports open until configured.
 */
package financeiro;

import java.awt.Color;
import java.math.BigDecimal;
import java.util.function.BooleanSupplier;

import javax.swing.JFrame;

/**
 * Configurações compartilhadas do módulo financeiro.
 */
public final class FinanceiroContext {

    public static String localInstalacao = "ElvaVel";
    public static String idFuncionario = "1";
    /**
     * Kept separately from idFuncionario, and nothing here keeps the two in sync.
     */
    public static int idFunc = 1;
    public static String nomeFuncionario = "";
    public static String tokenBoleto = "";
    public static BigDecimal jurosCred = BigDecimal.ZERO;
    public static BigDecimal multaCred = BigDecimal.ZERO;
    public static Color corDestaque = new Color(0, 51, 153);
    public static Color corInterno = new Color(204, 204, 204);
    public static Color corLetra1 = Color.BLACK;
    public static Color corInternoFrente = new Color(204, 204, 204);
    public static JFrame jMenuPrincipal;

    private static BooleanSupplier caixaFechadoSupplier = () -> false;

    private FinanceiroContext() {
        // classe utilitária
    }

    public static void configurarCaixaFechadoSupplier(BooleanSupplier supplier) {
        // A null supplier falls back to the always-false default, so isCaixaFechado never
        // dereferences null.
        caixaFechadoSupplier = supplier != null ? supplier : () -> false;
    }

    public static boolean isCaixaFechado() {
        return caixaFechadoSupplier.getAsBoolean();
    }
}
