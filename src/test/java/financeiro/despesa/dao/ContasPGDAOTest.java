/*
 * Checks ContasPGDAO against a migrated database seeded with one expense chain of group, subgroup
 * and description. Installments are saved in one call and read back with their category names and
 * a status set from the due date against today, and a status filter narrows the list. An account
 * without competencia is refused by cadastrar.
 */
package financeiro.despesa.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import financeiro.BancoDeTeste;
import financeiro.despesa.model.ContasPGObjeto;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Contas a pagar gravadas e lidas num banco migrado. */
class ContasPGDAOTest {

    private static BancoDeTeste banco;

    @BeforeAll
    static void criarBanco() throws SQLException {
        banco = new BancoDeTeste("contaspg_teste");
        // The rows chain by id: description 902 belongs to expense 901, which belongs to group
        // 900, and conta points every account at 902.
        banco.executar("INSERT INTO tbl_grupo_despesa (id_grupo_despesa, nome) VALUES (900, 'FIXAS')",
                "INSERT INTO tbl_caixadespesas (id_caixadespesa, despesa, id_grupo_despesa) VALUES (901, 'IMOVEL', 900)",
                "INSERT INTO tbl_descricaodespesa (id_descricaodespesa, descricao, id_caixadespesa) VALUES (902, 'ALUGUEL', 901)");
    }

    @AfterAll
    static void apagarBanco() throws SQLException {
        banco.apagar();
    }

    private static ContasPGObjeto conta(String valor, LocalDate vencimento) {
        ContasPGObjeto conta = new ContasPGObjeto();
        conta.setIdDespesa(902);
        conta.setValor(new BigDecimal(valor));
        conta.setObservacao("CONTRATO");
        conta.setVencimento(vencimento);
        // Competencia is the first day of the due month, the value the reader is expected to
        // return.
        conta.setCompetencia(vencimento.withDayOfMonth(1));
        return conta;
    }

    @Test
    void cadastraParcelasELeComCategoriaEStatus() throws SQLException {
        ContasPGDAO dao = new ContasPGDAO(banco::abrir);
        LocalDate hoje = LocalDate.now();
        // One call saves both installments and returns their new ids; the id check below relies on
        // them coming back in input order.
        List<Integer> ids = dao.cadastrarParcelas(List.of(conta("100.00", hoje.minusDays(3)), conta("150.00", hoje.plusDays(30))));
        assertEquals(2, ids.size());

        List<ContasPGObjeto> lidas;
        try (Connection cx = banco.abrir()) {
            // The period spans both due dates, and the empty strings and 0 that follow add no
            // filter, so both rows come back.
            lidas = dao.retornarListContasPG(cx, hoje.minusDays(10), hoje.plusDays(40), "", "", 0);
        }
        // The one due three days ago is VENCIDO and the one due in thirty days AVENCER, listed
        // with the earlier due date first.
        assertEquals(List.of(ContasPGObjeto.Status.VENCIDO, ContasPGObjeto.Status.AVENCER),
                lidas.stream().map(ContasPGObjeto::getStatus).toList());
        ContasPGObjeto primeira = lidas.get(0);
        assertEquals(ids.get(0), primeira.getId());
        assertEquals("FIXAS", primeira.getGrupo());
        assertEquals("IMOVEL", primeira.getSubGrupo());
        assertEquals("ALUGUEL", primeira.getDespesa());
        // No supplier is set on the account, and fantasia shows the description name.
        assertEquals("ALUGUEL", primeira.getFantasia());
        assertEquals(hoje.minusDays(3).withDayOfMonth(1), primeira.getCompetencia());
        assertFalse(primeira.isConciliado());

        try (Connection cx = banco.abrir()) {
            // AVENCER as the status filter leaves only the future installment.
            assertEquals(1, dao.retornarListContasPG(cx, hoje.minusDays(10), hoje.plusDays(40), "", "AVENCER", 0).size());
        }
        ContasPGObjeto semCompetencia = conta("1.00", hoje);
        semCompetencia.setCompetencia(null);
        // A null competencia makes cadastrar throw IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> dao.cadastrar(semCompetencia));
    }
}
