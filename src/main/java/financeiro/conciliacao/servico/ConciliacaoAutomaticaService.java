/*
 * Proposes reconciliation pairs between unreconciled bank movements and open records. Debits are
 * matched to unpaid, unreconciled expenses by due date and absolute amount, and credits to
 * unreconciled receipts by date and amount. A pair is suggested only when the match is unique from
 * both sides; more than one candidate counts as ambiguous, and no candidate counts as nothing. The
 * result only lists suggestions and marks nothing as reconciled.
 */
package financeiro.conciliacao.servico;

import financeiro.conciliacao.model.ExtratoBancario;
import financeiro.despesa.model.ContasPGObjeto;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ConciliacaoAutomaticaService {

	public Resultado sugerir(List<ExtratoBancario> movimentosBanco, List<ContasPGObjeto> despesas,
			List<ExtratoBancario> receitas) {
		List<SugestaoDespesa> sugestoesDespesa = new ArrayList<SugestaoDespesa>();
		List<SugestaoReceita> sugestoesReceita = new ArrayList<SugestaoReceita>();
		// Ids already suggested are tracked so one expense or receipt is never paired with two
		// movements in the same run.
		Set<Integer> despesasUsadas = new HashSet<Integer>();
		Set<Integer> receitasUsadas = new HashSet<Integer>();
		int ambiguos = 0;
		List<ExtratoBancario> bancosDisponiveis = safe(movimentosBanco).stream().filter(this::disponivel).toList();

		for (ExtratoBancario banco : bancosDisponiveis) {
			if (banco.getValor().signum() < 0) {
				List<ContasPGObjeto> candidatas = safe(despesas).stream()
						.filter(item -> item.getId() > 0 && !despesasUsadas.contains(item.getId()))
						.filter(item -> !item.isConciliado() && item.getValorPg() == null)
						.filter(item -> item.getVencimento() != null && item.getVencimento().equals(banco.getData()))
						.filter(item -> mesmoValor(item.getValor(), banco.getValor().abs())).toList();
				// Counts the available debits sharing the single candidate's date and amount; the
				// current movement is itself included, so 1 means it is the only one. Two debits
				// of 100 on one day against one expense of 100 give 1 candidate but 2 movements,
				// so each debit adds one to the ambiguous count.
				long bancosCompativeis = candidatas.size() != 1 ? 0 : bancosDisponiveis.stream()
						.filter(item -> item.getValor().signum() < 0)
						.filter(item -> item.getData().equals(candidatas.get(0).getVencimento()))
						.filter(item -> mesmoValor(item.getValor().abs(), candidatas.get(0).getValor())).count();

				if (candidatas.size() == 1 && bancosCompativeis == 1) {
					ContasPGObjeto despesa = candidatas.get(0);
					despesasUsadas.add(despesa.getId());
					sugestoesDespesa.add(new SugestaoDespesa(banco, despesa));
				} else if (candidatas.size() > 1 || bancosCompativeis > 1) {
					ambiguos++;
				}
				continue;
			}

			// Zero amounts fall through both branches and are neither matched nor counted.
			if (banco.getValor().signum() > 0) {
				List<ExtratoBancario> candidatas = safe(receitas).stream()
						.filter(item -> item.getIdRegistro() > 0 && !receitasUsadas.contains(item.getIdRegistro()))
						.filter(this::disponivel).filter(item -> item.getData().equals(banco.getData()))
						.filter(item -> mesmoValor(item.getValor(), banco.getValor())).toList();
				long bancosCompativeis = candidatas.size() != 1 ? 0 : bancosDisponiveis.stream()
						.filter(item -> item.getValor().signum() > 0)
						.filter(item -> item.getData().equals(candidatas.get(0).getData()))
						.filter(item -> mesmoValor(item.getValor(), candidatas.get(0).getValor())).count();

				if (candidatas.size() == 1 && bancosCompativeis == 1) {
					ExtratoBancario receita = candidatas.get(0);
					receitasUsadas.add(receita.getIdRegistro());
					sugestoesReceita.add(new SugestaoReceita(banco, receita));
				} else if (candidatas.size() > 1 || bancosCompativeis > 1) {
					ambiguos++;
				}
			}
		}

		return new Resultado(sugestoesDespesa, sugestoesReceita, ambiguos);
	}

	// Trata lista nula como vazia
	private static <T> List<T> safe(List<T> lista) {
		return lista == null ? List.of() : lista;
	}

	private boolean disponivel(ExtratoBancario item) {
		return item != null && item.getIdRegistro() > 0 && item.getData() != null && item.getValor() != null
				&& item.getStatus() == ExtratoBancario.StatusConciliacaoBancaria.NAO_CONCILIADO;
	}

	private boolean mesmoValor(BigDecimal primeiro, BigDecimal segundo) {
		// compareTo ignores scale, so 100.0 and 100.00 are equal.
		return primeiro != null && segundo != null && primeiro.compareTo(segundo) == 0;
	}

	public record SugestaoDespesa(ExtratoBancario banco, ContasPGObjeto despesa) {
	}

	public record SugestaoReceita(ExtratoBancario banco, ExtratoBancario receita) {
	}

	public record Resultado(List<SugestaoDespesa> despesas, List<SugestaoReceita> receitas, int ambiguos) {
		/**
		 * The lists are copied into unmodifiable ones, and total counts suggestions only, not
		 * ambiguous cases.
		 */
		public Resultado {
			despesas = List.copyOf(despesas);
			receitas = List.copyOf(receitas);
		}

		public int total() {
			return despesas.size() + receitas.size();
		}
	}
}
