/*
 * Reads every customer's current store-credit balance, optionally filtered by name or document and
 * limited to positive balances. It implements Consulta directly, so it opens its own connection
 * through the injected Abertura and calls the DAO. It wraps the rows with
 * SaldosCreditoResultado.de and turns any SQLException into a FalhaConsulta carrying only an error
 * code. validar must accept the parameters before executar relies on somenteComCredito.
 */
package relatorio.creditoloja.consulta;

import conexao.ConexaoConsulta;

import consultas.contrato.Consulta;
import consultas.contrato.FalhaConsulta;
import consultas.contrato.ResultadoConsulta;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLTimeoutException;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import relatorio.creditoloja.dao.RelatorioCreditoLojaDAO;

public final class ConsultaSaldosCredito implements Consulta<ParametrosSaldosCredito, SaldosCreditoResultado> {
    public static final String PERMISSAO = "relatorio.credito-loja";
    public static final Consulta.Chave<ParametrosSaldosCredito,SaldosCreditoResultado> CHAVE=new Consulta.Chave<>(
            "financeiro.credito-loja.saldos.v1",ParametrosSaldosCredito.class,SaldosCreditoResultado.class);
    private final ConexaoConsulta.Abertura conexoes; private final RelatorioCreditoLojaDAO dao;
    public ConsultaSaldosCredito() { this(ConexaoConsulta::abrirAtual,new RelatorioCreditoLojaDAO()); }
    /**
     * Both collaborators are required; a null for either fails at construction instead of at the
     * first query.
     */
    public ConsultaSaldosCredito(ConexaoConsulta.Abertura conexoes,RelatorioCreditoLojaDAO dao)
    { this.conexoes=Objects.requireNonNull(conexoes); this.dao=Objects.requireNonNull(dao); }
    /**
     * A new descriptor is built on each call. It declares the required permission and the two
     * parameters.
     */
    @Override public Consulta.Descritor<ParametrosSaldosCredito,SaldosCreditoResultado> descritor()
    { return new Consulta.Descritor<>(CHAVE,"Saldos atuais de crédito dos clientes",List.of(
        new Consulta.Parametro("filtro","String",false,"Nome ou documento; vazio consulta todos."),
        new Consulta.Parametro("somenteComCredito","Boolean",true,"Incluir somente saldos positivos.")),
        Set.of(PERMISSAO),"Saldos ordenados como no relatório; quantidade e soma de saldos positivos do filtro completo."); }
    /**
     * somenteComCredito is a boxed Boolean, so null is possible and is rejected here. The filter
     * needs no check because the record already normalizes it.
     */
    @Override public void validar(ParametrosSaldosCredito p) throws FalhaConsulta
    { if(p.somenteComCredito()==null) throw new FalhaConsulta(ResultadoConsulta.CodigoErro.PARAMETROS_INVALIDOS); }
    @Override public SaldosCreditoResultado executar(ParametrosSaldosCredito p) throws FalhaConsulta {
        // try-with-resources closes the connection on both the success path and the error path.
        try (Connection cx=conexoes.abrir()) {
            SaldosCreditoResultado resultado=SaldosCreditoResultado.de(dao.listarSaldos(cx,p.filtro(),
                    p.somenteComCredito()));
            // When auto-commit is off, the rollback ends the read transaction before close, so no
            // open transaction stays on the connection.
            if(!cx.getAutoCommit()) cx.rollback(); return resultado;
        }catch(SQLException e){
            String estado=e.getSQLState();
            // SQLState 57014: consulta cancelada; classe 08: falha de conexão
            ResultadoConsulta.CodigoErro codigo=(e instanceof SQLTimeoutException)||"57014".equals(estado)
                ?ResultadoConsulta.CodigoErro.TEMPO_ESGOTADO:(estado!=null&&estado.startsWith("08")
                ?ResultadoConsulta.CodigoErro.CONEXAO_INDISPONIVEL:ResultadoConsulta.CodigoErro.FALHA_TECNICA);
            // The SQLException is not attached to the FalhaConsulta, so callers see only the
            // mapped code.
            throw new FalhaConsulta(codigo);
        }
    }
    @Override public long quantidadeRegistros(SaldosCreditoResultado r)
    { return r.saldos().size(); }
}
