/*
 * Runs a read-only JDBC query on a connection taken from the supplied opener and hands the reading
 * to the subclass's ler. It rolls back any open transaction before returning the result. Each
 * SQLException becomes a FalhaConsulta that carries only an error code, so callers never see the
 * driver exception or its message.
 */
package conexao.consulta;

import conexao.ConexaoConsulta;

import consultas.contrato.Consulta;
import consultas.contrato.FalhaConsulta;
import consultas.contrato.ResultadoConsulta;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLTimeoutException;
import java.util.Objects;

/**
 * Consulta somente leitura: encerra a transação JDBC sem gravar
 * alterações. Falhas não expõem driver, SQL ou parâmetros.
 */
public abstract class ConsultaJdbc<P, R> implements Consulta<P, R> {

    private final Descritor<P, R> descritor;
    private final ConexaoConsulta.Abertura conexoes;

    protected ConsultaJdbc(Descritor<P, R> descritor) {
        // The default opener takes the current connection through ConexaoConsulta.abrirAtual. The
        // second constructor lets another opener be passed in.
        this(descritor, ConexaoConsulta::abrirAtual);
    }

    protected ConsultaJdbc(Descritor<P, R> descritor, ConexaoConsulta.Abertura conexoes) {
        this.descritor = Objects.requireNonNull(descritor);
        this.conexoes = Objects.requireNonNull(conexoes);
    }

    @Override
    public final Descritor<P, R> descritor() {
        return descritor;
    }

    @Override
    public final R executar(P parametros) throws FalhaConsulta {
        try (Connection cx = conexoes.abrir()) {
            R dados = ler(cx, parametros);
            // Rollback runs only after ler has returned normally; with auto-commit on there is no
            // open transaction to end. The try-with-resources then closes the connection, whether
            // the block returned or threw.
            if (!cx.getAutoCommit()) cx.rollback();
            return dados;
        } catch (SQLException e) {
            String estado = e.getSQLState();
            // Timeout is checked first: an SQLTimeoutException or state 57014 gives
            // TEMPO_ESGOTADO. A state beginning with 08, such as 08001, gives
            // CONEXAO_INDISPONIVEL. A null or any other state falls to FALHA_TECNICA.
            ResultadoConsulta.CodigoErro erro =
                    (e instanceof SQLTimeoutException || "57014".equals(estado))
                            ? ResultadoConsulta.CodigoErro.TEMPO_ESGOTADO
                            : (estado != null && estado.startsWith("08"))
                                    ? ResultadoConsulta.CodigoErro.CONEXAO_INDISPONIVEL
                                    : ResultadoConsulta.CodigoErro.FALHA_TECNICA;
            throw new FalhaConsulta(erro);
        }
    }

    protected abstract R ler(Connection cx, P parametros) throws SQLException;

    /**
     * Subclasses call this to reject bad parameters with PARAMETROS_INVALIDOS instead of a
     * technical failure.
     */
    protected static void exigir(boolean condicao) throws FalhaConsulta {
        if (!condicao) {
            throw new FalhaConsulta(ResultadoConsulta.CodigoErro.PARAMETROS_INVALIDOS);
        }
    }
}
