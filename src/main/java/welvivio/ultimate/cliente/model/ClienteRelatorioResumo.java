/*
 * Counts a report's client list by kind: suppliers first, then individuals and companies by
 * tipoPessoa compared case-insensitively, skipping null entries and treating a null list as empty.
 */
package welvivio.ultimate.cliente.model;

import java.util.List;

public record ClienteRelatorioResumo(int clientes, int pessoasFisicas, int pessoasJuridicas, int fornecedores) {
    public static ClienteRelatorioResumo calcular(List<ClienteRelatorioObjeto> clientes) {
        List<ClienteRelatorioObjeto> lista = clientes == null ? List.of() : clientes;
        int pf = 0;
        int pj = 0;
        int fornecedores = 0;

        for (ClienteRelatorioObjeto cliente : lista) {
            if (cliente == null) {
                continue;
            }

            if (cliente.isFornecedor()) {
                fornecedores++;
            } else if ("PF".equalsIgnoreCase(cliente.getTipoPessoa())) {
                pf++;
            } else if ("PJ".equalsIgnoreCase(cliente.getTipoPessoa())) {
                pj++;
            }
        }

        // clientes is every entry that is not a supplier, including nulls and unmatched types;
        // five entries with two suppliers and one null give clientes 3.
        return new ClienteRelatorioResumo(lista.size() - fornecedores, pf, pj, fornecedores);
    }
}
