/*
 * Validates the selected client and address, then hands reads, updates and deactivation of
 * alternative delivery addresses to the DAO, turning a unique-name violation on update into a
 * validation error the user can act on.
 */
package operacional.entrega.service;

import java.sql.SQLException;
import java.util.List;

import operacional.entrega.dao.EnderecoAlternativoDAO;
import operacional.entrega.model.EnderecoEntrega;
import operacional.entrega.model.PedidoEntregaDados;

/** Governa endereços alternativos sem alterar o endereço principal do cliente. */
public class EnderecoAlternativoService {
    private final EnderecoAlternativoDAO dao;

    public EnderecoAlternativoService() { this(new EnderecoAlternativoDAO()); }

    /**
     * Package-private so that a different DAO can be supplied in place of the default one.
     */
    EnderecoAlternativoService(EnderecoAlternativoDAO dao) { this.dao = dao; }

    /** Mantém a regra de seleção obrigatória antes da consulta ao banco. */
    public List<EnderecoEntrega> listar(PedidoEntregaDados cliente) throws SQLException {
        validarCliente(cliente); return dao.listar(cliente);
    }

    /** Atualiza um endereço alternativo; nome duplicado vira erro de validação. */
    public void atualizar(PedidoEntregaDados cliente, EnderecoEntrega endereco) throws SQLException {
        // Every check runs before the DAO is called, so an invalid client or address never reaches
        // the database.
        validarCliente(cliente); validarAlternativo(endereco); EntregaService.validarEndereco(endereco);
        if (endereco.nomeEnderecoEntrega().isBlank()) throw new IllegalArgumentException("Informe o nome do endereço alternativo.");
        try { dao.atualizar(cliente, endereco); }
        catch (SQLException e) {
            // 23505: violação de restrição de unicidade
            if ("23505".equals(e.getSQLState())) throw new IllegalArgumentException("Já existe um endereço ativo com esse nome. Informe outro nome.", e);
            // Any other SQL failure reaches the caller unchanged.
            throw e;
        }
    }

    /** Desativa o endereço alternativo em vez de apagá-lo. */
    public void excluir(PedidoEntregaDados cliente, EnderecoEntrega endereco) throws SQLException {
        // Only registered alternative addresses pass validarAlternativo, so the DAO always
        // receives a positive id.
        validarCliente(cliente); validarAlternativo(endereco); dao.desativar(cliente, endereco.idEndereco());
    }

    static void validarCliente(PedidoEntregaDados cliente) {
        // Requires exactly one of the PF and PJ ids, and it must be positive: PF 5 with PJ null
        // passes, while both null, both set, or PF 0 fail.
        if (cliente == null || (cliente.idClientePf() != null) == (cliente.idClientePj() != null)
                || cliente.idClientePf() != null && cliente.idClientePf() <= 0
                || cliente.idClientePj() != null && cliente.idClientePj() <= 0)
            throw new IllegalArgumentException("Selecione um pedido com cliente cadastrado para gerenciar endereços.");
    }

    static void validarAlternativo(EnderecoEntrega endereco) {
        // Rejects new entries and entries without a positive id, so only saved alternative
        // addresses can be changed or deactivated.
        if (endereco == null || endereco.novo() || endereco.idEndereco() == null || endereco.idEndereco() <= 0)
            throw new IllegalArgumentException("Selecione um endereço alternativo cadastrado. O principal é alterado no cadastro do cliente.");
    }
}
