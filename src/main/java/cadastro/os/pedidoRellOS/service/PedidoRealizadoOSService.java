/*
 * Sits between the controller and the DAO: it decides whether a database query should run at all,
 * builds the in-memory client filter, and supplies the default start date. The DAO can be injected
 * through the second constructor, and the no-argument one creates its own.
 */
package cadastro.os.pedidoRellOS.service;

import cadastro.os.pedidoRellOS.dao.PedidoRealizadoOSDAO;
import cadastro.os.pedidoRellOS.model.PedidoRealizadoOSModel;

import java.time.LocalDate;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class PedidoRealizadoOSService {
    private final PedidoRealizadoOSDAO dao;

    public PedidoRealizadoOSService() {
        this(new PedidoRealizadoOSDAO());
    }

    public PedidoRealizadoOSService(PedidoRealizadoOSDAO dao) {
        this.dao = dao;
    }

    public List<PedidoRealizadoOSModel> listar(LocalDate dataInicio, LocalDate dataFim, String filtroCliente) {
        // The query is skipped and an immutable empty list is returned when either date is missing
        // or the trimmed filter has 10 or more characters; for example, 10 digits give no rows,
        // while 9 digits query normally.
        if (dataInicio == null || dataFim == null || !deveCarregarBanco(filtroCliente)) {
            return List.<PedidoRealizadoOSModel>of();
        }
        return dao.listar(dataInicio, dataFim);
    }

    /**
     * Builds a regex filter on the client document; returns null when the pattern is invalid.
     */
    public Predicate<PedidoRealizadoOSModel> filtroCliente(String texto) {
        String filtro = texto == null ? "" : texto;
        if (filtro.isEmpty()) {
            // Empty or null text accepts every row, including rows with a null cliente.
            return p -> true;
        }
        try {
            Pattern pattern = Pattern.compile(filtro);
            // find matches anywhere in the document, so 123 matches any document containing it,
            // and a prefix match needs ^; rows with a null cliente never match.
            return p -> p.getCliente() != null && pattern.matcher(p.getCliente()).find();
        } catch (PatternSyntaxException e) {
            return null;
        }
    }

    public static boolean deveCarregarBanco(String filtroCliente) {
        String filtro = filtroCliente == null ? "" : filtroCliente.trim();
        return filtro.length() < 10;
    }

    public static LocalDate dataInicialPadrao(LocalDate hoje) {
        // Seven days back, so day 15 gives day 8.
        return hoje.minusDays(7L);
    }
}
