/*
 * Inserts one multi_outbox row per supplier change, using the same statement and bind order as the
 * client service but with tipo_entidade tbl_fornecedor. dadosFornecedor turns the supplier into an
 * 18-key ordered map, which Jackson serializes. enfileirar then binds that JSON with a fresh
 * random UUID, mode TODAS, a NULL destination list, group 0 and the trimmed system id from
 * WelvivioContext. Failures are printed to stderr before being rethrown.
 */
package cadastro.welvivio.service;

import cadastro.clientepf.model.FornecedorObjeto;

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

/**
 * Grava a mudança do fornecedor na multi_outbox quando o módulo WELVIVIO está ativo.
 */
public class FornecedorOutboxService {

    /**
     * Separates supplier rows from the tbl_cliente rows written with the same SQL shape.
     */
    private static final String TIPO_ENTIDADE_FORNECEDOR = "tbl_fornecedor";

    private static final String DESTINO_MODO_TODAS = "TODAS";

    private final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Nothing is written when the WELVIVIO module is off. Any failure is rethrown as an
     * IllegalStateException whose message assumes the supplier was already saved locally.
     */
    public void enfileirarSePossivel(
            final FornecedorObjeto fornecedor,
            final TipoEvento tipoEvento,
            final Integer status
    ) {
        if (!Modulos.isWELVIVIO()) {
            return;
        }

        // Catches failures from a null fornecedor, a missing system id, JSON serialization and SQL
        // alike.
        try {
            enfileirar(dadosFornecedor(fornecedor, status), tipoEvento);
        } catch (final Exception e) {
            // idFornecedor tolerates null, so this log line and the exception message can still be
            // built when fornecedor is null.
            System.err.println("[MultiOutbox] Erro ao enfileirar fornecedor "
                    + idFornecedor(fornecedor) + ": " + e.getMessage());
            e.printStackTrace(System.err);
            throw new IllegalStateException(
                    "O fornecedor " + idFornecedor(fornecedor)
                            + " foi salvo localmente, mas não foi possível registrá-lo na fila Welvivio.",
                    e
            );
        }
    }

    private void enfileirar(final Map<String, Object> dadosEvento, final TipoEvento tipoEvento) throws Exception {
        // Checked before the connection opens, so a missing system id fails without any database
        // work.
        final String idSistema = idSistemaOrigem();

        try (
                final ConexaoBD db = new ConexaoBD();
                final PreparedStatement ps = db.conexao_2.prepareStatement(sqlInserirOutbox())
        ) {
            // Random on every call; the supplier id appears only inside the JSON, under
            // idFornecedorOrigem.
            ps.setObject(1, UUID.randomUUID());
            ps.setString(2, tipoEvento.name());
            ps.setString(3, TIPO_ENTIDADE_FORNECEDOR);
            // Types.OTHER leaves the string untyped so the ?::jsonb cast in the SQL can convert
            // it.
            ps.setObject(4, objectMapper.writeValueAsString(dadosEvento), Types.OTHER);
            ps.setString(5, DESTINO_MODO_TODAS);
            // The only caller passes null, so destinos is always stored as SQL NULL from this
            // class.
            setDestinos(db, ps, 6, null);
            // id_grupo is always 0 for supplier rows.
            ps.setInt(7, 0);
            ps.setString(8, idSistema);

            ps.executeUpdate();
        }
    }

    private Map<String, Object> dadosFornecedor(
            final FornecedorObjeto fornecedor,
            final Integer status
    ) {
        // Insertion order fixes the JSON key order; unlike the client payload there is no
        // tipoPessoa key, and documento always comes from getCnpj.
        final Map<String, Object> dados = new LinkedHashMap<>();
        dados.put("idFornecedorOrigem", fornecedor.getId());
        dados.put("documento", fornecedor.getCnpj());
        dados.put("nome", fornecedor.getRazaoSocial());
        dados.put("fantasia", fornecedor.getFantasia());
        dados.put("ie", fornecedor.getIE());
        dados.put("im", fornecedor.getIM());
        dados.put("cep", fornecedor.getCep());
        dados.put("logradouro", fornecedor.getEndereco());
        dados.put("numero", fornecedor.getNumero());
        dados.put("complemento", fornecedor.getComplemento());
        dados.put("bairro", fornecedor.getBairro());
        dados.put("cidade", fornecedor.getCidade());
        dados.put("uf", fornecedor.getUf());
        dados.put("telefone1", fornecedor.getTel1());
        dados.put("telefone2", fornecedor.getTel2());
        dados.put("email", fornecedor.getEmail());
        dados.put("observacao", fornecedor.getObs());
        // A null status becomes 1; any other value, 0 included, is kept as given.
        dados.put("status", status == null ? 1 : status);
        return dados;
    }

    private String idSistemaOrigem() {
        final String idSistema = WelvivioContext.idSistema;

        // Blank counts as missing, e.g. "  " throws just like null; a valid id is trimmed before
        // use.
        if (idSistema == null || idSistema.isBlank()) {
            throw new IllegalStateException(
                    "idSistema nao encontrado para gravar fornecedor na multi_outbox"
            );
        }

        return idSistema.trim();
    }

    private Integer idFornecedor(final FornecedorObjeto fornecedor) {
        return fornecedor == null ? null : fornecedor.getId();
    }

    private void setDestinos(
            final ConexaoBD db,
            final PreparedStatement ps,
            final int index,
            final List<String> destinos
    ) throws Exception {
        // Null and empty lists both bind SQL NULL rather than an empty array.
        if (destinos == null || destinos.isEmpty()) {
            ps.setNull(index, Types.ARRAY);
            return;
        }

        final Array arr = db.conexao_2.createArrayOf("text", destinos.toArray(new String[0]));
        ps.setArray(index, arr);
    }

    private String sqlInserirOutbox() {
        // Eight placeholders matching the bind order 1 to 8 in enfileirar.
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
