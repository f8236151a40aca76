/*
 * Renegotiates a client's selected duplicatas in one JDBC transaction. It marks the old duplicatas
 * with status 4 and a proportional share of the surcharge or discount, then debits the client's
 * credit by their total. For each installment it inserts a new duplicata with status 5, builds and
 * stores a printable XML receipt, and credits the client by that installment's value. It records
 * the operation in tbl_recpospago and commits only after every step succeeds. The client id's
 * numeric range decides which table, PF or PJ, each query targets.
 */
package financeiro.duplicatas.dao;

import norvotor.ui.metodos.Datas;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.StaxDriver;

import conexao.ConexaoBD;

import core.extenso.Extenso;

import financeiro.FinanceiroContext;
import financeiro.duplicata.objeto.DuplicatasSeremRenegociadasObjeto;
import financeiro.duplicatas.model.ClienteDuplicataXmlModel;
import financeiro.duplicatas.model.DuplicataXmlImpressaoModel;
import financeiro.duplicatas.model.ParcelaRenegociadaModel;

import impressao.compxml.Comprovante;
import impressao.compxml.Dest;
import impressao.compxml.Dup;

import java.math.BigDecimal;
import java.math.MathContext;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RenegociarDuplicataDao {

	/**
	 * The connection is closed by try-with-resources. Any exception from the steps, including
	 * runtime ones, is rolled back and rethrown unchanged.
	 */
	public List<DuplicataXmlImpressaoModel> renegociar(DuplicatasSeremRenegociadasObjeto selecionadas,
			List<ParcelaRenegociadaModel> parcelas, BigDecimal totalDuplicatas, BigDecimal multa, BigDecimal desconto,
			BigDecimal valorLiquido) throws Exception {

		try (Connection cx = new ConexaoBD().conexao_2) {

			try {

				return renegociar(cx, selecionadas, parcelas, totalDuplicatas, multa, desconto, valorLiquido);

			} catch (Exception e) {

				// Without this rollback, statements already run, such as marking the old
				// duplicatas or debiting credit, would be left uncommitted on a connection that is
				// about to close.
				cx.rollback();

				throw e;
			}
		}
	}

	private List<DuplicataXmlImpressaoModel> renegociar(Connection cx, DuplicatasSeremRenegociadasObjeto selecionadas,
			List<ParcelaRenegociadaModel> parcelas, BigDecimal totalDuplicatas, BigDecimal multa, BigDecimal desconto,
			BigDecimal valorLiquido) throws SQLException, ParseException {

		// Auto-commit must be off before the first statement; otherwise each update would commit
		// on its own and the rollback could not undo it.
		cx.setAutoCommit(false);

		// Runs before any write, so a negative installment aborts with nothing changed;
		// zero-valued installments pass.
		validarParcelas(parcelas);

		List<DuplicataXmlImpressaoModel> xmls = new ArrayList<>();

		// Example: multa 10 and desconto 5 gives 10, because multa wins; multa null and desconto 5
		// gives -5.
		BigDecimal acrescimo = retornaValorDescOuAcres(multa, desconto);

		atualizarDuplicatasAntigas(cx, selecionadas, acrescimo);

		debitarCliente(cx, selecionadas);

		// Net effect on the client's credit is minus the sum of the old duplicatas plus the sum of
		// all installments.
		for (ParcelaRenegociadaModel parcela : parcelas) {

			// The generated id is needed both inside the XML and to store the XML back on the same
			// row.
			int idDuplicata = criarNovaDuplicata(cx, selecionadas, parcela, parcelas.size());

			String obs = "RENEGOCIACAO DUPLICATA N." + selecionadas.todasDuplicatasRenegociadas();

			String parcelaTexto = parcela.getParcela() + "/" + parcelas.size();

			Date vencimento = Datas.getDataViewV().parse(parcela.getVencimento());

			String xml = duplicataXml(cx, selecionadas, parcela.getValor(), obs, parcelaTexto, vencimento, idDuplicata);

			atualizarXmlDuplicata(cx, idDuplicata, xml);

			creditarCliente(cx, selecionadas, parcela.getValor());

			xmls.add(new DuplicataXmlImpressaoModel(xml, idDuplicata));
		}

		// Written once per renegotiation, after all installments.
		registrarRenegociacao(cx, selecionadas, totalDuplicatas, multa, desconto, valorLiquido);

		cx.commit();

		return xmls;
	}

	/**
	 * Throws SQLException so the caller treats it like any database failure and rolls back.
	 */
	private void validarParcelas(List<ParcelaRenegociadaModel> parcelas) throws SQLException {
		for (ParcelaRenegociadaModel parcela : parcelas) {

			if (parcela.getValor().compareTo(BigDecimal.ZERO) < 0) {
				throw new SQLException("Erro, existe valor negativo.");
			}
		}
	}

	/**
	 * Folds multa and desconto into one signed adjustment; null counts as zero, and multa takes
	 * precedence when both are non-zero.
	 */
	private BigDecimal retornaValorDescOuAcres(BigDecimal multa, BigDecimal desconto) {
		if (valor(multa).compareTo(BigDecimal.ZERO) != 0) {
			return valor(multa);
		} else if (valor(desconto).compareTo(BigDecimal.ZERO) != 0) {
			return BigDecimal.ZERO.subtract(valor(desconto));
		}

		return BigDecimal.ZERO;
	}

	/**
	 * Each old duplicata gets acrescimo times its share of the total, with the share rounded to 7
	 * significant digits by DECIMAL32. Example: values 100 and 300 with acrescimo 20 give
	 * 0.25*20=5 and 0.75*20=15.
	 */
	private void atualizarDuplicatasAntigas(Connection cx, DuplicatasSeremRenegociadasObjeto selecionadas,
			BigDecimal acrescimo) throws SQLException {

		PreparedStatement ps = cx.prepareStatement(
				"update tbl_duplicata set multa = ?, status = 4, datahora=now() where id_duplicata = ?");

		for (int i = 0; i < selecionadas.getListaDuplicatas().size(); i++) {

			BigDecimal acrescimoProporcional = selecionadas.getListaDuplicatas().get(i).getValor()
					.divide(selecionadas.somatoriaValorDuplicata(), MathContext.DECIMAL32).multiply(acrescimo);

			ps.setBigDecimal(1, acrescimoProporcional);

			ps.setInt(2, selecionadas.getListaDuplicatas().get(i).getDuplicata());

			ps.addBatch();

		}

		// All old duplicatas are updated in one batch round trip.
		ps.executeBatch();
	}

	/**
	 * Debits the computed sum of the selected duplicatas, not the totalDuplicatas argument.
	 */
	private void debitarCliente(Connection cx, DuplicatasSeremRenegociadasObjeto selecionadas) throws SQLException {
		PreparedStatement ps = cx.prepareStatement(sqlDebitarCliente(selecionadas.getIdCliente()));

		ps.setBigDecimal(1, selecionadas.somatoriaValorDuplicata());

		ps.setInt(2, selecionadas.getIdCliente());

		ps.execute();
	}

	/**
	 * The vencimento text is parsed with the Datas.getDataViewV format, and the row is inserted
	 * with status 5 and multa 0. RETURNING yields the new id as a result row; if there is no row,
	 * an SQLException triggers the rollback.
	 */
	private int criarNovaDuplicata(Connection cx, DuplicatasSeremRenegociadasObjeto selecionadas,
			ParcelaRenegociadaModel parcela, int quantidadeParcelas) throws SQLException, ParseException {
		PreparedStatement ps = cx.prepareStatement(sqlCriarDuplicata(selecionadas.getIdCliente()));

		ps.setInt(1, selecionadas.getIdCliente());

		Date venc = Datas.getDataViewV().parse(parcela.getVencimento());

		ps.setDate(2, new java.sql.Date(venc.getTime()));

		ps.setBigDecimal(3, parcela.getValor());

		ps.setString(4, "RENEGOCIACAO DUPLICATA N." + selecionadas.todasDuplicatasRenegociadas());

		// Installment label, e.g. "2/3".
		ps.setString(5, parcela.getParcela() + "/" + quantidadeParcelas);

		ResultSet query = ps.executeQuery();

		if (query.next()) {
			return query.getInt("id_duplicata");
		}

		throw new SQLException("Nao foi possivel criar a nova duplicata.");
	}

	private void atualizarXmlDuplicata(Connection cx, int idDuplicata, String xml) throws SQLException {

		PreparedStatement ps = cx.prepareStatement("update tbl_duplicata set xml = ? where id_duplicata = ?");

		ps.setString(1, xml);

		ps.setInt(2, idDuplicata);

		ps.execute();

	}

	private void creditarCliente(Connection cx, DuplicatasSeremRenegociadasObjeto selecionadas, BigDecimal valor)
			throws SQLException {
		PreparedStatement ps = cx.prepareStatement(sqlCreditarCliente(selecionadas.getIdCliente()));

		ps.setBigDecimal(1, valor);

		ps.setInt(2, selecionadas.getIdCliente());

		ps.execute();
	}

	/**
	 * Parameters map by position: desconto goes to column desconto, multa to acrescimo, and
	 * valorLiquido to valor. Payment columns are fixed at 0 and status at 2.
	 */
	private void registrarRenegociacao(Connection cx, DuplicatasSeremRenegociadasObjeto selecionadas,
			BigDecimal totalDuplicatas, BigDecimal multa, BigDecimal desconto, BigDecimal valorLiquido)
			throws SQLException {
		PreparedStatement ps = cx.prepareStatement(
				"insert into tbl_recpospago (xmlpg,dinheiro, cartao, cheque, pospago, pedido, status,id_cliente, valorbruto, desconto, acrescimo, valor,  id_funcionario, duplicata) "
						+ "values ('', 0,0,0,0, '', 2,  ? , ? , ? , ? ,  ? , ? , ?)");

		ps.setInt(1, selecionadas.getIdCliente());

		ps.setBigDecimal(2, totalDuplicatas);

		ps.setBigDecimal(3, desconto);

		ps.setBigDecimal(4, multa);

		ps.setBigDecimal(5, valorLiquido);

		// idFuncionario is parsed from text; a non-numeric value throws NumberFormatException,
		// which the outer catch also rolls back.
		ps.setInt(6, Integer.valueOf(FinanceiroContext.idFuncionario));

		ps.setString(7, selecionadas.todasDuplicatasRenegociadas());

		ps.execute();
	}

	/**
	 * Builds a Comprovante with one Dest for the client and one Dup for the installment, then
	 * serializes it with XStream. The returned text has no XML declaration line.
	 */
	private String duplicataXml(Connection cx, DuplicatasSeremRenegociadasObjeto selecionadas, BigDecimal valor,
			String obs, String parcela, Date vencimento, int duplicata) throws SQLException {

		ClienteDuplicataXmlModel cliente = carregarCliente(cx, selecionadas.getIdCliente());

		Comprovante comprovante = new Comprovante();

		comprovante.setDatahora(Datas.dataView(new Date()));
		comprovante.setCaixa(carregarNumeroCaixa(cx));
		comprovante.setFuncionario(FinanceiroContext.nomeFuncionario);

		Dest dest = new Dest();
		comprovante.addDest(dest);

		// The CPF comes from the selection object, not from the loaded client row.
		dest.setCpf(selecionadas.getCfp());
		dest.setNome(cliente.getNome());
		dest.setNumero(cliente.getNumero());
		dest.setLogadouro(cliente.getLogadouro());
		dest.setBairro(cliente.getBairro());
		dest.setCidade(cliente.getCidade());
		dest.setComplemento(cliente.getComplemento());
		dest.setCep(cliente.getCep());
		dest.setUf(cliente.getUf());

		Dup dup = new Dup();
		comprovante.addDup(dup);

		comprovante.setNumeroDuplicataRec("" + duplicata);

		Extenso extenso = new Extenso();

		// valor + "" uses BigDecimal.toString, e.g. "150.00", and the amount in words is produced
		// from that text.
		dup.setValorExtenso(extenso.interpret(valor + ""));
		dup.setNDuplicata(duplicata + "");

		dup.setValor(valor + "");
		dup.setDataVencimento(Datas.dataView(vencimento) + "");

		dup.setObs(obs);
		dup.setParcela(parcela);

		XStream xStream = new XStream(new StaxDriver());

		return xStream.toXML(comprovante).replace("<?xml version='1.0' encoding='UTF-8'?>", "");
	}

	/**
	 * PF rows supply nome and cpf, PJ rows supply rsocial and cnpj. If no row is found, an empty
	 * model with null fields is returned.
	 */
	private ClienteDuplicataXmlModel carregarCliente(Connection cx, int idCliente) throws SQLException {

		PreparedStatement ps;

		if (isClientePf(idCliente)) {
			ps = cx.prepareStatement("select * from tbl_clientepf where id_clientepf = ?");
		} else {
			ps = cx.prepareStatement("select * from tbl_clientepj where id_clientepj = ?");
		}

		ps.setInt(1, idCliente);

		ResultSet rs = ps.executeQuery();

		ClienteDuplicataXmlModel cliente = new ClienteDuplicataXmlModel();

		if (rs.next()) {
			if (isClientePf(idCliente)) {
				cliente.setNome(rs.getString("nome"));
				cliente.setCpfCnpj(rs.getString("cpf"));
				cliente.setLogadouro(rs.getString("logadouro"));
			} else {
				cliente.setNome(rs.getString("rsocial"));
				cliente.setCpfCnpj(rs.getString("cnpj"));
				cliente.setLogadouro(rs.getString("logadouro"));
			}

			cliente.setUf(rs.getString("uf"));
			cliente.setNumero(rs.getString("numero"));
			cliente.setComplemento(rs.getString("complemento"));
			cliente.setCidade(rs.getString("cidade"));
			cliente.setBairro(rs.getString("bairro"));
			cliente.setCep(rs.getString("cep"));
		}
		return cliente;
	}

	/*
	 * Retorna o numero do caixa, com tres digitos, da maquina do funcionario logado.
	 */
	private String carregarNumeroCaixa(Connection cx) throws SQLException {
		PreparedStatement ps = cx.prepareStatement("select * from tbl_maquina where id_funcionario = ?");

		ps.setInt(1, Integer.valueOf(FinanceiroContext.idFuncionario));

		ResultSet rs = ps.executeQuery();

		if (rs.next()) {

			int maquina = rs.getInt("id_maquina");

			// Pads to three digits: 7 becomes "007", 42 becomes "042", and 123 stays "123".
			if (maquina < 10)
				return "00" + maquina;
			if (maquina < 100) {
				return "0" + maquina;
			}

			return maquina + "";
		}

		// Fallback when the logged-in employee has no machine row.
		return "001";
	}

	/**
	 * The id range selects the table; the amount is subtracted in SQL, so concurrent changes to
	 * credit are not overwritten.
	 */
	private String sqlDebitarCliente(int idCliente) {

		if (isClientePf(idCliente)) {
			return "update tbl_clientepf set credito = credito - ? where id_clientepf = ?";
		}

		return "update tbl_clientepj set credito = credito - ? where id_clientepj  = ?";

	}

	/**
	 * The id goes into id_clientepf or id_clientepj depending on its range; both variants share
	 * the same parameter order.
	 */
	private String sqlCriarDuplicata(int idCliente) {

		if (isClientePf(idCliente)) {
			return "insert into tbl_duplicata (id_clientepf,status,vencimento,valor,obs,multa,id_pedido,parcela)"
					+ "values (? , 5 , ? , ? , ? , 0.00,null,?)  RETURNING id_duplicata";
		}

		return "insert into tbl_duplicata (id_clientepj,status,vencimento,valor,obs,multa,id_pedido,parcela)"
				+ "values (? , 5 , ? , ? , ? , 0.00,null,?)  RETURNING id_duplicata";

	}

	private String sqlCreditarCliente(int idCliente) {
		if (isClientePf(idCliente)) {
			return "update tbl_clientepf set credito =credito+ ? where id_clientepf = ?";
		}

		return "update tbl_clientepj set credito = credito+ ? where id_clientepj = ?";

	}

	private boolean isClientePf(int idCliente) {

		// PF ids lie in [1,000,000, 2,000,000); e.g. 1,000,005 is PF, while 999 or 2,000,005 is
		// treated as PJ.
		return idCliente >= 1_000_000 && idCliente < 2_000_000;
	}

	/**
	 * Treats a missing amount as zero.
	 */
	private BigDecimal valor(BigDecimal valor) {
		return valor == null ? BigDecimal.ZERO : valor;
	}
}
