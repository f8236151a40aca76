/*
 * Summarizes an event history by reducing it to one current record per event and counting those
 * current records by status; it also lists the ids of pending records that a newer record for the
 * same event has replaced. Both public methods first call estadosAtuais. That method groups
 * records with chaveEvento and keeps one record per group with maisRecente. Status text is
 * compared after trimming and upper-casing, so " sucesso " counts as SUCESSO.
 */
package welvivio.ultimate.status.model;

import conexao.welvivio.MultiEventoHistorico;

import java.time.LocalDateTime;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public record StatusUltimateResumo(
        int total,
        long concluidos,
        long pendentes,
        long erros) {

    public static StatusUltimateResumo calcular(List<MultiEventoHistorico> historico) {
        Map<String, MultiEventoHistorico> estadoAtual = estadosAtuais(historico);

        // SUCESSO and IGNORADO both count as done. A current record whose status matches none of
        // the four known values still counts in total but in none of the other three fields.
        long concluidos = estadoAtual.values().stream()
                .filter(evento -> "SUCESSO".equals(status(evento)) || "IGNORADO".equals(status(evento)))
                .count();

        long pendentes = estadoAtual.values().stream()
                .filter(evento -> "PENDENTE".equals(status(evento)))
                .count();

        long erros = estadoAtual.values().stream()
                .filter(evento -> "ERRO".equals(status(evento)))
                .count();

        return new StatusUltimateResumo(estadoAtual.size(), concluidos, pendentes, erros);
    }

    public static Set<Long> idsPendenciasSuperadas(List<MultiEventoHistorico> historico) {
        Map<String, MultiEventoHistorico> estadoAtual = estadosAtuais(historico);
        Set<Long> ids = new LinkedHashSet<>();

        for (MultiEventoHistorico registro : historico) {
            MultiEventoHistorico atual = estadoAtual.get(chaveEvento(registro));

            // The identity comparison (!=) asks whether this exact record was the one kept for its
            // key. Any other record in the same group has been replaced. Pending records without
            // idHistorico are never reported because there is no id to return.
            if (registro != atual
                    && registro.getIdHistorico() != null
                    && "PENDENTE".equals(status(registro))) {

                ids.add(registro.getIdHistorico());
            }
        }

        return ids;
    }

    // Mantém, para cada evento, apenas o registro mais recente do histórico
    private static Map<String, MultiEventoHistorico> estadosAtuais(
            List<MultiEventoHistorico> historico) {

        Map<String, MultiEventoHistorico> estadoAtual = new LinkedHashMap<>();

        for (MultiEventoHistorico registro : historico) {
            // The LinkedHashMap keeps keys in the order they first appear. On a repeated key,
            // merge passes the stored record as the first argument and the new one as the second,
            // so on a full tie maisRecente keeps the earlier record.
            estadoAtual.merge(chaveEvento(registro), registro, StatusUltimateResumo::maisRecente);
        }

        return estadoAtual;
    }

    private static String chaveEvento(MultiEventoHistorico evento) {
        if (evento.getIdOutbox() != null) {
            // The direction is normalized with texto, so "in" and " IN " give the same key. The
            // same idOutbox with two different directions gives two separate events.
            return texto(evento.getDirecao()) + "|OUTBOX|" + evento.getIdOutbox();
        }

        if (evento.getIdHistorico() != null) {
            return "HISTORICO|" + evento.getIdHistorico();
        }

        // A record with neither id gets its own key from its identity hash, so it is not grouped
        // with other id-less records.
        return "REGISTRO|" + System.identityHashCode(evento);
    }

    private static MultiEventoHistorico maisRecente(
            MultiEventoHistorico primeiro,
            MultiEventoHistorico segundo) {

        int comparacaoData = data(primeiro).compareTo(data(segundo));

        if (comparacaoData != 0) {
            // At this point comparacaoData is nonzero, so >= behaves like >: the later date wins.
            return comparacaoData >= 0 ? primeiro : segundo;
        }

        // When the dates are equal, the larger idHistorico wins. For example, two records with the
        // same time and ids 5 and 7 keep 7.
        return id(primeiro) >= id(segundo) ? primeiro : segundo;
    }

    private static LocalDateTime data(MultiEventoHistorico evento) {
        // A missing date becomes LocalDateTime.MIN, so any dated record replaces an undated one.
        return evento.getOcorridoEm() == null ? LocalDateTime.MIN : evento.getOcorridoEm();
    }

    private static long id(MultiEventoHistorico evento) {
        return evento.getIdHistorico() == null ? Long.MIN_VALUE : evento.getIdHistorico();
    }

    private static String status(MultiEventoHistorico evento) {
        return texto(evento.getStatus());
    }

    private static String texto(String valor) {
        return valor == null ? "" : valor.trim().toUpperCase();
    }
}
