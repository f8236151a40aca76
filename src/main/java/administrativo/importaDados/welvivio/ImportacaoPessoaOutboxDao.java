/*
 * Queues an event describing an imported person into public.multi_outbox, but only while the flag
 * supplier returns true. Each enfileirar method checks the flag, loads one row by id with SELECT
 * *, and maps it into an ordered map. The map holds the shared address and contact fields plus
 * type-specific fields. inserir then serializes the map to JSON and inserts one outbox row. Every
 * statement runs on the Connection passed in and nothing here commits or closes it, so the insert
 * becomes part of whatever transaction the caller holds.
 */
package administrativo.importaDados.welvivio;

import administrativo.AdministrativoContext;

import com.fasterxml.jackson.databind.ObjectMapper;

import core.permissao.Modulos;

import java.sql.Array;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/**
 * Writes a JSON snapshot of an imported person into public.multi_outbox. It does nothing when the
 * welvivio flag is off.
 */
public class ImportacaoPessoaOutboxDao implements ImportacaoPessoaOutbox {

    /**
     * Values for tipo_entidade; PF and PJ clients share CLIENTE and are told apart by the
     * tipoPessoa key in the JSON.
     */
    private static final String CLIENTE = "tbl_cliente";
    private static final String FORNECEDOR = "tbl_fornecedor";

    private final ObjectMapper objectMapper = new ObjectMapper();
    /**
     * Both suppliers are read again on every call, so a change to the flag or to the system id
     * applies to the next event.
     */
    private final BooleanSupplier welvivioAtivo;
    private final Supplier<String> idSistemaProvider;

    public ImportacaoPessoaOutboxDao() {
        // The default wiring reads Modulos.isWELVIVIO and the static
        // AdministrativoContext.idSistema lazily, at call time.
        this(Modulos::isWELVIVIO, () -> AdministrativoContext.idSistema);
    }

    /**
     * Package-private, so code in this package can inject its own flag and system id.
     */
    ImportacaoPessoaOutboxDao(BooleanSupplier welvivioAtivo, Supplier<String> idSistemaProvider) {
        this.welvivioAtivo = welvivioAtivo;
        this.idSistemaProvider = idSistemaProvider;
    }

    @Override
    public void enfileirarClientePf(Connection cx, int idCliente, String tipoEvento) throws SQLException {
        // The flag is checked before any SQL, so with it off no query or insert runs at all.
        if (!welvivioAtivo.getAsBoolean()) {
            return;
        }
        // The loader throws when the id has no row, so no outbox row is written for a missing
        // client.
        Map<String, Object> dados = carregarClientePf(cx, idCliente);
        inserir(cx, CLIENTE, tipoEvento, dados);
    }

    @Override
    public void enfileirarClientePj(Connection cx, int idCliente, String tipoEvento) throws SQLException {
        if (!welvivioAtivo.getAsBoolean()) {
            return;
        }
        Map<String, Object> dados = carregarClientePj(cx, idCliente);
        inserir(cx, CLIENTE, tipoEvento, dados);
    }

    @Override
    public void enfileirarFornecedor(Connection cx, int idFornecedor, String tipoEvento) throws SQLException {
        if (!welvivioAtivo.getAsBoolean()) {
            return;
        }
        Map<String, Object> dados = carregarFornecedor(cx, idFornecedor);
        inserir(cx, FORNECEDOR, tipoEvento, dados);
    }

    private Map<String, Object> carregarClientePf(Connection cx, int idCliente) throws SQLException {
        String sql = "SELECT * FROM public.tbl_clientepf WHERE id_clientepf = ?";
        try (PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setInt(1, idCliente);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    throw new SQLException("Cliente PF importado nao encontrado: " + idCliente);
                }

                // Lowercased column labels let valor skip columns this table lacks, returning the
                // default instead of failing on rs.getObject.
                Set<String> colunas = colunas(rs);
                Map<String, Object> dados = dadosComuns(rs, colunas);
                // These keys are added after the shared fields; LinkedHashMap keeps insertion
                // order, so the JSON lists address and contact fields first.
                dados.put("idClienteOrigem", idCliente);
                dados.put("tipoPessoa", "PF");
                dados.put("documento", valor(rs, colunas, "cpf", null));
                dados.put("nome", valor(rs, colunas, "nome", null));
                // Explicit null placeholders keep these keys present in the PF JSON, serialized as
                // nulls.
                dados.put("fantasia", null);
                dados.put("nascimento", valor(rs, colunas, "nascimento", null));
                dados.put("ie", valor(rs, colunas, "inscricao_estadual", null));
                dados.put("im", null);
                dados.put("consumidorFinal", null);
                dados.put("contribuinte", null);
                // Serialized as an empty JSON array; PJ events do not carry this key.
                dados.put("inscricoesEstaduais", java.util.List.of());
                return dados;
            }
        }
    }

    private Map<String, Object> carregarClientePj(Connection cx, int idCliente) throws SQLException {
        String sql = "SELECT * FROM public.tbl_clientepj WHERE id_clientepj = ?";
        try (PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setInt(1, idCliente);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    throw new SQLException("Cliente PJ importado nao encontrado: " + idCliente);
                }

                Set<String> colunas = colunas(rs);
                Map<String, Object> dados = dadosComuns(rs, colunas);
                dados.put("idClienteOrigem", idCliente);
                dados.put("tipoPessoa", "PJ");
                dados.put("documento", valor(rs, colunas, "cnpj", null));
                // For PJ the nome key comes from the rsocial column and documento from cnpj.
                dados.put("nome", valor(rs, colunas, "rsocial", null));
                dados.put("fantasia", valor(rs, colunas, "fantasia", null));
                dados.put("nascimento", null);
                dados.put("ie", valor(rs, colunas, "ie", null));
                dados.put("im", valor(rs, colunas, "im", null));
                dados.put("consumidorFinal", valor(rs, colunas, "consumidorfinal", null));
                dados.put("contribuinte", valor(rs, colunas, "contribuinte", null));
                return dados;
            }
        }
    }

    private Map<String, Object> carregarFornecedor(Connection cx, int idFornecedor) throws SQLException {
        String sql = "SELECT * FROM public.tbl_fornecedorpj WHERE id_fornecedorpj = ?";
        try (PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setInt(1, idFornecedor);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    throw new SQLException("Fornecedor importado nao encontrado: " + idFornecedor);
                }

                Set<String> colunas = colunas(rs);
                Map<String, Object> dados = dadosComuns(rs, colunas);
                dados.put("idFornecedorOrigem", idFornecedor);
                dados.put("documento", valor(rs, colunas, "cnpj", null));
                dados.put("nome", valor(rs, colunas, "rsocial", null));
                dados.put("fantasia", valor(rs, colunas, "fantasia", null));
                dados.put("ie", valor(rs, colunas, "ie", null));
                dados.put("im", valor(rs, colunas, "im", null));
                // Suppliers drop these two shared keys, and they get no tipoPessoa key, so their
                // JSON has a smaller key set.
                dados.remove("limiteCredito");
                dados.remove("atacado");
                return dados;
            }
        }
    }

    /**
     * The shared fields are copied column by column; status defaults to 1 when the column is
     * absent or NULL, and every other field defaults to null.
     */
    private Map<String, Object> dadosComuns(ResultSet rs, Set<String> colunas) throws SQLException {
        Map<String, Object> dados = new LinkedHashMap<>();
        dados.put("cep", valor(rs, colunas, "cep", null));
        // The source column is read under the name logadouro and exposed under the key logradouro.
        dados.put("logradouro", valor(rs, colunas, "logadouro", null));
        dados.put("numero", valor(rs, colunas, "numero", null));
        dados.put("complemento", valor(rs, colunas, "complemento", null));
        dados.put("bairro", valor(rs, colunas, "bairro", null));
        dados.put("cidade", valor(rs, colunas, "cidade", null));
        dados.put("uf", valor(rs, colunas, "uf", null));
        dados.put("telefone1", valor(rs, colunas, "tel1", null));
        dados.put("telefone2", valor(rs, colunas, "tel2", null));
        dados.put("email", valor(rs, colunas, "email", null));
        dados.put("observacao", valor(rs, colunas, "obs", null));
        dados.put("limiteCredito", valor(rs, colunas, "limite", null));
        dados.put("atacado", valor(rs, colunas, "atacado", null));
        dados.put("status", valor(rs, colunas, "status", 1));
        return dados;
    }

    private void inserir(Connection cx, String tipoEntidade, String tipoEvento, Map<String, Object> dados)
            throws SQLException {
        // The system id is checked before the statement is prepared; a null or blank id throws, so
        // no row is inserted.
        String idSistema = idSistemaProvider.get();
        if (idSistema == null || idSistema.isBlank()) {
            throw new SQLException("idSistema nao encontrado para gerar outbox da importacao");
        }

        try (PreparedStatement ps = cx.prepareStatement(sqlInserirOutbox())) {
            // A fresh random UUID is used for each event, so queueing the same entity twice gives
            // two rows with different entidade_uuid values; the SQL casts it with ?::uuid.
            ps.setObject(1, UUID.randomUUID());
            ps.setString(2, tipoEvento);
            ps.setString(3, tipoEntidade);
            // Bound as Types.OTHER and cast with ?::jsonb in the SQL, so the JSON string is stored
            // as jsonb.
            ps.setObject(4, json(dados), Types.OTHER);
            ps.setString(5, "TODAS");
            // Always passed null here, so destinos is stored as SQL NULL next to the TODAS mode.
            setDestinos(cx, ps, 6, null);
            ps.setInt(7, 0);
            // Surrounding whitespace is trimmed from the id before it is stored.
            ps.setString(8, idSistema.trim());
            ps.executeUpdate();
        }
    }

    /**
     * Jackson failures are wrapped as SQLException, so callers handle a single exception type.
     */
    private String json(Map<String, Object> dados) throws SQLException {
        try {
            return objectMapper.writeValueAsString(dados);
        } catch (Exception e) {
            throw new SQLException("Erro ao gerar JSON da importacao Welvivio", e);
        }
    }

    /**
     * Labels are lowercased with Locale.ROOT, so a label "CPF" becomes "cpf" whatever the default
     * locale is, matching the lowercase names used in valor.
     */
    private Set<String> colunas(ResultSet rs) throws SQLException {
        ResultSetMetaData meta = rs.getMetaData();
        Set<String> colunas = new HashSet<>();
        for (int i = 1; i <= meta.getColumnCount(); i++) {
            colunas.add(meta.getColumnLabel(i).toLowerCase(Locale.ROOT));
        }
        return colunas;
    }

    /**
     * Returns padrao when the column is absent or SQL NULL. Date, Timestamp and Time values become
     * their toString text, for example yyyy-mm-dd for a Date, so Jackson writes a string rather
     * than a number.
     */
    private Object valor(ResultSet rs, Set<String> colunas, String coluna, Object padrao) throws SQLException {
        if (!colunas.contains(coluna)) {
            return padrao;
        }
        Object valor = rs.getObject(coluna);
        if (valor == null) {
            return padrao;
        }
        if (valor instanceof Date || valor instanceof Timestamp || valor instanceof Time) {
            return valor.toString();
        }
        return valor;
    }

    /**
     * A null or empty list binds SQL NULL; otherwise a text[] is built on the same connection.
     */
    private void setDestinos(Connection cx, PreparedStatement ps, int indice, java.util.List<String> destinos)
            throws SQLException {
        if (destinos == null || destinos.isEmpty()) {
            ps.setNull(indice, Types.ARRAY);
            return;
        }
        Array array = cx.createArrayOf("text", destinos.toArray(String[]::new));
        ps.setArray(indice, array);
    }

    /**
     * The eight placeholders are filled in order by inserir, indices 1 to 8, so the column order
     * here and the setter indices must change together.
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
            ) VALUES (?::uuid, ?, ?, ?::jsonb, ?, ?, ?, ?)
            """;
    }
}
