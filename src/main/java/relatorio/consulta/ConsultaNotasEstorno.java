/*
 * Lists stock-entry notes over a period with their reversal status, without reversing anything.
 * validar checks the date range. ler passes the dates and the optional text filter to
 * EstornoObdeViaDao.listar and wraps the notes in an unmodifiable result. The record count is the
 * number of notes.
 */
package relatorio.consulta;

import conexao.ConexaoConsulta;
import conexao.consulta.ConsultaJdbc;

import consultas.contrato.Consulta;
import consultas.contrato.FalhaConsulta;

import java.sql.Connection;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.List;
import java.util.Set;

import relatorio.entradaestoque.estorno.dao.EstornoObdeViaDao;
import relatorio.entradaestoque.estorno.model.NotaEntradaEstorno;

/** Consulta somente de leitura. */
public final class ConsultaNotasEstorno
        extends ConsultaJdbc<ConsultaNotasEstorno.Parametros,
        ConsultaNotasEstorno.Resultado> {

    /**
     * filtro is declared optional in the descriptor and is forwarded as given, so it can be null.
     */
    public record Parametros(LocalDate inicio, LocalDate fim, String filtro) {}

    public record Resultado(List<NotaEntradaEstorno> notas) {
        /**
         * List.copyOf freezes the notes and rejects a null list or a null element.
         */
        public Resultado { notas = List.copyOf(notas); }
    }

    /**
     * The key name and permission differ from the sales queries in this package.
     */
    public static final Consulta.Chave<Parametros, Resultado> CHAVE =
            new Consulta.Chave<>("estoque.entradas.situacao-estorno.v1",
                    Parametros.class, Resultado.class);

    public ConsultaNotasEstorno() {
        // Defaults to ConexaoConsulta::abrirAtual.
        this(ConexaoConsulta::abrirAtual);
    }

    public ConsultaNotasEstorno(ConexaoConsulta.Abertura conexoes) {
        super(new Consulta.Descritor(CHAVE,
                        "Situação das notas de entrada para estorno",
                        List.of(new Consulta.Parametro("inicio", "LocalDate",
                                        true, "Primeiro dia 04:00."),
                                new Consulta.Parametro("fim", "LocalDate", true,
                                        "04:00 do dia seguinte inclusivo."),
                                new Consulta.Parametro("filtro", "String", false,
                                        "Texto da nota, normalização legada.")),
                        Set.of("relatorio.entradas-estoque"),
                        "Avalia impedimentos sem estornar. Falha de "
                                + "classificação é falha técnica da consulta, "
                                + "não nota disponível."),
                conexoes);
    }

    @Override
    public void validar(Parametros p) throws FalhaConsulta {
        // Requires both dates with inicio not after fim. fim must be strictly before
        // LocalDate.MAX, which leaves room for the following day the descriptor names as the
        // window's end.
        exigir(p.inicio() != null && p.fim() != null
                && !p.inicio().isAfter(p.fim())
                && p.fim().isBefore(LocalDate.MAX));
    }

    @Override
    protected Resultado ler(Connection cx, Parametros p) throws SQLException {
        // The LocalDate values go to the DAO as objects, not strings.
        return new Resultado(new EstornoObdeViaDao()
                .listar(cx, p.inicio(), p.fim(), p.filtro()));
    }

    @Override
    public long quantidadeRegistros(Resultado r) {
        // One record per note returned.
        return r.notas().size();
    }
}
