/*
 * JDBC access to rows 1 and 2 of tbl_farmaceutico. Each public method opens its own connection
 * from ConexaoBD and closes it with try-with-resources. The read queries compute senha_cadastrada
 * in SQL instead of returning the password itself. salvar upserts both rows in one transaction,
 * encrypting new passwords under a per-row context. carregarCredenciaisPadrao locks the rows,
 * takes the lowest id that has a password, re-encrypts a plain stored value, and returns the
 * decrypted credentials. mapear is the single row-to-record mapping used by every query.
 */
package lorlanex.cadastroLorlanex.dao;

import conexao.ConexaoBD;

import core.lorlanex.CriptografiaCredencialLorlanex;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import lorlanex.cadastroLorlanex.model.FarmaceuticoLorlanexDados;
import lorlanex.transmissao.CredenciaisLorlanex;

public class CadastroFarmaceuticoDAO {

    public Optional<FarmaceuticoLorlanexDados> buscarFarmaceutico(int id) throws Exception {
        // COALESCE makes both NULL and '' report false, so a row with no password reads as not
        // registered.
        String sql = "SELECT id_farmaceutico, nome, cpf, email, "
                + "COALESCE(senha, '') <> '' AS senha_cadastrada "
                + "FROM tbl_farmaceutico WHERE id_farmaceutico = ?";
        try (Connection cx = new ConexaoBD().conexao_2;
                PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setInt(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                // id_farmaceutico is the ON CONFLICT key, so at most one row matches; a missing
                // row gives Optional.empty().
                if (!rs.next()) {
                    return Optional.empty();
                }
                return Optional.of(mapear(rs));
            }
        }
    }

    /**
     * Returns zero, one or two records, ordered by id.
     */
    public List<FarmaceuticoLorlanexDados> buscarResponsaveisTecnicos() throws Exception {
        String sql = "SELECT id_farmaceutico, nome, cpf, email, "
                + "COALESCE(senha, '') <> '' AS senha_cadastrada "
                + "FROM tbl_farmaceutico "
                + "WHERE id_farmaceutico IN (1, 2) ORDER BY id_farmaceutico";
        List<FarmaceuticoLorlanexDados> responsaveis = new ArrayList<>();
        try (Connection cx = new ConexaoBD().conexao_2;
                PreparedStatement ps = cx.prepareStatement(sql)) {
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    responsaveis.add(mapear(rs));
                }
            }
        }
        return responsaveis;
    }

    public void salvar(FarmaceuticoLorlanexDados principal,
            char[] senhaPrincipal,
            FarmaceuticoLorlanexDados substituto,
            char[] senhaSubstituto) throws Exception {
        try (Connection cx = new ConexaoBD().conexao_2) {
            // The previous auto-commit mode is restored in the finally block, so the connection is
            // closed in the mode it was opened in.
            boolean autoCommitAnterior = cx.getAutoCommit();
            cx.setAutoCommit(false);
            try {
                // One cipher instance serves both upserts. Because they share the transaction, a
                // failure on the substitute, such as a missing password, also rolls back the
                // principal's changes.
                CriptografiaCredencialLorlanex criptografia =
                        CriptografiaCredencialLorlanex.carregarPadrao();
                upsert(cx, principal, senhaPrincipal, true, criptografia);
                upsert(cx, substituto, senhaSubstituto, false, criptografia);
                cx.commit();
            } catch (Exception e) {
                // The rollback runs before the original exception is rethrown, so the caller sees
                // the real cause.
                cx.rollback();
                throw e;
            } finally {
                cx.setAutoCommit(autoCommitAnterior);
            }
        }
    }

    /**
     * Carrega as credenciais do primeiro responsável com senha cadastrada,
     * migrando uma senha legada para o formato criptografado antes de
     * descriptografá-la em memória.
     */
    public CredenciaisLorlanex carregarCredenciaisPadrao() throws Exception {
        // FOR UPDATE locks every row that has a password until commit or rollback, so a concurrent
        // save cannot interleave with a migration. The literal true fills senha_cadastrada for
        // mapear, since the WHERE clause already guarantees a password.
        String sql =
                "SELECT id_farmaceutico, nome, cpf, email, senha, true AS senha_cadastrada "
                + "FROM tbl_farmaceutico "
                + "WHERE id_farmaceutico IN (1, 2) AND COALESCE(senha, '') <> '' "
                + "ORDER BY id_farmaceutico FOR UPDATE";
        try (Connection cx = new ConexaoBD().conexao_2) {
            boolean autoCommitAnterior = cx.getAutoCommit();
            cx.setAutoCommit(false);
            try (PreparedStatement ps = cx.prepareStatement(sql)) {
                try (ResultSet rs = ps.executeQuery()) {
                    CriptografiaCredencialLorlanex criptografia =
                            CriptografiaCredencialLorlanex.carregarPadrao();
                    // Only the first row is used: id 1 when it has a password, otherwise id 2. If
                    // neither has one, the call fails with the message below.
                    if (!rs.next()) {
                        throw new IllegalStateException(
                                "Cadastre a senha da Anvisa do responsável técnico.");
                    }
                    FarmaceuticoLorlanexDados responsavel = mapear(rs).validarParaTransmissao();
                    String armazenada = rs.getString("senha");
                    char[] senha = abrirOuMigrar(cx,
                            responsavel.id(),
                            armazenada,
                            criptografia);
                    try {
                        CredenciaisLorlanex credenciais = new CredenciaisLorlanex(
                                responsavel, senha);
                        // The commit also persists any migration that abrirOuMigrar wrote to the
                        // locked row.
                        cx.commit();
                        return credenciais;
                    } finally {
                        // The credentials are built before this wipe. CredenciaisLorlanex must hold
                        // its own copy, because this array is zeroed on return.
                        Arrays.fill(senha, '\0');
                    }
                }
            } catch (Exception e) {
                cx.rollback();
                throw e;
            } finally {
                cx.setAutoCommit(autoCommitAnterior);
            }
        }
    }

    private void upsert(Connection cx,
            FarmaceuticoLorlanexDados dados,
            char[] novaSenha,
            boolean principal,
            CriptografiaCredencialLorlanex criptografia) throws Exception {
        // salvar passes true for its first record and false for its second. A record whose
        // principal() disagrees aborts the whole transaction.
        if (dados.principal() != principal) {
            throw new IllegalArgumentException("Perfil do responsável técnico inconsistente.");
        }
        // The password is worked out first because senhaParaSalvar may lock and read the existing
        // row before it is overwritten.
        String senhaArmazenada = senhaParaSalvar(
                cx,
                dados,
                novaSenha,
                principal,
                criptografia);
        // If the id exists, the conflict branch overwrites all four columns, so senha always
        // becomes the value chosen by senhaParaSalvar, which can be empty.
        String sql = "INSERT INTO tbl_farmaceutico "
                + "(id_farmaceutico, nome, cpf, email, senha) "
                + "VALUES (?, ?, ?, ?, ?) "
                + "ON CONFLICT (id_farmaceutico) DO UPDATE "
                + "SET nome = EXCLUDED.nome, cpf = EXCLUDED.cpf, "
                + "email = EXCLUDED.email, senha = EXCLUDED.senha";
        try (PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setInt(1, dados.id());
            ps.setString(2, dados.nome());
            ps.setString(3, dados.cpf());
            ps.setString(4, dados.email());
            ps.setString(5, senhaArmazenada);
            ps.executeUpdate();
        }
    }

    /**
     * The cases are checked in order. A record that is not cadastrado gets "", which wipes any
     * stored password. A non-empty new password is encrypted. Otherwise a non-blank stored value
     * is kept or migrated. Otherwise the call fails. For example, a blank substitute form clears
     * row 2's password.
     */
    private String senhaParaSalvar(Connection cx,
            FarmaceuticoLorlanexDados dados,
            char[] novaSenha,
            boolean principal,
            CriptografiaCredencialLorlanex criptografia) throws Exception {
        if (!dados.cadastrado()) {
            return "";
        }
        if (novaSenha != null && novaSenha.length > 0) {
            return criptografia.criptografar(novaSenha, contexto(dados.id()));
        }
        // Locking the row makes the value that is read the same one that the upsert later replaces
        // within this transaction.
        String atual = buscarSenhaBloqueada(cx, dados.id());
        if (atual != null && !atual.isBlank()) {
            return protegerLegadoSeNecessario(
                    atual,
                    dados.id(),
                    criptografia);
        }
        throw new IllegalArgumentException(principal
                ? "Informe a senha da Anvisa do responsável técnico."
                : "Informe a senha da Anvisa do farmacêutico substituto.");
    }

    private String buscarSenhaBloqueada(Connection cx, int id) throws Exception {
        String sql =
                "SELECT senha FROM tbl_farmaceutico "
                + "WHERE id_farmaceutico = ? FOR UPDATE";
        try (PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setInt(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    /**
     * An already encrypted value is decrypted once only as a check under this row's context; the
     * plaintext is wiped and the stored string is returned unchanged. A plain value is encrypted,
     * and its temporary char copy is zeroed.
     */
    private String protegerLegadoSeNecessario(String atual,
            int id,
            CriptografiaCredencialLorlanex criptografia) {
        if (CriptografiaCredencialLorlanex.estaCriptografado(atual)) {
            char[] conferencia = criptografia.descriptografar(
                    atual,
                    contexto(id));
            Arrays.fill(conferencia, '\0');
            return atual;
        }
        char[] legado = atual.toCharArray();
        try {
            return criptografia.criptografar(legado, contexto(id));
        } finally {
            Arrays.fill(legado, '\0');
        }
    }

    private char[] abrirOuMigrar(Connection cx,
            int id,
            String armazenada,
            CriptografiaCredencialLorlanex criptografia) throws Exception {
        String protegida = protegerLegadoSeNecessario(
                armazenada,
                id,
                criptografia);
        // The strings differ only when a plain value was just encrypted, so the UPDATE runs only
        // for a migration; the caller commits it.
        if (!protegida.equals(armazenada)) {
            try (PreparedStatement ps = cx.prepareStatement(
                    "UPDATE tbl_farmaceutico SET senha = ? "
                    + "WHERE id_farmaceutico = ?")) {
                ps.setString(1, protegida);
                ps.setInt(2, id);
                ps.executeUpdate();
            }
        }
        // The caller owns the returned plaintext array and must wipe it, as
        // carregarCredenciaisPadrao does in its finally block.
        return criptografia.descriptografar(protegida, contexto(id));
    }

    /**
     * The same string is used to encrypt and to decrypt, so a value is read back with the id it
     * was written for; for id 2 it is "tbl_farmaceutico:2".
     */
    private String contexto(int id) {
        return "tbl_farmaceutico:" + id;
    }

    /**
     * Every SELECT in this class supplies the senha_cadastrada column that this mapping requires.
     */
    private FarmaceuticoLorlanexDados mapear(ResultSet rs) throws Exception {
        return new FarmaceuticoLorlanexDados(
                rs.getInt("id_farmaceutico"),
                rs.getString("nome"),
                rs.getString("cpf"),
                rs.getString("email"),
                rs.getBoolean("senha_cadastrada"));
    }
}
