/*
 * Exposes the cash-closing report's reads as typed queries that all require one permission. Each
 * nested class extends ConsultaJdbc and pairs a key, which ties an id string to its parameter and
 * result records, with a descriptor, a validar check and a ler step. ler creates a new
 * RelatorioFechamentoCaixaDao on every call, runs one DAO method on the given connection and wraps
 * the answer in an immutable result record. quantidadeRegistros then counts that record's rows. By
 * default each query opens connections through ConexaoConsulta::abrirAtual, and a second
 * constructor accepts any other Abertura.
 */
package relatorio.consulta;

import conexao.ConexaoConsulta;
import conexao.consulta.ConsultaJdbc;

import consultas.contrato.Consulta;
import consultas.contrato.FalhaConsulta;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import relatorio.fechamentocaixa.dao.RelatorioFechamentoCaixaDao;
import relatorio.fechamentocaixa.model.RelatorioFechamentoCxDetalheObjeto;
import relatorio.fechamentocaixa.model.RelatorioFechamentoCxPedidoObjeto;

/** Consultas nativas do relatório de fechamento preservando somas e índices por DAO legado. */
public final class ConsultasFechamento {
	/**
	 * The only permission string in this class, placed in every descriptor's permission set, so
	 * changing it changes access to all seven queries at once.
	 */
	public static final String PERMISSAO = "relatorio.fechamento-caixa";

	private ConsultasFechamento() {
	}

	public record SemParametros() {
	}

	public record Periodo(LocalDateTime inicio, LocalDateTime fim, String funcionario) {
	}

	public record IdFechamento(int id) {
	}

	public record IdCartao(int id) {
	}

	public record StatusFechamento(int status, int fechamento) {
	}

	public record Nomes(List<String> nomes) {
		public Nomes {
			// Copies into an ArrayList before wrapping, so later changes to the caller's list
			// never show here. Unlike the List.copyOf used by Lista and Pedidos, this keeps null
			// names instead of throwing. A null list still throws NullPointerException when it is
			// copied.
			nomes = Collections.unmodifiableList(new ArrayList<>(nomes));
		}
	}

	public record Fechamento(int id, String status, LocalDateTime abertura, LocalDateTime fechamento, String operador,
			String responsavel, String ocorrencia) {
	}

	public record Lista(List<Fechamento> itens) {
		public Lista {
			// List.copyOf returns an unmodifiable copy and throws NullPointerException if the list
			// or any element is null, so a DAO row that comes back null fails here.
			itens = List.copyOf(itens);
		}
	}

	public record Pedidos(List<RelatorioFechamentoCxPedidoObjeto> itens) {
		public Pedidos {
			itens = List.copyOf(itens);
		}
	}

	public record DetalheResultado(RelatorioFechamentoCxDetalheObjeto dados) {
	}

	/**
	 * The value is boxed so that it can be null, which quantidadeRegistros reports as zero rows.
	 */
	public record Indice(Integer valor) {
	}

	public record XmlResultado(String xml) {
	}

	public static final class Opcoes extends ConsultaJdbc<SemParametros, Nomes> {
		public static final Consulta.Chave<SemParametros, Nomes> CHAVE = new Consulta.Chave<>(
				"caixa.fechamentos.funcionarios.v1", SemParametros.class, Nomes.class);

		public Opcoes() {
			// Delegates to the other constructor with ConexaoConsulta::abrirAtual as the
			// connection source. The same pattern repeats in every query below.
			this(ConexaoConsulta::abrirAtual);
		}

		public Opcoes(ConexaoConsulta.Abertura abertura) {
			super(new Consulta.Descritor(CHAVE, "Funcionários dos fechamentos", List.of(), Set.of(PERMISSAO),
					"Dados existentes; não fecha caixa, não emite documento e não altera pagamentos."), abertura);
		}

		/**
		 * Takes no parameters, so the empty body accepts every call.
		 */
		@Override
		public void validar(SemParametros p) throws FalhaConsulta {
		}

		@Override
		protected Nomes ler(Connection cx, SemParametros p) throws SQLException {
			RelatorioFechamentoCaixaDao dao = new RelatorioFechamentoCaixaDao();
			return new Nomes(dao.carregarFuncionario(cx));
		}

		@Override
		public long quantidadeRegistros(Nomes r) {
			return r.nomes().size();
		}
	}

	public static final class Listagem extends ConsultaJdbc<Periodo, Lista> {
		public static final Consulta.Chave<Periodo, Lista> CHAVE = new Consulta.Chave<>("caixa.fechamentos.v1",
				Periodo.class, Lista.class);

		public Listagem() {
			this(ConexaoConsulta::abrirAtual);
		}

		public Listagem(ConexaoConsulta.Abertura abertura) {
			super(new Consulta.Descritor(CHAVE, "Fechamentos e sangrias",
					List.of(new Consulta.Parametro("parametros", "Periodo", true,
							"Período inclusivo exato e nome opcional; sem fragmento SQL.")), Set.of(PERMISSAO),
					"Dados existentes; não fecha caixa, não emite documento e não altera pagamentos."), abertura);
		}

		@Override
		public void validar(Periodo p) throws FalhaConsulta {
			// Requires both bounds and allows them to be equal. A start equal to the end passes,
			// while a start one second after the end fails. funcionario is not checked and may be
			// null.
			exigir(p.inicio() != null && p.fim() != null && !p.inicio().isAfter(p.fim()));
		}

		@Override
		protected Lista ler(Connection cx, Periodo p) throws SQLException {
			RelatorioFechamentoCaixaDao dao = new RelatorioFechamentoCaixaDao();
			// Timestamp.valueOf reads the bounds in the JVM default time zone, and the null checks
			// in validar keep it from throwing here. A null funcionario skips the lookup and sends
			// a single space as the employee argument. Otherwise idFuncionarioPorNome resolves the
			// name on the same connection first. Each DAO row is copied field by field into a
			// Fechamento.
			return new Lista(dao.carregarFechamentoCaixa(cx, Timestamp.valueOf(p.inicio()),
					Timestamp.valueOf(p.fim()), p.funcionario() == null ? " " : dao.idFuncionarioPorNome(cx, p.funcionario())).stream()
					.map(i -> new Fechamento(i.getId(), i.getStatus(), i.getDtAbertura(), i.getDtFechamento(),
							i.getOperadorCaixa(), i.getRespFechCx(), i.getOcorrencia()))
					.toList());
		}

		@Override
		public long quantidadeRegistros(Lista r) {
			return r.itens().size();
		}
	}

	public static final class Detalhe extends ConsultaJdbc<IdFechamento, DetalheResultado> {
		public static final Consulta.Chave<IdFechamento, DetalheResultado> CHAVE = new Consulta.Chave<>(
				"caixa.fechamentos.detalhe.v1", IdFechamento.class, DetalheResultado.class);

		public Detalhe() {
			this(ConexaoConsulta::abrirAtual);
		}

		public Detalhe(ConexaoConsulta.Abertura abertura) {
			super(new Consulta.Descritor(CHAVE, "Detalhe do fechamento",
					List.of(new Consulta.Parametro("parametros", "IdFechamento", true,
							"Identificadores de negócio, nunca SQL.")), Set.of(PERMISSAO),
					"Dados existentes; não fecha caixa, não emite documento e não altera pagamentos."), abertura);
		}

		@Override
		public void validar(IdFechamento p) throws FalhaConsulta {
			// Only positive closing ids pass, so 0 and negative values are rejected.
			exigir(p.id() > 0);
		}

		@Override
		protected DetalheResultado ler(Connection cx, IdFechamento p) throws SQLException {
			RelatorioFechamentoCaixaDao dao = new RelatorioFechamentoCaixaDao();
			return new DetalheResultado(dao.detalheFechamento(cx, p.id()));
		}

		@Override
		public long quantidadeRegistros(DetalheResultado r) {
			// A single detail object or none: a null from the DAO counts as zero rows, and any
			// object counts as one.
			return r.dados() == null ? 0 : 1;
		}
	}

	public static final class SomaPedidos extends ConsultaJdbc<IdFechamento, Pedidos> {
		public static final Consulta.Chave<IdFechamento, Pedidos> CHAVE = new Consulta.Chave<>(
				"caixa.fechamentos.pedidos-soma.v1", IdFechamento.class, Pedidos.class);

		public SomaPedidos() {
			this(ConexaoConsulta::abrirAtual);
		}

		public SomaPedidos(ConexaoConsulta.Abertura abertura) {
			super(new Consulta.Descritor(CHAVE, "Pedidos agrupados do fechamento",
					List.of(new Consulta.Parametro("parametros", "IdFechamento", true,
							"Identificadores de negócio, nunca SQL.")), Set.of(PERMISSAO),
					"Dados existentes; não fecha caixa, não emite documento e não altera pagamentos."), abertura);
		}

		@Override
		public void validar(IdFechamento p) throws FalhaConsulta {
			exigir(p.id() > 0);
		}

		@Override
		protected Pedidos ler(Connection cx, IdFechamento p) throws SQLException {
			RelatorioFechamentoCaixaDao dao = new RelatorioFechamentoCaixaDao();
			// Rows stay as the DAO's own pedido objects rather than being remapped the way
			// Listagem does it.
			return new Pedidos(dao.carregarPedidosSomaValor(cx, p.id()));
		}

		@Override
		public long quantidadeRegistros(Pedidos r) {
			return r.itens().size();
		}
	}

	public static final class PedidosStatus extends ConsultaJdbc<StatusFechamento, Pedidos> {
		public static final Consulta.Chave<StatusFechamento, Pedidos> CHAVE = new Consulta.Chave<>(
				"caixa.fechamentos.pedidos-status.v1", StatusFechamento.class, Pedidos.class);

		public PedidosStatus() {
			this(ConexaoConsulta::abrirAtual);
		}

		public PedidosStatus(ConexaoConsulta.Abertura abertura) {
			super(new Consulta.Descritor(CHAVE, "Movimentos de caixa por status",
					List.of(new Consulta.Parametro("parametros", "StatusFechamento", true,
							"Identificadores de negócio, nunca SQL.")), Set.of(PERMISSAO),
					"Dados existentes; não fecha caixa, não emite documento e não altera pagamentos."), abertura);
		}

		@Override
		public void validar(StatusFechamento p) throws FalhaConsulta {
			// Accepts a status from 0 through 9 inclusive together with a positive closing id. For
			// example (3, 12) passes, while (10, 12) and (3, 0) fail.
			exigir(p.fechamento() > 0 && p.status() >= 0 && p.status() <= 9);
		}

		@Override
		protected Pedidos ler(Connection cx, StatusFechamento p) throws SQLException {
			RelatorioFechamentoCaixaDao dao = new RelatorioFechamentoCaixaDao();
			return new Pedidos(dao.carregarPedidosStatus(cx, p.status(), p.fechamento()));
		}

		@Override
		public long quantidadeRegistros(Pedidos r) {
			return r.itens().size();
		}
	}

	public static final class IndiceCartao extends ConsultaJdbc<IdCartao, Indice> {
		public static final Consulta.Chave<IdCartao, Indice> CHAVE = new Consulta.Chave<>(
				"caixa.fechamentos.indice-cartao.v1", IdCartao.class, Indice.class);

		public IndiceCartao() {
			this(ConexaoConsulta::abrirAtual);
		}

		public IndiceCartao(ConexaoConsulta.Abertura abertura) {
			super(new Consulta.Descritor(CHAVE, "Índice do cartão no fechamento",
					List.of(new Consulta.Parametro("parametros", "IdCartao", true,
							"Identificadores de negócio, nunca SQL.")), Set.of(PERMISSAO),
					"Dados existentes; não fecha caixa, não emite documento e não altera pagamentos."), abertura);
		}

		@Override
		public void validar(IdCartao p) throws FalhaConsulta {
			// Unlike the other id checks, this one admits zero: id 0 passes and -1 fails.
			exigir(p.id() >= 0);
		}

		@Override
		protected Indice ler(Connection cx, IdCartao p) throws SQLException {
			RelatorioFechamentoCaixaDao dao = new RelatorioFechamentoCaixaDao();
			return new Indice(dao.indexCartaoCredito(cx, p.id()));
		}

		@Override
		public long quantidadeRegistros(Indice r) {
			// A null index means no row was found and counts as zero, and any number counts as
			// one.
			return r.valor() == null ? 0 : 1;
		}
	}

	public static final class Xml extends ConsultaJdbc<IdFechamento, XmlResultado> {
		public static final Consulta.Chave<IdFechamento, XmlResultado> CHAVE = new Consulta.Chave<>(
				"caixa.fechamentos.xml.v1", IdFechamento.class, XmlResultado.class);

		public Xml() {
			this(ConexaoConsulta::abrirAtual);
		}

		public Xml(ConexaoConsulta.Abertura abertura) {
			super(new Consulta.Descritor(CHAVE, "XML existente do fechamento",
					List.of(new Consulta.Parametro("parametros", "IdFechamento", true,
							"Identificadores de negócio, nunca SQL.")), Set.of(PERMISSAO),
					"Dados existentes; não fecha caixa, não emite documento e não altera pagamentos."), abertura);
		}

		@Override
		public void validar(IdFechamento p) throws FalhaConsulta {
			exigir(p.id() > 0);
		}

		@Override
		protected XmlResultado ler(Connection cx, IdFechamento p) throws SQLException {
			RelatorioFechamentoCaixaDao dao = new RelatorioFechamentoCaixaDao();
			return new XmlResultado(dao.getXmlPorIdPedido(cx, p.id()));
		}

		@Override
		public long quantidadeRegistros(XmlResultado r) {
			// Both null and the empty string count as no record. Any non-empty text, even
			// whitespace, counts as one.
			return r.xml() == null || r.xml().isEmpty() ? 0 : 1;
		}
	}
}
