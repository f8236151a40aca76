/*
 * Gates the subscription-based reconciliation module. One method shows an information alert and
 * returns true when the module is off, so UI callers can stop; the other throws
 * IllegalStateException with the same message for code that must not run without it.
 */
package financeiro.conciliacao.servico;

import norvotor.ui.util.Alerta;

import core.permissao.Modulos;

import javafx.stage.Window;

public final class AcessoConciliacaoBancaria {

	private static final String TITULO = "Módulo Conciliação Bancária não está ativo";

	private static final String MENSAGEM = "A Conciliação Bancária é um módulo adicional por assinatura e não está ativo neste sistema. Para habilitar a importação de arquivos OFX e a conexão direta com os bancos, entre em contato com nosso atendimento. Os lançamentos manuais e a consulta do histórico continuam disponíveis.";

	private AcessoConciliacaoBancaria() {

	}

	public static boolean avisarSeInativo(Window owner) {
		if (Modulos.podeUsarConciliacaoBancaria()) {
			return false;
		}

		Alerta.mostrarInfo(owner, TITULO, MENSAGEM);
		return true;
	}

	public static void exigirAssinatura() {
		if (!Modulos.podeUsarConciliacaoBancaria()) {
			throw new IllegalStateException(MENSAGEM);
		}
	}
}
