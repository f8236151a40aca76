/*
 * Wraps the existing client sales report in two typed queries that take the same date range and
 * closed sort option. PorPedido joins two DAO calls, PF clients first and then PJ clients, while
 * PorItem gets its whole list from one ClienteDAO call. Each Ordem constant carries one sort
 * expression per query, so callers choose among fixed values instead of passing SQL text.
 */
package relatorio.consulta;

import conexao.ConexaoConsulta;
import conexao.consulta.ConsultaJdbc;

import consultas.contrato.Consulta;
import consultas.contrato.FalhaConsulta;

import java.sql.Connection;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import relatorio.clienteItem.dao.ClienteDAO;
import relatorio.clienteItem.model.ClienteItem;
import relatorio.dao.RelatorioClientePedidoDao;
import relatorio.model.RelatorioClientePedidoObjeto;

/** Consultas tipadas do relatório existente de vendas por cliente. */
public final class ConsultasVendasCliente {

    /**
     * pedido holds the sort expression for the order query and item the one for the item query;
     * PEDIDO_OU_PRODUTO sorts orders by tbl_pedido.id_pedido but items by grupoproduto.
     */
    public enum Ordem {
        DATA("tbl_pedido.datahora", "dat"),
        NOME("nome_cliente", "nome"),
        PEDIDO_OU_PRODUTO("tbl_pedido.id_pedido", "grupoproduto"),
        VALOR("tbl_pedido.valorliq", "preco");

        final String pedido;
        final String item;

        Ordem(String pedido, String item) {
            this.pedido = pedido;
            this.item = item;
        }

        /**
         * Maps screen checkboxes in the priority data, nome, produto, valor: the first true flag
         * wins and all false falls back to NOME. Example: daTela(false, true, true, false) returns
         * NOME.
         */
        public static Ordem daTela(boolean data, boolean nome, boolean produto,
                boolean valor) {
            return data ? DATA : nome ? NOME : produto ? PEDIDO_OU_PRODUTO
                    : valor ? VALOR : NOME;
        }
    }

    /**
     * Has no checks of its own; each query's validar requires non-null fields and inicio not after
     * fim.
     */
    public record Parametros(LocalDate inicio, LocalDate fim, Ordem ordem) {
    }

    public record Pedidos(List<RelatorioClientePedidoObjeto> itens) {
        public Pedidos {
            itens = List.copyOf(itens);
        }
    }

    public record Itens(List<ClienteItem> itens) {
        public Itens {
            itens = List.copyOf(itens);
        }
    }

    public static final Consulta.Chave<Parametros, Pedidos> PEDIDOS =
            new Consulta.Chave<>("clientes.vendas-pedidos.v1",
                    Parametros.class, Pedidos.class);

    public static final Consulta.Chave<Parametros, Itens> ITENS =
            new Consulta.Chave<>("clientes.vendas-itens.v1",
                    Parametros.class, Itens.class);

    private ConsultasVendasCliente() {
    }

    /**
     * Shared by both descriptors; a new List.of is built for each call.
     */
    private static List<Consulta.Parametro> parametros() {
        return List.of(
                new Consulta.Parametro("inicio", "LocalDate", true,
                        "Data inicial inclusiva."),
                new Consulta.Parametro("fim", "LocalDate", true,
                        "Data final; corte específico preservado por consulta."),
                new Consulta.Parametro("ordem", "Ordem", true,
                        "Opção fechada; não aceita SQL."));
    }

    public static List<Consulta<?, ?>> registrar() {
        return List.of(new PorPedido(), new PorItem());
    }

    /** Pedidos consolidados por cliente PF e depois PJ, sem recálculo. */
    public static final class PorPedido
            extends ConsultaJdbc<Parametros, Pedidos> {
        public PorPedido() {
            this(ConexaoConsulta::abrirAtual);
        }

        public PorPedido(ConexaoConsulta.Abertura conexoes) {
            super(new Consulta.Descritor<>(PEDIDOS,
                    "Vendas por cliente e pedido", parametros(),
                    Set.of("relatorio.clientes"),
                    "Status 3; PF seguido de PJ; intervalo 00:00 a 23:59 do último dia."),
                    conexoes);
        }

        @Override
        public void validar(Parametros parametros) throws FalhaConsulta {
            // exigir receives the whole condition, so any null field or an inverted range fails
            // one check.
            exigir(parametros.inicio() != null && parametros.fim() != null
                    && parametros.ordem() != null
                    && !parametros.inicio().isAfter(parametros.fim()));
        }

        @Override
        protected Pedidos ler(Connection cx, Parametros parametros)
                throws SQLException {
            RelatorioClientePedidoDao dao = new RelatorioClientePedidoDao();
            // Dates reach this DAO as LocalDate.toString text in ISO-8601 form. PF rows fill the
            // list first and PJ rows are appended, so the result keeps that grouping rather than
            // one sort across both.
            ArrayList<RelatorioClientePedidoObjeto> itens = new ArrayList<>(
                    dao.retornarPedidoPorClientePF(cx,
                            parametros.inicio().toString(),
                            parametros.fim().toString(), parametros.ordem().pedido));
            itens.addAll(dao.retornarPedidoPorClientePJ(cx,
                    parametros.inicio().toString(),
                    parametros.fim().toString(), parametros.ordem().pedido));
            return new Pedidos(itens);
        }

        @Override
        public long quantidadeRegistros(Pedidos resultado) {
            return resultado.itens().size();
        }
    }

    /** Itens consolidados; o fim usa o limite técnico superior legado. */
    public static final class PorItem
            extends ConsultaJdbc<Parametros, Itens> {
        public PorItem() {
            this(ConexaoConsulta::abrirAtual);
        }

        public PorItem(ConexaoConsulta.Abertura conexoes) {
            super(new Consulta.Descritor<>(ITENS, "Vendas por cliente e item",
                    parametros(), Set.of("relatorio.clientes"),
                    "Status 3; união PF/PJ; dia final até LocalTime.MAX, como no legado."),
                    conexoes);
        }

        @Override
        public void validar(Parametros parametros) throws FalhaConsulta {
            exigir(parametros.inicio() != null && parametros.fim() != null
                    && parametros.ordem() != null
                    && !parametros.inicio().isAfter(parametros.fim()));
        }

        @Override
        protected Itens ler(Connection cx, Parametros parametros)
                throws SQLException {
            // Unlike PorPedido, this DAO receives the LocalDate values directly, together with the
            // item sort expression.
            return new Itens(new ClienteDAO().retonarClienteItem(cx,
                    parametros.ordem().item, parametros.inicio(), parametros.fim()));
        }

        @Override
        public long quantidadeRegistros(Itens resultado) {
            return resultado.itens().size();
        }
    }
}
