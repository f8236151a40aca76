/*
 * Lists store-credit movements between two inclusive dates, optionally narrowed by a text filter,
 * and sums them. Parametros normalizes the filter, and validar checks the date range. ler loads
 * the rows through RelatorioCreditoLojaDAO on the connection it is given, then derives the credit
 * generated, credit used and net totals from those same rows.
 */
package relatorio.creditoloja.consulta;

import conexao.ConexaoConsulta;
import conexao.consulta.ConsultaJdbc;

import consultas.contrato.Consulta;
import consultas.contrato.FalhaConsulta;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.List;
import java.util.Set;

import relatorio.creditoloja.dao.RelatorioCreditoLojaDAO;
import relatorio.creditoloja.model.RelatorioCreditoLojaMovimento;

public final class ConsultaMovimentosCredito extends ConsultaJdbc<ConsultaMovimentosCredito.Parametros,
        ConsultaMovimentosCredito.Resultado> {
    public record Parametros(LocalDate inicio, LocalDate fim, String filtro) {
        /**
         * A null filter becomes the empty string and any other is trimmed, so the DAO never
         * receives null; "  ana " becomes "ana".
         */
        public Parametros { filtro = filtro == null ? "" : filtro.trim(); }
    }
    public record Resultado(List<RelatorioCreditoLojaMovimento> movimentos, BigDecimal entradas,
                            BigDecimal utilizado, BigDecimal liquido) { public Resultado { movimentos=List.copyOf(movimentos); } }
    public static final Consulta.Chave<Parametros,Resultado> CHAVE = new Consulta.Chave<>("financeiro.credito-loja.movimentos.v1",Parametros.class,Resultado.class);
    public ConsultaMovimentosCredito() { this(ConexaoConsulta::abrirAtual); }
    public ConsultaMovimentosCredito(ConexaoConsulta.Abertura conexoes) { super(new Consulta.Descritor(CHAVE,"Movimentações de crédito no período",List.of(
        new Consulta.Parametro("inicio","LocalDate",true,"Primeiro dia inclusivo."),new Consulta.Parametro("fim","LocalDate",true,"Último dia inclusivo."),
        new Consulta.Parametro("filtro","String",false,"Cliente, documento, devolução ou pedido.")),Set.of("relatorio.credito-loja"),
        "Movimentos e totais do período; saldo do cliente inclui histórico anterior."),conexoes); }
    /**
     * exigir is given one condition: both dates are present, inicio is not after fim, and fim is
     * before LocalDate.MAX. inicio equal to fim is accepted as a single day.
     */
    @Override public void validar(Parametros p) throws FalhaConsulta { exigir(p.inicio()!=null&&p.fim()!=null&&!p.inicio().isAfter(p.fim())&&p.fim().isBefore(LocalDate.MAX)); }
    @Override protected Resultado ler(Connection cx,Parametros p) throws SQLException {
        List<RelatorioCreditoLojaMovimento> movimentos=new RelatorioCreditoLojaDAO().listar(cx,p.inicio(),p.fim(),p.filtro());
        // Both sums start from BigDecimal.ZERO, so an empty period yields zero totals rather than
        // an error.
        BigDecimal entradas=movimentos.stream().map(RelatorioCreditoLojaMovimento::getEntrada).reduce(BigDecimal.ZERO,BigDecimal::add);
        BigDecimal usado=movimentos.stream().map(RelatorioCreditoLojaMovimento::getUtilizacao).reduce(BigDecimal.ZERO,BigDecimal::add);
        // The net figure is entries minus usage: 150.00 generated and 40.00 used gives 110.00.
        return new Resultado(movimentos,entradas,usado,entradas.subtract(usado)); }
    @Override public long quantidadeRegistros(Resultado r) { return r.movimentos().size(); }
}
