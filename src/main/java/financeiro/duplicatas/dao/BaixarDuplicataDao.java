/*
 * Settles a customer's selected duplicatas in one database transaction and returns the XML receipt
 * for that settlement. The public baixarTitulo opens a connection and turns off auto-commit. It
 * refuses to go on while the cart still has an amount to receive, then locks the cash register,
 * the customer and each selected duplicata row. Next it serializes a Comprovante with XStream and
 * inserts a tbl_recpospago header row whose generated key links the snapshot rows, the status
 * update and every cash, card, bank, pospago and store-credit row. Any exception rolls everything
 * back. carregarCreditoObs reads a customer's credit and note, first from the PF table and then
 * from the PJ table.
 */
package financeiro.duplicatas.dao;

import norvotor.ui.metodos.Datas;

import cadastro.creditoloja.dao.CreditoLojaDAO;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.StaxDriver;

import conexao.ConexaoBD;
import conexao.ConexaoConsulta;
import conexao.config.ArquivoConfiguracao;

import core.carrinho.model.Carrinho;
import core.carrinho.model.ListBanco;
import core.carrinho.model.ListCartao;
import core.carrinho.model.ListCartaoXML;
import core.carrinho.model.ListDup;
import core.extenso.Extenso;

import financeiro.FinanceiroContext;
import financeiro.duplicata.objeto.DuplicatasRenegociadasObjeto;
import financeiro.duplicata.objeto.DuplicatasSeremRenegociadasObjeto;
import financeiro.duplicatas.model.ClienteCreditoObsModel;

import impressao.compxml.Comprovante;
import impressao.compxml.Dest;
import impressao.compxml.Dup;
import impressao.compxml.Total;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.util.List;
import java.util.Objects;

public class BaixarDuplicataDao {

    /**
     * Supplies a fresh connection for each public call; both public methods close it through
     * try-with-resources.
     */
    private final ConexaoConsulta.Abertura abertura;

    /**
     * Default wiring builds a new ConexaoBD on each open and uses its conexao_2 field.
     */
    public BaixarDuplicataDao() {
        this(() -> new ConexaoBD().conexao_2);
    }

    /**
     * Package-private so another connection supplier can be injected; a null supplier fails here
     * rather than at first use.
     */
    BaixarDuplicataDao(ConexaoConsulta.Abertura abertura) {
        this.abertura = Objects.requireNonNull(abertura);
    }

    /**
     * Tries the PF table first and falls back to the PJ table only when no PF row matches. When
     * neither table has the id, it returns an empty model instead of null, so callers never need a
     * null check. Example: an id missing from tbl_clientepf but present in tbl_clientepj returns
     * the PJ credit and note.
     */
    public ClienteCreditoObsModel carregarCreditoObs(int idCliente) throws SQLException {
        try (Connection cx = abertura.abrir()) {
            ClienteCreditoObsModel dados = carregarCreditoObsPf(cx, idCliente);
            if (dados != null) return dados;
            dados = carregarCreditoObsPj(cx, idCliente);
            return dados == null ? new ClienteCreditoObsModel() : dados;
        }
    }

    /**
     * Returns the XML of the main receipt, not the receipt built for new pospago duplicatas. On
     * any exception the rollback runs before the connection is closed, and the original exception
     * is rethrown unchanged.
     */
    public String baixarTitulo(DuplicatasSeremRenegociadasObjeto selecionadas, Carrinho carrinho,
                               BigDecimal totalDuplicatas, BigDecimal multa, BigDecimal juros,
                               BigDecimal desconto, BigDecimal valorLiquido) throws Exception {
        try (Connection cx = abertura.abrir()) {
            try {
                return baixarTitulo(cx, selecionadas, carrinho, totalDuplicatas, multa, juros,
                        desconto, valorLiquido);
            } catch (Exception e) {
                // The private overload disabled auto-commit, so without this explicit rollback,
                // what happens to uncommitted work on close would be left to the JDBC driver.
                cx.rollback();
                throw e;
            }
        }
    }

    /**
     * Returns null when no row matches, which tells carregarCreditoObs to try the PJ table.
     */
    private ClienteCreditoObsModel carregarCreditoObsPf(Connection cx, int idCliente)
            throws SQLException {
        PreparedStatement ps = cx.prepareStatement(
                "select credito, obs from tbl_clientepf where id_clientepf = ?");
        ps.setInt(1, idCliente);
        ResultSet rs = ps.executeQuery();
        if (!rs.next()) return null;
        return creditoObs(rs);
    }

    private ClienteCreditoObsModel carregarCreditoObsPj(Connection cx, int idCliente)
            throws SQLException {
        PreparedStatement ps = cx.prepareStatement(
                "select credito, obs from tbl_clientepj where id_clientepj = ?");
        ps.setInt(1, idCliente);
        ResultSet rs = ps.executeQuery();
        if (!rs.next()) return null;
        return creditoObs(rs);
    }

    /**
     * Maps the credito and obs columns shared by both customer tables, so the PF and PJ lookups
     * build the same model.
     */
    private ClienteCreditoObsModel creditoObs(ResultSet rs) throws SQLException {
        ClienteCreditoObsModel dados = new ClienteCreditoObsModel();
        dados.setCredito(rs.getBigDecimal("credito"));
        dados.setObservacao(rs.getString("obs"));
        return dados;
    }

    private String baixarTitulo(Connection cx, DuplicatasSeremRenegociadasObjeto selecionadas,
                                Carrinho carrinho, BigDecimal totalDuplicatas,
                                BigDecimal multa, BigDecimal juros, BigDecimal desconto,
                                BigDecimal valorLiquido) throws Exception {
        // Every later statement runs inside this one transaction; only the commit at the end makes
        // the settlement visible.
        cx.setAutoCommit(false);
        // Any positive amount still to receive aborts before any lock or write. Zero or negative
        // amounts continue.
        if (carrinho.getFaltaReceber().compareTo(BigDecimal.ZERO) > 0) {
            throw new SQLException("Ainda falta receber");
        }
        // The employee id is parsed from a string, so a non-numeric value throws
        // NumberFormatException, which the public wrapper rolls back like any other failure.
        IntegridadeRecebimentoDuplicata.bloquearCaixa(cx, Integer.parseInt(FinanceiroContext.idFuncionario));
        IntegridadeRecebimentoDuplicata.bloquearCliente(cx, selecionadas.getIdCliente());
        // Locks and revalidates the selected duplicatas before the receipt reads their data, so
        // the receipt and the updates describe the same locked rows.
        bloquearDuplicatasPendentes(cx, selecionadas);

        Comprovante comprovante = novoComprovante();
        prepararDuplicatasComprovante(cx, selecionadas, comprovante);
        informarTotalComprovante(comprovante, selecionadas, carrinho, totalDuplicatas,
                multa, juros, desconto);

        XStream xStream = new XStream(new StaxDriver());
        String xml = xStream.toXML(comprovante);
        // The receipt is stored and returned without its XML declaration.
        xml = limparCabecalhoXml(xml);

        // The header row must be inserted first because its generated id is the foreign key for
        // every insert and update below.
        int idRecebimento = salvarComprovanteNasDuplicatas(cx, selecionadas, carrinho, xml,
                multa, juros, desconto);
        // Must run before salvarDeducaoPospagoCliente and the payment flows so that a duplicata no
        // longer pending aborts the whole settlement.
        salvarBaixaDuplicata(cx, selecionadas, idRecebimento, xml);
        salvarDeducaoPospagoCliente(cx, selecionadas);
        salvarFluxoDinheiro(cx, carrinho, idRecebimento);
        salvarFluxoPospago(cx, selecionadas, carrinho, totalDuplicatas, multa, juros, desconto,
                valorLiquido, idRecebimento);
        salvarFluxoCartao(cx, selecionadas, carrinho, idRecebimento);
        salvarFluxoBanco(cx, selecionadas, carrinho, idRecebimento);
        salvarCreditoLoja(cx, selecionadas, carrinho, idRecebimento);

        // Reached only when every step succeeded; any exception above skips the commit and reaches
        // the wrapper's rollback.
        cx.commit();
        return xml;
    }

    /**
     * Locks each selected duplicata with FOR UPDATE until commit or rollback, so a concurrent
     * settlement of the same rows waits and then fails the status check. The customer column name
     * comes from colunaCliente and is spliced into the query text, because a column name cannot be
     * a bind parameter.
     */
    private void bloquearDuplicatasPendentes(Connection cx,
            DuplicatasSeremRenegociadasObjeto selecionadas) throws SQLException {
        List<Integer> ids = IntegridadeRecebimentoDuplicata.ids(selecionadas.retornaListaDuplicatas());
        String coluna = IntegridadeRecebimentoDuplicata.colunaCliente(selecionadas.getIdCliente());
        try (PreparedStatement ps = cx.prepareStatement(
                "SELECT status, valor, " + coluna + " AS cliente"
                        + " FROM tbl_duplicata WHERE id_duplicata = ? FOR UPDATE")) {
            for (int id : ids) {
                ps.setInt(1, id);
                try (ResultSet rs = ps.executeQuery()) {
                    // A missing row, or a status other than 1 or 5, means the duplicata was
                    // settled or changed since the search.
                    if (!rs.next() || (rs.getInt("status") != 1 && rs.getInt("status") != 5)) {
                        throw new SQLException("Duplicata " + id
                                + " não está mais pendente. Atualize a pesquisa.");
                    }
                    // Finds the selected entry with the same id; if the id list has an id that
                    // getListaDuplicatas lacks, orElseThrow raises NoSuchElementException and the
                    // transaction rolls back.
                    BigDecimal valorSelecionado = selecionadas.getListaDuplicatas().stream()
                            .filter(d -> d.getDuplicata() == id).findFirst().orElseThrow()
                            .getValor();
                    // compareTo ignores scale, so a stored 25.50 matches a selected 25.5. Any
                    // difference in amount, or a different customer, aborts.
                    if (rs.getInt("cliente") != selecionadas.getIdCliente()
                            || rs.getBigDecimal("valor").compareTo(valorSelecionado) != 0) {
                        throw new SQLException("Os dados da duplicata " + id
                                + " foram alterados. Atualize a pesquisa.");
                    }
                }
            }
        }
    }

    /**
     * For each selected duplicata it copies the current state into tbl_recebimento_duplicata_item
     * under the receipt id, then marks the row status 2, zeroes multa and valorpg, and stores the
     * receipt XML and the settlement id. Both statements filter on status 1 or 5 and must touch
     * exactly one row, otherwise the method throws and the transaction rolls back.
     */
    private void salvarBaixaDuplicata(Connection cx,
            DuplicatasSeremRenegociadasObjeto selecionadas, int idRecebimento, String xml)
            throws SQLException {
        String snapshot = """
                INSERT INTO tbl_recebimento_duplicata_item
                    (id_recpospago, id_duplicata, status_anterior, valor_original,
                     multa_anterior, valorpg_anterior, datahora_anterior, xml_anterior)
                SELECT ?, id_duplicata, status, valor, multa, valorpg, datahora, xml
                  FROM tbl_duplicata WHERE id_duplicata = ? AND status IN (1, 5)
                """;
        try (PreparedStatement anterior = cx.prepareStatement(snapshot);
             PreparedStatement baixa = cx.prepareStatement("""
                UPDATE tbl_duplicata SET multa = 0, valorpg = 0, status = 2,
                    datahora = now(), xml = ?, id_recpospago_quitacao = ?
                WHERE id_duplicata = ? AND status IN (1, 5)
                """)) {
            // The snapshot has to come before the update: once status becomes 2, the snapshot's
            // status filter would match nothing and the check would fail.
            for (DuplicatasRenegociadasObjeto item : selecionadas.getListaDuplicatas()) {
                anterior.setInt(1, idRecebimento);
                anterior.setInt(2, item.getDuplicata());
                if (anterior.executeUpdate() != 1) {
                    throw new SQLException("Não foi possível preservar a duplicata antes da baixa.");
                }
                baixa.setString(1, xml);
                baixa.setInt(2, idRecebimento);
                baixa.setInt(3, item.getDuplicata());
                if (baixa.executeUpdate() != 1) {
                    throw new SQLException("Não foi possível baixar a duplicata.");
                }
            }
        }
    }

    /**
     * Adds one Dup per selected duplicata and builds the note text from each order reference plus
     * the invoice number, if the order join finds one. Example: reference 123 with nota 456 gives
     * "123 - N NF 456  | ", and reference 123 with no nota gives "123 | ".
     */
    private void prepararDuplicatasComprovante(Connection cx,
                                               DuplicatasSeremRenegociadasObjeto selecionadas,
                                               Comprovante comprovante) throws SQLException {
        String observacao = "";
        for (int i = 0; i < selecionadas.getListaDuplicatas().size(); i++) {
            Dup dup = new Dup();

            dup.setNDuplicata("" + selecionadas.getListaDuplicatas().get(i).getDuplicata());
            dup.setValor("" + selecionadas.getListaDuplicatas().get(i).getValor());
            observacao = observacao + selecionadas.getListaDuplicatas().get(i).getRefPed() + " ";
            comprovante.addDup(dup);
            PreparedStatement psNota = cx
                    .prepareStatement("SELECT nota FROM tbl_duplicata INNER JOIN "
                            + "tbl_consultapedido ON tbl_consultapedido."
                            + "pedido = tbl_duplicata.id_pedido  "
                            + "WHERE id_duplicata = ?");

            psNota.setInt(1, selecionadas.getListaDuplicatas().get(i).getDuplicata());

            ResultSet rs = psNota.executeQuery();
            if (rs.next()) {
                observacao = observacao + "- N NF " + rs.getString("nota") + "  ";
            }
            observacao = observacao + "| ";
        }
        comprovante.setObservacao(observacao);
    }

    /**
     * The gross total is cart total plus multa plus juros minus desconto. Example: 100 + 2 + 1 - 5
     * = 98. The amount owed comes from totalDuplicatas. Each amount is written as BigDecimal text
     * through string concatenation, so it keeps its scale.
     */
    private void informarTotalComprovante(Comprovante comprovante,
                                          DuplicatasSeremRenegociadasObjeto selecionadas,
                                          Carrinho carrinho, BigDecimal totalDuplicatas,
                                          BigDecimal multa, BigDecimal juros,
                                          BigDecimal desconto) {
        Total total = new Total();
        comprovante.addTotal(total);

        BigDecimal valorTotalBruto = carrinho.getValorTotal().add(multa).add(juros)
                .subtract(desconto);
        total.setValorTotal("" + valorTotalBruto);
        total.setDevido("" + totalDuplicatas);
        total.setDesconto("" + desconto);
        total.setMulta("" + multa);
        total.setJuros("" + juros);
        total.setDinheiro("" + carrinho.getDinheiro());
        total.setCartao("" + carrinho.getCartao());
        total.setPospago("" + carrinho.getPospago());
        total.setCreditoLoja("" + carrinho.getCreditoLoja());
        total.setTroco("" + carrinho.getTroco());
        total.setListBanco(carrinho.getListBanco());

        Dest dest = new Dest();
        comprovante.addDest(dest);

        dest.setCpf(selecionadas.getCfp());
        dest.setNome(selecionadas.getNome());
    }

    /**
     * Reduces the customer's credito by the amount from somatoriaValorDuplicata. The table is
     * chosen by id range: PF ids update tbl_clientepf and PJ ids update tbl_clientepj.
     */
    private void salvarDeducaoPospagoCliente(Connection cx, DuplicatasSeremRenegociadasObjeto selecionadas)
            throws SQLException {
        String sqlDeducao = "";
        if (isClientePf(selecionadas.getIdCliente())) {
            sqlDeducao = "update tbl_clientepf set credito = credito - ? where id_clientepf = ?";
        } else if (isClientePj(selecionadas.getIdCliente())) {
            sqlDeducao = "update tbl_clientepj set credito = credito - ? where id_clientepj = ? ";
        }
        PreparedStatement ps = cx
                .prepareStatement(sqlDeducao);
        ps.setBigDecimal(1, selecionadas.somatoriaValorDuplicata());
        ps.setInt(2, selecionadas.getIdCliente());
        ps.execute();
    }

    /**
     * Writes one tbl_fluxocx row with the fixed codes 1, 8 and 39, and only when the net cash paid
     * is positive.
     */
    private void salvarFluxoDinheiro(Connection cx, Carrinho carrinho, int idRecebimento) throws SQLException {
        if (carrinho.dinheiroPGLiquido().compareTo(BigDecimal.ZERO) > 0) {
            PreparedStatement ps = cx
                    .prepareStatement("insert into tbl_fluxocx (id_opcaopg,valor,id_funcionario,status,id_lanfluxocaixa,id_recpospago) values (1,?,?,8,39,?)");
            ps.setBigDecimal(1, carrinho.dinheiroPGLiquido());
            ps.setInt(2, Integer.valueOf(FinanceiroContext.idFuncionario));
            ps.setInt(3, idRecebimento);
            ps.execute();
        }
    }

    /**
     * Writes two batches per card entry: cash-flow rows in tbl_fluxocx and card-flow rows in
     * tbl_fluxocartao. Index i reads both getListCartao and getListCartaoXML, so the two lists
     * must stay aligned, and the XML list must be at least as long as the card list that bounds
     * both loops.
     */
    private void salvarFluxoCartao(Connection cx, DuplicatasSeremRenegociadasObjeto selecionadas,
                                   Carrinho carrinho, int idRecebimento) throws SQLException {
        if (carrinho.getCartao().compareTo(BigDecimal.ZERO) <= 0) {
            return;
        }

        PreparedStatement ps;
        ps = cx.prepareStatement(
                "insert into tbl_fluxocx (status, id_opcaopg,valor,id_funcionario,texto,id_cartaocredito,vencimento,id_recpospago) "
                        + "values (8, 2, ? ,?,?,?,?,?)");
        // Each card row uses the card's sale date as vencimento and parses the card group id from
        // text.
        for (int i = 0; i < carrinho.getListCartao().size(); i++) {
            ps.setBigDecimal(1, carrinho.getListCartaoXML().get(i).getValorCartao());
            ps.setInt(2, Integer.valueOf(FinanceiroContext.idFuncionario));
            ps.setString(3, carrinho.getListCartao().get(i).getObs());
            ps.setInt(4,
                    Integer.valueOf(carrinho.getListCartaoXML().get(i).getIdGrupocartao()));
            ps.setDate(5,
                    new java.sql.Date(carrinho.getListCartaoXML().get(i).getDataVendCartao().getTime()));
            ps.setInt(6, idRecebimento);
            ps.addBatch();
        }
        ps.executeBatch();
        // The card-flow row stores the whole selected-duplicata list text in id_duplicata and
        // takes its lancamento time from the database's now().
        ps = cx.prepareStatement(
                "insert into tbl_fluxocartao (valor,id_grupocartao,taxa,valorliquido,forma,lancamento,vencimento, id_duplicata,"
                        + "id_recpospago) values (?,?,?,?,?,now(),?,?,?)");

        for (int i = 0; i < carrinho.getListCartao().size(); i++) {
            ps.setBigDecimal(1, carrinho.getListCartaoXML().get(i).getValorCartao());
            ps.setInt(2,
                    Integer.valueOf(carrinho.getListCartaoXML().get(i).getIdGrupocartao()));
            ps.setBigDecimal(3, carrinho.getListCartao().get(i).getTaxa());
            ps.setBigDecimal(4, carrinho.getListCartao().get(i).getValorLiquido());
            ps.setString(5, carrinho.getListCartao().get(i).getFormaPagamento());
            ps.setDate(6,
                    new java.sql.Date(carrinho.getListCartaoXML().get(i).getDataVendCartao().getTime()));
            ps.setString(7, selecionadas.retornaListaDuplicatas());
            ps.setInt(8, idRecebimento);
            ps.addBatch();
        }
        ps.executeBatch();

    }

    /**
     * Runs only when part of the payment is pospago. It credits that amount back to the customer,
     * then creates one new duplicata with status 5 per ListDup entry, each linked to this
     * settlement through id_recpospago_origem. Last it inserts a second tbl_recpospago row that
     * points back to the settlement.
     */
    private void salvarFluxoPospago(Connection cx, DuplicatasSeremRenegociadasObjeto selecionadas,
                                    Carrinho carrinho, BigDecimal totalDuplicatas,
                                    BigDecimal multa, BigDecimal juros, BigDecimal desconto,
                                    BigDecimal valorLiquido, int idRecebimento) throws Exception {
        if (carrinho.getPospago().compareTo(BigDecimal.ZERO) <= 0) {
            return;
        }

        creditarPospagoCliente(cx, selecionadas, carrinho.getPospago());

        String xml = "";
        Comprovante comprovante = novoComprovanteSemPrefixoCaixa();
        // The surcharge is multa plus juros, shown only when nonzero and rounded HALF_UP to two
        // places. Example: 1.005 becomes 1.01.
        BigDecimal acres = multa.add(juros);
        if (acres.compareTo(BigDecimal.ZERO) != 0) {
            comprovante.setAcres("" + acres.setScale(2, RoundingMode.HALF_UP));
        }
        if (desconto.compareTo(BigDecimal.ZERO) != 0) {
            comprovante.setDesc("" + desconto.setScale(2, RoundingMode.HALF_UP));
        }
        comprovante.setValorTotal("" + totalDuplicatas.setScale(2, RoundingMode.HALF_UP));
        comprovante.setValorLiquido("" + valorLiquido);

        Dest dest = new Dest();
        comprovante.addDest(dest);

        dest.setCpf(selecionadas.getCfp());
        dest.setNome(selecionadas.getNome());
        PreparedStatement ps;
        Extenso extenso = new Extenso();
        // The same receipt collects Dups across iterations, so the XML saved on the i-th new
        // duplicata holds entries 0 through i. Example: with three parcels, the first stores one
        // Dup and the third stores all three.
        for (int i = 0; i < carrinho.getListDup().size(); i++) {

            // The SQL's placeholder order is customer id, due date, value, obs, parcel and origin
            // id, matching the setters below.
            String sqlDuplicata = sqlCriarDuplicata(selecionadas.getIdCliente());
            ps = cx.prepareStatement(sqlDuplicata, Statement.RETURN_GENERATED_KEYS);

            ps.setInt(1, selecionadas.getIdCliente());

            java.util.Date data = carrinho.getListDup().get(i).getVencimento();
            ps.setDate(2, new java.sql.Date(data.getTime()));

            ps.setBigDecimal(3, carrinho.getListDup().get(i).getValor());
            ps.setString(4, "RENEGOCIACAO DUPLICATA N." + selecionadas.retornaListaDuplicatas());

            ps.setString(5, carrinho.getListDup().get(i).getParcela());
            ps.setInt(6, idRecebimento);

            ps.executeUpdate();
            int idDuplicata;
            // The generated key becomes both the receipt's duplicata number and the target of the
            // XML update, so a missing key aborts.
            try (ResultSet rs = ps.getGeneratedKeys()) {
                if (!rs.next()) {
                    throw new SQLException("Não foi possível identificar a duplicata renegociada.");
                }
                idDuplicata = rs.getInt(1);
            }

            Dup dup = new Dup();
            comprovante.addDup(dup);
            // Overwritten each iteration, so the receipt always names the most recently created
            // duplicata.
            comprovante.setNumeroDuplicataRec("" + idDuplicata);

            dup.setValorExtenso(extenso.interpret("" + carrinho.getListDup().get(i).getValor()));
            dup.setNDuplicata("" + idDuplicata);
            dup.setValor("" + carrinho.getListDup().get(i).getValor());

            dup.setDataVencimento(Datas.dataView(carrinho.getListDup().get(i).getVencimento()));
            dup.setObs("Ref. Pedido N.\n" + carrinho.getListDup().get(i).getObs());
            dup.setParcela(carrinho.getListDup().get(i).getParcela());
            XStream xStream = new XStream(new StaxDriver());
            xml = limparCabecalhoXml(xStream.toXML(comprovante));
            ps = cx.prepareStatement("update tbl_duplicata set xml = ? where id_duplicata = ?");
            ps.setString(1, xml);
            ps.setInt(2, idDuplicata);
            ps.execute();

        }
        // Values are concatenated into the SQL text as BigDecimal strings. valorbruto, valor and
        // pospago all take the pospago amount, the cash, card and cheque columns are zero, and
        // status is 2.
        ps = cx.prepareStatement(
                "insert into tbl_recpospago (id_cliente,  xmlpg, valorbruto, desconto, acrescimo, valor, dinheiro, cartao, cheque, pospago, "
                        + "id_funcionario, duplicata, pedido, status,id_recpospago_origem) values ("
                        + selecionadas.getIdCliente() + ",'',"
                        + carrinho.getPospago() + "," + desconto + "," + (juros.add(multa)) + ","
                        + carrinho.getPospago() + ",0,0,0," + carrinho.getPospago() + ","
                        + FinanceiroContext.idFuncionario + ",'"
                        + selecionadas.retornaListaDuplicatas() + "','',2," + idRecebimento + ")");
        ps.execute();

    }

    /**
     * For each bank entry it inserts a tbl_fluxocx row, reads its generated key and then inserts a
     * tbl_cheque row pointing to that key, so each cheque row references its own cash-flow row. It
     * is skipped when the bank total is not positive.
     */
    private void salvarFluxoBanco(Connection cx, DuplicatasSeremRenegociadasObjeto selecionadas,
                                  Carrinho carrinho, int idRecebimento) throws SQLException {
        if (carrinho.getBanco().compareTo(BigDecimal.ZERO) <= 0) {
            return;
        }

        for (ListBanco banco : carrinho.getListBanco()) {
            PreparedStatement ps = cx.prepareStatement(
                    "insert into tbl_fluxocx (status, id_opcaopg,valor,id_funcionario,vencimento,id_recpospago) values (8,9,?,?,?,?)",
                    Statement.RETURN_GENERATED_KEYS);
            ps.setBigDecimal(1, banco.getValor());
            ps.setInt(2, Integer.valueOf(FinanceiroContext.idFuncionario));
            ps.setDate(3, new java.sql.Date(banco.getData().getTime()));
            ps.setInt(4, idRecebimento);
            ps.executeUpdate();
            int idFluxo;
            try (ResultSet chave = ps.getGeneratedKeys()) {
                if (!chave.next()) {
                    throw new SQLException("Não foi possível identificar o movimento bancário.");
                }
                idFluxo = chave.getInt(1);
            }
            ps = cx
                    .prepareStatement("insert into tbl_cheque (banco,valor,donocheque,data, id_duplicata"
                            + ",id_fluxocx,id_recpospago) values (?,?,?,?,?,?,?)");
            ps.setString(1, banco.getBanco());
            ps.setBigDecimal(2, banco.getValor());
            ps.setString(3, banco.getObs());
            ps.setDate(4, new java.sql.Date(banco.getData().getTime()));
            ps.setString(5, selecionadas.retornaListaDuplicatas());
            ps.setInt(6, idFluxo);
            ps.setInt(7, idRecebimento);
            ps.execute();
        }
    }

    /**
     * Inserts the settlement header and returns its generated id. The cheque column receives the
     * cart's bank total, credito_loja receives the store credit used, and the duplicata column
     * receives the selected-id list text. A missing key throws and the transaction rolls back.
     */
    private int salvarComprovanteNasDuplicatas(Connection cx,
                                               DuplicatasSeremRenegociadasObjeto selecionadas,
                                               Carrinho carrinho, String xml,
                                               BigDecimal multa, BigDecimal juros,
                                               BigDecimal desconto) throws SQLException {
        PreparedStatement ps = cx.prepareStatement(
                "insert into tbl_recpospago (id_cliente, xmlpg, valorbruto, desconto, acrescimo, valor, "
                        + "dinheiro, cartao, cheque, pospago, credito_loja, id_funcionario, duplicata, pedido) "
                        + "values (?,?,?,?,?,?,?,?,?,?,?,?,?,'')",
                Statement.RETURN_GENERATED_KEYS);

        ps.setInt(1, selecionadas.getIdCliente());
        ps.setString(2, xml);
        ps.setBigDecimal(3, carrinho.getValorTotal());
        ps.setBigDecimal(4, desconto);
        ps.setBigDecimal(5, juros.add(multa));
        ps.setBigDecimal(6, carrinho.getValorLiquido());
        ps.setBigDecimal(7, carrinho.dinheiroPGLiquido());
        ps.setBigDecimal(8, carrinho.getCartao());
        ps.setBigDecimal(9, carrinho.getBanco());
        ps.setBigDecimal(10, carrinho.getPospago());
        ps.setBigDecimal(11, carrinho.getCreditoLoja());
        ps.setInt(12, Integer.valueOf(FinanceiroContext.idFuncionario));
        ps.setString(13, selecionadas.retornaListaDuplicatas());
        ps.executeUpdate();
        try (ResultSet rs = ps.getGeneratedKeys()) {
            if (!rs.next()) {
                throw new SQLException("Não foi possível identificar o recebimento da duplicata.");
            }
            return rs.getInt(1);
        }
    }

    /**
     * Passes the customer id only in the PF or PJ slot that matches its range and null in the
     * other. Example: 2000005 gives pf null and pj 2000005. The shared connection keeps the
     * store-credit debit inside this transaction.
     */
    private void salvarCreditoLoja(Connection cx, DuplicatasSeremRenegociadasObjeto selecionadas,
                                   Carrinho carrinho, int idRecebimento) throws SQLException {
        BigDecimal valor = carrinho.getCreditoLoja();
        if (valor.compareTo(BigDecimal.ZERO) <= 0) return;
        Integer idClientePf = isClientePf(selecionadas.getIdCliente())
                ? Integer.valueOf(selecionadas.getIdCliente()) : null;
        Integer idClientePj = isClientePj(selecionadas.getIdCliente())
                ? Integer.valueOf(selecionadas.getIdCliente()) : null;
        new CreditoLojaDAO().debitarUtilizacaoRecebimento(cx, idClientePf, idClientePj, valor,
                idRecebimento, Integer.parseInt(FinanceiroContext.idFuncionario));
    }

    /**
     * Mirrors salvarDeducaoPospagoCliente with addition, choosing the PF or PJ table by the same
     * id ranges.
     */
    private void creditarPospagoCliente(Connection cx, DuplicatasSeremRenegociadasObjeto selecionadas,
                                        BigDecimal valor) throws SQLException {
        String sql = "";
        if (isClientePf(selecionadas.getIdCliente())) {
            sql = "update tbl_clientepf set credito = credito+ ? where id_clientepf = ?";
        } else if (isClientePj(selecionadas.getIdCliente())) {
            sql = "update tbl_clientepj set credito = credito+ ? where id_clientepj = ?";
        }

        PreparedStatement ps = cx.prepareStatement(sql);
        ps.setBigDecimal(1, valor);
        ps.setInt(2, selecionadas.getIdCliente());
        ps.execute();
    }

    /**
     * PF-range ids fill id_clientepf. Every other id falls through to id_clientepj. New rows start
     * with status 5 and multa 0.00.
     */
    private String sqlCriarDuplicata(int idCliente) {
        if (isClientePf(idCliente)) {
            return "insert into tbl_duplicata (id_clientepf,status,vencimento,valor,obs,multa,parcela,id_recpospago_origem)"
                    + "values (? , 5 , ? , ? , ? ,0.00 , ?, ? )";
        }
        return "insert into tbl_duplicata (id_clientepj,status,vencimento,valor,obs,multa,parcela,id_recpospago_origem)"
                + "values (? , 5 , ? , ? , ? , 0.00 , ?, ? )";
    }

    /**
     * The machine number is zero-padded to three digits and prefixed, so machine 7 becomes "CAIXA
     * 007". The date comes from Datas.dataView.
     */
    private Comprovante novoComprovante() {
        Comprovante comprovante = new Comprovante();
        DecimalFormat formato = new DecimalFormat("000");
        String nCaixa = formato.format(ArquivoConfiguracao.getMaquina());
        comprovante.setFuncionario(FinanceiroContext.nomeFuncionario);
        comprovante.setCaixa("CAIXA " + nCaixa);
        comprovante.setDatahora(Datas.dataView(new java.util.Date()));
        return comprovante;
    }

    /**
     * Differs from novoComprovante in two ways: the register number has no prefix (machine 7 gives
     * "007"), and the date comes from Datas.dataHoraView.
     */
    private Comprovante novoComprovanteSemPrefixoCaixa() {
        Comprovante comprovante = new Comprovante();
        comprovante.setDatahora(Datas.dataHoraView(new java.util.Date()));
        DecimalFormat formato = new DecimalFormat("000");
        String nCaixa = formato.format(ArquivoConfiguracao.getMaquina());
        comprovante.setCaixa(nCaixa);
        comprovante.setFuncionario(FinanceiroContext.nomeFuncionario);
        return comprovante;
    }

    /**
     * PF ids lie in [1000000, 2000000). Example: 1999999 is PF, while 2000000 is not.
     */
    private boolean isClientePf(int idCliente) {
        return idCliente >= 1000000 && idCliente < 2000000;
    }

    /**
     * PJ ids lie in [2000000, 3000000). An id of 3000000 or more is neither PF nor PJ.
     */
    private boolean isClientePj(int idCliente) {
        return idCliente >= 2000000 && idCliente < 3000000;
    }

    /**
     * Removes only this exact single-quoted declaration text; a declaration in any other form is
     * left in place.
     */
    private String limparCabecalhoXml(String xml) {
        return xml.replace("<?xml version='1.0' encoding='UTF-8'?>", "");
    }
}
