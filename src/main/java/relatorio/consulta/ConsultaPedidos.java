/*
 * Runs the orders report and a lookup of employee names. The Ordem enum limits sorting to a fixed
 * set of ORDER BY fragments. ler turns an optional employee name into a filter through the DAO,
 * loads the report with the end date pushed one day forward, and freezes the item list before
 * returning the DAO's own object. ConsultaFuncionarios supplies the names a caller can pass as
 * funcionario.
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
import java.util.Collections;
import java.util.List;
import java.util.Set;

import relatorio.pedidorell.dao.RelatorioPedidoDao;
import relatorio.pedidorell.model.RelatorioPedidoTotalObjeto;

/** Consulta somente de leitura dos pedidos, reunida ao seu enum e opções. */
public final class ConsultaPedidos
        extends
        ConsultaJdbc<ConsultaPedidos.Parametros, RelatorioPedidoTotalObjeto> {
    public static final String PERMISSAO = "relatorio.pedidos";

    /**
     * Callers choose among these constants, and only the fixed fragment reaches the SQL. Most
     * fragments sort descending; VENDEDOR and CLIENTE have no direction.
     */
    public enum Ordem {
        PEDIDO("id_pedido DESC"),
        DATA("tbl_pedido.datahora DESC"),
        VALOR("valorliq DESC"),
        DINHEIRO("dinheiro1 DESC"),
        DEBITO("cartaodebito DESC"),
        CREDITO("cartao DESC"),
        VA_VR("va DESC"),
        BANCO("cheque1 DESC"),
        CREDIARIO("fiado DESC"),
        VENDEDOR("vendedor"),
        CLIENTE("cliente");

        /**
         * Package-private and read by ler as the ORDER BY text.
         */
        final String sql;

        Ordem(String sql) {
            this.sql = sql;
        }
    }

    /**
     * funcionario is a name, not an id, and null includes everyone.
     */
    public record Parametros(LocalDate inicio, LocalDate fim,
            String funcionario, Ordem ordem) {
    }

    public static final Consulta.Chave<Parametros, RelatorioPedidoTotalObjeto> CHAVE =
            new Consulta.Chave<>("vendas.pedidos.v1",
                    Parametros.class, RelatorioPedidoTotalObjeto.class);

    public ConsultaPedidos() {
        this(ConexaoConsulta::abrirAtual);
    }

    /**
     * ordem is required, and funcionario is the only optional parameter.
     */
    public ConsultaPedidos(ConexaoConsulta.Abertura conexoes) {
        super(new Consulta.Descritor(CHAVE, "Relatório de pedidos",
                        List.of(new Consulta.Parametro("inicio", "LocalDate",
                                        true, "Primeiro dia 04:00."),
                                new Consulta.Parametro("fim", "LocalDate", true,
                                        "Último dia; 04:00 do dia seguinte inclusivo."),
                                new Consulta.Parametro("funcionario", "String",
                                        false, "Nome; null inclui todos."),
                                new Consulta.Parametro("ordem", "Ordem",
                                        true, "Ordenação permitida.")),
                        Set.of(PERMISSAO),
                        "Dados existentes e totais por status. Não executa "
                                + "zerarPedidoCancelado; saneamento legado permanece "
                                + "somente no fluxo da tela."),
                conexoes);
    }

    @Override
    public void validar(Parametros p) throws FalhaConsulta {
        // fim must be strictly before LocalDate.MAX because ler calls plusDays(1), which would
        // throw DateTimeException on the maximum date. A null ordem is rejected because ler
        // dereferences it.
        exigir(p.inicio() != null && p.fim() != null
                && !p.inicio().isAfter(p.fim())
                && p.fim().isBefore(LocalDate.MAX) && p.ordem() != null);
    }

    @Override
    protected RelatorioPedidoTotalObjeto ler(Connection cx, Parametros p)
            throws SQLException {
        var dao = new RelatorioPedidoDao();
        // A null name gives an empty filter. Otherwise the DAO resolves the name into the filter
        // string passed on.
        String filtro = p.funcionario() == null ? "" :
                dao.carregarIdFuncionario(cx, p.funcionario());
        // The end date is sent as fim plus one day, so the last requested day is covered up to the
        // next day's cutoff named in the descriptor.
        var resultado = dao.carregarRelatorioPedido(cx, p.inicio().toString(),
                p.fim().plusDays(1).toString(), filtro, p.ordem().sql);
        // Replaces the list inside the returned object with an unmodifiable copy; List.copyOf
        // throws on null items.
        resultado.setListaItem(List.copyOf(resultado.getListaItem()));
        return resultado;
    }

    @Override
    public long quantidadeRegistros(RelatorioPedidoTotalObjeto r) {
        // Counts order rows, not the totals by status.
        return r.getListaItem().size();
    }

    public record SemParametros() {
    }

    /**
     * Copying through ArrayList and unmodifiableList freezes the names while still allowing null
     * entries, which List.copyOf would reject.
     */
    public record Funcionarios(List<String> nomes) {
        public Funcionarios {
            nomes = Collections.unmodifiableList(new ArrayList<>(nomes));
        }
    }

    public static final Consulta.Chave<SemParametros, Funcionarios> FUNCIONARIOS =
            new Consulta.Chave<>("vendas.pedidos.funcionarios.v1",
                    SemParametros.class, Funcionarios.class);

    public static final class ConsultaFuncionarios
            extends ConsultaJdbc<SemParametros, Funcionarios> {
        /**
         * No parameters and no connection source argument are declared.
         */
        public ConsultaFuncionarios() {
            super(new Consulta.Descritor(FUNCIONARIOS,
                    "Funcionários para pedidos",
                    List.of(), Set.of(PERMISSAO),
                    "Funcionários ativos."));
        }

        @Override
        public void validar(SemParametros p) {
            // Sem parâmetros.
        }

        @Override
        protected Funcionarios ler(Connection cx, SemParametros p)
                throws SQLException {
            // Loads the names in the order the DAO returns them.
            return new Funcionarios(new RelatorioPedidoDao()
                    .carregarNomesFuncionarios(cx));
        }

        @Override
        public long quantidadeRegistros(Funcionarios r) {
            // One record per name.
            return r.nomes().size();
        }
    }
}
