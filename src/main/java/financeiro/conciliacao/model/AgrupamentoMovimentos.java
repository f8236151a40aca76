/*
 * Holds the rules for merging several unreconciled statement movements into one group record.
 * motivoIndisponibilidade explains in Portuguese why a single movement cannot be chosen, and
 * returns null when it can. novoRegistro checks the whole selection again and builds a new
 * in-memory group record from it. Both methods use idBancoValido, so a movement with a permitted
 * negative bank id still qualifies.
 */
package financeiro.conciliacao.model;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Regras de negócio usadas pelo agrupamento de movimentos.
 */
public final class AgrupamentoMovimentos {

    private AgrupamentoMovimentos() { }

    /**
     * Checks run in a fixed order and the first failure wins: record id, bank, date, value, then
     * status. Only NAO_CONCILIADO returns null. TRANSFERENCIA_ENTRE_CONTA or a null status falls
     * through to the generic message at the end.
     */
    public static String motivoIndisponibilidade(ExtratoBancario movimento) {
        if (movimento == null || movimento.getIdRegistro() <= 0) {
            return "o registro do movimento é inválido";
        }
        if (!idBancoValido(movimento.getIdBanco())) {
            return "não há um banco válido para este movimento";
        }
        if (movimento.getData() == null) {
            return "não há uma data válida para este movimento";
        }
        if (movimento.getValor() == null) {
            return "não há um valor válido para este movimento";
        }

        ExtratoBancario.StatusConciliacaoBancaria status = movimento.getStatus();
        if (status == ExtratoBancario.StatusConciliacaoBancaria.NAO_CONCILIADO) {
            return null;
        }
        if (status == ExtratoBancario.StatusConciliacaoBancaria.NAO_CONCILIADO_MAE
                || status == ExtratoBancario.StatusConciliacaoBancaria.CONCILIADO_MAE) {
            return "já é um agrupamento e não pode ser agrupado novamente";
        }
        if (status == ExtratoBancario.StatusConciliacaoBancaria.CONCILIADO_FILHO) {
            return "já pertence a um agrupamento";
        }
        if (status == ExtratoBancario.StatusConciliacaoBancaria.CONCILIADO) {
            return "já está conciliado";
        }
        return "não está disponível para agrupamento";
    }

    /**
     * Reports problems by throwing IllegalArgumentException with a user-facing message rather than
     * by returning an error. At least two movements are required.
     */
    public static ExtratoBancario novoRegistro(List<ExtratoBancario> movimentos) {
        if (movimentos == null || movimentos.size() < 2) {
            throw new IllegalArgumentException("Escolha pelo menos dois movimentos para agrupar.");
        }
        ExtratoBancario primeiro = movimentos.get(0);
        if (primeiro == null || !idBancoValido(primeiro.getIdBanco())) {
            throw new IllegalArgumentException("O banco do primeiro movimento é inválido.");
        }

        BigDecimal total = BigDecimal.ZERO;
        LocalDate dataMaisRecente = null;
        // Set.add returns false for an idRegistro already seen, so selecting the same movement
        // twice fails the check below.
        Set<Integer> ids = new HashSet<>();
        for (ExtratoBancario movimento : movimentos) {
            if (movimento == null
                    || movimento.getIdRegistro() <= 0
                    || !ids.add(movimento.getIdRegistro())
                    || movimento.getStatus() != ExtratoBancario.StatusConciliacaoBancaria.NAO_CONCILIADO
                    || movimento.getValor() == null
                    || movimento.getData() == null) {
                throw new IllegalArgumentException("Selecione movimentos distintos e não conciliados, com data e valor válidos.");
            }
            // Every member is compared with the first movement's idBanco, so all must share one
            // bank id, including the negative special ids.
            if (movimento.getIdBanco() != primeiro.getIdBanco()) {
                throw new IllegalArgumentException("Selecione movimentos do mesmo banco ou da mesma forma de recebimento.");
            }
            // BigDecimal addition keeps exact cents, e.g. 150.00 + (-200.00) = -50.00.
            total = total.add(movimento.getValor());
            // The group takes the latest member date; on a tie the first date seen is kept.
            if (dataMaisRecente == null || movimento.getData().isAfter(dataMaisRecente)) {
                dataMaisRecente = movimento.getData();
            }
        }

        ExtratoBancario grupo = new ExtratoBancario();
        grupo.setIdBanco(primeiro.getIdBanco());
        grupo.setBanco(primeiro.getBanco());
        grupo.setData(dataMaisRecente);
        grupo.setDescricao("Junção de " + movimentos.size() + " registros");
        grupo.setValor(total);
        // A negative total gives SAÍDA and zero or positive gives ENTRADA, so -50.00 becomes
        // SAÍDA. consultar, by contrast, treats zero as SAÍDA.
        grupo.setTipo(total.signum() < 0 ? "SAÍDA" : "ENTRADA");
        // NAO_CONCILIADO_MAE marks the record as an unreconciled group, which
        // motivoIndisponibilidade rejects for any further grouping.
        grupo.setStatus(ExtratoBancario.StatusConciliacaoBancaria.NAO_CONCILIADO_MAE);
        return grupo;
    }

    // Identificadores positivos são bancos cadastrados; de -5 a -1 são formas de recebimento sem banco.
    private static boolean idBancoValido(int idBanco) {
        return idBanco > 0 || (idBanco >= -5 && idBanco <= -1);
    }
}
