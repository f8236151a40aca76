/*
 * Records a new order-transfer event in the multi_outbox table. enfileirar checks the required
 * arguments, builds the event data as an ordered map and serializes it to JSON. It then inserts
 * one row on the conexao_2 connection, with destination mode TODAS and no explicit destination
 * list.
 */
package pdv.welvivio.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import conexao.ConexaoBD;

import java.math.BigDecimal;
import java.sql.Array;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class TransferenciaPedidoOutboxService {
    private static final String TIPO_EVENTO_NOVO = "NOVO";
    private static final String TIPO_ENTIDADE_TRANSFERENCIA_PEDIDO = "multi_transf_pedido";
    private static final String DESTINO_MODO_TODAS = "TODAS";

    /**
     * Jackson mapper reused by every call; it turns the data map into the JSON text stored in
     * dados_evento.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    public void enfileirar(String idSistema,
                           Integer numeroPedido,
                           Integer status,
                           Timestamp emissao,
                           BigDecimal valorliq,
                           String xml) throws Exception {
        // idSistema, numeroPedido, emissao, valorliq and a non-blank xml are required. status is
        // not checked and may be null, in which case the JSON holds null for it.
        if (idSistema == null || idSistema.isBlank()) {
            throw new IllegalStateException("idSistema nao encontrado para gravar transferencia Welvivio.");
        }
        if (numeroPedido == null) {
            throw new IllegalArgumentException("numeroPedido e obrigatorio para transferencia Welvivio.");
        }
        if (emissao == null) {
            throw new IllegalArgumentException("emissao e obrigatoria para transferencia Welvivio.");
        }
        if (valorliq == null) {
            throw new IllegalArgumentException("valorliq e obrigatorio para transferencia Welvivio.");
        }
        if (xml == null || xml.isBlank()) {
            throw new IllegalArgumentException("xml e obrigatorio para transferencia Welvivio.");
        }

        var dados = dadosEvento(numeroPedido, status, emissao, valorliq, xml);

        // Both the statement and the ConexaoBD are closed when the block ends, including when the
        // insert fails.
        try (ConexaoBD db = new ConexaoBD();
             PreparedStatement ps = db.conexao_2.prepareStatement(sqlInserirOutbox())) {

            // Each call gets a fresh random UUID, cast by the SQL, so repeated calls for the same
            // order insert separate rows.
            ps.setObject(1, UUID.randomUUID());
            ps.setString(2, TIPO_EVENTO_NOVO);
            ps.setString(3, TIPO_ENTIDADE_TRANSFERENCIA_PEDIDO);
            // Passed as Types.OTHER together with the ?::jsonb cast so the database parses the
            // JSON string as jsonb.
            ps.setObject(4, objectMapper.writeValueAsString(dados), Types.OTHER);
            ps.setString(5, DESTINO_MODO_TODAS);
            // No destination list is given, so destinos is stored as SQL NULL.
            setDestinos(db, ps, 6, null);
            // id_grupo is stored as 0 for every event.
            ps.setInt(7, 0);
            // Trimmed, so surrounding spaces in idSistema never reach id_sistema_origem.
            ps.setString(8, idSistema.trim());

            ps.executeUpdate();
        }
    }

    private Map<String, Object> dadosEvento(Integer numeroPedido,
                                            Integer status,
                                            Timestamp emissao,
                                            BigDecimal valorliq,
                                            String xml) {
        // Emissao becomes local date-time text with no zone offset, taken from the Timestamp as
        // seen in the JVM's default time zone.
        LocalDateTime emissaoLocal = emissao.toLocalDateTime();

        // LinkedHashMap keeps insertion order, so the JSON keys appear as numeroPedido, emissao,
        // status, valorliq, xml.
        Map<String, Object> dados = new LinkedHashMap<>();
        dados.put("numeroPedido", numeroPedido);
        dados.put("emissao", emissaoLocal.toString());
        dados.put("status", status);
        dados.put("valorliq", valorliq);
        dados.put("xml", xml);
        return dados;
    }

    private void setDestinos(ConexaoBD db,
                             PreparedStatement ps,
                             int index,
                             List<String> destinos) throws Exception {
        // A null or empty list becomes SQL NULL rather than an empty array; otherwise the strings
        // are bound as a text array.
        if (destinos == null || destinos.isEmpty()) {
            ps.setNull(index, Types.ARRAY);
            return;
        }

        Array arr = db.conexao_2.createArrayOf("text", destinos.toArray(new String[0]));
        ps.setArray(index, arr);
    }

    /**
     * Eight placeholders, matched by position to the setters in enfileirar; the uuid and jsonb
     * casts are applied by the database.
     */
    private String sqlInserirOutbox() {
        return """
            INSERT INTO public.multi_outbox (
                entidade_uuid,
                tipo_evento,
                tipo_entidade,
                dados_evento,
                destino_modo,
                destinos,
                id_grupo,
                id_sistema_origem
            )
            VALUES (?::uuid, ?, ?, ?::jsonb, ?, ?, ?, ?)
            """;
    }
}
