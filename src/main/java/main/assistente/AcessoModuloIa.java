package main.assistente;

import core.permissao.Modulos;

/**
 * Verificação do acesso ao assistente: falha quando o módulo IA está
 * desativado.
 */
public final class AcessoModuloIa {

    private AcessoModuloIa() {
    }

    /**
     * Throws IllegalStateException with a user-facing message whenever Modulos.isIA() is false.
     */
    public static void verificar() {
        if (!Modulos.isIA()) {
            throw new IllegalStateException(
                    "O módulo IA está desativado. Solicite a habilitação ao suporte.");
        }
    }
}
