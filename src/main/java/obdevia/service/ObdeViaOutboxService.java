/*
 * When the WELVIVIO module is enabled, records a stock entry as a JSON event row in multi_outbox.
 * It uses the caller's connection, so the insert shares that connection's transaction state.
 * enfileirarSePossivel builds an ordered map of the invoice header, its items and each item's
 * lots. enfileirar serializes that map with Jackson and inserts it with a random UUID, event type
 * NOVO, destination mode TODAS, null destinations, group 0 and the trimmed system id from
 * WelvivioContext. Any failure while building or inserting is rethrown as one Exception with the
 * original as its cause.
 */
package obdevia.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import core.permissao.Modulos;

import obdevia.model.ObdeViaEModel;
import obdevia.model.ItemObdeVia;
import obdevia.model.LoteObdeVia;
import obdevia.xml.EntradaXML;
import obdevia.xml.Produto;

import java.sql.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import welvivio.WelvivioContext;

public class ObdeViaOutboxService {

    private static final String TIPO_EVENTO_NOVO = "NOVO";
    private static final String TIPO_ENTIDADE_ENTRADA_ESTOQUE = "multi_entrada_estoque";
    private static final String DESTINO_MODO_TODAS = "TODAS";

    /**
     * One mapper is reused for every event. Because the maps are LinkedHashMaps, the JSON object
     * keys keep their insertion order.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    public void enfileirarSePossivel(Connection cx, int idNota, ObdeViaEModel entrada) throws Exception {
        // Returns without writing anything when the module is off, so callers need no check of
        // their own.
        if (!Modulos.isWELVIVIO()) {
            return;
        }

        try {
            Map<String, Object> dados = dadosEntrada(idNota, entrada);
            enfileirar(cx, dados);
        } catch (Exception e) {
            // Building the map, reading the system id, and running the insert all fail with this
            // same message.
            throw new Exception("Falha ao registrar a sincronizacao welvivio da entrada.", e);
        }
    }

    private void enfileirar(Connection cx, Map<String, Object> dadosEvento) throws Exception {
        // Read before the statement is prepared, so a missing system id fails without touching the
        // connection.
        String idSistema = idSistemaOrigem();
        try (PreparedStatement ps = cx.prepareStatement(sqlInserirOutbox())) {
            // Each call gets a new UUID, so enqueuing the same invoice twice gives two separate
            // events.
            ps.setObject(1, UUID.randomUUID());
            ps.setString(2, TIPO_EVENTO_NOVO);
            ps.setString(3, TIPO_ENTIDADE_ENTRADA_ESTOQUE);
            // Types.OTHER binds the JSON string so that the ?::jsonb placeholder can cast it on
            // the database side.
            ps.setObject(4, objectMapper.writeValueAsString(dadosEvento), Types.OTHER);
            ps.setString(5, DESTINO_MODO_TODAS);
            // Always passes null, so destinos is stored as SQL NULL together with mode TODAS.
            setDestinos(cx, ps, 6, null);
            ps.setInt(7, 0);
            ps.setString(8, idSistema);

            // Any row count other than exactly one is treated as an error, which the caller then
            // wraps.
            if (ps.executeUpdate() != 1) {
                throw new IllegalStateException("Evento da entrada nao foi inserido na multi_outbox.");
            }
        }
    }

    /**
     * Header fields come from the model. Series, access key and raw XML are null when the entry
     * has no EntradaXML.
     */
    private Map<String, Object> dadosEntrada(int idNota, ObdeViaEModel entrada) {
        EntradaXML xml = entrada.getEntradaXML();
        Map<String, Object> dados = new LinkedHashMap<>();
        dados.put("idNotafiscalLocal", idNota);
        dados.put("numeroNf", entrada.getNumeroNF());
        dados.put("idFornecedor", entrada.getIdFornecedor());
        dados.put("fornecedor", entrada.getFantasia());
        dados.put("dataEmissao", formatarData(entrada.getDataEmissao()));
        dados.put("valorNota", entrada.getValorNotaFiscal());
        dados.put("serie", xml == null ? null : xml.getSerie());
        dados.put("chnfe", xml == null ? null : xml.getChNFe());
        dados.put("xml", xml == null ? null : xml.getXml());
        dados.put("itens", dadosItens(entrada.getListaItemObdeVia()));
        return dados;
    }

    /**
     * Package-visible. A null list becomes an empty JSON array rather than null.
     */
    List<Map<String, Object>> dadosItens(List<ItemObdeVia> itens) {
        List<Map<String, Object>> dadosItens = new ArrayList<>();
        if (itens == null) {
            return dadosItens;
        }

        for (ItemObdeVia item : itens) {
            Map<String, Object> dados = new LinkedHashMap<>();
            // When the item has tax data from getTributo, tax fields come from that data;
            // otherwise they come from the item's own getters. In that second case, fields that
            // exist only on the tax data (cfopEntrada, the ANVISA fields and the IBS/CBS/IS
            // values) are sent as null.
            Produto fiscal = item.getTributo();
            dados.put("idProduto", item.getIdProduto());
            dados.put("codigoProduto", item.getCodigoProduto());
            dados.put("codigoBarras", item.getCodigoBarras());
            dados.put("produto", item.getProduto());
            dados.put("localizacao", item.getLocalizacao());
            dados.put("codigoFornecedor", item.getCodigoFornecedor());
            dados.put("quantidade", item.getQuantidadeInformado());
            dados.put("custoUnitario", item.getCustoInformado());
            dados.put("custoTotal", item.getCustoTotalInformado());
            dados.put("preco", item.getPrecoInformado());
            dados.put("margem", item.getMargemInformado());
            dados.put("ncm", fiscal == null ? item.getNcm() : fiscal.getNcm());
            dados.put("cest", fiscal == null ? item.getCest() : fiscal.getCEST());
            // The same value is written under both cfop and cfopNota.
            String cfopNota = fiscal == null ? item.getCfop() : fiscal.getCFOP();
            dados.put("cfop", cfopNota);
            dados.put("cfopNota", cfopNota);
            dados.put("cfopEntrada", fiscal == null ? null : fiscal.getCFOPEntrada());
            dados.put("origem", fiscal == null ? item.getOrigem() : fiscal.getOrig());
            // With tax data, the ICMS CST is used, and CSOSN is used only when the CST is null: an
            // item with a null CST and CSOSN 102 sends 102.
            dados.put("cst", fiscal == null
                    ? item.getCst()
                    : fiscal.getCstICMS() == null ? fiscal.getCSOSN() : fiscal.getCstICMS());
            dados.put("icms", fiscal == null ? item.getIcms() : fiscal.getpICMS());
            dados.put("icmsst", fiscal == null ? item.getIcmsst() : fiscal.getpICMSST());
            dados.put("cstPis", fiscal == null ? item.getCstPIS() : fiscal.getCstPIS());
            dados.put("pisAliq", fiscal == null ? item.getPisAliq() : fiscal.getpPIS());
            dados.put("valorPis", fiscal == null ? item.getValorPis() : fiscal.getvPIS());
            dados.put("cstCofins", fiscal == null ? item.getCstCofins() : fiscal.getCstCOFINS());
            dados.put("cofinsAliq", fiscal == null ? item.getCofinsAliq() : fiscal.getpCOFINS());
            dados.put("valorCofins", fiscal == null ? item.getValorCofins() : fiscal.getvCOFINS());
            dados.put("cstIpi", fiscal == null ? item.getCstIPI() : fiscal.getCstIPI());
            dados.put("ipi", fiscal == null ? item.getIPI() : fiscal.getpIPI());
            dados.put("valorIpi", fiscal == null ? item.getValorIPI() : fiscal.getvIPI());
            dados.put("cbenef", fiscal == null ? item.getCodBeneficioFiscal() : fiscal.getcBenef());
            dados.put("codigoAnvisaXml", fiscal == null ? null : fiscal.getcProdANVISA());
            dados.put("motivoIsencaoAnvisa", fiscal == null ? null : fiscal.getxMotivoIsencaoAnvisa());
            dados.put("cstIbsCbs", fiscal == null ? null : fiscal.getCstIbsCbs());
            dados.put("cclassTribIbsCbs", fiscal == null ? null : fiscal.getcClassTribIbsCbs());
            dados.put("baseIbsCbs", fiscal == null ? null : fiscal.getvBcIbsCbs());
            dados.put("valorIbs", fiscal == null ? null : fiscal.getvIbs());
            dados.put("valorCbs", fiscal == null ? null : fiscal.getvCbs());
            dados.put("cstIs", fiscal == null ? null : fiscal.getCstIs());
            dados.put("cclassTribIs", fiscal == null ? null : fiscal.getcClassTribIs());
            dados.put("valorIs", fiscal == null ? null : fiscal.getvIs());
            // Both the single-lot fields and the full list of imported lots are sent.
            dados.put("lote", item.getLote());
            dados.put("fabricacao", formatarData(item.getFabricacao()));
            dados.put("validade", formatarData(item.getValidade()));
            dados.put("lotes", dadosLotes(item));
            dadosItens.add(dados);
        }
        return dadosItens;
    }

    private List<Map<String, Object>> dadosLotes(ItemObdeVia item) {
        List<Map<String, Object>> lotes = new ArrayList<>();
        // Needs a non-null lot list; an empty list gives an empty JSON array.
        for (LoteObdeVia lote : item.getLotesImportados()) {
            Map<String, Object> dados = new LinkedHashMap<>();
            dados.put("lote", lote.lote());
            dados.put("quantidade", lote.quantidade());
            dados.put("fabricacao", formatarData(lote.fabricacao()));
            dados.put("validade", formatarData(lote.validade()));
            lotes.add(dados);
        }
        return lotes;
    }

    private String idSistemaOrigem() {
        String idSistema = WelvivioContext.idSistema;
        // A null or blank id aborts the insert; surrounding whitespace is trimmed before the id is
        // stored.
        if (idSistema == null || idSistema.isBlank()) {
            throw new IllegalStateException("idSistema nao encontrado para gravar entrada de estoque na multi_outbox");
        }

        return idSistema.trim();
    }

    /**
     * Formats as year-month-day with no time part; a null date stays null in the JSON.
     */
    private String formatarData(Date data) {
        return data == null ? null : new SimpleDateFormat("yyyy-MM-dd").format(data);
    }

    /**
     * A null or empty list binds SQL NULL typed as ARRAY; otherwise the list becomes a text[]
     * array built on the connection.
     */
    private void setDestinos(Connection cx, PreparedStatement ps, int index, List<String> destinos) throws Exception {
        if (destinos == null || destinos.isEmpty()) {
            ps.setNull(index, Types.ARRAY);
            return;
        }

        Array arr = cx.createArrayOf("text", destinos.toArray(new String[0]));
        ps.setArray(index, arr);
    }

    /**
     * The eight placeholders follow the setter order in enfileirar. The casts convert the UUID and
     * the JSON text on the database side.
     */
    private String sqlInserirOutbox() {
        return "INSERT INTO public.multi_outbox (\n"
                + "    entidade_uuid,\n"
                + "    tipo_evento,\n"
                + "    tipo_entidade,\n"
                + "    dados_evento,\n"
                + "    destino_modo,\n"
                + "    destinos,\n"
                + "    id_grupo,\n"
                + "    id_sistema_origem\n"
                + ")\n"
                + "VALUES (?::uuid, ?, ?, ?::jsonb, ?, ?, ?, ?)\n";
    }
}
