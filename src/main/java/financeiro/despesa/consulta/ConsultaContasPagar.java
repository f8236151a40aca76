/*
 * Runs the contas-a-pagar query registered under CHAVE. validar checks the period, category
 * hierarchy, type and reconciliation code. ler then passes the dates, the SQL fragment from
 * Categoria.filtro, the Tipo code, the reconciliation code and the date reference to ContasPGDAO
 * on the connection it is given, and pairs the items with ResumoDespesas.calcular over the same
 * list. Categoria and Parametros normalize optional input in their constructors, so later checks
 * only test for null.
 */
package financeiro.despesa.consulta;

import conexao.ConexaoConsulta;
import conexao.consulta.ConsultaJdbc;

import consultas.contrato.Consulta;
import consultas.contrato.FalhaConsulta;
import consultas.contrato.ParametroOpcional;

import financeiro.despesa.dao.ContasPGDAO;
import financeiro.despesa.model.ContasPGObjeto;
import financeiro.despesa.model.DataReferenciaDespesa;
import financeiro.despesa.model.ResumoDespesas;

import java.sql.Connection;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.List;
import java.util.Set;

/**
 * Lê as parcelas de contas a pagar por vencimento ou competência.
 */
public final class ConsultaContasPagar
        extends ConsultaJdbc<ConsultaContasPagar.Parametros,
                             ConsultaContasPagar.Resultado> {

    /**
     * Each constant carries the status code handed to the DAO; TODAS sends an empty string.
     */
    public enum Tipo {
        TODAS(""), PAGAS("PAGO"), VENCIDAS("VENCIDO"), A_VENCER("AVENCER");
        final String valor;
        Tipo(String valor) { this.valor = valor; }
    }

    public record Categoria(@ParametroOpcional String grupo,
                            @ParametroOpcional String subgrupo,
                            @ParametroOpcional String despesa) {
        /**
         * Blank strings become null, so filtro and validar only have to test for null.
         */
        public Categoria {
            grupo = grupo == null || grupo.isBlank() ? null : grupo;
            subgrupo = subgrupo == null || subgrupo.isBlank()
                    ? null : subgrupo;
            despesa = despesa == null || despesa.isBlank() ? null : despesa;
        }
        /**
         * Builds the SQL fragment passed to the DAO, doubling single quotes inside each value:
         * grupo Bar'X with no subgrupo yields AND nome = 'Bar''X'. Levels below a missing one are
         * ignored, and a missing grupo means no filter at all.
         */
        String filtro() {
            if (grupo == null) return "";
            String f = " AND nome = '" + grupo.replace("'", "''") + "'";
            if (subgrupo != null) f += " AND despesa = '"
                    + subgrupo.replace("'", "''") + "'";
            if (despesa != null) f += " AND descricao = '"
                    + despesa.replace("'", "''") + "'";
            return f;
        }
        /**
         * Splits a tree path on ' > ' exactly, so 'Casa > Luz' gives grupo Casa and subgrupo Luz.
         * A blank path or one with more than three levels gives an empty category, which filters
         * nothing.
         */
        public static Categoria daArvore(String caminho) {
            if (caminho == null || caminho.isBlank())
                return new Categoria(null, null, null);
            String[] p = caminho.split(" > ");
            return switch (p.length) {
                case 1 -> new Categoria(p[0], null, null);
                case 2 -> new Categoria(p[0], p[1], null);
                case 3 -> new Categoria(p[0], p[1], p[2]);
                default -> new Categoria(null, null, null);
            };
        }
    }

    public record Parametros(LocalDate inicio,
                             LocalDate fim,
                             Categoria categoria,
                             Tipo tipo,
                             int conciliacao,
                             @ParametroOpcional
                             DataReferenciaDespesa referencia) {
        /**
         * A missing referencia defaults to VENCIMENTO, so ler always passes a non-null reference.
         */
        public Parametros {
            if (referencia == null) {
                referencia = DataReferenciaDespesa.VENCIMENTO;
            }
        }

        public Parametros(LocalDate inicio,
                          LocalDate fim,
                          Categoria categoria,
                          Tipo tipo,
                          int conciliacao) {
            this(inicio, fim, categoria, tipo, conciliacao,
                    DataReferenciaDespesa.VENCIMENTO);
        }
    }

    public record Resultado(List<ContasPGObjeto> itens,
                            ResumoDespesas resumo) {
        /**
         * List.copyOf stores an unmodifiable copy and rejects a null list or null items.
         */
        public Resultado { itens = List.copyOf(itens); }
    }

    /**
     * Identifies this query by its id string and by its parameter and result types.
     */
    public static final Consulta.Chave<Parametros, Resultado> CHAVE =
            new Consulta.Chave<>("financeiro.contas-pagar.v1",
                    Parametros.class, Resultado.class);

    /**
     * Opens connections through ConexaoConsulta::abrirAtual; the other constructor accepts any
     * Abertura.
     */
    public ConsultaContasPagar() {
        this(ConexaoConsulta::abrirAtual);
    }

    public ConsultaContasPagar(ConexaoConsulta.Abertura abertura) {
        super(new Consulta.Descritor(CHAVE, "Contas a pagar e conciliação",
                        List.of(new Consulta.Parametro("parametros",
                                "Parametros", true,
                        "Referência VENCIMENTO (dias inclusivos) ou COMPETENCIA "
                        + "(meses inteiros), hierarquia de categorias, tipo e "
                        + "conciliação (0 todos, 1 não, 2 sim).")),
                        Set.of("financeiro.despesas.consulta"),
                        "Status usa CURRENT_DATE do banco; descontos e totais "
                        + "originais. Não altera pagamentos nem vínculos."),
                abertura);
    }

    @Override
    public void validar(Parametros p) throws FalhaConsulta {
        // Both dates are required, and inicio may equal fim, so a single day is allowed.
        // conciliacao must be 0, 1 or 2.
        exigir(p.inicio() != null && p.fim() != null
                && !p.inicio().isAfter(p.fim())
                && p.categoria() != null && p.tipo() != null
                && p.conciliacao() >= 0 && p.conciliacao() <= 2);
        // Category levels must be filled top-down: a subgrupo needs a grupo and a despesa needs a
        // subgrupo, which matches what filtro can express.
        exigir((p.categoria().subgrupo() == null
                    || p.categoria().grupo() != null)
                && (p.categoria().despesa() == null
                    || p.categoria().subgrupo() != null));
    }

    @Override
    protected Resultado ler(Connection cx, Parametros p)
            throws SQLException {
        // Reads on the connection passed in; this method neither opens nor closes it.
        List<ContasPGObjeto> itens = new ContasPGDAO()
                .retornarListContasPG(cx, p.inicio(), p.fim(),
                        p.categoria().filtro(), p.tipo().valor,
                        p.conciliacao(), p.referencia());
        return new Resultado(itens, ResumoDespesas.calcular(itens));
    }

    @Override
    public long quantidadeRegistros(Resultado resultado) {
        // Only the listed items are counted; the summary adds nothing.
        return resultado.itens().size();
    }
}
