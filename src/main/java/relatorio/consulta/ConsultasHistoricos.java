/*
 * Defines five read-only report queries that reuse the existing report DAOs. Each nested class
 * extends ConsultaJdbc, passes a Descritor with its typed key, parameter descriptions and required
 * permission, checks its parameters in validar, and in ler calls a DAO on the given Connection.
 * The DAO rows are wrapped in a result record whose list is copied on construction. registrar
 * hands one instance of each query to whoever registers them.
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
import java.util.Collections;
import java.util.List;
import java.util.Set;

import relatorio.atualizacaoproduto.dao.RelatorioAjusteEstoqueDao;
import relatorio.atualizacaoproduto.model.RelatorioAjusteEstoqueObjeto;
import relatorio.produtodefeituoso.dao.RelatorioDefeituosoDao;
import relatorio.produtodefeituoso.model.RelatorioDefeituosoObjeto;
import relatorio.tranferenciabanc.dao.RelatorioChequeDao;
import relatorio.tranferenciabanc.model.RelatorioChequeObjeto;

/** Consultas nativas dos relatórios históricos preservando filtros, cortes e ordenações dos DAOs. */
public final class ConsultasHistoricos {
	/**
	 * Each descriptor requires exactly one of these permissions; PERM_AJUSTES is shared by
	 * Funcionarios and Atualizacoes, PERM_BANCO by Bancos and TransferenciasBancarias.
	 */
	public static final String PERM_AJUSTES = "relatorio.atualizacao-produtos";
	public static final String PERM_DEFEITOS = "relatorio.produtos-defeituosos";
	public static final String PERM_BANCO = "relatorio.transferencias-bancarias";

	private ConsultasHistoricos() {
	}

	public record SemParametros() {
	}

	public record Periodo(LocalDate inicio, LocalDate fim) {
	}

	public record AjustesParametros(LocalDate inicio, LocalDate fim, String funcionario) {
	}

	public record BancoParametros(LocalDate inicio, LocalDate fim, String banco) {
	}

	/**
	 * Copying into an ArrayList before wrapping accepts null names, whereas List.copyOf in the
	 * other records throws NullPointerException on a null element; a null list fails in both.
	 */
	public record Nomes(List<String> nomes) {
		public Nomes {
			nomes = Collections.unmodifiableList(new ArrayList<>(nomes));
		}
	}

	public record Ajustes(List<RelatorioAjusteEstoqueObjeto> itens) {
		public Ajustes {
			itens = List.copyOf(itens);
		}
	}

	/**
	 * prejuizo is not checked against itens here; ProdutosDefeituosos.ler computes it from the
	 * same list it passes in.
	 */
	public record Defeitos(List<RelatorioDefeituosoObjeto> itens, BigDecimal prejuizo) {
		public Defeitos {
			itens = List.copyOf(itens);
		}
	}

	public record Transferencias(List<RelatorioChequeObjeto> itens, BigDecimal total) {
		public Transferencias {
			itens = List.copyOf(itens);
		}
	}

	/**
	 * Each key pairs an identifier with parameter and result classes; FUNCIONARIOS and BANCOS have
	 * identical types and differ only by identifier.
	 */
	public static final Consulta.Chave<SemParametros, Nomes> FUNCIONARIOS = new Consulta.Chave<>(
			"produtos.atualizacoes.funcionarios.v1", SemParametros.class, Nomes.class);
	public static final Consulta.Chave<SemParametros, Nomes> BANCOS = new Consulta.Chave<>(
			"financeiro.transferencias.bancos.v1", SemParametros.class, Nomes.class);
	public static final Consulta.Chave<AjustesParametros, Ajustes> AJUSTES = new Consulta.Chave<>(
			"produtos.atualizacoes.v1", AjustesParametros.class, Ajustes.class);
	public static final Consulta.Chave<Periodo, Defeitos> DEFEITOS = new Consulta.Chave<>(
			"produtos.defeituosos.v1", Periodo.class, Defeitos.class);
	public static final Consulta.Chave<BancoParametros, Transferencias> TRANSFERENCIAS = new Consulta.Chave<>(
			"financeiro.transferencias.v1", BancoParametros.class, Transferencias.class);

	/**
	 * periodo(null) yields the two required date entries, and periodo("banco") yields three, with
	 * the optional string filter last under the given name.
	 */
	private static List<Consulta.Parametro> periodo(String filtro) {
		ArrayList<Consulta.Parametro> campos = new ArrayList<>();
		campos.add(new Consulta.Parametro("inicio", "LocalDate", true, "Data inicial; corte legado 00:01."));
		campos.add(new Consulta.Parametro("fim", "LocalDate", true, "Data final; corte legado 23:59."));
		if (filtro != null) {
			campos.add(new Consulta.Parametro(filtro, "String", false, "Valor de negócio, nunca fragmento SQL."));
		}
		return campos;
	}

	/**
	 * Both dates are required and equal dates pass. A start one day after the end fails.
	 */
	private static boolean periodoValido(LocalDate inicio, LocalDate fim) {
		return inicio != null && fim != null && !inicio.isAfter(fim);
	}

	/**
	 * Each call builds new instances in this fixed order, so the returned list is immutable and
	 * not shared between calls.
	 */
	public static List<Consulta<?, ?>> registrar() {
		return List.of(new Funcionarios(), new Bancos(), new Atualizacoes(), new ProdutosDefeituosos(),
				new TransferenciasBancarias());
	}

	public static final class Funcionarios extends ConsultaJdbc<SemParametros, Nomes> {
		public Funcionarios() {
			super(new Consulta.Descritor(FUNCIONARIOS, "Funcionários ativos para filtrar atualizações", List.of(),
					Set.of(PERM_AJUSTES), "Nomes ativos em ordem alfabética, como no combo atual."));
		}

		/**
		 * There is no input, so nothing is rejected.
		 */
		@Override
		public void validar(SemParametros p) {
		}

		@Override
		protected Nomes ler(Connection cx, SemParametros p) throws SQLException {
			// The names and their order come from the DAO as returned.
			return new Nomes(new RelatorioAjusteEstoqueDao().carregarNomesFuncionarios(cx));
		}

		@Override
		public long quantidadeRegistros(Nomes r) {
			return r.nomes().size();
		}
	}

	public static final class Bancos extends ConsultaJdbc<SemParametros, Nomes> {
		public Bancos() {
			super(new Consulta.Descritor(BANCOS, "Bancos para filtrar transferências", List.of(),
					Set.of(PERM_BANCO), "Nomes dos bancos; ordem legada sem ordenação adicional."));
		}

		@Override
		public void validar(SemParametros p) {
		}

		@Override
		protected Nomes ler(Connection cx, SemParametros p) throws SQLException {
			return new Nomes(new RelatorioChequeDao().carregarBanco(cx));
		}

		@Override
		public long quantidadeRegistros(Nomes r) {
			return r.nomes().size();
		}
	}

	public static final class Atualizacoes extends ConsultaJdbc<AjustesParametros, Ajustes> {
		public Atualizacoes() {
			super(new Consulta.Descritor(AJUSTES, "Histórico de atualizações de produtos",
					periodo("funcionario"), Set.of(PERM_AJUSTES),
					"Status 2, cortes 00:01/23:59, ordem id_ajuste; consulta não ajusta estoque."));
		}

		@Override
		public void validar(AjustesParametros p) throws FalhaConsulta {
			// Only the period is checked; funcionario is optional and passed on even when null.
			exigir(periodoValido(p.inicio(), p.fim()));
		}

		@Override
		protected Ajustes ler(Connection cx, AjustesParametros p) throws SQLException {
			RelatorioAjusteEstoqueDao dao = new RelatorioAjusteEstoqueDao();
			// The employee name is first resolved through the same DAO and connection, and its
			// result is passed as the filter of the main query. LocalDate.toString gives ISO
			// yyyy-MM-dd strings for the dates.
			String filtro = dao.carregarIdFuncionario(cx, p.funcionario());
			return new Ajustes(dao.carregarAjusteEstoque(cx, p.inicio().toString(), p.fim().toString(), filtro));
		}

		@Override
		public long quantidadeRegistros(Ajustes r) {
			return r.itens().size();
		}
	}

	public static final class ProdutosDefeituosos extends ConsultaJdbc<Periodo, Defeitos> {
		public ProdutosDefeituosos() {
			// The no-argument constructor uses ConexaoConsulta::abrirAtual to obtain connections;
			// the other constructor lets a caller supply a different Abertura.
			this(ConexaoConsulta::abrirAtual);
		}

		public ProdutosDefeituosos(ConexaoConsulta.Abertura conexoes) {
			super(new Consulta.Descritor(DEFEITOS, "Histórico de produtos defeituosos", periodo(null),
					Set.of(PERM_DEFEITOS), "Itens e soma de prejuízo; cortes 00:01/23:59 e ordem horadata."),
					conexoes);
		}

		@Override
		public void validar(Periodo p) throws FalhaConsulta {
			exigir(periodoValido(p.inicio(), p.fim()));
		}

		@Override
		protected Defeitos ler(Connection cx, Periodo p) throws SQLException {
			List<RelatorioDefeituosoObjeto> itens = new RelatorioDefeituosoDao()
					.carregarTabelaProdVicio(cx, p.inicio().toString(), p.fim().toString());
			// The sum starts at BigDecimal.ZERO, so an empty list gives zero. Items 10.50 and 4.25
			// give 14.75, and a null prejuizo would make add throw NullPointerException.
			return new Defeitos(itens, itens.stream().map(RelatorioDefeituosoObjeto::getPrejuizo)
					.reduce(BigDecimal.ZERO, BigDecimal::add));
		}

		@Override
		public long quantidadeRegistros(Defeitos r) {
			// Counts rows, not the prejuizo total.
			return r.itens().size();
		}
	}

	public static final class TransferenciasBancarias extends ConsultaJdbc<BancoParametros, Transferencias> {
		public TransferenciasBancarias() {
			this(ConexaoConsulta::abrirAtual);
		}

		/**
		 * Unlike Funcionarios, Bancos and Atualizacoes, this class and ProdutosDefeituosos pass a
		 * connection opener to the superclass.
		 */
		public TransferenciasBancarias(ConexaoConsulta.Abertura conexoes) {
			super(new Consulta.Descritor(TRANSFERENCIAS, "Transferências bancárias do período",
					periodo("banco"), Set.of(PERM_BANCO),
					"Itens e soma de valores; banco nulo significa todos; cortes e ordem legados."), conexoes);
		}

		@Override
		public void validar(BancoParametros p) throws FalhaConsulta {
			exigir(periodoValido(p.inicio(), p.fim()));
		}

		@Override
		protected Transferencias ler(Connection cx, BancoParametros p) throws SQLException {
			// p.banco() is passed unchanged, including null, so the DAO alone decides how a
			// missing bank is filtered.
			List<RelatorioChequeObjeto> itens = new RelatorioChequeDao()
					.carregarListaCheque(cx, p.inicio().toString(), p.fim().toString(), p.banco());
			// The summing works the same way as in ProdutosDefeituosos: zero for no rows, and
			// NullPointerException if any getValor returns null.
			return new Transferencias(itens, itens.stream().map(RelatorioChequeObjeto::getValor)
					.reduce(BigDecimal.ZERO, BigDecimal::add));
		}

		@Override
		public long quantidadeRegistros(Transferencias r) {
			// Counts transfers, not the value total.
			return r.itens().size();
		}
	}
}
