/*
 * Checks DescricaoDespesaDAO on a migrated throwaway database. Expense descriptions are stored
 * under a subgroup, and renaming one must not touch the same description in another subgroup.
 */
package financeiro.despesa.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;

import financeiro.BancoDeTeste;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Despesas (descrições) de um subgrupo gravadas num banco migrado. */
class DescricaoDespesaDAOTest {

    @Test
    void renomearDespesaAlteraSoOSubgrupoDela() throws Exception {
        BancoDeTeste banco = new BancoDeTeste("descricao_despesa");
        try {
            // Group 900 with two subgroups, 901 and 902, inserted directly before the program is
            // pointed at this database.
            banco.executar("INSERT INTO tbl_grupo_despesa (id_grupo_despesa, nome) VALUES (900, 'FIXAS')",
                    "INSERT INTO tbl_caixadespesas (id_caixadespesa, despesa, id_grupo_despesa) VALUES (901, 'LOJA', 900), (902, 'DEPOSITO', 900)");
            banco.usarNoPrograma();
            DescricaoDespesaDAO dao = new DescricaoDespesaDAO();
            dao.cadastrar(901, "energia");
            // The same lower-case text goes into both subgroups and is read back upper-case below.
            dao.cadastrar(902, "energia");

            // Arguments are the subgroup, the new text and the current text. The current text is
            // given upper-case, as stored, and the new one in lower case, which the list read
            // below shows upper-case.
            dao.alterar(901, "energia eletrica", "ENERGIA");

            assertEquals(List.of("ENERGIA ELETRICA"), dao.retornarListaDespesaBySubGrupo(901));
            // Subgroup 902 keeps its description, so the rename was limited to 901.
            assertEquals(List.of("ENERGIA"), dao.retornarListaDespesaBySubGrupo(902));
        } finally {
            banco.apagar();
        }
    }
}
