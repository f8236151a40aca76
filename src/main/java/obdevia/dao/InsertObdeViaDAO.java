/*
 * Records an incoming purchase invoice and its items in one database transaction, and recalculates
 * an item's quantity and cost when its supplier-to-product proportion changes. inserirEntrada
 * opens a connection with auto-commit off and rejects a note already entered unless a reversed
 * earlier entry exists. It then inserts the header through inserirNotaFiscal and passes the
 * generated id to inserirMovimentosItens, which validates controlled products and batches stock,
 * cost, supplier, lot and per-item tax rows. It finishes with re-entry registration, outbox
 * queuing and manifest marking, then commits, or rolls everything back on any failure.
 * atualizarProporcaoProdutoDAO works separately on its own connection and, through
 * aplicarCalculosProporcao, updates the item shown to the user.
 */
package obdevia.dao;

import norvotor.ui.metodos.FabioUtil;

import conexao.ConexaoBD;

import core.produto.FuncaoMargem;

import obdevia.ObdeViaContext;
import obdevia.manifesto.dao.ManifestoEntradaDAO;
import obdevia.model.ObdeViaEModel;
import obdevia.model.ItemObdeVia;
import obdevia.model.LoteObdeVia;
import obdevia.service.ObdeViaOutboxService;
import obdevia.xml.EntradaXML;

import java.math.BigDecimal;
import java.math.MathContext;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;

import javafx.collections.ObservableList;

/**
 * Keeps no per-call state apart from its collaborator DAOs; each public method opens its own
 * connection from ConexaoBD.conexao_2 and closes it before returning.
 */
public class InsertObdeViaDAO {

    /**
     * Supplies the supplier's fantasy name, the expense rule, the duplicate locks and checks, and
     * the re-entry lookups used by inserirEntrada.
     */
    private PesquisaObdeViaDAO pesquisaDAO = new PesquisaObdeViaDAO();
    /**
     * Called inside the entry transaction, so anything it queues is committed or rolled back
     * together with the note.
     */
    private final ObdeViaOutboxService outboxService = new ObdeViaOutboxService();
    /**
     * Locks and applies pending product changes for manually entered items, always on the caller's
     * connection.
     */
    private final AlteracoesPendentesEntradaDAO alteracoesPendentesDAO = new AlteracoesPendentesEntradaDAO();
    /**
     * Marks the manifest NSU carried by the XML as imported, in the same transaction as the note.
     */
    private final ManifestoEntradaDAO manifestoEntradaDAO = new ManifestoEntradaDAO();

    /**
     * Inserts the header row and returns its generated id. Positions 1 to 5 come from the model.
     * Positions 6 to 45 come from the XML totals, or are all null for an entry typed by hand
     * without XML, so both branches must bind exactly the 45 placeholders of the statement.
     */
    private int inserirNotaFiscal(Connection cx, ObdeViaEModel m, int idFuncionario) throws SQLException {
        String sql = """
                INSERT INTO tbl_notafiscal (
                notafiscal, id_fornecedor, dataemissao, valornota, id_func,
                vbc, vicms, vicmsdeson, vfcp, vbcst, vst, vfcpst, vfcpstret,
                vprod, vfrete, vseg, vdesc, vii, vipi, vipidevol, vpis, vcofins,
                voutro, vfcpufdest, vicmsufdest, vicmsufremet,
                qbcmono, vicmsmono, vicmsmonoreten, qbcmonoreten, qbcmonoret, vicmsmonoret,
                vtottrib, pisst, cofinsst, dhsaient, xml, serie, chnfe,
                indpag, modfrete,
                vbc_ibs_cbs, vibs, vcbs, vis
                )
                VALUES (
                ?,?,?,?,?,
                ?,?,?,?,?,?,?,?,
                ?,?,?,?,?,?,?,?,?,
                ?,?,?,?,
                ?,?,?,?,?,?,
                ?,?,?,?,?,?,?,
                ?,?,
                ?,?,?,?
                )
                """;

        // RETURN_GENERATED_KEYS lets the new note id be read back, because every item row, the
        // re-entry record and the outbox entry refer to it.
        try (PreparedStatement ps = cx.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {

            ps.setString(1, m.getNumeroNF());
            ps.setInt(2, m.getIdFornecedor());
            // With no emission date, the current date is stored instead, so this column never
            // receives null.
            ps.setDate(3, m.getDataEmissao() != null
                    ? new java.sql.Date(m.getDataEmissao().getTime())
                    : new java.sql.Date(System.currentTimeMillis()));
            ps.setBigDecimal(4, m.getValorNotaFiscal());
            ps.setInt(5, idFuncionario);

            EntradaXML x = m.getEntradaXML();

            if (x != null) {

                ps.setBigDecimal(6, x.getvBC());
                ps.setBigDecimal(7, x.getvICMS());
                ps.setBigDecimal(8, x.getvICMSDeson());
                ps.setBigDecimal(9, x.getvFCP());
                ps.setBigDecimal(10, x.getvBCST());
                ps.setBigDecimal(11, x.getvST());
                ps.setBigDecimal(12, x.getvFCPST());
                ps.setBigDecimal(13, x.getvFCPSTRet());
                ps.setBigDecimal(14, x.getvProd());
                ps.setBigDecimal(15, x.getvFrete());
                ps.setBigDecimal(16, x.getvSeg());
                ps.setBigDecimal(17, x.getvDesc());
                ps.setBigDecimal(18, x.getvII());
                ps.setBigDecimal(19, x.getvIPI());
                ps.setBigDecimal(20, x.getvIPIDevol());

                ps.setBigDecimal(21, x.getvPIS());
                ps.setBigDecimal(22, x.getvCOFINS());
                ps.setBigDecimal(23, x.getvOutro());
                ps.setBigDecimal(24, x.getvFCPUFDest());
                ps.setBigDecimal(25, x.getvICMSUFDest());
                ps.setBigDecimal(26, x.getvICMSUFRemet());

                ps.setBigDecimal(27, x.getqBCMono());
                ps.setBigDecimal(28, x.getvICMSMono());
                ps.setBigDecimal(29, x.getvICMSMonoReten());
                ps.setBigDecimal(30, x.getqBCMonoReten());
                ps.setBigDecimal(31, x.getqBCMonoRet());
                ps.setBigDecimal(32, x.getvICMSMonoRet());

                ps.setBigDecimal(33, x.getvTotTrib());
                ps.setBigDecimal(34, x.getvPISST());
                ps.setBigDecimal(35, x.getvCOFINSST());

                // Bound as SQL null when the text is blank or does not start with a dd/MM/yyyy
                // date; see parseDhSaiEnt.
                ps.setDate(36, parseDhSaiEnt(x.getDhSaiEnt()));

                ps.setString(37, x.getXml());
                ps.setString(38, x.getSerie());
                ps.setString(39, x.getChNFe());

                ps.setString(40, x.getIndPagConsolidado());
                ps.setString(41, x.getModFrete());
                ps.setBigDecimal(42, x.getvBcIbsCbs());
                ps.setBigDecimal(43, x.getvIbs());
                ps.setBigDecimal(44, x.getvCbs());
                ps.setBigDecimal(45, x.getvIs());

            } else {

                // Only entries without XML reach this loop; it nulls every XML-derived column,
                // from 6 through 45, so the statement has all parameters bound.
                for (int posicao = 6; posicao <= 45; posicao++) {
                    ps.setNull(posicao, Types.NULL);
                }
            }

            ps.executeUpdate();

            // The first generated key column is returned as the note id; inserirEntrada passes it
            // on to the item, re-entry and outbox steps.
            try (ResultSet rs = ps.getGeneratedKeys()) {
                rs.next();
                return rs.getInt(1);
            }
        }
    }

    /**
     * Reads only the date part in dd/MM/yyyy. DateFormat.parse(String) stops after the pattern, so
     * trailing text such as a time is ignored. Text that does not begin with such a date gives
     * null instead of an exception.
     */
    private Date parseDhSaiEnt(String dhSaiEnt) {
        if (dhSaiEnt == null || dhSaiEnt.trim().isEmpty()) {
            return null;
        }

        try {
            SimpleDateFormat f = new SimpleDateFormat("dd/MM/yyyy");
            return new java.sql.Date(f.parse(dhSaiEnt).getTime());
        } catch (ParseException e) {
            return null;
        }
    }

    private BigDecimal retornarValor(Object obj) {
        return obj != null
                ? new BigDecimal(FabioUtil.tirarCifrao(obj.toString()))
                : BigDecimal.ZERO;
    }

    /**
     * Converts decimal text that uses a comma separator: "12,50" becomes 12.50. Null, blank or
     * unparsable text becomes zero, so "1.234,56" (turned into "1.234.56") also becomes zero
     * rather than failing the entry.
     */
    private BigDecimal decimalOuZero(String valor) {
        if (valor == null || valor.isBlank()) {
            return BigDecimal.ZERO;
        }
        try {
            return new BigDecimal(valor.trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    /**
     * Writes all item effects of the note on the caller's connection without committing;
     * inserirEntrada owns commit and rollback. Pending changes are locked and applied for manual
     * items first. The main loop then validates the remaining items and queues rows for five
     * statements, and the batches run only after the loop ends. Validation failures throw before
     * any batch executes, but the LORLANEX product updates already done rely on the caller's
     * rollback.
     */
    private void inserirMovimentosItens(Connection cx, int idNota, ObdeViaEModel m) throws Exception {

        // The same static employee id that inserirEntrada binds on the header, so lots and pending
        // changes are attributed to the same user.
        int idFuncionario = ObdeViaContext.idFunc;

        ObservableList<ItemObdeVia> lista = m.getListaItemObdeVia();

        // Every row is written with funcao fixed at 1 and the entered unit cost as valor.
        String sqlEstoque = """
                INSERT INTO tbl_estoque
                (id_notafiscal,id_produto,funcao,quantidade,valor)
                VALUES (?,?,1,?,?)
                """;

        // The last purchase cost becomes the entered unit cost, dated with the database clock
        // rather than the note date.
        String sqlControle = """
                UPDATE tbl_controleestoque
                SET custoultimacompra = ?, dataultimacompra = now()
                WHERE id_produto = ?
                """;

        // Every item's product is reassigned to this note's supplier, whether or not it had one
        // before.
        String sqlUpdateProduto = """
                UPDATE tbl_produto
                SET id_fornecedor = ?
                WHERE id_produto = ?
                """;

        // FOR UPDATE keeps the product row locked until the transaction ends, so the class, type
        // and code checked in validarRequisitosLorlanex cannot change before the matching update
        // runs.
        String sqlSelectLorlanexProduto = """
                SELECT classesngpc, tiposngpc, codanvisa
                FROM tbl_produto
                WHERE id_produto = ?
                FOR UPDATE
                """;

        // After a controlled product passes validation, this marks the product as lot-controlled
        // and stores the digits-only code that was accepted.
        String sqlAtualizaLorlanexProduto = """
                UPDATE tbl_produto
                SET lote = 1, codanvisa = ?
                WHERE id_produto = ?
                """;

        // salvo uses the database clock and status is always 1; adicionarLoteBatch binds the two
        // quantity columns with the same value.
        String sqlInsertLote = """
                INSERT INTO tbl_lote
                (id_produto, id_funcionario, salvo, lote, quant, quantidade, validade, id_notafiscal, fabricacao, status)
                VALUES (?,?,now(),?,?,?,?,?,?,1)
                """;

        // 85 placeholders, bound in order from position 1 to 85 in the loop below; a column added
        // here needs its setter and its placeholder at the same position.
        String sqlDetalhe = """
                INSERT INTO tbl_prod_entrada_estoque
                (
                id_notafiscal,id_produto,quantidade,
                ncm,origem,valorunit,valortotal,
                csticms,modbc,picms,
                predbc,vbcicms,vicms,
                modbcst,picmsst,predbcst,
                pmvast,vbcicmsst,vicmsst,
                cstpis,ppis,vpis,
                cstcofins,pcofins,vcofins,
                cstipi,pipi,vipi,
                cenq,cselo,qselo,clenq,
                cnpjprod,pst,vicmssubstituto,vicmsstret,
                vbcpis,vbccofins,
                predbcefet,vbcefet,picmsefet,vicmsefet,
                vbcfcpstret,vfcpstret,pfcpstret,
                vfcstdest,vicmsstdest,
                csosn,vbcsrettret,vbcipi,
                nitem,cfop_nota,cfop_entrada,
                vdesc,vprod,cbenef,cest,
                cod_anvisa_xml,motivo_isencao_anvisa,vpmc,extipi,nve,ind_escala,cnpj_fabricante,ccred_presumido,
                cst_ibs_cbs,cclasstrib_ibs_cbs,vbc_ibs_cbs,pibs_uf,vibs_uf,pibs_mun,vibs_mun,vibs,pcbs,vcbs,
                vibs_mono,vcbs_mono,cst_is,cclasstrib_is,vbc_is,pis_seletivo,pis_especifico,vis,ibs_cbs_xml,imposto_seletivo_xml
                )
                VALUES (?,?,?,?,?,?,?,?,?,?,
                ?,?,?,?,?,?,?,?,?,?,
                ?,?,?,?,?,?,?,?,?,?,
                ?,?,?,?,?,?,?,?,?,?,
                ?,?,?,?,?,?,?,?,?,?,
                ?,?,?,?,?,?,?,?,?,?,
                ?,?,?,?,?,?,?,?,?,?,
                ?,?,?,?,?,?,?,?,?,?,
                ?,?,?,?,?)
                """;

        try (
                PreparedStatement psInsertEstoque = cx.prepareStatement(sqlEstoque);
                PreparedStatement psUpdateControle = cx.prepareStatement(sqlControle);
                PreparedStatement psUpdateProdutoFornecedor = cx.prepareStatement(sqlUpdateProduto);
                PreparedStatement psSelectLorlanex = cx.prepareStatement(sqlSelectLorlanexProduto);
                PreparedStatement psAtualizaLorlanex = cx.prepareStatement(sqlAtualizaLorlanexProduto);
                PreparedStatement psInsertLote = cx.prepareStatement(sqlInsertLote);
                PreparedStatement psInsertProdEntrada = cx.prepareStatement(sqlDetalhe)
        ) {
            // Sorting a copy by product id means pending changes are locked and applied in
            // ascending product order for every entry, while the original list keeps its order for
            // the batch rows. Two concurrent entries therefore do not lock the same products in
            // opposite order.
            ArrayList<ItemObdeVia> itensOrdenados = new ArrayList<>(lista);
            itensOrdenados.sort(Comparator.comparingInt(ItemObdeVia::getIdProduto));

            // Runs with the sorted list before any item is applied or validated, so every lock is
            // taken before the first product row is read.
            alteracoesPendentesDAO.bloquearParaAplicacao(cx, itensOrdenados);

            // Manual items get their pending changes applied before LORLANEX validation, on the same
            // connection, so validation reads the product row as those changes left it. Each item
            // is validated exactly once: manual items here, all others in the batch loop.
            for (ItemObdeVia item : itensOrdenados) {
                if (item.isEntradaManual()) {
                    alteracoesPendentesDAO.aplicar(cx, m.getIdFornecedor(), idFuncionario, item);
                    validarRequisitosLorlanex(item, psSelectLorlanex, psAtualizaLorlanex);
                }
            }

            // Iterates the original list, so the inserted rows follow the order in which the items
            // were listed, not the sorted order.
            for (ItemObdeVia i : lista) {

                int idProduto = i.getIdProduto();
                // Quantity and unit cost are the values the user confirmed, which
                // atualizarProporcaoProdutoDAO may have recalculated away from the XML values.
                BigDecimal quantidade = i.getQuantidadeInformado();
                BigDecimal valorcompra = i.getCustoInformado();

                if (!i.isEntradaManual()) {
                    validarRequisitosLorlanex(i, psSelectLorlanex, psAtualizaLorlanex);
                }

                psInsertEstoque.setInt(1, idNota);
                psInsertEstoque.setInt(2, idProduto);
                psInsertEstoque.setBigDecimal(3, quantidade);
                psInsertEstoque.setBigDecimal(4, valorcompra);
                psInsertEstoque.addBatch();

                psUpdateControle.setBigDecimal(1, valorcompra);
                psUpdateControle.setInt(2, idProduto);
                psUpdateControle.addBatch();

                psUpdateProdutoFornecedor.setInt(1, m.getIdFornecedor());
                psUpdateProdutoFornecedor.setInt(2, idProduto);
                psUpdateProdutoFornecedor.addBatch();

                // Lot rows are written only for lot-tracked items. Imported lots give one row each
                // with their own quantity. Otherwise a single row takes the item's own lot and
                // dates.
                if (i.isLoteValidade()) {

                    if (i.temLotesImportados()) {
                        for (LoteObdeVia lote : i.getLotesImportados()) {
                            adicionarLoteBatch(psInsertLote, idProduto, idFuncionario, idNota,
                                    lote.lote(), lote.quantidade(), lote.validade(), lote.fabricacao());
                        }
                    } else {
                        // A single lot receives the whole item quantity, for example 24 units
                        // gives one lot row with 24 in both quantity columns.
                        adicionarLoteBatch(psInsertLote, idProduto, idFuncionario, idNota,
                                i.getLote(), quantidade, i.getValidade(), i.getFabricacao());
                    }
                }

                psInsertProdEntrada.setInt(1, idNota);
                psInsertProdEntrada.setInt(2, idProduto);
                psInsertProdEntrada.setBigDecimal(3, quantidade);
                // Every item must carry a non-null tax object, since each tax column below reads
                // from it.
                psInsertProdEntrada.setString(4, i.getTributo().getNcm());
                // Origin text is parsed as an integer, with blank meaning 0; non-numeric text
                // throws NumberFormatException and aborts the whole entry.
                psInsertProdEntrada.setInt(5, intOrDefault(i.getTributo().getOrig()));
                psInsertProdEntrada.setBigDecimal(6, i.getTributo().getvUnid());
                psInsertProdEntrada.setBigDecimal(7, i.getTributo().getValorBruto());
                psInsertProdEntrada.setString(8, i.getTributo().getCstICMS());
                psInsertProdEntrada.setInt(9, i.getTributo().getModBC());
                psInsertProdEntrada.setBigDecimal(10, i.getTributo().getpICMS());
                psInsertProdEntrada.setBigDecimal(11, i.getTributo().getpRedBC());
                psInsertProdEntrada.setBigDecimal(12, i.getTributo().getvBCICMS());
                psInsertProdEntrada.setBigDecimal(13, i.getTributo().getvICMS());
                psInsertProdEntrada.setInt(14, i.getTributo().getModBCST());
                psInsertProdEntrada.setBigDecimal(15, i.getTributo().getpICMSST());
                psInsertProdEntrada.setBigDecimal(16, i.getTributo().getpRedBCST());
                psInsertProdEntrada.setBigDecimal(17, i.getTributo().getpMVAST());
                psInsertProdEntrada.setBigDecimal(18, i.getTributo().getvBCICMSST());
                psInsertProdEntrada.setBigDecimal(19, i.getTributo().getvICMSST());
                psInsertProdEntrada.setString(20, i.getTributo().getCstPIS());
                psInsertProdEntrada.setBigDecimal(21, i.getTributo().getpPIS());
                psInsertProdEntrada.setBigDecimal(22, i.getTributo().getvPIS());
                psInsertProdEntrada.setString(23, i.getTributo().getCstCOFINS());
                psInsertProdEntrada.setBigDecimal(24, i.getTributo().getpCOFINS());
                psInsertProdEntrada.setBigDecimal(25, i.getTributo().getvCOFINS());
                psInsertProdEntrada.setString(26, i.getTributo().getCstIPI());
                psInsertProdEntrada.setBigDecimal(27, i.getTributo().getpIPI());
                psInsertProdEntrada.setBigDecimal(28, i.getTributo().getvIPI());
                psInsertProdEntrada.setString(29, i.getTributo().getcEnq());
                psInsertProdEntrada.setString(30, i.getTributo().getcSelo());
                psInsertProdEntrada.setBigDecimal(31, i.getTributo().getqSelo());
                psInsertProdEntrada.setString(32, i.getTributo().getClEnq());
                psInsertProdEntrada.setString(33, i.getTributo().getCNPJProd());
                psInsertProdEntrada.setBigDecimal(34, i.getTributo().getpST());
                psInsertProdEntrada.setBigDecimal(35, i.getTributo().getvICMSSubstituto());
                psInsertProdEntrada.setBigDecimal(36, i.getTributo().getvICMSSTRet());
                psInsertProdEntrada.setBigDecimal(37, i.getTributo().getvBCPIS());
                psInsertProdEntrada.setBigDecimal(38, i.getTributo().getvBCCOFINS());
                psInsertProdEntrada.setBigDecimal(39, i.getTributo().getpRedBCEfet());
                psInsertProdEntrada.setBigDecimal(40, i.getTributo().getvBCEfet());
                psInsertProdEntrada.setBigDecimal(41, i.getTributo().getpICMSEfet());
                psInsertProdEntrada.setBigDecimal(42, i.getTributo().getvICMSEfet());
                psInsertProdEntrada.setBigDecimal(43, i.getTributo().getvBCFCPSTRet());
                psInsertProdEntrada.setBigDecimal(44, i.getTributo().getvFCPSTRet());
                psInsertProdEntrada.setBigDecimal(45, i.getTributo().getpFCPSTRet());
                psInsertProdEntrada.setBigDecimal(46, i.getTributo().getvBCSTDest());
                psInsertProdEntrada.setBigDecimal(47, i.getTributo().getvICMSSTDest());
                psInsertProdEntrada.setString(48, i.getTributo().getCSOSN());
                psInsertProdEntrada.setBigDecimal(49, i.getTributo().getvBCSTRet());
                psInsertProdEntrada.setBigDecimal(50, i.getTributo().getvBCIPI());
                psInsertProdEntrada.setString(51, i.getTributo().getNumitem());
                psInsertProdEntrada.setString(52, i.getTributo().getCFOP());
                psInsertProdEntrada.setString(53, i.getTributo().getCFOPEntrada());
                psInsertProdEntrada.setBigDecimal(54, i.getTributo().getvDesc());
                psInsertProdEntrada.setBigDecimal(55, i.getTributo().getvProd());
                psInsertProdEntrada.setString(56, i.getTributo().getcBenef());
                psInsertProdEntrada.setString(57, i.getTributo().getCEST());
                psInsertProdEntrada.setString(58, i.getTributo().getcProdANVISA());
                psInsertProdEntrada.setString(59, i.getTributo().getxMotivoIsencaoAnvisa());
                // The maximum consumer price arrives as text; decimalOuZero turns blank or
                // unreadable text into zero instead of null.
                psInsertProdEntrada.setBigDecimal(60, decimalOuZero(i.getTributo().getvPMC()));
                psInsertProdEntrada.setString(61, i.getTributo().getExtipi());
                // The NVE codes are stored as one comma-separated string, for example ["A1","B2"]
                // becomes "A1,B2", and an empty list becomes an empty string.
                psInsertProdEntrada.setString(62, String.join(",", i.getTributo().getNves()));
                psInsertProdEntrada.setString(63, i.getTributo().getIndEscala());
                psInsertProdEntrada.setString(64, i.getTributo().getCnpjFabricante());
                psInsertProdEntrada.setString(65, i.getTributo().getcCredPresumido());
                psInsertProdEntrada.setString(66, i.getTributo().getCstIbsCbs());
                psInsertProdEntrada.setString(67, i.getTributo().getcClassTribIbsCbs());
                psInsertProdEntrada.setBigDecimal(68, i.getTributo().getvBcIbsCbs());
                psInsertProdEntrada.setBigDecimal(69, i.getTributo().getpIbsUf());
                psInsertProdEntrada.setBigDecimal(70, i.getTributo().getvIbsUf());
                psInsertProdEntrada.setBigDecimal(71, i.getTributo().getpIbsMun());
                psInsertProdEntrada.setBigDecimal(72, i.getTributo().getvIbsMun());
                psInsertProdEntrada.setBigDecimal(73, i.getTributo().getvIbs());
                psInsertProdEntrada.setBigDecimal(74, i.getTributo().getpCbs());
                psInsertProdEntrada.setBigDecimal(75, i.getTributo().getvCbs());
                psInsertProdEntrada.setBigDecimal(76, i.getTributo().getvIbsMono());
                psInsertProdEntrada.setBigDecimal(77, i.getTributo().getvCbsMono());
                psInsertProdEntrada.setString(78, i.getTributo().getCstIs());
                psInsertProdEntrada.setString(79, i.getTributo().getcClassTribIs());
                psInsertProdEntrada.setBigDecimal(80, i.getTributo().getvBcIs());
                psInsertProdEntrada.setBigDecimal(81, i.getTributo().getpIs());
                psInsertProdEntrada.setBigDecimal(82, i.getTributo().getpIsEspec());
                psInsertProdEntrada.setBigDecimal(83, i.getTributo().getvIs());
                psInsertProdEntrada.setString(84, i.getTributo().getIbsCbsXml());
                psInsertProdEntrada.setString(85, i.getTributo().getImpostoSeletivoXml());

                psInsertProdEntrada.addBatch();
            }

            // Batches run only after every item passed validation. Any batch failure propagates to
            // the caller's rollback, which also undoes the LORLANEX updates already executed.
            psInsertEstoque.executeBatch();
            // Runs after the stock inserts, so the last-purchase cost always comes from this
            // note's items.
            psUpdateControle.executeBatch();
            psUpdateProdutoFornecedor.executeBatch();
            psInsertLote.executeBatch();
            psInsertProdEntrada.executeBatch();
        }
    }

    /**
     * Queues one lot row. The same quantity goes into both quant and quantidade. Validity and
     * manufacture dates must be non-null, because getTime() is called on each;
     * validarRequisitosLorlanex ensures this only for products whose class is above zero.
     */
    private void adicionarLoteBatch(PreparedStatement ps,
                                    int idProduto,
                                    int idFuncionario,
                                    int idNota,
                                    String lote,
                                    BigDecimal quantidade,
                                    java.util.Date validade,
                                    java.util.Date fabricacao)
            throws SQLException {
        ps.setInt(1, idProduto);
        ps.setInt(2, idFuncionario);
        ps.setString(3, lote);
        ps.setBigDecimal(4, quantidade);
        ps.setBigDecimal(5, quantidade);
        ps.setDate(6, new java.sql.Date(validade.getTime()));
        ps.setInt(7, idNota);
        ps.setDate(8, new java.sql.Date(fabricacao.getTime()));
        ps.addBatch();
    }

    /**
     * Enforces the rules for controlled products on the locked product row. A missing product
     * throws SQLException. A class of zero or below means no requirement, and the method returns
     * without updating. Otherwise the type must be 0 or 1, the lot data must be complete, and a
     * code must match the type's format. Only then is the product updated. Example: type 0 with
     * item code "1.2345.6789.001-2" gives digits "1234567890012", 13 digits starting with 1, which
     * is accepted and stored.
     */
    private void validarRequisitosLorlanex(ItemObdeVia item,
                                        PreparedStatement psSelect,
                                        PreparedStatement psAtualiza) throws Exception {
        psSelect.setInt(1, item.getIdProduto());
        try (ResultSet rs = psSelect.executeQuery()) {
            if (!rs.next()) {
                throw new SQLException("Produto não encontrado: " + item.getIdProduto());
            }
            // getInt returns 0 for SQL NULL, so a product with no class recorded counts as not
            // controlled.
            int classe = rs.getInt("classesngpc");
            if (classe <= 0) {
                return;
            }
            int tipo = rs.getInt("tiposngpc");
            if (tipo != 0 && tipo != 1) {
                throw new IllegalArgumentException("Tipo LORLANEX inválido no cadastro do produto: " + item.getProduto());
            }
            // With imported lots, every lot needs a non-blank number, a positive quantity and both
            // dates. Without them, the item's own single lot number and dates are checked instead;
            // its quantity is not checked here.
            boolean lotesCompletos = item.temLotesImportados()
                    ? item.getLotesImportados().stream().allMatch(lote ->
                    lote.lote() != null
                            && !lote.lote().isBlank()
                            && lote.quantidade() != null
                            && lote.quantidade().signum() > 0
                            && lote.fabricacao() != null
                            && lote.validade() != null)
                    : item.getLote() != null && !item.getLote().isBlank()
                    && item.getFabricacao() != null && item.getValidade() != null;
            // Complete lot data is not enough: the item itself must also be flagged as
            // lot-tracked.
            if (!item.isLoteValidade() || !lotesCompletos) {
                throw new IllegalArgumentException("Produto controlado exige lote, fabricação e validade: " + item.getProduto());
            }
            String codigoItem = somenteDigitos(item.getCodigoAnvisa());
            String codigoCadastro = somenteDigitos(rs.getString("codanvisa"));
            // The item's code wins whenever it has at least one digit; otherwise the code already
            // on the product is used. A code made only of punctuation counts as blank.
            String codigo = codigoItem.isBlank() ? codigoCadastro : codigoItem;
            // Type 0 needs a 1 followed by 12 or 13 digits, so 13 or 14 digits in total. Type 1
            // needs exactly 5 digits; "123456" fails.
            boolean valido = tipo == 0
                    ? codigo.matches("1\\d{12,13}")
                    : tipo == 1 && codigo.matches("\\d{5}");
            if (!valido) {
                throw new IllegalArgumentException(
                        tipo == 1
                                ? "Insumo controlado exige código DCB de 5 dígitos: " + item.getProduto()
                                : "Produto controlado exige registro MS válido de 13 ou 14 dígitos: "
                                + item.getProduto());
            }
            // The accepted code is written back even when it came from the product itself, so the
            // stored code ends up as digits only.
            psAtualiza.setString(1, codigo);
            psAtualiza.setInt(2, item.getIdProduto());
            psAtualiza.executeUpdate();
        }
    }

    /**
     * Keeps only ASCII digits: "12.345-6" becomes "123456". Null becomes an empty string, which
     * the caller treats as having no code.
     */
    private String somenteDigitos(String valor) {
        return valor == null ? "" : valor.replaceAll("[^0-9]", "");
    }

    /**
     * Blank or null becomes 0; other text must be an integer once trimmed, or
     * NumberFormatException is thrown.
     */
    private int intOrDefault(String valor) {
        if (valor == null || valor.isBlank()) {
            return 0;
        }
        return Integer.parseInt(valor.trim());
    }

    /**
     * Entry point for saving a note. Its steps run in order on one transaction: load the supplier
     * name and expense rule, check for a duplicate, insert the header, insert the items, link any
     * re-entry, queue the outbox, mark the manifest, then commit. Every failure is rolled back and
     * rethrown wrapped; see the outer catch.
     */
    public void inserirEntrada(ObdeViaEModel m) throws Exception {

        try {

            // try-with-resources closes the connection after the commit or the rollback, whichever
            // path is taken.
            try (Connection cx = new ConexaoBD().conexao_2) {

                // With auto-commit off, the header, items, locks and outbox rows become visible
                // only at the commit below.
                cx.setAutoCommit(false);
                try {
                    // Only notes typed by hand have their number trimmed; XML notes keep the
                    // number as parsed.
                    if (m.getEntradaXML() == null && m.getNumeroNF() != null) {
                        m.setNumeroNF(m.getNumeroNF().trim());
                    }

                    // The fantasy name and expense rule are set on the model before any other
                    // step, so the duplicate message and outboxService.enfileirarSePossivel both
                    // receive them.
                    String fantasia = pesquisaDAO.carregarFantasiaFornecedor(cx, m.getIdFornecedor());

                    int regraDespesa = pesquisaDAO.carregarRegraDespesa(cx);

                    m.setFantasia(fantasia);
                    m.setRegraDespesa(regraDespesa);

                    Long idEstornoReentrada = null;

                    EntradaXML xmlEntrada = m.getEntradaXML();
                    // An XML note with a key is checked by key only; otherwise the number and
                    // supplier pair is checked. In both cases the lock call comes before the
                    // existence check on this same connection. A note with neither a key nor a
                    // number skips the duplicate check.
                    if (xmlEntrada != null && xmlEntrada.getChNFe() != null && !xmlEntrada.getChNFe().isBlank()) {
                        pesquisaDAO.bloquearChaveNfe(cx, xmlEntrada.getChNFe());
                        if (pesquisaDAO.existeChaveNfe(cx, xmlEntrada.getChNFe())) {
                            // A duplicate is accepted only when a reversed earlier entry of the
                            // same note is found; its id is kept so the new note can be linked to
                            // it after insertion.
                            idEstornoReentrada = pesquisaDAO.localizarEstornoReentradaPorChave(cx, xmlEntrada.getChNFe());
                            if (idEstornoReentrada == null) {
                                throw new Exception("ERRO: A NF-e de chave " + xmlEntrada.getChNFe() + " ja foi lancada.");
                            }
                        }
                    } else if (m.getNumeroNF() != null && !m.getNumeroNF().isBlank()) {
                        pesquisaDAO.bloquearNotaFornecedor(cx, m.getNumeroNF(), m.getIdFornecedor());
                        boolean existe = pesquisaDAO.existeNotaFornecedor(cx, m.getNumeroNF(), m.getIdFornecedor());
                        if (existe) {
                            idEstornoReentrada = pesquisaDAO.localizarEstornoReentradaPorNotaFornecedor(
                                    cx,
                                    m.getNumeroNF(),
                                    m.getIdFornecedor()
                            );
                            if (idEstornoReentrada == null) {
                                throw new Exception(
                                        "ERRO: A nota fiscal n. "
                                                + m.getNumeroNF()
                                                + " do fornecedor "
                                                + fantasia
                                                + " já foi lançada."
                                );
                            }
                        }
                    }

                    int idFuncionario = ObdeViaContext.idFunc;
                    int idNota = inserirNotaFiscal(cx, m, idFuncionario);

                    // Items need the generated note id, so they must be inserted after the header.
                    inserirMovimentosItens(cx, idNota, m);
                    if (idEstornoReentrada != null) {
                        // Recorded after the items succeed, so a validation failure leaves the
                        // reversed entry unlinked once the rollback runs.
                        pesquisaDAO.registrarReentradaEstornada(cx, idEstornoReentrada, idNota, idFuncionario);
                    }
                    outboxService.enfileirarSePossivel(cx, idNota, m);
                    // Only notes imported from a manifest carry an NSU; hand-typed and plain XML
                    // notes skip this step.
                    if (xmlEntrada != null && xmlEntrada.getManifestoNsu() != null) {
                        manifestoEntradaDAO.marcarImportado(cx, xmlEntrada.getManifestoNsu());
                    }

                    cx.commit();
                } catch (Exception e) {
                    // If the rollback itself fails, that error is attached as suppressed, so the
                    // original cause is the one rethrown.
                    try {
                        cx.rollback();
                    } catch (SQLException rollbackError) {
                        e.addSuppressed(rollbackError);
                    }
                    throw e;
                }
            }

        } catch (Exception e) {
            // Every failure, including duplicate and LORLANEX validation messages and connection
            // errors, reaches the caller as a plain Exception whose message starts with "ERRO
            // SQL:" and a line break, with the original kept as cause.
            throw new Exception("ERRO SQL:\n" + e.getMessage(), e);
        }
    }

    /**
     * Rescales an item to a new supplier proportion while keeping its total cost. Example: stored
     * proportion 12 and 24 units entered give a base of 2 supplier units. A new proportion of 10
     * then gives 20 units, and a total cost of 240 gives a unit cost of 12. Imported items have
     * the proportion saved right away; manual items only record it as pending on the item.
     */
    public ItemObdeVia atualizarProporcaoProdutoDAO(int idFornecedor,
                                                           ItemObdeVia it,
                                                           BigDecimal novaProporcao) throws Exception {

        if (idFornecedor == 300000) {
            throw new Exception("Fornecedor não informado");
        }

        // Both guards run before any connection is opened.
        if (novaProporcao == null || novaProporcao.compareTo(BigDecimal.ZERO) <= 0) {
            throw new Exception("A proporção deve ser maior que zero");
        }

        // When parameter 3 is null, the code filter always holds and any link of the product to
        // the supplier matches. LIMIT 2 is enough to tell one match from several.
        String sqlSelect = """
                select id_distribuidor, proporcao, codigofornecedor
                from tbl_distribuidor
                where id_fornecedor = ?
                  and id_produto = ?
                  and (? is null or codigofornecedor = ?)
                limit 2
                """;

        try (Connection cx = new ConexaoBD().conexao_2;
             PreparedStatement ps = cx.prepareStatement(sqlSelect)) {

            ps.setInt(1, idFornecedor);
            ps.setInt(2, it.getIdProduto());
            String codigoFornecedor = it.getCodigoFornecedor();
            // A blank supplier code is bound as null, so it matches any code rather than only an
            // empty one.
            if (codigoFornecedor != null && !codigoFornecedor.isBlank()) {
                ps.setString(3, codigoFornecedor);
                ps.setString(4, codigoFornecedor);
            } else {
                ps.setNull(3, Types.VARCHAR);
                ps.setNull(4, Types.VARCHAR);
            }

            try (ResultSet rs = ps.executeQuery()) {

                if (!rs.next()) {
                    throw new Exception("Este produto não está vinculado ao fornecedor");
                }

                BigDecimal proporcaoOriginal = rs.getBigDecimal("proporcao");
                String codigoEncontrado = rs.getString("codigofornecedor");
                int idDistribuidor = rs.getInt("id_distribuidor");

                // Exactly one link is required: none or two are both rejected before anything is
                // changed.
                if (rs.next()) {
                    throw new Exception("Existe mais de um vínculo deste produto com o fornecedor");
                }

                BigDecimal proporcaoCalculo = proporcaoOriginal;
                // A missing, zero or negative stored proportion is treated as 1, so the division
                // below always has a positive divisor.
                if (proporcaoCalculo == null || proporcaoCalculo.compareTo(BigDecimal.ZERO) <= 0) {
                    proporcaoCalculo = BigDecimal.ONE;
                }

                BigDecimal quantidadeAtual = it.getQuantidadeInformado();
                BigDecimal custoTotal = it.getCustoTotalInformado();
                BigDecimal quantidadeFornecedor = it.getQuantidadeFornecedorBase();
                // The base quantity is computed once and cached on the item. Later changes then
                // scale from it instead of from the previous result, so 10 followed by 6 yields 2
                // × 6 = 12 rather than 20 / 12 × 6. DECIMAL32 keeps 7 significant digits.
                if (quantidadeFornecedor == null) {
                    quantidadeFornecedor = quantidadeAtual.divide(proporcaoCalculo, MathContext.DECIMAL32);
                    it.setQuantidadeFornecedorBase(quantidadeFornecedor);
                }

                BigDecimal novaQuantidade = quantidadeFornecedor.multiply(novaProporcao);
                // A supplier base of zero makes the new quantity zero, and this division then
                // throws ArithmeticException before the item is changed.
                BigDecimal novoCustoUnitario = custoTotal.divide(novaQuantidade, MathContext.DECIMAL32);

                it.setCodigoFornecedor(codigoEncontrado);

                // For manual items nothing is written to tbl_distribuidor here; the link id, old
                // and new proportions and a pending flag are stored on the item instead.
                if (it.isEntradaManual()) {
                    it.setIdDistribuidorPendente(idDistribuidor);
                    it.setProporcaoOriginal(proporcaoOriginal);
                    it.setProporcaoPendente(novaProporcao);
                    it.setAtualizacaoProporcaoPendente(true);
                } else {
                    try (PreparedStatement psUpdate = cx.prepareStatement(
                            "update tbl_distribuidor set proporcao = ? where id_distribuidor = ?")) {
                        psUpdate.setBigDecimal(1, novaProporcao);
                        psUpdate.setInt(2, idDistribuidor);
                        // The update must change exactly one row; otherwise it throws before the
                        // item's quantity and cost are touched.
                        if (psUpdate.executeUpdate() != 1) {
                            throw new SQLException("Falha ao atualizar a proporcao do produto importado.");
                        }
                    }
                }

                // Runs only after the database step succeeded. The cached base quantity and
                // supplier code set above remain on the item even if the update fails.
                aplicarCalculosProporcao(it, novaQuantidade, novoCustoUnitario, custoTotal);
            }
        }

        return it;
    }

    /**
     * Sets the new quantity and unit cost, then recomputes the margin from the unchanged sale
     * price and the new cost. Only manual items also copy the new unit cost and total into their
     * tax object; imported items keep the unit and product values read from the XML.
     */
    void aplicarCalculosProporcao(ItemObdeVia it,
                                  BigDecimal novaQuantidade,
                                  BigDecimal novoCustoUnitario,
                                  BigDecimal custoTotal) {
        it.setQuantidadeInformado(novaQuantidade);
        it.setCustoInformado(novoCustoUnitario);
        it.setMargemInformado(
                FuncaoMargem.margemProdutoAtravesPrecoCusto(
                        it.getPrecoInformado(),
                        novoCustoUnitario
                )
        );
        if (!it.isEntradaManual()) {
            return;
        }
        if (it.getTributo() != null) {
            it.getTributo().setvUnid(it.getCustoInformado());
            it.getTributo().setValorBruto(custoTotal);
            it.getTributo().setvProd(custoTotal);
        }
    }
}
