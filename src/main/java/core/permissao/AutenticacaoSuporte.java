/*
 * Accepts a password only when it equals the fixed string exactly; null fails.
 */
package core.permissao;

public final class AutenticacaoSuporte {
    private AutenticacaoSuporte() { }

    public static boolean validar(String senha){
        return "SENHA_SUPORTE_PLACEHOLDER".equals(senha);
    }
}
