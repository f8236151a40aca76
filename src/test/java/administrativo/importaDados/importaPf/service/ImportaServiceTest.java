/*
 * Checks that ImportaService.criarClientes builds one ClientePfObject per data row from a header
 * row plus data rows, cleaning each field as it goes. The asserts cover CPF punctuation, date
 * parsing into java.sql.Date, and what happens when a CPF, date or state is invalid or empty.
 */
package administrativo.importaDados.importaPf.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import administrativo.excel.objetos.ClientePfObject;
import administrativo.importaDados.importaProduto.model.ColunaSelecionada;

import java.sql.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

class ImportaServiceTest {

    @Test
    void montaClientesDaPlanilhaComNascimentoComoData() {
        List<ColunaSelecionada> colunas = List.of(new ColunaSelecionada(0, "NOME"), new ColunaSelecionada(1, "CPF"),
                new ColunaSelecionada(2, "NASCIMENTO"), new ColunaSelecionada(3, "UF"));
        // Row zero is the header. BIA's row has a different CPF, an impossible date (February 31)
        // and a one-letter state. CAIO's row has every field after the name blank.
        List<List<String>> linhas = List.of(
                List.of("NOME", "CPF", "NASCIMENTO", "UF"),
                List.of("ANA", "529.982.247-25", "25/12/1990", "MG"),
                List.of("BIA", "52998224724", "31/02/1990", "M"),
                List.of("CAIO", "", "", ""));

        List<ClientePfObject> clientes = new ImportaService(null).criarClientes(linhas, colunas, true);

        // Four input rows give three clients, so the header row produces no client.
        assertEquals(3, clientes.size());
        // The formatted CPF "529.982.247-25" is stored as digits only.
        assertEquals("52998224725", clientes.get(0).getCpf());
        assertEquals(Date.valueOf("1990-12-25"), clientes.get(0).getNascimento());
        assertEquals("MG", clientes.get(0).getUf());
        // BIA's CPF and impossible date both come back null, and the invalid state "M" becomes
        // "SP".
        assertNull(clientes.get(1).getCpf());
        assertNull(clientes.get(1).getNascimento());
        assertEquals("SP", clientes.get(1).getUf());
        // A blank birth date yields null and does not raise an error.
        assertNull(clientes.get(2).getNascimento());
    }
}
