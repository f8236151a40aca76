/*
 * Loads orders in a date range through PedidoRealizadoNfeDao and builds an in-memory predicate
 * that filters them by text. listar returns an empty list without querying when either date is
 * null, the limit is not positive, or the trimmed filter has 10 or more characters. Otherwise the
 * DAO receives only the dates and the limit. The filter text is applied separately, through the
 * predicate from filtroPedidos.
 */
package financeiro.nfc.service;

import financeiro.nfc.dao.PedidoRealizadoNfeDao;
import financeiro.nfc.model.PedidoProdutoNfeModel;
import financeiro.nfc.model.PedidoRealizadoNfeModel;

import java.time.LocalDate;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class PedidoRealizadoNfeService {

    private final PedidoRealizadoNfeDao dao;

    public PedidoRealizadoNfeService() {
        this(new PedidoRealizadoNfeDao());
    }

    public PedidoRealizadoNfeService(PedidoRealizadoNfeDao dao) {
        this.dao = dao;
    }

    public List<PedidoRealizadoNfeModel> listar(LocalDate dataInicio, LocalDate dataFim, String filtro, int limite) throws Exception {
        if (dataInicio == null || dataFim == null || limite <= 0 || !deveCarregarBanco(filtro)) {
            return List.of();
        }
        return dao.listar(dataInicio, dataFim, limite);
    }

    public List<PedidoProdutoNfeModel> buscarProdutosPedido(int pedido) throws Exception {
        return dao.buscarProdutosPedido(pedido);
    }

    public Predicate<PedidoRealizadoNfeModel> filtroPedidos(String texto) {
        String filtro = texto == null ? "" : texto.toUpperCase().trim();
        if (filtro.isEmpty()) {
            return pedido -> true;
        }

        try {
            // The upper-cased, trimmed text is compiled as a regular expression and searched
            // anywhere in the order number, client and document joined by spaces. For example,
            // "ANA" matches a client "Ana Souza" because both sides are upper-cased.
            Pattern pattern = Pattern.compile(filtro);
            return pedido -> pattern.matcher(valorBusca(pedido)).find();
        } catch (PatternSyntaxException ex) {
            // Text that is not a valid expression, such as "(", makes the method return null
            // instead of a predicate.
            return null;
        }
    }

    public static boolean deveCarregarBanco(String filtro) {
        String texto = filtro == null ? "" : filtro.trim();
        // Length counts trimmed characters, so "123456789" (9) allows the query and "1234567890"
        // (10) does not.
        return texto.length() < 10;
    }

    public static LocalDate dataInicialPadrao(LocalDate hoje) {
        return hoje.minusDays(7);
    }

    /**
     * Null orders and null parts become empty text, so the matcher never receives null.
     */
    private String valorBusca(PedidoRealizadoNfeModel pedido) {
        if (pedido == null) {
            return "";
        }
        return (valor(pedido.getPedido()) + " "
                + valor(pedido.getCliente()) + " "
                + valor(pedido.getDocumento())).toUpperCase();
    }

    private String valor(Object valor) {
        return valor == null ? "" : valor.toString();
    }
}
