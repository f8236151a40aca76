package financeiro.conciliacao.consulta;

import conexao.ConexaoConsulta;
import conexao.consulta.ConsultaJdbc;

import consultas.contrato.Consulta;
import consultas.contrato.FalhaConsulta;

import financeiro.conciliacao.model.ExtratoBancario;
import financeiro.conciliacao.model.InformacaoBanco;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public final class ConsultasConciliacao {
    public static final String PERMISSAO = "financeiro.conciliacao.consulta";

    private ConsultasConciliacao() {}

    public enum Origem {
        BANCO, RECEITA;

        /**
         * The code is the ordinal plus one, so BANCO gives 1 and RECEITA gives 2. Reordering the
         * constants changes the values sent to the database as the origin code in Extrato and as
         * escolha in Opcoes.
         */
        int codigo() {
            return ordinal() + 1;
        }
    }

    /**
     * validar accepts tipo and status only from 0 to 2 and requires inicio to be on or before fim.
     * banco is never checked and may be null.
     */
    public record Parametros(LocalDate inicio, LocalDate fim, String banco, int tipo, int status, Origem origem) {}

    public record Resultado(List<ExtratoBancario> itens, BigDecimal entradas, BigDecimal saidas) {
        public Resultado {
            // List.copyOf stores an immutable copy. It throws NullPointerException if the list or
            // any element is null.
            itens = List.copyOf(itens);
        }

        public BigDecimal saldo() {
            // saidas holds absolute values, so the balance is a plain subtraction. For example,
            // entradas 500 and saidas 120 give 380.
            return entradas.subtract(saidas);
        }
    }

    public static final class Extrato extends ConsultaJdbc<Parametros, Resultado> {
        public static final Consulta.Chave<Parametros, Resultado> CHAVE =
                new Consulta.Chave<>("financeiro.conciliacao.extrato.v1", Parametros.class, Resultado.class);

        public Extrato() {
            this(ConexaoConsulta::abrirAtual);
        }

        public Extrato(ConexaoConsulta.Abertura conexao) {
            super(new Consulta.Descritor(
                    CHAVE,
                    "Extrato da conciliação",
                    List.of(new Consulta.Parametro(
                            "parametros",
                            "Parametros",
                            true,
                            "Período inclusivo; banco ou Todos os bancos; tipo/status 0 todos, 1/2 opções atuais; origem banco/receita.")),
                    Set.of(PERMISSAO),
                    "Prioridade dos vínculos preservada. Totais excluem registros mãe; nenhum OFX é importado, vinculado ou excluído."
            ), conexao);
        }

        @Override
        public void validar(Parametros p) throws FalhaConsulta {
            // All rules are combined into one exigir call. inicio equal to fim is allowed, while
            // tipo -1 or 3 and status 3 are rejected.
            exigir(p.inicio() != null && p.fim() != null && !p.inicio().isAfter(p.fim())
                    && p.origem() != null && p.tipo() >= 0 && p.tipo() <= 2
                    && p.status() >= 0 && p.status() <= 2);
        }

        @Override
        protected Resultado ler(Connection c, Parametros p) throws SQLException {
            ArrayList<ExtratoBancario> itens = InformacaoBanco.consultar(c, p.inicio(), p.fim(), p.banco(),
                    p.tipo(), p.status(), p.origem().codigo());
            BigDecimal entradas = BigDecimal.ZERO;
            BigDecimal saidas = BigDecimal.ZERO;
            for (ExtratoBancario item : itens) {
                // Parent records stay in itens but are skipped when totalling.
                if (item.getStatus() == ExtratoBancario.StatusConciliacaoBancaria.NAO_CONCILIADO_MAE
                        || item.getStatus() == ExtratoBancario.StatusConciliacaoBancaria.CONCILIADO_MAE) continue;
                // A zero value falls into the else branch and adds nothing. For example, values
                // 100, -40 and 0 give entradas 100 and saidas 40.
                if (item.getValor().signum() > 0) entradas = entradas.add(item.getValor());
                else saidas = saidas.add(item.getValor().abs());
            }
            return new Resultado(itens, entradas, saidas);
        }

        @Override
        public long quantidadeRegistros(Resultado r) {
            // The count includes parent records even though they are excluded from the totals.
            return r.itens().size();
        }
    }

    public record OpcoesParametros(Origem origem) {}

    public record Bancos(List<String> nomes) {
        public Bancos {
            // The list is copied into an ArrayList and then wrapped. Unlike List.copyOf, this
            // accepts null elements, which rs.getString can return.
            nomes = Collections.unmodifiableList(new ArrayList<>(nomes));
        }
    }

    public static final class Opcoes
            extends ConsultaJdbc<OpcoesParametros, Bancos> {
        public static final Consulta.Chave<OpcoesParametros, Bancos> CHAVE =
                new Consulta.Chave<>("financeiro.conciliacao.bancos.v1", OpcoesParametros.class, Bancos.class);

        public Opcoes() {
            this(ConexaoConsulta::abrirAtual);
        }

        public Opcoes(ConexaoConsulta.Abertura conexao) {
            super(new Consulta.Descritor(
                    CHAVE,
                    "Bancos da conciliação",
                    List.of(new Consulta.Parametro("origem", "Origem", true, "Banco ou receita.")),
                    Set.of(PERMISSAO),
                    "Bancos ativos da origem, com opção Todos os bancos."
            ), conexao);
        }

        @Override
        public void validar(OpcoesParametros p) throws FalhaConsulta {
            exigir(p.origem() != null);
        }

        @Override
        protected Bancos ler(Connection c, OpcoesParametros p) throws SQLException {
            ArrayList<String> nomes = new ArrayList<>();
            // Because this fixed entry comes first, the result is never empty. With no active
            // banks, quantidadeRegistros returns 1.
            nomes.add("Todos os bancos");
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT banco FROM conc_banco WHERE status = 1 and escolha = ? ORDER BY banco")) {
                ps.setInt(1, p.origem().codigo());
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) nomes.add(rs.getString(1));
                }
            }
            return new Bancos(nomes);
        }
        @Override
        public long quantidadeRegistros(Bancos r) {
            return r.nomes().size();
        }
    }
}
