/*
 * Builds the vehicle sales report for a date range. RelatorioVeiculoItensDao loads per-order rows
 * and overall totals. ler collapses runs of consecutive rows sharing plate, brand, model, year and
 * product id into single accumulated lines. The header totals are taken from the DAO object as
 * loaded, not recomputed from the merged lines.
 */
package relatorio.consulta;

import conexao.ConexaoConsulta;
import conexao.consulta.ConsultaJdbc;

import consultas.contrato.Consulta;
import consultas.contrato.FalhaConsulta;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import relatorio.veiculo.dao.RelatorioVeiculoItensDao;
import relatorio.veiculo.model.RelatorioVeiculoItensDetalhesObjeto;

public final class ConsultaVeiculos extends ConsultaJdbc<ConsultaVeiculos.Parametros, ConsultaVeiculos.Resultado> {
    public static final String PERMISSAO = "relatorio.veiculos";

    public record Parametros(LocalDate inicio, LocalDate fim) {}
    public record Resultado(List<RelatorioVeiculoItensDetalhesObjeto> itens, BigDecimal faturamento,
            BigDecimal margem, BigDecimal custo, BigDecimal quantidade) {
        /**
         * List.copyOf leaves the result with an unmodifiable list and rejects null items.
         */
        public Resultado { itens = List.copyOf(itens); }
    }

    public static final Consulta.Chave<Parametros, Resultado> CHAVE =
            new Consulta.Chave<>("vendas.veiculos.v1", Parametros.class, Resultado.class);

    public ConsultaVeiculos() { this(ConexaoConsulta::abrirAtual); }
    public ConsultaVeiculos(ConexaoConsulta.Abertura c) {
        super(new Consulta.Descritor(CHAVE, "Vendas por veículo", List.of(
                new Consulta.Parametro("inicio", "LocalDate", true, "Primeiro dia 00:00."),
                new Consulta.Parametro("fim", "LocalDate", true, "Último dia 23:59, corte legado.")),
                Set.of(PERMISSAO), "Status 3 ou 6; agrupamentos e totais reproduzem a tela; consulta sem comandos."), c);
    }
    @Override public void validar(Parametros p) throws FalhaConsulta {
        exigir(p.inicio() != null && p.fim() != null && !p.inicio().isAfter(p.fim()));
    }
    @Override protected Resultado ler(Connection cx, Parametros p) throws SQLException {
        // Dates go to the DAO as ISO yyyy-MM-dd text from LocalDate.toString.
        var objTotalPedido = new RelatorioVeiculoItensDao().carregarEstoque(cx,
                p.inicio().toString(), p.fim().toString());
        var linhas = new ArrayList<RelatorioVeiculoItensDetalhesObjeto>();
        BigDecimal quantidadeAjustada = BigDecimal.ZERO, custoTotalAjustado = BigDecimal.ZERO;
        BigDecimal faturamentoAjustado = BigDecimal.ZERO, margemAjustada = BigDecimal.ZERO;
        String agrupamentoAux = null;
        RelatorioVeiculoItensDetalhesObjeto linha = null;
        // Pedidos consecutivos com a mesma chave de agrupamento formam uma linha acumulada
        for (var pedido : objTotalPedido.getListaPedido()) {
            var agrupamento = chaveAgrupamento(pedido);
            // A key change closes the current line and resets the four running sums. A key that
            // reappears after a different one starts a new line instead of joining the earlier
            // one.
            if (!agrupamento.equals(agrupamentoAux)) {
                if (linha != null) linhas.add(linha);
                agrupamentoAux = agrupamento;
                linha = new RelatorioVeiculoItensDetalhesObjeto();
                quantidadeAjustada = custoTotalAjustado = BigDecimal.ZERO;
                faturamentoAjustado = margemAjustada = BigDecimal.ZERO;
            }
            custoTotalAjustado = custoTotalAjustado.add(pedido.getCustoTotal());
            faturamentoAjustado = faturamentoAjustado.add(pedido.getFaturamento());
            margemAjustada = margemAjustada.add(pedido.getMargem());
            // Function 2 adds quantity and any other function subtracts it, so a row of 3 with
            // function 2 and a row of 1 with another function leave the line at 2.
            if (pedido.getFuncao() == 2) quantidadeAjustada = quantidadeAjustada.add(pedido.getQuantidade());
            else quantidadeAjustada = quantidadeAjustada.subtract(pedido.getQuantidade());
            // Every field is rewritten on each row, so a merged line carries the running sums and
            // the descriptive values of its last row.
            linha.setQuantidade(quantidadeAjustada);
            linha.setCodBarras(pedido.getCodBarras());
            linha.setCodProduto(pedido.getCodProduto());
            linha.setGrupoProduto(pedido.getGrupoProduto());
            linha.setCaracteristica(pedido.getCaracteristica());
            linha.setCustoTotal(custoTotalAjustado);
            linha.setFaturamento(faturamentoAjustado);
            linha.setMargem(margemAjustada);
            linha.setPlaca(pedido.getPlaca());
            linha.setMarca(pedido.getMarca());
            linha.setModelo(pedido.getModelo());
            linha.setAno(pedido.getAno());
        }
        // Flushes the last open line; an empty order list leaves linha null and yields no lines.
        if (linha != null) linhas.add(linha);
        return new Resultado(linhas, objTotalPedido.getFaturamentoTotal(),
                objTotalPedido.getMargemTotal(), objTotalPedido.getCustoTotal(),
                objTotalPedido.getQuantidadeTotal());
    }

    private String chaveAgrupamento(RelatorioVeiculoItensDetalhesObjeto pedido) {
        // Null fields become empty strings, and the separator keeps neighbouring fields from
        // running together.
        return texto(pedido.getPlaca()) + "|" + texto(pedido.getMarca()) + "|"
                + texto(pedido.getModelo()) + "|" + texto(pedido.getAno()) + "|"
                + texto(pedido.getIdProduto());
    }

    private String texto(Object valor) {
        return valor == null ? "" : valor.toString();
    }

    /**
     * Counts merged lines, not the orders that fed them.
     */
    @Override public long quantidadeRegistros(Resultado r) { return r.itens().size(); }
}
