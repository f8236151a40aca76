/*
 * Records each client (PF or PJ) change as one row in the PostgreSQL multi_outbox table while the
 * WELVIVIO module is on. Each public method turns the client into an ordered field map, and
 * enfileirar serializes it to JSON with Jackson. It then inserts the row with a fresh random UUID,
 * the event type name, a fixed entity type, mode TODAS, a NULL destination list, group 0 and the
 * trimmed system id from WelvivioContext. Any failure while building or inserting is printed to
 * stderr and rethrown as an IllegalStateException. The ObjectMapper is the only instance state.
 */
package cadastro.welvivio.service;

import cadastro.clientepf.model.ClientePF;
import cadastro.clientepf.model.ClientePJObjeto;
import cadastro.clientepf.model.IEClientePF;

import com.fasterxml.jackson.databind.ObjectMapper;

import conexao.ConexaoBD;

import core.permissao.Modulos;

import java.sql.Array;
import java.sql.PreparedStatement;
import java.sql.Types;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import welvivio.WelvivioContext;
import welvivio.outbox.model.TipoEvento;

public class ClienteOutboxService {

        /**
         * Written to tipo_entidade for both PF and PJ rows, so readers tell the two apart only
         * through the tipoPessoa key inside the JSON payload.
         */
        private static final String TIPO_ENTIDADE_CLIENTE = "tbl_cliente";

        /**
         * Stored in destino_modo on every row, paired with a NULL destinos array because every
         * call here passes no destination list.
         */
        private static final String DESTINO_MODO_TODAS = "TODAS";

        /**
         * Serializes the payload maps to the JSON text that the insert casts to jsonb; the maps
         * are LinkedHashMaps, so keys come out in the order they were put.
         */
        private final ObjectMapper objectMapper = new ObjectMapper();

    // =====================================================
    // CLIENTE PF
    // =====================================================

    public void enfileirarPfSePossivel(
            final ClientePF cliente,
            final List<IEClientePF> inscricoes,
            final TipoEvento tipoEvento,
            final Integer status
    ) {
        // Nothing is written when the WELVIVIO module is off, so callers can invoke this without
        // checking the module themselves.
        if (!Modulos.isWELVIVIO()) {
            return;
        }

        // The catch covers the whole path: a null cliente (NullPointerException inside dadosPf), a
        // missing system id, JSON serialization and SQL errors alike.
        try {
            enfileirar(dadosPf(cliente, inscricoes, status), tipoEvento);
        } catch (final Exception e) {
            // idCliente tolerates null, so building this message cannot throw again when cliente
            // itself is null; the id then prints as "null".
            System.err.println("[MultiOutbox] Erro ao enfileirar cliente PF "
                    + idCliente(cliente) + ": " + e.getMessage());
            e.printStackTrace(System.err);
            // The exception is rethrown rather than swallowed, so the caller learns the outbox row
            // was not written even though the message says the local save already happened.
            throw falhaEnfileiramento("cliente PF", idCliente(cliente), e);
        }
    }

    // =====================================================
    // CLIENTE PJ
    // =====================================================

    public void enfileirarPjSePossivel(
            final ClientePJObjeto cliente,
            final TipoEvento tipoEvento,
            final Integer status
    ) {
        if (!Modulos.isWELVIVIO()) {
            return;
        }

        try {
            // Same flow as the PF path, but without any state-registration list.
            enfileirar(dadosPj(cliente, status), tipoEvento);
        } catch (final Exception e) {
            System.err.println("[MultiOutbox] Erro ao enfileirar cliente PJ "
                    + idCliente(cliente) + ": " + e.getMessage());
            e.printStackTrace(System.err);
            throw falhaEnfileiramento("cliente PJ", idCliente(cliente), e);
        }
    }

    /**
     * Builds the exception both public methods throw; a null idOrigem prints as text, e.g. "O
     * cliente PJ null foi salvo localmente, ...".
     */
    private IllegalStateException falhaEnfileiramento(
            final String tipo,
            final Integer idOrigem,
            final Exception causa
    ) {
        return new IllegalStateException(
                "O " + tipo + " " + idOrigem
                        + " foi salvo localmente, mas não foi possível registrá-lo na fila Welvivio.",
                causa
        );
    }

    private void enfileirar(
            final Map<String, Object> dadosEvento,
            final TipoEvento tipoEvento
    ) throws Exception {
        // Resolved before the connection is opened, so a missing system id fails without touching
        // the database.
        final String idSistema = idSistemaOrigem();

        // Try-with-resources closes the statement first and then ConexaoBD, even when a bind or
        // executeUpdate throws.
        try (
                final ConexaoBD db = new ConexaoBD();
                final PreparedStatement ps = db.conexao_2.prepareStatement(sqlInserirOutbox())
        ) {
            // A new random UUID on every call, not derived from the client; the client id travels
            // only inside the JSON as idClienteOrigem, so two saves of one client get two
            // different entidade_uuid values.
            ps.setObject(1, UUID.randomUUID());
            ps.setString(2, tipoEvento.name());
            ps.setString(3, TIPO_ENTIDADE_CLIENTE);
            // Types.OTHER sends the JSON string untyped so that the ?::jsonb cast in the SQL
            // converts it on the database side.
            ps.setObject(4, objectMapper.writeValueAsString(dadosEvento), Types.OTHER);
            ps.setString(5, DESTINO_MODO_TODAS);
            // Passing null makes setDestinos bind an SQL NULL of type ARRAY for destinos.
            setDestinos(db, ps, 6, null);
            // id_grupo is always 0 on this path.
            ps.setInt(7, 0);
            ps.setString(8, idSistema);

            ps.executeUpdate();
        }
    }

    private Map<String, Object> dadosPf(
            final ClientePF cliente,
            final List<IEClientePF> inscricoes,
            final Integer status
    ) {
        // Insertion order fixes the JSON key order, so PF and PJ payloads share the same first 24
        // keys in the same order, and PF adds inscricoesEstaduais as the 25th.
        final Map<String, Object> dados = new LinkedHashMap<>();
        dados.put("idClienteOrigem", cliente.getIdCliente());
        dados.put("tipoPessoa", "PF");
        dados.put("documento", cliente.getCpf());
        dados.put("nome", cliente.getNome());
        // Fields with no PF source (fantasia, im, consumidorFinal, contribuinte) are still written
        // as null so the payload keeps the same key set as the PJ one.
        dados.put("fantasia", null);
        // The birth date is stored as its toString text rather than as an object for Jackson to
        // serialize; a null date stays JSON null.
        dados.put("nascimento", cliente.getDataNasc() == null
                ? null
                : cliente.getDataNasc().toString());
        dados.put("ie", cliente.getInscricaoEstadual());
        dados.put("im", null);
        dados.put("cep", cliente.getCep());
        dados.put("logradouro", cliente.getEndereco());
        dados.put("numero", cliente.getNumero());
        dados.put("complemento", cliente.getComplemento());
        dados.put("bairro", cliente.getBairro());
        dados.put("cidade", cliente.getMunicipio());
        dados.put("uf", cliente.getUf());
        dados.put("telefone1", cliente.getTelefone1());
        dados.put("telefone2", cliente.getTelefone2());
        dados.put("email", cliente.getEmail());
        dados.put("observacao", cliente.getObservacao());
        dados.put("limiteCredito", cliente.getLimiteDeCredito());
        dados.put("atacado", cliente.getAtacado());
        dados.put("consumidorFinal", null);
        dados.put("contribuinte", null);
        // A null status defaults to 1; any other value, 0 included, passes through unchanged, e.g.
        // null gives "status":1 and 0 gives "status":0.
        dados.put("status", status == null ? 1 : status);
        // Never null in the payload: a missing or empty list becomes [].
        dados.put("inscricoesEstaduais", inscricoesPf(inscricoes));
        return dados;
    }

    private Map<String, Object> dadosPj(
            final ClientePJObjeto cliente,
            final Integer status
    ) {
        final Map<String, Object> dados = new LinkedHashMap<>();
        dados.put("idClienteOrigem", cliente.getIdCliente());
        dados.put("tipoPessoa", "PJ");
        dados.put("documento", cliente.getCnpj());
        dados.put("nome", cliente.getRazaoSocial());
        dados.put("fantasia", cliente.getFantasia());
        dados.put("nascimento", null);
        dados.put("ie", cliente.getInscEstadual());
        dados.put("im", cliente.getInscMunicipal());
        dados.put("cep", cliente.getCep());
        dados.put("logradouro", cliente.getEndereco());
        dados.put("numero", cliente.getNumero());
        dados.put("complemento", cliente.getComplemento());
        dados.put("bairro", cliente.getBairro());
        dados.put("cidade", cliente.getMunicipio());
        dados.put("uf", cliente.getUf());
        dados.put("telefone1", cliente.getTelefone1());
        dados.put("telefone2", cliente.getTelefone2());
        dados.put("email", cliente.getEmail());
        dados.put("observacao", cliente.getObservacao());
        dados.put("limiteCredito", cliente.getLimiteDeCredito());
        dados.put("atacado", cliente.getAtacado());
        dados.put("consumidorFinal", cliente.getConsumidorFinal());
        dados.put("contribuinte", cliente.getContribuinte());
        dados.put("status", status == null ? 1 : status);
        return dados;
    }

    private List<Map<String, Object>> inscricoesPf(final List<IEClientePF> inscricoes) {
        if (inscricoes == null || inscricoes.isEmpty()) {
            return List.of();
        }

        // Each registration becomes its own eight-key map, kept in input order; Stream.toList
        // returns an unmodifiable list.
        return inscricoes.stream().map(ie -> {
            final Map<String, Object> dados = new LinkedHashMap<>();
            dados.put("ie", ie.getIe());
            dados.put("cep", ie.getCep());
            dados.put("logradouro", ie.getLogradouro());
            dados.put("numero", ie.getNumero());
            dados.put("complemento", ie.getComplemento());
            dados.put("bairro", ie.getBairro());
            dados.put("cidade", ie.getCidade());
            dados.put("uf", ie.getUf());
            return dados;
        }).toList();
    }

    private String idSistemaOrigem() {
        final String idSistema = WelvivioContext.idSistema;

        // Blank counts as missing, so "   " fails the same way as null; otherwise surrounding
        // spaces are dropped, e.g. " abc " is stored as "abc".
        if (idSistema == null || idSistema.isBlank()) {
            throw new IllegalStateException(
                    "idSistema nao encontrado para gravar cliente na multi_outbox"
            );
        }

        return idSistema.trim();
    }

    /**
     * Null-safe lookups used only to build log lines and error messages.
     */
    private Integer idCliente(final ClientePF cliente) {
        return cliente == null ? null : cliente.getIdCliente();
    }

    private Integer idCliente(final ClientePJObjeto cliente) {
        return cliente == null ? null : cliente.getIdCliente();
    }

    private void setDestinos(
            final ConexaoBD db,
            final PreparedStatement ps,
            final int index,
            final List<String> destinos
    ) throws Exception {
        // Null and empty lists both bind SQL NULL, never an empty array.
        if (destinos == null || destinos.isEmpty()) {
            ps.setNull(index, Types.ARRAY);
            return;
        }

        // A non-empty list becomes a PostgreSQL text[] created on the same connection that
        // prepared the statement.
        final Array arr = db.conexao_2.createArrayOf("text", destinos.toArray(new String[0]));
        ps.setArray(index, arr);
    }

    private String sqlInserirOutbox() {
        // Eight placeholders in the bind order 1 to 8 used by enfileirar; entidade_uuid and
        // dados_evento are cast in SQL from the bound values.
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
