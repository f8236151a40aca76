/*
 * Filters order-search rows already in memory by a free-text query, with no database access. The
 * query is split on whitespace, and a row is kept only if every token matches. A token can be a
 * date range, a value range, a comparison such as >=100, a thousands-formatted amount, or a
 * substring of a normalized text built from the row's fields. A blank filter returns a copy of the
 * whole list.
 */
package pdv.buscarpedido.service;

import core.util.Helpers;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import pdv.buscarpedido.model.BuscarPedido;

public final class FiltroLocalPedido {

    /**
     * Renders the order date as day/month/year and time, so a typed date such as 05/03 can match
     * as a substring.
     */
    private static final DateTimeFormatter DATA_HORA = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");

    private FiltroLocalPedido() {
    }

    public static List<BuscarPedido> filtrar(List<BuscarPedido> pedidos, String filtro) {
        String texto = Helpers.safe(filtro).trim();
        // This copy keeps any null entries, because the null check below runs only when there is
        // filter text.
        if (texto.isEmpty()) {
            return new ArrayList<>(pedidos);
        }
        List<BuscarPedido> encontrados = new ArrayList<>();
        for (BuscarPedido pedido : pedidos) {
            if (pedido != null && corresponde(pedido, texto)) {
                encontrados.add(pedido);
            }
        }
        return encontrados;
    }

    private static boolean corresponde(BuscarPedido pedido, String filtro) {
        String documento = Helpers.safe(pedido.getCpfcnpj());
        String valor = pedido.getValor() == null ? "" : pedido.getValor().toPlainString();
        // The value appears in plain form and with a comma, so both "10.50" and "10,50" match. The
        // document appears raw and as digits only, so a CPF/CNPJ matches with or without
        // punctuation.
        String campos = Helpers.normaliza(String.join(" ",
                Integer.toString(pedido.getIdPedido()),
                pedido.getComanda() == null ? "" : pedido.getComanda().toString(),
                pedido.getData() == null ? "" : pedido.getData().format(DATA_HORA),
                valor,
                valor.replace('.', ','),
                Helpers.safe(pedido.getCliente()),
                documento,
                Helpers.somenteDigitos(documento)));
        for (String token : filtro.split("\\s+")) {
            // The currency marker is ignored, so "R$ 50" behaves like "50".
            if (token.equalsIgnoreCase("R$")) {
                continue;
            }
            // The limit of -1 keeps empty parts, so "10-" splits into two parts. The empty second
            // part fails every pattern, and the token falls through to text search. For
            // "01/03-15/03", both ends are inclusive, and rows with no date are rejected.
            String[] extremos = token.split("-", -1);
            if (extremos.length == 2
                    && extremos[0].matches("\\d{1,2}/\\d{1,2}(/\\d{4})?")
                    && extremos[1].matches("\\d{1,2}/\\d{1,2}(/\\d{4})?")) {
                LocalDate inicio = Helpers.parseData(extremos[0]);
                LocalDate fim = Helpers.parseData(extremos[1]);
                // Datas inválidas seguem para a busca textual
                if (inicio != null && fim != null) {
                    if (pedido.getData() == null
                            || pedido.getData().toLocalDate().isBefore(inicio)
                            || pedido.getData().toLocalDate().isAfter(fim)) {
                        return false;
                    }
                    continue;
                }
            }
            // Both ends of the value range are inclusive. With "10-20,5", a value of 20.50 is kept
            // and 20.51 is rejected. Rows with no value are rejected.
            if (extremos.length == 2
                    && extremos[0].matches("\\d+([.,]\\d{1,2})?")
                    && extremos[1].matches("\\d+([.,]\\d{1,2})?")) {
                if (pedido.getValor() == null
                        || pedido.getValor().compareTo(decimal(extremos[0])) < 0
                        || pedido.getValor().compareTo(decimal(extremos[1])) > 0) {
                    return false;
                }
                continue;
            }
            // For ">=100", a value of 99 gives a comparison below zero and is rejected. The
            // placeholder 0 for a null value avoids calling compareTo on null; the null check in
            // the condition then rejects that row.
            if (token.matches("(>=|>|<=|<)\\d+([.,]\\d{1,2})?")) {
                String operador = token.startsWith(">=") || token.startsWith("<=")
                        ? token.substring(0, 2) : token.substring(0, 1);
                int comparacao = pedido.getValor() == null ? 0 : pedido.getValor().compareTo(decimal(token.substring(operador.length())));
                if (pedido.getValor() == null || switch (operador) {
                    case ">=" -> comparacao < 0;
                    case ">" -> comparacao <= 0;
                    case "<=" -> comparacao > 0;
                    default -> comparacao >= 0;
                }) {
                    return false;
                }
                continue;
            }
            // For "1.234,56", removing the dots gives "1234,56", which is compared as 1234.56.
            // compareTo ignores scale, so 1234.560 is also equal. A token that fails here still
            // gets the substring check.
            boolean valorFormatado = token.matches("\\d{1,3}(\\.\\d{3})+(,\\d{1,2})?")
                    && pedido.getValor() != null
                    && pedido.getValor().compareTo(decimal(token.replace(".", ""))) == 0;
            if (!valorFormatado && !campos.contains(Helpers.normaliza(token))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Callers pass only text that has already matched a digit pattern, so swapping the comma for a
     * point yields a valid BigDecimal.
     */
    private static BigDecimal decimal(String valor) {
        return new BigDecimal(valor.replace(',', '.'));
    }
}
