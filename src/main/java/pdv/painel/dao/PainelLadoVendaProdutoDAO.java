/*
 * Writes a point-of-sale cart into the order, stock, cash-flow, card, cheque and duplicate tables,
 * running every statement on the single connection held in cx so that the methods share one
 * transaction. A cart usually becomes an order row first: status 1 is a quote, written by
 * inserirPedidoComoOrcamento or atualizarPedidoComoOrcamento, and status 2 is an open order,
 * written by gerarPedido, fazerUpdatePedido or rebrirPedido. Stock rows are then written: funcao 3
 * for quote items, or funcao 2 exits split by FEFO lot in saidaEstoque. faturarPedido moves an
 * order from 2 to 3 with its payments, and estornarProduto reverses exits with funcao 1 entries.
 * LORLANEX draft references produced while items are written are queued and copied onto the cart
 * products only after a commit. Status conditions in the WHERE clauses, together with the row lock
 * in pedidoJaFaturado, make a stale screen fail instead of overwriting another till's work.
 */
package pdv.painel.dao;

import cadastro.creditoloja.dao.CreditoLojaDAO;
import cadastro.os.PagarOs.dao.PagarOsDAO;

import conexao.ConexaoBD;

import core.carrinho.model.Carrinho;
import core.carrinho.model.ListBanco;
import core.carrinho.model.ListCartao;
import core.carrinho.model.ListCartaoXML;
import core.carrinho.model.ListDup;
import core.carrinho.model.ListProd;
import core.estoque.ReposicaoLoteEstorno;
import core.model.SessaoAplicacao;
import core.model.StatusPedido;
import core.lorlanex.PoliticaCancelamentoLorlanex;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lorlanex.venda.LoteVendaLorlanexRepository;
import lorlanex.venda.RascunhoVendaLorlanex;
import lorlanex.venda.VendaLorlanexRepository;

/**
 * Persists orders, quotes and their stock movements, including LORLANEX references. With the
 * no-argument constructor this class owns its connection and ends it in Commit or Rollback.
 */
public class PainelLadoVendaProdutoDAO {

    /**
     * The one connection behind every statement here. Commit and Rollback close it whichever
     * constructor supplied it, so an instance cannot be reused after either call.
     */
    private final Connection cx;
    /**
     * Queue shared by all calls on this instance. materializarLorlanex adds to it,
     * confirmarMaterializacoesLorlanex empties it after a commit, and Rollback discards it.
     * Entries from every write accumulate until the next commit or rollback.
     */
    private final List<MaterializacaoLorlanexPendente> materializacoesLorlanexPendentes = new ArrayList<>();

    public PainelLadoVendaProdutoDAO() throws SQLException {
        // ConexaoBD is built only to take its conexao_2. A null or already closed connection is
        // rejected here, so no method can fail halfway for that reason.
        ConexaoBD db = new ConexaoBD();
        cx = db.conexao_2;
        if (cx == null || cx.isClosed()) {
            throw new SQLException("Falha ao obter conexão com o banco.");
        }
        // With autocommit off, each statement becomes part of one transaction that only Commit
        // makes permanent and Rollback discards.
        cx.setAutoCommit(false);
    }

    /**
     * Autocommit is left as the caller set it. The caller commits and must then call
     * confirmarCommitExterno so pending LORLANEX drafts reach the products.
     */
    public PainelLadoVendaProdutoDAO(Connection connection) throws SQLException {
        // A null connection fails fast with a NullPointerException carrying this message, while a
        // closed one is reported as an SQLException.
        this.cx = Objects.requireNonNull(connection, "Conexao do pedido nao informada.");
        if (cx.isClosed()) {
            throw new SQLException("Conexao do pedido esta fechada.");
        }
    }

    /**
     * The order matters. Orphan drafts are deleted inside the transaction, before commit. Draft
     * references are applied to the products only after the commit returns, so a failed commit
     * never leaves a cart pointing at a persisted LORLANEX record.
     */
    public void Commit() throws SQLException {
        VendaLorlanexRepository.excluirRascunhosOrfaos(cx);
        cx.commit();
        confirmarMaterializacoesLorlanex();
        // If commit throws, neither the confirmation nor this close runs. The caller is then left
        // to call Rollback, which clears the queue and closes the connection.
        cx.close();
    }

    /**
     * Confirma rascunhos LORLANEX quando o commit foi feito por outro servico.
     */
    public void confirmarCommitExterno() {
        // Neither commits nor closes cx. Calling it before the external commit has succeeded would
        // point cart products at records that could still be rolled back.
        confirmarMaterializacoesLorlanex();
    }

    /**
     * Asks the repository for the reference to store for this product under the given situation.
     * The pair is queued only when the original reference is a draft according to
     * RascunhoVendaLorlanex.ehRascunho. The product is not changed here, so the cart keeps its
     * draft reference until a commit confirms the persisted one.
     */
    private String materializarLorlanex(ListProd produto,
            VendaLorlanexRepository.SituacaoRegistro situacao) throws SQLException {
        String referenciaOriginal = produto.getIdLORLANEX();
        String referenciaPersistida = VendaLorlanexRepository.materializarSeNecessario(
                cx, referenciaOriginal, situacao);
        if (RascunhoVendaLorlanex.ehRascunho(referenciaOriginal)) {
            materializacoesLorlanexPendentes.add(new MaterializacaoLorlanexPendente(
                    produto, referenciaOriginal, referenciaPersistida));
        }
        return referenciaPersistida;
    }

    /**
     * Writes each persisted reference onto its product and reports the original draft as
     * committed, then empties the queue so a second call does nothing.
     */
    private void confirmarMaterializacoesLorlanex() {
        for (MaterializacaoLorlanexPendente pendente : materializacoesLorlanexPendentes) {
            pendente.produto().setIdLORLANEX(pendente.referenciaPersistida());
            VendaLorlanexRepository.confirmarCommit(pendente.referenciaOriginal());
        }
        materializacoesLorlanexPendentes.clear();
    }

    /**
     * One queued entry: the cart product, the draft reference it held and the reference written to
     * the database in its place.
     */
    private record MaterializacaoLorlanexPendente(
            ListProd produto, String referenciaOriginal, String referenciaPersistida) {

    }

    // ----------------- Helpers paramétricos -----------------
    private static int idCliente(Carrinho carrinho) {
        // Returns 0 when there is no customer or the id is null, because setInt cannot bind a null
        // value.
        Integer id = carrinho.getCliente() == null ? null : carrinho.getCliente().getIdCliente();
        return id == null ? 0 : id;
    }

    /**
     * This helper and the next three return null when the cart lacks the customer, seller or
     * vehicle; setIntegerOrNull then binds that null as SQL NULL.
     */
    private static Integer idClientePJ(Carrinho carrinho) {
        return carrinho.getCliente() == null ? null : carrinho.getCliente().getIdClientePJ();
    }

    private static Integer idClientePF(Carrinho carrinho) {
        return carrinho.getCliente() == null ? null : carrinho.getCliente().getIdClientePF();
    }

    private static Integer idVendedor(Carrinho carrinho) {
        return carrinho.getVendedor() == null ? null : carrinho.getVendedor().getIdVendedor();
    }

    private static Integer idVeiculo(Carrinho carrinho) {
        return carrinho.getVeiculo() == null ? null : carrinho.getVeiculo().getIdVeiculo();
    }

    /**
     * Unlike the id helpers, this returns an empty string rather than null when there is no
     * vehicle, so km is written as an empty text.
     */
    private static String kmVeiculo(Carrinho carrinho) {
        return carrinho.getVeiculo() == null ? "" : carrinho.getVeiculo().getKM();
    }

    /**
     * setObject with Types.INTEGER binds a null Integer as SQL NULL, which setInt cannot do.
     */
    private static void setIntegerOrNull(PreparedStatement ps, int index, Integer value) throws SQLException {
        ps.setObject(index, value, Types.INTEGER);
    }

    /**
     * True only when the order status is 3 and the LORLANEX situation, trimmed and compared
     * without case, is REGISTRADO. For example (3, " registrado ") gives true, while (2,
     * "REGISTRADO") and (3, null) give false.
     */
    static boolean deveRegistrarEstornoLorlanex(int statusPedido, String situacaoLorlanex) {
        return statusPedido == 3
                && "REGISTRADO".equalsIgnoreCase(situacaoLorlanex == null ? "" : situacaoLorlanex.trim());
    }

    /**
     * An item counts as referenced when id_lorlanex_ref is set, or when the legacy id_snpgc text
     * is all digits after trimming. For example " 123 " qualifies, while "12a" and null do not.
     */
    private static boolean possuiReferenciaLorlanex(Integer idLorlanexRef, String idLorlanexLegado) {
        return idLorlanexRef != null
                || (idLorlanexLegado != null && idLorlanexLegado.trim().matches("\\d+"));
    }

    /**
     * Clears both reference columns on the original exit row and tags it CANCELAMENTO_RASCUNHO.
     * estornarProduto uses it for referenced items whose cancellation is not a regulatory
     * reversal.
     */
    private static void marcarCancelamentoRascunho(Connection cx, int idEstoque) throws SQLException {
        final String sql
                = "UPDATE tbl_estoque SET id_lorlanex_ref = NULL, id_snpgc = NULL, "
                + "evento_lorlanex = 'CANCELAMENTO_RASCUNHO' WHERE id_estoque = ?";
        try (PreparedStatement ps = cx.prepareStatement(sql)) { ps.setInt(1, idEstoque); ps.executeUpdate(); }
    }

    /**
     * Removes the prefixes that the screen places in front of the observation, so that only the
     * typed text is stored. The table line is removed first and the vehicle text second, so the
     * vehicle prefix is matched only after the table line has gone. A null cart or null
     * observation gives an empty string.
     */
    private static String observacaoInformada(Carrinho carrinho) {
        if (carrinho == null) { return ""; }
        String observacao = carrinho.getObservacao();
        if (observacao == null) { observacao = ""; }
        if (carrinho.getIdMesa() != null) {
            // For example, idMesa 7 and the observation "COMANDA: 7\nsem cebola" leave "sem
            // cebola".
            String prefixoComanda = "COMANDA: " + carrinho.getIdMesa() + "\n";
            if (observacao.startsWith(prefixoComanda)) {
                observacao = observacao.substring(prefixoComanda.length());
            }
        }
        if (carrinho.getVeiculo() != null) {
            String prefixoVeiculo = carrinho.getVeiculo().InformacaoVeiculo();
            // A blank vehicle text is skipped, because every string starts with an empty prefix.
            if (!prefixoVeiculo.isBlank() && observacao.startsWith(prefixoVeiculo)) {
                observacao = observacao.substring(prefixoVeiculo.length());
            }
        }
        return observacao;
    }

    // ----------------- TELA CARRINHO -----------------
    /**
     * Insere um novo pedido com status 2 e guarda o id gerado no carrinho.
     */
    public void gerarPedido(Carrinho carrinho) throws SQLException {
        // Status is the literal 2 in the SQL, so only 12 placeholders are bound, and no xml column
        // is written at creation.
        final String sql
                = "INSERT INTO tbl_pedido (\n"
                + "    idcliente, valorliq, id_clientepj, id_clientepf,\n"
                + "    acrescimor, descontor, status, id_funcionario,\n"
                + "    id_vendedor, mesa, id_veiculo, km, obs\n"
                + ")\n"
                + "VALUES (?, ?, ?, ?, ?, ?, 2, ?, ?, ?, ?, ?, ?)\n";

        try (PreparedStatement ps = cx.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            // 1 idcliente (NOT NULL: defaultar 0 quando não houver)
            ps.setInt(1, idCliente(carrinho));

            // 2 valorliq
            ps.setBigDecimal(2, carrinho.getValorLiquido());

            // 3 id_clientepj
            setIntegerOrNull(ps, 3, idClientePJ(carrinho));

            // 4 id_clientepf
            setIntegerOrNull(ps, 4, idClientePF(carrinho));

            // 5 acrescimor
            ps.setBigDecimal(5, carrinho.getAcrescimo());

            // 6 descontor
            ps.setBigDecimal(6, carrinho.getDesconto());

            // 7 id_funcionario (usuário da sessão)
            ps.setInt(7, SessaoAplicacao.idFunc);

            // 8 id_vendedor (pode ser null)
            setIntegerOrNull(ps, 8, idVendedor(carrinho));

            // 9 mesa (pode ser null)
            setIntegerOrNull(ps, 9, carrinho.getIdMesa());

            // 10 id_veiculo (pode ser null)
            setIntegerOrNull(ps, 10, idVeiculo(carrinho));

            // 11 km
            ps.setString(11, kmVeiculo(carrinho));

            // 12 obs
            ps.setString(12, observacaoInformada(carrinho));

            // The insert runs in the open transaction and becomes visible to others only after a
            // commit.
            ps.executeUpdate();

            // Preenche o id do pedido gerado no carrinho
            ResultSet rs = ps.getGeneratedKeys();
            // If the driver returns no key, idPedido keeps its previous value and no error is
            // raised, unlike inserirPedidoComoOrcamento, which throws.
            if (rs.next()) {
                carrinho.setIdPedido(rs.getInt(1));
            }
        }
    }

    /**
     * The WHERE status = 1 condition makes the update a compare-and-set. If another till has
     * already converted or cancelled the quote, no row matches and the exception stops the method
     * before any quote items are deleted. Only funcao 3 quote items are removed; exit rows are not
     * written here.
     */
    public void fazerUpdatePedido(Carrinho carrinho) throws SQLException {
        // IMPORTANTE: Atualiza XML na mudança de Orçamento (status 1) para Pedido (status 2)
        final String UPDATE
                = "UPDATE tbl_pedido SET\n"
                + "    idcliente = ?,\n"
                + "    valorliq = ?,\n"
                + "    id_clientepj = ?,\n"
                + "    id_clientepf = ?,\n"
                + "    acrescimor = ?,\n"
                + "    descontor = ?,\n"
                + "    status = 2,\n"
                + "    id_funcionario = ?,\n"
                + "    id_vendedor = ?,\n"
                + "    mesa = ?,\n"
                + "    id_veiculo = ?,\n"
                + "    km = ?,\n"
                + "    xml = ?,\n"
                + "    obs = ?\n"
                + "WHERE id_pedido = ? AND status = 1\n";

        // IMPORTANTE: Só apaga estoque da função 3 (filtro acrescentado no uso)
        final String DELETE_ESTOQUE = "DELETE FROM tbl_estoque WHERE id_pedido = ?";

        try (PreparedStatement ps = cx.prepareStatement(UPDATE)) {
            int i = 1;
            // idcliente (NOT NULL: defaultar 0 quando não houver)
            ps.setInt(i++, idCliente(carrinho));
            // valorliq
            ps.setBigDecimal(i++, carrinho.getValorLiquido());
            // id_clientepj
            setIntegerOrNull(ps, i++, idClientePJ(carrinho));
            // id_clientepf
            setIntegerOrNull(ps, i++, idClientePF(carrinho));
            // acrescimor
            ps.setBigDecimal(i++, carrinho.getAcrescimo());
            // descontor
            ps.setBigDecimal(i++, carrinho.getDesconto());
            // id_funcionario
            ps.setInt(i++, SessaoAplicacao.idFunc);
            // id_vendedor (pode ser null)
            setIntegerOrNull(ps, i++, idVendedor(carrinho));
            // mesa (pode ser null)
            setIntegerOrNull(ps, i++, carrinho.getIdMesa());
            // id_veiculo (pode ser null)
            setIntegerOrNull(ps, i++, idVeiculo(carrinho));
            // km
            ps.setString(i++, kmVeiculo(carrinho));
            // xml
            ps.setString(i++, carrinho.getXMLCupom());
            // obs
            ps.setString(i++, observacaoInformada(carrinho));
            // WHERE id_pedido
            ps.setInt(i++, carrinho.getIdPedido());

            // 0 rows means the id does not exist or its status is no longer 1; more than one row
            // cannot occur for a single id_pedido.
            int linhas = ps.executeUpdate();
            if (linhas != 1) {
                throw new SQLException("O orcamento mudou durante a conversao para pedido.");
            }
        }

        // Limpa itens da função 3 do pedido
        try (PreparedStatement ps = cx.prepareStatement(DELETE_ESTOQUE + " AND funcao = 3")) {
            ps.setInt(1, carrinho.getIdPedido());
            ps.executeUpdate();
        }
    }

    /**
     * Returns false only when the locked row has the expected status. Every other outcome throws,
     * so callers rely on the exception rather than on a true result. Because of the INNER JOIN, an
     * order whose id_funcionario matches no employee is reported as nonexistent.
     */
    public boolean pedidoJaFaturado(int idPedido, int statusEsperado) throws Exception {
        // Trava a linha do pedido pelo tempo da transação para evitar edição concorrente.
        final String SELECT
                = "SELECT f.nome, p.status, TO_CHAR(p.datahora, 'DD/MM/YYYY HH24:MI') AS datahora\n"
                + "FROM tbl_pedido p\n"
                + "INNER JOIN tbl_funcionario f ON f.id_funcionario = p.id_funcionario\n"
                + "WHERE p.id_pedido = ?\n"
                + "FOR UPDATE OF p\n";

        try (PreparedStatement ps = cx.prepareStatement(SELECT)) {
            ps.setInt(1, idPedido);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    throw new Exception("Pedido inexistente: " + idPedido);
                }

                int codigoStatus = rs.getInt("status");
                // For example, expected 2 and found 2 returns false, while expected 2 and found 1
                // throws the "changed on another till" message.
                if (codigoStatus == statusEsperado) {
                    return false; // OK para editar
                }

                // Open statuses 1 and 2 get a short message without employee or time, because a
                // mismatch between them means the order switched type elsewhere.
                if (codigoStatus == 1 || codigoStatus == 2) {
                    throw new Exception("O pedido mudou em outro caixa. Status atual: "
                            + codigoStatus + ", esperado: " + statusEsperado + ". Reabra a tela.");
                }

                // Only codes other than 1 and 2 reach here. The switch turns four invoiced or
                // cancelled states into messages with the employee name and formatted time, and
                // any other state into a generic message.
                StatusPedido status = StatusPedido.fromCodigo(codigoStatus);
                String nome = rs.getString("nome");
                String datahora = rs.getString("datahora");

                switch (status) {
                    case FATURADO ->
                        throw new Exception("ERRO: O Pedido N." + idPedido + " foi faturado às " + datahora
                                + "\nFuncionário: " + nome + "\nOs dados editados foram perdidos!");
                    case FATURADO_CANCELADO ->
                        throw new Exception("ERRO: O Pedido N." + idPedido + " foi faturado e cancelado às " + datahora
                                + "\nFuncionário: " + nome + "\nOs dados editados foram perdidos!");
                    case ORCAMENTO_CANCELADO ->
                        throw new Exception("ERRO: O Orçamento N." + idPedido + " foi cancelado às " + datahora
                                + "\nFuncionário: " + nome + "\nOs dados editados foram perdidos!");
                    case PEDIDO_CANCELADO ->
                        throw new Exception("ERRO: O Pedido N." + idPedido + " foi cancelado às " + datahora
                                + "\nFuncionário: " + nome + "\nOs dados editados foram perdidos!");
                    default ->
                        throw new Exception("Pedido N." + idPedido + " nao pode mais ser editado. Status: " + codigoStatus);
                }
            }
        }
    }

    /**
     * Validation and locking by PoliticaCancelamentoLorlanex run before any stock is returned. The
     * steps are: read the exits (funcao 2) and lock them, clear references on draft items, insert
     * one funcao 1 entry per exit, then detach every row of the order.
     */
    public PoliticaCancelamentoLorlanex.ResultadoCancelamento estornarProduto(Carrinho carrinho) throws Exception {
        // Valida e bloqueia periodo/registros antes de devolver qualquer item ao estoque.
        PoliticaCancelamentoLorlanex.ResultadoCancelamento resultado
                = PoliticaCancelamentoLorlanex.validarCancelamento(cx, carrinho.getIdPedido());

        // 1) Ler saídas (função 2) do pedido atual com lock “for update” para consistência
        final String SELECT_ITENS
                = "SELECT e.id_estoque, e.id_produto, e.quantidade, e.preco, e.precototal,\n"
                + "       e.id_pedido, e.id_snpgc, e.id_lote, e.id_lorlanex_ref,\n"
                + "       e.evento_lorlanex, e.descontoreal, e.obs,\n"
                + "       p.status AS pedido_status, s.situacao AS situacao_lorlanex\n"
                + "FROM tbl_estoque e\n"
                + "JOIN tbl_pedido p ON p.id_pedido = e.id_pedido\n"
                + "LEFT JOIN tbl_lorlanex s ON s.id_lorlanex = e.id_lorlanex_ref\n"
                + "  OR (e.id_lorlanex_ref IS NULL AND CASE WHEN btrim(e.id_snpgc) ~ '^[0-9]+$'\n"
                + "      THEN btrim(e.id_snpgc)::numeric ELSE NULL END = s.id_lorlanex)\n"
                + "WHERE e.id_pedido = ? AND e.funcao = 2\n"
                + "ORDER BY e.id_produto, e.id_estoque\n"
                + "FOR UPDATE OF e\n";

        // valor comes from the product's average cost at reversal time, not from the original
        // exit. The subquery yields NULL if tbl_controleestoque has no row for the product.
        final String INSERT_ESTORNO
                = "INSERT INTO tbl_estoque\n"
                + "    (id_produto, funcao, quantidade, preco, precototal, id_pedido, valor,\n"
                + "     id_func, id_snpgc, id_lote, id_lorlanex_ref, evento_lorlanex, descontoreal, obs,\n"
                + "     id_estoque_origem_estorno, ajuste_lorlanex_pendente, motivo_ajuste_lorlanex)\n"
                + "VALUES\n"
                + "    (?, 1, ?, ?, ?, ?,\n"
                + "     (SELECT customedio FROM tbl_controleestoque WHERE id_produto = ?),\n"
                + "     ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)\n";

        // This also matches the funcao 1 entries just inserted with the same id_pedido, so the
        // originals and their reversals are detached together, and any obs they had is
        // overwritten.
        final String UPDATE_LIMPA_VINCULO
                = "UPDATE tbl_estoque\n"
                + "SET id_pedido = NULL, obs = ?\n"
                + "WHERE id_pedido = ?\n";

        // 2) Carrega os itens p/ reinsert “às avessas”
        List<ItemEstoque> itens = new ArrayList<>();
        // All items are read into memory before any write, so the result set is closed before the
        // updates and inserts run.
        try (PreparedStatement ps = cx.prepareStatement(SELECT_ITENS)) {
            ps.setInt(1, carrinho.getIdPedido());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    ItemEstoque it = new ItemEstoque();
                    it.idEstoque = rs.getInt("id_estoque");
                    it.idProduto = rs.getInt("id_produto");
                    it.quantidade = rs.getBigDecimal("quantidade");
                    it.preco = rs.getBigDecimal("preco");
                    it.precoTotal = rs.getBigDecimal("precototal");
                    it.idPedido = rs.getInt("id_pedido");
                    it.idSnpgc = rs.getString("id_snpgc");
                    // getObject with a cast keeps a missing lot or reference as null, where getInt
                    // would turn it into 0.
                    it.idLote = (Integer) rs.getObject("id_lote");
                    it.idLorlanexRef = (Integer) rs.getObject("id_lorlanex_ref");
                    it.eventoLorlanex = rs.getString("evento_lorlanex");
                    it.possuiReferenciaLorlanex
                            = possuiReferenciaLorlanex(it.idLorlanexRef, it.idSnpgc);
                    // A regulatory reversal needs a reference, an order in status 3 and a
                    // REGISTRADO record. For example, a referenced item on an order in status 2
                    // gets false and is handled as a draft cancellation.
                    it.estornoRegulatorio
                            = it.possuiReferenciaLorlanex
                            && deveRegistrarEstornoLorlanex(
                                    rs.getInt("pedido_status"),
                                    rs.getString("situacao_lorlanex"));
                    // Only a regulatory reversal can stay pending, and only for the exits that the
                    // policy result names.
                    it.ajusteLorlanexPendente
                            = it.estornoRegulatorio
                            && resultado.exigeAjustePendente(it.idEstoque);
                    // Reads the item's discount and observation, which the reversal row copies
                    // unchanged.
                    it.descontoReal = rs.getBigDecimal("descontoreal");
                    it.obs = rs.getString("obs");
                    itens.add(it);
                }
            }
        }

        for (ItemEstoque it : itens) {
            // Referenced items that are not regulatory reversals have their references cleared on
            // the original exit before the reversal rows are written. Items without a reference
            // are left as they are.
            if (it.possuiReferenciaLorlanex && !it.estornoRegulatorio) {
                marcarCancelamentoRascunho(cx, it.idEstoque);
            }
        }

        // 3) Reinsere tudo como função 1, com quantidade/preço iguais
        try (PreparedStatement ps = cx.prepareStatement(INSERT_ESTORNO)) {
            for (ItemEstoque it : itens) {
                // The lot is locked and captured before each insert and corrected after it with
                // the same snapshot, so each correction sees its own reversal row. The snapshot's
                // lot, not the item's, is what gets written.
                ReposicaoLoteEstorno.Snapshot snapshotLote
                        = ReposicaoLoteEstorno.bloquearAntesDoEstorno(cx, it.idProduto, it.idLote, it.quantidade);
                int i = 1;
                ps.setInt(i++, it.idProduto);                 // id_produto
                // função fixa = 1 (literal)
                ps.setBigDecimal(i++, it.quantidade);         // quantidade
                ps.setBigDecimal(i++, it.preco);              // preco
                ps.setBigDecimal(i++, it.precoTotal);         // precototal
                ps.setInt(i++, it.idPedido);      // id_pedido (mantém vínculo, depois limpamos)
                ps.setInt(i++, it.idProduto);                 // subquery customedio
                ps.setInt(i++, SessaoAplicacao.idFunc);            // id_func
                // A regulatory reversal copies the original references so that the entry points to
                // the same record. A draft cancellation writes null references with the event
                // CANCELAMENTO_RASCUNHO, and an item without a reference writes nulls throughout.
                ps.setString(i++, it.estornoRegulatorio ? it.idSnpgc : null);
                setIntegerOrNull(ps, i++, snapshotLote.idLote());
                setIntegerOrNull(ps, i++, it.estornoRegulatorio ? it.idLorlanexRef : null);
                ps.setString(i++, it.estornoRegulatorio
                        ? it.eventoLorlanex
                        : it.possuiReferenciaLorlanex
                        ? "CANCELAMENTO_RASCUNHO"
                        : null);
                ps.setBigDecimal(i++, it.descontoReal);       // descontoreal
                ps.setString(i++, it.obs);             // obs
                // The link back to the original exit is stored only for regulatory reversals.
                setIntegerOrNull(ps, i++,
                        it.estornoRegulatorio ? it.idEstoque : null);
                // The flag and its fixed reason text are written together, and the reason is null
                // whenever the flag is false.
                ps.setBoolean(i++, it.ajusteLorlanexPendente);
                ps.setString(i++, it.ajusteLorlanexPendente
                        ? "Venda original incluida em periodo LORLANEX enviado "
                        + "ou em processamento."
                        : null);
                // Each exit must produce exactly one entry; any other count aborts the reversal
                // through the exception.
                if (ps.executeUpdate() != 1) {
                    throw new SQLException("Falha ao registrar o estorno de estoque do produto "
                            + it.idProduto + ".");
                }
                ReposicaoLoteEstorno.corrigirAposEstorno(cx, snapshotLote);
            }
        }

        // 4) Desvincula os itens do pedido: zera id_pedido e coloca obs = "PED. <id>"
        String obs = "PED. " + carrinho.getIdPedido();
        // The number of detached rows is not checked, so an order with no stock rows passes
        // silently.
        try (PreparedStatement ps = cx.prepareStatement(UPDATE_LIMPA_VINCULO)) {
            ps.setString(1, obs);
            ps.setInt(2, carrinho.getIdPedido());
            ps.executeUpdate();
        }

        // The policy result goes back to the caller together with the per-item decisions it drove.
        return resultado;
    }

    /**
     * XML do pedido; ainda retorna vazio.
     */
    private String criarXML(int idPedido) {
        return "";
    }

    /**
     * The rollback happens only when autocommit is off, so a caller's connection left in
     * autocommit mode has nothing undone. Rollback errors are swallowed. Queued drafts are always
     * dropped, so the cart products keep their draft references, and the connection is closed
     * whichever constructor supplied it.
     */
    public void Rollback() {
        try {
            if (cx != null && !cx.getAutoCommit()) {
                cx.rollback();
            }
        } catch (Exception ignored) {
        } finally {
            materializacoesLorlanexPendentes.clear();
            try {
                if (cx != null && !cx.isClosed()) {
                    cx.close();
                }
            } catch (SQLException ignored) {
            }
        }
    }

    // Classe auxiliar interna (sem getters/setters, campos simples)
    private static final class ItemEstoque {

        /**
         * The id of the original exit row; it is used to clear draft references, to query the
         * policy result and as the origin of a regulatory reversal.
         */
        int idEstoque;
        int idProduto;
        BigDecimal quantidade;
        BigDecimal preco;
        BigDecimal precoTotal;
        int idPedido;
        String idSnpgc;
        Integer idLote;
        Integer idLorlanexRef;
        String eventoLorlanex;
        /**
         * A derived flag. estornoRegulatorio is true only when this flag is true, and
         * ajusteLorlanexPendente is true only when estornoRegulatorio is true.
         */
        boolean possuiReferenciaLorlanex;
        boolean estornoRegulatorio;
        boolean ajusteLorlanexPendente;
        BigDecimal descontoReal;
        String obs;
    }

    /**
     * Writes the same columns as fazerUpdatePedido, but keeps an order that is already open and
     * leaves its stock rows alone. 0 rows means the order was invoiced, cancelled or turned into a
     * quote after it was loaded.
     */
    public void rebrirPedido(Carrinho carrinho) throws SQLException {
        // Só atualiza pedidos que já estão com status = 2
        final String UPDATE
                = "UPDATE tbl_pedido SET\n"
                + "    idcliente = ?,\n"
                + "    valorliq = ?,\n"
                + "    id_clientepj = ?,\n"
                + "    id_clientepf = ?,\n"
                + "    acrescimor = ?,\n"
                + "    descontor = ?,\n"
                + "    status = 2,\n"
                + "    id_funcionario = ?,\n"
                + "    id_vendedor = ?,\n"
                + "    mesa = ?,\n"
                + "    id_veiculo = ?,\n"
                + "    km = ?,\n"
                + "    xml = ?,\n"
                + "    obs = ?\n"
                + "WHERE id_pedido = ? AND status = 2\n";

        try (PreparedStatement ps = cx.prepareStatement(UPDATE)) {
            int i = 1;
            ps.setInt(i++, idCliente(carrinho));
            ps.setBigDecimal(i++, carrinho.getValorLiquido());
            setIntegerOrNull(ps, i++, idClientePJ(carrinho));
            setIntegerOrNull(ps, i++, idClientePF(carrinho));
            ps.setBigDecimal(i++, carrinho.getAcrescimo());
            ps.setBigDecimal(i++, carrinho.getDesconto());
            ps.setInt(i++, SessaoAplicacao.idFunc);
            setIntegerOrNull(ps, i++, idVendedor(carrinho));
            setIntegerOrNull(ps, i++, carrinho.getIdMesa());
            setIntegerOrNull(ps, i++, idVeiculo(carrinho));
            ps.setString(i++, kmVeiculo(carrinho));
            ps.setString(i++, carrinho.getXMLCupom());
            ps.setString(i++, observacaoInformada(carrinho));
            ps.setInt(i++, carrinho.getIdPedido());

            // More than one row cannot match a single id, so any count other than 1 means the
            // status guard failed.
            int rows = ps.executeUpdate();
            if (rows != 1) {
                throw new SQLException("O pedido mudou durante a edicao e nao pode ser reaberto.");
            }
        }
    }

    /**
     * Registra faturado (status 3) o pedido aberto que esta transação acabou de gravar, com os
     * pagamentos do carrinho dado: as colunas de pagamento do pedido, o fluxo de caixa (1 dinheiro já
     * sem o troco, 2 cartão, 9 banco com seu cheque, 12 pós-pago com o cliente), as parcelas do
     * cartão e seus dados da NFC-e (tbl_pedidocartao), as duplicatas e o débito do pós-pago no
     * cliente, o uso do crédito de loja, e nas
     * saídas do estoque o custo médio e o caixa do operador. Os dados LORLANEX do pedido passam de
     * rascunho a registrados.
     */
    public void faturarPedido(int idPedido, Carrinho pagamentos) throws SQLException {
        int idFunc = SessaoAplicacao.idFunc;
        // The promotion runs before the status guard below. If that guard fails, undoing the
        // promotion depends on the transaction being rolled back.
        VendaLorlanexRepository.promoverPedido(cx, idPedido);
        // LinkedHashMap keeps insertion order, so the SET clause built from keySet and the binding
        // loop over values line up column by column. All fifteen card columns start at zero, so
        // unused ones are overwritten with zero.
        Map<String, BigDecimal> cartoes = new LinkedHashMap<>();
        for (String coluna : List.of("cartaodebito", "cartaocredito", "cartaocredito2", "cartaocredito3",
                "cartaocredito4", "cartaocredito5", "cartaocredito6", "cartaocredito7", "cartaocredito8",
                "cartaocredito9", "cartaocredito10", "cartaocredito11", "cartaocredito12", "cartaovr", "cartaova")) {
            cartoes.put(coluna, BigDecimal.ZERO);
        }
        for (ListCartaoXML cartao : pagamentos.getListCartaoXML()) {
            // Payments of the same form add up; for example two debit payments of 30 and 20 store
            // 50 in cartaodebito. colunaCartao returns only names already present among the
            // fifteen keys, so merge never adds a column.
            cartoes.merge(colunaCartao(cartao.getIndex()), cartao.getValorCartao(), BigDecimal::add);
        }
        BigDecimal dinheiro = pagamentos.dinheiroPGLiquido();
        BigDecimal creditoLoja = pagamentos.getCreditoLoja();
        // The invoice time is taken from the database clock, and troca is reset to 0.
        StringBuilder sql = new StringBuilder("UPDATE tbl_pedido SET status = 3, datahora = now(), troca = 0,"
                + " valorbruto = ?, dinheiro1 = ?, cheque1 = ?, fiado = ?, credito_loja = ?");
        cartoes.keySet().forEach(coluna -> sql.append(", ").append(coluna).append(" = ?"));
        // The guard stops a second invoice of the same order or an invoice of a quote.
        sql.append(" WHERE id_pedido = ? AND status = 2");
        try (PreparedStatement ps = cx.prepareStatement(sql.toString())) {
            int i = 1;
            ps.setBigDecimal(i++, pagamentos.getValorTotal());
            ps.setBigDecimal(i++, dinheiro);
            ps.setBigDecimal(i++, pagamentos.getBanco());
            ps.setBigDecimal(i++, pagamentos.getPospago());
            ps.setBigDecimal(i++, creditoLoja);
            for (BigDecimal valor : cartoes.values()) {
                ps.setBigDecimal(i++, valor);
            }
            // After 5 fixed values and 15 card values, i is 21 here, the position of the WHERE id
            // placeholder.
            ps.setInt(i, idPedido);
            if (ps.executeUpdate() != 1) {
                throw new SQLException("O pedido " + idPedido + " não está aberto para faturar.");
            }
        }

        // A cash flow is recorded only for a positive net amount; the card flows below are written
        // for each card whatever its value.
        if (dinheiro.compareTo(BigDecimal.ZERO) > 0) {
            PagarOsDAO.inserirFluxo(cx, 1, dinheiro, idFunc, null, idPedido, null, null, null, null);
        }
        // Each card writes a flow of type 2 and one tbl_pedidocartao row holding the form column
        // name, brand, authorization and terminal CNPJ. A non-numeric group id makes
        // Integer.valueOf throw and aborts the invoice.
        for (ListCartaoXML cartao : pagamentos.getListCartaoXML()) {
            PagarOsDAO.inserirFluxo(cx, 2, cartao.getValorCartao(), idFunc, null, idPedido, null, cartao.getObserCartao(),
                    inteiroOuNull(cartao.getIdGrupocartao()), dataSql(cartao.getDataVendCartao()));
            try (PreparedStatement ps = cx.prepareStatement("INSERT INTO tbl_pedidocartao (id_pedido, forma, valor, tband,"
                    + " caut, cnpj) VALUES (?, ?, ?, ?, ?, ?)")) {
                ps.setInt(1, idPedido);
                ps.setString(2, colunaCartao(cartao.getIndex()));
                ps.setBigDecimal(3, cartao.getValorCartao());
                ps.setString(4, cartao.gettBand());
                ps.setString(5, cartao.getcAut());
                ps.setString(6, cartao.getCnpjMaquininha());
                ps.executeUpdate();
            }
        }
        // Card installments are delegated with a destination that carries the order and the gross
        // value of each installment.
        for (ListCartao parcela : pagamentos.getListCartao()) {
            PagarOsDAO.inserirParcelaCartao(cx, parcela,
                    new PagarOsDAO.DestinoPagamento(null, idPedido, parcela.getValorBruto()));
        }
        for (ListBanco banco : pagamentos.getListBanco()) {
            // The flow id returned for the bank entry links the cheque row to its cash-flow row.
            int idFluxo = PagarOsDAO.inserirFluxo(cx, 9, banco.getValor(), idFunc, null, idPedido, null, banco.getObs(),
                    null, dataSql(banco.getData()));
            try (PreparedStatement ps = cx.prepareStatement(
                    "INSERT INTO tbl_cheque (banco, valor, donocheque, data, id_pedido, id_fluxocx) VALUES (?, ?, ?, ?, ?, ?)")) {
                ps.setString(1, banco.getBanco());
                ps.setBigDecimal(2, banco.getValor());
                ps.setString(3, banco.getObs());
                ps.setDate(4, dataSql(banco.getData()));
                ps.setInt(5, idPedido);
                ps.setInt(6, idFluxo);
                ps.executeUpdate();
            }
        }

        // A PF customer takes precedence; when both ids are set, the PJ id is ignored for postpaid
        // and store credit.
        Integer idClientePf = idClientePF(pagamentos);
        Integer idClientePj = idClientePf == null ? idClientePJ(pagamentos) : null;
        // Postpaid requires a customer. It writes a type 12 flow, one duplicata per ListDup entry
        // with status 1 and multa 0, and raises the customer's credito by the postpaid total. For
        // example, a null credito and a postpaid of 150 give 150 through COALESCE. The duplicate
        // values are not checked against the total.
        if (pagamentos.getPospago().compareTo(BigDecimal.ZERO) > 0) {
            if (idClientePf == null && idClientePj == null) {
                throw new SQLException("Cliente do pagamento pós-pago não identificado.");
            }
            // The column and table names are picked from fixed literals, so the concatenated SQL
            // can only take one of two forms.
            String coluna = idClientePf != null ? "id_clientepf" : "id_clientepj";
            int idCliente = idClientePf != null ? idClientePf : idClientePj;
            PagarOsDAO.inserirFluxo(cx, 12, pagamentos.getPospago(), idFunc, null, idPedido, idCliente, null, null, null);
            try (PreparedStatement ps = cx.prepareStatement("INSERT INTO tbl_duplicata (" + coluna
                    + ", status, vencimento, valor, obs, multa, id_pedido, parcela, xml, emissao)"
                    + " VALUES (?, 1, ?, ?, ?, 0, ?, ?, '', now())")) {
                for (ListDup dup : pagamentos.getListDup()) {
                    ps.setInt(1, idCliente);
                    ps.setDate(2, dataSql(dup.getVencimento()));
                    ps.setBigDecimal(3, dup.getValor());
                    ps.setString(4, dup.getObs());
                    ps.setInt(5, idPedido);
                    ps.setString(6, dup.getParcela());
                    ps.executeUpdate();
                }
            }
            try (PreparedStatement ps = cx.prepareStatement("UPDATE " + (idClientePf != null ? "tbl_clientepf" : "tbl_clientepj")
                    + " SET credito = COALESCE(credito, 0) + ? WHERE " + coluna + " = ?")) {
                ps.setBigDecimal(1, pagamentos.getPospago());
                ps.setInt(2, idCliente);
                ps.executeUpdate();
            }
        }
        // Store credit is debited only when positive, with both ids passed, one of which may be
        // null.
        if (creditoLoja.compareTo(BigDecimal.ZERO) > 0) {
            new CreditoLojaDAO().debitarUtilizacao(cx, idClientePf, idClientePj, creditoLoja, idPedido, idFunc);
        }

        // Stamps every exit of the order with the current average cost, statuscx 1 and the
        // operator. Exits of a product without a tbl_controleestoque row are not matched by the
        // join and stay unchanged.
        try (PreparedStatement ps = cx.prepareStatement("UPDATE tbl_estoque e SET customedio = c.customedio,"
                + " statuscx = 1, id_operadorcx = ? FROM tbl_controleestoque c"
                + " WHERE c.id_produto = e.id_produto AND e.id_pedido = ? AND e.funcao = 2")) {
            ps.setInt(1, idFunc);
            ps.setInt(2, idPedido);
            ps.executeUpdate();
        }
    }

    /**
     * Índice da forma do cartão (tbl_cartaocredito.index): 0 débito, 50 vale-refeição, 51
     * vale-alimentação, 2 a 12 crédito em tantas parcelas; os demais, crédito à vista.
     */
    static String colunaCartao(String index) {
        // A null index is treated like an unknown one and maps to cartaocredito.
        return switch (index == null ? "" : index.trim()) {
            case "0" -> "cartaodebito";
            case "50" -> "cartaovr";
            case "51" -> "cartaova";
            // For example " 3 " gives cartaocredito3, while "1" or "13" fall to the default
            // cartaocredito.
            case "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12" -> "cartaocredito" + index.trim();
            default -> "cartaocredito";
        };
    }

    private static Integer inteiroOuNull(String valor) {
        // Blank or null gives null. Otherwise Integer.valueOf throws NumberFormatException on text
        // that is not a number.
        return valor == null || valor.isBlank() ? null : Integer.valueOf(valor.trim());
    }

    private static java.sql.Date dataSql(java.util.Date data) {
        // Keeps the same millisecond instant, and null stays null.
        return data == null ? null : new java.sql.Date(data.getTime());
    }

    /**
     * Writes one funcao 2 exit per allocated lot, so one cart line can produce several stock rows.
     * Each row's id is validated immediately after its insert.
     */
    public void saidaEstoque(Carrinho carrinho) throws SQLException {
        final String INSERT
                = "INSERT INTO tbl_estoque\n"
                + "  (id_produto, funcao, quantidade, preco, precototal, id_pedido,\n"
                + "   id_func, id_snpgc, id_vendedoritem, descontoreal, obs, id_lote)\n"
                + "VALUES\n"
                + "  (?, 2, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)\n"
                + "RETURNING id_estoque\n";

        // Bloqueia todos os produtos do carrinho na mesma transacao antes de
        // alocar qualquer lote FEFO.
        List<Integer> idsProdutos = new ArrayList<>();
        // The product ids are collected first so that all locks are taken in one call, before any
        // allocation.
        for (int i = 0; i < carrinho.listProdSize(); i++) {
            idsProdutos.add(carrinho.getListProd(i).getIdProduto());
        }

        // RETURNING id_estoque makes the INSERT produce a result set, which is why it runs through
        // executeQuery below.
        try (PreparedStatement ps = cx.prepareStatement(INSERT)) {
            LoteVendaLorlanexRepository.bloquearProdutosParaVenda(cx, idsProdutos);
            for (int i = 0; i < carrinho.listProdSize(); i++) {
                ListProd p = carrinho.getListProd(i);
                p.getIdLORLANEX();
                // Each line's draft reference is materialized as RASCUNHO before lot allocation.
                // The third alocarFefo argument is true only when the persisted reference is all
                // digits.
                String referenciaPersistida = materializarLorlanex(p,
                        VendaLorlanexRepository.SituacaoRegistro.RASCUNHO);
                List<LoteVendaLorlanexRepository.AlocacaoLote> alocacoes
                        = LoteVendaLorlanexRepository.alocarFefo(cx, p.getIdProduto(), p.getQuantidade(),
                                referenciaPersistida != null && referenciaPersistida.matches("[0-9]+"));
                BigDecimal ajusteAcumulado = BigDecimal.ZERO;
                // The line total is unit price times quantity before any adjustment; for example
                // 2.50 × 4 gives 10.00.
                BigDecimal precoTotal = p.getPrecoUni().multiply(p.getQuantidade());
                BigDecimal precoTotalAcumulado = BigDecimal.ZERO;
                for (int indice = 0; indice < alocacoes.size(); indice++) {
                    LoteVendaLorlanexRepository.AlocacaoLote alocacao = alocacoes.get(indice);
                    boolean ultimaParcela = indice == alocacoes.size() - 1;
                    // Both the line adjustment and the line total are split across lots by each
                    // lot's share of the quantity. Running sums and a last-lot flag are passed in,
                    // and the sums are advanced only after the row has been written and validated.
                    BigDecimal ajusteParcela = LoteVendaLorlanexRepository.ratearAjuste(
                            p.getDescAcrescReal(), alocacao.quantidade(), p.getQuantidade(),
                            ajusteAcumulado, ultimaParcela);
                    BigDecimal precoTotalParcela = LoteVendaLorlanexRepository.ratearAjuste(
                            precoTotal, alocacao.quantidade(), p.getQuantidade(),
                            precoTotalAcumulado, ultimaParcela);
                    int i0 = 1;
                    ps.setInt(i0++, p.getIdProduto());                   // id_produto
                    ps.setBigDecimal(i0++, alocacao.quantidade());         // quantidade
                    // Every lot row keeps the full unit price; only quantity, total and adjustment
                    // are split.
                    ps.setBigDecimal(i0++, p.getPrecoUni());      // preco
                    ps.setBigDecimal(i0++, precoTotalParcela);    // precototal
                    ps.setInt(i0++, carrinho.getIdPedido());               // id_pedido
                    ps.setInt(i0++, SessaoAplicacao.idFunc);                         // id_func
                    // A null or blank reference is stored as SQL NULL rather than as text.
                    if (referenciaPersistida != null && !referenciaPersistida.isBlank()) {
                        ps.setString(i0++, referenciaPersistida);          // id_snpgc
                    } else {
                        ps.setNull(i0++, Types.VARCHAR);
                    }
                    // The per-item seller is always written as NULL on this path.
                    ps.setNull(i0++, Types.INTEGER);                         // id_vendedoritem
                    ps.setBigDecimal(i0++, ajusteParcela);       // descontoreal (ajuste rateado por parcela)
                    ps.setString(i0++, p.getObservacao());                       // obs
                    setIntegerOrNull(ps, i0++, alocacao.idLote());

                    int idEstoque;
                    try (ResultSet rs = ps.executeQuery()) {
                        // A missing returned row aborts the whole sale, because the lot validation
                        // needs the new id.
                        if (!rs.next()) {
                            throw new SQLException("A baixa do item nao retornou o movimento de estoque.");
                        }
                        idEstoque = rs.getInt("id_estoque");
                    }
                    LoteVendaLorlanexRepository.validarBaixaEfetivada(cx, idEstoque, alocacao);
                    ajusteAcumulado = ajusteAcumulado.add(ajusteParcela);
                    precoTotalAcumulado = precoTotalAcumulado.add(precoTotalParcela);
                }
            }
        }
        // Orphan drafts are removed again after all lines, inside the same transaction, before any
        // commit.
        VendaLorlanexRepository.excluirRascunhosOrfaos(cx);
    }

    /**
     * Without an id, reads the row whose id is the sequence's current value in this session, so an
     * insert into tbl_pedido must already have run on this same connection. With an id, only the
     * xml is refreshed, and a missing row leaves it unchanged.
     */
    public void retornaIdPedido(Carrinho carrinho) throws SQLException {
        // Autoincrement: NÃO passar id_pedido no INSERT.
        // Recuperar via currval da própria sequence na MESMA conexão.
        if (carrinho.getIdPedido() == null) {
            final String SQL_CURRVAL
                    = "SELECT id_pedido, xml\n"
                    + "FROM tbl_pedido\n"
                    + "WHERE id_pedido = currval('tbl_pedido_id_pedido_seq')\n";
            try (Statement st = cx.createStatement();
                    ResultSet rs = st.executeQuery(SQL_CURRVAL)) {
                if (rs.next()) {
                    int id = rs.getInt("id_pedido");
                    carrinho.setIdPedido(id);
                    carrinho.setXMLCupom(rs.getString("xml"));
                } else {
                    // Se isso acontecer, algo está inconsistente: a sequence não teve valor gerado.
                    throw new SQLException("currval indisponível na conexão. Execute o INSERT do pedido antes.");
                }
            }
        } else {
            // The id is read from the cart as given; no currval is involved on this path.
            final String SQL_BY_ID
                    = "SELECT xml FROM tbl_pedido WHERE id_pedido = ?";
            try (PreparedStatement ps = cx.prepareStatement(SQL_BY_ID)) {
                ps.setInt(1, carrinho.getIdPedido());
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        carrinho.setXMLCupom(rs.getString("xml"));
                    }
                }
            }
            // Se não encontrou, mantém o id informado
            int id = carrinho.getIdPedido();
        }
    }

    /**
     * A null id returns without doing anything, and zero matched rows are not reported.
     */
    public void atualizarXmlPedido(Integer idPedido, String xml) throws SQLException {
        if (idPedido == null) {
            return;
        }

        try (PreparedStatement ps = cx.prepareStatement(
                "UPDATE tbl_pedido SET xml = ? WHERE id_pedido = ?")) {
            ps.setString(1, xml);
            ps.setInt(2, idPedido);
            ps.executeUpdate();
        }
    }

    /**
     * The guard runs with expected status 1 for a quote and 2 otherwise, and throws on any
     * mismatch. A new cart is inserted with its items; an existing quote is rewritten and its
     * stock rebuilt; an open order has its exits reversed and becomes a quote. Failures come only
     * as exceptions, so the result is always true.
     */
    public boolean salvarOrcamento(Carrinho c) throws Exception {
        if (c.getIdPedido() != null) {
            pedidoJaFaturado(c.getIdPedido(), c.isOrcamento() ? 1 : 2);
        }
        if (c.getIdPedido() == null) {
            inserirPedidoComoOrcamento(c);
            inserirItensEstoqueFunc3(c);
        } else if (c.isOrcamento()) {
            atualizarPedidoComoOrcamento(c);
            // Deletes every stock row of the order, not only funcao 3, before the quote items are
            // written again.
            limparEstoquePedido(c.getIdPedido());
            inserirItensEstoqueFunc3(c);
        } else {
            converterPedidoParaOrcamento(c);
            // By this point converterPedidoParaOrcamento has already set the status to 1 in this
            // transaction. estornarProduto therefore reads pedido_status 1, and
            // deveRegistrarEstornoLorlanex is false for every item, so items with an LORLANEX reference
            // are treated as draft cancellations rather than regulatory reversals.
            estornarProduto(c);
            // These items are inserted after estornarProduto has detached the old rows, so they
            // are the only rows that keep this id_pedido.
            inserirItensEstoqueFunc3(c);
        }
        return true;
    }

// 1) Inserir novo Orçamento (status = 1)
    private void inserirPedidoComoOrcamento(Carrinho c) throws SQLException {
        // Status is the literal 1, and unlike gerarPedido the cart's xml is stored at creation.
        final String SQL = ""
                + "    INSERT INTO tbl_pedido (\n"
                + "        idcliente, valorliq, id_clientepj, id_clientepf,\n"
                + "        acrescimor, descontor, status, id_funcionario,\n"
                + "        id_vendedor, mesa, id_veiculo, km, xml, obs\n"
                + "    ) VALUES (?, ?, ?, ?, ?, ?, 1, ?, ?, ?, ?, ?, ?, ?)\n";
        try (PreparedStatement ps = cx.prepareStatement(SQL, Statement.RETURN_GENERATED_KEYS)) {
            ps.setInt(1, idCliente(c));
            ps.setBigDecimal(2, c.getValorLiquido());
            setIntegerOrNull(ps, 3, idClientePJ(c));
            setIntegerOrNull(ps, 4, idClientePF(c));
            ps.setBigDecimal(5, c.getAcrescimo());
            ps.setBigDecimal(6, c.getDesconto());
            ps.setInt(7, SessaoAplicacao.idFunc);
            setIntegerOrNull(ps, 8, idVendedor(c));
            setIntegerOrNull(ps, 9, c.getIdMesa());
            setIntegerOrNull(ps, 10, idVeiculo(c));
            ps.setString(11, kmVeiculo(c));
            ps.setString(12, c.getXMLCupom());
            ps.setString(13, observacaoInformada(c));
            ps.executeUpdate();
            try (ResultSet rs = ps.getGeneratedKeys()) {
                if (rs.next()) {
                    c.setIdPedido(rs.getInt(1));
                } else {
                    throw new SQLException("Falha ao obter id_pedido.");
                }
            }
        }
    }

// 2) Atualizar Orçamento existente (status = 1)
    private void atualizarPedidoComoOrcamento(Carrinho c) throws SQLException {
        // The WHERE has no status condition, so this depends on the lock and check that
        // salvarOrcamento performs first, and a count of zero rows is not checked.
        final String SQL = ""
                + "    UPDATE tbl_pedido SET\n"
                + "      idcliente=?, valorliq=?, id_clientepj=?, id_clientepf=?,\n"
                + "      acrescimor=?, descontor=?, status=1, id_funcionario=?,\n"
                + "      id_vendedor=?, mesa=?, id_veiculo=?, km=?, xml=?, obs=?\n"
                + "    WHERE id_pedido=?\n";
        try (PreparedStatement ps = cx.prepareStatement(SQL)) {
            ps.setInt(1, idCliente(c));
            ps.setBigDecimal(2, c.getValorLiquido());
            setIntegerOrNull(ps, 3, idClientePJ(c));
            setIntegerOrNull(ps, 4, idClientePF(c));
            ps.setBigDecimal(5, c.getAcrescimo());
            ps.setBigDecimal(6, c.getDesconto());
            ps.setInt(7, SessaoAplicacao.idFunc);
            setIntegerOrNull(ps, 8, idVendedor(c));
            setIntegerOrNull(ps, 9, c.getIdMesa());
            setIntegerOrNull(ps, 10, idVeiculo(c));
            ps.setString(11, kmVeiculo(c));
            ps.setString(12, c.getXMLCupom());
            ps.setString(13, observacaoInformada(c));
            ps.setInt(14, c.getIdPedido());
            ps.executeUpdate();
        }
    }

// 2B) Converter Pedido (status=2) -> Orçamento (status=1)
    private void converterPedidoParaOrcamento(Carrinho c) throws SQLException {
        // Só converte se estiver 2. Se não estiver, lança erro explícito.
        final String SQL = ""
                + "    UPDATE tbl_pedido SET\n"
                + "      idcliente=?, valorliq=?, id_clientepj=?, id_clientepf=?,\n"
                + "      acrescimor=?, descontor=?, status=1, id_funcionario=?,\n"
                + "      id_vendedor=?, mesa=?, id_veiculo=?, km=?, xml=?, obs=?\n"
                + "    WHERE id_pedido=? AND status=2\n";
        try (PreparedStatement ps = cx.prepareStatement(SQL)) {
            ps.setInt(1, idCliente(c));
            ps.setBigDecimal(2, c.getValorLiquido());
            setIntegerOrNull(ps, 3, idClientePJ(c));
            setIntegerOrNull(ps, 4, idClientePF(c));
            ps.setBigDecimal(5, c.getAcrescimo());
            ps.setBigDecimal(6, c.getDesconto());
            ps.setInt(7, SessaoAplicacao.idFunc);
            setIntegerOrNull(ps, 8, idVendedor(c));
            setIntegerOrNull(ps, 9, c.getIdMesa());
            setIntegerOrNull(ps, 10, idVeiculo(c));
            ps.setString(11, kmVeiculo(c));
            ps.setString(12, c.getXMLCupom());
            ps.setString(13, observacaoInformada(c));
            ps.setInt(14, c.getIdPedido());
            // 0 rows means the id does not exist or the status had already changed from 2.
            int n = ps.executeUpdate();
            if (n != 1) {
                // Se já era 1, deveria ter usado atualizarPedidoComoOrcamento
                throw new SQLException("Conversão falhou: status não era 2 ou id inexistente.");
            }
        }
    }

// 3) Apagar todos os itens de estoque do pedido
    private void limparEstoquePedido(int idPedido) throws SQLException {
        // Matches rows of every funcao for the order.
        try (PreparedStatement ps = cx.prepareStatement("DELETE FROM tbl_estoque WHERE id_pedido = ?")) {
            ps.setInt(1, idPedido);
            ps.executeUpdate();
        }
    }

    /**
     * Quote items have no lot allocation. The total is unit price times quantity with no split,
     * and each LORLANEX draft is materialized as it is added to the batch.
     */
    private void inserirItensEstoqueFunc3(Carrinho c) throws SQLException {
        final String INS = ""
                + "    INSERT INTO tbl_estoque\n"
                + "      (id_produto, funcao, quantidade, preco, precototal, id_pedido,\n"
                + "       id_func, id_snpgc, id_vendedoritem, descontoreal, obs)\n"
                + "    VALUES\n"
                + "      (?, 3, ?, ?, ?, ?, ?, ?, NULL, ?, ?)\n";
        try (PreparedStatement ps = cx.prepareStatement(INS)) {
            for (int i = 0; i < c.listProdSize(); i++) {
                var p = c.getListProd(i);
                ps.setInt(1, p.getIdProduto());
                ps.setBigDecimal(2, p.getQuantidade());
                ps.setBigDecimal(3, p.getPrecoUni());
                ps.setBigDecimal(4, p.getPrecoUni().multiply(p.getQuantidade()));
                ps.setInt(5, c.getIdPedido());
                ps.setInt(6, SessaoAplicacao.idFunc);
                // Each line's draft is materialized and queued while the batch is built. If
                // executeBatch fails, the queued entries stay until Rollback clears them.
                ps.setString(7, materializarLorlanex(p,
                        VendaLorlanexRepository.SituacaoRegistro.RASCUNHO));
                ps.setBigDecimal(8, p.getDescAcrescReal());// se não houver, mantém NULL
                ps.setString(9, p.getObservacao());
                ps.addBatch();
            }
            // All quote items go to the database in one batch, and the per-row counts are not
            // checked.
            ps.executeBatch();
        }
    }
}
