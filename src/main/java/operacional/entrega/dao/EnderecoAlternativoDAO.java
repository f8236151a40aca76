/*
 * Lists, edits and soft-deletes a customer's alternative delivery addresses in
 * `tbl_cliente_endereco_entrega`. Each public method opens its own connection and delegates to a
 * static overload taking a `Connection`, so package code can run the same statements on a
 * connection it manages. Every statement appends the owner clause `DONO`, so only rows matching
 * both the PF and the PJ id of the given customer are read or changed. Deleting clears `ativo`,
 * and only active rows are listed or changed.
 */
package operacional.entrega.dao;

import conexao.ConexaoBD;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import operacional.entrega.model.EnderecoEntrega;
import operacional.entrega.model.PedidoEntregaDados;

/// Gerencia o cadastro alternativo vinculado ao cliente da entrega.
public class EnderecoAlternativoDAO {

    /**
     * `IS NOT DISTINCT FROM` treats null as equal to null. A PF-only customer (PJ id null) thus
     * matches rows whose PJ column is also null, where plain `=` would match nothing. The two
     * placeholders are filled by `dono`.
     */
    private static final String DONO = "id_clientepf IS NOT DISTINCT FROM ? "
            + "AND id_clientepj IS NOT DISTINCT FROM ?";

    public List<EnderecoEntrega> listar(final PedidoEntregaDados cliente) throws SQLException {
        // Try-with-resources closes the connection once the overload returns or throws.
        try (Connection cx = new ConexaoBD().conexao_2) {
            return listar(cx, cliente);
        }
    }

    static List<EnderecoEntrega> listar(
            final Connection cx, final PedidoEntregaDados cliente) throws SQLException {
        try (PreparedStatement ps = cx.prepareStatement("""
                SELECT id_endereco_entrega, apelido AS nome_endereco_entrega, cep, logradouro, numero,
                    complemento, bairro, cidade, uf, ponto_referencia, contato_nome, contato_telefone
                  FROM tbl_cliente_endereco_entrega WHERE ativo AND
                """ + DONO + " ORDER BY lower(apelido), id_endereco_entrega")) {
            // The owner ids are the only parameters here, so they start at index 1.
            dono(ps, 1, cliente);
            try (ResultSet rs = ps.executeQuery()) {
                final List<EnderecoEntrega> enderecos = new ArrayList<>();
                while (rs.next()) {
                    enderecos.add(EntregaDAO.mapearEndereco(rs, false));
                }
                return enderecos;
            }
        }
    }

    public void atualizar(
            final PedidoEntregaDados cliente, final EnderecoEntrega endereco) throws SQLException {
        try (Connection cx = new ConexaoBD().conexao_2) {
            atualizar(cx, cliente, endereco);
        }
    }

    static void atualizar(
            final Connection cx,
            final PedidoEntregaDados cliente,
            final EnderecoEntrega endereco
    ) throws SQLException {
        try (PreparedStatement ps = cx.prepareStatement("""
                UPDATE tbl_cliente_endereco_entrega SET apelido=?, cep=?, logradouro=?, numero=?, complemento=?,
                    bairro=?, cidade=?, uf=?, ponto_referencia=?, contato_nome=?, contato_telefone=?, atualizado_em=now()
                 WHERE id_endereco_entrega=? AND ativo
                """ + " AND " + DONO)) {
            ps.setString(1, endereco.nomeEnderecoEntrega());
            ps.setString(2, endereco.cep());
            ps.setString(3, endereco.logradouro());
            ps.setString(4, endereco.numero());
            ps.setString(5, endereco.complemento());
            ps.setString(6, endereco.bairro());
            ps.setString(7, endereco.cidade());
            ps.setString(8, endereco.uf());
            ps.setString(9, endereco.pontoReferencia());
            ps.setString(10, endereco.contatoNome());
            ps.setString(11, endereco.contatoTelefone());
            // The id is placeholder 12, after the eleven fields, and the owner ids take 13 and 14.
            ps.setInt(12, endereco.idEndereco());
            dono(ps, 13, cliente);
            // Zero rows means the id is wrong, the row is already inactive or it belongs to
            // another customer. All three cases raise the same error.
            conferirAtualizacao(ps.executeUpdate());
        }
    }

    public void desativar(
            final PedidoEntregaDados cliente, final int idEndereco) throws SQLException {
        try (Connection cx = new ConexaoBD().conexao_2) {
            desativar(cx, cliente, idEndereco);
        }
    }

    static void desativar(
            final Connection cx,
            final PedidoEntregaDados cliente,
            final int idEndereco
    ) throws SQLException {
        try (PreparedStatement ps = cx.prepareStatement(
                "UPDATE tbl_cliente_endereco_entrega SET ativo=false, atualizado_em=now() "
                        + "WHERE id_endereco_entrega=? AND ativo AND " + DONO)) {
            ps.setInt(1, idEndereco);
            dono(ps, 2, cliente);
            // Deactivation applies the same single-row check, so deactivating an address twice
            // fails the second time.
            conferirAtualizacao(ps.executeUpdate());
        }
    }

    private static void dono(
            final PreparedStatement ps,
            final int inicio,
            final PedidoEntregaDados cliente
    ) throws SQLException {
        // The PF id goes at `inicio` and the PJ id at `inicio + 1`, matching the order in `DONO`.
        // Callers pass the index after their own parameters.
        ps.setObject(inicio, cliente.idClientePf());
        ps.setObject(inicio + 1, cliente.idClientePj());
    }

    private static void conferirAtualizacao(final int linhas) {
        // Anything other than exactly one affected row is rejected, zero as well as several.
        if (linhas != 1) {
            throw new IllegalStateException("Endereço não encontrado, excluído ou pertencente a outro cliente. Atualize a lista.");
        }
    }
}
