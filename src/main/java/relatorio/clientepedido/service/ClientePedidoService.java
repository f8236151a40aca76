/*
 * Sits between the report screen and the DAO. It turns the chosen sort option into the ORDER BY
 * column text for the query, and it installs the search predicate on the table's filtered list.
 * The package-private constructor accepts any DAO, while the public one builds its own.
 */
package relatorio.clientepedido.service;

import norvotor.ui.util.FormatGeral;

import java.time.LocalDate;
import java.util.ArrayList;

import javafx.collections.transformation.FilteredList;

import relatorio.clientepedido.dao.ClientePedidoDAO;
import relatorio.clientepedido.model.ClientePedido;

public class ClientePedidoService {

    private final ClientePedidoDAO dao;

    public ClientePedidoService() {
        this(new ClientePedidoDAO());
    }

    ClientePedidoService(ClientePedidoDAO dao) {
        this.dao = dao;
    }

    public ArrayList<ClientePedido> retornarClientePedido(boolean rData,
            boolean rNome,
            boolean rProduto, boolean rValor,
            LocalDate data1, LocalDate data2) throws Exception {

        String complementoSQL = retornaComplemento(rData, rNome, rProduto, rValor);

        return dao.retornarClientePedido(complementoSQL, data1, data2);

    }

    // Coluna de ordenação do resultado da UNION, conforme o radio selecionado
    private String retornaComplemento(boolean rdata,
            boolean rNome,
            boolean rProduto, boolean rValor) {
        // The flags are checked in a fixed order and the first true one wins; with none set, the
        // default nome is used. For example, rProduto alone yields " id_pedido", which gives
        // "ORDER BY  id_pedido", and the extra space does not change the SQL.
        String complemento = "nome";

        if (rdata) {
            complemento = " dat";
        } else if (rNome) {
            complemento = " nome";
        } else if (rProduto) {
            complemento = " id_pedido";
        } else if (rValor) {
            complemento = " valorliq";
        }

        return complemento;
    }

    public void aplicarFiltro(FilteredList<ClientePedido> dados, String texto) {
        // Setting a new predicate makes the list re-evaluate every row at once. texto must already
        // be lowercased and trimmed, as the controller does, and an empty text accepts every row.
        dados.setPredicate(e -> {
            if (texto.isEmpty()) {
                return true;
            }

            // CPF/CNPJ, the phones and the date are compared in the forms that FormatGeral returns
            // rather than as raw values, so the typed text is matched against those displayed
            // forms.
            return e.getNome().toLowerCase().contains(texto)
                    || FormatGeral.mascaraCpfCnpj(e.getCpf()).contains(texto)
                    || FormatGeral.mascaraTelefone(e.getTel1()).contains(texto)
                    || FormatGeral.mascaraTelefone(e.getTell2()).contains(texto)
                    || e.getEmail().toLowerCase().contains(texto)
                    || FormatGeral.formatoData(e.getData()).contains(texto)
                    || e.getValorLiquido().toLowerCase().contains(texto);

        });
    }
}
