package financeiro.boleto.api;

import core.permissao.Modulos;
import core.permissao.Permissao;

/**
 * Acesso ao modulo de emissao de boletos: exige o modulo liberado para a instalacao
 * e a permissao do usuario logado.
 */
public final class AcessoModuloBoletos {

    private AcessoModuloBoletos() {
    }

    /** Tela de boletos e acompanhamento automatico: modulo ativo e permissao de duplicatas. */
    public static boolean podeAbrirFinanceiro() {
        return Modulos.isBOLETOS() && Permissao.isPermDuplicatas();
    }

    /** Cadastro das conexoes de boletos: modulo ativo e permissao do menu administrativo. */
    public static boolean podeConfigurar() {
        return Modulos.isBOLETOS() && Permissao.isPermMenuAdm();
    }

    public static void verificar() {
        if (!podeAbrirFinanceiro()) {
            throw new Bloqueado();
        }
    }

    /** Lancada quando o modulo ou a permissao deixam de estar liberados. */
    public static final class Bloqueado extends RuntimeException {
        Bloqueado() {
            super("A emissao de boletos nao esta liberada para esta instalacao ou para este usuario.");
        }
    }
}
