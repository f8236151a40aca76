/*
 * Loads the lot and expiry panel, runs each item through the diagnosis rules for an explicit
 * reference day, then summarizes the diagnosed items for that same day. The reference date comes
 * from the caller rather than a clock read in this code, so the validity ranges follow the date
 * passed in. Diagnosis has to finish on every item before resumir runs, because the summary reads
 * the list after that loop.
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

import relatorio.lotesvalidade.dao.RelatorioLoteAnaliseDao;
import relatorio.lotesvalidade.model.RelatorioLoteAnaliseObjeto;
import relatorio.lotesvalidade.model.ResumoLoteValidade;
import relatorio.lotesvalidade.service.RelatorioLoteAnaliseService;

/** Painel diagnóstico completo de lotes e validades, sem corrigir dados durante a consulta. */
public final class ConsultaLotesValidades
        extends ConsultaJdbc<ConsultaLotesValidades.Parametros, ConsultaLotesValidades.Resultado> {

    public static final String PERMISSAO = "relatorio.lotes-validade";

    /**
     * referencia is the only input, and validar requires it to be non-null.
     */
    public record Parametros(LocalDate referencia) {}

    public record Resultado(List<RelatorioLoteAnaliseObjeto> itens, ResumoLoteValidade resumo) {
        public Resultado { itens = List.copyOf(itens); }
    } // fim do registro

    public static final Consulta.Chave<Parametros, Resultado> CHAVE =
            new Consulta.Chave<>("estoque.lotes-validade.v1", Parametros.class, Resultado.class);

    public ConsultaLotesValidades() { this(ConexaoConsulta::abrirAtual); }

    public ConsultaLotesValidades(ConexaoConsulta.Abertura conexoes) {
        super(new Consulta.Descritor(CHAVE, "Lotes e validades",
                        List.of(new Consulta.Parametro("referencia", "LocalDate", true,
                                "Dia de referência explícito para faixas de validade.")),
                        Set.of(PERMISSAO), "Diagnóstico de lotes conforme regras atuais; não aplica saneamento."),
                conexoes);
    } // fim do metodo ConsultaLotesValidades

    @Override public void validar(Parametros p) throws FalhaConsulta { exigir(p.referencia() != null); }

    @Override protected Resultado ler(Connection cx, Parametros p) throws SQLException {
        // The panel is loaded whole; no parameter narrows which items are read.
        List<RelatorioLoteAnaliseObjeto> itens = new RelatorioLoteAnaliseDao().carregarPainel(cx);
        RelatorioLoteAnaliseService regras = new RelatorioLoteAnaliseService();
        // forEach discards any return value of diagnosticar, so its effect reaches the result only
        // through the items it is given.
        itens.forEach(i -> regras.diagnosticar(i, p.referencia()));
        // The summary is computed from the same list after diagnosis, and Resultado then takes an
        // unmodifiable copy of that list.
        return new Resultado(itens, regras.resumir(itens, p.referencia()));
    } // fim do metodo ler

    /**
     * Counts panel items; the summary is not counted.
     */
    @Override public long quantidadeRegistros(Resultado r) { return r.itens().size(); }
} // fim da classe ConsultaLotesValidades
